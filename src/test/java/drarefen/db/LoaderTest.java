/*
 * Exercises the loader layer: ConfigAgent lookups and the debug flags, switching ResourceAgent
 * between its folder and normal resource types, the DBLoader data source map and its default rule,
 * and DaoLoader's per-kind DAO groups with and without the pool. ResourceAgent's resource type,
 * the DBLoader map and the DaoLoader pool flag are static state. Each test therefore puts them
 * back in a finally block before any later assertion relies on the defaults.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import drarefen.Globals;
import drarefen.agent.ResourceAgent;
import drarefen.sys.ThreadCenter;
import drarefen.util.XMLUtil;
import drarefen.vo.WParam;

class LoaderTest {

    @Test
    void configValuesAndDirectoryResource(@TempDir Path dir) throws Exception {
        // The dao_pool setting reads as the text "false", and getInt on it yields 0; an absent key
        // gives an empty string rather than null.
        assertEquals("false", ConfigAgent.getConfigValue("dao_pool"));
        assertTrue(ConfigAgent.equals("sql_debug", "FALSE"));
        assertEquals(0, ConfigAgent.getInt("dao_pool"));
        assertEquals("", ConfigAgent.getConfigValue("no_such_key"));
        assertFalse(Globals.IS_SQL_DEBUG);
        assertFalse(ThreadCenter.getDebug());
        // The debug flag is set and then cleared again, so later code on this thread sees the
        // default false.
        ThreadCenter.setDebug(true);
        assertTrue(ThreadCenter.getDebug());
        ThreadCenter.setDebug(false);

        Files.writeString(dir.resolve("own.xml"), "<root><a>from folder</a></root>");
        ResourceAgent agent = new ResourceAgent();
        agent.setResource("drarefen.res.DirectoryResource");
        try {
            agent.setBase(dir.toString());
            // setBase is expected to append a trailing slash to the folder path.
            assertEquals(dir + "/", agent.getBase());
            assertEquals("from folder", XMLUtil.getNodeValue(ResourceAgent.getDocument("own.xml"), "root/a"));
            // service_dao.xml is not in the temporary folder, yet it still resolves while the
            // folder resource is active; a name found nowhere gives null.
            assertNotNull(ResourceAgent.getDocument("service_dao.xml"));
            assertNull(ResourceAgent.getDocument("missing.xml"));
        } finally {
            agent.setResource("drarefen.res.NormalResource");
        }
        // Once the normal resource type is back, the file written to the temporary folder is no
        // longer found.
        assertNull(ResourceAgent.getDocument("own.xml"));
    }

    @Test
    void dataSourceMapDefaultRule() throws Exception {
        DbSupport.exec(DbSupport.MYSQL, "select 1");
        Map<String, DataSource> registered = DBLoader.getDatasourceMap();
        try {
            // A TreeMap keeps keys sorted, so "a" (the MySQL source) comes before "b"; the
            // no-argument lookup is expected to return that MySQL source.
            Map<String, DataSource> map = new TreeMap<>();
            map.put("b", registered.get(DbSupport.PG));
            map.put("a", registered.get(DbSupport.MYSQL));
            DBLoader.instance().setDataSourceMap(map);
            assertSame(registered.get(DbSupport.MYSQL), DBLoader.getDataSource());
            // An explicit setDataSource then answers the "default" name, here with the PostgreSQL
            // source.
            DBLoader.instance().setDataSource(registered.get(DbSupport.PG));
            assertSame(registered.get(DbSupport.PG), DBLoader.getDataSource("default"));
        } finally {
            DBLoader.instance().setDataSourceMap(registered);
        }
        assertEquals("t_seq", DBLoader.instance().getSequenceTable());
    }

    @Test
    void daoFilesPerKindPoolAndXml() throws Exception {
        DbSupport.items(DbSupport.MYSQL);
        // A DAO group holds one bean per database kind: call_add is defined for mysql and
        // postgresql but not oracle.
        DaoGroupBean group = DaoLoader.getBeanGroup("call_add");
        assertNotNull(group.getBean("mysql"));
        assertNotNull(group.getBean("postgresql"));
        assertNull(group.getBean("oracle"));
        assertNull(DaoLoader.getBeanGroup("no_such_dao"));
        assertTrue(DaoLoader.loadDaoString("mysql", "add_auto").contains("t_auto"));
        // A DAO with no statement for the requested kind yields an empty string, not null.
        assertEquals("", DaoLoader.loadDaoString("postgresql", "add_auto"));

        DaoBean bean = DaoLoader.loadDaoByXML("<dao name=\"x\" kind=\"f\" index=\"3\"><statement>select 1</statement><order>id</order></dao>");
        assertEquals("f", bean.getKind());
        assertEquals("3", bean.getIndex());
        assertEquals("id", bean.getOrderKey());
        // Unparseable XML gives null instead of throwing.
        assertNull(DaoLoader.loadDaoByXML("<dao"));

        DaoLoader.setUsePool(true);
        try {
            DaoLoader.initPool();
            // With the pool on, repeated lookups return the same group instance.
            assertSame(DaoLoader.getBeanGroup("q_item"), DaoLoader.getBeanGroup("q_item"));
            // This registers an extra DAO for the mysql kind while the pool is in use; run with id
            // 3, it returns the row whose name is "c".
            DaoLoader.initPool("mysql", "<root><dao name=\"q_pooled\" kind=\"f\" index=\"3\"><statement>select name from t_item where id = ?</statement>"
                    + "<parameter type=\"int\">id</parameter></dao></root>");
            assertEquals("c", QueryAgent.query(DbSupport.MYSQL, "q_pooled", new WParam().addAll("id", 3)).getString("name"));
            assertTrue(DaoLoader.loadDaoString("mysql", "q_pooled").contains("t_item"));
            assertEquals("f", DaoLoader.getBeanGroup("q_pooled").getBean("mysql").getKind());
            assertEquals("3", DaoLoader.getBeanGroup("q_pooled").getBean("mysql").getIndex());
        } finally {
            DaoLoader.setUsePool(false);
        }
        // After the pool is switched off, the DAO added through initPool is no longer visible.
        assertNull(DaoLoader.getBeanGroup("q_pooled"));
    }
}
