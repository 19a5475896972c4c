/*
 * Shows one team's events for a chosen day beneath a month calendar and a one-week strip, and can
 * also act as a picker that hands an event back to the inform-creation screen. onCreate reads the
 * team id and mode from the intent, builds the views through setBaseView and, when a team id is
 * given, fetches all of the team's events once into teamEvents, a JSON object keyed by start date.
 * dayEvents turns one date's entry into EventItem rows, and setDayDatas and blindRecyclerData bind
 * those rows to new adapters before initHeight resizes the list. Selecting a calendar day reloads
 * the list from the cached teamEvents, redraws the week strip and toggles the slide animation in
 * verticalRun, which the menu's collapse item also toggles.
 */
package cn.talvevan.ptime.pageTeam;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MyScheduleAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageUser.CreateEvent;
import cn.talvevan.ptime.pageUser.EventDetail;
import cn.talvevan.ptime.tools.TimeTools;

import com.example.loadinglib.DynamicBox;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示团队时间表模块
 */


public class TeamSchedule extends BaseActivity implements OnDateSelectedListener, OnMonthChangedListener {
    private RecyclerView mRecyclerView;
    private MyScheduleAdapter mAdapter;
    /**
     * Rows for the day being shown. setDayDatas replaces this with a new list instance, so an
     * adapter built earlier keeps the old list. Every tap handler reads rows from this field by
     * position, so it must be the list behind the current adapter.
     */
    private ArrayList<EventItem> mDatas;
    private Context context = this;
    private DynamicBox box;
    private RelativeLayout relativeLayoutWhole;
    private LinearLayout linearLayout;
    private LinearLayout linearLayoutNoData; // no data message

    private SwipeRefreshLayout swipeLayout;
    private TextView nowDate;
    private TextView tvSunday;
    private TextView tvMonday;
    private TextView tvTuesday;
    private TextView tvWednesday;
    private TextView tvThursday;
    private TextView tvFriday;
    private TextView tvSaturday;
    /**
     * Week-strip day label that is currently highlighted. It is null until the first click, which
     * is why each day handler checks it before restoring the previous label's plain look.
     */
    private TextView nowCilck;
    private SharedPreferences sharedPreferences;
    private LinearLayout llTeamScheduleWeek;
    private LinearLayout llTeamScheduleWrap;
    private RecyclerView rvTeamSchedule;

    /**
     * Year, month, day and weekday of the shown day, as strings. setBaseView stores a 1-based
     * month and setWeekLine overwrites it with Calendar's 0-based month. chooseWeekDay uses
     * Calendar's numbering, 1 (Sunday) to 7 (Saturday).
     */
    private String chooseYear;
    private String chooseMonth;
    private String chooseDay;
    private String chooseWeekDay;

    /**
     * Backgrounds for the wrapper behind the floating menu. The half value dims the page while the
     * menu is open, and the other restores it when the menu closes.
     */
    private int colorTransparent;
    private int colorTransparentHalf;

    private LinearLayout linearLayoutWrap;
    private com.getbase.floatingactionbutton.FloatingActionButton actionA;
    private com.getbase.floatingactionbutton.FloatingActionButton actionB;
    private FloatingActionsMenu floatingActionsMenu;

    private Handler mHandler;

    /**
     * Slide state for verticalRun: false means the list wrapper and week strip are at rest, true
     * means they have been slid. Each verticalRun call flips it.
     */
    private Boolean checkClap = false;
    /**
     * Cleared only by initHeight when called with true. It is passed to verticalRun by the
     * collapse menu item.
     */
    private boolean mStartTag = true;

    private boolean alreaySetWeekClick = false;

    /**
     * Team whose events are fetched. 0, the intent default, means no request is sent and
     * teamEvents stays null, so every day shows the empty message.
     */
    private int teamId = 0;
    /**
     * When true, tapping an event stores it in CreateInform's static fields and closes this screen
     * instead of opening its details.
     */
    private boolean isChooseSchedule = false;
    /**
     * Null until a successful fetch; dayEvents treats null as a day with no events.
     */
    private JSONObject teamEvents; // 团队日程，按开始日期分组


    /**
     * Locale-default, medium-style date format, used only for the month-change toast.
     */
    private static final DateFormat FORMATTER = SimpleDateFormat.getDateInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent tempIntent = getIntent();
        // A missing extra yields 0, which skips the fetch below.
        teamId = tempIntent.getIntExtra("team_id" , 0);
        isChooseSchedule = tempIntent.getBooleanExtra("isChooseSchedule" , false);

        mDatas = new ArrayList<>();
        sharedPreferences = getSharedPreferences("page_status", MODE_PRIVATE);
        // When this flag is true the loading overlay is not shown.
        boolean mySchedule = sharedPreferences.getBoolean("my_schedule", false);
        setContentView(R.layout.activity_team_schedule);

        // 添加自定义loading页面
        relativeLayoutWhole = (RelativeLayout) findViewById(R.id.page_whole);
        // The loading overlay is placed inside the page's root layout.
        box = new DynamicBox(context, relativeLayoutWhole);

        box.setLoadingMessage("消息获取中...");
        // The overlay appears only when a fetch will happen and the my_schedule flag is off;
        // without a team there is nothing to wait for.
        if (mySchedule == true || teamId == 0){
            box.hideAll();
        } else {
            // mySchedule表示不做缓冲页面动画处理
            box.showLoadingLayout();
        }
        //  创建页面
        setBaseView();

        // The views already exist with an empty list, so the page is usable while the request
        // runs. Without a team id the page stays as built, with an empty list and the no-data
        // message.
        if (teamId != 0) {
        // 获取服务器数据
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "https://schedule-api.example/v1/pt/event";

            RequestParams params = new RequestParams();
            // user_id and team_id go as query parameters of the GET request.
            params.put("user_id" , MainActivity.userId);
            params.put("team_id" , teamId);
            // Client time in whole seconds, sent as a header together with the auth token.
            long secends = System.currentTimeMillis() / 1000;

            client.addHeader("clientdate", String.valueOf(secends));
            client.addHeader("ptimeauth", MainActivity.userToken);

            client.get(url, params , new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] arg1, byte[] arg2) {

                    // Only 200 and 201 count as success; any other status reaching this callback
                    // shows the server-error toast.
                    if (statusCode == 200 || statusCode == 201) {
                        String userEventString = new String(arg2);
                        try {
                            JSONObject jsonObject = new JSONObject(userEventString);
                            boolean userEventError  = jsonObject.getBoolean("error");
                            // The body carries its own error flag. When that flag is set, its
                            // message is shown and teamEvents keeps its previous value.
                            if (!userEventError) {
                                teamEvents = jsonObject.getJSONObject("events");
                                mDatas.clear(); // 清空默认草稿数据
                                // Only today's group is loaded at first. Other days are read from
                                // teamEvents when they are picked on the calendar.
                                mDatas.addAll(dayEvents(teamEvents, TimeTools.getDateNow()));
                            } else {
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception exception) {
                            // Any parse failure lands here, including a missing error or events
                            // key. The views are still rebuilt below with whatever mDatas holds.
                            Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 服务器异常
                        Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                    }
                    // This runs after every status branch, so the overlay does not stay up after a
                    // response.
                    box.hideAll();
                    // Rebuilds every binding and resets the week strip to today, now that mDatas
                    // may hold rows. The no-data message is set again from the new list size.
                    setBaseView();
                    // After setBaseView, whose list handler (a toast) would replace the one that opens the events.
                    blindRecyclerData(mDatas);
                }
                @Override
                public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
                    // 401 is treated as the session having been taken by another device, as the
                    // toast says. The user is sent to login and this screen closes.
                    if (statusCode == 401) {
                        Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                        Constant.intoLogin(context);
                        finish();
                    } else {
                        // 请求失败
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                        // Other failures leave mDatas empty, so setBaseView shows the no-data
                        // message and item taps use setBaseView's toast handler.
                        box.hideAll();

                        setBaseView();
                    }
                }

            });
        }

    }
    /**
     * Wires every view and listener from scratch and runs more than once: at creation and again
     * after a response. Each run creates a new adapter over mDatas, highlights today in the week
     * strip and schedules a delayed initHeight. Callers that need taps to open event details must
     * bind another adapter afterwards, as the success path does with blindRecyclerData.
     */
    public void setBaseView() {
        // 设置actionbar返回
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // 设置无事件提醒文案
        linearLayoutNoData = (LinearLayout) findViewById(R.id.team_schedule_no_data);
        // An empty listener makes the no-data panel clickable, so taps on it are consumed there
        // instead of reaching views beneath it.
        linearLayoutNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 创建recycle view
        mRecyclerView = (RecyclerView) findViewById(R.id.user_schedule);
        // Built with today's date and the current mDatas; setDayDatas or blindRecyclerData replace
        // it later.
        mAdapter = new MyScheduleAdapter(context, mDatas, TimeTools.getDateNow());
        mRecyclerView.setAdapter(mAdapter);

        // 垂直调整
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        linearLayoutNoData.setVisibility(mDatas.size() == 0 ? View.VISIBLE : View.GONE);

        mAdapter.setOnItemClickListener(new MyScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                EventItem tempMyScheduleItem = mDatas.get(position);

                // Picker mode copies the event's id, title and start and end times into
                // CreateInform's static fields, sets isChooseScheduleBack, then closes this
                // screen.
                if (isChooseSchedule) {
                    int tempScheduleId = tempMyScheduleItem.getEventId();
                    String tempScheduleTitle  = tempMyScheduleItem.getEventSummary();
                    String tempScheduleStartTime = tempMyScheduleItem.getEventDtStart();
                    String tempScheduleEndTime = tempMyScheduleItem.getEventDtEnd();

                    CreateInform.chooseScheduleId = tempScheduleId;
                    CreateInform.chooseScheduleTitle = tempScheduleTitle;
                    CreateInform.chooseScheduleStartTime = tempScheduleStartTime;
                    CreateInform.chooseScheduleEndTime = tempScheduleEndTime;
                    CreateInform.isChooseScheduleBack = true;

                    finish();
                } else {
                    // Outside picker mode this adapter only shows a toast; the adapters from
                    // blindRecyclerData and setDayDatas open EventDetail instead.
                    Toast.makeText(TeamSchedule.this.context, "点击事件", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(TeamSchedule.this.context, "long click", Toast.LENGTH_SHORT).show();
            }
        });
        // 下拉刷新
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No data is reloaded here; the spinner is simply stopped after 5000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 这里可以写请求数据的操作
                        swipeLayout.setRefreshing(false);
                    }
                }, 5000);
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // 日历控件
        MaterialCalendarView widget = (MaterialCalendarView) findViewById(R.id.calendarView);
        // Day taps go to onDateSelected and page changes to onMonthChanged.
        widget.setOnDateChangedListener(this);
        widget.setOnMonthChangedListener(this);

        // 设置浮动菜单按钮
        colorTransparent = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);
        linearLayoutWrap = (LinearLayout) findViewById(R.id.team_schedule_button_menu_wrap);

        floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions_team_schedule);
        // The wrapper behind the buttons is dimmed while the menu is open and restored when it
        // collapses.
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new com.getbase.floatingactionbutton.FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                System.out.println("be in expand");
                linearLayoutWrap.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                System.out.println("be in collapse");
                linearLayoutWrap.setBackgroundColor(colorTransparent);
            }
        });

        actionB =
                (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.team_schedule_to_create_event);
        actionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itemIntent = new Intent(TeamSchedule.this.context, CreateEvent.class);
                startActivity(itemIntent);
                // The menu is collapsed after launching so it is closed when the user comes back.
                floatingActionsMenu.collapse();
            }
        });
        // 自由时间
        actionA = (com.getbase.floatingactionbutton.FloatingActionButton) findViewById(R.id.team_schedule_to_free_time);
        actionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent itemIntent = new Intent(TeamSchedule.this.context, TeamFreeTime.class);
                itemIntent.putExtra("team_id", teamId);
                // isInChooseTime is a static flag on TeamFreeTime, so it is set here before the
                // start rather than passed as an extra.
                TeamFreeTime.isInChooseTime = true;
                startActivity(itemIntent);
                floatingActionsMenu.collapse();
            }
        });

        // 设置当前日期周栏
        nowDate = (TextView) findViewById(R.id.my_schedule_week_date);
        Calendar cToday = Calendar.getInstance();
        // Year, month, day and weekday for the header are read in the GMT+8 zone.
        cToday.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        chooseYear = String.valueOf(cToday.get(Calendar.YEAR));
        // Calendar months are 0-based, so 1 is added for display; MONTH 0 shows as 1.
        chooseMonth = String.valueOf(cToday.get(Calendar.MONTH) + 1);
        chooseDay = String.valueOf(cToday.get(Calendar.DAY_OF_MONTH));
        chooseWeekDay = String.valueOf(cToday.get(Calendar.DAY_OF_WEEK));

        String targetDate = " " + chooseYear + " " + "年 " +chooseMonth+" " + "月2";
        System.out.println(targetDate);
        nowDate.setText(targetDate);

        tvSunday = (TextView) findViewById(R.id.my_schedule_sunday);
        tvMonday = (TextView) findViewById(R.id.my_schedule_monday);
        tvTuesday = (TextView) findViewById(R.id.my_schedule_tuesday);
        tvWednesday = (TextView) findViewById(R.id.my_schedule_wednesday);
        tvThursday = (TextView) findViewById(R.id.my_schedule_thursday);
        tvFriday = (TextView) findViewById(R.id.my_schedule_friday);
        tvSaturday = (TextView) findViewById(R.id.my_schedule_saturday);

        Date dateToday = cToday.getTime();
        // Fills the seven day labels for the week containing today, and resets chooseWeekDay from
        // that date for the switch below.
        setWeekLine(dateToday);

        // Each day handler highlights the tapped label, restores the previously highlighted one,
        // then remembers the tapped one. The other six handlers repeat the same steps.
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

        // Highlights today's column by simulating a tap. The values follow Calendar.DAY_OF_WEEK, 1
        // = Sunday through 7 = Saturday.
        switch (chooseWeekDay) {
            case "1" :
                tvSunday.performClick();
                break;
            case "2" :
                tvMonday.performClick();
                break;
            case "3" :
                tvTuesday.performClick();
                break;
            case "4" :
                tvWednesday.performClick();
                break;
            case "5" :
                tvThursday.performClick();
                break;
            case "6" :
                tvFriday.performClick();
                break;
            case "7" :
                tvSaturday.performClick();
                break;
            default:
                break;
        }

        // 初始化界面布局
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
        // initHeight reads the action bar and calendar heights, which are 0 until the views have
        // been laid out. It therefore runs 1500 ms later on the UI thread, and the Timer's daemon
        // thread does not keep the process alive.
        new Timer(true).schedule(tt, 1500);
    }

    /**
     * Binds the given rows with an adapter whose taps open EventDetail, or return the event in
     * picker mode. Taps look rows up in mDatas by position, so the list passed must be mDatas for
     * a tap to match its row. This method shows the no-data message for an empty list but never
     * hides it; setBaseView has already set it from mDatas.
     */
    public void blindRecyclerData(ArrayList<EventItem> eventItems) {
        mAdapter = new MyScheduleAdapter(this, eventItems, TimeTools.getDateNow());
        mRecyclerView.setAdapter(mAdapter);
        if (eventItems.size() == 0) {
            linearLayoutNoData.setVisibility(View.VISIBLE);
        }
        mAdapter.setOnItemClickListener(new MyScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                EventItem tempMyScheduleItem = mDatas.get(position);
                if (isChooseSchedule) {
                    int tempScheduleId = tempMyScheduleItem.getEventId();
                    String tempScheduleTitle  = tempMyScheduleItem.getEventSummary();
                    String tempScheduleStartTime = tempMyScheduleItem.getEventDtStart();
                    String tempScheduleEndTime = tempMyScheduleItem.getEventDtEnd();

                    CreateInform.chooseScheduleId = tempScheduleId;
                    CreateInform.chooseScheduleTitle = tempScheduleTitle;
                    CreateInform.chooseScheduleStartTime = tempScheduleStartTime;
                    CreateInform.chooseScheduleEndTime = tempScheduleEndTime;
                    CreateInform.isChooseScheduleBack = true;

                    finish();
                } else {
                    // Every field EventDetail receives is passed as an extra; the until value
                    // comes from getEventUtil.
                    Intent intent = new Intent(TeamSchedule.this.context, EventDetail.class);

                    intent.putExtra("event_id", tempMyScheduleItem.getEventId());
                    intent.putExtra("event_name", tempMyScheduleItem.getEventSummary());
                    intent.putExtra("event_start", tempMyScheduleItem.getEventDtStart());
                    intent.putExtra("event_end", tempMyScheduleItem.getEventDtEnd());
                    intent.putExtra("event_description", tempMyScheduleItem.getEventDescription());
                    intent.putExtra("event_until", tempMyScheduleItem.getEventUtil());
                    intent.putExtra("event_calendar", tempMyScheduleItem.getEventCalendarName());

                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(TeamSchedule.this.context, "long click", Toast.LENGTH_SHORT).show();
            }
        });

        // Resizes the list for the new item count.
        initHeight(false);
    }

    /**
     * Sets the seven week-strip labels to the day-of-month numbers of the Sunday-to-Saturday week
     * containing dateday, and records that date's weekday in chooseWeekDay. It steps back
     * skipForeCount days to the Sunday, then forward one day per label; Calendar.add carries
     * across month ends. Example: a Tuesday (weekday 3) that is the 2nd steps back 2 days to the
     * previous month's last day, so the labels might read 31, 1, 2, 3, 4, 5, 6. The highlighted
     * label is not changed.
     */
    public void setWeekLine(Date dateday) {
        Calendar calTemp = Calendar.getInstance();
        calTemp.setTime(dateday);
        chooseWeekDay = String.valueOf(calTemp.get(Calendar.DAY_OF_WEEK));
        // Stored 0-based here, unlike the 1-based value setBaseView writes.
        chooseMonth =  String.valueOf(calTemp.get(Calendar.MONTH));

        System.out.println("week today is :....." + chooseWeekDay);
        int skipForeCount = 0;
        int skipNextCount = 0;
        // Saturday (7) steps back 6 days, the same result the default formula 7 - 1 gives.
        switch (chooseWeekDay) {
            case "7" :
                System.out.println("switch in");
                skipForeCount = 6;
                break;

            default:
                skipForeCount = Integer.parseInt(chooseWeekDay) - 1;
                skipNextCount = 7 - Integer.parseInt(chooseWeekDay);
                break;
        }

        calTemp.add(Calendar.DAY_OF_MONTH, -skipForeCount);
        tvSunday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvMonday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvTuesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvWednesday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvThursday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvFriday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        calTemp.add(Calendar.DAY_OF_MONTH, +1);
        tvSaturday.setText(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
        System.out.println(String.valueOf(calTemp.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Shows the events of date from the cached teamEvents. It replaces mDatas with a new list,
     * binds a new adapter given that date, sets the no-data message in both directions and resizes
     * the list. The tap handler is attached after initHeight and reads the new mDatas by position.
     * With nothing fetched, teamEvents is null and every date shows the empty message.
     */
    public void setDayDatas(Date date) {
        int dayNum = date.getDay();
        mDatas = dayEvents(teamEvents, date);

        mAdapter = new MyScheduleAdapter(this, mDatas, date);
        mRecyclerView.setAdapter(mAdapter);

        linearLayoutNoData.setVisibility(mDatas.size() == 0 ? View.VISIBLE : View.GONE);
        initHeight(false);

        mAdapter.setOnItemClickListener(new MyScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                EventItem tempMyScheduleItem = mDatas.get(position);
                if (isChooseSchedule) {
                    int tempScheduleId = tempMyScheduleItem.getEventId();
                    String tempScheduleTitle = tempMyScheduleItem.getEventSummary();
                    String tempScheduleStartTime = tempMyScheduleItem.getEventDtStart();
                    String tempScheduleEndTime = tempMyScheduleItem.getEventDtEnd();

                    CreateInform.chooseScheduleId = tempScheduleId;
                    CreateInform.chooseScheduleTitle = tempScheduleTitle;
                    CreateInform.chooseScheduleStartTime = tempScheduleStartTime;
                    CreateInform.chooseScheduleEndTime = tempScheduleEndTime;
                    CreateInform.isChooseScheduleBack = true;

                    finish();
                } else {
                    Intent intent = new Intent(TeamSchedule.this.context, EventDetail.class);

                    intent.putExtra("event_id", tempMyScheduleItem.getEventId());
                    intent.putExtra("event_name", tempMyScheduleItem.getEventSummary());
                    intent.putExtra("event_start", tempMyScheduleItem.getEventDtStart());
                    intent.putExtra("event_end", tempMyScheduleItem.getEventDtEnd());
                    intent.putExtra("event_description", tempMyScheduleItem.getEventDescription());
                    intent.putExtra("event_until", tempMyScheduleItem.getEventUtil());
                    intent.putExtra("event_calendar", tempMyScheduleItem.getEventCalendarName());

                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                Toast.makeText(TeamSchedule.this.context, "long click", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 某一天的团队日程：服务器按开始日期(yyyy-MM-dd)分组返回成员的日程
     */
    public static ArrayList<EventItem> dayEvents(JSONObject events, Date date) {
        ArrayList<EventItem> eventItems = new ArrayList<EventItem>();
        // The key is the date formatted as yyyy-MM-dd in the default time zone. A null events
        // object or a missing key gives an empty list, never null.
        JSONArray dayArray = events == null ? null : events.optJSONArray(new SimpleDateFormat("yyyy-MM-dd").format(date));
        for (int i = 0; dayArray != null && i < dayArray.length(); i++) {
            JSONObject single = dayArray.optJSONObject(i);
            // optInt and optString fall back to 0 and "" for absent keys, so an entry missing a
            // field still yields an item. Server order is kept.
            eventItems.add(new EventItem(single.optInt("id"), single.optInt("calendar_id"), single.optString("calendar_name"),
                    single.optString("summary"), single.optString("dtstart"), single.optString("dtend"),
                    single.optString("description"), single.optString("duration"), single.optString("until"),
                    single.optString("rrule"), single.optString("remind"), single.optString("created_at"),
                    single.optString("updated_at"), single.optString("user_name"), single.optInt("is_deleted")));
        }
        return eventItems;
    }

    /**
     * 根据屏幕的高度设置swipeLayout高度
     */
    private int mScrollHeight;
    /**
     * Sizes the list at 72 dp per row, sets the swipe container to full height or 0 when empty,
     * and stores in mScrollHeight the distance verticalRun slides. It reads laid-out heights, so
     * it must run after layout; setBaseView delays it for that reason.
     */
    public void initHeight(boolean flag) {
        WindowManager wm = this.getWindowManager();

        int screenHeight = wm.getDefaultDisplay().getHeight();
        DensityUtil.dip2px(this, screenHeight);
        System.out.println("screenHeight:...." + screenHeight);
        int actionBarHeight = getSupportActionBar().getHeight();
        System.out.println("actionBarHeight:...." + actionBarHeight);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        System.out.println("statusBarHeight:...." + statusBarHeight);


        // Counts rows in whichever adapter was bound last, so callers bind first and resize
        // afterwards.
        int listCount = mAdapter.getItemCount();
        // Example: 3 rows give 216 dp, which DensityUtil.dip2px converts to pixels.
        int reHeight = listCount * 72;
        int reHeightPx = DensityUtil.dip2px(this, reHeight);

        rvTeamSchedule = (RecyclerView) findViewById(R.id.user_schedule);
        ViewGroup.LayoutParams lp = rvTeamSchedule.getLayoutParams();

        lp.height = reHeightPx;
        llTeamScheduleWeek = (LinearLayout) findViewById(R.id.my_schedule_week);
        llTeamScheduleWrap = (LinearLayout) findViewById(R.id.user_schedule_wrap);

        ViewGroup.LayoutParams lpll = llTeamScheduleWrap.getLayoutParams();
        System.out.println("lp height:+++" +reHeightPx);
        System.out.println("lp height ori:+++" + lp.height);
        System.out.println("mBallHeight:...." + rvTeamSchedule.getHeight());
        MaterialCalendarView mMaterialCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        int mMaterialCalendarViewHeight = mMaterialCalendarView.getHeight();
        System.out.println("Calendar Height:..." + mMaterialCalendarViewHeight);

        int scrollHeight = screenHeight - actionBarHeight - statusBarHeight;
        System.out.println("scrollHeight:..." + scrollHeight);
        int restHeight = scrollHeight - mMaterialCalendarViewHeight;

        // scrollHeight - (scrollHeight - calendar) reduces to the calendar's own height. Example:
        // screen 1920, bar 168 and status 72 give 1680; with a 900 px calendar, rest is 780 and
        // the result is 900.
        int destScrollHeight = scrollHeight - restHeight;

        ViewGroup.LayoutParams lpsl = swipeLayout.getLayoutParams();
        // An empty day sets the swipe container's height to 0.
        lpsl.height = mDatas.size() == 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
        mScrollHeight = destScrollHeight;
        System.out.println("ori mScrollHeight:..." + mScrollHeight);

        // Every call shown passes false, so the wrapper height and mStartTag stay unchanged here.
        if (flag) {
            int originLpllHeight = lpll.height;
            lpll.height = originLpllHeight + mScrollHeight;
            mStartTag = false;
        }
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Each selection toggles the slide using the last measured mScrollHeight. It then loads
        // the day from the cached events and redraws the week strip; the highlighted weekday label
        // is not moved.
        verticalRun(rvTeamSchedule, mScrollHeight , false);
        setDayDatas(date.getDate());
        setWeekLine(date.getDate());
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Only shows a toast; no data is loaded when the month changes.
        Toast.makeText(context, FORMATTER.format(date.getDate()), Toast.LENGTH_SHORT).show();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void verticalRun(RecyclerView rvUserSchedule , int destScrollHeight , boolean flag) {
        int startPos;
        int endPos;
        if (checkClap != true) {
            startPos = 0;
        } else {
            startPos = destScrollHeight - DensityUtil.dip2px(this , 110);
        }
        if (checkClap != true) {
            endPos = destScrollHeight - DensityUtil.dip2px(this , 110);
        } else {
            endPos = 0;
        }

        int startPosWeek;
        int endPosWeek;
        if (checkClap != true) {
            startPosWeek = 0;
        } else {
            startPosWeek = -DensityUtil.dip2px(this , 110);
        }

        if (checkClap != true) {
            endPosWeek = -DensityUtil.dip2px(this , 110);
        } else {
            endPosWeek = 0;
        }

        // Flipped before animating, so the next call starts from the end positions of this one.
        checkClap = !checkClap;

        ValueAnimator animator = ValueAnimator.ofFloat(startPos, endPos);
        animator.setTarget(rvUserSchedule);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取改变后的值
                llTeamScheduleWrap.setTranslationY((float) animation.getAnimatedValue());
            }
        });

        ValueAnimator animatorWeek = ValueAnimator.ofFloat(startPosWeek, endPosWeek);
        animatorWeek.setTarget(llTeamScheduleWeek);
        animatorWeek.setDuration(300).start();
        animatorWeek.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 获取改变后的值
                llTeamScheduleWeek.setTranslationY((float) animation.getAnimatedValue());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_schedule, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen, and the collapse item toggles the slide with mScrollHeight.
        // default sits before the last case, so the collapse case runs only for its own id.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
            case R.id.my_schedule_collapse:
                System.out.println("click on mScrollHeight:..." + mScrollHeight);
                verticalRun(rvTeamSchedule, mScrollHeight,mStartTag);
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handler = false;
        // Back first closes an open floating menu, otherwise it closes the screen; either way the
        // key is consumed. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (floatingActionsMenu.isExpanded()){
                floatingActionsMenu.collapse();
            }
            else
                finish();
            handler = true;
        } else {
            handler = super.onKeyDown(keyCode,event);
        }
        return handler;
    }
}
