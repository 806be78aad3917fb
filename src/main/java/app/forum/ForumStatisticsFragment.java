/*
 * Fetches and shows forum statistics for one module, with a progress bar while loading and an
 * empty view when nothing can be shown. onCreate stores the application context, and
 * onActivityCreated reads the module id, looks up the account, hides both result views and starts
 * a LoadStatisticsTask. The task shows the progress bar, fetches the statistics off the main
 * thread, turns each non-null count into a StatisticItem, and hands them to a StatisticsCard
 * placed in statisticsCard. The refresh menu item and a result with request code 111 both start a
 * new task, and every task ends by fading the progress bar out.
 */
package app.forum;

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

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.france.press.fr.R;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import entity.StatisticItem;
import model.ForumAccount;
import model.StatisticsData;
import util.ColorParser;
import util.ErrorLogger;
import api.ApiCall;
import support.BackgroundTask;
import support.MenuIconUtils;

public class ForumStatisticsFragment extends Fragment {

    /**
     * Read from the "ARG_MODULE_ID" argument and passed to every forumManager call, so one
     * fragment instance always shows a single module.
     */
    public long moduleId;
    public ForumAccount account;
    public ApplicationContext appContext;
    public CardViewNative statisticsCard;
    public TextView emptyView;
    /**
     * Kept so the refresh item can tell whether a load is still running and avoid starting a
     * second one.
     */
    public LoadStatisticsTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle holding this key.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");

        // appContext was already set in onCreate, which runs before this method in the fragment
        // lifecycle.
        this.account = appContext.forumManager.getAccount(this.moduleId);
        this.statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
        // Both views start hidden; onPostExecute decides which one becomes visible.
        this.statisticsCard.setVisibility(View.GONE);
        this.emptyView = getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for request code 111 trigger a reload; this path does not check whether a task
        // is already running.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            // Tint the refresh icon according to the action bar color
            MenuItem menuRefreshItem = menu.findItem(R.id.menu_refresh);
            // Both branches set the same icon, and only the tint differs: white when the
            // foreground colour derived from the action bar background is white, grey600
            // otherwise.
            if (ColorParser.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                menuRefreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, menuRefreshItem, R.color.white);
            } else {
                menuRefreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, menuRefreshItem, R.color.grey600);
            }
        } catch (Exception ex) {
            // A failure while tinting is logged and the menu keeps the inflated icon, so a theme
            // problem cannot break menu creation.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is picked by theme, and it is inflated with a null parent.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new task starts only when none exists or the last one has finished, so
                // repeated taps during a load are ignored.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // To indicate that we have options menu
        setMenuVisibility(true);
    }

    public class StatisticsCard extends a_2 {
        public List<StatisticItem> items;
        public List<d_2> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        /**
         * O() loops over items without a null check, so items must be set before it runs.
         */
        public void setItems(List<StatisticItem> items) {
            this.items = items;

            L();
        }

        @Override
        public int E() {
            // Returns the row layout that matches the current theme, the same dark/light choice
            // used in onCreateView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public p9.d_2 N() {
            // The header is built from q() and titled with the "statistics" string.
            StatisticsHeaderCard header = new StatisticsHeaderCard(q());
            header.h(getString(R.string.statistics));
            return header;
        }

        @Override
        public void M() {

        }

        @Override
        public List<d_2> O() {
            // Builds one row per item in list order, copying label and value, with the same icon
            // for every row.
            rows = new ArrayList<>();
            for (StatisticItem item : items) {
                StatisticRowCard row = new StatisticRowCard(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public View V(int i, d_2 card, View view, ViewGroup parent) {
            TextView row_label = view.findViewById(R.id.row_label);
            TextView row_value = view.findViewById(R.id.row_value);
            ImageView icon = view.findViewById(R.id.icon);

            StatisticRowCard sc = (StatisticRowCard) card;

            row_label.setText(sc.label);
            // Values longer than 20 characters are cut to their first 19 characters followed by
            // "...". For example, a 25-character value shows 19 characters and the ellipsis, while
            // a 20-character value shows in full.
            if (sc.value.length() > 20) {
                row_value.setText(sc.value.substring(0, 19) + "...");
            } else {
                row_value.setText(sc.value);
            }
            icon.setImageResource(sc.iconRes);
            // The icon takes the value's current text colour, so it follows the dark or light row
            // layout without a separate colour choice.
            icon.setColorFilter(row_value.getCurrentTextColor());
            return view;
        }

        public class StatisticsHeaderCard extends p9.d_2 {
            /**
             * When this is empty the header icon is hidden; otherwise it is loaded through Fresco.
             */
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void m(ViewGroup parent, View view) {
                // Retrieve elements
                if (view != null) {
                    SimpleDraweeView ivIcon = view.findViewById(R.id.card_header_ico);
                    if (ivIcon != null) {
                        if (!TextUtils.isEmpty(iconUrl)) {
                            try {
                                final ImageRequest imageRequest = ImageRequestBuilder
                                        .newBuilderWithSource(Uri.parse(iconUrl))
                                        .build();

                                // Passing the view's existing controller to the new one lets
                                // Fresco reuse it, and animated images are not auto-played.
                                final DraweeController controller =
                                        Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                                                .setAutoPlayAnimations(false)
                                                .setOldController(ivIcon.getController())
                                                .build();
                                ivIcon.setController(controller);
                            } catch (Exception ex) {
                                // A bad URL or a failed request setup is logged, and the title is
                                // still set below.
                                ErrorLogger.log(ex);
                            }
                        } else {
                            ivIcon.setVisibility(View.GONE);
                        }
                    }

                    TextView tvTitle = view.findViewById(R.id.card_header_title);
                    if (tvTitle != null) {
                        tvTitle.setText(f);
                        // The title colour comes from the dark or light title colour resource,
                        // matching the theme.
                        if (appContext.themeManager.isDarkTheme()) {
                            tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            tvTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        public class StatisticRowCard extends b_2 {
            public String label;
            public String value;
            public int iconRes;

            public StatisticRowCard(p9.a_2 mainCard) {
                super(mainCard);
                // The listener is attached in the constructor, so every row created in O() is
                // clickable.
                initClickListener();
            }

            public final void initClickListener() {
                //Set the onClick
                b(new e_2() {

                    @Override
                    public void a(LinearListView parent, View view, int position, d_2 card) {
                        StatisticRowCard sc = (StatisticRowCard) card;
                        // Shows the row's full value in a long toast, including values that V()
                        // shortened with "...".
                        Toast.makeText(appContext, sc.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    public class LoadStatisticsTask extends BackgroundTask<Void, Void, ApiCall.ApiResponse<StatisticsData>> {

        @Override
        public void onPostExecute(ApiCall.ApiResponse<StatisticsData> res) {
            // The result can arrive after the fragment has been detached, and getString on a
            // detached fragment throws, so the result is dropped.
            if (!ForumStatisticsFragment.this.isAdded()) return;

            // A null response, a response without success, or one without data all fall through to
            // the empty view below.
            if (res != null && res.success && res.data != null) {

                // Uses the default locale's grouping, so 12345 becomes "12,345" in an English
                // locale.
                DecimalFormat decimalFormat = new DecimalFormat();

                List<StatisticItem> items = new ArrayList<>();
                // Rows appear in a fixed order: threads, posts, members, active members, online
                // and guests online. Any count left null is skipped rather than shown as zero.
                if (res.data.totalThreads != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = decimalFormat.format(res.data.totalThreads);

                    items.add(item);
                }
                if (res.data.totalPosts != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = decimalFormat.format(res.data.totalPosts);

                    items.add(item);
                }
                if (res.data.totalMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = decimalFormat.format(res.data.totalMembers);

                    items.add(item);
                }
                if (res.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = decimalFormat.format(res.data.activeMembers);

                    items.add(item);
                }
                if (res.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = decimalFormat.format(res.data.totalOnline);

                    items.add(item);
                }
                if (res.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = decimalFormat.format(res.data.guestOnline);

                    items.add(item);
                }

                // If every count was null the list is empty, and the empty view is shown instead
                // of a card with no rows.
                if (items.size() > 0) {
                    // Init a statistics card
                    StatisticsCard card = new StatisticsCard(appContext);

                    // Set items
                    card.setItems(items);

                    // Set card in the cardView
                    if (statisticsCard.getCard() == null) {
                        // The first successful load uses setCard; later loads, when a card is
                        // already set, go through m.
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.m(card);
                    }

                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // The server message is shown only when it is present and non-empty; otherwise the
                // failure only shows the empty view.
                if (res != null && res.message != null && res.message.length() > 0)
                    Toast.makeText(getActivity(), res.message, Toast.LENGTH_LONG).show();
            }

            // Runs on success, on empty data and on failure, so the progress bar started in
            // onPreExecute is always faded out.
            fadeOutProgress();
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ApiCall.ApiResponse<StatisticsData> doInBackground(Void... arg0) {

            try {
                // The client is created only when the account does not have one yet, before the
                // statistics call that depends on it.
                if (account.client == null) {
                    appContext.forumManager.initClient(moduleId);
                }
                // trigger loading
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                // Any exception is logged and turned into a null result, which onPostExecute
                // treats as a failure.
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Hides the progress bar when its fade-out animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE once the fade ends keeps the bar hidden after the animation finishes
            // instead of leaving it shown again.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

    }

    public final void fadeOutProgress() {
        try {
            // The view may already be gone when a task finishes late, and in that case no
            // animation is started.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // There is no view check here; if the view or progress bar is missing, the exception
            // is caught and logged and the load still goes ahead.
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

}
