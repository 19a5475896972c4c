/*
 * Finds and keeps the views of one message row: the outer container, the incoming and outgoing
 * bubble containers, and the avatar and text of each bubble. MailSingleAdapter can then switch
 * which bubble is visible and fill it on every bind.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MailSingleViewHolder extends RecyclerView.ViewHolder {

    protected LinearLayout llMailWhole;
    /**
     * The from and to containers are toggled together by the adapter. Each one has its own avatar
     * and text view, found below.
     */
    protected LinearLayout llMailFrom;
    protected LinearLayout llMailTo;
    protected ImageView ivMailFromIcon;
    protected ImageView ivMailToIcon;
    protected TextView tvMailFromContent;
    protected TextView tvMailToContent;

    public MailSingleViewHolder(View itemView) {
        super(itemView);
        llMailWhole = (LinearLayout) itemView.findViewById(R.id.mail_single_whole);
        llMailFrom = (LinearLayout) itemView.findViewById(R.id.mail_from_item);
        llMailTo = (LinearLayout) itemView.findViewById(R.id.mail_to_item);
        ivMailFromIcon = (ImageView) itemView.findViewById(R.id.mail_from_icon);
        ivMailToIcon = (ImageView) itemView.findViewById(R.id.mail_to_icon);
        tvMailFromContent = (TextView) itemView.findViewById(R.id.mail_from_content);
        tvMailToContent = (TextView) itemView.findViewById(R.id.mail_to_content);
    }
}
