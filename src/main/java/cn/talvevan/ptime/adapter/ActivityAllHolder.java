/*
 * Holds the cover ImageView and the title, time and place TextViews of one item_activity_all row,
 * found by id once when the holder is built, so that ActivityAllAdapter can fill them on each bind
 * without further lookups.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ActivityAllHolder extends RecyclerView.ViewHolder {
    TextView textViewTitle, textViewTime, textViewPlace;
    ImageView imageViewCover;

    public ActivityAllHolder(final View itemView) {
        super(itemView);
        //初始化holder中的每个组件控件，注意是在holder的构造方法中直接初始化！！！！
        imageViewCover = (ImageView) itemView.findViewById(R.id.ac_all_image);
        textViewTitle = (TextView) itemView.findViewById(R.id.ac_all_title);
        textViewTime = (TextView) itemView.findViewById(R.id.ac_all_time);
        textViewPlace = (TextView) itemView.findViewById(R.id.ac_all_place);

    }
}
