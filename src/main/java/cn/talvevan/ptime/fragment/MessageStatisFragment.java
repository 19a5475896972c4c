/*
 * Shows reply statistics for one message as a grouped list of recipients and a pie chart.
 * onCreateView inflates and sets up the list and the chart, and it must run before setContent,
 * because it stores the host activity, the views and the dp-to-pixel factor. setContent reads the
 * host's JSON result and rebuilds three maps keyed by reply-option id, with -1 holding recipients
 * who have not replied. From those maps it fills the list, sizes the list to the summed height of
 * its rows, and then calls setData, which turns the per-option counts into pie slices and the
 * center reply rate.
 */
package cn.talvevan.ptime.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.talvevan.ptime.R;
import cn.talvevan.ptime.adapter.ReplyStatisticsListAdapter;
import cn.talvevan.ptime.api.DensityUtil;
import cn.talvevan.ptime.object.MessageStatGrid;
import cn.talvevan.ptime.object.MessageStatList;
import cn.talvevan.ptime.pageMessage.MessageDetailUltra;
import cn.talvevan.ptime.tools.CommonTools;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageStatisFragment extends Fragment {

    private PieChart mChart;

    private LinearLayoutManager linearLayoutManager;
    private ListView mListView;
    private ReplyStatisticsListAdapter mListViewAdapter;
    private LinearLayout linearLayoutListViewWrap;
    private ViewGroup.LayoutParams layoutParams;
    private FrameLayout frameLayoutWholePage;
    private View view;
    /**
     * Backs the list adapter and is rebuilt by each setContent; its first entry is always the
     * not-replied group, followed by the reply options in JSON order.
     */
    private ArrayList<MessageStatList> messageStatLists = new ArrayList<MessageStatList>();
    /**
     * Maps an option id to the recipients who chose it; key -1 collects recipients whose
     * reply_opt_id is null.
     */
    private HashMap<Integer, ArrayList<MessageStatGrid>> gridData = new HashMap<Integer, ArrayList<MessageStatGrid>>();
    /**
     * Maps an option id to its recipient count; setData draws one pie slice per key, including -1.
     */
    private HashMap<Integer, Integer> integerHashMap = new HashMap<Integer, Integer>();
    /**
     * Maps an option id to the label used in the pie legend.
     */
    private HashMap<Integer, String> stringHashMap = new HashMap<Integer, String>();
    private int screenWidth;
    /**
     * Pixels in one dp, used to convert the dp row heights summed in setContent.
     */
    private int dpToPxSingle = 0;
    private double listviewHeight = 0;
    private MessageDetailUltra messageDetailUltra;
    private JSONObject jsonObjectInStatisticPage;
    private int informSendCount, informReplyCount;
    private JSONArray jsonArrayInformrReplyOpt, jsonArrayInformUsers;

    protected String[] mParties = new String[]{
            "Party A", "Party B", "Party C", "Party D", "Party E", "Party F", "Party G", "Party H",
            "Party I", "Party J", "Party K", "Party L", "Party M", "Party N", "Party O", "Party P",
            "Party Q", "Party R", "Party S", "Party T", "Party U", "Party V", "Party W", "Party X",
            "Party Y", "Party Z"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_message_statis, container, false);

        // The host activity must be a MessageDetailUltra, because the cast throws otherwise;
        // setContent later pulls its JSON from it.
        screenWidth = CommonTools.getScreenWidth(getActivity());
        messageDetailUltra = (MessageDetailUltra) getActivity();
        dpToPxSingle = DensityUtil.dip2px(messageDetailUltra, 1);

        linearLayoutManager = new LinearLayoutManager(messageDetailUltra,
                LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        linearLayoutListViewWrap = (LinearLayout) view.findViewById(R.id.listview_wrap);
        // Kept so setContent can later set the wrapper's height to the computed list height.
        layoutParams = linearLayoutListViewWrap.getLayoutParams();

        mListView = (ListView) view.findViewById(R.id.listView);
        frameLayoutWholePage = (FrameLayout) view.findViewById(R.id.whole_page);
        // From here on, view is the whole_page frame: the adapter receives it, the chart is looked
        // up in it, and it is what gets returned.
        view = frameLayoutWholePage;
        // Starts over the still-empty list; setContent fills the list and attaches a fresh
        // adapter.
        mListViewAdapter = new ReplyStatisticsListAdapter(messageDetailUltra, messageStatLists, view);
        mListView.setAdapter(mListViewAdapter);

        // pie chart
        mChart = (PieChart) view.findViewById(R.id.chart1);
        // Slices are drawn as shares of their total, and the PercentFormatter in setData adds the
        // percent sign.
        mChart.setUsePercentValues(true);
        mChart.setDescription("");
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        // This center text is shown only until setData replaces it with the computed reply rate.
        mChart.setCenterText("回复率\n30%");
        mChart.setCenterTextColor(getActivity().getResources().getColor(R.color.ptime_primary));

        mChart.setDrawHoleEnabled(true);
        mChart.setHoleColorTransparent(true);

        mChart.setRotationEnabled(false);

        // The minimum height is 70% of the screen width, so a 1080 px wide screen gives 756 px.
        mChart.setMinimumHeight((int) (screenWidth*0.7));

        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);
        l.setTextColor(messageDetailUltra.getResources().getColor(R.color.ptime_text));

        l.setTextSize(12);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(10);
        l.setXEntrySpace(16);
        l.setYEntrySpace(10);

        return view;
    }

    /**
     * Any failure here, such as a missing key or a user whose option id is not listed, ends in the
     * catch below, and the maps may then be only partly rebuilt.
     */
    public void setContent() {

        jsonObjectInStatisticPage = messageDetailUltra.getJsonObjectResult();
        try {
            informSendCount = jsonObjectInStatisticPage.getInt("send_count");
            informReplyCount = jsonObjectInStatisticPage.getInt("replied_count");

            // Everything is reset so that repeated calls do not pile up entries, and the -1 bucket
            // is seeded before users are sorted into it.
            listviewHeight = 0;
            messageStatLists.clear();
            gridData.clear();
            integerHashMap.clear();
            stringHashMap.clear();
            gridData.put(-1, new ArrayList<MessageStatGrid>());
            integerHashMap.put(-1, 0);
            stringHashMap.put(-1, "未回复");

            jsonArrayInformrReplyOpt = jsonObjectInStatisticPage.getJSONArray("inform_reply_opt");
            jsonArrayInformUsers = jsonObjectInStatisticPage.getJSONArray("inform_user");

            // The first pass only registers each option; the containsKey checks keep the first
            // content if an id appears twice.
            for (int i = 0; i < jsonArrayInformrReplyOpt.length(); i++) {
                JSONObject jsonObjectSingleOpt = jsonArrayInformrReplyOpt.getJSONObject(i);
                int tempOptId = jsonObjectSingleOpt.getInt("id");
                String tempOptContent = jsonObjectSingleOpt.getString("content");

                if (!gridData.containsKey(tempOptId)) {
                    gridData.put(tempOptId, new ArrayList<MessageStatGrid>());
                }
                if (!integerHashMap.containsKey(tempOptId)) {
                    integerHashMap.put(tempOptId, 0);
                }
                if (!stringHashMap.containsKey(tempOptId)) {
                    stringHashMap.put(tempOptId, tempOptContent);
                }
            }

            for (int j = 0; j < jsonArrayInformUsers.length(); j++) {
                JSONObject jsonObjectSingleUser = jsonArrayInformUsers.getJSONObject(j);
                int tempOptId;
                // A null reply_opt_id means no reply, so the user goes to the -1 bucket.
                if (jsonObjectSingleUser.isNull("reply_opt_id")) {
                    tempOptId = -1;
                } else {
                    tempOptId = jsonObjectSingleUser.getInt("reply_opt_id");
                }
                // If a user's option id was not registered above, get returns null and add throws,
                // which the catch handles.
                ArrayList<MessageStatGrid> messageStatGridTemp = gridData.get(tempOptId);
                // Each missing user field becomes 0 or an empty string, so a MessageStatGrid is
                // still built.
                messageStatGridTemp.add(new MessageStatGrid(
                                jsonObjectSingleUser.isNull("user_id") ?
                                        0 : jsonObjectSingleUser.getInt("user_id"),

                                jsonObjectSingleUser.isNull("user_name") ?
                                        "" : jsonObjectSingleUser.getString("user_name"),

                                jsonObjectSingleUser.isNull("user_icon") ?
                                        "" : jsonObjectSingleUser.getString("user_icon"),

                                jsonObjectSingleUser.isNull("user_phone") ?
                                        "" : jsonObjectSingleUser.getString("user_phone"),

                                jsonObjectSingleUser.isNull("reply_time") ?
                                        "" : jsonObjectSingleUser.getString("reply_time"),

                                jsonObjectSingleUser.isNull("attached_msg") ?
                                        "" : jsonObjectSingleUser.getString("attached_msg"),

                                jsonObjectSingleUser.isNull("reply_method_id") ?
                                        0 : jsonObjectSingleUser.getInt("reply_method_id"),

                                jsonObjectSingleUser.isNull("reply_method_name") ?
                                        "" : jsonObjectSingleUser.getString("reply_method_name"),

                                jsonObjectSingleUser.isNull("reply_method_icon") ?
                                        "" : jsonObjectSingleUser.getString("reply_method_icon")
                        )
                );
                gridData.put(tempOptId, messageStatGridTemp);
                // The count is kept apart from the grid list so setData can read counts without
                // touching the lists.
                int countTemp = integerHashMap.get(tempOptId);
                countTemp++;
                integerHashMap.put(tempOptId, countTemp);
            }

            //add unreply case
            messageStatLists.add(new MessageStatList(-1, "未回复", 0, gridData.get(-1)));

            //add heights
            double tempUnrepliedCount;
            // Recipients are laid out five per row, and an empty group still takes one row; for
            // example, 7 unreplied users give ceil(1.4) = 2 rows, so (64*2 + 50 + 24) = 202 dp.
            if(Math.ceil(gridData.get(-1).size()/5.0) == 0){
                tempUnrepliedCount = 1;
            }else{
                tempUnrepliedCount = Math.ceil(gridData.get(-1).size() / 5.0);
            }

            // The not-replied block gets 24 dp more than an option block.
            listviewHeight += (64 * tempUnrepliedCount + 50+24) * dpToPxSingle;

            // The second pass builds the list entries and heights in the JSON option order.
            for (int k = 0; k < jsonArrayInformrReplyOpt.length(); k++) {
                JSONObject jsonObjectSingleOpt = jsonArrayInformrReplyOpt.getJSONObject(k);

                int tempId;
                String tempContent;
                int tempIsExpected;


                if (jsonObjectSingleOpt.isNull("id")) {
                    tempId = 0;
                } else {
                    tempId = jsonObjectSingleOpt.getInt("id");
                }

                if (jsonObjectSingleOpt.isNull("content")) {
                    tempContent = "";
                } else {
                    tempContent = jsonObjectSingleOpt.getString("content");
                }

                if (jsonObjectSingleOpt.isNull("is_expected")) {
                    tempIsExpected = 0;
                } else {
                    tempIsExpected = jsonObjectSingleOpt.getInt("is_expected");
                }

                messageStatLists.add(new MessageStatList(
                                tempId,
                                tempContent,
                                tempIsExpected,
                                gridData.get(tempId))
                );

                double tempHeightCol;
                // An empty option is counted as one cell, so it always gets one row; for example,
                // 12 users give ceil(2.4) = 3 rows, so 64*3 + 50 = 242 dp.
                if(gridData.get(tempId).size()==0){
                    tempHeightCol = 1;
                }else{
                    tempHeightCol = gridData.get(tempId).size();
                }

                double rowCount;
                if(Math.ceil(tempHeightCol/5.0)==0){
                    rowCount = 1;
                }else{
                    rowCount = Math.ceil(tempHeightCol/5.0);
                }

                listviewHeight += (64 * rowCount + 50) * dpToPxSingle;
            }

            // Both the wrapper and the ListView are set to the same total pixel height, so every
            // row is laid out at full size.
            layoutParams.height = (int) listviewHeight;
            // A new adapter is attached over the rebuilt list, and divider height is zeroed so
            // that the summed height matches the rows.
            mListViewAdapter = new ReplyStatisticsListAdapter(messageDetailUltra, messageStatLists, view);
            mListView.setDividerHeight(0);
            mListView.setAdapter(mListViewAdapter);

            ViewGroup.LayoutParams lpRv = mListView.getLayoutParams();
            lpRv.height = (int) listviewHeight;
            mListView.setLayoutParams(lpRv);


            // Draws the pie from integerHashMap, so this call must come after both loops have
            // filled the counts.
            setData(1, 100);

        } catch (Exception e) {
            // On failure the adapter is reattached, so the list shows whatever entries were built,
            // and the chart is emptied.
            e.printStackTrace();
            mListView.setAdapter(mListViewAdapter);
            mChart.clear();
        }
    }


    /**
     * Each slice takes its label from stringHashMap and its value from integerHashMap, keyed by
     * the same option id.
     */
    private void setData(int count, float range) {

        ArrayList<Entry> yVals2 = new ArrayList<Entry>();

        ArrayList<String> xVals2 = new ArrayList<>();

        // HashMap iteration order is not the JSON order, so slice order and colors need not follow
        // the list order.
        Iterator iterator = integerHashMap.entrySet().iterator();
        // counter is the x-index that ties each Entry to the label at the same position in xVals2.
        int counter = 0;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();

            int tempOptId = entry.getKey();
            int tempOptReplyCount = entry.getValue();
            String tempOptContent = stringHashMap.get(tempOptId);

            // A label reads like "Yes 3人", meaning the option text plus its head count.
            xVals2.add(tempOptContent + " " + tempOptReplyCount + "人");

            // Each slice is its count as a percentage of send_count, rounded half-up to two
            // places; 3 of 8 gives 37.5. A send_count of 0 makes the quotient NaN or infinite,
            // which new BigDecimal rejects with NumberFormatException; the catch in setContent
            // swallows it and clears the chart.
            double tempF = (double) tempOptReplyCount / informSendCount * 100;
            BigDecimal bigDecimal = new BigDecimal(tempF);
            double tempF2 = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            yVals2.add(new Entry((float) tempF2, counter));

            counter++;
        }

        // "回复项" means reply options and is the data set's label.
        PieDataSet dataSet = new PieDataSet(yVals2, "回复项");
        dataSet.setValueTextColor(messageDetailUltra.getResources().getColor(R.color.ptime_text));
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);

        // add a lot of colors

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Several ColorTemplate palettes are joined so that neighboring slices get distinct
        // colors.
        for (int c : ColorTemplate.VORDIPLOM_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.JOYFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.COLORFUL_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.LIBERTY_COLORS)
            colors.add(c);

        for (int c : ColorTemplate.PASTEL_COLORS)
            colors.add(c);

        colors.add(ColorTemplate.getHoloBlue());

        dataSet.setColors(colors);

        PieData data = new PieData(xVals2, dataSet);
        // PercentFormatter shows each slice value with a percent sign.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(messageDetailUltra.getResources().getColor(R.color.ptime_primary));
        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();

        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);


        // 显示回复率百分比
        double tempF3 = (double) informReplyCount / informSendCount * 100;
        BigDecimal bigDecimal = new BigDecimal(tempF3);
        double tempF4 = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        String tempRateString = String.valueOf(tempF4);

        mChart.setCenterText("回复率\n" + tempRateString + "%");

        // Both callbacks are empty, so selecting a slice only shows the chart's own highlight
        // shift.
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }
}
