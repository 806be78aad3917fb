package api;

import org.apache.xmlrpc.XmlRpcException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.appyet.context.ApplicationContext.DataManager;

import model.Conversation;
import model.ConversationList;
import model.ForumAccount;
import model.ForumData;
import model.StatisticsData;
import model.TopicData;

/**
 * The app's forum data: one account per module, each with its own client for the module's
 * forum URL. Page n of size s asks the server for items n*s to n*s+s-1. Lists come back
 * mutable. List calls throw on a refusal; calls that return ApiResponse or ActionResult carry a
 * refusal's message in them, and throw only when the server can't be reached.
 */
public class ForumManager {
    private final DataManager dataManager;
    private final Map<Long, ForumAccount> accounts = new HashMap<>();
    private String appKey;
    private String secretKey;

    public ForumManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public synchronized ForumAccount getAccount(long moduleId) {
        ForumAccount account = accounts.get(moduleId);
        if (account == null) {
            account = new ForumAccount();
            account.moduleId = moduleId;
            account.url = dataManager.getModule(moduleId).forumUrl;
            accounts.put(moduleId, account);
        }
        return account;
    }

    public void initClient(long moduleId) throws MalformedURLException {
        ForumAccount account = getAccount(moduleId);
        account.client = new ApiCall(account.url);
        if (hasApiKeys())
            account.client.setApiKeys(appKey, secretKey);
    }

    public boolean hasApiKeys() {
        return appKey != null;
    }

    public synchronized void setApiKeys(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        for (ForumAccount account : accounts.values())
            if (account.client != null)
                account.client.setApiKeys(appKey, secretKey);
    }

    private Object call(long moduleId, String method, Object... params) throws Exception {
        ForumAccount account = getAccount(moduleId);
        if (account.client == null)
            initClient(moduleId);
        // A session is opened by the first call of all, which asks for the forum's config
        if (account.configData == null && !method.equals("get_config"))
            loadConfigData(moduleId);
        return account.client.call(method, params);
    }

    @SuppressWarnings("unchecked")
    public void loadConfigData(long moduleId) throws Exception {
        ForumAccount account = getAccount(moduleId);
        Map<String, Object> config = (Map<String, Object>) call(moduleId, "get_config");
        account.client.session = (String) config.get("session");
        account.configData = config;
    }

    @SuppressWarnings("unchecked")
    public void loadAccountData(long moduleId) throws Exception {
        getAccount(moduleId).accountData = (Map<String, Object>) call(moduleId, "get_account");
    }

    /** Signs in; later calls run as that user. */
    @SuppressWarnings("unchecked")
    public ApiCall.ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        ForumAccount account = getAccount(moduleId);
        return action(() -> {
            account.accountData = (Map<String, Object>) call(moduleId, "login", userName, password);
            clearSubscriptionCache(moduleId);
            return null;
        });
    }

    public ForumData getForum(long moduleId, String forumId) throws Exception {
        for (ForumData forum : getForumTree(moduleId))
            if (forum.forumId.equals(forumId))
                return forum;
        return null;
    }

    /** The forums one level below parentId (ForumData.ROOT for the top level). */
    public List<ForumData> getForums(long moduleId, String parentId) throws Exception {
        List<ForumData> level = new ArrayList<>();
        for (ForumData forum : getForumTree(moduleId))
            if (forum.parentId.equals(parentId))
                level.add(forum);
        return level;
    }

    private List<ForumData> getForumTree(long moduleId) throws Exception {
        ForumAccount account = getAccount(moduleId);
        if (account.forums == null)
            account.forums = toForums(call(moduleId, "get_forums"));
        return account.forums;
    }

    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        return toTopics(call(moduleId, "get_topics", forumId, start(page, pageSize), end(page, pageSize), mode));
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "get_subscribed_topics", start(page, pageSize), end(page, pageSize)));
    }

    /** Fetches the subscribed forums unless they are cached. */
    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumAccount account = getAccount(moduleId);
        getForumTree(moduleId);
        if (account.subscribedForums == null)
            account.subscribedForums = toForums(call(moduleId, "get_subscribed_forums"));
    }

    public List<ForumData> getSubscribedForums(long moduleId) {
        return getAccount(moduleId).subscribedForums;
    }

    public void clearSubscriptionCache(long moduleId) {
        getAccount(moduleId).subscribedForums = null;
    }

    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return toTopics(call(moduleId, "get_participated_topics", start(page, pageSize), end(page, pageSize), text(userName), text(userId)));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "get_unread_topics", start(page, pageSize), end(page, pageSize)));
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return toTopics(call(moduleId, "get_latest_topics", start(page, pageSize), end(page, pageSize)));
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return toTopics(call(moduleId, "search_topics", start(page, pageSize), end(page, pageSize), text(query)));
    }

    public ApiCall.ApiResponse<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        return response(() -> toTopics(call(moduleId, "get_user_topics", text(userName), text(userId))));
    }

    public ApiCall.ApiResponse<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return response(() -> toTopics(call(moduleId, "get_user_replied_topics", text(userName), text(userId))));
    }

    public ApiCall.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(() -> call(moduleId, "subscribe_topic", topicId));
    }

    public ApiCall.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(() -> call(moduleId, "unsubscribe_topic", topicId));
    }

    public ApiCall.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return action(() -> call(moduleId, "new_topic", forumId, subject, body));
    }

    /** recipients: user names, split by commas. */
    public ApiCall.ActionResult newConversation(long moduleId, String recipients, String subject, String body) throws Exception {
        return action(() -> call(moduleId, "new_conversation", recipients, subject, body));
    }

    @SuppressWarnings("unchecked")
    public ApiCall.ApiResponse<ConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        return response(() -> {
            ConversationList list = new ConversationList();
            list.conversations = new ArrayList<>();
            for (Object o : (Object[]) call(moduleId, "get_conversations", start(page, pageSize), end(page, pageSize))) {
                Map<String, Object> m = (Map<String, Object>) o;
                Conversation conversation = new Conversation();
                conversation.id = (String) m.get("id");
                conversation.title = (String) m.get("title");
                conversation.author = (String) m.get("author");
                conversation.time = (Date) m.get("time");
                conversation.participants = new HashMap<>((Map<String, Object>) m.get("participants"));
                list.conversations.add(conversation);
            }
            return list;
        });
    }

    @SuppressWarnings("unchecked")
    public ApiCall.ApiResponse<StatisticsData> getStatistics(long moduleId) throws Exception {
        return response(() -> {
            Map<String, Object> m = (Map<String, Object>) call(moduleId, "get_statistics");
            StatisticsData data = new StatisticsData();
            data.totalThreads = (Integer) m.get("total_threads");
            data.totalPosts = (Integer) m.get("total_posts");
            data.totalMembers = (Integer) m.get("total_members");
            data.activeMembers = (Integer) m.get("active_members");
            data.totalOnline = (Integer) m.get("total_online");
            data.guestOnline = (Integer) m.get("guest_online");
            return data;
        });
    }

    private interface Request<T> {
        T run() throws Exception;
    }

    private static <T> ApiCall.ApiResponse<T> response(Request<T> request) throws Exception {
        ApiCall.ApiResponse<T> response = new ApiCall.ApiResponse<>();
        try {
            response.data = request.run();
            response.success = true;
        } catch (XmlRpcException ex) {
            if (!ApiCall.isRefusal(ex))
                throw ex;
            response.message = ex.getMessage();
        }
        return response;
    }

    private static ApiCall.ActionResult action(Request<?> request) throws Exception {
        ApiCall.ApiResponse<?> response = response(request);
        ApiCall.ActionResult result = new ApiCall.ActionResult();
        result.success = response.success;
        result.message = response.message;
        return result;
    }

    private static int start(int page, int pageSize) {
        return page * pageSize;
    }

    private static int end(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    /** XML-RPC has no null: an absent text goes as "". */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    @SuppressWarnings("unchecked")
    private static List<ForumData> toForums(Object result) {
        List<ForumData> forums = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<String, Object> m = (Map<String, Object>) o;
            ForumData forum = new ForumData();
            forum.forumId = (String) m.get("forum_id");
            forum.parentId = (String) m.get("parent_id");
            forum.name = (String) m.get("name");
            forum.description = (String) m.get("description");
            forum.logoUrl = (String) m.get("logo_url");
            forum.subOnly = Boolean.TRUE.equals(m.get("sub_only"));
            forum.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    @SuppressWarnings("unchecked")
    private static List<TopicData> toTopics(Object result) {
        List<TopicData> topics = new ArrayList<>();
        for (Object o : (Object[]) result) {
            Map<String, Object> m = (Map<String, Object>) o;
            TopicData topic = new TopicData();
            topic.forumId = (String) m.get("forum_id");
            topic.topicId = (String) m.get("topic_id");
            topic.title = (String) m.get("title");
            topic.authorName = (String) m.get("author");
            topic.postTime = (Date) m.get("post_time");
            topic.lastReplyTime = (Date) m.get("last_reply_time");
            topic.replyCount = (Integer) m.get("reply_count");
            topic.viewCount = (Integer) m.get("view_count");
            topic.likeCount = (Integer) m.get("like_count");
            topic.shortContent = (String) m.get("short_content");
            topic.iconUrl = (String) m.get("icon_url");
            topic.sticky = Boolean.TRUE.equals(m.get("sticky"));
            topic.announcement = Boolean.TRUE.equals(m.get("announcement"));
            topic.closed = Boolean.TRUE.equals(m.get("closed"));
            topic.deleted = Boolean.TRUE.equals(m.get("deleted"));
            topic.subscribed = Boolean.TRUE.equals(m.get("subscribed"));
            topic.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            topic.canReply = Boolean.TRUE.equals(m.get("can_reply"));
            topics.add(topic);
        }
        return topics;
    }
}
