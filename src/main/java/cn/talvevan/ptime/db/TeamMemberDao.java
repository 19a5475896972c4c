/*
 * Keeps team member records in the local SQLite table team_member, following the same pattern as
 * TeamDao: a singleton whose methods open the database from the given Context, hold it in a static
 * field, run their queries or writes and close it. checkTeamMemberInfo syncs one team's members by
 * flagging them all deleted and then updating or inserting each incoming member with the flag
 * cleared. getAllTeamMemberInfo then lists only visible members whose member_state is 1. The three
 * TeamMember readers share one column mapping and differ in their final boolean argument, and a
 * separate lookup returns just id, name and icon as an EaseUserInfo.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.EaseUserInfo;
import cn.talvevan.ptime.object.TeamMember;

import java.util.ArrayList;

/**
 * 类 名 称：cn.talvevan.ptime.db.TeamMemberDao
 * 功能描述：团队成员数据操作
 */
public class TeamMemberDao {

    /**
     * Set by the constructor; the methods fetch the helper again through
     * DatabaseHelper.getInstance with their own Context.
     */
    public static DatabaseHelper helper;
    /**
     * Static handle reassigned by every method, holding whichever database the latest call opened.
     */
    public static SQLiteDatabase db;

    private static TeamMemberDao instance = null;

    //获取唯一实例对象
    public static TeamMemberDao getInstance(Context pContext){
        // Created on the first call only; later calls return the same object whatever Context they
        // pass.
        if(instance == null){
            instance = new TeamMemberDao(pContext);
        }
        return instance;
    }
    //获取数据库帮助类
    public TeamMemberDao(Context pContext){
        helper = DatabaseHelper.getInstance(pContext);
    }

    //查询数据库id是Easemob的联系人
    public EaseUserInfo getTeamMemberInfoByEaseId(Context context, String easeId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        // Uses a ? placeholder and selects only the three columns the EaseUserInfo constructor
        // needs; String.valueOf turns a null easeId into the text "null".
        String sqlString = "select easemob_id,member_name,member_icon from team_member where easemob_id = ?";
        Cursor cursor = db.rawQuery(sqlString,new String[]{String.valueOf(easeId)});
        // Returned with three empty strings when no member has this id; only the first match is
        // used otherwise.
        EaseUserInfo tempEaseMemberInfo = new EaseUserInfo("","","");
        if (cursor.moveToNext()) {
            tempEaseMemberInfo = new EaseUserInfo(cursor.getString(cursor.getColumnIndex("easemob_id")),
                    cursor.getString(cursor.getColumnIndex("member_name")),
                    cursor.getString(cursor.getColumnIndex("member_icon")));
        }
        cursor.close();
        db.close();
        return tempEaseMemberInfo;
    }

    //查询数据库中该团队所有联系人
    public ArrayList<TeamMember> getAllTeamMemberInfo(Context context, int teamId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        // Only this team's members that are not flagged deleted and whose member_state is 1,
        // newest member_add_time first.
        String sqlString = " select * from team_member where team_id = ' " + teamId + " ' and member_state = 1 and is_delete = 0 order by member_add_time desc";
        Cursor cursor = db.rawQuery(sqlString,null);
        ArrayList<TeamMember> teamMembers = new ArrayList<TeamMember>();
        // The first moveToNext guards the empty case and positions on row 0; each pass reads a row
        // and advances at the end, so with 2 rows it adds rows 0 and 1 and breaks when the second
        // advance fails.
        if (cursor.moveToNext()) {
            for(int i=0;i<cursor.getCount();i++){
                // The sixth argument is fixed at 1 and the final boolean is true here, whereas
                // getTeamMemberInfoByIds and getTeamMemberInfo pass false; is_leader and
                // member_sex become booleans by comparing with 1.
                TeamMember tempTeamMember = new TeamMember(
                        cursor.getInt(cursor.getColumnIndex("team_member_id")),
                        cursor.getString(cursor.getColumnIndex("easemob_id")),
                        cursor.getInt(cursor.getColumnIndex("member_id")),
                        cursor.getInt(cursor.getColumnIndex("team_id")),
                        cursor.getInt(cursor.getColumnIndex("member_state")),
                        1,
                        cursor.getString(cursor.getColumnIndex("member_icon")),
                        cursor.getString(cursor.getColumnIndex("member_name")),
                        cursor.getString(cursor.getColumnIndex("member_phone")),
                        cursor.getString(cursor.getColumnIndex("member_email")),
                        cursor.getString(cursor.getColumnIndex("member_number")),
                        cursor.getString(cursor.getColumnIndex("member_add_time")),
                        cursor.getInt(cursor.getColumnIndex("is_leader")) == 1 ? true : false,
                        cursor.getInt(cursor.getColumnIndex("member_sex")) == 1 ? true : false, true);
                teamMembers.add(tempTeamMember);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        return teamMembers;
    }

    //根据id查询信息
    public ArrayList<TeamMember> getTeamMemberInfoByIds(Context context, int[] ids, int teamId){
        ArrayList<TeamMember> teamMembers = new ArrayList<TeamMember>();
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // An empty ids array skips the query and returns an empty list.
        if(ids.length == 0){
            db.close();
        }else{
            // Builds the IN list by appending each id with a trailing comma and then cutting the
            // last character: ids {4, 9} give "(4,9," then "(4,9" and finally "(4,9)".
            String targetIdString = "(";
            for (int id:ids) {
                targetIdString += id + ",";
            }
            targetIdString = targetIdString.substring(0, targetIdString.length() - 1);
            targetIdString += ")";
            // No is_delete or member_state filter, so members hidden by checkTeamInfo or in
            // another state are returned as well; an id repeated in ids still yields each row
            // once, since IN tests each row a single time.
            String sqlString = "select * from team_member where member_id in " + targetIdString + " and team_id = " + teamId;
            Cursor c = db.rawQuery(sqlString, null);
            // The cursor starts before the first row, so this loop reads every row, including the
            // first.
            while (c.moveToNext()) {
                TeamMember teamMember = new TeamMember(
                        c.getInt(c.getColumnIndex("team_member_id")),
                        c.getString(c.getColumnIndex("easemob_id")),
                        c.getInt(c.getColumnIndex("member_id")),
                        c.getInt(c.getColumnIndex("team_id")),
                        c.getInt(c.getColumnIndex("member_state")),
                        1,
                        c.getString(c.getColumnIndex("member_icon")),
                        c.getString(c.getColumnIndex("member_name")),
                        c.getString(c.getColumnIndex("member_phone")),
                        c.getString(c.getColumnIndex("member_email")),
                        c.getString(c.getColumnIndex("member_number")),
                        c.getString(c.getColumnIndex("member_add_time")),
                        c.getInt(c.getColumnIndex("is_leader")) == 1 ? true : false,
                        c.getInt(c.getColumnIndex("member_sex")) == 1 ? true : false, false);
                teamMembers.add(teamMember);
            }
            c.close();
            db.close();
        }
        return teamMembers;
    }

    //查询单个信息
    public TeamMember getTeamMemberInfo(Context context, int teamMemberId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        String sqlString = " select * from team_member where team_member_id = ' " + teamMemberId + " ' ";
        Cursor cursor = db.rawQuery(sqlString,null);
        // Default with team_member_id 0 and member_state 1, returned when no row matches.
        TeamMember tempTeamMember = new TeamMember(0,"",0,0,1,0,"","","","","","",false,false,false);
        if (cursor.moveToNext()) {
            tempTeamMember = new TeamMember(
                    cursor.getInt(cursor.getColumnIndex("team_member_id")),
                    cursor.getString(cursor.getColumnIndex("easemob_id")),
                    cursor.getInt(cursor.getColumnIndex("member_id")),
                    cursor.getInt(cursor.getColumnIndex("team_id")),
                    cursor.getInt(cursor.getColumnIndex("member_state")),
                    1,
                    cursor.getString(cursor.getColumnIndex("member_icon")),
                    cursor.getString(cursor.getColumnIndex("member_name")),
                    cursor.getString(cursor.getColumnIndex("member_phone")),
                    cursor.getString(cursor.getColumnIndex("member_email")),
                    cursor.getString(cursor.getColumnIndex("member_number")),
                    cursor.getString(cursor.getColumnIndex("member_add_time")),
                    cursor.getInt(cursor.getColumnIndex("is_leader")) == 1 ? true : false,
                    cursor.getInt(cursor.getColumnIndex("member_sex")) == 1 ? true : false, false);
        }
        cursor.close();
        db.close();
        return tempTeamMember;
    }
    //成员不存在时写入成员信息
    public void insertTeamMemberInfo(Context context, TeamMember teamMember){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        int tempTeamMemberId = teamMember.getTeamMemberId();
        // Checked by team_member_id only, flagged rows included, so an existing member is neither
        // updated nor revived.
        String sqlString = "select * from team_member where team_member_id = ' " + tempTeamMemberId + " ' ";
        Cursor cursor = db.rawQuery(sqlString,null);
        int tempcount = cursor.getCount();
        cursor.close();
        if(tempcount == 0){
            ContentValues values = new ContentValues();
            values.put("team_member_id", teamMember.getTeamMemberId());
            values.put("team_id", teamMember.getTeamId());
            values.put("member_id", teamMember.getMemberId());
            values.put("easemob_id", teamMember.getTeamMemberEaseId());
            values.put("member_name", teamMember.getMemberName());
            values.put("member_icon", teamMember.getMemberIcon());
            values.put("member_phone", teamMember.getMemberPhone());
            values.put("member_email", teamMember.getMemberEmail());
            values.put("member_number", teamMember.getMemberNumber());
            values.put("member_add_time", teamMember.getMemberAddTime());
            // The booleans are stored as 1 or 0, the form the readers compare against.
            values.put("member_sex", teamMember.getSex() ? 1 : 0);
            values.put("is_leader", teamMember.getIsLeader() ? 1 : 0);
            values.put("member_state", teamMember.getMemberState());
            values.put("is_delete", 0);
            db.insert("team_member",null,values);
        }
        db.close();
    }
    //删除该团队成员
    public void deleteTeamMemberInfo(Context context, int teamMemberId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Removes the row outright rather than setting is_delete.
        String sqlString = "delete from team_member where team_member_id = ' " + teamMemberId + " ' ";
        db.execSQL(sqlString);
        db.close();
    }
    //删除所有该团队成员
    public void deleteAllTeamMemberInfo(Context context, int teamId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        String sqlString = "delete from team_member where 1 = 1";
        // A teamId of 0 or below keeps the query that empties the whole table; a positive id
        // removes only that team's members.
        if(teamId > 0){
            //删除该团队信息
            sqlString = "delete from team_member where team_id = ' " + teamId + " ' ";
        }
        db.execSQL(sqlString);
        db.close();
    }
    //判断本地接口联系人是否需要修改以及是否存在
    public void checkTeamMemberInfo(Context context, ArrayList<TeamMember> teamMembers, int teamId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Flags only this team's rows, so other teams are untouched; members missing from
        // teamMembers stay hidden afterwards, and an empty list hides the whole team.
        String sqlString = "update team_member set is_delete = 1 where team_id = ' " + teamId + " ' ";
        db.execSQL(sqlString);
        //将该团队所有成员标记为删除
        for(int i=0;i<teamMembers.size();i++){

            TeamMember teamMember = teamMembers.get(i);
            //遍历传入的成员
            int tempTeamMemberId = teamMember.getTeamMemberId();
            // Matched by team_member_id without regard to team_id or is_delete, so an existing row
            // is revived instead of being duplicated.
            sqlString = "select * from team_member where team_member_id = ' " + tempTeamMemberId + " ' ";
            Cursor cursor = db.rawQuery(sqlString,null);
            int tempCount = cursor.getCount();
            cursor.close();
            if(tempCount > 0){
                //有则修改
                ContentValues values = new ContentValues();
                // team_id is overwritten from the incoming member, so a matched row takes the
                // team_id given by that member even when it differs from the teamId argument.
                values.put("team_id", teamMember.getTeamId());
                values.put("member_id", teamMember.getMemberId());
                values.put("easemob_id", teamMember.getTeamMemberEaseId());
                values.put("member_name", teamMember.getMemberName());
                values.put("member_icon", teamMember.getMemberIcon());
                values.put("member_phone", teamMember.getMemberPhone());
                values.put("member_email", teamMember.getMemberEmail());
                values.put("member_number", teamMember.getMemberNumber());
                values.put("member_sex", teamMember.getSex() ? 1 : 0);
                values.put("is_leader", teamMember.getIsLeader() ? 1 : 0);
                values.put("member_add_time", teamMember.getMemberAddTime());
                // member_state is written in both branches, so the member_state = 1 filter in
                // getAllTeamMemberInfo follows the incoming value.
                values.put("member_state", teamMember.getMemberState());
                values.put("is_delete", 0);
                // Every column except team_member_id is replaced and the deleted flag cleared.
                db.update("team_member",values,"team_member_id = '" + tempTeamMemberId + "' ",null);
            }
            else {
                //无则添加
                ContentValues values = new ContentValues();
                values.put("team_member_id", teamMember.getTeamMemberId());
                values.put("team_id", teamMember.getTeamId());
                values.put("easemob_id", teamMember.getTeamMemberEaseId());
                values.put("member_id", teamMember.getMemberId());
                values.put("member_name", teamMember.getMemberName());
                values.put("member_icon", teamMember.getMemberIcon());
                values.put("member_phone", teamMember.getMemberPhone());
                values.put("member_email", teamMember.getMemberEmail());
                values.put("member_number", teamMember.getMemberNumber());
                values.put("member_add_time", teamMember.getMemberAddTime());
                values.put("member_sex", teamMember.getSex() ? 1 : 0);
                values.put("is_leader", teamMember.getIsLeader() ? 1 : 0);
                values.put("member_state", teamMember.getMemberState());
                values.put("is_delete", 0);
                // New members are inserted with is_delete 0, so they survive this sync until the
                // next call flags the team again.
                db.insert("team_member", null,values);
            }
        }
        db.close();
    }
}
