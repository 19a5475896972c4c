/*
 * Reads the current moment and converts between Calendar, Date, epoch milliseconds and text in the
 * "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" patterns. The class keeps no fields: Calendar and
 * SimpleDateFormat objects are created inside each call, so the default time zone and locale
 * apply. The getToday* accessors return single fields as unpadded strings, while dateOf and timeOf
 * build composite strings from one Calendar. Parse failures are handled in three ways: some
 * methods declare ParseException, some wrap it in IllegalArgumentException, and a few print it and
 * return a fallback value.
 */
package cn.talvevan.ptime.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 * 
 *
 */
public class TimeTools {
	/**
	 * 获取今天的日期(年)
	 * 
	 * @return
	 */
	public static String getTodayYear() {
		String targetYear = String.valueOf(Calendar.getInstance().get(
				Calendar.YEAR));
		return targetYear;
	}

	/**
	 * 获取今天的日期(月)
	 * 
	 * @return
	 */
	public static String getTodayMonth() {
		// Calendar.MONTH is zero-based, so January reads 0 and the +1 turns it into "1"; there is
		// no leading zero.
		String targetMonth = String.valueOf(Calendar.getInstance().get(
				Calendar.MONTH) + 1);
		return targetMonth;
	}

	/**
	 * 获取今天的日期(日)
	 * 
	 * @return
	 */
	public static String getTodayDayInMonth() {
		String targetDay = String.valueOf(Calendar.getInstance().get(
				Calendar.DAY_OF_MONTH));
		return targetDay;
	}

	/**
	 * 获取今天在一年中的第几天
	 *
	 * @return
	 */
	public static String getTodayDayInYear() {
		// DAY_OF_YEAR starts at 1 on the first of January and reaches 365 or 366.
		String targetDay = String.valueOf(Calendar.getInstance().get(
				Calendar.DAY_OF_YEAR));
		return targetDay;
	}

	/**
	 * 获取当前时间(时)
	 * 
	 * @return
	 */
	public static String getTodayHour() {
		// HOUR_OF_DAY is the 24-hour value from 0 to 23, unlike Calendar.HOUR.
		String targetHour = String.valueOf(Calendar.getInstance().get(
				Calendar.HOUR_OF_DAY));
		return targetHour;
	}

	/**
	 * 获取当前时间(分)
	 * 
	 * @return
	 */
	public static String getTodayMinute() {
		return String.valueOf(Calendar.getInstance().get(
				Calendar.MINUTE));
	}

	/**
	 * 获取当前时间(秒)
	 * 
	 * @return
	 */
	public static String getTodaySecond() {
		return String.valueOf(Calendar.getInstance().get(
				Calendar.SECOND));
	}

	/**
	 * 获取今天是星期几
	 *
	 * @return
	 */
	public static String getTodayDayInWeek() {
		// DAY_OF_WEEK uses Calendar's fixed constants, from Sunday = 1 to Saturday = 7, whatever
		// the locale's first day of the week is.
		String targetDay = String.valueOf(Calendar.getInstance().get(
				Calendar.DAY_OF_WEEK));
		return targetDay;
	}

	/**
	 * 获取指定日期是星期几
	 *
	 * @return
	 */
	public static String getTargetDayInWeek(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String targetDay = String.valueOf(calendar.get(
				Calendar.DAY_OF_WEEK));
		return targetDay;
	}

	/**
	 * Parses a full "yyyy-MM-dd HH:mm:ss" string and returns 1..7 with Sunday = 1; any failure,
	 * including null input, is caught as Exception and rethrown unchecked.
	 */
	public static int getWeekDayByString(String dayString){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date;
		// The initial 1 is never returned, because every failure path throws before the return.
		int weekDay = 1;
		try {
			date = simpleDateFormat.parse(dayString);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			weekDay = calendar.get(
					Calendar.DAY_OF_WEEK);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

		return weekDay;
	}

	/**
	 * Signed whole days from startDay to nowDay: negative when nowDay is earlier and 0 for the
	 * same day.
	 */
	public static int getDayCut(String startDay , String nowDay){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		Date date;
		int dayCut = 1;
		try {
			date = simpleDateFormat.parse(startDay);
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(date);
			Date date2 = simpleDateFormat.parse(nowDay);
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(date2);
			long time1 = calendar1.getTime().getTime();
			long time2 = calendar2.getTime().getTime();
			// Both strings parse to local midnight. Dividing by 86,400,000 ms and rounding absorbs
			// a 23- or 25-hour day, e.g. 23 h gives 0.958, which rounds to 1. Two days apart is
			// 172,800,000 ms, which gives 2.
			dayCut = (int) Math.round((time2 - time1) / (1000.0 * 3600 * 24));

		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

		return dayCut;
	}

	/**
	 * 获取今天的日期
	 * 
	 * @return
	 */
	public static String getTodayDate() {
		// Fields are not padded, so month 3 and day 5 appear as "3-5" rather than "03-05".
		return dateOf(Calendar.getInstance(), "-");
	}
	
	/**
	 * 获取今天的日期，横杠“_”相隔
	 * 
	 * @return
	 */
	public static String getTodayDateUnderSlash() {
		return dateOf(Calendar.getInstance(), "_");
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getTodayTime() {
		return timeOf(Calendar.getInstance());
	}
	
	/**
	 * 获取当前日期 + 时间
	 * @return
	 */
	public static String getTodayDateTime() {
		// One Calendar feeds both halves, so the date and the time describe the same instant; two
		// getInstance calls could fall on either side of midnight.
		Calendar calendar = Calendar.getInstance();
		return dateOf(calendar, "-") + " " + timeOf(calendar);
	}

	/** The date of one instant, unpadded, its parts joined by the separator. */
	private static String dateOf(Calendar calendar, String separator) {
		// Fields are concatenated as ints after the zero-based month is shifted by one, so no
		// padding is added.
		return calendar.get(Calendar.YEAR) + separator + (calendar.get(Calendar.MONTH) + 1) + separator
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	/** The time of one instant, unpadded. */
	private static String timeOf(Calendar calendar) {
		// A time such as 9:05:07 comes out as "9:5:7".
		return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":"
				+ calendar.get(Calendar.SECOND);
	}

	/**
	 * Calendar 转为 String 形式
	 * 
	 * @return 返回当前Calendar的String类型，例如2012-01-01
	 */
	public static String calendarToString(Calendar calendar) {
		// Unlike dateOf, this pattern pads month and day to two digits.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String targetString = simpleDateFormat.format(calendar.getTime());
		return targetString;
	}

	/**
	 * 时间String格式（例如2012-01-01）转Calendar格式
	 * 
	 * @return 返回对应的Calendar
	 */
	public static Calendar dateToCalendar(String string) throws ParseException {
		// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls into
		// the next year instead of failing. The result is local midnight of that day.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = simpleDateFormat.parse(string);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * String格式时间变换
	 * 
	 * @param string
	 *            String格式日期时间，如：2012-01-01
	 * @param type
	 *            变换的时间刻度，为正数则为后面的时间，负数则为前面的时间
	 * @return 返回变换后的String时间
	 * @throws ParseException
	 */
	public static String dateMove(String string, int type) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = simpleDateFormat.parse(string);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding to DAY_OF_MONTH carries across month and year boundaries: one day after the last
		// day of a 30-day month is the first of the next month. A negative type moves backwards.
		calendar.add(Calendar.DAY_OF_MONTH, type);
		String returnString = simpleDateFormat.format(calendar.getTime());
		return returnString;
	}

	/**
	 * @param string
	 *            例如 2013-01-01 11:00:00
	 * @return
	 * @throws ParseException
	 */
	public static Calendar dateTimeToCalendar(String string)
			throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Seconds are required; a string without the ":ss" part fails to parse.
		Date date = simpleDateFormat.parse(string);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * 将日期类型（yyyy-MM-dd）的时间转成String
	 * @param date
	 * @return
	 */
	public static String dateToString(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String targetString = simpleDateFormat.format(date);
		return targetString;
	}

	/**
	 * 将日期类型（yyyy-MM-dd HH:mm:ss）的时间转成String
	 * @param date
	 * @return
	 */
	public static String dateToStringWhole(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String targetString = simpleDateFormat.format(date);
		return targetString;
	}


	public static Date stringToDate(String string) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Yields local midnight of the given day.
		Date targetDate = simpleDateFormat.parse(string);
		return targetDate;
	}

	/**
	 * 将Date类型时间转为Calendar
	 * @param date
	 * @return
	 */
	public static Calendar dateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * 将Calendar转为 Date类型。例如 2012-6-23 23:23:24
	 * @param calendar
	 * @return
	 */
	public static Date calendarToDate(Calendar calendar) {
		Date date = calendar.getTime();
		return date;
	}

	/**
	 * 获取日期类型的 Date 类型，（yyyy-MM-dd）
	 * 即获取当前 XXXX-XX-XX 00:00:00
	 */
	public static Date getDateNow() {
		// Formats the current moment, then reparses it with the date-only pattern.
		// DateFormat.parse stops after "yyyy-MM-dd" and ignores the rest, which leaves local
		// midnight today. If parsing fails, the current moment is returned unchanged.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat(
				"yyyy-MM-dd");
		Date date = new Date(System.currentTimeMillis());
		String time = simpleDateFormat.format(date);
		try {
			date = simpleDateFormatShort.parse(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}


	/**
	 * 将日期yyyy-MM-dd HH:mm:ss类型的时间转成long时间
	 *
	 * @param timeString
	 * @return
	 */
	public static long dateTimeToLongMills(String timeString) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat(
				"yyyy-MM-dd");
		try {
			// Parses with the full pattern only, so a date-only string is rejected with
			// IllegalArgumentException.
			Date date = simpleDateFormat.parse(timeString);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar.getTimeInMillis();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 将日期yyyy-MM-dd类型的时间转成long时间
	 *
	 * @param timeString
	 * @return
	 */
	public static long dateToLongMills(String timeString) {
		try {
			// Delegates to dateToCalendar(String) and turns its checked ParseException into an
			// unchecked one.
			Calendar calendar = dateToCalendar(timeString);
			return calendar.getTimeInMillis();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Gives the same instant as the Date's own milliseconds; the Calendar round trip does not move
	 * it.
	 */
	public static long dateTimeToMills(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	public static long dateTimeToMillsDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat(
				"yyyy-MM-dd");
		// Formatting and then reparsing with the short pattern truncates to local midnight. On
		// failure the Calendar still holds getInstance's current moment, and that moment is
		// returned.
		String time = simpleDateFormat.format(date);
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(simpleDateFormatShort.parse(time));
			return calendar.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
			return calendar.getTimeInMillis();
		}
	}

	/**
	 * 将日期yyyy-MM-dd HH:mm:ss类型的时间转成HH:mm
	 *
	 * @return
	 */
	public static String getHourMinTime(String timeString) {
		// Returns a zero-padded 24-hour "HH:mm", e.g. "... 09:05:30" gives "09:05"; an unparsable
		// string gives "".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("HH:mm");
		try {
			Date targetDate = simpleDateFormat.parse(timeString);
			int targetHours = targetDate.getHours();
			timeString = simpleDateFormatShort.format(targetDate);
			return timeString;
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}

	}
}
