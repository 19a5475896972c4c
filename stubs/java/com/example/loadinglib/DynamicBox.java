// Stand-in for com.example.loadinglib.DynamicBox: shows a loading or an error ("click to retry") view over a target view.
package com.example.loadinglib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DynamicBox {
    private FrameLayout frame;
    private LinearLayout loadingLayout;
    private TextView loadingText;
    private LinearLayout exceptionLayout;
    private TextView exceptionTitle;
    private TextView exceptionMessage;

    /** Puts the target into a frame at its place in its parent; the views are shown over it. */
    public DynamicBox(Context context, View targetView) {
        build(context);
        ViewGroup parent = (ViewGroup) targetView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(targetView);
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            parent.removeViewAt(index);
            frame.addView(targetView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parent.addView(frame, index, params);
        }
    }

    /** The flag is not used by this stand-in. */
    public DynamicBox(Context context, View targetView, boolean flag) {
        this(context, targetView);
    }

    /** Inflates the layout and makes it, with the views over it, the activity's content. */
    public DynamicBox(Context context, int layoutId) {
        build(context);
        View content = LayoutInflater.from(context).inflate(layoutId, frame, false);
        frame.addView(content, 0);
        ((Activity) context).setContentView(frame);
    }

    private void build(Context context) {
        frame = new FrameLayout(context);

        loadingLayout = panel(context);
        loadingLayout.addView(new ProgressBar(context));
        loadingText = text(context, "加载中…");
        loadingLayout.addView(loadingText);

        exceptionLayout = panel(context);
        exceptionTitle = text(context, "加载失败");
        exceptionLayout.addView(exceptionTitle);
        exceptionMessage = text(context, "点击重试");
        exceptionLayout.addView(exceptionMessage);

        frame.addView(loadingLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(exceptionLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hideAll();
    }

    private static LinearLayout panel(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        layout.setClickable(true); // the content under it takes no touches meanwhile
        return layout;
    }

    private static TextView text(Context context, String words) {
        TextView textView = new TextView(context);
        textView.setText(words);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 16, 0, 0);
        return textView;
    }

    public void setLoadingMessage(String message) {
        loadingText.setText(message);
    }

    public void setOtherExceptionTitle(String title) {
        exceptionTitle.setText(title);
    }

    public void setOtherExceptionMessage(String message) {
        exceptionMessage.setText(message);
    }

    /** Called when the error view is clicked (retry). */
    public void setClickListener(View.OnClickListener listener) {
        exceptionLayout.setOnClickListener(listener);
    }

    public void showLoadingLayout() {
        exceptionLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public void showExceptionLayout() {
        loadingLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
    }

    public void hideAll() {
        loadingLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.GONE);
    }
}
