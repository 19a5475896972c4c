/*
 * Holds the avatar image, the name text and the description text of one inflated search result
 * row. They are looked up once when the holder is created and reused on every bind.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MailSearchViewHolder extends RecyclerView.ViewHolder {

    protected ImageView ivMailSearchIcon;
    protected TextView tvMailSearchName;
    protected TextView tvMailSearchDesc;

    public MailSearchViewHolder(View itemView) {
        super(itemView);
        ivMailSearchIcon = (ImageView) itemView.findViewById(R.id.mail_search_icon);
        tvMailSearchName = (TextView) itemView.findViewById(R.id.mail_search_name);
        tvMailSearchDesc = (TextView) itemView.findViewById(R.id.mail_search_desc);
    }
}
