package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.france.press.fr.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Browsing the forum tree, paging a topic list and opening a topic, from MainActivity as it starts. */
public class BrowseJobsTest extends AppTestBase {
    @Test
    public void browseLevelsThenTopicsWithAnnouncementsAndStickiesFirst() throws Exception {
        MainActivity activity = launch();
        // The root level shows exactly the two top forums.
        await(() -> rowTitles(activity).equals(Arrays.asList("Community", "Help")));
        tap(activity, "Community");
        await(() -> rowTitles(activity).equals(Arrays.asList("General", "Introductions")));
        tap(activity, "General");
        await(() -> texts(activity).contains("Welcome to the forum"));
        // The order of the first three rows checks that announcements and stickies sort ahead of
        // plain topics.
        assertEquals(Arrays.asList("Server move this weekend", "Forum rules", "Favourite books of the year"), rowTitles(activity).subList(0, 3));
        // Back returns to the previous forum level instead of leaving the activity.
        activity.onBackPressed();
        await(() -> rowTitles(activity).equals(Arrays.asList("General", "Introductions")));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        List<String> records = new ArrayList<>();
        // Adds 25 topics, Question 10 to Question 34, with ids 3010 to 3034.
        for (int i = 10; i < 35; i++)
            records.add("topic|" + (3000 + i) + "|21|2|2026-11-" + (i % 20 + 10) + "T10:00:00Z||0|1|0||Question " + i + "|Text");
        startServer(records.toArray(new String[0]));
        MainActivity activity = launch();
        browse(activity, "Help", "Getting started", "Question 19");
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A first page holds 20 topics, and the footer marks that more may follow.
        assertEquals(20, rows.getCount());
        assertEquals(1, list.getFooterViewsCount());
        // Clicking the footer position must start no activity.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Scrolling to the end loads the next page: 20 + 5 = 25. The page of 5 is short, so paging
        // ends and the footer goes.
        list.setSelection(list.getCount() - 1);
        await(() -> rows.getCount() == 25);
        assertEquals(0, list.getFooterViewsCount());

        // A refresh pages again, and a failed page does not stop paging
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A refresh reloads from the first page, so the count goes back to 20.
        await(() -> rows.getCount() == 20);
        // With the server stopped, the next page request fails and shows the standard error toast.
        server.stop();
        list.setSelection(list.getCount() - 1);
        await(() -> app.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed page the list is no longer loading, so a later scroll can fetch again.
        assertFalse(topicList(activity).isLoadingMore());
    }

    @Test
    public void tappingATopicOpensItsAddress() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(13);
        await(() -> texts(activity).contains("Welcome to the forum"));
        tap(activity, "Welcome to the forum");
        // The tap opens the topic's web address with ACTION_VIEW, built from the server url with
        // forum 11 and topic 100.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url + "viewtopic?f=11&t=100", opened.getDataString());
        // The tapped row is also kept as the session's current item.
        assertEquals("100", app.forumSession.currentItem.topicId);
    }

    @Test
    public void subscribedForumRowsOpenALevelOrATopicListInTheHost() throws Exception {
        // Signs in as alice before MainActivity starts, so the list it shows is hers.
        signIn("alice", "alice-pass");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(10);
        await(() -> texts(activity).contains("Favourite books of the year"));
        // Forum rows come first, Community then Introductions, ahead of the first topic.
        assertEquals(Arrays.asList("Community", "Introductions", "Favourite books of the year"), rowTitles(activity).subList(0, 3));
        // A category row opens its sub-forum level inside the same host.
        tap(activity, "Community");
        await(() -> rowTitles(activity).equals(Arrays.asList("General", "Introductions")));
        activity.onBackPressed();
        await(() -> texts(activity).contains("Favourite books of the year"));
        // A forum that holds topics opens its topic list instead.
        tap(activity, "Introductions");
        await(() -> rowTitles(activity).equals(Arrays.asList("Hi from Carol")));
        activity.onBackPressed();
        await(() -> texts(activity).contains("Favourite books of the year"));
        // Back restores the subscribed list together with its forum rows.
        assertTrue(texts(activity).contains("Community"));
    }
}
