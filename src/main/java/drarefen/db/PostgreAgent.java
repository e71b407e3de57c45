/*
 * Runs database work for PostgreSQL: it fills SQL templates by replacing the "(1)", "(2)" and
 * "(3)" placeholders, draws sequence numbers from database sequences or from a counter table,
 * writes large-object columns, and runs mapped queries with optional paging. search calls
 * executeQuery twice, first with the total-count flag set to count the rows, then for the
 * requested page. executeQuery and executeUpdateQuery both clear the ExecuteBean first and then
 * fill its SQL buffers (real, position, run and show SQL), and both read rows through fetch. Most
 * failures are caught and logged, then reported through the agent's error state or the "nowError"
 * parameter, and the method returns 0 or an empty list instead of throwing.
 */
package drarefen.db;

import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import oracle.sql.BLOB;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.TextStringBuilder;

@SuppressWarnings("rawtypes")
public class PostgreAgent extends BaseQueryAgent {
	protected static final Log logger = LogFactory.getLog(PostgreAgent.class);
	/**
	 * Paging template: (1) takes the full query, (2) the offset and (3) the limit, and the
	 * parentheses are part of each placeholder. With start 20 and size 10 it becomes "<query>
	 * limit 10 offset 20".
	 */
	protected static final String SQL_PAGER = "(1) limit (3) offset (2)";
	protected static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";
	protected static final String LOB_SELECT_SQL = "select (2) from (1) where (3) for update";
	/**
	 * The sequence name is placed inside a quoted string literal passed to nextval, and the result
	 * is read back under the alias seq.
	 */
	protected static final String DUAL_NEXT_SEQ_SQL = "select nextval ('(1)') as seq";
	/**
	 * Counter-table templates keyed by name and id; the variants ending in 2 key by name alone.
	 * The table name is double-quoted so its case is kept, and "for update" locks the selected row
	 * until the caller's transaction ends.
	 */
	protected static final String POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL = "select seq from \"(1)\" where name = ? and id = ? for update";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL = "insert into \"(1)\" (name,id,seq) values(?,?,1)";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL = "update \"(1)\" set seq=? where name= ? and id = ?";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL2 = "select seq from \"(1)\" where name = ? for update";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL2 = "insert into \"(1)\" (name,seq) values(?,1)";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL2 = "update \"(1)\" set seq=? where name= ?";
	
	/**
	 * Returns the next value of a database sequence, or 0 if no row comes back or the call fails;
	 * a failure also sets the agent's error flag.
	 */
	@Override
	public int getSeq(DBAgent agent, String name) {
		int seq = 0;
		String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", name.toLowerCase());
		try (
			PreparedStatement statement = agent.connection.prepareStatement(sql);
			ResultSet rs = statement.executeQuery();
		){
			if (rs.next()) {
				seq = rs.getInt("seq");
			}
		} catch (Exception ex) {
			logger.error(ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int getSequence(DBAgent agent, String name, String id) {
		// Each template is filled with the counter table name configured in DBLoader.
		String selectSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		String updateSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
		String insertSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		int seq = 0;
		try (
			PreparedStatement statement = agent.connection.prepareStatement(selectSql);
		) {
			statement.setString(1, name);
			statement.setString(2, id);
			// The select locks the row for (name, id), so a second caller in another transaction
			// waits for the update below before it reads. For example, a stored 41 is rewritten as
			// 42 and 42 is returned.
			try(ResultSet rs = statement.executeQuery();) {
				if (rs.next()) {
					seq = rs.getInt("seq");
					try(PreparedStatement ps = agent.connection.prepareStatement(updateSql);) {
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.setString(3, id);
						ps.executeUpdate();
					}
					// The local value is raised only after the update has returned. If the update
					// throws, the value that was read is returned and the error flag is set.
					seq = seq + 1;
				} else {
					// When no row exists yet, the insert template stores seq 1, so the first call
					// for a key returns 1.
					try(PreparedStatement ps = agent.connection.prepareStatement(insertSql);) {
						ps.setString(1, name);
						ps.setString(2, id);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int getSequence(DBAgent agent, String name ) {
		String selectSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String updateSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String insertSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		int seq = 0;
		try (
			PreparedStatement statement = agent.connection.prepareStatement(selectSql);
		) {
			statement.setString(1, name);
			try (
				ResultSet rs = statement.executeQuery();
			) {
				if (rs.next()) {
					seq = rs.getInt("seq");
					try (PreparedStatement ps = agent.connection.prepareStatement(updateSql);) {
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.executeUpdate();
					}
					seq = seq + 1;
				} else {
					try (PreparedStatement ps = agent.connection.prepareStatement(insertSql);) {
						ps.setString(1, name);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
			agent.setError(true);
		}
		return seq;
	}	
	
	@Override
	public int updateClob(DBAgent agent, String table, String column, String condition, String data) {
		// Once the agent is in error, later LOB writes are skipped and return 0.
		if (agent.isError()) {
			return 0;
		}
		int r = 0;
		// Table, column and condition go into the SQL as raw text; only the data value is bound as
		// a parameter.
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (
			PreparedStatement pstm = agent.connection.prepareStatement(sql.toString());
		) {
			// SQL is logged only when the thread's debug flag is on, and the data itself only when
			// debug-level logging is also enabled.
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write("sql", sql.toString());
					LogUtil.write("sql", "clob data:" + data);
				}
				logger.info("executeUpdate sql:" + sql);
			}
			pstm.setString(1, data);
			// Returns the number of rows the update changed.
			r = pstm.executeUpdate();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	@Override
	public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data) {
		if (agent.isError()) {
			return 0;
		}
		int r = 0;
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (
			PreparedStatement pstm = agent.connection.prepareStatement(sql.toString());
		) {
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write("sql", sql.toString());
					// The bytes are turned into text with the platform charset only for the log
					// line.
					LogUtil.write("sql", "clob data:" + new String(data));
				}
				logger.info("executeUpdate sql:" + sql);
			}
			// Bytes are bound directly with setBytes, with no stream or locator object.
			pstm.setBytes(1, data);
			r = pstm.executeUpdate();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	@Override
	public List<WParam> search(ExecuteBean executeBean, int start, int size, String orderBy) throws SQLException {
		// A size of 0 means no paging, so one plain query runs and no total is counted.
		if (size == 0) {
			return executeQuery(executeBean, start, size, orderBy);
		}
	
		// Without a connection the error is recorded on the agent, if there is one, and an empty
		// list is returned.
		if (executeBean.getConnection() == null) {
			if (executeBean.getAgent()!=null) {
				executeBean.getAgent().setNowError("No Connection");
			}
			return new ArrayList<>();
		}
		// First pass: executeQuery wraps the SQL in a count query that yields one row with column
		// "total".
		executeBean.setCalculateTotal(true);
		List<WParam> total = executeQuery(executeBean, 0, 0, "");
		int t = 0;
		if (!total.isEmpty()) {
			t = total.get(0).getInt("total");
		}
		// The total stays on the bean's parameter map under query_agent_total_record so callers
		// can read it after the page comes back.
		executeBean.getPm().add("query_agent_total_record", t);
		// The flag must be reset, or the second call would count again instead of returning rows.
		executeBean.setCalculateTotal(false);
		return executeQuery(executeBean, start, size, orderBy);
	}	
	
	@Override
	public List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException {
		// Clearing resets the bean's SQL buffers left over from an earlier call before new SQL is
		// appended.
		exeBean.clear();
		DaoBean bean = exeBean.loadDaoBean();
		if (bean == null) {
			return new ArrayList<>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean debug = false;
		try {
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, ""));
			if (ThreadCenter.getDebug()) {
				debug = true;
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				pm.addParameter("debug_t1", (new Date()).getTime());
			}
			exeBean.getPositionSQL().append(exeBean.getRealSQL().toString());
			DBUtil.handleDynamic(bean, pm, exeBean.getRealSQL(), exeBean.getPositionSQL());
			// Collapses runs of whitespace and lowercases the SQL so the statement type and table
			// can be found by plain text search.
			String low = StringUtils.trimToEmpty(exeBean.getRealSQL().toString().replaceAll("\\s{1,}", " ").toLowerCase());
			// Insert statements are not run. For "insert into orders (id) values(?)" the text
			// between "into" and the first "(" trims to "orders", which is stored as __TABLE with
			// __GRAMMAR 1, and an empty list is returned.
			if (StringUtils.indexOf(low, "insert ") == 0) {
				String table = StringUtils.substringBefore(low.substring(StringUtils.indexOf(low, "into") + 4, StringUtils.indexOf(low, "(")).trim(), " ");
				pm.add("__TABLE", table);
				pm.add("__GRAMMAR", 1);
				return new ArrayList<>();
			}
			// Any other statement is handed to DBUtil.prepareUpdateQuerySQL together with the
			// normalized text, and the SQL run below is read from the bean's run buffer.
			DBUtil.prepareUpdateQuerySQL(exeBean, low);
			if (exeBean.getConnection() == null) {
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(),ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			statement.setFetchSize(1000);
			List<WParam> dataList = new ArrayList<>();
			if (debug) {
				pm.addParameter("debug_t2", (new Date()).getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", (new Date()).getTime());
				// A size of 0 makes fetch read every row of the result.
				fetch(dataList, rs, 0);
				pm.addParameter("debug_t4", (new Date()).getTime());
				logger.debug("sql2(log):" + exeBean.getPositionSQL().toString());
				logger.info("showSQL(log):" + exeBean.getShowSQL().toString());
				if (!exeBean.getRunSQL().isEmpty()) {
					logger.info("runSQL(log):" + exeBean.getRunSQL().toString());
				}
				pm.addParameter("now_sql", exeBean.getShowSQL().toString());
				// The debug_t1 to debug_t4 timestamps give the prepare, database and fetch phases
				// in milliseconds.
				logger.debug("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.debug("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.debug("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.debug("size(fetch):" + dataList.size());
			} else {
				rs = statement.executeQuery();
				fetch(dataList, rs, 0);
			}
			return dataList;
		} catch (Exception ex) {
			// On failure the SQL buffers and the exception are written to the system log, and the
			// message is stored as nowError on the parameter map and on the agent; an empty list
			// is returned after the finally block.
			LogUtil.write("sys", "sql(log):" + exeBean.getRealSQL().toString());
			LogUtil.write("sys", "sql2(log):" + exeBean.getPositionSQL().toString());
			if (!exeBean.getRunSQL().isEmpty()) {
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
			}
			LogUtil.write("sys", ex);
			logger.warn(ex.getMessage(), ex);
			pm.addParameter("nowError", ex.getMessage());
			if (exeBean.getAgent() != null) exeBean.getAgent().setNowError(ex.getMessage());
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}		
		return new ArrayList<>(); 
	}

	@Override
	public List<WParam> executeQuery(ExecuteBean exeBean, int start, int size, String orderBy) throws SQLException {
		exeBean.clear();
		DaoBean bean = exeBean.loadDaoBean();
		if (bean == null) {
			return new ArrayList<>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		WParam pm = exeBean.getPm();
		try {
			// In count mode the mapped SQL becomes a subquery under alias ddt1, so "total" is the
			// row count with no paging applied.
			if (exeBean.isCalculateTotal()) {
				exeBean.getRealSQL().append("select count(*) total from (" + DaoUtil.getSql(bean, pm, orderBy) + ") ddt1");
			} else {
				exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, orderBy));
			}
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				pm.addParameter("debug_t1", (new Date()).getTime());
			}
			DBUtil.prepareSQL(exeBean);
			// Throws unless "where" appears somewhere after the first character of the lowercased
			// SQL. The catch turns this into an empty result.
			if (StringUtils.indexOf(exeBean.getRealSQL().toString().toLowerCase(), "where")<=0) {
				throw new SQLException("SQL no where");
			}
			if (size == 0) {
				exeBean.getRunSQL().append(exeBean.getRealSQL().toString());
			} else {
				// The offset (2) and limit (3) are filled in before (1) takes the query text, so
				// "(2)" or "(3)" inside the query is never replaced.
				exeBean.getRunSQL().append(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(start)));
				exeBean.getRunSQL().replaceAll("(3)", Integer.toString(size));
				exeBean.getRunSQL().replaceAll("(1)", exeBean.getRealSQL().toString());
			}
			if (exeBean.getConnection() == null) {
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(),ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			// For a page, the fetch size matches the page size; otherwise 1000 rows are fetched
			// per round trip.
			if (size > 0) {
				statement.setFetchSize(size);
			} else {
				statement.setFetchSize(1000);
			}
			List<WParam> dataList = new ArrayList<>();
			if (ThreadCenter.getDebug()) {
				pm.addParameter("debug_t2", (new Date()).getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", (new Date()).getTime());
				fetch(dataList, rs, size);
				pm.addParameter("debug_t4", (new Date()).getTime());
				logger.info("sql2:" + exeBean.getPositionSQL().toString());
				logger.info("showSQL:" + exeBean.getShowSQL().toString());
				logger.info("getRunSQL:" + exeBean.getRunSQL().toString());
				if (size > 0) {
					// The pager is rebuilt around the show SQL only to log a paged version of it.
					TextStringBuilder pagerSQL = new TextStringBuilder(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(start)));
					pagerSQL.replaceAll("(3)",Integer.toString(size));
					pagerSQL.replaceAll("(1)",exeBean.getShowSQL().toString());
					logger.info("pagerSQL:" + pagerSQL.toString());
				}
				logger.info("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.info("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.info("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.info("size(fetch):" + dataList.size());
			} else {
				rs = statement.executeQuery();
				fetch(dataList, rs, size);
			}
			// The show SQL is kept as now_sql and appended, ending in ";", to the running __sql
			// text, and the agent also receives it.
			pm.addParameter("now_sql", exeBean.getShowSQL().toString());
			pm.addParameter("__sql",pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
			if (exeBean.getAgent()!=null) {
				exeBean.getAgent().appendSql(exeBean.getShowSQL().toString());
			}
			return dataList;
		} catch (Exception ex) {
			// The exception goes to logExecuteException together with the page size; the method
			// then returns an empty list.
			logExecuteException(ex, exeBean, size);
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}		
		return new ArrayList<>();
	}

	/**
	 * Reads a CLOB column into a String and returns an empty string when the column is null.
	 */
	private String getCLob(ResultSet rs, int i) throws SQLException, IOException {
		StringBuilder content = new StringBuilder();
		if (rs.getObject(i) != null) {
			Clob data = null;
			// A Druid proxy is unwrapped to its raw Clob before the character stream is read.
			if (rs.getObject(i) instanceof ClobProxyImpl) {
				ClobProxyImpl impl = (ClobProxyImpl) rs.getObject(i);
				data = impl.getRawClob();
			} else {
				data =(Clob) rs.getObject(i);
			}
			if (data != null) {
				Reader is = data.getCharacterStream();
				BufferedReader br = new BufferedReader(is);
				// IOUtils reads the whole stream into memory, so very large values are held in
				// full.
				content.append(IOUtils.toString(br));
				br.close();
				is.close();
			}
		}
		return content.toString();
	}

	/**
	 * Reads the CLOB and BLOB columns at the given column indexes into param.
	 */
	@SuppressWarnings("resource")
	@Override
	public void getLob(ResultSet rs, ResultSetMetaData mrs, WParam param, List<Integer> lobColumns) throws SQLException {
		for(int k = 0; k< lobColumns.size() ;k++) {
			int i= lobColumns.get(k);
			String name = mrs.getColumnLabel(i);
			try {
				// Each column's type code selects the reader: CLOB goes through getCLob and BLOB
				// is read as bytes.
				if (mrs.getColumnType(i) == oracle.jdbc.OracleTypes.CLOB) {
					param.addParameter(name, getCLob(rs, i));
				}
				else if (mrs.getColumnType(i) == oracle.jdbc.OracleTypes.BLOB) {
					BLOB data = (BLOB) rs.getObject(i);
					if (data != null) {
						// The buffer is sized from the BLOB's length cast to int, and readFully
						// fills it completely.
						byte[] d = new byte[(int) data.length()];
						InputStream inStream = data.getBinaryStream();
						if (inStream != null) {
							IOUtils.readFully(inStream, d);
							inStream.close();
							param.addParameter(name, d);
						}
					}
				}
			} catch (Exception ex) {
				// A failure on one column is logged and skipped, so the remaining LOB columns are
				// still read.
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void fetch(List<WParam> dataList, ResultSet rs, int size) throws SQLException {
		ResultSetMetaData mrs = rs.getMetaData();
		while (rs.next()) {
			WParam param = new WParam();
			for (int i=1;i<=mrs.getColumnCount(); i++) {	
				param.addParameter(mrs.getColumnLabel(i), rs.getObject(i));
			}
			dataList.add(param);
			// Since dataList may already hold rows, the limit applies to the list's total length,
			// not only to rows added by this call.
			if (size != 0 && dataList.size() >= size) {
				break;
			}
		}
	}
}
