/*
 * Inflates forum_topic_root and, on the first view creation, puts a ForumTopicFragment built from
 * this fragment's own arguments into its frame.
 */
package app.feeditem.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.forum.common.Enums;
import app.forum.statistics.ForumTopicFragment;

import com.bassim.all2017.R;

/**
 * One frame, forum_topic_root_frame, holding a ForumTopicFragment of the "DisplayMode" argument
 * for the "ModuleId" argument; forums opened from it replace it there.
 */
public class ContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child manager restores the tagged ForumTopicFragment, so a new one
        // is added only when none exists.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Bundle args = new Bundle();
            // The keys are renamed for the child: ModuleId becomes ARG_MODULE_ID, and DisplayMode
            // becomes ARG_DISPLAY_MODE.
            args.putLong("ARG_MODULE_ID", getArguments().getLong("ModuleId"));
            args.putSerializable("ARG_DISPLAY_MODE", (Enums.DisplayMode) getArguments().getSerializable("DisplayMode"));
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            // commit is asynchronous, so the child appears once the transaction runs.
            getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }
}
