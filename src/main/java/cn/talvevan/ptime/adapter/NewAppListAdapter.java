/*
 * Shows the apps as a RecyclerView list that supports drag reordering and swipe removal through
 * ItemTouchHelperAdapter. Rows match the grid cells: a round icon, the name and a notification-off
 * marker, with clicks and long presses passed to the listener set through setOnItemClickListener.
 * onItemMove shifts the item in appItems and also rebuilds NewAppFragment.appItemsStatic in the
 * new order. That static list and the static flag NewAppFragment.isInSort are therefore state
 * shared with that fragment. When the flag is on at bind time, touching a row asks the
 * OnStartDragListener to start a drag.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.fragment.NewAppFragment;
import cn.talvevan.ptime.helper.ItemTouchHelperAdapter;
import cn.talvevan.ptime.helper.OnStartDragListener;
import cn.talvevan.ptime.object.AppItem;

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

public class NewAppListAdapter extends RecyclerView.Adapter<NewAppListViewHolder> implements ItemTouchHelperAdapter {

    private ArrayList<AppItem> appItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private LinearLayout.LayoutParams params;
    private OnItemClickListener mOnClickListener;
    // 图片异步加载
    public ImageLoader imageLoader=ImageLoader.getInstance();
    // 设置图片的属性，添加缓存、淡入淡出等效果
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Receives the touched holder when a row bound in sort mode is pressed.
     */
    private final OnStartDragListener mDragStartListener;

    public NewAppListAdapter(Context context, ArrayList<AppItem> appItemsSource, OnStartDragListener dragStartListener) {
        mDragStartListener = dragStartListener;
        this.appItems = new ArrayList<AppItem>();
        this.mContext = context;
        // The caller's list, kept without copying; moves and removals change it in place, and
        // getFinalItems hands it back.
        this.appItems = appItemsSource;
        this.mInflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // 配置图片加载相关
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120) // resource
                // or
                // drawable
                .showImageForEmptyUri(R.drawable.broken120) // resource or
                // drawable
                .showImageOnFail(R.drawable.broken120) // resource or
                // drawable
                .cacheInMemory(false) // default
                .bitmapConfig(Bitmap.Config.RGB_565)//设置为RGB565比起默认的ARGB_8888要节省大量的内存。
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))//设置成圆形图片
                .considerExifParams(true)//考虑图片的EXIF信息
                .build(); // created for ItemView
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    @Override
    public int getItemCount() {
        return appItems.size();
    }
    /**
     * 获取每一个viewItem的id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the item from appItems only, then notifies so the row animates out;
        // NewAppFragment.appItemsStatic is left as it is.
        appItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        System.out.println(appItems.get(fromPosition).getAppName()+" : from " + fromPosition + " to "+toPosition);
        ArrayList<AppItem> appItemsTemp = new ArrayList<AppItem>();
        int start = fromPosition;
        int end = toPosition;

        // start and end bound the block of rows that change; rows outside the block are copied as
        // they are.
        if( fromPosition != toPosition){  // 位置变动 才更新数据
            if(fromPosition > toPosition){   // 从后往前移动，start 取 to，end 取 from
                start = toPosition;
                end = fromPosition;
            }
            System.out.println("start:"+start+" end:"+end);
            for(int i = 0; i < appItems.size(); i ++ ){
                if( i >= start && i <= end ) {  // 在有变动的范围内
                    // 将对应的记录从旧集合转移到新集合
                    if( toPosition > fromPosition ){  // 向下移动
                        // Moving down, the block shifts up by one and the moved item lands at end.
                        // With A,B,C,D,E and a move from 1 to 3, i=1 is skipped, C and D follow,
                        // and B is added at i=3, giving A,C,D,B,E.
                        if(i != start){
                            appItemsTemp.add(NewAppFragment.appItemsStatic.get(i));
                        }
                        if(i == end){
                            appItemsTemp.add(NewAppFragment.appItemsStatic.get(start));
                        }
                    }else{  // 向上移动

                        // Moving up, each row in the block takes the one before it and the moved
                        // item lands at start. With A,B,C,D,E and a move from 3 to 1, i=1 takes D,
                        // then B and C follow, giving A,D,B,C,E.
                        if(i != start){
                            appItemsTemp.add(NewAppFragment.appItemsStatic.get(i-1));
                        }

                        if(i == start){
                            appItemsTemp.add(NewAppFragment.appItemsStatic.get(end));
                        }
                    }

                }else{  // 不在
                    appItemsTemp.add(NewAppFragment.appItemsStatic.get(i));
                }
            }
        }


        // 同步存储的app记录
        NewAppFragment.appItemsStatic = (ArrayList<AppItem>)appItemsTemp.clone();

        // The shift matches the rebuilt order for any drag distance.
        appItems.add(toPosition, appItems.remove(fromPosition));
        // Tells the RecyclerView the row moved, so it animates the change without rebinding every
        // row.
        notifyItemMoved(fromPosition, toPosition);
        // Returns true on every call, including when both positions are equal.
        return true;
    }
    // 获取改变数据顺序的AppItem
    public ArrayList<AppItem> getFinalItems(){
        return appItems;
    }

    @Override
    public NewAppListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.new_app_fragment_item, parent, false);
        NewAppListViewHolder newAppListViewHolder = new NewAppListViewHolder(view);
        return newAppListViewHolder;
    }

    @Override
    public void onBindViewHolder(final NewAppListViewHolder holder, final int position) {
        AppItem appItem = appItems.get(position);
        // Uses the same icon address and display options as the grid adapter.
        imageLoader.displayImage("http://icons.example" + appItems.get(position).getAppIcon() + "-120", holder.mIcon, options, animateFirstListener);
        holder.mName.setText(appItem.getAppName());
        // Only 1 hides the marker; both branches set visibility because holders are reused.
        if(appItem.getAppIsInform() == 1){
            holder.mNotiOff.setVisibility(View.GONE);
        }else{
            holder.mNotiOff.setVisibility(View.VISIBLE);
        }

        // 设置点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Called with no null check, so a listener must be set before rows can be tapped.
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });

        // 长按手势
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(holder.itemView, position);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // 当排序全局开关打开的时候，添加对每个item的拖放监听事件
        if(NewAppFragment.isInSort){
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the first touch of a gesture starts the drag; returning false lets the
                    // same touch also reach click handling.
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }

                    return false;
                }
            });
        }

    }

    /**
     * The same first-load fade as in the grid adapter, with its own static URI list kept apart
     * from the grid's.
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
