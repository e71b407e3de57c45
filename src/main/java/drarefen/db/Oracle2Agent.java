/*
 * Oracle-specific query agent. It draws numbers from database sequences or from a locked control
 * table, writes CLOB and BLOB columns by storing an empty LOB and then writing through its
 * locator, and runs queries built from a DaoBean. It can page results in memory on a scrollable
 * result set. executeQuery and executeUpdateQuery build the SQL through DaoUtil and DBUtil on the
 * ExecuteBean and then hand the open result set to fetch. fetch turns each row into a WParam and
 * calls getLob, which uses getCLob, to replace LOB values with their content. Failures are logged
 * and recorded on the agent or in the parameters rather than thrown, and callers get 0 or an empty
 * list back.
 */
package drarefen.db;

import com.alibaba.druid.proxy.jdbc.ClobProxyImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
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
import oracle.sql.CLOB;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.TextStringBuilder;

/**
 * Oracle 查询处理类
 */
public class Oracle2Agent extends BaseQueryAgent
{
	/** 记录日志对象 */
	protected static final Log logger = LogFactory.getLog(Oracle2Agent.class);

	/**
	 * 分页SQL
	 */
	protected static final String SQL_PAGER = "SELECT * FROM ( SELECT ROWNUM row_num, tot2.* FROM ((1)) tot2) tot3 WHERE tot3.row_num  > (2) and tot3.row_num <= (3)";

	/**
	 * 更新大字段SQL
	 */
	protected final static String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";

	/**
	 * 锁住大字段SQL
	 */
	protected final static String LOB_SELECT_SQL = "select (2) from (1) where (3) for update";

	/** 获取下一个序列的 SQL , (1) = 序列名称 */
	protected final static String DUAL_NEXT_SEQ_SQL = "select (1).nextVal as seq from dual";

	/** 序列控制表查看SQL */
	protected final static String SEQUENCE_SEQ_SELECT_SQL = "select seq from (1) where name = ? and id = ? for update";

	/** 序列控制表插入SQL */
	protected final static String SEQUENCE_SEQ_INSERT_SQL = "insert into (1) (name,id,seq) values(?,?,1)";

	/** 序列控制表更新SQL */
	protected final static String SEQUENCE_SEQ_UPDATE_SQL = "update (1) set seq=? where name= ? and id = ?";

	/** 序列控制表查看SQL */
	protected final static String SEQUENCE_SEQ_SELECT_SQL2 = "select seq from (1) where name = ? for update";

	/** 序列控制表插入SQL */
	protected final static String SEQUENCE_SEQ_INSERT_SQL2 = "insert into (1) (name,seq) values(?,1)";

	/** 序列控制表更新SQL */
	protected final static String SEQUENCE_SEQ_UPDATE_SQL2 = "update (1) set seq=? where name= ?";

	/**
	 * 默认构造
	 *
	 */
	public Oracle2Agent()
	{

	}

	/**
	 * 获取数据库序列的下一个值 , 出错时返回 0<br>
	 */
	@Override
	public int getSeq(DBAgent agent, String name)
	{
		// Stays 0 when the sequence yields no row or the query fails, so callers must check the
		// agent's error flag to tell a failure apart from a value.
		int seq = 0;
		// The sequence name is spliced into the SQL text because an identifier cannot be a bind
		// parameter; for example, name S_ORDER gives "select S_ORDER.nextVal as seq from dual".
		String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", name);
		try (PreparedStatement statement = agent.connection.prepareStatement(sql); ResultSet rs = statement.executeQuery();)
		{
			if (rs.next())
			{
				// Read by the alias "seq" given in DUAL_NEXT_SEQ_SQL.
				seq = rs.getInt("seq");
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and flags the agent, and the method still returns 0.
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 获取序列ID方法 , 获取当前序列的ID , seq=当前根据条件获取的最大值+1 , 如记录不存在 , 插入并返回 1<br>
	 * 注：字段请都用 name , id , seq 保持名称一致<br>
	 */
	@Override
	public int getSequence(DBAgent agent, String name, String id)
	{
		/** 序列查询语句，for update 加数据库行锁 */
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		/** 序列插入语句 */
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		/** 序列更新语句 */
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
		// Returned as 0 if any step fails, with the agent's error flag set.
		int seq = 0;
		/** 序列查询 */
		try (PreparedStatement statement = agent.connection.prepareStatement(sql))
		{
			// name and id fill the two placeholders of the locking select, in that order.
			statement.setString(1, name);
			statement.setString(2, id);
			try (ResultSet rs = statement.executeQuery();)
			{
				// "for update" locks the found row until the connection commits. Callers for the
				// same name and id are therefore serialized only while the connection holds an
				// open transaction.
				if (rs.next())
				{
					seq = rs.getInt("seq");
					/** 序列更新 */
					try (PreparedStatement ps = agent.connection.prepareStatement(sql2))
					{
						// The stored value is advanced by one and the same value is returned; for
						// example, a stored 41 becomes 42 and 42 is returned.
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.setString(3, id);
						ps.executeUpdate();
					}
					seq++;
				}
				else
				{
					/** 序列插入 */
					try (PreparedStatement ps = agent.connection.prepareStatement(sql1))
					{
						// No row exists for this key, so one is inserted. Its seq value 1 is a
						// literal in the insert SQL, which is why seq is set to 1 by hand below.
						ps.setString(1, name);
						ps.setString(2, id);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		}
		catch (Exception ex)
		{
			// Logged to both the commons logger and the "sys" log before the agent is flagged.
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 获取序列ID方法 , 获取当前序列的ID , seq=当前根据条件获取的最大值+1 , 如记录不存在 , 插入并返回 1<br>
	 * 注：字段请都用 name , seq 保持名称一致<br>
	 */
	@Override
	public int getSequence(DBAgent agent, String name)
	{
		/** 序列查询语句，for update 加数据库行锁 */
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		/** 序列插入语句 */
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		/** 序列更新语句 */
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		// Same protocol as the name-and-id variant, but the row is keyed by name alone.
		int seq = 0;
		/** 序列查询 */
		try (PreparedStatement statement = agent.connection.prepareStatement(sql))
		{
			statement.setString(1, name);
			try (ResultSet rs = statement.executeQuery();)
			{
				if (rs.next())
				{
					// An existing row is locked, and its stored value plus one is written back and
					// returned.
					seq = rs.getInt("seq");
					/** 序列更新 */
					try (PreparedStatement ps = agent.connection.prepareStatement(sql2))
					{
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.executeUpdate();
					}
					seq++;
				}
				else
				{
					/** 序列插入 */
					try (PreparedStatement ps = agent.connection.prepareStatement(sql1))
					{
						// First use of this name inserts a row whose seq is the literal 1, and 1
						// is returned.
						ps.setString(1, name);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		}
		catch (Exception ex)
		{
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 存储大字段-文本
	 * @param table 表
	 * @param column 字段
	 * @param condition (where带值) update ... sql
	 */
	@Override
	public int updateClob(DBAgent agent, String table, String column, String condition, String data)
	{
		// Once the agent has been flagged, nothing is written and 0 is returned, so one earlier
		// failure suppresses later LOB writes on the same agent.
		if (agent.isError())
		{
			return 0;
		}
		int r = 0;
		// table, column and condition are pasted in as text. The condition must be a complete
		// WHERE body with literal values, since the new column value is the only placeholder.
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (PreparedStatement pstm = agent.connection.prepareStatement(sql.toString()))
		{
			// Both SQL and data are logged only when the thread runs in debug mode and debug
			// logging is on.
			if (ThreadCenter.getDebug())
			{
				if (logger.isDebugEnabled())
				{
					LogUtil.write("sql", sql.toString());
					LogUtil.write("sql", "clob data:" + data);
				}
				logger.info("executeUpdate sql:" + sql);
			}
			/** 1.先update插入空clob */
			pstm.setClob(1, CLOB.getEmptyCLOB());
			// The column is first set to an empty CLOB so that a LOB locator exists to select and
			// write into.
			pstm.executeUpdate();
			/** 2.在select出来 */
			TextStringBuilder sql2 = new TextStringBuilder(LOB_SELECT_SQL);
			sql2.replaceAll("(1)", table);
			sql2.replaceAll("(2)", column);
			sql2.replaceAll("(3)", condition);
			// The locking select returns the locator, and only the first matching row is written.
			try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql2.toString()); ResultSet rs = pstm1.executeQuery();)
			{
				if (rs.next())
				{
					Clob clob = rs.getClob(1);
					/** 3.开始写入 */
					clob.setString(1, data);
					/** 4.在更新 */
					try (PreparedStatement pstm2 = agent.connection.prepareStatement(sql.toString()))
					{
						// The same update text is run again with the filled CLOB. r is this second
						// update's row count, so it stays 0 when the select finds no row.
						pstm2.setClob(1, clob);
						r = pstm2.executeUpdate();
					}
				}
			}
		}
		catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	/**
	 * 存储大字段-二进制
	 * @param table 表
	 * @param column 字段
	 * @param condition (where带值) update ... sql
	 */
	@Override
	public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data)
	{
		// Same guard as updateClob: a flagged agent writes nothing and gets 0.
		if (agent.isError())
		{
			return 0;
		}
		int r = 0;
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql.toString()))
		{
			if (ThreadCenter.getDebug())
			{
				if (logger.isDebugEnabled())
				{
					LogUtil.write("sql", sql.toString());
					// The bytes are decoded with the platform default charset purely for the log
					// line.
					LogUtil.write("sql", "clob data:" + new String(data));
				}
				logger.info("executeUpdate sql:" + sql);
			}
			/** 1.先update插入空blob */
			pstm1.setBlob(1, BLOB.getEmptyBLOB());
			// Here r is the row count of the empty-BLOB update. Unlike updateClob, no final update
			// follows.
			r = pstm1.executeUpdate();
		}
		catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		// The select-and-write step lies outside the first try, so it still runs after that update
		// has thrown.
		TextStringBuilder sql2 = new TextStringBuilder(LOB_SELECT_SQL);
		sql2.replaceAll("(1)", table);
		sql2.replaceAll("(2)", column);
		sql2.replaceAll("(3)", condition);
		try (PreparedStatement ps = agent.connection.prepareStatement(sql2.toString()); ResultSet rs = ps.executeQuery();)
		{
			if (rs.next())
			{
				// The locator is read by column name; writing through its stream updates the
				// stored value in place without a second update statement.
				Blob blob = rs.getBlob(column);
				/** 2.开始写入 */
				OutputStream blobOutputStream = blob.setBinaryStream(1); // 将数据以二进制流写入BLOB字段
				blobOutputStream.write(data);
				blobOutputStream.close();
			}
		}
		catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	/**
	 * 远程查询接口
	 * @param executeBean
	 * @return
	 * @throws SQLException
	 */
	@Override
	public List<WParam> search(ExecuteBean executeBean, int start, int size, String orderBy) throws SQLException
	{
		// Remote search is the same as executeQuery with the same paging and ordering.
		return executeQuery(executeBean, start, size, orderBy);
	}

	/**
	 * Update、Insert、Delete 语句获取返回值<br>
	 * <li>注：Insert 语句只记录表名(__TABLE)与语法标记(__GRAMMAR)，返回空列表</li>
	 * <li>注：一次性加载数据，量不宜过大。</li>
	 * @param exeBean
	 * @param pm 参数
	 * @return List<WParam> 结果
	 * @throws SQLException
	 */
	@Override
	public List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException
	{
		// Clears the bean's SQL buffers before building. A missing DaoBean gives an empty list
		// without touching the database.
		exeBean.clear();
		DaoBean bean = exeBean.loadDaoBean();
		if (bean == null)
		{
			return new ArrayList<WParam>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean debug = false;
		try
		{
			// The SQL is built with an empty orderBy.
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, ""));
			if (ThreadCenter.getDebug())
			{
				debug = true;
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				// Debug timestamps are stored in pm so the phase durations can be logged after the
				// fetch.
				pm.addParameter("debug_t1", new Date().getTime());
			}
			// The position SQL starts as a copy of the real SQL because handleDynamic edits both
			// buffers.
			exeBean.getPositionSQL().append(exeBean.getRealSQL().toString());
			DBUtil.handleDynamic(bean, pm, exeBean.getRealSQL(), exeBean.getPositionSQL());
			// Whitespace is collapsed, the text lowercased and trimmed so that insert detection
			// ignores formatting; for example, "INSERT  INTO\n T_USER (a)" becomes "insert into
			// t_user (a)".
			String low = StringUtils.trimToEmpty(exeBean.getRealSQL().toString().replaceAll("\\s{1,}", " ").toLowerCase());
			if (StringUtils.indexOf(low, "insert ") == 0)
			{
				// The table name is the text between "into" and the first "(", trimmed and cut at
				// a space, so "insert into t_user (a) values(?)" gives "t_user". The insert itself
				// is not run here.
				String table = StringUtils.substringBefore(low.substring(StringUtils.indexOf(low, "into") + 4, StringUtils.indexOf(low, "(")).trim(), " ");
				pm.add("__TABLE", table);
				pm.add("__GRAMMAR", 1);
				return new ArrayList<WParam>();
			}
			// Non-insert statements are prepared from the normalized lowercase text.
			DBUtil.prepareUpdateQuerySQL(exeBean, low);
			if (exeBean.getConnection() == null)
			{
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			// A scrollable, read-only statement is used, as in executeQuery.
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			statement.setFetchSize(1000);
			/** 处理 */
			List<WParam> dataList = new ArrayList<WParam>();
			if (debug)
			{
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", new Date().getTime());
				// A size of 0 makes fetch read every row.
				fetch(dataList, rs, 0);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.debug("sql2(log):" + exeBean.getPositionSQL().toString());
				logger.info("showSQL(log):" + exeBean.getShowSQL().toString());
				if (!exeBean.getRunSQL().isEmpty())
				{
					logger.info("runSQL(log):" + exeBean.getRunSQL().toString());
				}
				pm.addParameter("now_sql", exeBean.getShowSQL().toString());
				// Durations are the gaps between successive timestamps: prepare is t2 minus t1, db
				// is t3 minus t2, fetch is t4 minus t3.
				logger.debug("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.debug("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.debug("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.debug("size(fetch):" + dataList.size());
			}
			else
			{
				rs = statement.executeQuery();
				fetch(dataList, rs, 0);
			}
			return dataList;
		}
		catch (Exception ex)
		{
			// On failure, the SQL forms are logged and the message is stored as "nowError" in pm
			// and on the agent. The empty list returned at the end is then indistinguishable from
			// an empty result except through these markers.
			LogUtil.write("sys", "sql(log):" + exeBean.getRealSQL().toString());
			LogUtil.write("sys", "sql2(log):" + exeBean.getPositionSQL().toString());
			if (!exeBean.getRunSQL().isEmpty())
			{
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
			}
			LogUtil.write("sys", ex);
			logger.warn(ex.getMessage(), ex);
			pm.addParameter("nowError", ex.getMessage());
			if (exeBean.getAgent() != null) exeBean.getAgent().setNowError(ex.getMessage());
		}
		finally
		{
			// Result set and statement are closed on both the success and failure paths.
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<WParam>();
	}

	/**
	 * 执行Query方法
	 * @param start 起始位置（从 0 开始）
	 * @param size > 0 则从 start 起只取 size 条，并记录总条数
	 */
	@Override
	public List<WParam> executeQuery(ExecuteBean exeBean, int start, int size, String orderBy) throws SQLException
	{
		exeBean.clear();
		DaoBean bean = exeBean.loadDaoBean();
		if (bean == null)
		{
			return new ArrayList<WParam>();
		}
		PreparedStatement statement = null;
		ResultSet rs = null;
		WParam pm = exeBean.getPm();
		try
		{
			// With total calculation on, the query is wrapped in a count, so the result is a
			// single row with column total.
			if (exeBean.isCalculateTotal())
			{
				exeBean.getRealSQL().append("select count(*) total from (" + DaoUtil.getSql(bean, pm, orderBy) + ") ddt1");
			}
			else
			{
				exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, orderBy));
			}
			if (ThreadCenter.getDebug())
			{
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
				pm.addParameter("debug_t1", new Date().getTime());
			}
			DBUtil.prepareSQL(exeBean);
			// The run SQL is copied from the real SQL only after prepareSQL has processed it.
			exeBean.getRunSQL().append(exeBean.getRealSQL().toString());
			if (exeBean.getConnection() == null)
			{
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			// With paging, the fetch size matches the page; otherwise rows come in batches of
			// 1000.
			if (size > 0)
			{
				/** 按分页大小设置抓取数 */
				statement.setFetchSize(size);
			}
			else
			{
				statement.setFetchSize(1000);
			}
			/** 处理 */
			List<WParam> dataList = new ArrayList<WParam>();
			if (ThreadCenter.getDebug())
			{
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				if (size > 0)
				{
					// Paging happens in memory. last plus getRow gives the total, and
					// absolute(start+1) then previous leaves the cursor just before the first
					// wanted row. For example, with start 20, size 10 and 57 rows, the total is 57
					// and rows 21 to 30 are read. When start is 57, absolute lands after the last
					// row, previous moves back onto row 57, and fetch then finds no rows.
					rs.last();
					pm.addParameter("query_agent_total_record", rs.getRow());
					rs.absolute(start + 1);
					rs.previous();
				}
				pm.addParameter("debug_t3", new Date().getTime());
				fetch(dataList, rs, size);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.info("sql2:" + exeBean.getPositionSQL().toString());
				logger.info("showSQL:" + exeBean.getShowSQL().toString());
				logger.info("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.info("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.info("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.info("size(fetch):" + dataList.size());
			}
			else
			{
				rs = statement.executeQuery();
				if (size > 0)
				{
					rs.last();
					pm.addParameter("query_agent_total_record", rs.getRow());
					rs.absolute(start + 1);
					rs.previous();
				}
				fetch(dataList, rs, size);
			}

			pm.addParameter("now_sql", exeBean.getShowSQL().toString());
			// Each query's shown SQL is appended to "__sql" followed by a semicolon, which
			// accumulates across calls with the same pm.
			pm.addParameter("__sql", pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
			if (exeBean.getAgent() != null)
			{
				exeBean.getAgent().appendSql(exeBean.getShowSQL().toString());
			}
			return dataList;
		}
		catch (Exception ex)
		{
			// Failures go to the shared handler, and an empty list is returned after cleanup.
			logExecuteException(ex, exeBean, size);
		}
		finally
		{
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<WParam>();
	}

	/**
	 * Reads a whole CLOB column into a String. A Druid ClobProxyImpl is unwrapped to its raw CLOB
	 * first, and a null column gives an empty string.
	 */
	private String getCLob(ResultSet rs, int i) throws SQLException, IOException
	{
		StringBuilder content = new StringBuilder();
		if (rs.getObject(i) != null)
		{
			Clob data = null;
			if (rs.getObject(i) instanceof ClobProxyImpl)
			{
				ClobProxyImpl impl = (ClobProxyImpl) rs.getObject(i);
				data = impl.getRawClob();
			}
			else
			{
				data = (Clob) rs.getObject(i);
			}
			if (data != null)
			{
				Reader reader = data.getCharacterStream();
				BufferedReader br = new BufferedReader(reader);
				content.append(IOUtils.toString(br));
				br.close();
				reader.close();
			}
		}
		return content.toString();
	}

	@Override
	public void getLob(ResultSet rs, ResultSetMetaData metaData, WParam param, List<Integer> lobColumns) throws SQLException
	{
		// For each LOB column, the raw driver object that fetch stored is replaced by its content
		// under the same label.
		for (int k = 0; k < lobColumns.size(); k++)
		{
			int i = lobColumns.get(k);
			String name = metaData.getColumnLabel(i);
			try
			{
				if (metaData.getColumnType(i) == Types.CLOB)
				{
					param.addParameter(name, getCLob(rs, i));
				}
				else if (metaData.getColumnType(i) == Types.BLOB)
				{
					// BLOBs are cast to oracle.sql.BLOB. Any other object type throws inside the
					// try, is logged, and leaves the raw value in place.
					BLOB data = (BLOB) rs.getObject(i);
					if (data != null)
					{
						// The array is sized to the BLOB's full length so that readFully fills it
						// exactly.
						byte[] d = new byte[(int) data.length()];
						InputStream inStream = data.getBinaryStream();
						if (inStream != null)
						{
							IOUtils.readFully(inStream, d);
							inStream.close();
							param.addParameter(name, d);
						}
					}
				}
			}
			catch (Exception ex)
			{
				// A failure on one column is logged and the loop continues with the remaining LOB
				// columns.
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void fetch(List<WParam> dataList, ResultSet rs, int size) throws SQLException
	{
		// LOB column indexes are found once from the metadata, so rows without LOB columns skip
		// getLob.
		List<Integer> lobColumns = new ArrayList<>();
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++)
		{
			if (metaData.getColumnType(i) == Types.CLOB || metaData.getColumnType(i) == Types.BLOB)
			{
				lobColumns.add(i);
			}
		}
		while (rs.next())
		{
			WParam param = new WParam();
			for (int i = 1; i <= metaData.getColumnCount(); i++)
			{
				// Each value is stored under its column label as the driver object; getLob later
				// overwrites LOB entries.
				param.addParameter(metaData.getColumnLabel(i), rs.getObject(i));
			}
			if (!lobColumns.isEmpty())
			{
				getLob(rs, metaData, param, lobColumns);
			}
			dataList.add(param);
			// A size of 0 means no limit; with size 10, the loop stops after the tenth row from
			// the cursor's position.
			if (size != 0 && dataList.size() >= size)
			{
				break;
			}
		}
	}

}
