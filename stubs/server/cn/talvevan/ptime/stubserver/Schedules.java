/*
 * Stand-in backend: events, team schedules and the timetable import.
 */
package cn.talvevan.ptime.stubserver;

public class Schedules {

    static void register() {
    }
}
