/*
 * Caches the seven child views of a team list row so that an adapter binding the row can set its
 * icon, name, content text, message count and two button labels without searching the view tree
 * each time.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

/**
 * Holds the views of item_team, the team list row, looked up once per inflated row.
 */
class SimpleViewHolder extends RecyclerView.ViewHolder {
    LinearLayout llWhole;
    ImageView ivTeamIcon;
    TextView tvTeamName;
    TextView tvTeamContent;
    TextView tvMsgCount;
    TextView tvLeftBtn;
    TextView tvRightBtn;

    /**
     * Each lookup is cast to the field's widget type, so a different widget under one of these ids
     * throws ClassCastException here, and an id absent from the row leaves its field null.
     */
    public SimpleViewHolder(View itemView) {
        super(itemView);
        llWhole = (LinearLayout) itemView.findViewById(R.id.team_item_whole);
        ivTeamIcon = (ImageView) itemView.findViewById(R.id.team_icon);
        tvTeamName = (TextView) itemView.findViewById(R.id.team_name);
        tvTeamContent = (TextView) itemView.findViewById(R.id.team_content);
        tvMsgCount = (TextView) itemView.findViewById(R.id.team_msg_count);
        tvLeftBtn = (TextView) itemView.findViewById(R.id.team_left_btn);
        tvRightBtn = (TextView) itemView.findViewById(R.id.team_right_btn);
    }
}
