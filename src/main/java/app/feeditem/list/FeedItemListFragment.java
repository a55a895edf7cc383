/*
 * Shows feed items as a grid or list for a source chosen by the fragment arguments: a module, feed
 * group, stored query, search term, downloads, all items, or a feed URL read live for preview.
 * ReloadItemsTask rebuilds the feed and module lookup tables, queries the repository, adds null
 * spacer entries and a null header at index 0, and passes the list to applyLayout, which picks row
 * layouts and a GridLayoutManager span count from the module's layout name. LoadMoreTask appends
 * pages of 50 after pageSize, RefreshItemsTask patches changed items after a pause, and
 * syncDownloadStates polls download and playback state for visible rows each second.
 */
package app.feeditem.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feeditem.core.Constants.DisplayType;
import app.feeditem.core.Constants.ViewType;
import app.feeditem.feed.reader.AtomReader;
import app.feeditem.feed.reader.RdfReader;
import app.feeditem.feed.reader.ReadResult;
import app.feeditem.feed.reader.RssReader;
import app.feeditem.helper.AsyncTaskEx;
import app.feeditem.helper.DimenUtils;
import app.feeditem.helper.TitleFormatter;
import app.feeditem.list.adapter.FeedItemAdapter;
import app.feeditem.model.FeedGroupJsonData;
import app.feeditem.receiver.BroadcastListener;
import app.feeditem.receiver.ItemUpdateReceiver;
import app.feeditem.storage.ScreenConfig;
import app.feeditem.util.Logger;
import app.feeditem.widget.HostCallbacks;
import app.feeditem.widget.MenuBottomSheetDialog;
import app.forum.ui.MenuItemTinter;
import app.forum.util.ColorUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.bassim.all2017.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import f.h.a.d.d_2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the listener for search input, pull-to-refresh, scroll gestures from
 * ObservableRecyclerView, item update broadcasts, host actions and layout picks, so all those
 * callbacks land on the methods below and share the fragment's fields. Background work runs on
 * AsyncTaskEx subclasses defined as inner classes, and every one of their onPostExecute steps
 * returns early once the fragment is no longer added.
 */
public class FeedItemListFragment extends Fragment implements BroadcastListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, HostCallbacks, SpeedSettingsFragment.LayoutChangeListener {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    public ApplicationContext appContext;
    public TextView appBarSearchView;
    public ArticleOpenListener listener;
    public MainActivity mainActivity;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    /**
     * Only used by onRefresh, to drop the pull-to-refresh spinner one second after the gesture
     * whether or not the reload or sync has finished.
     */
    public final Handler refreshHandler = new Handler();
    public FeedItemAdapter adapter;
    /**
     * Feed and module lookup tables keyed by id, filled by ReloadItemsTask on a background thread
     * and passed to each new FeedItemAdapter; LoadModuleTask reads feedsById to find the module
     * that owns an entry's feed.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * Null only when the arguments carry no DisplayType, which selects the All view; when
     * DisplayType is present, Bundle.getLong yields 0 for a missing ModuleId key, so a search
     * started from the All list arrives here as 0, not null.
     */
    public Long moduleId = null;
    /**
     * Looked up from modulesById on each reload, or replaced by a synthetic Module after a
     * successful preview read; applyLayout, insertSpacers and showItemMenu branch on its layout
     * name and type.
     */
    public Module module;
    public MenuItem searchMenuItem = null;
    public EndlessScrollListener scrollListener;
    /**
     * Each slot holds the running task, so reloadItems and refreshItems start a new one only when
     * the slot is null or FINISHED; the task clears its slot at the end of onPostExecute, so a
     * request made while one is running is dropped rather than queued.
     */
    public ReloadItemsTask loadTask;
    public RefreshItemsTask refreshTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Saved to and read back from the instance-state bundle under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public ItemUpdateReceiver downloadReceiver;
    /**
     * Set in onCreate to 150 dp on tablets and 130 dp otherwise, converted to pixels; for example
     * 130 dp at density 3 gives 390.
     */
    public int gridItemWidth;
    /**
     * Counts loading requests since the last resetAndStopRefresh; showLoadingDelayed raises it and
     * shows the spinner only if it is still above zero 500 ms later, so operations that finish
     * sooner never flash the spinner.
     */
    public int pendingRefreshes = 0;
    public LoadMoreTask loadMoreTask = null;
    /**
     * Number of entries the first page covers: 50, or the adapter's current count when that is
     * larger, so a reload refetches as deep as the user had scrolled. LoadMoreTask starts its
     * offsets here, e.g. pageSize 120 gives offsets 120, 170 and 220 for pages 1, 2 and 3. The
     * adapter count includes the null header and spacer entries.
     */
    public long pageSize;
    public String searchTerm;
    public SearchView searchView;
    public boolean hideTabStrip = true;
    public Long restoreFeedItemId;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public AppBarLayout appBarLayout;
    public DisplayType displayType;
    /**
     * pageIndex counts LoadMoreTask pages since the last reload, and endReached stops further
     * paging once a page comes back empty or short; ReloadItemsTask resets both before each
     * reload.
     */
    public int pageIndex = 0;
    public boolean endReached = true;
    public int loadedCount = 0;
    /**
     * Orientation the layout was last built for; it is -1 until onActivityCreated reads the real
     * value, and onConfigurationChanged and onResume compare against it to rebuild the layout
     * manager with a new span count.
     */
    public int orientation = -1;
    /**
     * Set to 0 dp in onCreate; applyLayout and insertSpacers add twice this value to their dp
     * width thresholds, so with 0 the thresholds are 660 and 980 dp.
     */
    public int itemSpacing;
    public int smallSpacing;
    /**
     * Saved LayoutManager state; applyLayout restores it into the next GridLayoutManager it
     * creates and then nulls it, so a saved position is applied only once.
     */
    public Parcelable listState;
    /**
     * Set by onPause; onResume then runs refreshItems once to pick up changes made while another
     * screen was in front, and clears it again.
     */
    public boolean paused = false;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Starts the download-state polling loop from onResume; onPause clears its pending callbacks,
     * while the repeats that syncDownloadStates schedules are posted on the fragment's view
     * instead.
     */
    public Handler handler = new Handler();
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            syncDownloadStates();
        }
    };

    /**
     * Reloads items from the repository whenever the app-wide bottom sheet settles hidden or
     * collapsed; added in onResume and removed in onPause, so only a resumed list reacts.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    private void stopRefreshing() {
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Positions here are raw adapter positions, which include the null header at 0 and any spacer
     * entries; openArticle passes them on unchanged together with the full item list.
     */
    private void onItemClicked(RecyclerView parent, int position, View v) {
        openArticle(position);
    }

    /**
     * Opens the bottom-sheet item menu; showItemMenu itself returns without a menu for preview
     * lists, a null module or a null entry.
     */
    private boolean onItemLongClicked(RecyclerView parent, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Configures the action-bar SearchView created in onCreateOptionsMenu, so it must run after
     * searchView is assigned; the searchable info comes from the hosting activity's component, and
     * all three listeners route back to this fragment.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Pairs with resetAndStopRefresh. Example: a toggle task calls this and the counter goes from
     * 0 to 1; the task finishes after 200 ms and resetAndStopRefresh sets it back to 0, so at 500
     * ms the posted check sees 0 and the spinner is never shown, whereas a task taking 2 s leaves
     * 1 and the spinner appears.
     */
    public final void showLoadingDelayed() {
        pendingRefreshes++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0)
                    swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Offers the choices from the sortarticleby_entries array with the current setting checked; a
     * pick takes effect at once, without a confirm button.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);
            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(entries, appContext.settings.getSortArticleBy(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.settings.setSortArticleBy(which);
                    // Dropping both the field and the RecyclerView's adapter makes
                    // ReloadItemsTask.onPostExecute take its applyLayout(true, ...) branch,
                    // building a fresh adapter for the newly sorted rows instead of swapping items
                    // into the old one.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Asks syncManager to sync the current module. No read flag is written here.
     */
    public final void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Each of the three toggles starts a task that looks up the entry at the given adapter
     * position in onPreExecute, flips the flag in the background and then refreshes that row;
     * exceptions thrown while starting are only logged.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Pairs with registerDownloadReceiver in onResume, which builds a new receiver each time;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so calls must follow a register.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Runs UnsubscribeTask only from the confirm button; the cancel button and Back just close the
     * dialog.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new UnsubscribeTask().execute();
                    dialog.dismiss();
                }
            });
            alert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    /**
     * Called every second from refreshRunnable. Walks only the visible positions, e.g. first 4 and
     * last 9 means six rows, and for each real item compares its cached DownloadState and
     * PercentDownloaded with the DownloadTracker entry for its media URL, and its isPlaying and
     * playState with the app-wide player fields. notifyItemChanged with the item as payload fires
     * only for rows that differ, so off-screen rows are never touched.
     */
    public final void syncDownloadStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            // Returning here skips the repost at the end of the method, so polling stays stopped
            // until onResume posts refreshRunnable again.
            if (layoutManager == null)
                return;
            int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
                FeedItem tempItem = adapter.getItem(i);
                // Header and spacer entries are null, and items with no id or a negative id are
                // skipped as well.
                if (tempItem == null || tempItem.getFeedItemId() == null || tempItem.getFeedItemId() < 0)
                    continue;

                if (tempItem.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(tempItem.getMediaUrl());
                    if (download != null) {
                        boolean isChange = false;
                        // Both the state and the percentage are copied onto the item before
                        // notifying, so the next poll sees equal values and does not notify the
                        // same row again.
                        if (tempItem.DownloadState != download.state) {
                            tempItem.DownloadState = download.state ;
                            isChange = true;
                        }
                        if (tempItem.PercentDownloaded != download.getPercentDownloaded())
                        {
                            isChange = true;
                            tempItem.PercentDownloaded = download.getPercentDownloaded() ;
                        }
                        if (isChange) {
                            adapter.notifyItemChanged(i , tempItem);
                            Logger.debug("mAdapter: " + i);
                        }
                    } else {
                        // No tracker entry: the item is set to -1 unless it already holds -1 or
                        // -2, so a removed download triggers one notify and later polls stay
                        // quiet.
                        if (tempItem.DownloadState != -2 && tempItem.DownloadState != -1) {
                            tempItem.DownloadState = -1;
                            adapter.notifyItemChanged(i , tempItem);
                            Logger.debug("mAdapter: " + i);
                        }
                    }
                }

                // Notifies when the row's isPlaying flag disagrees with the app-wide
                // playingFeedItemId in either direction; this method does not set isPlaying, so
                // while they disagree the row is notified on every poll.
                if ((!tempItem.isPlaying && tempItem.getFeedItemId().equals(appContext.playingFeedItemId)) ||
                        (tempItem.isPlaying && !tempItem.getFeedItemId().equals(appContext.playingFeedItemId)))
                {
                    adapter.notifyItemChanged(i , tempItem);
                    Logger.debug("mAdapter: " + i);
                }
                // For the row that is marked playing and matches the app-wide id, a differing
                // playState also triggers a row update.
                if (tempItem.isPlaying && tempItem.getFeedItemId().equals(appContext.playingFeedItemId) &&
                        tempItem.playState != appContext.playState)
                {

                    adapter.notifyItemChanged(i , tempItem);
                    Logger.debug("mAdapter: " + i);
                }

            }

        } catch (Exception e) {
            Logger.error(e);
        }
        // The repost sits after the try block, so a logged exception does not stop polling; it
        // goes through the view, so it ends once the view is gone.
        if (getView() != null)
            getView().postDelayed(refreshRunnable, 1000);
    }

    /**
     * Installs an EndlessScrollListener bound to the current GridLayoutManager, so it must run
     * after applyLayout sets one. Both branches build the same listener; only replacing an
     * existing one also recomputes pageSize from the adapter count. Clearing the RecyclerView's
     * scroll listeners first keeps a single EndlessScrollListener attached across layout rebuilds.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(final int page) {
                        // The page argument is ignored; LoadMoreTask tracks paging through
                        // pageIndex. A new task starts only when none exists or the last one is
                        // PENDING or FINISHED, so a page load that is RUNNING is never doubled.
                        if (loadMoreTask == null
                                || loadMoreTask.getStatus() == AsyncTaskEx.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(final int page) {
                        if (loadMoreTask == null ||
                                loadMoreTask.getStatus() == AsyncTaskEx.Status.PENDING
                                || loadMoreTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Builds the adapter and layout manager for the module's layout name. resetAdapter creates a
     * new FeedItemAdapter over _items; a new GridLayoutManager is made only when none is set or
     * isReset is true, and that path also restores listState, reinstalls scroll and click
     * listeners and, with isRestoreListState, scrolls back to restoreFeedItemId. The adapter is
     * not attached here: callers call setAdapter when the RecyclerView has none. Each branch
     * returns, so the first matching layout wins.
     */
    public final void applyLayout(boolean resetAdapter, List<FeedItem> _items, boolean isRestoreListState, boolean isReset) {


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp: 1080 px at density 2.625 is about 411 dp, below the 660 dp
        // threshold, so columnWidthSize becomes 1; 1600 px at density 2 is 800 dp, giving 2. The
        // 980 dp check also yields 2, so wider screens get the same multiplier.
        float dpWidth = outMetrics.widthPixels / density;
        int columnWidthSize = 2;
        if (getActivity() != null) {
            if (dpWidth >= 640 + (itemSpacing * 2) + 20)
                columnWidthSize = 2;
            else
                columnWidthSize = 1;
            if (dpWidth >= 960 + (itemSpacing * 2) + 20)
                columnWidthSize = 2;
        } else {
            columnWidthSize = 1;
        }

        String layout = "LIST";
        if (module != null) {
            // An empty layout name is replaced by the default from settings and written back into
            // the module object, so later calls and insertSpacers see the same name.
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int layoutSpacerId = -1;
                // Grid layouts use 3 spans per column multiplier and TILE uses 2, e.g. 6 spans for
                // GRID on an 800 dp screen; the adapter receives the span count plus one.
                int count = 3 * columnWidthSize;
                int singleId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    singleId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    singleId = R.layout.feeditem_tile_item_classic_simple;
                    count = 2 * columnWidthSize;
                }

                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, _items, module, feedsById, modulesById, singleId, layoutSpacerId,
                            DimenUtils.toPixels(appContext, 6), true, false, module.getLayout(), this.mainActivity.getListConfig(),
                            count + 1);
                    adapter.setHasStableIds(false);
                }
                // With an existing manager and isReset false, the span count stays as it was,
                // which is why the orientation and layout change paths first set the manager to
                // null.
                if (recyclerView.getLayoutManager() == null || isReset) {
                    final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, count);

                    // Entries whose view type is -1, -2 or 0 take the whole row and every other
                    // type takes one span; with no adapter each entry takes one span.
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -1:
                                case -2:
                                    return gridLayoutManager.getSpanCount();
                                case 0:
                                    return gridLayoutManager.getSpanCount();
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    // Grid scroll-back subtracts the span count, e.g. a saved item found at
                    // position 20 with 6 spans scrolls to position 14.
                    if (isRestoreListState)
                        scrollToRestoredItem(count);
                }
                return;
            }
            // LIST and LIST_RICH use one span per column multiplier; LIST_RICH only swaps the
            // single-item layout, and in the light theme the background is the card color instead
            // of the main one.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, _items, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimenUtils.toPixels(appContext, 4), false, true, module.getLayout(), this.mainActivity.getListConfig(),
                            (1 * columnWidthSize) + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || isReset) {
                    final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, 1 * columnWidthSize);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -1:
                                case -2:
                                    return gridLayoutManager.getSpanCount();
                                case 0:
                                    return gridLayoutManager.getSpanCount();
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();

                    setItemClickListeners();
                    if (isRestoreListState)
                        scrollToRestoredItem(0);
                }
                return;
            }
            // Six magazine variants share this branch: names containing FLAT use the flat card
            // layouts, and the X2 and X3 variants multiply the spans by 2 or 3.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int singleId = R.layout.feeditem_list_item_classic_mg_card_light;
                int threeId = R.layout.feeditem_list_item_classic_mg_card_light;
                if (module.getLayout().contains("FLAT")) {
                    singleId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    threeId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                }
                // Example: CARD_MAGAZINE_X3 on an 800 dp screen gives columnWidthSize 2, so 6
                // spans, the x3 card layout, and an adapter argument of 7.
                int count = columnWidthSize;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        count = columnWidthSize * 2;
                        singleId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        threeId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        count = columnWidthSize * 3;
                        singleId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        threeId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        count = columnWidthSize * 2;
                        if (count > 2) {
                            singleId = R.layout.feeditem_list_item_classic_mg_card_light;
                            threeId = R.layout.feeditem_list_item_classic_mg_card_light;
                        }
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        count = columnWidthSize * 3;
                        singleId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        threeId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, _items, module, feedsById, modulesById, singleId, threeId,
                            DimenUtils.toPixels(appContext, 4), false, false, module.getLayout(), this.mainActivity.getListConfig(),
                            count + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isReset) {
                    final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, count);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -1:
                                case -2:
                                    return gridLayoutManager.getSpanCount();
                                case 0:
                                    return gridLayoutManager.getSpanCount();
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (isRestoreListState)
                        scrollToRestoredItem(1);
                }
                return;
            }
            // CARD_FLAT uses the stroke card layouts with one span per column multiplier.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (resetAdapter) {
                    adapter = new FeedItemAdapter(appContext, _items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DimenUtils.toPixels(appContext, 4), false, false, module.getLayout(), this.mainActivity.getListConfig(),
                            (1 * columnWidthSize) + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || isReset) {
                    final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, 1 * columnWidthSize);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;
                            switch (adapter.getItemViewType(position)) {
                                case -1:
                                case -2:
                                    return gridLayoutManager.getSpanCount();
                                case 0:
                                    return gridLayoutManager.getSpanCount();
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        gridLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(gridLayoutManager);
                    setupScrollListener();
                    clearItemDecorations();
                    getToolbarOffset();
                    setItemClickListeners();
                    if (isRestoreListState)
                        scrollToRestoredItem(1);
                }
                return;
            }
        }
        // No module or an unknown layout: plain list
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        // Reached for a null module or an unrecognised layout name; the adapter's layout name is
        // LIST only when there is no module, otherwise the module's own name is passed.
        if (resetAdapter) {
            adapter = new FeedItemAdapter(appContext, _items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimenUtils.toPixels(appContext, 4), false, true,
                    module != null ? module.getLayout() : layout, this.mainActivity.getListConfig(),
                    (1 * columnWidthSize) + 1);
            adapter.setHasStableIds(false);
        }

        if (recyclerView.getLayoutManager() == null || isReset) {
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, 1 * columnWidthSize);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    if (adapter == null)
                        return 1;
                    switch (adapter.getItemViewType(position)) {
                        case -1:
                        case -2:
                            return gridLayoutManager.getSpanCount();
                        case 0:
                            return gridLayoutManager.getSpanCount();
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                gridLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(gridLayoutManager);
            setupScrollListener();
            clearItemDecorations();
            getToolbarOffset();
            setItemClickListeners();
            if (isRestoreListState)
                scrollToRestoredItem(1);
        }
    }


    /**
     * readOnly is handed to DeleteAllTaskBatch as skipRead, so true deletes only read items; in
     * both modes starred items are kept and an undo snackbar follows.
     */
    public void confirmDeleteAll(final boolean readOnly) {
        try {
            SweetAlertDialog alert = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            alert.setContentText(getResources().getString(R.string.confirm_message));
            alert.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            alert.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            alert.setCancelable(true);
            alert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    new DeleteAllTaskBatch(null, true, readOnly).execute();
                    dialog.dismiss();
                }
            });
            alert.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    dialog.dismiss();
                }
            });
            alert.show();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Sets the deleted flag on the shown object first, so a second delete request for the same
     * entry before a reload starts no second task; the row itself is removed in
     * DeleteItemTask.onPostExecute.
     */
    public void deleteItem(int position) {
        FeedItem tempItem = getFeedItemAt(position);
        if (tempItem == null) {
            return;
        }
        if (!tempItem.getIsDeleted()) {
            tempItem.setIsDeleted(true);
            new DeleteItemTask(tempItem, true).execute();
        }
    }

    /**
     * Starts a download only when the tracker has no entry for the item's media URL; the feed item
     * id string becomes the download id, which getDownloadedIds later parses back to select
     * entries for the Download view.
     */
    public void downloadItem(final int position) {

        FeedItem tempItem = getFeedItemAt(position);
        if (tempItem == null) {
            return;
        }

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

        Download download = downloadTracker.getDownload(tempItem.getMediaUrl());

        if (download == null)
        {
            downloadTracker.download(getFragmentManager(),tempItem.getFeedItemId().toString() , tempItem.getTitle(), tempItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + tempItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.notifyUserAction();
        }
    }

    /**
     * Portrait offsets are 56 dp standalone and 102 dp inside a parent fragment, landscape 48 and
     * 94, so a parent adds 46 dp in both; onResume adds this value to the swipe-refresh spinner
     * margins.
     */
    public int getToolbarOffset() {
        int offset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset = DimenUtils.toPixels(appContext, 94);
            } else {
                offset = DimenUtils.toPixels(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                offset = DimenUtils.toPixels(appContext, 102);
            } else {
                offset = DimenUtils.toPixels(appContext, 56);
            }
        }
        return offset;
    }

    /**
     * Delegates to the adapter by raw position; callers must handle null because the list holds a
     * null header at 0 and null spacer entries.
     */
    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Collects the ids of every download the tracker knows, in any state, by parsing each request
     * id with Long.valueOf, which throws NumberFormatException for a non-numeric id; the Download
     * queries filter on this list.
     */
    public final List<Long> getDownloadedIds() {
        final List<Long> downloadedIds = new ArrayList<>();

        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Map<Uri, Download> downloads = downloadTracker.getDownloads();

        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null)
                downloadedIds.add(Long.valueOf(download.request.id));
        }
        return downloadedIds;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Records the query in the recent-suggestions provider registered under the package name
        // plus .suggestion.provider, then replaces the main content with a new instance of this
        // fragment in Search mode, added to the back stack so Back returns here.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", 1);
        suggestions.saveRecentQuery(query, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new FeedItemListFragment();

        Bundle data = new Bundle();
        data.putString("DisplayType", "Search");
        // The default All list has no moduleId; searching does not need one.
        if (moduleId != null)
            data.putLong("ModuleId", moduleId);
        data.putString("SearchTerm", query);
        data.putBoolean("HideTabStrip", true);
        newFragment.setArguments(data);

        // setRetainInstance keeps the new fragment object across activity recreation, so
        // onActivityCreated finds its adapter still set and rebuilds the layout instead of
        // querying again.
        newFragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onHostAction() {
        this.mainActivity.handleHostAction();
    }



    /**
     * Reads the display text of a suggestion row from the SearchView's suggestions cursor, using
     * the SUGGEST_COLUMN_TEXT_1 column.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

    }

    public final void loadModuleAt(int position) {
        new LoadModuleTask(position).execute();
    }

    /**
     * Identity mapping: the context menu and bottom-sheet menu use list positions as adapter
     * positions unchanged.
     */
    public final int getItemPosition(int position)
    {
        return position ;
    }
    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        // Submitting with true routes the chosen suggestion through onQueryTextSubmit, so picking
        // a suggestion opens the same search screen as typing it.
        searchView.setQuery(suggestion, true);
        return true;
    }

    /**
     * Returning false from these SearchView callbacks leaves the SearchView's default handling in
     * place.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onSearchExpand() {
        return false;
    }

    /**
     * Zeroing the counter cancels any spinner still waiting in showLoadingDelayed; a spinner
     * already showing is stopped 500 ms later.
     */
    public final void resetAndStopRefresh() {
        pendingRefreshes = 0;
        swipeRefresh.postDelayed(() -> stopRefreshing(), 500);
    }

    /**
     * Pull-to-refresh re-reads local items at once and hides the spinner after one second
     * regardless, while a sync runs in the background. A Feed module syncs just that module; any
     * other source syncs everything unless a sync is already counted as running, in which case
     * only the toast is shown. Preview lists skip syncing.
     */
    @Override
    public void onRefresh() {
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        reloadItems();

        if (displayType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else {
                if (appContext.getSyncingCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Finds views in the fragment and in the activity, parses the arguments, then either loads
     * items or, when the adapter survived, rebuilds the layout around it; any exception is logged
     * and leaves the screen partly set up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);
            registerForContextMenu(recyclerView);
            swipeRefresh = view.findViewById(R.id.swipe_container);

            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle data = getArguments();
            if (data != null && data.containsKey("DisplayType")) {
                String dt = data.getString("DisplayType");
                moduleId = data.getLong("ModuleId");

                // Feed arguments are treated the same as Module, and an unknown DisplayType string
                // leaves displayType unchanged.
                if (dt.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (dt.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = data.getString("SearchTerm");
                } else if (dt.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (dt.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (dt.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (dt.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = data.getString("PreviewLink");
                    previewTitle = data.getString("PreviewTitle");
                    previewImages = data.getStringArrayList("PreviewImages");
                } else if (dt.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (dt.equals("Media")) {
                    displayType = DisplayType.Media;
                }

            } else {
                // Default
                displayType = DisplayType.All;
            }

            // Without a HideTabStrip argument the tab strip is hidden; only an explicit false
            // leaves it as it is.
            if (data != null && data.containsKey("HideTabStrip")) {
                hideTabStrip = data.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Inside a FeedPagerFragment the toolbar is left as is; a standalone list resets it.
            if (!(getParentFragment() instanceof FeedPagerFragment)) {
                mainActivity.resetToolbar();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // Load from cache
            if (adapter == null) {
                // Load feeds and modules
                reloadItems();
            }
            else
            {
                // Reused adapter: the layout manager is rebuilt only if missing; here an adapter
                // with zero entries shows the empty view, while the tasks below treat a count of
                // one, just the header, as empty.
                applyLayout(false, null, false, false);
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

            }

            paused = false;
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement ArticleOpenListener; the cast is checked at attach
            // time so a wrong host fails with a clear message rather than on the first tap.
            listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ArticleOpenListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ScreenConfig.apply(getActivity());
            if (recyclerView.getLayoutManager() != null && adapter != null) {

                final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // Remembers the first fully visible item so scrollToRestoredItem can find it by
                // id, since positions shift when spacers are re-inserted for a new column count.
                FeedItem feedItem = adapter.getItem(gridLayoutManager.findFirstCompletelyVisibleItemPosition());
                if (feedItem != null)
                    restoreFeedItemId = feedItem.getFeedItemId();
            }

            // Only a real orientation change rebuilds: the list state is saved, the manager
            // dropped so applyLayout creates one with the new span count, and unless ad-free the
            // spacers are stripped and re-inserted for the new width before the null header goes
            // back at index 0. Example: in a LIST layout new spacers start at slot 1 on a phone
            // and at slot 2 once the width reaches 660 dp, before the header shifts them all by
            // one.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null && appContext.isAdFree == false) {
                    insertSpacers(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }

            }
            applyLayout(false, null, false, false);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // ContextMenu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = getItemPosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            Logger.error(e);
        }
        return super.onContextItemSelected(item);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host to be MainActivity and its application an ApplicationContext; both
        // casts throw ClassCastException otherwise.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // Set my activity
        mainActivity = (MainActivity) getActivity();
        pageIndex = 0;
        endReached = false;
        restoreFeedItemId = null;
        setHasOptionsMenu(true);

        this.appContext.settings.reload();

        gridItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        itemSpacing = DimenUtils.toPixels(appContext, 0);
        smallSpacing = DimenUtils.toPixels(appContext, 2);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            FeedItem tempItem = getFeedItemAt(this.getItemPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
            if (tempItem == null) {
                return;
            }

            if (tempItem.getTitle() != null) {
                menu.setHeaderTitle(tempItem.getTitle());
            }
            // The Delete entry follows the feed's IsAllowDelete metadata and stays visible for
            // feeds without metadata.
            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(tempItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem delete = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                delete.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                delete.setVisible(true);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // The search action is made visible only in search bar mode 1; mode 2 uses the app bar
            // search field wired in onResume instead.
            if (appContext.settings.getSearchBarMode() == 1)
                searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();

            setupSearchView();

            // The magnifier is tinted white when the configured action bar color parses to white,
            // and grey600 otherwise.
            if (ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception e) {
            Logger.error(e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaching the adapter lets the RecyclerView release its views; it shares the
            // app-wide recycledViewPool set in onActivityCreated.
            if (recyclerView != null)
                recyclerView.setAdapter(null);
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    @Override
    public void onLowMemory() {
        appContext.clearMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super, so this returns the superclass result even for
        // handled items. Show and hide read flip the stored setting and reload; the layout entry
        // opens the picker built in showSpeedPicker.
        switch (item.getItemId()) {
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showSpeedPicker();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: marks the adapter inactive, unregisters the receiver registered there,
        // saves the scroll position for the next layout build, and removes the posted polling
        // callback and the bottom sheet listener.
        if (this.adapter != null) {
            this.adapter.setActive(false);
        }
        unregisterDownloadReceiver();
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;

        handler.removeCallbacksAndMessages(null);

        // bottom sheet behaviour
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // Preview lists hide every action except the layout entry, which this branch leaves as it
        // is.
        if (displayType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortItem.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);
            // Only the opposite of the current hide-read setting is offered, and the metadata
            // flags can then hide the read, delete and layout entries altogether; Unsubscribe is
            // hidden in this branch too.
            if (appContext.settings.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }
            unsubscribe.setVisible(false);
            // The layout picker is offered only when moduleId is set, since showSpeedPicker hands
            // that id and the module to the picker.
            layoutItem.setVisible(moduleId != null);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout)
                layoutItem.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setActiveFragment(this);

        if (this.adapter != null) {
            this.adapter.setActive(true);
        }

        if (appContext.settings.isHideRead())
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);
        if (mainActivity.isOverlayShown()) {
            mainActivity.hideOverlay(null, false);
        }

        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search field is wired only for lists outside a ContainerFragment that are
        // not previews, and shown only in search bar mode 2; a tap expands the search action view
        // created in onCreateOptionsMenu.
        if (!(getParentFragment() instanceof ContainerFragment) && displayType != DisplayType.Preview) {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.settings.getSearchBarMode() == 2)
                    appBarSearchView.setVisibility(View.VISIBLE);
                else
                    appBarSearchView.setVisibility(View.GONE);
            }
        } else {
            appBarSearchView.setVisibility(View.GONE);
        }


        // Registered on each resume and unregistered in onPause, so item update broadcasts reach
        // only a resumed list.
        registerDownloadReceiver();
        appContext.viewTracker.setCurrentView(ViewType.FeedArticleView);

        // Rebuilds the layout manager when the orientation differs from the one the layout was
        // built for; unlike onConfigurationChanged, spacers are not re-inserted here.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                // As in onConfigurationChanged: a new manager takes the new column count.
                recyclerView.setLayoutManager(null);
            }
            applyLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        if (paused) {
            refreshItems();
            paused = false;
        }

        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second download and playback polling; later repeats are scheduled by
        // syncDownloadStates itself.
        handler.postDelayed(refreshRunnable, 1000);


        int startOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarOffset = getToolbarOffset();

        // Moves the swipe spinner's start and end positions down by the toolbar offset, e.g. 56 dp
        // plus the start margin for a standalone portrait list.
        swipeRefresh.setProgressViewOffset(false, toolbarOffset + startOffset,
                toolbarOffset + endOffset);

        if (appContext.isAdFree == false)
            mainActivity.notifyUserAction();

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll position goes into the bundle under LIST_STATE_KEY; onViewStateRestored puts
        // it back into listState for the next applyLayout.
        bundle.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        bundle.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            bundle.putParcelable("LIST_STATE_KEY", listState);
        }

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
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the toolbar and the media player bar together and scrolling down
        // shows both, each only when the toolbar is not already in that state.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }

    }

    public void confirmMarkAllRead() {
        try {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new DeleteAllTask().execute();
                            break;
                        default:
                            break;
                    }
                }
            };

            // DeleteAllTask marks everything in the current source as read; the confirm dialog
            // appears only when the setting asks for it, and only its positive button starts the
            // task.
            if (appContext.settings.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener)
                        .show();
            } else
                new DeleteAllTask().execute();
        } catch (Exception e) {
            Logger.error(e);
        }

    }

    @Override
    public void onLayoutChanged(String layout) {
        // Called by SpeedSettingsFragment after a layout pick. Unless ad-free, spacers are
        // stripped and re-inserted for the new layout before the header goes back at 0; detaching
        // both adapter and manager then lets applyLayout(true, ..., isReset true) build fresh
        // ones, and the adapter is attached below only when it has entries.
        module.setLayout(layout);
        List<FeedItem> list = adapter.getItems();
        if (appContext.isAdFree == false) {
            insertSpacers(list, true, false);
            list.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        applyLayout(true, list, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    public final void scrollToRestoredItem(int itemOccupied) {
        try {
            if (restoreFeedItemId != null && adapter != null) {
                // Scans every entry for the saved id and scrolls to its position minus
                // itemOccupied, so with duplicates the last match wins; the id is cleared in
                // finally, so the restore is tried once even if it throws.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(restoreFeedItemId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - itemOccupied);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            restoreFeedItemId = null;
        }
    }

    @Override
    public void onReceive(Intent intent) {
        try {
            // Broadcasts reload only a visible list, so hidden lists skip the repository work.
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void openArticle(int position) {
        // Passes the adapter's whole list, null header and spacers included, with the raw position
        // and the current paging state to the host's ArticleOpenListener.
        listener.onOpenArticle(adapter.getItems(), this.module, this.displayType, this.searchTerm, this.pageIndex, this.endReached, position, moduleId);

    }

    public final void showItemMenu(final int position) {

        // No bottom-sheet menu for a list without a module, such as the All view, or for preview
        // lists.
        if (module == null)
            return;

        if (displayType == DisplayType.Preview)
            return;

        final FeedItem tempItem = getFeedItemAt(getItemPosition(position));
        if (tempItem == null) {
            return;
        }

        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(tempItem.getFeed().getFeedId());

        int bottomSheetDialogTheme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final MenuBottomSheetDialog bottomSheetDialog = new MenuBottomSheetDialog(getActivity(), bottomSheetDialogTheme);

        d_2 sheetView = new d_2(getActivity(), d_2.c_2.LIST, null, new d_2.d_3() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                }
                else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    loadModuleAt(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                }else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                }else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(tempItem);
                    adapter.updateItem(tempItem);
                    return true;
                }else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(tempItem);
                    adapter.updateItem(tempItem);
                    return true;
                }else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(tempItem);
                    adapter.updateItem(tempItem);
                }
                return true;

            }
        },appContext.themeManager.isDarkTheme());

        // Menu entries to hide
        List<Integer> disabledIds = new ArrayList<>();
        // Delete is hidden only when the feed has metadata and either it or the global setting
        // forbids deletion; a feed without metadata keeps Delete even when the global setting
        // forbids it.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete))
            disabledIds.add(R.id.feeditem_context_menu_delete);

        // Go to channel stays only for FeedQuery and FeedGroup modules, where LoadModuleTask looks
        // up the item's own module.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            disabledIds.add(R.id.feeditem_context_menu_goto_channel);
        }


        if (tempItem.getEnclosureLink() != null)
        {
            // Without the download manager the method returns before showing any menu for items
            // that have an enclosure.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download download = downloadTracker.getDownload(tempItem.getMediaUrl());


            if (download == null)
            {
                disabledIds.add(R.id.menu_resume);
                disabledIds.add(R.id.menu_pause);
                disabledIds.add(R.id.menu_delete);
            }
            else{
                disabledIds.add(R.id.menu_media_download);

                // With a download present, Download is hidden; Resume is hidden while downloading
                // or completed, Pause while failed, stopped, queued or completed, and Delete
                // stays.
                if (download.state == Download.STATE_DOWNLOADING)
                    disabledIds.add(R.id.menu_resume);
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
                    disabledIds.add(R.id.menu_pause);
                if (download.state == Download.STATE_COMPLETED)
                {
                    disabledIds.add(R.id.menu_resume);
                    disabledIds.add(R.id.menu_pause);
                }
            }
        }
        else {
            // Items without an enclosure lose every download entry and the played toggle.
            disabledIds.add(R.id.menu_resume);
            disabledIds.add(R.id.menu_pause);
            disabledIds.add(R.id.menu_delete);
            disabledIds.add(R.id.menu_media_download);
            disabledIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // downloadMode stays 0 only for an enclosure that has no download yet; in every other case
        // the menu_download entry is hidden as well.
        int downloadMode = 0;
        if (tempItem.getEnclosureLink() != null)
        {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download download = downloadTracker.getDownload(tempItem.getMediaUrl());

            if (download == null) {
                downloadMode = 0;
            }
            else
            {
                downloadMode = 1;
            }
        }
        else {
            downloadMode = 1;
        }

        if ( downloadMode != 0)
            disabledIds.add(R.id.menu_download);

        // The global podcast download setting hides all download entries regardless of the
        // download's state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            disabledIds.add(R.id.menu_resume);
            disabledIds.add(R.id.menu_pause);
            disabledIds.add(R.id.menu_delete);
            disabledIds.add(R.id.menu_media_download);
        }
        sheetView.g(R.menu.feeditem_context_menu, disabledIds);

        if (appContext.themeManager.isDarkTheme()) {
            sheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            sheetView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // Opens the sheet fully expanded and skips the collapsed state, so a dismissal drag goes
        // straight to hidden.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setCancelable(true);

        bottomSheetDialog.show();
    }

    /**
     * Opens SpeedSettingsFragment with this list's module and id and with this fragment as
     * layoutChangeListener, so a pick arrives in onLayoutChanged; the dismiss listener does
     * nothing.
     */
    public final void showSpeedPicker() {
        final SpeedSettingsFragment speedSettingsFragment = SpeedSettingsFragment.newInstance();
        speedSettingsFragment.moduleId = moduleId;
        speedSettingsFragment.module = module;
        speedSettingsFragment.layoutChangeListener = this;
        speedSettingsFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        speedSettingsFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

    }

    // Inserts null placeholder entries into the list at regular intervals
    public final void insertSpacers(List<FeedItem> items, boolean removeNulls, boolean isAppend) {
        // With removeNulls set, every null is removed first, which also drops the header at index
        // 0, so callers re-add it afterwards.
        if (removeNulls) {
            Iterator<FeedItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() == null) {
                    iterator.remove();
                }
            }
        }
        // Lists start at slot 1, or 2 on wide screens, with interval 10; grids start at their span
        // count with five rows between spacers; TILE and the X2 or X3 magazines also start at
        // their span count with five rows between. Nulls go in at firstPosition and then every
        // interval plus one slots, e.g. a phone LIST of 20 items gets nulls at 1 and 12, and the
        // loop stops at 23 because the list then holds 22 entries.
        int interval = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columnWidthSize = 1;
        int firstPosition;
        if (getActivity() != null) {
            // Uses the same width thresholds as applyLayout, so spacer rows line up with its span
            // counts.
            if (dpWidth >= 640 + (itemSpacing * 2) + 20) {
                columnWidthSize = 2;
                firstPosition = 2;
            } else {
                firstPosition = 1;
            }
            if (dpWidth >= 960 + (itemSpacing * 2) + 20) {
                columnWidthSize = 2;
                firstPosition = 2;
            }
        } else {
            firstPosition = 1;
        }
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                firstPosition = columnWidthSize * 3;
                interval = firstPosition * 5;
                if (module.getLayout().equals("TILE")) {
                    columnWidthSize *= 2;
                    interval = columnWidthSize * 5;
                    firstPosition = columnWidthSize;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnWidthSize *= 2;
                        interval = columnWidthSize * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnWidthSize *= 3;
                        interval = columnWidthSize * 5;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    columnWidthSize *= 2;
                    interval = columnWidthSize * 5;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    columnWidthSize *= 3;
                    interval = columnWidthSize * 5;
                }
                firstPosition = columnWidthSize;
            }
        }
        if (isAppend && !removeNulls) {
            // Append mode continues the spacing of the list already shown. Example: phone LIST
            // with the adapter holding 62 entries gives (62 - 1 - 2) % 11 = 4, so the first null
            // goes in at 10 - 4 = 6 of the new page, then at 17, 28 and so on.
            int remainder = (adapter.getItems().size() - firstPosition - 2) % (interval + 1);
            if (items != null) {
                for (int i = interval - remainder; i <= items.size(); i += interval + 1) {
                    items.add(i, null);
                }
            }
        } else if (items != null) {
            for (int i = firstPosition; i <= items.size(); i += interval + 1) {
                items.add(i, null);
            }
        }
    }

    public void reloadItems() {
        try {
            if (loadTask == null || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                loadTask = new ReloadItemsTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void refreshItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Runs only once onResume has found the app bar search field; a search term wins over a
     * preview title, which wins over the module name, and exceptions without a message are not
     * logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setTitleText(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setTitleText(previewTitle);
                } else if (module != null) {
                    String title = TitleFormatter.format(appContext, module.getName());
                    mainActivity.setTitleText(title);
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Logger.error(e);
            }
        }
    }

    /**
     * Builds a new ItemUpdateReceiver on each resume, with this fragment as its BroadcastListener,
     * for broadcasts matching appContext.itemUpdateAction.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new ItemUpdateReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.itemUpdateAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Called each time applyLayout builds a manager; clicks open the article and long clicks open
     * the item menu.
     */
    public final void setItemClickListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((parent, position, v) -> onItemClicked(parent, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((parent, position, v) -> onItemLongClicked(parent, position, v));
    }

    /**
     * Required by ObservableScrollViewCallbacks; only up and cancel events are acted on here.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * Deletes one item, or restores it when removeFromList is false. The delete run removes the
     * row and offers an undo snackbar that runs this task again with false; the restore run writes
     * the flag back and reloads the list 500 ms later.
     */
    public class DeleteItemTask extends AsyncTaskEx<Void, Void, Void> {
        public FeedItem feedItem;
        public final boolean removeFromList;

        public DeleteItemTask(FeedItem feedItem, boolean removeFromList) {
            this.feedItem = feedItem;
            this.removeFromList = removeFromList;
        }

        private void onUndoClick(View v) {
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showLoadingDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
                // Respects the feed's IsAllowDelete metadata; items of feeds without metadata are
                // updated in every case.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                    appContext.repository.updateDeleted(feedItem, removeFromList);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // Remove from adapter
            if (removeFromList) {
                // Removal goes through the adapter and then also through its getItems list; the
                // second remove finds nothing if the first already took the item out of that same
                // list.
                adapter.removeItem(feedItem);

                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null )
                {
                    if (items != null)
                        items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> onUndoClick(v));
                snackbar.show();
                mainActivity.notifyUserAction();
            } else {
                // Reload in case of cancel deleting action
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            // Balances the showLoadingDelayed call from onPreExecute, and navigation counts are
            // refreshed for both delete and restore.
            resetAndStopRefresh();
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Marks all items of the current source read: Feed, Media and FeedGroup modules go by module
     * id, a FeedQuery module runs the stored SQL of the first metadata query whose module Guid
     * matches, and other sources mark the adapter's current entries.
     */
    public class DeleteAllTask extends AsyncTaskEx<Void, Void, Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingDelayed();

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup")) {
                    appContext.repository.markAllReadByModule(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.repository.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();
                    appContext.repository.markRead(items);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            reloadItems();
            resetAndStopRefresh();
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Marks many items deleted in one repository call. With items null it fetches up to 50,000
     * entries of the current source and keeps only deletable, unstarred ones, and with skipRead
     * only read ones; with a given list it uses that list as is. showUndo doubles as the flag
     * passed to updateDeletedItems, so the undo run, built with the same list and showUndo false,
     * writes the opposite value for exactly those items.
     */
    public class DeleteAllTaskBatch extends AsyncTaskEx<Void, Void, Void> {

        public final boolean showUndo;
        public List<FeedItem> items;
        public List<FeedItem> fetchedItems;
        public boolean hasItems;
        public boolean skipRead;
        public int deletedCount = 0;

        public DeleteAllTaskBatch(List<FeedItem> items, boolean showUndo, boolean skipRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.skipRead = skipRead;
                hasItems = false;
            } else {
                this.items = items;
                this.skipRead = skipRead;
                hasItems = true;
            }

        }

        private void onUndoClick(View v) {
            new DeleteAllTaskBatch(items, false, skipRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {

                showLoadingDelayed();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasItems) {

                    switch (displayType) {
                        case Module:
                        case Media:
                            // Fetches up to 50,000 entries from offset 0 as the candidate set; a
                            // FeedGroup without feed ids and unlisted display types leave
                            // fetchedItems null.
                            fetchedItems = appContext.repository.getFeedItemsByModule(moduleId, 50000, 0);

                            break;
                        case FeedGroup: {
                            FeedGroupJsonData jsonData = new Gson().fromJson(module.getJsonData(), FeedGroupJsonData.class);
                            if (jsonData != null && jsonData.feedIds != null && jsonData.feedIds.size() > 0) {
                                fetchedItems = appContext.repository.getFeedItemsByGroup(jsonData, 50000, 0);
                            }
                            break;
                        }
                        case All:
                            fetchedItems = appContext.repository.getAllFeedItems(50000, 0);
                            break;
                        case Search:
                            fetchedItems = appContext.repository.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            fetchedItems = appContext.feedCache.queryFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            fetchedItems = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }

                    for (FeedItem item : fetchedItems) {

                        // Example with skipRead: an unread item is skipped, a read starred item is
                        // skipped, and a read unstarred item from a feed that allows deletion is
                        // collected.
                        if (skipRead && !item.getIsRead())
                            continue;
                        if (item.getIsStar())
                            continue;
                        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                        if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
                            items.add(item);
                        }
                    }
                }

                if (items != null) {
                    // deletedCount is the count the repository returns and feeds the snackbar
                    // text, e.g. "12 deleted".
                    deletedCount = appContext.repository.updateDeletedItems(items, showUndo);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }

                // Only the first run clears the loading counter, refreshes counts and shows the
                // snackbar; the undo run just reloads.
                if (showUndo) {
                    reloadItems();
                    resetAndStopRefresh();
                    mainActivity.refreshNavigationCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> onUndoClick(v));
                    snackbar.show();
                    mainActivity.notifyUserAction();
                } else {
                    reloadItems();
                }
            } catch (Exception e) {
                Logger.error(e);
            }


        }

    }

    /**
     * Opens the module owning an entry's feed: the feed comes from feedsById and the module from
     * the repository by the feed's module id; the task's module field hides the fragment's own
     * module inside the task.
     */
    public class LoadModuleTask extends AsyncTaskEx<Void, Void, Void> {


        public final int position;
        public Module module;

        public LoadModuleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showLoadingDelayed();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null)
                {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null)
                    {
                        module = appContext.repository.getModule(feed.getModuleId());
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }

                // Nothing is opened when the feed or module could not be found.
                if (module != null)
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

    }

    /**
     * Appends one page of up to 50 entries after what ReloadItemsTask loaded, using pageSize as
     * the base offset.
     */
    public class LoadMoreTask extends AsyncTaskEx<Void, Void, Void> {

        public List<FeedItem> loadedItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // pageIndex is incremented on the background thread before the endReached check,
                // so it also grows for calls that load nothing. With pageSize 50 the offsets for
                // pages 1 to 3 are 50, 100 and 150.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case Module:
                        case Media:
                            loadedItems = appContext.repository.getFeedItemsByModule(moduleId, 50, pageSize + (pageIndex - 1) * 50);

                            break;
                        case FeedGroup: {
                            FeedGroupJsonData jsonData = new Gson().fromJson(module.getJsonData(), FeedGroupJsonData.class);
                            if (jsonData != null && jsonData.feedIds != null && jsonData.feedIds.size() > 0) {
                                loadedItems = appContext.repository.getFeedItemsByGroup(jsonData, 50, pageSize + (pageIndex - 1) * 50);
                            }
                            break;
                        }
                        case All:
                            loadedItems = appContext.repository.getAllFeedItems(50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Search:
                            loadedItems = appContext.repository.searchFeedItems(searchTerm, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case FeedQuery:
                            loadedItems = appContext.feedCache.queryFeedItems(module, 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        case Download:
                            loadedItems = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), 50, pageSize + (pageIndex - 1) * 50);
                            break;
                        default:
                            break;

                    }
                }
                // Spacers are added in append mode so they continue the spacing of the shown list;
                // for a null page the insertion is skipped.
                if (appContext.isAdFree == false)
                    insertSpacers(loadedItems, false, true);
            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // A page shorter than 50 ends paging; the size checked already includes the
                // inserted spacers, e.g. 46 items plus 4 spacers count as 50 and paging continues.
                if (loadedItems == null || loadedItems.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(loadedItems);
                    loadedCount = adapter.getItemCount();

                    if (loadedItems.size() < 50) {
                        endReached = true;
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Re-reads the shown items without changing the list shape: the background step fetches fresh
     * copies, pairs them with shown items by id and records those that differ; onPostExecute
     * copies them onto the shown objects and redraws everything once.
     */
    public class RefreshItemsTask extends AsyncTaskEx<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemMap;
        public boolean changed;
        /** Pairs of a shown item and its re-read copy, applied on the main thread. */
        public List<FeedItem[]> changes = new ArrayList<FeedItem[]>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showLoadingDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // reloadFeedItems receives the adapter's own list, header and spacer nulls
                // included.
                items = appContext.repository.reloadFeedItems(adapter.getItems());
                itemMap = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemMap.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;

                    FeedItem storedItem = itemMap.get(item.getFeedItemId());
                    // Changes are copied onto the existing objects in onPostExecute, so positions,
                    // spacers and the header stay put. Items the repository no longer returns are left unchanged,
                    // and the adapter is notified only when something differed.
                    if (storedItem != null && !storedItem.compare(item, appContext)) {
                        changes.add(new FeedItem[]{item, storedItem});
                        changed = true;
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }

                resetAndStopRefresh();

                if (!(getParentFragment() instanceof FeedPagerFragment))
                    updateTitle();

                for (FeedItem[] change : changes) {
                    change[0].applyChange(change[1]);
                }
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }
                // A count of one means only the null header is left, so the empty view replaces
                // the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Rebuilds the layout manager only when none is set; an existing manager and
                // adapter stay in place.
                applyLayout(false, null, false, false);

            } catch (Exception e) {
                Logger.error(e);
            }

            // Clearing the slot lets the next refreshItems call start a new task.
            refreshTask = null;

        }

    }

    /**
     * Full reload: refreshes the shared feed and module caches, queries the current source from
     * offset 0, and either builds the adapter through applyLayout or swaps the new list into the
     * existing one.
     */
    public class ReloadItemsTask extends AsyncTaskEx<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            showLoadingDelayed();
            // Paging restarts from the top while pageSize keeps the current depth: with 137
            // entries shown, the reload asks for 137 rows instead of 50.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.resetState();
            }
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Update all modules hashtable
                List<Module> modules = appContext.repository.getModules();
                if (modulesById == null)
                    modulesById = new Hashtable<Long, Module>();
                if (modules != null) {
                    // Update modules cache
                    for (Module module : modules) {
                        // Entries are added or overwritten; the table is cleared only when the
                        // repository returns no module list at all.
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                //Update module
                if (moduleId != null)
                {
                    // module is reassigned on the background thread; applyLayout reads it on the
                    // main thread after onPostExecute runs.
                    module = modulesById.get(moduleId);
                }
                else
                    module = null;
                // Update all feeds hashtable
                List<Feed> feeds = appContext.repository.getFeeds();
                // The feed list and both feed tables are published on appContext.feedCache, which
                // DeleteItemTask, showItemMenu and the context menu read for delete permissions.
                appContext.feedCache.feeds = feeds;

                if (feedsById == null)
                    feedsById = new Hashtable<Long, Feed>();
                if (appContext.feedCache.metadataFeedsById == null)
                    appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                else
                    appContext.feedCache.metadataFeedsById.clear();
                if (feeds != null) {
                    // Update feeds cache
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Metadata is matched to feeds by Guid and the first match wins;
                        // metadataFeedsById is cleared beforehand so entries for feeds no longer
                        // returned do not remain.
                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.feedCache.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media:
                        // Asks for (pageIndex + 1) * pageSize rows from offset 0; pageIndex was
                        // reset to 0 in onPreExecute, so this equals pageSize.
                        items = appContext.repository.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0);
                        break;
                    case FeedGroup: {
                        FeedGroupJsonData jsonData = new Gson().fromJson(module.getJsonData(), FeedGroupJsonData.class);
                        if (jsonData != null && jsonData.feedIds != null && jsonData.feedIds.size() > 0) {
                            items = appContext.repository.getFeedItemsByGroup(jsonData, (pageIndex + 1) * pageSize, 0);
                        }
                        break;
                    }
                    case All:
                        items = appContext.repository.getAllFeedItems((pageIndex + 1) * pageSize, 0);
                        break;
                    case Search:
                        items = appContext.repository.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryFeedItems(module, (pageIndex + 1) * pageSize, 0);
                        break;
                    case Download:
                        items = appContext.repository.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedIds(), (pageIndex + 1) * pageSize, 0);
                        break;
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        ReadResult readResult = null;
                        Feed result = null;
                        try {
                            // Tries RSS first, then Atom, then RDF, each only when the previous
                            // read returned null or Failed, and tags the feed with the format
                            // whose read succeeded.
                            readResult = new RssReader(appContext).read(feed);

                            if (readResult != null && readResult.getStatus() == ReadResult.Status.Success) {
                                readResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (readResult == null || readResult.getStatus() == ReadResult.Status.Failed) {
                                readResult = new AtomReader(appContext).read(feed);

                                if (readResult != null && readResult.getStatus() == ReadResult.Status.Success) {
                                    readResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (readResult == null || readResult.getStatus() == ReadResult.Status.Failed) {
                                readResult = new RdfReader(appContext).read(feed);

                                if (readResult != null && readResult.getStatus() == ReadResult.Status.Success) {
                                    readResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // A failed, empty or unchanged preview feed leaves items null, and the
                            // steps below turn that into an empty list, so the empty view shows.
                            if (readResult == null || readResult.getStatus() == ReadResult.Status.Failed || readResult.getFeed() == null || readResult.getFeed().getFeedItems() == null) {
                                break;
                            } else if (readResult.getStatus() == ReadResult.Status.NoChange) {
                                break;
                            } else {
                                result = readResult.getFeed();
                                items = result.getFeedItems();
                                // On success the preview gets a synthetic Module and a Feed with
                                // id -1, registered in feedCache.feedsById, and its items are
                                // numbered 0, 1, 2 and so on as their ids.
                                module = new Module();
                                feed = new Feed();
                                feed.setFeedId(-1L);
                                feed.setLink(previewLink);
                                feed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0)
                                    feed.setImageLink(previewImages.get(0));

                                appContext.feedCache.feedsById.put(feed.getFeedId(), feed);
                                long i = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(feed);
                                    item.setFeedItemId(i);
                                    appContext.syncManager.prepareFeedItem(feed, item);
                                    i++;
                                }

                                appContext.syncManager.processFeedItems(items, false);
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }

                        break;
                    }
                    default:
                        break;
                }

                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                // loadedCount counts only real items, taken before spacers and the header are
                // added.
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (appContext.isAdFree == false)
                    insertSpacers(items, false, false);
                // The leading null at index 0 is why the empty checks test for a count of one and
                // why callers of insertSpacers with removeNulls re-add it afterwards.
                items.add(0, null);
            } catch (Exception e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) {
                    return;
                }

                resetAndStopRefresh();

                if (!(getParentFragment() instanceof FeedPagerFragment))
                    updateTitle();

                // A missing or detached adapter is replaced by a fresh one built around the new
                // list; otherwise the list is swapped into the existing adapter and the layout
                // manager is kept.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    applyLayout(true, items, false, false);

                } else {
                    adapter.setItems(items);
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            loadTask = null;

        }

    }

    /**
     * Flips the read flag of one entry; the object is fetched on the main thread in onPreExecute
     * and changed in the background, then its row is refreshed and navigation counts updated.
     */
    public class ToggleReadTask extends AsyncTaskEx<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingDelayed();
            try {
                feedItem = getFeedItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.repository.updateRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.repository.updateRead(feedItem, true);
                }

            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            resetAndStopRefresh();
            adapter.updateItem(feedItem);
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Toggles an enclosure between played and unplayed, keeping the read flag in step and storing
     * the new position in the repository.
     */
    public class TogglePlayedTask extends AsyncTaskEx<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingDelayed();

            try {
                feedItem = getFeedItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Cases: fully played (position equals a positive duration) resets to 0 and marks
                // unread; a known non-zero duration jumps to the end and marks read; no duration
                // but a positive position resets to 0; otherwise the position becomes 1 and the
                // item is read. Example: duration 3600, position 1200 becomes 3600 and read; the
                // next toggle sees 3600 equal to 3600 and resets to 0, unread.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals((feedItem.getEnclosureCurrentPosition()))) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.repository.updateRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                } else {
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.repository.updateRead(feedItem, true);
                        }
                        appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.repository.updateRead(feedItem, false);
                        }
                        appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                    } else {
                        // With no duration, position 1 marks the item as played; the branch above
                        // turns any positive position back to 0 on the next toggle.
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.repository.updateRead(feedItem, true);
                        }
                        appContext.repository.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                    }
                }

            } catch (Exception e) {
                Logger.error(e);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            resetAndStopRefresh();
            adapter.updateItem(feedItem);
            mainActivity.refreshNavigationCounts();
        }

    }

    /**
     * Starring also marks the item unread when the unread-on-star setting is on, while unstarring
     * leaves the read flag alone; unlike the other toggles this task does not refresh navigation
     * counts.
     */
    public class ToggleStarTask extends AsyncTaskEx<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingDelayed();

            try {

                feedItem = getFeedItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem == null) {
                    return null;
                }

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.repository.updateStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.repository.updateStar(feedItem.getFeedItemId(), true);
                    // Mark as unread
                    if (appContext.settings.isUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.repository.updateRead(feedItem, false);
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            resetAndStopRefresh();
            adapter.updateItem(feedItem);
        }

    }

    /**
     * Marks the current module unsubscribed, runs repository cleanup, then pops the back stack to
     * leave this list; it shows no loading indicator.
     */
    public class UnsubscribeTask extends AsyncTaskEx<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.repository.setModuleSubscribed(moduleId, false);
            appContext.repository.cleanup();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Implemented by the host activity and checked in onAttach; receives the whole list and the
     * paging state along with the tapped position.
     */
    public interface ArticleOpenListener {

        public void onOpenArticle(List<FeedItem> loadedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

}
