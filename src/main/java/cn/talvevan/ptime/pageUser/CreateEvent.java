/*
 * Lets the user fill in a schedule event (title, description, start, duration, repeat rule, end of
 * repetition, reminder and calendar) and sends it to the server. A new event is sent with POST,
 * and an existing one is sent with PUT when the intent carries is_edit. Spinner listeners store
 * the chosen labels in fields, and date-then-time picker dialogs fill the three time fields,
 * keeping their progress in the "create_activity" preferences. When the done menu item passes
 * validation, setEventCreate turns labels and texts into dtstart, dtend, duration, an RRULE string
 * and a reminder in minutes. The shared response handler closes the screen on success, and
 * isInCreate blocks a second submit until a reply arrives.
 */
package cn.talvevan.ptime.pageUser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.EventDao;
import cn.talvevan.ptime.tools.TimeTools;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.pgyersdk.views.PgyerDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreateEvent extends BaseActivity {

    private Context context = this;
    /**
     * Starts from the static NewMainActivity.userId. onCreate then replaces it with the "user_id"
     * preference (0 when absent), and onRestoreInstanceState can replace it again with the value
     * saved in the bundle. Submission is refused while it is 0.
     */
    private int userId = NewMainActivity.userId;
    /**
     * True on API 21 and later, where every picker dialog is built with the
     * MyDatePickerDialogTheme style; below that the default constructors are used.
     */
    private boolean aboveLolliPop = false;
    /**
     * Set when setEventCreate starts a request and cleared by the response handler, except on a
     * 401, where the activity finishes instead. The done item does nothing while it is true.
     */
    private  boolean isInCreate = false;
    /**
     * Loading overlay attached to the page's root layout. It is shown while a request is out and
     * hidden by each response path that keeps the screen open.
     */
    DynamicBox box;
    private LinearLayout linearLayoutWhole;
    /**
     * Supplies the initial year, month, day, hour and minute of every picker dialog.
     */
    private Calendar editCalendar = Calendar.getInstance();

    private Spinner cycleSpinner;
    private Spinner remindSpinner;
    private Spinner calendarSpinner;
    private Spinner lastSpinner;

    /**
     * Label arrays loaded from resources, indexed by the selected spinner position. setEventCreate
     * compares the stored labels against fixed Chinese literals, so the resource texts must match
     * those literals exactly.
     */
    private String[] cycleItems;
    private String[] remindItems;
    private String[] calendarItems;
    private String[] lastItems;

    private ArrayAdapter<String> cycleAdapter;
    private ArrayAdapter<String> remindAdapter;
    private ArrayAdapter<String> canledarAdapter;
    private ArrayAdapter<String> lastAdapter;

    private MaterialEditText titleText;
    private MaterialEditText descriptionText;
    private MaterialEditText addTimeText;
    private MaterialEditText endTimeText;
    private MaterialEditText untilTimeText;

    /**
     * These hold chosen spinner labels, not codes: eventRule from the cycle spinner, eventPeriod
     * from the duration spinner, plus eventReminder and eventCalendar. eventUntil holds the until
     * text, where "无" leaves the rule without UNTIL.
     */
    private String eventRule;
    private String eventReminder;
    private String eventPeriod;
    private String eventCalendar;
    private String eventUntil;

    /**
     * Start and end are date-time texts such as "2015-03-07 9:5:00" as the pickers write them.
     * eventId only matters in edit mode, where it forms the PUT path.
     */
    private String eventTitle;
    private String eventStartTime;
    private String eventEndTime;
    private String eventDescription;
    private int eventId;

    /**
     * The "create_activity" preferences serve as scratch space for the pickers: a focus flag per
     * time field plus the last picked date, time and combined value. Every listener commits
     * through the single editor.
     */
    private SharedPreferences createActivityShare;
    private SharedPreferences.Editor editor;

    /**
     * Read from the "is_edit" extra. It selects prefilling in onCreate, PUT versus POST in
     * setEventCreate, and which success toast is shown.
     */
    private boolean isEditMode;

    /**
     * The "user_info" preferences, source of userId and userName.
     */
    private SharedPreferences sharedPreferences;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores what onSaveInstanceState saved. The token goes back into the static
        // NewMainActivity.userToken, which setEventCreate sends as a header, while the user id
        // read here is overwritten from preferences further down.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_create_event);

        if (Build.VERSION.SDK_INT >= 21) {
            aboveLolliPop = true;
        }

        this.linearLayoutWhole = (LinearLayout) findViewById(R.id.page_whole);
        // The overlay wraps the root layout and is hidden at once, so the form stays visible until
        // a submit shows the loading layout.
        box = new DynamicBox(context, linearLayoutWhole);
        box.setLoadingMessage("日程添加中...");
        box.hideAll();

        ActionBar actionBar = getSupportActionBar();
        // Enables the up arrow, which arrives in onOptionsItemSelected as android.R.id.home and
        // asks before discarding.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        sharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // The preference value replaces the bundle value restored above. It is 0 when no user is
        // stored, which the done handler rejects.
        userId = sharedPreferences.getInt("user_id", 0);
        userName = sharedPreferences.getString("name", "empty");

        titleText = (MaterialEditText) findViewById(R.id.create_activity_title);
        descriptionText = (MaterialEditText) findViewById(R.id.create_activity_description);
        addTimeText = (MaterialEditText) findViewById(R.id.create_activity_add_time);
        endTimeText = (MaterialEditText) findViewById(R.id.create_activity_end_time);
        untilTimeText = (MaterialEditText) findViewById(R.id.create_activity_time_until);

        cycleSpinner = (Spinner) findViewById(R.id.cycle_spinner);
        remindSpinner = (Spinner) findViewById(R.id.remind_spinner);
        calendarSpinner = (Spinner) findViewById(R.id.calendar_spinner);
        lastSpinner = (Spinner) findViewById(R.id.last_spinner);

        cycleItems = this.getResources().getStringArray(R.array.create_activity_cycler_time_array);
        remindItems = this.getResources().getStringArray(R.array.create_activity_remind_array);
        calendarItems = this.getResources().getStringArray(R.array.create_activity_calendar_array);
        lastItems = this.getResources().getStringArray(R.array.create_activity_last_time_array);

        // All four spinners share the spinner_checked_text row layout; each adapter is built over
        // the label array loaded just before.
        cycleAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, cycleItems);
        remindAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, remindItems);
        canledarAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, calendarItems);
        lastAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text, lastItems);

        cycleSpinner.setAdapter(cycleAdapter);
        remindSpinner.setAdapter(remindAdapter);
        calendarSpinner.setAdapter(canledarAdapter);
        lastSpinner.setAdapter(lastAdapter);

        cycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the cycle label. The until field only matters for repeating rules, so it
                // is hidden for "一次"; hiding keeps its text, which setEventCreate does not read
                // for "一次" anyway.
                eventRule = cycleItems[position];
                if(eventRule.equals("一次")){
                    untilTimeText.setVisibility(View.GONE);
                }
                else{
                    untilTimeText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to "一次", the single-occurrence label that setEventCreate turns into
                // COUNT=1.
                eventRule = "一次";
            }
        });

        remindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eventReminder = remindItems[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to "不提醒", which sends no remind parameter.
                eventReminder = "不提醒";
            }
        });

        calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                eventCalendar = calendarItems[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                eventCalendar = "拾光日历";
            }
        });

        lastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The end-time field is shown only for "自定义", the one duration whose typed end is
                // sent. Every other label derives dtend from the start.
                eventPeriod = lastItems[position];
                System.out.println(" last spinner choose : " + eventPeriod);
                if (eventPeriod.equals("自定义")) {
                    endTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    endTimeText.setVisibility(View.GONE);
                }
            }

            // Leaves eventPeriod as it was.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // In edit mode the form is prefilled from the caller's extras, and each spinner is then
        // moved to the item matching the stored values.
        final Intent thisIntent = this.getIntent();
        isEditMode = thisIntent.getBooleanExtra("is_edit", false);
        if(isEditMode){
            actionBar.setTitle("日程编辑");
            eventId = thisIntent.getIntExtra("event_id", 0);
            eventTitle = thisIntent.getStringExtra("event_name");
            eventDescription = thisIntent.getStringExtra("event_description");
            eventStartTime = thisIntent.getStringExtra("event_start");
            eventEndTime = thisIntent.getStringExtra("event_end");
            // A repeating event opened on a later day keeps its series' own start and end, as stored.
            HashMap<String, String> seriesStartEnd = EventDao.getInstance(context).getStartEnd(context, eventId);
            // Only a non-empty stored dtstart replaces both start and end; otherwise the intent's
            // times stay.
            if (seriesStartEnd.get("dtstart").length() > 0) {
                eventStartTime = seriesStartEnd.get("dtstart");
                eventEndTime = seriesStartEnd.get("dtend");
            }
            // The rule text is used only to choose the cycle spinner item. On submit the rule is
            // rebuilt from the spinner labels, not from this text.
            String eventRRule = thisIntent.getStringExtra("event_rrule");
            eventUntil = thisIntent.getStringExtra("event_until");
            eventCalendar = thisIntent.getStringExtra("event_calendar");
            eventReminder = thisIntent.getStringExtra("event_remind");

            titleText.setText(eventTitle);
            addTimeText.setText(eventStartTime);
            endTimeText.setText(eventEndTime);
            untilTimeText.setText(eventUntil);
            descriptionText.setText(eventDescription);

            // The rule's label, as setEventCreate writes each rule.
            String eventRuleLabel = eventRRule == null ? "" : eventRRule.matches("(?s).*COUNT=1(?![0-9]).*") ? "一次" : eventRRule.contains("FREQ=DAILY") ? "每天"
                    : eventRRule.contains("FREQ=WEEKLY") ? "每周" : eventRRule.contains("FREQ=MONTHLY") ? "每月" : eventRRule.contains("FREQ=YEARLY") ? "每年" : "";
            // Selects the first adapter item equal to the derived label; an empty label or one not
            // in the list leaves the spinner where it was. Example: "FREQ=WEEKLY;BYDAY=SA" gives
            // "每周". "FREQ=DAILY;COUNT=10" is not read as "一次" because the digit after 1 fails the
            // lookahead, so it gives "每天".
            int TempCyclerCount = cycleAdapter.getCount();
            for (int TempCycler = 0; TempCycler < TempCyclerCount; TempCycler++) {
                if (eventRuleLabel.equals(cycleAdapter.getItem(TempCycler).toString())) {
                    cycleSpinner.setSelection(TempCycler, true);
                    break;
                }
            }
            // Same first-match search for the reminder and, below, the calendar. The stored text
            // must equal an item exactly to be selected.
            int TempReminderCount = remindAdapter.getCount();
            for (int TempReminder = 0; TempReminder < TempReminderCount; TempReminder++) {
                if (eventReminder.equals(remindAdapter.getItem(TempReminder).toString())) {
                    remindSpinner.setSelection(TempReminder, true);
                    break;
                }
            }

            int TempCalendarCount = canledarAdapter.getCount();
            for(int TempCalenderr = 0; TempCalenderr < TempCalendarCount; TempCalenderr++){
                if(eventCalendar.equals(canledarAdapter.getItem(TempCalenderr).toString())){
                    calendarSpinner.setSelection(TempCalenderr, true);
                    break;
                }
            }
            // The duration's item (全天 ends a minute before midnight); any other length is 自定义, its end preset above.
            long minutes = (TimeTools.dateTimeToLongMills(eventEndTime) - TimeTools.dateTimeToLongMills(eventStartTime)) / 60000;
            // The literals are Long, so indexOf can match the boxed long minutes. Example:
            // 09:00:00 to 10:00:00 gives 60, index 1. An all-day event as setEventCreate writes it
            // spans 00:00:00 to 23:59:00, 1439 minutes, index 3. A 45-minute event is not listed,
            // so index 4 is chosen.
            int lastIndex = Arrays.asList(30L, 60L, 120L, 1439L).indexOf(minutes);
            lastSpinner.setSelection(lastIndex < 0 ? 4 : lastIndex, true);


        }

        // Taken again here, so the pickers open at the time the screen was built rather than at
        // the text already in a field.
        editCalendar = Calendar.getInstance();

        createActivityShare = getSharedPreferences("create_activity", MODE_PRIVATE);
        editor = createActivityShare.edit();

        // Clears the start field's focus flag, so taps on it open pickers through the click path
        // only after the focus listener has run once.
        editor.putBoolean("add_time_focus", false);
        editor.commit();

        // A tap on a field that already has focus causes no focus change, so this listener reopens
        // the pickers. It acts only after the focus listener has stored true for "add_time_focus".
        addTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checkFocus = createActivityShare.getBoolean("add_time_focus", false);
                if(checkFocus) {
                    DatePickerDialog.OnDateSetListener dateListenerAddTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // Calendar months are 0-based like the picker's monthOfYear, so the
                            // value passes straight through; only the date part of c is formatted.
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            // The field shows the bare date until a time is picked. If the time
                            // dialog is cancelled the date stays alone, and the fixed-length
                            // durations in setEventCreate then complete it with 00:00:00.
                            addTimeText.setText(DateFormat.format("yyy-MM-dd", c));

                            // Stored because the time listener below reads the date back from
                            // preferences instead of from this scope.
                            editor.putString("add_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerAddTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedDate = createActivityShare.getString("add_time_date", "");
                                    // Hour and minute are not zero-padded, so 9:05 becomes
                                    // "9:5:00". SimpleDateFormat parsing in setEventCreate still
                                    // accepts these single digits because colons separate the
                                    // fields.
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("add_time_time", selectedTime);
                                    editor.putString("add_time", wholeDateTime);

                                    // Only the text is updated on this path. The done handler
                                    // re-reads addTimeText, so eventStartTime need not be set
                                    // here.
                                    addTimeText.setText(wholeDateTime);

                                    editor.commit();
                                }
                            };

                            // Built first with the default style and replaced on API 21+ by the
                            // themed one. Both use the 24-hour clock.
                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerAddTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerAddTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }

                            timeDialog.show();

                        }

                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerAddTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {

                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerAddTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();
                }
            }
        });

        // The first focus on the field opens the date picker and then the time picker. From then
        // on the flag hands repeat taps to the click listener above.
        addTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    DatePickerDialog.OnDateSetListener dateListenerAddTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            // Kept in a local that the time listener captures, unlike the click
                            // path, which reloads the date from preferences.
                            String selectedDate = DateFormat.format("yyy-MM-dd", c).toString();
                            addTimeText.setText(selectedDate);

                            editor.putString("add_time_date", selectedDate);
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerAddTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("add_time_time", selectedTime);
                                    editor.putString("add_time", wholeDateTime);

                                    addTimeText.setText(wholeDateTime);
                                    // The done handler overwrites this from the field text before
                                    // sending.
                                    eventStartTime = wholeDateTime;
                                    editor.commit();
                                }
                            };

                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerAddTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerAddTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }

                            timeDialog.show();

                        }

                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerAddTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {

                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerAddTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();

                    // Committed after the dialog is shown, so the flag is true from the first
                    // focus onward.
                    editor.putBoolean("add_time_focus", true);
                    editor.commit();
                }
            }
        });

        // Same two-step picker as the start field, for the end time that is only visible under
        // "自定义". Its state goes to the end_time_* keys.
        endTimeText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Boolean checkFocus = createActivityShare.getBoolean("end_time_focus", false);
                if(checkFocus) {
                    DatePickerDialog.OnDateSetListener dateListenerEndTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            endTimeText.setText(DateFormat.format("yyy-MM-dd", c));

                            editor.putString("end_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerEndTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedDate = createActivityShare.getString("end_time_date", "");
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("end_time_time", selectedTime);
                                    editor.putString("end_time", wholeDateTime);

                                    endTimeText.setText(wholeDateTime);

                                    editor.commit();
                                }
                            };

                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerEndTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerEndTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }

                            timeDialog.show();

                        }

                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerEndTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {
                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerEndTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();
                }
            }
        });

        // Focus counterpart for the end field. It also sets eventEndTime, though the done handler
        // re-reads endTimeText before sending.
        endTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    DatePickerDialog.OnDateSetListener dateListenerEndTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            String selectedDate = DateFormat.format("yyy-MM-dd", c).toString();
                            endTimeText.setText(selectedDate);

                            editor.putString("end_time_date", selectedDate);
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerEndTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("end_time_time", selectedTime);
                                    editor.putString("end_time", wholeDateTime);

                                    endTimeText.setText(wholeDateTime);
                                    eventEndTime = wholeDateTime;

                                    editor.commit();
                                }
                            };

                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerEndTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerEndTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }

                            timeDialog.show();
                        }
                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerEndTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {

                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerEndTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();

                    editor.putBoolean("end_time_focus", true);
                    editor.commit();
                }
            }
        });

        // Same picker flow for the end of repetition; the result feeds the until parameter and the
        // UNTIL part of the rule. A bare date left by a cancelled time dialog is extended to
        // 23:59:59 in setEventCreate.
        untilTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean checkFocus = createActivityShare.getBoolean("until_time_focus", false);
                if(checkFocus){
                    DatePickerDialog.OnDateSetListener dateListenerUntilTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            untilTimeText.setText(DateFormat.format("yyy-MM-dd", c));

                            editor.putString("until_time_date", DateFormat.format("yyy-MM-dd", c).toString());
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerUntilTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedDate = createActivityShare.getString("until_time_date", "");
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("until_time_time", selectedTime);
                                    editor.putString("until_time", wholeDateTime);

                                    untilTimeText.setText(wholeDateTime);

                                    editor.commit();
                                }
                            };

                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerUntilTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerUntilTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }

                            timeDialog.show();

                        }

                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerUntilTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {
                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerUntilTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();
                }
            }
        });

        // Focus counterpart for the until field; the picked value also goes into eventUntil.
        untilTimeText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    DatePickerDialog.OnDateSetListener dateListenerUntilTime = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            c.set(year, monthOfYear, dayOfMonth);

                            String selectedDate = DateFormat.format("yyy-MM-dd", c).toString();
                            untilTimeText.setText(selectedDate);

                            editor.putString("until_time_date", selectedDate);
                            editor.commit();

                            TimePickerDialog.OnTimeSetListener timeListenerUntilTime = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String selectedTime = Integer.toString(hourOfDay) + ":" + Integer.toString(minute) + ":00";
                                    String wholeDateTime = selectedDate + " " + selectedTime;

                                    editor.putString("until_time_time", selectedTime);
                                    editor.putString("until_time", wholeDateTime);

                                    untilTimeText.setText(wholeDateTime);
                                    eventUntil = wholeDateTime;

                                    editor.commit();
                                }
                            };

                            TimePickerDialog timeDialog = new TimePickerDialog(CreateEvent.this, timeListenerUntilTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            if (aboveLolliPop) {
                                timeDialog = new TimePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, timeListenerUntilTime, editCalendar.get(Calendar.HOUR_OF_DAY), editCalendar.get(Calendar.MINUTE), true);
                            }
                            timeDialog.show();

                        }

                    };

                    DatePickerDialog dialog = new DatePickerDialog(CreateEvent.this, dateListenerUntilTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    if (aboveLolliPop) {

                        dialog = new DatePickerDialog(CreateEvent.this, R.style.MyDatePickerDialogTheme, dateListenerUntilTime, editCalendar.get(Calendar.YEAR), editCalendar.get(Calendar.MONTH), editCalendar.get(Calendar.DAY_OF_MONTH));
                    }

                    dialog.show();

                    editor.putBoolean("until_time_focus", true);
                    editor.commit();
                }
            }
        });

    }

    /**
     * Registers the shake-to-feedback manager while the screen is in the foreground. onPause
     * unregisters it, so the two calls stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 设置标题颜色
        PgyerDialog.setDialogTitleBackgroundColor("#329da3");
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    /**
     * Builds the managed dialog for id 1: a single-choice list of the duration labels whose OK
     * button copies the chosen label into the create_activity_last_time field. Any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_launcher);//set title icon(left)
                builder.setTitle("选择持续时间");//设置title

                //defined the choice event for listView
                ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
                // Item 0 is pre-checked, matching ChoiceOnClickListener's starting index, so
                // pressing OK without a tap picks the first label.
                builder.setSingleChoiceItems(R.array.create_activity_last_time_array, 0, choiceListener);

                //add button to dialog
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //set the text
                        EditText lastText = (EditText) findViewById(R.id.create_activity_last_time);
                        // Index recorded by the last tap on the list. It is looked up in the same
                        // array the list shows, so index and text stay aligned.
                        int choiceWhich = choiceListener.getWhich();
                        String hobbyStr = CreateEvent.this.getResources().getStringArray(R.array.create_activity_last_time_array)[choiceWhich];
                        lastText.setText(hobbyStr);
                    }
                };
                builder.setPositiveButton("确定", btnListener);
                dialog = builder.create();
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_event, menu);
        return true;
    }

    /**
     * Handles the up arrow with a discard confirmation, and the done item with validation and
     * submit. After either case, control still reaches the action_settings check and the
     * superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (item.getItemId()){

            case android.R.id.home:
                // Only asks; finish runs from the positive button, and the negative one just
                // dismisses.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                builder.setMessage("确定放弃本次新建日程吗？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                CreateEvent.this.finish();
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                break;

            case R.id.create_event_done:
                // Ignored while a request is pending, so repeated taps cannot send the event
                // twice.
                if(!isInCreate) {
                    // Texts are re-read from the fields at submit time, so whatever the pickers
                    // set or the user typed last is what gets sent.
                    eventTitle = titleText.getText().toString();
                    eventStartTime = addTimeText.getText().toString();
                    eventEndTime = endTimeText.getText().toString();
                    eventUntil = untilTimeText.getText().toString();
                    eventDescription = descriptionText.getText().toString();

                    // Checks run in order and only the first failing one shows a toast;
                    // setEventCreate runs only when all of them pass.
                    if (eventTitle.length() <= 0) {
                        Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
                    } else if (eventDescription.length() <= 0) {
                        Toast.makeText(this, "描述不能为空", Toast.LENGTH_SHORT).show();
                    } else if (eventStartTime.length() <= 0) {
                        Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
                    } else if (eventPeriod.length() <= 0) {
                        Toast.makeText(this, "持续时间不能为空", Toast.LENGTH_SHORT).show();
                    } else if (eventReminder.length() <= 0) {
                        Toast.makeText(this, "提醒选择不能为空", Toast.LENGTH_SHORT).show();
                    } else if (eventCalendar.length() <= 0) {
                        Toast.makeText(this, "日历选择不能为空", Toast.LENGTH_SHORT).show();
                    } else if (userId == 0) {
                        Toast.makeText(this, "身份信息出错", Toast.LENGTH_SHORT).show();
                    } else {

                        setEventCreate();
                    }
                }
                break;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request from the fields and sends it asynchronously; the reply reaches
     * asyncHttpResponseHandler, which clears isInCreate. Depending on the labels it puts dtstart
     * and dtend, an optional duration in minutes, an optional until, the rrule and an optional
     * remind in minutes.
     */
    private void setEventCreate(){
        // Set first; only the response handler clears it again.
        isInCreate = true;
        box.showLoadingLayout();
        AsyncHttpClient clientEventCreate = new AsyncHttpClient();

        // clientdate carries the current Unix time in seconds, and ptimeauth carries the token
        // kept in NewMainActivity.userToken.
        long secends = System.currentTimeMillis() / 1000;
        clientEventCreate.addHeader("clientdate", "" + String.valueOf(secends));
        clientEventCreate.addHeader("ptimeauth", NewMainActivity.userToken);

        // Used only by the edit-mode PUT at the end.
        String urlEventEdit = "https://api.schedule.example/api/event/" + eventId;

        RequestParams paramsEventCreate = new RequestParams();

        paramsEventCreate.put("user_id", userId);
        paramsEventCreate.put("summary", eventTitle);
        paramsEventCreate.put("description", eventDescription);

        // Defaults, overwritten below from the start date before the rule is built.
        String weekNumTarget = "MO";
        String dayInMonthTarget = "1";
        String dayInYearTarget = "1";

        // "自定义" sends both typed texts as they are, with no duration parameter.
        if(eventPeriod.equals("自定义")){
            paramsEventCreate.put("dtstart", eventStartTime);
            paramsEventCreate.put("dtend", eventEndTime);
        }

        else if (eventPeriod.equals("全天")){
            Calendar calendarTemp = Calendar.getInstance();
            calendarTemp = Calendar.getInstance();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");
            Date dateTemp;
            try {
                // The date-only pattern reads just the leading yyyy-MM-dd and ignores the time
                // after it, so "2015-03-07 9:5:00" yields midnight of 2015-03-07.
                dateTemp = simpleDateFormatShort.parse(eventStartTime);
                String allDayStartTarget = simpleDateFormatShort.format(dateTemp);

                 /*设置开始时间*/
                Date dateTargetStart = simpleDateFormatShort.parse(allDayStartTarget);
                // Example: dtstart becomes "2015-03-07 00:00:00". Adding a day and taking away a
                // minute gives dtend "2015-03-07 23:59:00", which the edit path in onCreate maps
                // back to 全天 as 1439 minutes.
                allDayStartTarget = simpleDateFormat.format(dateTargetStart);
                calendarTemp.setTime(dateTargetStart);
                calendarTemp.add(Calendar.DAY_OF_MONTH,1);
                calendarTemp.add(Calendar.MINUTE, -1);
                                /*设置结束时间*/
                Date dateTargetEnd = calendarTemp.getTime();
                String allDayEndTarget = simpleDateFormat.format(dateTargetEnd);

                                /*Put中数据*/
                paramsEventCreate.put("duration", 1440);
                paramsEventCreate.put("dtstart", allDayStartTarget);
                paramsEventCreate.put("dtend", allDayEndTarget);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        else{
            Calendar calendarTemp = Calendar.getInstance();
            calendarTemp = Calendar.getInstance();
            // A start without a space (a date alone) is taken as midnight, e.g. "2015-03-07"
            // becomes "2015-03-07 00:00:00".
            String startDateTime = eventStartTime.contains(" ") ? eventStartTime : eventStartTime + " 00:00:00";
            paramsEventCreate.put("dtstart", startDateTime);
            System.out.println("dtstart : " + eventStartTime);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateTemp;
            try {
                // The start text must match "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a date alone. On ParseException, dtstart has
                // already been put but dtend and duration are not, and the request still goes out.
                dateTemp = simpleDateFormat.parse(startDateTime);
                calendarTemp.setTime(dateTemp);
                // Example: "2015-03-07 9:5:00" with 1小时 gives duration 60 and dtend "2015-03-07
                // 10:05:00", padded by the formatter while dtstart keeps the typed form. A label
                // other than these three leaves dtend equal to dtstart and sends no duration.
                if(eventPeriod.equals("30分钟")){
                    paramsEventCreate.put("duration", 30);
                    calendarTemp.add(Calendar.MINUTE, 30);
                }
                if(eventPeriod.equals("1小时")){
                    paramsEventCreate.put("duration", 60);
                    calendarTemp.add(Calendar.MINUTE, 60);
                }
                if(eventPeriod.equals("2小时")){
                    paramsEventCreate.put("duration", 120);
                    calendarTemp.add(Calendar.MINUTE, 120);
                }

                paramsEventCreate.put("dtend", simpleDateFormat.format(calendarTemp.getTime()));
                System.out.println("dtend : " +simpleDateFormat.format(calendarTemp.getTime()));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is mapped to the
        // two-letter RRULE weekday codes. The rule repeats on the start's weekday, month day and
        // year day, whatever the duration.
        Calendar calendarRuleDay = Calendar.getInstance();
        try {
            // Only the date part is parsed. On failure the calendar keeps the current moment, so
            // the rule days come from today.
            calendarRuleDay.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(eventStartTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String weekNumTemp = String.valueOf(calendarRuleDay.get(Calendar.DAY_OF_WEEK));
        // Example: 2015-03-07 is a Saturday, so DAY_OF_WEEK is 7 and maps to "SA"; DAY_OF_MONTH is
        // 7 and DAY_OF_YEAR is 66 (31 + 28 + 7).
        dayInMonthTarget = String.valueOf(calendarRuleDay.get(Calendar.DAY_OF_MONTH));
        dayInYearTarget = String.valueOf(calendarRuleDay.get(Calendar.DAY_OF_YEAR));

        if(weekNumTemp.equals("1")){
            weekNumTarget = "SU";
        }
        else if(weekNumTemp.equals("2")){
            weekNumTarget = "MO";
        }
        else if(weekNumTemp.equals("3")){
            weekNumTarget = "TU";
        }
        else if(weekNumTemp.equals("4")){
            weekNumTarget = "WE";
        }
        else if(weekNumTemp.equals("5")){
            weekNumTarget = "TH";
        }
        else if(weekNumTemp.equals("6")){
            weekNumTarget = "FR";
        }
        else if(weekNumTemp.equals("7")){
            weekNumTarget = "SA";
        }

        // "一次" becomes a one-occurrence daily rule, the form that the COUNT=1 check in onCreate
        // recognises when editing.
        if(eventRule.equals("一次")){
            paramsEventCreate.put("rrule", "FREQ=DAILY;COUNT=1");
        }
        else{
            String untilTemp = "";
            // Any text other than "无" is sent twice: as the until parameter in local text, and
            // converted to UTC inside the rule.
            if(!eventUntil.equals("无")) {
                // A date picked without its time ends the series with that whole day.
                if(eventUntil.matches("\\d+-\\d+-\\d+")) {
                    eventUntil = eventUntil + " 23:59:59";
                }
                paramsEventCreate.put("until", eventUntil);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Calendar calendarTempUntil = Calendar.getInstance();
                    // Parsed in the device's default time zone. Setting UTC afterwards keeps the
                    // same instant and only changes how its fields are read.
                    calendarTempUntil.setTime(simpleDateFormat.parse(eventUntil));
                    // The UNTIL value is written with a "Z" suffix, so its fields are read in UTC;
                    // 15:05 in Beijing reads as 07:05, and 00:30 as 16:30 of the day before.
                    calendarTempUntil.setTimeZone(TimeZone.getTimeZone("UTC"));

                    int hourInday = calendarTempUntil.get(Calendar.HOUR_OF_DAY);
                    int minInHour = calendarTempUntil.get(Calendar.MINUTE);
                    int yearIn = calendarTempUntil.get(Calendar.YEAR);
                    int monthIn = calendarTempUntil.get(Calendar.MONTH) + 1;
                    int dayIn = calendarTempUntil.get(Calendar.DAY_OF_MONTH);

                    String monthInString = monthIn + "";
                    String  dayInString = dayIn + "";
                    String hourInSting = hourInday + "";
                    String minInString = minInHour + "";
                    // Each part is padded to two digits to form the compact RRULE date-time, and
                    // seconds are always written as 00. Example at UTC+8: "2015-03-31 23:59:59"
                    // gives ";UNTIL=20150331T155900Z".
                    if(monthIn < 10) {
                        monthInString = "0" + monthIn;
                    }
                    if(dayIn < 10) {
                        dayInString = "0" + dayIn;
                    }
                    if(hourInday < 10) {
                        hourInSting = "0" + hourInday;
                    }
                    if(minInHour < 10) {
                        minInString = "0" + minInHour;
                    }

                    untilTemp = ";UNTIL=" + yearIn + monthInString + dayInString + "T" + hourInSting + minInString + "00Z";
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Example for a start of 2015-03-07 with no until: 每周 gives "FREQ=WEEKLY;BYDAY=SA", 每月
            // gives "FREQ=MONTHLY;BYMONTHDAY=7" and 每年 gives "FREQ=YEARLY;BYYEARDAY=66". A label
            // outside these four sends no rrule.
            if(eventRule.equals("每天")){
                paramsEventCreate.put("rrule", "FREQ=DAILY" + untilTemp);
            }else if(eventRule.equals("每周")){
                paramsEventCreate.put("rrule", "FREQ=WEEKLY;BYDAY=" + weekNumTarget + untilTemp);
            }else if(eventRule.equals("每月")){
                paramsEventCreate.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=" + dayInMonthTarget + untilTemp);
            }else if(eventRule.equals("每年")){
                paramsEventCreate.put("rrule", "FREQ=YEARLY;BYYEARDAY=" + dayInYearTarget + untilTemp);
            }
        }
        // The reminder label becomes minutes before the event: 0 at the start, up to 1440 for a
        // day. "不提醒" and any unknown label send no remind parameter.
        if(eventReminder.equals("不提醒")) {

        }
        else if(eventReminder.equals("事情发生时")){
            paramsEventCreate.put("remind", 0);
        }
        else if(eventReminder.equals("提前10分钟")){
            paramsEventCreate.put("remind", 10);
        }
        else if(eventReminder.equals("提前30分钟")){
            paramsEventCreate.put("remind", 30);
        }
        else if(eventReminder.equals("提前1小时")){
            paramsEventCreate.put("remind", 60);
        }
        else if(eventReminder.equals("提前1天")){
            paramsEventCreate.put("remind", 1440);
        }

        // Edit mode PUTs to the event's own path and a new event is POSTed; both replies go to the
        // shared handler.
        if(isEditMode){
            clientEventCreate.put(urlEventEdit, paramsEventCreate, asyncHttpResponseHandler);
        }

        else{
            clientEventCreate.post("https://api.schedule.example/api/event", paramsEventCreate, asyncHttpResponseHandler);
        }

    }

    /**
     * Remembers the index of the last item tapped in the duration list dialog. It starts at 0 to
     * match the pre-checked item.
     */
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
        private int which = 0;
        public void onClick(DialogInterface dialogInterface,
                            int which) {
            this.which = which;
        }

        public int getWhich(){
            return which;
        }
    }

    /**
     * Shared by POST and PUT. A 200 or 201 reply must be JSON with a boolean "error": false closes
     * the screen, true shows the server's "message", and an unparseable body shows a generic
     * error.
     */
    AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // Cleared on any success callback, so the user can submit again when the screen stays
            // open.
            isInCreate = false;
            if (statusCode == 200||statusCode == 201) {

                String eventCreateResults = new String(bytes);
                System.out.println(" result string : " + eventCreateResults);

                try {
                    JSONObject jsonObject = new JSONObject(eventCreateResults);
                    boolean userInfoError = jsonObject.getBoolean("error");

                    if (!userInfoError) {
                        if(isEditMode){
                            Toast.makeText(CreateEvent.this, "日程编辑成功", Toast.LENGTH_SHORT).show();

                        }
                        else{
                            Toast.makeText(CreateEvent.this, "日程添加成功", Toast.LENGTH_SHORT).show();
                        }
                        MySchedule.isFreshEvent = true;
                        finish();
                        box.hideAll();

                    }
                    else {
                        box.hideAll();
                        Toast.makeText(CreateEvent.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e){
                    box.hideAll();
                    Toast.makeText(CreateEvent.this, "返回信息出错", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(CreateEvent.this, "服务器异常", Toast.LENGTH_SHORT).show();
                box.hideAll();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            // A 401 sends the user to login, and this screen finishes, so isInCreate and the
            // loading overlay are left as they are.
            if (statusCode == 401) {
                Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                Constant.intoLogin(context);
                finish();
            } else {
                // Other failures hide the overlay and clear isInCreate, so the form can be sent
                // again.
                box.hideAll();
                isInCreate = false;
                Toast.makeText(CreateEvent.this, "发送失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Asks before leaving on Back; other keys are still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setMessage("确定放弃编辑本次日程吗？");
            builder.setTitle("提示");
            builder.setPositiveButton("放弃",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CreateEvent.this.finish();
                        }
                    });
            builder.setNegativeButton("继续编辑",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            // Returning true consumes Back, so the activity does not finish until the user picks
            // 放弃.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the static NewMainActivity values rather than this activity's userId field; onCreate
     * and onRestoreInstanceState read them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and onStart, so the bundle's user id replaces the one onCreate took from
     * preferences. It is also copied back into the static NewMainActivity.userId.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

}
