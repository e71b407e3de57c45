/*
 * Exercises DaoGenerator end to end: reading table metadata from the mysql and pg sources, writing
 * DAO XML and DDL files, and the DBConnection setup read from service_jdbc.xml. Output files land
 * beside service_jdbc.xml on the class path and are parsed back with XMLUtil.
 * DaoGenerator.schemaInfo is static state shared by these tests; one test replaces it with a
 * hand-built SchemaInfo to drive the DDL writers without reading a database.
 */
package drarefen.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import drarefen.util.XMLUtil;
import drarefen.vo.WParam;

class DaoGeneratorTest {

    /**
     * Directory holding service_jdbc.xml on the class path, where main and the gen methods are
     * expected to write their output.
     */
    private static final File RES_DIR = new File(ClassLoader.getSystemResource("service_jdbc.xml").getPath()).getParentFile();

    /** "name:type" of each parameter of one dao. */
    private static String params(Document doc, String dao) {
        // Selects the parameter elements of the dao whose name attribute matches, in document
        // order.
        NodeList list = XMLUtil.getNodeList(doc, "root/dao[@name='" + dao + "']/parameter");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getLength(); i++) {
            // A parameter with no type attribute shows as name: with nothing after the colon.
            sb.append(i == 0 ? "" : ",").append(XMLUtil.getNodeValue(list.item(i))).append(':').append(XMLUtil.getAttributeValue(list.item(i), "type"));
        }
        return sb.toString();
    }

    @Test
    void mainWritesDaoXmlAndMssqlDdlForMagbasDetail01() throws Exception {
        DbSupport.exec(DbSupport.MYSQL, "drop table if exists MAGBAS_DETAIL01",
                "create table MAGBAS_DETAIL01 (DETAIL_SEQ int not null, MAG_ID int not null, QTY int, primary key (DETAIL_SEQ, MAG_ID))");
        // With no arguments, main is expected to read the ha source and write dao_ha.xml and
        // mssql_ha.sql.
        DaoGenerator.main(new String[0]);
        Document doc = XMLUtil.createDocument(new File(RES_DIR, "dao_ha.xml").getPath());
        assertEquals("select * from MAGBAS_DETAIL01 where DETAIL_SEQ = ? and MAG_ID = ?", XMLUtil.getNodeValue(doc, "root/dao[@name='q_MAGBAS_DETAIL01']/statement").trim());
        // DETAIL_SEQ is written with no type in the insert DAO, while the other key column keeps
        // INT.
        assertEquals("DETAIL_SEQ:,MAG_ID:INT,QTY:INT", params(doc, "add_MAGBAS_DETAIL01"));
        String ddl = Files.readString(new File(RES_DIR, "mssql_ha.sql").toPath());
        // The DDL uses bracketed names, tab indents and CRLF line ends, with NOT NULL on both key
        // columns.
        assertTrue(ddl.startsWith("CREATE TABLE [dbo].[MAGBAS_DETAIL01] (\r\n\t[DETAIL_SEQ] int NOT NULL,\r\n\t[MAG_ID] int NOT NULL,\r\n\t[QTY] int NULL,"), ddl);
        assertTrue(ddl.contains("PRIMARY KEY ([DETAIL_SEQ],[MAG_ID]))"), ddl);
    }

    @Test
    void makeOnBothDatabasesWithCompositeKey(@TempDir Path dir) throws Exception {
        for (String ds : Arrays.asList(DbSupport.MYSQL, DbSupport.PG)) {
            DbSupport.exec(ds, "drop table if exists t_gen",
                    "create table t_gen (a_seq int not null, b int not null, name varchar(20), qty int, primary key (a_seq, b))");
            Map<String, String> tmap = new TreeMap<>();
            tmap.put("t_gen", "t_gen");
            Map<String, String> cast = new TreeMap<>();
            cast.put("name", "nstring");
            String target = dir.resolve("dao_" + ds + ".xml").toString();
            // pg or ha picks the dialect; with "_seq" passed, a_seq is left untyped in the insert
            // DAO below, and cast forces name to nstring.
            DaoGenerator.make(ds.equals(DbSupport.PG) ? "pg" : "ha", "_seq", null, tmap, null, cast, target);
            Document doc = XMLUtil.createDocument(target);
            // PostgreSQL output quotes the table name and reports int4 where MariaDB gives INT.
            String q = ds.equals(DbSupport.PG) ? "\"t_gen\"" : "t_gen";
            String intType = ds.equals(DbSupport.PG) ? "int4" : "INT";
            assertEquals("select * from " + q + " where a_seq = ? and b = ?", XMLUtil.getNodeValue(doc, "root/dao[@name='q_t_gen']/statement").trim());
            assertEquals("a_seq:" + intType + ",b:" + intType, params(doc, "q_t_gen"));
            assertEquals("a_seq:,b:" + intType + ",name:nstring,qty:" + intType, params(doc, "add_t_gen"));
            // The update DAO binds the set columns first and the key columns last, in the order of
            // set ... where.
            assertEquals("name:nstring,qty:" + intType + ",a_seq:" + intType + ",b:" + intType, params(doc, "update_t_gen"));
            Node update = XMLUtil.getNode(doc, "root/dao[@name='update_t_gen']/statement");
            assertTrue(XMLUtil.getNodeValue(update).contains(" set "), XMLUtil.getNodeValue(update));
            // schemaInfo holds the table just read, with all four columns.
            assertEquals(4, DaoGenerator.schemaInfo.getTables().get("t_gen").getColumnsList().size());
        }
        // On PostgreSQL, with the int4 columns cast to int, the generated update DAO runs.
        Map<String, String> cast = new TreeMap<>(Map.of("name", "string", "qty", "int", "a_seq", "int", "b", "int"));
        DaoGenerator.make("pg", "_seq", null, new TreeMap<>(Map.of("t_gen", "t_gen")), null, cast, dir.resolve("dao_pg2.xml").toString());
        DbSupport.exec(DbSupport.PG, "insert into t_gen values (1, 2, 'x', 3)");
        // initPool loads the generated XML under the postgresql kind while pooling is on; the flag
        // goes back to false in finally.
        DaoLoader.setUsePool(true);
        try {
            DaoLoader.initPool("postgresql", Files.readString(dir.resolve("dao_pg2.xml")));
            DBAgent agent = new DBAgent();
            agent.startTransaction(DbSupport.PG);
            assertArrayEquals(new int[] { 1 }, agent.executeUpdate("update_t_gen", new WParam().addAll("name", "y", "qty", 7, "a_seq", 1, "b", 2)));
            assertTrue(agent.endTransaction(), agent.getMsg());
        } finally {
            DaoLoader.setUsePool(false);
        }
        // name y finds the updated row, confirming the update to qty 7 was committed.
        assertEquals(7, QueryAgent.queryByDirect(DbSupport.PG, null, "select qty from t_gen where name = 'y'").getInt("qty"));
    }

    @Test
    void ddlForMappedTypesAndStopOnUnmapped() throws Exception {
        // Replaces the shared schemaInfo, so the DDL below covers only this hand-built T1.
        DaoGenerator.schemaInfo = new SchemaInfo();
        TableInfo t = DaoGenerator.schemaInfo.addTable("T1");
        t.addColumn("id", "int", 10, 10, 0, false, "");
        t.addColumn("name", "string", 20, 0, 0, true, "");
        t.addColumn("amt", "double", 12, 10, 2, true, "");
        t.setPrimaryKey("id");
        DaoGenerator.genPostgreSQL("t");
        // Expected mapping: int to integer, string of size 20 to character varying(20), double
        // with precision 10 and scale 2 to numeric(10,2), and the key as PK_T1.
        assertEquals("CREATE TABLE \"T1\" (\r\n\tid integer NOT NULL,\r\n\tname character varying(20) NULL,\r\n\tamt numeric(10,2)NULL,\r\n"
                + "\tCONSTRAINT \"PK_T1\" PRIMARY KEY (id));\r\n", Files.readString(new File(RES_DIR, "postgresql_t.sql").toPath(), StandardCharsets.UTF_8));
        DaoGenerator.genMSSQL("t");
        assertTrue(Files.readString(new File(RES_DIR, "mssql_t.sql").toPath()).contains("[name] nvarchar(20) COLLATE Chinese_Taiwan_Stroke_CI_AS NULL,"));

        t.addColumn("doc", "json", 0, 0, 0, true, "");
        assertThrows(Exception.class, () -> DaoGenerator.genPostgreSQL("t2"));
        // json has no mapping, so generation throws and leaves no postgresql_t2.sql behind.
        assertFalse(new File(RES_DIR, "postgresql_t2.sql").exists());
    }

    @Test
    void dbConnectionReadsServiceJdbc() throws Exception {
        DBConnection.init();
        // Expects exactly these four keys, in this order.
        assertEquals(Arrays.asList("ha", "pg", "ms", "ora"), DBConnection.getKeys());
        assertEquals("postgres", DBConnection.getProperty("pg", "username"));
        assertTrue(DBConnection.isPostgreSQL("pg"));
        assertFalse(DBConnection.isPostgreSQL("ha"));
        assertTrue(DBConnection.isMssql("ms"));
        assertTrue(DBConnection.isOracle("ora"));
        try (java.sql.Connection con = DBConnection.getConnection("pg")) {
            assertTrue(con.isValid(2));
        }
        // For ms the test expects null, not an exception.
        assertNull(DBConnection.getConnection("ms"));
    }
}
