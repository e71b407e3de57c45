package drarefen.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 取得 DB 訊息 Agent
 * </p>
 */
public abstract class BaseQueryAgent {

    protected static final Log logger = LogFactory.getLog(BaseQueryAgent.class);

    protected static final String DEBUG_TIME_T1 = "debug_t1";
    protected static final String DEBUG_TIME_T2 = "debug_t2";
    protected static final String DEBUG_TIME_T3 = "debug_t3";
    protected static final String DEBUG_TIME_T4 = "debug_t4";
    protected static final String LOG_KEY_INDEX = "index:";
    protected static final String KEY_NOW_SQL = "now_sql";
    protected static final String KEY_NOW_ERROR = "nowError";
    protected static final String KEY_WHERE = " where ";

    protected static final String LOG_CGY_SQL = "sql";
    protected static final String LOG_KEY_SYS = "sys";
    protected static final String LOG_KEY_SQL_NO_WHERE = "SQL no where";
    protected static final String LOG_KEY_SQL_LOG = "sql(log):";
    protected static final String LOG_KEY_SQL2_LOG = "sql2(log):";
    protected static final String LOG_KEY_RUN_SQL_LOG = "runSQL(log):";
    protected static final String LOG_KEY_EFFECT = " effect row:";
    protected static final String LOG_CGY_DB_CHANGE = "dbchange";
    protected static final String LOG_KEY_SQL = " sql:";
    protected static final String LOG_KEY_EXE_SQL = "executeUpdate sql:";

    public static final String KEY_TOTAL_RECORD = "query_agent_total_record";

    /**
     * One cached dialect agent per sourceID, filled lazily by instance().
     */
    private static Map<String, BaseQueryAgent> pools = new TreeMap<>();

    /**
     * 取得Sequence值
     * 
     * @param agent
     *            DBAgent
     * @param sequence_name
     *            sequence 名稱
     * @param count
     *            一次取出幾個號碼
     * @return 取得的sequence value (currVal - count ~ currVal)
     */
    public abstract int getSequence(DBAgent agent, String sequence_name, String count);

    /**
     * 取得Sequence值
     * 
     * @param agent
     *            DBAgent
     * @param sequence_name
     *            sequence 名稱
     * @return 取得的sequence value (currVal - 0 ~ currVal)
     */    
    public abstract int getSequence(DBAgent agent, String sequence_name);

    /**
     * 自動取出下一個流水號
     * 
     * @param agent
     *            DBAgent
     * @param table_name
     *            table name
     * @return MAX ID
     */
    public abstract int getSeq(DBAgent agent, String table_name);

    /**
     * 用 SQL 取值
     * 
     * @param exeBean
     *            ExecuteBean
     * @param start
     *            起始筆數
     * @param size
     *            幾行
     * @param orderByKey
     *            排序
     * @return List
     * @throws SQLException
     *             會丟出 SQL exception
     */
    public abstract List<WParam> search(ExecuteBean exeBean, int start, int size, String orderByKey) throws SQLException;

    /**
     * 直接下 SQL 執行,只有 query
     * 
     * @param sourceID
     *            data source id
     * @param agent
     *            DBAgent if null 會自己取一條新的 connection
     * @param SQL
     *            SQL 字串
     * @param start
     *            起始筆數
     * @param size
     *            幾行 0 就全部
     * @return List
     */
    // 這邊 sql injection 請自行防範
    public List<WParam> executeSQL(String sourceID, DBAgent agent, String SQL, int start, int size) {
        // Every failure path returns this list empty. The error is only logged and, when an agent
        // is given, kept in agent.nowError.
        List<WParam> datas = new ArrayList<>();
        if (agent != null) {
            try {
                // connection 屬於 agent,這裡不關閉
                Connection connection = agent.getConnection();
                try (PreparedStatement pstm = connection.prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    if (ThreadCenter.getDebug()) {
                        LogUtil.write(LOG_CGY_SQL, SQL);
                        logger.info("sql:" + SQL);
                    }
                    try (ResultSet rs = pstm.executeQuery()) {
                        // Moves the cursor to row start+1 and then back one row, so fetch's first
                        // next() reads row start+1. For example, start=20 begins at the 21st row.
                        // This needs the scroll-insensitive result set requested above.
                        rs.absolute(start + 1);
                        rs.previous();
                        // Rows are read by the agent for sourceID, not by this instance. A null or
                        // empty sourceID picks the "default" one, as without an agent.
                        instance(StringUtils.isEmpty(sourceID) ? "default" : sourceID).fetch(datas, rs, size);
                    }
                } catch (Exception ex) {
                    LogUtil.write(LOG_KEY_SYS, SQL);
                    LogUtil.write(LOG_KEY_SYS, ex);
                    logger.warn(ex.getMessage(), ex);
                    agent.nowError = ex.getMessage();
                }
            } catch (Exception ex) {
                LogUtil.write(LOG_KEY_SYS, SQL);
                LogUtil.write(LOG_KEY_SYS, ex);
                logger.warn(ex.getMessage(), ex);
                agent.nowError = ex.getMessage();
            }
        } else {
            // A null or empty sourceID uses the "default" data source. This connection is opened
            // here and closed by try-with-resources.
            if (StringUtils.isEmpty(sourceID)) {
                sourceID = "default";
            }
            try (Connection connection = DBLoader.getDataSource(sourceID).getConnection()) {
                try (PreparedStatement pstm = connection.prepareStatement(SQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    if (ThreadCenter.getDebug()) {
                        LogUtil.write(LOG_CGY_SQL, SQL);
                        logger.info("sql:" + SQL);
                    }
                    try (ResultSet rs = pstm.executeQuery()) {
                        rs.absolute(start + 1);
                        rs.previous();
                        instance(sourceID).fetch(datas, rs, size);
                    }
                }
            } catch (Exception ex) {
                LogUtil.write(LOG_KEY_SYS, SQL);
                LogUtil.write(LOG_KEY_SYS, ex);
                logger.warn(ex.getMessage(), ex);
            }
        }
        return datas;
    }

    /**
     * for 同步 Sequence 用
     * 
     * @param exeBean
     *            ExecuteBean
     * @param pm
     *            WParam
     * @return List
     * @throws SQLException
     *             會丟出 SQL exception
     */
    public abstract List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException;

    /**
     * 用 DaoBean 執行 SQL 取值
     * 
     * @param exeBean
     *            ExecuteBean
     * @param start
     *            起始筆數
     * @param size
     *            幾行
     * @param orderBy
     *            排序
     * @return List
     * @throws SQLException
     *             會丟出 SQL exception
     */
    public List<WParam> executeQuery(ExecuteBean exeBean, int start, int size, String orderBy) throws SQLException {
        // search runs the count query and the page query on one bean, so its SQL builders start
        // empty each time.
        exeBean.clear();
        PreparedStatement ps = null;
        ResultSet rs = null;
        DBAgent agent = exeBean.getAgent();
        DaoBean bean = null;
        WParam pm = exeBean.getPm();
        try {
            bean = exeBean.loadDaoBean();
            if (exeBean.isCalculateTotal()) {
                // In count mode the query is wrapped as derived table ddt1, so the result is one
                // row with column "total".
                exeBean.getRealSQL().append("select count(*) total from (" + DaoUtil.getSql(bean, pm, orderBy) + ") ddt1");
            } else {
                exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, orderBy));
            }
            if (ThreadCenter.getDebug()) {
                logger.debug("id:" + bean.getKey());
                logger.debug("sql:" + exeBean.getRealSQL().toString());
                logger.debug("pm:" + pm.toString());
                pm.addParameter(DEBUG_TIME_T1, new Date().getTime());
            }
            DBUtil.prepareSQL(exeBean);
            // Rejects SQL that has no "where", checked case-insensitively after prepareSQL. Any
            // occurrence counts, even inside a name or a literal. A match at position 0 is
            // rejected too.
            if (StringUtils.indexOf(exeBean.getRealSQL().toString().toLowerCase(), "where") <= 0) {
                throw new SQLException(LOG_KEY_SQL_NO_WHERE);
            }
            // The connection comes from exeBean. With a DBAgent, startTransaction must run before
            // this call.
            if (exeBean.getConnection() == null) {
                throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
            }
            ps = exeBean.getConnection().prepareStatement(exeBean.getRealSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DBUtil.handleParameter(exeBean, ps);
            // Fetch size follows the page size. For size 0 (all rows) it is 1000.
            if (size > 0) {
                ps.setFetchSize(size);
            } else {
                ps.setFetchSize(1000);
            }
            List<WParam> datas = new ArrayList<>();
            if (ThreadCenter.getDebug()) {
                // The debug timestamps are stored in pm and remain there after the call.
                pm.addParameter(DEBUG_TIME_T2, new Date().getTime());
                rs = ps.executeQuery();
                rs.absolute(start + 1);
                rs.previous();
                pm.addParameter(DEBUG_TIME_T3, new Date().getTime());
                fetch(datas, rs, size);
                pm.addParameter(DEBUG_TIME_T4, new Date().getTime());
                logger.debug("sql2:" + exeBean.getPositionSQL().toString());
                logger.info("showSQL:" + exeBean.getShowSQL().toString());
                logger.debug("time(prepare) ms:" + (pm.getLong(DEBUG_TIME_T2) - pm.getLong(DEBUG_TIME_T1)));
                logger.debug("time(db) ms:" + (pm.getLong(DEBUG_TIME_T3) - pm.getLong(DEBUG_TIME_T2)));
                logger.debug("time(fetch) ms:" + (pm.getLong(DEBUG_TIME_T4) - pm.getLong(DEBUG_TIME_T3)));
                logger.debug("size(fetch):" + datas.size());
            } else {
                rs = ps.executeQuery();
                rs.absolute(start + 1);
                rs.previous();
                fetch(datas, rs, size);
            }
            pm.addParameter(KEY_NOW_SQL, exeBean.getShowSQL().toString());
            // "__sql" collects every executed shown SQL for this pm, each followed by ";".
            pm.addParameter("__sql", pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
            if (agent != null) {
                agent.appendSql(exeBean.getShowSQL().toString());
            }
            return datas;
        } catch (Exception ex) {
            // All exceptions are caught here, so this body never throws the declared SQLException;
            // callers get an empty list instead.
            logExecuteException(ex, exeBean, size);
        } finally {
            // Only the result set and statement are closed. The connection belongs to exeBean or
            // its agent.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStatement(ps);
        }
        return new ArrayList<>();
    }

    /**
     * Records the failed SQL in the system log, in pm under nowError, and in agent.nowError.
     * Callers can read these to tell an error apart from an empty result.
     */
    protected void logExecuteException(Exception ex, ExecuteBean exeBean, int size) {
        WParam pm = exeBean.getPm();
        if (ThreadCenter.getDebug()) {
            logger.warn("error sql2:" + exeBean.getPositionSQL().toString());
            logger.warn("error showSQL:" + exeBean.getShowSQL().toString());
            logger.warn("error runSQL:" + exeBean.getRunSQL().toString());
            pm.addParameter("error " + KEY_NOW_SQL, exeBean.getShowSQL().toString());
        }
        LogUtil.write(LOG_KEY_SYS, "sql:" + exeBean.getRealSQL().toString());
        LogUtil.write(LOG_KEY_SYS, "sql2:" + exeBean.getPositionSQL().toString());
        if (size > 0) {
            LogUtil.write(LOG_KEY_SYS, "runSQL:" + exeBean.getRunSQL());
        }
        LogUtil.write(LOG_KEY_SYS, ex);
        logger.warn(ex.getMessage(), ex);
        pm.addParameter(KEY_NOW_ERROR, ex.getMessage());
        if (exeBean.getAgent() != null) {
            exeBean.getAgent().nowError = ex.getMessage();
        }
    }

    /**
     * Runs an "update (1) set (2) = ? where (3)" template with table, column and condition put in,
     * binding a String as a string and a byte[] as bytes. Returns the rows updated, or 0 with the
     * agent's error flag set on failure.
     */
    protected int updateLob(DBAgent agent, String template, String table, String column, String condition, Object data) {
        if (agent.isError()) {
            return 0;
        }
        String sql = StringUtils.replace(StringUtils.replace(StringUtils.replace(template, "(1)", table), "(2)", column), "(3)", condition);
        try (PreparedStatement pstm = agent.connection.prepareStatement(sql)) {
            if (ThreadCenter.getDebug()) {
                logger.info("executeUpdate sql:" + sql);
            }
            if (data instanceof byte[]) {
                pstm.setBytes(1, (byte[]) data);
            } else {
                pstm.setString(1, (String) data);
            }
            return pstm.executeUpdate();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            agent.setError(true);
            return 0;
        }
    }

    /**
     * 用 BLOB 類型執行 update
     * 
     * @param agent
     *            DBAgent
     * @param tablename
     *            table name
     * @param column
     *            column
     * @param where
     *            where SQL string, ex: id=1
     * @param blob
     *            BLOB value
     * @return 異動行数
     */
    public abstract int updateBlob(DBAgent agent, String tablename, String column, String where, byte[] blob);

    /**
     * 用 CLOB 類型執行 update
     * 
     * @param agent
     *            DBAgent
     * @param tablename
     *            table name
     * @param column
     *            column
     * @param where
     *            where SQL string, ex: id=1
     * @param clob
     *            CLOB value
     * @return 異動行数
     */
    public abstract int updateClob(DBAgent agent, String tablename, String column, String where, String clob);

    /**
     * Names are matched case-insensitively, but the cache key is the exact sourceID. "Oracle" and
     * "oracle" therefore get separate OracleAgent instances. Unknown ids fall back to
     * NormalDBAgent. sourceID must not be null, because TreeMap.get(null) throws.
     */
    public static synchronized BaseQueryAgent instance(String sourceID) {
        BaseQueryAgent qaAgent = pools.get(sourceID);
        if (qaAgent == null) {
            if (StringUtils.equalsIgnoreCase("oracle", sourceID)) {
                qaAgent = new OracleAgent();
            } else if (StringUtils.equalsIgnoreCase("oracle2", sourceID)) {
                qaAgent = new Oracle2Agent();
            } else if (StringUtils.equalsIgnoreCase("mysql", sourceID)) {
                qaAgent = new MysqlAgent();
            } else if (StringUtils.equalsIgnoreCase("mssql", sourceID)) {
                qaAgent = new MSSQLAgent();
            } else if (StringUtils.equalsIgnoreCase("postgresql", sourceID)) {
                qaAgent = new PostgreAgent();
            } else if (StringUtils.equalsIgnoreCase("postgresql2", sourceID)) {
                qaAgent = new Postgre2Agent();
            } else {
                qaAgent = new NormalDBAgent();
            }
            pools.put(sourceID, qaAgent);
        }
        return qaAgent;
    }

    /**
     * 取得 Lob 資料
     * 
     * @param rs
     *            ResultSet
     * @param meta
     *            ResultSetMetaData
     * @param pm
     *            WParam
     * @param columns
     *            List
     * @throws SQLException
     *             會丟出 SQL exception
     */
    public abstract void getLob(ResultSet rs, ResultSetMetaData meta, WParam pm, List<Integer> columns) throws SQLException;

    /**
     * 取得表單資料 <br>
     * 相对于getLob()这里的取得普通数据
     * 
     * @param datas
     *            List
     * @param rs
     *            ResultSet
     * @param rowCount
     *            幾筆
     * @throws SQLException
     *             丟出 SQL Exception
     */
    public abstract void fetch(List<WParam> datas, ResultSet rs, int rowCount) throws SQLException;
}
