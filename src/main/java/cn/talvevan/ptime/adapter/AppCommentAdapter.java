/*
 * Shows comments split into a hot section and an all-comments section, each row with a circular
 * user icon, name, optional reply target, content or deletion notice, star state, star count and a
 * time text. The hot count given to the constructor marks the first hotCommentCount entries as
 * hot. A tag row shows the header at the first row of each section. Entries with id 0 are kept as
 * hidden rows. Row taps, check-list taps, taps on the click_like_wrap area and long presses all
 * reach one listener, told apart by the flags 0, 2, 1 and 3.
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

public class AppCommentAdapter extends RecyclerView.Adapter<AppCommentHolder> {
    private LayoutInflater layoutInflater;
    private Context mContext;
    private OnItemClickListener mOnClickListener;
    private ArrayList<AppComment> appComments;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Number of leading entries treated as hot comments. With 0 there is no hot section, and
     * position 0 starts the all-comments section.
     */
    private int hotCommentCount = 0;

    /**
     * flag tells which part was used: 0 the row, 1 the click_like_wrap area, 2 the check-list
     * text, 3 a long press on the row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, int flag);
        void onItemLongClick(View view, int position, int flag);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    public AppCommentAdapter(Context context, ArrayList<AppComment> appCommentTemp, int hot) {
        this.mContext = context;
        this.appComments = appCommentTemp;
        this.hotCommentCount = hot;
        this.layoutInflater = LayoutInflater.from(context);
        // Same loading, failure and caching options as the cover images, plus a displayer that
        // crops each icon to a circle with a white stroke of width 5.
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
    public AppCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_app_comment, parent, false);
        AppCommentHolder appCommentHolder = new AppCommentHolder(view);
        return appCommentHolder;
    }

    @Override
    public void onBindViewHolder(final AppCommentHolder holder, final int position) {
        AppComment appComment = appComments.get(position);
        // An id of 0 marks a placeholder row. INVISIBLE keeps the row's space, and the listeners
        // are cleared so a recycled holder gives no callbacks for it.
        if (appComment.getCommentId() == 0) {
            holder.linearLayoutWholeItem.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        } else {
            // Rows are filled only when the list holds more than one entry.
            if (appComments.size() > 1) {
                // A recycled holder may have been hidden as a placeholder or may still show a tag,
                // so both are reset before the header checks below.
                holder.linearLayoutWholeItem.setVisibility(View.VISIBLE);
                holder.linearLayoutTagWrap.setVisibility(View.GONE);
                // Example with hotCommentCount 3: position 0 shows the hot header ending "(3)",
                // position 3 shows the all-comments header, and positions 1, 2 and 4 onward show
                // no tag. A list shorter than 4 entries shows no all-comments header.
                if (hotCommentCount > 0 && position == 0) {
                    holder.linearLayoutTagWrap.setVisibility(View.VISIBLE);
                    holder.textViewTagText.setText("热门评论 (" + hotCommentCount + ")");
                }
                if(hotCommentCount > 0 && position == hotCommentCount) {
                    holder.linearLayoutTagWrap.setVisibility(View.VISIBLE);
                    holder.textViewTagText.setText("所有评论");
                }
                // With no hot comments, the all-comments header goes on the first row instead.
                if(hotCommentCount == 0 && position == 0) {
                    holder.linearLayoutTagWrap.setVisibility(View.VISIBLE);
                    holder.textViewTagText.setText("所有评论");
                }
                // The icon URI is a fixed host prefix, then the stored icon path, then a fixed
                // "-120" suffix. The loader caches by this full string, and the fade-in record
                // uses it too.
                imageLoader.displayImage("http://media.example" + appComment.getCommentUserIcon() + "-120", holder.ivUserIcon, options, animateFirstListener);
                holder.tvUserName.setText(appComment.getCommentUserName());
                // A non-empty replied name shows the reply tag, the name and the check-list text
                // together; otherwise all three are hidden.
                if (appComment.getCommentRepliedUserName() != null && appComment.getCommentRepliedUserName().length() != 0) {
                    holder.tvReplyTag.setVisibility(View.VISIBLE);
                    holder.tvReplyName.setVisibility(View.VISIBLE);
                    holder.tvCheckList.setVisibility(View.VISIBLE);
                    holder.tvReplyName.setText(appComment.getCommentRepliedUserName());
                } else {
                    holder.tvReplyTag.setVisibility(View.GONE);
                    holder.tvReplyName.setVisibility(View.GONE);
                    holder.tvCheckList.setVisibility(View.GONE);
                }
                // A deleted comment gets a gray background and a fixed notice instead of its text.
                // Otherwise the background is set fully transparent, which also clears the gray
                // from a recycled holder.
                if (appComment.getCommentIsDeleted() == 1) {
                    holder.linearLayoutContentWrap.setBackgroundColor(Color.parseColor("#cccccc"));
                    holder.tvContent.setText("该评论已被作者删除");
                } else {
                    holder.linearLayoutContentWrap.setBackgroundColor(Color.parseColor("#00ffffff"));
                    holder.tvContent.setText(appComment.getCommentContent());
                }
                if (appComment.getCommentIsStared() == 1) {
                    holder.ivStarTag.setImageResource(R.drawable.like_yes);
                } else {
                    holder.ivStarTag.setImageResource(R.drawable.like_no);
                }
                // Concatenating with "" passes a String. If the count is an int, passing it
                // directly would pick setText(int), which looks up a string resource instead of
                // showing the number.
                holder.tvStarCount.setText(appComment.getCommentStarCount() + "");
                holder.tvTime.setText(MainActivity.getLightTime(appComment.getCommentCreateAt()));

                // 为itemView设置监听器
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnClickListener.onItemClick(holder.itemView, position, 0);
                    }
                });
                // A tap that this child view handles does not also reach the row's own click
                // listener, so flags 2 and 0 never fire for the same tap.
                holder.tvCheckList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnClickListener.onItemClick(holder.itemView, position, 2);
                    }
                });
                // Likewise, a tap on the click_like_wrap area reports only flag 1, not the row
                // tap.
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
                        // Returning true consumes the long press, so the row's click handler does
                        // not run on release.
                        return true;
                    }

                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return appComments.size();
    }

    /**
     * Same first-load fade-in as in ActivityRecentAdapter. This nested class has its own static
     * record, shared only among instances of this adapter.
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
