/*
 * Drives the forum's account tab, statistics page and conversation list with Robolectric against
 * the stub server from AppTestBase, checking what the user sees by reading card rows back as
 * strings. card and tapRow read and click rows by their label text, accountTab opens MainActivity
 * on the Forum module's account tab, and signInAlice signs in through the forum manager without
 * any UI so that pages built afterwards load as a member. Activities started for a result are only
 * recorded, so each test builds them from the recorded intent and then hands their result back to
 * the caller by hand.
 */
package app.forum.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppTestBase;
import app.forum.api.ForumApi;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.bassim.all2017.R;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The account and forum cards, sign in and out, statistics and conversations. */
public class ForumAccountTest extends AppTestBase {

    /**
     * Takes the card's last child to be the row list; if the card layout ever puts another view
     * after it, this cast fails with a ClassCastException.
     */
    private static LinearListView rowList(CardViewNative card) {
        return (LinearListView) card.getChildAt(card.getChildCount() - 1);
    }

    /** The header title, then each row's label and value. */
    private static List<String> card(Activity activity, int id) {
        CardViewNative card = activity.findViewById(id);
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        LinearListView rows = rowList(card);
        for (int i = 0; i < rows.getChildCount(); i++) {
            String value = ((TextView) rows.getChildAt(i).findViewById(R.id.row_value)).getText().toString();
            // A row with an empty value becomes just its label, so action rows read like "Sign in"
            // while count rows read like "Posts=42".
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText() + (value.isEmpty() ? "" : "=" + value));
        }
        return texts;
    }

    /**
     * Clicks the first row whose label matches exactly, then runs idle() so that work posted by
     * the click has finished before the caller asserts. A missing label fails the test with the
     * label in the message rather than passing silently.
     */
    private static void tapRow(Activity activity, int card, String label) {
        LinearListView rows = rowList(activity.findViewById(card));
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString().equals(label)) {
                rows.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Selects tab 5, which the tests here expect to hold both the account card and the forum card.
     */
    private MainActivity accountTab() {
        MainActivity activity = startMain();
        openModule(activity, "Forum");
        selectTab(activity, 5);
        return activity;
    }

    /**
     * Asserts success on the sign-in itself, so if the stub server stops accepting these
     * credentials the test fails here and not in a later page check.
     */
    private void signInAlice() throws Exception {
        app.forumManager.getForumService(8);
        assertTrue(app.forumManager.signIn("wonderland", "alice").success);
        app.forumManager.loadUser(8);
    }

    @Test
    public void signInFromTheAccountCardShowsTheMemberRowsAndSignOutAsksFirst() {
        MainActivity activity = accountTab();
        // As a guest, the account card offers only the sign-in and sign-up rows.
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        assertEquals(List.of("Forum", "People", "Statistics"), card(activity, R.id.card_forum));

        tapRow(activity, R.id.card_account, "Sign in");
        // Sign-in starts for a result with request code 3. The sign-in activity is then built from
        // that same intent, so it sees the extras MainActivity put on it.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.form_field1)).setText("alice");
        ((EditText) signIn.findViewById(R.id.form_field2)).setText("wrong");
        signIn.findViewById(R.id.form_submit).performClick();
        idle();
        // The first submit uses a wrong password, so it must toast an error and not finish. The
        // second submit must return RESULT_OK and store the name in preferences.
        assertEquals("Wrong name or password.", ShadowToast.getTextOfLatestToast());
        ((EditText) signIn.findViewById(R.id.form_field2)).setText("wonderland");
        signIn.findViewById(R.id.form_submit).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice", app.preferences.getForumEmail(app.forumManager.getForumService(8)));

        // Handing the result back is what refreshes the account card into the member rows; without
        // it the card would still show the guest rows.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), card(activity, R.id.card_account));

        tapRow(activity, R.id.card_account, "Profile");
        Intent profile = nextStartedActivity();
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        // The user id travels as a string and the module id as a long; an int extra would make
        // getLongExtra fall back to its default of 0.
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        assertEquals(8L, profile.getLongExtra("ARG_MODULE_ID", 0));

        tapRow(activity, R.id.card_account, "Sign out");
        // Sign out first asks for confirmation. Only the positive button clears the stored
        // password and turns the card back to the guest rows.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        assertEquals(null, app.preferences.getForumPassword(app.forumManager.getForumService(8)));
    }

    @Test
    public void storedCredentialsSignInWhenTheAccountLoads() {
        // Credentials stored before the tab opens are used to sign in while the account card
        // loads. The header is expected to show the short user name, not the stored value.
        app.preferences.setForumEmail(app.forumManager.getForumService(8), "bob@example.com");
        app.preferences.setForumPassword(app.forumManager.getForumService(8), "builder");
        MainActivity activity = accountTab();
        assertEquals("bob", card(activity, R.id.card_account).get(0));
        // Once signed in, the statistics and conversations rows start their activities directly
        // rather than for a result.
        tapRow(activity, R.id.card_forum, "Statistics");
        Intent statistics = nextStartedActivity();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        tapRow(activity, R.id.card_account, "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statisticsCardListsTheCountsAndATapToastsTheValue() throws Exception {
        signInAlice();
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 8L);
        // Built with only the module id. signInAlice ran first, so the statistics request is made
        // as a member.
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        idle();
        assertEquals(List.of("Statistics", "Threads=31", "Posts=42", "Members=2", "Active members=2", "Online=1", "Guests online=0"),
                card(activity, R.id.card_statistics_stats));
        tapRow(activity, R.id.card_statistics_stats, "Posts");
        assertEquals("42", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the refresh fails, and the page hides the statistics card and
        // shows the empty view instead of keeping the old numbers.
        server.stop();
        StatisticsFragment fragment = (StatisticsFragment) activity.getSupportFragmentManager().findFragmentByTag("ForumFragment");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
    }

    @Test
    public void conversationsPageShowNamesAndANewOneReloadsTheList() throws Exception {
        signInAlice();
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 8L);
        ForumConversationActivity activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        idle();
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentByTag("ForumFragment");
        ListView list = box._listView;
        // The first page holds 20 conversations.
        assertEquals(20, box._conversationAdapter.getCount());
        ViewGroup firstRow = (ViewGroup) box._conversationAdapter.getView(0, null, list);
        assertEquals("Chat 1", ((TextView) firstRow.findViewById(R.id.conversationtitle)).getText().toString());
        assertEquals("bob", ((TextView) firstRow.findViewById(R.id.conversationauthor)).getText().toString());
        // Holding background work keeps the next-page load queued, so the footer tap can be
        // checked before any data arrives: the tap must not select a conversation. After the
        // release, the list grows by 3 to 23.
        List<Runnable> loading = holdBackgroundWork();
        scrollToEnd(list);
        tap(list, box._footerView);
        assertEquals(null, app.forumState.selectedConversation);
        release(loading);
        assertEquals(23, box._conversationAdapter.getCount());
        // A refresh drops back to the first page of 20. After that, scrolling to the end is enough
        // to load the next page again.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(20, box._conversationAdapter.getCount());
        scrollToEnd(list);
        assertEquals(23, box._conversationAdapter.getCount());

        // Click position 1 selects adapter item 0 ("Chat 1"), so the list has one header row ahead
        // of the adapter's items.
        list.performItemClick(null, 1, 1);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Chat 1", app.forumState.selectedConversation.title);
        // The participants can appear in either order, so both orders are accepted.
        assertTrue(((TextView) shown.findViewById(android.R.id.message)).getText().toString().matches("(alice, bob|bob, alice)"));

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The new-conversation form finishes with result code 1 rather than RESULT_OK. Passing
        // that same code back reloads the list, which then has the new conversation first.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.form_field1)).setText("bob");
        ((EditText) form.findViewById(R.id.form_field2)).setText("Lunch?");
        ((EditText) form.findViewById(R.id.form_field3)).setText("Tomorrow at noon.");
        form.findViewById(R.id.form_submit).performClick();
        idle();
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(request.intent, 1, null);
        idle();
        assertEquals("Lunch?", box._conversationAdapter.getItem(0).title);
        // participants is keyed by the user id as a string, and each value is a map that holds the
        // username.
        assertEquals(ForumApi.text(((java.util.Map<?, ?>) box._conversationAdapter.getItem(0).participants.get("2")).get("username")), "bob");
    }
}
