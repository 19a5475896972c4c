/*
 * Binds team search results to item_team_search rows, each showing an icon, name, intro, a leader
 * and member-count line, and a join icon picked from the item's join status. When a listener is
 * registered before binding, taps on the row and on the join icon both go through onRowClick.
 * onRowClick stores which part was tapped and the item's current join status in the static
 * ClickType and JoinType fields, then calls onItemClick, so a listener can read them during that
 * call. Long-press skips onRowClick and leaves both fields as they were.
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
 * Search results for teams. The join icon shows the user's state in the team: -1 may apply
 * (plus), 0 applied and waiting (question mark), 1 already a member.
 */
public class TeamSearchAdapter extends RecyclerView.Adapter<TeamSearchViewHolder> {

    private ArrayList<TeamSearchItem> teamSearchItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private TeamSearchAdapter.OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Written just before onItemClick and shared by every instance: ClickType is "add" for the
     * join icon and "whole" for the rest of the row; JoinType is the tapped team's join state.
     */
    public static String ClickType = "";
    /**
     * Starts at -1 and only onRowClick writes either field. Neither is reset after the call, so
     * both keep the last tap from any instance until the next tap.
     */
    public static int JoinType = -1;

    private DisplayImageOptions options;
    /**
     * Tracks first-time fades through a static URI set shared by every instance of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public TeamSearchAdapter(Context context, ArrayList<TeamSearchItem> teamSearchItemsTemp) {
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
     * Call before rows are bound; rows bound while this is null get no tap handlers until they are
     * rebound.
     */
    public void setOnItemClickListener(TeamSearchAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return teamSearchItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when results are inserted or removed.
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
        // Team icons are served from the host TeamDetail loads them from.
        String icon = teamSearchItem.getTeamIconSrc();
        // A null or empty icon path becomes a null URI and shows the broken-image drawable;
        // otherwise the host, the path and the suffix -120 are joined.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://source.media-host.example" + icon + "-120",
                holder.ivTeamIcon, options, animateFirstListener);
        holder.tvTeamName.setText(teamSearchItem.getTeamName());
        holder.tvTeamIntro.setText(teamSearchItem.getTeamIntro());
        // Example: a leader named X with 12 members gives the creator label, X, two spaces, the
        // member label and 12; a null leader name prints as null.
        holder.tvTeamInfo.setText("创建人：" + teamSearchItem.getLeaderName() + "  成员：" + teamSearchItem.getMemberCount());

        // Example: status 0 shows the question-mark icon, status 1 the member icon, and -1 or any
        // other value the plus icon.
        switch (teamSearchItem.getJoinStatus()) {
            case 0:
                holder.ivTeamAdd.setImageResource(R.drawable.ic_help_grey600_48dp);
                break;
            case 1:
                holder.ivTeamAdd.setImageResource(R.drawable.ic_account_child_grey600_48dp_real);
                break;
            default:
                holder.ivTeamAdd.setImageResource(R.drawable.ic_plus_bold);
                break;
        }

        // The row root is passed on, as the caller sets the join icon in it after applying.
        if (mOnClickListener != null) {
            // Handlers are attached again on every bind because recycled holders serve other
            // positions.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(holder, "whole");
                }
            });
            // The icon has its own handler so that its taps report add rather than whole.
            holder.ivTeamAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(holder, "add");
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Read at long-press time; this path does not touch ClickType or JoinType.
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
     * Reads the position at tap time and, on NO_POSITION, returns without writing either static
     * field or calling the listener. Both fields are written before onItemClick because the view
     * passed is the row root in both cases, so nothing else tells the listener which part was
     * tapped. The join status comes from the list at tap time, so a status the caller changed
     * after binding is reported even while the icon still shows the old one.
     */
    private void onRowClick(TeamSearchViewHolder holder, String clickType) {
        int clickPosition = holder.getAdapterPosition();
        if (clickPosition != RecyclerView.NO_POSITION) {
            ClickType = clickType;
            JoinType = teamSearchItems.get(clickPosition).getJoinStatus();
            mOnClickListener.onItemClick(holder.itemView, clickPosition);
        }
    }

    /**
     * Fades an icon in over 500 ms only the first time its URI finishes loading.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and never cleared, so each URI fades at most once across all instances while the
         * class stays loaded.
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
     * Both calls pass the row root and the position read at tap time; onItemClick comes after
     * ClickType and JoinType are set.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
