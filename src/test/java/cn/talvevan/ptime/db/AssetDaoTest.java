/*
 * Checks that syncing the asset list through AssetDao flags assets missing from a later sync as
 * deleted and updates the ones still listed, without touching the stored teams. A team is seeded
 * first, two asset syncs follow, and the assets rows are then read raw through the shared
 * DatabaseHelper.
 */
package cn.talvevan.ptime.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import cn.talvevan.ptime.object.MessageAsset;
import cn.talvevan.ptime.object.Team;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AssetDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MessageAsset asset(int id, String title) {
        // The second argument is id * 10 and the day of the month is the id, so asset(2, ...)
        // gives 20 and "2026-12-02 09:00:00". Single-digit ids keep a two-digit day.
        return new MessageAsset(id, id * 10, title, "2026-12-0" + id + " 09:00:00", "集合" + id, "/icon", 0);
    }

    /** The asset's is_delete flag and inform title. */
    private String row(int assetId) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("select is_delete, asset_inform_title from assets where asset_id = ?",
                new String[]{String.valueOf(assetId)});
        // Assumes the asset row exists; with no row, reading column 0 fails instead of returning a
        // value.
        cursor.moveToFirst();
        // Joins the flag and the title with one space, e.g. "1 例会" for a flagged asset.
        String row = cursor.getInt(0) + " " + cursor.getString(1);
        cursor.close();
        return row;
    }

    @Test
    public void aRefreshOfTheSetsFlagsTheDroppedSetsAndLeavesTheTeamsAlone() {
        TeamDao teamDao = TeamDao.getInstance(context);
        teamDao.checkTeamInfo(context, new ArrayList<Team>(Arrays.asList(new Team(1, "ease1", 7, 0, "leader", "篮球队",
                "", "/icon", 0, "2026-01-01", false, true, "", 0, 0, 0))));
        AssetDao assetDao = AssetDao.getInstance(context);
        assetDao.checkAssetInfo(context, new ArrayList<MessageAsset>(Arrays.asList(asset(1, "例会"), asset(2, "聚餐"))));
        // This sync lists only asset 2, now retitled, so asset 1 should be flagged and asset 2
        // should keep flag 0 with its new title.
        assetDao.checkAssetInfo(context, new ArrayList<MessageAsset>(Arrays.asList(asset(2, "聚餐改期"))));

        assertEquals("1 例会", row(1));
        assertEquals("0 聚餐改期", row(2));
        // The one team seeded above is still listed after both asset syncs.
        assertEquals(1, teamDao.getAllTeamInfo(context, false, 7).size());
    }
}
