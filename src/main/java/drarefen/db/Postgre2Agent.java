/*
 * Runs PostgreSQL work for the query layer: it hands out sequence numbers, writes LOB columns and
 * runs mapped queries into lists of WParam rows. SQL comes from templates whose "(1)", "(2)" and
 * "(3)" markers are replaced with text before preparing. The query methods build SQL through
 * DaoUtil and DBUtil on the ExecuteBean builders, prepare a scrollable statement and pass the
 * ResultSet to fetch, which reads every column and then calls getLob for CLOB and BLOB columns.
 * Failures are logged. The sequence and LOB methods also set the agent's error flag, and once that
 * flag is set the LOB updates return 0 without running.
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
import java.sql.Types;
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

public class Postgre2Agent extends BaseQueryAgent {
	protected static final Log logger = LogFactory.getLog(Postgre2Agent.class);
	/**
	 * The markers are table "(1)", column "(2)" and condition "(3)". They are pasted in verbatim
	 * by TextStringBuilder.replaceAll, so the condition must already be a complete SQL predicate
	 * with its values inlined.
	 */
	protected static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";
	protected static final String LOB_SELECT_SQL = "select (2) from (1) where (3) for update";
	protected static final String DUAL_NEXT_SEQ_SQL = "select nextval ('(1)') as seq";
	/**
	 * "(1)" becomes DBLoader's sequence table name inside double quotes, so PostgreSQL matches
	 * that name case-sensitively.
	 */
	protected static final String POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL = "select seq from \"(1)\" where name = ? and id = ? for update";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL = "insert into \"(1)\" (name,id,seq) values(?,?,1)";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL = "update \"(1)\" set seq=? where name= ? and id = ?";
	/**
	 * These variants key the counter row by name alone; the two-argument getSequence uses them.
	 */
	protected static final String POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL2 = "select seq from \"(1)\" where name = ? for update";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL2 = "insert into \"(1)\" (name,seq) values(?,1)";
	protected static final String POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL2 = "update \"(1)\" set seq=? where name= ?";

	@Override
	public int getSeq(DBAgent agent, String name) {
		// Stays 0 when nextval returns no row or the statement fails.
		int seq = 0;
		// the sequence name sits inside a quoted literal, so single quotes are doubled
		final String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)",
				StringUtils.replace(name, "'", "''"));
		try (final PreparedStatement statement = agent.connection.prepareStatement(sql);
				final ResultSet rs = statement.executeQuery()) {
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
		// The select locks the (name, id) row with FOR UPDATE, so concurrent callers wait on it.
		// The lock lasts only until the surrounding transaction ends, so the read-then-update is
		// serialised only when the caller holds a transaction open.
		final String selectSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL, "(1)",
				DBLoader.instance().getSequenceTable());
		final String insertSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL, "(1)",
				DBLoader.instance().getSequenceTable());
		final String updateSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL, "(1)",
				DBLoader.instance().getSequenceTable());
		int seq = 0;
		try (final PreparedStatement statement = agent.connection.prepareStatement(selectSql)) {
			statement.setString(1, name);
			statement.setString(2, id);
			try (final ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					seq = rs.getInt("seq");
					try (final PreparedStatement ps = agent.connection.prepareStatement(updateSql)) {
						// The stored value is moved one step ahead and the new value is returned.
						// For example, stored 5 becomes 6 and the method returns 6.
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.setString(3, id);
						ps.executeUpdate();
					}
					++seq;
				} else {
					try (final PreparedStatement ps = agent.connection.prepareStatement(insertSql)) {
						ps.setString(1, name);
						ps.setString(2, id);
						ps.executeUpdate();
					}
					// A new row is inserted with seq already 1, matching the value returned, so
					// the next call reads 1 and returns 2.
					seq = 1;
				}
			}
		} catch (Exception ex) {
			// On failure the result is whatever was read before the exception: 0 if the select
			// failed, or the unincremented stored value if the update failed.
			logger.error(ex);
			agent.setError(true);
		}
		return seq;
	}

	@Override
	public int getSequence(DBAgent agent, String name) {
		final String selectSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_SELECT_SQL2, "(1)",
				DBLoader.instance().getSequenceTable());
		final String insertSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_INSERT_SQL2, "(1)",
				DBLoader.instance().getSequenceTable());
		final String updateSql = StringUtils.replace(POSTGRESQL_SEQUENCE_SEQ_UPDATE_SQL2, "(1)",
				DBLoader.instance().getSequenceTable());
		// Same select-lock, update-or-insert scheme as the three-argument version, keyed by name
		// only.
		int seq = 0;
		try (final PreparedStatement statement = agent.connection.prepareStatement(selectSql)) {
			statement.setString(1, name);
			try (final ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					seq = rs.getInt("seq");
					try (final PreparedStatement ps = agent.connection.prepareStatement(updateSql)) {
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.executeUpdate();
					}
					++seq;
				} else {
					try (final PreparedStatement ps = agent.connection.prepareStatement(insertSql)) {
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
		// Once an earlier step has flagged an error, the update is skipped and 0 rows are
		// reported.
		if (agent.isError()) {
			return 0;
		}
		int count = 0;
		final TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (final PreparedStatement pstm = agent.connection.prepareStatement(sql.toString())) {
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write("sql", sql.toString());
					LogUtil.write("sql", "clob data:" + data);
				}
				logger.info("executeUpdate sql:" + sql);
			}
			pstm.setString(1, data);
			// The count is the number of rows the condition matched, so 0 means nothing was
			// written.
			count = pstm.executeUpdate();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return count;
	}

	@Override
	public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data) {
		if (agent.isError()) {
			return 0;
		}
		int count = 0;
		final TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (final PreparedStatement pstm = agent.connection.prepareStatement(sql.toString())) {
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write("sql", sql.toString());
					// The bytes are decoded with the platform charset only for this debug log
					// line.
					LogUtil.write("sql", "clob data:" + new String(data));
				}
				logger.info("executeUpdate sql:" + sql);
			}
			pstm.setBytes(1, data);
			count = pstm.executeUpdate();
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return count;
	}

	@Override
	public List<WParam> search(ExecuteBean executeBean, int start, int size, String orderBy) throws SQLException {
		// Same SQL building, paging and total-count behaviour as executeQuery.
		return executeQuery(executeBean, start, size, orderBy);
	}

	@Override
	public List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException {
		// The bean's SQL builders are appended to below, so they are cleared first.
		exeBean.clear();
		final DaoBean bean = exeBean.loadDaoBean();
		if (bean == null) {
			return new ArrayList<>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean debug = false;
		try {
			// An empty orderBy is passed, so no ordering is added to this SQL.
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, ""));
			if (ThreadCenter.getDebug()) {
				debug = true;
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				pm.addParameter("debug_t1", new Date().getTime());
			}
			// positionSQL starts as a copy of the raw SQL; handleDynamic then works on both
			// builders.
			exeBean.getPositionSQL().append(exeBean.getRealSQL().toString());
			DBUtil.handleDynamic(bean, pm, exeBean.getRealSQL(), exeBean.getPositionSQL());
			// Runs of whitespace collapse to one space and the text is lower-cased, so keyword
			// checks such as the insert test below see "insert " however the SQL was written.
			final String low = StringUtils.trimToEmpty(exeBean.getRealSQL().toString().replaceAll("\\s{1,}", " ")
					.toLowerCase());
			// an insert is not run here; only its table name and a grammar flag are stored in pm
			if (StringUtils.indexOf(low, "insert ") == 0) {
				// The first word between "into" and the first "(" is the table name. For example,
				// "insert into t_user (id) values (?)" gives "t_user", lower-cased because low is.
				final String table = StringUtils.substringBefore(low.substring(StringUtils.indexOf(low, "into") + 4,
						StringUtils.indexOf(low, "(")).trim(), " ");
				pm.add("__TABLE", table);
				pm.add("__GRAMMAR", 1);
				return new ArrayList<>();
			}
			DBUtil.prepareUpdateQuerySQL(exeBean, low);
			if (exeBean.getConnection() == null) {
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			// A fetch size of 1000 rows is requested for the whole result, since fetch is called
			// with size 0.
			statement.setFetchSize(1000);
			final List<WParam> dataList = new ArrayList<>();
			if (debug) {
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", new Date().getTime());
				this.fetch(dataList, rs, 0);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.debug("sql2(log):" + exeBean.getPositionSQL().toString());
				logger.info("showSQL(log):" + exeBean.getShowSQL().toString());
				if (!exeBean.getRunSQL().isEmpty()) {
					logger.info("runSQL(log):" + exeBean.getRunSQL().toString());
				}
				pm.addParameter("now_sql", exeBean.getShowSQL().toString());
				// Each timing is the difference of two stored timestamps. For example, t1=1000 and
				// t2=1004 log a prepare time of 4 ms.
				logger.debug("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.debug("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.debug("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.debug("size(fetch):" + dataList.size());
			} else {
				rs = statement.executeQuery();
				this.fetch(dataList, rs, 0);
			}
			return dataList;
		} catch (Exception ex) {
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
			// This also runs after the insert early return, when rs and statement are still null.
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<>();
	}

	@Override
	public List<WParam> executeQuery(ExecuteBean exeBean, int start, int size, String orderBy) throws SQLException {
		exeBean.clear();
		final DaoBean bean = exeBean.loadDaoBean();
		if (bean == null) {
			return new ArrayList<>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		// Paging and debug values are written back into the bean's own WParam.
		final WParam pm = exeBean.getPm();
		try {
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, orderBy));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				pm.addParameter("debug_t1", new Date().getTime());
			}
			DBUtil.prepareSQL(exeBean);
			// runSQL receives the SQL text as it stands after prepareSQL.
			exeBean.getRunSQL().append(exeBean.getRealSQL().toString());
			if (exeBean.getConnection() == null) {
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			// The paging below needs a scrollable cursor for last(), absolute() and previous().
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			if (size > 0) {
				// The fetch size matches the page size, so one round trip can fill a page.
				statement.setFetchSize(size);
			} else {
				statement.setFetchSize(1000);
			}
			final List<WParam> dataList = new ArrayList<>();
			if (ThreadCenter.getDebug()) {
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				// count all rows, then place the cursor just before the first row of the page
				if (size > 0) {
					// Trace with start=20, size=10 and 95 rows: last() gives total 95,
					// absolute(21) then previous() sits on row 20, and fetch reads rows 21 to 30.
					// If start is past the end, previous() lands on the last row and the page is
					// empty.
					rs.last();
					pm.addParameter("query_agent_total_record", rs.getRow());
					rs.absolute(start + 1);
					rs.previous();
				}
				pm.addParameter("debug_t3", new Date().getTime());
				this.fetch(dataList, rs, size);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.info("sql2:" + exeBean.getPositionSQL().toString());
				logger.info("showSQL:" + exeBean.getShowSQL().toString());
				logger.info("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.info("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.info("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.info("size(fetch):" + dataList.size());
			} else {
				rs = statement.executeQuery();
				if (size > 0) {
					rs.last();
					pm.addParameter("query_agent_total_record", rs.getRow());
					rs.absolute(start + 1);
					rs.previous();
				}
				this.fetch(dataList, rs, size);
			}
			pm.addParameter("now_sql", exeBean.getShowSQL().toString());
			// The shown SQL is appended to "__sql" with a ";" separator, building a running log of
			// the queries run through this pm.
			pm.addParameter("__sql", pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
			if (exeBean.getAgent() != null) {
				exeBean.getAgent().appendSql(exeBean.getShowSQL().toString());
			}
			return dataList;
		} catch (Exception ex) {
			// The size is passed so the shared handler can report the failed paging request.
			logExecuteException(ex, exeBean, size);
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<>();
	}

	/**
	 * Returns "" when the column is SQL NULL. A CLOB wrapped by the Druid proxy is unwrapped to
	 * the driver's raw CLOB before its character stream is read in full.
	 */
	private String getCLob(ResultSet rs, int column) throws SQLException, IOException {
		final StringBuilder content = new StringBuilder();
		if (rs.getObject(column) != null) {
			Clob data = null;
			if (rs.getObject(column) instanceof ClobProxyImpl) {
				final ClobProxyImpl impl = (ClobProxyImpl) rs.getObject(column);
				data = impl.getRawClob();
			} else {
				data = (Clob) rs.getObject(column);
			}
			if (data != null) {
				final Reader reader = data.getCharacterStream();
				final BufferedReader br = new BufferedReader(reader);
				content.append(IOUtils.toString(br));
				br.close();
				reader.close();
			}
		}
		return content.toString();
	}

	/**
	 * LOB contents are added under each column's label, the same key fetch used for the column's
	 * raw object.
	 */
	@Override
	public void getLob(ResultSet rs, ResultSetMetaData metaData, WParam param, List<Integer> lobColumns)
			throws SQLException {
		for (int index = 0; index < lobColumns.size(); ++index) {
			final int column = lobColumns.get(index);
			final String name = metaData.getColumnLabel(column);
			try {
				if (metaData.getColumnType(column) == Types.CLOB) {
					param.addParameter(name, this.getCLob(rs, column));
				} else if (metaData.getColumnType(column) == Types.BLOB) {
					// The value is cast to oracle.sql.BLOB. Any other class throws
					// ClassCastException, which is logged below, and that column keeps only the
					// value fetch stored.
					final BLOB data = (BLOB) rs.getObject(column);
					if (data != null) {
						// The buffer is sized from the BLOB length cast to int, and readFully
						// fills it exactly.
						byte[] bytes = new byte[(int) data.length()];
						final InputStream inStream = data.getBinaryStream();
						if (inStream != null) {
							IOUtils.readFully(inStream, bytes);
							inStream.close();
							param.addParameter(name, bytes);
						}
					}
				}
			} catch (Exception ex) {
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void fetch(List<WParam> dataList, ResultSet rs, int size) throws SQLException {
		// LOB columns are found once from the metadata, before any row is read, and reused for
		// every row.
		final List<Integer> lobColumns = new ArrayList<>();
		final ResultSetMetaData metaData = rs.getMetaData();
		for (int column = 1; column <= metaData.getColumnCount(); ++column) {
			if (metaData.getColumnType(column) == Types.CLOB || metaData.getColumnType(column) == Types.BLOB) {
				lobColumns.add(column);
			}
		}
		while (rs.next()) {
			final WParam param = new WParam();
			for (int column = 1; column <= metaData.getColumnCount(); ++column) {
				// Every column is stored under its label, LOB columns included; getLob then adds
				// their read contents.
				param.addParameter(metaData.getColumnLabel(column), rs.getObject(column));
			}
			if (!lobColumns.isEmpty()) {
				this.getLob(rs, metaData, param, lobColumns);
			}
			dataList.add(param);
			// A size of 0 reads to the end of the result. A size of 10 stops right after the tenth
			// row, which ends a page in executeQuery.
			if (size != 0 && dataList.size() >= size) {
				break;
			}
		}
	}
}
