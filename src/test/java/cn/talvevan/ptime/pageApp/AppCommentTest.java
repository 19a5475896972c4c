/*
 * Exercises the comments a web app attaches to an object, here news 1 of app 2, and the
 * single-comment conversation screen. Each test opens AppComment with the extras a page's Comment
 * message carries and waits for a row count. The list shows one hot section, then the comments
 * newest first in pages of 20, then one blank trailing row. With the seeded data this gives 1 hot
 * + 3 + 1 blank = 5 rows. Posting, replying, starring, deleting and paging are checked both in the
 * rows and in the comments and comment_stars tables. The last test rebuilds the conversation from
 * saved state after zeroing NewMainActivity.userId.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;

import static cn.talvevan.ptime.AppRun.layout;
import static cn.talvevan.ptime.AppRun.row;
import static cn.talvevan.ptime.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Comments on a web app's object (AppComment, opened by the page's Comment message) and a comment's conversation. */
@RunWith(RobolectricTestRunner.class)
public class AppCommentTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.signIn("20160001");
        AppRun.start(NewMainActivity.class);
        AppRun.nextIntent();
    }

    /** Opens the comments on news 1 with the intent the page's Comment message makes, and waits for them. */
    private AppComment open(int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppComment.class);
        // count is not taken from the list. The action bar title shows it, as "评论 (3)", and
        // object_id is passed as a string.
        intent.putExtra("count", 3);
        intent.putExtra("object", "news");
        intent.putExtra("app_id", 2);
        intent.putExtra("object_id", "1");
        AppComment comments = AppRun.start(AppComment.class, intent);
        RecyclerView list = list(comments);
        // The rows arrive after the server answers, so open returns only once the expected count
        // is reached.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == rows);
        return comments;
    }

    private static RecyclerView list(AppComment comments) {
        return (RecyclerView) comments.findViewById(R.id.app_comment_list);
    }

    /**
     * Adds top-level, undeleted comments by user 2 on the same news item. The minute rises with i,
     * so higher numbers are newer. An i above 49 would produce a minute of 60 or more.
     */
    private static void insertComments(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            Store.insert("comments", new JSONObject().put("user_id", 2).put("app_id", 2).put("object", "news")
                    .put("object_id", "1").put("content", "评论" + i).put("replied_comment_id", 0).put("is_deleted", 0)
                    .put("created_at", "2026-09-04 10:" + (10 + i) + ":00"));
        }
    }

    /** Scrolls the list to its end with a finger, as a user reaching the last row does. */
    private static void dragToEnd(RecyclerView list) {
        // A 600 px tall list lays out only some rows. The huge scrollBy then clamps at the last
        // row, and the gesture drags a finger 400 px upward (y 500 to 100) at the end.
        layout(list, 600);
        list.scrollBy(0, 1000000);
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_MOVE, 500, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, 500, 100, 0));
    }

    @Test
    public void theHotAndNewCommentsShow() throws Exception {
        AppComment comments = open(5);
        // The title reflects the count extra (3).
        assertEquals("评论 (3)", comments.getSupportActionBar().getTitle());
        RecyclerView list = list(comments);
        // Hot: the comment with two stars; then all comments, newest first; then a blank row.
        View hot = row(list, 0);
        // The hot section's tag carries how many hot comments it holds; here 1, the comment with 2
        // stars.
        assertEquals("热门评论 (1)", text(hot, R.id.comment_tag_text));
        assertEquals("新图书馆终于开放了", text(hot, R.id.comment_content));
        assertEquals("2", text(hot, R.id.comment_star_count));
        View newest = row(list, 1);
        assertEquals("所有评论", text(newest, R.id.comment_tag_text));
        assertEquals("早八点到晚十点", text(newest, R.id.comment_content));
        assertEquals("张明", text(newest, R.id.comment_name));
        // The reply name is filled for a comment that answers another user.
        assertEquals("王芳", text(newest, R.id.comment_reply_name));
        // Row 3 is the hot comment again. It also appears in the all section, as the oldest
        // comment.
        assertEquals("新图书馆终于开放了", text(row(list, 3), R.id.comment_content));
        // The trailing blank row is only padding; its content is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(list, 4).findViewById(R.id.whole_item).getVisibility());
    }

    @Test
    public void reachingTheEndLoadsTheNextPages() throws Exception {
        insertComments(40);
        // hot 1, new 20, blank row
        AppComment comments = open(22);
        // 3 seeded plus 40 inserted makes 43 comments. The first page gives 1 hot + 20 + blank =
        // 22 rows, the second 42 rows, and the last three comments give 45.
        RecyclerView list = list(comments);

        dragToEnd(list);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 42);
        dragToEnd(list);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 45);
        // The last comment row, 43, is the oldest comment, which is the seeded hot one.
        assertEquals("新图书馆终于开放了", text(row(list, 43), R.id.comment_content));
        assertEquals(View.INVISIBLE, row(list, 44).findViewById(R.id.whole_item).getVisibility());

        // Posting reloads the first page; paging starts again from the second.
        ((EditText) comments.findViewById(R.id.edit_comment)).setText("第四十四条");
        // Posting reloads the first page: 22 rows again. Its 20 comments are the new post and 评论40
        // down to 评论22, so the next drag must start the second page at 评论21, at row 21.
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 22);
        dragToEnd(list);
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 42);
        assertEquals("评论21", text(row(list, 21), R.id.comment_content));
    }

    @Test
    public void aCommentAndAReplyArePosted() throws Exception {
        AppComment comments = open(5);
        RecyclerView list = list(comments);
        EditText edit = (EditText) comments.findViewById(R.id.edit_comment);
        edit.setText("周末也开放吗");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 6);
        JSONObject posted = Store.find("comments", "content", "周末也开放吗");
        assertEquals(1, posted.getInt("user_id"));
        assertEquals(0, posted.getInt("replied_comment_id"));
        // The new comment is the newest, so it sits right under the hot row, at row 1. The field
        // is cleared after sending.
        assertEquals("周末也开放吗", text(row(list, 1), R.id.comment_content));
        assertEquals("", edit.getText().toString());

        // Tapping 李华's comment makes it the one replied to.
        row(list, 4).performClick();
        // After the post, row 4 holds the comment that row 3 held before, seeded comment id 1, as
        // the reply's replied_comment_id confirms.
        assertEquals("回复 : @李华", ((TextView) comments.findViewById(R.id.target_text)).getText().toString());
        edit.setText("谢谢分享");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 7);
        assertEquals(1, Store.find("comments", "content", "谢谢分享").getInt("replied_comment_id"));
        // The posted reply takes row 1 and names the author it answers.
        assertEquals("李华", text(row(list, 1), R.id.comment_reply_name));
        assertEquals(View.GONE, comments.findViewById(R.id.comment_target_wrap).getVisibility());
    }

    @Test
    public void aCommentAfterAPostedReplyRepliesToNoOne() throws Exception {
        AppComment comments = open(5);
        RecyclerView list = list(comments);
        EditText edit = (EditText) comments.findViewById(R.id.edit_comment);
        // Before any post, row 3 is comment id 1, so the first message goes out as a reply to it.
        row(list, 3).performClick();
        edit.setText("谢谢分享");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(1, Store.find("comments", "content", "谢谢分享").getInt("replied_comment_id"));
        edit.setText("周末也开放吗");
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 7);
        // Once a reply is sent the target is cleared, so the following comment answers no one (0).
        assertEquals(0, Store.find("comments", "content", "周末也开放吗").getInt("replied_comment_id"));
    }

    @Test
    public void aTooShortCommentIsNotSent() throws Exception {
        AppComment comments = open(5);
        ((EditText) comments.findViewById(R.id.edit_comment)).setText("好");
        // A one-character comment is refused before any request. The table stays at its seeded 4
        // rows.
        comments.findViewById(R.id.create_comment).performClick();
        AppRun.settle();
        assertEquals(4, Store.table("comments").length());
    }

    @Test
    public void aStarIsCountedAndTakenBack() throws Exception {
        AppComment comments = open(5);
        RecyclerView list = list(comments);
        // 王芳's question (position 2) has no star yet.
        row(list, 2).findViewById(R.id.click_like_wrap).performClick();
        // Row 2 is comment id 2. One tap adds a comment_stars row, and a second tap removes it.
        AppRun.waitFor(() -> "1".equals(text(row(list, 2), R.id.comment_star_count)));
        assertEquals(1, Store.where("comment_stars", "comment_id", 2).size());

        row(list, 2).findViewById(R.id.click_like_wrap).performClick();
        AppRun.waitFor(() -> "0".equals(text(row(list, 2), R.id.comment_star_count)));
        assertEquals(0, Store.where("comment_stars", "comment_id", 2).size());
    }

    @Test
    public void onlyOnesOwnCommentIsDeletedAfterAsking() throws Exception {
        AppComment comments = open(5);
        RecyclerView list = list(comments);
        // Another user's comment: a long press asks nothing.
        row(list, 2).performLongClick();
        // No dialog is expected, because the long press on another user's comment is ignored.
        assertNull(ShadowDialog.getLatestDialog());

        // Row 1 is the user's own comment, id 3.
        row(list, 1).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "该评论已被作者删除".equals(text(row(list, 1), R.id.comment_content)));
        // Deletion is soft: the row keeps its place with placeholder text, and is_deleted turns 1.
        assertEquals(1, Store.find("comments", "id", 3).optInt("is_deleted"));
    }

    @Test
    public void aFingerHeldOnOnesOwnCommentOnlyAsks() throws Exception {
        AppComment comments = open(5);
        View own = row(list(comments), 1);
        long time = SystemClock.uptimeMillis();
        own.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the main looper 1 s while the finger is down passes Android's default
        // long-press timeout of 500 ms, so the long press fires before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        own.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确认删除该评论吗?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Lifting the finger does not make the comment the one replied to.
        assertEquals(View.GONE, comments.findViewById(R.id.comment_target_wrap).getVisibility());
    }

    @Test
    public void aTapOnTheBlankLastRowPicksNoComment() throws Exception {
        insertComments(20);
        AppComment comments = open(22);
        RecyclerView list = list(comments);
        // On a short screen its holder comes back from a comment's row scrolled away.
        layout(list, 600);
        // 3 + 20 comments fill the first page exactly: 1 hot + 20 + blank = 22 rows, with the
        // blank row at position 21.
        list.scrollBy(0, 1000000);
        // Clicking the blank row must leave the target bar hidden, even though its holder once
        // showed a comment.
        list.findViewHolderForAdapterPosition(21).itemView.performClick();
        assertEquals(View.GONE, comments.findViewById(R.id.comment_target_wrap).getVisibility());
    }

    @Test
    public void theConversationOpensAndItsLikeAndDeleteWork() throws Exception {
        AppComment comments = open(5);
        row(list(comments), 1).findViewById(R.id.check_comment_list).performClick();
        Intent intent = AppRun.nextIntent();
        // The conversation opens for the tapped comment, id 3, the user's own.
        assertEquals(3, intent.getIntExtra("comment_id", 0));
        AppCommentRelate relate = (AppCommentRelate) AppRun.follow(intent);
        RecyclerView thread = (RecyclerView) relate.findViewById(R.id.rv_comment_relate);
        AppRun.waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 3);
        // The thread runs from the root, comment 1, through comment 2 down to comment 3.
        assertEquals("新图书馆终于开放了", text(row(thread, 0), R.id.comment_content));
        assertEquals("早八点到晚十点", text(row(thread, 2), R.id.comment_content));

        row(thread, 1).findViewById(R.id.click_like_wrap).performClick();
        AppRun.waitFor(() -> "1".equals(text(row(thread, 1), R.id.comment_star_count)));
        // Starring row 1 stars comment 2.
        assertEquals(1, Store.where("comment_stars", "comment_id", 2).size());

        row(thread, 2).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> "该评论已被作者删除".equals(text(row(thread, 2), R.id.comment_content)));
        assertEquals(1, Store.find("comments", "id", 3).optInt("is_deleted"));
        // Deleting row 2 marks only comment 3 deleted; its root, comment 1, stays.
        assertEquals(0, Store.find("comments", "id", 1).optInt("is_deleted"));
    }

    @Test
    public void theConversationBackAfterTheAppWasKilledStillKnowsTheUsersOwnComment() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppCommentRelate.class);
        intent.putExtra("comment_id", 3);
        Bundle saved = new Bundle();
        Robolectric.buildActivity(AppCommentRelate.class, intent).setup().saveInstanceState(saved);
        // The system killed the app; only the screen's saved state is left.
        NewMainActivity.userId = 0;
        // setup(saved) restores from the bundle saved by the first instance.
        AppCommentRelate relate = Robolectric.buildActivity(AppCommentRelate.class, intent).setup(saved).get();
        RecyclerView thread = (RecyclerView) relate.findViewById(R.id.rv_comment_relate);
        AppRun.waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() == 3);
        row(thread, 2).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reaching the placeholder shows the restored screen still offered delete for comment 3,
        // the user's own comment, although userId is 0.
        AppRun.waitFor(() -> "该评论已被作者删除".equals(text(row(thread, 2), R.id.comment_content)));
    }
}
