/*
 * Holds one team: ids, leader id and name, team name and content, an icon given both as a resource
 * id and as a URL, an asset id, add and create times as unparsed strings, leader and public flags,
 * an unread message count and two int flags. Every field is set in the constructor. Afterwards
 * only the unread count can change, through setMsgCount.
 */
package cn.talvevan.ptime.object;

public class Team {
    private int     TeamId;
    private String  TeamEaseId;
    private int     LeaderId;
    private int     TeamIconResId;
    private String  LeaderName;
    private String  TeamName;
    private String  TeamContent;
    private String  TeamIconUrl;
    private int     AssetId;
    private String  AddTime;
    private boolean IsLeader;
    private boolean IsPublic;
    private String  CreateTime;
    private int     UnReadMsgCount;
    /**
     * IsVerified and IsStick are ints, not booleans, and this class passes them through unchanged.
     */
    private int IsVerified;
    private int IsStick;

    // Constructor
    public Team(int teamId, String teamEaseId, int leaderId, int teamIconResId, String leaderName, String teamName, String teamContent, String teamIconUrl, int assetId, String addTime, boolean isLeader, Boolean isPublic, String createTime, int unReadMsgCount, int isVerified, int isStick) {
        TeamId                      = teamId;
        TeamEaseId                  = teamEaseId;
        LeaderId                    = leaderId;
        TeamIconResId               = teamIconResId;
        LeaderName                  = leaderName;
        TeamName                    = teamName;
        TeamContent                 = teamContent;
        TeamIconUrl                 = teamIconUrl;
        AssetId                     = assetId;
        AddTime                     = addTime;
        IsLeader                    = isLeader;
        // isPublic arrives as a boxed Boolean and is unboxed into the primitive field here, so
        // passing null throws NullPointerException during construction.
        IsPublic                    = isPublic;
        CreateTime                  = createTime;
        UnReadMsgCount              = unReadMsgCount;
        IsVerified      = isVerified;
        IsStick = isStick;
    }

    // get value
    public int getTeamId() {
        return TeamId;
    }

    public String getTeamEaseId() {
        return TeamEaseId;
    }

    public int getLeaderId() {
        return  LeaderId;
    }

    public int getTeamIconResId() {
        return TeamIconResId;
    }

    public String getTeamName() {
        return TeamName;
    }

    public String getTeamContent() {
        return TeamContent;
    }

    public String getTeamIconUrl() {
        return TeamIconUrl;
    }

    public int getAssetId() {
        return AssetId;
    }

    public String getLeaderName() {
        return LeaderName;
    }

    public String getAddTime() {
        return AddTime;
    }

    /**
     * Returns the stored leader flag only; it is not compared with LeaderId.
     */
    public boolean getIsLeader() {
        return IsLeader;
    }

    public  boolean getIsPublic() {
        return IsPublic;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public int getUnReadMsgCount() {
        return UnReadMsgCount;
    }

    /**
     * Overwrites rather than adds: a count of 2 set with 5 becomes 5, not 7. No lower bound is
     * enforced.
     */
    public void setMsgCount(int count) {
        UnReadMsgCount  = count;
    }

    public int getIsVerified() {
        return  IsVerified;
    }

    public int getIsStick() {
        return IsStick;
    }
}
