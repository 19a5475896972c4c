/*
 * Binds a list of ActivityItem objects to item_activity_all rows in a RecyclerView. Each row shows
 * a cover image loaded through the shared ImageLoader, plus the title, start time and place. Row
 * clicks go to the registered OnItemClickListener with the bound position. The adapter holds the
 * caller's list by reference, so edits to that list change what getItemCount and onBindViewHolder
 * see.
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

public class ActivityAllAdapter extends RecyclerView.Adapter<ActivityAllHolder> {

    private OnItemClickListener mOnClickListener;
    private ArrayList<ActivityItem> activityItems;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private LayoutInflater layoutInflater;
    private Context context;


    public ActivityAllAdapter(Context context, ArrayList<ActivityItem> activityItemsTemp) {
        this.context = context;
        this.activityItems = activityItemsTemp;
        if (context == null) {
            System.out.println("context is null");
        }
        layoutInflater = LayoutInflater.from(context);
        // The loading120 image shows while a cover loads, and broken120 shows for an empty URI or
        // a failed load. Results are cached in memory and on disk, and EXIF orientation is
        // applied.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120)
                .showImageForEmptyUri(R.drawable.broken120)
                .showImageOnFail(R.drawable.broken120)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;

    }

    @Override
    public ActivityAllHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_activity_all, parent, false);
        //通过自己写的中介类连接view 与holder。  ，加载视图并且返回!!!! 此处关注，view与holder区别
        ActivityAllHolder activityAllHolder = new ActivityAllHolder(view);
        return activityAllHolder;
    }

    @Override
    public void onBindViewHolder(final ActivityAllHolder holder, final int position) {
        //加载每个item中的子项显示什么内容
        ActivityItem activityItem = activityItems.get(position);
        // A null or empty cover passes a null URI, which shows the empty-URI image and also
        // replaces whatever a recycled holder showed before.
        if (!(activityItem.getActivityCover() == null) && !(activityItem.getActivityCover().length() == 0)) {
            imageLoader.displayImage(activityItem.getActivityCover(), holder.imageViewCover, options, animateFirstListener);
        } else {
            imageLoader.displayImage(null, holder.imageViewCover, options, animateFirstListener);
        }
        holder.textViewTitle.setText(activityItem.getActivityTitle());
        holder.textViewTime.setText(activityItem.getActivityStartTime());
        holder.textViewPlace.setText(activityItem.getActivityPlace());
        // A listener must be set before a row is clicked. The position passed is the one captured
        // when this holder was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //回调监听 实现接口方法
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return activityItems.size();
    }

    /**
     * OnItemClickListener
     * 点击监听接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int postion);

        void onItemLongClick(View view, int postion);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so it is shared by every adapter instance. It remembers each URI already faded
         * in and keeps growing with each new URI. It is synchronized because load callbacks may
         * come from the loader.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // The 500 ms fade runs only the first time a given URI finishes loading; later
                    // loads of the same URI show it at once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
