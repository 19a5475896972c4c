/*
 * Holds the views of one schedule row, looked up once when the holder is built so that binding can
 * set text without searching the layout again.
 */
package cn.talvevan.ptime.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvevan.ptime.R;

class MyScheduleViewHolder extends RecyclerView.ViewHolder{

    TextView tvSummary;
    TextView tvStartTime;
    TextView tvEndTime;
    TextView tvRule;
    ImageView ivScheduleType;

    /**
     * Each findViewById searches the inflated row; an id that is absent from the layout leaves its
     * field null.
     */
    public MyScheduleViewHolder(View itemView){
        super(itemView);
        tvSummary = (TextView)itemView.findViewById(R.id.schedule_summary);
        tvStartTime = (TextView)itemView.findViewById(R.id.schedule_time_start);
        tvEndTime = (TextView)itemView.findViewById(R.id.schedule_time_end);
        tvRule = (TextView)itemView.findViewById(R.id.schedule_rule);
        ivScheduleType = (ImageView)itemView.findViewById(R.id.schedule_type);
    }
}
