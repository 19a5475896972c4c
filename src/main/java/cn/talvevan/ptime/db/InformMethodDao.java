/*
 * Keeps a local copy of the inform_method table: a batch upsert keyed by method_id, per-row value
 * and grade updates, a full delete, and lookups of the stored value. Like the other DAOs, each
 * method opens a writable handle through the DatabaseHelper singleton, stores it in the static db
 * field, and closes it before returning. Lookups return an empty string when no row matches.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.InformMethodItem;

import java.util.ArrayList;

public class InformMethodDao {
    /**
     * Static and shared by every instance; the constructor reassigns helper, and each method
     * overwrites db.
     */
    public static DatabaseHelper helper;
    public static SQLiteDatabase db;
    private static InformMethodDao instance = null;

    /**
     * Lazily creates one DAO; later contexts are ignored.
     */
    public static InformMethodDao getInstance(Context pContext) {
        if (instance == null) {
            instance = new InformMethodDao(pContext);
        }
        return instance;
    }

    public InformMethodDao(Context pContext) {
        helper = DatabaseHelper.getInstance(pContext);
    }

    /**
     * Reads every row of inform_method into a list, in cursor order.
     */
    public ArrayList<InformMethodItem> getAllInformMethod(Context context) {
        db = helper.getInstance(context).getWritableDatabase();
        String sqlString = " select * from inform_method where 1 = 1 ";
        Cursor cursor = db.rawQuery(sqlString, null);
        ArrayList<InformMethodItem> informMethodItems = new ArrayList<InformMethodItem>();
        while (cursor.moveToNext()) {
            // The outer moveToNext positions on the first row, and the inner loop reads a row and
            // advances after each item. When advancing fails it breaks, and the outer moveToNext
            // then also returns false. Each row is therefore read once; with 3 rows the inner loop
            // reads rows 0, 1, 2 and breaks.
            for (int i = 0; i < cursor.getCount(); i++) {
                InformMethodItem informMethodItem = new InformMethodItem(cursor.getInt(cursor.getColumnIndex("method_id")), cursor.getString(cursor.getColumnIndex("method_name")),
                        cursor.getString(cursor.getColumnIndex("method_icon")), cursor.getString(cursor.getColumnIndex("value")), cursor.getInt(cursor.getColumnIndex("grade")));
                informMethodItems.add(informMethodItem);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        return informMethodItems;
    }

    /**
     * Returns the value of the last matching row, or an empty string when method_id is not
     * present.
     */
    public String getTargetMethodValue(Context context, int methodId) {
        db = helper.getInstance(context).getWritableDatabase();
        String queryString = "select * from inform_method where method_id = '" + methodId + "'";
        Cursor cursor = db.rawQuery(queryString, null);
        String result = "";
        while (cursor.moveToNext()) {
            result = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Upserts each item by method_id. The shared fields go into one ContentValues object, and
     * method_id is added only on the insert path.
     */
    public void checkInformMethod(Context context, ArrayList<InformMethodItem> informMethodItems) {
        db = helper.getInstance(context).getWritableDatabase();
        for (int i = 0; i < informMethodItems.size(); i++) {
            InformMethodItem informMethodItem = informMethodItems.get(i);
            int tempMethodId = informMethodItem.getInformMethodID();
            String sqlString = "select * from inform_method where method_id = '" + tempMethodId + "' ";
            Cursor cursor = db.rawQuery(sqlString, null);
            int tempCount = cursor.getCount();
            cursor.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put("method_name", informMethodItem.getInformMethodName());
            contentValues.put("method_icon", informMethodItem.getInformMethodIcon());
            contentValues.put("value", informMethodItem.getInformValue());
            contentValues.put("grade", informMethodItem.getInformMethodGrade());
            if (tempCount > 0) {
                db.update("inform_method", contentValues, "method_id = '" + tempMethodId + "'", null);
            } else {
                // method_id is set only for new rows; on update it serves as the where key.
                contentValues.put("method_id", informMethodItem.getInformMethodID());
                db.insert("inform_method", null, contentValues);
            }
        }
        db.close();
    }

    public void deleteAllInformMethod(Context context) {
        db = helper.getInstance(context).getWritableDatabase();
        // A null where clause removes every row of the table.
        db.delete("inform_method", null, null);
        db.close();
    }

    /**
     * Returns the value of the first row whose method_id is 4, or an empty string when there is
     * none.
     */
    public String getPhoneNumber(Context context) {
        db = helper.getInstance(context).getWritableDatabase();
        String queryString = "select * from inform_method where method_id = 4";
        Cursor cursor = db.rawQuery(queryString, null);
        String phoneString = "";
        if (cursor.moveToNext()) {
            phoneString = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        db.close();
        return phoneString;
    }

    /**
     * Changes only the value column. When no row has this method_id, zero rows are updated and
     * nothing is inserted.
     */
    public void updateInformMethod(Context context, int methodId, String methodValue) {
        db = helper.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("value", methodValue);
        db.update("inform_method", contentValues, "method_id = '" + methodId + "'", null);
        db.close();
    }

    /**
     * Changes only the grade column, with the same no-insert behaviour when the id is absent.
     */
    public void updateInformMethodGrade(Context context, int methodId, int grade) {
        db = helper.getInstance(context).getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("grade", grade);
        db.update("inform_method", contentValues, "method_id = '" + methodId + "'", null);
        db.close();
    }
}
