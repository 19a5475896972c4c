/*
 * Holds one timetable record. Every field except RecordType is a string, and the constructor
 * stores the values exactly as given, with no parsing.
 */
package cn.talvevan.ptime.object;

public class ClassTableItem {
    /**
     * Unlike most ids in this package, this one is a String.
     */
    private String ClassId;
    private String SubjectName;
    private String TeacherName;
    /**
     * The only int field; the values it can hold are not defined here.
     */
    private int RecordType;
    private String Addr;
    /**
     * The week number, week range and class slot are raw strings; the code reading them must parse
     * them.
     */
    private String WeekN;
    private String WeekStart;
    private String WeekEnd;
    private String ClassN;
    /**
     * Free-form extra text, passed through unchanged.
     */
    private String Others;

    public ClassTableItem(String classId, String subjectName, String teacherName, int recordType, String addr, String weekN, String weekStart, String weekEnd, String classN, String others) {
        ClassId = classId;
        SubjectName = subjectName;
        TeacherName = teacherName;
        RecordType = recordType;
        Addr = addr;
        WeekN = weekN;
        WeekStart = weekStart;
        WeekEnd = weekEnd;
        ClassN = classN;
        Others = others;
    }

    public String getClassId() {
        return ClassId;
    }

    public String getSubjectName() {
        return SubjectName;
    }

    public String getTeacherName() {
        return TeacherName;
    }

    public int getRecordType() {
        return RecordType;
    }

    public String getAddr() {
        return Addr;
    }

    public String getWeekN() {
        return WeekN;
    }

    public String getWeekStart() {
        return WeekStart;
    }

    public String getWeekEnd() {
        return WeekEnd;
    }

    public String getClassN() {
        return ClassN;
    }

    public String getOthers() {
        return Others;
    }
}
