/*
 * Drives FeedItemListFragment inside MainActivity against the stub feeds. Its static helpers read
 * the fragment's adapter and work the long-press sheet, and the download tests import them too.
 * Each test syncs, starts the activity and opens a module, then checks the adapter, the database
 * through app.repository, dialogs from ShadowDialog and the texts on screen. titles() skips rows
 * that hold no item, so its counts and indexes leave those rows out.
 */
package app.feeditem.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;

import app.AppTestBase;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.bassim.all2017.R;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The article list of each module, its item actions, options menu and opening. */
public class FeedItemListTest extends AppTestBase {

    static FeedItemListFragment list(MainActivity activity) {
        // The shown list is found by its tag; after a module switch or a search, call this again
        // to get the new fragment.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    static List<String> titles(FeedItemListFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : fragment.adapter.getItems()) {
            // Null items are rows without an article, so an index here can differ from the adapter
            // position.
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        return titles;
    }

    /** The adapter position of the item with this title. */
    static int position(FeedItemListFragment fragment, String title) {
        List<FeedItem> items = fragment.adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Nulls are counted here, so the index is the adapter position, unlike in titles().
            if (items.get(i) != null && items.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private MainActivity module(String name) throws Exception {
        syncFeeds();
        MainActivity activity = startMain();
        openModule(activity, name);
        return activity;
    }

    /** Long-presses a row and taps the sheet's entry with this title. */
    static List<String> sheet(FeedItemListFragment fragment, String title, String tap) {
        // The row has to be laid out, or findViewHolderForAdapterPosition returns null.
        View row = fragment.recyclerView.findViewHolderForAdapterPosition(position(fragment, title)).itemView;
        row.performLongClick();
        // The long press opens a bottom sheet dialog, whose entries are the children of the
        // sheet's first child.
        ViewGroup sheetView = ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        List<String> entries = new ArrayList<>();
        // Labels are read before idle(), so they are the ones shown when the sheet opened, even if
        // the tap changes state.
        collectRows((ViewGroup) sheetView.getChildAt(0), entries, tap);
        idle();
        return entries;
    }

    private static void collectRows(ViewGroup sheet, List<String> entries, String tap) {
        for (int i = 0; i < sheet.getChildCount(); i++) {
            TextView entry = (TextView) sheet.getChildAt(i);
            entries.add(entry.getText().toString());
            // The entry with exactly this text is clicked; an empty string clicks nothing and only
            // lists the entries.
            if (entry.getText().toString().equals(tap)) {
                entry.performClick();
            }
        }
    }

    @Test
    public void listsEachKindOfModuleInItsLayout() throws Exception {
        MainActivity activity = module("News");
        FeedItemListFragment news = list(activity);
        // Nine articles are shown, while adapter slots 0 and 2 hold no item; so Tech note 3 is
        // index 0 of titles but not adapter position 0.
        assertEquals(9, titles(news).size());
        assertEquals("Tech note 3", titles(news).get(0));
        assertNull(news.adapter.getItem(0));
        assertNull(news.adapter.getItem(2));
        // The empty slot 2 has view type -2, and an "Ad" text is on screen.
        assertEquals(-2, news.adapter.getItemViewType(2));
        assertTrue(texts(activity).contains("Ad"));
        assertTrue(texts(activity).contains("News story 2"));
        // position() is used here because the null slots shift adapter positions.
        assertEquals(2, news.adapter.getItemViewType(position(news, "News story 2")));

        openModule(activity, "Science");
        // Science is laid out as a grid of three columns.
        assertEquals(3, ((GridLayoutManager) list(activity).recyclerView.getLayoutManager()).getSpanCount());
        openModule(activity, "Podcasts");
        // Podcasts shows only its two episodes, in this order.
        assertEquals(List.of("Episode 2", "Episode 1"), titles(list(activity)));
        openModule(activity, "News and Science");
        // The group module shows 9 articles and All articles shows 14.
        assertEquals(9, titles(list(activity)).size());
        openModule(activity, "All articles");
        assertEquals(14, titles(list(activity)).size());
        openModule(activity, "Downloads");
        // Nothing has been downloaded yet, so Downloads shows its empty view.
        assertEquals(View.VISIBLE, list(activity).emptyView.getVisibility());

        // Stars the first item returned by getAllFeedItems(1, 0), which the Starred list then
        // shows as Tech note 3.
        app.repository.updateStar(app.repository.getAllFeedItems(1, 0).get(0).getFeedItemId(), true);
        openModule(activity, "Starred");
        assertEquals(List.of("Tech note 3"), titles(list(activity)));
    }

    @Test
    public void aLinkToViewOpensAPreviewThatStoresNothing() {
        // A VIEW intent with a feed address makes MainActivity show that feed; no sync runs, and
        // the repository check shows nothing was stored.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/feeds/atom.xml"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        assertEquals(List.of("Tech note 1", "Tech note 2", "Tech note 3"), titles(list(activity)));
        assertEquals(0, app.repository.getAllFeedItems(10, 0).size());
    }

    @Test
    public void pagesFiftyAtATime() throws Exception {
        // Adds 120 items to feed 1 without a sync, each one a minute older than the last, so
        // newest-first order puts Extra i at index i.
        for (int i = 0; i < 120; i++) {
            FeedItem item = new FeedItem();
            item.setFeedId(1L);
            item.setGuid("extra-" + i);
            item.setTitle("Extra " + i);
            item.setPubDate(new java.util.Date(1700000000000L - i * 60000L));
            app.repository.insertFeedItem(item);
        }
        MainActivity activity = startMain();
        FeedItemListFragment news = list(activity);
        // Only the first page of 50 is loaded at start.
        assertEquals(50, titles(news).size());
        // Scrolling to the last position and then 100 pixels further loads the next page, making
        // 100, with Extra 99 last.
        news.recyclerView.scrollToPosition(news.adapter.getItemCount() - 1);
        idle();
        news.recyclerView.scrollBy(0, 100);
        idle();
        assertEquals(100, titles(news).size());
        assertEquals("Extra 99", titles(news).get(99));
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndTheBroadcastReloadsTheList() throws Exception {
        MainActivity activity = startMain();
        FeedItemListFragment news = list(activity);
        // No sync has run yet, so the list starts empty.
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        // onRefresh starts a sync of the module; the loop waits on SyncManager's thread, then
        // idle() lets the broadcast reload the list to 9 items.
        news.onRefresh();
        while (app.getSyncingCount() > 0) {
            Thread.sleep(20);
        }
        idle();
        assertEquals(9, titles(news).size());
        assertEquals(View.VISIBLE, news.recyclerView.getVisibility());
    }

    @Test
    public void theSheetStarsReadsDeletesWithUndoAndGoesToTheChannel() throws Exception {
        MainActivity activity = module("News and Science");
        FeedItemListFragment group = list(activity);
        List<String> entries = sheet(group, "News story 1", "Star / unstar");
        // A list that mixes feeds offers Go to channel, and tapping Star / unstar stars the item
        // at once.
        assertEquals(List.of("Star / unstar", "Read / unread", "Go to channel", "Delete"), entries);
        FeedItem story = group.adapter.getItem(position(group, "News story 1"));
        assertTrue(story.getIsStar());
        sheet(group, "News story 1", "Read / unread");
        // The stored state is checked through reloadFeedItems rather than through the adapter's
        // object.
        assertTrue(app.repository.reloadFeedItems(List.of(story)).get(0).getIsRead());

        // Science digest rows get no Delete entry, unlike News story rows in the same list.
        assertFalse(sheet(group, "Science digest 1", "").contains("Delete"));

        // Delete removes the row at once and shows the snackbar "1 deleted", whose action undoes
        // the delete and brings the row back.
        sheet(group, "News story 1", "Delete");
        assertFalse(titles(group).contains("News story 1"));
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("1 deleted", ((TextView) snackbar).getText().toString());
        ((Button) activity.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        idle();
        assertTrue(titles(list(activity)).contains("News story 1"));

        // Go to channel opens the item's own module, Science, listing its three digests.
        sheet(list(activity), "Science digest 2", "Go to channel");
        assertEquals("Science", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(List.of("Science digest 3", "Science digest 2", "Science digest 1"), titles(list(activity)));
    }

    @Test
    public void playedMovesTheEpisodeToItsEndAndBack() throws Exception {
        MainActivity activity = module("Podcasts");
        FeedItemListFragment podcasts = list(activity);
        // Played stores position 90 and marks the item read; a second tap sets the position back
        // to 0 and marks it unread.
        sheet(podcasts, "Episode 1", "Played / not played");
        FeedItem stored = app.repository.reloadFeedItems(List.of(podcasts.adapter.getItem(position(podcasts, "Episode 1")))).get(0);
        assertEquals(Integer.valueOf(90), stored.getEnclosureCurrentPosition());
        assertTrue(stored.getIsRead());
        sheet(podcasts, "Episode 1", "Played / not played");
        stored = app.repository.reloadFeedItems(List.of(stored)).get(0);
        assertEquals(Integer.valueOf(0), stored.getEnclosureCurrentPosition());
        assertFalse(stored.getIsRead());
    }

    @Test
    public void theContextMenuOfARowActsOnIt() throws Exception {
        MainActivity activity = module("News");
        FeedItemListFragment news = list(activity);
        int position = position(news, "Tech note 2");
        // showContextMenu on the row runs through ObservableRecyclerView's
        // showContextMenuForChild; the selection is then sent with contextItem, whose menu info
        // carries the position.
        news.recyclerView.findViewHolderForAdapterPosition(position).itemView.showContextMenu();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertTrue(news.onContextItemSelected(contextItem(R.id.feeditem_context_menu_toggle_star, position)));
        idle();
        assertTrue(news.adapter.getItem(position).getIsStar());
    }

    @Test
    public void theOptionsMenuHidesReadMarksAllReadSortsAndDeletesWithUndo() throws Exception {
        MainActivity activity = module("News");
        FeedItemListFragment news = list(activity);
        // Mark all read first asks for confirmation, which is on by default; the positive button
        // marks every item of module 1 read.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, app.repository.getUnreadCount(1L));
        // With everything read, hiding read items empties the list, and showing them again
        // restores the 9.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        idle();
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        idle();
        assertEquals(9, titles(news).size());

        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the second sort option puts News story 1 at the top.
        sort.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("News story 1", titles(list(activity)).get(0));

        // Delete all read confirms through a SweetAlert dialog. Confirming removes all 9 read
        // items and shows the snackbar "9 deleted", and its action restores them.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
        Dialog sweet = ShadowDialog.getLatestDialog();
        sweet.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertEquals(View.VISIBLE, list(activity).emptyView.getVisibility());
        assertEquals("9 deleted", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        ((Button) activity.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        idle();
        assertEquals(9, titles(list(activity)).size());
    }

    @Test
    public void theLayoutPickerRebuildsTheListAndKeepsTheChoice() throws Exception {
        MainActivity activity = module("News");
        FeedItemListFragment news = list(activity);
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Option 4 of the picker is TILE. It rebuilds the list as a two-column grid and stores the
        // layout on module 1, so the choice survives a reload.
        picker.getListView().performItemClick(null, 4, 4);
        idle();
        assertEquals("TILE", news.module.getLayout());
        assertEquals(2, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("TILE", app.repository.getModule(1L).getLayout());
        news.reloadItems();
        idle();
        assertEquals(9, titles(news).size());
    }

    @Test
    public void searchOpensASearchListAndKeepsTheQueryAsASuggestion() throws Exception {
        MainActivity activity = module("News");
        // Submitting a query swaps in a result list, so results is fetched after idle(); the query
        // text is also shown on screen.
        list(activity).onQueryTextSubmit("story 4");
        idle();
        FeedItemListFragment results = list(activity);
        assertEquals(List.of("News story 4"), titles(results));
        assertTrue(texts(activity).contains("story 4"));
        // The provider matches on the first selection argument, "story", which finds the saved
        // query.
        Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://com.bassim.all2017.suggestion.provider/search_suggest_query"),
                null, " ?", new String[]{"story"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("story 4", suggestions.getString(suggestions.getColumnIndex("suggest_text_1")));

        // A cursor adapter over the suggestions is set by hand so that onSuggestionClick(0) can
        // read the first one; the click opens a new result fragment with the same result.
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1, suggestions,
                new String[]{"suggest_text_1"}, new int[]{android.R.id.text1}, 0));
        assertTrue(results.onSuggestionClick(0));
        idle();
        assertTrue(list(activity) != results);
        assertEquals(List.of("News story 4"), titles(list(activity)));

        // Search also works from All articles, where it finds Tech note 2.
        openModule(activity, "All articles");
        list(activity).onQueryTextSubmit("note 2");
        idle();
        assertEquals(List.of("Tech note 2"), titles(list(activity)));
    }

    @Test
    public void openingAnArticleMarksItReadAndShowsItReadOnReturn() throws Exception {
        MainActivity activity = module("News");
        FeedItemListFragment news = list(activity);
        int position = position(news, "News story 3");
        // Clicking a row starts an activity with the article's link and marks the item read in the
        // database.
        news.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent opened = nextStartedActivity();
        assertEquals("http://localhost:8089/articles/news-3.html", opened.getDataString());
        FeedItem item = news.adapter.getItem(position);
        assertTrue(app.repository.reloadFeedItems(List.of(item)).get(0).getIsRead());
        // The adapter copy is set back to unread before the pause and resume, so the read flag
        // seen afterwards must come from the reload on resume.
        item.setIsRead(false);
        controller.pause().resume();
        idle();
        assertTrue(news.adapter.getItem(position).getIsRead());
    }
}
