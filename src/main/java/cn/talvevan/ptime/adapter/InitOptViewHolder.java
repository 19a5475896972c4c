/*
 * Caches the checkbox and the text view of one inflated option row, so the adapter can fill them
 * on each bind without searching the view tree again.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class InitOptViewHolder extends RecyclerView.ViewHolder {
    CheckBox optCheckBox;
    TextView optContent;

    public InitOptViewHolder(View itemView) {
        super(itemView);

        optCheckBox = (CheckBox) itemView.findViewById(R.id.opt_checkbox);
        optContent = (TextView) itemView.findViewById(R.id.opt_content);
    }
}
