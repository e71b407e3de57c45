/*
 * Static date helpers: formatting and parsing with SimpleDateFormat, picking calendar fields out
 * of a Timestamp, a Date or the current time, and building the first and last second of today.
 * Each method makes its own formatter or calendar, except string2Date(String), which shares one
 * fixed-pattern formatter; all use the default time zone and locale.
 */
package drarefen.util;

import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePlus {
	/**
	 * Pattern yyyy/MM/dd HH:mm:ss, used only by the one-argument string2Date.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public static Date string2Date(String data)
	{
		try{
			// SimpleDateFormat is not thread-safe, so threads take turns on the shared one
			synchronized (dateTimeFormat) {
				return dateTimeFormat.parse(data);
			}
		}catch (Exception e){
			// Any parse failure, including a null or mismatched string, returns null instead of
			// throwing.
			return null;
		}
	}
	
	public static String long2DateString(long value, String formatString) {
		// 計算日期
		Date v = new Date(value * 1000);

		// A null pattern yields an empty string rather than an exception.
		if (formatString != null)
		{
			SimpleDateFormat format = new SimpleDateFormat(formatString);

			return format.format(v);
		}
		else
			return "";
	}
	
	public static String date2DateString(Date date, String formatString) {
		if (formatString != null)
		{
			SimpleDateFormat format = new SimpleDateFormat(formatString);

			return format.format(date);
		}
		else
			return "";
	}
	
	public static Date string2Date(String data, String formatString) {
		if (formatString != null)
		{
			// An invalid pattern or text that does not match both give null.
			try{
			SimpleDateFormat format = new SimpleDateFormat(formatString);

			return format.parse(data);
			}catch (Exception e){
				return null;
			}
		}
		else
			return null;
	}

	//取得時間的年份
	public static int getYear(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.YEAR);
	}

	//取得時間的月份
	public static int getMonth(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		// Calendar.MONTH counts from 0, so adding 1 maps January to 1 and December to 12.
		return gc.get(Calendar.MONTH) + 1;
	}
	
	public static int getMonth(Date t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.MONTH) + 1;
	}

	//取得星期幾
	public static int getWeek(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 gives 0 to 6, the range
		// getChineseWeek accepts.
		return gc.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	public static int getWeek(Date t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	public static String getChineseWeek(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return getChineseWeek(gc.get(Calendar.DAY_OF_WEEK) - 1);
	}

	//取得幾號
	public static int getDate(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.DATE);
	}

	public static int getYear() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return gc.get(Calendar.YEAR);
	}

	public static int getMonth() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return gc.get(Calendar.MONTH) + 1;
	}

	public static int getWeek() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return gc.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	public static String getChineseWeek() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return getChineseWeek(gc.get(Calendar.DAY_OF_WEEK) - 1);
	}
	
	/**
	 * Maps 0 (Sunday) through 6 (Saturday) to a short Chinese weekday label; any other number
	 * gives an empty string.
	 */
	public static String getChineseWeek(int w) {
		switch(w){
			case 0:
				return "週日";
			case 1:
				return "週一";
			case 2:
				return "週二";
			case 3:
				return "週三";
			case 4:
				return "週四";
			case 5:
				return "週五";
			case 6:
				return "週六";
			default:
				return "";
		
		}
	}

	public static int getDate() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return gc.get(Calendar.DATE);
	}

	public static int getHour() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Date().getTime());
		return gc.get(Calendar.HOUR_OF_DAY);
	}

	public static int getHour(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		// Rebuilds the 24-hour value from AM_PM and the 0-11 HOUR field: 3 PM has HOUR 3 and gives
		// 15, noon has HOUR 0 and gives 12, and AM hours pass through unchanged.
		return (gc.get(Calendar.AM_PM) == 1) ? ((gc.get(Calendar.HOUR) + 12 == 24) ? 12 : (gc.get(Calendar.HOUR) + 12)) : (gc.get(Calendar.HOUR));
	}

	public static int getMin(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.MINUTE);
	}

	public static int getSec(Timestamp t) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(t.getTime());
		return gc.get(Calendar.SECOND);
	}
	
	public static Timestamp getStartTimestamp() throws ParseException
	{
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date());
		// Builds today's date at midnight as text and parses it back, which drops the current time
		// of day.
		String dateTimeString = cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE)+" 00:00:00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return new Timestamp(df.parse(dateTimeString).getTime());	
	}
	
	public static Timestamp getEndTimestamp() throws ParseException
	{
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date());
		// Same approach with 23:59:59, so the result has zero milliseconds and times later in that
		// last second fall after it.
		String dateTimeString = cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE)+" 23:59:59";
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return new Timestamp(df.parse(dateTimeString).getTime());
	}
	
	public static String getDateString(String format)
	{
		// A new formatter per call, so concurrent callers share no state.
		Format f = new SimpleDateFormat(format);
		return f.format(new Date());
	}
}
