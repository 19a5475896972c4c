/*
 * Shows search results as rows with a round avatar, a name and a description. Each bind builds the
 * avatar address from the item's icon path and hands it to the shared Universal Image Loader. The
 * loader shows a placeholder while loading, caches on disk only and crops the image into a
 * white-bordered circle. Row taps and long presses go to the registered listener with the bound
 * position. The nested listener fades an avatar in only the first time its address finishes
 * loading.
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

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.MailSearchItem;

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

public class MailSearchAdapter extends RecyclerView.Adapter<MailSearchViewHolder> {

    //最外面的数据的集合
    private ArrayList<MailSearchItem> mailSearchItems = new ArrayList<MailSearchItem>();
    private LayoutInflater mInflater;
    private Context mContext;
    private MailSearchAdapter.OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private LinearLayout.LayoutParams params;

    /**
     * Keeps the caller's list by reference and replaces the empty list created at declaration.
     */
    public MailSearchAdapter(Context context, ArrayList<MailSearchItem> mailSearchItemsTemp) {
        mContext = context;
        mailSearchItems = mailSearchItemsTemp;
        mInflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        params.gravity = (Gravity.CENTER);

        // Shows one drawable while loading and another for an empty address or a failure. Memory
        // caching is off, so every display goes to the disk cache or the network. RGB_565 uses two
        // bytes per pixel instead of four. The circle displayer draws a 1-pixel white border.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120)
                .showImageForEmptyUri(R.drawable.broken120)
                .showImageOnFail(R.drawable.broken120)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 1))
                .considerExifParams(true)
                .build();


    }

    public void setOnItemClickListener(MailSearchAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mailSearchItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MailSearchViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_mail_search_user, parent, false);
        final MailSearchViewHolder mailSearchViewHolder = new MailSearchViewHolder(view);
        return mailSearchViewHolder;
    }

    @Override
    public void onBindViewHolder(final MailSearchViewHolder holder, final int position) {
        final MailSearchItem mailSearchItem = mailSearchItems.get(position);
        // The address is the fixed prefix, then the icon path, then "-120". For an icon path
        // "/a/b" the prefix is followed by "/a/b-120".
        imageLoader.displayImage("http://media.example" + mailSearchItem.getItemIcon() + "-120", holder.ivMailSearchIcon, options, animateFirstListener);
        holder.tvMailSearchName.setText(mailSearchItem.getItemName());
        holder.tvMailSearchDesc.setText(mailSearchItem.getItemDesc());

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
                // Returning false leaves the long press unconsumed, so releasing the finger can
                // also deliver onItemClick.
                return false;
            }
        });
    }

    /**
     * The list of addresses already shown is static. It is shared by every MailSearchAdapter in
     * the process and kept until the process ends. The synchronized wrapper makes each contains
     * and add call atomic.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade. An address is recorded only after its first successful
            // load, so later loads of the same address appear without animation.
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
