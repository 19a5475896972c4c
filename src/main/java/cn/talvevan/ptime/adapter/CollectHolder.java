/*
 * Keeps references to the cover image and the two text views of one collection row, found once at
 * construction so CollectAdapter's binds can set them directly.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class CollectHolder extends RecyclerView.ViewHolder {

    ImageView imageViewCover;
    TextView textViewTitle;
    TextView textViewDescription;

    public CollectHolder(View itemView) {
        super(itemView);
        imageViewCover = (ImageView) itemView.findViewById(R.id.collect_item_cover);
        textViewTitle = (TextView) itemView.findViewById(R.id.collect_item_title);
        textViewDescription = (TextView) itemView.findViewById(R.id.collect_item_desc);
    }

}
