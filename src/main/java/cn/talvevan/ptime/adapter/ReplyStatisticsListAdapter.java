/*
 * Renders the caller's list of MessageStatList options as rows. getView fills the header with the
 * option text, the user count, a highlight for expected options and an unreplied tip. It then
 * rebuilds the user area as horizontal lines of five weighted cells. Each cell comes from
 * getUserCell, which loads a circular avatar and, on tap, shows a Snackbar with the user's reply
 * details. The Snackbar is anchored to the root view given to the constructor, or to the tapped
 * cell when that view is null.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.MessageStatGrid;
import cn.talvevan.ptime.object.MessageStatList;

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
 * One row per reply option (id -1 is "未回复") with the users who chose it, five to a line. The
 * callers size the ListView from the same geometry: a 50 dp header, 64 dp per line (at least one
 * line) and 24 dp more for the "未回复" row. Tapping a user shows their reply on the page view.
 */
public class ReplyStatisticsListAdapter extends BaseAdapter {

    /**
     * Also used as each line's weight sum, so every cell takes one fifth of the width even in a
     * short last line.
     */
    private static final int USERS_PER_LINE = 5;

    private ArrayList<MessageStatList> messageStatLists;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * May be null; the click handler then falls back to the tapped cell as the Snackbar anchor.
     */
    private View mRootView;
    // 图片异步加载
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    // 普通holder
    class ItemViewTag {

        protected LinearLayout llHeader;
        protected TextView tvContent;
        protected TextView tvCount;
        protected TextView tvUnrepliedTip;
        protected LinearLayout llUsers;

        public ItemViewTag(LinearLayout header, TextView content, TextView count, TextView unrepliedTip, LinearLayout users) {
            this.llHeader = header;
            this.tvContent = content;
            this.tvCount = count;
            this.tvUnrepliedTip = unrepliedTip;
            this.llUsers = users;
        }
    }

    public ReplyStatisticsListAdapter(Context context, ArrayList<MessageStatList> messageStatListsSource, View rootView) {
        this.mContext = context;
        this.messageStatLists = messageStatListsSource;
        this.mRootView = rootView;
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
        return messageStatLists.size();
    }

    @Override
    public Object getItem(int position) {
        return messageStatLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewTag viewTag;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_reply_statistics, parent, false);
            viewTag = new ItemViewTag(
                    (LinearLayout) convertView.findViewById(R.id.reply_statistics_header),
                    (TextView) convertView.findViewById(R.id.reply_statistics_content),
                    (TextView) convertView.findViewById(R.id.reply_statistics_count),
                    (TextView) convertView.findViewById(R.id.reply_statistics_unreplied_tip),
                    (LinearLayout) convertView.findViewById(R.id.reply_statistics_users));
            convertView.setTag(viewTag);
        } else {
            // Only the header views are cached; the user cells are rebuilt on every bind.
            viewTag = (ItemViewTag) convertView.getTag();
        }

        MessageStatList messageStatList = messageStatLists.get(position);
        // The grid list is used for both the count and the cells, so it must not be null.
        ArrayList<MessageStatGrid> grids = messageStatList.getListGrid();

        viewTag.tvContent.setText(messageStatList.getListContent());
        // The count is the number of grid entries; for example, three users read "3人".
        viewTag.tvCount.setText(grids.size() + "人");
        // 期望选项高亮
        if (messageStatList.getListIsExpected() == 1) {
            viewTag.llHeader.setBackgroundResource(R.drawable.button_expected);
            viewTag.tvContent.setTextColor(mContext.getResources().getColor(R.color.white));
            viewTag.tvCount.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            // Resource 0 clears the highlight background a recycled row may still carry, and the
            // text colours are reset to match.
            viewTag.llHeader.setBackgroundResource(0);
            viewTag.tvContent.setTextColor(mContext.getResources().getColor(R.color.ptime_text));
            viewTag.tvCount.setTextColor(mContext.getResources().getColor(R.color.ptime_text));
        }
        // Only the option with id -1 shows the unreplied tip.
        viewTag.tvUnrepliedTip.setVisibility(messageStatList.getListId() == -1 ? View.VISIBLE : View.GONE);

        // Lines of five equal cells; an empty option keeps one empty line.
        viewTag.llUsers.removeAllViews();
        // Each line gets the same fixed height, the result of DensityUtil.dip2px for 64.
        int lineHeight = DensityUtil.dip2px(mContext, 64);
        LinearLayout line = null;
        // The "|| i == 0" keeps one pass for an empty option, which adds a single empty line. For
        // example, 7 users open lines at i=0 and i=5, with two cells on the second line; 0 users
        // give one empty line and stop at i=1.
        for (int i = 0; i < grids.size() || i == 0; i++) {
            // A new line starts at every multiple of five, so line always refers to the line the
            // current cell goes into.
            if (i % USERS_PER_LINE == 0) {
                line = new LinearLayout(mContext);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setWeightSum(USERS_PER_LINE);
                viewTag.llUsers.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));
            }
            // Skips the extra pass of an empty option, where there is no user to add.
            if (i < grids.size()) {
                // A width of 0 with weight 1 makes each cell one equal fifth of the line.
                line.addView(getUserCell(grids.get(i), line),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
        return convertView;
    }

    private View getUserCell(final MessageStatGrid messageStatGrid, ViewGroup line) {
        // The line is passed as parent so the layout's own params can be resolved, but the view is
        // not attached; the caller attaches it with the weighted params.
        View cell = mInflater.inflate(R.layout.item_reply_statistics_user, line, false);
        ImageView ivIcon = (ImageView) cell.findViewById(R.id.reply_statistics_user_icon);
        TextView tvName = (TextView) cell.findViewById(R.id.reply_statistics_user_name);

        String icon = messageStatGrid.getUserIcon();
        // A null or empty icon path gives a null uri and the empty-uri drawable; otherwise "-120"
        // is appended to the path.
        imageLoader.displayImage(icon == null || icon.length() == 0 ? null : "http://media.example" + icon + "-120",
                ivIcon, options, animateFirstListener);
        tvName.setText(messageStatGrid.getUserName());

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String replyTime = messageStatGrid.getReplyTime();
                String attachedMsg = messageStatGrid.getAttachedMsg();
                String text = messageStatGrid.getUserName();
                // For example, name A with time 10:00 and message ok gives "A 回复于 10:00：ok"; an
                // empty time with no message gives "A 尚未回复".
                if (replyTime == null || replyTime.length() == 0) {
                    text += " 尚未回复";
                } else {
                    text += " 回复于 " + replyTime;
                }
                if (attachedMsg != null && attachedMsg.length() > 0) {
                    text += "：" + attachedMsg;
                }
                // The page view is null on the statistics page opened without an inform.
                Snackbar.make(mRootView != null ? mRootView : v, text, Snackbar.LENGTH_LONG).show();
            }
        });
        return cell;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the fade-in happens once per URI across every instance of this adapter.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is not recorded, so a later successful load still fades in.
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
