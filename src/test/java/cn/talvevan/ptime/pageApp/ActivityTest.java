/*
 * Drives the activity screens end to end under Robolectric. Each test signs in user 20160001, who
 * appears as user id 1 in the URLs and Store rows it checks. It opens a screen and polls with
 * AppRun.waitFor until list counts or preferences settle, then checks the views and the rows the
 * Store holds. Screens are reached by taking the started Intent with AppRun.nextIntent and
 * starting it with AppRun.follow, so the next screen receives exactly the extras its sender put
 * in. The QQ share list on Tencent is static, so it is emptied before every test.
 */
package cn.talvevan.ptime.pageApp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;

import com.tencent.tauth.Tencent;

import static cn.talvevan.ptime.AppRun.row;
import static cn.talvevan.ptime.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activities: the lists (ActivityPageContainer), an activity's page (ActivityDetail) and its comments (ActivityComment). */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

    /**
     * Runs before every test. The share list is cleared here because a share left over from an
     * earlier test would otherwise sit at index 0 when the share test reads it.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        Tencent.sharedToQQ.clear();
    }

    /**
     * JUnit runs this after every test, failed ones included, so AppRun.leave always follows the
     * server start and sign-in done in setUp.
     */
    @After
    public void tearDown() {
        AppRun.leave();
    }

    /**
     * findViewById returns null for an id outside the activity's layout, and the cast passes null
     * through, so a wrong id only fails later with a NullPointerException.
     */
    private static RecyclerView list(android.app.Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /** Opens activity 1 with the intent a row of the lists sends. */
    private static ActivityDetail detail() {
        // The home screen starts first, and the intent it fires is drawn off with nextIntent, so
        // that a test's later nextIntent returns what the detail page starts.
        AppRun.start(NewMainActivity.class);
        AppRun.nextIntent();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetail.class);
        intent.putExtra("id", 1);
        intent.putExtra("title", "迎新晚会");
        intent.putExtra("cover", "http://images.example/activity1-cover.png");
        intent.putExtra("start_time", "2030-09-20 19:00:00");
        intent.putExtra("end_time", "2030-09-20 21:30:00");
        intent.putExtra("organizer", "计算机学院学生会");
        intent.putExtra("place", "大礼堂");
        // With is_like 0 the page opens unliked, so in the like test the first star tap is a like
        // and the second takes it back.
        intent.putExtra("is_like", 0);
        return AppRun.start(ActivityDetail.class, intent);
    }

    /**
     * Returns the first row of the table whose activity_id and user_id both match, or null when
     * none does. optInt reads a missing user_id as 0, so a userId of 0 would also match rows that
     * lack the field.
     */
    private static JSONObject pair(String table, int activityId, int userId) {
        for (JSONObject row : Store.where(table, "activity_id", activityId)) {
            if (row.optInt("user_id") == userId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns -1 when is_like_1 was never written. This lets waitFor tell "not saved yet" apart
     * from the explicit 0 that unliking writes.
     */
    private static int liked(Context context) {
        return context.getSharedPreferences("activity_page", Context.MODE_PRIVATE).getInt("is_like_1", -1);
    }

    @Test
    public void theListsOpenFromTheDiscoverTabAndAnEnrolmentJoinsMine() throws Exception {
        // The discover tab (MoreFragment) lives in the old home screen only.
        AppRun.calendar();
        MainActivity main = AppRun.start(MainActivity.class);
        AppRun.nextIntent();
        // The click starts the container. The test builds it itself with buildActivity rather than
        // follow, so it keeps the controller needed to pause and resume the container around the
        // detail screen.
        main.findViewById(R.id.more_all_activity).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(ActivityPageContainer.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityPageContainer> controller = Robolectric.buildActivity(ActivityPageContainer.class, intent).setup();
        ActivityPageContainer container = controller.get();
        RecyclerView recent = list(container, R.id.rv_recent_activity);
        RecyclerView mine = list(container, R.id.rv_my_activity);
        RecyclerView all = list(container, R.id.rv_all_activity);
        // The lists fill after the server answers, so the test waits on the all list. With the
        // seeded data, all holds 3 rows, recent holds 2 and mine holds 1.
        AppRun.waitFor(() -> all.getAdapter().getItemCount() == 3);
        assertEquals(2, recent.getAdapter().getItemCount());
        assertEquals(1, mine.getAdapter().getItemCount());
        assertEquals("摄影展", text(row(mine, 0), R.id.ac_all_title));
        assertEquals("迎新晚会", text(row(recent, 0), R.id.ac_all_title));

        // The first recent row is activity 1, so its intent must carry id 1 together with the
        // place shown on the row.
        row(recent, 0).performClick();
        Intent toDetail = AppRun.nextIntent();
        assertEquals(1, toDetail.getIntExtra("id", 0));
        assertEquals("大礼堂", toDetail.getStringExtra("place"));
        // The container is paused while the detail screen is in front. Resuming it below is what
        // lets it see the static isEnrollSuccessBack flag that the enrolment sets.
        controller.pause();
        ActivityDetail detail = (ActivityDetail) AppRun.follow(toDetail);
        detail.findViewById(R.id.ad_attend_btn).performClick();
        AppRun.waitFor(() -> ActivityPageContainer.isEnrollSuccessBack);
        detail.finish();
        controller.resume();
        // After the resume, mine grows from 1 to 2 rows, and the newly enrolled activity comes
        // first.
        AppRun.waitFor(() -> mine.getAdapter().getItemCount() == 2);
        assertEquals("迎新晚会", text(row(mine, 0), R.id.ac_all_title));
    }

    @Test
    public void offlineTheListsShowTheLastDataAndTheirRowsOpen() throws Exception {
        AppRun.start(NewMainActivity.class);
        AppRun.nextIntent();
        ActivityPageContainer online = AppRun.start(ActivityPageContainer.class);
        // The online start caches the lists under offline_data in activity_page. Waiting for a
        // non-empty string ensures the cache exists before the network goes away.
        AppRun.waitFor(() -> online.getSharedPreferences("activity_page", Context.MODE_PRIVATE)
                .getString("offline_data", "").length() > 0);
        online.finish();

        ConnectivityManager connectivity = (ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the container takes its offline path. Its all list must already
        // hold 3 rows from the cache, because the count is asserted without waitFor.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityPageContainer offline = AppRun.start(ActivityPageContainer.class);
        RecyclerView all = list(offline, R.id.rv_all_activity);
        assertEquals(3, all.getAdapter().getItemCount());
        // Position 2 is the third activity, so the row's intent must carry id 3 and its title.
        row(all, 2).performClick();
        Intent intent = AppRun.nextIntent();
        assertEquals(3, intent.getIntExtra("id", 0));
        assertEquals("摄影展", intent.getStringExtra("title"));
    }

    @Test
    public void anActivitysPageShowsItsIntroductionAndAttendeesAndEnrols() throws Exception {
        ActivityDetail detail = detail();
        // The introduction URL is built from activity id 1 and the signed-in user's id 1.
        assertEquals("http://api-server.example:92/api/activity/1/introduction?user_id=1&from=android",
                shadowOf((WebView) detail.findViewById(R.id.activity_detail_webview)).getLastLoadedUrl());
        assertTrue(AppRun.texts(detail).contains("迎新晚会 | "));
        GridView attendees = (GridView) detail.findViewById(R.id.ac_attendee);
        // The grid's adapter stays null until the attendees arrive, hence the null check. Before
        // enrolling, the grid shows one attendee.
        AppRun.waitFor(() -> attendees.getAdapter() != null && attendees.getAdapter().getCount() == 1);
        TextView button = (TextView) detail.findViewById(R.id.button_text);
        assertEquals("点击报名", button.getText().toString());

        detail.findViewById(R.id.ad_attend_btn).performClick();
        // Enrolling adds the user to the grid, 1 to 2, and switches the button text.
        AppRun.waitFor(() -> attendees.getAdapter().getCount() == 2);
        assertEquals("已报名", button.getText().toString());
        assertTrue(pair("activity_enrolls", 1, 1) != null);
        // The enrolment is recorded under is_apply_1 in activity_page; 0 is the default when the
        // key was never written.
        assertEquals(1, detail.getSharedPreferences("activity_page", Context.MODE_PRIVATE).getInt("is_apply_1", 0));

        // Enrolled: a second tap sends nothing.
        detail.findViewById(R.id.ad_attend_btn).performClick();
        // settle lets any request the second tap queued finish before the count. 3 is the table
        // size after the first enrolment, so a second request would make it 4.
        AppRun.settle();
        assertEquals(3, Store.table("activity_enrolls").length());
    }

    @Test
    public void aLikeIsCountedAndTakenBackAndThePageIsShared() throws Exception {
        ActivityDetail detail = detail();
        detail.findViewById(R.id.star_btn_wrap).performClick();
        // The first tap writes 1 and adds a like row for user 1 on activity 1.
        AppRun.waitFor(() -> liked(detail) == 1);
        assertTrue(pair("activity_likes", 1, 1) != null);

        detail.findViewById(R.id.star_btn_wrap).performClick();
        // The second tap writes 0 and removes that row, so pair returns null.
        AppRun.waitFor(() -> liked(detail) == 0);
        assertNull(pair("activity_likes", 1, 1));

        detail.findViewById(R.id.share_btn_wrap).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.share_qq).performClick();
        // The shared target is the activity's web page for id 1, and the summary carries the
        // title.
        assertEquals("http://api-server.example:92/activity/web/1", Tencent.sharedToQQ.get(0).getString("targetUrl"));
        assertTrue(Tencent.sharedToQQ.get(0).getString("summary").contains("迎新晚会"));
    }

    @Test
    public void theCommentsShowAndACommentAndAReplyArePosted() throws Exception {
        ActivityDetail detail = detail();
        detail.findViewById(R.id.comment_btn_wrap).performClick();
        Intent intent = AppRun.nextIntent();
        // The comment button passes the activity id on to the comments screen.
        assertEquals(1, intent.getIntExtra("id", 0));
        ActivityComment comments = (ActivityComment) AppRun.follow(intent);
        RecyclerView list = list(comments, R.id.activity_comment_list);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        View first = row(list, 0);
        assertEquals("节目单什么时候出？", text(first, R.id.comment_content));
        // The one seeded comment shows its reply folded into the first child line, in the form
        // "name 回复 name : text".
        assertTrue(text(first, R.id.comment_child_1_content).startsWith("王芳 回复 李华 : 听说下周一公布"));

        EditText edit = (EditText) comments.findViewById(R.id.edit_comment);
        edit.setText("期待");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Comments are newest first, so the new comment takes row 0 and pushes the seeded one to
        // row 1.
        assertEquals("期待", text(row(list, 0), R.id.comment_content));
        JSONObject posted = Store.find("activity_comments", "content", "期待");
        assertEquals(1, posted.getInt("created_by"));
        // root_id 0 marks a top-level comment.
        assertEquals(0, posted.getInt("root_id"));

        // Replying to the reply under the older comment.
        row(list, 1).findViewById(R.id.comment_child_1).performClick();
        // Tapping the child reply under the older comment makes that reply the target, and its
        // author is shown after "回复 : @".
        assertEquals("回复 : @王芳", ((TextView) comments.findViewById(R.id.target_text)).getText().toString());
        edit.setText("谢谢");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> row(list, 1).findViewById(R.id.comment_child_2).getVisibility() == View.VISIBLE);
        assertTrue(text(row(list, 1), R.id.comment_child_2_content).startsWith("张明 回复 王芳 : 谢谢"));
        JSONObject reply = Store.find("activity_comments", "content", "谢谢");
        // The reply hangs under top-level comment 1 (root_id) and answers comment 2 (father_id),
        // which is the child that was tapped.
        assertEquals(1, reply.getInt("root_id"));
        assertEquals(2, reply.getInt("father_id"));
        // The target bar hides after sending, so the next comment is not a reply.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_target_wrap).getVisibility());
    }
}
