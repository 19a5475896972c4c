/*
 * Hosts the screen where a user composes a team notice (content, team, recipients, reply options,
 * urgency, an optional event with start and end times, and a send time) and posts it to the
 * server. Picks made on other screens come back through the public static fields and flags below,
 * which onResume reads, copies into the form and then clears. Form text is mirrored into the
 * "create_inform" preferences in onPause and onStop. Reply options are parsed from an init
 * response cached in the "user_info" preferences, or fetched by getInitRequest when the cache is
 * empty. The done menu item checks the required fields, then sends the notice once, guarded by
 * inCreateProcess, while a loading overlay covers the page.
 */
package cn.talvevan.ptime.pageMessage;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.InitOptAdapter;
import cn.talvevan.ptime.fragment.NewMessageFragment;
import cn.talvevan.ptime.object.ChooseMemberItem;
import cn.talvevan.ptime.object.InitOptItem;
import cn.talvevan.ptime.pageTeam.TeamChoose;
import cn.talvevan.ptime.pageTeam.TeamMember;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate wires every field's listeners once. Each onResume merges returned picks and reloads
 * reply options, and onPause and onStop persist the form, so the entered state survives trips to
 * the team, member and schedule screens.
 */
public class CreateInform
        extends BaseActivity {
    private MaterialEditText informTitleEdit;
    private MaterialEditText informTeamEdit;
    private MaterialEditText informContentEdit;
    private MaterialEditText informNewEventTitleEdit;
    private MaterialEditText informNewEventStartTimeEdit;
    private MaterialEditText informNewEventEndTimeEdit;
    private MaterialEditText informMemberEdit;
    private MaterialEditText informSendTimeEdit;
    private MaterialEditText informOptsEdit;
    private RadioGroup radioGroup;
    private RadioButton radioButton01;
    private RadioButton radioButton;
    private SwitchCompat switchCompatIsEmergent;
    private SwitchCompat switchCompatIsCreateEvent;
    private LinearLayout linearLayoutWhole;
    private LinearLayout linearLayoutFreeTimeWrap;
    private LinearLayout linearLayoutOptRvWrap;
    private LinearLayout linearLayoutInformCreateEventWrap;
    private LinearLayout linearLayoutInformCreateEventTips;
    private LinearLayout linearLayoutInformCreateEventTitle;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferencesUserInfo;
    private SharedPreferences.Editor editorUserInfo;
    /**
     * Activity context captured at construction and used for toasts, dialogs and intents inside
     * the anonymous listeners, where this would name the listener instead.
     */
    private Context context = this;
    private Calendar editCalendarStartTime;
    private Calendar editCalendarEndTime;
    private Calendar editCalendarSendTime;
    private Calendar calendarNowTime;
    private String informTitle;
    private String informContent;
    private String informNewEventTitle;
    private String informTeam;
    private String informNewEventStartTime;
    private String informNewEventEndTime;
    private String informSendTime;
    private String memberList;
    private String checkedText;
    private int calendarNowYear;
    private int calendarNowMonth;
    private int calendarNowDay;
    private int calendarNowHour;
    private int calendarNowMin;
    private int calendarNowSec;
    /**
     * Copied from NewMainActivity when the instance is built; onCreate and onRestoreInstanceState
     * overwrite it from the saved bundle after a recreation.
     */
    private int userId = NewMainActivity.userId;
    private boolean isCreateEvent;
    /**
     * Team picked on the chooser screen; read in onResume only when isChooseTeamBack is true, and
     * reset to 0 in onDestroy.
     */
    public static int chooseTeamId = 0;
    private int teamId;
    public static String chooseTeamName = "";
    private String teamName;
    private boolean isUrgent;
    /**
     * Recipients shared with the member screen; onResume turns it into the member text and the
     * done action sends each entry's member id. The done action refuses to send while it is null
     * or empty.
     */
    public static List<ChooseMemberItem> chooseMemberStatic;
    /**
     * Count of chosen recipients; set to 1 for the URL entry path and zeroed by onDestroy and
     * clearSharedInfo.
     */
    public static int informPageChooseCount;
    /**
     * Set true when a team pick is waiting; onResume consumes it, applies chooseTeamId and
     * chooseTeamName, and resets it to false so the pick is applied once.
     */
    public static boolean isChooseTeamBack = false;
    /**
     * Linked schedule id, title and times; copied into the event fields and preferences by
     * onResume while isChooseScheduleBack is true.
     */
    public static int chooseScheduleId = 0;
    public static String chooseScheduleTitle = "";
    public static String chooseScheduleStartTime = "";
    public static String chooseScheduleEndTime = "";
    public static boolean isChooseScheduleBack = false;
    /**
     * When true, onResume rebuilds the member text from chooseMemberStatic, so the list must be
     * non-null whenever this flag is set.
     */
    public static boolean chooseMemberBack = false;
    /**
     * Free-time pick: year, month and day are used as given strings, while start and end are whole
     * hours that onResume zero-pads and turns into "HH:00:00" times.
     */
    public static boolean chooseFreeTimeBack = false;
    public static String freeTimeYear = "";
    public static String freeTimeMonth = "";
    public static String freeTimeDay = "";
    public static int freeTimeStartTime = 0;
    public static int freeTimeEndTime = 0;
    /**
     * Whether the event is a new custom one; stored under "inform_is_new" by setSharedInfo.
     */
    private Boolean informIsNewEvent;
    /**
     * Loading overlay laid over page_whole; shown while the create request runs and hidden on
     * every reply except a 401.
     */
    private DynamicBox box;
    /**
     * Direct-team entry: when the intent carries direct_team_create, onResume forces this team
     * until focusing the team field passes it on to the chooser and clears the flag.
     */
    private boolean isDirectTeam = false;
    private int directTeamId = 0;
    private String directTeamName = "";
    private int directTeamAssetId = 0;
    /**
     * True while a create request is in flight, so repeated taps on the done item do nothing until
     * a reply or a validation failure resets it.
     */
    private boolean inCreateProcess = false;
    /**
     * Start date and time parts from the pickers, with a 0-based month as Calendar gives it; a
     * start day of 0 means no start date has been picked yet, since a real day of month is at
     * least 1.
     */
    private int startTimeYear = 0;
    private int startTimeMonth = 0;
    private int startTimeDay = 0;
    private int startTimeHour = 0;
    private int startTimeMin = 0;
    private int startTimeSec = 0;
    /**
     * End date parts, kept so the end time listener can compare the full end moment against the
     * start moment.
     */
    private int endTimeYear = 0;
    private int endTimeMonth = 0;
    private int endTimeDay = 0;
    private boolean aboveLolliPop = false;
    private boolean isFromUrlPage = false;
    /**
     * Reply options the user has chosen; it is static, matched to the loaded options by id, and
     * must hold at least one item before the notice can be sent.
     */
    public static ArrayList<InitOptItem> initOptItemsChoose = new ArrayList<InitOptItem>();
    /**
     * All reply options parsed from the init response, numbered 1, 2, 3… in response order; this
     * is the list the option dialog shows.
     */
    private ArrayList<InitOptItem> initOptItems = new ArrayList<InitOptItem>();
    /**
     * True until the first onResume finishes or the user opens the options; while it is true,
     * loading options preselects the ones marked is_default = 1.
     */
    private boolean isFirstInOpt = true;

    /**
     * called when activity created or recreated
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation, takes the user id and token that onSaveInstanceState stored, writing
        // the token back into NewMainActivity's static field.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_create_inform);

        linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);

        // Lollipop and later get the MyDatePickerDialogTheme date and time dialogs; older versions
        // use the plain constructors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //above android 5.0
            aboveLolliPop = true;
        }

        // The overlay wraps the whole page layout, and hideAll leaves the form visible until a
        // send starts.
        box = new DynamicBox(context, linearLayoutWhole);
        box.setLoadingMessage("通知创建中...");
        box.hideAll();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent tempIntent = getIntent();
        // Missing extras fall back to false or 0, while a missing direct_team_name stays null.
        isDirectTeam = tempIntent.getBooleanExtra("direct_team_create", false);
        directTeamId = tempIntent.getIntExtra("direct_team_id", 0);
        directTeamName = tempIntent.getStringExtra("direct_team_name");
        directTeamAssetId = tempIntent.getIntExtra("direct_team_asset_id", 0);
        // An extra of 1 marks entry from a URL page, which fills in team and content and
        // preselects the sender as the only recipient.
        int fromUrl = tempIntent.getIntExtra("url_page_from", 0);
        if (fromUrl == 1) {
            isFromUrlPage = true;
        }

        // "create_inform" holds this form's draft values; "user_info" holds the cached init
        // response and its status flag.
        sharedPreferences = getSharedPreferences("create_inform", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        sharedPreferencesUserInfo = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        editorUserInfo = sharedPreferencesUserInfo.edit();

        informTitleEdit = (MaterialEditText) findViewById(R.id.inform_title);
        informContentEdit = (MaterialEditText) findViewById(R.id.inform_content);
        informTeamEdit = (MaterialEditText) findViewById(R.id.inform_team);
        informNewEventTitleEdit = (MaterialEditText) findViewById(R.id.inform_new_event_title);
        informNewEventStartTimeEdit = (MaterialEditText) findViewById(R.id.inform_event_start_time);
        informNewEventEndTimeEdit = (MaterialEditText) findViewById(R.id.inform_event_end_time);
        informSendTimeEdit = (MaterialEditText) findViewById(R.id.inform_send_time);
        informMemberEdit = (MaterialEditText) findViewById(R.id.inform_member);
        informOptsEdit = (MaterialEditText) findViewById(R.id.inform_opts);

        // URL entry: the team id is committed right away so that the onResume read of
        // "inform_team_id" finds it.
        if (isFromUrlPage) {
            teamId = tempIntent.getIntExtra("url_page_team_id", 0);
            teamName = tempIntent.getStringExtra("url_page_team_name");
            informTeamEdit.setText(teamName);
            informContent = tempIntent.getStringExtra("url_page_title");
            informContentEdit.setText(informContent);
            editor.putInt("inform_team_id", teamId);
            editor.commit();
            // The signed-in user becomes the single recipient in both this screen's list and
            // TeamMember's list, so the member screen opens with the same selection;
            // chooseMemberBack makes onResume show the name.
            ChooseMemberItem chooseMemberItemTemp = new ChooseMemberItem(NewMainActivity.userId, NewMainActivity.userName, true);
            if (chooseMemberStatic == null) {
                chooseMemberStatic = new ArrayList<>();
            }
            chooseMemberStatic.clear();
            chooseMemberStatic.add(chooseMemberItemTemp);
            CreateInform.informPageChooseCount = 1;
            if (TeamMember.memberChooseStatic == null) {
                TeamMember.memberChooseStatic = new ArrayList<>();
            }
            TeamMember.memberChooseStatic.clear();
            TeamMember.memberChooseStatic.add(chooseMemberItemTemp);
            TeamMember.memberChooseStaticCount = 1;
            chooseMemberBack = true;
        }


        // This label is the only value checkedText gets here, so the time fields' focus handlers
        // open the pickers; any other value would show a toast instead.
        checkedText = "自定义日程";
        informIsNewEvent = true;
        // The default flags and empty event keys are staged on the editor here and committed
        // together further down, after the content watcher is attached.
        editor.putBoolean("inform_is_new", true);
        editor.putBoolean("inform_clear", false);

        radioGroup = (RadioGroup) findViewById(R.id.inform_radiogroup);

        editor.putBoolean("inform_is_new", true);
        editor.putString("inform_start_time", "");
        editor.putString("inform_end_time", "");
        editor.putString("inform_event_title", "");
        informIsNewEvent = true;

        // Every content edit is copied into the event title field, so the event title follows the
        // notice text unless the user edits it afterwards.
        informContentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println(" in after text change " + informContentEdit.getText().toString());
                informNewEventTitleEdit.setText(informContentEdit.getText().toString());
            }
        });

        // Commits the defaults staged above: a new event, no clear request, and empty start, end
        // and event title.
        editor.commit();

        radioButton01 = (RadioButton) findViewById(R.id.RadioButton01);
        // Clicking the first radio button selects it inside its group before the other views are
        // set up; it is checked again at the end of onCreate.
        radioButton01.performClick();

        linearLayoutFreeTimeWrap = (LinearLayout) findViewById(R.id.create_inform_free_time_wrap);
        // The free-time row is set up as neither clickable nor enabled.
        linearLayoutFreeTimeWrap.setClickable(false);
        linearLayoutFreeTimeWrap.setEnabled(false);

        linearLayoutInformCreateEventTitle = (LinearLayout) findViewById(R.id.inform_create_event_title_wrap);
        linearLayoutInformCreateEventWrap = (LinearLayout) findViewById(R.id.inform_create_event_wrap);
        linearLayoutInformCreateEventTips = (LinearLayout) findViewById(R.id.inform_create_event_tips_wrap);

        // The event title, field block and tips start hidden and appear only while the
        // create-event switch is on.
        linearLayoutInformCreateEventTitle.setVisibility(View.GONE);
        linearLayoutInformCreateEventWrap.setVisibility(View.GONE);
        linearLayoutInformCreateEventTips.setVisibility(View.GONE);

        switchCompatIsEmergent = (SwitchCompat) findViewById(R.id.switch_is_emergent);
        // Urgency is tracked in a field and sent as is_urgent = 1 only when true; URL entry turns
        // the switch on below.
        switchCompatIsEmergent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isUrgent = isChecked;
            }
        });

        if (isFromUrlPage) {
            isUrgent = true;
            switchCompatIsEmergent.setChecked(true);
        }


        switchCompatIsCreateEvent = (SwitchCompat) findViewById(R.id.switch_is_create_event);
        // The create-event switch shows or hides all three event sections together and records the
        // choice in isCreateEvent.
        switchCompatIsCreateEvent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCreateEvent = isChecked;
                int tempVisibilityCode = View.GONE;
                if (isChecked) {
                    tempVisibilityCode = View.VISIBLE;
                }
                linearLayoutInformCreateEventTitle.setVisibility(tempVisibilityCode);
                linearLayoutInformCreateEventWrap.setVisibility(tempVisibilityCode);
                linearLayoutInformCreateEventTips.setVisibility(tempVisibilityCode);
            }
        });

        editCalendarStartTime = Calendar.getInstance();
        // Focus opens the picker on the first tap; the click listener covers later taps while the
        // field already has focus, so each tap opens exactly one dialog.
        informNewEventStartTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    if (checkedText.equals("自定义日程")) {
                        startTimePicker();
                    } else {
                        Toast.makeText(context, "已关联日程，无法直接修改时间", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        informNewEventStartTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (informNewEventStartTimeEdit.hasFocus()) {
                    startTimePicker();
                }
            }
        });

        // Reply options load lazily. If nothing is parsed yet, they come from the cached init
        // response when the cache has data, otherwise from a network request. The dialog opens
        // right away once options exist; on the network path it opens on a later tap.
        informOptsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    /**
                     * if get focus
                     */
                    isFirstInOpt = false;
                    if (initOptItems.size() == 0) {
                        //first get
                        boolean initStatus = sharedPreferencesUserInfo.getBoolean("init_status", false);
                        // A missing "init_status" reads as false, which starts a fetch; the fetch
                        // fills the option list but does not open the dialog.
                        if (initStatus == false) {
                            //no has inited
                            System.out.println("无数据，去获取");
                            //开启http请求获取
                            getInitRequest();
                        } else {
                            //has inited , just get it from sharedPreferences
                            String initResult = sharedPreferencesUserInfo.getString("init_result", "");
                            // A status of true with an empty cached body still needs a fetch.
                            if (initResult.length() == 0) {
                                //still no data
                                //开启http请求获取
                                getInitRequest();
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(initResult);
                                    boolean errorCheck = jsonObject.getBoolean("error");
                                    if (!errorCheck) {
                                        //no error
                                        initOptItems.clear();
                                        // "default_reply_options" is an array of groups, each
                                        // itself an array of option objects; the nested loops
                                        // flatten them into one list.
                                        JSONArray jsonArrayWhole = jsonObject.getJSONObject("result").getJSONArray("default_reply_options");
                                        // Ids restart at 1 on every parse and follow response
                                        // order, so the same cached response always gives each
                                        // option the same id, and chosen items keep matching by
                                        // id.
                                        int tempCounter = 1;
                                        for (int j = 0; j < jsonArrayWhole.length(); j++) {
                                            JSONArray jsonArraySingle = jsonArrayWhole.getJSONArray(j);
                                            for (int k = 0; k < jsonArraySingle.length(); k++) {
                                                JSONObject jsonObjectSingle = jsonArraySingle.getJSONObject(k);
                                                // Missing "is_expected" or "is_default" keys count
                                                // as 0; a missing "content" key throws and is caught
                                                // below, leaving a partial list.
                                                InitOptItem initOptItem = new InitOptItem(tempCounter, jsonObjectSingle.getString("content"), jsonObjectSingle.has("is_expected") ? jsonObjectSingle.getInt("is_expected") : 0, jsonObjectSingle.has("is_default") ? jsonObjectSingle.getInt("is_default") : 0);
                                                System.out.println("item content : " + jsonObjectSingle.getString("content"));
                                                initOptItems.add(initOptItem);
                                                tempCounter++;
                                            }
                                        }
                                        // The dialog opens only when the cached response has
                                        // "error" false; otherwise nothing is shown.
                                        showOptDialog();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        //has done , just show
                        showOptDialog();
                    }
                }
            }
        });

        // Same lazy load as the focus handler, run for clicks on the options field.
        informOptsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFirstInOpt = false;
                if (initOptItems.size() == 0) {
                    //first get
                    boolean initStatus = sharedPreferencesUserInfo.getBoolean("init_status", false);
                    if (initStatus == false) {
                        //no has inited
                        System.out.println("无数据，去获取");
                        //开启http请求获取
                        getInitRequest();
                    } else {
                        //has inited , just get it from sharedPreferences
                        String initResult = sharedPreferencesUserInfo.getString("init_result", "");
                        if (initResult.length() == 0) {
                            //still no data
                            //开启http请求获取
                            getInitRequest();
                        } else {
                            //has data
                            try {
                                JSONObject jsonObject = new JSONObject(initResult);
                                boolean errorCheck = jsonObject.getBoolean("error");
                                if (!errorCheck) {
                                    //no error
                                    initOptItems.clear();
                                    JSONArray jsonArrayWhole = jsonObject.getJSONObject("result").getJSONArray("default_reply_options");
                                    int tempCounter = 1;
                                    for (int j = 0; j < jsonArrayWhole.length(); j++) {
                                        JSONArray jsonArraySingle = jsonArrayWhole.getJSONArray(j);
                                        for (int k = 0; k < jsonArraySingle.length(); k++) {
                                            JSONObject jsonObjectSingle = jsonArraySingle.getJSONObject(k);
                                            InitOptItem initOptItem = new InitOptItem(tempCounter, jsonObjectSingle.getString("content"), jsonObjectSingle.has("is_expected") ? jsonObjectSingle.getInt("is_expected") : 0, jsonObjectSingle.has("is_default") ? jsonObjectSingle.getInt("is_default") : 0);
                                            System.out.println("item content : " + jsonObjectSingle.getString("content"));
                                            initOptItems.add(initOptItem);
                                            tempCounter++;
                                        }
                                    }
                                    showOptDialog();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    //has done , just show
                    showOptDialog();
                }
            }
        });


        editCalendarEndTime = Calendar.getInstance();
        // End time follows the same focus-then-click pattern as the start field.
        informNewEventEndTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    if (checkedText.equals("自定义日程")) {
                        endTimePicker();
                    } else {
                        Toast.makeText(context, "已关联日程，无法直接修改时间", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        informNewEventEndTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (informNewEventEndTimeEdit.hasFocus()) {
                    endTimePicker();
                }
            }
        });


        editCalendarSendTime = Calendar.getInstance();
        // Send time uses the same focus-then-click pattern; losing focus only logs.
        informSendTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == true) {
                    if (checkedText.equals("自定义日程")) {
                        sendTimePicker();
                    } else {
                        Toast.makeText(context, "已关联日程，无法直接修改时间", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    System.out.println("no hasFocus");
                }
            }
        });
        informSendTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (informSendTimeEdit.hasFocus()) {
                    sendTimePicker();
                }
            }
        });

        // The first focus after a direct-team entry hands that team to the chooser and clears
        // isDirectTeam, so later visits, and onResume, no longer force it.
        informTeamEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    System.out.println("on focus team edit");
                    Intent intent = new Intent(context, TeamChoose.class);
                    if (isDirectTeam) {
                        intent.putExtra("direct_team_id", directTeamId);
                        intent.putExtra("direct_team_name", directTeamName);
                        intent.putExtra("is_direct_team", true);
                        isDirectTeam = false;
                    }
                    intent.putExtra("mode", "inform_choose");
                    CreateInform.this.startActivity(intent);
                }
            }
        });
        // Clicks open the chooser without the direct-team extras.
        informTeamEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("on click team edit");
                Intent intent = new Intent(context, TeamChoose.class);
                intent.putExtra("mode", "inform_choose");
                CreateInform.this.startActivity(intent);
            }
        });

        // Members can only be picked once a team is set, since the member screen is opened for
        // choose_team_id.
        informMemberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // teamId is 0 until onResume or URL entry supplies one.
                    if (teamId == 0) {
                        Toast.makeText(context, "未选择团队，暂无法选择成员", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, TeamMember.class);
                        intent.putExtra("is_choose_member", true);
                        intent.putExtra("choose_team_id", teamId);
                        CreateInform.this.startActivity(intent);
                    }
                }
            }
        });
        informMemberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (teamId == 0) {
                    Toast.makeText(context, "未选择团队，暂无法选择成员", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, TeamMember.class);
                    intent.putExtra("is_choose_member", true);
                    intent.putExtra("choose_team_id", teamId);
                    CreateInform.this.startActivity(intent);
                }
            }
        });

        radioButton01.setChecked(true);
    }

    /**
     * Builds a fresh dialog on every call, listing initOptItems through InitOptAdapter, so the
     * list must be filled before this is called.
     */
    public void showOptDialog() {
        final Dialog dialog = new Dialog(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tempView = inflater.inflate(R.layout.dialog_choose_opt, null);
        RecyclerView rvOpt = (RecyclerView) tempView.findViewById(R.id.rv_opt);
        linearLayoutOptRvWrap = (LinearLayout) tempView.findViewById(R.id.opt_rv_wrap);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        rvOpt.setLayoutManager(linearLayoutManager);
        // The adapter gets the list itself; toggling a choice edits only initOptItemsChoose, not
        // the list shown.
        InitOptAdapter initOptAdapter = new InitOptAdapter(context, initOptItems);
        rvOpt.setAdapter(initOptAdapter);
        System.out.println("in show dialog length : " + initOptItems.size());
        //事件处理
        initOptAdapter.setOnItemClickListener(new InitOptAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                CheckBox checkBoxTemp = (CheckBox) view.findViewById(R.id.opt_checkbox);
                boolean checkExist = false;
                // Chosen items are compared by id, not by object, so items from an earlier parse
                // still match the same positions in a fresh list.
                for (int i = 0; i < initOptItemsChoose.size(); i++) {
                    InitOptItem initOptItemSingle = initOptItemsChoose.get(i);
                    if (initOptItemSingle.getId() == initOptItems.get(position).getId()) {
                        //has exist
                        checkExist = true;
                        initOptItemsChoose.remove(i);
                        checkBoxTemp.setChecked(false);
                    }
                }
                if (!checkExist) {
                    initOptItemsChoose.add(initOptItems.get(position));
                    checkBoxTemp.setChecked(true);
                }

                // Joins chosen contents with "、", leaving a trailing separator; for example "A"
                // and "B" give "A、B、".
                String chooseOptString = "";
                for (int i = 0; i < initOptItemsChoose.size(); i++) {
                    chooseOptString = chooseOptString + initOptItemsChoose.get(i).getContent() + "、";
                }
                informOptsEdit.setText(chooseOptString);

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        Window dialogWindow = dialog.getWindow();
        // The built-in title must be removed before setContentView, since window features cannot
        // be requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除自带的title
        dialog.setContentView(tempView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

    /**
     * start time picker , set the start time
     */
    public void startTimePicker() {
        // Picking a date clamps it to today or later, stores it, then opens a time dialog whose
        // listener joins the stored date with the picked time.
        DatePickerDialog.OnDateSetListener dateListenerStartTime = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Today is read fresh on each pick, so the rule stays right if the screen stays
                // open past midnight.
                setCalendarNow();
                startTimeYear = year;
                startTimeMonth = monthOfYear;
                startTimeDay = dayOfMonth;
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                // Dates are compared as year*10000 + month*100 + day. With year Y, month index 4
                // and day 9 the key is Y*10000 + 409; month at most 11 and day at most 31 both fit
                // two digits, so a smaller key always means an earlier day.
                if (year * 10000 + monthOfYear * 100 + dayOfMonth < calendarNowYear * 10000 + calendarNowMonth * 100 + calendarNowDay) {
                    Snackbar.make(informContentEdit, "无法选择之前的时间", Snackbar.LENGTH_SHORT).show();
                    // A past date is replaced by today in the calendar and in the stored start
                    // parts, so the time check below compares against today.
                    c.set(calendarNowYear, calendarNowMonth, calendarNowDay);
                    startTimeYear = calendarNowYear;
                    startTimeMonth = calendarNowMonth;
                    startTimeDay = calendarNowDay;
                }
                informNewEventStartTimeEdit.setText(DateFormat.format("yyy-MM-dd", c));
                // The formatted date is committed to preferences because the time listener reads
                // it back from there, not from a field.
                editor.putString("inform_start_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                editor.commit();

                TimePickerDialog.OnTimeSetListener timeListenerStartTime = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        startTimeHour = hourOfDay;
                        startTimeMin = minute;
                        // Only a start on today is checked against the current clock. For example,
                        // with now at 14:20 a pick of 14:05 gives 845 < 860, so the time becomes
                        // 14:20.
                        if (startTimeYear == calendarNowYear && startTimeMonth == calendarNowMonth && startTimeDay == calendarNowDay
                                && startTimeHour * 60 + startTimeMin < calendarNowHour * 60 + calendarNowMin) {
                            Snackbar.make(informContentEdit, "无法选择之前的时间", Snackbar.LENGTH_SHORT).show();
                            hourOfDay = startTimeHour = calendarNowHour;
                            minute = startTimeMin = calendarNowMin;
                        }
                        String selectedDate = sharedPreferences.getString("inform_start_time_date", "");
                        // The hour is not padded but the minute is: hour 9 and minute 5 give
                        // "9:05:00", added after the stored date with a space.
                        String selectedTime = Integer.toString(hourOfDay)
                                + ":" + (minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute))
                                + ":00";
                        String wholeDateTime = selectedDate + " " + selectedTime;

                        editor.putString("inform_start_time_time", selectedTime);
                        editor.putString("inform_start_time", wholeDateTime);
                        informNewEventStartTimeEdit.setText(wholeDateTime);
                        editor.commit();
                    }
                };
                // Both dialogs open at editCalendarStartTime, which is set once in onCreate and
                // not moved by picks, so they open at the time the screen was created.
                TimePickerDialog timeDialog = new TimePickerDialog(CreateInform.this,
                        timeListenerStartTime,
                        editCalendarStartTime.get(Calendar.HOUR_OF_DAY),
                        editCalendarStartTime.get(Calendar.MINUTE), true);
                if (aboveLolliPop) {
                    timeDialog = new TimePickerDialog(CreateInform.this, R.style.MyDatePickerDialogTheme, timeListenerStartTime,
                            editCalendarStartTime.get(Calendar.HOUR_OF_DAY),
                            editCalendarStartTime.get(Calendar.MINUTE), true);
                }
                timeDialog.show();
            }
        };
        // The date dialog is the entry point; the time dialog appears only after a date is set.
        DatePickerDialog dialog = new DatePickerDialog(CreateInform.this,
                dateListenerStartTime,
                editCalendarStartTime.get(Calendar.YEAR),
                editCalendarStartTime.get(Calendar.MONTH),
                editCalendarStartTime.get(Calendar.DAY_OF_MONTH));
        if (aboveLolliPop) {
            dialog = new DatePickerDialog(CreateInform.this, R.style.MyDatePickerDialogTheme, dateListenerStartTime,
                    editCalendarStartTime.get(Calendar.YEAR),
                    editCalendarStartTime.get(Calendar.MONTH),
                    editCalendarStartTime.get(Calendar.DAY_OF_MONTH));
        }

        dialog.show();
    }

    /**
     * endTimepicker
     */
    public void endTimePicker() {
        // The end date must come after a start date has been chosen. It is clamped to today or
        // later and to no earlier than the start date, and the time picked next is kept after the
        // start moment.
        DatePickerDialog.OnDateSetListener dateListenerEndTime = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // startTimeDay stays 0 until the start date listener runs, so this refuses an end
                // date until a start date exists.
                if (startTimeDay == 0 || startTimeDay == 0) {
                    Snackbar.make(informNewEventEndTimeEdit, "请先选择开始时间", Snackbar.LENGTH_SHORT).show();
                } else {
                    endTimeYear = year;
                    endTimeMonth = monthOfYear;
                    endTimeDay = dayOfMonth;
                    setCalendarNow();
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    // A past end date snaps to today, using the same year*10000 + month*100 + day
                    // key as the start picker.
                    if (year * 10000 + monthOfYear * 100 + dayOfMonth < calendarNowYear * 10000 + calendarNowMonth * 100 + calendarNowDay) {
                        Snackbar.make(informNewEventEndTimeEdit, "无法选择之前的日期", Snackbar.LENGTH_SHORT).show();
                        c.set(calendarNowYear, calendarNowMonth, calendarNowDay);
                        endTimeYear = calendarNowYear;
                        endTimeMonth = calendarNowMonth;
                        endTimeDay = calendarNowDay;
                    }
                    // The raw picked date is compared with the start date; if it is earlier, the
                    // end date becomes the start date.
                    if (year * 10000 + monthOfYear * 100 + dayOfMonth < startTimeYear * 10000 + startTimeMonth * 100 + startTimeDay) {
                        Snackbar.make(informNewEventEndTimeEdit, "结束时间必须大于开始时间", Snackbar.LENGTH_SHORT).show();
                        c.set(startTimeYear, startTimeMonth, startTimeDay);
                        endTimeYear = startTimeYear;
                        endTimeMonth = startTimeMonth;
                        endTimeDay = startTimeDay;
                    }
                    informNewEventEndTimeEdit.setText(DateFormat.format("yyy-MM-dd", c));
                    editor.putString("inform_end_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                    editor.commit();

                    TimePickerDialog.OnTimeSetListener timeListenerEndTime = new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Each moment is flattened to minutes, counting a month as 31 days and
                            // a year as 372 (12 × 31) days, which keeps the order. For example,
                            // start month 2, day 10 at 9:30 gives 2*44640 + 10*1440 + 570 = 104250
                            // plus the year term; an end at 9:15 that day gives 104235, which is
                            // smaller and so is rejected.
                            if (endTimeYear * 372 * 24 * 60 + endTimeMonth * 31 * 24 * 60 + endTimeDay * 24 * 60 + hourOfDay * 60 + minute < startTimeYear * 372 * 24 * 60 + startTimeMonth * 31 * 24 * 60 + startTimeDay * 24 * 60 + startTimeHour * 60 + startTimeMin) {
                                Snackbar.make(informContentEdit, "结束时间必须大于等于开始时间", Snackbar.LENGTH_SHORT).show();
                                // A rejected end moves one minute past the start: 10:30 becomes
                                // 10:31 and 10:59 becomes 11:00.
                                if (startTimeMin == 59) {
                                    //last minute of the hour; the last hour of the day keeps the picked time
                                    if (startTimeHour != 23) {
                                        hourOfDay = startTimeHour + 1;
                                        minute = 0;
                                    }
                                } else {
                                    hourOfDay = startTimeHour;
                                    minute = startTimeMin + 1;
                                }
                            }
                            // As with the start time, the date comes back from the committed
                            // "inform_end_time_date" key and the hour is left unpadded.
                            String selectedDate = sharedPreferences.getString("inform_end_time_date", "");
                            String selectedTime = Integer.toString(hourOfDay)
                                    + ":" + (minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute))
                                    + ":00";
                            String wholeDateTime = selectedDate + " " + selectedTime;
                            editor.putString("inform_end_time_time", selectedTime);
                            editor.putString("inform_end_time", wholeDateTime);
                            informNewEventEndTimeEdit.setText(wholeDateTime);
                            editor.commit();
                        }
                    };

                    // The end dialogs open at editCalendarEndTime, the calendar made in onCreate.
                    TimePickerDialog timeDialog = new TimePickerDialog(CreateInform.this,
                            timeListenerEndTime,
                            editCalendarEndTime.get(Calendar.HOUR_OF_DAY),
                            editCalendarEndTime.get(Calendar.MINUTE), true);
                    if (aboveLolliPop) {
                        timeDialog = new TimePickerDialog(CreateInform.this, R.style.MyDatePickerDialogTheme, timeListenerEndTime,
                                editCalendarEndTime.get(Calendar.HOUR_OF_DAY),
                                editCalendarEndTime.get(Calendar.MINUTE), true);
                    }
                    timeDialog.show();
                }


            }
        };
        DatePickerDialog dialog = new DatePickerDialog(CreateInform.this,
                dateListenerEndTime,
                editCalendarEndTime.get(Calendar.YEAR),
                editCalendarEndTime.get(Calendar.MONTH),
                editCalendarEndTime.get(Calendar.DAY_OF_MONTH));
        if (aboveLolliPop) {
            dialog = new DatePickerDialog(CreateInform.this, R.style.MyDatePickerDialogTheme, dateListenerEndTime,
                    editCalendarEndTime.get(Calendar.YEAR),
                    editCalendarEndTime.get(Calendar.MONTH),
                    editCalendarEndTime.get(Calendar.DAY_OF_MONTH));
        }
        dialog.show();
    }

    /**
     * sendTimePicker
     */
    public void sendTimePicker() {
        // The send time only clamps a past date to today; the time of day is not checked and no
        // themed dialog is used.
        DatePickerDialog dialog = new DatePickerDialog(CreateInform.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        setCalendarNow();
                        Calendar c = Calendar.getInstance();
                        c.set(year, monthOfYear, dayOfMonth);
                        // A past date silently becomes today, with no snackbar, and the later time
                        // pick is joined to that stored date.
                        if (year * 10000 + monthOfYear * 100 + dayOfMonth < calendarNowYear * 10000 + calendarNowMonth * 100 + calendarNowDay) {
                            c.set(calendarNowYear, calendarNowMonth, calendarNowDay);
                        }
                        informSendTimeEdit.setText(DateFormat.format("yyy-MM-dd", c));
                        editor.putString("inform_send_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                        editor.commit();

                        TimePickerDialog timeDialog = new TimePickerDialog(CreateInform.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Joins the committed "inform_send_time_date" with the picked time
                                // in the same "H:mm:00" form as the event times.
                                String selectedDate = sharedPreferences.getString("inform_send_time_date", "");
                                String selectedTime = Integer.toString(hourOfDay) + ":" + (minute < 10 ? "0" + Integer.toString(minute) : Integer.toString(minute)) + ":00";
                                String wholeDateTime = selectedDate + " " + selectedTime;
                                editor.putString("inform_send_time_time", selectedTime);
                                editor.putString("inform_send_time", wholeDateTime);
                                informSendTimeEdit.setText(wholeDateTime);
                                editor.commit();
                            }
                        }, editCalendarSendTime.get(Calendar.HOUR_OF_DAY), editCalendarSendTime.get(Calendar.MINUTE), true);
                        timeDialog.show();
                    }
                }, editCalendarSendTime.get(Calendar.YEAR), editCalendarSendTime.get(Calendar.MONTH), editCalendarSendTime.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show();
    }

    /**
     * refresh the calendar
     */
    public void setCalendarNow() {
        // Takes one Calendar snapshot and splits it into fields, so the date and time checks
        // compare against a single consistent moment.
        calendarNowTime = Calendar.getInstance();
        calendarNowYear = calendarNowTime.get(Calendar.YEAR);
        calendarNowMonth = calendarNowTime.get(Calendar.MONTH);
        System.out.println(" in set now month : " + calendarNowMonth);
        calendarNowDay = calendarNowTime.get(Calendar.DAY_OF_MONTH);
        calendarNowHour = calendarNowTime.get(Calendar.HOUR_OF_DAY);
        calendarNowMin = calendarNowTime.get(Calendar.MINUTE);
        calendarNowSec = calendarNowTime.get(Calendar.SECOND);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The form is saved before the screen is left, for example when a chooser screen opens, so
        // its entries stay in preferences.
        setSharedInfo();
        PgyFeedbackShakeManager.unregister();
    }

    /*
    register shake activation on resume, using Pgy SDK
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean clearSharedInfo = sharedPreferences.getBoolean("inform_clear", true);
        // The team id is reloaded from preferences on each resume; the URL entry path and
        // setSharedInfo are what write it.
        teamId = sharedPreferences.getInt("inform_team_id", 0);
        // A returned team replaces the current one and wipes every recipient list, since members
        // of the old team no longer apply.
        if (isChooseTeamBack) {
            teamId = chooseTeamId;
            teamName = chooseTeamName;
            editor.putString("inform_team", chooseTeamName);
            editor.putInt("inform_team_id", chooseTeamId);
            editor.commit();
            informTeamEdit.setText(chooseTeamName);
            isChooseTeamBack = false;
            TeamMember.memberChooseStaticCount = 0;
            if (TeamMember.memberChooseStatic != null) {
                TeamMember.memberChooseStatic.clear();
            }
            if (CreateInform.chooseMemberStatic != null) {
                CreateInform.chooseMemberStatic.clear();
            }
            informMemberEdit.setText("");
        }
        // A linked schedule fills the event title and times, stored under the same keys that
        // setSharedInfo writes.
        if (isChooseScheduleBack) {
            editor.putString("inform_event_title", chooseScheduleTitle);
            editor.putString("inform_start_time", chooseScheduleStartTime);
            editor.putString("inform_end_time", chooseScheduleEndTime);
            editor.putInt("inform_choose_event_id", chooseScheduleId);
            editor.commit();

            informNewEventTitleEdit.setText(chooseScheduleTitle);
            informNewEventStartTimeEdit.setText(chooseScheduleStartTime);
            informNewEventEndTimeEdit.setText(chooseScheduleEndTime);
            isChooseScheduleBack = false;
        }

        // Names are joined with " , " and keep a trailing separator; for example two members give
        // "A , B , ".
        if (chooseMemberBack) {
            memberList = "";
            int tempLength = chooseMemberStatic.size();
            for (int j = 0; j < tempLength; j++) {
                ChooseMemberItem chooseMemberItem = chooseMemberStatic.get(j);
                memberList = memberList + chooseMemberItem.getMemberName() + " , ";
            }
            informMemberEdit.setText(memberList);
            chooseMemberBack = false;
        }
        // While isDirectTeam holds, the direct team wins over any team from preferences; otherwise
        // a team id of 0 falls back to directTeamId, which is 0 when no extra was passed.
        if (isDirectTeam) {
            teamId = directTeamId;
            teamName = directTeamName;
            informTeamEdit.setText(teamName.toString());
        } else if (teamId == 0) {
            teamId = directTeamId;
        }

        // Free-time hours are zero-padded. For example, start 8 and end 14 give "... 08:00:00" and
        // "... 14:00:00" after the given year, month and day strings.
        if (chooseFreeTimeBack) {
            System.out.println(" in free time back ");
            String startHourPad = "";
            String endHourPad = "";
            if (freeTimeStartTime < 10) {
                startHourPad = "0";
            }
            if (freeTimeEndTime < 10) {
                endHourPad = "0";
            }
            String tempStartTime = freeTimeYear + "-" + freeTimeMonth + "-" + freeTimeDay + " " + startHourPad + freeTimeStartTime + ":00:00";
            String tempEndTime = freeTimeYear + "-" + freeTimeMonth + "-" + freeTimeDay + " " + endHourPad + freeTimeEndTime + ":00:00";
            System.out.println("start : ..." + tempStartTime);
            System.out.println("end : .." + tempEndTime);
            informNewEventStartTimeEdit.setText(tempStartTime);
            informNewEventEndTimeEdit.setText(tempEndTime);
            chooseFreeTimeBack = false;
        }


        // Reply options are rebuilt on every resume, from the cache when it has data and from the
        // network otherwise.
        boolean initStatus = sharedPreferencesUserInfo.getBoolean("init_status", false);
        if (initStatus == false) {
            //no has inited
            //开启http请求获取
            getInitRequest();
        } else {
            //has inited , just get it from sharedPreferences
            String initResult = sharedPreferencesUserInfo.getString("init_result", "");
            if (initResult.length() == 0) {
                //still no data
                //开启http请求获取
                getInitRequest();
            } else {
                //has data
                try {
                    JSONObject jsonObject = new JSONObject(initResult);
                    boolean errorCheck = jsonObject.getBoolean("error");
                    if (!errorCheck) {
                        //no error
                        JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                        JSONArray jsonArrayWhole = jsonObjectResult.getJSONArray("default_reply_options");
                        int tempCounter = 1;
                        initOptItems.clear();
                        // Only on the first pass is the chosen list reset and filled with the
                        // items marked is_default = 1; later resumes keep the user's choices.
                        if (isFirstInOpt) {
                            initOptItemsChoose.clear();
                        }
                        for (int j = 0; j < jsonArrayWhole.length(); j++) {
                            JSONArray jsonArraySingle = jsonArrayWhole.getJSONArray(j);
                            for (int k = 0; k < jsonArraySingle.length(); k++) {
                                JSONObject jsonObjectSingle = jsonArraySingle.getJSONObject(k);
                                int tempIsDefault = 0;
                                if (jsonObjectSingle.has("is_default")) {
                                    tempIsDefault = jsonObjectSingle.getInt("is_default");
                                }
                                InitOptItem initOptItem = new InitOptItem(tempCounter, jsonObjectSingle.getString("content"), jsonObjectSingle.has("is_expected") ? jsonObjectSingle.getInt("is_expected") : 0, tempIsDefault);
                                if (isFirstInOpt && tempIsDefault == 1) {
                                    initOptItemsChoose.add(initOptItem);
                                }
                                initOptItems.add(initOptItem);
                                tempCounter++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The first resume writes the preselected options into the field and turns off the
        // first-pass behaviour for good.
        if (isFirstInOpt) {
            isFirstInOpt = false;
            String chooseString = "";
            for (InitOptItem initOptItemTemp : initOptItemsChoose) {
                chooseString = chooseString + initOptItemTemp.getContent() + "、";
            }
            informOptsEdit.setText(chooseString);
        }
        // Shake-to-feedback is registered while the screen is in the foreground and unregistered
        // in onPause.
        PgyFeedbackShakeManager.register(CreateInform.this, true);

        //set sensitivity
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    /**
     * Fetches the init data with the user's token, caches the raw body and status flag in
     * "user_info", then rebuilds the option list and the options field text.
     */
    public void getInitRequest() {
        AsyncHttpClient clientInit = new AsyncHttpClient();
        // Captured now because the reply arrives asynchronously, and by then onResume has usually
        // already set isFirstInOpt to false.
        final boolean firstInOptAtRequest = isFirstInOpt;
        String urlInit = "https://api.inform-service.example/api/app/1/end/android/init";
        // The clientdate header carries Unix seconds; ptimeauth carries the token.
        long secends = System.currentTimeMillis() / 1000;
        clientInit.addHeader("clientdate", "" + String.valueOf(secends));
        clientInit.addHeader("ptimeauth", NewMainActivity.userToken);
        clientInit.get(urlInit, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Only 200 and 201 are handled; any other status in onSuccess leaves the cache and
                // the options as they were.
                if (i == 200 || i == 201) {
                    String result = new String(bytes);
                    // The raw body is cached before parsing, so a response that fails to parse is
                    // still stored with the status flag set to true.
                    editorUserInfo.putString("init_result", result);
                    editorUserInfo.putBoolean("init_status", true);
                    editorUserInfo.commit();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        boolean errorCheck = jsonObject.getBoolean("error");
                        if (!errorCheck) {
                            //no error
                            JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                            JSONArray jsonArrayWhole = jsonObjectResult.getJSONArray("default_reply_options");
                            int tempCounter = 1;
                            initOptItems.clear();
                            // Defaults are preselected only if this was the first pass and nothing
                            // has been chosen yet, so options added from the cache are not added a
                            // second time.
                            boolean chooseDefaults = firstInOptAtRequest && initOptItemsChoose.size() == 0;
                            for (int j = 0; j < jsonArrayWhole.length(); j++) {
                                JSONArray jsonArraySingle = jsonArrayWhole.getJSONArray(j);
                                for (int k = 0; k < jsonArraySingle.length(); k++) {
                                    JSONObject jsonObjectSingle = jsonArraySingle.getJSONObject(k);
                                    int tempIsDefault = 0;
                                    if (jsonObjectSingle.has("is_default")) {
                                        tempIsDefault = jsonObjectSingle.getInt("is_default");
                                    }
                                    InitOptItem initOptItem = new InitOptItem(tempCounter, jsonObjectSingle.getString("content"), jsonObjectSingle.has("is_expected") ? jsonObjectSingle.getInt("is_expected") : 0, jsonObjectSingle.has("is_default") ? jsonObjectSingle.getInt("is_default") : 0);
                                    if (chooseDefaults) {
                                        //init
                                        if (tempIsDefault == 1) {
                                            initOptItemsChoose.add(initOptItem);
                                        }
                                    }
                                    initOptItems.add(initOptItem);
                                    tempCounter++;
                                }
                            }
                            // Rewrites the options field from the chosen list, using the same "、"
                            // joining as the dialog.
                            String tempString = "";
                            for (int j = 0; j < initOptItemsChoose.size(); j++) {
                                tempString = tempString + initOptItemsChoose.get(j).getContent() + "、";
                            }
                            informOptsEdit.setText(tempString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures are ignored; the option list stays as it was, and the next option tap or
            // resume with an empty cache requests again.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }


    @Override
    public void onStop() {
        // Saves the form again before stopping, matching onPause.
        setSharedInfo();
        super.onStop();
    }

    /**
     * reset the shared choose state when the page is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isDirectTeam = false;
        // Resets every static pick so that a later instance of this screen starts with no team,
        // schedule, members or reply choices.
        chooseTeamId = 0;
        chooseTeamName = "";
        isChooseTeamBack = false;
        chooseScheduleId = 0;
        chooseScheduleTitle = "";
        chooseScheduleStartTime = "";
        chooseScheduleEndTime = "";
        isChooseScheduleBack = false;
        chooseMemberBack = false;
        chooseMemberStatic = new ArrayList<>();
        informPageChooseCount = 0;
        TeamMember.memberChooseStaticCount = 0;
        TeamMember.memberChooseStatic = new ArrayList<>();
        // chooseTeamId was just set to 0, so this stores 0 as the saved team id and the next visit
        // starts without a team.
        editor.putInt("inform_team_id", chooseTeamId);
        editor.commit();
        initOptItemsChoose.clear();
    }

    //save the current input to shared preferences
    public void setSharedInfo() {
        // Copies the current field text and ids into preferences under the keys onResume and
        // putSharedInfo read.
        editor.putString("inform_title", informTitleEdit.getText().toString());
        editor.putString("inform_content", informContentEdit.getText().toString());
        editor.putString("inform_team", informTeamEdit.getText().toString());
        editor.putString("inform_start_time", informNewEventStartTimeEdit.getText().toString());
        editor.putString("inform_end_time", informNewEventEndTimeEdit.getText().toString());
        editor.putString("inform_send_time", informSendTimeEdit.getText().toString());
        // The event times are also stored under a second pair of keys, with the same values.
        editor.putString("inform_new_event_start_time", informNewEventStartTimeEdit.getText().toString());
        editor.putString("inform_new_event_end_time", informNewEventEndTimeEdit.getText().toString());
        editor.putString("inform_event_title", informNewEventTitleEdit.getText().toString());
        editor.putInt("inform_team_id", teamId);
        editor.putInt("inform_choose_event_id", chooseScheduleId);
        editor.putBoolean("inform_is_new", informIsNewEvent);
        editor.commit();
    }

    /**
     * Refills the fields from the keys setSharedInfo writes, and puts the saved team and schedule
     * ids into the static pick fields.
     */
    public void putSharedInfo() {
        informTitleEdit.setText(sharedPreferences.getString("inform_title", ""));
        informContentEdit.setText(sharedPreferences.getString("inform_content", ""));
        informNewEventStartTimeEdit.setText(sharedPreferences.getString("inform_start_time", ""));
        informNewEventEndTimeEdit.setText(sharedPreferences.getString("inform_end_time", ""));
        informSendTimeEdit.setText(sharedPreferences.getString("inform_send_time", ""));
        informTeamEdit.setText(sharedPreferences.getString("inform_team", ""));
        informNewEventTitleEdit.setText(sharedPreferences.getString("inform_event_title", ""));
        chooseTeamId = sharedPreferences.getInt("inform_team_id", 0);
        chooseScheduleId = sharedPreferences.getInt("inform_choose_event_id", 0);
    }

    /**
     * Writes a single space into each text key, zeros into the ids and false into inform_is_new,
     * then resets the member lists on this screen and the member screen.
     */
    public void clearSharedInfo() {
        editor.putString("inform_title", " ");
        editor.putString("inform_content", " ");
        editor.putString("inform_team", " ");
        editor.putString("inform_start_time", " ");
        editor.putString("inform_end_time", " ");
        editor.putString("inform_send_time", " ");
        editor.putString("inform_event_title", " ");
        editor.putInt("inform_team_id", 0);
        editor.putInt("inform_choose_event_id", 0);
        editor.putBoolean("inform_is_new", false);
        editor.commit();
        // Fresh lists replace the shared recipient lists, so any older reference to them keeps its
        // old contents.
        chooseMemberStatic = new ArrayList<>();
        informPageChooseCount = 0;
        isChooseTeamBack = false;
        isChooseScheduleBack = false;
        TeamMember.memberChooseStatic = new ArrayList<ChooseMemberItem>();
        TeamMember.isAllChoose = false;
        TeamMember.memberChooseStaticCount = 0;
    }

    /*Below define the options Menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_inform, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()) {
            // Up navigation asks for confirmation; confirming clears the draft and static picks,
            // then closes the screen.
            case android.R.id.home:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("确定放弃本次编辑吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSharedInfo();
                        dialog.dismiss();
                        CreateInform.this.finish();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
                break;
            case R.id.create_inform_done:
                // A second tap while a request is pending does nothing.
                if (inCreateProcess) {
                } else {
                    inCreateProcess = true;
                    informTitle = informTitleEdit.getText().toString();
                    informContent = informContentEdit.getText().toString();
                    informTeam = informTeamEdit.getText().toString();
                    informNewEventTitle = informNewEventTitleEdit.getText().toString();
                    informNewEventStartTime = informNewEventStartTimeEdit.getText().toString();
                    informNewEventEndTime = informNewEventEndTimeEdit.getText().toString();
                    informSendTime = informSendTimeEdit.getText().toString();
                    // Checks run in order: team text, content, at least one member, at least one
                    // reply option. The first failure shows a toast and releases the guard.
                    if (informTeam.length() <= 0) {
                        Toast.makeText(context, "请选择通知发送的团队", Toast.LENGTH_SHORT).show();
                        inCreateProcess = false;
                    } else if (informContent.length() <= 0) {
                        Toast.makeText(context, "通知内容不能为空", Toast.LENGTH_SHORT).show();
                        inCreateProcess = false;
                    } else if (chooseMemberStatic == null || chooseMemberStatic.size() == 0) {
                        Toast.makeText(context, "请至少选择一个通知成员", Toast.LENGTH_SHORT).show();
                        inCreateProcess = false;
                    } else if (initOptItemsChoose.size() == 0) {
                        Toast.makeText(context, "请至少选择一个回复选项", Toast.LENGTH_SHORT).show();
                        inCreateProcess = false;
                    } else {
                        //do http request to create the inform
                        //**before the http request , show the loading layout first ...
                        box.showLoadingLayout();
                        AsyncHttpClient clientCreateInform = new AsyncHttpClient();
                        // teamId goes into the request path; it comes from onResume or the URL
                        // extras.
                        String urlCreateInform = "https://api.inform-service.example/api/team/" + teamId + "/inform";
                        RequestParams paramsCreateInform = new RequestParams();
                        // is_urgent is sent only when set; a notice that is not urgent leaves the
                        // key out.
                        if (isUrgent) {
                            paramsCreateInform.put("is_urgent", 1);
                        }
                        // Each recipient becomes a map holding only "user_id".
                        ArrayList<HashMap<String, Integer>> members = new ArrayList<>();
                        for (int i = 0; i < chooseMemberStatic.size(); i++) {
                            ChooseMemberItem tempMember = chooseMemberStatic.get(i);
                            HashMap<String, Integer> tempMap = new HashMap<>();
                            tempMap.put("user_id", tempMember.getMemberId());
                            members.add(tempMap);
                        }

                        paramsCreateInform.put("sender_id", NewMainActivity.userId);
                        paramsCreateInform.put("users", members);
                        // The server's title parameter carries the notice content text.
                        paramsCreateInform.put("title", informContent);
                        // A summary is sent only with both a start time and an event title;
                        // dtstart and dtend go with a start time, and dtend may be an empty
                        // string.
                        if (informNewEventStartTime.length() > 0 && informNewEventTitle.length() > 0) {
                            paramsCreateInform.put("summary", informNewEventTitle);
                        }
                        if (informNewEventStartTime.length() > 0) {
                            paramsCreateInform.put("dtstart", informNewEventStartTime);
                            paramsCreateInform.put("dtend", informNewEventEndTime);
                        }
                        // Each chosen option sends its content and is_expected, with is_expected
                        // as a string.
                        ArrayList<HashMap<String, String>> opts = new ArrayList<>();
                        for (int j = 0; j < initOptItemsChoose.size(); j++) {
                            HashMap<String, String> tempHashMap = new HashMap<>();
                            tempHashMap.put("content", initOptItemsChoose.get(j).getContent());
                            tempHashMap.put("is_expected", String.valueOf(initOptItemsChoose.get(j).getIsExpected()));
                            opts.add(tempHashMap);
                        }
                        if (opts.size() > 0) {
                            paramsCreateInform.put("reply_opts", opts);
                        }

                        // Adds the same clientdate and ptimeauth headers as the init request.
                        long secends = System.currentTimeMillis() / 1000;
                        clientCreateInform.addHeader("clientdate", "" + String.valueOf(secends));
                        clientCreateInform.addHeader("ptimeauth", NewMainActivity.userToken);
                        clientCreateInform.post(urlCreateInform, paramsCreateInform, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                // The overlay and guard are released before the status is checked,
                                // so the user can retry after any server error message.
                                box.hideAll();
                                inCreateProcess = false;
                                if (i == 200 || i == 201) {
                                    String createResult = new String(bytes);
                                    try {
                                        JSONObject jsonObject = new JSONObject(createResult);
                                        boolean createError = jsonObject.getBoolean("error");
                                        if (!createError) {
                                            Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
                                            // Raises the refresh flag to at least 2 and leaves
                                            // higher values alone.
                                            if (NewMessageFragment.newInformRefresh < 2) {
                                                NewMessageFragment.newInformRefresh = 2;
                                            }
                                            finish();
                                        } else {
                                            Toast.makeText(context, jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(context, "数据解析出错", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, "服务器出错", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // A 401 sends the user to login and closes this screen without
                                // hiding the overlay; other failures restore the form for another
                                // try.
                                if (i == 401) {
                                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                                    Constant.intoLogin(CreateInform.this.context);
                                    finish();
                                } else {
                                    box.hideAll();
                                    inCreateProcess = false;
                                    Toast.makeText(context, "网络出错，请检查网络", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            // The done case has no break and falls through here, so both paths reach the super
            // call.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * listener for the backPressed button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the same discard prompt as Up navigation; confirming clears the draft and
        // static picks and closes the screen, while cancelling keeps editing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("确定放弃本次编辑吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearSharedInfo();
                    editor.clear();
                    dialog.dismiss();
                    CreateInform.this.finish();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * keep the userId stay when screen rotate
     *
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current user id and token so that onCreate and onRestoreInstanceState can put
        // them back after the activity is recreated.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the saved id back into both the local field and NewMainActivity.userId; the token
        // is restored in onCreate.
        if (savedInstanceState != null) {
            // The activity is being re-created. Restore the user id.
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

}
