/*
 * Checks that each parameter type used by the add_types DAO binds its value into the insert and
 * also renders it into the now_sql text, including a type registered by the test itself. A second
 * test checks that the like types wrap a value with percent signs. The insert runs in a DBAgent
 * transaction. The rendered SQL is then compared with the expected text, and the stored row is
 * read back with a direct query.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import drarefen.db.statement.BaseStatement;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

class StatementAgentTest {

    /** A caller's own type: binds the value upper-cased. */
    static class UpperStatement extends BaseStatement {
        @Override
        public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
            // Writes at the bean's current index and then advances it; without addIndex the next
            // parameter would overwrite this position.
            pstm.setString(exeBean.getIndex(), exeBean.getPm().getString(parameter.getColumn()).toUpperCase());
            exeBean.addIndex();
        }

        @Override
        public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
            // Callable statements are not supported by this type.
            throw new SQLException("No this Type");
        }

        @Override
        public String getSQLString(ExecuteBean exeBean, Parameter parameter) {
            // The rendered form for now_sql must match what was bound, here the quoted upper-case
            // text.
            return "'" + exeBean.getPm().getString(parameter.getColumn()).toUpperCase() + "'";
        }
    }

    @Test
    void eachTypeBindsAndRendersIntoNowSql() throws Exception {
        String ds = DbSupport.MYSQL;
        DbSupport.exec(ds, "drop table if exists t_types",
                "create table t_types (i int, ni int, l bigint, d double, nd double, f float, sh smallint, s varchar(20), ns varchar(20),"
                        + " dt timestamp null, d2 timestamp null, tm time, ts timestamp null, sts timestamp null, ets timestamp null, op varchar(20),"
                        + " nw timestamp null, lp varchar(10), rp varchar(10), tr varchar(10), ds varchar(10), dn varchar(2), up varchar(10))");
        StatementAgent.add("Upper", new UpperStatement());
        // The user set on this thread is what ends up in the op column, and it is cleared again in
        // finally.
        ThreadCenter.setUser("tester");
        // Values arrive in mixed forms: numbers as text, an empty string that must become null, a
        // quote to be doubled, and dates in several patterns; nd, op, nw and dn are not given at
        // all.
        WParam pm = new WParam().addAll("i", "7", "ni", "", "l", 9000000000L, "d", "1.5", "f", 2.5f, "sh", 3, "s", "it's", "ns", "",
                "dt", "20240506", "d2", "2024/05/06 10:11:12", "tm", "10:11:12", "ts", "20240506101112", "sts", "2024/05/06 10:11:12",
                "ets", "2024-05-06", "lp", "ab", "rp", "ab", "tr", " x ", "ds", "2024/05/06", "up", "up");
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        try {
            assertArrayEquals(new int[] { 1 }, agent.executeUpdate("add_types", pm));
            assertFalse(agent.isError(), agent.getNowError());
        } finally {
            agent.endTransaction();
            ThreadCenter.setUser(null);
        }
        // nw is absent from the input but is filled into pm during the insert, so its time is read
        // back here to build the expected text.
        String now = pm.getTimeString("nw", "yyyy/MM/dd HH:mm:ss");
        // The expected text shows how values are converted. 20240506 becomes midnight of that day,
        // and ets becomes 23:59:59 of its day. "ab" is padded to five characters, on the left for
        // lp and on the right for rp. " x " is trimmed, 2024/05/06 is written as 20240506, dn
        // defaults to N and up is upper-cased.
        assertEquals("insert into t_types (i, ni, l, d, nd, f, sh, s, ns, dt, d2, tm, ts, sts, ets, op, nw, lp, rp, tr, ds, dn, up) values (7, null, 9000000000,"
                + " 1.5, null, 2.5, 3, 'it''s', null, '2024/05/06 00:00:00', '2024/05/06', '10:11:12', '2024/05/06 10:11:12',"
                + " '2024/05/06 00:00:00', '2024/05/06 23:59:59', 'tester', '" + now + "', '   ab', 'ab   ', 'x', '20240506', 'N', 'UP')",
                pm.getTrimString("now_sql"));

        WParam row = QueryAgent.queryByDirect(ds, null, "select * from t_types");
        assertEquals(7, row.getInt("i"));
        // Empty inputs were stored as SQL null, not as empty strings.
        assertNull(row.get("ni"));
        assertNull(row.get("ns"));
        assertEquals("it's", row.getString("s"));
        assertEquals("2024/05/06 00:00:00", row.getTimeString("dt", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024/05/06 00:00:00", row.getTimeString("d2", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024/05/06 10:11:12", row.getTimeString("ts", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024/05/06 23:59:59", row.getTimeString("ets", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("tester", row.getString("op"));
        assertEquals(now, row.getTimeString("nw", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("   ab", row.getString("lp"));
        assertEquals("20240506", row.getString("ds"));
        assertEquals("N", row.getString("dn"));
        assertEquals("UP", row.getString("up"));
    }

    @Test
    void likeTypesWrapTheValue() throws Exception {
        DbSupport.items(DbSupport.MYSQL);
        WParam pm = new WParam().addAll("a", "a", "b", "b", "c", "c", "d", "zz");
        String ids = QueryAgent.queryList(DbSupport.MYSQL, "q_item_like", pm).stream().map(p -> p.getString("id")).collect(Collectors.joining(","));
        assertEquals("1,2,3", ids);
        // Each like type places the percent sign differently: on both sides for a and zz, after
        // the value for b and before it for c; zz matches nothing, so the ids are 1,2,3.
        assertTrue(pm.getString("now_sql").contains("name like '%a%' or name like 'b%' or name like '%c' or name like '%zz%'"), pm.getString("now_sql"));
    }
}
