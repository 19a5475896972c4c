/*
 * Shows the calendar events for one chosen day in a RecyclerView. Each row gets a time label, the
 * event summary and a repeat label. The constructor turns the given date into a millisecond window
 * start and adds one day to get the window end. onBindViewHolder compares each event's start and
 * end with that window to choose the time text. A click listener set through
 * setOnItemClickListener is attached to rows as they are bound.
 */
package cn.talvevan.ptime.adapter;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.tools.TimeTools;

import java.util.Date;
import java.util.List;

public class MyScheduleAdapter extends RecyclerView.Adapter<MyScheduleViewHolder> {

    private OnItemClickListener mOnClickListener;

    /**
     * The caller's list, held without copying; positions given to onBindViewHolder index straight
     * into it.
     */
    private List<EventItem> mDatas;
    private LayoutInflater mInflater;

    private Context mContext;

    private Date dateNow;

    private long dateNowMills;
    /**
     * One day after dateNowMills, using AlarmManager.INTERVAL_DAY (86,400,000 ms); for example, a
     * window start of 1,000 gives 86,401,000.
     */
    private long dateNextMills;

    public MyScheduleAdapter(Context context, List<EventItem> data, Date date) {
        this.mContext = context;
        this.mDatas = data;
        mInflater = LayoutInflater.from(context);
        this.dateNow = date;
        this.dateNowMills = TimeTools.dateTimeToMillsDate(date);
        this.dateNextMills = dateNowMills + AlarmManager.INTERVAL_DAY;
        System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^in check adapter date now mills : " + dateNowMills);
        System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^in check adapter date next mills : " + dateNextMills);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }


    @Override
    public MyScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.my_schedule_item, parent, false);

        MyScheduleViewHolder myScheduleViewHolder = new MyScheduleViewHolder(view);

        return myScheduleViewHolder;
    }

    @Override
    public void onBindViewHolder(final MyScheduleViewHolder holder, final int position) {
        long eventStartLong = TimeTools.dateTimeToLongMills(mDatas.get(position).getEventDtStart());
        long eventEndLong = TimeTools.dateTimeToLongMills(mDatas.get(position).getEventDtEnd());

        // Cleared first because holders are reused and only the Start and End cases below write
        // this view, so a recycled row could otherwise keep an old tag.
        holder.tvEndTime.setText("");
        // The four tests cover every pair of start and end values, so tvStartTime is always set.
        // With window start N and end N plus one day: an event from N-1h to N+2 days shows 全天; one
        // from N+3h to N+2 days shows its start and Start; one from N-1h to N+5h shows its end and
        // End; one from N+3h to N+5h shows only its start.
        if(eventStartLong <= dateNowMills && eventEndLong >= dateNextMills){   // 开始时间早于今天 且 结束时间晚于明天 全日
            holder.tvStartTime.setText("全天");
        }else if(eventStartLong >= dateNowMills && eventEndLong >= dateNextMills ){    // 开始时间晚于今天 且 结束时间晚于明天 显示开始时间
            holder.tvStartTime.setText(TimeTools.getHourMinTime(mDatas.get(position).getEventDtStart()));
            holder.tvEndTime.setText("Start");
        }else if (eventEndLong < dateNextMills && eventStartLong < dateNowMills ){  // 结束时间早于明天 且 开始时间早于今天 显示结束时间
            holder.tvStartTime.setText(TimeTools.getHourMinTime(mDatas.get(position).getEventDtEnd()));
            holder.tvEndTime.setText("End");
        }else if(eventStartLong >= dateNowMills){   // 除去以上情况，若时间大于今天 则为开始时间
            holder.tvStartTime.setText(TimeTools.getHourMinTime(mDatas.get(position).getEventDtStart()));
        }
        holder.tvSummary.setText(mDatas.get(position).getEventSummary());

        String ruleString = "";
        // Precedence follows the order of the tests, so FREQ=DAILY;COUNT=1 is labelled 一次, while
        // FREQ=DAILY;COUNT=10 falls through to 每天.
        String ruleStringTemp = mDatas.get(position).getEventRRule();
        // Rules are classified by substring match. The COUNT=1 match requires no digit after it, so
        // counts such as 10 or 12 do not match it. getEventRRule() must not return null. A rule with none
        // of these tokens leaves the label empty.
        if (ruleStringTemp.matches("(?s).*COUNT=1(?![0-9]).*")) {
            ruleString = "一次";
        } else if (ruleStringTemp.contains("FREQ=DAILY")) {
            ruleString = "每天";
        } else if (ruleStringTemp.contains("FREQ=WEEKLY")) {
            ruleString = "每星期";
        } else if (ruleStringTemp.contains("FREQ=MONTHLY")) {
            ruleString = "每月";
        } else if (ruleStringTemp.contains("FREQ=YEARLY")) {
            ruleString = "每年";
        }
        holder.tvRule.setText(ruleString);

        //如果设置了回调，则设置点击事件
        if (mOnClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the value captured when this row was bound.
                    mOnClickListener.onItemClick(holder.itemView, position);
                }
            });
        }

    }

    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getItemCount() {
        return mDatas.size();
    }
}
