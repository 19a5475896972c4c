/*
 * Binds AppItem entries to app_list_item rows in a RecyclerView and accepts drag moves through
 * ItemTouchHelperAdapter by swapping entries in the backing list. Each bind reads static flags
 * shared by every instance, isPopTag and isInAppListPage, so changing them shows only on rows
 * bound afterwards. Taps on the row and on the notification-off icon both reach onItemClick, and
 * the static clickType, set just before the call, tells the listener which one was hit. Icons load
 * circular through the shared ImageLoader and fade in only the first time each URI finishes
 * loading.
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
 * AppListAdapter
 * 功能描述:AppList适配器，用于展示应用
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppItemViewHolder>
		implements ItemTouchHelperAdapter {
	/**
	 * Held by reference, not copied, so drag swaps in onItemMove also reorder the caller's list.
	 */
	private List<AppItem> mDatas;
	private LayoutInflater mInflater;
	private Context mContext;
	private final OnStartDragListener mDragStartListener;
	public static boolean isPopTag = false; 
	public static boolean isInAppListPage = false; 
	/**
	 * Set just before onItemClick: 1 for a tap on the row, 4 for a tap on the notification-off
	 * icon.
	 */
	public static int clickType = 0; 
	private OnItemClickListener mOnClickListener;

	public interface OnItemClickListener {  
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {  
		this.mOnClickListener = listener;  
	} 

	public AppListAdapter(Context context,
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
     * Icons are cropped to a circle with a white border of width 5, RGB_565 drops alpha to halve
     * pixel memory, and with memory caching off each bind is served from disk or network; a null
     * URI or a failed load shows broken120.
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
		// An app id of 0 marks a placeholder row: it shows no icon or text and its click listeners
		// are removed.
		if(appItem.getAppId()!=0) {
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.tvName.setText(appItem.getAppName());
			holder.tvDescription.setText(appItem.getAppDescription());
			if (appItem.getAppIcon() != null && appItem.getAppIcon().length() != 0) {
				// A stored icon path "/a.png" is requested as the fixed host prefix followed by
				// "/a.png-120".
				imageLoader.displayImage("http://source.talvevan.cn" + appItem.getAppIcon() + "-120", holder.ivIcon, options, animateFirstListener);
			} else {
				imageLoader.displayImage(null, holder.ivIcon, options, animateFirstListener);
			}
			if (isPopTag) {
				holder.handleView.setVisibility(View.VISIBLE);
			} else {
				holder.handleView.setVisibility(View.GONE);
			}
			// Only positive ids get the indicator: appIsDeleted 1 shows plusView and hides
			// rightView, any other value does the reverse. Rows outside this case keep whatever
			// visibility the layout or an earlier bind gave these two views.
			if (isInAppListPage && appItem.getAppId() > 0) {
				if (appItem.getAppIsDeleted() == 1) {//未订阅
					holder.rightView.setVisibility(View.GONE);
					holder.plusView.setVisibility(View.VISIBLE);
				} else {//已订阅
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
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					mOnClickListener.onItemLongClick(holder.itemView, position);
					// Returning true consumes the long press, so releasing the finger does not
					// deliver onClick (clickType 1) after onItemLongClick.
					return true;
				}
			});
			// Shares onItemClick with the row tap; clickType 4 is what lets the listener tell the
			// two apart.
			holder.notiOffView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickType = 4;
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});
			if (appItem.getAppIsInform() == 0) {//通知已关闭
				holder.notiOffView.setVisibility(View.VISIBLE);
			}else {
				holder.notiOffView.setVisibility(View.GONE);
			}
		}else{
			holder.ivIcon.setVisibility(View.GONE);
			holder.tvName.setText("");
			holder.tvDescription.setText("");
			holder.itemView.setOnClickListener(null);
			holder.itemView.setOnLongClickListener(null);
		}

	}

	/**
	 * For one drag step the entries are swapped in the data first, then notifyItemMoved moves the
	 * view to match, and true reports the move as applied. Dragging row 2 up one place swaps
	 * entries 2 and 1.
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
	 * Caches the row's views once per holder; while the row is picked up for dragging its
	 * background turns light gray, and onItemClear sets it back to 0, fully transparent.
	 */
	public static class AppItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		TextView tvName;
		TextView tvDescription;
		ImageView ivIcon, handleView, plusView, rightView, notiOffView;

		public AppItemViewHolder(View itemView) {
			super(itemView);
			tvName = (TextView) itemView.findViewById(R.id.app_name);
			tvDescription = (TextView) itemView.findViewById(R.id.app_description);
			ivIcon = (ImageView) itemView.findViewById(R.id.app_icon);
			handleView = (ImageView) itemView.findViewById(R.id.handle);
			plusView = (ImageView) itemView.findViewById(R.id.plus);
			rightView = (ImageView) itemView.findViewById(R.id.right);
			notiOffView = (ImageView) itemView.findViewById(R.id.notification_off);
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
	 * The static URI list is shared by all instances of this adapter for the life of the process,
	 * so each URI fades in over 500 ms only on its first completed load; a null bitmap is not
	 * recorded, so that URI can still fade in later.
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
