/*
 * Caches the one text view of a reply row so ActivityCommentChildrenAdapter can fill it without
 * searching the layout on every bind.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ActivityCommentChildrenHolder extends RecyclerView.ViewHolder {
	TextView textViewContent;

	public ActivityCommentChildrenHolder(View itemView) {
		super(itemView);
		textViewContent = (TextView) itemView
				.findViewById(R.id.comment_child_content);
	}
}
