/*
 * Binds a list of ChooseTeamItem objects to rows inflated from item_team_choose, one row per entry
 * in list order. For each row it loads the team icon through the shared ImageLoader as a circle
 * with a disk cache and sets the team name. If a listener was registered before binding, it also
 * wires tap and long-press to that listener, reading the position at tap time. The list is held by
 * reference, so changes the caller makes to it appear once the adapter is notified.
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
import cn.talvevan.ptime.object.ChooseTeamItem;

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
 * The teams to send an inform to: round team icon and name per row.
 */
public class TeamChooseAdapter extends RecyclerView.Adapter<TeamChooseViewHolder> {

    /**
     * Same list object the caller passed in, not a copy; getItemCount and onBindViewHolder read it
     * directly, so it must not be null.
     */
    private ArrayList<ChooseTeamItem> chooseTeamItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private TeamChooseAdapter.OnItemClickListener mOnClickListener;
    /**
     * Library-wide ImageLoader singleton; the library requires it to be initialised before the
     * first displayImage call.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;
    /**
     * One listener per adapter, but the URI set it checks is static, so fades are tracked across
     * every instance of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public TeamChooseAdapter(Context context, ArrayList<ChooseTeamItem> chooseTeamItemsTemp) {
        mContext = context;
        chooseTeamItems = chooseTeamItemsTemp;
        mInflater = LayoutInflater.from(context);

        // A loading placeholder shows until the image arrives, and a broken-image drawable shows
        // for a null URI or a failed load. Bitmaps are decoded as RGB_565, scaled exactly to the
        // view and kept on disk but not in the memory cache. They are drawn clipped to a circle
        // with a white stroke of width 1.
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
     * Call before rows are bound: onBindViewHolder attaches handlers only while this is non-null,
     * so rows bound earlier stay without handlers until they are rebound.
     */
    public void setOnItemClickListener(TeamChooseAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return chooseTeamItems.size();
    }

    /**
     * Ids equal positions, so an item gets a different id after an insert or removal above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TeamChooseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_team_choose, parent, false);
        return new TeamChooseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TeamChooseViewHolder holder, int position) {
        final ChooseTeamItem chooseTeamItem = chooseTeamItems.get(position);
        // Team icons are served from the host TeamDetail loads them from.
        String icon = chooseTeamItem.getTeamIcon();
        // A null or empty icon path becomes a null URI, which the options turn into the
        // broken-image drawable. Otherwise the URI is the fixed host, then the path, then the
        // suffix -120; for example, path /a/b gives the host plus /a/b-120.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://source.media-host.example" + icon + "-120",
                holder.ivTeamIcon, options, animateFirstListener);
        holder.tvTeamName.setText(chooseTeamItem.getTeamName());

        // Handlers are attached again on every bind because recycled holders serve other
        // positions. They read the position when fired, since the bound position can be stale
        // after inserts or removals, and they drop taps while the holder has no adapter position.
        if (mOnClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
                    // Returning true consumes the long press, so the plain click handler does not
                    // fire after it.
                    return true;
                }
            });
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading; later loads of
     * the same URI, such as after scrolling back, appear at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so shared by every instance of this adapter; entries are never removed, so each
         * URI fades at most once while the class stays loaded.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves nothing to animate, and its URI is not recorded, so a later
            // successful load still fades.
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
     * view is the row root and position is the adapter position read at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
