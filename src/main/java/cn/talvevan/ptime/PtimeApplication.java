/*
 * Sets up process-wide services at startup and turns each incoming EaseMob chat message into
 * broadcasts and a status-bar notification. onCreate stores this instance in static fields,
 * configures the shared ImageLoader and crash reporting, then registers a listener whose callback
 * runs handleEaseMobMessage and, for chats other than the one open in MainActivity,
 * sendNewMsgIntent. handleEaseMobMessage looks up the team name and icon in a JSON team list
 * cached in shared preferences, loads the icon synchronously and posts notification 100, which
 * each later message replaces. The nested listener fades in an image only the first time its URI
 * is shown.
 */
package cn.talvevan.ptime;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.db.UserEaseDao;
import cn.talvevan.ptime.easemob.EaseChatActivity;
import cn.talvevan.ptime.pageMessage.CreateInform;
import cn.talvevan.ptime.tools.CommonTools;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pgyersdk.crash.PgyCrashManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PtimeApplication extends Application {
	private static final String USER_PROFILE_NOTI = "cn.talvevan.ptime.receiver.UserProfileReceiver";
	/**
	 * Static handle to the application, set at the start of onCreate, so static code and
	 * getAppName can reach a Context before any activity exists.
	 */
	public static Context context;
	private UserEaseDao userEaseDao;
	private SharedPreferences sharedPreferences;
	private SharedPreferences sharedPreferencesTeam;
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor editorTeam;
	private SystemCal systemCal;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private static PtimeApplication instance;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();


		// Must come before getAppName and handleEaseMobMessage, which both read this static field.
		context = this;
		instance = this;
		userEaseDao = UserEaseDao.getInstance(context);
		sharedPreferences = getSharedPreferences("user_info",0);
		// Starts the shared member selection list empty in each new process.
		CreateInform.chooseMemberStatic = new ArrayList<>();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				.threadPriority(10)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs()
				.build();

		// Initialises the singleton already held in the imageLoader field; this has to run before
		// handleEaseMobMessage calls loadImageSync on it.
		ImageLoader.getInstance().init(config);
		PgyCrashManager.register(this);

		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);

		// A null name also lands here, because getAppName returns null when no running process
		// matches this pid or when its process name is not a package name; the branch only logs.
		if(processAppName == null ||!processAppName.equalsIgnoreCase("cn.talvevan.ptime")){
			System.out.println("enter the service process");
		}

		// 环信新消息（在后台线程回调）：未打开的群发通知，团队列表计未读（打开的讨论区里的消息即视为已读）
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				EMMessage message = (EMMessage) event.getData();
				instance.handleEaseMobMessage(message);
				// Only messages for a conversation other than the one currently open produce the
				// "new" broadcast, so the open chat's messages are not counted as unread.
				if (!MainActivity.currentEaseChatId.equals(message.getTo())) {
					instance.sendNewMsgIntent(message, false, null);
				}
			}
		});

	}

	/**
	 * Runs on the EaseMob callback thread. It always broadcasts the sender so profile receivers
	 * can refresh, but builds a notification only when the message is not addressed to the chat
	 * currently open.
	 */
	public void handleEaseMobMessage(EMMessage message){
		String listenUserName=message.getFrom();
		message.getMsgId();

		Intent intent = new Intent();
		intent.setAction(USER_PROFILE_NOTI);
		intent.putExtra("username",listenUserName);
		sendBroadcast(intent);

		if(!MainActivity.currentEaseChatId.equals(message.getTo())){
			String targetTeamName = "";
			String targetUserName = userEaseDao.getUserNameByEaseId(context, message.getUserName());
			String targetTeamIcon = "";
			sharedPreferencesTeam = null;
			editorTeam = null;
			// The cached "team_list" value is expected as {"error": false, "result": [
			// {easemob_id, icon, name}, ... ]}; an empty string skips the lookup and leaves name
			// and icon empty.
			sharedPreferencesTeam = context.getSharedPreferences("single_team", Context.MODE_PRIVATE);
			editorTeam = sharedPreferencesTeam.edit();
			String team_list_string = sharedPreferencesTeam.getString("team_list", "");
			System.out.println("in analy team info 0 result : " + team_list_string);
			if (team_list_string.length() > 0) {
				System.out.println("in analy team info 1");
				try {
					System.out.println("in analy team info 2");
					JSONObject jsonObject = new JSONObject(team_list_string);
					boolean isError = jsonObject.getBoolean("error");
					if (!isError) {
						JSONArray jsonArray = jsonObject.getJSONArray("result");
						System.out.println("in analy team info 3 team length : " + jsonArray.length());
						JSONObject tempTeamObject;
						String teamEaseId;
						// The loop does not break, so if several teams share the target id the
						// last one wins; a null easemob_id becomes "" and cannot match a real
						// target.
						for (int j = 0; j < jsonArray.length(); j++) {
							tempTeamObject = jsonArray.getJSONObject(j);
							if (tempTeamObject.isNull("easemob_id")) {
								teamEaseId = "";
							} else {
								teamEaseId = tempTeamObject.getString("easemob_id");
							}
							if (teamEaseId.equals(message.getTo())) {
								if (tempTeamObject.isNull("icon")) {
									targetTeamIcon = "";
								} else {
									targetTeamIcon = tempTeamObject.getString("icon");
								}
								if (tempTeamObject.isNull("name")) {
									targetTeamName = "";
								} else {
									targetTeamName = tempTeamObject.getString("name");
								}
							}
						}
					}
				} catch (Exception e) {

				}
			}
			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.test_icon)
					.showImageForEmptyUri(R.drawable.test_icon).showImageOnFail(R.drawable.test_icon)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();


			// Blocks this thread until the download finishes; the URL is a fixed host plus the
			// team icon path plus "-120", so an empty icon gives only the host followed by "-120".
			Bitmap bitmapTemp = CommonTools.GetRoundedCornerBitmap(imageLoader.loadImageSync("http://source.app.example" + targetTeamIcon + "-120", options));

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT > 11) {
				Notification.Builder mNotifyBuilder;
				mNotifyBuilder = new Notification.Builder(context);

				Intent intentJellyBean = new Intent(context, EaseChatActivity.class);
				intentJellyBean.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentJellyBean.putExtra("is_noti", true);
				intentJellyBean.putExtra("group_name", targetTeamName);
				intentJellyBean.putExtra("group_id", message.getTo());
				// Request code 6 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
				// its extras, so tapping opens the group of the most recent message.
				PendingIntent messageIntent = PendingIntent.getActivity(context,6,intentJellyBean,PendingIntent.FLAG_UPDATE_CURRENT);

				String notiMessageContent = "";
				System.out.println("message body to string : "+message.getBody().toString()+" get message type : "+message.getType());
				// Types not listed keep an empty content string, so the notification shows only
				// "name : ".
				switch (message.getType().toString()){
					case "TXT":
						// strip the body's type prefix and trailing quote
						notiMessageContent = message.getBody().toString();
						if(notiMessageContent.length()>6){
							// For example a 12-character body gives substring(5, 11), a
							// 6-character result; bodies of 6 characters or fewer become empty.
							notiMessageContent = notiMessageContent.substring(5,notiMessageContent.length()-1);
						}else{
							notiMessageContent = "";
						}
						break;
					case "IMAGE":
						notiMessageContent = "[图片]";
						break;
					case "VOICE":
						notiMessageContent = "[语音]";
						break;
					case "LOCATION":
						notiMessageContent = "[位置]";
						break;
					case "VIDEO":
						notiMessageContent = "[视频]";
						break;
				}

				if (Build.VERSION.SDK_INT >= 16) {
					Notification foregroundNote = mNotifyBuilder.setContentTitle("[讨论区] " + targetTeamName)
							.setContentText(targetUserName + " : " + notiMessageContent)
							.setTicker(targetUserName + " : " + notiMessageContent)
							.setSmallIcon(R.drawable.ptime_logo_2)
							.setLargeIcon(bitmapTemp)
							.setPriority(0) // 设置通知的优先级
							.setContentIntent(messageIntent)
							.build(); // build() 需要 API 16 以上
					// Lets the notification dismiss itself when tapped.
					foregroundNote.flags |= Notification.FLAG_AUTO_CANCEL;
					// The fixed id 100 means each new message replaces the previous notification
					// rather than stacking.
					manager.notify(100, foregroundNote);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					//低版本API，使用标准通知格式
					Notification notify2 = new Notification.Builder(context)
							.setSmallIcon(R.drawable.user_temp_icon)
							.setLargeIcon(bitmapTemp)
							.setTicker(targetUserName + " : " + notiMessageContent)
							.setContentTitle("[消息] " + targetTeamName)
							.setContentText(targetUserName + " : " + notiMessageContent)
							.setContentIntent(messageIntent)
							.getNotification();
					notify2.flags |= Notification.FLAG_AUTO_CANCEL;
					manager.notify(100, notify2);
				} else {
					//低版本SDK，使用基础Notification构造
					Notification notify1 = new Notification();
					notify1.icon = R.drawable.user_temp_icon; //通知图标
					notify1.tickerText = targetUserName + " : " + notiMessageContent;//状态栏显示的通知文本提示
					notify1.when = System.currentTimeMillis(); //通知产生的时间，会在通知信息里显示
					//文本提示
					notify1 = new Notification.Builder(context).setSmallIcon(notify1.icon).setTicker(notify1.tickerText).setWhen(notify1.when)
							.setContentTitle("[消息] " + targetTeamName).setContentText(targetUserName + " : " + notiMessageContent).setContentIntent(messageIntent).getNotification();
					notify1.flags |= Notification.FLAG_AUTO_CANCEL;
					manager.notify(100, notify1);
				}
			}
		}

	}



	/**
	 * Broadcasts NEW_EASEMOB_MSG: with isOffLine true it carries the strings array under
	 * "groups_id" and never touches message, so message may be null; otherwise it carries
	 * message.getTo() under "group_id" and ignores strings.
	 */
	public void sendNewMsgIntent(EMMessage message,boolean isOffLine,String[] strings){
		Intent intentNewMsg = new Intent("NEW_EASEMOB_MSG");
		if(isOffLine){
			intentNewMsg.putExtra("type","off");
			intentNewMsg.putExtra("groups_id",strings);
		}else{
			intentNewMsg.putExtra("type","new");
			intentNewMsg.putExtra("group_id",message.getTo());
		}

		sendBroadcast(intentNewMsg);
	}

	/**
	 * Walks the running processes for the matching pid. getApplicationInfo throws when the process
	 * name is not a package name, such as a name with a ":" suffix; the catch then skips that
	 * entry and the method returns null.
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}



	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Fades an image in over 500 ms the first time its URI finishes loading; the static
	 * synchronized list is shared by all instances and across threads, and URIs are never removed
	 * from it, so later loads of the same URI show without animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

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
