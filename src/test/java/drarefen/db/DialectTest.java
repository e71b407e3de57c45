/*
 * Runs the Oracle and SQL Server agents over the H2 sources, checking paging, code lookup,
 * updates, sequences, CLOB reads and the rows captured by update queries. DBLoader's mode is a
 * global setting switched per case, and each test puts it back to 1 in finally so later tests see
 * mode 1. With mode 2, h2oracle is expected to report the kind oracle2.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import drarefen.vo.WParam;

/** Oracle and SQL Server agents, run on H2 in MODE=Oracle / MODE=MSSQLServer as the stand-in. */
class DialectTest {

    @ParameterizedTest
    @CsvSource({ "h2oracle, 1, oracle", "h2oracle, 2, oracle2", "h2mssql, 1, mssql" })
    void queryPageUpdateAndSequence(String ds, int mode, String kind) throws Exception {
        DbSupport.items(ds);
        DbSupport.exec(ds, "drop sequence if exists s_order", "create sequence s_order");
        DBLoader.instance().setMode(mode);
        try {
            WParam pm = new WParam();
            // Offset 1, two rows: id 1 is skipped and ids 2 and 3 come back, while pm receives the
            // full count of 5.
            List<WParam> page = QueryAgent.queryList(ds, "q_item", pm, 1, 2);
            assertEquals("2,3", page.stream().map(p -> p.getString("id")).collect(Collectors.joining(",")));
            assertEquals(5, pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD));
            assertEquals("Active", page.get(0).getString("status_name"));
            // only_a Y narrows q_item to status A, rows 1, 2 and 4.
            assertEquals(3, QueryAgent.queryList(ds, "q_item", new WParam().addAll("only_a", "Y")).size());

            DBAgent agent = new DBAgent();
            agent.startTransaction(ds);
            try {
                // getDbKind depends on both source and mode, e.g. h2oracle with mode 2 gives
                // oracle2.
                assertEquals(kind, agent.getDbKind());
                assertArrayEquals(new int[] { 1 }, agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 5, "id", 5)));
                assertEquals(1, agent.getSequence("order", "a"));
                assertEquals(2, agent.getSequence("order", "a"));
                assertEquals(1, agent.getSequence("invoice"));
                if (!kind.equals("mssql")) { // SQL Server has no "s.nextVal from dual"
                    assertEquals(1, agent.getSeq("s_order"));
                }
                assertFalse(agent.isError(), agent.getNowError());
            } finally {
                // Ended in finally so the connection is given back even when an assertion fails.
                agent.endTransaction();
            }
            // Read by a new query after the transaction, showing the qty 5 update was kept.
            assertEquals(5, QueryAgent.query(ds, "q_item", new WParam().addAll("name", "e")).getInt("qty"));
        } finally {
            DBLoader.instance().setMode(1);
        }
    }

    @ParameterizedTest
    @CsvSource({ "h2oracle, 1", "h2oracle, 2", "h2mssql, 1" })
    void clobKeepsLineBreaksUnderNameAndAlias(String ds, int mode) throws Exception {
        // The stored text has a line feed between a and b, built with char(10).
        DbSupport.exec(ds, "drop table if exists t_lob", "create table t_lob (id int, c clob)", "insert into t_lob values (1, 'a' || char(10) || 'b')");
        DBLoader.instance().setMode(mode);
        DBAgent agent = new DBAgent();
        try {
            agent.startTransaction(ds);
            // Passing the agent runs the query on its open connection, with the agent's kind
            // choosing the reader.
            WParam row = QueryAgent.queryByDirect(agent.getDbKind(), agent, "select c, c as note from t_lob");
            assertEquals("a\nb", row.get("c"));
            // An alias must read the same as the plain column name.
            assertEquals("a\nb", row.get("note"));
        } finally {
            agent.endTransaction();
            DBLoader.instance().setMode(1);
        }
    }

    /**
     * Wraps an inline two-parameter DAO in a DaoGroupBean under the agent's kind and opens its
     * connection through handleConnection; a caller with no agent must close it.
     */
    private static ExecuteBean updateQuery(DBAgent agent, String kind, String ds, String sql, WParam pm) throws Exception {
        DaoGroupBean group = new DaoGroupBean();
        group.setBean(kind, DaoLoader.loadDaoByXML("<dao><statement>" + sql + "</statement><parameter type=\"int\">qty</parameter><parameter type=\"int\">id</parameter></dao>"));
        ExecuteBean exeBean = new ExecuteBean(agent, pm, ds, group);
        exeBean.handleConnection();
        return exeBean;
    }

    @ParameterizedTest
    @CsvSource({ "h2oracle, 1", "h2oracle, 2", "pg, 1", "pg, 2" })
    void updateQueryReadsTheRowsOfItsTable(String ds, int mode) throws Exception {
        DbSupport.exec(ds, "drop table if exists t_asset", "create table t_asset (id int, qty int)", "insert into t_asset values (1, 10)");
        DBLoader.instance().setMode(mode);
        DBAgent agent = new DBAgent();
        try {
            agent.startTransaction(ds);
            String kind = agent.getDbKind();
            BaseQueryAgent qa = BaseQueryAgent.instance(kind);
            WParam pm = new WParam().addAll("qty", 5, "id", 1);
            // executeUpdateQuery returns the matching rows of t_asset, which still show qty 10,
            // and records the table name in pm under __TABLE.
            assertEquals(10, qa.executeUpdateQuery(updateQuery(agent, kind, ds, "update t_asset set qty = ? where id = ?", pm), pm).get(0).getInt("qty"));
            assertEquals("t_asset", pm.getString("__TABLE"));
            WParam insert = new WParam();
            // An insert statement yields its table name as well.
            qa.executeUpdateQuery(updateQuery(agent, kind, ds, "insert into t_asset values (?, ?)", insert), insert);
            assertEquals("t_asset", insert.getString("__TABLE"));

            // without an agent a failing query gives an empty list and its error in pm
            WParam bad = new WParam().addAll("qty", 5, "id", 1);
            // t_none does not exist, so this query fails.
            ExecuteBean noAgent = updateQuery(null, kind, ds, "update t_none set qty = ? where id = ?", bad);
            try {
                assertTrue(qa.executeUpdateQuery(noAgent, bad).isEmpty());
                assertFalse(bad.getString("nowError").isEmpty());
            } finally {
                // No agent owns this connection, so the test closes it itself.
                noAgent.closeConnection();
            }
        } finally {
            agent.endTransaction();
            DBLoader.instance().setMode(1);
        }
    }
}
