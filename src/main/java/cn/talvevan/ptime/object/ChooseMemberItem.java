/*
 * Member entry for a selection list, holding a member id, a name and a boolean chosen flag passed
 * to the constructor. There is no setter, so changing the choice needs a new object.
 */
package cn.talvevan.ptime.object;

public class ChooseMemberItem {

    private int TeamMemberId;
    private int MemberId;
    private String MemberName;
    private boolean IsChosen;

    public ChooseMemberItem(int memberId, String memberName, boolean isChosen) {
        MemberId = memberId;
        MemberName = memberName;
        IsChosen = isChosen;
    }

    public int getTeamMemberId() {
        return TeamMemberId;
    }

    public int getMemberId() {
        return MemberId;
    }

    public String getMemberName() {
        return MemberName;
    }

    public boolean getMemberChosen() {
        return IsChosen;
    }

}
