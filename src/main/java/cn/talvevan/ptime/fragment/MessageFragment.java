/*
 * Shows the user's message sets in a RecyclerView, first from the last server response cached as a
 * JSON string in the "page_data" preferences, then from an authenticated HTTP GET that overwrites
 * that cache and rebuilds the adapter. The list, the cache editor and the swipe spinner are all
 * set up in onCreateView, so getMessageRefresh and onResume depend on it having run first. Scroll
 * deltas go to the host activity through OnMessageRecyclerScroll, and the floating action menu
 * slides by translation, with actionMenuState recording which way it last moved. Static flags in
 * MainActivity and this class ask for a refresh on the next onResume. The options menu shows a
 * network item while MainActivity reports no signal, and an inform-setting icon chosen from the
 * "is_show_informlogo" preference.
 */
package cn.talvevan.ptime.fragment;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.MessageAssetAdapter;
import cn.talvevan.ptime.db.AssetDao;
import cn.talvevan.ptime.object.MessageAsset;
import cn.talvevan.ptime.pageApp.InformMethodSetting;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageList;
import cn.talvevan.ptime.tools.CommonTools;

import com.example.loadinglib.DynamicBox;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends Fragment {

    /**
     * Raw JSON text of the last cached response, or "" when nothing has been cached; it is parsed
     * only once, when the view is created.
     */
    private String offLineMessageData = "";
    private RecyclerView mRecyclerView;
    /**
     * Backs the adapter and is indexed by item clicks. A network refresh clears and refills this
     * same instance, while updateThread replaces it with a new list from the database.
     */
    private ArrayList<MessageAsset> messageList;
    private MessageAssetAdapter mMessageAdapter;
    private AssetDao assetDao;
    private SwipeRefreshLayout swipeLayout;
    private SharedPreferences sharedPreferencesPageData, sharedPreferencesUserInfo;
    private SharedPreferences.Editor editorPageData, editorUserInfo;
    private MenuItem menuItemNetWork, menuItemInformSetting;
    private DynamicBox box;
    private LinearLayout mLinearLayout;
    private LinearLayout linearLayoutButtonMenuWrap;
    private FloatingActionsMenu floatingActionsMenu;
    private FloatingActionButton actionA;
    private int colorTransparent, colorTransparentHalf;
    private LinearLayoutManager linearLayoutManager;
    /**
     * True when the action menu was last shown and false when it was last hidden; onResume replays
     * the matching animation from this value.
     */
    private boolean actionMenuState = true;
    private boolean showInformLogo = false;
    /**
     * Static, so other screens can set it without a reference to this fragment; onResume starts a
     * refresh when it is set and then clears it.
     */
    public static boolean setResumeRefreshMessage = false;

    OnMessageRecyclerScroll onMessageRecyclerScrollListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast succeeds only when the host activity implements OnMessageRecyclerScroll; on
            // failure the exception is printed and the listener stays null.
            onMessageRecyclerScrollListener = (OnMessageRecyclerScroll) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        System.out.println("performance bash : messagefragment onCreate");
        View view = inflater.inflate(R.layout.fragment_message, container, false);


        assetDao = AssetDao.getInstance(getActivity());
        sharedPreferencesPageData = getActivity().getSharedPreferences("page_data", Activity.MODE_PRIVATE);
        editorPageData = sharedPreferencesPageData.edit();
        sharedPreferencesUserInfo = getActivity().getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        editorUserInfo = sharedPreferencesUserInfo.edit();
        // The "" default makes convertToJson return an empty list on first launch.
        offLineMessageData = sharedPreferencesPageData.getString("message_list", "");



        mLinearLayout = (LinearLayout)view.findViewById(R.id.message_no_data);
        mLinearLayout.setVisibility(View.GONE);
        setHasOptionsMenu(true);

        //initiate recyclerview and set the layout manager
        mRecyclerView = (RecyclerView) view.findViewById(R.id.lv_message);
        // Vertical and not reversed, so position 0 is the first item of the server's result array.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Keeps up to 10 detached item views ready for reuse without rebinding.
        mRecyclerView.setItemViewCacheSize(10);


        if (!MainActivity.messageFragmentStatus) {
        }
        // The cached list is shown at once, so the screen has content offline or before the
        // request below answers.
        messageList = convertToJson(offLineMessageData);
        setAdapter();


        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMessageRefresh();
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Refreshes automatically only when a connection is present; otherwise the cached list
        // stays until the user pulls to refresh.
        if (CommonTools.isNetWorkConnected(getActivity())) {
            getMessageRefresh();
        }


        colorTransparent = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);
        linearLayoutButtonMenuWrap = (LinearLayout)view.findViewById(R.id.fragment_message_button_menu_wrap);
        floatingActionsMenu = (FloatingActionsMenu)view.findViewById(R.id.multiple_actions);
        floatingActionsMenu.setVisibility(View.GONE);
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // Dims the wrapper behind the expanded menu; collapsing restores the transparent
                // colour.
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparent);
            }
        });

        actionA = (FloatingActionButton)view.findViewById(R.id.action_a);
        actionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateInform.class);
                startActivity(intent);
                // Collapsing after launching the activity means the menu is closed when the user
                // comes back.
                floatingActionsMenu.collapse();
            }
        });


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is positive when the list scrolls toward its end and negative toward its
                // start; the host decides what to do with it.
                onMessageRecyclerScrollListener.OnMessageRecyclerScroll(dy);
            }
        });

        return view;
    }


    /**
     * Despite its name, this parses a cached response of the form {"error":false,"result":[...]}
     * into MessageAsset objects. It returns an empty list for empty input or when "error" is true.
     * Any exception is swallowed and the items added so far are returned. For example, with three
     * results where the second lacks "time", only the first is returned.
     */
    public ArrayList<MessageAsset> convertToJson(String targetString) {
        ArrayList<MessageAsset> assetsTemp = new ArrayList<MessageAsset>();
        if (targetString.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(targetString);
                // getBoolean throws if "error" is missing or not a boolean, so such input also
                // yields an empty list.
                boolean errorCheck = jsonObject.getBoolean("error");
                if (!errorCheck) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject singleMessageAsset = jsonArray.getJSONObject(j);
                        MessageAsset messageAsset = new MessageAsset(
                                singleMessageAsset.getInt("set_id"),
                                singleMessageAsset.getInt("inform_id"),
                                singleMessageAsset.getString("inform_title"),
                                singleMessageAsset.getString("time"),
                                singleMessageAsset.getString("set_name"),
                                singleMessageAsset.getString("set_icon"),
                                singleMessageAsset.getInt("unreplied_count")
                        );
                        assetsTemp.add(messageAsset);

                    }
                }
            } catch (Exception e) {
            }
        }
        return assetsTemp;
    }

    @TargetApi(11)
    public void hideActionMenu () {
        actionMenuState = false;
        // Animates translationY from 0 to 400 px over 200 ms, sliding the menu down;
        // showActionMenu runs the reverse over 300 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 400.0F);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(200).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The menu moves only through this per-frame listener, which copies each animated
                // value into translationY.
                floatingActionsMenu.setTranslationY((Float)animation.getAnimatedValue());
            }
        });
    }

    @TargetApi(11)
    public void showActionMenu () {
        actionMenuState = true;
        ValueAnimator animator = ValueAnimator.ofFloat(400.0F, 0.0F);
        animator.setTarget(floatingActionsMenu);
        animator.setDuration(300).start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                floatingActionsMenu.setTranslationY((Float)animation.getAnimatedValue());
            }
        });
    }


    /**
     * Turns the spinner on and sends a GET with user_id, a "clientdate" header in epoch seconds
     * and the "ptimeauth" token. The loopj callbacks below run on the thread that started the
     * request. Every success path and ordinary failure turns the spinner off; only the detached
     * and 401 cases leave it alone.
     */
    public void getMessageRefresh () {
        swipeLayout.setRefreshing(true);
        AsyncHttpClient clientGetMessageAsset = new AsyncHttpClient();
        clientGetMessageAsset.setUserAgent("PTime.AndroidApi");
        String urlGetMessageAsset = "https://api.service.example/api/set";
        RequestParams paramsGetMessageAsset = new RequestParams();
        paramsGetMessageAsset.put("user_id", MainActivity.userId);
        // Integer division truncates milliseconds to seconds, so 123456789 ms becomes 123456.
        long secends = (System.currentTimeMillis()) / 1000;
        clientGetMessageAsset.addHeader("clientdate", "" + String.valueOf(secends));
        clientGetMessageAsset.addHeader("ptimeauth", MainActivity.userToken);
        clientGetMessageAsset.get(urlGetMessageAsset, paramsGetMessageAsset, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Only 200 and 201 count as success; any other code delivered here shows a
                // server-error toast.
                if (i == 200 || i == 201) {
                    System.out.println("performance bash : messagefragment get message refresh success");
                    String messageListString = new String(bytes);
                    //refresh the disk cache for offline message list
                    editorPageData.putString("message_list", messageListString);
                    editorPageData.commit();
                    try {
                        JSONObject jsonObject = new JSONObject(messageListString);
                        boolean checkError = jsonObject.getBoolean("error");
                        if (!checkError) {
                            // The list is cleared only after the error flag reads false; if
                            // parsing fails later in the loop, the list keeps the items read so
                            // far and the catch shows a toast.
                            messageList.clear();
                            JSONArray resultArray = jsonObject.getJSONArray("result");
                            for (int j = 0; j < resultArray.length(); j++) {
                                JSONObject singleMessageAsset = resultArray.getJSONObject(j);
                                MessageAsset messageAsset = new MessageAsset(
                                        singleMessageAsset.getInt("set_id"),
                                        singleMessageAsset.getInt("inform_id"),
                                        singleMessageAsset.getString("inform_title"),
                                        singleMessageAsset.getString("time"),
                                        singleMessageAsset.getString("set_name"),
                                        singleMessageAsset.getString("set_icon"),
                                        singleMessageAsset.getInt("unreplied_count")
                                );
                                messageList.add(messageAsset);
                            }
                            // Clears MainActivity's pending-refresh flag, since the data has just
                            // been reloaded.
                            MainActivity.messageFragmentRefresh = false;
                            // A new adapter is built here rather than notifying the old one,
                            // because setAdapter is also where the item click listener is
                            // attached.
                            setAdapter();

                            //after add adapter check the team table data
                            assetDao.checkAssetInfo(getActivity(), messageList);

                            swipeLayout.setRefreshing(false);
                        } else {
                            // Shows the server's own "message" text when it reports an error.
                            Toast.makeText(getActivity(), jsonObject.getString("message").toString(), Toast.LENGTH_SHORT).show();
                            swipeLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        // Reached when the body is not JSON, lacks an expected key or has a value
                        // of the wrong type.
                        Toast.makeText(getActivity(), "返回数据出错", Toast.LENGTH_SHORT).show();
                        swipeLayout.setRefreshing(false);
                    }
                } else {
                    Toast.makeText(getActivity(), "服务器出错", Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // getActivity returns null once the fragment is detached, so no toast or login
                // screen is attempted then.
                if (getActivity() == null) {
                    return;
                }
                // 401 sends the user to the login screen through Constant.intoLogin.
                if (i == 401) {
                    Constant.intoLogin(getActivity());
                } else {
                    Toast.makeText(getActivity(), "网络出错", Toast.LENGTH_SHORT).show();
                    swipeLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * set the adapter and data source
     *
     */
    public void setAdapter () {
        // Each call builds a new adapter over the current messageList and attaches a new click
        // listener.
        mMessageAdapter = new MessageAssetAdapter(getActivity(), messageList, mRecyclerView);
        mRecyclerView.setAdapter(mMessageAdapter);
        //set the onitemclick listener
        mMessageAdapter.setOnItemClickListener(new MessageAssetAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                System.out.println("arg is :" + position);
                // position indexes messageList directly, so the adapter must show the list in the
                // same order.
                MessageAsset tempMessage = messageList.get(position);
                Intent tempIntent = new Intent(getActivity(), MessageList.class);
                tempIntent.putExtra("asset_id", tempMessage.getAssetId());
                tempIntent.putExtra("asset_name", tempMessage.getAssetName());
                // Tells MessageList that it was opened from this fragment.
                tempIntent.putExtra("is_from_fragment", true);
                startActivity(tempIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                //called when item on long click

            }
        });
    }


    /**
     * Implemented by the host activity to receive each vertical scroll delta from the list.
     */
    public interface OnMessageRecyclerScroll {
        public void OnMessageRecyclerScroll(int dy);
    }


    /**
     * The null check lets this be called before onCreateView has found the menu.
     */
    public void setCollapse () {
        if (floatingActionsMenu != null) {
            floatingActionsMenu.collapse();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collapsing on pause means the menu is closed when the fragment comes back.
        setCollapse();
    }

    @Override
    public void onResume() {

        // Both this flag and setResumeRefreshMessage are checked, so two requests can start in one
        // resume if both are set.
        if (MainActivity.messageFragmentRefresh) {
            getMessageRefresh();
            MainActivity.messageFragmentRefresh = false;
        }
        // Replays the last show or hide so the menu's translation matches actionMenuState, for
        // example after the view is recreated.
        if(actionMenuState) { showActionMenu(); }
        else { hideActionMenu(); }

        if (setResumeRefreshMessage) {
            getMessageRefresh();
            setResumeRefreshMessage = false;
        }
        super.onResume();

        // Only the exact value "yes" selects the active icon; a missing key falls back to "no" and
        // gives the plain icon.
        String isShowInformLogo = sharedPreferencesUserInfo.getString("is_show_informlogo", "no");
        System.out.println("in resume string is " + isShowInformLogo);
        if (isShowInformLogo.equals("yes")) {
            showInformLogo = true;
            if (menuItemInformSetting != null) {
                menuItemInformSetting.setIcon(R.mipmap.inform_setting_active);
            }
        } else {
            // menuItemInformSetting is null until onCreateOptionsMenu runs, which then sets the
            // icon itself.
            if (menuItemInformSetting != null) {
                menuItemInformSetting.setIcon(R.mipmap.inform_setting);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        menuItemNetWork = menu.findItem(R.id.action_message_network);
        // The network item is visible only while MainActivity.netWorkSignal is false.
        menuItemNetWork.setVisible(!MainActivity.netWorkSignal);
        menuItemInformSetting = menu.findItem(R.id.action_inform_setting);
        String isShowInformLogo = sharedPreferencesUserInfo.getString("is_show_informlogo", "no");
        System.out.println("in opt string is " + isShowInformLogo);
        if (isShowInformLogo.equals("yes")) {
            showInformLogo = true;
        } else {
            showInformLogo = false;
        }

        if (showInformLogo) {
            menuItemInformSetting.setIcon(R.mipmap.inform_setting_active);
        } else {
            menuItemInformSetting.setIcon(R.mipmap.inform_setting);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.action_message_network:
                // CommonTools.intoSetNetwork is given the host activity to open network settings.
                CommonTools.intoSetNetwork(getActivity());
                break;

            case R.id.action_inform_setting:
                Intent tempIntent = new Intent(getActivity(), InformMethodSetting.class);
                startActivity(tempIntent);
                break;
        }
        // Both handled items still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the signal state changes; menuItemNetWork is null until onCreateOptionsMenu has
     * run.
     */
    public void changeNetworkIconState () {
        if (menuItemNetWork != null) {
            menuItemNetWork.setVisible(!MainActivity.netWorkSignal);
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Message code 1 rebuilds the
     * adapter, so database results reach the RecyclerView on that thread.
     */
    private Handler mMessageHandler = new Handler() {
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 1:
                    setAdapter();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Replaces messageList with the assets stored in the local database, then posts code 1 so that
     * setAdapter binds the new list on the handler's thread rather than the one running this.
     */
    private Runnable updateThread = new Runnable() {
        @Override
        public void run() {
            // load the assets from the local database
            messageList = assetDao.getAllAssetInfo(getActivity());

            //back to ui thread
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            mMessageHandler.sendMessage(msg);
        }
    };

}
