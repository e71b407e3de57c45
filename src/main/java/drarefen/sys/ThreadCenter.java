/*
 * Keeps per-thread context values in ThreadLocals behind static getters and setters. Each thread
 * sees only what it set itself, and values stay until unload removes them, so a pooled thread
 * carries them into its next task unless unload runs.
 */
package drarefen.sys;

import drarefen.Globals;

/*
 * 每個執行緒綁定的操作資訊（使用者、IP、語系、db space、debug）
 * 供其他的工具類使用，便於連帶關係，不需要每一個方法中都傳來傳去
 */
public class ThreadCenter
{
	private static final ThreadLocal<String> dbSpace = new ThreadLocal<String>();
	private static final ThreadLocal<String> opId = new ThreadLocal<String>();
	private static final ThreadLocal<String> opIp = new ThreadLocal<String>();
	private static final ThreadLocal<String> opLocale = new ThreadLocal<String>();
	/**
	 * Starts as false so getDebug never unboxes a null.
	 */
	private static final ThreadLocal<Boolean> debug = new ThreadLocal<Boolean>()
	{
	   @Override
	   protected Boolean initialValue() {
	       return false;
	   }
	};
	
	public static boolean getDebug(){
		// The global flag turns debug on for every thread, whatever the thread's own setting.
		return Globals.IS_SQL_DEBUG || debug.get();
	}
	
	public static void setDebug(boolean d){
		debug.set(d);
	}
	
	public static String getUser(){
		return opId.get();
	}
	
	public static void setUser(String id){
		opId.set(id);
	}

	public static String getIp(){
		return opIp.get();
	}
	
	public static void setIp(String ip){
		opIp.set(ip);
	}
	
	public static String getLocale(){
		return opLocale.get();
	}
	
	public static void setLocale(String locale){
		opLocale.set(locale);
	}
	
	public static String getDbSpace(){
		return dbSpace.get();
	}
	
	public static void setDbSpace(String sp){
		dbSpace.set(sp);
	}
	
	public void unload()
	{
		dbSpace.remove();
		opId.remove();
		opIp.remove();
		opLocale.remove();
		debug.remove();
	}

}
