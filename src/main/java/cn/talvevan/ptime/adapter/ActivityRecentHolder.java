/*
 * Caches the four views of one activity row, looked up once per holder so each bind only sets
 * them.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class ActivityRecentHolder extends RecyclerView.ViewHolder {
    ImageView imageViewCover;
    TextView textViewTitle, textViewTime, textViewPlace;

    /**
     * Each cast assumes the inflated row declares that id with that widget type.
     */
    public ActivityRecentHolder(View itemView) {
        super(itemView);
        imageViewCover = (ImageView) itemView.findViewById(R.id.ac_all_image);
        textViewTitle = (TextView) itemView.findViewById(R.id.ac_all_title);
        textViewTime = (TextView) itemView.findViewById(R.id.ac_all_time);
        textViewPlace = (TextView) itemView.findViewById(R.id.ac_all_place);
    }
}
