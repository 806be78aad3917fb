/*
 * Enums for the topic list's display modes and the tracked screens.
 */
package com.appyet.context;

public class AppEnums {
    public enum ForumListMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum ScreenName { FeedArticleView }
}
