/*
 * Holds the views of one item_app_comment row for AppCommentRelateAdapter, found once when the
 * holder is created so each bind only updates them.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class AppCommentRelateHolder extends RecyclerView.ViewHolder {
    /**
     * Same view set and ids as AppCommentHolder, since both adapters inflate the same row layout.
     */
    LinearLayout linearLayoutWholeItem, linearLayoutTagWrap, linearLayoutClickWrap, linearLayoutContentWrap;
    TextView textViewTagText;
    ImageView ivUserIcon;
    TextView tvUserName, tvReplyTag, tvReplyName;
    ImageView ivStarTag;
    TextView tvStarCount, tvTime, tvContent, tvCheckList;

    /**
     * Each cast assumes the layout declares the id with that widget type. A type mismatch throws
     * ClassCastException, and a missing id leaves the field null.
     */
    public AppCommentRelateHolder(View itemView) {
        super(itemView);
        linearLayoutWholeItem = (LinearLayout) itemView.findViewById(R.id.whole_item);
        linearLayoutTagWrap = (LinearLayout) itemView.findViewById(R.id.comment_tag_wrap);
        linearLayoutClickWrap = (LinearLayout) itemView.findViewById(R.id.click_like_wrap);
        linearLayoutContentWrap = (LinearLayout) itemView.findViewById(R.id.comment_content_wrap);
        textViewTagText = (TextView) itemView.findViewById(R.id.comment_tag_text);
        ivUserIcon = (ImageView) itemView.findViewById(R.id.comment_icon);
        tvUserName = (TextView) itemView.findViewById(R.id.comment_name);
        tvReplyTag = (TextView) itemView.findViewById(R.id.is_reply_tag);
        tvReplyName = (TextView) itemView.findViewById(R.id.comment_reply_name);
        ivStarTag = (ImageView) itemView.findViewById(R.id.comment_star_pic);
        tvStarCount = (TextView) itemView.findViewById(R.id.comment_star_count);
        tvTime = (TextView) itemView.findViewById(R.id.comment_time);
        tvContent = (TextView) itemView.findViewById(R.id.comment_content);
        tvCheckList = (TextView) itemView.findViewById(R.id.check_comment_list);
    }
}
