/*
 * Holds one free-time slot: an id, start and end strings, and an array of names.
 */
package cn.talvevan.ptime.object;

public class FreeTime {
    private int FreeTimeId;
    private String FreeStartTime;
    private String FreeEndTime;
    /**
     * The constructor keeps the caller's array itself, and the getter returns that same array, so
     * writes through either reference change this object.
     */
    private String[] FreeTimePeople;

    public FreeTime(int freetimeId, String freeStartTime, String freeEndTime, String[] freeTimePeople) {
        FreeTimeId = freetimeId;
        FreeStartTime = freeStartTime;
        FreeEndTime = freeEndTime;
        FreeTimePeople = freeTimePeople;
    }

    public int getFreeTimeId() {
        return FreeTimeId;
    }

    public String getFreeStartTime() {
        return FreeStartTime;
    }

    public String getFreeEndTime() {
        return FreeEndTime;
    }

    public String[] getFreeTimePeople() {
        return FreeTimePeople;
    }
}
