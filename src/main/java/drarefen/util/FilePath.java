/*
 * Finds the file and log base directories once and caches them in static fields. A config value
 * wins; otherwise the directory two levels above service_config.xml on the classpath is used;
 * otherwise the result is empty. An empty result is not cached, so the lookup repeats on the next
 * call.
 */
package drarefen.util;

import java.io.File;

import drarefen.db.ConfigAgent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class FilePath 
{
	private static String file_dir="";
	private static String log_dir="";
	
	public static String get()
	{
		if(StringUtils.isEmpty(file_dir))
		{
			file_dir = ConfigAgent.getConfigValue("file_dir");
			if(StringUtils.isEmpty(file_dir)){
				// With service_config.xml at /app/WEB-INF/classes/service_config.xml this gives
				// /app/WEB-INF/; a resource that is missing or not a plain file gives null.
				File f = FileUtils.toFile(FilePath.class.getClassLoader().getResource("service_config.xml"));
				if(f != null && f.exists())
					file_dir = f.getParentFile().getParentFile().getPath() + File.separator;
				else
					file_dir = "";
			}
		}
		if(!StringUtils.isEmpty(file_dir) && !file_dir.endsWith("\\") && !file_dir.endsWith("/")){
			file_dir += File.separator;
		}
		return file_dir;
	}
	
	public static String getLogDir()
	{
		if(StringUtils.isEmpty(log_dir))
		{
			log_dir = ConfigAgent.getConfigValue("log_dir");
			if(StringUtils.isEmpty(log_dir)){
				File f = FileUtils.toFile(FilePath.class.getClassLoader().getResource("service_config.xml"));
				if(f != null && f.exists())
					log_dir = f.getParentFile().getParentFile().getPath() + File.separator;
				else
					log_dir = "";
			}
		}
		if(!StringUtils.isEmpty(log_dir) && !log_dir.endsWith("\\") && !log_dir.endsWith("/")){
			log_dir += File.separator;
		}
		return log_dir;
	}
	

}
