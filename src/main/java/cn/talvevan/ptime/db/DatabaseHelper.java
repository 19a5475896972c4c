/*
 * Creates and migrates the app's local SQLite database, ptime.db, at schema version 3. A fresh
 * install goes through onCreate, which builds every table at its latest layout and seeds the
 * settings rows. An existing database at an older version goes through onUpgrade, which replays
 * the ALTER statements stored in versionContent for each version step in order. Callers share one
 * helper through getInstance, and the DAO classes obtain their database handles from that shared
 * helper.
 */
package cn.talvevan.ptime.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper{
    /**
     * File name passed to SQLiteOpenHelper; the database is stored under this name in the app's
     * database directory.
     */
    private static final String DB_NAME = "ptime.db";
    /**
     * Current schema version. When the stored version is lower, onUpgrade runs with the old and
     * new numbers. Raising this value needs a matching list keyed by the new number in
     * versionContent, and the new columns added to onCreate.
     */
    private static final int version = 3;
    /**
     * Lazily created shared helper, returned by getInstance.
     */
    private static DatabaseHelper instance = null;
    /**
     * Maps a target version to the statements that move the schema from the previous version to
     * that one, e.g. key 3 holds the changes from 2 to 3.
     */
    private HashMap<Integer , ArrayList<String>> versionContent ;

    /**
     * Builds the upgrade map on each construction, so an instance made directly with new also
     * carries the full migration list.
     */
    public DatabaseHelper(Context context) {
        super(context , DB_NAME , null , version);
        versionContent = new HashMap<Integer , ArrayList<String>>();
        ArrayList<String> listQueryV2 = new ArrayList<String>();
        /**
         * 在版本2 更新之时添加到message表中新字段 message_is_urgent int(1) 是否紧急
         */
        listQueryV2.add(" alter table `message` add `message_is_urgent` int(1) not null default 0 ");
        // Version 2 statements run only when the stored database was at version 1.
        this.versionContent.put(2 , listQueryV2);
        /**
         * 在版本3 更新之时添加到team 字段 置顶 认证
         */
        ArrayList<String> listQueryV3 = new ArrayList<String>();
        listQueryV3.add(" alter table `team` add `is_verified` int(1) not null default 0 ");
        listQueryV3.add(" alter table `team` add `is_stick` int(1) not null default 0 ");
        // Version 3 statements run for databases stored at version 1 or 2. From 1, the version 2
        // list runs first.
        this.versionContent.put(3 , listQueryV3);
    }

    /**
     * Creates the helper on the first call with that call's context; later calls return the same
     * object and ignore their argument.
     */
    public static DatabaseHelper getInstance(Context pContext){
        if(instance == null){
            instance = new DatabaseHelper(pContext);
        }
        return instance;
    }

    /**
     * 创建基本表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when no database file exists yet, and builds the version 3 layout directly.
        // The columns added by the ALTER lists already appear in these CREATE statements, so a
        // fresh install never needs onUpgrade.
        String createUserSQL = "create table if not exists user("
                + "_id integer primary key autoincrement , username varchar(20) not null , password varchar(60) not null )";
        db.execSQL(createUserSQL);
        String createSettingSQL = "create table if not exists settings(_id integer primary key autoincrement , setting_key varchar(50) not null , setting_value varchar(80) not null )";
        db.execSQL(createSettingSQL);
        String createEventsSQL = "create table if not exists events(_id integer primary key autoincrement , calendar_id int(11) not null , event_id int(11) not null , summary varchar(80) not null , description varchar(100) not null , dtstart varchar(50) not null , dtend varchar(50) not null , duration varchar(11) not null , until varchar(50) not null , rrule varchar(50) not null , created_at varchar(50) not null , updated_at varchar(50) not null , remind int(11) not null , is_deleted int(1) not null , calendar_name varchar(50) not null , user_name varchar(20) not null  )";
        db.execSQL(createEventsSQL);
        String createCalendarSQL = "create table if not exists calendar(_id integer primary key autoincrement , calendar_id int(11) not null ,calendar_name varchar(140) not null , calendar_is_own int(1) not null ,app_id int(11) not null , app_name varchar(50) not null ,is_deleted int(1) not null )";
        db.execSQL(createCalendarSQL);
        // is_stick and is_verified appear here with default 0, matching the version 3 ALTER
        // statements, so new and upgraded installs end up with the same team columns.
        String createTeamSQL = "create table if not exists team(_id integer primary key autoincrement , team_id int(11) not null , team_name varchar(100) not null , description varchar(200) not null , easemob_id varchar(32) not null , team_icon varchar(200) not null , leader_id int(11) not null ,leader_name varchar(20) not null , asset_id int(11) not null , is_stick int(1) not null default 0 ,is_public int(1) not null , is_leader int(1) not null , is_verified int(1) not null default 0 , add_time varchar(100) not null , create_time varchar(50) not null , is_delete int(1) not null )";
        db.execSQL(createTeamSQL);
        String createTeamMemberSQL = "create table if not exists team_member(_id integer primary key autoincrement , team_member_id int(11) not null , team_id int(11) not null , member_id int(11) not null , easemob_id varchar(50) not null , member_state int(1) not null , member_name varchar(20) not null , member_icon varchar(200) not null , member_phone varchar(20) not null , member_email varchar(50) not null , member_number varchar(20) not null , member_add_time varchar(30) not null , member_sex int(1) not null ,is_leader int(1) not null , is_delete int(1) not null )";
        db.execSQL(createTeamMemberSQL);
        String createAssetsSQL = "create table if not exists assets(_id integer primary key autoincrement , asset_id int(11) not null ,asset_inform_id int(11) not null , asset_inform_title varchar(140) not null , asset_last_time varchar(50) not null , asset_name varchar(50) not null, asset_icon varchar(200) not null , asset_unreplied_count int(11) not null , is_delete int(1) not null )";
        db.execSQL(createAssetsSQL);
        // message_is_urgent is included with default 0, the same definition the version 2 upgrade
        // adds.
        String createMessageSQL = "create table if not exists message(_id integer primary key autoincrement , message_id int(11) not null , message_inform_id int(11) not null , message_title varchar(100) not null , message_content varchar(200) not null , asset_id int(11) not null , message_sender varchar(20) not null , message_sender_icon varchar(200) not null , message_send int(11) not null , message_replied_count int(11) not null , message_send_time varchar(50) not null , message_is_closed int(1) not null , message_close_time varchar(50) not null , message_reply_opt_content varchar(200) not null , message_could_reply int(1) not null , message_is_own int(1) not null , message_is_urgent int(1) not null default 0 , message_special varchar(100) not null , message_token varchar(100) not null , is_delete int(1) not null ) ";
        db.execSQL(createMessageSQL);
        String createOptSQL = "create table if not exists reply_opt(_id integer primary key autoincrement , opt_id int(11) not null , message_id int(11) not null , opt_content int(11) not null ,opt_is_expected int(1) not null , opt_replied_count int(11) not null,opt_url_page varchar(500) not null , opt_is_deleted int(1) not null ) ";
        db.execSQL(createOptSQL);
        String createCalRelationSQL = "create table if not exists cal_relation(_id integer primary key autoincrement , pt_event_id int(11) not null ,local_event_id int(11) not null , is_delete int(1) not null ) ";
        db.execSQL(createCalRelationSQL);
        String createEaseSQL = "create table if not exists ease_user(_id integer primary key autoincrement , easemob_id varchar(50) not null ,user_name varchar(20) not null , user_icon varchar(200) not null , is_delete int(1) not null ) ";
        db.execSQL(createEaseSQL);
        // Index on cal_relation.local_event_id for lookups by local calendar event id. It must run
        // after cal_relation is created above.
        String createIndexSQL = "CREATE INDEX local_event_id ON cal_relation(local_event_id)";
        db.execSQL(createIndexSQL);
        String createAccTypeSQL = "create table if not exists account_event_type(_id integer primary key autoincrement ,name varchar(50) not null , team_id int(11) not null ,is_sync int(1) default 0 , is_delete int(1) default 0 ) ";
        db.execSQL(createAccTypeSQL);
        String createAccEvtSQL = "create table if not exists account_event(_id integer primary key autoincrement ,type_id int(11) not null , team_id int(11) not null ,money varchar(20) not null , payer_id int(11) not null ,pay_time varchar(20) not null , add_time varchar(20) not null ,is_sync int(1) default 0 , is_delete int(1) default 0 ) ";
        db.execSQL(createAccEvtSQL);
        String createInformMethod = "create table if not exists inform_method(_id integer primary key autoincrement ,method_id int(11) not null , method_name varchar(20) not null ,method_icon varchar(200) not null , value varchar(200) not null ,grade int(11) not null )";
        db.execSQL(createInformMethod);

        // Schedule table, split over several concatenated strings; note the trailing comma at the
        // end of each piece.
        String createClassTableSQL = "create table if not exists class_table(_id integer primary key autoincrement , class_id varchar(50) not null , subject_name varchar(100) not null ," +
                "teacher_name varchar(20) not null , record_type int(1) not null ,addr varchar(100) not null , week_n varchar(1) not null ," +
                "week_start varchar(3) not null , week_end varchar(3) not null ,class_n varchar(11) not null , others varchar(1000) not null , is_deleted int(1) not null )";
        db.execSQL(createClassTableSQL);

        //插入几个基本参数
        /**
         * 登陆状态 log_state ;
         * 用户名 log_user ;
         * token log_token ;
         * 全局默认摇一摇 whole_shake ;
         * 全局默认响铃 whole_ring ;
         * 全局默认闪光 whole_shine ;
         */

        String insertDefaultValueSQL = "insert into settings(setting_key,setting_value) values ('log_state','0')";
        // Seeds default settings rows once at creation, all stored as text. The three login keys
        // start at '0'.
        db.execSQL(insertDefaultValueSQL);
        String insertDefaultValueSQL1 = "insert into settings(setting_key,setting_value) values ('log_user','0')";
        db.execSQL(insertDefaultValueSQL1);
        String insertDefaultValueSQL2 = "insert into settings(setting_key,setting_value) values ('log_token','0')";
        db.execSQL(insertDefaultValueSQL2);
        // The three whole_* defaults start as 'y'.
        String insertDefaultValueSQL3 = "insert into settings(setting_key,setting_value) values ('whole_shake','y')";
        db.execSQL(insertDefaultValueSQL3);
        String insertDefaultValueSQL4 = "insert into settings(setting_key,setting_value) values ('whole_ring','y')";
        db.execSQL(insertDefaultValueSQL4);
        String insertDefaultValueSQL5 = "insert into settings(setting_key,setting_value) values ('whole_shine','y')";
        db.execSQL(insertDefaultValueSQL5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each version step from oldVersion+1 up to newVersion in ascending order. For
        // example, 1 to 3 runs the version 2 list, then the version 3 list; 2 to 3 runs only the
        // version 3 list. If newVersion is not greater, nothing runs.
        if(newVersion > oldVersion){
            for (int m = oldVersion + 1 ; m <= newVersion ; m++){
                // Steps with no entry in the map, such as a version that only changed onCreate,
                // are skipped.
                if(this.versionContent.containsKey(m)){
                    ArrayList<String> tempContent = this.versionContent.get(m);
                    for (int i = 0 ; i < tempContent.size() ; i++){
                        String tempSqlString = tempContent.get(i);
                        // Statements run in list order. An exception from any of them stops the
                        // remaining statements of this upgrade.
                        db.execSQL(tempSqlString);
                    }
                }
            }
        }
    }
}
