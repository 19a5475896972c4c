/*
 * Builds the settings screen: onCreate wires each row to an action such as opening the help,
 * feedback, binding, notification and about screens, clearing the image disk cache, logging out,
 * or checking for an update. Logout wipes the local databases, several SharedPreferences files,
 * the device calendar data, the static user fields in NewMainActivity and the WebView cookies,
 * then restarts at LoginActivity. The update check fetches the newest version info, compares its
 * code with the installed versionCode and, when newer, shows the dialog from downFile. downLoadApk
 * then runs DownLoadManager on a background thread that reports through handler, which hands the
 * finished file to installApk after a package-name and signature check. The static userId and
 * userToken are kept across recreation through onSaveInstanceState and onRestoreInstanceState, and
 * the "app_update" preferences carry the per-day check mark and the "new_code" value behind the
 * red dot.
 */
package cn.talvevan.ptime.pageApp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.ActivityController;
import cn.talvevan.ptime.BaseActivity;
import cn.talvevan.ptime.Constant;
import cn.talvevan.ptime.NewMainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.AssetDao;
import cn.talvevan.ptime.db.EventDao;
import cn.talvevan.ptime.db.InformMethodDao;
import cn.talvevan.ptime.db.MessageDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.db.TeamDao;
import cn.talvevan.ptime.db.TeamMemberDao;
import cn.talvevan.ptime.manager.DownLoadManager;
import cn.talvevan.ptime.pageMessage.InformSetting;
import cn.talvevan.ptime.pageUser.BindAccount;
import cn.talvevan.ptime.tools.TimeTools;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pgyersdk.feedback.PgyFeedback;
import com.pgyersdk.feedback.PgyFeedbackShakeManager;
import com.pgyersdk.views.PgyerDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

	/**
	 * The activity itself, passed as the Context to the DAO singletons, dialogs, intents and
	 * toasts.
	 */
	private Context context = this;
	/**
	 * Copied from the static at construction; onCreate and onRestoreInstanceState overwrite it
	 * from the saved bundle when one exists.
	 */
	private int userId = NewMainActivity.userId;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private ProgressDialog pd;
	private LinearLayout linearLayoutDownloadWrap;
	private TextView tvDownload;
	private SharedPreferences sharedPreferencesUpdate;
	private SharedPreferences.Editor editorUpdate;

	/**
	 * The value stored under today's date key in "app_update": "0" when no entry exists, and
	 * downFile writes "1" under that key.
	 */
	private String isCheckedUpdateToday = "0";
	private final String TAG = getClass().getName();
	private Dialog dialogUpdate;
	private int systemVersionCode;
	private ImageView ivNewVersionDot;
	private LinearLayout settingIntroLayout;
	private  LinearLayout settingFeedBackLayout;
	private  LinearLayout settingClearCacheLayout;
	private  LinearLayout settingCheckUpdateLayout;
	private LinearLayout settingAboutLayout;
	private LinearLayout settingBindLayout;
	private LinearLayout settingInformLayout;
	private LinearLayout settingInformMethodLayout;
	private Button btnLogout;
	private TeamDao teamDao;
	private TeamMemberDao teamMemberDao;
	private SystemCal systemCal;
	private AssetDao assetDao;
	private MessageDao messageDao;
	private EventDao eventDao;
	// 更新相关的常量
	private final int UPDATA_NONEED = 0;
	private final int UPDATA_CLIENT = 1;
	private final int GET_UNDATAINFO_ERROR = 2;
	private final int SDCARD_NOMOUNTED = 3;
	private final int DOWN_ERROR = 4;

	// 2 本地设置相关
	private SharedPreferences sharedPreferencesLocal;
	private SharedPreferences.Editor editorLocal;
	private Switch wifiSwitch;
	protected void onCreate(Bundle savedInstanceState) {
		// 恢复保存的用户状态
		super.onCreate(savedInstanceState);
		// After the process is recreated, the static token is put back from the bundle so later
		// requests such as the update check carry it in the ptimeauth header.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("user_id", 0);
			NewMainActivity.userToken = savedInstanceState.getString("token", "");
		}
		// The DAO singletons are fetched before any listener is attached because the logout
		// handler deletes through them.
		teamDao = TeamDao.getInstance(context);
		teamMemberDao = TeamMemberDao.getInstance(context);
		assetDao = AssetDao.getInstance(context);
		messageDao = MessageDao.getInstance(context);
		eventDao = EventDao.getInstance(context);
		systemCal = SystemCal.getInstance(context);
		setContentView(R.layout.activity_settings);
		// //toolbar
		ActionBar actionBar = getSupportActionBar();
		//显示导航键
		actionBar.setDisplayHomeAsUpEnabled(true);
		//显示图标
		actionBar.setHomeButtonEnabled(true);
		//获得本地设置
		sharedPreferencesLocal = getSharedPreferences("local_setting", Context.MODE_PRIVATE);
		// editorLocal is kept as a field so the logout handler can record logout_success in
		// "local_setting".
		editorLocal = sharedPreferencesLocal.edit();


		wifiSwitch = (Switch)findViewById(R.id.wifi_update);
		wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
			});


		// 3 查看新手帮助
		settingIntroLayout = (LinearLayout) findViewById(R.id.setting_intro);
		settingIntroLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static flag is set before the intent is sent, so it already holds false when
				// IntroActivity starts from this screen.
				IntroActivity.startType = false;
				Intent intentAbout = new Intent(context, IntroActivity.class);
				startActivity(intentAbout);
			}
		});

		// 4 问题反馈
		settingFeedBackLayout = (LinearLayout) findViewById(R.id.setting_feedback);
		settingFeedBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The title colour is a static setting, so it must be set before showDialog to
				// apply to this dialog.
				PgyerDialog.setDialogTitleBackgroundColor("#329da3");
				PgyFeedback.getInstance().showDialog(SettingsActivity.this);
			}
		});

		// 5 注销登录
		btnLogout = (Button) findViewById(R.id.user_logout);
		btnLogout.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder;
				// The two-argument builder with a theme is only used from API 11 up; older devices
				// get the plain builder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					builder = new AlertDialog.Builder(SettingsActivity.this, R.style.BaseDialogStyle);
				}else
				{
					builder = new AlertDialog.Builder(SettingsActivity.this);
				}
				builder.setMessage("确认退出当前账户吗?");
				builder.setTitle("操作提醒");
				builder.setPositiveButton("确认", new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout order: delete the local database rows, reset the preference
						// files, clear the calendar data, reset the static user fields and
						// cookies, log out of chat, and only then start the login screen and close
						// every activity.
						teamDao.deleteAllTeamInfo(context);
						teamMemberDao.deleteAllTeamMemberInfo(context, 0);
						assetDao.deleteAllAssetInfo(context);
						messageDao.deleteAllMessageInfo(context);
						InformMethodDao.getInstance(context).deleteAllInformMethod(context);
						// 4 保存用户注销成功

						editorLocal.putBoolean("logout_success", true);
						editorLocal.commit();
						// 用户信息
						sharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
						editor = sharedPreferences.edit();
						editor.putInt("user_id", 0);
						editor.putString("number", "");
						editor.putString("name", "test");
						editor.putString("password", "");
						editor.putString("school_id",  "");
						editor.putBoolean("login_status", false);
						editor.putString("old_name",  "" +NewMainActivity.userPhone);
						editor.commit();
						// 保存的通知和团队列表
						getSharedPreferences("single_inform", Context.MODE_PRIVATE).edit().clear().commit();
						getSharedPreferences("single_team", Context.MODE_PRIVATE).edit().clear().commit();
						getSharedPreferences("new_app_fragment", Context.MODE_PRIVATE).edit().clear().commit();
						// 清空本地日历中的拾光日程，同日程页的清空
						systemCal.getCalAccountId(context, "timepicker_cal_owner");
						systemCal.clearAllCalData(context);
						// log 上次更新时间
						SharedPreferences sharedPreferencesTemp = getSharedPreferences("page_status", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorPageStatus = sharedPreferencesTemp.edit();
						editorPageStatus.putBoolean("my_schedule", false);
						editorPageStatus.putString("my_schedule_last_update_time", "");
						editorPageStatus.commit();
						//log 课表
						SharedPreferences sharedPreferencesClassTable = getSharedPreferences("class_table", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorClassTable = sharedPreferencesClassTable.edit();
						editorClassTable.putString("class_result", "");
						editorClassTable.commit();

						// Reset so that any screen reading these statics afterwards sees no
						// logged-in user and no token.
						NewMainActivity.userId  = 0;
						NewMainActivity.userToken = "";
						removeCookie(context);
						// The chat logout is asynchronous and its callbacks are empty, so
						// navigation continues without waiting for it to finish.
						EMChatManager.getInstance().logout(new EMCallBack() {
							@Override
							public void onSuccess() {
							}

							@Override
							public void onError(int code, String message) {
							}

							@Override
							public void onProgress(int progress, String status) {
							}
						});
						Intent intentLogout = new Intent(context, LoginActivity.class);
						// 新的登录页取代整个任务，之前的登录页不再留在其下
						intentLogout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intentLogout);
						// finishAll closes the activities tracked by ActivityController, and
						// finish closes this one as well.
						ActivityController.listAllActivityNames();
						ActivityController.finishAll();
						finish();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface
						.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				builder.create().show();

			}
		});

		// 7.3.0 选择下载路径
		linearLayoutDownloadWrap = (LinearLayout) findViewById(R.id.setting_download_path_wrap);
		tvDownload = (TextView) findViewById(R.id.setting_download_path);
		// The chooser offers only one entry, the external storage root; picking it only changes
		// the TextView, and nothing in the code shown here saves the path.
		String path = Environment.getExternalStorageDirectory().getPath();
		tvDownload.setText(path);
		final String[] itemStrings = {path};
		linearLayoutDownloadWrap.setOnClickListener(new View.OnClickListener() {
			 
			public void onClick(View v) {
				new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this)
						.setTitle("选择方式")
						.setIcon(R.drawable.micro_sd)
						.setItems(itemStrings, new DialogInterface.OnClickListener() {
							 
							public void onClick(DialogInterface dialog, int which) {
								tvDownload.setText(itemStrings[which]);
							}
						})
						.create().show();
			}
		});

		// 7.3.1 清除缓存
		settingClearCacheLayout = (LinearLayout) findViewById(R.id.setting_clear_cache);
		settingClearCacheLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//清楚缓存
				imageLoader.clearDiskCache();
				Toast.makeText(context, "已清除缓存", Toast.LENGTH_SHORT).show();

			}
		});
		//是否有当天的检查更新
		// 更新
		sharedPreferencesUpdate = getSharedPreferences("app_update", Context.MODE_PRIVATE);
		// Today's date string is the key, so the mark written by downFile applies to the current
		// day only.
		String today = TimeTools.getTodayDateUnderSlash();
		isCheckedUpdateToday = sharedPreferencesUpdate.getString(today, "0");
		editorUpdate = sharedPreferencesUpdate.edit();
		//查看新版小红点
		ivNewVersionDot = (ImageView) findViewById(R.id.new_version_dot);
		try {
			// 当前应用的版本名称
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			systemVersionCode = packageInfo.versionCode; //当前更新
			// new_code defaults to the installed code, so a missing key hides the dot; with
			// new_code 25 and installed 23 the dot shows, and with no key 23 > 23 is false, so it
			// stays hidden.
			int editorCode = sharedPreferencesUpdate.getInt("new_code", systemVersionCode);
			//最新是否大于当前
			 if (editorCode > systemVersionCode)  // 小红点
			{
				ivNewVersionDot.setVisibility(View.VISIBLE);
			}else {// 有更新没修改状态
				ivNewVersionDot.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 7.4 检查更新
		settingCheckUpdateLayout = (LinearLayout) findViewById(R.id.setting_check_update);
		settingCheckUpdateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Snackbar
						.make(settingCheckUpdateLayout, "正在检查更新", Snackbar.LENGTH_SHORT)
						.show();

					//远程判断最新版本
					PackageManager packageManager = getPackageManager();
					try {
						final PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
						systemVersionCode = packageInfo.versionCode;

									// 请求最新版本信息
									AsyncHttpClient clientVersion = new AsyncHttpClient();
									// Each request carries three headers: the fixed Host value,
									// the client time in seconds and the user's token.
									clientVersion.addHeader("Host", "app");
									String urlVersion = "https://api.schedule.example/app/1/end/android/version/newest";
									RequestParams paramsVersion = new RequestParams();

									// 原单位为:毫秒
									long secends = System.currentTimeMillis() / 1000;
									clientVersion.addHeader("clientdate", "" + String.valueOf(secends));
									clientVersion.addHeader("ptimeauth", NewMainActivity.userToken);

									clientVersion.get(urlVersion, paramsVersion, new AsyncHttpResponseHandler() {

										@Override
										public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
												// Only 200 and 201 are parsed; any other status that
												// reaches onSuccess is reported as a server error.
												if (statusCode == 200 || statusCode == 201)
												{
													String result = new String(responseBody);

													System.out.println("update result : " + result);

													try {
														JSONObject jsonObjectResult = new JSONObject(result);
														boolean errorCheck = jsonObjectResult.getBoolean("error");
														if (errorCheck) {
															Snackbar
																	.make(settingCheckUpdateLayout,  jsonObjectResult.getString("message"), Snackbar.LENGTH_SHORT)
																	.show();
														}else
														{

															JSONObject jsonObjectResult2 = jsonObjectResult.getJSONObject("result");
															int VersionCode;
															// A null code is treated as 0, which is handled as
															// "already the newest version".
															if (jsonObjectResult2.isNull("code")) {
																VersionCode = 0;
															}else
															{
																VersionCode = jsonObjectResult2.getInt("code");
															}
                                                            //当前已经是最新的
															if (VersionCode == 0) {

																Snackbar
																		.make(settingCheckUpdateLayout, "当前已是最新版本", Snackbar.LENGTH_SHORT)
																		.show();
															}else{
                                                                //返回有最新的


																int IsForce = jsonObjectResult2.getInt("is_force"); // 0 1
																String VersionName = jsonObjectResult2.getString("name");
																String Description = jsonObjectResult2.getString("description");
																String DownloadUrl = jsonObjectResult2.getString("url");

																// A server code that is not greater than the
																// installed one counts as up to date; with server 23
																// and installed 23, no dialog is shown.
																if (VersionCode <= systemVersionCode) {
																	Snackbar
																			.make(settingCheckUpdateLayout, "当前已是最新版本", Snackbar.LENGTH_SHORT)
																			.show();
																}else
																{
																	//直接更新哦
																	downFile(VersionCode, VersionName, IsForce, Description, DownloadUrl);

																}
															}

														}
													} catch (Exception e) {
														e.printStackTrace();

														Snackbar
																.make(settingCheckUpdateLayout, "数据解析出错", Snackbar.LENGTH_SHORT)
																.show();
													}
												} else {
													Snackbar
															.make(settingCheckUpdateLayout, "服务器异常", Snackbar.LENGTH_SHORT)
															.show();
												}
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                              //移动端登录异常
											if (statusCode == 401)   {

												Toast	.makeText(context, "你的帐号已在其他设备登录，请重新登录",
														Toast.LENGTH_SHORT).show();
												Constant.intoLogin(context);
												finish();
											}else
											{
												Snackbar
														.make(settingCheckUpdateLayout, "请求失败,请重试", Snackbar.LENGTH_SHORT)
														.show();
											}

										}

									});

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

			}
		});

		// 7.5 关于app
		settingAboutLayout = (LinearLayout) findViewById(R.id.setting_about);
		settingAboutLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tempIntent = new Intent(context,
						AboutApp.class);
				startActivity(tempIntent);
			}
		});

		// 8.1 帐号绑定
		settingBindLayout = (LinearLayout) findViewById(R.id.bind_account_wrap);
		settingBindLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tempIntent = new Intent(context,
						BindAccount.class);
				startActivity(tempIntent);
			}
		});

		//  8.2  消息提醒设置
		settingInformMethodLayout = (LinearLayout) findViewById(R.id.inform_method_wrap);
		settingInformMethodLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tempIntent = new Intent(context,
						InformMethodSetting.class);
				startActivity(tempIntent);
			}
		});


		//  8.3 日程通知设置
		settingInformLayout = (LinearLayout) findViewById(R.id.inform_setting_wrap);
		settingInformLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tempIntent = new Intent(context,
						InformSetting.class);
				startActivity(tempIntent);
			}
		});

	}

	/**
	 * 下载apk
	 */
	public void downFile(int VersionCode,  String VersionName, int IsForce, String Description, String DownloadUrl) {

		//日程页面的对话框
		dialogUpdate = new Dialog(context);
		// A forced update (IsForce 1) cannot be dismissed with Back; any other value leaves the
		// dialog cancelable.
		dialogUpdate.setCancelable(IsForce != 1);
		View v	= ((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.update_apk_dialog, null);
		TextView TextTitle = (TextView)v.findViewById(R.id.version_name);
		TextView TextBody = (TextView)v.findViewById(R.id.update_content);
		TextView laterText = (TextView)v.findViewById(R.id.later_text);
		LinearLayout laterLayout = (LinearLayout)v.findViewById(R.id.update_later);
		TextView updateBtn = (TextView)v.findViewById(R.id.update_now);

		TextTitle.setText(VersionName);
		TextBody.setText(Description);
		// For a forced update the "later" button becomes "leave app", and its click dismisses the
		// dialog and ends the process.
		if (IsForce == 1) {
			laterText.setText("离开应用");
		}
		laterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				dialogUpdate.dismiss();
				if (IsForce == 1) {
					// 强制更新
					 System.exit(0);
				}
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//进行下载并且更新
				downLoadApk(DownloadUrl);
				dialogUpdate.dismiss();


			}
		});
		Window dialogWindow = dialogUpdate.getWindow();
		// The no-title feature is requested before setContentView, because Android rejects window
		// features requested after the content is set.
		dialogUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogUpdate.setContentView(v);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setAttributes(lp);
		dialogUpdate.show();

		//编辑为已经操作了
		editorUpdate.putString(TimeTools.getTodayDateUnderSlash(), "1");
		editorUpdate.commit();
	}

	private void downLoadApk(final String downloadUrl) {
		// pd is a field because handler dismisses it when the download ends, fails or stops.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新...");
		pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The cancel button and a Back cancel do the same thing: raise
						// DownLoadManager.cancelFlag and close the dialog.
						DownLoadManager.cancelFlag = true;
						pd.dismiss();
					}
				});
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				DownLoadManager.cancelFlag = true;
				pd.dismiss();
			}
		});
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// The network transfer runs off the main thread; progress goes to pd and results go to
		// handler, and any exception becomes a DOWN_ERROR message handled on the main thread.
		new Thread() {
			public void run() {
				try {

					DownLoadManager.getFileFromServer(
							downloadUrl , pd, handler);
					
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	protected void installApk(File file2) {
		try {
			// 把要安装的app传过来
			// 安装包须与当前应用同包名、同签名
			if (!isSignedAsThisApp(file2)) {
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 核心是下面几句代码
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			
			// The file URI with the package-archive MIME type makes the system package installer
			// handle the intent.
			intent.setDataAndType(Uri.fromFile(file2),
					"application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean isSignedAsThisApp(File apk) throws PackageManager.NameNotFoundException {
		// A null path, a missing file or a directory fails the check at once.
		if (apk == null || !apk.isFile()) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// getPackageArchiveInfo returns null when the archive cannot be parsed, and a different
		// package name also fails.
		if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| installedInfo.signatures == null || installedInfo.signatures.length == 0) {
			return false;
		}
		// The signatures are compared as sets, so order does not matter and duplicates collapse;
		// archive {A} against installed {A} passes, while {A,B} against {A} fails.
		return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
	}

	/**
	 * The handler is created with the activity on the main thread, so handleMessage can touch
	 * views and dialogs; for case 999 msg.obj must be the downloaded File.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_NONEED:
				Toast.makeText(getApplicationContext(), "不需要更新",
						Toast.LENGTH_SHORT).show();
				break;
			
			case GET_UNDATAINFO_ERROR:
				Toast.makeText(getApplicationContext(), "获取服务器更新信息失败", Toast.LENGTH_SHORT).show();

				break;
			case DOWN_ERROR:
				Toast.makeText(getApplicationContext(), "下载新版本失败",
						Toast.LENGTH_SHORT).show();
				pd.dismiss();
				break;
			// Shows the stopped-download toast and closes the progress dialog; nothing is
			// installed on this path.
			case 998:
				// 下载已终止
				Toast.makeText(context, "已终止下载", Toast.LENGTH_SHORT).show();
				pd.dismiss();
				break;
			case 999:
				// 下载完成
				installApk((File) msg.obj);
				pd.dismiss();
				break;

			}
		}
	};

    /**
     * 清除登录的cookie
     * @param context
     */
	private void removeCookie(Context context) {
	// createInstance must run before CookieSyncManager.getInstance; sync then writes the cookie
	// removal to storage.
	CookieSyncManager.createInstance(context);
	android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
	cookieManager.removeAllCookie();
	CookieSyncManager.getInstance().sync();
}

	/**
	 * 在页面跳转或屏幕旋转时，需要调用register与unregister方法
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 在当前的activity中注册摇一摇监听器
		PgyFeedbackShakeManager.register(this, true);

		// 设置摇一摇灵敏度
		PgyFeedbackShakeManager.setShakingThreshold(1200);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 解除摇一摇监听器
		PgyFeedbackShakeManager.unregister();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (item.getItemId()) {
			// The home arrow closes this screen, and the item is still passed on to super.
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//保留上下文用户 ID
		outState.putInt("user_id", NewMainActivity.userId);
		//保留上下文用户授权
		outState.putString("token", NewMainActivity.userToken);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Both the field and the static are restored; the token was already put back in
			// onCreate from the same bundle.
			userId = savedInstanceState.getInt("user_id", 0);
			NewMainActivity.userId =  userId;
		}
	}
}
