package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

/**
 * Holds the views of item_team_member, looked up once per inflated row. The caller looks the
 * choose markers up again in the row it is handed, so their ids must stay in that layout.
 */
class TeamMemberViewHolder extends RecyclerView.ViewHolder {

    LinearLayout llWhole;
    LinearLayout llChooseSideTag;
    LinearLayout llChooseTag;
    ImageView ivChoosePic;
    ImageView ivUnchoosePic;
    ImageView ivMemberIcon;
    TextView tvMemberName;
    TextView tvMemberDesc;

    public TeamMemberViewHolder(View itemView) {
        super(itemView);
        llWhole = (LinearLayout) itemView.findViewById(R.id.item_whole);
        llChooseSideTag = (LinearLayout) itemView.findViewById(R.id.choose_side_tag);
        llChooseTag = (LinearLayout) itemView.findViewById(R.id.member_choose_tag);
        ivChoosePic = (ImageView) itemView.findViewById(R.id.choose_pic_tag);
        ivUnchoosePic = (ImageView) itemView.findViewById(R.id.unchoose_pic_tag);
        ivMemberIcon = (ImageView) itemView.findViewById(R.id.member_icon);
        tvMemberName = (TextView) itemView.findViewById(R.id.member_name);
        tvMemberDesc = (TextView) itemView.findViewById(R.id.member_desc);
    }
}
