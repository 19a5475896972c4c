/*
 * Feeds a grid of apps to an AdapterView. Each cell shows the app's icon, its name, and a
 * notification-off marker unless the item's inform flag is 1. getView reuses cells through a tag
 * object and loads icons asynchronously with Universal Image Loader, using options built once in
 * the constructor. Taps and long presses go to the listener set through setOnItemClickListener.
 * Icons fade in only on their first successful load in the process.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;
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

public class NewAppGridAdapter extends BaseAdapter{

    /**
     * The caller's list, kept without copying, so changes to it show once the adapter is told to
     * refresh.
     */
    private ArrayList<AppItem> appItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private LinearLayout.LayoutParams params;
    private NewAppGridAdapter.OnItemClickListener mOnClickListener;
    // 图片异步加载
    public ImageLoader imageLoader=ImageLoader.getInstance();
    // 设置图片的属性，添加缓存、淡入淡出等效果
    private DisplayImageOptions options;
    /**
     * Shared by all cells; its record of shown URIs is static, so that record spans every instance
     * of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    // 普通holder
    class ItemViewTag{

        /**
         * Cached child views of one cell, so getView skips repeated findViewById calls on reused
         * cells.
         */
        protected LinearLayout llWhole;
        protected ImageView mIcon;
        protected TextView mName;
        protected ImageView mNotiOff;

        public ItemViewTag(LinearLayout whole, ImageView icon, TextView name, ImageView notiOff){
            this.llWhole = whole;
            this.mName = name;
            this.mIcon = icon;
            this.mNotiOff = notiOff;
        }
    }

    public NewAppGridAdapter(Context context, ArrayList<AppItem> appItemsSource) {
        this.appItems = new ArrayList<AppItem>();
        this.mContext = context;
        this.appItems = appItemsSource;
        this.mInflater = LayoutInflater.from(context);
        // Centered wrap-content layout parameters, built once per adapter.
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

    /**
     * Must be called before the user taps or long presses a cell, because getView's listeners call
     * it with no null check.
     */
    public void setOnItemClickListener(NewAppGridAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
    /**
     * 获取viewItem数目
     */
    @Override
    public int getCount() {
        return appItems.size();
    }
    /**
     * 获取每一个viewItem
     */
    @Override
    public Object getItem(int position) {
        return appItems.get(position);
    }

    /**
     * 获取每一个viewItem的id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewTag viewTag;
        // A null convertView means no cell is available for reuse, so one is inflated and its
        // views are looked up once and stored as its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.new_app_fragment_item, null);
            LinearLayout llWhole = (LinearLayout) convertView.findViewById(R.id.app_item_whole);
            ImageView mIcon = (ImageView) convertView.findViewById(R.id.image);
            TextView mName = (TextView) convertView.findViewById(R.id.text);
            ImageView mNotiOff = (ImageView) convertView.findViewById(R.id.app_noti_off);

            viewTag = new ItemViewTag(llWhole,mIcon,mName,mNotiOff);
            convertView.setTag(viewTag);
        } else {
            // A reused cell already carries the tag that was set when it was inflated.
            viewTag = (ItemViewTag) convertView.getTag();
        }
        // The address is built from the item's icon value plus a -120 suffix. The loading drawable
        // shows until the load ends, and an empty address or a failed load shows the broken
        // drawable. The image is drawn as a circle with a white stroke of width 5.
        imageLoader.displayImage("http://icons.example" + appItems.get(position).getAppIcon() + "-120", viewTag.mIcon, options, animateFirstListener);
        viewTag.mName.setText(appItems.get(position).getAppName());
        // Only the value 1 hides the marker; both branches set visibility because cells are
        // reused.
        if(appItems.get(position).getAppIsInform() == 1){
            viewTag.mNotiOff.setVisibility(View.GONE);
        }else{
            viewTag.mNotiOff.setVisibility(View.VISIBLE);
        }

        // 设置点击事件
        final  ItemViewTag tag = viewTag;
        // Listeners are set on every call so that a reused cell reports its current position, not
        // the one it was first built for.
        viewTag.llWhole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(tag.llWhole, position);
            }
        });

        // 长按手势
        viewTag.llWhole.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(tag.llWhole, position);
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        return convertView;
    }

    /**
     * Fades an icon in over 500 ms the first time its URI loads, then records the URI so that
     * later loads of it show at once.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so one list is shared by all adapters in the process and
         * guarded for concurrent access.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap gets no animation and is not recorded, so a later successful load
            // still fades in.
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
