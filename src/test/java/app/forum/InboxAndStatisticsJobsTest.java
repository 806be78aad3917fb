/*
 * Drives MainActivity through its options menu under Robolectric to exercise the conversations and
 * statistics screens and their error paths. Each test seeds extra server records through
 * startServer and signs in when needed. It then clicks a menu id and polls with await until rows,
 * toasts or views match before asserting. Started screens are checked through the shadow's started
 * intents, and a child screen's result is handed back by hand with receiveResult.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.france.press.fr.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import entity.StatisticItem;
import it.gmariotti.cardslib.library.view.CardViewNative;
import util.DateFormatter;

/** Conversations, statistics and errors, through MainActivity's menu. */
public class InboxAndStatisticsJobsTest extends AppTestBase {
    @Test
    public void conversationsListOpenRefreshAndStartANewOne() throws Exception {
        // Gives alice an avatar URL, so the conversation rows can differ in whether an image is
        // loaded.
        startServer("user|1|alice|alice-pass|http://localhost:1/alice.png");
        MainActivity activity = launch();
        // Menu item 2 opens the conversations list; for a guest it only toasts the sign-in
        // message.
        shadowOf(activity).clickMenuItem(2);
        await(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        // Creating a conversation as a guest starts the sign-in screen instead.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn("alice", "alice-pass");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> rowTitles(activity).equals(Arrays.asList("About the meetup", "Book swap")));
        // Row texts in order: the title, an empty field, a user name and the date.
        assertEquals(Arrays.asList("About the meetup", "", "bob", "12/11/26"), texts(row(activity, "About the meetup")));
        // Only one of the two rows gets an image controller on its user icon; the other icon is
        // left without one.
        assertNull(((SimpleDraweeView) row(activity, "About the meetup").findViewById(R.id.usericon)).getController());
        assertNotNull(((SimpleDraweeView) row(activity, "Book swap").findViewById(R.id.usericon)).getController());

        tap(activity, "About the meetup");
        // Tapping a row opens the conversation by its URL and stores it as the session's current
        // conversation.
        assertEquals(url + "conversation?c=500", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("500", app.forumSession.currentConversation.id);

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.recipient)).setText("bob");
        ((EditText) screen.findViewById(R.id.subject)).setText("Lunch");
        screen.findViewById(R.id.submit).performClick();
        await(screen::isFinishing);
        // The finished screen's result is passed to the list by hand, and the list then reloads
        // with the new conversation first.
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        await(() -> rowTitles(activity).equals(Arrays.asList("Lunch", "About the meetup", "Book swap")));
        // A conversation from today shows formatTime output in its date column, unlike the older
        // row's date.
        assertEquals(DateFormatter.formatTime(app, new Date(), TimeZone.getDefault()), texts(row(activity, "Lunch")).get(3));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void conversationPagesLoadAgainAfterARefreshAndTheFooterOpensNothing() throws Exception {
        // Twenty conversations join the two seeded ones, so the full list holds 22 while one page
        // holds 20.
        List<String> records = new ArrayList<>();
        for (int i = 10; i < 30; i++)
            records.add("conversation|" + (600 + i) + "|2|1|2026-11-" + i + "T10:00:00Z|Chat " + i);
        startServer(records.toArray(new String[0]));
        signIn("alice", "alice-pass");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(2);
        await(() -> texts(activity).contains("About the meetup"));
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        // The list has a footer, so rows are counted on the wrapped adapter, which leaves the
        // footer out.
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The last position is the footer, and clicking it starts no activity.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Selecting the last row loads the next page, taking the count from 20 to 22. A refresh
        // drops back to the first page, and the next scroll loads page two again.
        list.setSelection(list.getCount() - 1);
        await(() -> rows.getCount() == 22);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> rows.getCount() == 20);
        list.setSelection(list.getCount() - 1);
        await(() -> rows.getCount() == 22);
    }

    @Test
    public void statisticsRowsInOrderCutLongValuesAndRefresh() throws Exception {
        // One extra topic raises the topic count to 8, and the posts total is then large enough to
        // need a thousands separator.
        startServer("topic|900|21|3|2026-12-01T10:00:00Z||1500|1|0||Long thread|Text");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(3);
        await(() -> texts(activity).contains("Topics"));
        // The card title comes first, then label and value pairs in a fixed order.
        assertEquals(Arrays.asList("Statistics", "Topics", "8", "Posts", "1,518", "Members", "3", "Active members", "3",
                "Online", "1", "Guests online", "1"), texts(activity).subList(0, 13));

        ForumStatisticsFragment fragment = (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // StatisticsCard is an inner class, so it is built through the fragment instance.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        StatisticItem item = new StatisticItem();
        item.label = "Newest member";
        item.value = "a-very-long-member-name-indeed";
        card.setItems(Arrays.asList(item));
        CardViewNative view = activity.findViewById(R.id.card_statistics_stats);
        view.m(card);
        // The long value shows as its first 19 characters plus three dots, and tapping its row
        // toasts the full value.
        assertTrue(texts(view).contains("a-very-long-member-...") );
        ((View) activity.findViewById(R.id.row_value).getParent()).performClick();
        assertEquals("a-very-long-member-name-indeed", ShadowToast.getTextOfLatestToast());

        // After another topic is posted, a refresh reloads the card and the topic count reads 9.
        postAsBob("One more");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        await(() -> texts(activity).contains("9"));
    }

    @Test
    public void statisticsWithNoCountersShowTheEmptyView() throws Exception {
        // A config that names no counters leaves the card hidden and the empty view shown.
        startServer("config|statistics|");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(3);
        await(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
    }

    @Test
    public void errorsShowTheirMessageAndTheEmptyView() throws Exception {
        MainActivity activity = launch();
        // Menu item 14 needs a signed-in user, so a guest gets the toast and the list falls back
        // to its empty text.
        shadowOf(activity).clickMenuItem(14);
        await(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(activity).contains("Nothing here yet"));

        shadowOf(activity).clickMenuItem(1);
        // A forum with no topics also shows the empty text.
        browse(activity, "Help", "Getting started", "Nothing here yet");

        // With the server stopped, menu item 13 toasts the app's standard error message and shows
        // the empty text.
        server.stop();
        shadowOf(activity).clickMenuItem(13);
        await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(activity).contains("Nothing here yet"));
    }
}
