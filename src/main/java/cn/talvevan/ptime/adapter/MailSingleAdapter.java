/*
 * Shows the messages of one conversation, each row drawn either as an outgoing or as an incoming
 * bubble. A message whose user id equals NewMainActivity.userId uses the "to" side, and every
 * other message uses the "from" side. The side not in use is hidden, so a recycled row never shows
 * both. The bubble text joins the content and the creation time in one styled string, and the
 * avatar loads through the shared image loader. Rows with an id of zero or below show no bubble.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.MailSingleItem;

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

public class MailSingleAdapter extends RecyclerView.Adapter<MailSingleViewHolder> {

    //最外面的数据的集合
    private ArrayList<MailSingleItem> mailSingleItems = new ArrayList<MailSingleItem>();
    private LayoutInflater mInflater;
    private Context mContext;
    private MailSingleAdapter.OnItemClickListener mOnClickListener;
    public ImageLoader imageLoader = ImageLoader.getInstance();

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener = new MailSingleAdapter.AnimateFirstDisplayListener();
    private LinearLayout.LayoutParams params;

    /**
     * Keeps the caller's list by reference and replaces the empty list created at declaration.
     */
    public MailSingleAdapter(Context context, ArrayList<MailSingleItem> mailSingleItemsTemp) {
        mContext = context;
        mailSingleItems = mailSingleItemsTemp;
        mInflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        params.gravity = (Gravity.CENTER);

        // Uses the same placeholders, caching and 1-pixel white circle border as the search
        // adapter.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120)
                .showImageForEmptyUri(R.drawable.broken120)
                .showImageOnFail(R.drawable.broken120)
                .cacheInMemory(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 1))
                .considerExifParams(true)
                .build();


    }

    public void setOnItemClickListener(MailSingleAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mailSingleItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MailSingleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_mail_single, parent, false);
        final MailSingleViewHolder mailSingleViewHolder = new MailSingleViewHolder(view);
        return mailSingleViewHolder;
    }

    @Override
    public void onBindViewHolder(final MailSingleViewHolder holder, final int position) {
        final MailSingleItem mailSingleItem = mailSingleItems.get(position);

        // For an id of zero or below, the else branch hides both bubbles. "from" becomes GONE,
        // while "to" becomes INVISIBLE and still takes up its space in the row.
        if (mailSingleItem.getItemId() > 0) {

            String tempContent = mailSingleItem.getItemContent();

            // The newline puts the creation time on its own line under the content.
            tempContent += "\n";
            final String targetString = tempContent + mailSingleItem.getItemCreatedAt();
            SpannableStringBuilder ssb = new SpannableStringBuilder(targetString);
            // The end tempContent.length() - 1 leaves out the newline. For content "Hi",
            // tempContent is "Hi\n" and targetString is "Hi\n09:30" (length 8). The first span
            // covers [0,2) "Hi", the second covers [3,8) "09:30", and the newline at index 2 gets
            // no style.
            ssb.setSpan(
                    new TextAppearanceSpan(mContext, R.style.mail_item_normal_text),
                    0,
                    tempContent.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(
                    new TextAppearanceSpan(mContext, R.style.mail_item_underline_time),
                    tempContent.length(),
                    targetString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Each branch sets both containers because holders are recycled. Without the GONE
            // call, a row last bound on the other side would show two bubbles.
            if (mailSingleItem.getItemUserId() == NewMainActivity.userId) {
                holder.llMailTo.setVisibility(View.VISIBLE);
                holder.llMailFrom.setVisibility(View.GONE);
                imageLoader.displayImage("http://media.example" + mailSingleItem.getItemUserIcon() + "-120", holder.ivMailToIcon, options, animateFirstListener);
                holder.tvMailToContent.setText(ssb);
            } else {
                holder.llMailFrom.setVisibility(View.VISIBLE);
                holder.llMailTo.setVisibility(View.GONE);
                imageLoader.displayImage("http://media.example" + mailSingleItem.getItemUserIcon() + "-120", holder.ivMailFromIcon, options, animateFirstListener);
                holder.tvMailFromContent.setText(ssb);
            }
        } else {
            holder.llMailFrom.setVisibility(View.GONE);
            holder.llMailTo.setVisibility(View.INVISIBLE);
        }

        // position is captured at bind time, so the callback gets the index this row had when it
        // was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnClickListener.onItemClick(holder.itemView, position);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mOnClickListener.onItemLongClick(holder.itemView, position);
                // Returning true consumes the long press, so releasing the finger does not also
                // deliver onItemClick.
                return true;
            }
        });
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so one list of shown addresses is shared by every MailSingleAdapter in the
         * process and kept until the process ends.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the fade. Each address fades in for 500 ms only on its first
            // successful load.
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

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

}
