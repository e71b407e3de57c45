/*
 * Static helpers that turn loosely typed values, as they arrive from servlet requests, XML nodes
 * or WParam maps, into long, int, short, double, float, BigDecimal, String, Date, Time and
 * Timestamp values, and back into formatted text. Most converters take the first element when
 * given a String[]. When parsing fails they usually return 0, null or the raw text instead of
 * throwing. getDate, getTimestamp and getTimeString read date text with the shared pattern list,
 * so they accept the same formats. The WParam helpers read a date through the WParam and pull
 * calendar fields from it, while set and toXml copy request parameters or XML children into a
 * WParam and write its flat entries back out as XML.
 */
package drarefen.util;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamUtil {

	private static final Log logger = LogFactory.getLog(ParamUtil.class);

	/**
	 * DateUtils.parseDateStrictly tries these patterns in this order, and a pattern wins only if
	 * it consumes the whole string as a valid date. So "2024-05" matches "yyyy-MM", while
	 * "2024-05-06" goes on to "yyyy-MM-dd" and "20240506" past "yyyyMM" (month 506) to "yyyyMMdd".
	 */
	private final static String[] pattern = new String[] { "yyyy-MM","yyyyMM",
			"yyyy/MM", "yyyyMMdd", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMddHHmmss",
			"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "HH:mm:ss" };
	
	/**
	 * Only getTime uses this list, and it parses leniently, so an out-of-range field such as hour
	 * 25 rolls into the next day instead of failing.
	 */
	private final static String[] patternTime = new String[] { "HH:mm:ss" };
	
	/**
	 * 將物件資訊戶轉為long
	 * 
	 * @param value
	 */
	public static long getLong(Object value) {
		if (value instanceof Long) {
			return ((Long) value).longValue();
		} else if (value instanceof Number) {
			return ((Number) value).longValue();
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		// A null value fails every instanceof check and throws on toString, and the catch turns
		// that into 0.
		try {
			String data = value.toString();
			// Text goes through a double and is truncated toward zero, so "12.9" gives 12 and
			// "-3.7" gives -3; NumberUtils returns 0.0 for text it cannot parse, so "abc" gives 0.
			return (long) NumberUtils.toDouble(data);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 將物件資訊戶轉為short
	 * 
	 * @param value
	 */
	public static short getShort(Object value) {
		if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Number) {
			return ((Number) value).shortValue();
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			String data = value.toString();
			// The double is narrowed to int and then to short, so values outside -32768..32767
			// wrap: "70000" becomes 4464.
			return (short) NumberUtils.toDouble(data);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 將物件資訊戶轉為String
	 * 
	 * @param value
	 */
	public static String getString(Object value) {
		if (value == null) {
			return "";
		} else if (value instanceof String[]) {
			String[] val = (String[]) value;
			if (val.length == 0)
				return "";
			return val[0];
		} else if (value instanceof List) {
			List<String> val = (List<String>) value;
			if (val.size() == 0)
				return "";
			return val.get(0);
		} else if (value instanceof Date || value instanceof java.sql.Date) {
			return getTimeString(value, "yyyy/MM/dd");
		}
		return value.toString();
	}

	/**
	 * 將物件資訊以分隔字串串接為String
	 * 
	 * @param value
	 * @param seq
	 */
	public static String join(Object value, String seq) {
		if (value == null) {
			return "";
		} else if (value instanceof String[]) {
			String[] val = (String[]) value;
			if (val.length == 0)
				return "";
			return StringUtils.join(val, seq);
		} else if (value instanceof List) {
			List<String> val = (List<String>) value;
			if (val.size() == 0)
				return "";
			return StringUtils.join(val, seq);
		}
		return value.toString();
	}

	/**
	 * 將物件資訊戶轉為String
	 * 
	 * @param value
	 * @param formatString
	 */
	public static String getTimeString(Object value, String formatString) {

		// Date objects are formatted directly with formatString. Text is first parsed against the
		// shared pattern list and then reformatted, so "20240506" with "yyyy/MM/dd" gives
		// "2024/05/06".
		if (value == null)
			return "";
		if (value instanceof java.util.Date) {
			Format format = new SimpleDateFormat(formatString);
			return format.format(value);
		} else if (value instanceof java.sql.Time) {
			Format format = new SimpleDateFormat(formatString);
			return format.format(value);
		} else if (value instanceof java.sql.Date) {
			Format format = new SimpleDateFormat(formatString);
			return format.format(new java.util.Date(((java.sql.Date) value).getTime()));
		} else if (value instanceof String[]) {
			String v[] = (String[]) value;
			// A missing or blank first element yields "" before any parsing.
			if (v.length == 0 || StringUtils.isBlank(v[0])) {
				return "";
			} else {
				SimpleDateFormat format = new SimpleDateFormat(formatString);
				Date d;
				try {
					d = DateUtils.parseDateStrictly(v[0], pattern);
					return format.format(d);
				} catch (ParseException e1) {
					e1.printStackTrace();
					return v[0];
				}
				
			}
		} else if (value instanceof String) {
			SimpleDateFormat format = new SimpleDateFormat(formatString);
			Date d;
			try {
				d = DateUtils.parseDateStrictly((String) value, pattern);
				return format.format(d);
			} catch (ParseException e1) {
				e1.printStackTrace();
				return (String) value;
			}
		}
		return value.toString();
	}

	/**
	 * 將物件資訊戶轉為String
	 * 
	 * @param value
	 * @param formatString
	 * @param timeZone
	 */
	public static String getTimeString(Object value, String formatString, String timeZone) {

		if (value == null)
			return "";
		SimpleDateFormat format = new SimpleDateFormat(formatString);
		// TimeZone.getTimeZone falls back to GMT for an unknown ID, so a misspelt zone formats in
		// GMT without an error.
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		if (value instanceof java.util.Date) {
			return format.format(value);
		} else if (value instanceof java.sql.Time) {
			return format.format(value);
		} else if (value instanceof java.sql.Date) {
			return format.format(new java.util.Date(((java.sql.Date) value).getTime()));
		} else if (value instanceof String[]) {
			String v[] = (String[]) value;
			if (v.length == 0 || StringUtils.isBlank(v[0])) {
				return "";
			} else {
				Date d;
				try {
					d = DateUtils.parseDateStrictly(v[0], pattern);
					return format.format(d);
				} catch (ParseException e1) {
					e1.printStackTrace();
					return v[0];
				}
				
			}
		} else if (value instanceof String) {
			Date d;
			try {
				// Parsing reads the text in the JVM default zone while formatting uses timeZone,
				// so the clock time can shift: with a default of UTC+8, "2024-05-06 08:00:00"
				// formatted for UTC becomes midnight of the same day.
				d = DateUtils.parseDateStrictly((String) value, pattern);
				return format.format(d);
			} catch (ParseException e1) {
				e1.printStackTrace();
				return (String) value;
			}
		}
		return value.toString();
	}

	

	public static Timestamp getEndTimestampFromString(WParam data, String name) {
		// The value is requested as yyyy/MM/dd text and padded with 23:59:59, so "2024/05/06"
		// becomes "2024/05/06 23:59:59", the last whole second of that day, which makes it usable
		// as an inclusive upper bound. Blank text, a null parse result or any exception gives
		// null.
		String dateTimeString = data.getTimeString(name,"yyyy/MM/dd");
		if (StringUtils.isBlank(dateTimeString))
			return null;
		try {
			dateTimeString += " 23:59:59";
			Date date = DatePlus.string2Date(dateTimeString);
			if (date == null) {
				return null;
			}
			return new Timestamp(date.getTime());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	public static Timestamp getStartTimestampFromString(WParam data, String name) {
		// Same as the end variant but padded with 00:00:00, giving the first second of the day as
		// a lower bound.
		String dateTimeString = data.getTimeString(name,"yyyy/MM/dd");
		if (StringUtils.isBlank(dateTimeString))
			return null;
		try {
			dateTimeString += " 00:00:00";
			Date date = DatePlus.string2Date(dateTimeString);
			if (date == null) {
				return null;
			}

			return new Timestamp(date.getTime());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	

	/**
	 * 將物件資訊取得民國日期
	 * 
	 * @param data
	 * @param key
	 */
	public static String getTDateString(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return "";
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		// The year is shifted by 1911 and left-padded to three digits, and the month and day to
		// two, so 6 May 2024 gives "1130506" and 3 Feb 2010 gives "0990203".
		return StringUtils.leftPad("" + (gc.get(Calendar.YEAR) - 1911), 3, "0")
				+ StringUtils.leftPad("" + (gc.get(Calendar.MONTH) + 1), 2, "0")
				+ StringUtils.leftPad("" + (gc.get(Calendar.DATE)), 2, "0");
	}

	/**
	 * 將物件資訊戶轉為int
	 * 
	 * @param value
	 */
	public static int getInt(Object value) {
		if (value == null) {
			return 0;
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			String data = value.toString();
			// Same rules as getLong: null and unparseable text give 0, and "7.9" truncates to 7.
			// Values beyond the int range stop at Integer.MAX_VALUE or MIN_VALUE.
			return (int) NumberUtils.toDouble(data);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Only String[] and ArrayList are counted. A single String, any other List type or null counts
	 * as 0, so a single-valued request parameter reports size 0.
	 */
	public static int size(Object dd) {
		if (dd == null)
			return 0;
		if (dd instanceof String[]) {
			String dds[] = (String[]) dd;
			return dds.length;
		} else if (dd instanceof ArrayList) {
			List<String> dds = (List<String>) dd;
			return dds.size();
		}
		return 0;
	}

	/**
	 * 將物件資訊戶轉為double
	 * 
	 * @param value
	 */
	public static double getDouble(Object value) {

		if (value == null) {
			return 0.0;
		} else if (value instanceof Double) {
			return ((Double) value).doubleValue();
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			return NumberUtils.toDouble(value.toString());
		} catch (Exception e) {
			return 0.0;
		}
	}

	/**
	 * 將物件資訊戶轉為BigDecimal
	 * 
	 * @param value
	 */
	public static BigDecimal getBigDecimal(Object value) {
		if (value == null)
			return null;
		try {
			// BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1 instead
			// of its binary expansion.
			if (value instanceof Double)
				return BigDecimal.valueOf(((Double) value).doubleValue());
			else if (value instanceof Long)
				return BigDecimal.valueOf(((Long) value).longValue());
			else if (value instanceof String[])
				value = NumberUtils.createBigDecimal(((String[]) value)[0]);
			// Text that does not parse, blank text included, throws here, and the catch turns that
			// into null. An array's first element reaches this line already parsed and is parsed
			// again from its toString.
			return NumberUtils.createBigDecimal(value.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 將物件資訊戶轉為float
	 * 
	 * @param value
	 */
	public static float getFloat(Object value) {
		if (value == null) {
			return 0;
		} else if (value instanceof Float) {
			return ((Float) value).floatValue();
		} else if (value instanceof Number) {
			return ((Number) value).floatValue();
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			// NumberUtils.toFloat returns 0 for unparseable text, so "abc" gives 0 without
			// reaching the catch.
			return NumberUtils.toFloat(value.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 將物件資訊戶轉為Date
	 * 
	 * @param value
	 */
	public static Date getDate(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			return (Date) value;
		} else if (value instanceof Timestamp) {
			return new Date(((Timestamp) value).getTime());
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			// Blank text returns null before parsing. Text that matches no pattern also returns
			// null, after printing the stack trace, so null means either missing or malformed.
			if (StringUtils.isBlank(value.toString()))
				return null;
			return DateUtils.parseDateStrictly(value.toString(),pattern);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 將物件資訊戶轉為Time
	 * 
	 * @param value
	 */
	public static Time getTime(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Time) {
			return (Time) value;
		} else if (value instanceof Date) {
			Date v = (Date) value;
			return new Time(v.getTime());
		} else if (value instanceof Timestamp) {
			Timestamp v = (Timestamp) value;
			return new Time(v.getTime());
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}
		try {
			if (StringUtils.isBlank(value.toString()))
				return null;
			// Only HH:mm:ss is tried, so "12:30:00" works but "2024-05-06 12:30:00" fails and
			// gives null. The date part of the result is 1 January 1970 in the default zone.
			Date d = DateUtils.parseDate(value.toString(),patternTime);
			return new Time(d.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 將數值轉為格式化String
	 * 
	 * @param v
	 * @param format
	 */
	public static String getDecimalFormat(double v, String format) {
		// DecimalFormat rounds half-even by default, so 2.5 with "0" gives "2", and 1234.5 with
		// "#,##0.00" gives "1,234.50".
		NumberFormat formatter = new DecimalFormat(format);
		return formatter.format(v);
	}

	/**
	 * 無條件進位到小數位數的數值
	 * 
	 * @param value
	 * @param n
	 *            小數位數
	 */
	public static double getCeil(double value, int n) {
		// The value is scaled by 10^n, rounded up and scaled back: 1.231 with n 2 gives
		// ceil(123.1)/100 = 1.24. Negative values move toward zero, so -1.239 gives -1.23.
		return Math.ceil(value * Math.pow(10, n)) / Math.pow(10, n);

	}

	/**
	 * 無條件捨去小數位數的數值
	 * 
	 * @param value
	 * @param n
	 *            小數位數
	 */
	public static double getFloor(double value, int n) {
		// The tiny addend absorbs binary error before flooring. 1.15 × 100 is stored as
		// 114.99999999999999, which would floor to 114 and give 1.14; with the addend it floors to
		// 115 and returns 1.15.
		return Math.floor(value * Math.pow(10, n) + 0.0000000000005) / Math.pow(10, n);
	}

	/**
	 * 四捨五入到小數位數的數值
	 * 
	 * @param value
	 * @param n
	 *            小數位數
	 */
	public static double getRound(double value, int n) {
		// Math.round rounds halves up, and the addend fixes products stored just below a half.
		// 1.005 × 100 is 100.49999999999999, which would round to 100, but after adding
		// 0.000000005 it rounds to 101, giving 1.01.
		return Math.round(value * Math.pow(10, n) + 0.000000005) / Math.pow(10, n);
	}

	/**
	 * Timestamp is checked before Date, so a Timestamp comes back as is, nanoseconds included.
	 * Other dates keep their instant, and text follows getDate: the shared pattern list is used,
	 * and blank or unparseable text gives null.
	 */
	public static Timestamp getTimestamp(Object value) {
		if (value == null) {
			return null;
		}

		if (value instanceof Timestamp) {
			return (Timestamp) value;
		} else if (value instanceof Date) {
			return new Timestamp(((Date) value).getTime());
		} else if (value instanceof String[]) {
			value = ((String[]) value)[0];
		}

		try {
			if (StringUtils.isBlank(value.toString()))
				return null;
			Date d = DateUtils.parseDateStrictly(value.toString(),pattern);
			return new Timestamp(d.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 將 request 參數取出放入 WParam，名稱轉為小寫
	 * 
	 * @param data
	 * @param request
	 */

	public static void set(WParam data, HttpServletRequest request) {
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			Object value = null;
			// A parameter with more than one value is stored as a String[] and a single one as a
			// String, so readers such as getString and getParameterValues must accept both shapes.
			// Names are lowercased, so "UserId" and "userid" map to the same key.
			if (request.getParameterValues(name) != null && request.getParameterValues(name).length > 1) {
				value = request.getParameterValues(name);
				name = name.toLowerCase();
			} else {
				value = request.getParameter(name);
				name = name.toLowerCase();
			}
			data.addParameter(name, value);
		}
	}

	/**
	 * 將 XML 資料取出成 WParam
	 * 
	 * @param data
	 * @param parent
	 */
	public static void set(WParam data, Node parent) {
		NodeList childs = parent.getChildNodes();

		for (int i = 0; i < childs.getLength(); i++) {
			Node cnode = childs.item(i);
			// Every direct child, whitespace text nodes included, is added under its lowercased
			// node name, so text nodes go in under "#text".
			String name = cnode.getNodeName().toLowerCase();
			String value = XMLUtil.getNodeValue(cnode);
			// The literal text "null" is stored as an empty string.
			if (value.equals("null"))
				value = "";
			data.addParameter(name, value);

		}
	}

	/**
	 * Each flat entry becomes <key>value</key> inside rootName, in the key order of getMap().
	 * Nested WParam values are skipped, and values that are blank after trimming are replaced by
	 * blank. Array and list values give only their first element, through getString.
	 */
	public static String toXml(WParam data, String rootName, String blank) {
		Iterator<String> it = data.getMap().keySet().iterator();
		StringBuffer sb = new StringBuffer("<").append(rootName).append(">\r\n");
		while (it.hasNext()) {
			String s = it.next();
			Object value = data.get(s);
			if (!(value instanceof WParam)) {
				String sa = getString(value);
				if (sa.trim().length() == 0)
					sb.append("<").append(s).append(">").append(blank).append("</").append(s).append(">");
				else
					sb.append("<").append(s).append(">").append(sa).append("</").append(s).append(">");
			}

		}
		sb.append("</").append(rootName).append(">");
		return sb.toString();

	}

	/**
	 * Same output as the three-argument toXml, with the root element fixed to param.
	 */
	public static String toXml(WParam data, String blank) {
		Iterator<String> it = data.getMap().keySet().iterator();
		StringBuffer sb = new StringBuffer("<param>\r\n");
		while (it.hasNext()) {
			String s = it.next();
			Object value = data.get(s);
			if (!(value instanceof WParam)) {
				String sa = getString(value);
				if (sa.trim().length() == 0)
					sb.append("<").append(s).append(">").append(blank).append("</").append(s).append(">");
				else
					sb.append("<").append(s).append(">").append(sa).append("</").append(s).append(">");
			}

		}
		sb.append("</param>");
		return sb.toString();

	}

	/**
	 * Here and in the getDay methods below, calendar fields use the JVM default time zone, and 0
	 * is returned when data.getDate gives null.
	 */
	public static int getDayDate(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		return gc.get(Calendar.DATE);
	}

	public static int getDayHour(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		return gc.get(Calendar.HOUR_OF_DAY);
	}

	public static int getDayMinute(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		return gc.get(Calendar.MINUTE);
	}

	public static int getDayMonth(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		// Calendar months count from 0, hence the + 1.
		return (gc.get(Calendar.MONTH) + 1);
	}

	public static int getDayTWYear(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		// This is the same year shift as getTDateString, so 2024 gives 113.
		return gc.get(Calendar.YEAR) - 1911;
	}

	public static int getDayYear(WParam data, String key) {
		Date d = data.getDate(key);
		if (d == null)
			return 0;
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(d.getTime());
		return gc.get(Calendar.YEAR);
	}

	public static String toJsonString(WParam data) {
		return Json2Utils.toJsonString(data);
	}

	/**
	 * Turns a parameter value into an array so that single- and multi-valued request parameters
	 * can be looped over alike. "a" becomes {"a"}, null stays null, and any other value must
	 * already be a String[] or the cast throws ClassCastException.
	 */
	public static String[] getParameterValues(Object value) {
		if(value == null)
			return null;
		if (value instanceof java.lang.String) {
			String v[] = new String[1];
			v[0] = value.toString();
			return v;
		}
		
		return (String[]) value;
	}
}
