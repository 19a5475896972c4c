/*
 * Shows a flat list of comments in the same item_app_comment row layout as AppCommentAdapter, but
 * with no section headers and no placeholder rows. Each row shows a circular user icon, name,
 * optional reply target, content or deletion notice, star state, star count and a time text from
 * MainActivity.getLightTime. Two gestures reach the registered listener: a tap on the
 * click_like_wrap area with flag 1 and a long press on the row with flag 3.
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
import cn.talvevan.ptime.object.AppComment;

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

public class AppCommentRelateAdapter extends RecyclerView.Adapter<AppCommentRelateHolder> {
    private LayoutInflater layoutInflater;
    private Context mContext;
    private OnItemClickListener mOnClickListener;
    private ArrayList<AppComment> appComments;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Uses the same flag values as AppCommentAdapter: 1 for the click_like_wrap area and 3 for a
     * long press.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, int flag);
        void onItemLongClick(View view, int position, int flag);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    /**
     * The list is held by reference, so the caller must notify the adapter after changing it.
     */
    public AppCommentRelateAdapter(Context context, ArrayList<AppComment> appCommentsTemp) {
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.appComments = appCommentsTemp;
        // Icons are cropped to a circle with a white stroke of width 5, with the usual loading and
        // failure drawables and memory and disk caching.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120) // resource or drawable
                .showImageForEmptyUri(R.drawable.broken120) // resource or drawable
                .showImageOnFail(R.drawable.broken120) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
                .build();
    }

    @Override
    public AppCommentRelateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = layoutInflater.inflate(R.layout.item_app_comment, parent, false);
        AppCommentRelateHolder appCommentRelateHolder = new AppCommentRelateHolder(view);
        return appCommentRelateHolder;
    }

    @Override
    public void onBindViewHolder(final AppCommentRelateHolder holder, final int position) {
        AppComment appComment = appComments.get(position);
        // The icon URI is built as in AppCommentAdapter: a fixed prefix, the stored icon path and
        // a fixed "-120" suffix.
        imageLoader.displayImage("http://media.example" + appComment.getCommentUserIcon() + "-120", holder.ivUserIcon, options, animateFirstListener);
        holder.tvUserName.setText(appComment.getCommentUserName());
        // A non-empty replied name shows the reply tag and the name; otherwise both are hidden
        // along with the check-list text.
        if(appComment.getCommentRepliedUserName() != null && appComment.getCommentRepliedUserName().length() != 0) {
            holder.tvReplyTag.setVisibility(View.VISIBLE);
            holder.tvReplyName.setVisibility(View.VISIBLE);
            holder.tvReplyName.setText(appComment.getCommentRepliedUserName());
        } else {
            holder.tvReplyTag.setVisibility(View.GONE);
            holder.tvReplyName.setVisibility(View.GONE);
            holder.tvCheckList.setVisibility(View.GONE);
        }
        // The transparent background in the else branch clears the gray that a recycled holder may
        // still have from a deleted comment.
        if(appComment.getCommentIsDeleted() == 1) {
            holder.linearLayoutContentWrap.setBackgroundColor(Color.parseColor("#cccccc"));
            holder.tvContent.setText("该评论已被作者删除");
        } else {
            holder.linearLayoutContentWrap.setBackgroundColor(Color.parseColor("#00ffffff"));
            holder.tvContent.setText(appComment.getCommentContent());
        }
        if(appComment.getCommentIsStared() == 1) {
            holder.ivStarTag.setImageResource(R.drawable.like_yes);
        } else {
            holder.ivStarTag.setImageResource(R.drawable.like_no);
        }
        // Concatenating with "" makes a String, so setText shows the count rather than treating an
        // int as a string resource id.
        holder.tvStarCount.setText(appComment.getCommentStarCount() + "");
        holder.tvTime.setText(MainActivity.getLightTime(appComment.getCommentCreateAt()));

        holder.linearLayoutClickWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(holder.itemView, position, 1);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(holder.itemView, position, 3);
                // Returning false leaves the long press unconsumed, so the view's normal click
                // handling still runs on release; AppCommentAdapter returns true here instead.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return appComments.size();
    }

    /**
     * A separate nested class, so its static fade-in record is distinct from the one in
     * AppCommentAdapter; each URI fades in only on its first successful load through this adapter.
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
}
