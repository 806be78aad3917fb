package api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;

import model.ForumAccount;

/**
 * XML-RPC client for one forum URL. Every call sends the session token that the server handed
 * out first, so the server knows which user it runs as. A refusal comes back as a fault with a
 * code other than 0 and the server's message; failing to reach the server has code 0.
 */
public class ApiCall {
    public static class ApiResponse<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final XmlRpcClient client = new XmlRpcClient();
    private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    public volatile String session = "";

    public ApiCall(String url) throws MalformedURLException {
        config.setServerURL(new URL(url));
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    /** The app's API keys go with each request as its HTTP credentials. */
    public void setApiKeys(String appKey, String secretKey) {
        config.setBasicUserName(appKey);
        config.setBasicPassword(secretKey);
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        Object[] all = new Object[params.length + 1];
        all[0] = session;
        System.arraycopy(params, 0, all, 1, params.length);
        return client.execute(method, all);
    }

    public static boolean isRefusal(XmlRpcException ex) {
        return ex.code != 0;
    }

    public static String getTopicUrl(ForumAccount account, String topicId, String title, String forumId, boolean announcement) {
        return base(account) + "viewtopic?f=" + forumId + "&t=" + topicId;
    }

    public static String getConversationUrl(ForumAccount account, String conversationId) {
        return base(account) + "conversation?c=" + conversationId;
    }

    private static String base(ForumAccount account) {
        return account.url.endsWith("/") ? account.url : account.url + "/";
    }
}
