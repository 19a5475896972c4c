/*
 * Shows the user's home page: a profile header, today's first calendar event, and a vertical list
 * of subscribed widget cards whose items come from each widget's own data URL. The card list is
 * first built from JSON cached in the "index_rss" preferences, then onResume calls getWidgetList,
 * which refreshes and caches that list and hands off to queryRssQuene and queryRss to fetch each
 * card's items one request at a time in list order. userIndexAppRsses, the adapter and the
 * preference editor are shared by these steps and changed by every network callback. A timer
 * started in onResume and cancelled in onPause, onStop and onDestroy posts to a Handler, so
 * doTimer can randomly rotate the item a card shows.
 */
package cn.talvevan.ptime.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.Widget.BindScrollView;
import cn.talvevan.ptime.adapter.UserIndexAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.db.CalendarDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.object.AppRssData;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.object.UserIndexAppRss;
import cn.talvevan.ptime.pageApp.AppList;
import cn.talvevan.ptime.pageApp.SettingsActivity;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.pageUser.MySchedule;
import cn.talvevan.ptime.pageUser.UserSingle;
import cn.talvevan.ptime.tools.CommonTools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment reads login data such as userId, userToken, userIcon and userName from static
 * fields on MainActivity, so those must be set before the view is created or resumed.
 */
public class User1Fragment extends Fragment {
    /**
     * Holds the widget list JSON last read from preferences, so getWidgetList can skip rebuilding
     * the adapter when the server returns the same text.
     */
    String indexRssJsonString = "";
    private DisplayImageOptions options;
    private DisplayImageOptions optionsCircle;
    /**
     * One shared image loader instance draws the circular user picture.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One listener instance is reused for every display call, so the fade-in bookkeeping in
     * AnimateFirstDisplayListener is shared.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private TextView textViewCalTime;//日历时间
    private TextView textViewCalContent;//日历内容
    private TextView textViewUserName;//用户名称
    private FrameLayout frameLayoutUserInfoWrap;//用户点击事件
    private CalendarDao calendarDao;
    private SystemCal systemCal;//系统日历
    private ArrayList<EventItem> weekEvents;//系统事件
    private BindScrollView bindScrollView;//滚动主页面
    private TextView textViewUserInfoContent;//用户描述
    private FrameLayout frameLayoutUserCalWrap;//用户日历
    private FrameLayout frameLayoutNoneCalWrap;//空日历

    private ImageView imageViewUserLogo;//用户logo
    private ImageView imageViewUserBg;//用户logo背景
    private ImageView imageViewUserDetail;//用户详情

    /**
     * Static flag checked and cleared in onResume; while it is true, the next resume reloads the
     * user picture.
     */
    public static boolean isRefreshIcon = false;

    private RecyclerView rvUserIndex;//首页模块列表
    private LinearLayoutManager linearLayoutManager;//线性布局

    /**
     * The "index_rss" preferences store is_show_arrow, widget_ids, rss_list, and one "data_" plus
     * app id entry per widget holding that widget's last item JSON.
     */
    private SharedPreferences sharedPreferencesIndexRss;//本地首页模块列表数据
    private SharedPreferences.Editor editorIndexRss;

    /**
     * Loaded from preferences in onCreateView with 0 as the default; it is static, so other
     * classes read the latest value.
     */
    public static int isShowArrow = 0;//是否显示滚动箭头

    /**
     * Cards currently bound to the adapter, in display order; setAdapter removes hidden widgets
     * from this list in place, so its indexes always match adapter positions.
     */
    private ArrayList<UserIndexAppRss> userIndexAppRsses;//当前显示首页模块列表

    /**
     * Underscore-separated app ids of hidden widgets, as stored under "widget_ids".
     */
    private String widgetIdString = "";

    /**
     * Used as a set: the key is an app id to hide, and the value 1 carries no meaning.
     */
    private HashMap<Integer,Integer> hashMapWidget = new HashMap<>();

    /**
     * Replaced with a new client for each request of the item-fetch chain; responses are matched
     * to their run through rssQueryGeneration, not through this reference.
     */
    private AsyncHttpClient clientGetRssQuery;
    private UserIndexAdapter userIndexAdapter;

    private MenuItem menuItemNetWork;//网络链接状态图标


    /**
     * Created fresh on each foreground resume and cancelled and nulled on pause, stop and destroy,
     * so at most one timer from this fragment normally runs.
     */
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Timer ticks run on a background thread, so they post here; the handler belongs to the thread
     * that built the fragment, and doTimer can then touch the adapter on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    doTimer();//定时任务
                    break;
            }
            // Message code 1 is the only one handled; any other code just falls through to the
            // base handler.
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user1, container, false);
        // Both are obtained as shared instances; systemCal supplies today's events in onResume.
        calendarDao = CalendarDao.getInstance(getActivity());
        systemCal = SystemCal.getInstance(getActivity());

        //用户信息
        frameLayoutUserInfoWrap = (FrameLayout) rootView.findViewById(R.id.user_info_wrap);
        textViewUserName = (TextView) rootView.findViewById(R.id.user_info_name);
        imageViewUserBg = (ImageView) rootView.findViewById(R.id.user_info_bg);

        textViewUserInfoContent = (TextView) rootView.findViewById(R.id.user_info_tag);
        // The description is read once here, so a change made while this view exists only shows
        // after the view is rebuilt.
        textViewUserInfoContent.setText(MainActivity.userDescription);
        frameLayoutUserCalWrap = (FrameLayout) rootView.findViewById(R.id.user_cal_wrap);
        frameLayoutNoneCalWrap = (FrameLayout) rootView.findViewById(R.id.none_cal_wrap);

        textViewCalTime = (TextView) rootView.findViewById(R.id.user_cal_time);
        textViewCalContent = (TextView) rootView.findViewById(R.id.user_cal_content);

        // Tapping the calendar block opens MySchedule.
        frameLayoutUserCalWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MySchedule.class);
                startActivity(intent);
            }
        });

        // Preferences must be opened before the widget ids and cached list are read, and before
        // any network callback writes through editorIndexRss.
        sharedPreferencesIndexRss = getActivity().getSharedPreferences("index_rss", Context.MODE_PRIVATE);
        editorIndexRss = sharedPreferencesIndexRss.edit();
        isShowArrow = sharedPreferencesIndexRss.getInt("is_show_arrow", 0);
        widgetIdString = sharedPreferencesIndexRss.getString("widget_ids", "");
        // Splitting "12_7_" gives tokens "12", "7" and nothing after the trailing separator, so
        // ids 12 and 7 are hidden; empty tokens are skipped, and any other token must be a decimal
        // integer or Integer.parseInt throws.
        String[] strings = widgetIdString.split("_");
        for(String tempId : strings){
            if(tempId.length()>0){
                hashMapWidget.put(Integer.parseInt(tempId),1);
            }
        }

        // An empty string means no list has been cached yet, so the first screen starts with no
        // cards.
        indexRssJsonString = sharedPreferencesIndexRss.getString("rss_list", "");

        rvUserIndex = (RecyclerView) rootView.findViewById(R.id.user_index_rv);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        userIndexAppRsses = new ArrayList<>();
        rvUserIndex.setLayoutManager(linearLayoutManager);
        // The cached list is parsed after hashMapWidget is filled, because setAdapter relies on it
        // to drop hidden widgets.
        userIndexAppRsses = analyIndexRssString(indexRssJsonString);
        setAdapter();

        // Loading and broken placeholders, disk cache only, and RGB_565 to halve bitmap memory.
        options = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.loading360)//
                .showImageForEmptyUri(R.drawable.broken360)//
                .showImageOnFail(R.drawable.broken360)//
                .cacheInMemory(false)//
                .cacheOnDisk(true)//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .considerExifParams(false)//
                .build();

        // Same settings as options but with smaller placeholders and a displayer that crops the
        // image to a circle.
        optionsCircle = new DisplayImageOptions.Builder()//
                .showImageOnLoading(R.drawable.loading120)//
                .showImageForEmptyUri(R.drawable.broken120)//
                .showImageOnFail(R.drawable.broken120)//
                .cacheInMemory(false)//
                .cacheOnDisk(true)//
                .bitmapConfig(Bitmap.Config.RGB_565)//
                .considerExifParams(false)//
                .displayer(new CircleBitmapDisplayer(R.color.white, 0))//
                .build();

        // A "/" is inserted only when the icon path lacks a leading slash, so host and path always
        // join with exactly one separator; String.valueOf turns a null icon into the text "null"
        // rather than throwing.
        imageLoader.displayImage("http://source.calendarapp.example" + (String.valueOf(MainActivity.userIcon).startsWith("/") ? "" : "/") + MainActivity.userIcon + "-360", imageViewUserBg, optionsCircle, animateFirstListener);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        textViewUserName.setText(MainActivity.userName);
        // Tapping the profile header opens UserSingle.
        frameLayoutUserInfoWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(getActivity(), UserSingle.class);
                startActivity(settingIntent);
            }
        });

        // Starts empty; onResume replaces it with today's events.
        weekEvents = new ArrayList<>();
        return rootView;
    }

    /**
     * Drops hidden widgets, sizes the RecyclerView to fit every remaining card, then binds a new
     * adapter and click listener. It is called at startup and again whenever getWidgetList
     * receives a changed list.
     */
    public void setAdapter(){
        int targetHeight = 0;
        // Removing at i and then decrementing i makes the loop re-check the same index: with ids
        // A, B, C and B hidden, B is removed at i = 1, i drops to 0, the loop raises it back to 1
        // and now checks C.
        for(int i=0;i<userIndexAppRsses.size();i++) {
            UserIndexAppRss userIndexAppRss = userIndexAppRsses.get(i);
            if(hashMapWidget.containsKey(userIndexAppRss.getAppId())) {
                userIndexAppRsses.remove(i--);
                continue;
            }
            // Template 1 cards count 94 dp and every other template 160 dp, each converted to
            // pixels; templates 1 and 2 together make a height of dip2px(94) plus dip2px(160).
            if(userIndexAppRss.getAppTemplate()==1){
                targetHeight += DensityUtil.dip2px(getActivity(),94);
            }else{
                targetHeight += DensityUtil.dip2px(getActivity(),160);
            }
        }
        userIndexAdapter = new UserIndexAdapter(getActivity(),userIndexAppRsses);
        rvUserIndex.setAdapter(userIndexAdapter);
        ViewGroup.LayoutParams lp = rvUserIndex.getLayoutParams();
        // The list gets a fixed height equal to the sum of its cards, so it does not scroll by
        // itself and the outer BindScrollView scrolls the whole page.
        lp.height = targetHeight;
        rvUserIndex.setLayoutParams(lp);
        userIndexAdapter.setOnItemClickListener(new UserIndexAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // UserIndexAdapter.clickPos is a static set by the adapter to name the part of the
                // card that was tapped; the branches below act on that name, and the item count
                // decides which set of branches is used.
                if(userIndexAppRsses.get(position).getAppRssDatas().size()>0) {
                    int currentPosTemp = userIndexAppRsses.get(position).getCurrentShowPos();
                    AppRssData data = userIndexAppRsses.get(position).getAppRssDatas().get(currentPosTemp);
                    // Up arrow moves to the previous item and wraps: with 3 items, position 0 goes
                    // to 2.
                    if(UserIndexAdapter.clickPos.equals("arrow_top") || UserIndexAdapter.clickPos.equals("arrow_text_top")) {
                        if (currentPosTemp <= 0) {
                            currentPosTemp = userIndexAppRsses.get(position).getAppRssDatas().size() - 1;
                        } else {
                            currentPosTemp = currentPosTemp - 1;
                        }
                        userIndexAppRsses.get(position).setCurrentShowPos(currentPosTemp);
                        userIndexAdapter.notifyItemChanged(position);
                    }else if(UserIndexAdapter.clickPos.equals("arrow_bottom") || UserIndexAdapter.clickPos.equals("arrow_text_bottom")) {
                        if (currentPosTemp >= userIndexAppRsses.get(position).getAppRssDatas().size() - 1) {
                            currentPosTemp = 0;
                        } else {
                            currentPosTemp = currentPosTemp + 1;
                        }
                        userIndexAppRsses.get(position).setCurrentShowPos(currentPosTemp);
                        userIndexAdapter.notifyItemChanged(position);
                    }else{
                        // Logo or name opens the widget's app URL; WebAppHolder is started from
                        // the catch branch, so it runs when the URL is not a JSON object holding a
                        // "page" string.
                        if(UserIndexAdapter.clickPos.equals("app_logo")||UserIndexAdapter.clickPos.equals("app_name")) {
                            String tempUrl = userIndexAppRsses.get(position).getAppUrl();
                            try {
                                JSONObject jsonObject = new JSONObject(tempUrl);
                                String tempPageUrl = jsonObject.getString("page");
                            }catch(Exception e){
                                Intent intent = new Intent(getActivity(), WebAppHolder.class);
                                intent.putExtra("url", tempUrl);
                                intent.putExtra("user_id", MainActivity.userId);
                                intent.putExtra("number", MainActivity.userNumber);
                                intent.putExtra("icon", MainActivity.userIcon);
                                startActivity(intent);
                            }
                        }else if(UserIndexAdapter.clickPos.equals("app_content") || UserIndexAdapter.clickPos.equals("whole") || UserIndexAdapter.clickPos.equals("text_content")){
                            String tempUrl = userIndexAppRsses.get(position).getAppUrl();
                            String tempContentUrl = userIndexAppRsses.get(position).getAppRssDatas().get(userIndexAppRsses.get(position).getCurrentShowPos()).getUrl();
                            try{
                                JSONObject jsonObject = new JSONObject(tempUrl);
                                String tempPageUrl = jsonObject.getString("page");
                            }catch(Exception e){
                                if(tempContentUrl.length()>0){
                                    Intent intent = new Intent(getActivity(), WebAppHolder.class);
                                    intent.putExtra("url", tempContentUrl);
                                    intent.putExtra("user_id", MainActivity.userId);
                                    intent.putExtra("number", MainActivity.userNumber);
                                    intent.putExtra("icon", MainActivity.userIcon);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent(getActivity(), WebAppHolder.class);
                                    intent.putExtra("url", tempUrl);
                                    intent.putExtra("user_id", MainActivity.userId);
                                    intent.putExtra("number", MainActivity.userNumber);
                                    intent.putExtra("icon", MainActivity.userIcon);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }else{
                    // With no items loaded yet, any body, logo or name tap opens the widget's app
                    // URL through the same JSON "page" check.
                    if(UserIndexAdapter.clickPos.equals("app_content") || UserIndexAdapter.clickPos.equals("app_logo") || UserIndexAdapter.clickPos.equals("app_name") || UserIndexAdapter.clickPos.equals("whole") || UserIndexAdapter.clickPos.equals("text_content")) {
                        String tempUrl = userIndexAppRsses.get(position).getAppUrl();
                        try{
                            JSONObject jsonObject = new JSONObject(tempUrl);
                            String tempPageUrl = jsonObject.getString("page");
                        }catch(Exception e){
                            Intent intent = new Intent(getActivity(), WebAppHolder.class);
                            intent.putExtra("url", tempUrl);
                            intent.putExtra("user_id", MainActivity.userId);
                            intent.putExtra("number", MainActivity.userNumber);
                            intent.putExtra("icon", MainActivity.userIcon);
                            startActivity(intent);
                        }
                    }
                    if(UserIndexAdapter.clickPos.equals("arrow_top")) {}
                    if(UserIndexAdapter.clickPos.equals("arrow_bottom")) {}
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    /**
     * Runs every 2 seconds while the timer lives; nextInt(4) equals 1 about one tick in four, and
     * then a random card advances by one item.
     */
    public void doTimer(){
        if(userIndexAdapter!=null && userIndexAppRsses.size()>0){
            int randomRange = 4;
            Random random = new Random();
            int ranNum = random.nextInt(randomRange);
            if(ranNum==1) {
                Random randomNum = new Random();
                int numberIndex = randomNum.nextInt(userIndexAppRsses.size());
                UserIndexAppRss userIndexAppRss = userIndexAppRsses.get(numberIndex);
                int tempRssItemCount = userIndexAppRss.getAppRssDatas().size();
                // Cards with no items are left alone; the others wrap: with 3 items, position 2
                // gives target 3, which equals the count and resets to 0.
                if(tempRssItemCount>0){
                    int targetPos = userIndexAppRss.getCurrentShowPos() + 1;
                    if(tempRssItemCount==targetPos){
                        targetPos = 0;
                    }
                    userIndexAppRsses.get(numberIndex).setCurrentShowPos(targetPos);
                    userIndexAdapter.notifyItemChanged(numberIndex);
                }
            }
        }
    }

    /**
     * Fetches the user's widget list, caches and rebuilds it only when it changed, then starts the
     * per-widget item fetch. The item fetch also starts after a failed request, except on 401.
     */
    public void getWidgetList(){
        AsyncHttpClient clientGetRss = new AsyncHttpClient();
        clientGetRss.setUserAgent("PTime.AndroidApi");
        String urlGetRss = "http://api.calendarapp.example/api/user/" + MainActivity.userId + "/widget";
        RequestParams paramsGetRss = new RequestParams();
        long Secends = System.currentTimeMillis()/1000;
        // Both requests send the current Unix time in seconds as "clientdate" together with the
        // user token.
        clientGetRss.addHeader("clientdate", ""+ String.valueOf(Secends));
        clientGetRss.addHeader("ptimeauth", MainActivity.userToken);
        clientGetRss.get(urlGetRss,paramsGetRss,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 and 201 bodies are parsed; any other success status skips straight to
                // queryRssQuene.
                if(statusCode==200 || statusCode ==201){

                    String RssResults = new String(responseBody);
                    System.out.println("performance bash : userfragment after progress setadapter get widget list done");
                    try{
                        JSONObject object = new JSONObject(RssResults);
                        boolean loginPreError = object.getBoolean("error");
                        // The string check leaves the adapter, and so each card's current
                        // position, untouched when the server returns exactly the cached text.
                        if(!loginPreError && !RssResults.equals(indexRssJsonString)){
                            editorIndexRss.putString("rss_list",RssResults);
                            editorIndexRss.commit();
                            userIndexAppRsses = analyIndexRssString(RssResults);
                            setAdapter();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                // Runs after every success callback, changed list or not, so card items are
                // refreshed each time.
                queryRssQuene();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The fragment may already be detached when the response arrives; without an
                // activity, neither the login screen nor the queue is started.
                if(getActivity() == null) return;
                // A 401 sends the user to login instead of fetching card items.
                if(statusCode==401){
                    Constant.intoLogin(getActivity());
                }else{
                    queryRssQuene();
                }
            }
        });
    }

    /**
     * Parses a widget list response of the form {"error":false,"result":[...]} into cards,
     * starting each card at position 0 with items taken from its cached "data_" plus app id entry,
     * so cards show earlier content before the network answers.
     */
    public ArrayList<UserIndexAppRss> analyIndexRssString(String rss_list){
        System.out.println("performance bash : userfragment after progress setadapter get widget list done in start analyindexrssstring");
        ArrayList<UserIndexAppRss> userIndexAppRssesTemp = new ArrayList<>();
        // An empty string returns an empty list without parsing.
        if(rss_list.length()!=0&&rss_list!=""){
            try{
                JSONObject jsonObject = new JSONObject(rss_list);
                boolean errorCheck = jsonObject.getBoolean("error");
                // A response whose error flag is true yields an empty list.
                if(!errorCheck){
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                        int appId = jsonObjectTemp.getInt("app_id");
                        String appSingleDataString = sharedPreferencesIndexRss.getString("data_"+appId, "");
                        ArrayList<AppRssData> appRssDatasTemp = analyAppRssData(appSingleDataString);
                        UserIndexAppRss userIndexAppRss = new UserIndexAppRss(
                                jsonObjectTemp.getInt("id"),
                                jsonObjectTemp.getInt("app_id"),
                                jsonObjectTemp.getInt("template"),
                                jsonObjectTemp.getString("name"),
                                jsonObjectTemp.getString("icon"),
                                jsonObjectTemp.getString("color"),
                                jsonObjectTemp.getString("url"),
                                jsonObjectTemp.getString("data_url"),
                                appRssDatasTemp,
                                0);
                        userIndexAppRssesTemp.add(userIndexAppRss);
                        System.out.println("performance bash : userfragment after progress setadapter get widget list done in end analyindexrssstring");
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return userIndexAppRssesTemp;
    }

    /**
     * Index of the card whose items are being fetched; the chain moves it forward one step per
     * completed request.
     */
    private int rssQueryCounter = 0;//rss请求处理
    /**
     * Raised by each queryRssQuene call; callbacks compare it with the value they captured, so
     * only the newest chain keeps running and older responses are ignored.
     */
    private int rssQueryGeneration = 0;

    /**
     * 队列处理rss数据
     */
    public void queryRssQuene(){
        System.out.println("performance bash : userfragment in start query rss quene");
        if(userIndexAppRsses.size()>0){
            rssQueryCounter = 0;
            final int queryGeneration = ++rssQueryGeneration;
            final UserIndexAppRss userIndexAppRss = userIndexAppRsses.get(0);
            final int tempAppId = userIndexAppRss.getAppId();
            String url = userIndexAppRss.getAppDataUrl();
            clientGetRssQuery = new AsyncHttpClient();
            clientGetRssQuery.setUserAgent("PTime.AndroidApi");
            // The user id and token go in the query string, and the token is also sent in the
            // "ptimeauth" header.
            String urlGetRss = url+"?user_id="+ MainActivity.userId+"&"+"token="+MainActivity.userToken;
            RequestParams paramsGetRss = new RequestParams();
            long timeStamp = System.currentTimeMillis()/1000;
            clientGetRssQuery.addHeader("clientdate", ""+ String.valueOf(timeStamp));
            clientGetRssQuery.addHeader("ptimeauth", MainActivity.userToken);
            clientGetRssQuery.get(urlGetRss,paramsGetRss,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(queryGeneration != rssQueryGeneration) return;
                    System.out.println("performance bash : userfragment in query rss quene success");
                    if(statusCode==200 || statusCode ==201){
                        String result = new String(responseBody);
                        // The raw body is cached before parsing, so even a response whose error
                        // flag is true replaces the stored entry and is what analyIndexRssString
                        // sees next time.
                        editorIndexRss.putString("data_" + tempAppId,result);
                        editorIndexRss.commit();
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            boolean errorCheck = jsonObject.getBoolean("error");
                            if(!errorCheck){
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                ArrayList<AppRssData> appRssDataTemp = new ArrayList<>();
                                for(int l=0;l<jsonArray.length();l++){
                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(l);
                                    AppRssData appRssData = new AppRssData(
                                            l,
                                            jsonObjectTemp.getString("title"),
                                            jsonObjectTemp.getString("pic"),
                                            jsonObjectTemp.getString("url")
                                    );
                                    appRssDataTemp.add(appRssData);
                                }
                                // The first card's item list is replaced and only that row is
                                // redrawn; currentShowPos is not reset here.
                                userIndexAppRsses.get(0).setAppRssDatas(appRssDataTemp);
                                userIndexAdapter.notifyItemChanged(0);
                                System.out.println("performance bash : userfragment in query rss quene success after notify item");

                            }
                        }catch(Exception e){

                        }
                    }
                    // The counter moves from 0 to 1 whether or not the response parsed, so one bad
                    // widget does not stop the rest.
                    rssQueryCounter++;
                    queryRss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(queryGeneration != rssQueryGeneration) return;
                    rssQueryCounter++;
                    queryRss();
                }
            });
        }
    }
    /**
     * 循环处理rss数据
     */
    public void queryRss(){
        System.out.println("performance bash : userfragment in start query rss single");
        if(rssQueryCounter<userIndexAppRsses.size()){
            final UserIndexAppRss userIndexAppRss = userIndexAppRsses.get(rssQueryCounter);
            // Reuses the current generation rather than raising it, so every step of a run shares
            // the number taken by queryRssQuene.
            final int queryGeneration = rssQueryGeneration;
            final int tempAppId = userIndexAppRss.getAppId();
            String url = userIndexAppRss.getAppDataUrl();
            clientGetRssQuery = new AsyncHttpClient();
            clientGetRssQuery.setUserAgent("PTime.AndroidApi");
            String urlGetRss = url+"?user_id="+ MainActivity.userId+"&"+"token="+MainActivity.userToken;
            RequestParams paramsGetRss = new RequestParams();
            long timeStamp = System.currentTimeMillis()/1000;
            clientGetRssQuery.addHeader("clientdate", ""+ String.valueOf(timeStamp));
            clientGetRssQuery.addHeader("ptimeauth", MainActivity.userToken);
            clientGetRssQuery.get(urlGetRss,paramsGetRss,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(queryGeneration != rssQueryGeneration) return;
                    System.out.println("performance bash : userfragment in query rss single success");
                    if(statusCode==200 || statusCode ==201){
                        String result = new String(responseBody);
                        System.out.println("in off set data : " + tempAppId + "  data is : " + result);

                        editorIndexRss.putString("data_" + tempAppId,result);
                        editorIndexRss.commit();
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            boolean errorCheck = jsonObject.getBoolean("error");
                            if(!errorCheck){
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                ArrayList<AppRssData> appRssDataTemp = new ArrayList<>();
                                for(int l=0;l<jsonArray.length();l++){
                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(l);
                                    AppRssData appRssData = new AppRssData(
                                            l,
                                            jsonObjectTemp.getString("title"),
                                            jsonObjectTemp.getString("pic"),
                                            jsonObjectTemp.getString("url")
                                    );
                                    appRssDataTemp.add(appRssData);
                                }
                                // The counter is read again at callback time; only one request is
                                // in flight per generation, so it still equals the index that was
                                // requested.
                                userIndexAppRsses.get(rssQueryCounter).setAppRssDatas(appRssDataTemp);
                                userIndexAdapter.notifyItemChanged(rssQueryCounter);

                                System.out.println("performance bash : userfragment in query rss single after notify item");
                            }
                        }catch(Exception e){

                        }
                    }
                    rssQueryCounter++;
                    queryRss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(queryGeneration != rssQueryGeneration) return;
                    // Failures advance the same way as successes, so the chain always reaches the
                    // end of the list unless a newer generation replaces it.
                    rssQueryCounter++;
                    queryRss();
                }
            });
        }
    }

    /**
     * Parses one widget's cached item JSON of the form
     * {"error":false,"result":[{title,pic,url},...]}; each item's index field is its position in
     * the array.
     */
    public ArrayList<AppRssData> analyAppRssData(String rssData){
        System.out.println("performance bash : userfragment after progress setadapter get widget list done in start analyapprssdata");
        ArrayList<AppRssData> appRssDatasTemp = new ArrayList<>();
        // Empty input returns an empty list, which makes the card take the no-items branch of the
        // click handler.
        if(rssData.length()!=0){
            try{
                JSONObject jsonObject = new JSONObject(rssData);
                boolean errorCheck = jsonObject.getBoolean("error");
                if(!errorCheck) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(k);
                        AppRssData appRssData = new AppRssData(
                                k,
                                jsonObjectTemp.getString("title"),
                                jsonObjectTemp.getString("pic"),
                                jsonObjectTemp.getString("url")
                        );
                        appRssDatasTemp.add(appRssData);
                    }
                }
            }catch(Exception e){e.printStackTrace();}
            System.out.println("performance bash : userfragment after progress setadapter get widget list done in end analyapprssdata");
        }
        return appRssDatasTemp;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The picture is reloaded at most once per time the static flag is set.
        if(isRefreshIcon){
            imageLoader.displayImage("http://source.calendarapp.example" + (String.valueOf(MainActivity.userIcon).startsWith("/") ? "" : "/") + MainActivity.userIcon + "-360", imageViewUserBg, optionsCircle, animateFirstListener);
            isRefreshIcon=false;
        }
        // The widget list is fetched on the first resume of this instance and afterwards only when
        // AppList reports a change; if both hold, two fetches start and whichever reaches
        // queryRssQuene last takes over the item chain.
        if(isFirst){
            isFirst = false;
            getWidgetList();
        }
        if(AppList.isOperateSuccessBack>0){
            AppList.isOperateSuccessBack = 0;
            getWidgetList();
        }
        Date dateNow = new Date(System.currentTimeMillis());
        // Today's events; when there is at least one, the first is shown with its start time
        // shortened by setTimeShort.
        weekEvents = systemCal.getDayEvents(getActivity(),dateNow,true,false);
        switch(weekEvents.size()){
            case 0:
                frameLayoutNoneCalWrap.setVisibility(View.VISIBLE);
                break;
            default:
                frameLayoutNoneCalWrap.setVisibility(View.GONE);
                EventItem eventItem = weekEvents.get(0);
                textViewCalTime.setText(setTimeShort(eventItem.getEventDtStart()));
                textViewCalContent.setText(eventItem.getEventSummary());
                break;
        }
        // The timer only starts while the app is in the foreground; otherwise any leftover timer
        // is cancelled.
        if(Constant.isRunningForeground(getActivity())){
            timer = new Timer(true);
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick comes after 2000 ms and then one every 2000 ms; the true argument
            // makes it a daemon thread.
            timer.schedule(timerTask, 2000, 2000);
        }else{
            if(timer!=null){
                timer.cancel();
                timer = null;
                timerTask = null;
            }
        }
    }
    /**
     * Set to false on the first resume, so the initial widget fetch happens once per fragment
     * instance.
     */
    private boolean isFirst = true;

    @Override
    public void onStop() {
        super.onStop();
        // The timer is cancelled here and in onPause and onDestroy; each callback first checks for
        // null, so repeated calls do nothing.
        if(timer!=null){
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(timer!=null){
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer!=null){
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" string as month, day and time with 月 and 日 markers,
     * dropping year and seconds. Text that fails to parse yields the current time in the same
     * short form.
     */
    public String setTimeShort(String wholeTime){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("MM月dd日 HH:mm");
        String targetTime ="";
        try{
            Date date = simpleDateFormat.parse(wholeTime);
            targetTime = simpleDateFormatShort.format(date);
        }catch(Exception e){
            e.printStackTrace();
            Date date = new Date(System.currentTimeMillis());
            targetTime = simpleDateFormatShort.format(date);
        }
        return targetTime;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user, menu);
        menuItemNetWork = menu.findItem(R.id.action_user_network);
        // The network icon is visible only while MainActivity.netWorkSignal is false, that is,
        // while there is no connection.
        menuItemNetWork.setVisible(!MainActivity.netWorkSignal);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.action_settings:
                Intent itemIntent = new Intent(getActivity(),SettingsActivity.class);
                startActivity(itemIntent);
                break;
            case R.id.action_user_network:
                //跳转至设置网络界面
                CommonTools.intoSetNetwork(getActivity());
                break;
        }

        // Handled items still fall through to the base call, so its return value is used either
        // way.
        return super.onOptionsItemSelected(item);
    }

    //改变网络链接标志位状态
    public void changeNetworkIconState(){
        if(menuItemNetWork!=null){
            menuItemNetWork.setVisible(!MainActivity.netWorkSignal);
        }
    }

    /**
     * Fades an image in over 500 ms only the first time each URI finishes loading; later loads of
     * the same URI appear at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the record is shared by every listener instance in the
         * process, is safe to reach from loader threads, and grows by one entry per distinct URI.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing was loaded, so no animation runs and the URI is not
            // recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
