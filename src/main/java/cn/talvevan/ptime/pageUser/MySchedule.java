/*
 * Shows the schedule of the user in userId: a month calendar widget, a seven-day week strip with
 * event dots, and a list of one day's events, loaded from the server. getEventData fetches events
 * (only those changed since the stored update time, when one is saved), parses them into mDatas
 * and passes them to EventDao and SystemCal; the day list and the dots are then read back from
 * SystemCal. The week strip runs on shared state: setWeekLine stores the week's Sunday in
 * setWeekLineDay, and each weekday label's click adds its offset to that Sunday, loads the day
 * through setDayDatas and records the label in nowCilck and the day in UltraDate. So setWeekLine
 * must run before any label is clicked, and calendar taps, month swipes, pull to refresh and the
 * today action all end in listenWeekClick. A timer enables the slide in verticalRun once
 * initHeight has measured the calendar.
 */
package cn.talvevan.ptime.pageUser;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MyScheduleAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.db.EventDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.tools.CommonTools;
import cn.talvevan.ptime.tools.TimeTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnykov.fab.FloatingActionButton;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MySchedule extends BaseActivity implements OnDateSelectedListener, OnMonthChangedListener {

    /**
     * Kept so the anonymous listeners below can reach the activity as a Context, since inside them
     * this would mean the listener.
     */
    private Context context = this;

    private MaterialCalendarView widget;

    /**
     * nowDate is the header line: year and month at start, then a formatted day after a pick.
     * nowCilck is the weekday label now highlighted, null until the first label click.
     */
    private TextView nowDate, nowCilck;
    private TextView tvSunday, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday;

    private RelativeLayout relativeLayoutWhole;

    /**
     * userId is read from NewMainActivity's static field when the activity is constructed and may
     * be replaced from saved state in onCreate. MyScheduleUserId copies it after that and is the
     * id sent to the server.
     */
    private int userId = NewMainActivity.userId, MyScheduleUserId;
    /**
     * mDatas holds the events of the last successful server response; it is cleared and refilled
     * on each parsed success.
     */
    private ArrayList<EventItem> mDatas;
    /**
     * eventDatas holds only the day shown in the list, replaced from SystemCal by setDayDatas.
     * initHeight sizes the list from it, and item clicks index into it by position.
     */
    private ArrayList<EventItem> eventDatas;

    /**
     * False while the scroll view and week strip sit at translation 0, true after verticalRun has
     * moved them. Each effective run of verticalRun flips it, and setBackToday reads it to move
     * them back.
     */
    private Boolean checkClap = false;

    /**
     * Set by initHeight. It works out to the calendar widget's measured height, and verticalRun
     * uses it as the distance of the move.
     */
    private int mScrollHeight;

    private boolean mStartTag = true;
    private boolean alreaySetWeekClick = false;
    /**
     * Becomes true when a setTimerInitHeight task runs on the main thread; nothing sets it back to
     * false.
     */
    private boolean canCollapse = false;

    private LinearLayout linearLayoutTopTitle, linearLayoutWeekNameLine, linearLayoutWeekNumberWrap;

    private LinearLayout mondayDot, tuesdayDot, wednesdayDot, thursdayDot, fridayDot, saturdayDot, sundayDot;

    private ScrollView scrollViewScheduleWrap;

    private LinearLayout llUserScheduleWrap, llUserScheduleWeek;

    private FloatingActionButton fab;

    private RecyclerView rvUserSchedule;

    private MyScheduleAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private LinearLayout linearLayout;

    /**
     * Read from the page_status preferences. It is true once a fetch has succeeded, and it picks
     * the startup path at the end of onCreate.
     */
    private boolean myScheduleStatus;
    /**
     * Empty when no fetch has succeeded or after clear all; then getEventData omits
     * last_update_time and asks for every event.
     */
    private String MyScheduleLastUpdateTime;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private EventDao eventDao;
    private SystemCal systemCal;

    /**
     * Date parts kept as strings. chooseWeekDay holds Calendar.DAY_OF_WEEK, "1" for Sunday to "7"
     * for Saturday, as listenWeekClick expects. onCreate stores chooseMonth as Calendar.MONTH plus
     * one, while setWeekLine stores the raw zero-based Calendar.MONTH.
     */
    private String chooseYear, chooseMonth, chooseDay, chooseWeekDay;

    /**
     * Its zone is set to GMT+8 in onCreate before its fields are read, so the first year, month
     * and weekday follow that zone.
     */
    private Calendar cToday = Calendar.getInstance();
    private Date dateToday;

    /**
     * Scratch calendar for weekday clicks. Each click adds its offset to it, reads the day, then
     * resets it to setWeekLineDay, so the next click starts from Sunday again.
     */
    private Calendar setWeekLineCalendar = Calendar.getInstance();
    /**
     * The Sunday that starts the week strip, set by setWeekLine. The week's dots are also counted
     * from it.
     */
    private Date setWeekLineDay;

    /**
     * Default-locale medium date style, used for the header after a day is picked or the month
     * changes.
     */
    private static final DateFormat FORMATTER = SimpleDateFormat.getDateInstance();

    private int performClickDic = 0;

    private boolean inCalendarWidgetClick = false;

    /**
     * True until setDayDatas first finishes. While it is true, a weekday click loads its day in
     * the first branch, because nowCilck is still null.
     */
    private boolean isFirstInGet = true;

    private Date UltraDate;

    /**
     * Public flags read in onResume. Each is acted on only when userId > 0, and then it is
     * cleared. isFreshEvent reloads all events from the server; isFreshTodayEvents reloads the day
     * in UltraDate from SystemCal.
     */
    public static boolean isFreshEvent = false;
    public static boolean isFreshTodayEvents = false;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Loading and error overlay over page_whole; a click on the error layout retries getEventData.
     */
    private DynamicBox box;

    private Handler mHandler;

    /**
     * Created with the activity on the main thread, so the runnables that reCheck posts to it run
     * on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the user id and the static token before anything below reads them, under the
        // keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_my_schedule);

        relativeLayoutWhole = (RelativeLayout) findViewById(R.id.page_whole);

        box = new DynamicBox(this, relativeLayoutWhole);
        box.setLoadingMessage("个人日历初始化中...");
        box.setOtherExceptionTitle("初始化失败");
        box.setOtherExceptionMessage("点击重试");
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEventData();
            }
        });

        System.out.println(" after my schedule box ");

        eventDao = EventDao.getInstance(context);
        systemCal = SystemCal.getInstance(context);

        // Copied after the restore above, so a recreated activity sends the saved id rather than
        // the one read at construction.
        MyScheduleUserId = userId;

        mDatas = new ArrayList<>();
        eventDatas = new ArrayList<>();

        // An intent extra, false when absent. When it is true, the startup path below skips the
        // fetch and shows only what SystemCal already holds.
        boolean isReIn = getIntent().getBooleanExtra("re_in", false);

        sharedPreferences = getSharedPreferences("page_status", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        myScheduleStatus = sharedPreferences.getBoolean("my_schedule", false);
        MyScheduleLastUpdateTime = sharedPreferences.getString("my_schedule_last_update_time", "");

        // With cached data or on re-entry, the overlay gets loading wording instead of the
        // first-setup wording.
        if (myScheduleStatus || isReIn) {
            box.setLoadingMessage("加载日历中");
            box.setOtherExceptionTitle("日历加载失败");
        }

        box.showLoadingLayout();

        // A zero account id means the local calendar account is not known yet, so SystemCal
        // prepares its accounts and looks the account up by owner name. If the id is still zero,
        // the error layout is shown, though a later branch of onCreate may hide the overlay again.
        int checkLocalCal = SystemCal.LOCAL_CAL_ACCOUNT_ID;

        if (SystemCal.LOCAL_CAL_ACCOUNT_ID == 0) {
            systemCal.prepareSystemCalAllAccount(context);
            checkLocalCal = systemCal.getCalAccountId(context, "timepicker_cal_owner");
        }

        if (checkLocalCal == 0) {
            box.showExceptionLayout();
        }

        System.out.println(" after my schedule check cal ");

        // Requires a theme with a support action bar, since the result is used without a null
        // check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        linearLayoutTopTitle = (LinearLayout) findViewById(R.id.my_schedule_top_title);
        // An empty click listener makes the view clickable, so taps on it are consumed instead of
        // reaching views beneath; the same holds for the three views below.
        linearLayoutTopTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        linearLayout = (LinearLayout) findViewById(R.id.my_schedule_no_data);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        linearLayoutWeekNameLine = (LinearLayout) findViewById(R.id.my_schedule_week_name_line);
        linearLayoutWeekNameLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        linearLayoutWeekNumberWrap = (LinearLayout) findViewById(R.id.schedule_week_number_wrap);
        linearLayoutWeekNumberWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        scrollViewScheduleWrap = (ScrollView) findViewById(R.id.user_schedule_wrap_scroll);

        // Both fields point at the same RecyclerView. setDayDatas and initHeight look it up again
        // by id.
        mRecyclerView = (RecyclerView) findViewById(R.id.user_schedule);
        rvUserSchedule = (RecyclerView) findViewById(R.id.user_schedule);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This re-clicks the weekday last picked. That reloads its day and stops the
                // spinner.
                listenWeekClick(pickedWeekDay());
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Calendar taps go to onDateSelected and month swipes go to onMonthChanged.
        widget = (MaterialCalendarView) findViewById(R.id.calendarView);
        widget.setOnDateChangedListener(this);
        widget.setOnMonthChangedListener(this);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itemIntent = new Intent(context, CreateEvent.class);
                startActivity(itemIntent);
            }
        });

        // Ties the button to the list's scrolling. setDayDatas later swaps adapters but keeps the
        // same RecyclerView.
        fab.attachToRecyclerView(mRecyclerView);

        nowDate = (TextView) findViewById(R.id.my_schedule_week_date);

        cToday.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        chooseYear = String.valueOf(cToday.get(Calendar.YEAR));
        chooseMonth = String.valueOf(cToday.get(Calendar.MONTH) + 1);

        chooseDay = String.valueOf(cToday.get(Calendar.DAY_OF_MONTH));
        chooseWeekDay = String.valueOf(cToday.get(Calendar.DAY_OF_WEEK));

        // The header shows only the year and month until a day is picked.
        String targetDate = " " + chooseYear + " 年 " + chooseMonth + " 月";
        nowDate.setText(targetDate);

        // Today's instant. A Date carries no zone, so setWeekLine reads it back in the device's
        // default zone rather than GMT+8.
        dateToday = cToday.getTime();

        tvSunday = (TextView) findViewById(R.id.my_schedule_sunday);
        tvMonday = (TextView) findViewById(R.id.my_schedule_monday);
        tvTuesday = (TextView) findViewById(R.id.my_schedule_tuesday);
        tvWednesday = (TextView) findViewById(R.id.my_schedule_wednesday);
        tvThursday = (TextView) findViewById(R.id.my_schedule_thursday);
        tvFriday = (TextView) findViewById(R.id.my_schedule_friday);
        tvSaturday = (TextView) findViewById(R.id.my_schedule_saturday);


        // Sunday's label, offset 0 from setWeekLineDay. The label turns white on the highlight
        // background first, so a repeat click on the highlighted label keeps its look.
        tvSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvSunday.setTextColor(Color.WHITE);
                tvSunday.setBackgroundResource(R.drawable.radius_bg);

                // First load, reached only before setDayDatas has ever finished. It adds the
                // offset, loads that day and resets the scratch calendar to Sunday.
                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 0);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    // Resetting here means the next click again counts from Sunday, not from this
                    // day.
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                // Later clicks: the old label goes back to dark text on white unless it is this
                // one, then the day is loaded the same way. On the very first click nowCilck is
                // null, so only the branch above loads and the else branch just records the label.
                if (nowCilck != null) {
                    if (!nowCilck.equals(tvSunday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvSunday;
                    setWeekLineCalendar.add(Calendar.DATE, 0);
                    setDayDatas(setWeekLineCalendar.getTime());
                    // UltraDate holds the last day picked, as the first click also sets it.
                    // onResume reloads it when isFreshTodayEvents is set.
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    // UltraDate is formatted here because the scratch calendar has already been
                    // reset to Sunday.
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvSunday;
                }

            }
        });

        // Monday's label follows the same steps as Sunday's with an offset of 1, so a strip
        // starting on the 30th of a 31-day month loads the 31st.
        tvMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvMonday.setTextColor(Color.WHITE);
                tvMonday.setBackgroundResource(R.drawable.radius_bg);

                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 1);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvMonday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvMonday;
                    setWeekLineCalendar.add(Calendar.DATE, 1);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvMonday;
                }

            }
        });

        // Tuesday's label, offset 2: with setWeekLineDay on the 10th, a click loads the 12th.
        tvTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvTuesday.setTextColor(Color.WHITE);
                tvTuesday.setBackgroundResource(R.drawable.radius_bg);


                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 2);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvTuesday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvTuesday;
                    setWeekLineCalendar.add(Calendar.DATE, 2);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvTuesday;
                }

            }
        });

        // Wednesday's label, offset 3: with setWeekLineDay on the 10th, a click loads the 13th.
        tvWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvWednesday.setTextColor(Color.WHITE);
                tvWednesday.setBackgroundResource(R.drawable.radius_bg);

                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 3);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvWednesday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvWednesday;
                    setWeekLineCalendar.add(Calendar.DATE, 3);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvWednesday;
                }

            }
        });

        // Thursday's label, offset 4: with setWeekLineDay on the 10th, a click loads the 14th.
        tvThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvThursday.setTextColor(Color.WHITE);
                tvThursday.setBackgroundResource(R.drawable.radius_bg);

                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 4);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvThursday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvThursday;
                    setWeekLineCalendar.add(Calendar.DATE, 4);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvThursday;
                }

            }
        });

        // Friday's label, offset 5: with setWeekLineDay on the 10th, a click loads the 15th.
        tvFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvFriday.setTextColor(Color.WHITE);
                tvFriday.setBackgroundResource(R.drawable.radius_bg);

                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 5);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvFriday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvFriday;
                    setWeekLineCalendar.add(Calendar.DATE, 5);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvFriday;
                }

            }

        });

        // Saturday's label, offset 6, the end of the strip. With Sunday on the 28th of a 30-day
        // month, add(DATE, 6) rolls into the next month and loads the 4th.
        tvSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvSaturday.setTextColor(Color.WHITE);
                tvSaturday.setBackgroundResource(R.drawable.radius_bg);

                if (isFirstInGet) {
                    setWeekLineCalendar.add(Calendar.DATE, 6);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    nowDate.setText(FORMATTER.format(setWeekLineCalendar.getTime()));
                    setWeekLineCalendar.setTime(setWeekLineDay);
                }

                if (nowCilck != null) {
                    if (!nowCilck.equals(tvSaturday)) {
                        nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                        nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_dark));
                    }
                    nowCilck = tvSaturday;
                    setWeekLineCalendar.add(Calendar.DATE, 6);
                    setDayDatas(setWeekLineCalendar.getTime());
                    UltraDate = setWeekLineCalendar.getTime();
                    setWeekLineCalendar.setTime(setWeekLineDay);
                    nowDate.setText(FORMATTER.format(UltraDate));
                } else {
                    nowCilck = tvSaturday;
                }
            }
        });

        // Dot views under each label. Only updateWeekdayDot shows them and only setWeekdayDotGone
        // hides them.
        sundayDot = (LinearLayout) findViewById(R.id.sunday_dot);
        mondayDot = (LinearLayout) findViewById(R.id.monday_dot);
        tuesdayDot = (LinearLayout) findViewById(R.id.tuesday_dot);
        wednesdayDot = (LinearLayout) findViewById(R.id.wednesday_dot);
        thursdayDot = (LinearLayout) findViewById(R.id.thursday_dot);
        fridayDot = (LinearLayout) findViewById(R.id.friday_dot);
        saturdayDot = (LinearLayout) findViewById(R.id.saturday_dot);

        // Fills the strip with today's week and sets setWeekLineDay, which every weekday click
        // needs, so it must run before listenWeekClick below.
        setWeekLine(dateToday);

        System.out.println(" after my schedule set week line ");

        // With cached data, today's label is clicked at once, which loads today's events from
        // SystemCal before any fetch returns.
        if (myScheduleStatus) {
            listenWeekClick(chooseWeekDay);
        }

        // Startup paths. Re-entry hides the overlay and measures after 2000ms. Online, it fetches,
        // and with cached data it also measures after 2000ms. Offline without a cache it shows the
        // error layout. Offline with a cache it measures after 2000ms and hides the overlay.
        if (isReIn) {
            box.hideAll();
            setTimerInitHeight(2000);
        } else if (CommonTools.isNetWorkConnected(context)) {
            if(!myScheduleStatus) {
                getEventData();
            } else {
                setTimerInitHeight(2000);
                getEventData();
            }
        } else if (!myScheduleStatus) {
            box.showExceptionLayout();
        } else {
            setTimerInitHeight(2000);
            box.hideAll();
        }

    }

    /**
     * Called by setWeekLine before the dots are worked out again, so a new week does not keep the
     * last week's dots.
     */
    public void setWeekdayDotGone() {
        sundayDot.setVisibility(View.GONE);
        mondayDot.setVisibility(View.GONE);
        tuesdayDot.setVisibility(View.GONE);
        wednesdayDot.setVisibility(View.GONE);
        thursdayDot.setVisibility(View.GONE);
        fridayDot.setVisibility(View.GONE);
        saturdayDot.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay and, after time milliseconds, measures the layout with initHeight and
     * enables sliding. Each call makes a new Timer, so several calls queue several tasks, each
     * setting the same values.
     */
    public void setTimerInitHeight(int time) {
        // The task runs on the Timer's background thread and hands the work to the main thread.
        // Timer(true) makes that thread a daemon, so a pending task does not keep the process alive.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initHeight(false);
                        canCollapse = true;
                    }
                });
            }
        };
        Timer timer = new Timer(true);
        timer.schedule(tt, time);

        // Runs at once on the calling thread, not when the task fires.
        box.hideAll();
    }

    /**
     * Shows the Sunday-to-Saturday week that holds dateday. DAY_OF_WEEK runs from 1 for Sunday to
     * 7 for Saturday, so stepping back DAY_OF_WEEK minus 1 days reaches Sunday: a Wednesday (4)
     * goes back 3 days.
     */
    public void setWeekLine(Date dateday) {

        setWeekdayDotGone();

        int skipForeCount, skipBackCount;

        Calendar calTemp = Calendar.getInstance();
        calTemp.setTime(dateday);

        chooseWeekDay = String.valueOf(calTemp.get(Calendar.DAY_OF_WEEK));
        chooseMonth = String.valueOf(calTemp.get(Calendar.MONTH));

        // Saturday (7) gets the same 6 days back that the default formula would give.
        switch (chooseWeekDay) {
            case "7":
                skipForeCount = 6;
                skipBackCount = 0;
                break;
            default:
                skipForeCount = Integer.parseInt(chooseWeekDay) - 1;
                skipBackCount = 7 - Integer.parseInt(chooseWeekDay);
                break;
        }

        // The strip shows day-of-month numbers across a month end, for example 29, 30, 31, 1, 2,
        // 3, 4 when Sunday is the 29th of a 31-day month.
        calTemp.add(Calendar.DAY_OF_MONTH, -skipForeCount);
        // Stored before calTemp is stepped forward for the labels, so it stays the Sunday.
        setWeekLineDay = calTemp.getTime();
        setWeekLineCalendar.setTime(setWeekLineDay);
        tvSunday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvMonday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvTuesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvWednesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvThursday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvFriday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, 1);
        tvSaturday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));


        // Dots are counted from the Sunday, after setWeekdayDotGone has hidden the old ones.
        updateWeekdayDot(setWeekLineDay);

    }

    /**
     * Turns on the dot for each weekday that holds an event, in the week SystemCal returns for
     * targetDate; it never hides dots. Each event marks every weekday number from its start's to
     * its end's, so a Monday-to-Wednesday event sets keys 2, 3 and 4. The map only drops
     * duplicates, and only keys 1 to 7 light a dot.
     */
    public void updateWeekdayDot(Date targetDate) {

        ArrayList<EventItem> tempEventItems = systemCal.checkWeekDayHasEvents(context, targetDate);

        HashMap<String, String> stringStringHashMap = new HashMap<>();

        System.out.println("--------------------------------check weekday count : " + tempEventItems.size() + " check week string : " + tempEventItems.toString());

        for (int k = 0; k < tempEventItems.size(); k++) {
            EventItem tempEventItem = tempEventItems.get(k);
            int tempStartTimeWeekDay = TimeTools.getWeekDayByString(tempEventItem.getEventDtStart());
            int tempEndTimeWeekDay = TimeTools.getWeekDayByString(tempEventItem.getEventDtEnd());
            for (int m = tempStartTimeWeekDay; m <= tempEndTimeWeekDay; m++) {
                stringStringHashMap.put(String.valueOf(m), "1");
            }
        }

        if (stringStringHashMap.containsKey("1")) {
            sundayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("2")) {
            mondayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("3")) {
            tuesdayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("4")) {
            wednesdayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("5")) {
            thursdayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("6")) {
            fridayDot.setVisibility(View.VISIBLE);
        }

        if (stringStringHashMap.containsKey("7")) {
            saturdayDot.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Clicks the label for a DAY_OF_WEEK string, "1" for Sunday to "7" for Saturday, and runs its
     * listener at once on this thread. Other numbers click nothing, and a non-numeric string
     * throws NumberFormatException in parseInt before the switch.
     */
    public void listenWeekClick(String chooseDay) {
        performClickDic = Integer.parseInt(chooseDay);
        switch (chooseDay) {
            case "1":
                tvSunday.performClick();
                break;
            case "2":
                tvMonday.performClick();
                break;
            case "3":
                tvTuesday.performClick();
                break;
            case "4":
                tvWednesday.performClick();
                break;
            case "5":
                tvThursday.performClick();
                break;
            case "6":
                tvFriday.performClick();
                break;
            case "7":
                tvSaturday.performClick();
                break;
        }
    }

    /** The weekday last picked (UltraDate), or before any pick the one stored in chooseWeekDay. */
    private String pickedWeekDay() {
        return UltraDate == null ? chooseWeekDay : TimeTools.getTargetDayInWeek(UltraDate);
    }

    /**
     * Loads one day's events into the list. It moves and selects the calendar widget, reads the
     * day from SystemCal, resizes the swipe container, sets a new adapter, stops the refresh
     * spinner and clears isFirstInGet.
     */
    public void setDayDatas(Date date) {

        widget.setCurrentDate(date);
        widget.setSelectedDate(date);

        // The full-format string is parsed with the short pattern, which reads only the leading
        // date, so 14:25:00 on a day becomes 00:00:00 of that day in the default zone. If parsing
        // fails, the current moment is used instead.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");

        String stringTime = simpleDateFormat.format(date);

        Date dateTemp;

        try {
            dateTemp = simpleDateFormatShort.parse(stringTime);
        } catch (ParseException e1) {
            dateTemp = new Date();
        }

        System.out.println("..................in set day datas datetemp : " + dateTemp.toString());


        eventDatas = systemCal.getDayEvents(context, dateTemp, false, false);

        // The no-data view shows only for an empty day.
        if (eventDatas.size() > 0) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }

        // Row count for the height: 1 to 4 events are raised to 5 rows, and 0 stays 0. At 72dp a
        // row, 3 events give 360dp, 8 give 576dp and none give a height of 0.
        int listCount = eventDatas.size();
        if (listCount < 5 && listCount != 0) {
            listCount = 5;
        }

        System.out.println("*********************** list items count : " + listCount);

        for (EventItem tempList : eventDatas) {
            System.out.println("temp calendar name : " + tempList.getEventCalendarName() + " event title : " + tempList.getEventSummary());
        }

        int reHeight = listCount * 72;
        int reHeightPx = DensityUtil.dip2px(this, reHeight);

        LinearLayout linearLayoutCal = (LinearLayout) findViewById(R.id.user_schedule_cal_wrap);
        ViewGroup.LayoutParams lpscroll = linearLayoutCal.getLayoutParams();
        System.out.println(" in set day height : " + reHeightPx);

        ViewGroup.LayoutParams lp = swipeLayout.getLayoutParams();
        lp.height = reHeightPx;
        swipeLayout.setLayoutParams(lp);

        System.out.println(" ready to set adapter and height : " + lp.height);

        // A new adapter is made on each call, holding the day's list and the date.
        mAdapter = new MyScheduleAdapter(this, eventDatas, date);

        mRecyclerView = (RecyclerView) findViewById(R.id.user_schedule);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        System.out.println(" already to set adapter : " + mAdapter.getItemCount());

        // eventDatas is read at click time, so the position maps into the list loaded by the
        // latest setDayDatas.
        mAdapter.setOnItemClickListener(new MyScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                EventItem tempMyScheduleItem = eventDatas.get(position);
                Intent intent = new Intent(context, EventDetail.class);

                intent.putExtra("event_id", tempMyScheduleItem.getEventId());
                intent.putExtra("event_name", tempMyScheduleItem.getEventSummary());
                intent.putExtra("event_start", tempMyScheduleItem.getEventDtStart());
                intent.putExtra("event_end", tempMyScheduleItem.getEventDtEnd());
                intent.putExtra("event_description", tempMyScheduleItem.getEventDescription());
                intent.putExtra("event_until", tempMyScheduleItem.getEventUtil());
                intent.putExtra("event_calendar", tempMyScheduleItem.getEventCalendarName());
                intent.putExtra("event_rrule", tempMyScheduleItem.getEventRRule());

                // Reminder values in minutes get display labels for -1, 0, 10, 30, 60 and 1440;
                // any other value is passed on unchanged.
                String eventRemind = tempMyScheduleItem.getEventRemind();
                if (eventRemind.equals("-1")) {
                    eventRemind = "不提醒";
                } else if (eventRemind.equals("0")) {
                    eventRemind = "事情发生时";
                } else if (eventRemind.equals("10")) {
                    eventRemind = "提前10分钟";
                } else if (eventRemind.equals("30")) {
                    eventRemind = "提前30分钟";
                } else if (eventRemind.equals("60")) {
                    eventRemind = "提前1小时";
                } else if (eventRemind.equals("1440")) {
                    eventRemind = "提前1天";
                }
                intent.putExtra("event_remind", eventRemind);

                System.out.println(" in my schedule page event_remind : " + tempMyScheduleItem.getEventRemind());

                startActivity(intent);

            }

            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(context, "long click", Toast.LENGTH_SHORT).show();
            }
        });

        // Stops the pull-to-refresh spinner, which is how a refresh started in onRefresh ends.
        swipeLayout.setRefreshing(false);

        isFirstInGet = false;
    }

    /**
     * Asks the server for this user's events; below Ice Cream Sandwich it shows only a toast. It
     * sends user_id, last_update_time when one is stored, a clientdate header in epoch seconds and
     * the static token as ptimeauth. The response handler is made here on the main thread, so its
     * callbacks come back there.
     */
    public void getEventData() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Toast.makeText(context, "您的安卓版本过低，暂时无法使用日历功能", Toast.LENGTH_SHORT).show();
        } else {
            // A new client is made per call, so headers added below do not pile up across calls.
            AsyncHttpClient clientUserEvent = new AsyncHttpClient();
            String urlUserEvent = "https://api.ptime.example/api/event/raw";
            RequestParams paramsUserEvent = new RequestParams();
            paramsUserEvent.put("user_id", MyScheduleUserId);

            System.out.println("____________________________________________________________ user_id : " + MyScheduleUserId + "________________________________________");

            if (MyScheduleLastUpdateTime.length() > 0) {
                paramsUserEvent.put("last_update_time", MyScheduleLastUpdateTime);
                System.out.println("____________________________________________________________ last_update_time : " + MyScheduleLastUpdateTime + "________________________________________");
            }

            long secends = System.currentTimeMillis() / 1000;
            clientUserEvent.addHeader("clientdate", "" + String.valueOf(secends));
            clientUserEvent.addHeader("ptimeauth", NewMainActivity.userToken);
            clientUserEvent.get(urlUserEvent, paramsUserEvent, new AsyncHttpResponseHandler() {

                @Override

                public void onSuccess(int i, Header[] headers, byte[] bytes) {

                    // Only 200 and 201 are parsed; any other success code gets the server-error
                    // toast.
                    if (i == 200 || i == 201) {

                        String userEventString = new String(bytes);

                        try {

                            JSONObject jsonObject = new JSONObject(userEventString);

                            // A missing error key throws JSONException, which the catch below
                            // turns into a toast.
                            boolean eventGetError = jsonObject.getBoolean("error");

                            if (!eventGetError) {

                                JSONArray userEventsArray = jsonObject.getJSONArray("result");

                                System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++++++ get result length : " + userEventsArray.length() + " +++++++++++++++++++++++++++++");

                                // Cleared first, so a response replaces the last list instead of
                                // adding to it.
                                mDatas.clear();

                                for (int j = 0; j < userEventsArray.length(); j++) {

                                    JSONObject jsonObjectSingleEvent = userEventsArray.getJSONObject(j);

                                    // isNull is true for absent keys as well as for JSON null, so
                                    // each missing field becomes 0 or an empty string.
                                    EventItem eventItem = new EventItem(
                                            (jsonObjectSingleEvent.isNull("id") ? 0 : jsonObjectSingleEvent.getInt("id")),
                                            (jsonObjectSingleEvent.isNull("calendar_id") ? 0 : jsonObjectSingleEvent.getInt("calendar_id")),
                                            (jsonObjectSingleEvent.isNull("calendar_name") ? "" : jsonObjectSingleEvent.getString("calendar_name")),
                                            (jsonObjectSingleEvent.isNull("summary") ? "" : jsonObjectSingleEvent.getString("summary")),
                                            (jsonObjectSingleEvent.isNull("dtstart") ? "" : jsonObjectSingleEvent.getString("dtstart")),
                                            (jsonObjectSingleEvent.isNull("dtend") ? "" : jsonObjectSingleEvent.getString("dtend")),
                                            (jsonObjectSingleEvent.isNull("description") ? "" : jsonObjectSingleEvent.getString("description")),
                                            (jsonObjectSingleEvent.isNull("duration") ? "" : jsonObjectSingleEvent.getString("duration")),
                                            (jsonObjectSingleEvent.isNull("until") ? "" : jsonObjectSingleEvent.getString("until")),
                                            (jsonObjectSingleEvent.isNull("rrule") ? "" : jsonObjectSingleEvent.getString("rrule")),
                                            (jsonObjectSingleEvent.isNull("remind") ? "" : jsonObjectSingleEvent.getString("remind")),
                                            (jsonObjectSingleEvent.isNull("created_at") ? "" : jsonObjectSingleEvent.getString("created_at")),
                                            (jsonObjectSingleEvent.isNull("updated_at") ? "" : jsonObjectSingleEvent.getString("updated_at")),
                                            (jsonObjectSingleEvent.isNull("user_name") ? "" : jsonObjectSingleEvent.getString("user_name")),
                                            (jsonObjectSingleEvent.isNull("is_deleted") ? 0 : jsonObjectSingleEvent.getInt("is_deleted"))
                                    );
                                    mDatas.add(eventItem);

                                }

                                // Measures with eventDatas, the shown day, not with the fetched
                                // list.
                                initHeight(false);

                                // run() is called directly, so both checks execute here on the
                                // main thread before the dots are updated.
                                threadData.run();
                                // The week strip's dots show the days that now hold events.
                                updateWeekdayDot(setWeekLineDay);

                                // reCheck repeats the same two calls on the main thread after 100ms
                                // per event. For example, 20 events wait 2000ms.
                                reCheck(mDatas);

                                // The update time and the my_schedule flag are saved only after a
                                // parsed success, so after a failed fetch the next request asks
                                // for the same range.
                                editor.putString("my_schedule_last_update_time", TimeTools.getTodayDateTime());
                                editor.commit();
                                if(!myScheduleStatus) {
                                    editor.putBoolean("my_schedule", true);
                                    editor.commit();
                                }

                                // Waits 200ms per event plus 1500ms, so 20 events wait 5500ms,
                                // after reCheck's 2000ms.
                                setTimerInitHeight(mDatas.size() * 100 * 2 + 1500);


                                // The day last picked stays selected, as on a pull to refresh.
                                listenWeekClick(pickedWeekDay());

                            } else {
                                // The server's own message is shown and the overlay hidden;
                                // nothing is saved.
                                Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();

                                box.hideAll();
                            }

                        } catch (Exception e) {
                            // Also catches anything thrown by the steps after parsing, since they
                            // run inside the same try.
                            e.printStackTrace();
                            Toast.makeText(context, "返回信息出错", Toast.LENGTH_SHORT).show();

                            box.hideAll();
                        }

                    } else {

                        Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();

                        box.hideAll();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A 401 sends the user to the login screen and closes this page; other
                    // failures show a toast and hide the overlay.
                    if (i == 401) {
                        Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                        Constant.intoLogin(context);
                        finish();
                    } else {
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();

                        box.hideAll();
                    }
                }
            });
        }
    }

    /**
     * Runs both checks over mDatas. getEventData calls its run() directly, so it runs on the
     * caller's thread rather than a new one.
     */
    Runnable threadData = new Runnable() {
        @Override
        public void run() {
            eventDao.checkAllEventsInfo(context, mDatas);
            systemCal.checkAllEvents(context, mDatas);
        }
    };

    /**
     * Keeps the list reference, not a copy, so if a new fetch refills mDatas before the delay
     * ends, the new events are the ones checked. An empty list is posted with no delay.
     */
    public void reCheck(final ArrayList<EventItem> eventDatas) {
        // Run on the main thread, as the calendar's other queries are: they all share SystemCal's
        // one database handle, which each call closes.
        Runnable tt2 = new Runnable() {
            @Override
            public void run() {
                eventDao.checkAllEventsInfo(context, eventDatas);
                systemCal.checkAllEvents(context, eventDatas);
            }
        };
        handler.postDelayed(tt2, eventDatas.size() * 100);
    }

    /**
     * Measures the page and stores in mScrollHeight how far verticalRun moves the panels. It also
     * sets the list's height to at least 5 rows of 72dp, and for an empty day the swipe
     * container's height to 0. When flag is true it adds mScrollHeight to the wrap's height and
     * clears mStartTag.
     */
    public void initHeight(boolean flag) {

        WindowManager wm = this.getWindowManager();
        // Display height in pixels; the action bar and status bar are taken off below.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        int screenHeightDp = DensityUtil.dip2px(this, screenHeight);

        System.out.println("screenHeight:...." + screenHeight);

        int actionBarHeight = getSupportActionBar().getHeight();

        System.out.println("actionBarHeight:...." + actionBarHeight);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame starts below the status bar, so its top edge is taken as the status
        // bar height.
        int statusBarHeight = frame.top;
        System.out.println("statusBarHeight:...." + statusBarHeight);

        // Unlike setDayDatas, this counts an empty day as 5 rows.
        int listCount = eventDatas.size();
        if (listCount < 5) {
            listCount = 5;
        }

        System.out.println("*********************** list items count : " + listCount);

        int reHeight = listCount * 72;
        int reHeightPx = DensityUtil.dip2px(this, reHeight);

        rvUserSchedule = (RecyclerView) findViewById(R.id.user_schedule);
        ViewGroup.LayoutParams lp = rvUserSchedule.getLayoutParams();
        lp.height = reHeightPx;

        llUserScheduleWeek = (LinearLayout) findViewById(R.id.my_schedule_week);

        llUserScheduleWrap = (LinearLayout) findViewById(R.id.user_schedule_wrap);

        ViewGroup.LayoutParams lpll = llUserScheduleWrap.getLayoutParams();

        MaterialCalendarView mMaterialCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        // Reads 0 before the widget has been laid out, so this method is run after layout: from
        // the timer task or after a finished fetch.
        int mMaterialCalendarViewHeight = mMaterialCalendarView.getHeight();

        System.out.println("Calendar Height:..." + mMaterialCalendarViewHeight);

        int scrollHeight = screenHeight
                - actionBarHeight
                - statusBarHeight;

        System.out.println("scrollHeight:..." + scrollHeight);


        // restHeight is the space below the calendar, so destScrollHeight equals the calendar's
        // height. With scrollHeight 1700 and a calendar of 900, restHeight is 800 and
        // destScrollHeight is 900.
        int restHeight = scrollHeight - mMaterialCalendarViewHeight;

        int destScrollHeight = scrollHeight - restHeight;

        // Changes the params object in place; setDayDatas has already set this height to 0 for an
        // empty day.
        if (eventDatas.size() == 0) {
            ViewGroup.LayoutParams lpsl = swipeLayout.getLayoutParams();
            lpsl.height = 0;
        }

        mScrollHeight = destScrollHeight;
        System.out.println("ori mScrollHeight:..." + mScrollHeight);
        if (flag) {
            int originLpllHeight = lpll.height;
            lpll.height = mScrollHeight + originLpllHeight;
            mStartTag = false;
        }
    }

    /**
     * Loads the tapped day. setWeekLine moves the strip to its week and sets chooseWeekDay,
     * clicking that label loads the day, and verticalRun then slides the panels when sliding is
     * enabled.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // setSelectedDate in setDayDatas first clears the old selection, which reports it here
        // as unselected.
        if (!selected) return;

        inCalendarWidgetClick = true;

        setWeekLine(date.getDate());
        listenWeekClick(chooseWeekDay);

        // Set after the click, which wrote the same day, so the header ends on the tapped date.
        nowDate.setText(FORMATTER.format(date.getDate()));

        verticalRun(rvUserSchedule, mScrollHeight, false);
    }

    /**
     * A month swipe moves the strip to the week of the date the widget reports and clicks that
     * day's label, which loads it and selects it in the widget.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        nowDate.setText(FORMATTER.format(date.getDate()));
        setWeekLine(date.getDate());
        listenWeekClick(chooseWeekDay);
    }

    /**
     * Slides the scroll view and the week strip together over 300ms. From translation 0 the scroll
     * view goes down to destScrollHeight minus 110dp and the strip goes up by 110dp; the next call
     * reverses both. With destScrollHeight at 900px and density 3, 110dp is 330px, so the scroll
     * view moves from 0 to 570 and the strip from 0 to -330.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void verticalRun(RecyclerView rvUserSchedule, int destScrollHeight, boolean flag) {

        // canCollapse becomes true only when the setTimerInitHeight task runs, so until then
        // collapse requests do nothing. A re-entry without cached data has no weekday selected yet.
        if (canCollapse) {

            // Keeps the selected label highlighted while the panels move.
            if (nowCilck != null) {
                nowCilck.setTextColor(Color.WHITE);
                nowCilck.setBackgroundResource(R.drawable.radius_bg);
            }


            final int startPos;
            if (!checkClap) {
                startPos = 0;
            } else {
                startPos = destScrollHeight - DensityUtil.dip2px(this, 110);
            }

            final int endPos;
            if (!checkClap) {
                endPos = destScrollHeight - DensityUtil.dip2px(this, 110);
            } else {
                endPos = 0;
            }

            final int startPosWeek;
            if (!checkClap) {
                startPosWeek = 0;
            } else {
                startPosWeek = -DensityUtil.dip2px(this, 110);
            }

            final int endPosWeek;
            if (!checkClap) {
                endPosWeek = -DensityUtil.dip2px(this, 110);
            } else {
                endPosWeek = 0;
            }

            // Flipped before the animations start, so the next call runs the reverse direction.
            checkClap = !checkClap;
            ValueAnimator animator = ValueAnimator.ofFloat(startPos, endPos);
            animator.setTarget(scrollViewScheduleWrap);
            animator.setDuration(300).start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated value as the translation.
                    scrollViewScheduleWrap.setTranslationY((Float) animation.getAnimatedValue());
                }
            });

            ValueAnimator animatorWeek = ValueAnimator.ofFloat(startPosWeek, endPosWeek);
            animatorWeek.setTarget(llUserScheduleWeek);
            animatorWeek.setDuration(300).start();
            animatorWeek.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    llUserScheduleWeek.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
        }

    }

    /**
     * Reloads when the static flags are set, redraws the week's dots, and registers shake feedback
     * with threshold 1200 until onPause unregisters it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isFreshEvent && userId > 0) {
            getEventData();
            isFreshEvent = false;
        }
        if (isFreshTodayEvents && userId > 0) {
            // UltraDate is set by each weekday click, and setDayDatas formats it, so it must not
            // be null here.
            setDayDatas(UltraDate);
            isFreshTodayEvents = false;
        }

        // Dots for setWeekLineDay's week are turned on again from SystemCal's data.
        updateWeekdayDot(setWeekLineDay);

        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    /**
     * If the panels have been moved, moves them back first. Then it shows the current week in the
     * device's default zone and clicks today's label.
     */
    public void setBackToday() {
        if (checkClap) {
            verticalRun(rvUserSchedule, mScrollHeight, false);
        }

        Date curDate = new Date(System.currentTimeMillis());

        setWeekLine(curDate);
        listenWeekClick(TimeTools.getTargetDayInWeek(curDate));


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_schedule, menu);

        MenuItem menuItemClearAll = menu.findItem(R.id.my_schedule_clear_all);


        // Returning true shows the menu.
        return true;
    }

    /**
     * home closes the page; the settings item shows a tip dialog; collapse slides the panels;
     * today returns to the current day; clear all removes SystemCal's calendar data; show all and
     * update all call into SystemCal and reCheck.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("为了更高效的通知，拾光日历会把您在拾光上的个人日程同步到您手机的安卓本地日历上。\n" +
                        "同时拾光为了保护您的隐私，在您退出账号后，将会清空您手机上安卓本地日历下拾光账号的所有个人日程。\n" +
                        "为了避免误删数据，请在使用安卓本地日历新建日程时，日历账户不要选择为拾光个人日历。\n\n" +
                        "您这么聪明，一定明白我在说什么~");
                builder.setTitle("日历贴士");
                builder.setPositiveButton(
                        "好的",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int which) {
                                inDialog.dismiss();
                            }
                        }
                );

                builder.create().show();

                break;
            case R.id.my_schedule_collapse:
                System.out.println("click on mScrollHeight:..." + mScrollHeight);
                verticalRun(rvUserSchedule, mScrollHeight, mStartTag);
                break;
            case R.id.my_schedule_today:
                setBackToday();
                setBackToday();
                break;
            case R.id.my_schedule_clear_all:

                // Resetting both preferences means the next onCreate takes the no-cache path and
                // the next fetch omits last_update_time.
                systemCal.clearAllCalData(context);
                editor.putBoolean("my_schedule", false);
                editor.putString("my_schedule_last_update_time", "");
                editor.commit();

                break;
            case R.id.my_schedule_show_all:
                systemCal.showAllEvents(context);
                break;
            case R.id.my_schedule_update_all:
                // Posts a check of the last fetched list after 100ms per event.
                reCheck(mDatas);
                break;
        }

        // Reports the settings item as handled; other items go to the superclass, and its result
        // is returned.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static id, which onCreate and onRestoreInstanceState read back under user_id.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored id is also pushed back into the static field that other screens read.
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

}
