/*
 * Keeps the class timetable in class_table as ClassTableItem rows, with is_deleted marking entries
 * dropped by the last update. Each method opens a writable database through DatabaseHelper into
 * the shared static db field and closes it at the end. updateAllClassTable takes lists keyed 1 to
 * 7, flags all rows deleted, then upserts each listed class by class_id. getAllClassTable returns
 * only unflagged rows ordered by week_n, while getSingleClass looks up one class_id whatever its
 * flag.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.ClassTableItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassTableDao {
	
    public static DatabaseHelper helper; 
    public static SQLiteDatabase db;
    private static ClassTableDao instance = null;

	 /**
	  * The first call creates the shared instance; later calls return it and ignore their context
	  * argument.
	  */
	 public static ClassTableDao getInstance(Context pContext) {
    	 if (instance == null) {
    		instance = new ClassTableDao(pContext);
    	 }
         return instance;
     }
	
	 public ClassTableDao(Context pContext)
	 {
	     helper = DatabaseHelper.getInstance(pContext);
	 }
    
    /**
     * 从DB中获取课程表-全部课程
     */
    public ArrayList<ClassTableItem> getAllClassTable(Context context)
    {
		// 获取一个可写的SQLiteDatabase
		db = helper.getInstance(context).getWritableDatabase();
		ArrayList<ClassTableItem> classTableItems = new ArrayList<ClassTableItem>();
		// Leaves out rows flagged by updateAllClassTable and sorts by week_n ascending.
		String sqlString = "select * from class_table where is_deleted = 0 order by week_n asc";
        Cursor c = db.rawQuery(sqlString, null);
        // Prints the row count to standard output.
        System.out.println(" class count : " + c.getCount());
        // Visits each row once; with no rows the list stays empty.
        while(c.moveToNext()){
        	ClassTableItem classTableItem = new ClassTableItem(
            		c.getString(c.getColumnIndex(("class_id"))),
            		c.getString(c.getColumnIndex(("subject_name"))),
            		c.getString(c.getColumnIndex(("teacher_name"))),
            		c.getInt(c.getColumnIndex(("record_type"))),
            		c.getString(c.getColumnIndex(("addr"))),
            		c.getString(c.getColumnIndex(("week_n"))),
            		c.getString(c.getColumnIndex(("week_start"))),
            		c.getString(c.getColumnIndex(("week_end"))),
            		c.getString(c.getColumnIndex(("class_n"))),
            		c.getString(c.getColumnIndex(("others")))
            );
        	classTableItems.add(classTableItem);
        }
		c.close();
		db.close();
    	return classTableItems;
    }
    
    /**
     * 从DB中根据ID获取单个课程
     */
    public ClassTableItem getSingleClass(Context context, String classId){
		// 获取一个可写的SQLiteDatabase
		db = helper.getInstance(context).getWritableDatabase();
		// Placeholder returned when no row matches: empty strings and record_type 1.
		ClassTableItem classTableItem = new ClassTableItem("", "", "", 1,
				"", "", "", "", "", "");
		// classId is bound as a parameter, and is_deleted is not checked.
		String queryString = "select * from class_table where class_id = ?";
        Cursor c = db.rawQuery(queryString, new String[]{String.valueOf(classId)});
        if(c.moveToNext()){
        	classTableItem = new ClassTableItem(
            		c.getString(c.getColumnIndex(("class_id"))),
            		c.getString(c.getColumnIndex(("subject_name"))),
            		c.getString(c.getColumnIndex(("teacher_name"))),
            		c.getInt(c.getColumnIndex(("record_type"))),
            		c.getString(c.getColumnIndex(("addr"))),
            		c.getString(c.getColumnIndex(("week_n"))),
            		c.getString(c.getColumnIndex(("week_start"))),
            		c.getString(c.getColumnIndex(("week_end"))),
            		c.getString(c.getColumnIndex(("class_n"))),
            		c.getString(c.getColumnIndex(("others")))
            );
        }
		c.close();
		db.close();
    	return classTableItem;
    }

    /**
     * 按星期一至星期日批量更新课程表
     */
    public void updateAllClassTable(Context context, HashMap<Integer, ArrayList<ClassTableItem>> classTableItems)
    {
		// 获取一个可写的SQLiteDatabase
		db = helper.getInstance(context).getWritableDatabase();
		// Flags every row first. Only classes present in the map are reset to 0 below, so classes
		// left out disappear from getAllClassTable.
		String sqlString = "update class_table set is_deleted = 1 where 1 = 1";
    	db.execSQL(sqlString);
		// Reads exactly keys 1 through 7 and ignores all other keys. Each of these seven must map
		// to a list, possibly empty, because a missing key gives null and size() then throws
		// NullPointerException.
		for(int i = 1; i <= 7; i++){
	        ArrayList<ClassTableItem> weekDayClassTableItems = classTableItems.get(i);
	        // Empty lists are skipped.
	        if(weekDayClassTableItems.size() != 0){
	        	for(int j = 0; j < weekDayClassTableItems.size(); j++){
	        		ClassTableItem weekDayClassTableItem = weekDayClassTableItems.get(j);
	        		String checkString = "select * from class_table where class_id = ?";
	        		Cursor cursor = db.rawQuery(checkString, new String[]{String.valueOf(weekDayClassTableItem.getClassId())});
			    	// class_id is left out of these values so updates keep the key; it is added
			    	// only when inserting.
			    	ContentValues contentValues = new ContentValues();
			    	contentValues.put("subject_name", weekDayClassTableItem.getSubjectName());
			    	contentValues.put("teacher_name", weekDayClassTableItem.getTeacherName());
			    	contentValues.put("record_type", weekDayClassTableItem.getRecordType());
			    	contentValues.put("addr", weekDayClassTableItem.getAddr());
			    	contentValues.put("week_n", weekDayClassTableItem.getWeekN());
			    	contentValues.put("week_start", weekDayClassTableItem.getWeekStart());
			    	contentValues.put("week_end", weekDayClassTableItem.getWeekEnd());
			    	contentValues.put("class_n", weekDayClassTableItem.getClassN());
			    	contentValues.put("others", weekDayClassTableItem.getOthers());
			    	contentValues.put("is_deleted", 0);
	        		// Example: a list holding class ids A and B, where only A is stored, updates A
	        		// and inserts B, both with is_deleted 0.
	        		if(cursor.getCount() == 0){       //如果数据库中无该条信息,添加之
	        			contentValues.put("class_id", weekDayClassTableItem.getClassId());
			    		db.insert("class_table", null, contentValues);
	        		}else{
	        			db.update("class_table", contentValues, "class_id = ?", new String[]{String.valueOf(weekDayClassTableItem.getClassId())});
	        		}
	        		// Closed after the branch, since its count decides between insert and update.
	        		cursor.close();
	        	}
	        }
		}
        db.close();
    }
    
}
