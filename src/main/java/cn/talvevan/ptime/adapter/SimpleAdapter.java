/*
 * Binds the caller's Team list into RecyclerView holders. A footer team with id 0 is hidden and
 * returns early. Every other team gets a circular icon, its name and content, and an unread badge.
 * setClick then wires five tap areas that record which part was hit in the static clickType before
 * calling the listener, and a long press clears clickType. The listener must be set before binding
 * for rows to react.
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

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.Team;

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
 * The team list. A team with id 0 is the blank footer the callers append: its row (the root view)
 * is INVISIBLE, so it takes its space and gets no taps. The RecyclerView argument is not needed.
 */
public class SimpleAdapter extends RecyclerView.Adapter<SimpleViewHolder> {
    private Context mContext;
    private ArrayList<Team> mDatas;
    private LayoutInflater mInflater;

    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * The record of shown URIs is static, so each URI fades in once across every instance of this
     * adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * The part of the row that was tapped: teamIcon, teamName, teamContent (the rest of the row),
     * teamLeftBtn (group chat) or teamRightBtn (new inform). Written just before onItemClick.
     */
    public static String clickType = "";

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener mOnClickListener;

    public SimpleAdapter(Context context, ArrayList<Team> data, RecyclerView recyclerView) {
        this.mContext = context;
        this.mDatas = data;
        this.mInflater = LayoutInflater.from(context);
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
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_team, parent, false);
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        Team team = mDatas.get(position);

        // 空白底部
        if (team.getTeamId() == 0) {
            // Returning here skips all the other binding, including the click setup.
            holder.llWhole.setVisibility(View.INVISIBLE);
            return;
        }
        // Restored for every other team, because a holder last used for the footer is still
        // invisible.
        holder.llWhole.setVisibility(View.VISIBLE);

        // An empty icon path gives a null uri, so the empty-uri picture replaces a recycled one.
        String icon = team.getTeamIconUrl();
        // For example, an icon path "/t/9.jpg" is loaded from the host followed by "/t/9.jpg-120";
        // a null or empty path loads nothing and shows broken120.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://source.media-host.example" + icon + "-120",
                holder.ivTeamIcon, options, animateFirstListener);
        holder.tvTeamName.setText(team.getTeamName());
        holder.tvTeamContent.setText(team.getTeamContent());

        // 未读群消息数
        if (team.getUnReadMsgCount() > 0) {
            // Both branches set visibility, so a recycled holder does not keep an old badge; a
            // count of 4 shows "4", and 0 hides the badge.
            holder.tvMsgCount.setVisibility(View.VISIBLE);
            holder.tvMsgCount.setText("" + team.getUnReadMsgCount());
        } else {
            holder.tvMsgCount.setVisibility(View.GONE);
        }

        setClick(holder, mOnClickListener);
    }

    /**
     * Each tap area writes clickType, then reports the row's position at tap time (rows may have
     * moved since the bind). Nothing is attached while no listener is set.
     */
    private void setClick(final SimpleViewHolder holder, final OnItemClickListener listener) {
        if (listener == null) {
            return;
        }
        // The row listener fires only for taps outside the four child views, because each child
        // that has its own click listener takes its own taps.
        holder.itemView.setOnClickListener(new TypeClick(holder, listener, "teamContent"));
        holder.ivTeamIcon.setOnClickListener(new TypeClick(holder, listener, "teamIcon"));
        holder.tvTeamName.setOnClickListener(new TypeClick(holder, listener, "teamName"));
        holder.tvLeftBtn.setOnClickListener(new TypeClick(holder, listener, "teamLeftBtn"));
        holder.tvRightBtn.setOnClickListener(new TypeClick(holder, listener, "teamRightBtn"));
        // Long presses are attached only to the whole row, not to its parts.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Cleared so the long-press callback does not see the part from an earlier
                    // tap.
                    clickType = "";
                    listener.onItemLongClick(holder.itemView, position);
                }
                // Returning true consumes the press, so no plain click follows it.
                return true;
            }
        });
    }

    /**
     * One instance is created per tap area on every bind; it holds the holder so the position is
     * looked up when the tap happens.
     */
    private static class TypeClick implements View.OnClickListener {
        private final SimpleViewHolder holder;
        private final OnItemClickListener listener;
        private final String type;

        TypeClick(SimpleViewHolder holder, OnItemClickListener listener, String type) {
            this.holder = holder;
            this.listener = listener;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // clickType is static, so it is shared by every instance and overwritten by the
                // next tap anywhere; for example, tapping the right button sets "teamRightBtn".
                clickType = type;
                listener.onItemClick(holder.itemView, position);
            }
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
