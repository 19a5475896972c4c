package cn.talvevan.ptime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.talvevan.ptime.pageApp.IntroActivity;
import cn.talvevan.ptime.pageApp.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in server, launches SplashActivity as the system would, follows
 * each screen the app starts, prints each screen's class and visible texts, and saves a picture of each under
 * target/screens/. It signs in with a seeded user at the login screen and ends on the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private int shown = 0;

    @Test
    public void start() throws Exception {
        AppRun.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("cn.talvevan.ptime", SplashActivity.class.getName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        screen = AppRun.follow(AppRun.nextIntent());
        show(screen);
        if (screen instanceof IntroActivity) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.intro_pager);
            pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
            shadowOf(Looper.getMainLooper()).idle();
            show(screen);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.intro_start);
                if (button.getVisibility() == View.VISIBLE) {
                    button.performClick();
                }
            }
            screen = AppRun.follow(AppRun.nextIntent());
            show(screen);
        }
        if (screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.login_number)).setText("20160001");
            ((EditText) screen.findViewById(R.id.login_password)).setText("123456");
            show(screen);
            screen.findViewById(R.id.login_button).performClick();
            final Activity login = screen;
            AppRun.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null);
            screen = AppRun.follow(AppRun.nextIntent());
        }
        final Activity home = screen;
        AppRun.waitFor(() -> ((GridView) home.findViewById(R.id.new_app_grid)).getCount() > 0);
        show(home);
    }

    /** Prints the screen's class and visible texts and saves its picture. */
    private void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        System.out.println("   " + AppRun.texts(activity));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shown, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   picture: " + file);
    }
}
