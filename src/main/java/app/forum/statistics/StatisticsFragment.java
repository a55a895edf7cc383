/*
 * Displays a forum module's statistics in a themed list card, and reloads them when the refresh
 * menu item is tapped or when a result arrives for request code 111. Each load runs a background
 * task that first loads the forum config if it is missing, then fetches the statistics. Back on
 * the UI thread, every non-null count becomes a formatted label/value row. When there is at least
 * one row, the card is shown; otherwise the empty view is shown. Shared state is the current load
 * task, the card and empty views, and the module id. appContext must be assigned in onCreate
 * before onCreateView or the task read it.
 */
package app.forum.statistics;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.forum.api.ForumApi.ListResult;
import app.feeditem.helper.AsyncTaskEx;
import app.forum.ui.MenuItemTinter;
import app.forum.model.LabelValueItem;
import app.forum.data.model.ForumService;
import app.forum.model.forum.ForumStatistics;
import app.forum.util.ColorUtils;
import app.feeditem.util.Logger;

import com.appyet.context.ApplicationContext;
import com.bassim.all2017.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import i.a.a.a.f.a_2;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {

    /**
     * The most recent load task; the refresh handler checks its status so that a second load never
     * starts while this one is still pending or running.
     */
    private StatisticsLoadTask loadTask;
    private ApplicationContext appContext;

    private ForumService forumService;
    /**
     * Filled from the fragment arguments in onActivityCreated; Bundle.getLong yields 0 if
     * "ARG_MODULE_ID" was not supplied.
     */
    private long moduleId;

    /**
     * Holds the statistics card and is shown or hidden opposite emptyView after each load.
     */
    private CardViewNative statsCard;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Kept so that onCreateView and the load task can reach the theme and forum managers after
        // this point.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumService = appContext.forumManager.getForumService(moduleId);

        // Init view
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // load statistics
        loadTask = new StatisticsLoadTask();
        loadTask.execute();
    }

    // Inflate the layout for the current theme
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        if (appContext.themeManager.isDarkTheme()) {
            v = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_statistics_light, null);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the refresh item is shown again whenever the fragment comes
        // back to the foreground.
        setMenuVisibility(true);
    }

    // Process click of menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // reload statistics unless a load is still running
            if ((loadTask == null) || (loadTask.getStatus() == AsyncTaskEx.Status.FINISHED)) {
                loadTask = new StatisticsLoadTask();
                loadTask.execute();
            }
        }

        // Super's result is returned even after a refresh, so this method never reports the click
        // as consumed itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
            // The refresh icon is the same in both branches; only the tint depends on whether the
            // configured action bar colour parses to exactly Color.WHITE.
            if (ColorUtils.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                menuItemRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, menuItemRefresh, R.color.white);
            } else {
                menuItemRefresh.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, menuItemRefresh, R.color.grey600);
            }
        } catch (Exception ex) {
            // A parse or lookup failure is only logged, which leaves the icon as inflated from the
            // menu resource.
            Logger.error(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Unlike the refresh handler, this path starts a new load without checking the current
        // task's status, and it ignores resultCode.
        if (requestCode == 111) {
            // reload statistics
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
        }
    }

    private class StatisticsLoadTask extends AsyncTaskEx<Void, Void, ListResult<ForumStatistics>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public ListResult<ForumStatistics> doInBackground(Void... params) {
            // Any exception from config loading or the fetch is logged and turns into a null
            // result, which onPostExecute shows as the empty state with no toast.
            try {
                // the forum configuration has to be loaded before the statistics can be read
                if (forumService.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ListResult<ForumStatistics> result) {
            // Once the fragment is detached, getString and the view updates below cannot run, so
            // the result is dropped and the progress bar is left as it is.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null) {
                // A default DecimalFormat groups digits for the device locale; in an English
                // locale, 1234567 becomes "1,234,567".
                DecimalFormat df = new DecimalFormat();

                List<LabelValueItem> items = new ArrayList();

                // Each count is optional and adds a row only when non-null, in a fixed order:
                // threads, posts, members, active, online, guests. For example, totalThreads 1500,
                // totalPosts 0 and every other count null give exactly two rows, "1,500" and "0".
                if (result.data.totalThreads != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.total_threads);
                    item.value = df.format(result.data.totalThreads);
                    items.add(item);
                }
                if (result.data.totalPosts != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.total_posts);
                    item.value = df.format(result.data.totalPosts);
                    items.add(item);
                }
                if (result.data.totalMembers != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.total_members);
                    item.value = df.format(result.data.totalMembers);
                    items.add(item);
                }
                if (result.data.activeMembers != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.active_members);
                    item.value = df.format(result.data.activeMembers);
                    items.add(item);
                }
                if (result.data.totalOnline != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.total_online);
                    item.value = df.format(result.data.totalOnline);
                    items.add(item);
                }
                if (result.data.guestOnline != null) {
                    LabelValueItem item = new LabelValueItem();
                    item.label = getString(R.string.guest_online);
                    item.value = df.format(result.data.guestOnline);
                    items.add(item);
                }

                // A successful response in which every count is null is shown the same way as a
                // failure, except that no toast appears.
                if (items.size() > 0) {
                    StatisticsListCard card = new StatisticsListCard(appContext);
                    card.setItems(items);

                    // The first load with rows attaches the card directly; every later one hands
                    // its freshly built card to m instead.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(card);
                    } else {
                        statsCard.m(card);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // A failed result produces a toast only when its message is non-empty.
                if (result != null && result.message != null && result.message.length() > 0) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
            }
            // Reached on both the success and the failure branch, so the progress bar shown in
            // onPreExecute always starts to fade.
            fadeOutProgress();
        }
    }

    /**
     * Builds one StatisticRow per stored item in O and binds each row's label, value and icon in
     * V. The header comes from N and the row layout from E, chosen by theme.
     */
    private class StatisticsListCard extends a_2 {

        private List<LabelValueItem> items;
        private List<d_2> rows;

        public StatisticsListCard(Context context) {
            super(context);
        }

        @Override
        public int E() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            }
            return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public i.a.a.a.e.d_2 N() {
            HeaderInfoCard header = new HeaderInfoCard(q());
            header.h(StatisticsFragment.this.getString(R.string.statistics));
            return header;
        }

        @Override
        public void M() {
        }

        @Override
        public List<d_2> O() {
            rows = new ArrayList<>();
            for (LabelValueItem item : items) {
                StatisticRow row = new StatisticRow(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        /**
         * onPostExecute calls this before attaching the card, so the items exist by the time L or
         * any later row building reads them.
         */
        public void setItems(List<LabelValueItem> items) {
            this.items = items;
            L();
        }

        @Override
        public View V(int position, d_2 card, View convertView, ViewGroup parent) {
            // Locate the row views
            TextView txtName = convertView.findViewById(R.id.row_label);
            TextView txtNumber = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);

            StatisticRow row = (StatisticRow) card;
            txtName.setText(row.label);

            // Values longer than 20 characters are cut to their first 19 plus "...". A
            // 25-character value shows as 22 characters, while a value of exactly 20 shows in
            // full; tapping a row toasts the untruncated value.
            if (row.value.length() > 20) {
                txtNumber.setText(row.value.substring(0, 19) + "...");
            } else {
                txtNumber.setText(row.value);
            }

            icon.setImageResource(row.iconRes);
            // The icon takes the value text's current colour, so it follows whichever theme row
            // layout was inflated.
            icon.setColorFilter(txtNumber.getCurrentTextColor());

            return convertView;
        }

        /**
         * A row holding the label and value copied from a LabelValueItem, plus an icon resource
         * id; its tap listener is registered in the constructor.
         */
        public class StatisticRow extends b_2 {

            public String label;
            public String value;
            int iconRes;

            public StatisticRow(i.a.a.a.e.a_2 parentCard) {
                super(parentCard);
                initItemClickListener();
            }

            // show the full value when a row is tapped
            private void initItemClickListener() {
                // The listener casts the card it is handed rather than capturing this row, and it
                // uses the application context for the toast, so it needs no reference to the
                // activity.
                b(new a_2.e() {
                    @Override
                    public void a(LinearListView parent, View view, int position, a_2.d_2 card) {
                        StatisticRow row = (StatisticRow) card;
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        private class HeaderInfoCard extends i.a.a.a.e.d_2 {

            String iconUrl;

            public HeaderInfoCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void m(ViewGroup parent, View view) {

                if (view != null) {
                    SimpleDraweeView cardHeaderIcon = view.findViewById(R.id.card_header_ico);
                    if (cardHeaderIcon != null) {
                        if (TextUtils.isEmpty(iconUrl)) {
                            cardHeaderIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                cardHeaderIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                        .setTapToRetryEnabled(false)
                                        .setOldController(cardHeaderIcon.getController())
                                        .build());
                            } catch (Exception ex) {
                                Logger.error(ex);
                            }

                        }
                    }
                    TextView cardHeaderTitle = view.findViewById(R.id.card_header_title);
                    if (cardHeaderTitle != null) {
                        cardHeaderTitle.setText(f_4);
                        //customize according to theme
                        if (appContext.themeManager.isDarkTheme()) {
                            cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            cardHeaderTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

    }

    private void fadeOutProgress() {
        // The fade is skipped once the fragment has no view; any other failure is logged so that
        // the post-load flow never throws.
        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animationFadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void showProgress() {
        try {
            // If getView returns null, the resulting NullPointerException is caught and logged,
            // and the load continues without a visible progress bar.
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Hides the progress bar when the fade ends; without this, the bar would return at full
     * opacity once the fade-out animation is over.
     */
    private class ProgressFadeListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public ProgressFadeListener(ProgressBar pb) {
            progressBar = pb;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }
}
