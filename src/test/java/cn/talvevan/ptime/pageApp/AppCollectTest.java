/*
 * Checks the collections screen against the collects table for user 1. Rows load from the server,
 * a tap opens the collected page in WebAppHolder, and a confirmed long press deletes the row from
 * both the list and the Store. Before each test, setUp signs in, starts the home screen and draws
 * off the intent it fires, so each test's nextIntent sees only what AppCollect starts.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;

import static cn.talvevan.ptime.AppRun.row;
import static cn.talvevan.ptime.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Collections (AppCollect): the user's list, opening one in the web app holder, deleting one. */
@RunWith(RobolectricTestRunner.class)
public class AppCollectTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        AppRun.nextIntent();
    }

    @Test
    public void theCollectionsListOpenAndOneIsDeleted() throws Exception {
        // Nothing in the app starts AppCollect; it is started as the system would, with no extras.
        AppCollect collect = AppRun.start(AppCollect.class);
        RecyclerView list = (RecyclerView) collect.findViewById(R.id.collect_rv);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("新图书馆开放", text(row(list, 0), R.id.collect_item_title));
        assertEquals("二食堂捡到的校园卡", text(row(list, 1), R.id.collect_item_desc));

        // Row 1 is the second collection. Its intent hands WebAppHolder the page URL and the
        // signed-in user id 1 as extras.
        row(list, 1).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(WebAppHolder.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.schedule-host.example:92/lost", intent.getStringExtra("url"));
        assertEquals(1, intent.getIntExtra("user_id", 0));

        row(list, 0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the dialog's positive button deletes; the long press alone only asks.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNull(Store.find("collects", "id", 1));
        // After id 1 goes, the remaining collection moves up to row 0.
        assertEquals("校园卡招领", text(row(list, 0), R.id.collect_item_title));
    }

    @Test
    public void twoCollectionsDeletedOneRightAfterTheOtherBothGo() throws Exception {
        AppCollect collect = AppRun.start(AppCollect.class);
        RecyclerView list = (RecyclerView) collect.findViewById(R.id.collect_rv);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Deletes rows 0 and 1 back to back, without waiting for the first delete to reach the
        // server. Both rows must still leave the list and the user's collects.
        for (int position = 0; position < 2; position++) {
            row(list, position).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, Store.where("collects", "user_id", 1).size());
    }
}
