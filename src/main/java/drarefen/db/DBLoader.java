/*
 * Holds the process-wide data sources and settings behind one eagerly created singleton. The
 * constructor runs DaoLoader.init, so creating any DBLoader, the singleton included, loads the DAO
 * definitions. The instance setters write into the singleton's fields rather than this object's,
 * so a separately created DBLoader configures the shared state. The static getters read from the
 * singleton, and DBAgent looks up its DataSource here by key.
 */
package drarefen.db;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * <p>Title: DAT Access Loader </p>
 * <p>Description: This class is used to accomplish the DATAccess init.
 * </p>
 *
 */

public class DBLoader {

    // db类型
    public static final String MYSQL = "mysql";
    public static final String POSTGRESQL = "postgresql";
    public static final String POSTGRESQL2 = "postgresql2";
    public static final String MSSQL = "mssql";
    public static final String ORACLE = "oracle";
    public static final String ORACLE2 = "oracle2";

    /**
     * Key used when no data-source space is set for the thread.
     */
    protected static final String DSDEFAULTKEY = "default";
    protected static final String CLUSTERDSDEFAULTKEY = "default";

    protected String sequenceTable;

    /**
     * Passed by DBAgent to DBUtil.getDBKind whenever it opens a connection.
     */
    protected int mode = 1;

    // 数据源
    protected Map<String, DataSource> datasourceMap = new TreeMap<String, DataSource>();

    protected Map<String, Map<String, Object>> dataSourceCluster = new TreeMap<String, Map<String, Object>>();

    private Map<String, List<String>> months = new TreeMap<String, List<String>>();

    /**
     * Created when the class loads, so DaoLoader.init runs at that point.
     */
    private static DBLoader dBLoader = new DBLoader();
    
    public DBLoader(){
        DaoLoader.init();
    }

    public static DBLoader instance() {
        return dBLoader;
    }

    public static Map<String, List<String>> getMonths() {
        return dBLoader.months;
    }

    /**
     * Writes to the singleton, not to this instance.
     */
    public void setSequenceTable(String st) {
    	dBLoader.sequenceTable = st;
    }

    public String getSequenceTable() {
        return dBLoader.sequenceTable;
    }

    public void setMode(int mode) {
    	dBLoader.mode = mode;
    }

    public int getMode() {
        return dBLoader.mode;
    }

    public static DataSource getDataSource() {
        return dBLoader.datasourceMap.get(DSDEFAULTKEY);
    }

    public static DataSource getDataSource(String key) {
        // Returns null for an unknown key; DBAgent then reports failure.
        return dBLoader.datasourceMap.get(key);
    }

    public void setDataSource(DataSource datasource) {
    	dBLoader.datasourceMap.put(DSDEFAULTKEY,datasource);
    }

    public void setDataSourceMap(Map<String, DataSource> datasource) {
    	// Stores the caller's map object itself, so the default entry added below also goes into
    	// that map.
    	dBLoader.datasourceMap = datasource;

        if (dBLoader.datasourceMap != null
                && !dBLoader.datasourceMap.isEmpty()
                && !dBLoader.datasourceMap.containsKey(DSDEFAULTKEY)) {
            // default不存在，取一个数据源为default
            String key = dBLoader.datasourceMap.keySet().iterator().next();
            DataSource ds = dBLoader.datasourceMap.get(key);
            dBLoader.datasourceMap.put(DSDEFAULTKEY,ds);
        }
    }

    public static Map<String, DataSource> getDatasourceMap() {
        return dBLoader.datasourceMap;
    }

}
