/*
 * Caches the views of one message row, each looked up once by id in the constructor, so
 * MessageAdapter.onBindViewHolder can fill text, change background colours and toggle visibility
 * without repeated lookups. The adapter shows one of three alternative reply lines (options, done
 * or statistic), fills up to three option slots separated by two dividers, and shows or hides the
 * created tag, urgent tag and statistics block for each message.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MessageViewHolder extends RecyclerView.ViewHolder {
    TextView tvTitle;
    TextView tvContent;
    ImageView ivIcon;
    TextView tvSender;
    TextView tvLastTime;
    TextView tvReplySimply;
    TextView tvReplyStatus;

    /**
     * The replied and sent counts, shown only for the user's own messages.
     */
    TextView textViewStatisticsReplied;
    TextView textViewStatisticsSend;
    LinearLayout linearLayoutStatisticsWrap;

    /**
     * Background strip whose colour the adapter sets for the closed, replied or unreplied state.
     */
    LinearLayout linearLayoutReplyUnder;
    LinearLayout linearLayoutListWrap; // 点击进入回复
    LinearLayout linearLayoutReplyOptLine; // 出现回复的选项
    LinearLayout linearLayoutReplyDoneLine; // 回复完成之后，会出现的栏目
    LinearLayout linearLayoutReplyStatLine; // 回复统计的栏目
    /**
     * Tap targets for the options; slot 3 holds either 更多 or the no-options notice.
     */
    LinearLayout linearLayoutOpt1;
    LinearLayout linearLayoutOpt2;
    LinearLayout linearLayoutOpt3;
    /**
     * Hidden whenever fewer than two option slots are in use.
     */
    LinearLayout linearLayoutFirstDivider;
    LinearLayout linearLayoutSecondDivider;
    TextView textViewOpt1;
    TextView textViewOpt2;
    TextView textViewOpt3;
    TextView textViewOptDone;
    TextView textViewReplyStat; //回复统计的栏目

    LinearLayout linearLayoutCreatedTag;

    /**
     * Shown only for urgent messages that have a title.
     */
    TextView tvEmergentWrap;

    /**
     * Root of the row, made INVISIBLE for the trailing id-0 placeholder.
     */
    LinearLayout llWhole;

    /**
     * findViewById returns null for an id missing from the inflated layout, and a view of another
     * type fails the cast with ClassCastException.
     */
    public MessageViewHolder(View itemView) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        ivIcon = (ImageView) itemView.findViewById(R.id.iv_image);
        tvSender = (TextView) itemView.findViewById(R.id.sender_name);
        tvLastTime = (TextView) itemView.findViewById(R.id.last_time);
        tvReplySimply = (TextView) itemView.findViewById(R.id.reply_simple);
        tvReplyStatus = (TextView) itemView.findViewById(R.id.reply_status);

        textViewStatisticsReplied = (TextView) itemView.findViewById(R.id.statistic_replied);
        textViewStatisticsSend = (TextView) itemView.findViewById(R.id.statistic_send);
        linearLayoutStatisticsWrap = (LinearLayout) itemView.findViewById(R.id.message_statistics_wrap);

        linearLayoutReplyUnder = (LinearLayout) itemView.findViewById(R.id.message_list_reply_under);
        linearLayoutListWrap = (LinearLayout) itemView.findViewById(R.id.message_list_reply_wrap);
        linearLayoutReplyOptLine = (LinearLayout) itemView.findViewById(R.id.reply_opt_data_line);
        linearLayoutReplyDoneLine = (LinearLayout) itemView.findViewById(R.id.reply_done_data_line);
        linearLayoutReplyStatLine = (LinearLayout) itemView.findViewById(R.id.reply_statistic_data_line);
        linearLayoutOpt1 = (LinearLayout) itemView.findViewById(R.id.reply_pos_1_wrap);
        linearLayoutOpt2 = (LinearLayout) itemView.findViewById(R.id.reply_pos_2_wrap);
        linearLayoutOpt3 = (LinearLayout) itemView.findViewById(R.id.reply_pos_3_wrap);
        linearLayoutFirstDivider = (LinearLayout) itemView.findViewById(R.id.first_divider);
        linearLayoutSecondDivider = (LinearLayout) itemView.findViewById(R.id.second_divider);
        textViewOpt1 = (TextView) itemView.findViewById(R.id.reply_opt_1_text);
        textViewOpt2 = (TextView) itemView.findViewById(R.id.reply_opt_2_text);
        textViewOpt3 = (TextView) itemView.findViewById(R.id.reply_opt_3_text);
        textViewOptDone = (TextView) itemView.findViewById(R.id.reply_done_content);
        textViewReplyStat = (TextView) itemView.findViewById(R.id.reply_statistic_text);

        linearLayoutCreatedTag = (LinearLayout) itemView.findViewById(R.id.created_tag);

        tvEmergentWrap = (TextView) itemView.findViewById(R.id.emergent_text_wrap);

        llWhole = (LinearLayout) itemView.findViewById(R.id.inform_item_whole);


    }
}
