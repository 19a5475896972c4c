/*
 * Shows the full activity list in a vertical RecyclerView with pull-to-refresh, parsed from the
 * static ActivityPageContainer.jsonArrayAllActivity array. The host activity must be an
 * ActivityPageContainer: a pull calls its getHttpData, setData rereads the shared array on demand,
 * and setSwipeLayoutStop ends the spinner. setData uses the views found in onCreateView, so that
 * method has to run first; onCreateView itself calls setData when the array is already filled.
 * Tapping a row opens ActivityDetail with that row's fields as extras.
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
import cn.talvevan.ptime.adapter.ActivityAllAdapter;
import cn.talvevan.ptime.object.ActivityItem;
import cn.talvevan.ptime.pageApp.ActivityDetail;
import cn.talvevan.ptime.pageApp.ActivityPageContainer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAllFragment extends Fragment {

    private View view;  //Fragment页面的View对象
    private boolean isSetContainer = false;  //标记是否给容器传递了数据
    private ActivityPageContainer activityPageContainer;  //活动页面框架对象
    private SwipeRefreshLayout swipeRefreshLayout;  //刷新布局对象
    private RecyclerView recyclerView;  //全部活动列表的Recycler对象
    private ActivityAllAdapter activityAllAdapter;  //全部活动列表的Recycler适配器
    private LinearLayoutManager linearLayoutManager;  //全部活动列表的线性布局管理器
    /**
     * Last array read by setData; it is the same object as the container's static field, not a
     * copy.
     */
    private JSONArray jsonArrayAllActivity;  //全部活动列表的Json数组
    /**
     * Backing list shared by the adapter and the click listener; setData refills this one object
     * instead of replacing it, so listener positions index the items the adapter was built on.
     */
    private ArrayList<ActivityItem> activityItems = new ArrayList<>();  //全部活动列表元素数组
    /**
     * Shown only when the parsed list is empty and hidden otherwise; it is updated only after a
     * parse that succeeds.
     */
    private LinearLayout linearLayoutAllWrap;  //全部活动列表项为0时，“暂无数据”项布局

    //返回View前的加载
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局文件
        view = inflater.inflate(R.layout.fragment_all_activity, container, false);

        //关联父容器
        activityPageContainer = (ActivityPageContainer)getActivity();

        //设置线性布局管理器
        linearLayoutManager = new LinearLayoutManager(activityPageContainer, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        //取出控件
        linearLayoutAllWrap = (LinearLayout)view.findViewById(R.id.all_activity_none_wrap);

        //全部活动列表
        activityAllAdapter = new ActivityAllAdapter(activityPageContainer, activityItems);  //初始化Recycler适配器
        recyclerView = (RecyclerView)view.findViewById(R.id.rv_all_activity);  //关联布局文件中的Recycler控件
        recyclerView.setLayoutManager(linearLayoutManager);  //设置Recycler的线性布局管理器
        // The adapter starts on the still-empty list, so nothing is shown until setData runs.
        recyclerView.setAdapter(activityAllAdapter);  //给Recycler设置适配器

        //下拉刷新组件
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only asks the container to reload; the spinner keeps turning until
                // setSwipeLayoutStop turns it off.
                activityPageContainer.getHttpData();
            }
        });

        //数据先于界面到达时（如离线时在onCreate中读取缓存），界面建好后再显示
        if (ActivityPageContainer.jsonArrayAllActivity != null) {
            // Covers an array that was filled before this view existed; without this call the list
            // would stay empty until the next reload.
            setData();
        }

        //返回Fragment的View对象
        return view;
    }

    //为Fragment设置Json数据
    public void setData()
    {
        //取出通过接口传输的Json数组对象
        jsonArrayAllActivity = ActivityPageContainer.jsonArrayAllActivity;
        // Prints the row count; because this runs outside the try, a null array throws here
        // instead of reaching the catch.
        System.out.println(" int activity all set data size : " + jsonArrayAllActivity.length());

        try {
            //先将活动数据解析到临时列表
            ArrayList<ActivityItem> newItems = new ArrayList<>();

            // Items are parsed into newItems first, so a missing key or a wrong type throws to the
            // catch and leaves activityItems and the adapter as they were.
            for (int i = 0; i < jsonArrayAllActivity.length(); i++)
            {
                JSONObject jsonObjectSingleActivity = jsonArrayAllActivity.getJSONObject(i);
                // Every field is required except end_time, which may be JSON null; for example
                // {"end_time": null, ...} gives an item whose end time is "暂无".
                newItems.add(new ActivityItem(jsonObjectSingleActivity.getInt("id"), jsonObjectSingleActivity.getString("title"), jsonObjectSingleActivity.getString("img"), jsonObjectSingleActivity.getString("summary"), jsonObjectSingleActivity.getString("start_time"), (jsonObjectSingleActivity.isNull("end_time")) ? "暂无" : jsonObjectSingleActivity.getString("end_time"), jsonObjectSingleActivity.getString("place"), jsonObjectSingleActivity.getString("organizer"), jsonObjectSingleActivity.getString("cover"), jsonObjectSingleActivity.getInt("is_like")));
            }

            //解析全部成功后再替换活动数据列表
            activityItems.clear();
            // The same list object is refilled, so any earlier reference to activityItems sees the
            // new contents.
            activityItems.addAll(newItems);

            // A fresh adapter is built and attached on each call, which is why the click listener
            // below has to be set again every time.
            activityAllAdapter = new ActivityAllAdapter(activityPageContainer, activityItems);
            recyclerView.setAdapter(activityAllAdapter);

            //全部活动列表项的点击监听
            activityAllAdapter.setOnItemClickListener(new ActivityAllAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // position comes from the adapter and indexes activityItems, the list that
                    // adapter was built on.
                    ActivityItem activityItem = activityItems.get(position);
                    Intent intentToDetail = new Intent(activityPageContainer, ActivityDetail.class);
                    // The detail screen gets the id, title, cover, both times, organizer, place
                    // and is_like; summary and img are not passed.
                    intentToDetail.putExtra("id", activityItem.getActivityId());
                    intentToDetail.putExtra("title", activityItem.getActivityTitle());
                    intentToDetail.putExtra("cover", activityItem.getActivityCover());
                    intentToDetail.putExtra("start_time", activityItem.getActivityStartTime());
                    intentToDetail.putExtra("end_time", activityItem.getActivityEndTime());
                    intentToDetail.putExtra("organizer", activityItem.getActivityOrganizer());
                    intentToDetail.putExtra("place", activityItem.getActivityPlace());
                    intentToDetail.putExtra("is_like", activityItem.getActivityIsLike());
                    startActivity(intentToDetail);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            });

            // An array of length 0 leaves the list empty and shows the placeholder.
            if (activityItems.size() == 0) {
                linearLayoutAllWrap.setVisibility(View.VISIBLE);
            } else {
                linearLayoutAllWrap.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any parse or view failure is only printed; the list keeps its earlier contents.
            e.printStackTrace();
        }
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
        // The id is written before the call to super; onCreateView here does not read it back.
        outState.putInt("user_id", NewMainActivity.userId);
        super.onSaveInstanceState(outState);
    }
}
