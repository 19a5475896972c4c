/*
 * Drives the timetable screens under Robolectric against the stub server and the local class table
 * store. The first two tests go from the timetable into the import screen, wait for its captcha
 * and submit the form, reading the expected captcha from the server's newest session row. They
 * then check either the saved and rendered week or the refusal left on the form. The third test
 * writes a week straight into ClassTableDao and marks it imported, so the timetable opens on the
 * table itself. It then forces a refresh to check that no cell is drawn twice.
 */
package cn.talvevan.ptime.pageUser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

import cn.talvevan.ptime.AppRun;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.ClassTableDao;
import cn.talvevan.ptime.object.ClassTableItem;
import cn.talvevan.ptime.stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timetable and its import from the school's academic system. */
@RunWith(RobolectricTestRunner.class)
public class ClassTableTest {

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        AppRun.calendar();
        // ClassTable.checkRefresh is static, so each test starts it false and only the refresh
        // test turns it on.
        ClassTable.checkRefresh = false;
    }

    /** The timetable opened by the signed-in user; with nothing imported yet it opens the import. */
    private ActivityController<ClassTable> openTimetable(String number) throws Exception {
        AppRun.signIn(number);
        AppRun.start(NewMainActivity.class);
        // setup() runs create, start and resume, so the returned controller is already showing;
        // tests keep it to pause and resume the timetable later.
        return Robolectric.buildActivity(ClassTable.class).setup();
    }

    /** The import screen once its captcha picture has come. */
    private static Activity importScreen() throws Exception {
        Intent intent = AppRun.nextIntent();
        assertEquals(ClassTableImport.class.getName(), intent.getComponent().getClassName());
        Activity screen = AppRun.follow(intent);
        // The form can only be filled once the picture is a BitmapDrawable, because the captcha to
        // type belongs to the session that served that picture.
        AppRun.waitFor(() -> ((ImageView) screen.findViewById(R.id.import_vcode_pic)).getDrawable() instanceof BitmapDrawable);
        return screen;
    }

    /** Fills the form, the captcha as the picture shows it, and sends it. */
    private static void login(Activity screen, String number, String password) throws Exception {
        // The newest row of ed_sessions is the one behind the picture now shown; older rows come
        // from earlier loads. With no row at all, getJSONObject(-1) throws.
        JSONArray sessions = Store.table("ed_sessions");
        ((EditText) screen.findViewById(R.id.import_name)).setText(number);
        ((EditText) screen.findViewById(R.id.import_password)).setText(password);
        ((EditText) screen.findViewById(R.id.import_vcode)).setText(sessions.getJSONObject(sessions.length() - 1).getString("vcode"));
        // Clearing toasts here means a later toast check sees only what this submission caused.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.import_classtable_done);
    }

    /**
     * Returns the first child whose title view reads exactly the subject, skipping children
     * without a title view; throwing otherwise lets a bare call stand as an assertion that the
     * class is shown.
     */
    private static View cell(ViewGroup column, String subject) {
        for (int i = 0; i < column.getChildCount(); i++) {
            TextView title = (TextView) column.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(subject)) {
                return column.getChildAt(i);
            }
        }
        throw new AssertionError(subject + " not shown");
    }

    @Test
    public void importTheTableSeeTheWeekAndOpenAClass() throws Exception {
        ActivityController<ClassTable> table = openTimetable("20160001");
        Activity screen = importScreen();

        login(screen, "20160001", "wrong");
        AppRun.waitFor(() -> AppRun.texts(screen).contains("学号或密码错误"));
        // A wrong password leaves the import screen open with the error text shown, so the same
        // screen can be submitted again.
        assertFalse(screen.isFinishing());

        login(screen, "20160001", "ysu0001");
        AppRun.waitFor(screen::isFinishing);
        ArrayList<ClassTableItem> saved = ClassTableDao.getInstance(RuntimeEnvironment.getApplication())
                .getAllClassTable(RuntimeEnvironment.getApplication());
        // A correct login finishes the import screen, and the four classes the stub server returns
        // for this student are now in the local store.
        assertEquals(4, saved.size());

        // Back on the timetable: Monday's two classes and Wednesday's one, each opening its detail.
        table.pause().resume();
        // Column ll1 holds Monday and ll3 Wednesday; the pause and resume before this line make
        // the timetable redraw from the newly saved rows.
        ViewGroup monday = (ViewGroup) table.get().findViewById(R.id.ll1);
        cell(monday, "大学英语");
        cell((ViewGroup) table.get().findViewById(R.id.ll3), "数据结构");
        cell(monday, "高等数学").performClick();
        Activity detail = AppRun.follow(AppRun.nextIntent());
        String shown = AppRun.texts(detail);
        assertTrue(shown, shown.contains("高等数学") && shown.contains("陈老师") && shown.contains("A101"));
    }

    @Test
    public void aTableNotReadyIsSaidAndTheFormStays() throws Exception {
        // This student's table has not been generated on the stub server, so the login itself
        // succeeds but the import is refused.
        openTimetable("20160002");
        Activity screen = importScreen();
        login(screen, "20160002", "ysu0002");
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("教务系统暂未生成课表，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The form keeps what was typed: the student number is still among the screen's texts.
        assertTrue(AppRun.texts(screen).contains("20160002"));
    }

    @Test
    public void aClassOfOnePeriodShowsAndARefreshShowsEachClassOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HashMap<Integer, ArrayList<ClassTableItem>> week = new HashMap<>();
        // Every day from 1 to 7 gets a list, even an empty one, so the whole week is saved.
        for (int day = 1; day <= 7; day++) {
            week.put(day, new ArrayList<ClassTableItem>());
        }
        week.get(1).add(new ClassTableItem("c101", "高等数学", "陈老师", 1, "A101", "1", "1", "16", "1,2", "必修"));
        // Unlike the first class, whose period field lists "1,2", this one holds a single period,
        // "3".
        week.get(1).add(new ClassTableItem("c105", "形势与政策", "刘老师", 1, "B203", "1", "1", "8", "3", ""));
        ClassTableDao.getInstance(app).updateAllClassTable(app, week);
        // Setting "import" to true stands for a finished import, so openTimetable shows the table
        // rather than going to the import screen.
        app.getSharedPreferences("class_table", Context.MODE_PRIVATE).edit().putBoolean("import", true).commit();

        ActivityController<ClassTable> table = openTimetable("20160001");
        ViewGroup monday = (ViewGroup) table.get().findViewById(R.id.ll1);
        // The single-period class is drawn on the first display.
        cell(monday, "形势与政策");
        ClassTable.checkRefresh = true;
        // With checkRefresh on, resuming makes the timetable reload its columns.
        table.pause().resume();
        int shown = 0;
        for (int i = 0; i < monday.getChildCount(); i++) {
            TextView title = (TextView) monday.getChildAt(i).findViewById(R.id.title);
            shown += title != null && title.getText().toString().equals("高等数学") ? 1 : 0;
        }
        // Counting titles rather than calling cell() catches a second copy of the same class after
        // the reload; cell() would stop at the first match.
        assertEquals(1, shown);
    }
}
