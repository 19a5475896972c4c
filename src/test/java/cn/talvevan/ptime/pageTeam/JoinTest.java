/*
 * Robolectric tests for joining a team from the join screen that the message tab's tool box opens.
 * The tests cover joining by typed code, by a gallery picture holding a QR code, by search, and by
 * recommendation. Each test reaches the screen through teamJoin, which keeps the home team list in
 * a field so a test can check it after joining. Results are checked on screen, in toasts, and in
 * the Store's team_members rows, where state 1 means joined and state 0 means the application
 * awaits approval. The scan helper feeds a picture through a content URI registered on the shadow
 * ContentResolver and delivers it as the gallery's activity result.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.BitmapUtil;
import cn.talvevan.ptime.fragment.TeamListTest;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Joining a team from the message tab's tool box: by code, by a QR picture, by search; recommended teams. */
@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    /**
     * Set by teamJoin. aCodeJoinsTheTeamWhichThenShowsInTheList reads it after resuming home to
     * see the new team.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppRun.server();
    }

    /** Opens the join screen from the message tab's tool box. */
    private TeamJoin teamJoin(String number, int teams) throws Exception {
        // The home activity is kept by TeamListTest.homeScreen, and its fragment1 holds the tool
        // box button.
        list = TeamListTest.teamList(number, teams);
        TeamListTest.homeScreen.get().getSupportFragmentManager().findFragmentByTag("fragment1")
                .getView().findViewById(R.id.action_b).performClick();
        return (TeamJoin) AppRun.follow(AppRun.nextIntent());
    }

    private static JSONObject member(int teamId, int userId) {
        // Scans the team's rows in order and returns the first with the user id. It returns null
        // when there is none, which the invalid-code test asserts.
        for (JSONObject member : Store.where("team_members", "team_id", teamId)) {
            if (member.optInt("user_id") == userId) {
                return member;
            }
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted, such as the join request, before
        // the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of a search or recommendation list that shows the team. */
    private static View row(Activity screen, int listId, String name) {
        // Only attached children are searched, so a row scrolled out of view is reported as not
        // shown.
        RecyclerView rows = (RecyclerView) screen.findViewById(listId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.search_team_name)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void aCodeJoinsTheTeamWhichThenShowsInTheList() throws Exception {
        teamJoin("20160002", 2).findViewById(R.id.by_invite_code).performClick();
        TeamJoinCode join = (TeamJoinCode) AppRun.follow(AppRun.nextIntent());
        EditText first = (EditText) join.findViewById(R.id.team_join_code_1);
        EditText second = (EditText) join.findViewById(R.id.team_join_code_2);
        // ZZZ plus 999 is not a team's code. The server's refusal shows as a toast, and no row is
        // added for user 2 in team 3.
        first.setText("ZZZ");
        second.setText("999");
        shadowOf(join).clickMenuItem(R.id.team_join_code_done);
        AppRun.waitFor(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(member(3, 2));

        // The first half is typed in lower case and still joins team 3, whose code JK56LM the QR
        // test below encodes.
        first.setText("jk5");
        second.setText("6LM");
        shadowOf(join).clickMenuItem(R.id.team_join_code_done);
        // The screen closes on success, and the success toast is read only after it finishes.
        AppRun.waitFor(join::isFinishing);
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, member(3, 2).getInt("state"));

        // Pausing and resuming the home screen makes its list fetch again, so the newly joined
        // 羽毛球队 appears.
        TeamListTest.homeScreen.pause().resume();
        AppRun.waitFor(() -> TeamListTest.names(list).contains("羽毛球队"));
    }

    /** Scans a picture the user picks from the gallery on the join screen; returns what the app opens. */
    private static Intent scan(TeamJoin join, Bitmap image) throws Exception {
        join.findViewById(R.id.by_scan_qrcode).performClick();
        ScanActivity scan = (ScanActivity) AppRun.follow(AppRun.nextIntent());
        scan.findViewById(R.id.scan_pick_image).performClick();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is turned into PNG bytes at quality 100, and a fresh stream over those bytes
        // is handed out for each read of the URI.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Any content URI works here, because the shadow resolver answers for exactly this URI
        // with the PNG above.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        ShadowActivity shadow = shadowOf(scan);
        // Answers the gallery pick that the scan screen started for a result, as if the user chose
        // the picture.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        // Returns the intent the scan screen started after decoding, which carries the found code
        // as team_code.
        return AppRun.nextIntent();
    }

    @Test
    public void aQrPictureOfTheTeamLinkOpensTheTeamToJoin() throws Exception {
        // The 300-pixel QR code holds the team link, and the screen takes the code from the link's
        // last segment, JK56LM.
        Intent found = scan(teamJoin("20160002", 2), BitmapUtil.createQRCode("http://api.sample-host.example/i/JK56LM", 300));
        assertEquals("JK56LM", found.getStringExtra("team_code"));
        TeamInfo info = (TeamInfo) AppRun.follow(found);
        AppRun.waitFor(() -> AppRun.texts(info).contains("羽毛球队"));
        assertTrue(AppRun.texts(info).contains("王芳"));
        // Applying from this screen joins at once, giving state 1 rather than a pending 0.
        info.findViewById(R.id.team_apply_btn).performClick();
        AppRun.waitFor(info::isFinishing);
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, member(3, 2).getInt("state"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aScreenshotOfTheTeamsQrScreenOpensTheTeamToJoin() throws Exception {
        // The code is changed before the QR screen opens, so the picture encodes the link for
        // WL9MVD.
        Store.find("teams", "id", 3).put("invite_code", "WL9MVD");
        TeamJoin join = teamJoin("20160002", 2);
        // The team's QR screen on a 720x1280 phone, opened as InviteMethod does; the picture is its screenshot.
        TeamQrCode qr = AppRun.start(TeamQrCode.class, new Intent().putExtra("team_id", 3).putExtra("team_name", "羽毛球队"));
        ImageView image = (ImageView) qr.findViewById(R.id.qrcode_image);
        AppRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] at = new int[2];
        // Gives the image's top-left corner in screen pixels. The qualifier makes the screen 360
        // by 640 dp at xhdpi, that is 720 by 1280 pixels.
        image.getLocationOnScreen(at);
        int[] screen = new int[720 * 1280];
        Arrays.fill(screen, Color.WHITE);
        // The QR bitmap is pasted into the white screen buffer at offset y·720+x with a stride of
        // 720. For example, a corner at (40, 300) starts at 300·720+40 = 216040.
        code.getPixels(screen, at[1] * 720 + at[0], 720, 0, 0, code.getWidth(), code.getHeight());
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        shot.setPixels(screen, 0, 720, 0, 0, 720, 1280);

        // The decoder has to find the code within a full-screen picture, not a tight crop.
        Intent found = scan(join, shot);
        assertEquals("WL9MVD", found.getStringExtra("team_code"));
        TeamInfo info = (TeamInfo) AppRun.follow(found);
        AppRun.waitFor(() -> AppRun.texts(info).contains("羽毛球队"));
    }

    @Test
    public void aSearchByNameOrContentPagesAndAppliesToATeam() throws Exception {
        // Adds 25 public teams whose names lack 街舞 but whose description has it, with codes S10001
        // to S10025, so the search matches by content.
        for (int i = 1; i <= 25; i++) {
            Store.insert("teams", new JSONObject().put("name", "兴趣小组" + i).put("description", "一起跳街舞")
                    .put("icon", "").put("leader_id", 3).put("is_public", 1).put("is_verified", 0)
                    .put("invite_code", "S" + (10000 + i)).put("created_at", "2026-11-01 10:00:00"));
        }
        teamJoin("20160001", 1).findViewById(R.id.by_search).performClick();
        TeamSearch search = (TeamSearch) AppRun.follow(AppRun.nextIntent());
        // The screen first shows a list containing 羽毛球队. The search results must replace it.
        AppRun.waitFor(() -> AppRun.texts(search).contains("羽毛球队"));

        // Started with the keyboard's search key, then again with the icon: each pages on from its first page.
        EditText field = (EditText) search.findViewById(R.id.search_content);
        field.setText("街舞");
        RecyclerView results = (RecyclerView) search.findViewById(R.id.team_search_list);
        Runnable[] starts = {() -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH),
                () -> search.findViewById(R.id.team_search_click_icon).performClick()};
        for (Runnable start : starts) {
            start.run();
            // The first page holds 20 of the 25 matches, and load-more brings the other 5. The
            // loop's second pass checks that a new search starts again from page one instead of
            // continuing.
            AppRun.waitFor(() -> !AppRun.texts(search).contains("羽毛球队") && results.getAdapter().getItemCount() == 20);
            assertTrue(AppRun.texts(search).contains("+ 点击加载更多"));
            search.findViewById(R.id.load_more_wrap).performClick();
            AppRun.waitFor(() -> results.getAdapter().getItemCount() == 25);
        }

        ((EditText) search.findViewById(R.id.search_content)).setText("羽毛");
        search.findViewById(R.id.team_search_click_icon).performClick();
        // 羽毛 matches exactly one team, whose row is then tapped.
        AppRun.waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertTrue(AppRun.texts(search).contains("羽毛球队"));
        row(search, R.id.team_search_list, "羽毛球队").findViewById(R.id.search_team_add).performClick();
        confirm();
        AppRun.waitFor(() -> "加入申请已提交，请等待审核".equals(ShadowToast.getTextOfLatestToast()));
        // A search application only asks to join. After the confirmation, user 1's row in team 3
        // has state 0, pending review.
        assertEquals(0, member(3, 1).getInt("state"));
    }

    @Test
    public void acceptingARecommendationJoinsAndAnEmptyTeamAsksFirst() throws Exception {
        teamJoin("20160001", 1).findViewById(R.id.by_search).performClick();
        TeamSearch search = (TeamSearch) AppRun.follow(AppRun.nextIntent());
        // This text marks the recommendation for a team without members.
        AppRun.waitFor(() -> AppRun.texts(search).contains("暂无成员，加入即成为创始人"));

        // Tapping 摄影社 joins without a dialog, and the accepted recommendation leaves one row for
        // user 1 in the Store.
        row(search, R.id.team_recommend_list, "摄影社").performClick();
        AppRun.waitFor(() -> member(2, 1) != null);
        assertEquals(1, member(2, 1).getInt("state"));
        assertEquals(1, Store.where("team_recommends", "user_id", 1).size());

        // Runs pending UI work so the list reflects the first join before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The memberless team asks for confirmation first, then joins with state 1.
        row(search, R.id.team_recommend_list, "计算机学院2016级1班").performClick();
        confirm();
        AppRun.waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, member(4, 1).getInt("state"));
    }

    @Test
    public void twoRecommendationsAcceptedAtOnceLeaveTheOtherShown() throws Exception {
        // A third recommendation, team 3, so that after two are accepted exactly one row is left.
        Store.insert("team_recommends", new JSONObject().put("user_id", 1).put("team_id", 3));
        teamJoin("20160001", 1).findViewById(R.id.by_search).performClick();
        TeamSearch search = (TeamSearch) AppRun.follow(AppRun.nextIntent());
        AppRun.waitFor(() -> AppRun.texts(search).contains("羽毛球队"));

        // the second is tapped before the first one's answer is handled
        row(search, R.id.team_recommend_list, "摄影社").performClick();
        // Polls the Store directly, up to 500 times 20 ms (about 10 s), until the first join is
        // recorded. A further 200 ms pause follows before the second tap.
        for (int i = 0; i < 500 && member(2, 1) == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        row(search, R.id.team_recommend_list, "羽毛球队").performClick();
        AppRun.waitFor(() -> member(3, 1) != null);
        // After both answers settle, only the untouched 计算机学院2016级1班 row may remain.
        AppRun.settle();
        RecyclerView rows = (RecyclerView) search.findViewById(R.id.team_recommend_list);
        assertEquals(1, rows.getChildCount());
        row(search, R.id.team_recommend_list, "计算机学院2016级1班");
    }
}
