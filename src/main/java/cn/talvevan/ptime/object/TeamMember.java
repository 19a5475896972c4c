/*
 * Holds one member of a team. It keeps a membership id, a string id under TeamMemberEaseId, the
 * member's user id and the team id, and an int state. It also keeps an icon both as a resource id
 * and as a string, the name, phone, email, number and add time as strings, and three booleans
 * under IsLeader, Sex and MemberCouldOpera. All fields are fixed in the constructor and only read
 * through getters, since there are no setters.
 */
package cn.talvevan.ptime.object;

public class TeamMember {
    private int     TeamMemberId;
    private String  TeamMemberEaseId;
    /**
     * MemberId and TeamMemberId are separate fields that the class keeps without linking them, so
     * neither can be derived from the other here.
     */
    private int     MemberId;
    private int     TeamId;
    /**
     * MemberState is a plain int, and this class gives its values no meaning and does no range
     * check.
     */
    private int     MemberState;
    private int     MemberIconResId;
    private String  MemberIcon;
    private String  MemberName;
    private String  MemberPhone;
    private String  MemberEmail;
    private String  MemberNumber;
    private String  MemberAddTime;
    private boolean IsLeader;
    private boolean Sex;
    private boolean MemberCouldOpera;

    // Constructor
    public TeamMember(int teamMemberId, String teamMemberEaseId, int memberId, int teamId, int memberState, int memberIconResId, String memberIcon, String memberName, String memberPhone, String memberEmail, String memberNumber, String memberAddTime, boolean isLeader, boolean sex, boolean memberCouldOpera) {
        // Each of the fifteen arguments goes into its matching field in order; strings are not
        // checked, so nulls pass straight through to the getters.
        TeamMemberId                    = teamMemberId;
        TeamMemberEaseId                = teamMemberEaseId;
        MemberId                        = memberId;
        TeamId                          = teamId;
        MemberState                     = memberState;
        MemberIconResId                 = memberIconResId;
        MemberIcon                      = memberIcon;
        MemberName                      = memberName;
        MemberPhone                     = memberPhone;
        MemberEmail                     = memberEmail;
        MemberNumber                    = memberNumber;
        MemberAddTime                   = memberAddTime;
        IsLeader                        = isLeader;
        Sex                             = sex;
        MemberCouldOpera                = memberCouldOpera;

    }

    // get value
    public int getTeamMemberId() {
        return TeamMemberId;
    }

    public String getTeamMemberEaseId() {
        return TeamMemberEaseId;
    }

    public int getMemberId() {
        return MemberId;
    }

    public int getTeamId() {
        return TeamId;
    }

    public int getMemberState() {
        return MemberState;
    }

    public int getMemberIconResId() {
        return MemberIconResId;
    }

    public String getMemberIcon() {
        return MemberIcon;
    }

    public String getMemberName() {
        return MemberName;
    }

    public String getMemberPhone() {
        return MemberPhone;
    }

    public String getMemberEmail() {
        return MemberEmail;
    }

    public String getMemberNumber() {
        return MemberNumber;
    }

    public String getMemberAddTime() {
        return MemberAddTime;
    }

    public boolean getIsLeader() {
        return IsLeader;
    }

    public boolean getSex() {
        return Sex;
    }

    public boolean getMemberCouldOpera() {
        return MemberCouldOpera;
    }
}
