/*
 * Calls the forum manager directly, with no screens, against the server that AppTestBase starts,
 * and passes M as the account key to every call. The tests cover config, sign-in and account
 * loading; the forum tree and the paged topic lists of each mode; the lists that need a signed-in
 * user; how subscribe, post and conversation actions show up in later lists; and the statistics
 * counters, including a server that leaves some out or is stopped. Depending on the call, a guest
 * either gets an exception or a result carrying a message.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import api.ApiCall;
import api.ForumManager;
import model.Conversation;
import model.ForumAccount;
import model.ForumData;
import model.StatisticsData;
import model.TopicData;

/** The forum manager against the forum stand-in: what each call lists, and what the actions change. */
public class ForumManagerTest extends AppTestBase {
    /**
     * Account key handed to every manager call. It is 1, the same number TopicListJobsTest passes
     * when it reads subscriptions directly.
     */
    private static final long M = 1;

    private ForumManager manager() {
        return app.forumManager;
    }

    /**
     * Reduces topics to their titles in list order, so a whole list can be compared with one
     * assertEquals.
     */
    private static List<String> titles(List<TopicData> topics) {
        List<String> titles = new ArrayList<>();
        for (TopicData topic : topics)
            titles.add(topic.title);
        return titles;
    }

    private static List<String> names(List<ForumData> forums) {
        List<String> names = new ArrayList<>();
        for (ForumData forum : forums)
            names.add(forum.name);
        return names;
    }

    @Test
    public void configAccountAndSignIn() throws Exception {
        // The account is fetched once and read again after each load and sign-in call, so those
        // calls change this same object in place.
        ForumAccount account = manager().getAccount(M);
        manager().loadConfigData(M);
        assertTrue(account.isGuestSearchAllowed());
        assertTrue(account.tracksNewPosts());
        manager().loadAccountData(M);
        assertFalse(account.isSignedIn());

        // A wrong password gives a failed result with a message and leaves the account signed out.
        ApiCall.ActionResult wrong = manager().signIn(M, "alice", "nope");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(account.isSignedIn());

        assertTrue(manager().signIn(M, "alice", "alice-pass").success);
        assertEquals("alice", account.getUserName());
        // The user id is checked only after loadAccountData runs again following sign-in.
        manager().loadAccountData(M);
        assertEquals("1", account.getUserId());
    }

    @Test
    public void forumTreeAndTopicPagesByMode() throws Exception {
        // ForumData.ROOT lists the top-level forums, a forum id lists its children, and getForum
        // returns one forum with its parentId.
        assertEquals(Arrays.asList("Community", "Help"), names(manager().getForums(M, ForumData.ROOT)));
        assertEquals(Arrays.asList("General", "Introductions"), names(manager().getForums(M, "10")));
        assertEquals("20", manager().getForum(M, "21").parentId);
        // Forum 10 is sub-forum only, which is why newTopic there is refused in
        // actionsChangeWhatLaterListsShow.
        assertTrue(manager().getForum(M, "10").subOnly);

        // The last argument picks the mode. Empty gives the regular topics, with deleted and
        // closed ones still listed but flagged; TOP and ANN each give their own separate list.
        List<TopicData> regular = manager().getTopics(M, "11", 0, 20, "");
        assertEquals(Arrays.asList("Favourite books of the year", "Welcome to the forum", "Spam", "Old event thread"), titles(regular));
        assertTrue(regular.get(2).deleted);
        assertTrue(regular.get(3).closed);
        assertEquals(Arrays.asList("Forum rules"), titles(manager().getTopics(M, "11", 0, 20, "TOP")));
        assertEquals(Arrays.asList("Server move this weekend"), titles(manager().getTopics(M, "11", 0, 20, "ANN")));
        // The paging arguments are page index and page size. Page 1 of size 2 starts at item 2,
        // giving Spam and Old event thread; page 2 starts at item 4, past the four topics, and is
        // empty.
        assertEquals(Arrays.asList("Spam", "Old event thread"), titles(manager().getTopics(M, "11", 1, 2, "")));
        assertTrue(manager().getTopics(M, "11", 2, 2, "").isEmpty());
        // The returned list accepts an insertion; an unmodifiable list would throw here and fail
        // the test.
        regular.add(0, new TopicData());

        // The upper-case query still finds the lower-case title word, and the extra word does not
        // stop the match.
        assertEquals(Arrays.asList("How do I change my avatar"), titles(manager().searchTopics(M, 0, 20, "AVATAR field")));
        assertEquals(Arrays.asList("Favourite books of the year", "Welcome to the forum", "How do I change my avatar"),
                titles(manager().getTimelineTopics(M, 0, 3)));
    }

    @Test
    public void listsOfTheSignedInUser() throws Exception {
        // As a guest this call throws instead of returning a message, unlike subscribeTopic and
        // getConversations below.
        try {
            manager().getSubscribedTopics(M, 0, 20);
            fail("a guest has no subscriptions");
        } catch (Exception expected) {
        }
        manager().signIn(M, "alice", "alice-pass");
        assertEquals(Arrays.asList("Favourite books of the year", "How do I change my avatar"), titles(manager().getSubscribedTopics(M, 0, 20)));
        // getSubscribedForums only returns what refreshSubscribedForums stored, and null after
        // clearSubscriptionCache, so the refresh has to come first.
        manager().refreshSubscribedForums(M);
        assertEquals(Arrays.asList("Community", "Introductions"), names(manager().getSubscribedForums(M)));
        manager().clearSubscriptionCache(M);
        assertNull(manager().getSubscribedForums(M));

        assertEquals(Arrays.asList("Favourite books of the year", "Welcome to the forum", "How do I change my avatar",
                "Hi from Carol", "Spam", "Forum rules"), titles(manager().getParticipatedTopics(M, 0, 20, "alice", "1")));
        assertEquals(Arrays.asList("Favourite books of the year", "How do I change my avatar", "Hi from Carol",
                "Old event thread", "Server move this weekend"), titles(manager().getUnreadTopics(M, 0, 20)));
        // Topics started by a user are looked up by name with a null id, and replies by id with a
        // null name. An unknown user comes back as a failed ApiResponse with a message, not as an
        // exception.
        ApiCall.ApiResponse<List<TopicData>> startedByBob = manager().getTopicsStartedBy(M, "bob", null);
        assertTrue(startedByBob.success);
        assertEquals(Arrays.asList("Favourite books of the year", "How do I change my avatar", "Server move this weekend"), titles(startedByBob.data));
        assertEquals(Arrays.asList("Favourite books of the year", "How do I change my avatar", "Hi from Carol"),
                titles(manager().getTopicsRepliedBy(M, null, "1").data));
        ApiCall.ApiResponse<List<TopicData>> nobody = manager().getTopicsStartedBy(M, "nobody", null);
        assertFalse(nobody.success);
        assertEquals("No such user: nobody", nobody.message);
    }

    @Test
    public void actionsChangeWhatLaterListsShow() throws Exception {
        // Guest actions fail with a sign-in message rather than an exception.
        ApiCall.ActionResult guest = manager().subscribeTopic(M, "100");
        assertFalse(guest.success);
        assertEquals("Please sign in first", guest.message);
        assertEquals("Please sign in first", manager().getConversations(M, 0, 20).message);

        manager().signIn(M, "alice", "alice-pass");
        // Topic 100 is the second regular row, Welcome to the forum, and the next listing flags it
        // as subscribed. Unsubscribing 101 drops Favourite books of the year from the subscribed
        // list.
        assertTrue(manager().subscribeTopic(M, "100").success);
        assertTrue(manager().getTopics(M, "11", 0, 20, "").get(1).subscribed);
        assertTrue(manager().unsubscribeTopic(M, "101").success);
        assertEquals(Arrays.asList("Welcome to the forum", "How do I change my avatar"), titles(manager().getSubscribedTopics(M, 0, 20)));

        // Forum 21 has no topics before this, so the new one is its only row.
        assertTrue(manager().newTopic(M, "21", "First post", "Hello").success);
        assertEquals(Arrays.asList("First post"), titles(manager().getTopics(M, "21", 0, 20, "")));
        assertEquals("Topics can't be posted here", manager().newTopic(M, "10", "Nope", "").message);

        assertTrue(manager().newConversation(M, "bob", "Lunch", "Tomorrow?").success);
        assertEquals("No such user: zed", manager().newConversation(M, "zed", "Hi", "").message);
        // The new conversation is listed first, ahead of the two already there.
        List<Conversation> conversations = manager().getConversations(M, 0, 20).data.conversations;
        assertEquals(Arrays.asList("Lunch", "About the meetup", "Book swap"),
                Arrays.asList(conversations.get(0).title, conversations.get(1).title, conversations.get(2).title));
        Conversation lunch = conversations.get(0);
        // Participants map author keys to maps that hold the username as bytes, so the name is
        // built with new String.
        assertEquals("alice", new String((byte[]) ((HashMap<?, ?>) lunch.participants.get(lunch.author)).get("username")));
        // Page 1 of size 2 starts at the third conversation, Book swap.
        assertEquals(Arrays.asList("Book swap"), Arrays.asList(manager().getConversations(M, 1, 2).data.conversations.get(0).title));
    }

    @Test
    public void statisticsCountTheDataAndLeaveOmittedCountersNull() throws Exception {
        manager().signIn(M, "alice", "alice-pass");
        // With alice signed in, all six counters are filled; she is the one online user and no
        // guest is counted.
        StatisticsData data = manager().getStatistics(M).data;
        assertEquals(Integer.valueOf(7), data.totalThreads);
        assertEquals(Integer.valueOf(17), data.totalPosts);
        assertEquals(Integer.valueOf(3), data.totalMembers);
        assertEquals(Integer.valueOf(3), data.activeMembers);
        assertEquals(Integer.valueOf(1), data.totalOnline);
        assertEquals(Integer.valueOf(0), data.guestOnline);
    }

    @Test
    public void omittedCountersStayNull() throws Exception {
        // The config record limits statistics to the named counters, so only those are set and the
        // rest stay null. With nobody signed in, one guest is counted online.
        startServer("config|statistics|total_members,guest_online");
        StatisticsData data = manager().getStatistics(M).data;
        assertEquals(Integer.valueOf(3), data.totalMembers);
        assertEquals(Integer.valueOf(1), data.guestOnline);
        assertNull(data.totalThreads);
        assertNull(data.totalOnline);
    }

    @Test
    public void serverDownThrows() throws Exception {
        // With the server stopped, the call throws rather than returning a failed response.
        server.stop();
        try {
            manager().getStatistics(M);
            fail("no server, no answer");
        } catch (Exception expected) {
        }
    }
}
