/*
 * Holds the wrapper, content and count views of one reply option row, looked up once so that
 * binding only sets text, color and background.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ReplyOptViewHolder extends RecyclerView.ViewHolder {
    LinearLayout linearLayoutWrap;
    TextView tvReplyContent;
    TextView tvReplyCount;

    public ReplyOptViewHolder(View itemView){
        super(itemView);
        linearLayoutWrap = (LinearLayout) itemView.findViewById(R.id.reply_wrap);
        tvReplyContent = (TextView)itemView.findViewById(R.id.reply_opt_content);
        tvReplyCount = (TextView)itemView.findViewById(R.id.reply_opt_replied_count);
    }
}
