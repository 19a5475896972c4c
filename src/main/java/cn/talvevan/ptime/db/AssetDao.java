/*
 * Reads and writes rows of the assets table, each mapped to a MessageAsset with seven fields.
 * Every method opens a writable database through DatabaseHelper, stores it in the shared static db
 * field, runs its SQL and closes it before returning. checkAssetInfo syncs the table with a fresh
 * list: it flags every row is_delete = 1, then clears the flag on each listed asset, inserting
 * those not yet stored. The read methods do not filter on that flag.
 */
package cn.talvevan.ptime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.talvevan.ptime.object.MessageAsset;

import java.util.ArrayList;

public class AssetDao {
	
    /**
     * Static, so all AssetDao objects share it; each constructor call overwrites it with the
     * helper for the given context.
     */
    public static DatabaseHelper helper; 
    /**
     * Reassigned at the start of every method and closed before that method returns.
     */
    public static SQLiteDatabase db;
    private static AssetDao instance = null;

	/**
	 * The first call creates the shared instance; later calls return it and ignore their context
	 * argument.
	 */
	public static AssetDao getInstance(Context pContext) {
      	 if (instance == null) {
      		instance = new AssetDao(pContext);
      	 }
         return instance;
     }
	
	 /**
	  * Public, so more instances can still be built, and each one replaces the static helper.
	  */
	 public AssetDao(Context pContext)
	 {
	     helper = DatabaseHelper.getInstance(pContext);
	 }

    /**
     * 从DB中获取收件箱-全部,所有items
     */
    public ArrayList<MessageAsset> getAllAssetInfo(Context context)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// Rows come back ordered by asset_last_time descending. is_delete is not filtered, so rows
    	// flagged by checkAssetInfo are still returned.
    	String sqlString = " select * from assets order by asset_last_time desc";
        Cursor cursor = db.rawQuery(sqlString, null);
        ArrayList<MessageAsset> teamAssets = new ArrayList<MessageAsset>();
    	// moveToNext lands on the first row, and each pass reads one row. The inner moveToNext
    	// check stops the loop when the cursor runs out. With 3 rows it reads row 1, moves, reads
    	// row 2, moves, reads row 3, then moveToNext fails and the loop breaks. An empty result
    	// skips the loop and returns an empty list.
    	if (cursor.moveToNext()) {
    		// 游标对象指定要第一行数据
    		for (int i = 0; i < cursor.getCount(); i++) {
    			MessageAsset tempAsset = new MessageAsset(
    					cursor.getInt(cursor.getColumnIndex("asset_id")),
    					cursor.getInt(cursor.getColumnIndex("asset_inform_id")),
    					cursor.getString(cursor.getColumnIndex("asset_inform_title")),
    					cursor.getString(cursor.getColumnIndex("asset_last_time")),
    					cursor.getString(cursor.getColumnIndex("asset_name")),
    					cursor.getString(cursor.getColumnIndex("asset_icon")),
    					cursor.getInt(cursor.getColumnIndex("asset_unreplied_count"))
                );
    			teamAssets.add(tempAsset);
    			// 指定将游标移到下一行
    			if (!cursor.moveToNext()) {
    				break;
    			}
    		}
    	}
    	cursor.close();
        db.close();
    	
    	return teamAssets;
    }


    
    /**
     * 从DB中根据ID获取收件箱-单个,所有items
     */
    public MessageAsset getAssetInfo(Context context, int assetId)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	String sqlString = " select * from assets where asset_id = \' " + assetId + " \' ";
        Cursor cursor = db.rawQuery(sqlString, null);
        
        // Returned unchanged when no row matches, so callers get id 0 and empty strings instead of
        // null.
        MessageAsset messageAsset = new MessageAsset(0, 0, "", "",
            "", "", 0
        );
    	// Only the first matching row is read.
    	if (cursor.moveToNext()) {
			messageAsset = new MessageAsset(
				cursor.getInt(cursor.getColumnIndex("asset_id")),
				cursor.getInt(cursor.getColumnIndex("asset_inform_id")),
				cursor.getString(cursor.getColumnIndex("asset_inform_title")),
				cursor.getString(cursor.getColumnIndex("asset_last_time")),
				cursor.getString(cursor.getColumnIndex("asset_name")),
				cursor.getString(cursor.getColumnIndex("asset_icon")),
				cursor.getInt(cursor.getColumnIndex("asset_unreplied_count"))
            );
    	}
    	cursor.close();
        db.close();
    	
    	return messageAsset;
    }
    
    /**
     * 插入收件箱
     */
    public void insertAssetInfo(Context context, MessageAsset tempAsset)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	int tempAssetId = tempAsset.getAssetId();
    	String sqlString = "select * from assets where asset_id = \' "
    						+ tempAssetId  + " \' ";
        Cursor cursor = db.rawQuery(sqlString, null);
        int tempCount = cursor.getCount();
    	// Inserts only when no row has this id. An existing row is left as it is and is not
    	// updated.
    	if (tempCount == 0) {
    		ContentValues contentValues = new ContentValues();
    		//添加待提交数据
    		contentValues.put("asset_id", tempAsset.getAssetId());
    		contentValues.put("asset_inform_id", tempAsset.getAssetInformId());
    		contentValues.put("asset_inform_title", tempAsset.getAssetInformTitle());
    		contentValues.put("asset_last_time", tempAsset.getAssetLastTime());
    		contentValues.put("asset_name", tempAsset.getAssetName());
    		contentValues.put("asset_icon", tempAsset.getAssetIcon());
    		contentValues.put("asset_unreplied_count", tempAsset.getAssetUnrepliedCount());
    		// New rows start with is_delete 0, the same value checkAssetInfo writes for listed
    		// assets.
    		contentValues.put("is_delete", 0);
    		//插入新值
    		db.insert("assets", null, contentValues);
    	}
        cursor.close();
        db.close();
    }

    
    /**
     * 从DB中根据ID删除收件箱-单个
     */
    public void deleteAssetInfo(Context context, int asset_id)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// Removes the row outright, unlike checkAssetInfo, which only sets is_delete.
    	String sqlString = "delete from assets where asset_id = \' " + asset_id + " \' "; 
        db.execSQL(sqlString);
        db.close();
    }

    /**
     * 从DB中删除收件箱-全部
     */
    public void deleteAllAssetInfo(Context context)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
    	// The always-true condition deletes every row in assets.
    	String sqlString = "delete from assets where 1 = 1 "; 
        db.execSQL(sqlString);
        db.close();
    }


    /**
     * Example: stored ids 1 and 2 with a list holding 2 and 3. Row 1 ends with is_delete 1, row 2
     * is updated with is_delete 0, and row 3 is inserted with is_delete 0.
     */
    public void checkAssetInfo(Context context, ArrayList<MessageAsset> messageAssets)
    {
        // 获取一个可写的SQLiteDatabase
        db = helper.getInstance(context).getWritableDatabase();
		// This must run before the loop, because the loop resets is_delete to 0 only for listed
		// ids.
		String sqlString = " update assets set is_delete = 1 where 1 = 1 ";
        db.execSQL(sqlString);

    	// An empty list leaves every stored row flagged is_delete = 1.
    	for (int i = 0; i < messageAssets.size(); i++) {
            MessageAsset tempMessageAsset = messageAssets.get(i);
    		int tempMessageAssetId =  tempMessageAsset.getAssetId();
			sqlString = "select * from assets where asset_id = '"
    							+ tempMessageAssetId  + "' ";
        	Cursor cursor = db.rawQuery(sqlString, null);
        	// The cursor is needed only for its row count, so it is closed before any write.
        	int tempCount = cursor.getCount();
        	cursor.close();
			// asset_id is left out here so an update does not rewrite the key; it is added only in
			// the insert branch.
			ContentValues contentValues = new ContentValues();
			contentValues.put("asset_inform_id", tempMessageAsset.getAssetInformId());
			contentValues.put("asset_inform_title", tempMessageAsset.getAssetInformTitle());
			contentValues.put("asset_last_time", tempMessageAsset.getAssetLastTime());
			contentValues.put("asset_name", tempMessageAsset.getAssetName());
			contentValues.put("asset_icon", tempMessageAsset.getAssetIcon());
			contentValues.put("asset_unreplied_count", tempMessageAsset.getAssetUnrepliedCount());
			contentValues.put("is_delete", 0);
			if (tempCount > 0) {
				//需要更新
                db.update("assets", contentValues, "asset_id = '"+tempMessageAssetId+"'", null);
			}
			else { // 尚未存在项目
				//需要新增
				contentValues.put("asset_id", tempMessageAsset.getAssetId());
				db.insert("assets", null, contentValues);
			}
		}
		
		db.close();

    }
    
}
