/*
 * Shows a paged list of forum topics for one forum module, with subscribed forums at the top in
 * one mode. Pages load in the background and are appended to one shared adapter. onActivityCreated
 * reads the fragment arguments, which pick the display mode, module, forum, user and search query.
 * LoadTopicsTask then fetches page `page + 1`, turns Topic and Forum objects into ForumListItem
 * rows and hands them to TopicAdapter, which draws each row as either a forum card or a topic
 * card. The fields page, hasMore, isLoading and loadTask are shared by the task, the scroll
 * listener and the refresh paths; each refresh resets page to -1 and starts a new task only once
 * the previous one is finished. Row taps open a nested forum browser or a topic through the host
 * activity's listener, and long presses offer subscribe toggling and sharing.
 */
package app.forum.statistics;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.forum.api.ForumApi;
import app.feeditem.core.Constants.ViewType;
import app.forum.common.Enums;
import app.forum.data.model.Forum;
import app.forum.data.model.ForumListItem;
import app.forum.data.model.ForumService;
import app.forum.data.model.Topic;
import app.forum.ui.ColorHelper;
import app.forum.ui.MenuItemTinter;
import app.forum.util.ColorUtils;
import app.forum.util.DateFormatUtils;
import app.feeditem.helper.AsyncTaskEx;
import app.feeditem.helper.DimenUtils;
import app.feeditem.util.Logger;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.bassim.all2017.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Assigned in onViewCreated. onRefresh uses it only to switch off the spinning indicator after
     * a fixed delay, not when the load finishes.
     */
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 when the attribute
     * cannot be read, since -1 is the default passed to getDimensionPixelSize. Both the spacer
     * header height and the swipe-refresh indicator offset are built on this value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int result = typedArray.getDimensionPixelSize(0, -1);
        // TypedArray objects are pooled, so the array is recycled once the value is read and must
        // not be touched afterwards.
        typedArray.recycle();
        return result;
    }

    /**
     * Takes a ListView position that counts header rows. ListView only keeps child views for rows
     * on screen, so the child index is the position minus the first visible position. For example,
     * with the first visible position 10, index 12 maps to child 2. Returns null for off-screen
     * rows, or when the lookup throws.
     */
    public final View getChildViewAt(final int index) {
        try {
            // Both ends are inclusive, so the first and the last visible row can each be found.
            if (index >= listView.getFirstVisiblePosition() && index <= listView
                    .getLastVisiblePosition()) {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return null;
    }

    /**
     * One holder type serves both row kinds. Forum rows fill only forumIcon and forumTitle, and
     * topic rows fill the rest. It is stored as the row's tag, so a recycled row skips every
     * findViewById call.
     */
    public class ViewHolder {
        public TextView topicTitle;

        public ImageView forumIcon;
        public TextView forumTitle;

        public ImageView replyIcon;
        public TextView replyCount;
        public ImageView likeIcon;
        public TextView likeCount;
        public ImageView viewIcon;
        public TextView viewCount;
        public TextView topicTime;
        /**
         * These three separators sit between the reply, view, like and time fields. getView
         * recomputes their visibility on every bind from which fields are showing.
         */
        public ImageView breakerIcon;
        public ImageView breakerIcon2;
        public ImageView breakerIcon3;

        public SimpleDraweeView userIcon;
        public TextView topicAuthor;
        public TextView shortContent;
        public ImageView subscribeIcon;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView topicForumTitle;
    }

    /**
     * Does nothing once the fragment's view is gone. The bar is only set to GONE by
     * FadeOutListener when the animation ends, because a view animation does not change visibility
     * by itself.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar pb = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new FadeOutListener(pb));
                pb.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Holds the progress bar so it can be hidden when the fade finishes. Without this, the bar
     * would jump back to full opacity after the animation.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Set to 1 when onActivityCreated adds the spacer header, and 0 otherwise. Positions from
     * ListView callbacks must have this subtracted before they are used as adapter indices.
     */
    public int headerCount;

    public OnTopicSelectedListener listener;
    public TopicAdapter adapter;
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Cleared when a page comes back shorter than pageSize, and always by the StartedBy and
     * RepliedBy modes. While it is false, scrolling starts no load and the footer is removed.
     */
    public boolean hasMore = true;
    /**
     * True from onPreExecute until onPostExecute. The scroll listener reads it so that a second
     * page request is not started while one is running.
     */
    public boolean isLoading = false;
    /**
     * Index of the last page loaded, with -1 meaning none. The task requests page + 1 and
     * increments this only after a successful load that returned data. Refresh paths reset it to
     * -1 so the next load starts at page 0.
     */
    public int page = -1;
    public View headerView;
    /**
     * Number of topics asked for per request. A page that returns fewer than this ends paging.
     */
    public int pageSize = 20;
    public int itemOffset = 0;
    public String forumId;
    public String searchQuery;
    public String userName;
    public String userId;
    public ForumService forumService;
    public long moduleId;
    public Module module;

    /**
     * Decided in onCreateOptionsMenu as true only in Browse mode. The scroll callbacks read it to
     * hide or show the button.
     */
    public boolean showFab = false;
    public Enums.DisplayMode displayMode;
    /**
     * The most recent load task. Refresh only replaces it when it is null or FINISHED, and the
     * scroll listener only when it is FINISHED, so those two paths do not start a load while one
     * is running.
     */
    public LoadTopicsTask loadTask;

    /**
     * Picks the next screen for a tapped forum. A forum that is a category, or that any forum in
     * forumService.forums names as its parent, opens in a ForumBrowseFragment; any other forum
     * opens its topics in a new ForumTopicFragment in Browse mode. Both paths replace a frame in
     * the parent fragment's child manager and push onto the back stack, so Back returns here. An
     * unknown forum id returns without doing anything.
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumService forumService = appContext.forumManager.getForumService(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            if (forum == null) {
                return;
            }
            boolean isSubForum = false;
            if (forum.isCategory) {
                isSubForum = true;
            } else {
                // Scans every forum of the service looking for one whose parentId matches the
                // tapped forum, and stops at the first child found.
                for (Forum subForum : forumService.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        isSubForum = true;
                        break;
                    }
                }
            }
            if (isSubForum && currentForumId != forumId) {
                Fragment fragment = new ForumBrowseFragment();

                // pass arguments
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                // This needs a parent fragment; when there is none, the resulting exception is
                // caught and logged below, and nothing opens.
                FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                fragmentTransaction.addToBackStack("ForumBrowseFragment");
                // Apply the changes
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            } else {
                Fragment fragment = new ForumTopicFragment();

                // pass arguments
                Bundle args = new Bundle();
                // The new topic list reads these keys in its own onActivityCreated, so the key
                // names and the value types must match what is read there.
                args.putString(ForumTopicFragment.ARG_FORUM_ID, forumId);
                args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
                args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, Enums.DisplayMode.Browse);
                fragment.setArguments(args);

                FragmentManager fragmentManager = this.getParentFragment().getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                // Apply the changes
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Takes an adapter index, with headers already subtracted by the click listener. It passes
     * "-1" as the current forum id.
     */
    public final void openForumAt(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Rows that are not topics are ignored. The chosen item is stored on the shared forumState
     * before the listener runs, so whatever the host opens next can read the full row.
     */
    public final void openTopicAt(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null || item.type != ForumListItem.ItemType.Topic) return;
            appContext.forumState.selectedItem = item;
            listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public FloatingActionButton floatingActionButton;

    /**
     * Needs searchView to be assigned first, which onCreateOptionsMenu does. Searchable info comes
     * from the host activity's component, and submitted queries reach onQueryTextSubmit, which
     * opens the search activity.
     */
    @SuppressWarnings("deprecation")
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // getSystemService can return null, and in that case the searchable info is simply not
            // set.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Renders two kinds of rows, chosen by the ordinal of ForumListItem.ItemType. The items passed
     * to the constructor become the backing list; later pages are appended with addAll.
     */
    public class TopicAdapter extends ArrayAdapter<ForumListItem> {

        public LayoutInflater inflater;
        public ApplicationContext appContext;
        public int layoutResId;

        /**
         * Topic rows use layoutResId, which onPostExecute picks from the theme. Forum row layouts
         * are chosen inside getView.
         */
        public TopicAdapter(Context context, int textViewResourceId, List<ForumListItem> topics, int layoutResId) {
            super(context, textViewResourceId, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            // The inflater comes from the application context, so inflated rows follow whatever
            // theme that context carries.
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Two pools keep recycled forum cards and topic cards apart. getView casts the tag of
            // a recycled view and assumes the holder fields for its own kind, so mixing them would
            // break the bind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal is the view type, so every rendered type must have an ordinal below
            // getViewTypeCount.
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    if (convertView == null) {
                        // The theme is checked only when a new card is inflated; recycled cards
                        // keep the layout they were made with.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate (R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate (R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = convertView.findViewById(R.id.icon);
                        holder.forumTitle = convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder)convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);
                    holder.forumTitle.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is dimmed to the footer colour only when the service tracks read
                        // state, the user is signed in, and the forum has no new post. A
                        // signed-out user therefore always sees forums in the title colour.
                        if((forumService.hasReadTracking() && forumService.isSignedIn()) && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if((forumService.hasReadTracking() && forumService.isSignedIn()) && !item.hasNewPost) {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }

            } else {
                try {
                    if (convertView == null) {
                        // Parent is null and attachToRoot is false, so the card is not attached
                        // here; the ListView adds it itself.
                        convertView = inflater.inflate (layoutResId, null, false);

                        holder = new ViewHolder();
                        holder.topicTitle = convertView.findViewById(R.id.topictitle);

                        holder.replyCount = convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.breakerIcon = convertView.findViewById(R.id.breaker);
                        holder.likeCount = convertView.findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.breakerIcon3 = convertView.findViewById(R.id.breaker3);

                        holder.viewCount = convertView.findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.breakerIcon2 = convertView.findViewById(R.id.breaker2);

                        holder.subscribeIcon = convertView.findViewById(R.id.subscribe_icon);

                        holder.topicAuthor = convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = convertView.findViewById(R.id.topictime);
                        holder.userIcon = convertView.findViewById(R.id.usericon);

                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announceIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(R.id.close);

                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.topicForumTitle = convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder)convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as for forums: read topics fade to the footer colour
                        // only when read tracking applies.
                        if((forumService.hasReadTracking() && forumService.isSignedIn()) && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if((forumService.hasReadTracking() && forumService.isSignedIn()) && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The flag is set or cleared on every bind because a recycled row keeps the
                    // paint flags of the topic it showed before.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);

                    // Secondary text always takes the footer colour of the current theme.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Falls back from authorName to lastPosterName to authorUserName, and shows
                    // empty text when all three are null.
                    String authorName = item.authorName;
                    if (authorName == null) authorName = item.lastPosterName;
                    if (authorName == null) authorName = item.authorUserName;
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // Counts are shown only when they are positive. A view count of 0 hides both
                    // the number and its icon.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like separator follows the like count, unlike the other two separators,
                    // which depend on the count worked out below.
                    if (item.likeCount > 0) {
                        holder.likeCount.setText(String.valueOf(item.likeCount));
                        holder.likeCount.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breakerIcon3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCount.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breakerIcon3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the creation time when there has been no
                    // reply. A time from today is shown as a clock time, and any older one as a
                    // date, both in the device's default time zone.
                    Date topicTime = item.lastReplyTime;
                    if (topicTime == null) {
                        topicTime = item.createdTime;
                    }
                    if (topicTime != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateFormatUtils.isSameDay(topicTime, new Date())) {
                            holder.topicTime.setText(DateFormatUtils.formatTime(appContext, topicTime, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateFormatUtils.formatDate(appContext, topicTime, TimeZone.getDefault()));
                        }
                    } else {
                        // With no time at all, the field stays visible with empty text.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // short content preview
                    if (item.shortContent != null && item.shortContent.length() > 0 ) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // user avatar
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else if (appContext.themeManager.isDarkTheme()) {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Both separators are reset first, so a recycled row never keeps separators
                    // from its previous topic.
                    holder.breakerIcon.setVisibility(View.GONE);
                    holder.breakerIcon2.setVisibility(View.GONE);

                    // Counts the visible reply, view and time fields. For example, replies 5,
                    // views 0 and a time give 2, and since the views are hidden only breakerIcon2
                    // shows. Replies, views and a time give 3, and both separators show. With only
                    // a time, the count is 1 and both stay hidden.
                    int vCount = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) vCount++;
                    if (holder.viewCount.getVisibility() == View.VISIBLE) vCount++;
                    if (holder.topicTime.getVisibility() == View.VISIBLE) vCount++;

                    if (vCount == 3) {
                        holder.breakerIcon.setVisibility(View.VISIBLE);
                        holder.breakerIcon2.setVisibility(View.VISIBLE);
                    } else if (vCount == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE &&
                                holder.viewCount.getVisibility() == View.VISIBLE &&
                                holder.topicTime.getVisibility() == View.GONE) {
                            holder.breakerIcon.setVisibility(View.VISIBLE);
                            holder.breakerIcon2.setVisibility(View.GONE);
                        } else {
                            holder.breakerIcon.setVisibility(View.GONE);
                            holder.breakerIcon2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Logger.error(ex);
                }
            }
            return convertView;
        }
    }


    /**
     * Takes a ListView position, so headerCount is subtracted before the adapter lookup. Only
     * topic rows are shared: the subject is the title, and the text is the title, a blank line,
     * then the topic URL built by ForumApi.getTopicUrl. Both Exception and Error are caught and
     * logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position - headerCount);
            if (item == null) return;
            if (item.type != ForumListItem.ItemType.Topic) return;
            String sharedText = ForumApi.getTopicUrl(forumService, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + sharedText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            Logger.error(ex);
        } catch (Error ex) {
            Logger.error(ex);
        }
    }


    /**
     * Throws when the fragment has no view; the exception is caught and logged, so the call
     * quietly does nothing.
     */
    public final void showProgressBarView() {
        try {
            final ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Loads one page for the current display mode. The background results are kept in fields so
     * onPostExecute can read them on the UI thread. Only the StartedBy and RepliedBy modes fill
     * succeeded and errorMessage, from their ListResult.
     */
    public class LoadTopicsTask extends AsyncTaskEx<Void, Void, Boolean> {

        public List<Topic> topTopics;
        public List<Topic> announcements;
        public List<Topic> topics;
        public List<Forum> forums;
        public String errorMessage;
        /**
         * Starts as true and is changed only by the two modes that return a ListResult.
         */
        public boolean succeeded = true;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            // Set on the UI thread before any background work, so the scroll listener cannot start
            // an overlapping page load.
            isLoading = true;
            // A load from page 0 (a refresh or a reload) pages again, with the footer back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                // Removing first keeps the footer from being added twice, and adding it again with
                // isSelectable false makes it not tappable.
                listView.removeFooterView(footerView);
                listView.addFooterView(footerView, null, false);
            }
            // The full-screen spinner appears only for an empty list. Later pages rely on the
            // footer row instead.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBarView();
            }
        }

        @Override
        public Boolean doInBackground(Void... args) {
            try {
                // With page at -1 this asks for page 0. The field page itself changes only in
                // onPostExecute.
                int pageNumber = page + 1;
                // Forum config and user info are loaded lazily by the first task that finds them
                // missing. Before user info is loaded, the stored credentials sign in if the
                // manager is not signed in.
                if(forumService.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumService.user == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        // The stored credentials for this service are passed in password, email
                        // order, which is the order forumManager.signIn takes.
                        String password = appContext.preferences.getForumPassword(forumService);
                        String email = appContext.preferences.getForumEmail(forumService);
                        appContext.forumManager.signIn(password, email);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
                if(displayMode == Enums.DisplayMode.Browse) {
                    // The first Browse page also fetches the "TOP" and "ANN" lists; onPostExecute
                    // puts them ahead of the regular topics.
                    if (pageNumber == 0) {
                        topTopics = appContext.forumManager.getTopics(moduleId, forumId, pageNumber, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, pageNumber, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, pageNumber, pageSize, "");
                } else if (displayMode == Enums.DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, pageNumber, pageSize);
                    if (pageNumber == 0) {
                        // Subscribed forums are refreshed and read only with page 0, so they
                        // appear once at the top and are not repeated on later pages.
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Enums.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, pageNumber, pageSize, userName, userId);
                } else if (displayMode == Enums.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == Enums.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, pageNumber, pageSize);
                } else if (displayMode == Enums.DisplayMode.StartedBy) {
                    // This call takes no page number, so the whole result comes at once and paging
                    // is switched off. A null result leaves topics null and succeeded true.
                    ForumApi.ListResult result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<Topic>) result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Enums.DisplayMode.RepliedBy) {
                    ForumApi.ListResult result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<Topic>) result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Enums.DisplayMode.Search) {
                    // Search pages through results with the same page number and size as the other
                    // modes, using the query taken from the arguments.
                    topics = appContext.forumManager.searchTopics(moduleId, pageNumber, pageSize, searchQuery);
                }
            } catch (Exception e) {
                // Any exception turns into false, and onPostExecute shows the standard error
                // message for it.
                Logger.error(e);
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(final Boolean result) {
            // Every outcome ends the load, so scrolling can start the next one.
            isLoading = false;
            try {
                if (!isAdded()) {
                    return;
                }
                // A failure reported by ListResult shows the server's message when it has one.
                // Rows already shown stay visible, and page is left unchanged.
                if (!succeeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();
                    return;
                }
                if (result != null && result) {

                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // As above: rows already shown stay, so scrolling to the footer tries again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    fadeOutProgressBar();
                    return;
                }

                // With no data at all, the empty view is shown and page is not advanced, so the
                // next load asks for the same page again.
                if (topics == null && forums == null) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgressBar();
                    return;
                }

                // From here on the load counts as a success, so page moves to the index just
                // loaded.
                page++;

                // Each sticky topic and then each announcement is inserted at index 0, so they
                // come out reversed and announcements end up first. For example, tops [T1, T2] and
                // announcements [A1, A2] give A2, A1, T2, T1, followed by the regular topics.
                // Deleted items are skipped.
                if (page == 0) {
                    if(topTopics != null && topTopics.size() > 0) {
                        for (Topic topic : topTopics) {
                            if(!topic.isDeleted) {
                                // The flags are set on the Topic so that the copy into
                                // ForumListItem below carries them.
                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    if(announcements != null && announcements.size() > 0) {
                        for (Topic topic : announcements) {
                            if (!topic.isDeleted) {
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }
                }

                // Forum rows go in before topic rows, so subscribed forums sit above the topics.
                List<ForumListItem> items = new ArrayList<ForumListItem>();
                if (forums != null && forums.size() > 0) {
                    for (Forum forum : forums) {
                        ForumListItem forumListItem = new ForumListItem();
                        forumListItem.type = ForumListItem.ItemType.Forum;
                        forumListItem.forumId = forum.id;
                        forumListItem.forumName = forum.name;
                        forumListItem.forumDescription = forum.description;
                        forumListItem.hasNewPost = forum.hasNewPost;
                        forumListItem.forumIconUrl = forum.iconUrl;
                        items.add(forumListItem);
                    }
                }

                for (Topic topic : topics) {
                    ForumListItem forumListItem = new ForumListItem();
                    forumListItem.type = ForumListItem.ItemType.Topic;
                    forumListItem.forumId = topic.forumId;
                    forumListItem.topicId = topic.topicId;
                    forumListItem.title = topic.title;
                    forumListItem.isSticky = topic.isSticky;
                    forumListItem.isAnnouncement = topic.isAnnouncement;
                    forumListItem.isClosed = topic.isClosed;
                    forumListItem.isDeleted = topic.isDeleted;
                    forumListItem.replyCount = topic.replyCount;
                    forumListItem.hasNewPost = topic.hasNewPost;
                    forumListItem.viewCount = topic.viewCount;
                    forumListItem.authorName = topic.authorName;
                    forumListItem.lastPosterName = topic.lastPosterName;
                    forumListItem.authorUserName = topic.authorUserName;
                    forumListItem.likeCount = topic.likeCount;
                    forumListItem.lastReplyTime = topic.lastReplyTime;
                    forumListItem.createdTime = topic.createdTime;
                    forumListItem.shortContent = topic.shortContent;
                    forumListItem.avatarUrl = topic.avatarUrl;
                    forumListItem.isSubscribed = topic.isSubscribed;
                    forumListItem.canSubscribe = topic.canSubscribe;
                    forumListItem.canClose = topic.canClose;
                    forumListItem.canDelete = topic.canDelete;
                    forumListItem.canStick = topic.canStick;
                    forumListItem.canMove = topic.canMove;
                    forumListItem.canApprove = topic.canApprove;
                    forumListItem.canRename = topic.canRename;
                    forumListItem.isApproved = topic.isApproved;
                    items.add(forumListItem);
                }

                // The first successful load creates the adapter with the themed card layout. Later
                // loads append with addAll, which also notifies the list.
                if (adapter == null) {
                    if(appContext.themeManager.isDarkTheme()) {
                        adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                    } else {
                        adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(items);
                    // Attaches the existing adapter again when the list view was recreated while
                    // this task was running.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // The merged sticky topics and announcements count towards the size on page 0. For
                // example, 15 regular plus 3 sticky gives 18, which is below 20, so paging stops.
                // A full page of exactly 20 keeps paging on for one more request.
                if (topics.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    // With no more pages, the loading footer is taken off so scrolling to the end
                    // shows nothing further.
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After a first page, the list scrolls back to the first row below the header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                fadeOutProgressBar();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Flips the subscribe icon on the visible row straight away, before the request runs. The
     * child lookup uses the raw ListView position, while the item lookup subtracts headerCount.
     * When the row is off screen, the lookup returns null and the resulting exception is caught
     * and logged.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem item = adapter.getItem(position - headerCount);
            if (item.isSubscribed) {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.GONE);
            } else {
                ImageView subscribeIcon = getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeIcon.setVisibility(View.VISIBLE);
            }
            ToggleSubscribeTask task = new ToggleSubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            Logger.error(ex);
        } catch (Error ex) {
            Logger.error(ex);
        }
    }

    /**
     * Sends a subscribe or unsubscribe request for one topic row. The item's flag is flipped
     * before the request is sent and flipped back if the request fails.
     */
    public class ToggleSubscribeTask extends AsyncTaskEx<Void, Void, ForumApi.ToggleResult> {
        public ForumListItem topic;
        public int position;
        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBarView();

            try {
                // Non-topic or missing rows ask for cancellation through cancel(false); a lookup
                // that throws is only logged.
                topic = adapter.getItem(position - headerCount);
                if (topic == null) {
                    this.cancel(false);
                } else if (topic.type != ForumListItem.ItemType.Topic) {
                    this.cancel(false);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public ForumApi.ToggleResult doInBackground(Void... params) {
            try {
                // The flag is flipped first, so the item shows the intended state while the
                // request is in flight.
                if (topic.isSubscribed) {
                    topic.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (Exception ex) {
                // An exception returns null, which onPostExecute treats as a failure.
                Logger.error(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.ToggleResult result) {
            fadeOutProgressBar();
            // On failure the flag is reversed and the adapter redrawn so the icon matches the item
            // again. The toast shows the server's message when there is one, and the standard
            // error text otherwise.
            if (result == null || !result.success) {
                // The flag flipped before the request goes back, and the row shows it again.
                if (topic != null) {
                    topic.isSubscribed = !topic.isSubscribed;
                    adapter.notifyDataSetChanged();
                }
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Context menu selections are passed to each fragment in turn, so this one handles them only
     * when it is the fragment the user can see. info.position is a ListView position that includes
     * the header.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {

                return true;
            } if (item.getItemId() == R.id.menu_jump_to_most_recent) {

                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one used when starting ForumNewTopicActivity. On its
        // RESULT_FIRST_USER (not RESULT_OK) the list is emptied and reloaded from page 0.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER) {
            // The rows are cleared and both the list and the empty view hidden; the reload's
            // onPostExecute then decides which one to show.
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Going back to -1 makes the new task load page 0.
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    public ObservableListView listView;
    public View footerView;
    public TextView emptyView;
    /**
     * Only onRefresh uses this, to switch the refresh indicator off after a delay.
     */
    public final Handler handler = new Handler ();
    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs; the search bar tap set up in onResume expands it.
     */
    public MenuItem searchMenuItem = null;

    /**
     * These keys serve both as fragment argument keys and as intent extras for the sign-in,
     * new-topic and search activities.
     */
    private static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
    private static final String ARG_USER_NAME = "ARG_USER_NAME";
    private static final String ARG_USER_ID = "ARG_USER_ID";
    private static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    private static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    private static final String ARG_FORUM_ID = "ARG_FORUM_ID";

    /**
     * Implemented by the host activity; openTopicAt calls it with the module, forum and topic id
     * of the tapped row.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // on the first topic tap.
            listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu, which sets up search, refresh and new-topic, would
        // not be called.
        setHasOptionsMenu(true);

        // mainActivity stays null under other hosts, and the toolbar and player handling in
        // onUpOrCancelMotionEvent is then skipped.
        if(getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    /**
     * Sets things up in this order: arguments, views, the optional spacer header, the floating
     * button, listeners and the footer. It then either starts the first load or attaches the
     * adapter kept from an earlier view. Any exception stops the rest of the setup and is logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();

            // getLong gives 0 when the key is absent.
            moduleId = args.getLong(ARG_MODULE_ID);
            userName = args.getString(ARG_USER_NAME);
            userId = args.getString(ARG_USER_ID);
            searchQuery = args.getString(ARG_SEARCH_QUERY);
            module = appContext.repository.getModule(moduleId);
            forumService = appContext.forumManager.getForumService(moduleId);
            displayMode = (Enums.DisplayMode) args.getSerializable(ARG_DISPLAY_MODE);
            if(args.containsKey(ARG_FORUM_ID)) {
                // forumId stays null when the key is missing, as it is in modes that are not tied
                // to one forum.
                forumId = args.getString(ARG_FORUM_ID);
            }

            View rootView = getView();

            emptyView = rootView.findViewById(R.id.empty);
            listView = rootView.findViewById(R.id.list);
            headerCount = 0;

            // Under these two hosts a spacer header keeps the first row out from under the
            // toolbar. Its height is the action bar height plus 54dp under MainActivity (50 + 4),
            // or plus 4dp under the search activity. It is added before any adapter is set.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int additionalHeight = 0;
                if(getActivity() instanceof MainActivity) {
                    additionalHeight = 50;
                }
                additionalHeight += 4;

                // spacer header so the first row is not hidden under the toolbar
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimenUtils.toPixels(appContext, additionalHeight)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            floatingActionButton = rootView.findViewById(R.id.float_action_button);
            try {
                // Button colours come from the theme config. The pressed colour is the normal one
                // darkened by 0.2, and a colour that cannot be parsed is logged, leaving the
                // button's own colours.
                floatingActionButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                double alpha = 0.2;
                floatingActionButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), alpha));
            } catch (Exception e) {
                Logger.error(e);
            }

            // showFab is still false the first time this runs; onCreateOptionsMenu shows the
            // button later in Browse mode.
            if (showFab) {
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton.show(false);
            } else {
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton.hide(false);
            }
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Signed-out users are sent to sign in. Signed-in users get the new-topic
                    // screen with request code 4, whose result onActivityResult handles.
                    if (!forumService.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra(ARG_MODULE_ID, moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newTopicIntent.putExtra(ARG_MODULE_ID, moduleId);
                        newTopicIntent.putExtra(ARG_FORUM_ID, forumId);
                        startActivityForResult(newTopicIntent, 4);
                    }
                }
            });

            // Both views stay hidden until the first load decides between the list and the empty
            // view.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(listView);

            if(appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    if (item.type == ForumListItem.ItemType.Forum) {
                        // Click positions count the header, so headerCount is subtracted to get
                        // the adapter index that openForumAt and openTopicAt expect.
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the header and footer. For example, first 15,
                    // visible 6 and total 21 means the footer is on screen, so the next page
                    // loads. The nested check also needs a finished earlier task, so a null task
                    // starts nothing here.
                    if (hasMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount)
                            && !isLoading) {
                        if (loadTask != null && loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                            loadTask = new LoadTopicsTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            if (hasMore) {
                // The footer is added only while more pages are expected, and with isSelectable
                // false so tapping it does nothing.
                footerView =
                        LayoutInflater.from (getActivity())
                                .inflate (R.layout.footer_loading, listView, false);
                // Not selectable: a tap on the loading row opens nothing.
                listView.addFooterView(footerView, null, false);
            }

            // A fresh fragment starts its first load here. When the view is rebuilt for an
            // existing instance, the task and adapter kept in fields are used instead.
            if (loadTask == null) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            } else {
                // A task still running when the view is rebuilt finishes into the new listView,
                // because onPostExecute reads the current field values.
                if (loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                    if (adapter != null) {
                        if(adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This runs before onActivityCreated, so the swipe layout is ready before the first load.
        super.onViewCreated(view, savedInstanceState);

        // Lookup the swipe container view
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // The spinner's start and end offsets add the margin, the action bar height and 50dp,
        // placing it below both toolbars.
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getActionBarHeight();
        int padding = DimenUtils.toPixels(getContext(), 50.0F);
        swipeRefreshLayout.setProgressViewOffset(false,
                progressBarStartMargin + actionBarSize + padding,
                progressBarEndMargin + actionBarSize + padding);
        // Only the list and the empty view can start a pull-to-refresh gesture.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Uses the long-pressed item's title as the menu header, after subtracting headerCount. The
     * subscribe entry is hidden when the user is not signed in.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumService.isSignedIn()) {
                subscribeMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Search shows only when the user is signed in or guest search is allowed, and then only under
     * MainActivity, which is also the only host where the SearchView is set up. New-topic and the
     * floating button appear only in Browse mode. Icons are tinted white when the action bar
     * colour parses to white, and grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // A search bar mode of 1 makes search visible at first, but the checks below can still
            // hide it.
            if (appContext.settings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (!forumService.isSignedIn() && !forumService.isGuestSearchAllowed()) {
                // hide search menu when not signed in and guest search is not allowed
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicMenuItem = menu.findItem(R.id.menu_new_thread);
            newTopicMenuItem.setVisible(displayMode == Enums.DisplayMode.Browse);
            // The display mode is known by now, so this is where the floating button's visibility
            // is settled.
            showFab = (displayMode == Enums.DisplayMode.Browse);

            if (showFab) {
                floatingActionButton.show(false);
            } else {
                floatingActionButton.hide(false);
            }

            if (ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshMenuItem, R.color.white);

                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newTopicMenuItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                newTopicMenuItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, newTopicMenuItem, R.color.grey600);

                // set color for search menu item
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing is offered only through the row context menu, so the options menu entry
            // is always hidden.
            subscribeMenuItem.setVisible(false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load runs. In Subscribed mode the manager's
                // subscribed-topic data is cleared before reloading. The rows are emptied and page
                // reset, so the new task fetches page 0.
                if (loadTask == null || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                    if (displayMode == Enums.DisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscribedTopics(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread:
                if (!forumService.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra(ARG_MODULE_ID, moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent newTopicIntent = new Intent(appContext, ForumNewTopicActivity.class);
                    newTopicIntent.putExtra(ARG_MODULE_ID, moduleId);
                    newTopicIntent.putExtra(ARG_FORUM_ID, forumId);
                    startActivityForResult(newTopicIntent, 4);
                }
                break;
            default:
                break;
        }
        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // stop the refresh indicator after a second
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
            if (displayMode == Enums.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.viewTracker.setCurrentView(ViewType.FeedArticleView);

        // The app bar search field belongs to the host activity and may be absent. When present, a
        // tap expands the search menu item. A search bar mode of 2 shows the field, and any other
        // mode hides it.
        TextView searchBar = getActivity().findViewById(R.id.app_bar_search);
        if(searchBar != null) {
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchBarMode() == 2) {
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enabled on every menu preparation, so refresh stays available whatever happened in
        // earlier menu passes.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone does nothing; only a submitted query starts a search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the search activity with the module and query as extras, then collapses the
        // expanded search item. Returning true tells the SearchView the submit has been handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra(ARG_MODULE_ID, moduleId);
        intent.putExtra(ARG_SEARCH_QUERY, query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // An upward scroll hides the floating button, and a downward one shows it again, but only
        // in modes where showFab is true.
        if (scrollState == ScrollState.UP) {
            if (showFab && !floatingActionButton.isHidden()) {
                floatingActionButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && floatingActionButton.isHidden()) {
                floatingActionButton.show(true);
            }
        }

        // Under MainActivity, scrolling up also hides the toolbar and the media player, and
        // scrolling down shows both again. Each happens only when the toolbar's current state
        // differs from the target state.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.mediaManager.hidePlayer();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.mediaManager.showPlayer();
                }
            }
        }
    }
}
