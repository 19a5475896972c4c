/*
 * Shows one inform's content, send time and group name, and lets its sender close it. The host
 * activity must be a MessageDetailUltra: setContent reads its JSON result, sender id and closed
 * flag, and needs the views that onCreateView finds. Closing goes from the hidden button through a
 * confirm dialog to an asynchronous PUT carrying a seconds timestamp and the user token. When the
 * reply is accepted, the host reloads the detail; otherwise the host's progress is dismissed and a
 * Snackbar is shown. A 401 reply sends the user to login and finishes the host.
 */
package cn.talvevan.ptime.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.pageMessage.MessageDetailUltra;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class MessageContentFragment extends Fragment {

    /**
     * Set on each setContent call; it is the host's object, not a copy.
     */
    private JSONObject jsonObjectInContentPage;  //详情页通知对象

    private TextView textViewContent, textViewSendTime, textViewSetName;  //内容TextView、时间TextView、组名TextView
    private String informContent, informSendTime, informSetName;  //通知内容、发布时间、通知组名
    /**
     * Host activity that supplies the inform data and shows or dismisses the loading state.
     */
    private MessageDetailUltra messageDetailUltra;  //通知详情页对象
    /**
     * Starts hidden, and only setContent can show it, so a close request cannot start before the
     * detail has been shown.
     */
    private LinearLayout linearLayoutCloseWrap;  //停止发布布局对象

    //返回View前的处理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局文件
        View view = inflater.inflate(R.layout.fragment_message_content, container, false);

        //关联父容器
        messageDetailUltra = (MessageDetailUltra) getActivity();

        //取出控件
        textViewContent = (TextView) view.findViewById(R.id.message_detail_type);
        textViewSendTime = (TextView) view.findViewById(R.id.message_detail_send_time);
        textViewSetName = (TextView) view.findViewById(R.id.message_detail_team_name);
        linearLayoutCloseWrap = (LinearLayout) view.findViewById(R.id.inform_close_btn_wrap);

        //设置此布局不可见
        linearLayoutCloseWrap.setVisibility(View.GONE);

        //关闭通知布局的点击监听
        linearLayoutCloseWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  //实例化对象
                // The themed builder is used only on API 11 and above; older devices keep the
                // default builder made above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  //判断API版本号
                    builder = new AlertDialog.Builder(getActivity(), R.style.BaseDialogStyle);  //设置对话框的主题风格
                }
                builder.setMessage("关闭通知后，所有被通知人均无法再回复此通知，确定关闭吗?");
                builder.setTitle("操作提醒");

                //设置确定监听
                builder.setPositiveButton("确 认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //显示关闭通知的加载状态
                        messageDetailUltra.closeInformShowLoading();

                        //Http请求的通用设置
                        AsyncHttpClient clientCloseInform = new AsyncHttpClient();
                        clientCloseInform.addHeader("Host", "inform");

                        //停止发布接口的url地址和参数
                        String urlCloseInform = "https://api.schedule-app.example/inform/" + messageDetailUltra.getInformId() + "/close";
                        // No parameters are sent: the PUT names the inform only through the id in
                        // its path.
                        RequestParams paramsCloseInform = new RequestParams();

                        //设置认证所用的时间戳
                        long secends = System.currentTimeMillis() / 1000;  //秒级时间戳
                        // Seconds, not milliseconds: for example, 12345678 ms becomes 12345.
                        clientCloseInform.addHeader("clientdate", "" + String.valueOf(secends));
                        // The token is read when confirm is pressed, not when the fragment is
                        // created.
                        clientCloseInform.addHeader("ptimeauth", NewMainActivity.userToken);

                        //Http请求的处理
                        clientCloseInform.put(urlCloseInform, paramsCloseInform, new AsyncHttpResponseHandler() {
                            //Http请求成功
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Only 200 and 201 count as accepted; any other success code falls
                                // through to the failure Snackbar.
                                if (statusCode == 200 || statusCode == 201) {
                                    //根据响应的二进制数组转化为字符串
                                    String result = new String(responseBody);

                                    try {
                                        //传递Json字符串，构建Json对象
                                        JSONObject jsonObject = new JSONObject(result);
                                        // A reply without a boolean error field throws and is
                                        // handled as a failure in the catch.
                                        boolean errorCheck = jsonObject.getBoolean("error");
                                        if (errorCheck){
                                            // Each failure branch dismisses progress; the success
                                            // branch leaves it and calls getInformDetail instead.
                                            messageDetailUltra.dismissProgress();
                                            //关闭失败，显示错误原因
                                            Snackbar.make(linearLayoutCloseWrap, jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show();
                                        }else {
                                            //重新加载详情页面
                                            messageDetailUltra.getInformDetail(messageDetailUltra.getInformId());

                                            //显示通知关闭成功的提示
                                            Snackbar.make(linearLayoutCloseWrap, "通知关闭成功", Snackbar.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        messageDetailUltra.dismissProgress();
                                        //解析Json字符串出错，显示出错提示
                                        Snackbar.make(linearLayoutCloseWrap, "通知关闭失败", Snackbar.LENGTH_SHORT).show();
                                    }
                                } else {
                                    messageDetailUltra.dismissProgress();
                                    //返回状态码异常，显示失败提示
                                    Snackbar.make(linearLayoutCloseWrap, "通知关闭失败", Snackbar.LENGTH_SHORT).show();
                                }
                            }

                            //Http请求失败
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // The reply can arrive after the fragment has left its activity;
                                // the early return avoids using a null activity.
                                if (getActivity() == null) {
                                    return;
                                }
                                // A 401 is treated as the session having moved to another device:
                                // the user goes to login and this screen is finished, with no
                                // Snackbar.
                                if(statusCode == 401) {
                                    Toast.makeText(getActivity(), "你的帐号已在其他设备登录，请重新登录", Toast.LENGTH_SHORT).show();
                                    Constant.intoLogin(getActivity());
                                    getActivity().finish();
                                } else {
                                    // Any other network failure or error status ends the loading
                                    // state and reports failure.
                                    messageDetailUltra.dismissProgress();
                                    //请求失败，显示失败提示
                                    Snackbar.make(linearLayoutCloseWrap, "通知关闭失败", Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                //设置取消触发的监听
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();  //关闭对话框
                    }
                });

                //显示消息提示
                builder.create().show();
            }
        });


        //返回Fragment的View对象
        return view;
    }

    //设置内容
    public void setContent() {
        //取出详情页的Json对象
        jsonObjectInContentPage = messageDetailUltra.getJsonObjectResult();

        // A missing content, send_time or set_name key throws before any text is set, so the views
        // keep their previous text and the button keeps its visibility.
        try {
            //取出数据对象
            informContent = jsonObjectInContentPage.getString("content");
            informSendTime = jsonObjectInContentPage.getString("send_time");
            informSetName = jsonObjectInContentPage.getString("set_name");

            //设置数据
            if (informContent.length() == 0) {
                // Empty content, of length 0, shows "无" instead of a blank area.
                textViewContent.setText("无");
            } else {
                textViewContent.setText(informContent);
            }
            textViewSendTime.setText(informSendTime);
            textViewSetName.setText(informSetName);

            //发布者本人且通知未关闭时显示停止发布布局控件
            if (NewMainActivity.userId == messageDetailUltra.getInformSenderId() && !messageDetailUltra.getInformIsClosed()) {
                // Both conditions must hold; for example, the sender viewing an inform that is
                // already closed still sees no button.
                linearLayoutCloseWrap.setVisibility(View.VISIBLE);
            } else {
                linearLayoutCloseWrap.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Parse failures are only printed; nothing is shown to the user.
            e.printStackTrace();
        }

    }
}
