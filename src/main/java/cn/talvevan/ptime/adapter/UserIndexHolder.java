/*
 * Holds the views of one item_user_index row, looked up once by id when the holder is created.
 * UserIndexAdapter can then bind recycled rows without searching the view tree again.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class UserIndexHolder extends RecyclerView.ViewHolder {

    /**
     * Picture-layout and text-layout wrappers; the adapter shows exactly one of them per bind,
     * depending on the entry's template.
     */
    LinearLayout linearLayoutItemWrap;
    LinearLayout linearLayoutItemTextWrap;
    TextView textViewItemTextContent;
    /**
     * Its height is reset on every bind, to 150 dp for template 2 and to 84 dp for any other
     * template.
     */
    FrameLayout frameLayout;
    ImageView imageViewWhole;
    ImageView ivAppLogo;
    TextView tvAppName;
    ImageView ivAppAll;
    TextView tvAppContent;
    LinearLayout llArrowTop;
    LinearLayout llArrowBottom;
    LinearLayout llTitleWrap;
    ImageView ivArrowTop;
    ImageView ivArrowBottom;
    /**
     * Arrow areas of the text layout; their handlers are cleared when an empty entry is bound.
     */
    LinearLayout linearLayoutTextTop;
    LinearLayout linearLayoutTextBottom;

    /**
     * Each cast must match the view type declared in the layout, or it throws ClassCastException.
     * An id missing from the layout leaves its field null.
     */
    public UserIndexHolder(View itemView) {
        super(itemView);
        linearLayoutItemWrap = (LinearLayout) itemView.findViewById(R.id.item_wrap);
        linearLayoutItemTextWrap = (LinearLayout) itemView.findViewById(R.id.item_text_wrap);
        textViewItemTextContent= (TextView)itemView.findViewById(R.id.item_text_content);
        frameLayout = (FrameLayout) itemView.findViewById(R.id.user_index_whole);
        imageViewWhole = (ImageView)itemView.findViewById(R.id.imageview_whole);

        ivAppLogo = (ImageView)itemView.findViewById(R.id.user_index_app_logo);
        tvAppName = (TextView)itemView.findViewById(R.id.user_index_app_name);
        ivAppAll = (ImageView)itemView.findViewById(R.id.user_index_app_all);
        tvAppContent = (TextView)itemView.findViewById(R.id.user_index_app_item_content);

        llArrowTop = (LinearLayout)itemView.findViewById(R.id.user_index_arrow_top);
        llArrowBottom = (LinearLayout)itemView.findViewById(R.id.user_index_arrow_bottom);
        llTitleWrap = (LinearLayout) itemView.findViewById(R.id.title_wrap_bg);

        ivArrowTop = (ImageView)itemView.findViewById(R.id.iv_arrow_top);
        ivArrowBottom = (ImageView)itemView.findViewById(R.id.iv_arrow_bottom);

        linearLayoutTextTop = (LinearLayout)itemView.findViewById(R.id.user_text_arrow_top);
        linearLayoutTextBottom = (LinearLayout)itemView.findViewById(R.id.user_text_arrow_bottom);


    }
}
