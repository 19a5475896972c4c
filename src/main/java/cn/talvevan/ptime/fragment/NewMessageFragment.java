/*
 * Hosts the message tab: a ViewPager with the inform and team child fragments, filter menus that
 * change with the selected page, and a floating action menu for creating informs, creating teams
 * and joining teams. Filter choices are kept in informState and teamState and passed to the
 * children through filterInform and filterTeam. The children call back into resetInformState,
 * resetTeamState, changeTagNumber and hideToolBox. The unreplied count on the inform tab is
 * computed from the inform list cached in the "single_inform" preferences.
 */
package cn.talvevan.ptime.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.FragmentAdapter;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageTeam.CreateTeam;
import cn.talvevan.ptime.pageTeam.TeamJoin;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页的消息tab：通知与团队两个子页面，右上菜单切换筛选，右下按钮菜单发布通知、创建团队、加入团队
 */
public class NewMessageFragment extends Fragment {

    //大于0时通知列表在onResume中刷新一次并减一
    public static int newInformRefresh = 0;
    //当前通知列表是否为未回复筛选（此时不翻页）
    public static boolean isUnrepliedInform = false;

    private View view;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private NewSingleInformFragment informFragment;
    private NewSingleTeamFragment teamFragment;
    private FloatingActionsMenu floatingActionsMenu;
    private LinearLayout linearLayoutButtonMenuWrap;
    private int colorTransparent, colorTransparentHalf;

    //筛选状态 通知：1全部 0未回复 2我发布的 3非我发布；团队：1全部 2我创建的 3我加入的
    private int informState = 1;
    /**
     * Only ever set to 1, 2 or 3, so slot 0 of the team id table in onPrepareOptionsMenu is never
     * read.
     */
    private int teamState = 1;
    //未回复通知数，显示在通知tab上
    private int unrepliedCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_message, container, false);
        setHasOptionsMenu(true);

        informFragment = new NewSingleInformFragment();
        teamFragment = new NewSingleTeamFragment();
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(informFragment);
        fragments.add(teamFragment);
        ArrayList<String> titles = new ArrayList<>();
        titles.add("通知");
        titles.add("团队");

        viewPager = (ViewPager) view.findViewById(R.id.id_viewpager);
        // Page 0 is the inform list and page 1 the team list; onPrepareOptionsMenu and the tab
        // label code depend on this order.
        viewPager.setAdapter(new FragmentAdapter(getChildFragmentManager(), fragments, titles));
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hideToolBox();
                //切换页面后显示对应的筛选菜单
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        colorTransparent = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);
        linearLayoutButtonMenuWrap = (LinearLayout) view.findViewById(R.id.new_message_button_menu_wrap);
        // The overlay behind the expanded menu collapses the menu when tapped.
        linearLayoutButtonMenuWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapse();
            }
        });
        floatingActionsMenu = (FloatingActionsMenu) view.findViewById(R.id.multiple_actions);
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // While the menu is expanded, the overlay is shown and dimmed; it is hidden and
                // cleared again when the menu collapses.
                linearLayoutButtonMenuWrap.setVisibility(View.VISIBLE);
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                linearLayoutButtonMenuWrap.setVisibility(View.GONE);
                linearLayoutButtonMenuWrap.setBackgroundColor(colorTransparent);
            }
        });
        FloatingActionButton actionCreateTeam = (FloatingActionButton) view.findViewById(R.id.action_a);
        FloatingActionButton actionJoinTeam = (FloatingActionButton) view.findViewById(R.id.action_b);
        FloatingActionButton actionCreateInform = (FloatingActionButton) view.findViewById(R.id.action_c);
        actionCreateInform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action starts its screen and collapses the menu, so the menu is closed when
                // the user comes back.
                startActivity(new Intent(getActivity(), CreateInform.class));
                floatingActionsMenu.collapse();
            }
        });
        actionCreateTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CreateTeam.class));
                floatingActionsMenu.collapse();
            }
        });
        actionJoinTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TeamJoin.class));
                floatingActionsMenu.collapse();
            }
        });

        // The tab number starts from the cached list, before any child fragment reloads it.
        countUnreplied();
        return view;
    }

    /**
     * 收起按钮菜单（子页面滚动、刷新、点击时调用）
     */
    public void hideToolBox() {
        if (floatingActionsMenu != null && floatingActionsMenu.isExpanded()) {
            floatingActionsMenu.collapse();
        }
    }

    /**
     * 通知列表重新从网络加载后，筛选回到全部，并在缓存写入后重新统计未回复数
     */
    public void resetInformState() {
        informState = 1;
        isUnrepliedInform = false;
        // The menu is rebuilt only while the fragment is attached. When view is null, before
        // onCreateView, no recount is scheduled.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    countUnreplied();
                }
            });
        }
    }

    /**
     * 团队列表重新从网络加载后，筛选回到全部
     */
    public void resetTeamState() {
        teamState = 1;
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * 未回复数减去number（回复一条通知后为1），并更新通知tab上的数字
     */
    public void changeTagNumber(int number) {
        // The count never drops below zero. For example, a count of 3 and number 1 give the label
        // "通知 (2)", and a count of 0 shows the plain tab title.
        unrepliedCount = Math.max(0, unrepliedCount - number);
        TabLayout.Tab tab = tabLayout == null ? null : tabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(unrepliedCount > 0 ? "通知 (" + unrepliedCount + ")" : "通知");
        }
    }

    /**
     * 从缓存的通知列表统计未关闭、可回复且未回复的通知数
     */
    private void countUnreplied() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("single_inform", Context.MODE_PRIVATE);
        int count = 0;
        try {
            JSONArray jsonArray = new JSONObject(sharedPreferences.getString("inform_list", "")).getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An inform counts only when is_closed is present and 0, could_reply is missing or
                // 1, and reply_opt_content is missing or empty. A record with no is_closed key is
                // never counted.
                boolean isOpen = !jsonObject.isNull("is_closed") && jsonObject.getInt("is_closed") == 0;
                boolean couldReply = jsonObject.isNull("could_reply") || jsonObject.getInt("could_reply") == 1;
                boolean unreplied = jsonObject.isNull("reply_opt_content") || jsonObject.getString("reply_opt_content").length() == 0;
                if (isOpen && couldReply && unreplied) {
                    count++;
                }
            }
        } catch (Exception e) {
            // A missing cache (an empty string) or malformed JSON yields zero.
            count = 0;
        }
        unrepliedCount = count;
        // Subtracting 0 changes nothing; the call only redraws the tab label with the new count.
        changeTagNumber(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_message, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Before the pager exists, the inform filters are shown.
        boolean isInformPage = viewPager == null || viewPager.getCurrentItem() == 0;
        menu.setGroupVisible(R.id.group_inform_filter, isInformPage);
        menu.setGroupVisible(R.id.group_team_filter, !isInformPage);
        int[] informIds = {R.id.menu_inform_unreplied, R.id.menu_inform_all, R.id.menu_inform_own, R.id.menu_inform_not_own};
        int[] teamIds = {0, R.id.menu_team_all, R.id.menu_team_create, R.id.menu_team_join};
        // informState indexes this array directly with the filter codes: 0 unreplied, 1 all, 2
        // own, 3 not own.
        menu.findItem(informIds[informState]).setChecked(true);
        menu.findItem(teamIds[teamState]).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice first closes the floating action menu.
        hideToolBox();
        switch (item.getItemId()) {
            case R.id.menu_inform_all:
                return filterInform(1);
            case R.id.menu_inform_unreplied:
                return filterInform(0);
            case R.id.menu_inform_own:
                return filterInform(2);
            case R.id.menu_inform_not_own:
                return filterInform(3);
            case R.id.menu_team_all:
                return filterTeam(1);
            case R.id.menu_team_create:
                return filterTeam(2);
            case R.id.menu_team_join:
                return filterTeam(3);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 通知筛选：0未回复走网络请求，其余用缓存的列表
     */
    private boolean filterInform(int type) {
        // When the child's view does not exist yet, the choice is consumed without changing any
        // state.
        if (informFragment.getView() == null) {
            return true;
        }
        informState = type;
        isUnrepliedInform = type == 0;
        // The unreplied filter fetches from the network. The other filters re-filter the cached
        // list through analyData, which is passed an empty string and false.
        if (type == 0) {
            informFragment.getUnrepliedInform();
        } else {
            informFragment.analyData("", false, type);
        }
        // The menu is rebuilt so the checkmark moves to the chosen filter.
        getActivity().supportInvalidateOptionsMenu();
        return true;
    }

    /**
     * 团队筛选：传入当前的团队列表，使其保持不变
     */
    private boolean filterTeam(int type) {
        if (teamFragment.getView() == null) {
            return true;
        }
        // The state is stored before the list is rebuilt, so the checkmark set in
        // onPrepareOptionsMenu matches the filter applied.
        teamState = type;
        teamFragment.analyData(NewSingleTeamFragment.teamList, false, type);
        getActivity().supportInvalidateOptionsMenu();
        return true;
    }
}
