/*
 * Runs DAO-defined SQL through a DBAgent's JDBC connection. Each entry point builds the SQL text
 * from a DaoBean, expands @column markers, prepares a statement, binds values, executes it and
 * closes the statement in finally. An ExecuteBean carries the per-call state through the helpers:
 * realSQL is the text sent to JDBC; positionSQL keeps the @column markers so binding order can be
 * found; showSQL gets literal values spliced in for logging and for the now_sql entry written back
 * to the caller; pos and pidx track progress through the text and the parameter list. Fixed '?'
 * parameters and dynamic @column parameters are bound in the order they appear in the text. Errors
 * stick to the agent: an exception records its message and sets the error flag, and each executing
 * entry point then returns null, 0 or a zero-filled array at once.
 */
package drarefen.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.TextStringBuilder;

public class DBUtil {
	public static final Log logger = LogFactory.getLog(DBUtil.class);
	/**
	 * Key under which the last executed SQL text is written into the caller's WParam.
	 */
	private static final String KEY_NOW_SQL = "now_sql";
	private static final String LOG_KEY_SYS = "sys";
	private static final String LOG_KEY_EFFECT = " effect row:";
	private static final String LOG_CGY_SQL = "sql";
	private static final String LOG_CGY_DB_CHANGE = "dbchange";
	private static final String LOG_KEY_DATA = " data:";
	private static final String LOG_KEY_SQL = " sql:";
	private static final String LOG_KEY_EXE_SQL = "executeUpdate sql:";
	private static final String LOG_KEY_EXE_DATA = "executeUpdate data:";

	/**
	 * Only static helpers; no instances.
	 */
	private DBUtil() {
	}

	// call
	protected static WParam executeCall(ExecuteBean exeBean) {
		// Returns the OUT values of a stored-procedure call keyed by column, or null if the agent
		// is already in error or the call fails.
		DBAgent agent = exeBean.getAgent();
		if (agent.isError()) {
			return null;
		}
		WParam pm = exeBean.getPm();
		CallableStatement statement = null;
		DaoBean bean = null;
		try {
			// Cleared first so that nowError holds only the message of this call's own failure.
			agent.nowError = StringUtils.EMPTY;
			bean = exeBean.loadDaoBean();
			// Appends rather than replaces, so realSQL is expected to be empty in a fresh
			// ExecuteBean.
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, StringUtils.EMPTY));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug(LOG_KEY_SQL + exeBean.getRealSQL());
				logger.debug("pm:" + pm.toString());
			}
			// Must run before prepareCall: it turns @column markers in realSQL into '?' lists and
			// sets up the positionSQL and showSQL buffers that binding relies on.
			prepareSQL(exeBean);
			statement = agent.connection.prepareCall(exeBean.getRealSQL().toString());
			// Binds every parameter in text order and records each one in outPool in that same
			// order, which the OUT read-back below depends on.
			handleCallParameter(exeBean, statement);
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getRealSQL().toString());
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_DATA + pm.toString());
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getShowSQL());
					logger.debug("executeCall sql:" + exeBean.getRealSQL().toString());
					logger.debug("executeCall data:" + pm.toString());
				}
				logger.info("executeCall sqlString:" + exeBean.getShowSQL());
			}
			// Recorded before execution, so the caller's WParam holds the SQL even when the call
			// fails.
			pm.addParameter(KEY_NOW_SQL, exeBean.getShowSQL());
			statement.execute();
			WParam out = new WParam();
			// JDBC positions are 1-based and every pooled parameter advances the index, so
			// positions stay aligned. For example, with outPool [a, b] and only b marked out "1",
			// b is read from position 2.
			exeBean.setIndex(1);
			for (Parameter parameter : exeBean.getOutPool()) {
				if (StringUtils.equals(parameter.getOut(), "1")) {
					out.addParameter(parameter.getColumn(), statement.getObject(exeBean.getIndex()));
				}
				exeBean.addIndex();
			}
			if (ThreadCenter.getDebug()) {
				logger.debug("out:" + out.toString());
			}
			return out;
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + exeBean.getRealSQL().toString(), ex);
			// bean is still null when loadDaoBean throws, hence the NoKey fallback.
			LogUtil.write(LOG_KEY_SYS, "error daoKey: " + (bean != null ? bean.getKey() : "NoKey") + ",  sqlstirng:" + exeBean.getShowSQL().toString());
			// Once the error flag is set, later calls on this agent return early until it is
			// reset.
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return null;
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Closes only a non-null, still-open statement. A SQLException is logged rather than thrown,
	 * so finally blocks can call this without replacing the method's result.
	 */
	protected static void closeStatement(CallableStatement statement) {
		try {
			if (statement != null && !statement.isClosed()) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	/**
	 * Accepts null; any close failure is logged and swallowed.
	 */
	protected static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	protected static void closeStatement(PreparedStatement statement) {
		try {
			if (statement != null && !statement.isClosed()) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.error(e);
		}
	}

	/**
	 * Same flow as executeCall, but the DaoBean is parsed from an XML string and placed in a fresh
	 * DaoGroupBean under the agent's database kind. exeBean holds that group, and the helpers
	 * reach the bean through loadDaoBean.
	 */
	protected static WParam executeCallXML(DBAgent agent, String xml, WParam pm) {
		if (agent.isError()) {
			return null;
		}
		agent.nowError = StringUtils.EMPTY;

		DaoGroupBean daoGroupBean = new DaoGroupBean();
		ExecuteBean exeBean = new ExecuteBean(agent, pm, agent.dskey, daoGroupBean);
		CallableStatement statement = null;
		try {
			DaoBean bean = DaoLoader.loadDaoByXML(xml);
			daoGroupBean.setBean(agent.getDbKind(), bean);
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, StringUtils.EMPTY));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug(LOG_KEY_SQL + exeBean.getRealSQL());
				logger.debug("pm:" + pm.toString());
			}

			prepareSQL(exeBean);

			statement = agent.connection.prepareCall(exeBean.getRealSQL().toString());
			handleCallParameter(exeBean, statement);

			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getRealSQL().toString());
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_DATA + pm.toString());
					logger.debug("executeCall sql:" + exeBean.getRealSQL().toString());
					logger.debug("executeCall data:" + pm.toString());
				}
			}
			// Unlike executeCall, this stores realSQL (still with '?' placeholders) under now_sql
			// instead of showSQL.
			pm.addParameter(KEY_NOW_SQL, exeBean.getRealSQL().toString());
			statement.execute();
			WParam out = new WParam();
			exeBean.setIndex(1);
			for (Parameter parameter : exeBean.getOutPool()) {
				if (StringUtils.equals(parameter.getOut(), "1")) {
					out.addParameter(parameter.getColumn(), statement.getObject(exeBean.getIndex()));
				}
				exeBean.addIndex();
			}
			if (ThreadCenter.getDebug()) {
				logger.debug("out:" + out.toString());
			}
			return out;
		} catch (Exception ex) {
			// Failures on this path are logged at fatal level and without a DAO key.
			logger.fatal(LOG_KEY_SQL + exeBean.getRealSQL().toString());
			logger.fatal(ex);
			LogUtil.write(LOG_KEY_SYS, "error: sqlstirng:" + exeBean.getRealSQL().toString());
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return null;
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Runs a statement the caller prepared and closes it in finally once execution is attempted.
	 * The early return for an agent already in error happens before the try and leaves the
	 * statement untouched.
	 */
	protected static int executeUpdate(DBAgent agent, PreparedStatement pstm) {
		if (agent.isError()) {
			return 0;
		}
		try {
			agent.nowError = StringUtils.EMPTY;
			return pstm.executeUpdate();
		} catch (Exception ex) {
			LogUtil.write(LOG_KEY_SYS, ex);
			logger.warn(ex.getMessage(), ex);
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return 0;
		} finally {
			try {
				pstm.close();
			} catch (SQLException e) {
				logger.error(e);
			}
		}
	}

	protected static void handleTypeSin(Parameter parameter, WParam pm, TextStringBuilder realSQL) {
		Object dd = pm.get(parameter.column);
		if (dd != null) {
			TextStringBuilder columns = new TextStringBuilder();
			if (dd instanceof String[]) {
				String[] dds = (String[]) dd;
				for (int i = 0; i < dds.length; i++) {
					columns.append(",?");
				}
				columns.append(")");
				columns.insert(1, "(");
			} else if (dd instanceof ArrayList) {
				ArrayList dds = (ArrayList) dd;
				for (int i = 0; i < dds.size(); i++) {
					columns.append(",?");
				}
				columns.append(")");
				columns.insert(1, "(");
			}
			realSQL.replaceAll("@" + parameter.column, columns.substring(1));
		}

	}

	/**
	 * Same expansion as handleTypeSin, for an int[] or ArrayList value; for example int[]{7,8}
	 * becomes "(?,?)".
	 */
	protected static void handleTypeIntIn(Parameter parameter, WParam pm, TextStringBuilder realSQL) {
		Object dd = pm.get(parameter.column);
		if (dd != null) {
			TextStringBuilder columns = new TextStringBuilder();
			if (dd instanceof int[]) {
				int[] dds = (int[]) dd;
				for (int i = 0; i < dds.length; i++) {
					columns.append(",?");
				}
				columns.append(")");
				columns.insert(1, "(");
			} else if (dd instanceof ArrayList) {
				ArrayList dds = (ArrayList) dd;
				for (int i = 0; i < dds.size(); i++) {
					columns.append(",?");
				}
				columns.append(")");
				columns.insert(1, "(");
			}
			realSQL.replaceAll("@" + parameter.column, columns.substring(1));
		}

	}

	protected static void handleDynamic(DaoBean bean, WParam pm, TextStringBuilder realSQL, TextStringBuilder positionSQL) {
		List<Parameter> dynamicList = bean.getDynamicList();
		for (Parameter parameter : dynamicList) {
			if (realSQL.contains("@" + parameter.column)) {
				if (StringUtils.equalsIgnoreCase(parameter.getType(), "InString")) {
					// each value takes its own placeholder and is bound like "sin"
					handleTypeSin(parameter, pm, realSQL);
				} else if (StringUtils.equalsIgnoreCase(parameter.getType(), "ReplaceString")) {
					// The value is inserted as SQL text rather than bound, and the cast requires
					// it to be a String.
					String vs = (String) pm.get(parameter.column);
					realSQL.replaceAll("@" + parameter.column, vs);
					positionSQL.replaceAll("@" + parameter.column, vs);
				} else if (StringUtils.equalsIgnoreCase(parameter.getType(), "sin")) {
					handleTypeSin(parameter, pm, realSQL);
				} else if (StringUtils.equalsIgnoreCase(parameter.getType(), "iin")) {
					handleTypeIntIn(parameter, pm, realSQL);
				} else {
					realSQL.replaceAll("@" + parameter.column, "?");
				}
			}
		}
	}

	protected static void prepareSQL(ExecuteBean exeBean) {
		exeBean.getPositionSQL().append(exeBean.getRealSQL().toString());
		handleDynamic(exeBean.loadDaoBean(), exeBean.getPm(), exeBean.getRealSQL(), exeBean.getPositionSQL());
		exeBean.getShowSQL().append(exeBean.getPositionSQL().toString());
	}

	/**
	 * Turns an UPDATE or DELETE into a SELECT over the same table and WHERE clause. For example,
	 * "update t_user set name=? where id=?" gives table t_user, runSQL "select * from t_user where
	 * id=?" and one skipped fixed parameter. The checks look for lowercase keywords at fixed
	 * offsets, so low must already be lowercase and start with the keyword. Both failures throw
	 * the same message.
	 */
	protected static void prepareUpdateQuerySQL(ExecuteBean exeBean, String low) throws SQLException {
		// 是否包含 where
		if (StringUtils.indexOf(low, " where ") <= 0) {
			throw new SQLException("SQL no where");
		}
		// 是否只支持UPDATE/DELETE
		if (StringUtils.indexOf(low, "update ") != 0 && StringUtils.indexOf(low, "delete from") != 0) {
			throw new SQLException("SQL no where");
		}

		// runSQL is appended to, not reset first, and is cut into its head and WHERE parts below.
		exeBean.getRunSQL().append(low);
		// 防止update or delete 中间有多于一个空格
		String low2 = StringUtils.trimToEmpty(exeBean.getPositionSQL().toString().replaceAll("\\s{1,}", " "));
		exeBean.getPositionSQL().clear();
		exeBean.getPositionSQL().append(low2);

		String table = StringUtils.EMPTY;
		if (StringUtils.indexOf(low, "update ") == 0) {
			// 7 and 11 are the lengths of "update " and "delete from"; the table name is the
			// trimmed text up to " set " or " where ".
			table = low.substring(7, StringUtils.indexOf(low, " set ")).trim();
		} else if (StringUtils.indexOf(low, "delete from") == 0) {
			table = low.substring(11, StringUtils.indexOf(low, " where ")).trim();
		}

		// Each '?' before the WHERE belongs to the SET list, so pidx advances once per '?'.
		// handleOneParameter then starts binding at the first WHERE parameter.
		String headSQL = exeBean.getRunSQL().substring(0, exeBean.getRunSQL().indexOf(" where "));
		int pos = 0;
		int kind1Pos = headSQL.indexOf('?', pos);
		if (kind1Pos > 0) { // 跳过 where 之前的定长参数
			do {
				exeBean.addPidx();
				pos = kind1Pos + 1;
				kind1Pos = headSQL.indexOf('?', pos);
			} while (kind1Pos >= 0);
		}
		String where = exeBean.getRunSQL().substring(exeBean.getRunSQL().indexOf(" where "));
		exeBean.getRunSQL().clear();
		exeBean.getRunSQL().append("select * from ").append(table).append(where);

		// positionSQL is rebuilt from its own WHERE part, which is found case-insensitively.
		// Because that part begins with a space, the result has two spaces after the table name.
		String runSQL2 = "select * from " + table + " " + exeBean.getPositionSQL().substring(StringUtils.indexOf(exeBean.getPositionSQL().toString().toLowerCase(), " where "));
		exeBean.getPositionSQL().clear();
		exeBean.getPositionSQL().append(runSQL2);
		exeBean.getShowSQL().append(runSQL2);
		// The table name is also exposed to the caller's WParam under __TABLE.
		exeBean.getPm().add("__TABLE", table);
	}

	protected static void handleBothParameter(ExecuteBean exeBean, PreparedStatement statement) throws SQLException {
		List<Parameter> plist = exeBean.loadDaoBean().getParamList();
		List<Parameter> dynamicList = exeBean.loadDaoBean().getDynamicList();
		exeBean.renewKind1Pos();
		exeBean.renewKind2Pos();

		while (exeBean.getKind1Pos() >= 0 && exeBean.getKind2Pos() >= 0) {
			if (exeBean.getKind1Pos() < exeBean.getKind2Pos()) {
				handleFixedParameter(exeBean, plist, statement);
			} else {
				handleDynamicParameter(exeBean, dynamicList, statement);
			}
		}
		// A handler sets its position to -1 when it runs out, which ends the merged loop; these
		// loops drain whichever kind remains.
		while (exeBean.getKind1Pos() >= 0) {
			handleFixedParameter(exeBean, plist, statement);
		}
		// Condition parameters from getConList are bound after this loop, behind all placeholders.
		while (exeBean.getKind2Pos() >= 0) {
			handleDynamicParameter(exeBean, dynamicList, statement);
		}
		// 查询条件
		handleConditionParameter(exeBean, exeBean.loadDaoBean().getConList(), statement);
	}

	/**
	 * Used when the DAO has no dynamic parameters. It binds plist from pidx onward, so parameters
	 * skipped by prepareUpdateQuerySQL are left out, and fills the next '?' of showSQL for each.
	 */
	protected static void handleOneParameter(ExecuteBean exeBean, PreparedStatement statement) throws SQLException {
		List<Parameter> plist = exeBean.loadDaoBean().getParamList();
		// 定长参数
		for (int i = exeBean.getPidx(); i < plist.size(); i++) {
			Parameter parameter = plist.get(i);
			StatementAgent.set(exeBean.getAgent(), statement, exeBean, parameter);
			parser(exeBean, exeBean.getShowSQL(), parameter, exeBean.getPm());
		}
	}

	/**
	 * Picks the merged binding path only when the DAO declares dynamic parameters; only that path
	 * also binds condition parameters.
	 */
	protected static void handleParameter(ExecuteBean exeBean, PreparedStatement statement) throws SQLException {
		DaoBean bean = exeBean.loadDaoBean();
		if (bean.hasDynamic()) {
			handleBothParameter(exeBean, statement);
		} else {
			handleOneParameter(exeBean, statement);
		}
	}

	/**
	 * Copies generated keys into pm under the DAO's declared incKeys names, pairing the n-th
	 * generated row with the n-th name; extra rows are read but ignored. It relies on the
	 * statement having been prepared with RETURN_GENERATED_KEYS, which executeUpdate does exactly
	 * when incKeys is non-empty.
	 */
	protected static void handleSequenceParameter(ExecuteBean exeBean, PreparedStatement statement) throws SQLException {
		if (!exeBean.loadDaoBean().getIncKeys().isEmpty()) {
			ResultSet generatedKeys = statement.getGeneratedKeys();
			int start = 0;
			List<String> keys = exeBean.loadDaoBean().getIncKeys();
			while (generatedKeys.next()) {
				long seq = generatedKeys.getLong(1);
				if (start < keys.size()) {
					exeBean.getPm().add(keys.get(start), seq);
					start++;
				}
			}
		}
	}

	/**
	 * Call-statement counterpart of handleParameter. It uses the same merged ordering when dynamic
	 * parameters exist, but also adds every bound parameter to outPool in binding order, so
	 * executeCall can read OUT values by position. No condition parameters are bound here, and the
	 * plain path starts at the first parameter rather than at pidx.
	 */
	protected static void handleCallParameter(ExecuteBean exeBean, CallableStatement statement) throws SQLException {
		DaoBean bean = exeBean.loadDaoBean();
		List<Parameter> plist = bean.getParamList();
		List<Parameter> dynamicList = bean.getDynamicList();
		if (!dynamicList.isEmpty()) {
			exeBean.renewKind1Pos();
			exeBean.renewKind2Pos();
			while (exeBean.getKind1Pos() >= 0 && exeBean.getKind2Pos() >= 0) {
				if (exeBean.getKind1Pos() < exeBean.getKind2Pos()) {
					handleFixedCallParameter(exeBean, plist, statement);
				} else {
					handleDynamicCallParameter(exeBean, dynamicList, statement);
				}
			}
			while (exeBean.getKind1Pos() >= 0) {
				handleFixedCallParameter(exeBean, plist, statement);
			}
			while (exeBean.getKind2Pos() >= 0) {
				handleDynamicCallParameter(exeBean, dynamicList, statement);
			}
		} else {
			for (Parameter parameter : plist) {
				StatementAgent.setCall(exeBean.getAgent(), statement, exeBean, parameter);
				parser(exeBean, exeBean.getShowSQL(), parameter, exeBean.getPm());
				exeBean.getOutPool().add(parameter);
			}
		}
	}

	// insert or update
	protected static int executeUpdate(DBAgent agent, String daoKey, WParam pm) {
		// A new ExecuteBean per call keeps realSQL, showSQL and the counters from leaking between
		// executions.
		DaoGroupBean daoGroupBean = DaoLoader.getBeanGroup(daoKey);
		ExecuteBean exeBean = new ExecuteBean(agent, pm, agent.dskey, daoGroupBean);
		return executeUpdate(exeBean);
	}

	protected static int executeUpdate(ExecuteBean exeBean) {
		DBAgent agent = exeBean.getAgent();
		if (agent.isError()) {
			return 0;
		}
		WParam pm = exeBean.getPm();
		PreparedStatement statement = null;

		agent.nowError = StringUtils.EMPTY;
		try {
			DaoBean bean = exeBean.loadDaoBean();
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, StringUtils.EMPTY));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug(LOG_KEY_SQL + exeBean.getRealSQL().toString());
				logger.debug("pm:" + pm.toString());
			}
			prepareSQL(exeBean);
			// Generated keys are requested only for DAOs with incKeys, matching the read in
			// handleSequenceParameter.
			if (!exeBean.loadDaoBean().getIncKeys().isEmpty()) {
				statement = agent.connection.prepareStatement(exeBean.getRealSQL().toString(), Statement.RETURN_GENERATED_KEYS);
			} else {
				statement = agent.connection.prepareStatement(exeBean.getRealSQL().toString());
			}
			handleParameter(exeBean, statement);
			if (ThreadCenter.getDebug()) {
				if (logger.isDebugEnabled()) {
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getRealSQL().toString());
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_DATA + pm.toString());
					LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getShowSQL().toString());
					logger.debug("executeUpdate sql:" + exeBean.getRealSQL().toString());
					logger.debug("executeUpdate data:" + pm.toString());
				}
				logger.info("executeUpdate sql:" + exeBean.getShowSQL().toString());
			}
			// Both the caller's WParam and the agent's SQL log receive the display SQL before
			// execution, so they hold it even when executeUpdate throws.
			pm.addParameter(KEY_NOW_SQL, exeBean.getShowSQL().toString());
			agent.appendSql(exeBean.getShowSQL().toString());
			int r = statement.executeUpdate();
			if (ThreadCenter.getDebug() && logger.isDebugEnabled()) {
				LogUtil.write(LOG_CGY_SQL, LOG_KEY_EFFECT + r);
				logger.debug(LOG_KEY_EFFECT + r);
			}
			// Runs after executeUpdate because generated keys exist only once the statement has
			// run.
			handleSequenceParameter(exeBean, statement);
			return r;
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + exeBean.getRealSQL().toString(), ex);
			LogUtil.write(LOG_KEY_SYS, "error daoKey: " + exeBean.loadDaoBean().getKey() + "," + exeBean.getShowSQL().toString());
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return 0;
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Executes literal SQL with no binding or display processing; returns the update count, or 0
	 * on failure.
	 */
	protected static int executeUpdate(DBAgent agent, String sql) {
		if (agent.isError()) {
			return 0;
		}
		PreparedStatement pstm = null;
		try {
			agent.nowError = StringUtils.EMPTY;
			pstm = agent.connection.prepareStatement(sql);
			return pstm.executeUpdate();
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + sql, ex);
			if (ThreadCenter.getDebug()) {
				LogUtil.write(LOG_KEY_SYS, "error sql:" + sql);
			}
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return 0;
		} finally {
			if (pstm != null) {
				try {
					pstm.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * Sends every string as one JDBC batch and returns the per-statement counts. A count of
	 * exactly 0 flags the agent as failed unless allowNoUpdate is set, but adds no message and
	 * still returns the counts. JDBC's SUCCESS_NO_INFO (-2) does not trigger this. For example,
	 * counts [1,0,1] with allowNoUpdate false set the error and return [1,0,1]. If the agent is
	 * already in error, or the batch throws, the single-element {0} comes back.
	 */
	public static int[] executeUpdate(DBAgent agent, List<String> sqlList, boolean allowNoUpdate) {
		int r[] = { 0 };
		if (agent.isError()) {
			return r;
		}
		Statement stmt = null;
		try {
			agent.nowError = StringUtils.EMPTY;
			stmt = agent.connection.createStatement();
			for (String sql : sqlList) {
				stmt.addBatch(sql);
			}
			r = stmt.executeBatch();
			for (int i : r) {
				if (i == 0 && !allowNoUpdate) {
					agent.setError(true);
					break;
				}
			}
			return r;
		} catch (Exception ex) {
			logger.warn("sqlList:" + sqlList, ex);
			if (ThreadCenter.getDebug()) {
				LogUtil.write(LOG_KEY_SYS, "error sqlList:" + sqlList);
			}
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return r;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * Defaults to treating any zero-count row as a failure.
	 */
	protected static int[] executeUpdate(DBAgent agent, String daoKey, List<WParam> list) {
		return executeUpdate(agent, daoKey, list, false);
	}

	/**
	 * Runs one DAO statement as a batch, one row per WParam. An empty list also counts as a
	 * failure: it sets the error flag and returns an empty array. Every failure path returns zeros
	 * sized to the list.
	 */
	protected static int[] executeUpdate(DBAgent agent, String daoKey, List<WParam> list, boolean allowNoUpdate) {
		if (agent.isError() || list.isEmpty()) {
			agent.setError(true);
			return new int[list.size()];
		}
		DaoGroupBean daoGroupBean = DaoLoader.getBeanGroup(daoKey);
		if (daoGroupBean == null) {
			agent.setError(true);
			return new int[list.size()];
		}
		// pm starts null and is swapped to each row below.
		ExecuteBean exeBean = new ExecuteBean(agent, null, agent.dskey, daoGroupBean);
		PreparedStatement statement = null;
		try {
			agent.nowError = StringUtils.EMPTY;
			DaoBean bean = exeBean.loadDaoBean();
			List<Parameter> dynamicList = bean.getDynamicList();
			// Dynamic parameters are rejected because the SQL is built once, from an empty WParam,
			// and shared by every row, while dynamic expansion depends on each row's values.
			// prepareSQL is never called on this path.
			if (!dynamicList.isEmpty()) {
				agent.setError(true);
				agent.appendMsg("\r\nList data can't use kind=2");
				agent.nowError = "List data can't use kind=2";
				return new int[list.size()];
			}
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, new WParam(), StringUtils.EMPTY));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug(LOG_KEY_SQL + exeBean.getRealSQL().toString());
			}
			statement = agent.connection.prepareStatement(exeBean.getRealSQL().toString());
			List<Parameter> plist = bean.getParamList();
			for (int i = 0; i < list.size(); i++) {
				WParam pm = list.get(i);
				// Each row restarts the JDBC index at 1 and gets a fresh showSQL copy, so one
				// row's display text never carries the previous row's values.
				exeBean.setIndex(1);
				exeBean.setPm(pm);
				TextStringBuilder showSQL = new TextStringBuilder(exeBean.getRealSQL().toString());
				for (Parameter parameter : plist) {
					StatementAgent.set(agent, statement, exeBean, parameter);
					// 替换成字符串，在日志中显示
					// 字符串(日期、时间)
					parser(exeBean, showSQL, parameter, pm);
				}
				// Each row's own WParam receives its fully substituted SQL.
				pm.addParameter(KEY_NOW_SQL, showSQL.toString());
				statement.addBatch();
			}
			int[] r = statement.executeBatch();
			// Returns at the first zero count (unless allowed) after flagging the error; the real
			// counts array is returned, not zeros.
			for (int i : r) {
				if (i == 0 && !allowNoUpdate) {
					agent.setError(true);
					return r;
				}
			}
			return r;
		} catch (Exception ex) {
			LogUtil.write(LOG_KEY_SYS, ex);
			logger.warn(ex.getMessage(), ex);
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
		} finally {
			closeStatement(statement);
		}
		return new int[list.size()];
	}

	/**
	 * Display-only helpers. Each replaces the first remaining '?' with the literal text from
	 * StatementAgent.getSQLString, so they must be called in placeholder order. The
	 * TextStringBuilder forms edit in place; the String forms return the new text.
	 */
	protected static void parser(ExecuteBean executeBean, TextStringBuilder sql, List<Parameter> plist, WParam pm) throws SQLException {
		for (Parameter parameter : plist) {
			sql.replaceFirst("?", StatementAgent.getSQLString(executeBean, pm, parameter));
		}
	}

	protected static void parser(ExecuteBean executeBean, TextStringBuilder sql, Parameter parameter, WParam pm) throws SQLException {
		sql.replaceFirst("?", StatementAgent.getSQLString(executeBean, pm, parameter));
	}

	protected static void parser2(ExecuteBean executeBean, TextStringBuilder sql, Parameter parameter, WParam pm) throws SQLException {
		sql.replaceFirst("@" + parameter.getColumn(), StatementAgent.getSQLString(executeBean, pm, parameter));
	}

	protected static String parser(ExecuteBean executeBean, String sql, List<Parameter> plist, WParam pm) throws SQLException {
		for (Parameter parameter : plist) {
			sql = StringUtils.replaceOnce(sql, "?", StatementAgent.getSQLString(executeBean, pm, parameter));
		}
		return sql;
	}

	protected static String parser(ExecuteBean executeBean, String sql, Parameter parameter, WParam pm) throws SQLException {
		return StringUtils.replaceOnce(sql, "?", StatementAgent.getSQLString(executeBean, pm, parameter));
	}

	protected static String parser2(ExecuteBean executeBean, String sql, Parameter parameter, WParam pm) throws SQLException {
		return StringUtils.replaceOnce(sql, "@" + parameter.getColumn(), StatementAgent.getSQLString(executeBean, pm, parameter));
	}

	/**
	 * Display-only twin of handleFixedParameter, with the same pidx and pos bookkeeping but no
	 * binding. A pidx past the list sets kind1Pos to -1 to end the loops.
	 */
	protected static void handleFixedSQL(ExecuteBean exeBean, List<Parameter> plist) throws SQLException {
		if (exeBean.getPidx() >= plist.size()) {
			exeBean.setKind1Pos(-1);
			return;
		}
		parser(exeBean, exeBean.getShowSQL(), plist.get(exeBean.getPidx()), exeBean.getPm());
		exeBean.addPidx();
		exeBean.setPos(exeBean.getKind1Pos() + 1);
		exeBean.renewKind1Pos();
	}

	/**
	 * Display-only twin of handleDynamicParameter; a null from getDynamicParameter ends the
	 * dynamic loop.
	 */
	protected static void handleDynamicSQL(ExecuteBean exeBean, List<Parameter> dynamicList) throws SQLException {
		Parameter parameter = getDynamicParameter(exeBean, dynamicList);
		if (parameter == null) {
			exeBean.setKind2Pos(-1);
			return;
		}
		parser2(exeBean, exeBean.getShowSQL(), parameter, exeBean.getPm());
		exeBean.setPos(exeBean.getKind2Pos() + 1);
		exeBean.renewKind2Pos();
	}

	/**
	 * Fills showSQL with the same merged ordering as handleBothParameter, without a statement and
	 * without condition parameters.
	 */
	protected static void handleBothSQL(ExecuteBean exeBean) throws SQLException {
		List<Parameter> plist = exeBean.loadDaoBean().getParamList();
		List<Parameter> dynamicList = exeBean.loadDaoBean().getDynamicList();
		exeBean.renewKind1Pos();
		exeBean.renewKind2Pos();

		while (exeBean.getKind1Pos() >= 0 && exeBean.getKind2Pos() >= 0) {
			if (exeBean.getKind1Pos() < exeBean.getKind2Pos()) {
				handleFixedSQL(exeBean, plist);
			} else {
				handleDynamicSQL(exeBean, dynamicList);
			}
		}
		while (exeBean.getKind1Pos() >= 0) {
			handleFixedSQL(exeBean, plist);
		}
		while (exeBean.getKind2Pos() >= 0) {
			handleDynamicSQL(exeBean, dynamicList);
		}
	}

	protected static void handleSQL(ExecuteBean exeBean) throws SQLException {
		DaoBean bean = exeBean.loadDaoBean();
		List<Parameter> plist = bean.getParamList();
		List<Parameter> dynamicList = bean.getDynamicList();
		if (!dynamicList.isEmpty()) {
			handleBothSQL(exeBean);
		} else {
			for (Parameter parameter : plist) {
				parser(exeBean, exeBean.getShowSQL(), parameter, exeBean.getPm());
			}
		}
	}

	/**
	 * Renders a DAO XML with values spliced in, without any connection; "parser" serves as both
	 * the group key and the data-source key. On failure it logs and returns whatever showSQL holds
	 * so far, which may be empty or partly substituted.
	 */
	protected static String parserSQL(String xml, WParam pm) {
		ExecuteBean exeBean = new ExecuteBean();
		exeBean.setPm(pm);
		try {
			DaoGroupBean daoGroupBean = new DaoGroupBean();
			DaoBean bean = DaoLoader.loadDaoByXML(xml);
			daoGroupBean.setBean("parser", bean);
			exeBean.setDaoGroupBean(daoGroupBean);
			exeBean.setDsKey("parser");
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, StringUtils.EMPTY));
			prepareSQL(exeBean);
			handleSQL(exeBean);
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + exeBean.getShowSQL().toString());
			logger.warn(ex);
		}
		return exeBean.getShowSQL().toString();
	}

	/**
	 * Single-row XML counterpart of executeUpdate(ExecuteBean); it neither requests nor reads
	 * generated keys.
	 */
	protected static int executeUpdateXml(DBAgent agent, String xml, WParam pm) {
		if (agent.isError()) {
			return 0;
		}
		DaoGroupBean daoGroupBean = new DaoGroupBean();
		ExecuteBean exeBean = new ExecuteBean(agent, pm, agent.dskey, daoGroupBean);
		PreparedStatement statement = null;
		String showSQL = StringUtils.EMPTY;
		try {
			agent.nowError = StringUtils.EMPTY;
			DaoBean bean = DaoLoader.loadDaoByXML(xml);
			daoGroupBean.setBean(agent.getDbKind(), bean);
			exeBean.getRealSQL().append(DaoUtil.getSql(bean, pm, StringUtils.EMPTY));
			if (ThreadCenter.getDebug()) {
				logger.debug("id:" + bean.getKey());
				logger.debug(LOG_KEY_SQL + exeBean.getRealSQL());
				logger.debug("pm:" + pm.toString());
			}
			prepareSQL(exeBean);
			statement = agent.connection.prepareStatement(exeBean.getRealSQL().toString());
			handleParameter(exeBean, statement);
			if (ThreadCenter.getDebug()) {
				LogUtil.write(LOG_CGY_SQL, LOG_KEY_SQL + exeBean.getRealSQL());
				LogUtil.write(LOG_CGY_SQL, LOG_KEY_DATA + pm.toString());
				LogUtil.write(LOG_CGY_SQL, "sqlstirng:" + exeBean.getShowSQL().toString());
				logger.debug(LOG_KEY_EXE_SQL + exeBean.getRealSQL());
				logger.debug(LOG_KEY_EXE_DATA + pm.toString());
				logger.debug(LOG_KEY_EXE_SQL + exeBean.getShowSQL());
			}
			int r = statement.executeUpdate();
			// Written only after executeUpdate succeeds, unlike in executeUpdate(ExecuteBean), so
			// a failed statement leaves no now_sql entry.
			pm.addParameter(KEY_NOW_SQL, exeBean.getShowSQL());
			if (ThreadCenter.getDebug() && logger.isDebugEnabled()) {
				LogUtil.write(LOG_CGY_SQL, LOG_KEY_EFFECT + r);
				logger.debug(LOG_KEY_EFFECT + r);

			}
			return r;
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + exeBean.getRealSQL().toString(), ex);
			LogUtil.write(LOG_KEY_SYS, "error xml: " + xml + ",  sql:" + showSQL);
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
			return 0;
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Binds each row's values in plist order from index 1 and queues the row. now_sql is rewritten
	 * after every parameter, so it ends with all of that row's placeholders filled. No pidx or
	 * dynamic handling applies here.
	 */
	protected static void addBatch(ExecuteBean exeBean, PreparedStatement statement, String sql, List<WParam> list) throws SQLException {
		List<Parameter> plist = exeBean.loadDaoBean().getParamList();
		for (int i = 0; i < list.size(); i++) {
			WParam pm = list.get(i);
			exeBean.setIndex(1);
			exeBean.setPm(pm);
			String showSQL = sql;
			for (Parameter parameter : plist) {
				StatementAgent.set(exeBean.getAgent(), statement, exeBean, parameter);
				// 替换成字符串，在日志中显示
				// 字符串(日期、时间)
				showSQL = parser(exeBean, showSQL, parameter, pm);
				pm.addParameter(KEY_NOW_SQL, showSQL);
			}
			statement.addBatch();
		}
	}

	/**
	 * XML counterpart of the list executeUpdate, with the same empty-list, kind=2 and zero-count
	 * rules. Any failure returns zeros sized to the list.
	 */
	protected static int[] executeUpdateXml(DBAgent agent, String xml, List<WParam> list, boolean allowNoUpdate) {
		if (agent.isError() || list.isEmpty()) {
			agent.setError(true);
			return new int[list.size()];
		}
		String sql = StringUtils.EMPTY;
		PreparedStatement statement = null;
		DaoGroupBean daoGroupBean = new DaoGroupBean();
		ExecuteBean exeBean = new ExecuteBean(agent, null, agent.dskey, daoGroupBean);
		try {
			agent.nowError = StringUtils.EMPTY;
			DaoBean bean = DaoLoader.loadDaoByXML(xml);
			daoGroupBean.setBean(agent.getDbKind(), bean);
			List<Parameter> dynamicList = bean.getDynamicList();
			if (!dynamicList.isEmpty()) {
				agent.setError(true);
				agent.appendMsg("\r\nList data can't use kind=2");
				agent.nowError = "List data can't use kind=2";
				return new int[list.size()];
			}
			sql = DaoUtil.getSql(bean, new WParam(), StringUtils.EMPTY);
			statement = agent.connection.prepareStatement(sql);
			addBatch(exeBean, statement, sql, list);
			int[] r = statement.executeBatch();
			for (int i : r) {
				if (i == 0 && !allowNoUpdate) {
					agent.setError(true);
					return r;
				}
			}
			return r;
		} catch (Exception ex) {
			logger.fatal(LOG_KEY_SQL + sql);
			logger.fatal(ex);
			try {
				// Re-parses the XML to build the logged SQL against an empty WParam. A failure
				// here is only logged, so the original error is still recorded on the agent.
				DaoBean bean = DaoLoader.loadDaoByXML(xml);
				List<Parameter> plist = bean.getParamList();
				sql = parser(exeBean, sql, plist, new WParam());
			} catch (Exception ex2) {
				logger.fatal(LOG_KEY_SQL + sql);
				logger.fatal(ex2);
			}
			LogUtil.write(LOG_KEY_SYS, "error xml: " + xml + ",  sql:" + sql);
			agent.appendMsg(ex.getMessage());
			agent.nowError = ex.getMessage();
			agent.setError(true);
		} finally {
			closeStatement(statement);
		}

		return new int[list.size()];
	}

	/**
	 * Produces one literal SQL string per row for the given database kind, without a connection.
	 * An empty list returns an empty list; on failure, the strings built so far are returned.
	 */
	protected static List<String> parserSQL(String dbKind, String xml, List<WParam> list) {
		List<String> sqlList = new ArrayList<>();
		if (list.isEmpty()) {
			return sqlList;
		}
		String sql = StringUtils.EMPTY;
		try {
			DaoBean bean = DaoLoader.loadDaoByXML(xml);

			ExecuteBean executeBean = new ExecuteBean(dbKind);
			sql = DaoUtil.getSql(bean, new WParam(), StringUtils.EMPTY);
			List<Parameter> plist = bean.getParamList();
			for (int i = 0; i < list.size(); i++) {
				WParam pm = list.get(i);
				String showSQL = sql;
				for (Parameter parameter : plist) {
					showSQL = parser(executeBean, showSQL, parameter, pm);
				}
				sqlList.add(showSQL);
			}
		} catch (Exception ex) {
			logger.warn(LOG_KEY_SQL + sql);
			logger.warn(ex);
		}
		return sqlList;
	}

	/**
	 * Skips each condition whose value is empty (null or ""), binding and displaying only the
	 * rest, in list order.
	 */
	protected static void handleConditionParameter(ExecuteBean exeBean, List<Parameter> clist, PreparedStatement statement) throws SQLException {
		WParam pm = exeBean.getPm();
		for (Parameter p : clist) {
			if (StringUtils.isEmpty(pm.getString(p.getColumn()))) {
				continue;
			}
			StatementAgent.set(exeBean.getAgent(), statement, exeBean, p);
			// 替换成字符串，在日志中显示
			// 字符串(日期、时间)
			parser(exeBean, exeBean.getShowSQL(), p, pm);
		}
	}

	/**
	 * Binds the fixed parameter at pidx to the next JDBC position and fills the next '?' in
	 * showSQL. It then moves pidx and pos past it and finds the next '?'. Running past the end of
	 * plist sets kind1Pos to -1, which ends the caller's loops even if '?' marks remain.
	 */
	protected static void handleFixedParameter(ExecuteBean exeBean, List<Parameter> plist, PreparedStatement statement) throws SQLException {
		if (exeBean.getPidx() >= plist.size()) {
			exeBean.setKind1Pos(-1);
			return;
		}
		WParam pm = exeBean.getPm();
		StatementAgent.set(exeBean.getAgent(), statement, exeBean, plist.get(exeBean.getPidx()));
		// 替换成字符串，用于显示
		// 字符串(日期、时间)
		parser(exeBean, exeBean.getShowSQL(), plist.get(exeBean.getPidx()), pm);
		exeBean.addPidx();
		exeBean.setPos(exeBean.getKind1Pos() + 1);
		exeBean.renewKind1Pos();
	}

	/**
	 * Same as handleFixedParameter for a call, but also queues the parameter in outPool so its
	 * position can be read back after execution.
	 */
	protected static void handleFixedCallParameter(ExecuteBean exeBean, List<Parameter> plist, CallableStatement statement) throws SQLException {
		if (exeBean.getPidx() >= plist.size()) {
			exeBean.setKind1Pos(-1);
			return;
		}
		Parameter parameter = plist.get(exeBean.getPidx());
		WParam pm = exeBean.getPm();
		StatementAgent.setCall(exeBean.getAgent(), statement, exeBean, parameter);
		exeBean.getOutPool().add(parameter);
		// 替换成字符串，用于显示
		// 字符串(日期、时间)
		parser(exeBean, exeBean.getShowSQL(), parameter, pm);
		exeBean.addPidx();
		exeBean.setPos(exeBean.getKind1Pos() + 1);
		exeBean.renewKind1Pos();
	}

	/**
	 * Same as handleDynamicParameter for a call, but also queues the parameter in outPool.
	 */
	protected static void handleDynamicCallParameter(ExecuteBean exeBean, List<Parameter> dynamicList,
			CallableStatement statement) throws SQLException {
		Parameter parameter = getDynamicParameter(exeBean, dynamicList);
		if (parameter == null) {
			exeBean.setKind2Pos(-1);
			return;
		}
		WParam pm = exeBean.getPm();
		StatementAgent.setCall(exeBean.getAgent(), statement, exeBean, parameter);
		exeBean.getOutPool().add(parameter);
		// 替换成字符串，用于显示
		// 字符串(日期、时间)
		parser2(exeBean, exeBean.getShowSQL(), parameter, pm);
		exeBean.setPos(exeBean.getKind2Pos() + 1);
		exeBean.renewKind2Pos();
	}

	/**
	 * Binds the dynamic parameter whose marker comes first after pos, replaces that marker in
	 * showSQL, and moves pos past it. With none left, kind2Pos becomes -1.
	 */
	protected static void handleDynamicParameter(ExecuteBean exeBean, List<Parameter> dynamicList,
			PreparedStatement statement) throws SQLException {
		Parameter parameter = getDynamicParameter(exeBean, dynamicList);
		if (parameter == null) {
			exeBean.setKind2Pos(-1);
			return;
		}
		WParam pm = exeBean.getPm();
		StatementAgent.set(exeBean.getAgent(), statement, exeBean, parameter);
		parser2(exeBean, exeBean.getShowSQL(), parameter, pm);
		exeBean.setPos(exeBean.getKind2Pos() + 1);
		exeBean.renewKind2Pos();
	}

	/**
	 * Post-processes result rows using the DAO's convert entries. With a code, it loads the code
	 * list for the request's _locale and maps each code row's value field to its content field. It
	 * then writes the match for each row's col into target: the alias if given, otherwise col
	 * itself, which overwrites the original. Keys compare as int for type int and as strings
	 * otherwise; unmatched values give null, and a repeated code value keeps the last content.
	 * Without a code, date and time both format col with the entry's format, and other types
	 * change nothing.
	 */
	protected static void handleConvert(ExecuteBean exeBean, List<WParam> list) {
		DaoBean bean = exeBean.loadDaoBean();
		List<Map<String, String>> converts = bean.getConvertList();
		if (converts.size() > 0) {
			for (Map<String, String> convert : converts) {
				String col = convert.get("convert");
				String type = convert.get("type"), code = convert.get("code"), alias = convert.get("alias");
				String target = col;
				if (StringUtils.isNotBlank(alias)) {
					target = alias;
				}
				if (StringUtils.isNotBlank(code)) {
					String value = convert.get("value"), content = convert.get("content");
					if (StringUtils.equalsIgnoreCase(type, "int")) {
						String locale = exeBean.getPm().getString("_locale");
						List<WParam> codes = CodeLoader.loadCode(code, locale);
						Map<Integer, Object> map = new HashMap<>();
						for (int i = 0; i < codes.size(); i++) {
							map.put(codes.get(i).getInt(value), codes.get(i).get(content));
						}
						for (WParam data : list) {
							data.add(target, map.get(data.getInt(col)));
						}
					} else {
						String locale = exeBean.getPm().getString("_locale");
						List<WParam> codes = CodeLoader.loadCode(code, locale);
						Map<String, Object> map = new HashMap<>();
						for (int i = 0; i < codes.size(); i++) {
							map.put(codes.get(i).getString(value), codes.get(i).get(content));
						}
						for (WParam data : list) {
							data.add(target, map.get(data.getString(col)));
						}
					}
				} else if (StringUtils.equalsIgnoreCase(type, "date")) {
					String format = convert.get("format");
					for (WParam data : list) {
						data.add(target, data.getTimeString(col, format));
					}
				} else if (StringUtils.equalsIgnoreCase(type, "time")) {
					String format = convert.get("format");
					for (WParam data : list) {
						data.add(target, data.getTimeString(col, format));
					}
				}
			}
		}
	}

	protected static Parameter getDynamicParameter(ExecuteBean exeBean, List<Parameter> dynamicList) {
		Parameter parameter = null;
		// 取 pos 之后最靠前的动态参数
		int min = 1100000;
		TextStringBuilder positionSQL = exeBean.getPositionSQL();
		int pos = exeBean.getPos();
		for (Parameter p : dynamicList) {
			int pp = positionSQL.indexOf("@" + p.getColumn(), pos);
			if (pp > 0 && pp < min) {
				parameter = p;
				min = pp;
			}
		}
		return parameter;
	}

	// 获取当前数据库类型
	public static String getDBKind(Connection conn, int mode) {
		// Classifies the connection by substrings of its JDBC URL, case-insensitively and in this
		// order: oracle, then jtds or sqlserver as mssql, then mysql, then postgresql. mode 2
		// selects the "2" variant for oracle and postgresql only; for example, a URL containing
		// "postgresql" with mode 2 gives postgresql2. An unmatched URL or a metadata SQLException
		// gives an empty string.
		try {
			String url = conn.getMetaData().getURL();
			if (StringUtils.containsIgnoreCase(url, "oracle")) {
				if (mode == 2) {
					return "oracle2";
				}
				return "oracle";
			}
			if (StringUtils.containsIgnoreCase(url, "jtds") || StringUtils.containsIgnoreCase(url, "sqlserver")) {
				return "mssql";
			}
			if (StringUtils.containsIgnoreCase(url, "mysql")) {
				return "mysql";
			}
			if (!StringUtils.containsIgnoreCase(url, "postgresql")) {
				return StringUtils.EMPTY;
			}
			if (mode == 2) {
				return "postgresql2";
			}
			return "postgresql";
		} catch (SQLException e) {
			return StringUtils.EMPTY;
		}
	}
}
