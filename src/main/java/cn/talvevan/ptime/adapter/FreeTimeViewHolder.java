/*
 * Holds one row's free_time_bar layout, found once at construction, so whatever binds this holder
 * can fill it without searching again.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import cn.talvevan.ptime.R;

class FreeTimeViewHolder extends RecyclerView.ViewHolder {

    LinearLayout linearLayout;

    public FreeTimeViewHolder(View itemView) {
        super(itemView);
        this.linearLayout = (LinearLayout) itemView.findViewById(R.id.free_time_bar);
    }

}
