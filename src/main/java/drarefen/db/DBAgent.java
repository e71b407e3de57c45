package drarefen.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DBAgent, Database access operator.
 * 
 */
public class DBAgent {

	/**
	 * Wraps one JDBC connection for a unit of work and tracks its transaction state, error flag,
	 * messages and the SQL text appended through appendSql.
	 */
	private static final Log logger = LogFactory.getLog(DBAgent.class);
	private static final String LOG_CGY_DB_CHANGE = "dbchange";
	private static final String LOG_KEY_START_TRANSACTION = " startTransaction:";
	private static final String LOG_KEY_OP_ID = " op id:";
	private static final String LOG_KEY_OP_IP = " op ip:";

	/**
	 * Null until holdConnection or startTransaction succeeds; endTransaction (unless held) and
	 * releaseConnection set it back to null.
	 */
	protected Connection connection = null;

	protected boolean inTransaction = false;

	private boolean error = false;

	protected boolean checkPk = true;// update时，where条件中是否包含PK，默认检查

	protected String nowError = "";

	protected StringBuilder msg = new StringBuilder("");

	/**
	 * Stays "default" until a connection is opened. After that it holds the value read from that
	 * connection, which picks the DaoBean and the BaseQueryAgent used for every call.
	 */
	protected String dbKind = "default";

	protected String dskey = "";

	protected String exeSql = "";

	protected String spaceKey = "";
	

	// 操作人
	private String opId = "";

	/**
	 * While true, startTransaction() reuses this connection and endTransaction and rollback leave it
	 * open. Only releaseConnection clears it.
	 */
	protected boolean hold = false;
	/**
	 * Set once executeCall or executeCallXML has run, and cleared again when a transaction starts.
	 */
	private boolean sp = false;

	/**
	 * Semicolon-terminated SQL text collected by appendSql. The no-argument startTransaction
	 * clears it; startTransaction(key) called directly does not.
	 */
	private String sqlList = "";

	
	public void setSpaceKey(String spaceKey){
		this.spaceKey = spaceKey;
	}
	
	/**
	 * hold connection .
	 * 
	 * @return successful state
	 */
	public boolean holdConnection() {
		// The thread's db space takes precedence; without one, the "default" data source is used.
		String currSpace = ThreadCenter.getDbSpace();
		if (currSpace==null)
			return holdConnection(DBLoader.DSDEFAULTKEY);
		else
			return holdConnection(currSpace);
	}
	
	/**
	 * hold connection .
	 * 
	 * @return successful state
	 */
	public boolean holdConnection(String dskey) {
		try {
			// The key is recorded even when no data source exists for it, so getKey reports it
			// after a failed hold.
			this.dskey = dskey;
			DataSource ds = DBLoader.getDataSource(this.dskey);
			if (ds == null)
				return false;
			connection = ds.getConnection();
			// The kind is read from the live connection, so it must come after getConnection.
			this.dbKind = DBUtil.getDBKind(this.connection,DBLoader.instance().mode);
			this.hold = true;
			return true;
		} catch (Exception ex) {
			LogUtil.write("sys", ex);
			logger.warn(ex.getMessage(), ex);
			return false;
		}
	}

	/**
	 * release connection
	 * 不论有无程序异常,仍然要关闭连接
	 * 
	 * @return
	 */
	public boolean releaseConnection() {
		// The finally block drops the reference and the hold flag even when close fails. Calling
		// this with no connection returns false.
		try {
			try {
				if (!connection.isClosed())
					connection.close();
				return true;
			} catch (Exception ex) {
				LogUtil.write("sys", ex);
				return false;
			}
		} finally {
			connection = null;
			this.hold = false;
		}
	}

	/**
	 * start transaction
	 * 
	 * @return true - successful, false - failed
	 */
	public boolean startTransaction() {
		// Cleared before both branches so getSQL only reports statements from this transaction.
		sqlList = "";//先置空
		// A held connection is reused, so the transaction runs on it instead of a new one.
		if (this.hold) {
			try {
				connection.setAutoCommit(false);
				inTransaction = true;
				// Clears msg and the error flag left by an earlier unit of work, which would
				// otherwise make endTransaction roll back.
				msg.delete(0, msg.length());
				error = false;
				this.sp = false;
				return true;
			} catch (Exception ex) {
				LogUtil.write("sys", ex);
				logger.warn(ex.getMessage(), ex);
				this.msg.append(ex.getMessage());
				error = true;
				return false;
			}
		} else {
			String currSpace = ThreadCenter.getDbSpace();
			if (currSpace==null)
				return startTransaction(DBLoader.DSDEFAULTKEY);
			else
				return startTransaction(currSpace);
		}
	}

	/**
	 * start transaction
	 * 
	 * @return true - successful, false - failed
	 */
	public boolean startTransaction(String key) {
		// Always opens a new connection from the data source for this key, replacing any current
		// reference.
		try {
			dskey = key;
			DataSource ds = DBLoader.getDataSource(dskey);
			if (ds == null) {
				error = true;
				return false;
			}
			connection = ds.getConnection();
			this.dbKind = DBUtil.getDBKind(this.connection,DBLoader.instance().mode);
			// Autocommit must be off before the agent reports itself in a transaction.
			connection.setAutoCommit(false);
			inTransaction = true;
			msg.delete(0, msg.length());
			error = false;
			this.sp = false;
			return true;
		} catch (Exception ex) {
			LogUtil.write("sys", ex);
			logger.warn(ex.getMessage(), ex);
			this.msg.append(ex.getMessage());
			error = true;
			return false;
		}
	}

	/**
	 * end transaction
	 * 
	 * @return true - successful, false - failed
	 */
	public boolean endTransaction() {
		// Commits unless the error flag is already set, either by an earlier failure or by
		// setError(true). It closes and drops the connection unless it is held, as rollback does.
		try {
			if (this.error) {
				connection.rollback();
			} else {
				connection.commit();
			}
			inTransaction = false;

			return !error;
		} catch (Exception ex) {
			// 只要有这个catch,就会error=true;
			LogUtil.write("sys", ex);
			this.msg.append(ex.getMessage());
			this.error = true;
			// If the commit fails, a rollback is still attempted. A failure of that rollback is
			// only logged.
			try {
				connection.rollback();
			} catch (SQLException ex2) {
				logger.error(ex2);
			}
		} finally {
			if (!this.hold) {
				try {
					this.connection.close();
				} catch (Exception ex) {
					LogUtil.write("sys", ex);
				}
				this.connection = null;
			}
		}

		return !error;
	}

	/**
	 * rollback transaction
	 */
	public void rollback() {
		// The error flag changes only if the rollback itself fails. A held connection stays open
		// so later work can use it.
		try {
			connection.rollback();
			inTransaction = false;
		} catch (Exception ex) {
			LogUtil.write("sys", ex);
			this.msg.append(ex.getMessage());
			error = true;
		} finally {
			if (!this.hold) {
				try {
					this.connection.close();
				} catch (Exception ex) {
					LogUtil.write("sys", ex);
				}
				this.connection = null;
			}
		}
	}

	/**
	 * is error
	 * 
	 * @return - true, false
	 */
	public boolean isError() {
		return this.error;
	}

	/**
	 * set error
	 * 
	 * @param error
	 *            - true, false
	 */
	public void setError(boolean error) {
		// Setting true before endTransaction makes it roll back instead of commit.
		this.error = error;
	}

	/**
	 * get next value of sequence
	 * 
	 * @param name
	 *            for sequence
	 * @return next value
	 */
	public int getSeq(String name) {
		// Uses dbKind, which reflects the real database only after a connection was opened.
		return BaseQueryAgent.instance(this.dbKind).getSeq(this, name);
	}

	
	/**
	 * 得到序列值
	 * 
	 * @param name
	 *            : 序列名
	 * @param id
	 * @return
	 */
	public int getSequence(String name, String id) {
		return BaseQueryAgent.instance(this.dbKind).getSequence(this, name,
				id);
	}

	/**
	 * 得到序列值
	 * 
	 * @param name
	 *            : 序列名
	 * @return
	 */
	public int getSequence(String name) {
		return BaseQueryAgent.instance(this.dbKind).getSequence(this, name);
	}

	/**
	 * executeUpdate
	 * 
	 * @param pstm
	 *            - PreparedStatement
	 * @return result of update
	 */
	public int executeUpdate(PreparedStatement pstm) {
		return DBUtil.executeUpdate(this, pstm);
	}

	/**
	 * PrepareStatement
	 * 
	 * @param sql
	 *            - sql
	 * @return result of PreparedStatement
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return this.connection.prepareStatement(sql);
	}

	/**
	 * executeCall
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pm
	 *            parameters
	 * @return result of executeCall
	 */
	public WParam executeCall(String daoKey, WParam pm) {
		// A null pm is replaced by an empty WParam. If the DAO key has no bean for the current
		// dbKind, the error flag is set and null is returned.
		if (pm == null) {
			pm = new WParam();
		}

		DaoGroupBean gBean = DaoLoader.getBeanGroup(daoKey);
		DaoBean bean = gBean == null ? null : gBean.getBean(this.dbKind);
		if (bean == null) {
			this.setError(true);
			return null;
		}
		ExecuteBean exeBean = new ExecuteBean(this, pm, this.dskey, gBean);
		WParam r = DBUtil.executeCall(exeBean);

		// 已经call过
		this.sp = true;

		return r;
	}

	/**
	 * executeCall
	 * 
	 * @param xml
	 *            the xml that could get the call
	 * @param pm
	 *            parameters
	 * @return result of executeCall
	 */
	public WParam executeCallXML(String xml, WParam pm) {
		if (pm == null) {
			pm = new WParam();
		}

		WParam r = DBUtil.executeCallXML(this, xml, pm);
		// 已经call过
		this.sp = true;

		return r;
	}

	/**
	 * executeUpdate
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pm
	 *            parameters
	 * @return result of update
	 */
	public int[] executeUpdate(String daoKey, WParam pm) {
		// Returns {0} when no bean exists for dbKind or when handleConnection fails. In the second
		// case the message goes to nowError, not msg.
		DaoGroupBean gBean = DaoLoader.getBeanGroup(daoKey);
		DaoBean bean = gBean == null ? null : gBean.getBean(this.dbKind);
		if (bean == null) {
			this.setError(true);
			return new int[] { 0 };
		}
		ExecuteBean exeBean = new ExecuteBean(this, pm, this.dskey, gBean);
		try {
			exeBean.handleConnection();
		} catch (SQLException ex) {
			this.nowError = ex.getMessage();
			this.error = true;
			return new int[] { 0 };
		}

		int r = DBUtil.executeUpdate(this, daoKey, pm);

		return new int[] { r };
	}

	/**
	 * executeUpdate
	 * 
	 * @param sql
	 *            - sql
	 * @return result of update
	 */
	public int[] executeUpdate(String sql) {
		int r = DBUtil.executeUpdate(this, sql);

		return new int[] { r };
	}

	/**
	 * executeUpdate
	 * 
	 * @param sqlList
	 *            - sql list
	 * @return result of update
	 */
	public int[][] executeUpdate(List<String> sqlList) {
		// By default, an update that touches no row is not allowed.
		return executeUpdate(sqlList, false);
	}

	/**
	 * execute update,
	 * 
	 * @param sqlList    sql list
	 * @param allowNoUpdate   whether allow no row updated
	 * @return result of update
	 */
	public int[][] executeUpdate(List<String> sqlList,boolean allowNoUpdate) {
		int[] r = DBUtil.executeUpdate(this, sqlList, allowNoUpdate);

		return new int[][] { r };
	}

	/**
	 * execute update ,for update a col.
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pmList
	 *            for execute sql list
	 * @return result of update
	 */
	public int[][] executeUpdate(String daoKey, List<WParam> pmList) {
		int[] r = DBUtil.executeUpdate(this, daoKey, pmList);

		return new int[][] { r };
	}

	/**
	 * execute update ,for update a col.
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pmList
	 *            for execute sql list
	 * @param allowNoUpdate:是否允许更新行0
	 * @return result of update
	 */
	public int[][] executeUpdate(String daoKey, List<WParam> pmList,boolean allowNoUpdate) {
		int[] r = DBUtil.executeUpdate(this, daoKey, pmList, allowNoUpdate);

		return new int[][] { r };
	}

	// for updating clob
	/**
	 * @param table
	 *            : the table name to be updated.
	 * @param column
	 *            : the column to be updated.
	 * @param condition
	 *            : the update condition.
	 * @param data
	 *            : the data to be updated
	 * @return
	 */
	public int[] updateClob(String table, String column, String condition,
			String data) {
		int rs = BaseQueryAgent.instance(this.dbKind).updateClob(this, table, column, condition,
				data);

		return new int[] { rs };
	}

	// for updating blob
	/**
	 * @param table
	 *            : the table name to be updated.
	 * @param column
	 *            : the column to be updated.
	 * @param condition
	 *            : the update condition.
	 * @param data
	 *            : the data to be updated
	 * @return
	 */
	public int[] updateBlob(String table, String column, String condition,
			byte[] data) {
		int rs = BaseQueryAgent.instance(this.dbKind).updateBlob(this, table, column, condition,
				data);
		return new int[] { rs };
	}

	/**
	 * execute update in XML format
	 * 
	 * @param xml
	 *            - document to xml
	 * @param pm
	 *            - parameter list
	 * @return result list
	 */
	public int[] executeUpdateXml(String xml, WParam pm) {
		int r = DBUtil.executeUpdateXml(this, xml, pm);
		return new int[] { r };
	}

	/**
	 * execute update in XML format
	 * 
	 * @param xml - document to xml
	 * @param pmList - parameter list
	 * @return result list
	 */
	public int[] executeUpdateXml(String xml, List<WParam> pmList,boolean allowNoUpdate) {
		return DBUtil.executeUpdateXml(this, xml, pmList, allowNoUpdate);
	}

	/**
	 * This method is used to check if this dao oprate is check pk or not
	 */
	public boolean isCheckPk() {
		return checkPk;
	}

	/**
	 * set checkPk boolean value
	 */
	public void setCheckPk(boolean checkPk) {
		this.checkPk = checkPk;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * queryList
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pm
	 *            parameters
	 * @return result list
	 */
	public List<WParam> queryList(String daoKey, WParam pm) {
		return QueryAgent.queryList(this, daoKey, pm);
	}

	/**
	 * queryList
	 * 
	 * @param daoKey
	 *            update xml key--&gt;[table name].[type]@[key] - type - f:find -
	 *            iu:insert or update - ud:delete
	 * @param pm
	 *            parameters
	 * @param start
	 *            start line
	 * @param size
	 *            size line
	 * @return result list
	 */
	public List<WParam> queryList(String daoKey, WParam pm, int start, int size) {
		return QueryAgent.queryList(this, daoKey, pm, start, size);
	}

	/**
	 * queryList for search result
	 * 
	 * @param daoKey dao key
	 * @param pm parameters
	 * @param start start line
	 * @param size size line
	 * @param dataStart start line for data in result
	 * @param dataSize size line for data in result
	 * @return result list
	 */
	public List<WParam> queryList(String daoKey, WParam pm, int start, int size,int dataStart,int dataSize) {
		return QueryAgent.queryList(this, daoKey, pm, start, size);
	}

	/**
	 * This method is used to do the query business with the given sql.
	 * 
	 * @param xml
	 *            : the xml that could get the sql
	 * @param pm
	 *            : parameters
	 * @return : the required result
	 */
	public List<WParam> queryListByXML(String xml,WParam pm) {
		return QueryAgent.queryListByXML("", this, xml, pm, 0, 0);
	}

	/**
	 * This method is used to do the query business with the given sql and given
	 * line and size.
	 * 
	 * @param xml
	 *            : the xml that could get the sql
	 * @param pm
	 *            : parameters
	 * @param start
	 *            : the start line
	 * @param size
	 *            : the size
	 * @return : the required result
	 */
	public List<WParam> queryListByXML(String xml, WParam pm, int start,
			int size) {
		return QueryAgent.queryListByXML("", this, xml, pm, start,
				size);
	}

	public WParam query(String daoKey, WParam pm) {
		return QueryAgent.query(this, daoKey, pm);
	}

	public String getMsg() {
		return this.msg.toString();
	}

	public String getNowError() {
		return nowError;
	}

	public boolean isHold() {
		return this.hold;
	}

	public String getKey(int idx) {
		return this.dskey;
	}

	public void setNowError(String msg) {
		this.nowError = msg;
	}

	public boolean isSp() {
		return sp;
	}

	public void setSp(boolean sp) {
		this.sp = sp;
	}

	/**
	 * Replaces the message, whereas appendMsg adds to it.
	 */
	public void setMsg(String msg) {
		this.msg.delete(0, this.msg.length());
		this.msg.append(msg);
	}

	public void appendMsg(String msg) {
		this.msg.append(msg);
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}



	/**
	 * Collapses every whitespace run to one space, trims, then breaks after each semicolon.
	 * Example: "update t\n set a=1;delete from t;" becomes "update t set a=1;\ndelete from t;\n".
	 */
	public String getSQL() {
		String low = StringUtils.trimToEmpty(sqlList.replaceAll("\\s{1,}", " "));
		low = StringUtils.replace(low, ";", ";\n");
		return low;
	}

	public void appendSql(String sql) {
		// A null sql adds a bare ";".
		sqlList += StringUtils.trimToEmpty(sql) + ";";
	}

	public String getDbKind() {
		return dbKind;
	}

	public void setDbKind(String dbKind) {
		this.dbKind = dbKind;
	}

}
