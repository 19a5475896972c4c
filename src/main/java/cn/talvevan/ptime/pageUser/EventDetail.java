/*
 * Displays one event passed in entirely through intent extras, from the personal calendar or a
 * team schedule. The "edit" menu item forwards the same values to CreateEvent in edit mode.
 * onCreate copies each extra into a field, and textOf turns null strings into "", so the views and
 * the later edit Intent carry no null for those fields. The fields are the only state the menu
 * handler reads, so they are filled in onCreate before the menu can act on them.
 */
package cn.talvevan.ptime.pageUser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;

/**
 * 日程详情：显示个人日历或团队日程中点开的一个日程，菜单"编辑"以编辑模式打开 CreateEvent。
 */
public class EventDetail extends BaseActivity {

    private Context context = this;

    /**
     * Stays 0 when the caller sent no event_id, and is then passed to CreateEvent as 0.
     */
    private int eventId;
    private String eventName;
    private String eventStart;
    private String eventEnd;
    private String eventDescription;
    private String eventUntil;
    private String eventCalendar;
    private String eventRemind;
    /**
     * Unlike the other strings, this one does not go through textOf, so it stays null when the
     * extra is absent and is forwarded as null.
     */
    private String eventRRule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("日程详情");

        Intent intent = getIntent();
        eventId = intent.getIntExtra("event_id", 0);
        eventName = textOf(intent.getStringExtra("event_name"));
        eventStart = textOf(intent.getStringExtra("event_start"));
        eventEnd = textOf(intent.getStringExtra("event_end"));
        eventDescription = textOf(intent.getStringExtra("event_description"));
        eventUntil = textOf(intent.getStringExtra("event_until"));
        eventCalendar = textOf(intent.getStringExtra("event_calendar"));
        eventRRule = intent.getStringExtra("event_rrule");
        // 团队日程不传提醒方式，按"不提醒"显示
        eventRemind = intent.getStringExtra("event_remind");
        // Substituting the display text here also means CreateEvent receives "不提醒" rather than
        // null when a team event is edited.
        if (eventRemind == null) {
            eventRemind = "不提醒";
        }

        ((TextView) findViewById(R.id.event_detail_name)).setText(eventName);
        ((TextView) findViewById(R.id.event_detail_start)).setText(eventStart);
        ((TextView) findViewById(R.id.event_detail_end)).setText(eventEnd);
        ((TextView) findViewById(R.id.event_detail_description)).setText(eventDescription);
        ((TextView) findViewById(R.id.event_detail_until)).setText(eventUntil);
        ((TextView) findViewById(R.id.event_detail_calendar)).setText(eventCalendar);
        ((TextView) findViewById(R.id.event_detail_remind)).setText(eventRemind);
    }

    /**
     * Turns a missing extra into an empty string; non-null values pass through unchanged.
     */
    private String textOf(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event_detail, menu);
        // Returning true makes the inflated menu, with its edit item, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.event_detail_edit:
                Intent intentEdit = new Intent(context, CreateEvent.class);
                // Flags the launch as an edit and sends back every value this screen received,
                // with nulls already replaced except for the recurrence rule.
                intentEdit.putExtra("is_edit", true);
                intentEdit.putExtra("event_id", eventId);
                intentEdit.putExtra("event_name", eventName);
                intentEdit.putExtra("event_start", eventStart);
                intentEdit.putExtra("event_end", eventEnd);
                intentEdit.putExtra("event_description", eventDescription);
                intentEdit.putExtra("event_until", eventUntil);
                intentEdit.putExtra("event_calendar", eventCalendar);
                intentEdit.putExtra("event_remind", eventRemind);
                intentEdit.putExtra("event_rrule", eventRRule);
                startActivity(intentEdit);
                // 编辑后详情已过期，回到日历列表
                finish();
                break;
            default:
                break;
        }
        // Both handled cases still fall through to the superclass, and its return value is what
        // the framework gets.
        return super.onOptionsItemSelected(item);
    }
}
