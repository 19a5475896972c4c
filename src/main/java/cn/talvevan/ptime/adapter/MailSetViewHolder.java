/*
 * Looks up and keeps the avatar, name, content, time, send marker and bottom divider of one
 * conversation row. MailSetAdapter can then set text, images and visibility on each bind without
 * searching the view tree again.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MailSetViewHolder extends RecyclerView.ViewHolder {

    protected ImageView mIcon;
    protected TextView mName;
    protected TextView mContent;
    protected TextView mTime;
    protected ImageView mSendTag;
    protected LinearLayout mSetBottomLine;

    public MailSetViewHolder(View itemView) {
        super(itemView);

        mIcon = (ImageView) itemView.findViewById(R.id.mail_sender_icon);
        mName = (TextView) itemView.findViewById(R.id.mail_sender_name);
        mContent = (TextView) itemView.findViewById(R.id.mail_send_content);
        mSendTag = (ImageView) itemView.findViewById(R.id.mail_send_tag);
        mTime = (TextView) itemView.findViewById(R.id.mail_set_time);
        // The divider is cast to LinearLayout, so the layout element with this id must be a
        // LinearLayout or construction throws ClassCastException.
        mSetBottomLine = (LinearLayout) itemView.findViewById(R.id.mail_set_bottom_line);
    }
}
