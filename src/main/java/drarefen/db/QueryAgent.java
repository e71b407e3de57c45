/*
 * Runs named DAO queries, raw SQL and XML-defined queries against the database and returns rows as
 * lists of WParam. The many overloads only fill in defaults and funnel into queryListByDao or
 * queryListByDirect. A missing data-source key becomes the thread's db space from ThreadCenter, or
 * "default" when that is null. For DAO and XML queries an ExecuteBean is built, its connection
 * opened, the search run and the connection closed in a finally block. The single-row query
 * methods take the first row of the full list, or return null when it is empty.
 */
package drarefen.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 不使用缓存的查询器
 */
public class QueryAgent {
	/**
	 * Shared logger; SQL failures caught in queryListByDao and queryListByXML are logged here at
	 * warn level with their stack trace.
	 */
	private static final Log logger = LogFactory.getLog(QueryAgent.class);

	public static List<WParam> queryList(String daoKey, WParam pm, int start, int size, String orderBy) {
		// A null db space from ThreadCenter falls back to the "default" data source; the same rule
		// is repeated in every overload without a dsKey.
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", daoKey, pm, start, size, orderBy);
	}

	public static List<WParam> queryList(String daoKey, WParam pm, int start, int size) {
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", daoKey, pm, start, size, "");
	}

	public static List<WParam> queryList(String daoKey, WParam pm) {
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", daoKey, pm, 0, 0, "");
	}

	public static List<WParam> queryList(String dsKey, String daoKey, WParam pm, int start, int size, String orderBy) {
		return queryListByDao(dsKey, daoKey, pm, start, size, orderBy);
	}

	public static List<WParam> queryList(String dsKey, String daoKey, WParam pm, int start, int size) {
		return queryListByDao(dsKey, daoKey, pm, start, size, "");
	}

	public static List<WParam> queryList(String dsKey, String daoKey, WParam pm) {
		return queryListByDao(dsKey, daoKey, pm, 0, 0, "");
	}

	public static List<WParam> queryList(DBAgent agent, String daoKey, WParam pm) {
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", agent, daoKey, pm, 0, 0, "");
	}

	public static List<WParam> queryList(DBAgent agent, String daoKey, WParam pm, int start, int size, String orderBy) {
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", agent, daoKey, pm, start, size, orderBy);
	}

	public static List<WParam> queryList(DBAgent agent, String daoKey, WParam pm, int start, int size) {
		return queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", agent, daoKey, pm, start, size, "");
	}

	/**
	 * Runs the list query with start 0, size 0 and no ordering, then keeps only the first row and
	 * drops any others. Null can mean no row, an unknown daoKey or a caught SQL error.
	 */
	public static WParam query(String daoKey, WParam pm) {
		List<WParam> list = queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", daoKey, pm, 0, 0, "");
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	public static WParam query(DBAgent agent, String daoKey, WParam pm) {
		List<WParam> list = queryListByDao(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", agent, daoKey, pm, 0, 0, "");
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	/**
	 * Passes the SQL text straight to queryListByDirect; no parameter object or DAO lookup is
	 * involved.
	 */
	public static WParam query(DBAgent agent, String sql) {
		List<WParam> list = queryListByDirect(ThreadCenter.getDbSpace() != null ? ThreadCenter.getDbSpace() : "default", agent, sql);
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	public static WParam query(String dskey, String daoKey, WParam pm) {
		List<WParam> list = queryListByDao(dskey, daoKey, pm, 0, 0, "");
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	public static WParam query(String dsKey, DBAgent agent, String daoKey, WParam pm) {
		List<WParam> list = queryListByDao(dsKey, agent, daoKey, pm, 0, 0, "");
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	public static WParam query(String dsKey, DBAgent agent, String sql) {
		List<WParam> list = queryListByDirect(dsKey, agent, sql);
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	/**
	 * 按daokey查询列表而不使用缓存
	 */
	protected static List<WParam> queryListByDao(String dsKey, String daoKey, WParam pm, int start, int size, String orderBy) {
		return queryListByDao(dsKey, null, daoKey, pm, start, size, orderBy);
	}

	/**
	 * Central DAO path. Returns an empty list rather than null when no DaoGroupBean is registered
	 * for daoKey or when a SQLException is caught; callers tell these apart only through the
	 * "nowError" entry or the agent's error.
	 */
	protected static List<WParam> queryListByDao(String dsKey, DBAgent agent, String daoKey, WParam pm, int start, int size, String orderBy) {
		DaoGroupBean bean = DaoLoader.getBeanGroup(daoKey);
		if (bean == null) return new ArrayList<WParam>();
		// A null pm is replaced so that parameters and any error message have somewhere to go; the
		// caller's own reference stays null, so it sees the error only through agent.
		if (pm == null) pm = new WParam();
		ExecuteBean executeBean = null;
		try {
			// If this constructor throws, executeBean stays null, which the check in the finally
			// block allows for.
			executeBean = new ExecuteBean(agent, pm, dsKey, bean);
			executeBean.handleConnection();
			// The query agent is chosen by the execute bean's db kind, and search applies start,
			// size and orderBy.
			List<WParam> list = BaseQueryAgent.instance(executeBean.getDbKind()).search(executeBean, start, size, orderBy);
			// Rows are passed through DBUtil.handleConvert before the same list is returned.
			DBUtil.handleConvert(executeBean, list);
			return list;
		} catch (SQLException e) {
			// The error is swallowed after its message is stored under "nowError" in pm and, when
			// an agent was given, on the agent too.
			pm.addParameter("nowError", e.getMessage());
			if(agent !=null )agent.setNowError(e.getMessage());
			logger.warn(e.getMessage(), e);
			return new ArrayList<WParam>();
		} finally {
			// Runs on success and failure alike, so the connection opened by handleConnection is
			// released.
			if (executeBean != null) executeBean.closeConnection();
		}
	}

	/**
	 * 直接执行SQL，可能存在SQL注入危险<br>
	 * 请不要提供增加/修改/删除方法的操作
	 */
	public static List<WParam> queryListByDirect(String dsKey, DBAgent agent, String sql) {
		// Here the query agent is chosen by dsKey, and connection handling is left to executeSQL.
		return BaseQueryAgent.instance(dsKey).executeSQL(dsKey, agent, sql, 0, 0);
	}

	/**
	 * 直接执行SQL，可能存在SQL注入危险<br>
	 * 请不要提供增加/修改/删除方法的操作
	 */
	public static WParam queryByDirect(String dsKey, DBAgent agent, String sql) {
		List<WParam> list = BaseQueryAgent.instance(dsKey).executeSQL(dsKey, agent, sql, 0, 0);
		if (!list.isEmpty()) return list.get(0);
		return null;
	}

	/**
	 * 直接执行SQL，可能存在SQL注入危险<br>
	 * 请不要提供增加/修改/删除方法的操作
	 */
	public static List<WParam> queryListByDirect(String dsKey, DBAgent agent, String sql, int start, int size) {
		return BaseQueryAgent.instance(dsKey).executeSQL(dsKey, agent, sql, start, size);
	}

	/**
	 * 解析XML并执行
	 */
	public static List<WParam> queryListByXML(String dsKey, DBAgent agent, String xml, WParam pm, int start, int size) {
		// Returns an empty list when the XML yields no DaoBean, or a bean with no SQL; the latter
		// also writes the XML to the "sql" log and the info log.
		DaoBean bean = DaoLoader.loadDaoByXML(xml);
		if (bean == null) return new ArrayList<WParam>();
		if (bean.getSqlList() == null || bean.getSqlList().isEmpty()) {
			LogUtil.write("sql", "xml error:" + xml);
			logger.info("xml error:" + xml);
			return new ArrayList<WParam>();
		}
		DaoGroupBean gbean = new DaoGroupBean();
		// The parsed bean is registered in a fresh group under the agent's db kind, so agent must
		// not be null here.
		gbean.setBean(agent.getDbKind(), bean);

		if (pm == null) pm = new WParam();
		ExecuteBean executeBean = null;
		try {
			executeBean = new ExecuteBean(agent, pm, dsKey, gbean);
			executeBean.handleConnection();
			// Rows are returned as search gives them, without the DBUtil.handleConvert step used
			// by queryListByDao.
			return BaseQueryAgent.instance(dsKey).search(executeBean, start, size, "");
		} catch (SQLException e) {
			pm.addParameter("nowError", e.getMessage());
			logger.warn(e.getMessage(), e);
			return new ArrayList<WParam>();
		} finally {
			if (executeBean != null) executeBean.closeConnection();
		}
	}

}
