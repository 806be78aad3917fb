package model;

/** One forum of the tree. A root forum's parentId is ForumData.ROOT. */
public class ForumData {
    public static final String ROOT = "-1";

    public String forumId;
    public String parentId = ROOT;
    public String name;
    public String description;
    public String logoUrl;
    /** A category: it holds only sub-forums, no topics. */
    public boolean subOnly;
    public boolean hasNewPost;
}
