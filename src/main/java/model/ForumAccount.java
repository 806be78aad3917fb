package model;

import java.util.List;
import java.util.Map;

import api.ApiCall;

/** The app's standing with one forum module: its client, the forum's config, the signed-in user and the forum tree. */
public class ForumAccount {
    public long moduleId;
    public String url;
    public ApiCall client;
    /** The forum's settings, from loadConfigData. */
    public Map<String, Object> configData;
    /** The user the session runs as: "user_id" and "username" once signed in, none for a guest. */
    public Map<String, Object> accountData;
    public List<ForumData> forums;
    public List<ForumData> subscribedForums;

    public boolean isSignedIn() {
        return accountData != null && accountData.get("user_id") != null;
    }

    public boolean isGuestSearchAllowed() {
        return configData != null && Boolean.TRUE.equals(configData.get("guest_search"));
    }

    public boolean tracksNewPosts() {
        return configData != null && Boolean.TRUE.equals(configData.get("track_new"));
    }

    public String getUserId() {
        return isSignedIn() ? (String) accountData.get("user_id") : null;
    }

    public String getUserName() {
        return isSignedIn() ? (String) accountData.get("username") : null;
    }
}
