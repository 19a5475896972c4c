/*
 * Shows one row per app feed entry in a RecyclerView, using a tall picture layout for template 2
 * and a short text layout for any other template. onCreateViewHolder inflates item_user_index into
 * a UserIndexHolder. onBindViewHolder then fills the row from the entry's feed item at its current
 * index, or with a fixed message when the entry has no items, and loads images with the options
 * built in the constructor. Each click handler first writes a tag into the static clickPos and
 * then calls the registered OnItemClickListener. The listener reads clickPos to learn which part
 * of the row was tapped.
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
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.fragment.User1Fragment;
import cn.talvevan.ptime.object.AppRssData;
import cn.talvevan.ptime.object.UserIndexAppRss;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class UserIndexAdapter extends RecyclerView.Adapter<UserIndexHolder> {
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Process-wide loader instance; it must be initialised elsewhere before displayImage is called
     * here.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One instance is shared by every image request, so the fade-in bookkeeping is per URI, not
     * per row.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Built once in the constructor and passed to every displayImage call below.
     */
    private DisplayImageOptions options;
    /**
     * Held by reference with no copy, so whoever changes this list must notify the adapter.
     */
    private ArrayList<UserIndexAppRss> mDatas;
    /**
     * Static, so it is shared by all adapter instances. It is written just before each onItemClick
     * call and stays empty until the first click.
     */
    public static String clickPos = "";
    /**
     * Stays null until setOnItemClickListener is called; while it is null, bind attaches no click
     * handlers.
     */
    private OnItemClickListener mOnClickListener;

    public UserIndexAdapter(Context context,ArrayList<UserIndexAppRss> userIndexAppRsses)
    {
        mContext = context;
        mDatas = userIndexAppRsses;
        mInflater = LayoutInflater.from(mContext);
        // Shows a placeholder while loading and separate images for an empty URI and for failure.
        // Images are cached on disk but not in memory, and RGB_565 uses 2 bytes per pixel instead
        // of the 4 of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading360) // resource or drawable
                .showImageForEmptyUri(R.drawable.broken360) // resource or drawable
                .showImageOnFail(R.drawable.empty_bg) // resource or drawable
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Only rows bound after this call get click handlers; rows already on screen get them when
     * they are rebound.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }



    @Override
    public UserIndexHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets the XML layout params resolve while
        // leaving the RecyclerView to add the view.
        View view = mInflater.inflate(R.layout.item_user_index,viewGroup,false);
        UserIndexHolder userIndexHolder = new UserIndexHolder(view);
        return userIndexHolder;
    }

    @Override
    public void onBindViewHolder(final UserIndexHolder holder, int position) {
        final UserIndexAppRss userIndexAppRss= mDatas.get(position);
        final ArrayList<AppRssData> appRssDatas = userIndexAppRss.getAppRssDatas();
        int indexTemplate = userIndexAppRss.getAppTemplate();
        // Both branches set both visibilities and the height because holders are recycled. A
        // holder last bound as template 2 would otherwise keep its picture layout and 150 dp
        // height for a text row.
        if(indexTemplate ==2)
        {
            holder.linearLayoutItemWrap.setVisibility(View.VISIBLE);
            holder.linearLayoutItemTextWrap.setVisibility(View.GONE);

            ViewGroup.LayoutParams layoutParams = holder.frameLayout.getLayoutParams();
            layoutParams.height = DensityUtil.dip2px(mContext, 150);
            holder.frameLayout.setLayoutParams(layoutParams);
        }else{
            holder.linearLayoutItemWrap.setVisibility(View.GONE);
            holder.linearLayoutItemTextWrap.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = holder.frameLayout.getLayoutParams();
            layoutParams.height = DensityUtil.dip2px(mContext, 84);
            holder.frameLayout.setLayoutParams(layoutParams);
        }

        // Index into appRssDatas; when the list is non-empty it must lie in 0..size-1, or get()
        // below throws.
        int currentPos = userIndexAppRss.getCurrentShowPos();
        // A non-empty entry shows its current feed item; an empty entry falls through to the
        // fixed-message branch.
        if(appRssDatas.size() > 0) {
            //normal
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&& on bind position : " +position + "app_name : " +userIndexAppRss.getAppName()+ " in normal");
            AppRssData appRssDataTemp = appRssDatas.get(currentPos);
            String bgPicUrl = appRssDataTemp.getPic();
            String tempTitle = appRssDataTemp.getTitle();
            appRssDataTemp.getUrl();

            String appName = userIndexAppRss.getAppName();
            holder.tvAppName.setText(appName);
            // The logo URL is a fixed prefix followed by the entry's icon value and a "-120"
            // suffix.
            imageLoader.displayImage("http://images.example" + userIndexAppRss.getAppIcon() + "-120", holder.ivAppLogo, options, animateFirstListener);
            // The picture layout draws white text over the background image, while the text layout
            // uses grey text on white.
            if(indexTemplate ==2) {
                holder.tvAppName.setTextColor(Color.parseColor("#ffffff"));
                holder.tvAppContent.setText(tempTitle);
                holder.tvAppContent.setTextColor(Color.parseColor("#ffffff"));

                // An entry whose current item has an empty picture URL shows the app icon URL as
                // the full background instead.
                if (bgPicUrl.length() == 0) {
                    imageLoader.displayImage("http://images.example" + userIndexAppRss.getAppIcon() + "-120", holder.imageViewWhole, options, animateFirstListener);
                } else {
                    imageLoader.displayImage(bgPicUrl, holder.imageViewWhole, options, animateFirstListener);
                }
            }else{
                //设置背景白色
                holder.imageViewWhole.setImageResource(R.drawable.alpha);
                holder.imageViewWhole.setBackgroundColor(Color.parseColor("#ffffff"));
                // The text layout puts the title in textViewItemTextContent, not tvAppContent,
                // because only the text wrap is visible here.
                holder.tvAppName.setTextColor(Color.parseColor("#666666"));
                holder.textViewItemTextContent.setText(tempTitle);
                holder.textViewItemTextContent.setTextColor(Color.parseColor("#666666"));

            }

            // INVISIBLE, unlike GONE, keeps the arrows' space, so the row layout does not shift
            // when the flag changes.
            if (User1Fragment.isShowArrow == 1) {
                holder.ivArrowTop.setVisibility(View.VISIBLE);
                holder.ivArrowBottom.setVisibility(View.VISIBLE);
            } else {
                holder.ivArrowTop.setVisibility(View.INVISIBLE);
                holder.ivArrowBottom.setVisibility(View.INVISIBLE);
            }


            // Every handler sets its own clickPos tag and then forwards the row's itemView and the
            // position given to this bind call.
            if (mOnClickListener != null) {
                holder.llArrowTop.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_top";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.llArrowBottom.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_bottom";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.ivAppAll.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_all";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.tvAppContent.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_content";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.ivAppLogo.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_logo";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.tvAppName.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_name";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.imageViewWhole.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "whole";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.textViewItemTextContent.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "text_content";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));



                // The text-layout arrows get their tags only in this branch; the empty branch
                // clears their handlers instead.
                holder.linearLayoutTextTop.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_text_top";
                        System.out.println("click text top");
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.linearLayoutTextBottom.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_text_bottom";
                        System.out.println("click text bottm");
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));




            }

        }else{
            //empty
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&& on bind position : " +position+"app_name : " +userIndexAppRss.getAppName() + " in empty");
            // An empty entry still shows its name and logo, but it gets a white background and no
            // feed picture.
            String appName = userIndexAppRss.getAppName();
            holder.tvAppName.setText(appName);

            // The same message goes into both content views, so it appears whichever of the two
            // layouts the template made visible.
            holder.tvAppContent.setText("\u6682\u65e0\u5c5e\u4e8e\u60a8\u7684\u65b0\u6d88\u606f\uff0c\u8bf7\u70b9\u51fb\u53bb\u4f53\u9a8c\u5427");
            holder.textViewItemTextContent.setText("\u6682\u65e0\u5c5e\u4e8e\u60a8\u7684\u65b0\u6d88\u606f\uff0c\u8bf7\u70b9\u51fb\u53bb\u4f53\u9a8c\u5427");

            imageLoader.displayImage("http://images.example" + userIndexAppRss.getAppIcon() + "-120", holder.ivAppLogo, options, animateFirstListener);

            //设置背景白色
            holder.imageViewWhole.setImageResource(R.drawable.alpha);
            holder.imageViewWhole.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.tvAppName.setTextColor(Color.parseColor("#666666"));
            holder.tvAppContent.setTextColor(Color.parseColor("#666666"));

            if (User1Fragment.isShowArrow == 1) {
                holder.ivArrowTop.setVisibility(View.VISIBLE);
                holder.ivArrowBottom.setVisibility(View.VISIBLE);
            } else {
                holder.ivArrowTop.setVisibility(View.INVISIBLE);
                holder.ivArrowBottom.setVisibility(View.INVISIBLE);
            }

            // A recycled holder may still carry text-arrow handlers from an earlier non-empty
            // bind, so they are cleared here. Tapping these areas on an empty entry therefore does
            // nothing.
            holder.linearLayoutTextTop.setOnClickListener(null);
            holder.linearLayoutTextBottom.setOnClickListener(null);

            // The tags match the non-empty branch except that the text arrows have none, so the
            // listener never receives "arrow_text_top" or "arrow_text_bottom" for an empty entry.
            if(mOnClickListener != null) {
                holder.imageViewWhole.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "whole";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.llArrowTop.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_top";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.llArrowBottom.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "arrow_bottom";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.ivAppAll.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_all";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.tvAppContent.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_content";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.ivAppLogo.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_logo";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.tvAppName.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "app_name";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));

                holder.textViewItemTextContent.setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickPos = "text_content";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                }));
            }
        }
    }


    @Override
    public int getItemCount() {
        // The count follows the shared list directly, so it reflects changes to that list as soon
        // as the adapter is notified.
        return mDatas.size();
    }

    /**
     * Returns the raw entry as Object, so callers cast it to UserIndexAppRss.
     */
    public Object getItem(int position) {
        return mDatas.get(position);
    }
    /**
     * The id equals the adapter position, so an entry's id changes whenever it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Fades in an image only the first time its URI finishes loading in this process. Any later
     * load of the same URI, in any row or adapter, appears without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and wrapped in synchronizedList, so each call locks the list. Each contains check
         * scans every URI remembered so far.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load with no bitmap leaves the view untouched and does not record the URI.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Example: on the first load of URI X it is absent, so the view fades in over 500
                // ms and X is added. On the next load X is found, and no animation runs.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * This adapter calls only onItemClick, always with a tag set in clickPos just before the call.
     */
    public interface OnItemClickListener {
        void onItemClick(View view , int position);
        void onItemLongClick(View view , int position);
    }




}
