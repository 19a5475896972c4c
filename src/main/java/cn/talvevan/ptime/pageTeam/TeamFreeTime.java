/*
 * Shows when members of one team are busy on a chosen day and, in choose-time mode, lets the user
 * mark a run of hour cells to pass back to CreateInform. onCreate sends one GET for the team's
 * events. On success the JSON lands in teamEvents, and setDayDatas rebuilds freeTimes: 24 hourly
 * entries naming the members whose events overlap each hour, which freeTimeOnClick reads to show a
 * dialog. Picking a calendar date or the today menu item sets chooseDate, rebuilds the hours,
 * redraws the Sunday-to-Saturday strip through setWeekLine and slides the panels with verticalRun,
 * whose offset initHeight measures 1500 ms after creation. Hour cells clicked in choose-time mode
 * grow or shrink the range in chooseTimeStart and chooseTimeEnd, and the done item copies the date
 * and range into CreateInform's static fields before finishing.
 */
package cn.talvevan.ptime.pageTeam;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.object.FreeTime;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.tools.TimeTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * State is shared with other screens through static fields: isInChooseTime is read here and
 * cleared in onDestroy, and the done menu item writes its result into CreateInform's static
 * fields.
 */
public class TeamFreeTime extends BaseActivity implements OnDateSelectedListener,OnMonthChangedListener  {

    /**
     * Kept so the anonymous listeners and the HTTP handler below can build Toasts, dialogs and
     * colors without qualifying TeamFreeTime.this.
     */
    private Context context = this;
    private TextView nowDate;
    /**
     * Weekday tab currently drawn as selected. It is null until the first tab click, which is why
     * each listener checks it before restoring the old tab's white background.
     */
    private TextView nowCilck;
    private TextView tvSunday,tvMonday,tvTuesday,tvWednesday,tvThursday,tvFriday,tvSaturday;
    private LinearLayout user_schedule_wrap;
    private LinearLayout llTeamScheduleWeek;
    private ScrollView llTeamScheduleWrap;
    /**
     * False while the schedule and week strip sit at their resting offset, and true after
     * verticalRun has shifted them; every verticalRun call flips it.
     */
    private Boolean checkClap = false;
    /**
     * Slide distance for verticalRun, set by initHeight. It stays 0 until the delayed timer runs,
     * so a slide before then moves the schedule up by 110 dp instead of down.
     */
    private int mScrollHeight;
    /**
     * Handed to verticalRun by the collapse menu item; initHeight sets it to false only when
     * called with flag true.
     */
    private boolean mStartTag = true;
    private SharedPreferences sharedPreferences;
    private String chooseYear;
    /**
     * Default-style, default-locale date format, used only for the month-change toast.
     */
    private static final DateFormat FORMATTER = SimpleDateFormat.getDateInstance();
    private  String chooseMonth;
    private String chooseDay;
    private String chooseWeekDay;
    private SwipeRefreshLayout swipeLayout;
    private LinearLayout linearLayout;

    private LinearLayout linearLayoutEndArrow;
    private LinearLayout linearLayoutStartArrow;
    private LinearLayout linearLayoutChooseTimeWrap;

    /**
     * Must be true before this activity is created for the hour-picking panel to show. onDestroy
     * resets it, so a later launch starts with the panel hidden unless the flag is set again.
     */
    public static boolean isInChooseTime = false;

    //filter
    private boolean alreaySetWeekClick = false;
    /**
     * Every branch of chooseTimeClick runs only while this is true.
     */
    private boolean chooseTimeConti= true;
    /**
     * Selected cells as a half-open range: cells chooseTimeStart + 1 through chooseTimeEnd
     * (1-based) are highlighted, so start 4 and end 8 mean cells 5 to 8. Both are -1 when nothing
     * is selected, and the done item passes them on unchanged.
     */
    private int chooseTimeStart= -1;
    private int chooseTimeEnd= -1;

    //loading
    private DynamicBox box;
    //fetch
    private ArrayList<FreeTime> freeTimes;
    //ids
    private static int[] Id2R = new int[24];
    /**
     * Id2R and this array map a 1-based cell number n to its wrap and icon view at index n - 1;
     * for example, index 4 holds choose_wrap_5 and choose_pic_5. They are static, so all instances
     * share them, and each onCreate refills them with the same ids.
     */
    private static int[] Id2RPic = new int[24];
    /**
     * Hour labels, indexed by the number in their id: index 0 is free_time_text0 and index 23 is
     * free_time_text23. setTimeTextColor uses chooseTimeStart and chooseTimeEnd directly as
     * indexes here.
     */
    private static int[] Id2RText = new int[24];

    /**
     * Holds the names array of the last slot built by setFreeTimeItem; each FreeTime is given the
     * array built in its own iteration.
     */
    private String[] strings;

    /**
     * Team to query, read from the launching Intent's team_id extra; it is 0 when the extra is
     * absent.
     */
    private int teamId = 0;
    private JSONObject teamEvents; // 团队日程，按开始日期分组
    /**
     * Day that freeTimes describes. It starts as the moment of creation and changes only through
     * setDayDatas.
     */
    private Date chooseDate = new Date(); // 选中的日期


    /**
     * Builds the id tables, starts the event request, wires the weekday strip and calendar, fills
     * freeTimes for today and schedules the height measurement. The request is answered
     * asynchronously, so teamEvents may still be unset when setFreeTimeItem runs near the end of
     * this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_free_time);

        //ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        //Id
        Id2R[0] = R.id.choose_wrap_1;
        Id2R[1] = R.id.choose_wrap_2;
        Id2R[2] = R.id.choose_wrap_3;
        Id2R[3] = R.id.choose_wrap_4;
        Id2R[4] = R.id.choose_wrap_5;
        Id2R[5] = R.id.choose_wrap_6;
        Id2R[6] = R.id.choose_wrap_7;
        Id2R[7] = R.id.choose_wrap_8;
        Id2R[8] = R.id.choose_wrap_9;
        Id2R[9] = R.id.choose_wrap_10;
        Id2R[10] = R.id.choose_wrap_11;
        Id2R[11] = R.id.choose_wrap_12;
        Id2R[12]= R.id.choose_wrap_13;
        Id2R[13]= R.id.choose_wrap_14;
        Id2R[14]= R.id.choose_wrap_15;
        Id2R[15]= R.id.choose_wrap_16;
        Id2R[16]= R.id.choose_wrap_17;
        Id2R[17]= R.id.choose_wrap_18;
        Id2R[18]= R.id.choose_wrap_19;
        Id2R[19]= R.id.choose_wrap_20;
        Id2R[20]= R.id.choose_wrap_21;
        Id2R[21]= R.id.choose_wrap_22;
        Id2R[22]= R.id.choose_wrap_23;
        Id2R[23]= R.id.choose_wrap_24;

        Id2RPic[0] = R.id.choose_pic_1;
        Id2RPic[1] = R.id.choose_pic_2;
        Id2RPic[2] = R.id.choose_pic_3;
        Id2RPic[3] = R.id.choose_pic_4;
        Id2RPic[4] = R.id.choose_pic_5;
        Id2RPic[5] = R.id.choose_pic_6;
        Id2RPic[6] = R.id.choose_pic_7;
        Id2RPic[7] = R.id.choose_pic_8;
        Id2RPic[8] = R.id.choose_pic_9;
        Id2RPic[9] = R.id.choose_pic_10;
        Id2RPic[10] = R.id.choose_pic_11;
        Id2RPic[11] = R.id.choose_pic_12;
        Id2RPic[12]= R.id.choose_pic_13;
        Id2RPic[13]= R.id.choose_pic_14;
        Id2RPic[14]= R.id.choose_pic_15;
        Id2RPic[15]= R.id.choose_pic_16;
        Id2RPic[16]= R.id.choose_pic_17;
        Id2RPic[17]= R.id.choose_pic_18;
        Id2RPic[18]= R.id.choose_pic_19;
        Id2RPic[19]= R.id.choose_pic_20;
        Id2RPic[20]= R.id.choose_pic_21;
        Id2RPic[21]= R.id.choose_pic_22;
        Id2RPic[22]= R.id.choose_pic_23;
        Id2RPic[23]= R.id.choose_pic_24;

        Id2RText[0] = R.id.free_time_text0;
        Id2RText[1] = R.id.free_time_text1;
        Id2RText[2] = R.id.free_time_text2;
        Id2RText[3] = R.id.free_time_text3;
        Id2RText[4] = R.id.free_time_text4;
        Id2RText[5] = R.id.free_time_text5;
        Id2RText[6] = R.id.free_time_text6;
        Id2RText[7] = R.id.free_time_text7;
        Id2RText[8] = R.id.free_time_text8;
        Id2RText[9] = R.id.free_time_text9;
        Id2RText[10] = R.id.free_time_text10;
        Id2RText[11] = R.id.free_time_text11;
        Id2RText[12]= R.id.free_time_text12;
        Id2RText[13]= R.id.free_time_text13;
        Id2RText[14]= R.id.free_time_text14;
        Id2RText[15]= R.id.free_time_text15;
        Id2RText[16]= R.id.free_time_text16;
        Id2RText[17]= R.id.free_time_text17;
        Id2RText[18]= R.id.free_time_text18;
        Id2RText[19]= R.id.free_time_text19;
        Id2RText[20]= R.id.free_time_text20;
        Id2RText[21]= R.id.free_time_text21;
        Id2RText[22]= R.id.free_time_text22;
        Id2RText[23]= R.id.free_time_text23;
        //init Data
        freeTimes = new ArrayList<FreeTime>();
        //fetch data
        //loading
        box = new DynamicBox(this,R.layout.activity_team_free_time);
        box.setLoadingMessage("消息获取中...");
        box.showLoadingLayout();

        teamId = getIntent().getIntExtra("team_id", 0);
        AsyncHttpClient thisDayFreeTimeClient = new AsyncHttpClient();
        RequestParams paramsFreeTime = new RequestParams();
        paramsFreeTime.put("user_id", MainActivity.userId);
        paramsFreeTime.put("team_id", teamId);
        // clientdate carries the current Unix time in whole seconds, so 12345678 ms becomes
        // "12345". ptimeauth carries the token held in MainActivity.
        long secends = System.currentTimeMillis() / 1000;
        thisDayFreeTimeClient.addHeader("clientdate", String.valueOf(secends));
        thisDayFreeTimeClient.addHeader("ptimeauth", MainActivity.userToken);
        thisDayFreeTimeClient.get("https://schedule-api.example/v1/pt/event", paramsFreeTime, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Only 200 and 201 are parsed; any other success code just shows a server-error
                // toast.
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        // The body must be a JSON object with a boolean error field. A missing
                        // field or a non-JSON body throws and ends in the catch's parse-error
                        // toast.
                        if (!jsonObject.getBoolean("error")) {
                            teamEvents = jsonObject.getJSONObject("events");
                            // The hours are rebuilt for whatever day is chosen now, so a date
                            // picked before the response arrived is kept. freeTimeOnClick reads
                            // freeTimes at tap time, so this rebuild is what makes later taps show
                            // the fetched names.
                            setDayDatas(chooseDate);
                        } else {
                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception exception) {
                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 is treated as the session being used on another device: the user is sent
                // to login and this screen closes. Any other failure only shows a toast.
                if (statusCode == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Runs as soon as the request is queued; the response is handled later by the callbacks
        // above.
        box.hideAll();



        //swipe sync
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pulling to refresh only shows the spinner for 5000 ms and then stops it; no new request
        // is made.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                            public void run() {
                                swipeLayout.setRefreshing(false);
                            }
                        }, 5000
                );
            }
        });
        // 设置下拉进度的颜色
        swipeLayout
                .setColorScheme(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);



        //set choose wrap
        linearLayoutChooseTimeWrap = (LinearLayout) findViewById(R.id.choose_time_wrap);
        // Read once at creation, so changing isInChooseTime later does not show or hide the panel.
        if(isInChooseTime){
            linearLayoutChooseTimeWrap.setVisibility(View.VISIBLE);
        }
        else{
            linearLayoutChooseTimeWrap.setVisibility(View.GONE);
        }

        // 日历点选时的折叠动画用到
        user_schedule_wrap = (LinearLayout) findViewById(R.id.user_schedule_wrap);
        llTeamScheduleWeek = (LinearLayout) findViewById(R.id.my_schedule_week);

        //calendar
        MaterialCalendarView widget = (MaterialCalendarView) findViewById(R.id.calendarView);
        widget.setOnDateChangedListener(this);
        widget.setOnMonthChangedListener(this);

        nowDate = (TextView) findViewById(R.id.my_schedule_week_date);
        Calendar cToday = Calendar.getInstance();
        // Year, month and day for the header are read in the fixed GMT+8 zone. Calendar.MONTH is
        // 0-based, hence the +1, so January shows as 1.
        cToday.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        chooseYear = String.valueOf(cToday.get(Calendar.YEAR));
        chooseMonth = String.valueOf(cToday.get(Calendar.MONTH)+1);
        chooseDay = String.valueOf(cToday.get(Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. setWeekLine below overwrites this
        // value from the same instant in the device's default zone before the switch reads it.
        chooseWeekDay = String.valueOf(cToday.get(Calendar.DAY_OF_WEEK));
        String targetDate = " "+chooseYear+ " 年 " + chooseMonth +" 月";
        System.out.println(targetDate);
        nowDate.setText(targetDate);

        //for week line
        tvSunday = (TextView)findViewById(R.id.my_schedule_sunday);
        tvMonday = (TextView)findViewById(R.id.my_schedule_monday);
        tvTuesday= (TextView)findViewById(R.id.my_schedule_tuesday);
        tvWednesday = (TextView)findViewById(R.id.my_schedule_wednesday);
        tvThursday = (TextView)findViewById(R.id.my_schedule_thursday);
        tvFriday= (TextView)findViewById(R.id.my_schedule_friday);
        tvSaturday = (TextView)findViewById(R.id.my_schedule_saturday);
        Date dateToday = cToday.getTime();
        // Fills the seven tabs before the listeners exist, and sets the chooseWeekDay that the
        // switch below reads.
        setWeekLine(dateToday);

        // Each weekday listener highlights its own tab and restores the previously highlighted
        // one, so at most one tab looks selected. The tabs only change appearance; they do not
        // change chooseDate.
        tvSunday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSunday.setTextColor(Color.WHITE);
                tvSunday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvSunday;
            }
        });
        tvMonday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvMonday.setTextColor(Color.WHITE);
                tvMonday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvMonday;
            }
        });

        tvTuesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTuesday.setTextColor(Color.WHITE);
                tvTuesday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvTuesday;
            }
        });

        tvWednesday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvWednesday.setTextColor(Color.WHITE);
                tvWednesday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvWednesday;
            }
        });
        tvThursday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvThursday.setTextColor(Color.WHITE);
                tvThursday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvThursday;

            }
        });
        tvFriday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvFriday.setTextColor(Color.WHITE);
                tvFriday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvFriday;

            }
        });
        tvSaturday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSaturday.setTextColor(Color.WHITE);
                tvSaturday.setBackgroundResource(R.drawable.radius_bg);
                if (nowCilck != null) {
                    nowCilck.setBackgroundResource(R.drawable.radius_bg_white);
                    nowCilck.setTextColor(context.getResources().getColor(R.color.ptime_text));
                }
                nowCilck = tvSaturday;

            }
        });


        // Highlights today's tab by firing its click listener; for example, "4" (Wednesday) clicks
        // tvWednesday. DAY_OF_WEEK only yields 1 to 7, so every value hits a case.
        switch (chooseWeekDay){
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

        //set Data
        setFreeTimeItem();


        // Passing false makes initHeight only measure and store mScrollHeight, leaving the scroll
        // view's height alone.
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initHeight(false);
                    }
                });
            }
        };

        // initHeight reads view heights, which are 0 before the first layout pass, so it runs
        // after a 1500 ms delay. The Timer's own daemon thread hands it to the main thread.
        Timer mTimer = new Timer(true);
        mTimer.schedule(tt, 1500);

    }

    /**
     * One entry per hourly slot of the chosen day, holding the members whose events overlap that
     * hour.
     */
    public void setFreeTimeItem(){
        //Date,min/maxTime,freetimePeoples
        freeTimes.clear();
        // TeamSchedule.dayEvents picks out the chosen day's events from teamEvents; each hour slot
        // then collects the members whose events overlap it.
        ArrayList<EventItem> dayEvents = TeamSchedule.dayEvents(teamEvents, chooseDate);
        // Day prefix formatted in the default time zone. It is joined below with an unpadded hour
        // such as " 9:00:00" and parsed by TimeTools.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(chooseDate);
        for (int i=0;i<24;i++){
            long slotStart = TimeTools.dateTimeToLongMills(day + " " + i + ":00:00");
            // Slots are one hour long (3600000 ms) and half-open: each contains slotStart but not
            // slotEnd.
            long slotEnd = slotStart + 3600000;
            ArrayList<String> people = new ArrayList<String>();
            for (EventItem eventItem : dayEvents) {
                long eventStart = TimeTools.dateTimeToLongMills(eventItem.getEventDtStart());
                // An event whose end does not come after its start is treated as lasting one
                // millisecond, so it still lands in the slot holding its start.
                long eventEnd = Math.max(TimeTools.dateTimeToLongMills(eventItem.getEventDtEnd()), eventStart + 1);
                // Overlap test for half-open ranges. An event from 9:30 to 10:00 passes for slot 9
                // (9:30 < 10:00 and 10:00 > 9:00) but fails for slot 10, because 10:00 > 10:00 is
                // false. A user name is added only once per slot, even if several of their events
                // overlap it.
                if (eventStart < slotEnd && eventEnd > slotStart && !people.contains(eventItem.getEventUserName())) {
                    people.add(eventItem.getEventUserName());
                }
            }
            strings = people.toArray(new String[people.size()]);
            // Entry i is built from i + 1 and the hour bounds i and i + 1 as strings.
            // freeTimeOnClick finds it again at index tempId - 1, and after each run freeTimes
            // holds 24 entries in hour order.
            FreeTime freeTime = new FreeTime(i + 1, String.valueOf(i), String.valueOf(i + 1), strings);
            freeTimes.add(freeTime);
        }

    }

    /**
     * Maps the tapped row's id (free_time_wrap1 to free_time_wrap24) to slot number 1 to 24 and
     * shows that slot's names in a dialog. An id not in the switch keeps the default 1 and shows
     * the first hour.
     */
    public void freeTimeOnClick(View v){
        int itemId = v.getId();
        int tempId = 1;
        System.out.println("free_time_click_id:..."+tempId);
        switch (itemId){
            case R.id.free_time_wrap1:
                tempId = 1;
                break;
            case R.id.free_time_wrap2:
                tempId = 2;
                break;
            case R.id.free_time_wrap3:
                tempId = 3;
                break;
            case R.id.free_time_wrap4:
                tempId = 4;
                break;
            case R.id.free_time_wrap5:
                tempId = 5;
                break;
            case R.id.free_time_wrap6:
                tempId = 6;
                break;
            case R.id.free_time_wrap7:
                tempId = 7;
                break;
            case R.id.free_time_wrap8:
                tempId = 8;
                break;
            case R.id.free_time_wrap9:
                tempId = 9;
                break;
            case R.id.free_time_wrap10:
                tempId = 10;
                break;
            case R.id.free_time_wrap11:
                tempId = 11;
                break;
            case R.id.free_time_wrap12:
                tempId = 12;
                break;
            case R.id.free_time_wrap13:
                tempId = 13;
                break;
            case R.id.free_time_wrap14:
                tempId = 14;
                break;
            case R.id.free_time_wrap15:
                tempId = 15;
                break;
            case R.id.free_time_wrap16:
                tempId = 16;
                break;
            case R.id.free_time_wrap17:
                tempId = 17;
                break;
            case R.id.free_time_wrap18:
                tempId = 18;
                break;
            case R.id.free_time_wrap19:
                tempId = 19;
                break;
            case R.id.free_time_wrap20:
                tempId = 20;
                break;
            case R.id.free_time_wrap21:
                tempId = 21;
                break;
            case R.id.free_time_wrap22:
                tempId = 22;
                break;
            case R.id.free_time_wrap23:
                tempId = 23;
                break;
            case R.id.free_time_wrap24:
                tempId = 24;
                break;
        }

        // Each name is followed by one space, so {"A", "B"} gives "A B "; an empty slot gives an
        // empty message.
        String tempString = "";
        // tempId is 1-based, the list is 0-based
        String[] tempStrings = freeTimes.get(tempId - 1).getFreeTimePeople();
        for (int j=0;j<tempStrings.length;j++) {
            tempString += (tempStrings[j]+" ");
        }

        // 1. Instantiate an AlertDialog.Builder with its constructor
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(tempString);
        builder.setTitle("此时间段有事");
        // Both buttons only dismiss the dialog; no schedule is created from here.
        builder.setPositiveButton("创建日程", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
                dialog.dismiss();

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
                dialog.dismiss();
            }
        });

        // 3. Get the AlertDialog from create()
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Writes the day-of-month numbers of the Sunday-to-Saturday week containing dateday into the
     * seven tabs, and stores its weekday in chooseWeekDay. It steps back DAY_OF_WEEK - 1 days to
     * Sunday, then forward one day per tab; Calendar.add carries the count across month ends.
     */
    public void setWeekLine(Date dateday) {
        Calendar calTemp = Calendar.getInstance();
        calTemp.setTime(dateday);
        int finalAddWeekDay;
        chooseWeekDay = String.valueOf(calTemp.get(Calendar.DAY_OF_WEEK));
        chooseMonth = String.valueOf(calTemp.get(Calendar.MONTH));
        System.out.println("week today is :....." + chooseWeekDay);
        int skipForeCount;
        // Every branch gives skipForeCount = DAY_OF_WEEK - 1. A Wednesday the 17th has DAY_OF_WEEK
        // 4, steps back 3 days, and the tabs read 14 to 20. A Tuesday the 2nd that follows a
        // 31-day month gives 31, 1, 2 up to 6.
        switch (chooseWeekDay) {
            case "1": {
                skipForeCount = 0;
                finalAddWeekDay = 7 - Integer.parseInt(chooseWeekDay);
                break;
            }
            case "7":{
                System.out.println("switch in");
                skipForeCount = 6;
                finalAddWeekDay = 0;
                break;
            }

            default: {
                skipForeCount = Integer.parseInt(chooseWeekDay) - 1;
                finalAddWeekDay = 7 - Integer.parseInt(chooseWeekDay);
            }
        }

        calTemp.add(Calendar.DATE, -skipForeCount);
        tvSunday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE, +1);
        tvMonday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE, +1);
        tvTuesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE, +1);
        tvWednesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE, +1);
        tvThursday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE,+1);
        tvFriday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DATE, +1);
        tvSaturday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Single entry point for changing the day. It sets chooseDate before rebuilding, because
     * setFreeTimeItem reads that field rather than taking a parameter.
     */
    public void setDayDatas(Date date){
        chooseDate = date;
        setFreeTimeItem();
    }

    /**
     * Measures the screen, action bar, status bar and calendar, and stores the panel slide
     * distance in mScrollHeight. It needs views that have been laid out, which is why onCreate
     * delays it. With flag true it also adds that distance to the scroll view's layout height and
     * clears mStartTag.
     */
    public void initHeight(boolean flag){
        WindowManager wm = this.getWindowManager();
        // Full display height in pixels. The status bar height is taken below as the top of the
        // window's visible frame.
        int screenHeight = wm.getDefaultDisplay().getHeight();
        int screenHeightDp =  DensityUtil.dip2px(this,screenHeight);
        System.out.println("screenHeight:...." + screenHeight);

        int actionBarHeight = this.getSupportActionBar().getHeight();
        System.out.println("actionBarHeight:...." + actionBarHeight);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println("statusBarHeight:...." + statusBarHeight);


        int listCount = 24;
        // The schedule content is given 24 rows of 72 dp each, 1728 dp, converted to pixels (5184
        // px at density 3).
        int reHeight = listCount * 72;
        int reHeightPx = DensityUtil.dip2px(this, reHeight);

        //variables

        user_schedule_wrap = (LinearLayout) findViewById(R.id.user_schedule_wrap);
        ViewGroup.LayoutParams lp = user_schedule_wrap.getLayoutParams();
        lp.height = reHeightPx;
        llTeamScheduleWeek = (LinearLayout) findViewById(R.id.my_schedule_week);
        ScrollView scrollView = (ScrollView)findViewById(R.id.user_schedule_wrap_scroll);
        llTeamScheduleWrap = scrollView;
        ViewGroup.LayoutParams lpll = llTeamScheduleWrap.getLayoutParams();


        System.out.println("lp height:+++" + reHeightPx);
        System.out.println("lp height ori:+++" + lp.height);
        System.out.println("mBallHeight:...." + user_schedule_wrap.getHeight());
        //set calendar h
        MaterialCalendarView mMaterialCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        int mMaterialCalendarViewHeight = mMaterialCalendarView.getHeight();
        System.out.println("Calendar Height:..." + mMaterialCalendarViewHeight);


        //Scroll Height
        int scrollHeight = screenHeight - actionBarHeight - statusBarHeight;
        System.out.println("scrollHeight:..." + scrollHeight);

        int restHeight = scrollHeight - mMaterialCalendarViewHeight;
        // scrollHeight - (scrollHeight - calendarHeight) reduces to the calendar's height. With a
        // 1920 px screen, a 168 px action bar and a 72 px status bar, scrollHeight is 1680; a 900
        // px calendar gives restHeight 780 and destScrollHeight 900.
        int destScrollHeight = scrollHeight - restHeight;
        mScrollHeight = destScrollHeight ;
        System.out.println("ori mScrollHeight:..." + mScrollHeight);

        // Only with flag true is the scroll view's height grown, by adding the distance measured
        // above to its current layout height.
        if(flag){
            int originLpllHeight = lpll.height;
            lpll.height = destScrollHeight + originLpllHeight;
            mStartTag = false;
        }
    }

    /**
     * Each date pick first toggles the panel slide, then switches chooseDate to the picked day and
     * rebuilds its hours and week strip. Because verticalRun flips state on every call,
     * consecutive picks alternate between the shifted and resting positions.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        verticalRun(user_schedule_wrap, mScrollHeight, false);
        setDayDatas(date.getDate());
        setWeekLine(date.getDate());
    }

    /**
     * Only reports the new month in a toast; the header text, chosen day and fetched events stay
     * as they were.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        Toast.makeText(context, FORMATTER.format(date.getDate()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Slides the schedule and the week strip together over 300 ms and flips checkClap, so
     * successive calls alternate. From rest, the schedule moves from 0 to destScrollHeight - 110
     * dp and the strip from 0 to -110 dp; from the shifted state both run back to 0. With
     * mScrollHeight 900 and density 3 (110 dp = 330 px), the schedule ends at 570 px and the strip
     * at -330 px, written through setTranslationY in the update listeners.
     */
    public void verticalRun(final LinearLayout user_schedule_wrap_temp,int destScrollHeight,boolean flag) {
        int startPos,endPos;
        int startPosWeek,endPosWeek;
        if(!checkClap){
            startPos = 0;
        }else {
            startPos = destScrollHeight - DensityUtil.dip2px(this,110);
        }
        if(!checkClap){
            endPos = destScrollHeight - DensityUtil.dip2px(this,110);
        }else {
            endPos = 0;
        }


        if(!checkClap){
            startPosWeek = 0;
        }else {
            startPosWeek = -DensityUtil.dip2px(this,110);
        }
        if(!checkClap){
            endPosWeek = -DensityUtil.dip2px(this,110);
        }else {
            endPosWeek = 0;
        }
        // Flipped before the animations start, so a call made while a slide is still running
        // computes its range from the new state.
        checkClap = !checkClap;

        final ValueAnimator animator = ValueAnimator.ofFloat(startPos, endPos);
        animator.setTarget(user_schedule_wrap);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                user_schedule_wrap_temp.setTranslationY((Float) animation.getAnimatedValue());
            }
        });

        final ValueAnimator animatorWeek = ValueAnimator.ofFloat(startPosWeek, endPosWeek);
        animatorWeek.setTarget(llTeamScheduleWeek);
        animatorWeek.setDuration(300).start();
        animatorWeek.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                llTeamScheduleWeek.setTranslationY((Float) animation.getAnimatedValue());
            }

        });
    }

    //choose choose time panel
    public void chooseTimeClick(View v){

        // Handles clicks on the 24 hour cells in choose-time mode. The cell number is the third
        // underscore-separated part of the clicked view's resource entry name, so choose_wrap_5
        // gives 5; a name with fewer parts, or a non-number there, throws. The click then starts,
        // grows or trims the range, recolors the affected cells and refreshes the hour labels.
        Resources res = context.getResources();
        int targetChooseId = Integer.parseInt(res.getResourceEntryName(v.getId()).split("_")[2]);
        if(chooseTimeConti) {
            // When nothing is selected, chooseTimeEnd is -1, so any cell passes this test and the
            // empty case is handled first inside it. A first click on cell 5 highlights only that
            // cell and sets start 4, end 5.
            if (targetChooseId > chooseTimeEnd) {
                if ((chooseTimeStart == -1) && (chooseTimeEnd == -1)) {
                    setChooseWrap(Id2R[targetChooseId - 1], Id2RPic[targetChooseId - 1], true, res);
                    chooseTimeEnd = targetChooseId;
                    chooseTimeStart = targetChooseId - 1;
                } else {
                    // Clicking past the end highlights every cell up to the clicked one. With
                    // start 4 and end 5, clicking 8 colors Id2R[5] to Id2R[7] (cells 6 to 8), and
                    // end becomes 8.
                    for (int i = chooseTimeEnd; i < targetChooseId; i++) {
                        setChooseWrap(Id2R[i], Id2RPic[i], true, res);
                    }
                    chooseTimeEnd = targetChooseId;
                }
            } else if ((targetChooseId == chooseTimeEnd) || (targetChooseId == chooseTimeStart + 1)) {
                //set none
                setChooseWrap(Id2R[targetChooseId - 1], Id2RPic[targetChooseId - 1], false, res);
                //set choose none
                if (chooseTimeEnd - chooseTimeStart == 1) {
                    // A one-cell range clicked on its only cell becomes empty again.
                    chooseTimeEnd = -1;
                    chooseTimeStart = -1;
                } else {
                    // Drops a boundary cell of a longer range. Clicking cell 8 of start 4, end 8
                    // leaves end 7; clicking cell 5 sets start to 5, leaving cells 6 to 8.
                    if (targetChooseId == chooseTimeEnd) {
                        chooseTimeEnd = targetChooseId - 1;
                    } else {
                        chooseTimeStart = targetChooseId;
                    }
                }
            } else if (targetChooseId <= chooseTimeStart) {
                // Clicking before the range highlights cells from the clicked one through
                // chooseTimeEnd - 1, recoloring those already selected, and moves the start. With
                // start 5 and end 8, clicking 2 gives cells 2 to 8 (start 1).
                for (int j = targetChooseId; j < chooseTimeEnd; j++) {
                    setChooseWrap(Id2R[j - 1], Id2RPic[j - 1], true, res);
                }
                chooseTimeStart = targetChooseId - 1;
            } else if ((chooseTimeStart + 1 < targetChooseId) && (targetChooseId < chooseTimeEnd)) {
                // Clicking strictly inside the range cuts it back so it ends at the clicked cell.
                // With start 1 and end 8, clicking 4 clears Id2R[4] to Id2R[7] (cells 5 to 8),
                // leaving cells 2 to 4.
                for (int k = targetChooseId; k < chooseTimeEnd; k++) {
                    setChooseWrap(Id2R[k], Id2RPic[k], false, res);
                }
                chooseTimeEnd = targetChooseId;
            }
            // Label colors are recomputed from the final range on each click rather than adjusted
            // cell by cell.
            setTimeTextColor(res);
        }

    }

    /**
     * Draws one cell as selected (primary background, white plus icon) or unselected (light
     * background, plain icon). It only changes views, never the range fields.
     */
    public void setChooseWrap(int linearId,int picId,boolean setAttr,Resources setRes){
        LinearLayout linearLayoutTemp = (LinearLayout) findViewById(linearId);
        ImageView ivTemp = (ImageView) findViewById(picId);
        if(setAttr) {
            linearLayoutTemp.setBackgroundColor(setRes.getColor(R.color.ptime_primary));
            ivTemp.setImageResource(R.drawable.ic_plus_bold_white);
        }
        else{
            linearLayoutTemp.setBackgroundColor(setRes.getColor(R.color.ptime_light));
            ivTemp.setImageResource(R.drawable.ic_plus_bold);
        }
    }

    /**
     * Resets all 24 hour labels, then colors labels chooseTimeStart through chooseTimeEnd
     * inclusive. With start 4 and end 8, labels 4 to 8 turn primary; an end of 24 stops at label
     * 23 through the length check. Nothing is colored while the range is empty.
     */
    public void setTimeTextColor(Resources setRes){

        for(int j=0;j<24;j++){
            TextView textViewTemp = (TextView) findViewById(Id2RText[j])   ;
            textViewTemp.setTextColor(setRes.getColor(R.color.ptime_text));
        }
        if(chooseTimeStart!=-1 && chooseTimeEnd!=-1){
            for(int i=chooseTimeStart;i<=chooseTimeEnd && i<Id2RText.length;i++){
                TextView textViewTemp = (TextView) findViewById(Id2RText[i]);
                textViewTemp.setTextColor(setRes.getColor(R.color.ptime_primary));
            }
        }




    }


    /**
     * Inflates the menu whose item ids onOptionsItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_team_free_time, menu);
        return true;
    }

    /**
     * Clears the choose-time flag, so the next TeamFreeTime opens without the hour panel unless
     * the flag is set again first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isInChooseTime = false;
    }

    /**
     * Returns true only for action_settings. For the items handled in the switch, home included,
     * the superclass result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.free_time_collapse:
                verticalRun(user_schedule_wrap, mScrollHeight, mStartTag);
                break;
            // Today slides the panels and resets chooseDate to now, rebuilding the hours and the
            // week strip. The calendar widget's selection and the header month are left unchanged.
            case R.id.free_time_today:
                verticalRun(user_schedule_wrap, mScrollHeight, false);
                Date curDate = new Date(System.currentTimeMillis());
                setDayDatas(curDate);
                setWeekLine(curDate);
                break;
            // Raises chooseFreeTimeBack and hands over the chosen day as zero-padded "yyyy", "MM"
            // and "dd" strings plus the raw range. An empty range is passed as -1 and -1, and
            // cells 5 to 8 as 4 and 8.
            case R.id.free_time_done:
                CreateInform.chooseFreeTimeBack = true;
                CreateInform.freeTimeYear = new SimpleDateFormat("yyyy").format(chooseDate);
                CreateInform.freeTimeMonth = new SimpleDateFormat("MM").format(chooseDate);
                CreateInform.freeTimeDay = new SimpleDateFormat("dd").format(chooseDate);
                CreateInform.freeTimeStartTime = chooseTimeStart;
                CreateInform.freeTimeEndTime = chooseTimeEnd;
                finish();
                break;

        }


        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }
}
