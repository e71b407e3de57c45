/*
 * Runs the same insert-then-page demo against two registered data sources. main builds a TreeMap
 * of Druid pools keyed "mysql" and "pg" and hands it to DBLoader with the sequence table name
 * before calling run for each key, so every agent and query call inside run can address its source
 * by key. The pools are closed after both runs. run issues its DDL and three inserts on one
 * DBAgent transaction, reports commit or rollback, then reads the first page of a filtered query
 * whose total count comes back in the parameter object.
 */
package drarefen.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;

import drarefen.db.BaseQueryAgent;
import drarefen.db.DBAgent;
import drarefen.db.DBLoader;
import drarefen.db.QueryAgent;
import drarefen.vo.WParam;

/**
 * The calling application's part: registers the data sources, then inserts and queries rows on
 * MariaDB and PostgreSQL through the DAOs in example/resources. URLs and credentials are the
 * system properties example.mysql.url / .user / .password and example.pg.url / .user / .password.
 */
public class Example {

    /**
     * Builds an unstarted pool for one kind: each setting is the system property
     * example.<kind>.url, .user or .password when set, else the given default, and the password
     * defaults to empty.
     */
    private static DruidDataSource ds(String kind, String url, String user) {
        DruidDataSource ds = new DruidDataSource();
        ds.setUrl(System.getProperty("example." + kind + ".url", url));
        ds.setUsername(System.getProperty("example." + kind + ".user", user));
        ds.setPassword(System.getProperty("example." + kind + ".password", ""));
        return ds;
    }

    public static void main(String[] args) {
        Map<String, DataSource> map = new TreeMap<>();
        map.put("mysql", ds("mysql", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&sessionVariables=optimizer_switch='derived_merge=off'", "root"));
        map.put("pg", ds("pg", "jdbc:postgresql://127.0.0.1:5432/test", "postgres"));
        // Registered before run, which addresses each source only by these map keys.
        DBLoader.instance().setDataSourceMap(map);
        // run recreates this example_seq table on each source before inserting.
        DBLoader.instance().setSequenceTable("example_seq");
        for (String key : Arrays.asList("mysql", "pg")) {
            run(key);
        }
        // The cast holds because every value in the map was built by ds.
        map.values().forEach(ds -> ((DruidDataSource) ds).close());
    }

    private static void run(String key) {
        DBAgent agent = new DBAgent();
        // A fresh agent per key; the drops, creates and inserts below are all issued on the
        // transaction opened here.
        agent.startTransaction(key);
        agent.executeUpdate("drop table if exists example_item");
        agent.executeUpdate("drop table if exists example_seq");
        agent.executeUpdate("create table example_item (id int primary key, name varchar(20), qty int, status varchar(2))");
        agent.executeUpdate("create table example_seq (name varchar(50), id varchar(50), seq int)");
        // add_example_item is a named DAO taking a parameter object; no id is passed in.
        agent.executeUpdate("add_example_item", new WParam().addAll("name", "pen", "qty", 5, "status", "A"));
        agent.executeUpdate("add_example_item", new WParam().addAll("name", "ink", "qty", 1, "status", "C"));
        agent.executeUpdate("add_example_item", new WParam().addAll("name", "pad", "qty", 8, "status", "A"));
        // endTransaction returns false when it rolled back, and getMsg then holds the reason.
        System.out.println(key + ": insert " + (agent.endTransaction() ? "committed" : "rolled back: " + agent.getMsg()));

        WParam pm = new WParam().addAll("min_qty", 2);
        // Offset 0, size 1: only the first matching row is returned, while the count of all
        // matching rows is written back into pm under KEY_TOTAL_RECORD; of pen 5, ink 1 and pad 8,
        // two rows have qty >= 2.
        List<WParam> page = QueryAgent.queryList(key, "q_example_item", pm, 0, 1);
        System.out.println(key + ": qty >= 2, total " + pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD) + ", first page:");
        for (WParam row : page) {
            // status_name is not a column of example_item; it comes from the q_example_item query
            // itself.
            System.out.println("  " + row.getString("id") + " " + row.getString("name") + " " + row.getString("qty") + " " + row.getString("status_name"));
        }
    }
}
