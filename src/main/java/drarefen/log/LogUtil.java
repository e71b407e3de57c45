/*
 * Appends timestamped lines to per-day log files inside monthly folders under the log directory;
 * the exception overload turns a stack trace into text and takes the same path. Write failures are
 * printed, never thrown.
 */
package drarefen.log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import drarefen.util.DatePlus;
import drarefen.util.FilePath;
import drarefen.util.FileUtil;

public class LogUtil 
{
	static String logDir = FilePath.getLogDir() + "log" + File.separator;

	public static void write(String data)
	{
		write("", data);
	}

	public static void write(String category, String data)
	{
		try {
			String ym = DatePlus.getDateString("yyyyMM");
			if (!FileUtil.exists(logDir + File.separator + ym))
			{
				FileUtil.mkdirs(logDir + File.separator + ym);
			}			
			// Opened in append mode; the file name is the category plus the day of month, so
			// category "sql" on day 05 writes sql05.log, and the default empty category gives
			// 05.log.
			try (FileWriter file = new FileWriter(logDir + ym + File.separator + category + DatePlus.getDateString("dd") + ".log", true)) {
				file.write(DatePlus.getDateString("yyyy/MM/dd HH:mm:ss"));
				file.write("	");
				file.write(new StringBuffer(data).append("\r\n").toString());
				file.flush();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void write(String category, Exception e)
	{
		write(category, stack2string(e));
	}
	
	public static String stack2string(Exception e) 
	{
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e2) {
			return "bad stack2string";
		}
	}
}
