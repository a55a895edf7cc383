package app.feeditem.list;

import androidx.fragment.app.Fragment;

/**
 * A pager of article lists; a list inside one leaves the toolbar and title to it.
 */
public class FeedPagerFragment extends Fragment {
}
