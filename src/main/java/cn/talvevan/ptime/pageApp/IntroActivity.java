/*
 * Shows a three-page guide in a ViewPager, with a button on the last page. The entry mode comes
 * from the static startType: true means the page was opened from the splash screen, and the button
 * then goes to the main screen or the login page depending on the saved login status. False means
 * the page was opened from settings, and the button only closes the page. onCreate copies the flag
 * into fromSplash and resets it to true. fromSplash is also saved in the instance state, so it
 * survives recreation.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;

/**
 * 新手引导：几页介绍应用的功能。从启动页进入时，最后一页的按钮进入登录页（已登录则进入主界面）；
 * 从设置页进入（startType为false）时只关闭本页。
 */
public class IntroActivity extends AppCompatActivity {

    //true：从启动页进入；设置页打开前置为false
    public static boolean startType = true;

    private Context context = this;
    /**
     * The entry mode for this instance, so the reset of the static flag does not change this
     * page's behaviour.
     */
    private boolean fromSplash = true;

    private String[] introTitles = {"校园通知", "团队", "日程"};
    private String[] introContents = {
            "学校和老师的通知直接送到手机，一键回复，谁已读谁未回一目了然",
            "创建或加入团队，发布团队通知，在讨论区里随时交流",
            "课表、活动和个人日程放在一起，到时提醒，不再错过"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记下本次的进入方式，之后从启动页进入时仍按启动流程走
        fromSplash = savedInstanceState != null ? savedInstanceState.getBoolean("fromSplash", startType) : startType;
        // Resetting to true means any later opening counts as coming from the splash screen unless
        // a caller sets false again just before starting this page.
        startType = true;
        setContentView(R.layout.activity_intro);
        getSupportActionBar().hide();

        ViewPager viewPager = (ViewPager) findViewById(R.id.intro_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The page count comes from introTitles; introContents is indexed with the same
                // position, so both arrays need the same length.
                return introTitles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = LayoutInflater.from(context).inflate(R.layout.item_intro, container, false);
                ((TextView) page.findViewById(R.id.intro_title)).setText(introTitles[position]);
                ((TextView) page.findViewById(R.id.intro_content)).setText(introContents[position]);
                Button buttonStart = (Button) page.findViewById(R.id.intro_start);
                // Only the last page (index 2 with three titles) shows the button; on other pages
                // it keeps its layout visibility.
                if (position == introTitles.length - 1) {
                    buttonStart.setVisibility(View.VISIBLE);
                    buttonStart.setText(fromSplash ? "开始使用" : "知道了");
                    buttonStart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goNext();
                        }
                    });
                }
                // Each inflated page is added here and removed in destroyItem, and the page itself
                // is the key object that isViewFromObject compares.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromSplash", fromSplash);
    }

    /**
     * 从启动页进入：已登录进入主界面，否则进入登录页；从设置页进入：直接关闭
     */
    private void goNext() {
        if (fromSplash) {
            // login_status is the flag LoginActivity writes as true after a successful login; if
            // it is missing, the user goes to the login page.
            boolean isActive = getSharedPreferences("user_info", MODE_PRIVATE).getBoolean("login_status", false);
            startActivity(new Intent(context, isActive ? NewMainActivity.class : LoginActivity.class));
        }
        // The guide closes in both modes; from settings, nothing new is started, so the previous
        // screen shows again.
        finish();
    }
}
