/*
 * Holds one notification method: an id, name, icon, value string and int grade. The constructor
 * sets each field, and there are no setters.
 */
package cn.talvevan.ptime.object;

public class InformMethodItem {

    private int InformMethodID;
    private String InformMethodName;
    private String InformMethodIcon;
    /**
     * A free-form string whose meaning depends on the method; it is not validated here.
     */
    private String InformValue;
    /**
     * An int with no range enforced in this class.
     */
    private int InformMethodGrade;


    public InformMethodItem(int informMethodID, String informMethodName, String informMethodIcon, String informValue, int informMethodGrade) {
        InformMethodID = informMethodID;
        InformMethodName = informMethodName;
        InformMethodIcon = informMethodIcon;
        InformValue = informValue;
        InformMethodGrade = informMethodGrade;
    }

    public int getInformMethodID() {
        return InformMethodID;
    }

    public String getInformMethodName() {
        return InformMethodName;
    }

    public String getInformMethodIcon() {
        return InformMethodIcon;
    }

    public String getInformValue() {
        return InformValue;
    }

    public int getInformMethodGrade() {
        return InformMethodGrade;
    }
}
