/*
 * Checks CodeLoader with pooling off and on, as the parameterized method runs once per flag. It
 * seeds t_code on the h2mssql source, then expects the level set to combine fixed entries with
 * rows read by a statement and to show a row added mid-test. It also expects locale lookups, value
 * lookups and unknown names to give the lists or empty results asserted. The finally block puts
 * the flag back to false.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import drarefen.vo.WParam;

class CodeLoaderTest {

    /**
     * Joins the name field of each row with commas, so an ordered list reads as None,Low,Top.
     */
    private static String names(List<WParam> list) {
        return list.stream().map(p -> p.getString("name")).collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void loadCodeFromFileLocaleAndStatement(boolean pool) throws Exception {
        // statement codes run on the "default" data source, here the first key of the registered map
        String ds = DbSupport.MSSQL;
        DbSupport.exec(ds, "drop table if exists t_code", "create table t_code (code int, name varchar(10))", "insert into t_code values (1, 'Low')");
        // Set after the table exists; the level list below must still change when a row is added,
        // so a statement code is reloaded even with pooling on.
        CodeLoader.setUsePool(pool);
        try {
            List<WParam> level = CodeLoader.loadCode("level");
            assertEquals("None,Low,Top", names(level));
            // The third entry, Top, has code 9 and stays after both table rows.
            assertEquals(9, level.get(2).get("code"));
            DbSupport.exec(ds, "insert into t_code values (2, 'High')");
            assertEquals("None,Low,High,Top", names(CodeLoader.loadCode("level")));

            assertEquals("Active,Closed", names(CodeLoader.loadCode("item_status")));
            assertEquals("Open (en)", names(CodeLoader.loadCode("item_status", "en")));
            // An unknown locale falls back to the default list.
            assertEquals("Active,Closed", names(CodeLoader.loadCode("item_status", "fr")));
            assertEquals("Closed", CodeLoader.loadCodeValue("item_status", "code", "name", "C"));
            // A value with no match yields an empty string, not null.
            assertEquals("", CodeLoader.loadCodeValue("item_status", "code", "name", "X"));

            assertTrue(CodeLoader.loadCode("nope").isEmpty());
            // Yet level asked for in en gives an empty list.
            assertTrue(CodeLoader.loadCode("level", "en").isEmpty());
            assertEquals("", CodeLoader.loadCodeValue("nope", "code", "name", "A"));
        } finally {
            CodeLoader.setUsePool(false);
        }
    }
}
