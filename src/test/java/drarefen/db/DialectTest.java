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
            List<WParam> page = QueryAgent.queryList(ds, "q_item", pm, 1, 2);
            assertEquals("2,3", page.stream().map(p -> p.getString("id")).collect(Collectors.joining(",")));
            assertEquals(5, pm.getInt(BaseQueryAgent.KEY_TOTAL_RECORD));
            assertEquals("Active", page.get(0).getString("status_name"));
            assertEquals(3, QueryAgent.queryList(ds, "q_item", new WParam().addAll("only_a", "Y")).size());

            DBAgent agent = new DBAgent();
            agent.startTransaction(ds);
            try {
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
                agent.endTransaction();
            }
            assertEquals(5, QueryAgent.query(ds, "q_item", new WParam().addAll("name", "e")).getInt("qty"));
        } finally {
            DBLoader.instance().setMode(1);
        }
    }
}
