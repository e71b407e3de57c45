package drarefen.db;

import java.util.Map;
import java.util.TreeMap;

/**
 * The tables DaoGenerator has read, keyed by table name.
 */
public class SchemaInfo {
    private Map<String, TableInfo> tables = new TreeMap<String, TableInfo>();

    public Map<String, TableInfo> getTables() {
        return tables;
    }

    /**
     * Returns the TableInfo for this name, adding an empty one the first time.
     */
    public TableInfo addTable(String name) {
        return tables.computeIfAbsent(name, TableInfo::new);
    }
}
