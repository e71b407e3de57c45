/*
 * Runs queries and sequence lookups against MySQL through an agent's JDBC connection and turns
 * result rows into WParam maps. executeQuery builds SQL from a DaoBean with DaoUtil and can wrap
 * it in a count query or a LIMIT pager. It binds parameters through DBUtil, runs the statement on
 * the ExecuteBean's connection and collects rows with fetch, which hands LONGVARBINARY columns to
 * getLob. For paged calls, search runs executeQuery twice on the same ExecuteBean, first to count
 * rows and then to read the page. Sequence methods report failure by setting the agent's error
 * flag rather than throwing.
 */
package drarefen.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.TextStringBuilder;

public class MysqlAgent extends BaseQueryAgent {
    protected final static Log logger = LogFactory.getLog(MysqlAgent.class);
    /**
     * Placeholders are filled by plain text replacement: (1) is the inner SQL, (2) is begin and
     * (3) is begin + rows. For example, begin 20 and rows 10 give "LIMIT 20, 30".
     */
    public static final String SQL_PAGER = "select tot1.* from ((1)) as tot1 LIMIT (2), (3)";
    /**
     * (1) is replaced with the flag passed to getSeq, and the result is aliased seq so getSeq can
     * read it by that name.
     */
    protected static final String DUAL_NEXT_SEQ_SQL = "select (1).nextVal as seq from dual";

    /**
     * Counter rows in the sequence table are keyed by name and id; "for update" locks the selected
     * row until the transaction ends, so concurrent callers take turns. New rows start at seq 1.
     */
    protected static final String SEQUENCE_SEQ_SELECT_SQL = "select seq from (1) where name = ? and id = ? for update";
    protected static final String SEQUENCE_SEQ_INSERT_SQL = "insert into (1) (name,id,seq) values(?,?,1)";
    protected static final String SEQUENCE_SEQ_UPDATE_SQL = "update (1) set seq=? where name= ? and id = ?";

    /**
     * Same counter scheme as the templates above, keyed on name alone.
     */
    protected static final String SEQUENCE_SEQ_SELECT_SQL2 = "select seq from (1) where name = ? for update";
    protected static final String SEQUENCE_SEQ_INSERT_SQL2 = "insert into (1) (name,seq) values(?,1)";
    protected static final String SEQUENCE_SEQ_UPDATE_SQL2 = "update (1) set seq=? where name= ?";


    @Override
    public int getSeq(DBAgent agent, String flag) {
        // Stays 0 when the query returns no row or fails.
        int seq = 0;
        // The flag is spliced into the SQL text, not bound as a parameter.
        String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", flag);
        try (PreparedStatement statement = agent.connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            if (rs.next()) {
                seq = rs.getInt("seq");
            }
        } catch (Exception ex) {
            LogUtil.write("sys", ex);
            // The return value is 0 on failure, so callers must check the agent's error flag to
            // tell failure from a real value.
            agent.setError(true);
        }
        return seq;
    }

    @Override
    public int getSequence(DBAgent agent, String name, String id) {
        // The sequence table name from DBLoader is substituted into all three templates.
        String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
        String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
        String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
        int seq = 0;
        try (PreparedStatement statement = agent.connection.prepareStatement(sql)) {
            statement.setString(1, name);
            statement.setString(2, id);
            try (ResultSet rs = statement.executeQuery()) {
                // An existing row is advanced by one and the new value returned; a stored 7 is
                // updated to 8 and 8 is returned.
                if (rs.next()) {
                    seq = rs.getInt("seq");
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
                        ps.setInt(1, seq + 1);
                        ps.setString(2, name);
                        ps.setString(3, id);
                        ps.executeUpdate();
                    }
                    seq = seq + 1;
                } else {
                    // No row yet, so one is inserted with seq 1, and 1 is returned.
                    try (PreparedStatement ps1 = agent.connection.prepareStatement(sql1)) {
                        ps1.setString(1, name);
                        ps1.setString(2, id);
                        ps1.executeUpdate();
                    }
                    seq = 1;
                }
            }
        } catch (Exception ex) {
            // If the update fails after the read, seq still holds the stored value (not 0) when it
            // is returned, so the error flag is the only reliable failure signal.
            logger.error(ex);
            LogUtil.write("sys", ex);
            agent.setError(true);
        }
        return seq;
    }

    @Override
    public int getSequence(DBAgent agent, String name) {
        String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        int seq = 0;
        try (PreparedStatement statement = agent.connection.prepareStatement(sql)) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    seq = rs.getInt("seq");
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
                        ps.setInt(1, seq + 1);
                        ps.setString(2, name);
                        ps.executeUpdate();
                    }
                    seq = seq + 1;
                } else {
                    try (PreparedStatement ps1 = agent.connection.prepareStatement(sql1)) {
                        ps1.setString(1, name);
                        ps1.executeUpdate();
                    }
                    seq = 1;
                }
            }
        } catch (Exception ex) {
            logger.error(ex);
            LogUtil.write("sys", ex);
            agent.setError(true);
        }
        return seq;
    }

    /**
     * (1) is the table, (2) the column and (3) the raw condition text.
     */
    protected static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";

    @Override
    public int updateClob(DBAgent agent, String table, String column, String condition, String data) {
        // CLOB and BLOB updates share one template and differ only in the type of data passed to
        // updateLob.
        return updateLob(agent, LOB_UPDATE_SQL, table, column, condition, data);
    }

    @Override
    public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data) {
        return updateLob(agent, LOB_UPDATE_SQL, table, column, condition, data);
    }

    @Override
    public List<WParam> search(ExecuteBean executeBean, int begin, int rows, String orderBy) throws SQLException {
        // rows 0 means unpaged, so no count query is run and the connection check below is
        // skipped.
        if (rows == 0) {
            return executeQuery(executeBean, begin, rows, orderBy);
        }
        // Without a connection, "No Connection" is recorded on the agent when one is attached, and
        // an empty list is returned.
        if (executeBean.getConnection() == null) {
            if (executeBean.getAgent() != null) {
                executeBean.getAgent().setNowError("No Connection");
            }
            return new ArrayList<WParam>();
        }
        // In count mode executeQuery wraps the SQL in a count(*) query; begin and rows 0 keep the
        // pager off, and the empty orderBy leaves ordering out.
        executeBean.setCalculateTotal(true);
        List<WParam> total = executeQuery(executeBean, 0, 0, "");
        int totalRecord = 0;
        if (!total.isEmpty()) {
            totalRecord = total.get(0).getInt("total");
        }
        // The total is stored in pm for the caller. The flag must be reset before the page query,
        // or that query would also return only the count.
        executeBean.getPm().addParameter("query_agent_total_record", totalRecord);
        executeBean.setCalculateTotal(false);
        return executeQuery(executeBean, begin, rows, orderBy);
    }

    @Override
    public List<WParam> executeUpdateQuery(ExecuteBean executeBean, WParam pm) throws SQLException {
        return new ArrayList<WParam>();
    }

    @Override
    public List<WParam> executeQuery(ExecuteBean exeBean, int begin, int rows, String orderBy) throws SQLException {
        // search calls this twice on the same exeBean, so it is cleared before the SQL builders
        // below are appended to.
        exeBean.clear();
        DaoBean bean = exeBean.loadDaoBean();
        // With no DaoBean, no SQL is built and an empty list is returned.
        if (bean == null) {
            return new ArrayList<>();
        }
        PreparedStatement statement = null;
        ResultSet rs = null;
        WParam pm = exeBean.getPm();
        boolean debug = false;
        try {
            // The count wrapper aliases its column "total", which is the name search reads.
            if (exeBean.isCalculateTotal()) {
                String sql = DaoUtil.getSql(bean, pm, orderBy);
                exeBean.getRealSQL().append("select count(*) total from (" + sql + ") ddt1");
            } else {
                String sql = DaoUtil.getSql(bean, pm, orderBy);
                exeBean.getRealSQL().append(sql);
            }
            // The debug_t1 to debug_t4 timestamps stored in pm are later subtracted to log
            // prepare, database and fetch times in milliseconds.
            if (ThreadCenter.getDebug()) {
                logger.debug("id:" + bean.getKey());
                debug = true;
                logger.debug("sql:" + exeBean.getRealSQL().toString());
                logger.debug("pm:" + pm.toString());
                pm.addParameter("debug_t1", new Date().getTime());
            }
            //使用の前に、SQL言語を設定します
            DBUtil.prepareSQL(exeBean);
            // This is a substring test on the lower-cased SQL, and it must find "where" after the
            // first character; otherwise "SQL no where" is thrown and handled by the catch below.
            if (StringUtils.indexOf(exeBean.getRealSQL().toString().toLowerCase(), "where") > 0) {
                if (rows == 0) {
                    exeBean.getRunSQL().append(exeBean.getRealSQL().toString());
                } else {
                    // (1) is replaced last, so any "(2)" or "(3)" text inside the real SQL is not
                    // overwritten by the offset and count substitutions.
                    exeBean.getRunSQL().append(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(begin)));
                    exeBean.getRunSQL().replaceAll("(3)", Integer.toString(begin + rows));
                    exeBean.getRunSQL().replaceAll("(1)", exeBean.getRealSQL().toString());
                }
                // The connection is checked only after the SQL is built, so RealSQL and RunSQL are
                // filled even when this throws.
                if (exeBean.getConnection() == null) {
                    throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
                }
                //FetchSizeのデフォルトのサイズが1000です
                statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                //設定を準備します
                DBUtil.handleParameter(exeBean, statement);
                // Paged calls fetch exactly one page per round trip; unpaged calls use 1000.
                if (rows > 0) {
                    statement.setFetchSize(rows);
                } else {
                    statement.setFetchSize(1000);
                }
                List<WParam> dataList = new ArrayList<WParam>();
                // Runs the same execute and fetch as the else branch, with timestamps around each
                // step and extra SQL logging.
                if (debug) {
                    pm.addParameter("debug_t2", new Date().getTime());
                    rs = statement.executeQuery();
                    pm.addParameter("debug_t3", new Date().getTime());
                    fetch(dataList, rs, rows);
                    pm.addParameter("debug_t4", new Date().getTime());
                    logger.debug("sql2:" + exeBean.getPositionSQL().toString());
                    logger.info("showSQL:" + exeBean.getShowSQL().toString());
                    logger.info("getRunSQL:" + exeBean.getRunSQL().toString());
                    if (rows > 0) {
                        // Wraps the show SQL in the same pager for logging only; the statement has
                        // already run.
                        TextStringBuilder pagerSQL = new TextStringBuilder(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(begin)));
                        pagerSQL.replaceAll("(3)", Integer.toString(begin + rows));
                        pagerSQL.replaceAll("(1)", exeBean.getShowSQL().toString());
                        logger.info("pagerSQL:" + pagerSQL.toString());
                    }
                    logger.debug("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
                    logger.debug("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
                    logger.debug("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
                    logger.debug("size(fetch):" + dataList.size());
                } else {
                    rs = statement.executeQuery();
                    fetch(dataList, rs, rows);
                }
                //コンテキストに実行されてきたSQL
                pm.addParameter("now_sql", exeBean.getShowSQL().toString());
                //コンテキストに実行された一連のSQL
                pm.addParameter("__sql", pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
                // Each executed statement is also appended to the agent's own SQL record when an
                // agent is present.
                if (exeBean.getAgent() != null) {
                    exeBean.getAgent().appendSql(exeBean.getShowSQL().toString());
                }
                return dataList;
            } else {
                throw new SQLException("SQL no where");
            }
        } catch (Exception ex) {
            // Any failure, including the missing-connection and no-where cases, goes to
            // logExecuteException; if that returns normally, the empty list at the end is
            // returned.
            logExecuteException(ex, exeBean, rows);
        } finally {
            // Runs on both success and failure, so rs and statement may still be null if the
            // failure happened before they were created.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStatement(statement);
        }
        return new ArrayList<WParam>();
    }

    @Override
    public void getLob(ResultSet rs, ResultSetMetaData rsd, WParam pm, List<Integer> lobList) throws SQLException {
        int i;
        // Only LONGVARBINARY columns are converted, and only when the stream is non-null. The
        // UTF-8 text is added under the same label fetch already used, so a null stream leaves the
        // raw value in place.
        for (i = 0; i < lobList.size(); i++) {
            int index = lobList.get(i);
            String key = rsd.getColumnLabel(index);
            if (rsd.getColumnType(index) == Types.LONGVARBINARY) {
                try {
                    InputStream in = rs.getBinaryStream(index);
                    if (in != null) {
                        String data = IOUtils.toString(in, StandardCharsets.UTF_8.name());
                        in.close();
                        pm.addParameter(key, data);
                    }
                } catch (Exception ex) {
                    // A failed column is logged as a warning and the loop goes on with the
                    // remaining LOB columns.
                    logger.warn(ex.getMessage(),ex);
                }
            }
        }
    }

    @Override
    public void fetch(List<WParam> dataList, ResultSet rs, int rows) throws SQLException {
        List<Integer> lobList = new ArrayList<Integer>();
        ResultSetMetaData rsd = rs.getMetaData();
        // Column metadata is scanned once, before any row, to find the LONGVARBINARY indexes
        // reused for every row.
        for (int j = 1; j <= rsd.getColumnCount(); j++) {
            if (rsd.getColumnType(j) == Types.LONGVARBINARY) {
                //このフィールドは、lobで、タイプが特殊で
                lobList.add(j);
            }
        }
        while (rs.next()) {
            WParam param = new WParam();
            int count = rsd.getColumnCount();
            for (int k = 1; k <= count; k++) {
                // Every column is first copied as its raw object under its label; getLob then
                // replaces the LOB values.
                param.addParameter(rsd.getColumnLabel(k), rs.getObject(k));
            }
            if (!lobList.isEmpty()) {
                getLob(rs, rsd, param, lobList);
            }
            dataList.add(param);
            // rows 0 reads the whole result; otherwise reading stops once the list holds rows
            // entries, so rows 10 stops after the tenth row even if more remain.
            if (rows != 0 && dataList.size() >= rows) {
                break;
            }
        }
    }

}
