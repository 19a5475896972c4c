package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.BoardAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 团队留言板：留言列表，菜单“留言”打开 CreateBoard，发送成功后 isFresh 使本页重新加载。
 */
public class TeamBoard extends BaseActivity {

    public static boolean isFresh = false;

    private Context context = this;
    private int teamId;
    private String teamName;

    private ArrayList<String> mDatas;
    private BoardAdapter boardAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeLayout;
    private TextView tvNone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_board);

        teamId = getIntent().getIntExtra("team_id", 0);
        teamName = getIntent().getStringExtra("team_name");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(teamName == null ? "留言板" : teamName + " 留言板");

        tvNone = (TextView) findViewById(R.id.team_board_none);
        mDatas = new ArrayList<>();
        mRecyclerView = (RecyclerView) findViewById(R.id.team_board_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        boardAdapter = new BoardAdapter(context, mDatas);
        mRecyclerView.setAdapter(boardAdapter);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getBoardList();
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        isFresh = false;
        swipeLayout.setRefreshing(true);
        getBoardList();
    }

    //===============================================
    //获取团队留言列表
    //===============================================
    public void getBoardList() {
        AsyncHttpClient clientGetBoard = new AsyncHttpClient();
        String urlGetBoard = "http://api.teamapp.example/api/team/" + teamId + "/board";
        RequestParams paramsGetBoard = new RequestParams();
        paramsGetBoard.put("user_id", NewMainActivity.userId);
        long secends = System.currentTimeMillis() / 1000;
        clientGetBoard.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetBoard.addHeader("ptimeauth", NewMainActivity.userToken);
        clientGetBoard.get(urlGetBoard, paramsGetBoard, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                swipeLayout.setRefreshing(false);
                if (statusCode == 200 || statusCode == 201) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        if (!jsonObject.getBoolean("error")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            mDatas.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject board = jsonArray.getJSONObject(i);
                                mDatas.add(board.isNull("user_name") ? "" : board.getString("user_name"));
                            }
                            boardAdapter.notifyDataSetChanged();
                            tvNone.setVisibility(mDatas.size() == 0 ? View.VISIBLE : View.GONE);
                        } else {
                            Snackbar.make(mRecyclerView, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Snackbar.make(mRecyclerView, "留言获取失败", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(mRecyclerView, "留言获取失败", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                swipeLayout.setRefreshing(false);
                if (statusCode == 401) {
                    Constant.intoLogin(context);
                    finish();
                } else {
                    Snackbar.make(mRecyclerView, "网络请求失败", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFresh) {
            isFresh = false;
            swipeLayout.setRefreshing(true);
            getBoardList();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_team_board, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.team_board_create:
                Intent intent = new Intent(context, CreateBoard.class);
                intent.putExtra("team_id", teamId);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
