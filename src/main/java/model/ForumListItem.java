package model;

/** A row of a topic list: a topic (the fields it shares with TopicData) or a forum. */
public class ForumListItem extends TopicData {
    public enum ForumListItemType { Forum, Topic }

    public ForumListItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
}
