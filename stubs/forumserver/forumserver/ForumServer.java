/*
 * Stand-in for a forum server, which can't be had here: an XML-RPC server on xmlrpc-server's
 * embedded web server. It holds a forum's users, forums, topics, subscriptions, read marks and
 * conversations in memory, loaded from a data file (see example-data.txt for the format), and
 * computes every answer from them. See the README.
 *
 * Each call's first parameter is the session token that get_config hands out; login makes the
 * session run as that user. A refusal is a fault with code 1 and a message.
 */
package forumserver;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ForumServer {
    static class User {
        String id, name, password, avatar;
    }

    static class Forum {
        String id, parentId, name, description;
        boolean subOnly;
    }

    static class Topic {
        String id, forumId, authorId, title, content;
        Date postTime, lastReplyTime;
        int replies, views, likes;
        boolean sticky, announcement, closed, deleted;
        final Set<String> repliers = new HashSet<>();
    }

    static class Conversation {
        String id, authorId, title;
        List<String> participants;
        Date time;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Forum> forums = new ArrayList<>();
    private final List<Topic> topics = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private final Map<String, Set<String>> forumSubscriptions = new HashMap<>();
    private final Map<String, Set<String>> readMarks = new HashMap<>();
    /** Session token to user id; "" for a guest. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> config = new HashMap<>();
    private int nextId = 1000;
    private WebServer webServer;

    /**
     * Each line of the data file is one pipe-separated record whose first field names its kind;
     * blank lines and lines starting with "#" are skipped. Records are applied in file order, so a
     * reply record must come after its topic, because topic() refuses an id that has not been
     * loaded yet.
     */
    public ForumServer(Path dataFile) throws Exception {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            // The limit of -1 keeps trailing empty fields, so "topic|…||" still has an empty f[5],
            // which the topic case reads as no last reply (null).
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config":
                    config.put(f[1], f[2]);
                    break;
                case "user":
                    User user = new User();
                    user.id = f[1];
                    user.name = f[2];
                    user.password = f[3];
                    user.avatar = f[4];
                    users.put(user.id, user);
                    break;
                case "forum":
                    Forum forum = new Forum();
                    forum.id = f[1];
                    forum.parentId = f[2];
                    forum.name = f[3];
                    forum.description = f[4];
                    // Only the exact text "1" makes a forum sub-only; newTopic refuses to post
                    // into such a forum.
                    forum.subOnly = f[5].equals("1");
                    forums.add(forum);
                    break;
                case "topic":
                    Topic topic = new Topic();
                    topic.id = f[1];
                    topic.forumId = f[2];
                    topic.authorId = f[3];
                    // Times must be ISO-8601 instants that Instant.parse accepts, such as
                    // 2000-01-01T00:00:00Z; anything else throws and aborts the load.
                    topic.postTime = Date.from(Instant.parse(f[4]));
                    topic.lastReplyTime = f[5].isEmpty() ? null : Date.from(Instant.parse(f[5]));
                    topic.replies = Integer.parseInt(f[6]);
                    topic.views = Integer.parseInt(f[7]);
                    topic.likes = Integer.parseInt(f[8]);
                    // The flags field is a set of letters in any order: "sc" makes a topic sticky
                    // and closed, and an empty field sets no flag.
                    topic.sticky = f[9].contains("s");
                    topic.announcement = f[9].contains("a");
                    topic.closed = f[9].contains("c");
                    topic.deleted = f[9].contains("d");
                    topic.title = f[10];
                    topic.content = f[11];
                    topics.add(topic);
                    break;
                case "reply":
                    // Repliers are only a set of user ids for participation queries and
                    // statistics; the shown reply count is the separate number in f[6].
                    topic(f[1]).repliers.add(f[2]);
                    break;
                case "subscription":
                    marks(subscriptions, f[1]).add(f[2]);
                    break;
                case "forum_subscription":
                    marks(forumSubscriptions, f[1]).add(f[2]);
                    break;
                case "read":
                    marks(readMarks, f[1]).add(f[2]);
                    break;
                case "conversation":
                    Conversation conversation = new Conversation();
                    conversation.id = f[1];
                    conversation.authorId = f[2];
                    // Participant ids are comma-separated and do not include the author, which
                    // conversation() adds when building the reply.
                    conversation.participants = new ArrayList<>(Arrays.asList(f[3].split(",")));
                    conversation.time = Date.from(Instant.parse(f[4]));
                    conversation.title = f[5];
                    conversations.add(conversation);
                    break;
                default:
                    // Any unrecognised record kind fails the whole constructor, so a typo in the
                    // kind field stops the server from starting.
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    /** Serves on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        // Binding to the loopback address means only clients on the same machine can connect.
        webServer = new WebServer(port, InetAddress.getLoopbackAddress());
        // Every method name resolves to the same handler, which copies the request parameters into
        // an array and passes the method name and that array to handle, where the actual dispatch
        // happens.
        webServer.getXmlRpcServer().setHandlerMapping(name -> (XmlRpcRequest request) -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++)
                params[i] = request.getParameter(i);
            return handle(request.getMethodName(), params);
        });
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    /** java forumserver.ForumServer DATA_FILE [PORT] */
    public static void main(String[] args) throws Exception {
        int port = new ForumServer(Paths.get(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Forum stand-in listening on http://localhost:" + port + "/");
        // Joining the current thread never returns, which keeps main alive while the web server's
        // own threads answer requests.
        Thread.currentThread().join();
    }

    /**
     * The method is synchronized because every call reads or mutates the shared maps and lists,
     * and the web server may call it from several threads at once. get_config is the only call
     * allowed with an unknown token: it issues a new random token bound to "" (a guest), while a
     * known token is returned unchanged.
     */
    private synchronized Object handle(String method, Object[] p) throws XmlRpcException {
        String session = (String) p[0];
        if (method.equals("get_config")) {
            if (!sessions.containsKey(session)) {
                session = UUID.randomUUID().toString();
                sessions.put(session, "");
            }
            return map("session", session, "guest_search", flag("guest_search"), "track_new", flag("track_new"));
        }
        if (!sessions.containsKey(session))
            throw refusal("Your session has ended");
        User me = users.get(sessions.get(session));
        switch (method) {
            case "login":
                User user = userByName((String) p[1]);
                if (user == null || !user.password.equals(p[2]))
                    throw refusal("Wrong user name or password");
                // A failed login leaves the session as it was; a successful one rebinds the same
                // token, so the client keeps using it.
                sessions.put(session, user.id);
                return account(user);
            case "get_account":
                return account(me);
            case "get_forums":
                return forumList(forum -> true);
            case "get_topics":
                // Parameters are forum id, start index, end index and mode: "TOP" selects sticky
                // topics, "ANN" announcements, and any other mode the topics that are neither.
                String mode = (String) p[4];
                return page(topicList(me, t -> t.forumId.equals(p[1]) && (mode.equals("TOP") ? t.sticky
                        : mode.equals("ANN") ? t.announcement : !t.sticky && !t.announcement)), p[2], p[3]);
            case "get_subscribed_topics":
                Set<String> subscribed = marks(subscriptions, signedIn(me).id);
                return page(topicList(me, t -> subscribed.contains(t.id)), p[1], p[2]);
            case "get_subscribed_forums":
                Set<String> subscribedForums = marks(forumSubscriptions, signedIn(me).id);
                return forumList(forum -> subscribedForums.contains(forum.id));
            case "get_participated_topics":
                // The user is chosen by p[4] as an id, else p[3] as a name, else the signed-in
                // user, following named().
                User participant = named(p[3], p[4], me);
                return page(topicList(me, t -> t.authorId.equals(participant.id) || t.repliers.contains(participant.id)), p[1], p[2]);
            case "get_unread_topics":
                Set<String> read = marks(readMarks, signedIn(me).id);
                return page(topicList(me, t -> !t.deleted && !read.contains(t.id)), p[1], p[2]);
            case "get_latest_topics":
                return page(topicList(me, t -> !t.deleted), p[1], p[2]);
            case "get_user_topics":
                User author = named(p[1], p[2], me);
                // Unlike the other topic queries this result is not paged; every matching topic is
                // returned.
                return topicList(me, t -> t.authorId.equals(author.id)).toArray();
            case "get_user_replied_topics":
                User replier = named(p[1], p[2], me);
                return topicList(me, t -> t.repliers.contains(replier.id)).toArray();
            case "search_topics":
                // Guests may search only when the config entry guest_search parses as true.
                if (me == null && !flag("guest_search"))
                    throw refusal("Please sign in to search");
                // Matching is a case-insensitive substring test on title or content, so an empty
                // query matches every non-deleted topic.
                String query = ((String) p[3]).toLowerCase();
                return page(topicList(me, t -> !t.deleted && (t.title.toLowerCase().contains(query)
                        || t.content.toLowerCase().contains(query))), p[1], p[2]);
            case "subscribe_topic":
                // The set's add and remove results become the reply: true when the subscription
                // changed, false when it was already in that state. An unknown topic id is refused
                // before the set is touched.
                return marks(subscriptions, signedIn(me).id).add(topic((String) p[1]).id);
            case "unsubscribe_topic":
                return marks(subscriptions, signedIn(me).id).remove(topic((String) p[1]).id);
            case "new_topic":
                return newTopic(signedIn(me), (String) p[1], (String) p[2], (String) p[3]);
            case "new_conversation":
                return newConversation(signedIn(me), (String) p[1], (String) p[2]);
            case "get_conversations":
                String userId = signedIn(me).id;
                List<Object> list = new ArrayList<>();
                // Conversations the user authored or takes part in are listed newest first, then
                // paged like topics.
                conversations.stream().filter(c -> c.authorId.equals(userId) || c.participants.contains(userId))
                        .sorted(Comparator.comparing((Conversation c) -> c.time).reversed())
                        .forEach(c -> list.add(conversation(c)));
                return page(list, p[1], p[2]);
            case "get_statistics":
                return statistics();
            default:
                throw refusal("Unknown method: " + method);
        }
    }

    private static XmlRpcException refusal(String message) {
        return new XmlRpcException(1, message);
    }

    /**
     * The set is created on first use and stored in the map, so callers get the live set and any
     * add or remove persists for that user.
     */
    private static Set<String> marks(Map<String, Set<String>> marks, String userId) {
        return marks.computeIfAbsent(userId, id -> new HashSet<>());
    }

    /**
     * A missing key gives parseBoolean(null), which is false; only "true" in any letter case turns
     * a flag on.
     */
    private boolean flag(String name) {
        return Boolean.parseBoolean(config.get(name));
    }

    /**
     * Arguments alternate key, value. Pairs with a null value are left out, so for example a topic
     * without a last reply simply has no last_reply_time entry.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null)
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private Topic topic(String id) throws XmlRpcException {
        for (Topic topic : topics)
            if (topic.id.equals(id))
                return topic;
        throw refusal("No such topic: " + id);
    }

    /**
     * The name match ignores case and returns the first user in file order, since users is a
     * LinkedHashMap.
     */
    private User userByName(String name) {
        for (User user : users.values())
            if (user.name.equalsIgnoreCase(name))
                return user;
        return null;
    }

    private static User signedIn(User me) throws XmlRpcException {
        if (me == null)
            throw refusal("Please sign in first");
        return me;
    }

    /** The user with the given id, else the given name, else the session's own. */
    private User named(Object name, Object id, User me) throws XmlRpcException {
        if (!"".equals(id))
            return users.containsKey(id) ? users.get(id) : refused("No such user: " + id);
        if (!"".equals(name)) {
            User user = userByName((String) name);
            return user != null ? user : refused("No such user: " + name);
        }
        return signedIn(me);
    }

    /**
     * Declared to return User only so it can stand in the conditional expressions of named(); it
     * always throws.
     */
    private static User refused(String message) throws XmlRpcException {
        throw refusal(message);
    }

    /**
     * A guest gets an empty map rather than a fault.
     */
    private static Map<String, Object> account(User user) {
        return user == null ? map() : map("user_id", user.id, "username", user.name, "icon_url", user.avatar);
    }

    /**
     * Forums keep their file order; the predicate picks which ones appear.
     */
    private Object[] forumList(Predicate<Forum> filter) {
        return forums.stream().filter(filter).map(f -> map("forum_id", f.id, "parent_id", f.parentId, "name", f.name,
                "description", f.description, "sub_only", f.subOnly)).toArray();
    }

    /** The matching topics as the user sees them, the latest activity first. */
    private List<Object> topicList(User me, Predicate<Topic> filter) {
        List<Object> list = new ArrayList<>();
        // Each author id must exist in users, since author.name is read directly. The subscribed,
        // new_post and can_reply fields are always false for a guest; icon_url is left out when
        // the author's avatar is empty.
        topics.stream().filter(filter).sorted(Comparator.comparing(ForumServer::lastActivity).reversed()).forEach(t -> {
            User author = users.get(t.authorId);
            boolean signedIn = me != null;
            list.add(map("forum_id", t.forumId, "topic_id", t.id, "title", t.title, "author", author.name,
                    "post_time", t.postTime, "last_reply_time", t.lastReplyTime, "reply_count", t.replies,
                    "view_count", t.views, "like_count", t.likes, "short_content", t.content,
                    "icon_url", author.avatar.isEmpty() ? null : author.avatar, "sticky", t.sticky,
                    "announcement", t.announcement, "closed", t.closed, "deleted", t.deleted,
                    "subscribed", signedIn && marks(subscriptions, me.id).contains(t.id),
                    "new_post", signedIn && !marks(readMarks, me.id).contains(t.id),
                    "can_reply", signedIn && !t.closed));
        });
        return list;
    }

    /**
     * A topic with no replies sorts by its post time, so a new topic counts as just active.
     */
    private static Date lastActivity(Topic topic) {
        return topic.lastReplyTime != null ? topic.lastReplyTime : topic.postTime;
    }

    /** Items start to end, both included. */
    private static Object[] page(List<Object> list, Object start, Object end) {
        int from = Math.min((Integer) start, list.size());
        int to = Math.min((Integer) end + 1, list.size());
        return list.subList(from, Math.max(from, to)).toArray();
    }

    /**
     * The author is appended to a copy of the participant list, so every conversation lists its
     * author among the participants. User names are sent as UTF-8 byte arrays, which XML-RPC
     * carries as base64, while other text fields are plain strings.
     */
    private Map<String, Object> conversation(Conversation c) {
        Map<String, Object> participants = new HashMap<>();
        List<String> ids = new ArrayList<>(c.participants);
        ids.add(c.authorId);
        for (String id : ids) {
            User user = users.get(id);
            participants.put(id, map("username", user.name.getBytes(StandardCharsets.UTF_8), "icon_url", user.avatar));
        }
        return map("id", c.id, "title", c.title, "author", c.authorId, "time", c.time, "participants", participants);
    }

    /**
     * A new topic has no last reply time and zero counters, and the author's read mark is set at
     * once, so it never appears in the author's own unread list.
     */
    private String newTopic(User me, String forumId, String subject, String body) throws XmlRpcException {
        Forum forum = forums.stream().filter(f -> f.id.equals(forumId)).findFirst().orElse(null);
        if (forum == null || forum.subOnly)
            throw refusal("Topics can't be posted here");
        if (subject.isBlank())
            throw refusal("A topic needs a subject");
        Topic topic = new Topic();
        // Topics and conversations draw ids from the same counter, starting at 1000.
        topic.id = String.valueOf(nextId++);
        topic.forumId = forumId;
        topic.authorId = me.id;
        topic.title = subject;
        topic.content = body;
        topic.postTime = new Date();
        topics.add(topic);
        marks(readMarks, me.id).add(topic.id);
        return topic.id;
    }

    /**
     * Recipients are comma-separated names, trimmed and matched like logins; one unknown name
     * refuses the whole call before anything is stored or an id is taken.
     */
    private String newConversation(User me, String recipients, String subject) throws XmlRpcException {
        Conversation conversation = new Conversation();
        conversation.participants = new ArrayList<>();
        for (String name : recipients.split(",")) {
            User user = userByName(name.trim());
            if (user == null)
                throw refusal("No such user: " + name.trim());
            conversation.participants.add(user.id);
        }
        conversation.id = String.valueOf(nextId++);
        conversation.authorId = me.id;
        conversation.title = subject;
        conversation.time = new Date();
        conversations.add(conversation);
        return conversation.id;
    }

    /** The counters the forum publishes (config "statistics", all when unset), counted from the data. */
    private Map<String, Object> statistics() {
        // The config entry is a comma-separated list of counter names; for example
        // "total_posts,guest_online" returns only those two keys.
        Set<String> published = config.containsKey("statistics")
                ? new HashSet<>(Arrays.asList(config.get("statistics").split(","))) : null;
        Set<String> active = new HashSet<>();
        int posts = 0, threads = 0;
        for (Topic topic : topics) {
            if (topic.deleted)
                continue;
            // Deleted topics count toward nothing. Each remaining topic adds one thread and 1 +
            // its reply count posts, so topics with 0 and 3 replies give 2 threads and 5 posts;
            // active members are the distinct authors and repliers of these topics.
            threads++;
            posts += 1 + topic.replies;
            active.add(topic.authorId);
            active.addAll(topic.repliers);
        }
        // Every issued session counts as online, signed in or not; guests are those still bound to
        // "".
        int guests = (int) sessions.values().stream().filter(String::isEmpty).count();
        Object[] counters = {"total_threads", threads, "total_posts", posts, "total_members", users.size(),
                "active_members", active.size(), "total_online", sessions.size(), "guest_online", guests};
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < counters.length; i += 2)
            if (published == null || published.contains(counters[i]))
                result.put((String) counters[i], counters[i + 1]);
        return result;
    }
}
