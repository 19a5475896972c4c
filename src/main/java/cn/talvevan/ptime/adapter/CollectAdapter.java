/*
 * Lists saved collection entries in a RecyclerView, each row showing a title, a description and a
 * cover image from item_app_collect. Covers load through the shared ImageLoader with options built
 * in the constructor, and a static listener fades each URI in only on its first completed load.
 * Taps and long presses are forwarded, with the row's bind-time position, to one listener.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.CollectItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 展示收藏夹中的收藏条目
 */
public class CollectAdapter extends RecyclerView.Adapter<CollectHolder>{

    private Context context;
    /**
     * Held by reference, not copied; getItemCount reads its current size.
     */
    private ArrayList<CollectItem> collectItems;
    private LayoutInflater layoutInflater;

    public CollectAdapter(Context context,ArrayList<CollectItem> collectItemsTemp){
        this.context = context;
        this.collectItems = collectItemsTemp;
        this.layoutInflater = LayoutInflater.from(context);
        // Covers are kept in the memory cache as well as on disk, and no circular displayer is
        // set, so they show uncropped; empty URIs and failures show broken360.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360)
                .showImageForEmptyUri(R.drawable.broken360)
                .showImageOnFail(R.drawable.broken360)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    private OnItemClickListener mOnClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    @Override
    public CollectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = layoutInflater.inflate(R.layout.item_app_collect, parent, false);
        CollectHolder collectHolder = new CollectHolder(view);
        return collectHolder;
    }

    /**
     * Assigned only in the constructor, which runs after field initialisers, so it is set before
     * any bind.
     */
    DisplayImageOptions options ;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener animateFirstListener =
            new CollectAdapter.AnimateFirstDisplayListener();
    /**
     * The static list means a URI faded once in any instance of this adapter appears at once
     * afterwards; null bitmaps are not recorded.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final CollectHolder holder, final int position) {
        CollectItem collectItem = collectItems.get(position);
        holder.textViewTitle.setText(collectItem.getCollectTitle());
        holder.textViewDescription.setText(collectItem.getCollectDescription());
        // The URL is used as stored, with no prefix added; a null URL shows broken360.
        imageLoader.displayImage(collectItem.getCollectImgUrl(), holder.imageViewCover, options, animateFirstListener);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mOnClickListener must be set before the first tap.
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(holder.itemView, position);
                // Returning false leaves the long press unconsumed, so lifting the finger also
                // fires the row's click.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return collectItems.size();
    }


}
