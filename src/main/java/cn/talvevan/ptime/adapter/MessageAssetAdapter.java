/*
 * Binds the caller's MessageAsset list into RecyclerView holders. Each bind loads the circular
 * icon, then sets the name, inform title, formatted last time and the unreplied badge with its
 * status text. When a listener is set, the bind also attaches tap and long-press handlers that
 * report the holder's position at the moment of the touch. setOnItemClickListener has to be called
 * before rows are bound for those rows to react.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.MessageAsset;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The inform assets (one row per sender group): icon, name, latest inform title, its time and the
 * count of unreplied informs, hidden at 0. The RecyclerView argument is not needed.
 */
public class MessageAssetAdapter extends RecyclerView.Adapter<MessageAssetViewHolder> {
    private Context mContext;
    private ArrayList<MessageAsset> mDatas;
    private LayoutInflater mInflater;

    // 图片的显示配置
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * The record of shown URIs is static, so the fade-in happens once per URI across all instances
     * of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /*实现长按与点击监听*/
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Read only while binding; setting it later affects only rows bound afterwards.
     */
    private OnItemClickListener mOnClickListener;

    public MessageAssetAdapter(Context context, ArrayList<MessageAsset> data, RecyclerView recyclerView) {
        this.mContext = context;
        this.mDatas = data;
        this.mInflater = LayoutInflater.from(context);
        // Unlike the grid adapters, this one also caches icons in memory and keeps the default
        // bitmap config.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.broken120)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.broken120) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))// 设置成圆形图片
                .build(); // 创建配置过的DisplayImageOption对象
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    @Override
    public MessageAssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_message_asset, parent, false);
        return new MessageAssetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageAssetViewHolder holder, int position) {
        MessageAsset messageAsset = mDatas.get(position);

        String icon = messageAsset.getAssetIcon();
        // A null or empty icon path gives a null uri and so the empty-uri drawable; otherwise
        // "-120" is appended to the path.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://source.example" + icon + "-120",
                holder.ivIcon, options, animateFirstListener);
        holder.tvTitle.setText(messageAsset.getAssetName());
        holder.tvContent.setText(messageAsset.getAssetInformTitle());
        holder.tvLastTime.setText(MainActivity.getLightTime(messageAsset.getAssetLastTime()));

        int unrepliedCount = messageAsset.getAssetUnrepliedCount();
        // Both branches set the badge visibility and the status text, so a recycled holder never
        // keeps another row's state; e.g. count 3 shows badge "3" with 未回复, while 0 or less hides
        // the badge and shows 已回复.
        if (unrepliedCount > 0) {
            holder.llCountWrap.setVisibility(View.VISIBLE);
            holder.tvCount.setText("" + unrepliedCount);
            holder.tvReplyStatus.setText("未回复");
        } else {
            holder.llCountWrap.setVisibility(View.GONE);
            holder.tvReplyStatus.setText("已回复");
        }

        // The adapter built before the list arrives has no listener; its rows report no taps.
        if (mOnClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time; NO_POSITION means the row was removed or a
                    // layout is pending, and the tap is dropped.
                    int clickPosition = holder.getAdapterPosition();
                    if (clickPosition != RecyclerView.NO_POSITION) {
                        mOnClickListener.onItemClick(holder.itemView, clickPosition);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int clickPosition = holder.getAdapterPosition();
                    if (clickPosition != RecyclerView.NO_POSITION) {
                        mOnClickListener.onItemLongClick(holder.itemView, clickPosition);
                    }
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is not recorded, so a later successful load of the same URI still
            // fades in.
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
