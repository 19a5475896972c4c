/*
 * Checks the update prompt the home screen shows when the stub version table offers a newer build.
 * Each test edits that table with newerVersion, starts NewMainActivity, waits for the prompt
 * through updateDialog and then acts on it. The public static helpers newerVersion,
 * downloadIsThisApp and installRequest can be called from other tests. downloadIsThisApp has to
 * run before the download completes, so that the package manager already reports matching
 * signatures for the file's path.
 */
package cn.talvevan.ptime;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.tools.TimeTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's update check: the dialog, downloading and installing, "later" for today, a forced update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        // The check runs from the home screen, so each test starts with a user signed in.
        AppRun.signIn("20160001");
    }

    /** The server offers a newer version than the installed one (versionCode 1). */
    public static void newerVersion(int isForce) throws Exception {
        // Rewrites the first version row in place. Code 2 is above the installed versionCode 1, so
        // an update is offered; is_force 1 makes it forced and 0 makes it optional.
        Store.table("version").getJSONObject(0).put("code", 2).put("name", "1.1").put("is_force", isForce)
                .put("description", "修复若干问题");
    }

    /** The device reads the downloaded file as this app's package, signed as the installed one. */
    public static void downloadIsThisApp(Context context) throws Exception {
        // One Signature is given to both the archive and the installed package, so comparing the
        // two finds them equal.
        Signature signature = new Signature("30820122300d");
        File apk = downloaded(context);
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.signatures = new Signature[]{signature};
        // Registers archive info for the exact path the download will use.
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{signature};
    }

    /** Where DownLoadManager keeps the download. */
    private static File downloaded(Context context) {
        // Prefers the external cache dir and falls back to the internal cache when the external
        // one is null.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "ptime_update.apk");
    }

    /** The update dialog once the home screen's check has answered. */
    private static Dialog updateDialog() throws Exception {
        // Requires a showing dialog that contains update_now, so an unrelated earlier dialog is
        // not taken for the prompt.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_now) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The install request the app hands the system once the download is done. */
    public static void installRequest(Context context) throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it.
        AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = AppRun.nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = downloaded(context);
        assertEquals("file://" + apk, install.getData().toString());
        // The file must hold exactly the expected text, so the request points at a completed
        // download.
        assertEquals("stand-in package", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aNewerVersionIsOfferedAndNowDownloadsAndAsksToInstallIt() throws Exception {
        newerVersion(0);
        downloadIsThisApp(context);
        AppRun.start(NewMainActivity.class);
        Dialog dialog = updateDialog();
        assertEquals("新版本 1.1", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());

        dialog.findViewById(R.id.update_now).performClick();
        installRequest(context);
    }

    @Test
    public void laterKeepsTodaysAnswerSoTheDialogDoesNotComeBack() throws Exception {
        newerVersion(0);
        ActivityController<NewMainActivity> home = Robolectric.buildActivity(NewMainActivity.class).setup();
        Dialog dialog = updateDialog();
        // Choosing later stores "1" under today's date key in app_update; the default "0" means no
        // answer was kept.
        dialog.findViewById(R.id.update_later).performClick();
        assertEquals("1", context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
                .getString(TimeTools.getTodayDateUnderSlash(), "0"));

        // Pausing and resuming gives the home screen another chance to check; the latest dialog
        // must be the same object, so no new prompt appeared and nothing was started.
        home.pause().resume();
        AppRun.settle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(AppRun.nextIntent());
    }

    @Test
    public void aForcedUpdateOffersOnlyLeavingTheApp() throws Exception {
        newerVersion(1);
        AppRun.start(NewMainActivity.class);
        Dialog dialog = updateDialog();
        // With is_force 1, the later button's label becomes the leave-the-app text.
        assertEquals("离开应用", ((TextView) dialog.findViewById(R.id.later_text)).getText().toString());
    }

    @Test
    public void aDownloadThatIsNotThisAppsSignedPackageIsNotInstalled() throws Exception {
        newerVersion(0);
        // Without downloadIsThisApp, no archive info matches the downloaded path, so the failure
        // toast appears and no install intent is queued.
        AppRun.start(NewMainActivity.class);
        updateDialog().findViewById(R.id.update_now).performClick();
        AppRun.waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppRun.nextIntent());
    }
}
