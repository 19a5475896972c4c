/*
 * Robolectric tests of the invite flow, run against the stub server. Each test signs in and opens
 * the team page through TeamPageTest.openTeam, then taps the invite button and follows the
 * recorded intent into InviteMethod. From that screen, one test reads the invite code and has the
 * leader replace it, and another checks that a member only reads it. A third decodes the QR bitmap
 * with ZXing, and the last taps every share target and checks what the Tencent, IWXAPI and chooser
 * hooks received. The tests expect the stub data to give team 1 the code AB12CD.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.stubserver.Store;
import cn.talvevan.ptime.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Inviting to a team: the invite code and its replacement, the QR code of the team link, sharing the link. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the stub server's data, which the Store
        // lookups below read.
        AppRun.server();
    }

    /** Opens the invite screen from the team page's button. */
    private static InviteMethod invite(String number, int teams, String team) throws Exception {
        // The number and teams arguments go unchanged to openTeam, and the button's intent is only
        // recorded until AppRun.follow starts the screen it names.
        TeamDetail page = TeamPageTest.openTeam(number, teams, team);
        page.findViewById(R.id.action_invite).performClick();
        return (InviteMethod) AppRun.follow(AppRun.nextIntent());
    }

    private static String text(android.app.Activity screen, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // screen lacks it.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theCodeShowsAndTheLeaderReplacesIt() throws Exception {
        InviteMethod invite = invite("20160001", 1, "计算机学院学生会");
        invite.findViewById(R.id.team_invite_code).performClick();
        TeamCode code = (TeamCode) AppRun.follow(AppRun.nextIntent());
        // The code is shown in two halves of three characters each, so AB12CD appears as AB1 and
        // 2CD. Polling until the first half matches waits for the load to finish.
        AppRun.waitFor(() -> text(code, R.id.team_code_1).equals("AB1"));
        assertEquals("2CD", text(code, R.id.team_code_2));

        code.findViewById(R.id.refresh_code_btn).performClick();
        // The toast is the signal that the server answered. Only after it does the test read the
        // team row's new invite_code from the Store.
        AppRun.waitFor(() -> "更换成功".equals(ShadowToast.getTextOfLatestToast()));
        String replaced = Store.find("teams", "id", 1).getString("invite_code");
        assertNotEquals("AB12CD", replaced);
        // The two halves on screen must join to exactly the stored code, so the screen shows the
        // server's new value rather than a locally generated one.
        assertEquals(replaced, text(code, R.id.team_code_1) + text(code, R.id.team_code_2));
    }

    @Test
    public void aMemberSeesTheCodeButCannotReplaceIt() throws Exception {
        InviteMethod invite = invite("20160002", 2, "计算机学院学生会");
        invite.findViewById(R.id.team_invite_code).performClick();
        TeamCode code = (TeamCode) AppRun.follow(AppRun.nextIntent());
        // Waiting for the code first means the replace button's visibility is checked after
        // loading, not on the initial layout.
        AppRun.waitFor(() -> text(code, R.id.team_code_1).equals("AB1"));
        assertFalse(code.findViewById(R.id.refresh_code_wrap).isShown());
    }

    @Test
    public void theQrCodeHoldsTheTeamLink() throws Exception {
        InviteMethod invite = invite("20160001", 1, "计算机学院学生会");
        invite.findViewById(R.id.team_invite_qrcode).performClick();
        TeamQrCode qr = (TeamQrCode) AppRun.follow(AppRun.nextIntent());
        ImageView image = (ImageView) qr.findViewById(R.id.qrcode_image);
        // The image may have no bitmap yet when the screen opens, so the test polls until a
        // BitmapDrawable is set.
        AppRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // RGBLuminanceSource needs the ARGB pixels as a flat int array, row by row with a stride
        // equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // decode throws NotFoundException when it finds no code, which fails the test rather than
        // returning null.
        assertEquals("http://api.sample-host.example/i/AB12CD", new QRCodeReader().decode(binary).getText());
    }

    @Test
    public void theLinkIsSharedToQqQzoneWeChatOrTheChooser() throws Exception {
        // These are static lists that collect shares across tests. They are cleared first so that
        // get(0) below is this test's share.
        Tencent.sharedToQQ.clear();
        Tencent.sharedToQzone.clear();
        IWXAPI.sentRequests.clear();
        InviteMethod invite = invite("20160001", 1, "计算机学院学生会");
        invite.findViewById(R.id.team_invite_app).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog share = ShadowDialog.getLatestDialog();
        // The shared link is expected on a different host from the one encoded in the QR code,
        // with the same /i/ path and code.
        String link = "http://api.service.example/i/AB12CD";

        share.findViewById(R.id.share_qq).performClick();
        assertEquals(link, Tencent.sharedToQQ.get(0).getString("targetUrl"));
        // The image URL is the team_icon path /uploads/teams/team1.png, put on the source host
        // with -360 appended.
        assertEquals("http://source.service.example/uploads/teams/team1.png-360", Tencent.sharedToQQ.get(0).getString("imageUrl"));
        share.findViewById(R.id.share_qzone).performClick();
        assertEquals(link, Tencent.sharedToQzone.get(0).getString("targetUrl"));

        share.findViewById(R.id.share_wechat).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) IWXAPI.sentRequests.get(0);
        assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(WXEntryActivity.isShareToWeChat);
        // A WeChat share both raises the static isShareToWeChat flag and starts WXEntryActivity.
        assertEquals(WXEntryActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());

        share.findViewById(R.id.share_more).performClick();
        Intent chooser = AppRun.nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only containment is checked, because the EXTRA_TEXT of the wrapped send intent may carry
        // words around the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }
}
