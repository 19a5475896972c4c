/*
 * Lets the user pick a team and then members of that team as message receivers, showing the picks
 * in two text fields. Focusing or tapping the team field opens TeamChoose. The member field opens
 * TeamMember with the chosen team id, or shows a toast when no team is chosen yet. Results come
 * back through public static fields and flags, which onResume copies into instance fields and the
 * views and then clears. An intent flag can preset the team directly, and shake feedback is
 * registered in onResume and unregistered in onPause.
 */
package cn.talvevan.ptime.pageMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.ChooseMemberItem;
import cn.talvevan.ptime.pageTeam.TeamChoose;
import cn.talvevan.ptime.pageTeam.TeamMember;

import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class ReceiverList extends BaseActivity {

    private Context context = this;

    ///////////////////////////////////////// 设置变量用来接受返回值 /////////////////////////////////////////

    private List<ChooseMemberItem> allMemberData;

    private List<ChooseMemberItem> chooseMemberData;
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    private MaterialEditText mChooseTeam;
    private MaterialEditText mChooseMember;

    /**
     * Hand-off flags read by onResume. Each one is reset to false after its value is applied, so
     * one hand-off is applied only once.
     */
    public static boolean chooseTeamBack = false;
    public static boolean chooseMemberBack = false;

    public static int chooseTeamId = 0;

    /**
     * Read only when chooseMemberBack is true. onResume calls size() on it then, so it must be
     * non-null whenever that flag is set.
     */
    public static List<ChooseMemberItem> chooseMemberStatic;

    public static String chooseTeamName = "";

    /**
     * The team currently in effect. 0 means none, and it blocks member selection.
     */
    private int ChooseTeamId;
    private String ChooseTeamName;
    private int ChooseMemberCount;

    // 直接跳转来的
    private Intent tempIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        tempIntent = getIntent();

        mChooseTeam = (MaterialEditText) findViewById(R.id.choose_team_edit);
        mChooseMember = (MaterialEditText) findViewById(R.id.choose_member_edit);

        // Focus and click both open the chooser, so it opens whether the field gains focus or is
        // tapped while already focused.
        mChooseTeam.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(context, TeamChoose.class);
                    startActivity(intent);
                }
            }
        });

        mChooseTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TeamChoose.class);
                startActivity(intent);
            }
        });

        mChooseMember.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // The chosen team id is passed on so the member screen can open in choose mode
                    // for that team.
                    if (ChooseTeamId == 0) {
                        Toast.makeText(context, "未选择团队，暂无法选择成员", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, TeamMember.class);
                        intent.putExtra("is_choose_member", true);
                        intent.putExtra("choose_team_id", ChooseTeamId);
                        startActivity(intent);
                    }
                }
            }
        });

        mChooseMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChooseTeamId == 0) {
                    Toast.makeText(context, "未选择团队，暂无法选择成员", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, TeamMember.class);
                    intent.putExtra("is_choose_member", true);
                    intent.putExtra("choose_team_id", ChooseTeamId);
                    startActivity(intent);
                }
            }
        });

    }

    // 将得到的值赋予显示页面
    @Override
    public void onResume() {
        super.onResume();

        if (chooseTeamBack) {
            ChooseTeamId = chooseTeamId;
            ChooseTeamName = chooseTeamName;

            // The displayed text uses the static name, the same value just copied into
            // ChooseTeamName.
            mChooseTeam.setText(chooseTeamName.toString());

            chooseTeamBack = false;
        }

        if (chooseMemberBack) {
            chooseMemberData = chooseMemberStatic;

            ChooseMemberCount = chooseMemberStatic.size();

            String memberList = "";
            for (ChooseMemberItem chooseMemberItem : chooseMemberStatic) {
                // Each name is followed by " , ", so two picks "A" and "B" show as "A , B , " with
                // a trailing separator.
                memberList = memberList + chooseMemberItem.getMemberName() + " , ";
            }
            mChooseMember.setText(memberList);

            chooseMemberBack = false;
        }

        // 是否直接指定了团队跳转过来的
        boolean isDirectTeam = tempIntent.getBooleanExtra("id_direct_team", false);

        if (isDirectTeam) {
            ChooseTeamId = tempIntent.getIntExtra("direct_team_id", 0);
            ChooseTeamName = tempIntent.getStringExtra("direct_team_name");
            mChooseTeam.setText(ChooseTeamName);
            // Removing the flag from the held intent means the preset team is applied only on the
            // first resume. A team picked later is not overwritten by it.
            tempIntent.removeExtra("id_direct_team");
        }
        PgyFeedbackShakeManager.register(this, true);
        // Set on every resume, since each resume registers shake feedback again after onPause
        // unregistered it.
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
        getMenuInflater().inflate(R.menu.menu_receiver_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
