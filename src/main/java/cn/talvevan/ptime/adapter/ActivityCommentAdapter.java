/*
 * Binds a list of top-level comments into RecyclerView rows. Each row shows a round avatar, the
 * name, text and time, up to three reply lines, and a show-all row when there are more than three
 * replies. onCreateViewHolder inflates a row and ActivityCommentHolder caches its views.
 * onBindViewHolder fills those views from the item at that position and resets every optional
 * row's visibility, because holders are reused. Taps go to one OnItemClickListener with the row
 * position; the static clickPos is set just before each call so the listener can tell which part
 * was tapped.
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

public class ActivityCommentAdapter extends RecyclerView.Adapter<ActivityCommentHolder> {

	/**
	 * Shared by every instance of this adapter. It holds "root_single", "show_all", "child_1",
	 * "child_2" or "child_3" from the latest tap and is written right before onItemClick, so it
	 * only has meaning when read inside that callback.
	 */
	public static String clickPos = "";
	private Context mContext;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Fades each avatar in the first time its address finishes loading.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private LayoutInflater layoutInflater;
	/**
	 * The caller's list itself is kept, so getItemCount and binding follow any later change to it
	 * once the adapter is notified.
	 */
	private ArrayList<ActivityCommentItem> activityCommentItems;
	private OnItemClickListener mOnClickListener;
	private int adapterType = 1;

	private DisplayImageOptions options;

	public ActivityCommentAdapter(Context mContext,
			ArrayList<ActivityCommentItem> activityCommentItemsTemp,
			int adapterTypeTemp) {
		this.mContext = mContext;
		activityCommentItems = activityCommentItemsTemp;
		layoutInflater = LayoutInflater.from(mContext);
		adapterType = adapterTypeTemp;

		// Avatars show a loading drawable while fetching and a broken drawable for an empty
		// address or a failure. They are cached in memory and on disk, honour EXIF orientation,
		// and are drawn cropped to a circle with a white stroke of width 5.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading120)
				.showImageForEmptyUri(R.drawable.broken120)
				.showImageOnFail(R.drawable.broken120).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new CircleBitmapDisplayer(Color.WHITE, 5))
				.build();
	}

	/**
	 * Must be called before rows are bound. onBindViewHolder attaches click handlers only when a
	 * listener is already set, so rows bound earlier get no handlers until they are bound again.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnClickListener = listener;
	}

	@Override
	public ActivityCommentHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent is passed
		// only so the layout's own layout parameters apply.
		View view = layoutInflater.inflate(R.layout.item_activity_comment,
				parent, false);
		ActivityCommentHolder activityCommentHolder = new ActivityCommentHolder(
				view);
		return activityCommentHolder;
	}

	@Override
	public void onBindViewHolder(final ActivityCommentHolder holder,
			final int position) {
		ActivityCommentItem activityCommentItem = activityCommentItems
				.get(position);

		// A non-empty icon key becomes an address by putting a fixed base address in front of it
		// and appending "-120".
		if (activityCommentItem.getIcon().length() != 0) {
			imageLoader.displayImage(
					"http://images.example"
							+ activityCommentItem.getIcon() + "-120",
					holder.imageViewIcon, options, animateFirstListener);
		} else {
			// A null address makes the image loader show the empty-URI drawable, so a reused row
			// does not keep the previous user's avatar.
			imageLoader.displayImage(null, holder.imageViewIcon, options);
		}

		holder.textViewName.setText(activityCommentItem.getUserName());
		holder.textViewContent.setText(activityCommentItem.getContent());
		holder.textViewTime.setText(activityCommentItem.getCreatedAt());

		// The reply count decides how many of the three reply rows are filled. Visibility is set
		// again on every bind because a reused holder may still carry the previous item's state.
		int commentChildCount = activityCommentItem
				.getActivityCommentChildrenItems().size();
		if (commentChildCount == 0) {
			// With no replies the whole reply block is hidden, which also hides any reply rows
			// left visible by an earlier bind.
			holder.linearLayoutCommentWrap.setVisibility(View.GONE);
		} else {
			holder.linearLayoutCommentWrap.setVisibility(View.VISIBLE);
			switch (commentChildCount) {
			case 1:
				holder.linearLayoutChild1.setVisibility(View.VISIBLE);
				// Each reply line is the user name, " 回复 ", the parent name, " : ", the content,
				// two spaces and the creation time. For example, user A answering B with "hi"
				// gives "A 回复 B : hi  " followed by the time.
				holder.textViewChild1.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(0)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getCreatedAt());
				// Rows beyond the reply count are hidden explicitly, since a holder last bound to
				// a longer reply list would still show them.
				holder.linearLayoutChild2.setVisibility(View.GONE);
				holder.linearLayoutChild3.setVisibility(View.GONE);
				holder.linearLayoutShowAll.setVisibility(View.GONE);
				break;
			case 2:
				holder.linearLayoutChild1.setVisibility(View.VISIBLE);
				holder.textViewChild1.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(0)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getCreatedAt());
				holder.linearLayoutChild2.setVisibility(View.VISIBLE);
				holder.textViewChild2.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(1)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getCreatedAt());
				holder.linearLayoutChild3.setVisibility(View.GONE);
				holder.linearLayoutShowAll.setVisibility(View.GONE);
				break;
			case 3:
				holder.linearLayoutChild1.setVisibility(View.VISIBLE);
				holder.textViewChild1.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(0)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getCreatedAt());
				holder.linearLayoutChild2.setVisibility(View.VISIBLE);
				holder.textViewChild2.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(1)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getCreatedAt());
				holder.linearLayoutChild3.setVisibility(View.VISIBLE);
				holder.textViewChild3.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(2)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getCreatedAt());
				holder.linearLayoutShowAll.setVisibility(View.GONE);
				break;
			// With four or more replies only indices 0, 1 and 2 are shown and the show-all row
			// appears. For 5 replies, rows 1 to 3 hold the first three and the other two are
			// reachable only through show-all.
			default:
				holder.linearLayoutChild1.setVisibility(View.VISIBLE);
				holder.textViewChild1.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(0)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(0).getCreatedAt());
				holder.linearLayoutChild2.setVisibility(View.VISIBLE);
				holder.textViewChild2.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(1)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(1).getCreatedAt());
				holder.linearLayoutChild3.setVisibility(View.VISIBLE);
				holder.textViewChild3.setText(activityCommentItem
						.getActivityCommentChildrenItems().get(2)
						.getUserName()
						+ " 回复 "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getFatherName()
						+ " : "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getContent()
						+ "  "
						+ activityCommentItem.getActivityCommentChildrenItems()
								.get(2).getCreatedAt());
				holder.linearLayoutShowAll.setVisibility(View.VISIBLE);
				break;
			}
		}

		// Each handler captures the position at bind time. The item view, the show-all row and
		// each of the three reply rows report that position with a different clickPos.
		if (mOnClickListener != null) {
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Written before the callback so the listener sees which part was tapped when
					// it reads clickPos.
					clickPos = "root_single";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});

			holder.linearLayoutShowAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPos = "show_all";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});

			holder.linearLayoutChild1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPos = "child_1";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});

			holder.linearLayoutChild2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPos = "child_2";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});

			holder.linearLayoutChild3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					clickPos = "child_3";
					mOnClickListener.onItemClick(holder.itemView, position);
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		return activityCommentItems.size();
	}

	/**
	 * onItemClick receives the whole row view and the row position whichever part was tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	/**
	 * Static nested class, so it holds no adapter reference; its address set is static too and
	 * shared by every instance of this adapter.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Entries are never removed here, so each address fades only on its first display during
		 * the process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades in over 500 ms. The address is recorded afterwards, so later loads of
					// the same avatar, such as when scrolling back, appear without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
