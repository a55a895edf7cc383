/*
 * Picks the title from the fragment now in the container's forum_browse_root_frame, so the title
 * follows both pushes and pops of the child back stack. updateTitle reads that fragment's forum id
 * and asks forumManager for the forum under the container's ModuleId. When there is no id or no
 * such forum, it falls back to the module from the repository. updateTitle can also be called
 * directly to set the first title.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.forum.data.model.Forum;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.bassim.all2017.R;

/**
 * Keeps MainActivity's title on the forum that a ForumBrowseContainerFragment shows: the module's
 * name at the root, the forum's name below it, as its back stack changes.
 */
public class ForumBrowseTitleCallback implements FragmentManager.OnBackStackChangedListener {

    private final MainActivity mainActivity;
    private final Fragment container;

    public ForumBrowseTitleCallback(MainActivity mainActivity, Fragment container) {
        this.mainActivity = mainActivity;
        this.container = container;
    }

    public FragmentManager getFragmentManager() {
        return container.getChildFragmentManager();
    }

    @Override
    public void onBackStackChanged() {
        updateTitle();
    }

    public void updateTitle() {
        // Back-stack events can still arrive after the container is removed; in that case the
        // title is left as it is.
        if (!container.isAdded()) {
            return;
        }
        ApplicationContext appContext = (ApplicationContext) mainActivity.getApplicationContext();
        long moduleId = container.getArguments().getLong("ModuleId");
        Fragment shown = getFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        String forumId = null;
        if (shown != null && shown.getArguments() != null) {
            // ForumId is tried first and ARG_FORUM_ID is its fallback, so either argument key can
            // name the forum.
            forumId = shown.getArguments().getString("ForumId", shown.getArguments().getString("ARG_FORUM_ID"));
        }
        Forum forum = forumId == null ? null : appContext.forumManager.getForum(moduleId, forumId);
        if (forum != null) {
            mainActivity.setTitleText(forum.name);
        } else {
            Module module = appContext.repository.getModule(moduleId);
            mainActivity.setTitleText(module.getName());
        }
    }
}
