/*
 * Lists one level of a forum module's tree. A background task loads the config and the forum list
 * only if they are missing, then keeps the forums whose parentId matches this fragment's forumId
 * and shows them as light or dark cards to match the theme. onCreate must read the arguments
 * before onViewCreated starts the task, because the task uses moduleId and forumId. A tap goes to
 * openForum, which scans the whole tree to choose the next screen. That screen is pushed through
 * the parent fragment's child manager, so a parent holding forum_browse_root_frame is required.
 */
package app.forum.statistics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.feeditem.helper.AsyncTaskEx;
import app.feeditem.util.Logger;
import app.forum.common.Enums;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumService;

import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the child forums of the "ForumId" argument (the root when absent) of the "ModuleId"
 * argument's forum. A category or a forum with sub-forums opens another ForumBrowseFragment,
 * any other forum its topics, both in forum_browse_root_frame on the back stack.
 */
public class ForumBrowseFragment extends Fragment {

    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;
    public TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // Without a ForumId argument, "-1" is used, which matches the parentId of top-level
        // forums.
        forumId = getArguments().getString("ForumId", "-1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openForum((Forum) parent.getItemAtPosition(position));
            }
        });
        new LoadForumsTask().execute();
    }

    public void openForum(Forum forum) {
        // A forum has children if it is a category or if any loaded forum names it as parent. For
        // example, forum "5" opens another browse list when some forum's parentId is "5".
        boolean hasChildren = forum.isCategory;
        for (Forum other : appContext.forumManager.getForumService(moduleId).forums) {
            // The |= keeps the value true once set, and the loop always scans the whole list.
            hasChildren |= forum.id.equals(other.parentId);
        }
        Fragment fragment;
        Bundle args = new Bundle();
        if (hasChildren) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        } else {
            fragment = new ForumTopicFragment();
            // ForumTopicFragment reads its own ARG_ key names, not the ModuleId and ForumId keys
            // this fragment reads.
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", Enums.DisplayMode.Browse);
        }
        fragment.setArguments(args);
        // Going through the parent's child manager swaps the screen inside the parent's frame, so
        // Back returns to this list.
        FragmentTransaction t = getParentFragment().getChildFragmentManager().beginTransaction();
        t.replace(R.id.forum_browse_root_frame, fragment, fragment.getClass().getSimpleName());
        // Each entry is named after the class, so nested browse levels stack up as entries with
        // the same name.
        t.addToBackStack(fragment.getClass().getSimpleName());
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.commit();
    }

    private class LoadForumsTask extends AsyncTaskEx<Void, Void, List<Forum>> {

        @Override
        protected List<Forum> doInBackground(Void... params) {
            try {
                ForumService service = appContext.forumManager.getForumService(moduleId);
                // Each load runs only when its data is missing, so a deeper level with the tree
                // already filled goes straight to filtering.
                if (service.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (service.forums.isEmpty()) {
                    appContext.forumManager.loadForums(moduleId);
                }
                List<Forum> children = new ArrayList<>();
                // Keeps only direct children. Deeper forums are reached by opening their parent.
                for (Forum forum : service.forums) {
                    if (forumId.equals(forum.parentId)) {
                        children.add(forum);
                    }
                }
                return children;
            } catch (Exception e) {
                Logger.error(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Forum> forums) {
            // The task can finish after the fragment is detached. Without this check, getView and
            // getActivity could be null.
            if (!isAdded()) {
                return;
            }
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.GONE);
            if (forums == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                // After an error the list is set to empty, so the empty view shows under the
                // toast.
                forums = new ArrayList<>();
            }
            listView.setAdapter(new ForumAdapter(getActivity(), forums));
            listView.setVisibility(forums.isEmpty() ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(forums.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class ForumAdapter extends ArrayAdapter<Forum> {

        ForumAdapter(Context context, List<Forum> forums) {
            // Passes 0 as the layout resource because getView inflates its own card layouts.
            super(context, 0, forums);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean dark = appContext.themeManager.isDarkTheme();
            // A row is inflated only when none is recycled. Its text and color are set on every
            // call below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
            }
            Forum forum = getItem(position);
            TextView title = convertView.findViewById(R.id.title);
            title.setText(forum.name);
            // The same color is applied to the title and the icon, so both always follow the
            // current theme.
            int color = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
            title.setTextColor(color);
            ((ImageView) convertView.findViewById(R.id.icon)).setColorFilter(color);
            return convertView;
        }
    }
}
