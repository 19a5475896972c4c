/*
 * Lets the user enter a phone number for receiving notices and stores it as inform method 4
 * through InformMethodDao, then opens NewMainActivity and closes itself. The field starts with the
 * stored number. On save, an empty stored number leads to a new item written through
 * checkInformMethod, and a non-empty one leads to updateInformMethod on the same id.
 */
package cn.talvevan.ptime.pageApp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.object.InformMethodItem;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

/**
 * 绑定手机：保存接收通知用的手机号（通知方式 4），然后进入主界面。
 */
public class BindPhone extends BaseActivity {

    //手机号所在的通知方式id，与 InformMethodDao.getPhoneNumber 一致
    private static final int PHONE_METHOD_ID = 4;

    private Context context = this;
    private InformMethodDao informMethodDao;
    private MaterialEditText editTextPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        getSupportActionBar().setTitle("绑定手机");
        informMethodDao = InformMethodDao.getInstance(context);

        editTextPhone = (MaterialEditText) findViewById(R.id.bind_phone_number);
        // getPhoneNumber is read once here for the prefill and again on each click, so the
        // insert-or-update choice follows the value stored at click time.
        editTextPhone.setText(informMethodDao.getPhoneNumber(context));
        Button buttonBind = (Button) findViewById(R.id.bind_phone_button);
        buttonBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed first, so a number of only spaces counts as empty and is
                // rejected.
                String phone = editTextPhone.getText().toString().trim();
                if (phone.length() == 0) {
                    Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (informMethodDao.getPhoneNumber(context).length() == 0) {
                    //还没有这条通知方式，写入一条
                    ArrayList<InformMethodItem> informMethodItems = new ArrayList<InformMethodItem>();
                    // The new item carries id 4, the name shown in the method list and the trimmed
                    // phone as its value.
                    informMethodItems.add(new InformMethodItem(PHONE_METHOD_ID, "短信", "", phone, 0));
                    informMethodDao.checkInformMethod(context, informMethodItems);
                } else {
                    informMethodDao.updateInformMethod(context, PHONE_METHOD_ID, phone);
                }
                Toast.makeText(context, "手机号已保存", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(context, NewMainActivity.class));
                // Finishing after starting the main screen keeps Back from returning to this page.
                finish();
            }
        });
    }
}
