package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

/**
 * Holds the icon and name views of item_team_choose, looked up once per inflated row.
 */
class TeamChooseViewHolder extends RecyclerView.ViewHolder {

    protected ImageView ivTeamIcon;
    protected TextView tvTeamName;

    public TeamChooseViewHolder(View itemView) {
        super(itemView);
        ivTeamIcon = (ImageView) itemView.findViewById(R.id.team_choose_icon);
        tvTeamName = (TextView) itemView.findViewById(R.id.team_choose_name);
    }
}
