/*
 * Draws a home-screen widget that shows a date, a teaching-week label and up to six class rows for
 * that day, read from a JSON class table kept in the class_table preferences. onReceive runs for
 * every broadcast: it loads the preferences into fields and handles the widget's own button
 * actions, then passes the intent to the base class, which routes update broadcasts to onUpdate.
 * onUpdate redraws for today, while the previous- and next-day actions move the static currentDate
 * and redraw for that day, so the day shown carries over between taps until the next update. Each
 * redraw builds a whole RemoteViews, reattaches every click through setClickIntents and pushes the
 * result to all instances of this provider. Taps on the class area, on the not-imported view and
 * on refresh all lead to the same in-app web page, with user details from the user_info
 * preferences; refresh first requires a stored token.
 */
package cn.talvevan.ptime.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.ClassTableItem;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.tools.TimeTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class ClassTableProvider extends AppWidgetProvider {
    /**
     * Date being shown, as year-month-day text that the code splits on "-". It is static, so it
     * outlives a single provider instance and each day step in onReceive builds on the last value;
     * onUpdate resets it to today.
     */
    public static String currentDate = TimeTools.getTodayDate();

    /**
     * Broadcast actions the widget's clicks send back to this provider. onReceive picks its branch
     * by comparing the incoming action with these strings: broadCastString opens the table page,
     * the three day strings move currentDate and refreshString runs checkClassTable.
     */
    private final String broadCastString = "timepicker.classtable";
    private final String preDayString = "timepicker.classtable.preday";
    private final String nextDayString = "timepicker.classtable.nextday";
    private final String nowDayString = "timepicker.classtable.nowday";
    private final String refreshString = "timepicker.classtable.refresh";
    /**
     * Context kept for checkClassTable, which takes no parameter; onReceive stores the first one
     * it is given.
     */
    private Context mContext;
    /**
     * Raw JSON of the class table, reloaded from the class_result key before each draw; an empty
     * string means nothing has been imported.
     */
    private String classTableString = "";
    private SharedPreferences sharedPreferencesClassTable;
    /**
     * Only onReceive assigns this handle, and both setClickIntents and checkClassTable read it, so
     * they depend on onReceive having run first on this instance.
     */
    private SharedPreferences sharedPreferencesUserInfo;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor editorUserInfo;
    private AppWidgetManager appWidgetManager;
    /**
     * The system creates the provider through this public no-argument constructor, once for each
     * broadcast it delivers.
     */
    public ClassTableProvider() {
    }

    /**
     * Redraws the widget for today's date. The loop body does not use i: each pass builds the same
     * views and sends them to every instance of the provider.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        appWidgetManager = AppWidgetManager.getInstance(context);
        mContext = context;
        for (int i=0; i<N; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.class_table_widget);
            Log.v("ptime_log", "in change");
            // Resetting to today drops any day picked with the previous- and next-day buttons.
            currentDate = TimeTools.getTodayDate();
            int dayCut = TimeTools.getDayCut("2016-02-28", currentDate);
            // Rounds the day count divided by seven up: 7 days gives week 1, 8 gives week 2 and 0
            // gives week 0. A count of -8 gives -1, which matches none of the branches below, so
            // the week label is left as the layout sets it.
            int currentWeek = (int) Math.ceil(dayCut/7.0);
            // Weeks 21 to 26 and 47 to 52 show as a break. From week 27 on, 26 is subtracted, and
            // from week 53 on, 52, so week 27 shows as week 1.
            if ((currentWeek > 20 && currentWeek < 27) || (currentWeek > 46 && currentWeek < 53)) {
                views.setTextViewText(R.id.widget_school_week, "假期");
            } else if (currentWeek >= 0 && currentWeek <= 20) {
                views.setTextViewText(R.id.widget_school_week,  "第 " + currentWeek + " 周");
            }
            else if (currentWeek >= 27){
                // Example: week 30 becomes 4 and week 55 becomes 3; this shifted value is also
                // what the class matching further down compares against.
                currentWeek -= currentWeek >= 53 ? 52 : 26;
                views.setTextViewText(R.id.widget_school_week,  "第 " + currentWeek + " 周");
            }

            // 日历模块
            views.setTextViewText(R.id.widget_month, TimeTools.getTodayMonth() + "月");

            // A day part such as "5" gets a leading zero and shows as "05"; values of 10 or more
            // are shown as they are.
            String tempDayInMonth = currentDate.split("-")[2];
            if (Integer.parseInt(tempDayInMonth) < 10) {
                tempDayInMonth = "0" + tempDayInMonth;
            }
            views.setTextViewText(R.id.widget_day, tempDayInMonth);

            // The month part is padded the same way, so "3" shows as "03月".
            String tempMonth = currentDate.split("-")[1];
            if (Integer.parseInt(tempMonth) < 10){
                tempMonth = "0" + tempMonth;
            }
            views.setTextViewText(R.id.widget_month, tempMonth + "月");

            // Day of week as 1 = Sunday through 7 = Saturday, as the switch below maps it. A noon
            // time is appended so the call gets a full date-time string.
            int weekDay = TimeTools.getWeekDayByString(currentDate + " 12:00:00");
            switch (weekDay) {
                case 1:
                    views.setTextViewText(R.id.widget_week, "日");
                    break;
                case 2:
                    views.setTextViewText(R.id.widget_week, "一");
                    break;
                case 3:
                    views.setTextViewText(R.id.widget_week, "二");
                    break;
                case 4:
                    views.setTextViewText(R.id.widget_week, "三");
                    break;
                case 5:
                    views.setTextViewText(R.id.widget_week, "四");
                    break;
                case 6:
                    views.setTextViewText(R.id.widget_week, "五");
                    break;
                case 7:
                    views.setTextViewText(R.id.widget_week, "六");
                    break;
                default:
                    break;
            }

            // 课表生成
            sharedPreferencesClassTable = context.getSharedPreferences("class_table", context.MODE_PRIVATE);
            editor = sharedPreferencesClassTable.edit();
            // An empty string, which is also the default when the key is absent, shows the
            // not-imported view and hides both class views.
            classTableString= sharedPreferencesClassTable.getString("class_result", "");
            if (classTableString.length() == 0){
                views.setViewVisibility(R.id.no_import_wrap, View.VISIBLE);
                views.setViewVisibility(R.id.no_class_wrap, View.GONE);
                views.setViewVisibility(R.id.has_class_wrap, View.GONE);
            } else {
                // A parse failure, a missing key or a non-numeric week bound jumps to the catch,
                // which only prints the trace. Rows filled before the failure stay filled, and
                // this pass sets no visibility for the three views.
                try {
                    JSONObject jsonObject = new JSONObject(classTableString);
                    // When the stored result has error set to true, the class area is left without
                    // any change.
                    if (!jsonObject.getBoolean("error")) {
                        JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                        // The table is keyed Monday = 1 to Sunday = 7, as onReceive reads it, while
                        // the switch above treats 1 as Sunday.
                        JSONArray jsonArrayResult = jsonObjectResult.getJSONArray(String.valueOf(weekDay == 1 ? 7 : weekDay - 1));
                        // Counts matching entries in array order. Only the first six get a row;
                        // later matches still raise the count but are not shown.
                        int counter = 0;
                        for (int k = 0; k < jsonArrayResult.length(); k++) {
                            JSONObject jsonObjectClass = jsonArrayResult.getJSONObject(k);
                            String tempWeekStart;
                            // isNull is also true when the key is absent, so a missing bound is
                            // treated like a null one.
                            if (jsonObjectClass.isNull("week_start")){
                                tempWeekStart = "";
                            } else {
                                tempWeekStart = jsonObjectClass.getString("week_start");
                            }
                            String tempWeekEnd;
                            if (jsonObjectClass.isNull("week_end")){
                                tempWeekEnd = "";
                            } else {
                                tempWeekEnd = jsonObjectClass.getString("week_end");
                            }
                            // week_start and week_end are inclusive bounds checked against
                            // currentWeek. A null bound becomes an empty string, and that entry
                            // is skipped.
                            if (tempWeekStart.length() > 0 && tempWeekEnd.length() > 0 && Integer.parseInt(tempWeekStart) <= currentWeek && Integer.parseInt(tempWeekEnd) >= currentWeek) {
                                // Example: in week 5, an entry running from "1" to "16" is built
                                // here, while one running from "6" to "16" is not. A null id
                                // becomes "1" and other null fields become empty strings; only
                                // class_n, addr and subject_name are read back for display.
                                ClassTableItem classTableItem = new ClassTableItem(
                                        jsonObjectClass.isNull("id") ? "1" : jsonObjectClass.getString("id"),
                                        jsonObjectClass.isNull("subject_name") ? "" : jsonObjectClass.getString("subject_name"),
                                        jsonObjectClass.isNull("teacher_name") ? "" : jsonObjectClass.getString("teacher_name"),
                                        0,
                                        jsonObjectClass.isNull("addr") ? "" : jsonObjectClass.getString("addr"),
                                        jsonObjectClass.isNull("week_n") ? "" : jsonObjectClass.getString("week_n"),
                                        tempWeekStart,
                                        tempWeekEnd,
                                        jsonObjectClass.isNull("class_n") ? "" : jsonObjectClass.getString("class_n"),
                                        jsonObjectClass.isNull("others") ? "" : jsonObjectClass.getString("others")
                                );
                                // Each shown row joins class_n, addr and subject_name with two
                                // spaces, and the count picks which of the six text views receives
                                // it.
                                counter ++;
                                if (counter == 1)
                                    views.setTextViewText(R.id.class_1_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 2)
                                    views.setTextViewText(R.id.class_2_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 3)
                                    views.setTextViewText(R.id.class_3_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 4)
                                    views.setTextViewText(R.id.class_4_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 5)
                                    views.setTextViewText(R.id.class_5_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 6)
                                    views.setTextViewText(R.id.class_6_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                            }
                        }
                        // At least one match shows the class list and hides both the no-class and
                        // the not-imported views.
                        if (counter > 0) {
                            views.setViewVisibility(R.id.no_class_wrap, View.GONE);
                            views.setViewVisibility(R.id.no_import_wrap, View.GONE);
                            views.setViewVisibility(R.id.has_class_wrap, View.VISIBLE);
                            // 清空未使用的行，逐级贯穿
                            switch (counter) {
                                // Cases fall through, so every row after the last filled one is
                                // blanked: a count of 2 clears rows 3 to 6, a count of 5 clears
                                // only row 6, and 6 or more matches no case.
                                case 1:
                                    views.setTextViewText(R.id.class_2_text, "");
                                case 2:
                                    views.setTextViewText(R.id.class_3_text, "");
                                case 3:
                                    views.setTextViewText(R.id.class_4_text, "");
                                case 4:
                                    views.setTextViewText(R.id.class_5_text, "");
                                case 5:
                                    views.setTextViewText(R.id.class_6_text, "");
                                default:
                                    break;
                            }
                        } else {
                            // No entry covers this week: all six rows are blanked and the no-class
                            // view is shown instead.
                            views.setTextViewText(R.id.class_1_text, "");
                            views.setTextViewText(R.id.class_2_text, "");
                            views.setTextViewText(R.id.class_3_text, "");
                            views.setTextViewText(R.id.class_4_text, "");
                            views.setTextViewText(R.id.class_5_text, "");
                            views.setTextViewText(R.id.class_6_text, "");
                            views.setViewVisibility(R.id.no_class_wrap, View.VISIBLE);
                            views.setViewVisibility(R.id.no_import_wrap, View.GONE);
                            views.setViewVisibility(R.id.has_class_wrap, View.GONE);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // setClickIntents reloads user fields from sharedPreferencesUserInfo when the shared
            // token is empty, so this path needs onReceive to have assigned that handle before it
            // called super.onReceive.
            setClickIntents(context, views);

            // Tell the AppWidgetManager to perform an update on the widgets of this provider
            appWidgetManager = AppWidgetManager.getInstance(context);
            // Updating by ComponentName gives every placed instance the same views, not only the
            // ids passed in.
            ComponentName componentName = new ComponentName(context, ClassTableProvider.class);
            appWidgetManager.updateAppWidget(componentName, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The widget's clicks. Every redraw replaces the whole widget, so each one sets them again.
     */
    private void setClickIntents(Context context, RemoteViews views) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the widget,
        // outside any activity task.
        Intent intent = new Intent(context, WebAppHolder.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When the static token is empty the user fields are reloaded from user_info; when it is
        // set, the static values are used as they are. Missing entries give empty strings and a
        // user id of 0.
        if(NewMainActivity.userToken.equals("")){
            NewMainActivity.userToken = sharedPreferencesUserInfo.getString("token", "");
            NewMainActivity.userNumber = sharedPreferencesUserInfo.getString("number", "");
            NewMainActivity.userIcon = sharedPreferencesUserInfo.getString("icon", "");
            NewMainActivity.userId = sharedPreferencesUserInfo.getInt("user_id", 0);
        }
        intent.putExtra("url", "http://edu.campus.example/table");
        intent.putExtra("user_id", NewMainActivity.userId);
        intent.putExtra("number", NewMainActivity.userNumber);
        intent.putExtra("icon", NewMainActivity.userIcon);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
        // page opens with the latest user id, number and icon.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.no_import_wrap,pendingIntent);

        // 启动广播
        Intent intentPreDay = new Intent();
        intentPreDay.setAction(preDayString);
        // Every broadcast PendingIntent uses request code 0. They stay distinct because their
        // actions differ, while two intents with the same action resolve to the same one.
        PendingIntent pendingIntentPreDay = PendingIntent.getBroadcast(context, 0, intentPreDay, 0);
        views.setOnClickPendingIntent(R.id.class_pre_day, pendingIntentPreDay);

        Intent intentNextDay = new Intent();
        intentNextDay.setAction(nextDayString);
        PendingIntent pendingIntentNextDay = PendingIntent.getBroadcast(context, 0, intentNextDay, 0);
        views.setOnClickPendingIntent(R.id.class_next_day, pendingIntentNextDay);

        Intent intentRefresh = new Intent();
        intentRefresh.setAction(refreshString);
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, 0);
        views.setOnClickPendingIntent(R.id.class_refresh, pendingIntentRefresh);

        // The class list and the no-class view both send broadCastString, so a tap on either opens
        // the table page through onReceive. The not-imported view opens the page directly through
        // the activity intent above.
        Intent intentClassAll = new Intent();
        intentClassAll.setAction(broadCastString);
        PendingIntent pendingIntentClassAll = PendingIntent.getBroadcast(context, 0, intentClassAll, 0);
        views.setOnClickPendingIntent(R.id.has_class_wrap, pendingIntentClassAll);

        Intent intentNoClass = new Intent();
        intentNoClass.setAction(broadCastString);
        PendingIntent pendingIntentNoClass = PendingIntent.getBroadcast(context, 0, intentNoClass, 0);
        views.setOnClickPendingIntent(R.id.no_class_wrap, pendingIntentNoClass);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Runs for every broadcast to this provider, including update ones. It loads the class table
     * and both preference handles first and calls super.onReceive last, so by the time the base
     * class routes an update to onUpdate, the fields that setClickIntents and checkClassTable read
     * are already set.
     */
    @Override
    public void onReceive(Context context,  Intent intent) {
        String action = intent.getAction();
        // Falls back to the incoming context only when no earlier one was stored on this instance.
        mContext = mContext == null ? context : mContext;
        sharedPreferencesClassTable = mContext.getSharedPreferences("class_table", mContext.MODE_PRIVATE);
        editor = sharedPreferencesClassTable.edit();
        classTableString= sharedPreferencesClassTable.getString("class_result", "");
        sharedPreferencesUserInfo= mContext.getSharedPreferences("user_info", mContext.MODE_PRIVATE);
        // Opens the table page with the static user fields as they stand; unlike setClickIntents,
        // this branch does not reload them from user_info.
        if (action.equals(broadCastString)){
            //启动跳转
            Intent intentClassAll = new Intent(mContext, WebAppHolder.class);
            intentClassAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentClassAll.putExtra("url", "http://edu.campus.example/table");
            intentClassAll.putExtra("user_id", NewMainActivity.userId);
            intentClassAll.putExtra("number", NewMainActivity.userNumber);
            intentClassAll.putExtra("icon", NewMainActivity.userIcon);

            // Starting an activity from a receiver context requires the NEW_TASK flag set above.
            mContext.startActivity(intentClassAll);
        } else if (action.equals(preDayString) || action.equals(nextDayString) || action.equals(nowDayString)){
            // 日历动态变化
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.class_table_widget);
            // Fallbacks for the class lookup below if the date step throws before these are
            // assigned: weekday key 1 and week 1.
            int tempWeekDay = 1;
            int currentWeek = 1;
            try {
                // Moves currentDate one day back, one day forward or by zero days. The three
                // checks are separate ifs, but at most one matches, since the action has a single
                // value.
                if (action.equals(preDayString)){
                    currentDate = TimeTools.dateMove(currentDate, -1);
                } if (action.equals(nextDayString)){
                    currentDate = TimeTools.dateMove(currentDate, 1);
                } if (action.equals(nowDayString)){
                    currentDate = TimeTools.dateMove(currentDate, 0);
                }

                String[] strings = currentDate.split("-");

                // Uses the same week count, break weeks and shifts as onUpdate; for example, week
                // 28 shows and matches as week 2.
                int dayCut = TimeTools.getDayCut("2016-02-28", currentDate);
                currentWeek = (int) Math.ceil(dayCut/7.0);
                if ((currentWeek > 20 && currentWeek < 27) || (currentWeek > 46 && currentWeek < 53)) {
                    remoteViews.setTextViewText(R.id.widget_school_week, "假期");
                } else if (currentWeek >= 0 && currentWeek <= 20) {
                    remoteViews.setTextViewText(R.id.widget_school_week,  "第 " + currentWeek + " 周");
                }
                else if (currentWeek >= 27){
                    if (currentWeek >= 53) {
                        currentWeek -= 52;
                        remoteViews.setTextViewText(R.id.widget_school_week, "第 " + currentWeek + " 周");

                    } else {
                        currentWeek -= 26;
                        remoteViews.setTextViewText(R.id.widget_school_week, "第 " + currentWeek + " 周");

                    }
                }

                // 日历模块
                remoteViews.setTextViewText(R.id.widget_month, strings[1] + "月");
                // Month and day are shown exactly as split from currentDate, without the zero
                // padding that onUpdate adds.
                remoteViews.setTextViewText(R.id.widget_day, strings[2]);
                tempWeekDay = TimeTools.getWeekDayByString(currentDate + " 12:00:00");
                // Besides setting the label, the switch turns the Sunday-first number into the
                // Monday = 1 to Sunday = 7 key the table uses: Sunday (1) becomes 7 and Wednesday
                // (4) becomes 3.
                switch (tempWeekDay) {
                    case 1:
                        tempWeekDay = 7;
                        remoteViews.setTextViewText(R.id.widget_week, "日");
                        break;
                    case 2:
                        tempWeekDay = 1;
                        remoteViews.setTextViewText(R.id.widget_week, "一");
                        break;
                    case 3:
                        tempWeekDay = 2;
                        remoteViews.setTextViewText(R.id.widget_week, "二");
                        break;
                    case 4:
                        tempWeekDay = 3;
                        remoteViews.setTextViewText(R.id.widget_week, "三");
                        break;
                    case 5:
                        tempWeekDay = 4;
                        remoteViews.setTextViewText(R.id.widget_week, "四");
                        break;
                    case 6:
                        tempWeekDay = 5;
                        remoteViews.setTextViewText(R.id.widget_week, "五");
                        break;
                    case 7:
                        tempWeekDay = 6;
                        remoteViews.setTextViewText(R.id.widget_week, "六");
                        break;
                    default:
                        break;
                }
            } catch (Exception e){
                // On failure a toast says switching is not possible for now, and drawing goes on
                // with whatever values were reached.
                Toast.makeText(context, "暂时无法切换", Toast.LENGTH_SHORT).show();
            }

            // An empty table shows the not-imported view, as in onUpdate.
            if (classTableString.length() == 0){
                remoteViews.setViewVisibility(R.id.no_class_wrap, View.GONE);
                remoteViews.setViewVisibility(R.id.no_import_wrap, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.has_class_wrap, View.GONE);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(classTableString);
                    // Same parsing as onUpdate; an error flag set to true leaves the class area
                    // unchanged, and any exception only prints its trace.
                    if (!jsonObject.getBoolean("error")) {
                        JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                        // Reads the day's entries with the key the switch above computed.
                        JSONArray jsonArrayResult = jsonObjectResult.getJSONArray(String.valueOf(tempWeekDay));
                        int counter = 0;
                        for (int k = 0; k < jsonArrayResult.length(); k++) {
                            JSONObject jsonObjectClass = jsonArrayResult.getJSONObject(k);
                            String tempWeekStart;
                            if (jsonObjectClass.isNull("week_start")){
                                tempWeekStart = "";
                            } else {
                                tempWeekStart = jsonObjectClass.getString("week_start");
                            }
                            String tempWeekEnd;
                            if (jsonObjectClass.isNull("week_end")){
                                tempWeekEnd = "";
                            } else {
                                tempWeekEnd = jsonObjectClass.getString("week_end");
                            }
                            // The entry is kept only when both bounds are present and the week,
                            // after its shift, lies between them inclusive.
                            if (tempWeekStart.length() > 0 && tempWeekEnd.length() > 0 && Integer.parseInt(tempWeekStart) <= currentWeek && Integer.parseInt(tempWeekEnd) >= currentWeek) {
                                ClassTableItem classTableItem = new ClassTableItem(
                                        jsonObjectClass.isNull("id") ? "1" : jsonObjectClass.getString("id"),
                                        jsonObjectClass.isNull("subject_name") ? "" : jsonObjectClass.getString("subject_name"),
                                        jsonObjectClass.isNull("teacher_name") ? "" : jsonObjectClass.getString("teacher_name"),
                                        0,
                                        jsonObjectClass.isNull("addr") ? "" : jsonObjectClass.getString("addr"),
                                        jsonObjectClass.isNull("week_n") ? "" : jsonObjectClass.getString("week_n"),
                                        tempWeekStart,
                                        tempWeekEnd,
                                        jsonObjectClass.isNull("class_n") ? "" : jsonObjectClass.getString("class_n"),
                                        jsonObjectClass.isNull("others") ? "" : jsonObjectClass.getString("others")
                                );
                                // Only the first six matches get a row, in array order.
                                counter ++;
                                if (counter == 1)
                                    remoteViews.setTextViewText(R.id.class_1_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 2)
                                    remoteViews.setTextViewText(R.id.class_2_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 3)
                                    remoteViews.setTextViewText(R.id.class_3_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 4)
                                    remoteViews.setTextViewText(R.id.class_4_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 5)
                                    remoteViews.setTextViewText(R.id.class_5_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                                if (counter == 6)
                                    remoteViews.setTextViewText(R.id.class_6_text, classTableItem.getClassN() + "  " + classTableItem.getAddr() + "  " + classTableItem.getSubjectName());
                            }
                        }
                        if (counter > 0) {
                            remoteViews.setViewVisibility(R.id.no_class_wrap, View.GONE);
                            remoteViews.setViewVisibility(R.id.no_import_wrap, View.GONE);
                            remoteViews.setViewVisibility(R.id.has_class_wrap, View.VISIBLE);
                            // 清空未使用的行，逐级贯穿
                            switch (counter) {
                                case 1:
                                    remoteViews.setTextViewText(R.id.class_2_text, "");
                                case 2:
                                    remoteViews.setTextViewText(R.id.class_3_text, "");
                                case 3:
                                    remoteViews.setTextViewText(R.id.class_4_text, "");
                                case 4:
                                    remoteViews.setTextViewText(R.id.class_5_text, "");
                                case 5:
                                    remoteViews.setTextViewText(R.id.class_6_text, "");
                                default:
                                    break;
                            }
                        } else {
                            // With no match for this day, all rows are cleared and the no-class
                            // view is shown.
                            remoteViews.setTextViewText(R.id.class_1_text, "");
                            remoteViews.setTextViewText(R.id.class_2_text, "");
                            remoteViews.setTextViewText(R.id.class_3_text, "");
                            remoteViews.setTextViewText(R.id.class_4_text, "");
                            remoteViews.setTextViewText(R.id.class_5_text, "");
                            remoteViews.setTextViewText(R.id.class_6_text, "");
                            remoteViews.setViewVisibility(R.id.no_class_wrap, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.no_import_wrap, View.GONE);
                            remoteViews.setViewVisibility(R.id.has_class_wrap, View.GONE);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The redraw replaces the whole widget, so the clicks are attached to the new views
            // again before the push.
            setClickIntents(context, remoteViews);
            // Tell the AppWidgetManager to perform an update on the widgets of this provider
            appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ClassTableProvider.class);
            // Pushes the result to every instance of this provider, the same way onUpdate does.
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } else if (action.equals(nextDayString)){
            // 日历切换后一天 业务
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.class_table_widget);
            try {
                currentDate = TimeTools.dateMove(currentDate, 1);
                String[] strings = currentDate.split("-");
                int dayCut = TimeTools.getDayCut("2016-02-28", currentDate);
                int currentWeek = (int) Math.ceil(dayCut/7.0);
                if (currentWeek > 20 && currentWeek < 27) {
                    remoteViews.setTextViewText(R.id.widget_school_week, "假期");
                } else if (currentWeek >= 0 && currentWeek <= 20) {
                    remoteViews.setTextViewText(R.id.widget_school_week,  "第 " + currentWeek + " 周");
                }
                else if (currentWeek >= 27){
                    remoteViews.setTextViewText(R.id.widget_school_week,  "第 " + (currentWeek-26) + " 周");
                }

                // 日历模块
                remoteViews.setTextViewText(R.id.widget_month, strings[1] + "月");
                remoteViews.setTextViewText(R.id.widget_day, strings[2]);
                switch (TimeTools.getWeekDayByString(currentDate + " 12:00:00")) {
                    case 1:
                        remoteViews.setTextViewText(R.id.widget_week, "日");
                        break;
                    case 2:
                        remoteViews.setTextViewText(R.id.widget_week, "一");
                        break;
                    case 3:
                        remoteViews.setTextViewText(R.id.widget_week, "二");
                        break;
                    case 4:
                        remoteViews.setTextViewText(R.id.widget_week, "三");
                        break;
                    case 5:
                        remoteViews.setTextViewText(R.id.widget_week, "四");
                        break;
                    case 6:
                        remoteViews.setTextViewText(R.id.widget_week, "五");
                        break;
                    case 7:
                        remoteViews.setTextViewText(R.id.widget_week, "六");
                        break;
                    default:
                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(context, "暂时无法切换", Toast.LENGTH_SHORT).show();
            }

            // Tell the AppWidgetManager to perform an update on the widgets of this provider
            appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, ClassTableProvider.class);
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } else if (action.equals(refreshString)){
            Log.v("ptime_log", "refresh");
            // A refresh tap does not redraw anything; checkClassTable opens the import page
            // instead.
            checkClassTable();
        }
        // Called last, so the fields loaded at the top are set before the base class hands update
        // broadcasts to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Overwrites the shared static user fields of NewMainActivity with the stored values, then
     * either asks the user to log in or opens the table import page. It uses mContext and
     * sharedPreferencesUserInfo, so onReceive must have run on this instance first.
     */
    public void checkClassTable(){
        NewMainActivity.userToken = sharedPreferencesUserInfo.getString("token", "");
        NewMainActivity.userNumber = sharedPreferencesUserInfo.getString("number", "");
        NewMainActivity.userIcon = sharedPreferencesUserInfo.getString("icon", "");
        NewMainActivity.userId = sharedPreferencesUserInfo.getInt("user_id", 0);

        // An empty token, which is also what a missing one gives, counts as logged out; a toast
        // asks the user to log in before syncing.
        if (NewMainActivity.userToken.length() == 0){
            Toast.makeText(mContext, "请先登录应用后再同步", Toast.LENGTH_SHORT).show();
        } else {
            // A toast says the table import page is opening, then the page is started with the
            // freshly loaded user id, number and icon.
            Toast.makeText(mContext, "正在进入课表导入页面", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(mContext, WebAppHolder.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", "http://edu.campus.example/table");
            intent.putExtra("user_id", NewMainActivity.userId);
            intent.putExtra("number", NewMainActivity.userNumber);
            intent.putExtra("icon", NewMainActivity.userIcon);
            mContext.startActivity(intent);
        }
    }
}
