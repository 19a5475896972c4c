/*
 * Shows message-board rows from a list of strings, inflating item_board_message and filling only
 * the "from" line of each row. The list is held as given, and its size sets the row count.
 */
package cn.talvevan.ptime.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talvevan.ptime.R;

import java.util.List;

/**
 * 留言板页面adapter
 */
public class BoardAdapter extends RecyclerView.Adapter<BoardViewHolder> {

    /**
     * Held by reference, so the adapter must be notified after the caller changes this list.
     */
    private List<String> mDatas;
    private LayoutInflater mInflater;
    private Context mContext;
    public static String clickType;
    private OnItemClickListener mOnClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnClickListener = listener;
    }

    public BoardAdapter(Context context, List<String> data) {
        this.mContext = context;
        this.mDatas = data;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public BoardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.item_board_message, parent, false);
        BoardViewHolder boardViewHolder = new BoardViewHolder(view);
        return boardViewHolder;
    }

    @Override
    public void onBindViewHolder(BoardViewHolder holder, int position) {
        String fromStr = "来自：";
        // The fixed label "来自：" is prepended, so an entry "abc" displays as "来自：abc"; the row's
        // other views keep their layout content.
        holder.boardFrom.setText(fromStr+mDatas.get(position));
        if (mOnClickListener != null) {
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


}
