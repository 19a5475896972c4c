/*
 * Holds one app row's views and implements the drag callbacks that paint the row light gray when
 * it is selected and clear the color afterwards.
 */
package cn.talvevan.ptime.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.helper.ItemTouchHelperViewHolder;

class NewAppListViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{

    protected LinearLayout llWhole;
    protected ImageView mIcon;
    protected TextView mName;
    protected ImageView mNotiOff;


    public NewAppListViewHolder(View itemView){
        super(itemView);
        llWhole = (LinearLayout) itemView.findViewById(R.id.app_item_whole);
        mIcon = (ImageView) itemView.findViewById(R.id.image);
        mName = (TextView) itemView.findViewById(R.id.text);
        mNotiOff = (ImageView) itemView.findViewById(R.id.app_noti_off);
    }

    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
        // Color 0 is fully transparent, so the row shows whatever lies behind it.
        itemView.setBackgroundColor(0);

    }
}
