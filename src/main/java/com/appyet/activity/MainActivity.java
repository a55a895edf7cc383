/*
 * Runs the main screen. onCreate wires up the toolbar, drawer, forum tabs and bottom sheet, fills
 * the drawer from the repository, then shows what the launching intent asks for or else the first
 * module. Every content change goes through replaceContent into main_content_frame: feed modules,
 * links and searches get a FeedItemListFragment, and forum modules get a tab strip whose selection
 * builds that tab's fragment. currentModule is shared by search, tab selection and reloads, so
 * openModule sets it before showing tabs. Child fragments call the public methods to change the
 * title, the toolbar, the overlay and the active fragment.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.core.callback.ForumBrowseTitleCallback;
import app.feeditem.core.Constants.DisplayType;
import app.feeditem.list.ContainerFragment;
import app.feeditem.list.FeedItemListFragment;
import app.feeditem.widget.HostCallbacks;
import app.forum.common.Enums;
import app.forum.statistics.ForumAccountFragment;
import app.forum.statistics.ForumBrowseContainerFragment;
import app.forum.statistics.ForumTopicFragment;

import com.appyet.activity.forum.ForumActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataSetting;
import com.appyet.view.BottomSheetBehaviorEx;
import com.bassim.all2017.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a drawer of the database's modules with their unread counts, the picked
 * module's screen in main_content_frame, and for a forum its tabs.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ArticleOpenListener, ForumTopicFragment.OnTopicSelectedListener {

    /**
     * Tab labels in tab order. TAB_MODES gives the display mode for the same positions.
     */
    private static final int[] FORUM_TABS = {R.string.forums, R.string.timeline, R.string.unread, R.string.subscribed, R.string.participated, R.string.account};
    /**
     * Position 0 is null because the Forums tab gets a browse container. There is no entry for the
     * last tab, so position 5 goes to the account screen in showForumTab.
     */
    private static final Enums.DisplayMode[] TAB_MODES = {null, Enums.DisplayMode.Timeline, Enums.DisplayMode.Unread, Enums.DisplayMode.Subscribed, Enums.DisplayMode.Participated};

    private ApplicationContext appContext;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private TabLayout tabLayout;
    private BottomSheetBehaviorEx bottomSheet;
    private List<Module> modules = new ArrayList<>();
    private Module currentModule;
    /**
     * Set by fragments through setActiveFragment. Read by the navigation tap and the search key.
     */
    private Fragment activeFragment;
    /**
     * Kept so the previous callback can be detached when a new one is set.
     */
    private ForumBrowseTitleCallback titleCallback;
    /**
     * Changes only through hideToolbar and showToolbar.
     */
    private boolean toolbarShown = true;
    /** User actions seen, for the ad slots. */
    public int userActionCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fragment implementing HostCallbacks gets the tap, and the drawer is not
                // opened.
                if (activeFragment instanceof HostCallbacks) {
                    ((HostCallbacks) activeFragment).onHostAction();
                } else {
                    handleHostAction();
                }
            }
        });
        appBarLayout = findViewById(R.id.appBarLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer_list);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        // The sheet starts hidden. isOverlayShown reports true only once it is expanded.
        bottomSheet = (BottomSheetBehaviorEx) BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame));
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match modules because refreshNavigationCounts builds the rows from
                // the same list in the same order.
                Module module = modules.get(position);
                openModule(module.getType(), module.getModuleId(), module.getGuid(), false, true);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showForumTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The drawer must be filled first, because the first module is taken from the list it
        // loads.
        refreshNavigationCounts();
        // A restored activity keeps its fragments, so content is chosen only on a fresh start. The
        // intent wins; otherwise the first module opens and the drawer is left alone.
        if (savedInstanceState == null && !handleIntent(getIntent()) && !modules.isEmpty()) {
            Module first = modules.get(0);
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored here, so an intent that matches nothing keeps the current screen.
        handleIntent(intent);
    }

    /** A link to view opens a Preview list of it, a search a Search list. */
    private boolean handleIntent(Intent intent) {
        Uri data = intent.getData();
        // Only http and https links are previewed. Other intents fall through to the search check.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null && ("http".equals(data.getScheme()) || "https".equals(data.getScheme()))) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", data.toString());
            args.putString("PreviewTitle", intent.getStringExtra(Intent.EXTRA_TITLE));
            showContent(args, false);
            return true;
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            // Without a current module, the search is given module id 0.
            args.putLong("ModuleId", currentModule == null ? 0 : currentModule.getModuleId());
            args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
            // A search is added to the back stack so Back returns to the previous list. A preview
            // replaces the content with no entry.
            showContent(args, true);
            return true;
        }
        return false;
    }

    /** Lists the modules in the drawer, feed modules with their unread counts. */
    public void refreshNavigationCounts() {
        modules = appContext.repository.getModules();
        List<String> rows = new ArrayList<>();
        for (Module module : modules) {
            // Forum modules skip the repository count and show their name alone.
            int unread = "Forum".equals(module.getType()) ? 0 : appContext.repository.getUnreadCount(module.getModuleId());
            // For example, a module with 3 unread items shows "Name (3)", and with 0 unread shows
            // just its name.
            rows.add(unread > 0 ? module.getName() + " (" + unread + ")" : module.getName());
        }
        // A new adapter is set on every call, and modules is replaced at the same time, so
        // positions stay matched.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        // currentModule is set first because showForumTabs selects a tab whose listener reads it
        // in showForumTab.
        currentModule = appContext.repository.getModule(moduleId);
        if (closeDrawer) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        setTitleText(currentModule.getName());
        if ("Forum".equals(type)) {
            // Selecting tab 0 fires the tab listener, which replaces the content, so showContent
            // is skipped.
            showForumTabs(0);
            return;
        }
        setTabStripVisibility(View.GONE);
        Bundle args = new Bundle();
        // For the All type the bundle gets no DisplayType or ModuleId, only the HideTabStrip flag
        // added by showContent.
        if (!"All".equals(type)) {
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
        }
        showContent(args, addToBackStack);
    }

    /** Opens the module again, on the tab it shows when keepTab. */
    public void reloadModule(boolean keepTab, boolean addToBackStack, long moduleId) {
        Module module = appContext.repository.getModule(moduleId);
        if ("Forum".equals(module.getType())) {
            currentModule = module;
            // getSelectedTabPosition returns -1 when no tab is selected, and max turns that into
            // the first tab.
            showForumTabs(keepTab ? Math.max(0, tabLayout.getSelectedTabPosition()) : 0);
        } else {
            // Feed modules go through openModule, which also resets currentModule and the title.
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, false);
        }
    }

    private void showContent(Bundle args, boolean addToBackStack) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        // Every list shown here gets HideTabStrip set to true, including the nearly empty All
        // bundle.
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        replaceContent(fragment, addToBackStack);
    }

    private void replaceContent(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each screen replaces the previous one under the same tag, so the frame holds one content
        // fragment at a time.
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            // The entry is unnamed. Back pops it and restores the previous content.
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void showForumTabs(int selected) {
        setTabStripVisibility(View.VISIBLE);
        // Tabs are rebuilt on every call. Adding them with false leaves all of them unselected, so
        // the select below fires onTabSelected for the chosen tab.
        tabLayout.removeAllTabs();
        for (int i = 0; i < FORUM_TABS.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(FORUM_TABS[i]), false);
        }
        // selected must be 0 to 5 for the six labels, because getTabAt returns null outside that
        // range.
        tabLayout.getTabAt(selected).select();
    }

    private void showForumTab(int position) {
        // Tab events arriving while a feed module is shown do nothing.
        if (currentModule == null || !"Forum".equals(currentModule.getType())) {
            return;
        }
        long moduleId = currentModule.getModuleId();
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseContainerFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position < TAB_MODES.length) {
            fragment = new ContainerFragment();
            args.putLong("ModuleId", moduleId);
            args.putSerializable("DisplayMode", TAB_MODES[position]);
        } else {
            fragment = new ForumAccountFragment();
            // The account fragment reads the ARG_MODULE_ID key, not ModuleId.
            args.putLong("ARG_MODULE_ID", moduleId);
        }
        fragment.setArguments(args);
        setTitleText(currentModule.getName());
        // Tab switches never add back stack entries. The content is replaced outright.
        replaceContent(fragment, false);
    }

    public void setTitleCallback(ForumBrowseTitleCallback callback) {
        // The old callback is detached from its fragment manager first, so only the newest one
        // reacts to back stack changes.
        if (titleCallback != null) {
            titleCallback.getFragmentManager().removeOnBackStackChangedListener(titleCallback);
        }
        titleCallback = callback;
        callback.getFragmentManager().addOnBackStackChangedListener(callback);
        // The title is set right away instead of waiting for the next back stack change.
        callback.updateTitle();
    }

    public void setTitleText(String title) {
        toolbar.setTitle(title);
    }

    public MetadataSetting getListConfig() {
        return appContext.metadata.MetadataSetting;
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable endAction) {
        toolbarShown = false;
        // Collapses the app bar. endAction runs immediately, not after the collapse finishes.
        appBarLayout.setExpanded(false);
        if (endAction != null) {
            endAction.run();
        }
    }

    public void showToolbar(Runnable endAction) {
        toolbarShown = true;
        appBarLayout.setExpanded(true);
        if (endAction != null) {
            endAction.run();
        }
    }

    public void resetToolbar() {
        showToolbar(null);
    }

    /** The fragment shown asks for the drawer. */
    public void handleHostAction() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    /** Whether the bottom sheet is expanded over the content. */
    public boolean isOverlayShown() {
        return bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void hideOverlay(Runnable endAction, boolean animate) {
        // endAction runs right after the hidden state is requested.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        if (endAction != null) {
            endAction.run();
        }
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    /** The fragment shown may take the search key first. */
    @Override
    public boolean onSearchRequested() {
        // The fragment must be resumed and must return true to take the key. Otherwise the
        // platform search runs.
        if (activeFragment instanceof HostCallbacks && activeFragment.isResumed() && ((HostCallbacks) activeFragment).onSearchExpand()) {
            return true;
        }
        return super.onSearchRequested();
    }

    /** Counts the user's actions; the ad slots are shown by them. */
    public void notifyUserAction() {
        userActionCount++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After either of these two request codes, the current module is reloaded on its current
        // tab with no back stack entry.
        if ((requestCode == 3 || requestCode == 7) && currentModule != null) {
            reloadModule(true, false, currentModule.getModuleId());
        }
    }

    /** Marks the article read and opens its link. */
    @Override
    public void onOpenArticle(List<FeedItem> loadedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex,
                              boolean endReached, int position, Long moduleId) {
        // position indexes loadedItems, and a null entry ends the method here.
        FeedItem item = loadedItems.get(position);
        if (item == null) {
            return;
        }
        // Only items with an id of zero or more are marked read, and never in Preview mode. The
        // drawer is then refreshed so the module's count drops.
        if (item.getFeedItemId() != null && item.getFeedItemId() >= 0 && displayType != DisplayType.Preview) {
            item.setIsRead(true);
            appContext.repository.updateRead(item, true);
            refreshNavigationCounts();
        }
        // The link is opened even when marking as read was skipped.
        if (item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /** Opens the selected topic's page. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The three ids are passed to ForumActivity.openTopic unchanged.
        ForumActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
