/*
 * Binds team members to rows inflated from item_team_member. Each row gets a circular avatar, the
 * name, and either a pending-application text or the member number. When isChoose is set, each row
 * also gets chosen or unchosen markers taken from the shared selection in
 * CreateInform.chooseMemberStatic, which the adapter only reads. Tap and long-press go to the
 * registered listener with the row root and the position read at tap time. Both isChoose and the
 * selection are read at bind time, so a change to either shows only after the affected rows are
 * rebound, for example through notifyDataSetChanged.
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
import cn.talvevan.ptime.object.ChooseMemberItem;
import cn.talvevan.ptime.pageMessage.CreateInform;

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
 * The members of a team. In choose mode (isChoose) each row shows its choose markers, and a row
 * counts as chosen when the static CreateInform.chooseMemberStatic holds its member id marked
 * chosen; the caller flips the markers of a tapped row itself.
 */
public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberViewHolder> {

    /**
     * Same list the caller passed; getItemCount and onBindViewHolder read it directly, so it must
     * not be null.
     */
    private ArrayList<cn.talvevan.ptime.object.TeamMember> teamMembers;
    private LayoutInflater mInflater;
    private Context mContext;
    private TeamMemberAdapter.OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set by the caller on each new adapter before it is shown: true while members are being
     * chosen (for an inform or for the contacts).
     */
    public boolean isChoose = false;

    private DisplayImageOptions options;
    /**
     * Tracks first-time fades through a static URI set shared by every instance of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public TeamMemberAdapter(Context context, ArrayList<cn.talvevan.ptime.object.TeamMember> teamMembersTemp) {
        mContext = context;
        teamMembers = teamMembersTemp;
        mInflater = LayoutInflater.from(context);

        // Same settings as the other team adapters: placeholders for loading, null URI and
        // failure; RGB_565 decoding; exact scaling; disk cache only; circular crop with a white
        // stroke of width 1.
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
    public void setOnItemClickListener(TeamMemberAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return teamMembers.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when members are inserted or removed above a row.
        return position;
    }

    @Override
    public TeamMemberViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_team_member, parent, false);
        return new TeamMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TeamMemberViewHolder holder, int position) {
        cn.talvevan.ptime.object.TeamMember teamMember = teamMembers.get(position);

        String icon = teamMember.getMemberIcon();
        // A null or empty icon path becomes a null URI and shows the broken-image drawable;
        // otherwise the host, the path and the suffix -120 are joined.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://media.example" + icon + "-120",
                holder.ivMemberIcon, options, animateFirstListener);
        holder.tvMemberName.setText(teamMember.getMemberName());
        // 成员状态 0 为尚未处理的申请
        if (teamMember.getMemberState() == 0) {
            holder.tvMemberDesc.setText("申请加入，待处理");
        } else {
            // Any state other than 0, negative ones included, shows the member number instead of
            // the pending text.
            holder.tvMemberDesc.setText(teamMember.getMemberNumber());
        }

        // Every branch sets every marker, since a recycled holder keeps the last row's state.
        if (isChoose) {
            // Example: when chosen is true, the tag gets radius_bg, the side tag and the chosen
            // picture show, the unchosen picture hides and the row is selected; when false, each
            // of these flips.
            holder.llChooseTag.setVisibility(View.VISIBLE);
            // The selection is scanned once per bound row, so binding cost grows with the
            // selection size.
            boolean chosen = isChosen(teamMember.getMemberId());
            holder.llChooseTag.setBackgroundResource(chosen ? R.drawable.radius_bg : R.drawable.radius_bg_light_dark);
            holder.llChooseSideTag.setVisibility(chosen ? View.VISIBLE : View.GONE);
            holder.ivChoosePic.setVisibility(chosen ? View.VISIBLE : View.GONE);
            holder.ivUnchoosePic.setVisibility(chosen ? View.GONE : View.VISIBLE);
            holder.llWhole.setSelected(chosen);
        } else {
            // Outside choose mode both tags are hidden and the row is unselected, whatever the
            // shared selection holds.
            holder.llChooseTag.setVisibility(View.GONE);
            holder.llChooseSideTag.setVisibility(View.GONE);
            holder.llWhole.setSelected(false);
        }

        // The row root is passed on, as the caller looks the choose markers up in it.
        if (mOnClickListener != null) {
            // The position is read when the tap fires, because the bound position can be stale
            // after inserts or removals; taps on a holder with no adapter position are dropped.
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
                    // Consumes the long press so the plain click does not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * True when the shared selection holds this member id marked chosen. No selection yet (null)
     * means nobody is chosen.
     */
    private static boolean isChosen(int memberId) {
        if (CreateInform.chooseMemberStatic == null) {
            return false;
        }
        // Linear scan: the first entry that has this id and is marked chosen decides, and entries
        // with the id that are not chosen are skipped, so with entries {5, false} and {5, true}
        // member 5 counts as chosen.
        for (ChooseMemberItem chooseMemberItem : CreateInform.chooseMemberStatic) {
            if (chooseMemberItem.getMemberId() == memberId && chooseMemberItem.getMemberChosen()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fades an avatar in over 500 ms only the first time its URI finishes loading; repeat loads
     * show at once.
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
     * view is the row root, holding the choose markers; position is read at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
