/*
 * Receives JSON messages from page JavaScript through postMessage and dispatches them on their
 * "type". Share opens a dialog, Comment and ImageBox start activities with extras,
 * ClassTableImport stores the payload and sends a broadcast, and Verify stores a user profile and
 * closes the current screen. Calls that arrive off the main thread are reposted to the main looper
 * before any UI work. The constructor's context is used throughout and is cast to Activity for
 * finishing and for the share SDKs, so it must be an Activity. The public static flags
 * isShareWechat and isShareOpetaBack are set here but never reset here.
 */
package cn.talvevan.ptime.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.Widget.WebImageVIew;
import cn.talvevan.ptime.pageApp.AppComment;
import cn.talvevan.ptime.pageApp.LoginSchoolWeb;
import cn.talvevan.ptime.pageApp.WebAppHolder;
import cn.talvevan.ptime.wxapi.WXEntryActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 嵌入JS需要的类
 * 
 *
 */
public class TimepickerJsBridge {
	Context context;
	private SharedPreferences sharedPreferencesMain;
	private SharedPreferences.Editor editor;
	/**
	 * Set when the WeChat option is tapped; this class never clears it.
	 */
	public static boolean isShareWechat = false;
	public static boolean isShareOpetaBack = false;
	/**
	 * Replaced with a new instance on every WeChat tap.
	 */
	private IWXAPI api;

	public TimepickerJsBridge(Context mContext) {
		context = mContext;
	}

	@JavascriptInterface
	public void postMessage(final String resultString) {
		// Bridge calls run on a WebView background thread. The Runnable re-enters postMessage on
		// the main thread, where this check passes, so each message is handled exactly once, on
		// the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			//页面在JS线程调用，转到主线程处理（弹出对话框、启动页面）
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					postMessage(resultString);
				}
			});
			return;
		}

		System.out.println("asdasdasds : " + resultString);
		/**
		 * 这里的参数是JS返回来的字符串
		 * */

		try {
			/**
			 * 该JSON一定要有type和content
			 */
			JSONObject jsObject = new JSONObject(resultString);
			// Both keys are required; a missing key or a JSON null drops the message silently. A
			// "content" that is not an object throws and is caught below.
			if (jsObject.isNull("type") || jsObject.isNull("content")) {
				return;
			}

			String type = jsObject.getString("type");
			JSONObject objectContent = jsObject.getJSONObject("content");
			// Unrecognised types fall through and have no effect.
			if (type.equals("Share")) {
				// All four keys are required; a missing one throws JSONException and no dialog is
				// shown.
				String shareTitle = objectContent.getString("title");
				String shareSummary = objectContent.getString("summary");
				String shareUrl = objectContent.getString("url");
				String shareImageUrl = objectContent.getString("imageUrl");
				showShareDialog(shareTitle, shareSummary, shareUrl, shareImageUrl);
			} else if (type.equals("Comment")) {
				/**
				 * 来自评论
				 */
				String object = "";
				// Comment fields are optional and default to "" or 0.
				if (!objectContent.isNull("object")) {
					object = objectContent.getString("object");
				}
				String objectId = "";
				if (!objectContent.isNull("object_id")) {
					objectId = objectContent.getString("object_id");
				}
				int appId = 0;
				if (!objectContent.isNull("app_id")) {
					appId = objectContent.getInt("app_id");
				}
				int count = 0;
				if (!objectContent.isNull("count")) {
					count = objectContent.getInt("count");
				}
				Intent intentComment = new Intent(context, AppComment.class);
				intentComment.putExtra("count", count);
				intentComment.putExtra("object", object);
				intentComment.putExtra("app_id", appId);
				intentComment.putExtra("object_id", objectId);
				context.startActivity(intentComment);
			} else if (type.equals("ClassTableImport")) {
				/**
				 * 来自课表
				 */
				SharedPreferences sharedPreferences = context
						.getSharedPreferences("class_table", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// The whole content object is stored as JSON text, replacing any earlier import.
				// commit writes synchronously, so the value is saved before the broadcast goes
				// out.
				editor.putString("class_result", objectContent.toString());
				editor.commit();

				//发送广播刷新Widget
				Intent intentUpdateWidget = new Intent();
				intentUpdateWidget.setAction("timepicker.classtable.nowday");
				context.sendBroadcast(intentUpdateWidget);
			} else if (type.equals("ImageBox")) {
				// "index" and "images" are required; each array entry is converted with getString.
				int currentIndex = objectContent.getInt("index");
				JSONArray jsonArray = objectContent.getJSONArray("images");
				ArrayList<String> strings = new ArrayList<String>();
				for (int j = 0; j < jsonArray.length(); j++) {
					String tempResult = jsonArray.getString(j);
					strings.add(tempResult);
				}
				Intent intent = new Intent(context, WebImageVIew.class);
				intent.putExtra("index", currentIndex);
				intent.putExtra("results", strings);
				context.startActivity(intent);
			} else if (type.equals("Verify")) {
				// Only result 1 stores anything; a missing result counts as 0 and the message is
				// ignored.
				int result = 0;
				if (!objectContent.isNull("result")) {
					result = objectContent.getInt("result");
				}
				if (result == 1) {
					// "info" is required once result is 1.
					JSONObject jsonObjectInfo = objectContent
							.getJSONObject("info");

					sharedPreferencesMain = context.getSharedPreferences(
							"user_info", Context.MODE_PRIVATE);
					editor = sharedPreferencesMain.edit();
					editor.putString(
							"name",
							jsonObjectInfo.isNull("name") ? "萌新"
									: jsonObjectInfo.getString("name"));
					editor.putString(
							"phone",
							jsonObjectInfo.isNull("phone") ? ""
									: jsonObjectInfo.getString("phone"));
					editor.putString(
							"email",
							jsonObjectInfo.isNull("email") ? ""
									: jsonObjectInfo.getString("email"));
					editor.putString("school_id", jsonObjectInfo.isNull("school_id") ? ""
							: jsonObjectInfo.getString("school_id"));
					// "number" is filled from the same school_id field as the key above.
					editor.putString("number", jsonObjectInfo.isNull("school_id") ? ""
							: jsonObjectInfo.getString("school_id"));
					// Stores true when sex is missing or equals 1, and false for any other
					// integer.
					editor.putBoolean("sex",
							jsonObjectInfo.isNull("sex") ? true : jsonObjectInfo
									.getInt("sex") == 1);
					editor.putInt("is_verified", 1);
					editor.commit();

					// If LoginSchoolWeb.bindFromApp is set, NewMainActivity.bindSuccessBack is
					// raised and this screen just finishes. Otherwise NewMainActivity is started
					// first and this screen then finishes.
					if (LoginSchoolWeb.bindFromApp) {
						NewMainActivity.bindSuccessBack = true;
						((Activity) context).finish();
					} else {
						Intent intent = new Intent(context, NewMainActivity.class);
						context.startActivity(intent);
						((Activity) context).finish();
					}
				}
			}
		} catch (Exception e) {
			// A JSON or cast failure in any branch is printed and the message is dropped; the page
			// gets no reply.
			e.printStackTrace();
		}
	}

	/**
	 * Sends an asynchronous GET with the current date and time. The response callbacks run later,
	 * after this method has returned.
	 */
	public void getWeek(final Context contextTemp) {
		AsyncHttpClient clientGetWeek = new AsyncHttpClient();
		String urlGetWeek = "http://course.example/api/week";
		RequestParams paramsCollect = new RequestParams();
		// Uses the unpadded "y-M-d H:m:s" form built by TimeTools.
		paramsCollect.put("date", TimeTools.getTodayDateTime());

		clientGetWeek.get(urlGetWeek, paramsCollect,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

						SharedPreferences sharedPreferences = contextTemp
								.getSharedPreferences("class_table",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences
								.edit();

						// 解析返回结果
						String result = new String(responseBody);
						try {
							JSONObject jsonResult = new JSONObject(result);
							jsonResult.getBoolean("error");
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
					}
				});
	}

	/**
	 * 弹出分享对话框
	 * 
	 * @param titleShare
	 * @param summaryShare
	 * @param urlShare
	 * @param imageUrlShare
	 */
	public void showShareDialog(final String titleShare,
			final String summaryShare, final String urlShare,
			final String imageUrlShare) {
		// Set each time the dialog is built, before any option is chosen.
		WebAppHolder.isCanJsBridgeShare = true;
		final Dialog dialog = new Dialog(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tempView = inflater.inflate(R.layout.dialog_share, null);
		LinearLayout linearLayoutQQ = (LinearLayout) tempView
				.findViewById(R.id.share_qq);
		linearLayoutQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Tencent instance is created per tap from the application context. The title,
				// summary, target URL and image URL come straight from the page's Share message.
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
						context.getApplicationContext());
				final ShareListener myListener = new ShareListener();
				Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", titleShare);
				params.putString("summary", summaryShare);
				params.putString("targetUrl", urlShare);
				params.putString("imageUrl", imageUrlShare);
				mTencent.shareToQQ((Activity) context, params, myListener);
			}
		});

		LinearLayout linearLayoutQzone = (LinearLayout) tempView
				.findViewById(R.id.share_qzone);
		linearLayoutQzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
						context.getApplicationContext());
				final ShareListener myListener = new ShareListener();
				Bundle params = new Bundle();
				params.putInt("req_type", 1);
				params.putString("title", titleShare);
				params.putString("summary", summaryShare);
				params.putString("targetUrl", urlShare);

				ArrayList<String> strings = new ArrayList<String>();
				strings.add(imageUrlShare);

				// Qzone takes imageUrl as a string list, so the single URL is wrapped in a
				// one-element list, whereas QQ takes a plain string.
				params.putStringArrayList("imageUrl", strings);
				mTencent.shareToQzone((Activity) context, params, myListener);
			}
		});

		LinearLayout linearLayoutWeChat = (LinearLayout) tempView
				.findViewById(R.id.share_wechat);
		linearLayoutWeChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShareWechat = true;
				// The app is registered before the install check and sendReq use the api.
				api = WXAPIFactory.createWXAPI(context,
						"YOUR_WECHAT_APP_ID", true);
				api.registerApp("YOUR_WECHAT_APP_ID");

				if (!api.isWXAppInstalled()) {
					Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = urlShare;
						WXMediaMessage msg = new WXMediaMessage(webpage);
						msg.title = titleShare;
						msg.description = summaryShare;
						// The thumbnail is the bundled logo, not the page's imageUrl.
						Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.logo150);
						msg.setThumbImage(thumb);

						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The current milliseconds serve as the request's transaction identifier.
						req.transaction = String.valueOf(System
								.currentTimeMillis());
						req.message = msg;
						req.scene = SendMessageToWX.Req.WXSceneSession;
						// WXEntryActivity.isShareToWeChat is raised before sendReq.
						WXEntryActivity.isShareToWeChat = true;
						api.sendReq(req);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		LinearLayout linearLayoutMore = (LinearLayout) tempView
				.findViewById(R.id.share_more);
		linearLayoutMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				intentShare.putExtra(Intent.EXTRA_SUBJECT, "Share");
				intentShare.putExtra(Intent.EXTRA_TITLE, titleShare);
				// The summary and URL are joined by a space into a single text extra.
				intentShare.putExtra(Intent.EXTRA_TEXT, summaryShare + " " + urlShare);
				intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The chooser is titled with the hosting Activity's title, which again requires an
				// Activity context.
				context.startActivity(Intent.createChooser(intentShare,
						((Activity) context).getTitle()));
			}
		});

		Window dialogWindow = dialog.getWindow();
		// requestWindowFeature has to come before setContentView, or Android throws at runtime.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(tempView);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// The attributes are written back unchanged; only the centred gravity differs.
		dialogWindow.setAttributes(lp);
		dialog.show();
	}

	/**
	 * Every callback shows a toast and sets isShareOpetaBack, so the flag only says that a QQ or
	 * Qzone share returned, not whether it succeeded.
	 */
	private class ShareListener implements IUiListener {

		@Override
		public void onCancel() {
			Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
			isShareOpetaBack = true;
		}

		@Override
		public void onComplete(Object response) {

			Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
			isShareOpetaBack = true;
		}

		@Override
		public void onError(UiError error) {
			// Error code, message and detail are printed to standard output before the toast.
			System.out.println("error code:" + error.errorCode + " msg:"
					+ error.errorMessage + " detail:" + error.errorDetail);
			Toast.makeText(context, "分享出错", Toast.LENGTH_SHORT).show();
			isShareOpetaBack = true;
		}

	}

}
