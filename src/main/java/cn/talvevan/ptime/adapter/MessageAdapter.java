/*
 * Binds a list of Message objects to RecyclerView rows built from message_list_item: title and
 * content text, sender, send time, a replied/sent count, a background colour for the reply state,
 * and a reply area that shows up to three option slots, the user's own chosen reply, or nothing.
 * Sender icons load through Universal Image Loader with the circular options built in the
 * constructor, and fade in the first time each URI appears. Taps on parts of a row call
 * OnItemClickListener.onItemClick with the row position, after first writing which part was tapped
 * into the static clickType and, for option slots, clickReplyPos; the receiver must read those
 * inside the callback, before the next tap overwrites them. A trailing message with id 0 is bound
 * as an invisible placeholder row.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.Message;
import cn.talvevan.ptime.object.ReplyOptItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    private Context mContext;
    private List<Message> mDatas;
    private LayoutInflater mInflater;
    /**
     * Holds the message of the most recent onBindViewHolder call and is overwritten on every bind;
     * the click handlers do not read it, they only pass the position.
     */
    private Message message;

    // 图片的显示配置
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in the constructor and passed to every icon load, so all rows share the same
     * placeholders, caching and circular white border of width 5.
     */
    private DisplayImageOptions options;
    /**
     * One listener instance serves all rows; it animates only URIs it has not seen before.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Written by each click handler just before it calls onItemClick: empty for a tap on the whole
     * row or a long press, and reply, statistic, direct_reply, reply_done_click or
     * reply_stat_click for the inner areas. Because it is static, every adapter instance shares
     * it.
     */
    public static String clickType;
    /**
     * One-based slot number of the tapped option, written only when clickType is set to
     * direct_reply; other taps leave the previous value in place.
     */
    public static int clickReplyPos = 1;
    public static int clickReplyId1 = 0;
    public static int clickReplyId2 = 0;

    /*实现长按与点击监听*/
    public interface OnItemClickListener {
        /**
         * Receives the row's root view and the position captured when the row was bound; clickType
         * tells which part of the row was tapped.
         */
        void onItemClick(View view, int position);
        /**
         * Called for a long press on the row, after clickType has been reset to empty.
         */
        void onItemLongClick(View view,int position);
    }

    /**
     * Stays null until setOnItemClickListener is called; onBindViewHolder attaches click handlers
     * only when it is set, so it must be registered before rows are bound for taps to work.
     */
    private OnItemClickListener mOnClickListener;

    /**
     * Keeps the caller's list by reference, so later changes to that list are what the adapter
     * shows once it is notified and rebinds.
     */
    public MessageAdapter(Context context, List<Message> data) {
        this.mContext = context;
        this.mDatas = data;
        this.mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading120) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.broken120)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.broken120) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5))// 设置成圆形图片
                .build(); // 创建配置过的DisplayImageOption对象
    }

    public int getCount() {
        return mDatas.size();
    }


    /**
     * Returns the list element itself; an out-of-range position throws from List.get.
     */
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    /**
     * The id is just the position, so the same message gets a different id once items before it
     * are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnClickListener = listener;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.message_list_item,parent, false);
        MessageViewHolder messageViewHolder = new MessageViewHolder(view);
        return messageViewHolder;
    }

    /**
     * Decodes a raw resource as RGB_565, two bytes per pixel with no alpha, so a 120 by 120 image
     * takes 28,800 bytes instead of the 57,600 that ARGB_8888 needs. The stream is closed in
     * finally even if decoding throws, and a failure to close is ignored; an undecodable resource
     * yields null.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is, null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
    }


    @Override
    public void onBindViewHolder(MessageViewHolder holder, final int position) {
        message = mDatas.get(position);

        // Only an id-0 message in the last position is hidden, for example at index 4 of a
        // five-item list; an id-0 message anywhere else is drawn normally. INVISIBLE keeps the
        // row's height, and the else branch sets VISIBLE again because holders are reused.
        if (message.getMessageId() == 0 && position == mDatas.size()-1) {
            holder.llWhole.setVisibility(View.INVISIBLE);
        } else {
            holder.llWhole.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams tempViewUnder = holder.linearLayoutReplyUnder.getLayoutParams();
            int widthUnder = tempViewUnder.width;

            double dealPercent = 0.0;
            if (message.getMessageSendCount() != 0) {
                dealPercent = widthUnder * (double)(message.getMessageRepliedCount()) / message.getMessageSendCount();
            }

            // The icon is requested only for a non-empty icon path; the path goes between a fixed
            // prefix and a -120 suffix.
            if (message.getMessageSenderIcon() != null && message.getMessageSenderIcon().length() != 0) {
                imageLoader.displayImage("http://source.example" + message.getMessageSenderIcon() + "-120", holder.ivIcon, options, animateFirstListener);
            }

            // Non-urgent messages have the urgent tag hidden here; urgent ones show it further
            // down, and only when the title is non-empty.
            boolean isUrgentTag = false;
            if (message.getMessageIsUrgent() == 1) {
                isUrgentTag = true;
            } else {
                holder.tvEmergentWrap.setVisibility(View.GONE);
            }

            // With no title, the urgent tag and the content line are hidden, and the single
            // visible line carries the content, or the special text when the content is also
            // empty. Title, content and special must be non-null, since length() is called on
            // them.
            if (message.getMessageTitle().length() == 0) {
                holder.tvEmergentWrap.setVisibility(View.GONE);
                if (message.getMessageContent().length() == 0) {
                    holder.tvContent.setVisibility(View.GONE);
                    holder.tvTitle.setText(message.getMessageSpecial());
                } else {
                    holder.tvContent.setVisibility(View.GONE);
                    holder.tvTitle.setText(message.getMessageContent());
                }
            } else {
                if (isUrgentTag) {
                    holder.tvEmergentWrap.setVisibility(View.VISIBLE);
                    holder.tvTitle.setText(message.getMessageTitle());
                } else {
                    holder.tvTitle.setText(message.getMessageTitle());
                }

                // With a title, the content line shows only when the content is non-empty; the
                // special text is not displayed in this case.
                if (message.getMessageContent().length() == 0) {
                    if (message.getMessageSpecial().length() == 0) {
                        holder.tvContent.setVisibility(View.GONE);
                    } else {
                        holder.tvContent.setVisibility(View.GONE);
                    }
                } else {
                    holder.tvContent.setText(message.getMessageContent());
                    holder.tvContent.setVisibility(View.VISIBLE);
                }

            }

            // For own messages this name is replaced by 我 further down.
            holder.tvSender.setText(message.getMessageSender());
            holder.tvLastTime.setText(MainActivity.getLightTime(message.getMessageSendTime()));
            // For 3 replies out of 5 sent this reads 回复：3/5.
            holder.tvReplySimply.setText("回复：" + message.getMessageRepliedCount() + "/" + message.getMessageSendCount());

            // The closed colour is used when the message is closed; otherwise the colour is
            // replied or unreplied depending on whether the user's own reply text is empty. Later
            // steps for own messages can still override it.
            if (message.getMessageIsClosed()) {
                holder.linearLayoutReplyUnder.setBackgroundResource(R.color.message_closed);
            } else {
                if (message.getMessageReplyOptContent().length() == 0) {
                    holder.tvReplyStatus.setText("未回复");
                    holder.linearLayoutReplyUnder.setBackgroundResource(R.color.message_unreplied);
                } else {
                    holder.tvReplyStatus.setText("已回复");
                    holder.linearLayoutReplyUnder.setBackgroundResource(R.color.message_replied);
                }
            }
            // Whatever the branches above wrote, the status label ends as 详情.
            holder.tvReplyStatus.setText("详情");

            // Own messages (flag 1) show 我, the created tag and the reply statistics; every other
            // value takes the branch for messages from others.
            int isOwnTag = message.getMessageIsOwn();
            String replyContent = message.getMessageReplyOptContent();
            ArrayList<ReplyOptItem> replyOptItems = message.getMessageReplyOptItems();

            // Logs each reply option to standard output.
            for(ReplyOptItem optItem : replyOptItems) {
                System.out.println("in adapter inform_id : " + message.getMessageInformId() + " opt_id : " + optItem.getReplyId() + " opt_content : " + optItem.getReplyContent());
            }

            // 复用的行可能被上一条隐藏了回复按钮，先全部显示，再按选项数隐藏
            holder.linearLayoutOpt1.setVisibility(View.VISIBLE);
            holder.linearLayoutOpt2.setVisibility(View.VISIBLE);
            holder.linearLayoutOpt3.setVisibility(View.VISIBLE);
            holder.linearLayoutFirstDivider.setVisibility(View.VISIBLE);
            holder.linearLayoutSecondDivider.setVisibility(View.VISIBLE);
            if (isOwnTag == 1) {
                holder.linearLayoutCreatedTag.setVisibility(View.VISIBLE);
                holder.tvSender.setText("我");  // 将发送人显示为自己
                holder.linearLayoutStatisticsWrap.setVisibility(View.VISIBLE);
                // The counts are concatenated into strings because setText with a bare int would
                // be read as a resource id.
                holder.textViewStatisticsReplied.setText("" + message.getMessageRepliedCount());
                holder.textViewStatisticsSend.setText("" + message.getMessageSendCount());
                ReplyOptItem replyOptItem1, replyOptItem2;

                // A non-empty reply text means the user has already answered, so only the done
                // line shows, with the text after a leading space.
                if (replyContent.length() != 0) {
                    // 已经回复完成
                    holder.linearLayoutReplyOptLine.setVisibility(View.GONE);
                    holder.linearLayoutReplyDoneLine.setVisibility(View.VISIBLE);
                    holder.linearLayoutReplyStatLine.setVisibility(View.GONE);
                    String replyDoneString = message.getMessageReplyOptContent();
                    holder.textViewOptDone.setText(" " + replyDoneString);
                } else {
                    // 没有回复完成
                    if (message.getMessageReplyToken().length() == 0) {
                        // 没有回复令牌
                        holder.linearLayoutReplyOptLine.setVisibility(View.GONE);
                        holder.linearLayoutReplyDoneLine.setVisibility(View.GONE);
                        holder.linearLayoutReplyStatLine.setVisibility(View.GONE);
                        // Without a reply token no reply line shows, and the background is forced
                        // to the closed colour, overriding the choice made above.
                        holder.linearLayoutReplyUnder.setBackgroundResource(R.color.message_closed);
                    } else {
                        holder.linearLayoutReplyOptLine.setVisibility(View.VISIBLE);
                        holder.linearLayoutReplyDoneLine.setVisibility(View.GONE);
                        holder.linearLayoutReplyStatLine.setVisibility(View.GONE);

                        // Option count decides the slots. 0 shows only slot 3 with the no-options
                        // text. 1 shows only slot 1. 2 or more fill slots 1 and 2 and set slot 3 to
                        // "更多".
                        switch (replyOptItems.size()) {
                            // Slot 3 stays visible from the reset above so that it can carry the
                            // notice.
                            case 0:
                                holder.linearLayoutOpt1.setVisibility(View.GONE);
                                holder.linearLayoutOpt2.setVisibility(View.GONE);
                                holder.linearLayoutFirstDivider.setVisibility(View.GONE);
                                holder.linearLayoutSecondDivider.setVisibility(View.GONE);
                                holder.textViewOpt3.setText("暂无可回复选项");
                                break;
                            case 1:
                                ReplyOptItem replyOptItem = replyOptItems.get(0);
                                holder.linearLayoutOpt2.setVisibility(View.GONE);
                                holder.linearLayoutOpt3.setVisibility(View.GONE);
                                holder.linearLayoutFirstDivider.setVisibility(View.GONE);
                                holder.linearLayoutSecondDivider.setVisibility(View.GONE);
                                holder.textViewOpt1.setText(replyOptItem.getReplyContent());
                                break;
                            // Options after the second are not shown; with 4 options the slots
                            // read option 0, option 1 and 更多.
                            default:
                                replyOptItem1 = replyOptItems.get(0);
                                replyOptItem2 = replyOptItems.get(1);
                                System.out.println("opt_id : " + replyOptItem1.getReplyId() + " opt content : " + replyOptItem1.getReplyContent());
                                System.out.println("opt_id : " + replyOptItem2.getReplyId() + " opt content : " + replyOptItem2.getReplyContent());
                                holder.textViewOpt1.setText(replyOptItem1.getReplyContent());
                                holder.textViewOpt2.setText(replyOptItem2.getReplyContent());
                                holder.textViewOpt3.setText("更多");
                                break;
                        }
                    }
                }

                // When every recipient has replied, the background switches to the replied colour,
                // even after the no-token branch; 5 of 5 qualifies, and so do 0 sent and 0
                // replied, since the counts are equal.
                if (message.getMessageRepliedCount() == message.getMessageSendCount() && !message.getMessageIsClosed()) {
                    holder.linearLayoutReplyUnder.setBackgroundResource(R.color.message_replied);
                }
            } else {
                // 其他人创建
                holder.linearLayoutStatisticsWrap.setVisibility(View.GONE);
                holder.linearLayoutCreatedTag.setVisibility(View.GONE);
                if (replyContent.length() == 0) {
                    // 未回复
                    System.out.println("inform_id : " + message.getMessageInformId() + " opt count : " + message.getMessageReplyOptItems().size());
                    holder.linearLayoutReplyOptLine.setVisibility(View.VISIBLE);
                    holder.linearLayoutReplyDoneLine.setVisibility(View.GONE);
                    holder.linearLayoutReplyStatLine.setVisibility(View.GONE);
                    ReplyOptItem replyOptItem1, replyOptItem2;
                    // Same slot rules as for own messages: 0 options shows the notice in slot 3, 1
                    // shows slot 1 only, and 2 or more fill slots 1 and 2 and label slot 3 更多.
                    switch (replyOptItems.size()) {
                        case 0:
                            holder.linearLayoutOpt1.setVisibility(View.GONE);
                            holder.linearLayoutOpt2.setVisibility(View.GONE);
                            holder.linearLayoutFirstDivider.setVisibility(View.GONE);
                            holder.linearLayoutSecondDivider.setVisibility(View.GONE);
                            holder.textViewOpt3.setText("暂无可回复选项");
                            break;
                        case 1:
                            ReplyOptItem replyOptItem = replyOptItems.get(0);
                            holder.linearLayoutOpt2.setVisibility(View.GONE);
                            holder.linearLayoutOpt3.setVisibility(View.GONE);
                            holder.linearLayoutFirstDivider.setVisibility(View.GONE);
                            holder.linearLayoutSecondDivider.setVisibility(View.GONE);
                            holder.textViewOpt1.setText(replyOptItem.getReplyContent());
                            break;
                        default:
                            replyOptItem1 = replyOptItems.get(0);
                            replyOptItem2 = replyOptItems.get(1);
                            System.out.println("opt_id : " + replyOptItem1.getReplyId() + " opt content : " + replyOptItem1.getReplyContent());
                            System.out.println("opt_id : " + replyOptItem2.getReplyId() + " opt content : " + replyOptItem2.getReplyContent());
                            holder.textViewOpt1.setText(replyOptItem1.getReplyContent());
                            holder.textViewOpt2.setText(replyOptItem2.getReplyContent());
                            holder.textViewOpt3.setText("更多");
                            break;
                    }
                } else {
                    // 已回复
                    holder.linearLayoutReplyOptLine.setVisibility(View.GONE);
                    holder.linearLayoutReplyDoneLine.setVisibility(View.VISIBLE);
                    holder.linearLayoutReplyStatLine.setVisibility(View.GONE);
                    String replyDoneString = message.getMessageReplyOptContent();
                    holder.textViewOptDone.setText(" " + replyDoneString);
                }
            }

            // Each handler reports the position captured at bind time, which stays correct only
            // until the list shifts and the row is rebound.
            if (mOnClickListener != null) {
                // A tap on the row that no inner area handles reports an empty clickType.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                // Returning false leaves the long press unconsumed, so Android may still deliver a
                // click when the finger lifts.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        clickType = "";
                        mOnClickListener.onItemLongClick(holder.itemView, position);
                        return false;
                    }
                });

                // The reply wrap, the count text and each inner line report their own clickType
                // through the same onItemClick.
                holder.linearLayoutListWrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "reply";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                holder.tvReplySimply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "statistic";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                // Slot listeners are attached only to slots that hold an option: slot 1 needs at
                // least one option, slot 2 at least two. clickReplyPos is one-based, so slot 1
                // shows option index 0 and slot 2 shows index 1.
                if (replyOptItems.size() > 0) {
                    holder.linearLayoutOpt1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickType = "direct_reply";
                            clickReplyPos = 1;
                            mOnClickListener.onItemClick(holder.itemView, position);
                        }
                    });
                }

                if (replyOptItems.size() > 1) {
                    holder.linearLayoutOpt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickType = "direct_reply";
                            clickReplyPos = 2;
                            mOnClickListener.onItemClick(holder.itemView, position);
                        }
                    });
                }

                // Slot 3 always gets a listener and reports slot 3, whether it shows 更多 or the
                // no-options notice.
                holder.linearLayoutOpt3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "direct_reply";
                        clickReplyPos = 3;
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                holder.linearLayoutReplyDoneLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "reply_done_click";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                // The statistic line and the statistics block both report reply_stat_click, so the
                // receiver cannot tell them apart.
                holder.linearLayoutReplyStatLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "reply_stat_click";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });

                holder.linearLayoutStatisticsWrap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickType = "reply_stat_click";
                        mOnClickListener.onItemClick(holder.itemView, position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the trailing id-0 placeholder row, which is bound but invisible.
        return mDatas.size();
    }

    /**
     * 显示图片逐渐明显的动画
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        /**
         * Holds the URIs that have already faded in. Being static, it is shared by every listener
         * and adapter and lasts for the life of the process; the synchronized wrapper makes each
         * contains and add call thread-safe on its own.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        /**
         * Fades the icon in over 500 ms the first time a URI finishes loading; later displays of
         * the same URI, such as when scrolling back, appear at once. A null bitmap is ignored, and
         * the view is assumed to be an ImageView.
         */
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
