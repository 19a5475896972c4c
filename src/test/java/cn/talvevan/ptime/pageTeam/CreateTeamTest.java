/*
 * Robolectric tests of creating and editing a team through CreateTeam, reached from the message
 * tab's action button or from TeamInfo's edit menu. TeamListTest and TeamPageTest sign the user in
 * and open the starting screens, and AppRun.follow starts whatever screen an intent names. After
 * each save the tests check the Store record, then pause and resume the earlier screen so it
 * reloads and shows the change. The icon tests answer the gallery and crop requests through
 * ShadowActivity.receiveResult, in the order the screen starts them.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.TeamListTest;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a team from the message tab's tool box; a team's information and the leader's edit with a new icon. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest {

    @Before
    public void setUp() throws Exception {
        // Starts the stub server before each test, whose Store records the tests read and change.
        AppRun.server();
    }

    private static void fill(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Presses the positive button of the newest dialog, which must be an android.app AlertDialog
     * or the cast fails. It then idles the main looper so work the click posts has run when the
     * method returns.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewTeamNeedsANameThenShowsInTheListAndGoesToTheInvite() throws Exception {
        RecyclerView list = TeamListTest.teamList("20160002", 2);
        // The message tab is the fragment tagged "fragment1". Its action_a button starts
        // CreateTeam.
        Fragment messages = TeamListTest.homeScreen.get().getSupportFragmentManager().findFragmentByTag("fragment1");
        messages.getView().findViewById(R.id.action_a).performClick();
        CreateTeam create = (CreateTeam) AppRun.follow(AppRun.nextIntent());

        // Saving with an empty name stops at this toast and creates no team.
        shadowOf(create).clickMenuItem(R.id.team_create_done);
        assertEquals("团队名称不能为空", ShadowToast.getTextOfLatestToast());

        fill(create, R.id.create_team_name, "读书会");
        fill(create, R.id.create_team_info, "每月共读一本书");
        ((RadioButton) create.findViewById(R.id.RadioButton02)).setChecked(true);
        shadowOf(create).clickMenuItem(R.id.team_create_done);
        // The dialog appears only after the server has created the team, so the Store lookup below
        // can find it.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        JSONObject team = Store.find("teams", "name", "读书会");
        assertEquals(2, team.getInt("leader_id"));
        assertEquals(0, team.getInt("is_public"));
        assertEquals("每月共读一本书", team.getString("description"));

        // Confirming the dialog goes on to the invite screen with the new team's id and name and
        // finishes CreateTeam.
        confirm();
        Intent invite = AppRun.nextIntent();
        assertEquals(InviteMethod.class.getName(), invite.getComponent().getClassName());
        assertEquals(team.getInt("id"), invite.getIntExtra("team_id", 0));
        assertEquals("读书会", invite.getStringExtra("team_name"));
        assertTrue(create.isFinishing());

        // Pausing and resuming the home screen makes the team list load again and pick up the new
        // team.
        TeamListTest.homeScreen.pause().resume();
        AppRun.waitFor(() -> TeamListTest.names(list).contains("读书会"));
    }

    @Test
    public void theLeaderEditsTheTeamWithANewIconThatIsServedBack() throws Exception {
        ActivityController<TeamInfo> infoScreen = Robolectric.buildActivity(TeamInfo.class,
                TeamPageTest.tap(TeamPageTest.openTeam("20160002", 2, "摄影社"), 4)).setup();
        TeamInfo info = infoScreen.get();
        AppRun.waitFor(() -> AppRun.texts(info).contains("一起拍照，一起出行"));
        assertTrue(AppRun.texts(info).contains("李华"));
        assertTrue(AppRun.texts(info).contains("公开"));

        shadowOf(info).clickMenuItem(R.id.team_info_edit);
        CreateTeam edit = (CreateTeam) AppRun.follow(AppRun.nextIntent());
        assertEquals("摄影社", ((EditText) edit.findViewById(R.id.create_team_name)).getText().toString());
        fill(edit, R.id.create_team_name, "摄影协会");
        ((RadioButton) edit.findViewById(R.id.RadioButton02)).setChecked(true);

        // a picture from the gallery, then the system's crop, answered as those apps would
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A 64x64 JPEG in the cache stands as the picture the gallery returns.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        edit.findViewById(R.id.from_album).performClick();
        // A dialog is shown only off wifi, so it is confirmed only when one exists.
        if (ShadowDialog.getLatestDialog() != null) {
            confirm(); // not on wifi: the warning's "继续上传"
        }
        ShadowActivity shadow = shadowOf(edit);
        // The first started request is the gallery pick, answered with the file's uri. The second
        // is the crop, answered with an empty result.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(edit).clickMenuItem(R.id.team_create_done);
        AppRun.waitFor(edit::isFinishing);
        JSONObject team = Store.find("teams", "id", 2);
        assertEquals("摄影协会", team.getString("name"));
        assertEquals(0, team.getInt("is_public"));
        String icon = team.getString("icon");
        // The server stores the uploaded icon under an /uploads/ path, and that path becomes the
        // team's icon.
        assertTrue(icon.startsWith("/uploads/"));

        infoScreen.pause().resume();
        AppRun.waitFor(() -> AppRun.texts(info).contains("私密"));
        assertTrue(AppRun.texts(info).contains("摄影协会"));

        // The screen writes the bytes it uploads to testImg.png in external storage. The served
        // icon, fetched by its path with the "-1080" size suffix, must match them byte for byte.
        byte[] uploaded = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "testImg.png").toPath());
        InputStream served = new URL("http://source.media-host.example" + icon + "-1080").openStream();
        assertTrue(Arrays.equals(uploaded, readAll(served)));
    }

    @Test
    public void theCropOfAnAlbumPictureLeavesThePictureInTheAlbumAsItWas() throws Exception {
        AppRun.signIn("20160002");
        AppRun.start(NewMainActivity.class);
        CreateTeam create = Robolectric.buildActivity(CreateTeam.class).setup().get();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        byte[] before = Files.readAllBytes(picture.toPath());

        create.findViewById(R.id.from_album).performClick();
        if (ShadowDialog.getLatestDialog() != null) {
            confirm();
        }
        ShadowActivity shadow = shadowOf(create);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // the crop app writes its square to the output it is given
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop request carries its output uri. Writing a 32x32 square there does what a crop
        // app would do.
        out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        AppRun.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // If the crop output were the album file itself, the write above would have replaced it
        // and this check would fail.
        assertArrayEquals(before, Files.readAllBytes(picture.toPath()));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, and with a non-empty buffer never 0, so the
        // loop stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void aVerifiedTeamKeepsItsNameAndItsInformationOpensAgainAfterTheEdit() throws Exception {
        TeamDetail page = TeamPageTest.openTeam("20160001", 1, "计算机学院学生会");
        TeamInfo info = (TeamInfo) AppRun.follow(TeamPageTest.tap(page, 4));
        AppRun.waitFor(() -> AppRun.texts(info).contains("张明"));
        assertTrue(info.findViewById(R.id.team_info_is_verified).isShown());

        shadowOf(info).clickMenuItem(R.id.team_info_edit);
        CreateTeam edit = (CreateTeam) AppRun.follow(AppRun.nextIntent());
        // A verified team's name field is disabled in the edit screen.
        assertFalse(edit.findViewById(R.id.create_team_name).isEnabled());
        fill(edit, R.id.create_team_info, "学生会的通知");
        shadowOf(edit).clickMenuItem(R.id.team_create_done);
        AppRun.waitFor(edit::isFinishing);
        assertEquals("学生会的通知", Store.find("teams", "id", 1).getString("description"));

        // The page is reused to open the information again, which must load the saved description.
        TeamInfo again = (TeamInfo) AppRun.follow(TeamPageTest.tap(page, 4));
        AppRun.waitFor(() -> AppRun.texts(again).contains("学生会的通知"));
    }

    @Test
    public void theInformationKeepsThePagesVerifiedMarkWhenTheServerFails() throws Exception {
        // The intent is taken from the loaded team page before the team is deleted, so it still
        // carries the page's verified mark.
        Intent info = TeamPageTest.tap(TeamPageTest.openTeam("20160001", 1, "计算机学院学生会"), 4);
        Store.delete("teams", "id", 1);
        TeamInfo shown = (TeamInfo) AppRun.follow(info);
        // The load fails because the team is gone, and the screen shows this toast.
        AppRun.waitFor(() -> "团队不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The verified mark comes from the page's intent, so it stays visible even though the load
        // failed.
        assertTrue(shown.findViewById(R.id.team_info_is_verified).isShown());
    }
}
