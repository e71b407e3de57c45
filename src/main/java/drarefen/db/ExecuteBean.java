/*
 * Holds the working state for one DAO execution: request parameters, a data source key or DBAgent,
 * and the DaoGroupBean from which loadDaoBean picks the bean for the detected database kind. It
 * also carries four SQL builders with cursor fields that callers advance while rewriting SQL. The
 * kind and the oracle and postgresql flags are set by the agent constructor, by the kind
 * constructor, or again by handleConnection. closeConnection closes only connections this object
 * opened itself, and clear resets the builders and cursors so the instance can build another
 * statement.
 */
package drarefen.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.TextStringBuilder;

/**
 * 执行类
 */
public class ExecuteBean {

	public static final Log logger = LogFactory.getLog(ExecuteBean.class );
	/** 参数序号*/
	private int index=1;
	/** 当前位置 */
	private int pos=0;
	
	/**
	 * Starts at 0, is advanced by addPidx and is reset to 0 by clear.
	 */
	private int pidx=0;
	
	/** ？的位置 */
	private int kind1Pos=0;

	/**
	 * Holds the next '@' index in positionSQL at or after pos, as set by renewKind2Pos; -1 means
	 * none remain.
	 */
	private int kind2Pos=0;
	
	/**
	 * The four builders are exposed through getters and setters for callers to fill, and clear
	 * empties all of them in place.
	 */
	private TextStringBuilder realSQL = new TextStringBuilder();
	private TextStringBuilder positionSQL = new TextStringBuilder();
	private TextStringBuilder showSQL = new TextStringBuilder();
	private TextStringBuilder runSQL = new TextStringBuilder();
	
	private WParam pm ;
	
	private String dsKey ="";
	private String dbKind ="";
	private DBAgent agent;
	private DaoGroupBean daoGroupBean;
	private List<Parameter> outPool = new ArrayList<Parameter>();

	private boolean isCluster = false;
	private boolean calculateTotal = false;
	
	private boolean oracle = false;

	private boolean postgresql = false;
	private Connection connection = null;

	/**
	 * With an agent, the kind is detected from its connection immediately; "oracle2" and
	 * "postgresql2" also set the matching flag. Without one, dbKind stays "" and both flags false
	 * until handleConnection runs.
	 */
	public ExecuteBean(DBAgent agent,WParam pm,String dsKey,DaoGroupBean daoGroupBean) {
		this.agent = agent;
		this.pm = pm;
		this.dsKey = dsKey;
		this.daoGroupBean = daoGroupBean;

		if(this.agent!=null) {
			//总是通过连接检查
			dbKind = DBUtil.getDBKind(this.agent.getConnection(),DBLoader.instance().mode );
			oracle = (StringUtils.equalsIgnoreCase("oracle",dbKind) || StringUtils.equalsIgnoreCase("oracle2",dbKind)   ) ;
			postgresql = (StringUtils.equalsIgnoreCase("postgresql", dbKind) || StringUtils.equalsIgnoreCase("postgresql2", dbKind) );
		}
	}
	/**
	 * Sets only the kind and flags, with no connection, agent, parameters or group.
	 */
	public ExecuteBean(String dbKind) {
		this.dbKind = dbKind;

		oracle = (StringUtils.equalsIgnoreCase("oracle",this.dbKind) || StringUtils.equalsIgnoreCase("oracle2",this.dbKind)   ) ;
		postgresql =  (StringUtils.equalsIgnoreCase("postgresql",this.dbKind) || StringUtils.equalsIgnoreCase("postgresql2",this.dbKind)   ) ;
	}

	/**
	 * The agent's connection and dskey win over any dsKey set on this object. The kind is then
	 * re-detected from the actual connection, overriding the constructor's result. An agent-less
	 * instance should call this before loadDaoBean, which otherwise looks up kind "".
	 */
	public Connection handleConnection() throws SQLException  {

		if( agent != null ) {
            this.connection = agent.getConnection();
            this.setDsKey(this.agent.dskey);
		} else {
            this.connection  = DBLoader.getDataSource(this.getDsKey()).getConnection();
		}

		this.dbKind = DBUtil.getDBKind(this.connection,DBLoader.instance().mode );

		oracle = (StringUtils.equalsIgnoreCase("oracle",this.dbKind) || StringUtils.equalsIgnoreCase("oracle2",this.dbKind)   ) ;
		postgresql =  (StringUtils.equalsIgnoreCase("postgresql",this.dbKind) || StringUtils.equalsIgnoreCase("postgresql2",this.dbKind)   ) ;

		return connection;
	}
	
	/**
	 * If close throws, the failure is logged to both LogUtil category "sys" and the class logger,
	 * and the field keeps the old connection because the null assignment is skipped.
	 */
	public void closeConnection() {

		//在一个 请求内 必须跟 接取连接方式一致
		if(this.getAgent()!=null) {
			return;
		}
		try {
			if(connection!=null && !connection.isClosed()) {
				connection.close();
			}
			connection = null;
		} catch (SQLException e) {
			LogUtil.write("sys",e);
			ExecuteBean.logger.warn(e.getMessage(),e);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void setCluster(boolean cluster) {
		isCluster = cluster;
	}

	public boolean isCalculateTotal() {
		return calculateTotal;
	}

	public void setCalculateTotal(boolean calculateTotal) {
		this.calculateTotal = calculateTotal;
	}

	public List<Parameter> getOutPool() {
		return outPool;
	}

	public void setOutPool(List<Parameter> outPool) {
		this.outPool = outPool;
	}

	/**
	 * Cursors return to their initial values, with index restarting at 1 rather than 0.
	 */
	public void clear() {
		this.realSQL.clear();
		this.positionSQL.clear();
		this.showSQL.clear();
		this.runSQL.clear();
		index = 1;
		pos = 0;
		pidx = 0;
		kind1Pos = 0;
		kind2Pos = 0;
	}

	/**
	 * Returns the group's bean for the current dbKind, or whatever the group gives for a kind it
	 * lacks.
	 */
	public DaoBean loadDaoBean() {
		return daoGroupBean.getBean(dbKind);
	}

	public void setDaoGroupBean(DaoGroupBean daoGroupBean) {
		this.daoGroupBean = daoGroupBean;
	}

	/**
	 * Supplies an empty WParam, leaving agent and group null and dbKind "".
	 */
	public ExecuteBean() {
		pm = new WParam();
	}
	public String getDsKey() {
		return dsKey;
	}
	public void setDsKey(String dsKey) {
		this.dsKey = dsKey;
	}
	public WParam getPm() {
		return pm;
	}
	public void setPm(WParam pm) {
		this.pm = pm;
	}

	public DBAgent getAgent() {
		return agent;
	}
	public void setAgent(DBAgent agent) {
		this.agent = agent;
	}

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void addIndex() {
		this.index++;
	}

	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPidx() {
		return pidx;
	}
	public void setPidx(int pidx) {
		this.pidx = pidx;
	}
	public void addPidx() {
		this.pidx++;
	}

	public int getKind1Pos() {
		return kind1Pos;
	}
	public void setKind1Pos(int kind1Pos) {
		this.kind1Pos = kind1Pos;
	}
	
	/**
	 * Searches from pos and yields -1 when no '?' follows. Example: for "a=? and b=?" with pos 4,
	 * the result is 10.
	 */
	public void renewKind1Pos() {
		kind1Pos = positionSQL.indexOf('?', pos);
	}
	public void renewKind2Pos() {
		kind2Pos = positionSQL.indexOf('@', pos);
	}

	public int getKind2Pos() {
		return kind2Pos;
	}
	public void setKind2Pos(int kind2Pos) {
		this.kind2Pos = kind2Pos;
	}
	public TextStringBuilder getRealSQL() {
		return realSQL;
	}
	public void setRealSQL(TextStringBuilder realSQL) {
		this.realSQL = realSQL;
	}
	public TextStringBuilder getPositionSQL() {
		return positionSQL;
	}
	public void setPositionSQL(TextStringBuilder positionSQL) {
		this.positionSQL = positionSQL;
	}
	public TextStringBuilder getShowSQL() {
		return showSQL;
	}
	public void setShowSQL(TextStringBuilder showSQL) {
		this.showSQL = showSQL;
	}
	public TextStringBuilder getRunSQL() {
		return runSQL;
	}
	public void setRunSQL(TextStringBuilder runSQL) {
		this.runSQL = runSQL;
	}
	public String getDbKind() {
		return dbKind;
	}
	public void setDbKind(String dbKind) {
		this.dbKind = dbKind;
	}
	public boolean isOracle() {
		return oracle;
	}
	public void setOracle(boolean oracle) {
		this.oracle = oracle;
	}

	public boolean isPostgresql() {
		return postgresql;
	}

	public void setPostgresql(boolean postgresql) {
		this.postgresql = postgresql;
	}
}
