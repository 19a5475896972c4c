/*
 * Shows one row per conversation with a round avatar, a name, a content text, a time and a send
 * marker. Binding loads the avatar through the shared image loader with a thicker white circle
 * border. It formats the creation time with MainActivity.getLightTime and shows the marker only
 * when getItemIsMailer() is 1. A divider sits under every row except the last. Taps and long
 * presses go to the registered listener with the bound position.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.MailSetItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MailSetAdapter extends RecyclerView.Adapter<MailSetViewHolder> {

    //最外面的数据的集合
    private ArrayList<MailSetItem> mailSetItems = new ArrayList<MailSetItem>();
    private LayoutInflater mInflater;
    private Context mContext;
    private OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new MailSetAdapter.AnimateFirstDisplayListener();
    private LinearLayout.LayoutParams params;

    /**
     * Keeps the caller's list by reference and replaces the empty list created at declaration.
     */
    public MailSetAdapter(Context context, ArrayList<MailSetItem> mailSetItemsTemp) {
        mContext = context;
        mailSetItems = mailSetItemsTemp;
        mInflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        params.gravity = (Gravity.CENTER);

        // Uses the same placeholders and caching as the other mail adapters: no memory cache, disk
        // cache on, RGB_565 bitmaps. The circle border here is 5 pixels wide.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120)
                .showImageForEmptyUri(R.drawable.broken120)
                .showImageOnFail(R.drawable.broken120)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                .considerExifParams(true)
                .build();


    }

    public void setOnItemClickListener(MailSetAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mailSetItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MailSetViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.mail_set_item, parent, false);

        final MailSetViewHolder mailSetViewHolder = new MailSetViewHolder(view);


        return mailSetViewHolder;
    }

    @Override
    public void onBindViewHolder(final MailSetViewHolder holder, final int position) {
        final MailSetItem mailSetItem = mailSetItems.get(position);

        // The avatar address is the fixed prefix, then the item's icon path, then "-120".
        imageLoader.displayImage("http://media.example" + mailSetItem.getItemSetIcon() + "-120", holder.mIcon, options, animateFirstListener);
        holder.mName.setText(mailSetItem.getItemSetName());
        holder.mContent.setText(mailSetItem.getItemContent());
        // Any value other than 1 hides the marker with GONE, so it takes no space in the row.
        if (mailSetItem.getItemIsMailer() == 1) {
            holder.mSendTag.setVisibility(View.VISIBLE);
        } else {
            holder.mSendTag.setVisibility(View.GONE);
        }
        holder.mTime.setText(MainActivity.getLightTime(mailSetItem.getItemCreatedAt()));

        // position is captured at bind time, so the callback gets the index this row had when it
        // was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(holder.itemView, position);
                // Returning true consumes the long press, so releasing the finger does not
                // deliver onItemClick.
                return true;
            }
        });
        // With 3 items, positions 0 and 1 get the divider and position 2 does not. The check uses
        // the list size at bind time, so after an item is appended the old last row shows no
        // divider until it is bound again.
        if (position < mailSetItems.size() - 1)
            holder.mSetBottomLine.setVisibility(View.VISIBLE);
        else
            holder.mSetBottomLine.setVisibility(View.GONE);
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so one list of shown addresses is shared by every MailSetAdapter in the process.
         * It is separate from the lists in the other adapters' nested listeners.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade. Each address fades in for 500 ms only on its first
            // successful load; later loads show at once.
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

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

}
