/*
 * Binds a flat list of reply comments into RecyclerView rows, each a single text line built from
 * the reply's author, the name being answered, the content and the time. Rows come from the
 * children item layout, and ActivityCommentChildrenHolder caches the text view. A tap on a row
 * sets this class's own static clickPos to "root_single" and then calls the OnItemClickListener
 * with the row position.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.ActivityCommentItem;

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

public class ActivityCommentChildrenAdapter extends
		RecyclerView.Adapter<ActivityCommentChildrenHolder> {

	/**
	 * Separate from ActivityCommentAdapter.clickPos; this adapter only ever writes "root_single"
	 * to it.
	 */
	public static String clickPos = "";
	private Context mContext;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private LayoutInflater layoutInflater;
	/**
	 * The caller's list is kept as given, so the adapter must be notified after it changes.
	 */
	private ArrayList<ActivityCommentItem> activityCommentItems;
	private OnItemClickListener mOnClickListener;
	private int adapterType = 1;

	private DisplayImageOptions options;

	public ActivityCommentChildrenAdapter(Context mContext,
			ArrayList<ActivityCommentItem> activityCommentItemsTemp,
			int adapterTypeTemp) {
		this.mContext = mContext;
		activityCommentItems = activityCommentItemsTemp;
		layoutInflater = LayoutInflater.from(mContext);
		adapterType = adapterTypeTemp;

		// Circular avatar display with a white stroke of width 5, with loading and broken
		// drawables and memory and disk caching.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading120)
				.showImageForEmptyUri(R.drawable.broken120)
				.showImageOnFail(R.drawable.broken120).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
				.build();
	}

	/**
	 * Must be set before binding, since handlers are attached only while a listener exists.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnClickListener = listener;
	}

	@Override
	public ActivityCommentChildrenHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View view = layoutInflater.inflate(
				R.layout.item_activity_comment_children, parent, false);
		ActivityCommentChildrenHolder activityCommentChildrenHolder = new ActivityCommentChildrenHolder(
				view);
		return activityCommentChildrenHolder;
	}

	@Override
	public void onBindViewHolder(final ActivityCommentChildrenHolder holder,
			final int position) {
		ActivityCommentItem activityCommentItem = activityCommentItems
				.get(position);

		// The line format matches the reply rows of the top-level adapter; for example A answering
		// B with "hi" reads "A 回复 B : hi  " plus the time.
		holder.textViewContent.setText(activityCommentItem.getUserName()
				+ " 回复 " + activityCommentItem.getFatherName() + " : "
				+ activityCommentItem.getContent() + "  "
				+ activityCommentItem.getCreatedAt());

		// The handler captures the position at bind time and reports it for a tap anywhere on the
		// row.
		if (mOnClickListener != null) {
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPos = "root_single";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return activityCommentItems.size();
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	/**
	 * Static, so its address set is shared by every instance of this adapter.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// An address fades in only the first time it completes, because it is recorded
				// right after the 500 ms animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
