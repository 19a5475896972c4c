/*
 * Shows the activities the user has signed up for in a vertical RecyclerView with pull-to-refresh,
 * parsed from the static ActivityPageContainer.jsonArrayMyActivity array. The host activity must
 * be an ActivityPageContainer: a pull calls its getHttpData, setData rereads the shared array, and
 * setSwipeLayoutStart and setSwipeLayoutStop turn the spinner on and off. setData and
 * setSwipeLayoutStart use views found in onCreateView, so that method must run first. Rows open
 * ActivityDetail marked with is_apply set to true.
 */
package cn.talvevan.ptime.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ActivityMineAdapter;
import cn.talvevan.ptime.object.ActivityMyItem;
import cn.talvevan.ptime.pageApp.ActivityDetail;
import cn.talvevan.ptime.pageApp.ActivityPageContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMineFragment extends Fragment {

    private View view;  //Fragment页面的View对象
    private boolean isSetContainer = false;  //标记是否给容器传递了数据
    private ActivityPageContainer activityPageContainer;  //活动页面框架对象
    private SwipeRefreshLayout swipeRefreshLayout;  //刷新布局对象
    private RecyclerView recyclerView;  //已报名活动列表的Recycler对象
    private ActivityMineAdapter activityMineAdapter;  //已报名活动列表的Recycler适配器
    private LinearLayoutManager linearLayoutManager;  //已报名活动列表的线性布局管理器
    /**
     * Last array read by setData; it refers to the container's static array and is not a copy.
     */
    private JSONArray jsonArrayMyActivity;  //已报名活动列表的Json数组
    /**
     * List read by the click listener; setData clears and refills this one object, so listener
     * positions match the adapter built in the same call.
     */
    private ArrayList<ActivityMyItem> activityMyItems = new ArrayList<>();  //已报名活动列表元素数组
    /**
     * Made visible when the parsed list has no items and hidden otherwise.
     */
    private LinearLayout linearLayoutMyNone;  //已报名活动列表项为0时，“暂无数据”项布局

    //返回View前的处理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局文件
        view = inflater.inflate(R.layout.fragment_my_activity, container, false);

        //关联父容器
        activityPageContainer = (ActivityPageContainer)getActivity();
        // The first adapter wraps the still-empty list; setData replaces it once data arrives.
        activityMineAdapter = new ActivityMineAdapter(activityPageContainer, activityMyItems);

        //设置线性布局管理器
        linearLayoutManager = new LinearLayoutManager(activityPageContainer, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        //取出控件
        linearLayoutMyNone = (LinearLayout)view.findViewById(R.id.my_activity_none_wrap);

        //已报名活动列表
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_my_activity);  //关联布局文件中的Recycler控件
        recyclerView.setLayoutManager(linearLayoutManager);  //设置Recycler的线性布局管理器
        // The list stays empty until setData attaches a filled adapter.
        recyclerView.setAdapter(activityMineAdapter);  //给Recycler设置适配器

        //下拉刷新组件
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only asks the container to reload; the spinner stays on until
                // setSwipeLayoutStop is called.
                activityPageContainer.getHttpData();
            }
        });


        //数据先于界面到达时（如离线时在onCreate中读取缓存），界面建好后再显示
        if (ActivityPageContainer.jsonArrayMyActivity != null) {
            // Shows an array that was loaded before this view existed; without this call the list
            // would wait for the next reload.
            setData();
        }

        //返回Fragment的View对象
        return view;
    }

    //为Fragment设置Json数据
    public void setData()
    {
        //取出通过接口传输的Json数组对象
        jsonArrayMyActivity = ActivityPageContainer.jsonArrayMyActivity;

        // A null array throws inside this try and only gets printed.
        try {
            //清空活动数据列表
            activityMyItems.clear();

            // The list is cleared before parsing, so if item n throws, items 0 to n−1 stay in the
            // list while the adapter and placeholder are not updated.
            for (int i = 0; i < jsonArrayMyActivity.length(); i++)
            {
                JSONObject jsonObjectSingleActivity = jsonArrayMyActivity.getJSONObject(i);
                // end_time may be JSON null and then reads "暂无"; the slot before is_like always
                // gets an empty string, and every other field must be present.
                activityMyItems.add(new ActivityMyItem(jsonObjectSingleActivity.getInt("id"), jsonObjectSingleActivity.getString("title"), jsonObjectSingleActivity.getString("img"), jsonObjectSingleActivity.getString("summary"), jsonObjectSingleActivity.getString("start_time"), (jsonObjectSingleActivity.isNull("end_time")) ? "暂无" : jsonObjectSingleActivity.getString("end_time"), jsonObjectSingleActivity.getString("place"), jsonObjectSingleActivity.getString("organizer"), jsonObjectSingleActivity.getString("cover"), "", jsonObjectSingleActivity.getInt("is_like")));
            }

            activityMineAdapter = new ActivityMineAdapter(activityPageContainer, activityMyItems);
            // A fresh adapter is attached on each call, so the click listener has to be registered
            // again each time.
            recyclerView.setAdapter(activityMineAdapter);

            activityMineAdapter.setOnItemClickListener(new ActivityMineAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position indexes activityMyItems, the list the adapter was just built on.
                    ActivityMyItem activityItem = activityMyItems.get(position);
                    Intent intentToDetail = new Intent(activityPageContainer, ActivityDetail.class);
                    intentToDetail.putExtra("id", activityItem.getActivityId());
                    intentToDetail.putExtra("title", activityItem.getActivityTitle());
                    intentToDetail.putExtra("cover", activityItem.getActivityCover());
                    intentToDetail.putExtra("start_time", activityItem.getActivityStartTime());
                    intentToDetail.putExtra("end_time", activityItem.getActivityEndTime());
                    intentToDetail.putExtra("organizer", activityItem.getActivityOrganizer());
                    intentToDetail.putExtra("place", activityItem.getActivityPlace());
                    intentToDetail.putExtra("is_like", activityItem.getActivityIsLike());
                    // Added only by this list: the detail screen is told that the user has already
                    // signed up.
                    intentToDetail.putExtra("is_apply", true);
                    startActivity(intentToDetail);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });

            // Length 0, an empty array, shows the placeholder.
            if (activityMyItems.size() == 0) {
                linearLayoutMyNone.setVisibility(View.VISIBLE);
            } else {
                linearLayoutMyNone.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始刷新布局
    public void setSwipeLayoutStart(){
        // Needs onCreateView to have run, because swipeRefreshLayout is only set there.
        swipeRefreshLayout.setRefreshing(true);
    }

    //停止刷新布局
    public void setSwipeLayoutStop(){
        //界面尚未建好时没有在刷新
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //保存当前用户id
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is stored before the call to super; nothing in this class reads it back.
        outState.putInt("user_id", NewMainActivity.userId);
        super.onSaveInstanceState(outState);
    }
}
