/*
 * Runs DBAgent, DBAction and the transaction rules against the mysql and pg sources, most tests
 * first rebuilding t_item through DbSupport. The qty helper reads one row with no agent, so each
 * check sees what was committed. The tests cover commit and rollback, held connections reused
 * across transactions, batches with and without allowNoUpdate, inline XML DAOs, procedure out
 * parameters, the sequence table, database sequences and LOB writes.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import drarefen.sys.ThreadCenter;
import drarefen.util.DatePlus;
import drarefen.vo.WParam;

class DBAgentTest {

    /**
     * A null agent makes the read run on its own connection; -1 marks a missing row, a value no
     * seeded qty uses.
     */
    private static int qty(String ds, int id) {
        WParam row = QueryAgent.queryByDirect(ds, null, "select qty from t_item where id = " + id);
        return row == null ? -1 : row.getInt("qty");
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void transactionCommitsOrRollsBack(String ds) throws Exception {
        DbSupport.items(ds);
        DBAgent agent = new DBAgent();
        assertTrue(agent.startTransaction(ds));
        // created is given as text in yyyy/MM/dd HH:mm:ss form and is read back below as the same
        // timestamp.
        WParam pm = new WParam().addAll("id", 6, "name", "f", "qty", 60, "status", "A", "created", "2024/05/06 10:11:12");
        assertArrayEquals(new int[] { 1 }, agent.executeUpdate("add_item", pm));
        // The agent writes the statement with its values filled in into pm under now_sql.
        assertEquals("insert into t_item (id, name, qty, status, created) values (6, 'f', 60, 'A', '2024/05/06 10:11:12')", pm.getTrimString("now_sql"));
        agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 11, "id", 1));
        // getSQL still reports the insert, not the later update.
        assertTrue(agent.getSQL().startsWith("insert into t_item"), agent.getSQL());
        assertTrue(agent.endTransaction());
        assertEquals(60, qty(ds, 6));
        assertEquals(11, qty(ds, 1));
        // _locale en selects the en code list, so status A reads Open (en) instead of Active.
        WParam row = QueryAgent.query(ds, "q_item", new WParam().addAll("name", "f", "_locale", "en"));
        assertEquals("2024/05/06 10:11:12", row.getTimeString("created", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("2024/05/06", row.getString("created_day"));
        assertEquals("Open (en)", row.getString("status_name"));

        // a failing statement sets the error, later statements are skipped, and endTransaction rolls back
        agent.startTransaction(ds);
        agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 99, "id", 2));
        // id 1 already exists, so this insert fails on the primary key and puts the agent in
        // error.
        agent.executeUpdate("add_item", new WParam().addAll("id", 1, "name", "dup"));
        assertTrue(agent.isError());
        assertFalse(agent.getNowError().isEmpty());
        // Returns {0} even though row 3 exists, so this update never ran.
        assertArrayEquals(new int[] { 0 }, agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 98, "id", 3)));
        assertFalse(agent.endTransaction());
        // Row 2 keeps its seeded 20, so the update made before the failure was rolled back too.
        assertEquals(20, qty(ds, 2));

        // rollback on a held connection keeps it open until releaseConnection
        assertTrue(agent.holdConnection(ds));
        agent.startTransaction();
        agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 77, "id", 3));
        // The connection must still be open after rollback; only releaseConnection clears it,
        // after which getConnection returns null.
        agent.rollback();
        assertFalse(agent.getConnection().isClosed());
        assertTrue(agent.releaseConnection());
        assertNull(agent.getConnection());
        // 30 is row 3's seeded qty, so the 77 was discarded.
        assertEquals(30, qty(ds, 3));

        // endTransaction keeps a held connection too, so a second transaction runs on it
        assertTrue(agent.holdConnection(ds));
        agent.startTransaction();
        agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 31, "id", 3));
        assertTrue(agent.endTransaction());
        // startTransaction with no key runs on the held connection.
        assertTrue(agent.startTransaction());
        agent.executeUpdate("upd_item_qty", new WParam().addAll("qty", 32, "id", 3));
        assertTrue(agent.endTransaction());
        assertTrue(agent.releaseConnection());
        // 32 shows both transactions committed in order on the same connection.
        assertEquals(32, qty(ds, 3));
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void dbActionRunsOnTheThreadSpace(String ds) throws Exception {
        DbSupport.items(ds);
        // DBAction takes its source from the thread's db space rather than an argument, so it is
        // set here and cleared in finally for later tests on this thread.
        ThreadCenter.setDbSpace(ds);
        try {
            assertTrue(DBAction.execute(new WParam().addAll("qty", 1, "id", 1), "upd_item_qty"));
            // Several DAO names run in order with the same parameters in one call.
            assertTrue(DBAction.execute(new WParam().addAll("qty", 2, "id", 2), "upd_item_qty", "upd_item_qty"));
            // Parameters may also be given as alternating name and value arguments.
            assertTrue(DBAction.execute("upd_item_qty", "qty", 3, "id", 3));
            // Row 1 still reads 1 afterwards, so the update run before the failing insert was
            // undone along with it.
            assertFalse(DBAction.execute(new WParam().addAll("id", 1, "name", "dup"), "upd_item_qty", "add_item"));
        } finally {
            ThreadCenter.setDbSpace(null);
        }
        assertEquals(1, qty(ds, 1));
        assertEquals(2, qty(ds, 2));
        assertEquals(3, qty(ds, 3));
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void batchAndRawUpdates(String ds) throws Exception {
        DbSupport.items(ds);
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        // A plain SQL string returns its update counts.
        assertArrayEquals(new int[] { 1 }, agent.executeUpdate("update t_item set qty = 0 where id = 1"));
        // A list of SQL strings returns arrays; the first holds one count per statement.
        assertArrayEquals(new int[] { 1, 1 }, agent.executeUpdate(Arrays.asList("update t_item set qty = 2 where id = 2", "update t_item set qty = 3 where id = 3"))[0]);
        List<WParam> list = Arrays.asList(new WParam().addAll("qty", 4, "id", 4), new WParam().addAll("qty", 9, "id", 99));
        // true is allowNoUpdate: the id 99 row matches nothing and gives 0 without setting the
        // error.
        assertArrayEquals(new int[] { 1, 0 }, agent.executeUpdate("upd_item_qty", list, true)[0]);
        assertFalse(agent.isError());
        // An inline DAO: each parameter element names the pm field bound to the next ? mark, here
        // qty then id.
        String xml = "<root><dao><statement>update t_item set qty = ? where id = ?</statement>"
                + "<parameter type=\"int\">qty</parameter><parameter type=\"int\">id</parameter></dao></root>";
        assertArrayEquals(new int[] { 1 }, agent.executeUpdateXml(xml, new WParam().addAll("qty", 5, "id", 5)));
        // The list form with allowNoUpdate again gives 1 for id 4 and 0 for id 99.
        assertArrayEquals(new int[] { 1, 0 }, agent.executeUpdateXml(xml, list, true));
        assertTrue(agent.endTransaction());
        assertEquals(0, qty(ds, 1));
        assertEquals(4, qty(ds, 4));
        assertEquals(5, qty(ds, 5));

        // without allowNoUpdate a batch row that touches nothing is an error
        agent.startTransaction(ds);
        // The second statement touches no row, so the batch is an error and is rolled back; row 1
        // stays at the 0 set earlier.
        agent.executeUpdate(Arrays.asList("update t_item set qty = 7 where id = 1", "update t_item set qty = 7 where id = 99"));
        assertTrue(agent.isError());
        assertFalse(agent.endTransaction());
        agent.startTransaction(ds);
        // This form has no allowNoUpdate flag, so the id 99 row fails the same way.
        agent.executeUpdate("upd_item_qty", list);
        assertTrue(agent.isError());
        assertFalse(agent.endTransaction());
        assertEquals(0, qty(ds, 1));
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void procedureCallsReturnOutParameters(String ds) throws Exception {
        // MariaDB gets a procedure with an out parameter, PostgreSQL a function with out
        // parameters; both are invoked through the same {call ...} DAOs.
        if (ds.equals(DbSupport.MYSQL)) {
            DbSupport.exec(ds, "drop procedure if exists p_add", "create procedure p_add(in a int, in b int, out total int) begin set total = a + b; end",
                    "drop procedure if exists p_when", "create procedure p_when(in d datetime, out od datetime, out ot time) begin set od = d + interval 10 hour; set ot = '10:11:12'; end");
        } else {
            DbSupport.exec(ds, "drop function if exists p_add(int, int)",
                    "create function p_add(a int, b int, out total int) as $$ begin total := a + b; end $$ language plpgsql",
                    "drop function if exists p_when(timestamp)",
                    "create function p_when(d timestamp, out od timestamp, out ot time) as $$ begin od := d + interval '10 hours'; ot := '10:11:12'; end $$ language plpgsql");
        }
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        // call_add is a named DAO; out parameters come back in the returned WParam under their
        // names.
        assertEquals(5, agent.executeCall("call_add", new WParam().addAll("a", 2, "b", 3)).getInt("total"));
        String xml = "<root><dao><statement>{call p_add(?, ?, ?)}</statement><parameter type=\"int\">a</parameter>"
                + "<parameter type=\"int\">b</parameter><parameter type=\"int\" out=\"1\">total</parameter></dao></root>";
        // out="1" marks total as an out parameter, read back as 4 + 5 = 9.
        assertEquals(9, agent.executeCallXML(xml, new WParam().addAll("a", 4, "b", 5)).getInt("total"));

        // date2 "now()" binds today's date only; timestamp and time out parameters keep their time
        xml = "<root><dao><statement>{call p_when(?, ?, ?)}</statement><parameter type=\"date2\">now()</parameter>"
                + "<parameter type=\"timestamp\" out=\"1\">od</parameter><parameter type=\"time\" out=\"1\">ot</parameter></dao></root>";
        // The input is date2 now(), so p_when receives today with no time part and adds ten hours.
        WParam when = agent.executeCallXML(xml, new WParam());
        assertFalse(agent.isError(), agent.getNowError());
        // Today's date at 10:00:00: midnight plus the ten hours added by p_when.
        assertEquals(DatePlus.getDateString("yyyy/MM/dd") + " 10:00:00", when.getTimeString("od", "yyyy/MM/dd HH:mm:ss"));
        assertEquals("10:11:12", when.getTimeString("ot", "HH:mm:ss"));
        assertTrue(agent.endTransaction());
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void sequencesCountFromOnePerNameAndId(String ds) throws Exception {
        DbSupport.items(ds);
        // Emptied so that the id 1 drawn below by add_item_seq does not collide with seeded row 1.
        DbSupport.exec(ds, "delete from t_item");
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        // Counts are kept per name and separately per name and id pair, each starting at 1 in the
        // freshly created t_seq.
        assertEquals(1, agent.getSequence("order"));
        assertEquals(2, agent.getSequence("order"));
        assertEquals(1, agent.getSequence("order", "2024"));
        assertEquals(1, agent.getSequence("order", "2025"));
        assertEquals(2, agent.getSequence("order", "2024"));
        WParam pm = new WParam().addAll("name", "s", "qty", 1);
        agent.executeUpdate("add_item_seq", pm);
        // add_item_seq writes its drawn id back into pm; it gets 1, so it counts apart from the
        // order counters above.
        assertEquals(1, pm.getInt("id"));
        assertFalse(agent.isError());
        assertTrue(agent.endTransaction());
        // qty 1 at id 1 shows the row was committed with the drawn id.
        assertEquals(1, qty(ds, 1));
    }

    @Test
    void databaseSequenceAndIncKey() throws Exception {
        DbSupport.items(DbSupport.PG);
        DbSupport.exec(DbSupport.PG, "delete from t_item", "drop sequence if exists s_order", "create sequence s_order");
        DBAgent agent = new DBAgent();
        agent.startTransaction(DbSupport.PG);
        assertEquals(1, agent.getSeq("s_order"));
        // getSeq reads a database sequence; S_ORDER continues at 2, so the name matches regardless
        // of case.
        assertEquals(2, agent.getSeq("S_ORDER"));
        WParam row = new WParam().addAll("name", "q");
        agent.executeUpdate("add_item_dbseq", row);
        // add_item_dbseq takes the next value, 3, from the same sequence and stores it in row.
        assertEquals(3, row.getInt("id"));
        assertTrue(agent.endTransaction());

        // The same agent then opens a transaction on the mysql source, after its pg transaction
        // has ended.
        DbSupport.exec(DbSupport.MYSQL, "drop table if exists t_auto", "create table t_auto (id int auto_increment primary key, name varchar(10))");
        agent.startTransaction(DbSupport.MYSQL);
        WParam pm = new WParam().addAll("name", "x");
        agent.executeUpdate("add_auto", pm);
        agent.executeUpdate("add_auto", pm);
        // The generated key of the latest insert is written to pm, so two inserts leave id 2.
        assertEquals(2, pm.getInt("id"));
        assertTrue(agent.endTransaction());
    }

    @ParameterizedTest
    @ValueSource(strings = { DbSupport.MYSQL, DbSupport.PG })
    void lobUpdates(String ds) throws Exception {
        // bytea on PostgreSQL, blob on MariaDB.
        String bin = ds.equals(DbSupport.PG) ? "bytea" : "blob";
        DbSupport.exec(ds, "drop table if exists t_lob", "create table t_lob (id int, c text, b " + bin + ")", "insert into t_lob (id) values (1)");
        DBAgent agent = new DBAgent();
        agent.startTransaction(ds);
        // Arguments are table, column and a where clause as text; a clause matching no row returns
        // {0} rather than an error.
        assertArrayEquals(new int[] { 1 }, agent.updateClob("t_lob", "c", "id=1", "hello"));
        assertArrayEquals(new int[] { 1 }, agent.updateBlob("t_lob", "b", "id=1", "abc".getBytes()));
        assertArrayEquals(new int[] { 0 }, agent.updateClob("t_lob", "c", "id=2", "none"));
        assertArrayEquals(new int[] { 0 }, agent.updateBlob("t_lob", "b", "id=2", new byte[] { 4 }));
        assertTrue(agent.endTransaction());
        WParam row = QueryAgent.queryByDirect(ds, null, "select c, b from t_lob where id = 1");
        assertEquals("hello", row.getString("c"));
        Object b = row.get("b"); // MysqlAgent reads a blob back as UTF-8 text
        // Accepts either a byte array or text, since the two agents return the blob differently.
        assertEquals("abc", b instanceof byte[] ? new String((byte[]) b) : b);
        if (ds.equals(DbSupport.MYSQL)) { // also under an alias
            assertEquals("abc", QueryAgent.queryByDirect(ds, null, "select b as pic from t_lob where id = 1").get("pic"));
        }
    }
}
