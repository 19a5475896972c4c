/*
 * Shows the "more" app list: AppItem rows from app_list_item with an underline, plus a drag handle
 * that starts an ItemTouchHelper drag as soon as it is touched. Static flags shared by all
 * instances pick the icons at bind time: isPopTag chooses between the handle and the plus/right
 * icons, then isInAppListPage with a positive id overrides plus and right by subscription state.
 * Row taps set clickType to 1 before calling the listener, and icons load circular through the
 * shared ImageLoader with a first-time fade-in.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.helper.ItemTouchHelperAdapter;
import cn.talvevan.ptime.helper.ItemTouchHelperViewHolder;
import cn.talvevan.ptime.helper.OnStartDragListener;
import cn.talvevan.ptime.object.AppItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * AppListMoreAdapter（更多频道适配器）
 */

public class AppListMoreAdapter extends RecyclerView.Adapter<AppListMoreAdapter.AppItemViewHolder>
            implements ItemTouchHelperAdapter{
        /**
         * Held by reference, so swaps in onItemMove reorder the caller's list as well.
         */
        private List<AppItem> mDatas;
        private LayoutInflater mInflater;
        private Context mContext;
        /**
         * Receives the holder when its handle is pressed; it must be non-null once real rows are
         * bound.
         */
        private final OnStartDragListener mDragStartListener;
        /**
         * Read at each bind, so a change only shows on rows bound afterwards, for example after
         * notifyDataSetChanged.
         */
        public static boolean isPopTag = false;
        public static boolean isInAppListPage = false;
        public static int clickType = 0;
        private OnItemClickListener mOnClickListener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);

            void onItemLongClick(View view, int position);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnClickListener = listener;
        }

        public AppListMoreAdapter(Context context,
                              List<AppItem> data,
                              OnStartDragListener dragStartListener) {
            this.mContext = context;
            this.mDatas = data;
            this.mInflater = LayoutInflater.from(context);
            this.mDragStartListener = dragStartListener;
        }

        @Override
        public AppItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = mInflater.inflate(R.layout.app_list_item, parent, false);
            AppItemViewHolder appItemViewHolder = new AppItemViewHolder(view);
            return appItemViewHolder;
        }

        /**
         * Same icon settings as the other app adapter: circular crop with a white border of width
         * 5, RGB_565 pixels without alpha, disk cache only, and broken120 for empty URIs or
         * failures.
         */
        DisplayImageOptions options = new DisplayImageOptions.Builder()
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
        public ImageLoader imageLoader = ImageLoader.getInstance();
        private ImageLoadingListener animateFirstListener =
                new AnimateFirstDisplayListener();

        @Override
        public void onBindViewHolder(final AppItemViewHolder holder, final int position) {
            AppItem appItem = mDatas.get(position);
            // App id 0 marks a placeholder: icon, texts and underline are cleared or hidden and
            // the row's click listeners removed.
            if(appItem.getAppId()!=0) {
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.linearLayoutUnderLine.setVisibility(View.VISIBLE);
                holder.tvName.setText(appItem.getAppName());
                holder.tvDescription.setText(appItem.getAppDescription());
                if (appItem.getAppIcon() != null && appItem.getAppIcon().length() != 0) {
                    // A stored icon path "/a.png" is requested as the fixed host prefix followed
                    // by "/a.png-120".
                    imageLoader.displayImage("http://source.talvevan.cn" + appItem.getAppIcon() + "-120", holder.ivIcon, options, animateFirstListener);
                } else {
                    // A null URI shows the empty-URI drawable, replacing any icon left from a
                    // recycled row.
                    imageLoader.displayImage(null, holder.ivIcon, options, animateFirstListener);
                }
                // Edit mode shows only the handle; otherwise both plus and right are shown, and
                // the next block may hide one of them.
                if (isPopTag) {
                    holder.handleView.setVisibility(View.VISIBLE);
                    holder.plusView.setVisibility(View.GONE);
                    holder.rightView.setVisibility(View.GONE);
                }else{
                    holder.handleView.setVisibility(View.GONE);
                    holder.plusView.setVisibility(View.VISIBLE);
                    holder.rightView.setVisibility(View.VISIBLE);
                }
                // With isPopTag false, isInAppListPage true, id 7 and appIsDeleted 1, the handle
                // is hidden, plus shown and right hidden; with appIsDeleted 0, right is shown and
                // plus hidden. With isPopTag true this block can make plus or right visible again
                // beside the handle.
                if (isInAppListPage && appItem.getAppId() > 0) {
                    if (appItem.getAppIsDeleted() == 1) {// 未订阅
                        holder.rightView.setVisibility(View.GONE);
                        holder.plusView.setVisibility(View.VISIBLE);
                    }else{//已订阅
                        holder.plusView.setVisibility(View.GONE);
                        holder.rightView.setVisibility(View.VISIBLE);
                    }
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        clickType = 1;
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });
                // Starting the drag on ACTION_DOWN lets the row move as soon as the handle is
                // pressed, without waiting for a long press; returning false leaves the event to
                // the view's normal handling.
                holder.handleView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        mOnClickListener.onItemLongClick(holder.itemView, position);
                        // Returning false leaves the long press unconsumed, so releasing the
                        // finger can also fire the row's onClick, which sets clickType to 1 after
                        // onItemLongClick.
                        return false;
                    }
                });
            }else{
                holder.ivIcon.setVisibility(View.GONE);
                holder.tvName.setText("");
                holder.tvDescription.setText("");
                holder.linearLayoutUnderLine.setVisibility(View.GONE);
                // Clearing both listeners stops a recycled placeholder row from forwarding clicks
                // meant for a previous item.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnLongClickListener(null);
            }
        }

        /**
         * For one drag step the two entries are swapped in the data first, then notifyItemMoved
         * moves the view to match, and true reports the move as applied. Dragging row 3 down one
         * place swaps entries 3 and 4.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            Collections.swap(mDatas, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }



        /**
         * Caches the row views once per holder; while a row is picked up for dragging its
         * background turns light gray, and onItemClear sets it back to 0, fully transparent.
         */
        public static class AppItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            TextView tvName;
            TextView tvDescription;
            ImageView ivIcon, handleView, plusView , rightView;
            LinearLayout linearLayoutUnderLine;

            public AppItemViewHolder(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.app_name);
                tvDescription = (TextView) itemView.findViewById(R.id.app_description);
                ivIcon = (ImageView) itemView.findViewById(R.id.app_icon);
                handleView = (ImageView) itemView.findViewById(R.id.handle);
                plusView = (ImageView) itemView.findViewById(R.id.plus);
                rightView = (ImageView) itemView.findViewById(R.id.right);
                linearLayoutUnderLine = (LinearLayout) itemView.findViewById(R.id.app_item_underline);
            }

            @Override
            public void onItemSelected() {
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(0);
            }

        }

        /**
         * The static URI list is shared by all instances of this adapter for the life of the
         * process; each URI fades in over 500 ms only on its first completed load with a non-null
         * bitmap, and later binds show it at once.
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
