package cn.talvevan.ptime.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling main page of the user tab. Nothing is asked of it beyond a ScrollView.
 */
public class BindScrollView extends ScrollView {

    public BindScrollView(Context context) {
        super(context);
    }

    public BindScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BindScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
