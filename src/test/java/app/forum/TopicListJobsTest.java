/*
 * Exercises the topic list inside MainActivity as a user would: listing modes from the menu, the
 * row context menu, refresh by menu and by pull, posting a new topic, search from the toolbar, and
 * hiding bars on scroll. Most tests open the General forum with openGeneral, act on views, then
 * await until the list or a started screen shows the expected state. Child screens are built from
 * the intent MainActivity started, and their result is handed back by hand. Subscription changes
 * are also checked on the server through the forum manager.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.france.press.fr.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;


/** The topic list's jobs, through MainActivity and the screens it opens. */
public class TopicListJobsTest extends AppTestBase {
    /**
     * Launches as the current user and browses Community then General, waiting until one of its
     * regular topics is listed.
     */
    private MainActivity openGeneral() throws Exception {
        MainActivity activity = launch();
        browse(activity, "Community", "General", "Welcome to the forum");
        return activity;
    }

    /**
     * Menu ids 10 to 15 each pick a listing mode for alice, and each list matches a manager call
     * in ForumManagerTest. The first is her subscribed forums followed by her subscribed topics,
     * the second her participated topics, the third her unread ones, and the last her replied
     * topics.
     */
    @Test
    public void eachModeListsWhatTheDataSaysForTheSignedInUser() throws Exception {
        signIn("alice", "alice-pass");
        MainActivity activity = launch();
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Community", "Introductions", "Favourite books of the year", "How do I change my avatar"),
                Arrays.asList("Favourite books of the year", "Welcome to the forum", "How do I change my avatar", "Hi from Carol", "Spam", "Forum rules"),
                Arrays.asList("Favourite books of the year", "How do I change my avatar", "Hi from Carol", "Old event thread", "Server move this weekend"),
                Arrays.asList("Favourite books of the year", "Welcome to the forum", "How do I change my avatar", "Hi from Carol", "Old event thread", "Server move this weekend", "Forum rules"),
                Arrays.asList("Welcome to the forum", "Spam", "Forum rules"),
                Arrays.asList("Favourite books of the year", "How do I change my avatar", "Hi from Carol"));
        for (int i = 0; i < expected.size(); i++) {
            // Entry i of expected belongs to menu id 10 + i, and rows is copied to a local so the
            // lambda can use it.
            shadowOf(activity).clickMenuItem(10 + i);
            List<String> rows = expected.get(i);
            await(() -> rowTitles(activity).equals(rows));
        }
    }

    @Test
    public void contextMenuActsOnThePressedRow() throws Exception {
        MainActivity guest = openGeneral();
        ListView list = find(guest.getWindow().getDecorView(), ListView.class);
        // A guest's context menu shows the topic title as its header and only Share.
        list.showContextMenuForChild(row(guest, "Welcome to the forum"));
        Dialog menu = ShadowDialog.getLatestDialog();
        await(() -> true);
        assertEquals(Arrays.asList("Welcome to the forum", "Share"), texts(menu.getWindow().getDecorView()));
        menu.dismiss();

        signIn("alice", "alice-pass");
        MainActivity activity = openGeneral();
        ListView rows = find(activity.getWindow().getDecorView(), ListView.class);
        View welcome = row(activity, "Welcome to the forum");
        // Before subscribing, the row's subscribe icon is hidden.
        assertEquals(View.GONE, welcome.findViewById(R.id.subscribe_icon).getVisibility());
        rows.showContextMenuForChild(welcome);
        menu = ShadowDialog.getLatestDialog();
        await(() -> true);
        assertEquals(Arrays.asList("Welcome to the forum", "Subscribe / unsubscribe", "Share"), texts(menu.getWindow().getDecorView()));
        ListView items = find(menu.getWindow().getDecorView(), ListView.class);
        // Item 0 is Subscribe / unsubscribe. The icon shows at once, and the server is then polled
        // until the topic appears among alice's subscriptions.
        items.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.subscribe_icon).getVisibility());
        await(() -> topicsSubscribed().contains("Welcome to the forum"));

        rows.showContextMenuForChild(row(activity, "Favourite books of the year"));
        menu = ShadowDialog.getLatestDialog();
        // With alice signed in, item 1 is Share. It starts a chooser wrapping a send intent whose
        // text is the title, a blank line and the topic URL with its forum and topic ids.
        find(menu.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Favourite books of the year\n\n" + url + "viewtopic?f=11&t=101", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Reads the subscribed titles from the manager with account key 1, like ForumManagerTest's M,
     * and turns any exception into an AssertionError, so the method declares none.
     */
    private List<String> topicsSubscribed() {
        try {
            List<String> titles = new java.util.ArrayList<>();
            for (model.TopicData topic : app.forumManager.getSubscribedTopics(1, 0, 20))
                titles.add(topic.title);
            return titles;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    public void refreshByMenuAndByPullShowsNewData() throws Exception {
        MainActivity activity = openGeneral();
        // Bob posts without the screen knowing, so the new title appears only after a refresh, as
        // the third row.
        postAsBob("Posted meanwhile");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> rowTitles(activity).indexOf("Posted meanwhile") == 2);
        postAsBob("Posted later");
        // Calls the swipe-refresh handler directly in place of a pull gesture.
        topicList(activity).onRefresh();
        await(() -> rowTitles(activity).indexOf("Posted later") == 2);
        // The earlier new topic is still listed once after the second refresh.
        assertEquals(1, rowTitles(activity).stream().filter("Posted meanwhile"::equals).count());
    }

    @Test
    public void newTopicAsksToSignInThenPostsAndShowsIt() throws Exception {
        MainActivity activity = openGeneral();
        FloatingActionButton button = find(activity.getWindow().getDecorView(), FloatingActionButton.class);
        // For a guest, the button opens the sign-in screen.
        button.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A wrong password keeps the sign-in screen open and toasts the error.
        ForumSignInActivity refused = signIn("alice", "wrong");
        assertFalse(refused.isFinishing());
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        signIn("alice", "alice-pass");
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Once signed in, the button starts the new-topic screen for the forum on show, id 11.
        assertEquals("11", intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity screen = Robolectric.buildActivity(ForumNewTopicActivity.class, intent).setup().get();
        // Submitting with an empty subject leaves the screen open; the test waits for submit to be
        // enabled before checking.
        screen.findViewById(R.id.submit).performClick();
        await(() -> screen.findViewById(R.id.submit).isEnabled());
        assertFalse(screen.isFinishing());
        ((android.widget.EditText) screen.findViewById(R.id.subject)).setText("My first topic");
        screen.findViewById(R.id.submit).performClick();
        await(screen::isFinishing);
        // The finished screen's result is handed to MainActivity, which reloads and shows the new
        // topic as the third row.
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        await(() -> rowTitles(activity).indexOf("My first topic") == 2);
    }

    @Test
    public void searchOpensTheSearchScreenWithTheMatches() throws Exception {
        MainActivity activity = openGeneral();
        // By default the app bar search field is hidden, and the query goes through the toolbar's
        // search action view.
        assertFalse(activity.findViewById(R.id.app_bar_search).isShown());
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("avatar", true);
        // Submitting the query starts ForumSearchActivity, which lists only the matching topics.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        await(() -> texts(screen.getWindow().getDecorView()).contains("How do I change my avatar"));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Welcome to the forum"));
    }

    @Test
    public void searchBarMode2ShowsTheAppBarFieldThatOpensTheSearch() throws Exception {
        // commit writes the preference before the activity launches and reads it. Mode 2 shows the
        // search field in the app bar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("search_bar_mode", 2).commit();
        MainActivity activity = openGeneral();
        View field = activity.findViewById(R.id.app_bar_search);
        assertTrue(field.isShown());
        // Clicking the field expands the toolbar's search item, and its query then opens the
        // search screen as in the default mode.
        field.performClick();
        MenuItem item = find(activity.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.menu_search);
        assertTrue(item.isActionViewExpanded());
        ((SearchView) item.getActionView()).setQuery("avatar", true);
        assertEquals(ForumSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrollingUpHidesTheButtonAndToolbarAndDownShowsThem() throws Exception {
        MainActivity activity = openGeneral();
        FloatingActionButton button = find(activity.getWindow().getDecorView(), FloatingActionButton.class);
        // Feeding the list the UP scroll state hides the floating button and the toolbar, and the
        // app's toolbar observer records it; DOWN brings both back.
        topicList(activity).onUpOrCancelMotionEvent(ScrollState.UP);
        await(() -> true);
        assertTrue(button.isHidden());
        assertFalse(activity.isToolbarShown());
        assertFalse(app.toolbarObserver.toolbarShown);
        topicList(activity).onUpOrCancelMotionEvent(ScrollState.DOWN);
        await(() -> true);
        assertFalse(button.isHidden());
        assertTrue(activity.isToolbarShown());
        assertTrue(app.toolbarObserver.toolbarShown);
    }
}
