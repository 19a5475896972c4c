/*
 * Caches team records in the local SQLite table team, reached through DatabaseHelper. Each method
 * opens the database from the Context it is given and keeps the handle in the static db field
 * before running its query or write. Rows are hidden rather than removed through the is_delete
 * flag: checkTeamInfo marks every row deleted and then revives or inserts the teams it receives,
 * and getAllTeamInfo, checkSingleTeam and getTeamIdByAssetId skip flagged rows. Both readers turn
 * rows into Team objects with the same column-to-argument mapping.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.Team;

import java.util.ArrayList;

/**
 * 类 名 称：cn.talvevan.ptime.db.TeamDao
 * 功能描述：团队数据操作
 */

public class TeamDao {

    /**
     * Set by the constructor, but the methods below fetch the helper again from
     * DatabaseHelper.getInstance with their own Context instead of reading this field.
     */
    public static DatabaseHelper helper;
    /**
     * Static handle reassigned at the start of every method, so it holds whichever database the
     * most recent call opened.
     */
    public static SQLiteDatabase db;

    private static TeamDao instance = null;

    //获取唯一实例对象
    public static TeamDao getInstance(Context pContext){
        // Created on the first call only; later calls return the same object and ignore the
        // Context they pass.
        if(instance == null){
            instance = new TeamDao(pContext);
        }
        return instance;
    }
    //获取数据库帮助类
    public TeamDao(Context pContext){
        helper = DatabaseHelper.getInstance(pContext);
    }
    //查询团队列表
    public ArrayList<Team> getAllTeamInfo(Context context, boolean isCreate, int userId){
        db = DatabaseHelper.getInstance(context).getReadableDatabase();

        // Default query lists every team not flagged deleted, newest add_time first; userId is not
        // used on this path.
        String sqlString = " select * from team where is_delete = 0 order by add_time desc";
        //查询我管理的团队 或 查询我加入的团队
        if (isCreate) {
            // When isCreate is true the list narrows to teams whose leader_id matches userId, with
            // the same is_delete filter and ordering.
            sqlString = " select * from team where leader_id = ' " + userId + " ' and is_delete = 0 order by add_time desc ";
        }
        Cursor cursor = db.rawQuery(sqlString,null);
        ArrayList<Team> teams = new ArrayList<Team>();
        // This first moveToNext both moves onto row 0 and returns an empty list when there are no
        // rows; each pass then reads the current row and advances at the end, so with 3 rows it
        // builds Teams from rows 0, 1 and 2 and breaks when the third advance fails.
        if (cursor.moveToNext()) {
            for(int i=0;i<cursor.getCount();i++){
                // The fourth and fourteenth arguments are fixed at 1 and 0 rather than read from a
                // column, and the is_leader and is_public integers become booleans by comparing
                // with 1.
                Team tempTeam = new Team(cursor.getInt(cursor.getColumnIndex("team_id")),
                        cursor.getString(cursor.getColumnIndex("easemob_id")),
                        cursor.getInt(cursor.getColumnIndex("leader_id")),
                        1,
                        cursor.getString(cursor.getColumnIndex("leader_name")),
                        cursor.getString(cursor.getColumnIndex("team_name")),
                        cursor.getString(cursor.getColumnIndex("description")),
                        cursor.getString(cursor.getColumnIndex("team_icon")),
                        cursor.getInt(cursor.getColumnIndex("asset_id")),
                        cursor.getString(cursor.getColumnIndex("add_time")),
                        cursor.getInt(cursor.getColumnIndex("is_leader")) == 1 ? true : false,
                        cursor.getInt(cursor.getColumnIndex("is_public")) == 1 ? true : false,
                        cursor.getString(cursor.getColumnIndex("create_time")),
                        0,
                        cursor.getInt(cursor.getColumnIndex("is_verified")),
                        cursor.getInt(cursor.getColumnIndex("is_stick")));
                teams.add(tempTeam);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        return teams;
    }
    public Team getTeamInfo(Context context, int teamId){//按团队ID获取单个团队
        db = DatabaseHelper.getInstance(context).getWritableDatabase();

        // No is_delete filter here, so a team hidden by checkTeamInfo is still returned.
        String sqlString = " select * from team where team_id = ' " + teamId + " ' ";
        Cursor cursor = db.rawQuery(sqlString,null);

        // Returned unchanged when no row matches, so callers get a Team with team id 0 and empty
        // strings instead of null.
        Team tempTeam = new Team(
                0,
                "114355374424850960",
                1,
                1,
                "",
                "",
                "",
                "",
                1,
                "",
                false,
                false,
                "",
                0,
                0,
                0);
        // Only the first matching row is read.
        if (cursor.moveToNext()) {
            tempTeam = new Team(cursor.getInt(cursor.getColumnIndex("team_id")),
                    cursor.getString(cursor.getColumnIndex("easemob_id")),
                    cursor.getInt(cursor.getColumnIndex("leader_id")),
                    1,
                    cursor.getString(cursor.getColumnIndex("leader_name")),
                    cursor.getString(cursor.getColumnIndex("team_name")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("team_icon")),
                    cursor.getInt(cursor.getColumnIndex("asset_id")),
                    cursor.getString(cursor.getColumnIndex("add_time")),
                    cursor.getInt(cursor.getColumnIndex("is_leader")) == 1 ? true : false,
                    cursor.getInt(cursor.getColumnIndex("is_public")) == 1 ? true : false,
                    cursor.getString(cursor.getColumnIndex("create_time")),
                    0,
                    cursor.getInt(cursor.getColumnIndex("is_verified")),
                    cursor.getInt(cursor.getColumnIndex("is_stick")));
        }
        cursor.close();
        db.close();
        return tempTeam;
    }
    //团队不存在时写入团队信息
    public void insertTeamInfo(Context context, Team team){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        int tempteamid = team.getTeamId();
        // Existence is checked by team_id alone, flagged rows included, so an existing team is
        // left as it is rather than updated or revived.
        String sqlString = "select * from team where team_id = ' " + tempteamid + " ' ";
        Cursor cursor = db.rawQuery(sqlString,null);
        int tempcount = cursor.getCount();
        // Only the row count is needed, so the cursor is closed before the insert.
        cursor.close();
        if(tempcount == 0){
            ContentValues values = new ContentValues();
            values.put("team_id", team.getTeamId());
            values.put("easemob_id", team.getTeamEaseId());
            values.put("team_name", team.getTeamName());
            values.put("description", team.getTeamContent());
            values.put("leader_id", team.getLeaderId());
            values.put("leader_name", team.getLeaderName());
            values.put("team_icon", team.getTeamIconUrl());
            values.put("asset_id",team.getAssetId());
            values.put("add_time", team.getAddTime());
            // is_leader and is_public go in straight from the getters here, while checkTeamInfo
            // maps is_public with ? 1 : 0 itself.
            values.put("is_leader", team.getIsLeader());
            values.put("is_public", team.getIsPublic());
            values.put("create_time", team.getCreateTime());
            values.put("is_verified", team.getIsVerified());
            values.put("is_stick", team.getIsStick());
            // New rows start visible to the queries that filter on is_delete = 0.
            values.put("is_delete", 0);
            db.insert("team", null, values);
        }
        db.close();
    }
    //删除团队
    public void deleteTeamInfo(Context context, int teamId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Removes the row outright, unlike the is_delete flag that checkTeamInfo sets.
        String sqlString = "delete from team where team_id = '" + teamId + "' ";
        db.execSQL(sqlString);
        db.close();
    }
    //删除所有团队信息
    public void deleteAllTeamInfo(Context context){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Removes every row, flagged or not.
        String sqlString = "delete from team where 1 = 1 ";
        db.execSQL(sqlString);
        db.close();
    }
    //用传入的团队列表同步本地团队
    public void checkTeamInfo(Context context, ArrayList<Team> teams){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // This must run before the loop: every local team absent from teams stays flagged
        // afterwards, and an empty list leaves all of them hidden.
        String sqlString = " update team set is_delete = 1 where 1 = 1 ";
        db.execSQL(sqlString);
        //更新所有团队为删除状态
        for(int i=0;i<teams.size();i++){
            Team tempTeam = teams.get(i);
            //遍历传入的团队
            int tempTeamId = tempTeam.getTeamId();
            // The lookup ignores is_delete, so a previously hidden row is updated and revived
            // rather than inserted a second time.
            sqlString = "select * from team where team_id = '" + tempTeamId + "'";
            Cursor cursor = db.rawQuery(sqlString,null);
            int tempCount = cursor.getCount();
            cursor.close();
            if(tempCount > 0){
                //有则修改
                ContentValues values = new ContentValues();
                values.put("easemob_id", tempTeam.getTeamEaseId());
                values.put("leader_id", tempTeam.getLeaderId());
                values.put("leader_name", tempTeam.getLeaderName());
                values.put("team_name", tempTeam.getTeamName());
                values.put("description", tempTeam.getTeamContent());
                values.put("team_icon", tempTeam.getTeamIconUrl());
                values.put("asset_id",tempTeam.getAssetId());
                values.put("add_time", tempTeam.getAddTime());
                values.put("is_public", tempTeam.getIsPublic() ? 1 : 0);
                values.put("is_leader", tempTeam.getIsLeader());
                values.put("create_time", tempTeam.getCreateTime());
                values.put("is_verified", tempTeam.getIsVerified());
                values.put("is_stick", tempTeam.getIsStick());
                values.put("is_delete", 0);
                // Overwrites every column except team_id and clears the deleted flag.
                db.update("team",values,"team_id = '" + tempTeamId + "' ",null);
            }
            else {
                //无则添加
                ContentValues values = new ContentValues();
                values.put("team_id", tempTeam.getTeamId());
                values.put("easemob_id", tempTeam.getTeamEaseId());
                values.put("leader_id", tempTeam.getLeaderId());
                values.put("leader_name", tempTeam.getLeaderName());
                values.put("team_name", tempTeam.getTeamName());
                values.put("description", tempTeam.getTeamContent());
                values.put("team_icon", tempTeam.getTeamIconUrl());
                values.put("add_time", tempTeam.getAddTime());
                values.put("asset_id",tempTeam.getAssetId());
                values.put("is_public", tempTeam.getIsPublic() ? 1 : 0);
                values.put("is_leader", tempTeam.getIsLeader());
                values.put("create_time", tempTeam.getCreateTime());
                values.put("is_verified", tempTeam.getIsVerified());
                values.put("is_stick", tempTeam.getIsStick());
                values.put("is_delete", 0);
                db.insert("team", null,values);
            }
        }
        db.close();
    }
    //查询数据库中是否已有该团队
    public boolean checkSingleTeam(Context context, int teamId){
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // True only when a row with this team_id exists and is not flagged deleted.
        String sqlString = " select * from team where team_id = '" + teamId + "' and is_delete = 0 ";
        Cursor cursor = db.rawQuery(sqlString,null);

        if (cursor.moveToNext()) {
            cursor.close();
            db.close();
            return true;
        }
        cursor.close();
        db.close();
        return false;
    }
    //根据对应机构ID获取对应团队ID
    public int getTeamIdByAssetId(Context context, int assetId){
        int teamId = 0;
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Takes team_id from the first visible row with this asset_id and leaves teamId at 0 when
        // there is none.
        String sqlString = "select * from team where asset_id = '" + assetId + "' and is_delete = 0";
        Cursor cursor = db.rawQuery(sqlString,null);
        if (cursor.moveToNext()) {
            teamId = cursor.getInt(cursor.getColumnIndex("team_id"));
        }
        cursor.close();
        return teamId;
    }
    //根据对应机构ID获取对应团队名称
    public String getTeamNameByAssetId(Context context, int assetId){
        String teamName = "";
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Unlike getTeamIdByAssetId this ignores is_delete, so a hidden team's name can still be
        // returned; the result is an empty string when nothing matches.
        String sqlString = "select * from team where asset_id = '" + assetId + "'";
        Cursor cursor = db.rawQuery(sqlString,null);
        if (cursor.moveToNext()) {
            teamName = cursor.getString(cursor.getColumnIndex("team_name"));
        }
        cursor.close();
        return teamName;
    }
}
