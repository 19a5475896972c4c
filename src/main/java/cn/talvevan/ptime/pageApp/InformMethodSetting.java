/*
 * Lists every inform method stored by InformMethodDao, with its name and value, and lets the user
 * edit one value in a dialog. setList reloads the items from the DAO and rebuilds the adapter from
 * them, so the list rows and informMethodItems stay in the same order. A tap looks the item up by
 * position in that list, and a save writes through updateInformMethod and then calls setList
 * again. An empty-state text is shown when there are no items.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.object.InformMethodItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知方式设置：列出本地保存的通知方式，点击修改其值
 */
public class InformMethodSetting extends BaseActivity {

    private Context context = this;
    private InformMethodDao informMethodDao;
    private ListView listView;
    private TextView textViewNone;
    /**
     * Holds the items behind the current adapter; row position n is always
     * informMethodItems.get(n), because setList replaces both together.
     */
    private ArrayList<InformMethodItem> informMethodItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform_method_setting);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("通知方式");

        informMethodDao = InformMethodDao.getInstance(context);
        textViewNone = (TextView) findViewById(R.id.inform_method_none);
        listView = (ListView) findViewById(R.id.inform_method_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into informMethodItems, which is valid because the
                // adapter was built from this same list.
                editMethodValue(informMethodItems.get(position));
            }
        });
        setList();
    }

    private void setList() {
        // The field is replaced with a fresh list on every call, so edits made elsewhere show up
        // after the next reload.
        informMethodItems = informMethodDao.getAllInformMethod(context);
        List<Map<String, Object>> data = new ArrayList<>();
        for (InformMethodItem item : informMethodItems) {
            Map<String, Object> map = new HashMap<>();
            map.put("name", item.getInformMethodName());
            // An empty value is shown as a "not set" placeholder rather than a blank row; the
            // stored value itself is left empty.
            map.put("value", item.getInformValue().length() == 0 ? "未设置" : item.getInformValue());
            data.add(map);
        }
        listView.setAdapter(new SimpleAdapter(context, data, R.layout.item_inform_method,
                new String[]{"name", "value"}, new int[]{R.id.inform_method_name, R.id.inform_method_value}));
        // With zero items the list is empty and only the "none" text is visible.
        textViewNone.setVisibility(informMethodItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void editMethodValue(final InformMethodItem item) {
        final EditText editText = new EditText(context);
        editText.setText(item.getInformValue());
        // Places the cursor after the current value so the user can append to it or delete from
        // the end.
        editText.setSelection(editText.getText().length());
        new AlertDialog.Builder(context)
                .setTitle(item.getInformMethodName())
                .setView(editText)
                .setPositiveButton("保 存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The value is trimmed before saving, and no empty check is made, so
                        // clearing the field stores an empty value, which then shows as "not set".
                        informMethodDao.updateInformMethod(context, item.getInformMethodID(), editText.getText().toString().trim());
                        // Rebuilding the list after the write makes the row show the saved value.
                        setList();
                        Snackbar.make(listView, "已保存", Snackbar.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
