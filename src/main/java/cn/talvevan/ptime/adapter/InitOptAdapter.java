/*
 * Shows a list of option items in a RecyclerView, each row a checkbox and a text. Binding reads
 * the shared selection list CreateInform.initOptItemsChoose and ticks a row when its id is in that
 * list, so the tick state comes from that list and not from the checkbox itself. Taps on the row
 * or on its checkbox both go to one registered listener with the row position; the caller is
 * expected to update the selection list and rebind.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.InitOptItem;
import cn.talvevan.ptime.pageMessage.CreateInform;

import java.util.ArrayList;

public class InitOptAdapter extends RecyclerView.Adapter<InitOptViewHolder> {

    private ArrayList<InitOptItem> replyOptItems;
    private Context mContext;
    private LayoutInflater mInflater;
    private InitOptAdapter.OnItemClickListener mOnClickListener;

    /**
     * Keeps the caller's list by reference, so items added to or removed from it appear once the
     * adapter is notified.
     */
    public InitOptAdapter(Context context, ArrayList<InitOptItem> replyOptItemsList) {
        mContext=context;
        replyOptItems = replyOptItemsList;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return replyOptItems.size();
    }

    public Object getItem(int position) {
        return replyOptItems.get(position);
    }

    @Override
    public InitOptViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_init_opt, parent, false);
        final InitOptViewHolder initOptViewHolder = new InitOptViewHolder(view);

        return initOptViewHolder;
    }

    @Override
    public void onBindViewHolder(final InitOptViewHolder holder, final int position) {
        final InitOptItem initOptItem =replyOptItems.get(position);

        holder.optContent.setText(initOptItem.getContent());
        boolean existCounter = false;
        // Scans the whole selection list on every bind. A matching id sets the flag, and a later
        // mismatch or a duplicate entry does not clear it.
        for(InitOptItem initOptItemTemp:CreateInform.initOptItemsChoose){
            if(initOptItemTemp.getId()==initOptItem.getId()){
                existCounter = true;
            }
        }
        if(!existCounter){
            holder.optCheckBox.setChecked(false);
        }
        else{
            holder.optCheckBox.setChecked(true);
        }
        // Only a value of exactly 1 gets the first colour; any other value falls to the second.
        if(initOptItem.getIsExpected()==1){
            holder.optContent.setTextColor(Color.parseColor("#329da3"));
        }
        else{
            holder.optContent.setTextColor(Color.parseColor("#666666"));
        }


        // Listeners are attached only if one was registered before this row was bound. Rows bound
        // earlier get no click handling until they are bound again.
        if (mOnClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onItemClick(holder.itemView, position);
                }
            });
            // A click on the checkbox goes to the same callback as a row click. The next bind
            // resets its tick from the selection list.
            holder.optCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return replyOptItems.size();
    }

    public void setOnItemClickListener(InitOptAdapter.OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
