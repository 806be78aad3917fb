/*
 * Plain record for one topic: ids, state flags, counts, author names, times, a preview and
 * per-user permission flags. ForumListItem extends it so that forum rows can share the same list.
 */
package model;

import java.util.Date;

/** One topic as the forum lists it. */
public class TopicData {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String authorLoginName;
    public int likeCount;
    /**
     * Either date stays null when unset; the counts and flags default to 0 and false.
     */
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean subscribed;
    public boolean canReply;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canBan;
}
