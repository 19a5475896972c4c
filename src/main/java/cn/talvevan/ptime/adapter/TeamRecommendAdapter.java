/*
 * Binds recommended teams, held as TeamSearchItem objects, to item_team_search rows. Each row
 * shows a circular team icon, the name, the intro, a member line that shows a founder hint when
 * the count is zero, and a join icon that is always the plus. When a listener is registered before
 * binding, the row and its join icon share one tap handler that reports the same view and
 * position, so the listener cannot tell which was tapped. Long-press goes to onItemLongClick. The
 * item list is held by reference and read at bind time.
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
import cn.talvevan.ptime.object.TeamSearchItem;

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

/**
 * Teams recommended to the user. A tap anywhere on the row (or its plus icon) asks to join; a team
 * with no members yet is one the user would found.
 */
public class TeamRecommendAdapter extends RecyclerView.Adapter<TeamSearchViewHolder> {

    /**
     * Same list the caller passed, not a copy; it must not be null, and removing a joined team
     * from it needs a notify call before rows update.
     */
    private ArrayList<TeamSearchItem> teamSearchItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private TeamRecommendAdapter.OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public TeamRecommendAdapter(Context context, ArrayList<TeamSearchItem> teamSearchItemsTemp) {
        mContext = context;
        teamSearchItems = teamSearchItemsTemp;
        mInflater = LayoutInflater.from(context);

        // Placeholders for loading, null URI and failure; RGB_565 decoding; exact scaling; disk
        // cache only; circular crop with a white stroke of width 1.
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

    /**
     * Call before rows are bound; rows bound while this is null stay without handlers until they
     * are rebound.
     */
    public void setOnItemClickListener(TeamRecommendAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return teamSearchItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so removing a row changes the ids of every row below it.
        return position;
    }

    @Override
    public TeamSearchViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_team_search, parent, false);
        return new TeamSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TeamSearchViewHolder holder, int position) {
        TeamSearchItem teamSearchItem = teamSearchItems.get(position);
        String icon = teamSearchItem.getTeamIconSrc();
        // A null or empty icon path becomes a null URI and shows the broken-image drawable;
        // otherwise the host, the path and the suffix -120 are joined.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://source.media-host.example" + icon + "-120",
                holder.ivTeamIcon, options, animateFirstListener);
        holder.tvTeamName.setText(teamSearchItem.getTeamName());
        holder.tvTeamIntro.setText(teamSearchItem.getTeamIntro());
        // Example: a count of 0 shows the no-members text, and a count of 7 shows the member label
        // followed by 7.
        if (teamSearchItem.getMemberCount() == 0) {
            holder.tvTeamInfo.setText("暂无成员，加入即成为创始人");
        } else {
            holder.tvTeamInfo.setText("成员：" + teamSearchItem.getMemberCount());
        }
        // Always the plus icon here; no join state is read, unlike in TeamSearchAdapter.
        holder.ivTeamAdd.setImageResource(R.drawable.ic_plus_bold);

        // Rows are removed once joined, so the position is read at tap time.
        if (mOnClickListener != null) {
            // One handler instance serves both the row and the join icon, so both lead to the same
            // onItemClick call with the row root.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickPosition = holder.getAdapterPosition();
                    if (clickPosition != RecyclerView.NO_POSITION) {
                        mOnClickListener.onItemClick(holder.itemView, clickPosition);
                    }
                }
            };
            holder.itemView.setOnClickListener(clickListener);
            // The icon gets the handler too, so a tap on the icon reaches the listener even when
            // the icon takes the touch itself.
            holder.ivTeamAdd.setOnClickListener(clickListener);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int clickPosition = holder.getAdapterPosition();
                    if (clickPosition != RecyclerView.NO_POSITION) {
                        mOnClickListener.onItemLongClick(holder.itemView, clickPosition);
                    }
                    // Consumes the long press so no plain click follows.
                    return true;
                }
            });
        }
    }

    /**
     * Fades an icon in over 500 ms only the first time its URI finishes loading.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and never cleared, so shared by every instance of this adapter while the class
         * stays loaded.
         */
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

    /**
     * Both calls pass the row root and the adapter position read at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
