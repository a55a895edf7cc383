/*
 * Shows a forum account screen made of two card lists: one with account actions and one with forum
 * extras. onActivityCreated reads the module id, looks up the shared ForumService, hides both
 * cards and starts LoadAccountTask. That task loads config, signs in with stored credentials and
 * loads the user where needed, then builds fresh AccountCard and ForumExtrasCard objects and
 * reveals the cards. Each row carries an action key that its click listener maps to an activity, a
 * result request on the host activity, or a sign-out dialog. The options menu adds a refresh item,
 * which reloads only when no load is running, and a search view that opens the search activity
 * with the submitted query.
 */
package app.forum.statistics;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.forum.util.ColorUtils;
import app.feeditem.util.Logger;
import app.forum.data.model.ForumService;
import app.feeditem.helper.AsyncTaskEx;
import app.forum.ui.MenuItemTinter;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment state lives in public fields filled at different lifecycle steps: appContext in
 * onCreate; moduleId, forumService and both card views in onActivityCreated; searchItem and
 * searchView once the options menu is built.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public ApplicationContext appContext;
    public long moduleId;
    public ForumService forumService;
    /**
     * Holds the latest load so a refresh can check whether one is still running before starting
     * another.
     */
    public LoadAccountTask loadTask;
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    public SearchView searchView;

    public class LoadAccountTask extends AsyncTaskEx<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the background work, so the spinner appears while
            // config and user are fetched.
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Config is fetched only once per ForumService; later loads such as refreshes
                // reuse whatever the manager already stored on it.
                if (forumService.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // The user is loaded only when missing. Sign-in is attempted first only when the
                // manager reports no session, using the password and email saved in preferences,
                // passed password first. Any exception from these calls skips the return of true
                // and makes the task return false.
                if (forumService.user == null) {
                    if (!appContext.forumManager.isSignedIn()) {
                        String password = appContext.preferences.getForumPassword(forumService);
                        String email = appContext.preferences.getForumEmail(forumService);
                        appContext.forumManager.signIn(password, email);
                    }
                    appContext.forumManager.loadUser(moduleId);
                }
                return true;
            } catch (Exception e) {
                Logger.error(e);
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Fragment Detached ?
            if (!isAdded()) {
                return;
            }

            // Set Account
            AccountCard accountList = new AccountCard(appContext);
            accountList.L();
            if (accountCard.getCard() == null)
                accountCard.setCard(accountList);
            else
                accountCard.m(accountList);
            accountCard.setVisibility(View.VISIBLE);

            // Set Extras
            ForumExtrasCard extrasList = new ForumExtrasCard(appContext);
            extrasList.L();
            if (forumCard.getCard() == null)
                forumCard.setCard(extrasList);
            else
                forumCard.m(extrasList);
            forumCard.setVisibility(View.VISIBLE);

            // Fades the spinner out only after both cards have been made visible.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }
    }

    /**
     * Runs the network sign-out off the UI thread. The Yes branch of the sign-out dialog has
     * already cleared the user and stored credentials locally.
     */
    public class SignOutTask extends AsyncTaskEx<Void, Void, Void> {
        public boolean signedOut = false;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The return value is kept in signedOut, but clearSession runs whatever it was, so the
            // local session is dropped even when the remote sign-out reports failure.
            signedOut = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.clearSession();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Fragment Detached ?
                if (!isAdded()) {
                    return;
                }

            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }
    }

    /**
     * Card listing account actions. Its header and rows depend on whether forumService reports a
     * signed-in user at the time the card's methods run.
     */
    public class AccountCard extends i.a.a.a.f.a_2 {
        public List<i.a.a.a.f.a_2.d_2> rows;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int E() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public i.a.a.a.e.d_2 N() {
            AccountHeader header = new AccountHeader(q());
            if (forumService.isSignedIn() && !TextUtils.isEmpty(forumService.user.userName)) {
                header.h(forumService.user.userName);
                header.avatarUrl = forumService.user.avatarUrl;
            } else
                header.h(getString(R.string.account));

            return header;
        }

        @Override
        public List<i.a.a.a.f.a_2.d_2> O() {
            // Rows are rebuilt into a new list on each call. A signed-out user gets SIGNIN, then
            // SIGNUP if sign-up is enabled. A signed-in user gets MESSAGE and CONVERSATION when
            // each is enabled, then always PROFILE and SIGNOUT. For example, signed in with
            // messages on and conversations off gives MESSAGE, PROFILE, SIGNOUT.
            rows = new ArrayList<i.a.a.a.f.a_2.d_2>();

            if (!forumService.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_in);
                row.actionKey = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (!forumService.isSignedIn() && forumService.isSignUpEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_up);
                row.actionKey = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumService.isSignedIn() && forumService.isMessageEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.messages);
                row.actionKey = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (forumService.isSignedIn() && forumService.isConversationEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.conversations);
                row.actionKey = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (forumService.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.profile);
                row.actionKey = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                rows.add(row);
            }

            if (forumService.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_out);
                row.actionKey = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View V(int position, d_2 object,
                          View convertView, ViewGroup parent) {
            // convertView is used directly without a null check, so it must already be inflated
            // from the layout E returns.
            TextView labelTextView = convertView.findViewById(R.id.row_label);
            TextView valueTextView = convertView.findViewById(R.id.row_value);
            ImageView iconImageView = convertView.findViewById(R.id.icon);
            AccountRow accountObject = (AccountRow) object;

            labelTextView.setText(accountObject.title);
            valueTextView.setText(accountObject.subtitle);
            iconImageView.setImageResource(accountObject.iconRes);
            // Tints the icon with the value text's current colour, so icons follow the theme's
            // text colour without separate drawables per theme.
            iconImageView.setColorFilter(valueTextView.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void M() {
        }

        /**
         * Header that loads an avatar image into card_header_ico and colours the title text for
         * the current theme.
         */
        public class AccountHeader extends i.a.a.a.e.d_2 {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void m(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iv = view.findViewById(R.id.card_header_ico);
                    if (iv != null) {
                        try {
                            // An empty or null avatarUrl selects a bundled default avatar matching
                            // the theme; otherwise the URL is parsed and loaded. Passing the old
                            // controller lets Fresco reuse it for the new request.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme())
                                    iv.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setTapToRetryEnabled(false)
                                            .setOldController(iv.getController())
                                            .build());
                                else
                                    iv.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setTapToRetryEnabled(false)
                                            .setOldController(iv.getController())
                                            .build());
                            } else {
                                iv.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setTapToRetryEnabled(false)
                                        .setOldController(iv.getController())
                                        .build());
                            }
                        } catch (Exception ex) {
                            // Image setup failures are only logged, so the title below is still
                            // filled in.
                            Logger.error(ex);
                        }
                    }

                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(f_4);

                        // Title colour comes from the theme's title colour resource, chosen on
                        // each bind rather than cached.
                        if (appContext.themeManager.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

        /**
         * Row model for the account card. actionKey ties each row built in O to the branch its
         * click handler takes.
         */
        public class AccountRow extends b_2 {
            public String title;
            public String subtitle;
            public int iconRes;
            public String actionKey;

            public AccountRow(i.a.a.a.e.a_2 parentCard) {
                super(parentCard);
                // The click listener is installed in the constructor, so every row built in O
                // responds to taps without further setup.
                setupClickListener();
            }

            public final void setupClickListener() {
                b(new i.a.a.a.f.a_2.e() {

                    @Override
                    public void a(LinearListView
                                               parent, View view, int position, i.a.a.a.f.a_2.d_2 object) {
                        // The tapped item is cast back to AccountRow and dispatched on its
                        // actionKey string. A key with no matching branch does nothing.
                        AccountRow row = (AccountRow) object;
                        if (row.actionKey.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.actionKey.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.actionKey.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.actionKey.equals("PROFILE")) {
                            // Sign-in state is checked again at tap time because it may have
                            // changed since the rows were built; the profile needs the user's name
                            // and id.
                            if (forumService.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumService.user.userName);
                                intent.putExtra("ARG_USER_ID", forumService.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (row.actionKey.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results are delivered to that
                            // activity rather than started from the application context like the
                            // other screens.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (row.actionKey.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (row.actionKey.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first. The No button has no listener,
                            // so it only dismisses the dialog.
                            new MaterialAlertDialogBuilder(ForumAccountFragment.this.getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert).setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clearing the user and the stored password and email
                                            // locally first means a following LoadAccountTask has
                                            // no user and no saved credentials to sign in with.
                                            forumService.user = null;
                                            appContext.preferences.setForumPassword(forumService, null);
                                            appContext.preferences.setForumEmail(forumService, null);

                                            // The module reload is requested right after the task
                                            // starts and does not wait for the remote sign-out to
                                            // finish. The cast assumes the host activity is a
                                            // MainActivity.
                                            new SignOutTask().execute();
                                            ((MainActivity) ForumAccountFragment.this.getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }

                });
            }

        }
    }

    /**
     * Second card, titled forum, listing people and statistics entries according to what the forum
     * service has enabled.
     */
    public class ForumExtrasCard extends i.a.a.a.f.a_2 {
        public List<i.a.a.a.f.a_2.d_2> rows;

        public ForumExtrasCard(Context context) {
            super(context);
        }

        @Override
        public int E() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public i.a.a.a.e.d_2 N() {
            // The header always carries the generic forum title; it never receives an avatar from
            // this card.
            ForumExtrasHeader header = new ForumExtrasHeader(q());
            header.h(getString(R.string.forum));
            return header;
        }

        @Override
        public List<i.a.a.a.f.a_2.d_2> O() {
            // PEOPLE comes before STATISTICS, each only when enabled. With both disabled the list
            // is empty but the card is still shown by LoadAccountTask.
            rows = new ArrayList<i.a.a.a.f.a_2.d_2>();

            if (forumService.isPeopleEnabled()) {
                ForumExtrasRow r = new ForumExtrasRow(this);
                r.title = getString(R.string.people);
                r.actionKey = "PEOPLE";
                r.iconRes = R.drawable.account_outline;
                rows.add(r);
            }

            if (forumService.isStatisticsEnabled()) {
                ForumExtrasRow r = new ForumExtrasRow(this);
                r.title = getString(R.string.statistics);
                r.actionKey = "STATISTICS";
                r.iconRes = R.drawable.label_variant_outline;
                rows.add(r);
            }
            return rows;
        }

        @Override
        public View V(int position, d_2 object,
                          View convertView, ViewGroup parent) {
            // Binds a row exactly as AccountCard does, including tinting the icon with the value
            // text colour.
            TextView labelTextView = convertView.findViewById(R.id.row_label);
            TextView valueTextView = convertView.findViewById(R.id.row_value);
            ImageView iconImageView = convertView.findViewById(R.id.icon);
            ForumExtrasRow r = (ForumExtrasRow) object;

            labelTextView.setText(r.title);
            valueTextView.setText(r.subtitle);
            iconImageView.setImageResource(r.iconRes);
            iconImageView.setColorFilter(valueTextView.getCurrentTextColor());

            return convertView;
        }

        @Override
        public void M() {
        }

        public class ForumExtrasHeader extends i.a.a.a.e.d_2 {
            public String avatarUrl;

            public ForumExtrasHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void m(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iv = view.findViewById(R.id.card_header_ico);
                    if (iv != null) {
                        // With an empty avatarUrl the icon view is hidden rather than given a
                        // default image, unlike AccountHeader.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iv.setVisibility(View.GONE);
                        } else {
                            try {
                                iv.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setTapToRetryEnabled(false)
                                        .setOldController(iv.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }
                        }
                    }

                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(f_4);

                        if (appContext.themeManager.isDarkTheme()) {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }

        public class ForumExtrasRow extends b_2 {
            public String title;
            public String subtitle;
            public int iconRes;
            public String actionKey;

            public ForumExtrasRow(i.a.a.a.e.a_2 parentCard) {
                super(parentCard);
                setupClickListener();
            }

            public final void setupClickListener() {
                b(new i.a.a.a.f.a_2.e() {

                    @Override
                    public void a(LinearListView
                                               parent, View view, int position, i.a.a.a.f.a_2.d_2 object) {

                        // Only STATISTICS and PEOPLE are handled; both open their screen for this
                        // module from the application context.
                        ForumExtrasRow row = (ForumExtrasRow) object;
                        if (row.actionKey.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }  else if (row.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }

                });
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for options menu callbacks so onCreateOptionsMenu can add the refresh and search
        // items.
        setHasOptionsMenu(true);

        // The application context is cast to ApplicationContext, which every later step uses to
        // reach forumManager, preferences and themeManager.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;

        // Picks the dark or light screen layout by theme. Inflating with a null root means the
        // layout's own root layout params are not applied against a container.
        if (appContext.themeManager.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getLong returns 0 when ARG_MODULE_ID is absent, so the service lookup below relies on
        // the caller having supplied it.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumService = appContext.forumManager.getForumService(moduleId);
        // Cards are found through the activity's view hierarchy and hidden until the first load
        // completes, so no stale card content is shown.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load starts here because forumService and both card views are set just above,
        // and the task's callbacks need all of them.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items are shown whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 111 triggers a full reload so the cards reflect any changed
        // account state.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    public final void showProgress() {
        try {
            // Any failure here, such as no view yet, is logged instead of stopping the load.
            ProgressBar progressBar = getView().findViewById(R.id.progress);

            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Hides the progress bar once the fade finishes. Without it the bar would return to full
     * opacity when the animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(@NonNull Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(@NonNull Animation animation) {
        }

        @Override
        public void onAnimationStart(@NonNull Animation animation) {
        }
    }

    public final void fadeOutProgress() {
        try {
            // Skips the fade when the view is already gone, such as after the fragment's view has
            // been destroyed.
            if (this.getView() != null) {
                ProgressBar progressBar = this.getView().findViewById(R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is hidden when guests may not search and nobody is signed in, and also when
            // the host is not a MainActivity. Only the remaining case wires up the search view and
            // tints the icons.
            if (!forumService.isGuestSearchAllowed() && !forumService.isSignedIn()) {
                searchItem.setVisible(false);
            } else if (!(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);

                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();

                // The tint depends on the configured action bar colour: a background that parses
                // to exactly white selects the white tint, and any other colour selects grey600.
                if (ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                    menuItem.setIcon(R.drawable.refresh);
                    MenuItemTinter.tint(appContext, menuItem, R.color.white);

                    searchItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchItem, R.color.white);
                } else {
                    menuItem.setIcon(R.drawable.refresh);
                    MenuItemTinter.tint(appContext, menuItem, R.color.grey600);

                    searchItem.setIcon(R.drawable.magnify);
                    MenuItemTinter.tint(appContext, searchItem, R.color.grey600);
                }
            }

        } catch (Exception ex) {
            // A missing menu item or colour parse failure is logged, leaving the menu as inflated.
            Logger.error(ex);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none exists or the last has finished, so repeated
            // refresh taps cannot run overlapping loads that would race to set the cards.
            if (loadTask == null || loadTask.getStatus() == AsyncTaskEx.Status.FINISHED) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        // The parent's result is returned even for refresh, so the item is not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The submitted text is passed unchanged to the search screen for this module.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        // Returning true marks the submit as handled, so SearchView does not launch its own search
        // intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to SearchView's default handling; no live suggestions are
        // produced here.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and collapse itself as usual.
        return false;
    }

    public final void setupSearchView() {

        try {

            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // The view starts collapsed to its icon, with the localized search hint shown once
            // expanded.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager =
                    (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            // Searchable metadata is looked up for the host activity's component when the search
            // service is available, then this fragment is registered as both the query and close
            // listener.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            // Any setup failure is logged, leaving the search view partly configured.
            Logger.error(ex);
        }

    }
}
