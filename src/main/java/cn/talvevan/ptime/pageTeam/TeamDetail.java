/*
 * Shows one team's detail screen. Team attributes come from the launching Intent and are copied
 * into fields, and those fields are forwarded as extras to whichever per-team screen the user
 * opens. Seven grid items and a floating actions menu drive that navigation. While the menu is
 * expanded a half-transparent overlay is shown, and tapping the overlay or pressing back collapses
 * the menu. A touch listener on the outer ScrollView stretches the logo and pushes the content
 * down during a downward drag, and resets both on release. The user id and token live in
 * NewMainActivity statics and are saved to, and restored from, the instance-state bundle.
 */
package cn.talvevan.ptime.pageTeam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.easemob.EaseChatActivity;
import cn.talvevan.ptime.fragment.TeamFragment;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.pageMessage.MessageList;
import cn.talvevan.ptime.tools.CommonTools;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Every view reference and every team field is filled in onCreate; the listeners registered there
 * read these fields later, so they must not run before onCreate.
 */
public class TeamDetail extends BaseActivity {

    /**
     * Activity itself, kept as a field so the anonymous listeners can build Intents and Toasts
     * without qualifying the outer class.
     */
    private Context context = this;
    /**
     * Copied from the static at construction; onCreate overwrites it when a saved state exists.
     */
    private int userId = NewMainActivity.userId;
    private GridView gview;
    private List<Map<String, Object>> data_list;
    private SimpleAdapter sim_adapter;
    private ImageView ivTeamBack;
    private TextView textViewTeamName;
    private ViewGroup.LayoutParams teamLogoWrapParams;
    private LinearLayout linearLayoutGridViewWrap;
    private LinearLayout linearLayoutContentWrap;
    /**
     * Pixel width of the screen, used as both the width and height of the square logo at rest.
     */
    private int screenWidth;
    private boolean clickButtonMenu = false;
    private FloatingActionsMenu floatingActionsMenu;
    private FloatingActionButton actionA;
    private View actionB;
    private FloatingActionButton actionC;
    private FloatingActionButton actionD;
    private ScrollView scrollViewWhole;
    /**
     * Raw Y of the last ACTION_DOWN, the origin that drag distances are measured from.
     */
    private float contentWrapStartPos;
    private int teamAssetId;
    private LinearLayout linearLayout;
    private LinearLayout linearLayoutButtonWrap;
    private LinearLayout linearLayoutButtonMenu;
    private float contentWrapEndPos;
    /**
     * 90dp converted to pixels; drags are only applied while the distance is below twice this
     * value.
     */
    private float contentWrapMaxDistance;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * One listener instance per activity, but the set of URIs it remembers is static, so fade-ins
     * are decided across all instances.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private String teamIcon;
    private String teamName;
    private String teamCreateTime;
    private int teamId;
    private int teamLeaderId;
    private String teamEaseId;
    private String teamLeaderName;
    private String teamContent;
    private int teamIsPublic;
    private int teamIsVerified;
    private int teamMemberCount;
    /**
     * Colours for the overlay when the menu is collapsed and expanded, looked up once in onCreate.
     */
    private int colorTransparent;
    private int colorTransparentHalf;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        // The saved bundle only holds the user id and the token, so only those two are restored
        // here; all team data is read again from the Intent.
        if (savedInstanceState != null) {
            this.userId = savedInstanceState.getInt("user_id", 0);
            // Missing keys fall back to 0 and an empty string.
            NewMainActivity.userToken = savedInstanceState.getString("token", "");
        }
        setContentView(R.layout.activity_team_detail);
        // 创建DisplayImageOptions
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)
                .showImageForEmptyUri(R.drawable.broken360)
                .showImageOnFail(R.drawable.broken360)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ActionBar actionBar = getSupportActionBar();
        // Makes the home icon act as up; onOptionsItemSelected finishes the activity when it is
        // pressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Intent tempIntent = getIntent();
        // A team id of 0 means the extra was absent; the create-notice button checks for this.
        teamId = tempIntent.getIntExtra("team_id", 0);
        // An empty ease id is replaced with a fixed group id, so the chat item always receives a
        // non-empty chat_id.
        teamEaseId = tempIntent.getStringExtra("team_ease_id").length() == 0 ? "114355374424850960" : tempIntent.getStringExtra("team_ease_id");
        teamIcon = tempIntent.getStringExtra("team_icon");
        teamName = tempIntent.getStringExtra("team_name");
        teamLeaderId = tempIntent.getIntExtra("team_leader_id", 0);
        teamAssetId = tempIntent.getIntExtra("team_asset_id", 0);
        teamLeaderName = tempIntent.getStringExtra("team_leader_name");
        teamCreateTime = tempIntent.getStringExtra("team_create_time");
        teamContent = tempIntent.getStringExtra("team_content");
        teamIsPublic = tempIntent.getIntExtra("team_is_public", 0);
        teamIsVerified = tempIntent.getIntExtra("team_is_verified", 0);
        // Defaults to one member, not zero, when the extra is absent.
        teamMemberCount = tempIntent.getIntExtra("team_member_count", 1);
        /** 设置状态栏透明 */
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Fully transparent action bar backgrounds let the logo show behind the bar and the
            // translucent status bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
            actionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        }
        /*** 设置logo背景*/
        ivTeamBack = (ImageView) findViewById(R.id.team_detail_team_logo);
        // A null or empty icon path falls back to a fixed broken-image path on the same host; both
        // URLs get the same "-1080" suffix.
        if (teamIcon == null || teamIcon.length() == 0) {
            imageLoader.displayImage("http://source.media-host.example/" + "upload/images/broken.png" + "-1080", ivTeamBack, options, animateFirstListener);
        } else {
            imageLoader.displayImage("http://source.media-host.example" + teamIcon + "-1080", ivTeamBack, options, animateFirstListener);
        }
        textViewTeamName = (TextView) findViewById(R.id.team_detail_team_name);
        textViewTeamName.setText(teamName);
        screenWidth = CommonTools.getScreenWidth(context);
        // This same params object is mutated on every move and release, then reapplied with
        // setLayoutParams so the new size takes effect.
        teamLogoWrapParams = ivTeamBack.getLayoutParams();
        linearLayoutContentWrap = (LinearLayout) findViewById(R.id.team_detail_content_wrap);
        floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.multiple_actions);
        contentWrapMaxDistance = DensityUtil.dip2px(context, 90);
        // The outer ScrollView gets the touch listener below; the listener only reacts to downward
        // drags.
        scrollViewWhole = (ScrollView) findViewById(R.id.whole_scroll_team_detail);
        // 下拉时放大头图并下移内容，松手复位
        scrollViewWhole.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        contentWrapStartPos = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float tempPos = event.getY();
                        // Positive means the finger moved down from where it touched.
                        float tempPosDistance = tempPos - contentWrapStartPos;
                        // Example with a max distance of 270px: a 300px drag is inside (0, 540),
                        // so the content is scrolled to -150, moving it down 150px, and the logo
                        // grows to screenWidth + 100 on each side. Drags outside the window are
                        // ignored, so the last applied size stays until release.
                        if (tempPosDistance > 0 && tempPosDistance < contentWrapMaxDistance * 2) {
                            // The cast binds to the distance before negation and division, so the
                            // int result truncates toward zero; 301 also gives -150.
                            linearLayoutContentWrap.scrollTo(0, -(int) tempPosDistance / 2);
                            teamLogoWrapParams.width = (int) (screenWidth + tempPosDistance / 3);
                            teamLogoWrapParams.height = (int) (screenWidth + tempPosDistance / 3);
                            ivTeamBack.setLayoutParams(teamLogoWrapParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Every release restores the content offset and the square logo size,
                        // whether or not a drag took place.
                        linearLayoutContentWrap.scrollTo(0, 0);
                        teamLogoWrapParams.width = screenWidth;
                        teamLogoWrapParams.height = screenWidth;
                        ivTeamBack.setLayoutParams(teamLogoWrapParams);
                        // Counts every release on the scroll view, taps included; on the tenth one
                        // a Snackbar appears and the count starts over.
                        eggCount += 1;
                        if (eggCount == 10) {
                            // Uses the grid wrapper as the Snackbar anchor; it is assigned later
                            // in onCreate, before any touch can be delivered.
                            Snackbar.make(linearLayoutGridViewWrap, "您也太无聊了吧~~~", Snackbar.LENGTH_SHORT).show();
                            eggCount = 0;
                        }
                        break;
                }
                // Returning false lets the ScrollView's own onTouchEvent scroll the page as well.
                return false;
            }
        });
        gview = (GridView) findViewById(R.id.team_detail_gridview);
        data_list = new ArrayList<Map<String, Object>>();
        // Fills data_list from the icon and iconName arrays before the adapter is built, so the
        // grid shows every item on first layout.
        getData();
        String[] from = {"image", "text"};
        int[] to = {R.id.image, R.id.text};
        // Maps each row's "image" and "text" entries onto the item layout's image and text views.
        sim_adapter = new SimpleAdapter(this, data_list, R.layout.team_detail_item, from, to);
        gview.setAdapter(sim_adapter);
        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of iconName. Each case starts its screen and then
                // collapses the floating menu so it is closed on return.
                switch (position) {
                    case 0:// 团队通知
                        Intent intentMessage = new Intent(context, MessageList.class);
                        // The notice list is keyed by the team's asset id, not by teamId.
                        intentMessage.putExtra("asset_id", teamAssetId);
                        intentMessage.putExtra("asset_name", teamName);
                        startActivity(intentMessage);
                        floatingActionsMenu.collapse();
                        break;
                    case 1:// 讨论区
                        /**
                         * 环信聊天
                         */
                        Intent intentEase = new Intent(context, EaseChatActivity.class);
                        // Opens the team's group conversation using the ease id prepared above.
                        intentEase.putExtra("chat_type", "group");
                        intentEase.putExtra("chat_id", teamEaseId);
                        intentEase.putExtra("chat_name", teamName);
                        startActivity(intentEase);
                        floatingActionsMenu.collapse();
                        break;
                    case 2:// 团队成员
                        Intent intentMember = new Intent(context, TeamMember.class);
                        intentMember.putExtra("choose_team_id", teamId);
                        intentMember.putExtra("team_leader_id", teamLeaderId);
                        intentMember.putExtra("team_name", teamName);
                        intentMember.putExtra("team_member_count", teamMemberCount);
                        startActivity(intentMember);
                        floatingActionsMenu.collapse();
                        break;
                    case 3:// 团队设置
                        Intent intentSetting = new Intent(context, TeamSetting.class);
                        intentSetting.putExtra("team_id", teamId);
                        intentSetting.putExtra("team_name", teamName);
                        intentSetting.putExtra("team_leader_id", teamLeaderId);
                        startActivity(intentSetting);
                        floatingActionsMenu.collapse();
                        break;
                    case 4:// 团队信息
                        Intent intentInfo = new Intent(context, TeamInfo.class);
                        intentInfo.putExtra("team_id", teamId);
                        intentInfo.putExtra("team_name", teamName);
                        intentInfo.putExtra("team_leader_id", teamLeaderId);
                        intentInfo.putExtra("team_leader_name", teamLeaderName);
                        intentInfo.putExtra("team_content", teamContent);
                        intentInfo.putExtra("team_create_time", teamCreateTime);
                        intentInfo.putExtra("team_icon", teamIcon);
                        intentInfo.putExtra("team_is_public", teamIsPublic);
                        intentInfo.putExtra("team_is_verified", teamIsVerified);
                        startActivity(intentInfo);
                        floatingActionsMenu.collapse();
                        break;
                    case 5:  //团队账目
                        Intent intentAccount = new Intent(context, TeamAccount.class);
                        intentAccount.putExtra("team_id", teamId);
                        intentAccount.putExtra("team_name", teamName);
                        startActivity(intentAccount);
                        floatingActionsMenu.collapse();
                        break;
                    case 6:  //团队课表
                        Intent intentSchedule = new Intent(context, TeamSchedule.class);
                        intentSchedule.putExtra("team_id", teamId);
                        startActivity(intentSchedule);
                        floatingActionsMenu.collapse();
                        break;
                }
            }
        });
        // Assigned before any listener can fire, because the Snackbars in the touch listener and
        // the create button use it.
        linearLayoutGridViewWrap = (LinearLayout) findViewById(R.id.team_detail_gridview_wrap);
        // Grid rows at three items per row. With 7 names, 7 % 3 = 1, so integer 7 / 3 = 2 plus 1
        // gives 3 rows, or 330dp.
        int rest = iconName.length % 3;
        int lines = rest > 0 ? (int) Math.ceil(iconName.length / 3) + 1 : (int) Math.ceil(iconName.length / 3);
        int i = lines * DensityUtil.dip2px(context, 110);
        // Fixing the grid's height to the computed rows lays out every item at once inside the
        // outer ScrollView.
        gview.getLayoutParams().height = i;
        // Both colours are resolved once so the menu callbacks only swap preloaded values.
        colorTransparent = getResources().getColor(R.color.transparent);
        colorTransparentHalf = getResources().getColor(R.color.transparent_half);
        linearLayout = (LinearLayout) findViewById(R.id.team_detail_button_menu_wrap);
        // The overlay covering the page while the menu is open; tapping anywhere on it closes the
        // menu.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingActionsMenu.collapse();
            }
        });
        // Starts hidden; only the menu-expanded callback shows it.
        linearLayout.setVisibility(View.GONE);
        // Keeps the overlay in step with the menu: visible and dimmed when expanded, gone and
        // transparent when collapsed.
        floatingActionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                System.out.println("expanded");
                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.setBackgroundColor(colorTransparentHalf);
            }

            @Override
            public void onMenuCollapsed() {
                System.out.println("collapsed");
                linearLayout.setVisibility(View.GONE);
                linearLayout.setBackgroundColor(colorTransparent);
            }
        });
        actionA = (FloatingActionButton)findViewById(R.id.action_create);
        actionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the team id is 0 (the missing-extra default), a message is shown and the
                // notice screen is not opened.
                if (teamId == 0) {
                    Snackbar.make(linearLayoutGridViewWrap, "团队信息出错", Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent teamRightBtnIntent = new Intent(context, CreateInform.class);
                    // Tells the notice screen it was opened from a team, and passes the team id,
                    // name and asset id to it.
                    teamRightBtnIntent.putExtra("direct_team_create", true);
                    teamRightBtnIntent.putExtra("direct_team_id", teamId);
                    teamRightBtnIntent.putExtra("direct_team_name", teamName);
                    teamRightBtnIntent.putExtra("direct_team_asset_id", teamAssetId);
                    startActivity(teamRightBtnIntent);
                    floatingActionsMenu.collapse();
                }
            }
        });
        actionC = (FloatingActionButton)findViewById(R.id.action_invite);
        actionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite screen receives the team's id, name, leader id and icon path.
                Intent teamInviteIntent = new Intent(context, InviteMethod.class);
                teamInviteIntent.putExtra("team_id", teamId);
                teamInviteIntent.putExtra("team_name", teamName);
                teamInviteIntent.putExtra("team_leader_id", teamLeaderId);
                teamInviteIntent.putExtra("team_icon", teamIcon);
                startActivity(teamInviteIntent);
                floatingActionsMenu.collapse();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IUiListener listener = new ShareListener();
        // Writes the request code, result code and returned Intent to standard output.
        System.out.println("in activity result , requestCode : " + requestCode + " resultCode : " + resultCode + " data : " + String.valueOf(data));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach here; they are logged by action and always
        // reported as handled.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                System.out.println("activity action down : " + event.getY());
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("activity action up : " + event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                System.out.println("activity action move : " + event.getY());
                break;
        }
        return true;
    }

    private int[] icon = {R.drawable.ic_announcement_grey600_36dp, R.drawable.ic_question_answer_grey600_48dp, R.drawable.ic_account_child_grey600_48dp_real,
            R.drawable.ic_settings_applications_grey600_48dp,R.drawable.ic_class_grey600_48dp,
            R.drawable.ic_class_grey600_48dp, R.drawable.ic_class_grey600_48dp,
    };
    private String[] iconName = {"团队通知", "讨论区","团队成员", "团队设置","团队信息", "团队账目", "团队课表"};

    public List<Map<String, Object>> getData() {
        for (int i = 0; i < icon.length; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", icon[i]);
            map.put("text", iconName[i]);
            data_list.add(map);
        }
        return data_list;
    }

    @Override
    public void onResume() {
        // When the team list has flagged a refresh, this screen closes itself as soon as it comes
        // back to the foreground.
        if (TeamFragment.setResumeRefresh) {
            finish();
        }
        super.onResume();
        // Shake feedback is registered only between resume and pause, so it never stays active
        // while the screen is in the background.
        PgyFeedbackShakeManager.register(this,true);
        // The threshold is set again on every resume, right after registering.
        PgyFeedbackShakeManager.setShakingThreshold(1200);
    }

    @Override
    public void onPause() {
        super.onPause();
        PgyFeedbackShakeManager.unregister();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the team-detail menu resource; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_team_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (item.getItemId()) {
            // Up navigation finishes this screen directly rather than going through a parent
            // Intent.
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        // Every item, home included, is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open floating menu and only finishes the screen on a second press;
        // both branches consume the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (floatingActionsMenu.isExpanded()) {
                floatingActionsMenu.collapse();
            } else {
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Declared here but initialised at construction, before onCreate runs, so the touch listener
     * starts counting from 0.
     */
    private int eggCount = 0;//彩蛋计数器

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the static user id, not this instance's field, together with the static token.
        outState.putInt("user_id", NewMainActivity.userId);
        outState.putString("token", NewMainActivity.userToken);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already restored the field and token; this step pushes the saved
        // id back into the static so other screens see it.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getInt("user_id", 0);
            NewMainActivity.userId = userId;
        }
    }

    /**
     * Static so that it holds no reference to the activity; the URI list is shared by every
     * instance and is not cleared anywhere in this class.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * A synchronized list, because load callbacks and new instances can touch it at the same
         * time.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means no image arrived, so there is nothing to animate and the URI is
            // not recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful load of a URI fades in over 500ms; later loads of the
                // same URI, for example from the memory cache, appear at once.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Inner, not static, because each callback shows a Toast with the activity context.
     */
    private class ShareListener implements IUiListener {
        @Override
        public void onCancel() {
            // Each callback only shows a short Toast: cancelled, succeeded or failed.
            Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object arg0) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError arg0) {
            Toast.makeText(context, "分享出错", Toast.LENGTH_SHORT).show();
        }
    }
}
