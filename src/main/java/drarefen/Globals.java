package drarefen;

import drarefen.db.ConfigAgent;

/**
 * <p>
 * 系統全域變數
 * </p>
 */
public class Globals {

    /**
     * 是否要印出 SQL log
     */
    public static boolean IS_SQL_DEBUG = ConfigAgent.getConfigValue("sql_debug").equalsIgnoreCase("true");
}
