/*
 * Looks up the seven views of one message-board row once, when the holder is created, so binding
 * can reach them without repeated findViewById calls.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class BoardViewHolder extends RecyclerView.ViewHolder {

    ImageView boardIcon;
    TextView boardUser;
    TextView boardTime;
    TextView boardStar;
    ImageView boardStarPic;
    TextView boardContent;
    TextView boardFrom;

    /**
     * Each lookup is cast to its field's declared type, so the layout must use matching view types
     * for these ids or construction throws ClassCastException.
     */
    public BoardViewHolder(View itemView) {
        super(itemView);
        boardIcon = (ImageView) itemView.findViewById(R.id.board_item_icon);
        boardUser = (TextView) itemView.findViewById(R.id.board_item_user);
        boardTime = (TextView) itemView.findViewById(R.id.board_item_time);
        boardStar = (TextView) itemView.findViewById(R.id.board_item_star);
        boardStarPic = (ImageView) itemView.findViewById(R.id.board_item_star_pic);
        boardContent = (TextView) itemView.findViewById(R.id.board_item_content);
        boardFrom = (TextView) itemView.findViewById(R.id.board_item_from);
    }
}
