/*
 * Caches the cover image and the title, start time and place text views of one activity row. They
 * are found by id when ActivityMineAdapter creates the row, so each bind only sets values.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ActivityMineHolder extends RecyclerView.ViewHolder {
	ImageView imageViewCover;
	TextView textViewTitle;
	TextView textViewTime;
	TextView textViewPlace;

	public ActivityMineHolder(View itemView) {
		super(itemView);
		imageViewCover = (ImageView) itemView.findViewById(R.id.ac_all_image);
		textViewTitle = (TextView) itemView.findViewById(R.id.ac_all_title);
		textViewTime = (TextView) itemView.findViewById(R.id.ac_all_time);
		textViewPlace = (TextView) itemView.findViewById(R.id.ac_all_place);
	}
}
