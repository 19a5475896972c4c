/*
 * Exercises the singleton DAOs against Robolectric's SQLite: a team sync that replaces the stored
 * set, a class table replaced as a whole week, and single inserts that must not duplicate rows.
 * Each DAO comes from getInstance(context). The insert test clears its tables first, so its counts
 * cover only the rows it adds.
 */
package cn.talvevan.ptime.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import cn.talvevan.ptime.object.CalendarItem;
import cn.talvevan.ptime.object.ClassTableItem;
import cn.talvevan.ptime.object.MessageAsset;
import cn.talvevan.ptime.object.Team;
import cn.talvevan.ptime.object.TeamMember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The third argument, leaderId, is what getAllTeamInfo(…, true, userId) matches on below. The
     * creation date's day is the id.
     */
    private static Team team(int id, int leaderId, String name) {
        return new Team(id, "ease" + id, leaderId, 0, "leader", name, "", "/icon", 0, "2026-01-0" + id, false, true, "", 0, 0, 0);
    }

    @Test
    public void teamSyncKeepsOnlyTheServersTeamsAndFiltersCreatedOnes() {
        TeamDao dao = TeamDao.getInstance(context);
        dao.checkTeamInfo(context, new ArrayList<Team>(Arrays.asList(team(1, 7, "篮球队"), team(2, 8, "合唱团"))));
        // The second sync drops team 1, renames team 2 and adds team 3, so only the server's
        // latest list should remain.
        dao.checkTeamInfo(context, new ArrayList<Team>(Arrays.asList(team(2, 8, "合唱团二队"), team(3, 7, "辩论队"))));

        // With false, every stored team is returned whatever the leader, here teams 2 and 3.
        ArrayList<Team> all = dao.getAllTeamInfo(context, false, 7);
        assertEquals(2, all.size());
        // Team 1 was left out of the latest sync, so it is no longer stored.
        assertFalse(dao.checkSingleTeam(context, 1));
        assertEquals("合唱团二队", dao.getTeamInfo(context, 2).getTeamName());
        // With true, only teams led by user 7 remain. Team 2 is led by 8, and team 1, also led by
        // 7, was dropped, which leaves team 3.
        ArrayList<Team> created = dao.getAllTeamInfo(context, true, 7);
        assertEquals(1, created.size());
        assertEquals(3, created.get(0).getTeamId());
    }

    @Test
    public void classTableReplacesTheWeekAndFindsOneClass() {
        ClassTableDao dao = ClassTableDao.getInstance(context);
        // All seven days are put in the map, days 1 to 7, even those with no classes.
        HashMap<Integer, ArrayList<ClassTableItem>> week = new HashMap<Integer, ArrayList<ClassTableItem>>();
        for (int day = 1; day <= 7; day++) {
            week.put(day, new ArrayList<ClassTableItem>());
        }
        week.get(1).add(new ClassTableItem("c1", "高等数学", "张老师", 0, "A101", "1", "1", "16", "1-2", ""));
        week.get(3).add(new ClassTableItem("c2", "大学英语", "李老师", 0, "B202", "3", "1", "8", "3-4", ""));
        dao.updateAllClassTable(context, week);
        // Day 3 is emptied and the week saved again, so class c2 must disappear. The update
        // replaces the stored table and does not merge into it.
        week.get(3).clear();
        dao.updateAllClassTable(context, week);

        ArrayList<ClassTableItem> classes = dao.getAllClassTable(context);
        assertEquals(1, classes.size());
        assertEquals("高等数学", classes.get(0).getSubjectName());
        assertEquals("A101", dao.getSingleClass(context, "c1").getAddr());
        // An unknown class id yields an item whose class id is empty, not null.
        assertTrue(dao.getSingleClass(context, "none").getClassId().isEmpty());
    }

    private static TeamMember member(int id, int memberId) {
        // The third argument is the member id that getTeamMemberInfoByIds matches. The fourth, 4,
        // is the team value the lookups below pass.
        return new TeamMember(id, "ease" + id, memberId, 4, 1, 0, "/icon", "成员" + id, "", "", "", "2026-01-0" + id, false, true, false);
    }

    @Test
    public void singleInsertsStoreANewRowOnceAndItsLookupFindsIt() {
        TeamDao teamDao = TeamDao.getInstance(context);
        // Starts from an empty team table so the count below sees only this test's rows.
        teamDao.deleteAllTeamInfo(context);
        teamDao.insertTeamInfo(context, team(4, 7, "读书会"));
        // The same team is inserted twice; the count below expects one row, so a repeated insert
        // must not add a duplicate.
        teamDao.insertTeamInfo(context, team(4, 7, "读书会"));
        assertEquals("读书会", teamDao.getTeamInfo(context, 4).getTeamName());
        assertEquals(1, teamDao.getAllTeamInfo(context, false, 7).size());

        TeamMemberDao memberDao = TeamMemberDao.getInstance(context);
        memberDao.deleteAllTeamMemberInfo(context, 0);
        memberDao.insertTeamMemberInfo(context, member(1, 101));
        memberDao.insertTeamMemberInfo(context, member(2, 102));
        // Member 2 is inserted a second time; only two members should be stored.
        memberDao.insertTeamMemberInfo(context, member(2, 102));
        assertEquals(2, memberDao.getAllTeamMemberInfo(context, 4).size());
        // Both member ids, 101 and 102, are found within team 4.
        assertEquals(2, memberDao.getTeamMemberInfoByIds(context, new int[]{101, 102}, 4).size());

        AssetDao assetDao = AssetDao.getInstance(context);
        assetDao.deleteAllAssetInfo(context);
        assetDao.insertAssetInfo(context, new MessageAsset(9, 90, "例会", "2026-12-01 09:00:00", "集合", "/icon", 0));
        // A repeated asset insert leaves a single row.
        assetDao.insertAssetInfo(context, new MessageAsset(9, 90, "例会", "2026-12-01 09:00:00", "集合", "/icon", 0));
        assertEquals("例会", assetDao.getAssetInfo(context, 9).getAssetInformTitle());
        assertEquals(1, assetDao.getAllAssetInfo(context).size());

        CalendarDao calendarDao = CalendarDao.getInstance(context);
        calendarDao.deleteAllCalendarInfo(context);
        // insertCalenarInfo is called twice with the same calendar item; getAllCalendarInfo must
        // still report one.
        calendarDao.insertCalenarInfo(context, new CalendarItem(5, "课程表", 1, 2, "课表"));
        calendarDao.insertCalenarInfo(context, new CalendarItem(5, "课程表", 1, 2, "课表"));
        assertEquals("课程表", calendarDao.getCalendarInfo(context, 5).getCalendarName());
        assertEquals(1, calendarDao.getAllCalendarInfo(context).size());
    }
}
