/*
 * Implements the Oracle-specific database work of the query agent: numbering from Oracle sequences
 * or a counter table, writing CLOB and BLOB columns, running counted and paged queries, and
 * turning result rows into WParam maps. Each SQL template holds placeholders "(1)", "(2)" and
 * "(3)". Each method replaces them with table, column, condition, sequence name or row bounds
 * before preparing the statement. search calls executeQuery twice, first with the calculate-total
 * flag set and then for the page. executeQuery and executeUpdateQuery both pass their result sets
 * to fetch, which reads LOB columns through getLob and getCLob. Most failures are logged and
 * recorded on the agent or parameter map instead of rethrown, so callers receive 0 or an empty
 * list.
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
 * BaseQueryAgent的oracle实现
 * LOB 更新方式：先写入空LOB，再通过select ... for update 取出后写入数据
 */
public class OracleAgent extends BaseQueryAgent
{
	protected static final Log logger = LogFactory.getLog(OracleAgent.class);
	
	/**
	 * "(1)" is the inner query, "(2)" the exclusive lower ROWNUM bound and "(3)" the inclusive
	 * upper bound; start 20 and size 10 keep rows 21 to 30. ROWNUM is assigned in a subquery, so
	 * it numbers rows after the inner query's ordering.
	 */
	protected static final String SQL_PAGER = "SELECT * FROM ( SELECT ROWNUM row_num, tot2.* FROM ((1)) tot2) tot3 WHERE tot3.row_num  > (2) and tot3.row_num <= (3)";

	/**
	 * Table, column and condition are pasted into the text, not bound; the single "?" receives the
	 * LOB value.
	 */
	protected static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";

	/** 更新多了一个for update */
	protected static final String LOB_SELECT_SQL = "select (2) from (1) where (3) for update";

	/**
	 * "(1)" becomes an Oracle sequence name; identifiers cannot be bind parameters, so it is
	 * spliced into the text, and each execution advances the sequence.
	 */
	protected static final String DUAL_NEXT_SEQ_SQL = "select (1).nextVal as seq from dual";

	/**
	 * FOR UPDATE locks the counter row, so the read and the following update in getSequence stay
	 * together inside the caller's transaction.
	 */
	protected static final String SEQUENCE_SEQ_SELECT_SQL = "select seq from (1) where name = ? and id = ? for update";
	/**
	 * A new counter row starts at 1, the same value getSequence returns for that first call.
	 */
	protected static final String SEQUENCE_SEQ_INSERT_SQL = "insert into (1) (name,id,seq) values(?,?,1)";
	protected static final String SEQUENCE_SEQ_UPDATE_SQL = "update (1) set seq=? where name= ? and id = ?";
	// SEQUENCE_SEQ_SELECT_SQL2,SEQUENCE_SEQ_INSERT_SQL2,SEQUENCE_SEQ_UPDATE_SQL2
	// 仅有name作为主键
	protected static final String SEQUENCE_SEQ_SELECT_SQL2 = "select seq from (1) where name = ? for update";
	protected static final String SEQUENCE_SEQ_INSERT_SQL2 = "insert into (1) (name,seq) values(?,1)";
	protected static final String SEQUENCE_SEQ_UPDATE_SQL2 = "update (1) set seq=? where name= ?";

	/**
	 * 按顺序简单获取
	 */
	@Override
	public int getSeq(DBAgent agent, String name)
	{
		// Stays 0 when no row comes back or the query fails; the agent's error flag is what tells
		// a failure apart.
		int seq = 0;
		// select seq_ryid.nextVal as seq from dual
		String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", name);
		try (PreparedStatement statement = agent.connection.prepareStatement(sql);)
		{
			try (ResultSet rs = statement.executeQuery();)
			{
				if (rs.next())
				{
					seq = rs.getInt("seq");
				}
			}
		} catch (Exception ex)
		{
			LogUtil.write("sys", ex);
			// Once set, updateClob and updateBlob on the same agent return 0 without touching the
			// database.
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 参考 SEQUENCE_SEQ_SELECT_SQL
	 */
	@Override
	public int getSequence(DBAgent agent, String name, String id)
	{
		// 事务表提取
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		// All three statements target the counter table named by DBLoader.
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
		// 检查
		int seq = 0;
		try (PreparedStatement statement = agent.connection.prepareStatement(sql);)
		{
			statement.setString(1, name);
			statement.setString(2, id);
			try (ResultSet rs = statement.executeQuery();)
			{
				// An existing row is bumped by one and the new value returned; a stored 7 is
				// updated to 8 and 8 is returned.
				if (rs.next())
				{
					seq = rs.getInt("seq");
					try (PreparedStatement ps = agent.connection.prepareStatement(sql2);)
					{
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.setString(3, id);
						ps.executeUpdate();
					}
					seq++;
				} else
				{
					// No row yet for this name and id, so one is inserted with seq 1 and 1 is
					// returned.
					try (PreparedStatement ps = agent.connection.prepareStatement(sql1);)
					{
						ps.setString(1, name);
						ps.setString(2, id);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		} catch (Exception ex)
		{
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 仅有name这一个key存在，其它同上
	 */
	@Override
	public int getSequence(DBAgent agent, String name)
	{
		// 事务表提取
		String sql = StringUtils.replace(SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
		// 检查
		int seq = 0;
		// Same flow as the two-key version, with the row identified by name alone.
		try (PreparedStatement statement = agent.connection.prepareStatement(sql);)
		{
			statement.setString(1, name);
			try (ResultSet rs = statement.executeQuery();)
			{
				if (rs.next())
				{
					seq = rs.getInt("seq");
					try (PreparedStatement ps = agent.connection.prepareStatement(sql2);)
					{
						ps.setInt(1, seq + 1);
						ps.setString(2, name);
						ps.executeUpdate();
					}
					seq++;
				} else
				{
					try (PreparedStatement ps = agent.connection.prepareStatement(sql1);)
					{
						ps.setString(1, name);
						ps.executeUpdate();
					}
					seq = 1;
				}
			}
		} catch (Exception ex)
		{
			logger.error(ex);
			LogUtil.write("sys", ex);
			agent.setError(true);
		}
		return seq;
	}

	/**
	 * 先写入空CLOB，再select for update 取出后写入数据
	 */
	@Override
	public int updateClob(DBAgent agent, String table, String column, String condition, String data)
	{
		// Skips the write when an earlier step on this agent already failed.
		if (agent.isError())
		{
			return 0;
		}
		int r = 0;
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql.toString());)
		{
			// SQL is logged only when the thread is in debug mode, and the CLOB text only when
			// debug logging is also enabled.
			if (ThreadCenter.getDebug())
			{
				if (logger.isDebugEnabled())
				{
					LogUtil.write("sql", sql.toString());
					LogUtil.write("sql", "clob data:" + data);
				}
				logger.info("executeUpdate sql:" + sql);
			}
			// Writing an empty CLOB first leaves a LOB locator in the row that the following
			// select FOR UPDATE can lock and fill.
			pstm1.setClob(1, CLOB.getEmptyCLOB());
			pstm1.executeUpdate();
			// 重新设定
			TextStringBuilder sql2 = new TextStringBuilder(LOB_SELECT_SQL);
			sql2.replaceAll("(1)", table);
			sql2.replaceAll("(2)", column);
			sql2.replaceAll("(3)", condition);
			r = 0;
			try (PreparedStatement pstm = agent.connection.prepareStatement(sql2.toString());)
			{
				try (ResultSet rs = pstm.executeQuery();)
				{
					if (rs.next())
					{
						// The text is written from position 1 into the locked locator. The same
						// update statement then runs again with that CLOB, and its update count is
						// returned. If the select finds no row, 0 is returned.
						Clob clob = rs.getClob(1);
						clob.setString(1L, data);
						try (PreparedStatement pstm2 = agent.connection.prepareStatement(sql.toString());)
						{
							pstm2.setClob(1, clob);
							r = pstm2.executeUpdate();
						}
					}
				}
			}
		} catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	/**
	 * 先设置一个空BLOB，再select for update 查询后用流写入
	 */
	@Override
	public int updateBlob(DBAgent agent, String table, String column, String condition, byte[] data)
	{
		if (agent.isError())
		{
			return 0;
		}
		int r = 0;
		TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
		sql.replaceAll("(1)", table);
		sql.replaceAll("(2)", column);
		sql.replaceAll("(3)", condition);
		// The returned count is the one from this empty-BLOB update, not from the later stream
		// write.
		try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql.toString());)
		{
			if (ThreadCenter.getDebug())
			{
				if (logger.isDebugEnabled())
				{
					LogUtil.write("sql", sql.toString());
					// The bytes are decoded with the platform default charset only for this log
					// line.
					LogUtil.write("sql", "clob data:" + new String(data));
				}
				logger.info("executeUpdate sql:" + sql);
			}
			pstm1.setBlob(1, BLOB.getEmptyBLOB());
			r = pstm1.executeUpdate();
		} catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		// 重新设定
		TextStringBuilder sql2 = new TextStringBuilder(LOB_SELECT_SQL);
		sql2.replaceAll("(1)", table);
		sql2.replaceAll("(2)", column);
		sql2.replaceAll("(3)", condition);
		// This select ... for update runs on the agent's connection even when the empty-BLOB
		// update above threw.
		try (PreparedStatement ps = agent.connection.prepareStatement(sql2.toString());)
		{
			try (ResultSet rs = ps.executeQuery();)
			{
				if (rs.next())
				{
					// Looks the BLOB up by the column name, which is also the only item in the
					// select list.
					Blob bb = rs.getBlob(column);
					// Bytes are written from position 1; closing the stream pushes them into the
					// LOB.
					OutputStream blobOutputStream = bb.setBinaryStream(1L);
					blobOutputStream.write(data);
					// 关闭流，提交到数据库
					blobOutputStream.close();
				}
			}
		} catch (Exception ex)
		{
			logger.warn(ex.getMessage(), ex);
			agent.setError(true);
		}
		return r;
	}

	/**
	 * 算总数以后，将结果集成，注意显示的sql是同一个，易于做缓存
	 */
	@Override
	public List<WParam> search(ExecuteBean executeBean, int start, int size, String orderBy) throws SQLException
	{
		//size==0 表明只是查询结果按解析规则的query，不分页
		if (size == 0)
		{
			// Size 0 means an unpaged query: no count query runs and no total is stored.
			return executeQuery(executeBean, start, size, orderBy);
		}
		if (executeBean.getConnection() == null)
		{
			if (executeBean.getAgent() != null)
			{
				executeBean.getAgent().setNowError("No Connection");
			}
			return new ArrayList<WParam>();
		}
		// With the flag set, executeQuery wraps the SQL in "select count(*) total"; start, size 0
		// and an empty orderBy keep the count unpaged and unordered.
		executeBean.setCalculateTotal(true);
		List<WParam> total = executeQuery(executeBean, 0, 0, "");
		int t = 0;
		if (!total.isEmpty())
		{
			// Read from the "total" alias; stays 0 when the count query failed and produced an
			// empty list.
			t = total.get(0).getInt("total");
		}
		// The total goes into the shared parameter map for the caller. The flag is reset before
		// the page query so that query is not wrapped in count(*) again.
		executeBean.getPm().add("query_agent_total_record", t);
		executeBean.setCalculateTotal(false);
		return executeQuery(executeBean, start, size, orderBy);
	}

	/**
	 * executeUpdateQuery
	 */
	@Override
	public List<WParam> executeUpdateQuery(ExecuteBean exeBean, WParam pm) throws SQLException
	{
		//清除连接、sql
		exeBean.clear();
		// Without a DaoBean nothing runs, and the connection is never touched.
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
			// Builds the SQL with an empty order-by.
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, ""));
			if (ThreadCenter.getDebug())
			{
				debug = true;
				logger.debug("id:" + bean.getKey());
				logger.debug("sql:" + exeBean.getRealSQL().toString());
				pm.addParameter("debug_t1", new Date().getTime());
			}
			// The positional SQL starts as a copy of the real SQL; handleDynamic then rewrites
			// both.
			exeBean.getPositionSQL().append(exeBean.getRealSQL().toString());
			// EL运算
			DBUtil.handleDynamic(bean, pm, exeBean.getRealSQL(), exeBean.getPositionSQL());
			// 这一步传递真实的sql(与invoke中sql属于不同作用域,bean)
			String low = StringUtils.trimToEmpty(exeBean.getRealSQL().toString().replaceAll("\\s{1,}", " ").toLowerCase());
			// Insert statements are not executed. The normalized text has collapsed whitespace and
			// lower case, so "insert into t_user (id) values (1)" yields "t_user" from the text
			// between "into" and the first "(". The table name and grammar code 1 are stored in
			// pm, and an empty list is returned.
			if (StringUtils.indexOf(low, "insert ") == 0)
			{
				// 获取表名
				String table = low.substring(StringUtils.indexOf(low, "into") + 4, StringUtils.indexOf(low, "("));
				// 去除首尾空格; only the first word, since "values" follows it when no column list is given
				table = StringUtils.substringBefore(table.trim(), " ");
				//insert
				pm.add("__TABLE", table);
				pm.add("__GRAMMAR", 1);
				return new ArrayList<WParam>();
			}
			// Receives the normalized lowercase text and fills the run SQL used for the statement
			// below.
			DBUtil.prepareUpdateQuerySQL(exeBean, low);
			if (exeBean.getConnection() == null)
			{
				// Checked after the SQL is built, so the catch block can log the real, positional
				// and run SQL.
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			//createStatement ,Statement生命周期内可以执行多个sql
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			//注意preparedStatement需要参数填充，statement直接是SQL,无需落实参数  
			DBUtil.handleParameter(exeBean, statement);
			//oracle默认提取10条数据
			statement.setFetchSize(1000);
			List<WParam> dataList = new ArrayList<WParam>();
			// Debug mode stores timestamps t1 to t4 in pm: t1 before dynamic handling, t2 before
			// execution, t3 after execution, t4 after fetching. Their differences are logged as
			// prepare, db and fetch milliseconds.
			if (debug)
			{
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", new Date().getTime());
				// Size 0 makes fetch read every row.
				fetch(dataList, rs, 0);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.debug("sql2(log):" + exeBean.getPositionSQL().toString());
				logger.info("showSQL(log):" + exeBean.getShowSQL().toString());
				if (!exeBean.getRunSQL().isEmpty())
				{
					// 最终执行的sql
					logger.info("runSQL(log):" + exeBean.getRunSQL().toString());
				}
				// 加入params
				pm.addParameter("now_sql", exeBean.getShowSQL().toString());
				logger.debug("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.debug("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.debug("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.debug("size(fetch):" + dataList.size());
			} else
			{
				rs = statement.executeQuery();
				// 获取返回结果
				fetch(dataList, rs, 0);
			}
			return dataList;
		} catch (Exception ex)
		{
			LogUtil.write("sys", "sql(log):" + exeBean.getRealSQL().toString());
			LogUtil.write("sys", "sql2(log):" + exeBean.getPositionSQL().toString());
			if (!exeBean.getRunSQL().isEmpty())
			{
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
				LogUtil.write("sys", "runSQL(log):" + exeBean.getRunSQL().toString());
			}
			LogUtil.write("sys", ex);
			logger.warn(ex.getMessage(), ex);
			// The error message is put into pm as nowError and onto the agent, and the method
			// falls through to return an empty list.
			pm.addParameter("nowError", ex.getMessage());
			if (exeBean.getAgent() != null) exeBean.getAgent().setNowError(ex.getMessage());
		} finally
		{//关闭索引,不会关闭Connection
			// Only the result set and statement are closed; the connection belongs to the
			// ExecuteBean and its agent.
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<WParam>();
	}

	/*
	 * execute , calculateTotal decide 获取实际的DaoBean; 计算总记录
	 */
	@Override
	public List<WParam> executeQuery(ExecuteBean exeBean, int start, int size, String orderBy) throws SQLException
	{
		//clear,start
		PreparedStatement statement = null;
		ResultSet rs = null;
		DaoBean bean = null;
		// This map is shared with the caller and receives timings, now_sql and __sql.
		WParam pm = exeBean.getPm();
		try
		{
			//清除连接、sql
			exeBean.clear();
			bean = exeBean.loadDaoBean();
			if (exeBean.isCalculateTotal())
			{
				// The count wrapper still passes orderBy to getSql; search supplies an empty one.
				exeBean.getRealSQL().append("select count(*) total from (" + DaoUtil.getSql(bean, pm, orderBy) + ") ddt1");
			} else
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
			//要求必须存在查询条件
			if (StringUtils.indexOf(exeBean.getRealSQL().toString().toLowerCase(), "where") <= 0)
			{
				// The check is a substring search on the lowercased SQL, so a query is refused
				// when "where" does not appear after its first character.
				throw new SQLException("SQL no where");
			}
			//Oracle必须带条件，才重写
			if (size == 0)
			{
				// Size 0 runs the real SQL unchanged, without ROWNUM bounds.
				exeBean.getRunSQL().append(exeBean.getRealSQL().toString());
			} else
			{
				/*
				start end 的表达式
				Oracle: select * from ( select rownum as row_num, p.* from patient p where rownum < 2*:rowCount ) where row_num < :rowCount and row_num > :rowCount+1;
				MySQL、Postgresql: select * from patient p limit 2, 10; 
				SQL Server: select * from (select top 10 * from (select top 20 * from patient order by id) order by id desc) order by id;
				select top 10 * from (select top 20 * from patient order by id desc) order by id
				*/
				exeBean.getRunSQL().append(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(start)));
				exeBean.getRunSQL().replaceAll("(3)", Integer.toString(start + size));
				// The inner SQL is inserted last, so text such as "(2)" inside it is never
				// replaced as a placeholder.
				exeBean.getRunSQL().replaceAll("(1)", exeBean.getRealSQL().toString());
			}
			if (exeBean.getConnection() == null)
			{
				throw new SQLException("Connection is null. If you use DBAgent, please call startTransaction first.");
			}
			// The cursor is scroll-insensitive and read-only, the same as in executeUpdateQuery.
			statement = exeBean.getConnection().prepareStatement(exeBean.getRunSQL().toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			DBUtil.handleParameter(exeBean, statement);
			// With paging, the fetch size equals the page size, so a page can come back in one
			// round trip.
			if (size > 0)
			{
				statement.setFetchSize(size);
			} else
			{
				statement.setFetchSize(1000);
			}
			List<WParam> dataList = new ArrayList<WParam>();
			if (ThreadCenter.getDebug())
			{
				pm.addParameter("debug_t2", new Date().getTime());
				rs = statement.executeQuery();
				pm.addParameter("debug_t3", new Date().getTime());
				// 获取返回结果
				fetch(dataList, rs, size);
				pm.addParameter("debug_t4", new Date().getTime());
				logger.info("sql2:" + exeBean.getPositionSQL().toString());
				logger.info("showSQL:" + exeBean.getShowSQL().toString());
				logger.info("getRunSQL:" + exeBean.getRunSQL().toString());
				if (size > 0)
				{
					// Rebuilds the pager around the display form of the SQL, for the log only; the
					// run SQL is already executed.
					TextStringBuilder pagerSQL = new TextStringBuilder(StringUtils.replace(SQL_PAGER, "(2)", Integer.toString(start)));
					pagerSQL.replaceAll("(3)", Integer.toString(start + size));
					pagerSQL.replaceAll("(1)", exeBean.getShowSQL().toString());
					logger.info("pagerSQL:" + pagerSQL.toString());
				}
				logger.info("time(prepare) ms:" + (pm.getLong("debug_t2") - pm.getLong("debug_t1")));
				logger.info("time(db) ms:" + (pm.getLong("debug_t3") - pm.getLong("debug_t2")));
				logger.info("time(fetch) ms:" + (pm.getLong("debug_t4") - pm.getLong("debug_t3")));
				logger.info("size(fetch):" + dataList.size());
			} else
			{
				rs = statement.executeQuery();
				// 获取返回结果
				fetch(dataList, rs, size);
			}
			//附加处理
			pm.addParameter("now_sql", exeBean.getShowSQL().toString());
			//部分代码获取 __sql
			pm.addParameter("__sql", pm.getString("__sql") + exeBean.getShowSQL().toString() + ";");
			// The shown SQL is also appended to the agent, in addition to __sql, which collects
			// each statement followed by ";".
			if (exeBean.getAgent() != null)
			{
				exeBean.getAgent().appendSql(exeBean.getShowSQL().toString());
			}
			// 获取返回结果
			return dataList;
		} catch (Exception ex)
		{
			// The error is handed to the shared logger, and the method then returns an empty list.
			logExecuteException(ex, exeBean, size);
		} finally
		{//关闭索引,不会关闭Connection
			DBUtil.closeResultSet(rs);
			DBUtil.closeStatement(statement);
		}
		return new ArrayList<WParam>();
	}

	/**
	 * 读取clob数据
	 */
	private String getCLob(ResultSet rs, int i) throws SQLException, IOException
	{
		// A SQL NULL column yields an empty string, not null.
		StringBuilder content = new StringBuilder();
		if (rs.getObject(i) != null)
		{
			Clob data = null;
			// A pool-wrapped CLOB proxy is unwrapped to the driver's raw Clob before reading.
			if (rs.getObject(i) instanceof ClobProxyImpl)
			{
				ClobProxyImpl impl = (ClobProxyImpl) rs.getObject(i);
				data = impl.getRawClob();
			} else
			{
				data = (Clob) rs.getObject(i);
			}
			if (data != null)
			{
				Reader is = data.getCharacterStream();
				BufferedReader br = new BufferedReader(is);
				// The whole CLOB is read into memory as one string.
				content.append(IOUtils.toString(br));
				br.close();
				is.close();
			}
		}
		return content.toString();
	}

	/**
	 * 读取 BLOB CLOB 列
	 */
	@Override
	public void getLob(ResultSet rs, ResultSetMetaData mrs, WParam param, List<Integer> lobColumns) throws SQLException
	{
		// Each LOB column's value replaces the raw object fetch already stored under the same
		// label.
		for (int k = 0; k < lobColumns.size(); k++)
		{
			int i = lobColumns.get(k);
			String name = mrs.getColumnLabel(i);
			try
			{
				if (mrs.getColumnType(i) == java.sql.Types.CLOB)
				{
					param.addParameter(name, getCLob(rs, i));
				} else if (mrs.getColumnType(i) == java.sql.Types.BLOB)
				{
					//oracle.sql.BLOB
					BLOB data = (BLOB) rs.getObject(i);
					// A value that is not an oracle.sql.BLOB throws on the cast; the catch below
					// logs it and leaves the raw object in place.
					if (data != null)
					{
						// The buffer is sized from the BLOB length cast to int, and readFully
						// fills it completely.
						byte[] d = new byte[(int) data.length()];
						InputStream inStream = data.getBinaryStream();
						if (inStream != null)
						{
							IOUtils.readFully(inStream, d);
							inStream.close();
							// add to param 
							param.addParameter(name, d);
						}
					}
				}
			} catch (Exception ex)
			{
				// A failure on one column is logged and the loop continues with the next LOB
				// column.
				logger.warn(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Clob Blob
	 */
	@Override
	public void fetch(List<WParam> dataList, ResultSet rs, int size) throws SQLException
	{
		// LOB column indexes are collected once from the metadata, before any row is read.
		List<Integer> lobColumns = new ArrayList<Integer>();
		ResultSetMetaData mrs = rs.getMetaData();
		for (int i = 1; i <= mrs.getColumnCount(); i++)
		{
			if (mrs.getColumnType(i) == java.sql.Types.CLOB || mrs.getColumnType(i) == java.sql.Types.BLOB)
			{
				lobColumns.add(i);
			}
		}
		while (rs.next())
		{
			WParam param = new WParam();
			for (int i = 1; i <= mrs.getColumnCount(); i++)
			{
				//可取别名
				param.addParameter(mrs.getColumnLabel(i), rs.getObject(i));
			}
			if (!lobColumns.isEmpty())
			{
				getLob(rs, mrs, param, lobColumns);
			}
			dataList.add(param);
			// Size 0 means no limit; otherwise reading stops after size rows, so size 10 returns
			// at most 10 maps.
			if (size != 0 && dataList.size() >= size)
			{
				break;
			}
		}
	}
}
