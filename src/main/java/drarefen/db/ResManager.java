/*
 * get returns the key it is given, unchanged; nothing is looked up.
 */
package drarefen.db;

public class ResManager {
	private ResManager() {
			
	}
	public static String get(String key){
		return key;
	}
}
