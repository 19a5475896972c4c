/*
 * Runs a team search screen. An empty query fetches recommended teams and, in parallel, the team
 * list for an empty search; a typed query hides the recommendations and replaces the list with the
 * server's matches. setHttp drives every team request, and its success handler turns each JSON
 * team into a TeamSearchItem, then either rebuilds mDatas or appends to it. It also resizes the
 * wrapping layouts so every row fits. Paging rests on shared flags: isInHttpAddMore marks a
 * load-more request, which asks for currentPage + 1 and appends. Tapping a result applies to join
 * that team, and tapping a recommendation posts an agree request; every request carries the same
 * time and token headers.
 */
package cn.talvevan.ptime.pageTeam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.TeamRecommendAdapter;
import cn.talvevan.ptime.adapter.TeamSearchAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.TeamSearchItem;

import com.example.loadinglib.DynamicBox;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding all list, paging and view state for the search screen. Its anonymous listeners
 * and HTTP handlers read and write these fields directly instead of passing values around.
 */
public class TeamSearch extends BaseActivity {
    /**
     * Kept as a field so the anonymous listeners and response handlers can use the activity as a
     * Context. The initializer runs at construction, so it is set before onCreate.
     */
    private Context context = this;

    /**
     * Copied from the static NewMainActivity.userId when the activity is constructed; onCreate
     * replaces it with the saved value when the activity is recreated.
     */
    private int userId = NewMainActivity.userId;

    private RecyclerView mRecyclerView,recyclerViewRecommend;
    /**
     * Backs the search list; blindRecyclerData binds the adapter to this same list, so rows
     * appended here during load-more show after notifyItemRangeInserted without a new adapter.
     */
    private ArrayList<TeamSearchItem> mDatas;
    private ArrayList<TeamSearchItem> mDatasRecommend;

    private TeamSearchAdapter mAdapter;
    private TeamRecommendAdapter mAdapterRecommend;

    /**
     * Consumed by checkHttpDoneSet: the first call only clears it, and every later call rebinds
     * the list through setAdapter.
     */
    private boolean firstIn = true;
    /**
     * Last submitted query. The retry click on the loading box and both load-more paths reuse it,
     * so extra pages continue the same search.
     */
    private String searchContent = "";

    private int[] TempApplyTag = new int[10];
    /**
     * Ids of teams applied to during this activity's life, each followed by an underscore, for
     * example "12_30_"; checkAlreadyApply splits this string to block a repeat application.
     */
    private String TempApplyStr = "";

    private MaterialEditText materialEditText;
    private ImageView imageViewSearchIcon;

    private LinearLayout linearLayoutWhole,linearLayoutLoadMore,linearLayoutAddMore,linearLayoutRecommend,linearLayoutSearchWrap;
    private ProgressBar progressBarLoadMore;
    private TextView textViewLoadMore,textViewHotTeam;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Number of the last page held in mDatas. Load-more asks for currentPage + 1, and this only
     * advances when that page returns rows; a replacing search resets it to 1.
     */
    private int currentPage = 1;
    /**
     * True while a load-more request is in flight. It makes setHttp send a page number, show the
     * footer instead of the loading box, and append instead of clearing. Success and non-401
     * failures reset it.
     */
    private boolean isInHttpAddMore = false;
    private DynamicBox box;

    /**
     * Pixel size of 1 dp as returned by DensityUtil.dip2px; the first-load height formulas
     * multiply a dp total by it.
     */
    private int dpToPxHeight = 0;
    private boolean isHasRecommend = false;
    /**
     * Set at the start of every setHttp call and cleared by its handlers; only the footer click
     * checks it before starting another page.
     */
    private boolean isInHttp = false;

    /**
     * The three LayoutParams are captured once in setBaseView. Later code changes their height and
     * sets them back on the same views to resize the sections.
     */
    private ViewGroup.LayoutParams layoutParamsRecommend;
    private ViewGroup.LayoutParams layoutParamsSearch;
    private ViewGroup.LayoutParams layoutParamsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the user id and token before setBaseView runs, because setBaseView ends by
        // sending the first request, which uses both.
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }

        // Both lists must exist before setBaseView, since setAdapter binds mDatas straight away.
        mDatas = new ArrayList<>();
        mDatasRecommend = new ArrayList<>();

        setContentView(R.layout.activity_team_search);

        linearLayoutWhole = (LinearLayout)findViewById(R.id.page_whole);

        // Converts one dp to pixels once, so later heights can be written as a dp count times this
        // value.
        dpToPxHeight = DensityUtil.dip2px(context,1);

        // Overlays loading and error views on the whole page. Its click listener retries with the
        // last submitted query, so a failed search can be repeated by tapping the error view.
        box = new DynamicBox(context,linearLayoutWhole);
        box.setLoadingMessage("团队获取中...");
        box.setOtherExceptionTitle("获取团队失败");
        box.setOtherExceptionMessage("点击重试");
        box.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHttp(searchContent);
            }
        });

        // This view is only hidden, after a load-more page arrives.
        linearLayoutAddMore = (LinearLayout)findViewById(R.id.team_search_add_more);

        TempApplyTag[0] = 0;

        // Wires the views and listeners, then starts the first load.
        setBaseView();
    }

    /**
     * Finds every view, installs the footer, search icon, keyboard and scroll listeners, and binds
     * an empty adapter. setHttp("") is the last step because setHttp and its handlers touch
     * textViewHotTeam, linearLayoutRecommend and the captured layout params, which would still be
     * null if the request were sent earlier.
     */
    public void setBaseView(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        //加载更多
        linearLayoutLoadMore = (LinearLayout)findViewById(R.id.load_more_wrap);
        progressBarLoadMore = (ProgressBar)findViewById(R.id.progressbar_load_more);
        textViewLoadMore = (TextView)findViewById(R.id.tv_load_more);
        // Stays hidden until a search returns at least 20 rows.
        linearLayoutLoadMore.setVisibility(View.GONE);
        linearLayoutLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads another page only when no request is running and the list holds at least
                // 20 rows. The code treats 20 as a full page, so fewer rows mean the last page has
                // been reached.
                if(isInHttp == false){
                    if(!(mDatas.size() < 20) ){
                        progressBarLoadMore.setVisibility(View.VISIBLE);
                        textViewLoadMore.setText("加载更多中...");
                        //做http去呗
                        isInHttpAddMore = true;
                        setHttp(searchContent);
                    }
                }
            }
        });

        materialEditText = (MaterialEditText)findViewById(R.id.search_content);

        imageViewSearchIcon = (ImageView)findViewById(R.id.team_search_click_icon);
        imageViewSearchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores new searches while a page is being appended, so a fresh query cannot
                // clear mDatas while those rows are still on their way.
                if(isInHttpAddMore == false){
                    // Stores the query so that retry and load-more repeat this same search.
                    searchContent = materialEditText.getText().toString();
                    setHttp(searchContent);
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.team_search_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Binds an adapter over the still-empty mDatas, so the RecyclerView has one before any
        // data arrives.
        setAdapter();

        // Loads the next page when the user scrolls down to the final row. blindRecyclerData later
        // installs a listener that only logs; setOnScrollListener replaces the previous one, so
        // from then on only the footer click loads more.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            // Direction of the most recent scroll, kept per listener instance and set in
            // onScrolled.
            boolean isSlidingToLast = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                System.out.println("in state changed , state : " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManagerRv = (LinearLayoutManager) recyclerView.getLayoutManager();

                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Position of the last fully visible row. With 20 rows it reaches 19 only when
                    // row 19 is wholly on screen.
                    int lastItemIndex = linearLayoutManagerRv.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = linearLayoutManagerRv.getItemCount();

                    System.out.println("ptime last item index : " + lastItemIndex);
                    System.out.println("ptime total item count : " + totalItemCount);
                    System.out.println("ptime isInHttpAddMore : " + isInHttpAddMore);
                    System.out.println("ptime mdatas size : " + mDatas.size());

                    // Needs both the bottom row showing and a downward last scroll, so an idle
                    // state after scrolling up near the end does not fetch a page.
                    if (lastItemIndex == (totalItemCount - 1) && isSlidingToLast) {
                        if(! isInHttpAddMore){
                            // Same full-page rule as the footer: 20 or more rows are needed before
                            // another page is asked for.
                            if((mDatas.size()) >= 20){
                                isInHttpAddMore = true;
                                setHttp(searchContent);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                System.out.println("in state scroll , x : " + dx + " y : " + dy);
                super.onScrolled(recyclerView, dx, dy);

                // 只有向下滚动时才允许到底部加载更多
                if(dy > 0){
                    isSlidingToLast = true;
                }else{
                    isSlidingToLast = false;
                }
            }
        });

        // Gets its own layout manager now; its adapter is only created once recommendations
        // arrive.
        recyclerViewRecommend = (RecyclerView)findViewById(R.id.team_recommend_list);
        LinearLayoutManager linearLayoutManagerRe = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recyclerViewRecommend.setLayoutManager(linearLayoutManagerRe);

        materialEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard's search key comes with no key event; it does as the search icon does.
                    imageViewSearchIcon.performClick();
                }
                // Returning false leaves the editor's default action handling in place after the
                // click has been triggered.
                return false;
            }
        });

        linearLayoutRecommend = (LinearLayout)findViewById(R.id.team_recommend_wrap);
        // Captured once so the recommendation handler can set a height that fits its rows.
        layoutParamsRecommend = linearLayoutRecommend.getLayoutParams();

        linearLayoutSearchWrap = (LinearLayout)findViewById(R.id.team_search_wrap);
        layoutParamsSearch = linearLayoutSearchWrap.getLayoutParams();

        layoutParamsList = mRecyclerView.getLayoutParams();

        textViewHotTeam = (TextView)findViewById(R.id.hot_team_title_wrap);

        // First load uses an empty query, which also fetches the recommendations.
        setHttp("");
    }

    /**
     * Builds a fresh adapter over mDatas whose click and long-click handlers do nothing. Besides
     * the first setup, checkHttpDoneSet calls this after failures, replacing any join-handling
     * adapter from blindRecyclerData, so taps do nothing until the next successful search.
     */
    public void setAdapter(){
        mAdapter = new TeamSearchAdapter(context, mDatas);

        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new TeamSearchAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view,int position){}

            @Override
            public void onItemLongClick(View view , int position){}
        });
    }

    /**
     * Sends a team search for searchContent and handles the reply. Whether it replaces or appends
     * depends on isInHttpAddMore, which callers set beforehand. It may also start
     * getRecommendTeamList, which runs at the same time and shares the loading box.
     */
    public void setHttp(String searchContent){
        isInHttp = true;
        // An empty query shows the hot-team title and fetches recommendations; any text hides both
        // the title and the recommendation section.
        if(searchContent == null || searchContent.length() == 0){
            //加载推荐部分
            getRecommendTeamList();
            textViewHotTeam.setVisibility(View.VISIBLE);
        }else{
            textViewHotTeam.setVisibility(View.GONE);
            linearLayoutRecommend.setVisibility(View.GONE);
        }

        // A replacing search covers the page with the loading view, while a load-more request only
        // shows the footer.
        if(isInHttpAddMore == false){
            box.showLoadingLayout();
        }else{
            linearLayoutLoadMore.setVisibility(View.VISIBLE);
        }

        AsyncHttpClient clientSearchTeam = new AsyncHttpClient();
        String urlSearchTeam = "http://api.schedule-app.example/api/team";

        RequestParams paramsSearchTeam = new RequestParams();
        // The user id and query go as query-string parameters of the GET request.
        paramsSearchTeam.put("user_id",userId);
        paramsSearchTeam.put("search",searchContent);
        // Only for an empty query is a content parameter also sent, carrying that same empty text.
        if(searchContent.length() <= 0){
            paramsSearchTeam.put("content",searchContent);
        }

        // Only load-more requests carry a page number, one past the last page held; other requests
        // send none and leave paging to the server.
        if(isInHttpAddMore){
            paramsSearchTeam.put("page",currentPage + 1);
        }

        // The clientdate header is the client time in whole seconds, for example 12345678 ms
        // becomes 12345.
        long secends = (System.currentTimeMillis()) / 1000;
        clientSearchTeam.addHeader("clientdate",""+String.valueOf(secends));
        // Every request carries the user's token from NewMainActivity in this header.
        clientSearchTeam.addHeader("ptimeauth", NewMainActivity.userToken);

        clientSearchTeam.get(urlSearchTeam,paramsSearchTeam,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i , Header[] headers , byte[] bytes){
                // Hidden for any response that reaches onSuccess, before the status is checked, so
                // the error paths below show only a toast.
                box.hideAll();
                // Only 200 and 201 are parsed; any other success status just shows a toast and
                // rebinds through checkHttpDoneSet.
                if(i == 200 || i == 201){
                    String searchResultsString = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(searchResultsString);

                        boolean jsonError = jsonObject.getBoolean("error");
                        if (!jsonError){

                            // A replacing search empties the list and resets paging before
                            // parsing, so the new rows start at index 0.
                            if(isInHttpAddMore == false){
                                mDatas.clear();
                                currentPage = 1;
                            }

                            JSONArray teamResults = jsonObject.getJSONArray("result");

                            // Count before the append, used as the insert start. With 20 rows held
                            // and 20 returned, rows 20 to 39 are announced.
                            int teamResultsOldCount = mDatas.size();

                            int teamResultsCount = teamResults.length();

                            // Each field falls back to a default when JSONObject.isNull reports it
                            // missing or JSON null: 0 for numbers, an empty string for text, and
                            // -1 for state. Anything else malformed throws into the catch below.
                            for(int j = 0 ; j < teamResultsCount ; j++){
                                JSONObject singleTeam = teamResults.getJSONObject(j);

                                int singleTeamId;
                                if (singleTeam.isNull("id")){
                                    singleTeamId = 0;
                                }else{
                                    singleTeamId = singleTeam.getInt("id");
                                }

                                String singleTeamName;
                                if (singleTeam.isNull("name")){
                                    singleTeamName = "";
                                }else{
                                    singleTeamName = singleTeam.getString("name");
                                }

                                String singleTeamDesc;
                                if (singleTeam.isNull("description")){
                                    singleTeamDesc = "";
                                }else{
                                    singleTeamDesc = singleTeam.getString("description");
                                }

                                String singleTeamLeader;
                                if (singleTeam.isNull("leader_name")){
                                    singleTeamLeader = "";
                                }else{
                                    singleTeamLeader = singleTeam.getString("leader_name");
                                }

                                String singleCreateTime;
                                if (singleTeam.isNull("created_at")){
                                    singleCreateTime = "";
                                }else{
                                    singleCreateTime = singleTeam.getString("created_at");
                                }

                                int singleTeamCount;
                                if (singleTeam.isNull("user_count")){
                                    singleTeamCount = 0;
                                }else{
                                    singleTeamCount = singleTeam.getInt("user_count");
                                }

                                int singleTeamStatus;
                                if (singleTeam.isNull("state")){
                                    singleTeamStatus = -1;
                                }else{
                                    singleTeamStatus = singleTeam.getInt("state");
                                }

                                String singleTeamIcon;
                                if (singleTeam.isNull("icon")){
                                    singleTeamIcon = "";
                                }else{
                                    singleTeamIcon = singleTeam.getString("icon");
                                }

                                // Arguments run id, name, description, icon, leader, creation
                                // time, member count, state; icon comes before leader.
                                TeamSearchItem teamSearchItem = new TeamSearchItem(singleTeamId,singleTeamName,singleTeamDesc,singleTeamIcon,singleTeamLeader,singleCreateTime,singleTeamCount,singleTeamStatus);
                                mDatas.add(teamSearchItem);
                            }

                            if(isInHttpAddMore == false){
                                // Runs before blindRecyclerData. On a later call it binds a plain
                                // adapter, which the next line replaces at once.
                                checkHttpDoneSet();

                                // Binds a new adapter with join handling over mDatas. This also
                                // swaps the scroll listener.
                                blindRecyclerData(mDatas);

                                // Height in pixels for all rows plus a margin: 3 rows with
                                // dpToPxHeight 3 give (3*102 + 24)*3 = 990. With no rows the wrap
                                // and list are still 24 dp tall.
                                int tempHeight = (mDatas.size() * 102 + 24) * dpToPxHeight;
                                layoutParamsSearch.height = tempHeight;
                                linearLayoutSearchWrap.setLayoutParams(layoutParamsSearch);

                                layoutParamsList.height = tempHeight;
                                mRecyclerView.setLayoutParams(layoutParamsList);

                                // A full page of 20 or more rows shows the idle footer so the user
                                // can fetch more.
                                if(mDatas.size() >= 20){
                                    linearLayoutLoadMore.setVisibility(View.VISIBLE);
                                    progressBarLoadMore.setVisibility(View.GONE);
                                    textViewLoadMore.setText("+ 点击加载更多");
                                }

                            }else{
                                // Append branch: puts the footer back to its idle look whether or
                                // not rows came back.
                                linearLayoutLoadMore.setVisibility(View.VISIBLE);

                                progressBarLoadMore.setVisibility(View.GONE);
                                textViewLoadMore.setText("+ 点击加载更多");

                                isInHttpAddMore = false;
                                linearLayoutAddMore.setVisibility(View.GONE);

                                // An empty page means no more results; currentPage is not
                                // advanced, so a later try asks for the same page again.
                                if(teamResultsCount > 0){
                                    // Announces only the appended range, so the rows already shown
                                    // are not rebound.
                                    mAdapter.notifyItemRangeInserted(teamResultsOldCount,teamResultsCount);
                                    currentPage++;

                                    ViewGroup.LayoutParams layoutParams = linearLayoutSearchWrap.getLayoutParams();
                                    // Append heights go through dip2px on the whole dp total, with
                                    // 18 dp extra for the wrap and 2 dp for the list. For 40 rows
                                    // that is 4098 dp and 4082 dp.
                                    layoutParams.height = DensityUtil.dip2px(context,(mDatas.size() * 102 + 18));
                                    linearLayoutSearchWrap.setLayoutParams(layoutParams);

                                    ViewGroup.LayoutParams layoutParamsRv = mRecyclerView.getLayoutParams();
                                    layoutParamsRv.height = DensityUtil.dip2px(context,(mDatas.size() * 102 + 2));
                                    mRecyclerView.setLayoutParams(layoutParamsRv);
                                }else{
                                    Toast.makeText(context,"无更多结果",Toast.LENGTH_SHORT).show();
                                }
                            }

                        }else{
                            // The server reported an error; its message is shown, and
                            // checkHttpDoneSet may rebind a plain adapter.
                            Toast.makeText(context,jsonObject.getString("message").toString(),Toast.LENGTH_SHORT).show();
                            checkHttpDoneSet();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context,"返回结果出错",Toast.LENGTH_SHORT).show();
                        checkHttpDoneSet();
                    }
                }else{
                    Toast.makeText(context,"服务器响应出错",Toast.LENGTH_SHORT).show();
                    checkHttpDoneSet();
                }
                // Cleared after every status and parse outcome, so both a new search and load-more
                // are allowed again.
                isInHttpAddMore = false;
                isInHttp = false;
            }

            @Override
            public void onFailure(int i , Header[] headers , byte[] bytes , Throwable throwable){
                // 401 is treated as the session being used on another device: the user is sent to
                // the login screen through Constant.intoLogin.
                if(i == 401){
                    Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                }else {
                    box.hideAll();
                    Toast.makeText(context, "网络请求出错,请检查网络", Toast.LENGTH_SHORT).show();
                    checkHttpDoneSet();
                    isInHttpAddMore = false;
                    isInHttp = false;
                }
            }
        });
    }

    /**
     * Fetches recommended teams, fills mDatasRecommend, binds a new TeamRecommendAdapter and sizes
     * the section to its rows. A tap on a recommendation posts an agree request for that team; a
     * team with no members asks for confirmation first. Success removes the row, or hides the
     * section when it was the last one.
     */
    public void getRecommendTeamList(){
        AsyncHttpClient clientSearchTeam = new AsyncHttpClient();
        String urlSearchTeam = "http://api.schedule-app.example/api/team/recommend";

        RequestParams paramsSearchTeam = new RequestParams();
        paramsSearchTeam.put("user_id",userId);

        long secends = (System.currentTimeMillis()) / 1000;
        clientSearchTeam.addHeader("clientdate",""+String.valueOf(secends));
        clientSearchTeam.addHeader("ptimeauth", NewMainActivity.userToken);

        clientSearchTeam.get(urlSearchTeam,paramsSearchTeam,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i , Header[] headers , byte[] bytes){
                // The loading box is shared with the team search running at the same time, so
                // whichever response arrives first hides it.
                box.hideAll();
                if(i == 200 || i == 201){
                    String searchResultsString = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(searchResultsString);

                        boolean jsonError = jsonObject.getBoolean("error");
                        if (!jsonError){

                            // Cleared before refilling, so repeated empty searches do not stack
                            // duplicate recommendations.
                            mDatasRecommend.clear();

                            JSONArray teamResults = jsonObject.getJSONArray("result");

                            int teamResultsCount = teamResults.length();

                            for(int j = 0 ; j < teamResultsCount ; j++){
                                JSONObject singleTeam = teamResults.getJSONObject(j);

                                int singleTeamId;
                                if (singleTeam.isNull("id")){
                                    singleTeamId = 0;
                                }else{
                                    singleTeamId = singleTeam.getInt("id");
                                }

                                String singleTeamName;
                                // Recommendations name the team with team_name, not the name key
                                // the search results use.
                                if (singleTeam.isNull("team_name")){
                                    singleTeamName = "";
                                }else{
                                    singleTeamName = singleTeam.getString("team_name");
                                }

                                String singleTeamDesc;
                                if (singleTeam.isNull("description")){
                                    singleTeamDesc = "";
                                }else{
                                    singleTeamDesc = singleTeam.getString("description");
                                }

                                String singleTeamLeader;
                                if (singleTeam.isNull("leader_name")){
                                    singleTeamLeader = "";
                                }else{
                                    singleTeamLeader = singleTeam.getString("leader_name");
                                }

                                String singleCreateTime;
                                if (singleTeam.isNull("created_at")){
                                    singleCreateTime = "";
                                }else{
                                    singleCreateTime = singleTeam.getString("created_at");
                                }

                                int singleTeamCount;
                                if (singleTeam.isNull("user_count")){
                                    singleTeamCount = 0;
                                }else{
                                    singleTeamCount = singleTeam.getInt("user_count");
                                }

                                int singleTeamStatus;
                                // The team_id value, or 0 when missing, is passed in the
                                // constructor slot that search results fill with state.
                                if (singleTeam.isNull("team_id")){
                                    singleTeamStatus = 0;
                                }else{
                                    singleTeamStatus = singleTeam.getInt("team_id");
                                }

                                String singleTeamIcon;
                                if (singleTeam.isNull("icon")){
                                    singleTeamIcon = "";
                                }else{
                                    singleTeamIcon = singleTeam.getString("icon");
                                }

                                TeamSearchItem teamSearchItem = new TeamSearchItem(singleTeamId,singleTeamName,singleTeamDesc,singleTeamIcon,singleTeamLeader,singleCreateTime,singleTeamCount,singleTeamStatus);
                                mDatasRecommend.add(teamSearchItem);
                            }

                            // An adapter is built only for a non-empty list; otherwise the whole
                            // section is hidden.
                            if(mDatasRecommend.size() > 0){
                                //做recommend的recycler adpter

                                mAdapterRecommend = new TeamRecommendAdapter(context,mDatasRecommend);
                                recyclerViewRecommend.setAdapter(mAdapterRecommend);

                                // Same sizing rule as the search list: 2 recommendations at
                                // dpToPxHeight 2 give (204 + 24)*2 = 456 px.
                                int tempLength = (mDatasRecommend.size() * 102 + 24) * dpToPxHeight;

                                layoutParamsRecommend.height = tempLength;
                                linearLayoutRecommend.setLayoutParams(layoutParamsRecommend);

                                mAdapterRecommend.setOnItemClickListener(new TeamRecommendAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, final int position) {
                                        // The tapped item is captured as an object, so its current
                                        // index can be found later, after other rows may have been
                                        // removed.
                                        final TeamSearchItem teamSearchItemTemp = mDatasRecommend.get(position);

                                        // A team with no members goes through a confirmation
                                        // dialog before joining; any other team is joined at once
                                        // in the else branch.
                                        if(teamSearchItemTemp.getMemberCount() == 0){
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TeamSearch.this);
                                            // The two-argument builder that takes a theme exists
                                            // from API 11 on, so the styled dialog is only built
                                            // there.
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                                                builder = new AlertDialog.Builder(TeamSearch.this, R.style.BaseDialogStyle);
                                            }
                                            builder.setMessage("点击加入后将会成为该团队创始人，确定创建吗?");
                                            builder.setTitle("操作提醒");
                                            builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AsyncHttpClient clientGetMember = new AsyncHttpClient();
                                                    // The agree URL is built from the team's id, and the
                                                    // user id is sent as a POST parameter.
                                                    String urlGetMember = "http://api.schedule-app.example/api/team/recommend/" + teamSearchItemTemp.getTeamId() + "/agree";
                                                    RequestParams paramsGetMember = new RequestParams();
                                                    paramsGetMember.put("user_id", userId);

                                                    long secends = (System.currentTimeMillis()) / 1000;
                                                    clientGetMember.addHeader("clientdate", "" + String.valueOf(secends));
                                                    clientGetMember.addHeader("ptimeauth", NewMainActivity.userToken);
                                                    clientGetMember.post(urlGetMember, paramsGetMember, new AsyncHttpResponseHandler() {
                                                        @Override
                                                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                            if(i == 200 || i == 201){
                                                                String result = new String(bytes);
                                                                try {
                                                                    JSONObject jsonObjectResult = new JSONObject(result);
                                                                    boolean errorCheck = jsonObjectResult.getBoolean("error");
                                                                    if(errorCheck){
                                                                        Toast.makeText(context,jsonObjectResult.getString("message"),Toast.LENGTH_SHORT).show();
                                                                    }else{
                                                                        // With one row or fewer left, the section is hidden
                                                                        // instead of removing the row. Otherwise the row is
                                                                        // found by indexOf and removed with an animation,
                                                                        // and a missing item changes nothing.
                                                                        if(mDatasRecommend.size() <= 1){
                                                                            linearLayoutRecommend.setVisibility(View.GONE);
                                                                        }else{
                                                                            int removeIndex = mDatasRecommend.indexOf(teamSearchItemTemp);
                                                                            if(removeIndex >= 0){
                                                                                mDatasRecommend.remove(removeIndex);
                                                                                mAdapterRecommend.notifyItemRemoved(removeIndex);
                                                                            }
                                                                        }
                                                                        Toast.makeText(context,"加入成功",Toast.LENGTH_SHORT).show();
                                                                    }
                                                                }catch (Exception e){
                                                                    Toast.makeText(context,"数据解析出错，请重试",Toast.LENGTH_SHORT).show();
                                                                }
                                                            }else{
                                                                Toast.makeText(context,"服务器异常，请重试",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                                            if(i == 401){
                                                                Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                                                                Constant.intoLogin(context);
                                                                // Opens the login screen and also closes this
                                                                // activity.
                                                                TeamSearch.this.finish();
                                                            }else{
                                                                Toast.makeText(context,"服务器异常，请重试",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.create().show();
                                        }else{
                                            // Non-empty team: the agree request goes out straight
                                            // away, with the same handling as the dialog path but
                                            // no success toast.
                                            AsyncHttpClient clientGetMember = new AsyncHttpClient();
                                            String urlGetMember = "http://api.schedule-app.example/api/team/recommend/" + teamSearchItemTemp.getTeamId() + "/agree";
                                            RequestParams paramsGetMember = new RequestParams();
                                            paramsGetMember.put("user_id", userId);

                                            long secends = (System.currentTimeMillis()) / 1000;
                                            clientGetMember.addHeader("clientdate", "" + String.valueOf(secends));
                                            clientGetMember.addHeader("ptimeauth", NewMainActivity.userToken);
                                            clientGetMember.post(urlGetMember, paramsGetMember, new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                    if(i == 200 || i == 201){
                                                        String result = new String(bytes);
                                                        try {
                                                            JSONObject jsonObjectResult = new JSONObject(result);
                                                            boolean errorCheck = jsonObjectResult.getBoolean("error");
                                                            if(errorCheck){
                                                                Toast.makeText(context,jsonObjectResult.getString("message"),Toast.LENGTH_SHORT).show();
                                                            }else{
                                                                if(mDatasRecommend.size() <= 1){
                                                                    linearLayoutRecommend.setVisibility(View.GONE);
                                                                }else{
                                                                    int removeIndex = mDatasRecommend.indexOf(teamSearchItemTemp);
                                                                    if(removeIndex >= 0){
                                                                        mDatasRecommend.remove(removeIndex);
                                                                        mAdapterRecommend.notifyItemRemoved(removeIndex);
                                                                    }
                                                                }
                                                            }
                                                        }catch (Exception e){
                                                            Toast.makeText(context,"数据解析出错，请重试",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }else{
                                                        Toast.makeText(context,"服务器异常，请重试",Toast.LENGTH_SHORT).show();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                                    if(i == 401){
                                                        Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                                                        Constant.intoLogin(context);
                                                        TeamSearch.this.finish();
                                                    }else{
                                                        Toast.makeText(context,"服务器异常，请重试",Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onItemLongClick(View view, int position) {
                                    }
                                });

                            }else{
                                // No recommendations: the section is hidden entirely.
                                linearLayoutRecommend.setVisibility(View.GONE);
                            }
                        }else{
                            Toast.makeText(context,jsonObject.getString("message").toString(),Toast.LENGTH_SHORT).show();
                            // Recommendation errors also feed checkHttpDoneSet, which shares
                            // firstIn with the search flow; whichever handler calls it first only
                            // clears the flag.
                            checkHttpDoneSet();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context,"返回结果出错",Toast.LENGTH_SHORT).show();
                        checkHttpDoneSet();
                    }
                }else{
                    Toast.makeText(context,"服务器响应出错",Toast.LENGTH_SHORT).show();
                    checkHttpDoneSet();
                }
            }

            @Override
            public void onFailure(int i , Header[] headers , byte[] bytes , Throwable throwable){
                if(i == 401){
                    Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                    Constant.intoLogin(context);
                    TeamSearch.this.finish();
                }else {
                    box.hideAll();
                    Toast.makeText(context, "网络请求出错,请检查网络", Toast.LENGTH_SHORT).show();
                    checkHttpDoneSet();
                }
            }
        });
    }

    /**
     * On the first call it only clears firstIn; on later calls it rebinds mDatas through
     * setAdapter. For example, the first search success clears the flag, and a later failed search
     * rebinds a list whose taps do nothing.
     */
    public void checkHttpDoneSet(){
        if(firstIn == true){
            firstIn = false;
        }else{
            setAdapter();
        }
    }

    /**
     * Binds a fresh TeamSearchAdapter over the given list, replaces the scroll listener, and adds
     * the join-on-tap handler. Callers pass mDatas, so the adapter and the field share one list,
     * which the append path relies on.
     */
    public void blindRecyclerData(ArrayList<TeamSearchItem> teamSearchItems){
        mAdapter = new TeamSearchAdapter(this,teamSearchItems);

        mRecyclerView.setAdapter(mAdapter);

        // Replaces the paging listener installed in setBaseView with one that only logs, so after
        // this call load-more is reached only through the footer.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                System.out.println("in state change");
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                System.out.println("on scrolled");
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        mAdapter.setOnItemClickListener(new TeamSearchAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(final View view,int position){
                // position indexes mDatas, the list this adapter was built on.
                final TeamSearchItem teamSearchItem = mDatas.get(position);
                final int tempTeamId = teamSearchItem.getTeamId();
                final String tempTeamName = teamSearchItem.getTeamName();
                // Reads static fields on TeamSearchAdapter, not the row's own data. A join is only
                // attempted when ClickType is "add", and JoinType picks the branch: -1 may apply,
                // while 0 and 1 only show a message.
                if (TeamSearchAdapter.ClickType.equals("add")){
                    switch (TeamSearchAdapter.JoinType){
                        case -1 :

                            // Blocks a second application to the same team during this activity's
                            // life, using the ids recorded in TempApplyStr.
                            boolean alreadyApply = checkAlreadyApply(tempTeamId);
                            if(alreadyApply == true){
                                Toast.makeText(context,"您的申请正等待审核，无法重复申请",Toast.LENGTH_SHORT).show();
                            }else{
                                //申请加入
                                AlertDialog.Builder builder = new AlertDialog.Builder(TeamSearch.this);
                                // Unlike the recommendation dialog, the styled builder is used
                                // here only above API 11.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
                                    builder = new AlertDialog.Builder(TeamSearch.this, R.style.BaseDialogStyle);
                                }
                                builder.setMessage("确认申请加入" + tempTeamName + "吗?");
                                builder.setTitle("操作提醒");
                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AsyncHttpClient clientTeamApply = new AsyncHttpClient();
                                        // Team id and user id go in the URL path; the POST carries
                                        // no parameters.
                                        String urlTeamAppy = "http://api.schedule-app.example/api/team/" + tempTeamId + "/user/" + userId + "/apply";
                                        RequestParams paramsTeamApply = new RequestParams();

                                        long secends = (System.currentTimeMillis()) / 1000;
                                        clientTeamApply.addHeader("clientdate", "" + String.valueOf(secends));
                                        clientTeamApply.addHeader("ptimeauth", NewMainActivity.userToken);

                                        clientTeamApply.post(urlTeamAppy, paramsTeamApply, new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                                if (i == 200 || i == 201) {
                                                    String applyResultsString = new String(bytes);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(applyResultsString);

                                                        boolean jsonError = jsonObject.getBoolean("error");
                                                        if (!jsonError) {
                                                            //等待玩家审核
                                                            TempApplyStr = TempApplyStr + String.valueOf(tempTeamId) + "_";

                                                            Toast.makeText(context, "加入申请已提交，请等待审核", Toast.LENGTH_SHORT).show();

                                                            // Changes the tapped row's join icon in place
                                                            // through the view passed to the click, without
                                                            // rebinding the list.
                                                            ImageView tempImageJoin = (ImageView) view.findViewById(R.id.search_team_add);
                                                            tempImageJoin.setImageResource(R.drawable.ic_help_grey600_48dp);
                                                        } else {
                                                            Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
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
                                                // As elsewhere, 401 opens the login screen and
                                                // closes this activity.
                                                if(i == 401){
                                                    Toast.makeText(context,"你的帐号已在其他设备登录，请重新登录",Toast.LENGTH_SHORT).show();
                                                    Constant.intoLogin(context);
                                                    TeamSearch.this.finish();
                                                }else{
                                                    Toast.makeText(context, "网络请求出错，请检查网络", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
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
                            break;

                        case 0 :
                            Toast.makeText(context,"您的申请正等待审核，无法重复申请",Toast.LENGTH_SHORT).show();
                            break;
                        case 1 :
                            Toast.makeText(context,"您已在此团队中",Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }

            @Override
            public void onItemLongClick(View view , int position){
                // Long press only shows a short toast.
                Toast.makeText(context,"long click" , Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Splits TempApplyStr on underscores and compares each part with teamId as text. "12_30_"
     * splits to ["12", "30"] because String.split drops trailing empty strings, so 30 matches and
     * 3 does not.
     */
    public boolean checkAlreadyApply(int teamId){
        boolean returnResult = false;
        String[] tempSplitArr = TempApplyStr.split("_");
        if(tempSplitArr.length != 0){
            for(int i = 0 ; i < tempSplitArr.length ; i++){
                if(tempSplitArr[i].equals(Integer.toString(teamId))){
                    returnResult = true;
                    break;
                }
            }
        }

        return returnResult;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shake-to-feedback is registered only while the activity is in the foreground, with a
        // shake threshold of 1200; onPause unregisters it.
        PgyFeedbackShakeManager.register(TeamSearch.this, true);
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_team_search, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        switch (item.getItemId()){
            // The action bar's up button closes this screen; the item is still passed on to the
            // superclass.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static values from NewMainActivity, not this activity's userId field. onCreate
        // reads them back.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate on recreation. It also writes the id back to the static field so
        // other screens see it, while the token is only restored in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

}
