/*
 * Backs an attendee grid from the caller's list. getView inflates or reuses a cell through a tag
 * holder, loads the avatar with circular display options and sets the name. Avatar loads report to
 * a listener that fades a URI in only the first time it loads successfully, so cells that scroll
 * back do not animate again.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.AttendeeInfo;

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
 * Grid of an activity's attendees: round avatar and name in a 64 dp cell, the height the caller
 * gives each grid line.
 */
public class ActivityAttendeeAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; the caller's later changes appear after notifyDataSetChanged.
     */
    private ArrayList<AttendeeInfo> attendeeInfos;
    private LayoutInflater mInflater;
    private Context mContext;
    // 图片异步加载
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    /**
     * One listener per adapter, but the record of shown URIs is static, so it spans every instance
     * of this adapter.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    // 普通holder
    class ItemViewTag {

        protected ImageView mIcon;
        protected TextView mName;

        public ItemViewTag(ImageView icon, TextView name) {
            this.mIcon = icon;
            this.mName = name;
        }
    }

    /**
     * Memory caching is off and disk caching is on, and every avatar is drawn as a circle with a
     * white border of 5.
     */
    public ActivityAttendeeAdapter(Context context, ArrayList<AttendeeInfo> attendeeInfosSource) {
        this.mContext = context;
        this.attendeeInfos = attendeeInfosSource;
        this.mInflater = LayoutInflater.from(context);

        // 配置图片加载相关
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120)
                .showImageForEmptyUri(R.drawable.broken120)
                .showImageOnFail(R.drawable.broken120)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)//设置为RGB565比起默认的ARGB_8888要节省大量的内存。
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))//设置成圆形图片
                .considerExifParams(true)//考虑图片的EXIF信息
                .build();
    }

    @Override
    public int getCount() {
        return attendeeInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return attendeeInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewTag viewTag;
        // convertView is null only for a new cell; a reused cell carries its holder as tag, which
        // avoids repeating findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_activity_attendee, parent, false);
            viewTag = new ItemViewTag((ImageView) convertView.findViewById(R.id.attendee_icon),
                    (TextView) convertView.findViewById(R.id.attendee_name));
            convertView.setTag(viewTag);
        } else {
            viewTag = (ItemViewTag) convertView.getTag();
        }
        AttendeeInfo attendeeInfo = attendeeInfos.get(position);
        // Avatars of the activity pages come from the same host as the activity comments.
        String icon = attendeeInfo.getAttendeeIcon();
        // A null or empty icon path gives a null uri, which shows broken120; otherwise the path
        // gets the "-120" suffix, e.g. "/u/1.png" becomes the host followed by "/u/1.png-120".
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://images.example" + icon + "-120",
                viewTag.mIcon, options, animateFirstListener);
        viewTag.mName.setText(attendeeInfo.getAttendeeName());
        return convertView;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * This list belongs to this adapter only and is separate from the same-named listener
         * lists in the other adapters; each distinct URI is added once.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load with a null bitmap is not recorded, so a later successful load still
            // fades in; a URI already recorded appears at once.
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
