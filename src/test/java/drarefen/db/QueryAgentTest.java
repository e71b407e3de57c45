/*
 * Runs QueryAgent against both the MySQL and PostgreSQL data sources filled by DbSupport.items,
 * which the assertions treat as t_item rows with ids 1 to 5. Queries are reached by DAO name, by
 * the thread's db space, through an explicit DBAgent transaction, by direct SQL and by inline DAO
 * XML. Paging takes a zero-based start and a row count, with 0, 0 meaning all rows. The unpaged
 * count is written into the parameter under KEY_TOTAL_RECORD.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

class QueryAgentTest {

    /**
     * Joins the id column of each row with commas so an expected order can be compared as one
     * string.
     */
    private static String ids(List<WParam> list) {
        return list.stream().map(p -> p.getString("id")).collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void queryByDaoKeyWithConditionsPagingAndConvert(String ds) throws Exception {
        DbSupport.items(ds);
        assertEquals("1,2,3,4,5", ids(QueryAgent.queryList(ds, "q_item", new WParam())));
        assertEquals("2,4", ids(QueryAgent.queryList(ds, "q_item", new WParam().addAll("minqty", 20, "only_a", "Y"))));
        // qty_gt 20 and qty_le 40 keep quantities 30 and 40, which are ids 3 and 4.
        assertEquals("3,4", ids(QueryAgent.queryList(ds, "q_item", new WParam().addAll("qty_gt", 20, "qty_le", 40))));
        assertEquals("3,5", ids(QueryAgent.queryList(ds, "q_item", new WParam().addAll("not_status", "A"))));
        assertEquals("5,4,3,2,1", ids(QueryAgent.queryList(ds, "q_item", new WParam(), 0, 0, "id desc")));
        assertEquals("5,4,3", ids(QueryAgent.queryList(ds, "q_item", new WParam(), 0, 3, "id desc")));
        // q_item_desc lists 5,4,3,2,1; starting at 1 and taking 2 skips id 5 and returns 4,3.
        assertEquals("4,3", ids(QueryAgent.queryList(ds, "q_item_desc", new WParam(), 1, 2)));

        WParam pm = new WParam();
        // Start 2 with count 2 over ids 1 to 5 gives 3,4, while the total written into pm is still
        // 5.
        List<WParam> page = QueryAgent.queryList(ds, "q_item", pm, 2, 2);
        assertEquals("3,4", ids(page));
        assertEquals(5, pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD));
        // status_name is a converted column, so rows 3 and 4 carry different labels.
        assertEquals("Closed", page.get(0).getString("status_name"));
        assertEquals("Active", page.get(1).getString("status_name"));
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void queryByThreadSpaceAgentGroupByAndInLists(String ds) throws Exception {
        DbSupport.items(ds);
        // The db space is per thread, and the overloads without a data source name use it; it is
        // reset to null in finally so it cannot leak into other tests on this thread.
        ThreadCenter.setDbSpace(ds);
        try {
            WParam row = QueryAgent.query("q_item", new WParam().addAll("name", "c"));
            assertEquals(30, row.getInt("qty"));
            // No matching row gives null, and an unknown DAO name gives an empty list rather than
            // an exception.
            assertNull(QueryAgent.query("q_item", new WParam().addAll("name", "zz")));
            assertTrue(QueryAgent.queryList("no_such_dao", new WParam()).isEmpty());
        } finally {
            ThreadCenter.setDbSpace(null);
        }
        List<WParam> sums = QueryAgent.queryList(ds, "q_item_sum", new WParam());
        assertEquals("C", sums.get(0).getString("status"));
        assertEquals(80, sums.get(0).getInt("total_qty"));

        // InString values are bound, so a backslash is plain text on MariaDB too
        WParam in = new WParam().addAll("names", new String[] { "a", "b" }, "qtys", new int[] { 50 }, "codes", new String[] { "C", "D:\\" });
        // Each array becomes an in list: names a and b match ids 1 and 2, and the qty and status
        // lists add ids 3 and 5, giving 1,2,3,5.
        assertEquals("1,2,3,5", ids(QueryAgent.queryList(ds, "q_item_in", in)));
        assertTrue(in.getString("now_sql").contains("in ('a','b') or qty in (50) or status in ('C','D:\\')"), in.getString("now_sql"));

        DBAgent agent = new DBAgent();
        // Queries passed the agent run inside the transaction it started; endTransaction sits in
        // finally so the transaction is ended even when an assertion fails.
        assertTrue(agent.startTransaction(ds));
        try {
            assertEquals("4,5", ids(QueryAgent.queryList(agent, "q_item", new WParam().addAll("qty_gt", 30))));
            assertEquals("2", QueryAgent.query(agent, "select id from t_item where qty = 20").getString("id"));
            assertTrue(agent.getSQL().contains("qty > 30"), agent.getSQL());
            // executeSQL with a start and count of 0 returns every row of the raw SQL.
            assertEquals("4,5", ids(BaseQueryAgent.instance(ds).executeSQL(null, agent, "select id from t_item where qty > 30 order by id", 0, 0)));
        } finally {
            agent.endTransaction();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void directAndXmlQueries(String ds) throws Exception {
        DbSupport.items(ds);
        assertEquals("4,5", ids(QueryAgent.queryListByDirect(ds, null, "select id from t_item where qty > 30 order by id")));
        assertEquals("d", QueryAgent.queryByDirect(ds, null, "select name from t_item where id = 4").getString("name"));
        // Start 1 with count 2 skips id 1 and returns 2,3.
        assertEquals("2,3", ids(QueryAgent.queryListByDirect(ds, null, "select id from t_item order by id", 1, 2)));

        // The inline DAO writes >= as &gt;= because it is XML; its single int parameter is read
        // from the qty key.
        String xml = "<root><dao><statement>select id from t_item where qty &gt;= ? order by id</statement>"
                + "<parameter type=\"int\">qty</parameter></dao></root>";
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        try {
            assertEquals("3,4,5", ids(agent.queryListByXML(xml, new WParam().addAll("qty", 30))));
            WParam pm = new WParam().addAll("qty", 20);
            // qty >= 20 matches ids 2 to 5; start 1 with count 2 gives 3,4, and the total record
            // count is 4.
            assertEquals("3,4", ids(QueryAgent.queryListByXML(ds, agent, xml, pm, 1, 2)));
            assertEquals(4, pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD));
        } finally {
            agent.endTransaction();
        }
    }

    @org.junit.jupiter.api.Test
    void modeTwoUsesThePostgresql2Kind() throws Exception {
        DbSupport.items(DbSupport.PG);
        // Mode 2 makes the PostgreSQL data source resolve to the postgresql2 kind; the mode lives
        // on the shared DBLoader instance, so it is set back to 1 in finally.
        DBLoader.instance().setMode(2);
        try {
            WParam pm = new WParam();
            // Start 1 with count 2 gives 2,3 under this kind as well, with the full count of 5.
            List<WParam> page = QueryAgent.queryList(DbSupport.PG, "q_item", pm, 1, 2);
            assertEquals("2,3", ids(page));
            assertEquals(5, pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD));
            try (java.sql.Connection con = DBLoader.getDataSource(DbSupport.PG).getConnection()) {
                assertEquals("postgresql2", DBUtil.getDBKind(con, 2));
            }
        } finally {
            DBLoader.instance().setMode(1);
        }
    }
}
