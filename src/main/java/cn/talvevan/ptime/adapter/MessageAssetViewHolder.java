/*
 * Holds the views of one asset-list row, each looked up once by id when the holder is built, so
 * binding code can set title, content, icon, reply status, time and asset count without repeated
 * lookups.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MessageAssetViewHolder extends RecyclerView.ViewHolder {
    TextView tvTitle;
    TextView tvContent;
    ImageView ivIcon;
    TextView tvReplyStatus;
    TextView tvLastTime;
    TextView tvCount;
    LinearLayout llCountWrap;
    RelativeLayout relativeLayoutWhole;

    /**
     * A missing id leaves its field null, and a view of another type fails the cast.
     */
    public MessageAssetViewHolder(View itemView) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        ivIcon = (ImageView) itemView.findViewById(R.id.iv_image);
        tvReplyStatus = (TextView) itemView.findViewById(R.id.reply_status);
        tvLastTime = (TextView) itemView.findViewById(R.id.last_time);
        tvCount = (TextView) itemView.findViewById(R.id.asset_count);
        llCountWrap = (LinearLayout) itemView.findViewById(R.id.asset_count_wrap);
        relativeLayoutWhole = (RelativeLayout) itemView.findViewById(R.id.message_item_whole);
    }
}
