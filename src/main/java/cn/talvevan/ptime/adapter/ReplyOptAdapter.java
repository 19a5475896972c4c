/*
 * Lists reply options in a RecyclerView, showing each option's text and its replied count, and
 * highlighting options whose expected flag is 1. Clicks go to the listener set through
 * setOnItemClickListener, when one was set at bind time.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.ReplyOptItem;

import java.util.List;

public class ReplyOptAdapter extends RecyclerView.Adapter<ReplyOptViewHolder> {

    private OnItemClickListener mOnClickListener;

    /**
     * The caller's list, held without copying.
     */
    private List<ReplyOptItem> replyOptItems;
    private LayoutInflater mInflater;
    private Context mContext;

    public ReplyOptAdapter(Context context, List<ReplyOptItem> replyOptItemsList){

        this.mContext = context;
        this.replyOptItems = replyOptItemsList;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Gives the same value as getItemCount.
     */
    public int getCount(){
        return replyOptItems.size();
    }

    public Object getItem(int i){
        return replyOptItems.get(i);
    }

    @Override
    public ReplyOptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_reply_opt, parent, false);
        ReplyOptViewHolder replyOptViewHolder = new ReplyOptViewHolder(view);
        return replyOptViewHolder;
    }

    @Override
    public void onBindViewHolder( final ReplyOptViewHolder holder, final int position) {
        ReplyOptItem replyOptItem = replyOptItems.get(position);
        // Only the value 1 sets the highlighted background and white text. Any other value
        // restores the layout's own: no background and ptime_text.
        if(replyOptItem.getReplyIsExpected() ==  1){
            holder.linearLayoutWrap.setBackgroundResource(R.drawable.button_expected);
            holder.tvReplyContent.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.tvReplyCount.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.linearLayoutWrap.setBackgroundResource(0);
            holder.tvReplyContent.setTextColor(mContext.getResources().getColor(R.color.ptime_text));
            holder.tvReplyCount.setTextColor(mContext.getResources().getColor(R.color.ptime_text));
        }
        holder.tvReplyContent.setText(replyOptItem.getReplyContent());
        // Concatenating with an empty string turns the count into text, so setText takes a
        // CharSequence rather than treating the number as a resource id.
        holder.tvReplyCount.setText(""+ replyOptItem.getReplyRepliedCount());
        //如果设置了回调，则设置点击事件
        if (mOnClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    /**
     * Overrides RecyclerView's getItemId and returns the position as the id.
     */
    public long getItemId(int i){
        return i;
    }

    @Override
    public int getItemCount() {
        return replyOptItems.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnClickListener = listener;
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
