package drarefen.db;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * Registers the test data sources with DBLoader as a calling application does: MariaDB and
 * PostgreSQL on this machine, H2 in Oracle and SQL Server mode as their stand-ins.
 */
public final class DbSupport {
    public static final String MYSQL = "mysql", PG = "pg", ORACLE = "h2oracle", MSSQL = "h2mssql";

    static {
        Map<String, DataSource> map = new TreeMap<>();
        map.put(MYSQL, ds(System.getProperty("test.mysql.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&sessionVariables=lock_wait_timeout=10,innodb_lock_wait_timeout=10,optimizer_switch='derived_merge=off'"), "root", ""));
        map.put(PG, ds(System.getProperty("test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test?options=-c%20lock_timeout=10000"), "postgres", ""));
        map.put(ORACLE, ds("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", ""));
        map.put(MSSQL, ds("jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", ""));
        DBLoader.instance().setDataSourceMap(map);
        DBLoader.instance().setSequenceTable("t_seq");
    }

    private DbSupport() {
    }

    private static DataSource ds(String url, String user, String password) {
        DruidDataSource ds = new DruidDataSource();
        ds.setUrl(url);
        ds.setUsername(user);
        ds.setPassword(password);
        ds.setMaxWait(10000);
        return ds;
    }

    /** Runs each statement on its own, outside the library. */
    public static void exec(String dsKey, String... sqls) throws Exception {
        try (Connection con = DBLoader.getDataSource(dsKey).getConnection(); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Creates t_item with rows 1..5 (qty 10..50, status A A C A C) and an empty t_seq. */
    public static void items(String dsKey) throws Exception {
        exec(dsKey, "drop table if exists t_item", "drop table if exists t_seq",
                "create table t_item (id int primary key, name varchar(50), qty int, status varchar(2), created timestamp null)",
                "create table t_seq (name varchar(50), id varchar(50), seq int)",
                "insert into t_item (id, name, qty, status) values (1, 'a', 10, 'A'), (2, 'b', 20, 'A'), (3, 'c', 30, 'C'), (4, 'd', 40, 'A'), (5, 'e', 50, 'C')");
    }
}
