/*
 * Looks up every view of a top-level comment row once, when the row is created, so
 * ActivityCommentAdapter can bind through plain field access. Each of the three reply slots pairs
 * a container row, whose visibility and click handler the adapter sets, with the text view inside
 * it that receives the reply line.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ActivityCommentHolder extends RecyclerView.ViewHolder {
	ImageView imageViewIcon;
	TextView textViewName;
	TextView textViewTime;
	TextView textViewContent;
	TextView textViewPhone;

	/**
	 * Reply slot containers; the adapter toggles and clicks these rather than their text views.
	 */
	LinearLayout linearLayoutChild1;
	LinearLayout linearLayoutChild2;
	LinearLayout linearLayoutChild3;

	TextView textViewChild1;
	TextView textViewChild2;
	TextView textViewChild3;

	/**
	 * Hidden as a whole when a comment has no replies.
	 */
	LinearLayout linearLayoutCommentWrap;
	/**
	 * Shown only when there are more than three replies.
	 */
	LinearLayout linearLayoutShowAll;

	public ActivityCommentHolder(View itemView) {
		super(itemView);
		imageViewIcon = (ImageView) itemView.findViewById(R.id.comment_icon);
		textViewName = (TextView) itemView.findViewById(R.id.comment_name);
		textViewTime = (TextView) itemView.findViewById(R.id.comment_time);
		textViewContent = (TextView) itemView
				.findViewById(R.id.comment_content);
		textViewPhone = (TextView) itemView.findViewById(R.id.comment_phone);
		linearLayoutChild1 = (LinearLayout) itemView
				.findViewById(R.id.comment_child_1);
		linearLayoutChild2 = (LinearLayout) itemView
				.findViewById(R.id.comment_child_2);
		linearLayoutChild3 = (LinearLayout) itemView
				.findViewById(R.id.comment_child_3);
		textViewChild1 = (TextView) itemView
				.findViewById(R.id.comment_child_1_content);
		textViewChild2 = (TextView) itemView
				.findViewById(R.id.comment_child_2_content);
		textViewChild3 = (TextView) itemView
				.findViewById(R.id.comment_child_3_content);
		linearLayoutCommentWrap = (LinearLayout) itemView
				.findViewById(R.id.comment_child_wrap);
		linearLayoutShowAll = (LinearLayout) itemView
				.findViewById(R.id.comment_all);
	}
}
