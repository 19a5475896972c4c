/*
 * Holds one team as a search result: id, name, intro, icon source, leader name, creation time as
 * an unparsed string, a member count and an int join status. It is read-only after construction.
 */
package cn.talvevan.ptime.object;

public class TeamSearchItem {
    private int     TeamId;
    private String  TeamName;
    private String  TeamIntro;
    private String  TeamIconSrc;
    private String  LeaderName;
    private String  CreateTime;
    private int     MemberCount;
    private int     JoinStatus;

    // Constructor
    public TeamSearchItem(int teamId, String teamName, String teamIntro, String teamIconSrc, String leaderName, String createTime, int memberCount, int joinStatus) {
        TeamId = teamId;
        TeamName = teamName;
        TeamIntro = teamIntro;
        TeamIconSrc = teamIconSrc;
        LeaderName = leaderName;
        CreateTime = createTime;
        // MemberCount is stored as given and is not tied to any list of members, and JoinStatus is
        // an int this class does not interpret.
        MemberCount = memberCount;
        JoinStatus = joinStatus;
    }

    // get value

    public int getTeamId() {
        return TeamId;
    }

    public String getTeamName() {
        return TeamName;
    }

    public String getTeamIntro() {
        return TeamIntro;
    }

    public String getTeamIconSrc() {
        return TeamIconSrc;
    }

    public String getLeaderName() {
        return LeaderName;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public int getMemberCount() {
        return MemberCount;
    }

    public int getJoinStatus() {
        return JoinStatus;
    }
}
