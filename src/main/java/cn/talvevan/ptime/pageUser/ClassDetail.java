/*
 * Shows one course from the local class table. The class_id extra is looked up through the
 * ClassTableDao singleton, and the course's fields are written straight into the layout's text
 * views. The week line combines start week, end week, weekday and period. For example, weekStart
 * 1, weekEnd 16, weekN 3 and classN "1-2" render as "1-16周   周3   1-2节".
 */
package cn.talvevan.ptime.pageUser;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.ClassTableDao;
import cn.talvevan.ptime.object.ClassTableItem;

/**
 * 课程详情：从本地课程表(class_table)读取课表中点开的一门课并显示。
 */
public class ClassDetail extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_detail);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("课程详情");

        // The id arrives as a String extra and is passed unchanged to getSingleClass.
        String classId = getIntent().getStringExtra("class_id");
        ClassTableItem classTableItem = ClassTableDao.getInstance(this).getSingleClass(this, classId);

        ((TextView) findViewById(R.id.class_detail_name)).setText(classTableItem.getSubjectName());
        ((TextView) findViewById(R.id.class_detail_teacher)).setText(classTableItem.getTeacherName());
        ((TextView) findViewById(R.id.class_detail_location)).setText(classTableItem.getAddr());
        // 与课表多课程对话框相同的写法：起止周、星期、节次
        ((TextView) findViewById(R.id.class_detail_week)).setText(classTableItem.getWeekStart() + "-"
                + classTableItem.getWeekEnd() + "周" + "   周" + classTableItem.getWeekN() + "   "
                + classTableItem.getClassN() + "节");
        ((TextView) findViewById(R.id.class_detail_others)).setText(classTableItem.getOthers());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen; every item, handled or not, still reaches the
                // superclass.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
