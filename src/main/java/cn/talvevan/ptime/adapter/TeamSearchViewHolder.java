/*
 * Caches the five child views of a team result row (icon, name, intro, info line and join icon) so
 * that TeamSearchAdapter and TeamRecommendAdapter can bind them and attach tap handlers without
 * repeated lookups.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

/**
 * Holds the views of item_team_search (searched and recommended teams), looked up once per
 * inflated row.
 */
class TeamSearchViewHolder extends RecyclerView.ViewHolder {

    ImageView ivTeamIcon;
    TextView tvTeamName;
    TextView tvTeamIntro;
    TextView tvTeamInfo;
    ImageView ivTeamAdd;

    /**
     * A missing id leaves its field null, and a different widget type under an id throws
     * ClassCastException.
     */
    public TeamSearchViewHolder(View itemView) {
        super(itemView);
        ivTeamIcon = (ImageView) itemView.findViewById(R.id.search_team_icon);
        tvTeamName = (TextView) itemView.findViewById(R.id.search_team_name);
        tvTeamIntro = (TextView) itemView.findViewById(R.id.search_team_intro);
        tvTeamInfo = (TextView) itemView.findViewById(R.id.search_team_info);
        ivTeamAdd = (ImageView) itemView.findViewById(R.id.search_team_add);
    }
}
