// Stand-in for the Pgyer SDK's PgyFeedback: a plain feedback dialog; what is sent is kept in a list.
package com.pgyersdk.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.pgyersdk.views.PgyerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pgyer SDK sends feedback to its service, but this stub only shows a plain text dialog and
 * appends each sent text to sentFeedback.
 */
public class PgyFeedback {
    private static final PgyFeedback instance = new PgyFeedback();

    /** The feedback texts sent, in order. */
    public static final List<String> sentFeedback = new ArrayList<String>();

    public static PgyFeedback getInstance() {
        return instance;
    }

    public void showDialog(Activity activity) {
        TextView title = new TextView(activity);
        title.setText("意见反馈");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(32, 24, 32, 24);
        title.setBackgroundColor(Color.parseColor(PgyerDialog.getDialogTitleBackgroundColor()));
        final EditText editText = new EditText(activity);
        editText.setHint("请输入您的意见或建议");
        new AlertDialog.Builder(activity)
                .setCustomTitle(title)
                .setView(editText)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sentFeedback.add(editText.getText().toString());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
