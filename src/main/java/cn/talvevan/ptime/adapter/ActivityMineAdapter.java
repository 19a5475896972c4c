/*
 * Shows a list of activity items in RecyclerView rows, each with a cover image, title, start time
 * and place. onBindViewHolder loads the cover through the shared ImageLoader with memory and disk
 * caching and fades each address in on its first display. It then fills the texts from
 * ActivityMyItem. Every row tap is forwarded with the row position to the listener given to
 * setOnItemClickListener.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.ActivityMyItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityMineAdapter extends RecyclerView.Adapter<ActivityMineHolder> {

	private Context context;
	private OnItemClickListener mOnClickListener;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private LayoutInflater layoutInflater;
	/**
	 * The caller's list is kept as given, so changes show after the adapter is notified.
	 */
	private ArrayList<ActivityMyItem> activityMyItems;

	private DisplayImageOptions options;

	public ActivityMineAdapter(Context context,
			ArrayList<ActivityMyItem> activityItemsTemp) {
		this.context = context;
		this.activityMyItems = activityItemsTemp;
		layoutInflater = LayoutInflater.from(context);
		// No displayer is set, so covers keep their own shape rather than being cropped to a
		// circle.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading120)
				.showImageForEmptyUri(R.drawable.broken120).showImageOnFail(R.drawable.broken120)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

	}

	/**
	 * Must be set before any row is tapped, because each row's handler calls this listener without
	 * checking it.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnClickListener = listener;
	}

	@Override
	public ActivityMineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = layoutInflater.inflate(R.layout.item_activity_mine, parent,
				false);
		return new ActivityMineHolder(view);
	}

	@Override
	public void onBindViewHolder(final ActivityMineHolder holder, final int position) {
		ActivityMyItem activityMyItem = activityMyItems.get(position);

		// Both a null and an empty cover lead to the null-address branch.
		if (activityMyItem.getActivityCover() != null
				&& activityMyItem.getActivityCover().length() != 0) {
			imageLoader.displayImage(activityMyItem.getActivityCover(),
					holder.imageViewCover, options, animateFirstListener);
		} else {
			// A null address shows the empty-URI drawable, which also clears a cover left in a
			// reused row; the fade listener gets no bitmap and skips the animation.
			imageLoader.displayImage(null, holder.imageViewCover, options, animateFirstListener);
		}

		holder.textViewTitle.setText(activityMyItem.getActivityTitle());
		holder.textViewTime.setText(activityMyItem.getActivityStartTime());
		holder.textViewPlace.setText(activityMyItem.getActivityPlace());

		// The handler captures the position at bind time.
		holder.itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnClickListener.onItemClick(holder.itemView, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return activityMyItems.size();
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and shared by every instance of this adapter; entries are never removed here.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only an address not seen before fades in, over 500 ms, and is then recorded.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
