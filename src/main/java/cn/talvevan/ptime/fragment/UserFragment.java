/*
 * Shows the user's page: name and number, an avatar loaded by the image loader, up to three of
 * today's calendar events and up to three reminder times, plus entry rows that open other screens.
 * onCreateView must run first, since it binds every view and sets up the calendar helpers, the
 * avatar options and the click listeners. onResume then refetches today's events on every return
 * to the page and switches rows on or off through commonVisible's numeric ids. Other code sets the
 * public static flags, and onResume reads and clears them. The action bar menu shows a network
 * item only while MainActivity reports no network; changeNetworkIconState re-applies that rule
 * later.
 */
package cn.talvevan.ptime.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvevan.ptime.MainActivity;
import cn.talvevan.ptime.R;
import cn.talvevan.ptime.db.CalendarDao;
import cn.talvevan.ptime.db.SystemCal;
import cn.talvevan.ptime.object.CalendarItem;
import cn.talvevan.ptime.object.EventItem;
import cn.talvevan.ptime.pageApp.SettingsActivity;
import cn.talvevan.ptime.pageUser.MySchedule;
import cn.talvevan.ptime.pageUser.UserSingle;
import cn.talvevan.ptime.tools.CommonTools;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * UserFragment使用到的组件及功能
 * 
 * 组件ID与作用： 1. ID:user_page_name // 用户名 2. ID:user_fragment_icon //
 * 用户头像 3. ID:user_fragment_number // 用户API number 4. ID:
 * user_fragment_event_time // 日程时间 5. ID:user_my_schedule // 点击进入日程页
 * 6. ID:user_my_classtable // 课表（预留） 7. ID:user_single_block //
 * 点击进入个人信息页 8. ID:user_campus // 校园主页（预留）
 */
public class UserFragment extends Fragment {

	public static boolean UserFragmentRefresh = false;
	// 用于是否重新加载UserFragment,将会在各个重新操作的地方进行赋值操作
	public static boolean UserFragmentIconRefresh = false;
	// 用于是否重新加载UserFragment头像,将会在onResume中处理

	private View globalView;

	private Boolean checkClap = false;

	private TextView tvUserName;

	private ImageView ivUserIcon;

	private TextView tvUserNumber;

	/**
	 * The three rows of today's event list, one time and one title each; commonVisible ids 1, 2
	 * and 3 toggle them in pairs.
	 */
	private TextView textViewEventTime1, textViewEventTime2, textViewEventTime3,
			textViewEventTitle1, textViewEventTitle2, textViewEventTitle3;

	/**
	 * The three reminder rows, toggled in time/title pairs by commonVisible ids 4, 5 and 6.
	 */
	private TextView textViewRemindTime1, textViewRemindTime2,
			textViewRemindTime3, textViewRemindTitle1, textViewRemindTitle2,
			textViewRemindTitle3;

	/**
	 * Each list wrapper has an empty-state placeholder: ids 7/8 for events and 9/10 for reminders.
	 * onResume toggles each pair in opposite directions.
	 */
	private LinearLayout linearLayoutScheduleWrap, linearLayoutNoSchedule;
	private LinearLayout linearLayoutRemindWrap, linearLayoutNoRemind;

	private ArrayList<CalendarItem> calendarItems;

	/**
	 * Replaced on every onResume by the current day's events; at most the first three are shown.
	 */
	private ArrayList<EventItem> weekEvents;

	/**
	 * Queried again only when the event list is non-empty, so when there are no events it keeps
	 * its earlier contents and nothing reads it.
	 */
	private ArrayList<EventItem> weekRemindEvents;

	private CalendarDao calendarDao;

	private SystemCal systemCal;

	/**
	 * Assigned in onCreateView and reused by onResume when the avatar is reloaded.
	 */
	private DisplayImageOptions options;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	// implement ImageLoader

	private LinearLayout scheduleLayout, classTableLayout, userSingleLayout,
			userCampusLayout;

	/**
	 * Fades an avatar in only the first time its URI is shown.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Kept so changeNetworkIconState can update the item after the menu exists; it stays null
	 * until onCreateOptionsMenu runs.
	 */
	private MenuItem menuItemNetWork;

	public UserFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		// user center layout
		View view = inflater.inflate(R.layout.fragment_user, container, false);
		globalView = view;

		/* 初始化ImageLoader组件 */
		DisplayImageOptions options;
		// Shows a loading drawable while fetching and a broken-image drawable for an empty URI or
		// a failure. Caches on disk only, and decodes as RGB_565 (2 bytes per pixel, no alpha) to
		// save memory.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading360)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.broken360)
				// resource or drawable
				.showImageOnFail(R.drawable.broken360) // resource or drawable
				.cacheInMemory(false) // default
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(false) // default
				.build();

		// Copies the local options into the field so onResume can reuse them.
		this.options = options;
		// Schedule功能组件空间初始化
		calendarDao = CalendarDao.getInstance(getActivity());
		// Both helpers come from getInstance calls and need the host activity as context.
		systemCal = SystemCal.getInstance(getActivity());
		calendarItems = new ArrayList<CalendarItem>();
		weekEvents = new ArrayList<EventItem>();
		weekRemindEvents = new ArrayList<EventItem>();

		// tv user name
		tvUserName = (TextView) view.findViewById(R.id.user_page_name);
		// Name and number are read once from MainActivity's static fields when the view is
		// created; onResume does not refresh them.
		tvUserName.setText(MainActivity.userName);

		ivUserIcon = (ImageView) view.findViewById(R.id.user_fragment_icon);

		tvUserNumber = (TextView) view.findViewById(R.id.user_fragment_number);
		tvUserNumber.setText(MainActivity.userNumber);

		
		// tv event time
		textViewEventTime1 = (TextView) view.findViewById(R.id.user_fragment_event_time_1);
		textViewEventTime2 = (TextView) view.findViewById(R.id.user_fragment_event_time_2);
		textViewEventTime3 = (TextView) view.findViewById(R.id.user_fragment_event_time_3);

		// tv event title
		textViewEventTitle1 = (TextView) view.findViewById(R.id.user_fragment_event_title_1);
		textViewEventTitle2 = (TextView) view.findViewById(R.id.user_fragment_event_title_2);
		textViewEventTitle3 = (TextView) view.findViewById(R.id.user_fragment_event_title_3);
		
		linearLayoutScheduleWrap = (LinearLayout) view
				.findViewById(R.id.user_fragment_schedule_wrap);
		linearLayoutNoSchedule = (LinearLayout) view
				.findViewById(R.id.user_fragment_no_schedule);

		// tv remind time
		textViewRemindTime1 = (TextView) view.findViewById(R.id.user_fragment_remind_time_1);
		textViewRemindTime2 = (TextView) view.findViewById(R.id.user_fragment_remind_time_2);
		textViewRemindTime3 = (TextView) view.findViewById(R.id.user_fragment_remind_time_3);

		// tv remind title
		textViewRemindTitle1 = (TextView) view.findViewById(R.id.user_fragment_remind_title_1);
		textViewRemindTitle2 = (TextView) view.findViewById(R.id.user_fragment_remind_title_2);
		textViewRemindTitle3 = (TextView) view.findViewById(R.id.user_fragment_remind_title_3);

		linearLayoutRemindWrap = (LinearLayout) view.findViewById(R.id.user_fragment_remind_wrap);
		linearLayoutNoRemind = (LinearLayout) view.findViewById(R.id.user_fragment_no_remind);

		// The avatar URL adds a slash only when the icon path lacks a leading one, then appends
		// the size suffix. For example, both "a.png" and "/a.png" become prefix + "/a.png-360".
		// String.valueOf turns a null icon into the text "null" instead of throwing.
		imageLoader.displayImage("http://source.app.example"
				+ (String.valueOf(MainActivity.userIcon).startsWith("/") ? "" : "/")
				+ MainActivity.userIcon + "-360", ivUserIcon, options,
				animateFirstListener); // implement ImageLoader

		// 打開menu，於ActionBar顯示
		setHasOptionsMenu(true);

		// Each of the four entry rows gets its own click listener: two start activities and two
		// show a toast.
		scheduleLayout = (LinearLayout) view
				.findViewById(R.id.user_my_schedule);
		scheduleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent scheduleIntent = new Intent(getActivity(),
						MySchedule.class);
				startActivity(scheduleIntent);
				System.out
						.println("ready to get in user schedule+++++++++++++++++++++++++++++++++++");
			}
		});

		classTableLayout = (LinearLayout) view
				.findViewById(R.id.user_my_classtable);
		classTableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "课表模块即将开放，敬请期待",
						Toast.LENGTH_SHORT).show();
			}
		});

		userSingleLayout = (LinearLayout) view
				.findViewById(R.id.user_single_block);
		userSingleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(getActivity(),
						UserSingle.class);
				startActivity(settingIntent);
			}
		});

		userCampusLayout = (LinearLayout) view.findViewById(R.id.user_campus);
		userCampusLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Toast.makeText(getActivity(), "校园模块暂未开放，敬请期待",
						Toast.LENGTH_SHORT).show();
			}
		});

		return view;
	}

	/**
	 * 在字符串末尾追加URL编码的等号
	 * 
	 * @param str
	 *            操作前的字符串
	 * @return 操作后新生成的字符串
	 */
	private static String appendEqualSign(String str) {

		int len = str.length();
		int appendNum = (8 - len / 8);
		for (int n = 0; n < appendNum; n++) {
			str = str + "%3D";
		}


		return str;

	}

	@Override
	public void onResume() {

		super.onResume();

		if (UserFragmentRefresh == true) {
			UserFragmentRefresh = false;
		}

		// Runs only when another screen has set the flag. Clearing it afterwards means later
		// resumes skip the reload until the flag is set again.
		if (UserFragmentIconRefresh == true) {
			// 重新获取用户头像
			imageLoader.displayImage(
					"http://api.app.example/" + MainActivity.userIcon,
					ivUserIcon, options, animateFirstListener);
			UserFragmentIconRefresh = false;
		}

		// Fetches the current day's events on every resume. The second call below differs only in
		// its final argument and fills the reminder rows.
		Date dateNow = new Date(System.currentTimeMillis());
		weekEvents = systemCal.getDayEvents(getActivity(), dateNow, true, false);

		if (weekEvents.size() > 0) {
			weekRemindEvents = systemCal.getDayEvents(getActivity(), dateNow,
					true, true);
		}


		// Chooses the layout by event count: 0 shows both placeholders; 1 or 2 fill that many
		// event rows; anything above 2 falls to default, which fills three rows and ignores the
		// rest.
		switch (weekEvents.size()) {
		case 0:
			commonVisible(7, 0);
			commonVisible(8, 1);
			commonVisible(9, 0);
			commonVisible(10, 1);
			break;
		case 1:
			// With one event, no reminders show the reminder placeholder; otherwise only the first
			// reminder is shown.
			if (weekRemindEvents.size() == 0) {
				commonVisible(9, 0);
				commonVisible(10, 1);
				commonVisible(4, 0);
			} else {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
			}

			// Reminder rows 2 and 3 are hidden here because this branch fills at most one.
			commonVisible(5, 0);
			commonVisible(6, 0);

			commonVisible(7, 1);
			commonVisible(8, 0);
			
						
			// Only the first event row stays visible, so rows 2 and 3 from a previous resume do
			// not linger.
			commonVisible(1, 1);
			commonVisible(2, 0);
			commonVisible(3, 0);

			EventItem eventItem = weekEvents.get(0);
			textViewEventTime1.setText(setTimeShort(eventItem.getEventDtStart()));
			textViewEventTitle1.setText(eventItem.getEventSummary());
			break;
		case 2:
			// With two events, reminder rows are filled for zero, one or exactly two reminders.
			if (weekRemindEvents.size() == 0) {
				commonVisible(9, 0);
				commonVisible(10, 1);
				commonVisible(4, 0);
			} else if (weekRemindEvents.size() == 1) {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
				commonVisible(5, 0);
			} else if (weekRemindEvents.size() == 2) {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
				commonVisible(5, 1);
				textViewRemindTime2.setText(setRemindTimeShort(weekRemindEvents
						.get(1).getEventDtStart(), weekRemindEvents.get(1)
						.getEventRemind()));
				textViewRemindTitle2
						.setText(weekRemindEvents.get(1).getEventSummary());
			}
			// The third reminder row is hidden because this case fills at most two.
			commonVisible(6, 0);
			
			commonVisible(7, 1);
			commonVisible(8, 0);

			commonVisible(1, 1);
			commonVisible(2, 1);
			commonVisible(3, 0);

			EventItem eventItem1 = weekEvents.get(0);
			textViewEventTime1.setText(setTimeShort(eventItem1.getEventDtStart()));
			textViewEventTitle1.setText(eventItem1.getEventSummary());

			EventItem eventItem2 = weekEvents.get(1);
			textViewEventTime2.setText(setTimeShort(eventItem2.getEventDtStart()));
			textViewEventTitle2.setText(eventItem2.getEventSummary());
			break;

		default:
			// With three or more events, one, two, or three-and-more reminders fill one, two or
			// three reminder rows.
			if (weekRemindEvents.size() == 0) {
				commonVisible(9, 0);
				commonVisible(10, 1);
			} else if (weekRemindEvents.size() == 1) {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
				commonVisible(5, 0);
				commonVisible(6, 0);
			} else if (weekRemindEvents.size() == 2) {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
				commonVisible(5, 1);
				textViewRemindTime2.setText(setRemindTimeShort(weekRemindEvents
						.get(1).getEventDtStart(), weekRemindEvents.get(1)
						.getEventRemind()));
				textViewRemindTitle2
						.setText(weekRemindEvents.get(1).getEventSummary());
				commonVisible(6, 0);
			} else {
				commonVisible(9, 1);
				commonVisible(10, 0);
				commonVisible(4, 1);
				textViewRemindTime1.setText(setRemindTimeShort(weekRemindEvents
						.get(0).getEventDtStart(), weekRemindEvents.get(0)
						.getEventRemind()));
				textViewRemindTitle1
						.setText(weekRemindEvents.get(0).getEventSummary());
				commonVisible(5, 1);
				textViewRemindTime2.setText(setRemindTimeShort(weekRemindEvents
						.get(1).getEventDtStart(), weekRemindEvents.get(1)
						.getEventRemind()));
				textViewRemindTitle2
						.setText(weekRemindEvents.get(1).getEventSummary());
				commonVisible(6, 1);
				textViewRemindTime3.setText(setRemindTimeShort(weekRemindEvents
						.get(2).getEventDtStart(), weekRemindEvents.get(2)
						.getEventRemind()));
				textViewRemindTitle3
						.setText(weekRemindEvents.get(2).getEventSummary());
			}
			commonVisible(7, 1);
			commonVisible(8, 0);

			commonVisible(1, 1);
			commonVisible(2, 1);
			commonVisible(3, 1);

			// Rows always show the list's first three entries in order, so the list order decides
			// which events appear.
			EventItem eventItem3 = weekEvents.get(0);
			textViewEventTime1.setText(setTimeShort(eventItem3.getEventDtStart()));
			textViewEventTitle1.setText(eventItem3.getEventSummary());

			EventItem eventItem4 = weekEvents.get(1);
			textViewEventTime2.setText(setTimeShort(eventItem4.getEventDtStart()));
			textViewEventTitle2.setText(eventItem4.getEventSummary());

			EventItem eventItem5 = weekEvents.get(2);
			textViewEventTime3.setText(setTimeShort(eventItem5.getEventDtStart()));
			textViewEventTitle3.setText(eventItem5.getEventSummary());

			break;
		}

	}

	/* 实现切换View的Visible属性,caseId对应switch的选项值，state:0 gone,1 visible */
	public void commonVisible(int caseId, int state) {
		// stateLang starts at 0, which equals View.VISIBLE, so any state other than 0 shows the
		// views. State 0 maps to GONE, which also frees their layout space. For example,
		// commonVisible(8, 1) shows the no-schedule placeholder.
		int stateLang = 0;
		if (state == 0) {
			stateLang = View.GONE;
		}
		// Ids 1 to 6 toggle a time/title pair together; ids 7 to 10 toggle a single wrapper or
		// placeholder layout.
		switch (caseId) {
		case 1:
			textViewEventTime1.setVisibility(stateLang);
			textViewEventTitle1.setVisibility(stateLang);
			break;
		case 2:
			textViewEventTime2.setVisibility(stateLang);
			textViewEventTitle2.setVisibility(stateLang);
			break;
		case 3:
			textViewEventTime3.setVisibility(stateLang);
			textViewEventTitle3.setVisibility(stateLang);
			break;
		case 4:
			textViewRemindTime1.setVisibility(stateLang);
			textViewRemindTitle1.setVisibility(stateLang);
			break;
		case 5:
			textViewRemindTime2.setVisibility(stateLang);
			textViewRemindTitle2.setVisibility(stateLang);
			break;
		case 6:
			textViewRemindTime3.setVisibility(stateLang);
			textViewRemindTitle3.setVisibility(stateLang);
			break;
		case 7:
			linearLayoutScheduleWrap.setVisibility(stateLang);
			break;
		case 8:
			linearLayoutNoSchedule.setVisibility(stateLang);
			break;
		case 9:
			linearLayoutRemindWrap.setVisibility(stateLang);
			break;
		case 10:
			linearLayoutNoRemind.setVisibility(stateLang);
			break;
		// Unknown ids are ignored without error.
		default:
			break;
		}
	}

	/* 时间格式转换方法 */
	public String setTimeShort(String wholeTime) {
		// Parses the full "yyyy-MM-dd HH:mm:ss" stamp and reformats it as month, day, hour and
		// minute, so "… 14:05:00" keeps "14:05" and drops the seconds.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat(
				"MM月dd日 HH:mm");
		Date date;
		String targetTime = "";
		try {
			date = simpleDateFormat.parse(wholeTime);
			targetTime = simpleDateFormatShort.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			Date date2 = new Date(System.currentTimeMillis());
			targetTime = simpleDateFormatShort.format(date2);
		}

		return targetTime;
	}

	/* 计算提醒时间：开始时间减去提醒分钟数 */
	public String setRemindTimeShort(String wholeTime, String remindTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat(
				"MM月dd日 HH:mm");
		
		Date dateOri;
		String targetRemindTime = "";

		try {
			dateOri = simpleDateFormat.parse(wholeTime);
			// The reminder offset is a whole number of minutes; a non-numeric value goes to the
			// catch below.
			int remind = Integer.parseInt(remindTime);
			long timeLong=dateOri.getTime();
			// Subtracts the offset in milliseconds from the start time. A 09:30 start with remind
			// "15" gives 09:15; an offset that crosses midnight moves the day back as well.
			dateOri.setTime(timeLong-remind*60*1000);
			targetRemindTime = simpleDateFormatShort.format(dateOri);
		} catch (Exception e) {
			// If either value fails to parse, the current time is shown, still with the prefix.
			targetRemindTime = simpleDateFormatShort.format(Calendar
					.getInstance().getTime());
		}

		// The prefix reads "will remind at", placed before the computed time.
		return "将提醒于 "+targetRemindTime;
	}


	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every listener instance for the life of the process. It gains
		 * one entry per distinct URI, and contains scans it linearly. The synchronized wrapper
		 * guards each single call, not the check-then-add pair below.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load gives a null bitmap and is skipped, so that URI can still fade in on a
			// later success.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms and runs only on a URI's first display; later
					// displays, such as a reload in onResume with the same URI, appear at once.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// 创建授菜单( ActionBar)中的菜单项的实现方法，该方法是建立在 fragment 类中的,标题栏菜单用到
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_user, menu);
		// The item is stored so changeNetworkIconState can toggle it; it is visible only while
		// netWorkSignal is false.
		menuItemNetWork=menu.findItem(R.id.action_user_network);	
		menuItemNetWork.setVisible(MainActivity.netWorkSignal == true ? false:true);
		super.onCreateOptionsMenu(menu, inflater);

	}

	/* 标题栏菜单项的监听 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_user_network:
			// Opens the network settings through CommonTools, using the host activity.
			CommonTools.intoSetNetwork(getActivity());
			break;
		case R.id.action_settings:
			Intent itemIntent = new Intent(getActivity(),
					SettingsActivity.class);
			startActivity(itemIntent);
			break;
		}

		// Both handled and unhandled items are passed on to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);

	}
	
	/* 当网络状态监测后，图标发生变化 */
	public void changeNetworkIconState(){
		// The menu may not have been created yet when the network state changes, so the update is
		// skipped until onCreateOptionsMenu sets the item.
		if (menuItemNetWork!=null) {
			menuItemNetWork.setVisible(	MainActivity.netWorkSignal == true ? false : true);
		}
	}

}
