/*
 * Shows a paged list of forum topics, and optionally subscribed sub-forums, for one forum module,
 * in one of several list modes taken from the fragment arguments. Pages come from LoadTopicsTask,
 * which calls the forum manager off the UI thread and appends rows to TopicListAdapter. The fields
 * page, canLoadMore, loadingMore and loadTask control when the next page may start. The scroll
 * listener, pull-to-refresh, the refresh menu item and the new-topic result all use them. Row taps
 * open a topic through the host activity's ForumNavigationListener, or open a nested forum screen
 * in the parent fragment's child fragment manager. Subscribe toggling updates the row at once and
 * reverts if the server call fails.
 */
package app.forum;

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
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.AppEnums.ForumListMode;
import com.appyet.context.AppEnums.ScreenName;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.france.press.fr.R;
import com.github.clans.fab.FloatingActionButton;

import api.ApiCall;
import model.ForumAccount;
import model.ForumData;
import model.ForumListItem;
import model.ForumListItem.ForumListItemType;
import model.TopicData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;
import support.BackgroundTask;
import support.ColorUtils;
import support.MenuIconUtils;
import util.ColorParser;
import util.DateFormatter;
import util.DisplayUtils;
import util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the search-view callbacks so the action bar search can open the forum search screen.
 * Implements the swipe-refresh callback so a pull reloads from the first page. Implements the
 * observable-scroll callbacks so scrolling direction hides or shows the floating button and the
 * main toolbar. It must be attached to an activity that implements ForumNavigationListener.
 */
public class ForumTopicFragment extends Fragment
        implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, OnRefreshListener,
        ObservableScrollViewCallbacks {

    /**
     * Set only when the host is MainActivity. It stays null otherwise, and onUpOrCancelMotionEvent
     * then leaves the toolbar alone.
     */
    private MainActivity mainActivity;
    /**
     * The host activity seen as a ForumNavigationListener, cast in onAttach. openTopic passes the
     * chosen topic's ids through it.
     */
    private ForumNavigationListener callback;

    /**
     * Created on the thread that constructs the fragment. onRefresh uses it to post the delayed
     * runnable that stops the swipe spinner.
     */
    private final Handler handler = new Handler();
    /**
     * Built in onCreateOptionsMenu. onResume's click handler and onQueryTextSubmit use it to
     * expand or collapse the search action view.
     */
    private MenuItem searchMenuItem = null;
    
    private SearchView searchView;
    private ObservableListView listView;
    private View headerView;
    private View footerView;
    private MultiSwipeRefreshLayout swipeRefresh;
    private FloatingActionButton floatingButton;
    private TextView emptyView;
    private ApplicationContext appContext;
    private Module module;
    private ForumAccount account;
    /**
     * Module key read from the arguments. It is passed to every forum manager call and to every
     * screen this fragment starts.
     */
    private long moduleId;
    private String forumId;
    /**
     * Selects which forum manager query doInBackground runs. Browse also enables the new-topic
     * menu item and the floating button.
     */
    private ForumListMode displayMode;
    private String searchQuery;
    /**
     * Set to false once paging stops; a reload from page 0 sets it back.
     */
    private boolean canLoadMore = true;
    /**
     * True while a LoadTopicsTask is between onPreExecute and onPostExecute. The scroll listener
     * reads it so that only one page request runs at a time.
     */
    private boolean loadingMore = false;
    /**
     * The latest load task. A non-null task in onActivityCreated means data was already requested
     * by this instance, so the view is rebuilt from the adapter instead of loading again.
     */
    private LoadTopicsTask loadTask;
    private TopicListAdapter adapter;
    /**
     * Number of header views added to the list, either 0 or 1. List positions minus this value
     * give adapter indexes. For example, with one header, list position 3 is adapter item 2.
     */
    private int headerCount;
    private String userName;
    private String userId;
    /**
     * Index of the last page loaded with success, or -1 when nothing is loaded. The next request
     * asks for page + 1, and the value is increased only after a request succeeds.
     */
    private int page = -1;
    /**
     * Page size sent with each request. A page that returns fewer topics than this ends paging.
     */
    private int pageSize = 20;
    /**
     * Whether the floating button and the new-topic menu item apply. It is set from displayMode in
     * onCreateOptionsMenu.
     */
    private boolean newTopicAllowed = false;

    private int startOffset = 0;

    public ForumTopicFragment() {
        // Required empty public constructor
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. It gives -1 when the attribute has
     * no value. The TypedArray is recycled because it comes from a shared pool.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] {R.attr.actionBarSize};
        TypedArray a = this.getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reads every argument, builds the list header, footer and listeners, and then either
        // starts the first load or re-shows data kept by this instance. appContext must already be
        // set by onCreate, and getView must exist, so this relies on running after onCreate and
        // onViewCreated.
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = this.getArguments();
            moduleId = bundle.getLong("ARG_MODULE_ID");
            userName = bundle.getString("ARG_USER_NAME");
            userId = bundle.getString("ARG_USER_ID");
            searchQuery = bundle.getString("ARG_SEARCH_QUERY");
            // module and account come from the application's managers, keyed by moduleId. The
            // account is read later for sign-in state, new-post tracking and share URLs.
            module = appContext.dataManager.getModule(moduleId);
            account = appContext.forumManager.getAccount(moduleId);
            displayMode = (ForumListMode) bundle.getSerializable("ARG_DISPLAY_MODE");
            if (bundle.containsKey("ARG_FORUM_ID"))
                forumId = bundle.getString("ARG_FORUM_ID");

            View view = getView();
            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);

            // The header spacer keeps the first row from sitting under the overlaid action bar.
            // Its height is the action bar height plus 54dp inside MainActivity (50 + 4) and plus
            // 4dp inside ForumSearchActivity. Other hosts get no header, and headerCount stays 0.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity)
            {
                headerCount = 1;
                int toolbarheight = 0;
                if (getActivity() instanceof MainActivity)
                    toolbarheight = 50;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, toolbarheight + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Sends scroll gestures to onUpOrCancelMotionEvent for hiding and showing the button
            // and the toolbar.
            listView.setScrollViewCallbacks(this);

            floatingButton = view.findViewById(R.id.float_action_button);
            // Colours the button from the theme's hex string. The pressed state is the same colour
            // darkened by 0.2. A bad colour string is only logged, and the button keeps its
            // default colours.
            try
            {
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            }
            catch (Exception e)
            {
                ErrorLogger.log(e);
            }

            if (newTopicAllowed)
            {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            }
            else
            {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            // Signed-out users are sent to sign-in instead. Signed-in users get the new-topic
            // screen with request code 4, which onActivityResult checks so it can reload after a
            // post.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!getAccount().isSignedIn())
                    {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", getForumId());
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views start hidden, and the progress bar shown by LoadTopicsTask stands in
            // until the first result decides which one appears.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            registerForContextMenu(this.listView);

            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            // Maps the tapped list position to an adapter index by taking off the header count.
            // Forum rows open a nested forum screen, and topic rows open the topic.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ForumListItem post = (ForumListItem)parent.getItemAtPosition(position);
                    // The loading footer has no item behind it.
                    if (post == null)
                        return;
                    if (post.type == ForumListItemType.Forum)
                    {
                        openForumItem(position - getHeaderCount());
                    }
                    else
                    {
                        openTopic(position - getHeaderCount());
                    }
                }
            });

            // add scrollListener for paging
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // Starts the next page when the last list row, counting the footer, comes into
                // view. It does so only if paging is still allowed, no load is marked in flight,
                // and the previous task has finished. The check on FINISHED also blocks a second
                // request from fast repeated scroll events.
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (isCanLoadMore() && visibleItemCount > 0 && totalItemCount > 0)
                    {
                        if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMore())
                        {
                            if (getLoadTask() != null && getLoadTask().getStatus() == BackgroundTask.TaskStatus.FINISHED)
                            {
                                setLoadTask(new LoadTopicsTask());
                                getLoadTask().execute();
                            }
                        }
                    }
                }
            });

            // add footerView and do paging
            if (canLoadMore)
            {
                // The loading footer is added before any adapter is set, because ListView on older
                // platform versions accepts footers only before setAdapter. LoadTopicsTask removes
                // it once the last page arrives.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // load data async
            if (loadTask != null)
            {
                // This path runs when the fragment instance kept its fields, for example when its
                // view is rebuilt after returning from the back stack. The adapter is put back and
                // the list or the empty text is shown from its row count. If the task is still
                // running, its onPostExecute attaches the adapter to this new list.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (adapter != null)
                    {
                        if (adapter.getCount() > 0)
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        else
                        {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            }
            else
            {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is the new-topic screen. Result code 1 clears the list and reloads from
        // the first page so the new topic appears.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Resetting page to -1 makes the next request ask for page 0. That brings back the
                // sticky and announcement topics in Browse mode.
                page = -1;
                setCanLoadMore(true);
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // Fails fast with a descriptive ClassCastException when the host cannot receive
            // openTopic calls.
            callback = (ForumNavigationListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumNavigationListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to every fragment in the activity, so only the
        // fragment the user can see acts on them. The others return false and let the event pass
        // on.
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();

            try {
                // info.position counts the header spacer; the adapter index does not.
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // info.position includes the header spacer, so the header count is taken off
                    // to reach the adapter index.
                    toggleSubscribe(info.position - getHeaderCount());
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - getHeaderCount());
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
                return super.onContextItemSelected(item);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add the refresh, new-topic and search items to the activity's options
        // menu.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // appContext gives access to the data, forum, theme and layout managers used throughout.
        // It must be set here, before onActivityCreated and the menu callbacks read it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu header shows the long-pressed row's title, found by taking the header count
            // off the list position. A row without a title gets no header.
            String title = adapter.getItem(info.position - getHeaderCount()).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs an account, so the toggle is hidden for signed-out users.
            if (!getAccount().isSignedIn())
                subMenuItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.layoutSettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search is hidden when the user is signed out and guests may not search. Otherwise it
            // is shown and wired up only inside MainActivity. In other hosts it is hidden again,
            // and the later call decides the final visibility.
            if (!getAccount().isSignedIn() && !getAccount().isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                }
                else
                {
                    searchMenuItem.setVisible(false);
                }
            }

            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);

            // Only Browse mode belongs to a single forum, so only there can a new topic be posted.
            // The button follows the same flag without animation.
            newTopicItem.setVisible(displayMode == ForumListMode.Browse);
            newTopicAllowed = (displayMode == ForumListMode.Browse);

            if (newTopicAllowed)
                floatingButton.show(false);
            else
                floatingButton.hide(false);

            // A white foreground means the action bar needs light icons. Any other value gets grey
            // icons.
            if (ColorParser.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE)
            {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshItem, R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, newTopicItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, R.color.white);
            }
            else
            {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, newTopicItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }

            // The options menu also contains the subscribe toggle. It is always hidden here
            // because subscribing is offered per row through the context menu.
            MenuItem subMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            subMenuItem.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Ignored while a load is running, so two tasks never append to the same adapter.
                // In Subscribed mode the cached subscription list is cleared first so the reload
                // asks the server again.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                {
                    if (displayMode == ForumListMode.Subscribed)
                        appContext.forumManager.clearSubscriptionCache(moduleId);

                    // Rows are cleared and both views hidden, so only the progress bar shows until
                    // the reload's onPostExecute picks the list or the empty text.
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }

                    page = -1;
                    setCanLoadMore(true);
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_thread:
                // Same sign-in check as the floating button. Both paths must stay in step, because
                // the new-topic result is matched by request code 4.
                if (!getAccount().isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Re-enables refresh each time the menu is prepared, so it is always usable whatever state
        // an earlier screen left it in.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to the application's screen tracker each time it becomes active.
        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // The activity may carry a search bar text view. Tapping it expands this fragment's search
        // action view. It is visible only when the layout search bar mode is 2.
        TextView textView = getActivity().findViewById(R.id.app_bar_search);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.layoutSettings.getSearchBarMode() == 2) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Makes sure this fragment's menu items are shown when it resumes.
        setMenuVisibility(true);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);

        // Pull-to-refresh calls onRefresh. The four colours are the spinner's colour cycle.
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        int start_margin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end_margin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is moved down by the action bar height plus 50dp and the start and end
        // margins, so it appears below the overlaid toolbar and not under it.
        int toolbarHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50);
        swipeRefresh.setProgressViewOffset(false, toolbarHeight + start_margin, toolbarHeight + end_margin);

        // Lets the pull gesture start from either the list or the empty text, so an empty screen
        // can still be refreshed.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    /**
     * Configures the menu's SearchView for locale-direction text and the search hint, links it to
     * the host activity's searchable configuration when the search service exists, and routes
     * submit, change and close events to this fragment.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Assumes current activity is the searchable activity
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Takes a list position, header included, and returns the on-screen row view, or null when
     * that position is scrolled out of sight. For example, with first visible position 5, position
     * 7 is child 2.
     */
    private View getChildViewAt(int index) {
        try {
            if (index < (listView.getFirstVisiblePosition()) || index > (listView
                    .getLastVisiblePosition())) {
                return null;
            }
            return listView.getChildAt(index - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return null;
    }

    /**
     * Sets the progress bar to GONE when its fade-out ends. A finished view animation leaves the
     * view at its old visibility, so without this the bar would show again.
     */
    private final class HideProgressListener implements Animation.AnimationListener {
        ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation)
        {
        }

        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Checks getView for null because a load task can finish after the fragment's view is gone.
     */
    private void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void showProgressBar() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the forum behind a forum row. The value "-1" is passed as expandChildren.
     */
    private void openForumItem(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            openForumFragment(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Looks up the forum. A missing forum does nothing. The forum is treated as having children
     * when it is marked subOnly or when any forum of the account names it as parent. Such forums
     * open a ForumBrowseFragment, and others open a new ForumTopicFragment in Browse mode. Both
     * are placed into the parent fragment's child fragment manager and added to its back stack, so
     * this fragment must be nested in a parent fragment.
     */
    public void openForumFragment(Long moduleId, String forumId, String expandChildren)
    {
        try {
            boolean isSubForum = false;
            ForumAccount account = appContext.forumManager.getAccount(moduleId);
            ForumData data = appContext.forumManager.getForum(moduleId, forumId);
            if (data == null)
                return;

            if (!data.subOnly)
            {
                for (ForumData forum : account.forums)
                {
                    if (forum.parentId.equals(forumId))
                    {
                        isSubForum = true;
                        break;
                    }
                }
            }
            // The two targets use different argument keys, ForumId and ModuleId against the ARG_
            // keys, matching what each fragment reads.
            if ((data.subOnly || isSubForum) && expandChildren != forumId) {
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws
                // if the activity has already saved its state.
                ft.commitAllowingStateLoss();
            }
            else {
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumListMode.Browse);
                fragment.setArguments(args);

                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Acts only on topic rows. The item is stored in the forum session before the host activity is
     * asked to open the topic by module, forum and topic id.
     */
    private void openTopic(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            if (item != null && item.type == ForumListItemType.Topic) {

                appContext.forumSession.currentItem = item;
                callback.openTopic(moduleId, item.forumId, item.topicId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the topic's web URL from the account and topic fields. It offers the title as subject
     * and the title plus URL as text through the system share chooser. Forum rows and missing
     * items are ignored.
     */
    private void shareTopic(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItemType.Topic)
                return;

            String topicUrl = ApiCall.getTopicUrl(account, item.topicId, item.title, item.forumId, item.announcement);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Flips the visible row's subscribe icon at once, based on the current flag, before the server
     * call. ToggleSubscribeTask then flips the flag itself. index is an adapter index, so the
     * header count is added back to find the row on screen.
     */
    private void toggleSubscribe(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            if (item.subscribed) {
                ((ImageView) getChildViewAt(index + getHeaderCount()).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            } else {
                ((ImageView) getChildViewAt(index + getHeaderCount()).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }
            ToggleSubscribeTask task = new ToggleSubscribeTask(index);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    public String getForumId() {
        return forumId;
    }

    public ForumAccount getAccount() {
        return account;
    }

    /**
     * Adapter holding forum and topic rows in one list. Forum rows use a theme-specific browse
     * layout. Topic rows use the card layout chosen when the adapter was built, which
     * LoadTopicsTask picks from the theme.
     */
    class TopicListAdapter extends ArrayAdapter<ForumListItem> {
        private int itemLayout;
        private LayoutInflater inflater;
        private ApplicationContext appContext;

        /**
         * The application context is kept, not the given context, and is used for theme, resources
         * and the inflater.
         */
        public TopicListAdapter(Context context, int textViewResourceId, List<ForumListItem> posts, int layout)
        {
            super(context, textViewResourceId, posts);
            appContext = (ApplicationContext)context.getApplicationContext();
            itemLayout = layout;
            inflater = (LayoutInflater)(appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        /**
         * ListView keeps a separate recycle pool for each view type. Every value from
         * getItemViewType must be below this count, so the item type ordinals in use must be 0 or
         * 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Uses the item type's ordinal, so a recycled view is always of the same kind as the row
         * it is reused for.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Forum rows are compared by ordinal, matching getItemViewType, so convertView here is
            // always a forum row with a ViewHolder tag.
            if(getItemViewType(position) == ForumListItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    if (view == null)
                    {
                        if (appContext.themeManager.isDarkTheme())
                            view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        holder = new ViewHolder();
                        holder.forumIconView = view.findViewById(R.id.icon);
                        holder.forumTitleView = view.findViewById(R.id.title);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    holder.forumTitleView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme())
                    {
                        // When the account tracks new posts and the user is signed in, forums
                        // without new posts use the dimmer footer colour for title and icon. In
                        // any other case they use the normal title colour.
                        if (getAccount().tracksNewPosts() && getAccount().isSignedIn() && !item.hasNewPost)
                        {
                            holder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        }
                        else
                        {
                            holder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    }
                    else
                    {
                        if (getAccount().tracksNewPosts() && getAccount().isSignedIn() && !item.hasNewPost)
                        {
                            holder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        }
                        else
                        {
                            holder.forumTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    // New topic rows look up every child view once and keep them in a ViewHolder
                    // tag. Recycled rows read the tag back, which avoids repeated findViewById
                    // calls while scrolling.
                    if (view == null)
                    {
                        view = inflater.inflate(itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.topicTitleView = view.findViewById(R.id.topictitle);
                        holder.replyCountView = view.findViewById(R.id.reply_num);
                        holder.replyIcon = view.findViewById(R.id.reply_icon);
                        holder.breaker1 = view.findViewById(R.id.breaker);

                        holder.likeCountView = view.findViewById(R.id.like_num);
                        holder.likeIcon = view.findViewById(R.id.like_icon);
                        holder.breaker3 = view.findViewById(R.id.breaker3);

                        holder.viewCountView = view.findViewById(R.id.view_num);
                        holder.viewIcon = view.findViewById(R.id.view_icon);
                        holder.breaker2 = view.findViewById(R.id.breaker2);
                        holder.subscribeIcon = view.findViewById(R.id.subscribe_icon);
                        holder.authorView = view.findViewById(R.id.topicauthor);
                        holder.contentView = view.findViewById(R.id.shortcontent);
                        holder.timeView = view.findViewById(R.id.topictime);
                        holder.avatarView = view.findViewById(R.id.usericon);

                        holder.stickyIcon = view.findViewById(R.id.topic_sticky);
                        holder.annIcon = view.findViewById(R.id.topic_ann);
                        holder.closeIcon = view.findViewById(R.id.close);

                        holder.forumNameLayout = view.findViewById(R.id.forumtitle_lay);
                        holder.forumNameView = view.findViewById(R.id.forumtitle);
                        view.setTag(holder);
                    } else {
                        holder = (ViewHolder) view.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme())
                    {
                        // Same dimming rule as forum rows. A topic without new posts is dimmed
                        // only when the account tracks new posts and the user is signed in.
                        if (getAccount().tracksNewPosts() && getAccount().isSignedIn() && !item.hasNewPost)
                            holder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        else
                            holder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                    else
                    {
                        if (getAccount().tracksNewPosts() && getAccount().isSignedIn() && !item.hasNewPost)
                            holder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        else
                            holder.topicTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }

                    // Strike-through is both set and cleared, because a recycled view may still
                    // carry the flag from a deleted topic shown earlier.
                    if (item.deleted) {
                        holder.topicTitleView.setPaintFlags(holder.topicTitleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitleView.setPaintFlags(holder.topicTitleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitleView.setText(item.title);

                    if (appContext.themeManager.isDarkTheme())
                    {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else
                    {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // The author falls back from authorName to authorDisplayName to
                    // authorLoginName. When all are null the text is cleared, so a recycled row
                    // does not keep an older author.
                    String author = item.authorName;
                    if (author == null)
                        author = item.authorDisplayName;
                    if (author == null)
                        author = item.authorLoginName;
                    if (author == null) {
                        holder.authorView.setText("");
                    }
                    else {
                        holder.authorView.setText(author);
                    }

                    // Each count and its icon are hidden when the value is 0 or less, so rows show
                    // only the metadata that has a value. The like count also hides its own
                    // breaker3 separator.
                    int viewCount = item.viewCount;
                    if (viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    int replyCount = item.replyCount;
                    if (replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    int likeCount = item.likeCount;
                    if (likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Shows the last reply time, or the post time when there is no reply. Times
                    // from today are shown as a clock time and older ones as a date, both in the
                    // device's default time zone.
                    Date lastReplyTime = item.lastReplyTime;
                    if (lastReplyTime == null)
                        lastReplyTime = item.postTime;
                    if (lastReplyTime != null) {
                        holder.timeView.setVisibility(View.VISIBLE);

                        if (DateFormatter.isSameDay(lastReplyTime, new Date())) {
                            holder.timeView.setText(DateFormatter.formatTime(appContext, lastReplyTime, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateFormatter.formatDate(appContext, lastReplyTime, TimeZone.getDefault()));
                        }
                    } else {
                        // The time view stays visible even with no date, with empty text. The
                        // breaker logic below therefore always counts it.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.contentView.setText(item.shortContent);
                        holder.contentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.contentView.setVisibility(View.GONE);
                    }

                    // A non-empty icon URL is loaded into the drawee view. Otherwise a
                    // theme-specific default avatar is shown.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        holder.avatarView.setImageURI(Uri.parse(item.iconUrl));
                    }
                    else {
                        if (appContext.themeManager.isDarkTheme())
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }

                    if (item.closed)
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.closeIcon.setVisibility(View.GONE);

                    if (item.sticky)
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    else
                        holder.stickyIcon.setVisibility(View.GONE);
                    if (item.announcement)
                        holder.annIcon.setVisibility(View.VISIBLE);
                    else
                        holder.annIcon.setVisibility(View.GONE);

                    // Both separators start hidden, and then they are set from how many of reply
                    // count, view count and time are visible. Since time is always visible, the
                    // count is 1 to 3. Example: replies 3 and views 0 give a count of 2 without
                    // the reply-and-view-only case, so breaker1 is hidden and breaker2 shown. With
                    // all three visible, both show.
                    holder.breaker1.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);
                    int metaDataCount = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE)
                        metaDataCount = 1;
                    if (holder.viewCountView.getVisibility() == View.VISIBLE)
                        metaDataCount ++;
                    if (holder.timeView.getVisibility() == View.VISIBLE)
                        metaDataCount ++;
                    if (metaDataCount == 3)
                    {
                        holder.breaker1.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    }
                    else if (metaDataCount == 2)
                    {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE)
                        {
                            holder.breaker1.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.breaker1.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon follows the item flag. The notifyDataSetChanged call after a failed
                    // toggle therefore redraws it to match the reverted flag.
                    if (item.subscribed)
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    else
                        holder.subscribeIcon.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
            return view;
        }
    }

    /**
     * Holds one row's child views. Forum rows fill only the two forum fields, and topic rows fill
     * the rest.
     */
    private static class ViewHolder {
        ImageView forumIconView;
        TextView forumTitleView;

        TextView topicTitleView;
        TextView authorView;
        TextView replyCountView;
        TextView likeCountView;
        TextView viewCountView;
        ImageView replyIcon;
        ImageView breaker1;
        TextView timeView;
        TextView contentView;
        ImageView likeIcon;
        ImageView breaker3;
        ImageView viewIcon;
        ImageView breaker2;
        ImageView subscribeIcon;
        SimpleDraweeView avatarView;
        ImageView stickyIcon;
        ImageView annIcon;
        ImageView closeIcon;
        RelativeLayout forumNameLayout;
        TextView forumNameView;
    }

    /**
     * Loads the next page for the current display mode. The lists are filled in doInBackground and
     * turned into adapter rows in onPostExecute. Each instance runs once, so every reload or page
     * creates a new task.
     */
    private class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        private List<TopicData> topics;
        private List<TopicData> stickyTopics;
        private List<TopicData> announcements;
        private List<ForumData> forums;
        private boolean success = true;
        private String errorMessage;

        @Override
        public void onPreExecute() {
            // Set before the request so onScroll cannot start another page while this one is in
            // flight. It is cleared when the request is over, whatever its result.
            setLoadingMore(true);

            // The full-screen progress bar is shown only when there are no rows yet. Later pages
            // rely on the list footer.
            if (adapter == null || adapter.getCount() == 0){
                showLoading();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // The page number is derived but not stored here. page is increased only in
                // onPostExecute after success, so a failed page is asked for again next time.
                int newPage = getPage() + 1;

                // Config data and account data are loaded the first time they are missing. API
                // keys are set before account data is loaded if the manager has none yet.
                if (getAccount().configData == null)
                {
                    appContext.forumManager.loadConfigData(moduleId);
                }

                if (getAccount().accountData == null)
                {
                    if (!appContext.forumManager.hasApiKeys())
                    {
                        String appKey = appContext.keyProvider.getAppKey(getAccount());
                        String secretKey = appContext.keyProvider.getSecretKey(getAccount());
                        appContext.forumManager.setApiKeys(appKey, secretKey);
                    }

                    appContext.forumManager.loadAccountData(moduleId);
                }

                if (getDisplayMode() == ForumListMode.Browse) {
                    // In Browse mode the first page also fetches sticky ("TOP") and announcement
                    // ("ANN") topics, which onPostExecute puts in front of the normal topics.
                    if (newPage == 0){
                        stickyTopics = appContext.forumManager.getTopics(moduleId, getForumId(), newPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, getForumId(), newPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, getForumId(), newPage, pageSize, "");
                }
                else if (getDisplayMode() == ForumListMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, newPage, pageSize);
                    // In Subscribed mode the first page also refreshes and reads the subscribed
                    // forums, which are shown as forum rows above the topics.
                    if (newPage == 0)
                    {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                }
                else if (getDisplayMode() == ForumListMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, newPage, pageSize, getUserName(), getUserId());
                }
                else if (getDisplayMode() == ForumListMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, newPage, pageSize);
                }
                else if (getDisplayMode() == ForumListMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, newPage, pageSize);
                }
                else if (getDisplayMode() == ForumListMode.StartedBy) {
                    // This mode returns one response with no paging, so canLoadMore is turned off.
                    // An unsuccessful response records failure and its message for onPostExecute
                    // to show.
                    ApiCall.ApiResponse<List<TopicData>> result = appContext.forumManager.getTopicsStartedBy(moduleId, getUserName(), getUserId());
                    if (result != null) {
                        topics = result.data;
                        if (!result.success)
                            success = result.success;
                        errorMessage = result.message;
                    }
                    setCanLoadMore(false);
                }
                else if (getDisplayMode() == ForumListMode.RepliedBy) {
                    ApiCall.ApiResponse<List<TopicData>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, getUserName(), getUserId());
                    if (result != null) {
                        topics = result.data;
                        if (!result.success)
                            success = result.success;
                        errorMessage = result.message;
                    }
                    setCanLoadMore(false);
                }
                else if (getDisplayMode() == ForumListMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, newPage, pageSize, getSearchQuery());
                }
            }
            catch (Exception ex) {
                // Any exception makes the result false, and onPostExecute then shows the standard
                // error message.
                ErrorLogger.log(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try
            {
                // Cleared first, before any early return, so a failed or discarded load never
                // leaves paging blocked.
                setLoadingMore(false);

                // The fragment may have been removed while the request ran. Its views must not be
                // touched then.
                if (!isAdded())
                {
                    return ;
                }

                // A failed StartedBy or RepliedBy response shows the server message if there is
                // one. Rows already shown stay visible, and the empty text appears only when there
                // are none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0){
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideLoading();
                    return;
                }

                if (result != null && result) {

                    // No topics and no forums means the request gave nothing, so the empty text is
                    // shown and page is left unchanged.
                    if (topics == null && forums == null) {

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideLoading();
                        return;
                    }
                    page ++;

                    // Each sticky and then each announcement is inserted at index 0, so the final
                    // order is reversed. Example: stickies [A, B], announcements [X, Y] and topics
                    // [T] become [Y, X, B, A, T]. Deleted ones are skipped, and each inserted one
                    // is flagged so its icon shows.
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicData item : stickyTopics) {
                                if (!item.deleted) {
                                    item.sticky = true;
                                    topics.add(0, item);
                                }
                            }
                        }

                        if (announcements != null && announcements.size() > 0) {
                            for (TopicData item : announcements) {
                                if (!item.deleted) {
                                    item.announcement = true;
                                    topics.add(0, item);
                                }
                            }

                        }
                    }

                    List<ForumListItem> items = new ArrayList<ForumListItem>();

                    // Forum rows come before topic rows in the same page.
                    if (forums != null && forums.size() > 0) {
                        for (ForumData data : forums)
                        {
                            ForumListItem forumItem = new ForumListItem();
                            forumItem.type = ForumListItemType.Forum;
                            forumItem.forumId = data.forumId;
                            forumItem.forumName = data.name;
                            forumItem.forumDescription = data.description;
                            forumItem.hasNewPost = data.hasNewPost;
                            forumItem.forumLogoUrl = data.logoUrl;

                            items.add(forumItem);
                        }
                    }

                    // Copies each topic's display fields and permission flags into a Topic-type
                    // row.
                    for (TopicData data : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItemType.Topic;
                        item.forumId = data.forumId;
                        item.topicId = data.topicId;
                        item.title = data.title;
                        item.sticky = data.sticky;
                        item.announcement = data.announcement;
                        item.closed = data.closed;
                        item.deleted = data.deleted;
                        item.replyCount = data.replyCount;
                        item.hasNewPost = data.hasNewPost;
                        item.viewCount = data.viewCount;
                        item.authorName = data.authorName;
                        item.authorDisplayName = data.authorDisplayName;
                        item.authorLoginName = data.authorLoginName;
                        item.likeCount = data.likeCount;
                        item.lastReplyTime = data.lastReplyTime;
                        item.postTime = data.postTime;
                        item.shortContent = data.shortContent;
                        item.iconUrl = data.iconUrl;
                        item.subscribed = data.subscribed;
                        item.canReply = data.canReply;
                        item.canDelete = data.canDelete;
                        item.canClose = data.canClose;
                        item.canStick = data.canStick;
                        item.canMove = data.canMove;
                        item.canApprove = data.canApprove;
                        item.canRename = data.canRename;
                        item.canBan = data.canBan;

                        items.add(item);
                    }

                    // The first successful load creates the adapter with the theme's topic card
                    // layout. Later loads append to it, and it is reattached if the list lost its
                    // adapter when the view was rebuilt.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme())
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        else
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page means the server has no more. Sticky and announcement topics
                    // count toward the size on page 0. For example, 18 topics plus 3 stickies give
                    // 21, which is at least 20, so paging continues.
                    if (topics.size() < pageSize) {
                        setCanLoadMore(false);
                    }

                    // canLoadMore=false时将footer去掉
                    if (!isCanLoadMore()) {
                        listView.removeFooterView(footerView);
                    }
                    if (adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // After the first page the list moves to the first row under the header
                    // spacer.
                    if (getPage() == 0)
                    {
                        listView.setSelectionAfterHeaderView();
                    }
                    setLoadingMore(false);
                    hideLoading();
                } else {
                    // Reached when doInBackground threw. Any rows are hidden behind the empty text
                    // along with the generic error toast.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    hideLoading();
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    public ForumListMode getDisplayMode() {
        return displayMode;
    }

    // fade out progressBar view
    private void hideLoading() {
        fadeOutProgressBar();
    }

    private void showLoading() {
        showProgressBar();
    }

    /**
     * Read by the scroll listener before it starts a page, and by onPostExecute to decide whether
     * to remove the footer.
     */
    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean loading) {
        loadingMore = loading;
    }

    public int getPage() {
        return page;
    }

    public LoadTopicsTask getLoadTask() {
        return loadTask;
    }

    public void setLoadTask(LoadTopicsTask task) {
        loadTask = task;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * Subscribes or unsubscribes one topic row on the server. The row's flag is flipped before the
     * call and flipped back if the call fails.
     */
    private class ToggleSubscribeTask extends BackgroundTask<Void, Void, ApiCall.ActionResult> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Shows the full-screen progress bar, which onPostExecute fades out whatever the
            // outcome.
            showLoading();

            try
            {
                // The item is resolved on the UI thread before the background work. Missing items
                // and forum rows cancel the task, because only topics can be subscribed.
                item = adapter.getItem(position);
                if (item == null)
                {
                    cancel(false);
                    return;
                }

                if (item.type != ForumListItemType.Topic)
                {
                    cancel(false);
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Adapter index of the row, without the header.
         */
        private int position;
        private ForumListItem item;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public ApiCall.ActionResult doInBackground(Void... params) {

            try {
                // The local flag is flipped before the request so the row already matches the
                // expected server state. onPostExecute reverts it on failure.
                if (item.subscribed)
                {
                    item.subscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                }
                else
                {
                    item.subscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ApiCall.ActionResult result) {
            hideLoading();

            // A null result covers both an exception and a manager returning nothing. The server
            // message is shown when there is one, and the standard error message when there is
            // not.
            if (result == null || !result.success) {
                // The flag flipped in doInBackground goes back to what the server still has.
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // search submitted: open the forum search screen
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Opens the forum search screen with the module and the query, then collapses the action
        // view so the search field closes on return. Returning true marks the submit as handled by
        // this listener.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default behaviour.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and iconify itself as usual on close.
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after one second whatever the load state. Loading progress
        // is then shown by the fragment's own progress bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefresh().setRefreshing(false);
            }
        }, 1000);
        // Same reset as the refresh menu item. It is skipped while a load is running, clears the
        // subscription cache in Subscribed mode, empties the rows, and restarts from page 0 with
        // paging enabled.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
        {
            if (getDisplayMode() == ForumListMode.Subscribed)
                appContext.forumManager.clearSubscriptionCache(moduleId);

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            setCanLoadMore(true);
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    public MultiSwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { }

    @Override
    public void onDownMotionEvent() { }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the floating button and scrolling down shows it again. This applies
        // only when new topics are allowed, and the button's current state is checked first so the
        // animation does not repeat.
        if (scrollState == ScrollState.UP) {
            if (newTopicAllowed && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (newTopicAllowed && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        // Inside MainActivity the toolbar is also hidden on up and shown on down. The toolbar
        // observer is notified only when the state actually changes.
        if (mainActivity != null)
        {
            if (scrollState == ScrollState.UP)
            {
                if (mainActivity.isToolbarShown())
                {
                    mainActivity.hideToolbar(null);
                    appContext.toolbarObserver.onToolbarHidden();
                }
            }
            else if (scrollState == ScrollState.DOWN)
            {
                if (!mainActivity.isToolbarShown())
                {
                    mainActivity.showToolbar(null);
                    appContext.toolbarObserver.onToolbarShown();
                }
            }
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach checks. It receives the ids of a
     * tapped topic so the host can open it.
     */
    public interface ForumNavigationListener {
        public void openTopic(Long moduleId, String forumId, String topicId);
    }
}
