package model;

/** The forum's counters; one the server omits stays null. */
public class StatisticsData {
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
