package cn.talvevan.ptime.object;

/**
 * Holds one team choice: an id, name and icon, set by the constructor and read-only afterwards.
 */
public class ChooseTeamItem {

    private int TeamId;
    private String TeamName;
    private String TeamIcon;

    public ChooseTeamItem(int teamId, String teamName, String teamIcon) {
        TeamId = teamId;
        TeamName = teamName;
        TeamIcon = teamIcon;
    }

    public int getTeamId() {
        return TeamId;
    }

    public String getTeamName() {
        return TeamName;
    }

    public String getTeamIcon() {
        return TeamIcon;
    }

}
