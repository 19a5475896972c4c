/*
 * Shows a weekly timetable as seven vertical columns, one per weekday, each a LinearLayout filled
 * top to bottom with transparent spacers for free periods and coloured cards for classes.
 * showClassTable reloads every item from ClassTableDao, resets the per-column state, and passes
 * each item to setClass. setClass pads the gap since the previous class in that column and draws
 * no second card for a slot that already has one. checkClassTable fetches the table over HTTP,
 * parses it into per-day lists, stores them through the DAO, sets the "import" preference and then
 * redraws. Tapping a card opens ClassDetail for that class; when several classes share the same
 * weekday and period range, it first shows a dialog listing up to three of them. The user id and
 * token live in static MainActivity fields, which are saved and restored with instance state.
 */
package cn.talvevan.ptime.pageUser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.db.ClassTableDao;
import cn.talvevan.ptime.object.ClassTableItem;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 课表
 */

public class ClassTable extends BaseActivity {

    /**
     * Holds the activity itself, so the anonymous HTTP handlers and the inner click listener can
     * build Toasts, Intents and Dialogs without qualifying the outer instance.
     */
    private Context context;
    /**
     * Root scroll view. box wraps it for the loading overlay, and every Snackbar in this class
     * uses it as its anchor.
     */
    private HorizontalScrollView horizontalScrollViewWholePage;

    private ClassTableDao classTableDao;

    /**
     * Loading overlay. It is shown only in checkClassTable and hidden at the end of showClassTable
     * and on each error path of the request callbacks.
     */
    private DynamicBox box;

    /**
     * Preferences file "class_table". Its "import" flag decides in onCreate whether the stored
     * table is drawn or the user is sent to the import screen.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * The seven day columns are bound in setBaseView and are null until then, so showClassTable,
     * setClass and setNoClass must not run before it.
     */
    private LinearLayout Monday;//周一
    private LinearLayout Tuesday;//周二
    private LinearLayout Wednesday;//周三
    private LinearLayout Thursday;
    private LinearLayout Friday;
    private LinearLayout Saturday;
    private LinearLayout Sunday;

    private int pxInDpHeight;

    private String targetName;
    private int userId;

    private int nowWeek = 1;

    /**
     * Card palette. showClassTable passes rand.nextInt(7), so class cards take indexes 0 to 6.
     * setNoClass passes 0 and then makes that background fully transparent.
     */
    private int[] colors = new int[]{
            Color.rgb(240, 150, 9),
            Color.rgb(140, 191, 38),
            Color.rgb(0, 171, 169),
            Color.rgb(153, 108, 51),
            Color.rgb(59, 146, 188),
            Color.rgb(213, 77, 52),
            Color.rgb(204, 204, 204),
            Color.rgb(170, 187, 204)
    };

    /**
     * End period of the last card placed in each day column. A value of 0 means the column is
     * still empty, so a first class starting at period 3 gets a 2-period spacer above it. All
     * seven are reset to 0 at the start of every showClassTable.
     */
    private int monDayLast = 0;
    private int tueDayLast = 0;
    private int wedDayLast = 0;
    private int thuDayLast = 0;
    private int friDayLast = 0;
    private int satDayLast = 0;
    private int sunDayLast = 0;

    /**
     * Keys of the form weekday_start_end for slots that already have a card drawn. The stored
     * value is always 1, so only the presence of a key matters.
     */
    private HashMap<String, Integer> hashMap = new HashMap<String, Integer>();

    /**
     * Every stored item, as loaded by showClassTable. setClass and the click listener scan this
     * list to find other classes with the same weekday and period range.
     */
    private ArrayList<ClassTableItem> classTableItems = new ArrayList<>();

    /**
     * Read in onResume: when true, the table is redrawn from the DAO once and the flag is cleared.
     * Because it is static, every instance shares it, and it can be set without a reference to
     * this activity.
     */
    public static boolean checkRefresh = false;

    /**
     * Runs before onCreate and copies the current static user id. onCreate and
     * onRestoreInstanceState overwrite it from a saved bundle when one exists.
     */
    public ClassTable() {
        context = this;
        this.userId = MainActivity.userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static fields start over when the process is recreated. The id and token are therefore
        // taken back from the bundle written in onSaveInstanceState, and the token is pushed into
        // MainActivity before anything reads it.
        if (savedInstanceState != null) {
            this.userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userToken = savedInstanceState.getString("token", "");
        }

        setContentView(R.layout.activity_class_table);

        horizontalScrollViewWholePage = (HorizontalScrollView) findViewById(R.id.whole_page);
        // The loading message set here belongs to the table request in checkClassTable, the only
        // place that shows the loading layout.
        box = new DynamicBox(context, horizontalScrollViewWholePage);
        box.setLoadingMessage("检查已有课表中...");

        pxInDpHeight = DensityUtil.dip2px(context, 1);

        classTableDao = ClassTableDao.getInstance(context);

        sharedPreferences = getSharedPreferences("class_table", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        boolean isImport = sharedPreferences.getBoolean("import", false);

        // setBaseView must run before showClassTable, because it binds the seven columns that
        // showClassTable clears and fills.
        setBaseView();
        // Without a prior import, nothing is drawn here and the import screen opens. When the user
        // returns, the table is drawn only if onResume finds checkRefresh set.
        if(!isImport){
            Toast.makeText(context, "您在本手机还未导入过课表，请先导入", Toast.LENGTH_SHORT).show();
            Intent intentImport = new Intent(context, ClassTableImport.class);
            startActivity(intentImport);
        }else {
            showClassTable();//显示课表
        }
    }

    /**
     * 检查是否有课表
     */
    public void checkClassTable() {
        // Requests the table for the logged-in user's number. The loading overlay stays up until a
        // callback hides it or showClassTable finishes.
        this.targetName = MainActivity.userNumber;
        box.showLoadingLayout();
        AsyncHttpClient clientGetTable = new AsyncHttpClient();
        String urlGetTable = "https://www.schedule-service.example/api/ed/table";
        RequestParams paramsGetTable = new RequestParams();
        paramsGetTable.put("token", MainActivity.userToken);
        paramsGetTable.put("school_num", targetName);
        String tableType = "ysu";
        int recordType = 1;

        // table_type follows the shape of the number. Eleven characters starting with S or s give
        // "gra". Otherwise, eleven characters with '1' as the third character give "liren".
        // Anything else keeps "ysu". Examples: "S2015000001" gives gra, "15123456789" gives liren,
        // and a 10-character number gives ysu.
        if (targetName.length() == 11 && (targetName.substring(0, 1).equals("S") || targetName.substring(0, 1).equals("s"))) {
            tableType = "gra";//研究生
        }else if(targetName.length() == 11 && (targetName.substring(2, 3).equals("1"))){
            tableType = "liren";
        }
        // record_type is 1 for numbers of 11 or more characters and 0 for shorter ones,
        // independent of the table_type chosen above.
        if(targetName.length() < 11){
            recordType = 0;
        }

        paramsGetTable.put("table_type", tableType);
        paramsGetTable.put("record_type", recordType);

        // The clientdate header carries the current Unix time in whole seconds, and ptimeauth
        // repeats the token that is also sent as the token parameter.
        long secends = System.currentTimeMillis() / 1000;
        clientGetTable.addHeader("clientdate", "" + String.valueOf(secends));

        clientGetTable.addHeader("ptimeauth", MainActivity.userToken);

        clientGetTable.get(urlGetTable, paramsGetTable, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Only 200 and 201 are parsed. Any other status that reaches onSuccess is reported
                // as a server error and the overlay is hidden.
                if (i == 200 || i == 201) {

                    String result = new String(bytes);
                    System.out.println(" get table result : " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A body with "error" set to true carries a user-facing text in "message".
                        // Nothing is stored in that case.
                        if (jsonObject.getBoolean("error")) {
                            box.hideAll();
                            Snackbar.make(horizontalScrollViewWholePage, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                        } else {

                            //解析课表
                            JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                            // The day map may sit one level deeper under result.result. It is
                            // unwrapped only when that inner key exists and is not JSON null.
                            if(!jsonObjectResult.isNull("result")){
                                jsonObjectResult = jsonObjectResult.getJSONObject("result");
                            }
                            int classCounter = 0;
                            HashMap<Integer, ArrayList<ClassTableItem>> tableItems = new HashMap<>();
                            // Days are keyed "1" to "7". A missing or null day still gets an empty
                            // list, so the map handed to the DAO always has all seven days.
                            for (int j = 1; j <= 7; j++) {
                                System.out.println("in week day loop : " + j);
                                //for every day

                                ArrayList<ClassTableItem> classTableItems = new ArrayList<>();
                                // The list created just above shadows the field of the same name.
                                // It only feeds tableItems; the field is refreshed solely by
                                // showClassTable.
                                if(jsonObjectResult.isNull(String.valueOf(j))){
                                    tableItems.put(j, classTableItems);

                                }else {
                                    JSONObject jsonObjectWeekDay = jsonObjectResult.getJSONObject(String.valueOf(j));
                                    // Within a day, classes are keyed "0" to count-1. If count
                                    // exceeds the entries present, getJSONObject throws and
                                    // control lands in the parse-error catch.
                                    int tempCount = jsonObjectWeekDay.getInt("count");
                                    System.out.println(" in week day loop count : " + tempCount);
                                    for (int k = 0; k < tempCount; k++) {
                                        //one day has more than one class
                                        JSONObject jsonObjectSingleClass = jsonObjectWeekDay.getJSONObject(String.valueOf(k));

                                        System.out.println("in single class loop : " + jsonObjectSingleClass.getString("subject_name"));
                                        // Each getString or getInt throws when its key is missing,
                                        // so one incomplete class aborts the whole import before
                                        // anything is stored.
                                        ClassTableItem classTableItemSingle = new ClassTableItem(
                                                jsonObjectSingleClass.getString("id"),
                                                jsonObjectSingleClass.getString("subject_name"),
                                                jsonObjectSingleClass.getString("teacher_name"),
                                                jsonObjectSingleClass.getInt("record_type"),
                                                jsonObjectSingleClass.getString("addr"),
                                                jsonObjectSingleClass.getString("week_n"),
                                                jsonObjectSingleClass.getString("week_start"),
                                                jsonObjectSingleClass.getString("week_end"),
                                                jsonObjectSingleClass.getString("class_n"),
                                                jsonObjectSingleClass.getString("others")
                                        );

                                        classTableItems.add(classTableItemSingle);
                                        // Totals classes across all days; it decides between
                                        // redrawing and showing the "no classes" hint.
                                        classCounter++;
                                    }
                                    tableItems.put(j, classTableItems);
                                }


                            }

                            // The table is stored before the flag is set. The flag is set even
                            // when zero classes came back, so the next onCreate draws the (empty)
                            // table instead of redirecting to import. commit writes synchronously.
                            classTableDao.updateAllClassTable(context, tableItems);
                            editor.putBoolean("import", true);
                            editor.commit();
                            if(classCounter == 0){
                                box.hideAll();
                                Snackbar.make(horizontalScrollViewWholePage, "暂无课程，请尝试右上角导入课程", Snackbar.LENGTH_SHORT).show();
                            }else {
                                showClassTable();//显示课表
                            }
                        }
                    }catch (Exception e){
                        // Any exception raised while parsing, storing or drawing ends here, hides
                        // the overlay and shows a generic parse-error message.
                        box.hideAll();
                        Snackbar.make(horizontalScrollViewWholePage, "数据解析出错", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    box.hideAll();
                    Snackbar.make(horizontalScrollViewWholePage, "服务器出错", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A 401 means the token is no longer accepted. The user is sent to the login flow
                // and this screen is closed; other failures only show a network-error Snackbar.
                if (i == 401) {
                    Toast.makeText(context, "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    ClassTable.this.finish();
                } else {
                    box.hideAll();
                    Snackbar.make(horizontalScrollViewWholePage, "网络请求出错", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 设置基本界面
     */
    public void setBaseView() {
        // The Up button enabled here is handled in onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ll1 to ll7 are taken in Monday-to-Sunday order, matching weekday numbers 1 to 7 in the
        // stored items.
        Monday = (LinearLayout) findViewById(R.id.ll1);
        Tuesday = (LinearLayout) findViewById(R.id.ll2);
        Wednesday = (LinearLayout) findViewById(R.id.ll3);
        Thursday = (LinearLayout) findViewById(R.id.ll4);
        Friday = (LinearLayout) findViewById(R.id.ll5);
        Saturday = (LinearLayout) findViewById(R.id.ll6);
        Sunday = (LinearLayout) findViewById(R.id.ll7);
    }

    /**
     * 设置课表的显示
     */
    public void showClassTable() {

        // Card colours come from this generator, seeded from Time's second field; each drawn item
        // receives rand.nextInt(7) as its palette index.
        Random rand = new Random(new Time().second);

        // All drawing state is reset before reloading. Without clearing views, end-period counters
        // and slot keys, a second call (such as from onResume) would append duplicate cards and
        // compute gaps from stale end periods.
        classTableItems.clear();
        Monday.removeAllViews();
        Tuesday.removeAllViews();
        Wednesday.removeAllViews();
        Thursday.removeAllViews();
        Friday.removeAllViews();
        Saturday.removeAllViews();
        Sunday.removeAllViews();
        monDayLast = 0;
        tueDayLast = 0;
        wedDayLast = 0;
        thuDayLast = 0;
        friDayLast = 0;
        satDayLast = 0;
        sunDayLast = 0;
        hashMap.clear();
        // Replaces the field with the DAO's list. It must be assigned before the loop because
        // setClass scans this same list for items sharing a slot.
        classTableItems = classTableDao.getAllClassTable(context);
        for (int i = 0; i < classTableItems.size(); i++) {
            ClassTableItem classTableItemTemp = classTableItems.get(i);
            int tempWeekN = Integer.valueOf(classTableItemTemp.getWeekN());
            String tempClassId = classTableItemTemp.getClassId();
            String tempSubjectName = classTableItemTemp.getSubjectName();
            String tempClassN = classTableItemTemp.getClassN();
            String tempWeekStart = classTableItemTemp.getWeekStart();
            String tempWeekEnd = classTableItemTemp.getWeekEnd();
            String tempAddr = classTableItemTemp.getAddr();

            // classN is either "start,end" or a single period, and the card spans end - start + 1
            // periods. For example, "3,4" gives 2 and "5" gives 1. The label shows the week range,
            // such as "1-16周".
            String[] tempClassArr = tempClassN.split(",");
            System.out.println(" this class name : " + tempSubjectName + " weekN : " + tempWeekN + " classN : " + tempClassN);
            if (tempClassArr.length != 0) {
                int weekStartInt = Integer.valueOf(tempClassArr[0]);
                int weekEndInt = tempClassArr.length > 1 ? Integer.valueOf(tempClassArr[1]) : weekStartInt;
                // A weekday outside 1 to 7 matches no case, so that item is silently not drawn.
                switch (tempWeekN) {
                    case 1://周一
                        setClass(Monday, classTableItemTemp, tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 2:
                        setClass(Tuesday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 3:
                        setClass(Wednesday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 4:
                        setClass(Thursday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 5:
                        setClass(Friday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 6:
                        setClass(Saturday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                    case 7:
                        setClass(Sunday, classTableItemTemp,tempClassId, tempSubjectName, tempAddr, tempWeekStart+"-"+tempWeekEnd+"周", weekEndInt - weekStartInt + 1, rand.nextInt(7));
                        break;
                }
            }

        }
        // Hides the loading overlay whether or not any card was drawn.
        box.hideAll();
    }

    /**
     * 选课模拟代码
     */
    public void setClassLayout() {

        // Draws only fixed transparent spacers and no cards. Monday gets 2 + 4 + 1 periods (7 × 50
        // dp = 350 dp), Tuesday 2, Wednesday 2 + 4 + 1, and Thursday 2.
        new Random(new Time().second);

        setNoClass(Monday, 2, 0);
        setNoClass(Monday, 4, 0);
        setNoClass(Monday, 1, 0);

        setNoClass(Tuesday, 2, 0);

        setNoClass(Wednesday, 2, 0);
        setNoClass(Wednesday, 4, 0);
        setNoClass(Wednesday, 1, 0);

        setNoClass(Thursday, 2, 0);
    }

    public void setAllNoClass() {

    }

    /**
     * 将单个课程添加到对应日期的列中，前面的空节用空白填充
     */
    void setClass(LinearLayout ll, ClassTableItem classTableItemSingle, String classId, String title, String place, String last, int classes, int color) {

        // Weekday and period range are re-derived from the item rather than from the ll and
        // classes arguments. Any parse error is caught and printed, so a malformed item is skipped
        // after any spacer already added for it.
        System.out.println("in set class");
        ClassTableItem classTableItem = classTableItemSingle;
        try {
            int tempCounter = 0;
            ArrayList<ClassTableItem> classTableItemsTemp = new ArrayList<>();
            String classN = classTableItem.getClassN();
            String[] tempClassArr = classN.split(",");
            int weekN = Integer.parseInt(classTableItem.getWeekN());

            int classArr1 = Integer.parseInt(tempClassArr[0]);
            int classArr2 = tempClassArr.length > 1 ? Integer.parseInt(tempClassArr[1]) : classArr1;

            String tempTag = weekN + "_" + classArr1 + "_" + classArr2;

            // A spacer of classArr1 - last - 1 periods is added when the class starts more than
            // one period after the column's previous end. For example, Monday last = 2 and class
            // "5,6": 5 - 2 = 3 > 1, so a 2-period spacer covers periods 3 and 4 and last becomes
            // 6. Class "3,4" after last = 2 gives 1 and no spacer. The logic expects each day's
            // classes in ascending period order; a class starting at or before the last end adds
            // none.
            switch (weekN) {
                case 1:

                    if (classArr1 - monDayLast > 1) {
                        System.out.println("set no class monlast : " + monDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Monday, classArr1 - monDayLast - 1, 0);
                    }

                    // Updated even if the card is later skipped as a duplicate. A duplicate has
                    // the same end period, so the value is unchanged in that case.
                    monDayLast = classArr2;
                    break;
                case 2:

                    if (classArr1 - tueDayLast > 1) {
                        System.out.println("set no class tuelast : " + tueDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Tuesday, classArr1 - tueDayLast - 1, 0);
                    }

                    tueDayLast = classArr2;
                    break;
                case 3:
                    if (classArr1 - wedDayLast > 1) {
                        System.out.println("set no class wedlast : " + wedDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Wednesday, classArr1 - wedDayLast - 1, 0);
                    }
                    wedDayLast = classArr2;
                    break;
                case 4:
                    if (classArr1 - thuDayLast > 1) {
                        System.out.println("set no class thulast : " + thuDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Thursday, classArr1 - thuDayLast - 1, 0);
                    }
                    thuDayLast = classArr2;
                    break;
                case 5:
                    if (classArr1 - friDayLast > 1) {
                        System.out.println("set no class frilast : " + friDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Friday, classArr1 - friDayLast - 1, 0);
                    }
                    friDayLast = classArr2;
                    break;
                case 6:
                    if (classArr1 - satDayLast > 1) {
                        System.out.println("set no class satlast : " + satDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Saturday, classArr1 - satDayLast - 1, 0);
                    }
                    satDayLast = classArr2;
                    break;
                case 7:
                    if (classArr1 - sunDayLast > 1) {
                        System.out.println("set no class sunlast : " + sunDayLast + " arr1 : " + classArr1 + " arr2 : " + classArr2);
                        setNoClass(Sunday, classArr1 - sunDayLast - 1, 0);
                    }
                    sunDayLast = classArr2;
                    break;
            }

            // Counts every item with the same weekday and period range, this one included. So
            // tempCounter is at least 1 whenever the item comes from classTableItems.
            for (ClassTableItem item : classTableItems) {
                String tempClassN = item.getClassN();
                String[] tempClassArrTemp = tempClassN.split(",");
                int classArr1Temp = Integer.parseInt(tempClassArrTemp[0]);
                int classArr2Temp = tempClassArrTemp.length > 1 ? Integer.parseInt(tempClassArrTemp[1]) : classArr1Temp;
                int tempWeekN = Integer.parseInt(item.getWeekN());
                if (classArr1 == classArr1Temp && classArr2 == classArr2Temp && weekN == tempWeekN) {
                    tempCounter++;
                    classTableItemsTemp.add(item);
                }
            }

            // The first item for a slot draws the card and records its key. Later items for that
            // slot find a count above 1 and the key present, so they are skipped. Overlapping
            // classes therefore share one card tagged with the first item. For example, two items
            // at 1_3_4 give one card.
            if (tempCounter == 1 || !hashMap.containsKey(tempTag)) {
                View view = LayoutInflater.from(this).inflate(R.layout.item_class, null);
                // Card height is at least 48 dp per period, plus the two blanks of `classes` dp
                // each, which makes 50 dp per period and matches setNoClass. For 2 periods: 96 + 2
                // + 2 = 100 dp = 2 × 50.
                view.setMinimumHeight(dip2px(this, classes * 48));
                view.setBackgroundColor(colors[color]);
                // Alpha 150 of 255 lets the page background show through the palette colour.
                view.getBackground().setAlpha(150);

                // The tag carries the item to OnClickClassListener, which uses it to find
                // overlapping classes.
                view.setTag(classTableItemSingle);

                ((TextView) view.findViewById(R.id.title)).setText(title);
                ((TextView) view.findViewById(R.id.place)).setText(place);
                ((TextView) view.findViewById(R.id.last)).setText(last);

                view.setOnClickListener(new OnClickClassListener());

                // These two thin blanks frame the card and are part of the 50 dp-per-period
                // arithmetic above, so changing their height misaligns later rows.
                TextView blank1 = new TextView(this);
                TextView blank2 = new TextView(this);

                blank1.setHeight(dip2px(this, classes));
                blank2.setHeight(dip2px(this, classes));

                ll.addView(blank1);
                ll.addView(view);
                ll.addView(blank2);

                hashMap.put(tempTag, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 无课程
     */
    void setNoClass(LinearLayout ll, int classes, int color) {
        // A spacer occupies 50 dp per period, matching a card's full height. The height is set
        // only when color is 0; any other index leaves it without a minimum height.
        System.out.println("in set no class length : " + classes);
        TextView blank = new TextView(context);
        if (color == 0) {
            int pxHeight = dip2px(this, classes * 50);
            blank.setMinHeight(pxHeight);
        }
        blank.setBackgroundColor(colors[color]);
        // Alpha 0 makes the spacer fully transparent, so it only reserves vertical space in the
        // column.
        blank.getBackground().setAlpha(0);
        ll.addView(blank);
    }

    /**
     * dp 转 px
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 33 dp at density 1.5 gives 49.5 + 0.5 = 50.0, which becomes 50 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The redraw happens once per setting of the flag, because the flag is cleared right
        // after.
        if (checkRefresh) {
            showClassTable();
            checkRefresh = false;
        }

        // Shake-to-feedback is active only while the screen is in the foreground, with a threshold
        // of 1200. onPause unregisters it, so the two calls stay paired.
        PgyFeedbackShakeManager.register(this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_class_table, menu);
        menu.findItem(R.id.import_classtable_btn);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation simply finishes this screen.
                finish();
                break;
            case R.id.import_classtable_btn:
                // Opens the import screen again. The new table appears on return only if
                // checkRefresh has been set by then.
                Intent intentImport = new Intent(this, ClassTableImport.class);
                startActivity(intentImport);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static MainActivity values rather than the userId field, so whatever
        // MainActivity currently holds survives recreation.
        outState.putInt("user_id", MainActivity.userId);
        outState.putString("token", MainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the id is pushed back into MainActivity here; the token is restored earlier, in
            // onCreate.
            this.userId = savedInstanceState.getInt("user_id", 0);
            MainActivity.userId = this.userId;
        }
    }

    /**
     * Reads the outer classTableItems at click time, so it always sees the list from the most
     * recent showClassTable.
     */
    class OnClickClassListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is the ClassTableItem attached in setClass, which for a shared slot is the
            // first matching item.
            ClassTableItem classTableItem = (ClassTableItem) v.getTag();
            int tempCounter = 0;
            ArrayList<ClassTableItem> classTableItemsTemp = new ArrayList<>();
            String classN = classTableItem.getClassN();
            String[] tempClassArr = classN.split(",");
            int weekN = Integer.parseInt(classTableItem.getWeekN());
            // A single-period class (no comma) opens its detail at once without the overlap scan.
            // Its match list stays empty, so neither branch after the scan runs.
            if(tempClassArr.length <= 1){
                Intent intentDetail = new Intent(context, ClassDetail.class);
                intentDetail.putExtra("class_id", classTableItem.getClassId());
                startActivity(intentDetail);
            }else {
                int classArr1 = Integer.parseInt(tempClassArr[0]);
                int classArr2 = Integer.parseInt(tempClassArr[1]);

                // Collects every item with the same weekday and period range, the tapped one
                // included.
                for (ClassTableItem item : classTableItems) {
                    String tempClassN = item.getClassN();
                    String[] tempClassArrTemp = tempClassN.split(",");
                    int classArr1Temp = Integer.parseInt(tempClassArrTemp[0]);
                    int classArr2Temp = tempClassArrTemp.length > 1 ? Integer.parseInt(tempClassArrTemp[1]) : classArr1Temp;
                    int tempWeekN = Integer.parseInt(item.getWeekN());
                    if (classArr1 == classArr1Temp && classArr2 == classArr2Temp && weekN == tempWeekN) {
                        tempCounter++;
                        classTableItemsTemp.add(item);
                    }
                }
            }

            // With more than one match, a dialog lists the classes, and each row opens its own
            // ClassDetail. Only the cases of 2 and 3 matches fill rows.
            if (classTableItemsTemp.size() > 1) {
                final Dialog dialog = new Dialog(context);
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tempView = inflater.inflate(R.layout.dialog_multi_class, null);
                final LinearLayout linearLayoutClass1 = (LinearLayout) tempView.findViewById(R.id.class_1);
                final LinearLayout linearLayoutClass2 = (LinearLayout) tempView.findViewById(R.id.class_2);
                final LinearLayout linearLayoutClass3 = (LinearLayout) tempView.findViewById(R.id.class_3);

                TextView textViewClass1Name = (TextView) tempView.findViewById(R.id.class_1_name);
                TextView textViewClass1Location = (TextView) tempView.findViewById(R.id.class_1_location);
                TextView textViewClass1TeacherName = (TextView) tempView.findViewById(R.id.class_1_teacher_name);
                TextView textViewClass1Week = (TextView) tempView.findViewById(R.id.class_1_week);

                TextView textViewClass2Name = (TextView) tempView.findViewById(R.id.class_2_name);
                TextView textViewClass2Location = (TextView) tempView.findViewById(R.id.class_2_location);
                TextView textViewClass2TeacherName = (TextView) tempView.findViewById(R.id.class_2_teacher_name);
                TextView textViewClass2Week = (TextView) tempView.findViewById(R.id.class_2_week);

                TextView textViewClass3Name = (TextView) tempView.findViewById(R.id.class_3_name);
                TextView textViewClass3Location = (TextView) tempView.findViewById(R.id.class_3_location);
                TextView textViewClass3TeacherName = (TextView) tempView.findViewById(R.id.class_3_teacher_name);
                TextView textViewClass3Week = (TextView) tempView.findViewById(R.id.class_3_week);

                // Rows are filled in list order. Row 1 is the first match, which is also the item
                // that owns the card.
                switch (classTableItemsTemp.size()) {
                    case 2:
                        linearLayoutClass1.setVisibility(View.VISIBLE);
                        linearLayoutClass2.setVisibility(View.VISIBLE);
                        linearLayoutClass3.setVisibility(View.GONE);

                        textViewClass1Name.setText(classTableItemsTemp.get(0).getSubjectName());
                        textViewClass1Location.setText(classTableItemsTemp.get(0).getAddr());
                        textViewClass1TeacherName.setText(classTableItemsTemp.get(0).getTeacherName());
                        textViewClass1Week.setText(classTableItemsTemp.get(0).getWeekStart() + "-" + classTableItemsTemp.get(0).getWeekEnd() + "周" + "   周" + classTableItemsTemp.get(0).getWeekN() + "   " + classTableItemsTemp.get(0).getClassN() + "节");

                        textViewClass2Name.setText(classTableItemsTemp.get(1).getSubjectName());
                        textViewClass2Location.setText(classTableItemsTemp.get(1).getAddr());
                        textViewClass2TeacherName.setText(classTableItemsTemp.get(1).getTeacherName());
                        textViewClass2Week.setText(classTableItemsTemp.get(1).getWeekStart() + "-" + classTableItemsTemp.get(1).getWeekEnd() + "周" + "   周" + classTableItemsTemp.get(1).getWeekN() + "   " + classTableItemsTemp.get(1).getClassN() + "节");

                        // The ids are copied into final locals so the anonymous row listeners can
                        // capture them.
                        final String class1Id = classTableItemsTemp.get(0).getClassId();
                        final String class2Id = classTableItemsTemp.get(1).getClassId();

                        linearLayoutClass1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentDetail = new Intent(context, ClassDetail.class);
                                intentDetail.putExtra("class_id", class1Id);
                                startActivity(intentDetail);
                            }
                        });

                        linearLayoutClass2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentDetail = new Intent(context, ClassDetail.class);
                                intentDetail.putExtra("class_id", class2Id);
                                startActivity(intentDetail);
                            }
                        });

                        break;
                    case 3:
                        linearLayoutClass1.setVisibility(View.VISIBLE);
                        linearLayoutClass2.setVisibility(View.VISIBLE);
                        linearLayoutClass3.setVisibility(View.VISIBLE);

                        textViewClass1Name.setText(classTableItemsTemp.get(0).getSubjectName());
                        textViewClass1Location.setText(classTableItemsTemp.get(0).getAddr());
                        textViewClass1TeacherName.setText(classTableItemsTemp.get(0).getTeacherName());
                        textViewClass1Week.setText(classTableItemsTemp.get(0).getWeekStart() + "-" + classTableItemsTemp.get(0).getWeekEnd() + "周" + "   周" + classTableItemsTemp.get(0).getWeekN() + "   " + classTableItemsTemp.get(0).getClassN() + "节");
                        textViewClass2Name.setText(classTableItemsTemp.get(1).getSubjectName());
                        textViewClass2Location.setText(classTableItemsTemp.get(1).getAddr());
                        textViewClass2TeacherName.setText(classTableItemsTemp.get(1).getTeacherName());
                        textViewClass2Week.setText(classTableItemsTemp.get(1).getWeekStart() + "-" + classTableItemsTemp.get(1).getWeekEnd() + "周" + "   周" + classTableItemsTemp.get(1).getWeekN() + "   " + classTableItemsTemp.get(1).getClassN() + "节");
                        textViewClass3Name.setText(classTableItemsTemp.get(2).getSubjectName());
                        textViewClass3Location.setText(classTableItemsTemp.get(2).getAddr());
                        textViewClass3TeacherName.setText(classTableItemsTemp.get(2).getTeacherName());
                        textViewClass3Week.setText(classTableItemsTemp.get(2).getWeekStart() + "-" + classTableItemsTemp.get(2).getWeekEnd() + "周" + "   周" + classTableItemsTemp.get(2).getWeekN() + "   " + classTableItemsTemp.get(2).getClassN() + "节");
                        final String class1IdIn3 = classTableItemsTemp.get(0).getClassId();
                        final String class2IdIn3 = classTableItemsTemp.get(1).getClassId();
                        final String class3IdIn3 = classTableItemsTemp.get(2).getClassId();
                        linearLayoutClass1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentDetail = new Intent(context, ClassDetail.class);
                                intentDetail.putExtra("class_id", class1IdIn3);
                                startActivity(intentDetail);
                            }
                        });

                        linearLayoutClass2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentDetail = new Intent(context, ClassDetail.class);
                                intentDetail.putExtra("class_id", class2IdIn3);
                                startActivity(intentDetail);
                            }
                        });

                        linearLayoutClass3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intentDetail = new Intent(context, ClassDetail.class);
                                intentDetail.putExtra("class_id", class3IdIn3);
                                startActivity(intentDetail);
                            }
                        });

                        break;
                }
                Window dialogWindow = dialog.getWindow();
                // requestWindowFeature must come before setContentView; Android throws once
                // content has been set.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(tempView);
                // The layout attributes are read and written back unchanged; only the centre
                // gravity set in between takes effect.
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                dialogWindow.setAttributes(lp);
                dialog.show();
            } else if (tempClassArr.length > 1) {
                // 该节次只有这一门课
                Intent intentDetail = new Intent(context, ClassDetail.class);
                // Exactly one class holds this multi-period slot, so its detail opens directly.
                intentDetail.putExtra("class_id", classTableItem.getClassId());
                startActivity(intentDetail);
            }
        }
    }
}
