/*
 * Shows a list of activity items in a RecyclerView, each row with a cover image, title, start time
 * and place. The adapter holds the caller's list by reference, so changes to that list appear only
 * after the caller notifies the adapter. Covers come from the shared ImageLoader singleton using
 * one set of display options built in the constructor. A nested listener fades each cover in only
 * the first time its URI finishes loading. Row taps go to the listener registered through
 * setOnItemClickListener.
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
import cn.talvevan.ptime.object.ActivityItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityRecentAdapter extends RecyclerView.Adapter<ActivityRecentHolder> {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Each row tap calls this without a null check, so a listener must be registered before any
     * row can be tapped.
     */
    private OnItemClickListener mOnClickListener;
    private ArrayList<ActivityItem> activityItems;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * position is the adapter index captured when the row was bound. This adapter calls only
     * onItemClick.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    public ActivityRecentAdapter(Context context, ArrayList<ActivityItem> activityItemsTemp) {
        this.context = context;
        this.activityItems = activityItemsTemp;
        this.layoutInflater = LayoutInflater.from(context);
        // While a cover loads, the loading drawable is shown; an empty URI or a failed load shows
        // the broken drawable. Bitmaps are cached in memory and on disk and rotated by their EXIF
        // orientation.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120) // resource or drawable
                .showImageForEmptyUri(R.drawable.broken120) // resource or drawable
                .showImageOnFail(R.drawable.broken120) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public ActivityRecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params be built for it.
        View view = layoutInflater.inflate(R.layout.item_activity_all, parent, false);
        ActivityRecentHolder activityRecentHolder = new ActivityRecentHolder(view);
        return activityRecentHolder;
    }

    @Override
    public void onBindViewHolder(final ActivityRecentHolder holder, final int position) {
        ActivityItem activityItem = activityItems.get(position);
        // A null or empty cover is handed to the loader as null, which cancels any pending load for
        // the row and shows the empty-cover image.
        if(activityItem.getActivityCover() != null && activityItem.getActivityCover().length() != 0)
            imageLoader.displayImage(activityItem.getActivityCover(), holder.imageViewCover, options, animateFirstListener);
        else
            imageLoader.displayImage(null, holder.imageViewCover, options, animateFirstListener);
        // Each text is rewritten on every bind, so a recycled holder never keeps the previous
        // row's title, time or place.
        holder.textViewTitle.setText(activityItem.getActivityTitle());
        holder.textViewTime.setText(activityItem.getActivityStartTime());
        holder.textViewPlace.setText(activityItem.getActivityPlace());

        // 为itemView设置监听器
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return activityItems.size();
    }

    /**
     * Plays a 500 ms fade-in only the first time a URI loads. Later loads of the same URI, such as
     * when a row is rebound after scrolling, appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so one record is shared by every instance of this adapter for the life of the
         * process. This code only adds entries, so the record grows by one per distinct URI. The
         * synchronized wrapper serializes each single contains or add call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips both the animation and the record, so a later successful load of
            // that URI still fades in.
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
}
