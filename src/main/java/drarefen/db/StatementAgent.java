/*
 * Maps parameter type names such as "int", "like" or "timestamp" to BaseStatement handlers. Each
 * handler binds a Parameter's value into a PreparedStatement or CallableStatement and supplies its
 * SQL fragment. All handlers live in one static map shared by every thread; set, setCall,
 * getSQLString and add build it through init the first time they find it null. A type missing from
 * the map falls back to getStatement, which creates a new handler: set and setCall then cache it
 * in the map, while getSQLString does not. Lookups match type names exactly, case included.
 */
package drarefen.db;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import drarefen.db.statement.BaseStatement;
import drarefen.db.statement.ByteaNullStatement;
import drarefen.db.statement.Date2Statement;
import drarefen.db.statement.DateStatement;
import drarefen.db.statement.DateStringStatement;
import drarefen.db.statement.DefaultNStatement;
import drarefen.db.statement.DoubleNullStatement;
import drarefen.db.statement.DoubleStatement;
import drarefen.db.statement.ETimestampStatement;
import drarefen.db.statement.FloatStatement;
import drarefen.db.statement.IncStatement;
import drarefen.db.statement.IntInStatement;
import drarefen.db.statement.IntNullStatement;
import drarefen.db.statement.IntStatement;
import drarefen.db.statement.LLikeStringStatement;
import drarefen.db.statement.LPadStringStatement;
import drarefen.db.statement.LikeStringStatement;
import drarefen.db.statement.LongStatement;
import drarefen.db.statement.MseqStatement;
import drarefen.db.statement.NowStatement;
import drarefen.db.statement.OpStatement;
import drarefen.db.statement.RLikeStringStatement;
import drarefen.db.statement.RPadStringStatement;
import drarefen.db.statement.STimestampStatement;
import drarefen.db.statement.SeqStatement;
import drarefen.db.statement.ShortStatement;
import drarefen.db.statement.StringInStatement;
import drarefen.db.statement.StringNullStatement;
import drarefen.db.statement.StringStatement;
import drarefen.db.statement.TimeStatement;
import drarefen.db.statement.TimestampStatement;
import drarefen.db.statement.TrimStringStatement;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用于存放非数据库专用类型方法
 */
public class StatementAgent {
	/**
	 * Public so other classes can log through it; the lookup-miss warnings in set, setCall and
	 * getSQLString go here.
	 */
	public final static Log	logger						= LogFactory.getLog(StatementAgent.class);
    /**
     * 定义数据库各个数据类型存取方法
     */
	protected static final String	TYPE_INT					= "int";
	protected static final String	TYPE_DOUBLE					= "double";
	protected static final String	TYPE_LONG					= "long";
	/**
	 * The n-prefixed names (nint, ndouble, nstring, nbytea) select the handler classes named with
	 * Null, kept apart from the plain int, double and string handlers.
	 */
	protected static final String	TYPE_NULL_INT				= "nint";
	protected static final String	TYPE_NULL_DOUBLE			= "ndouble";
	public static final String		TYPE_FLOAT					= "float";
	public static final String		TYPE_SHORT					= "short";
	public static final String		TYPE_STRING					= "string";
	public static final String		TYPE_NSTRING				= "nstring";
	public static final String		TYPE_NBYTEA					= "nbytea";
	public static final String		TYPE_DATE					= "date";
	public static final String		TYPE_DATE2					= "date2";
	public static final String		TYPE_TIME					= "time";
	public static final String		TYPE_TIMESTAMP				= "timestamp";
	public static final String		TYPE_STIMESTAMP				= "stimestamp";
	public static final String		TYPE_ETIMESTAMP				= "etimestamp";
	public static final String		TYPE_SEQ					= "seq";
	public static final String		TYPE_WSEQ					= "wseq";
	public static final String		TYPE_MSEQ					= "mseq";
	public static final String		TYPE_INC					= "inc";
	public static final String		TYPE_OP						= "op";
	public static final String		TYPE_NOW					= "now";
	public static final String		TYPE_LIKESTRING				= "likestring";
	/**
	 * "like" is an alias of "likestring", as "rlike" and "llike" are of their -string forms; in
	 * the map each alias gets its own instance of the same handler class.
	 */
	public static final String		TYPE_LIKE					= "like";
	public static final String		TYPE_RLIKESTRING			= "rlikestring";
	public static final String		TYPE_LLIKESTRING			= "llikestring";
	public static final String		TYPE_RLIKE					= "rlike";
	public static final String		TYPE_LLIKE					= "llike";
	public static final String		TYPE_RPADSTRING				= "rpadstring";
	public static final String		TYPE_TRIMSTRING				= "trimstring";
	public static final String		TYPE_LPADSTRING				= "lpadstring";
	public static final String		TYPE_DATESTRING				= "datestring";
	public static final String		TYPE_DEFAULTN				= "defaultn";
	/**
	 * In init, "sin" and "instring" both map to StringInStatement, while "iin" maps to
	 * IntInStatement.
	 */
	public static final String		TYPE_SIN					= "sin";
	public static final String		TYPE_IIN					= "iin";
	public static final String		TYPE_INSTRING				= "instring";

	/**
	 * Null until init first runs; volatile, so a thread that reads the reference after init
	 * assigns it sees the fully filled map.
	 */
	protected static volatile Map<String, BaseStatement>	statements	= null;

	private StatementAgent() {
	}

	/**
	 * 返回表达式列表(单实例)
	 */
	public static Map<String, BaseStatement> getStatements() {
		// Returns the live map itself, or null before the first init, so changes made through it
		// affect every later lookup.
		return statements;
	}

	/***
	 * 初始化表达式对象集合
	 */
	public static void init() {
		// Builds a new map, so any handler registered earlier through add is dropped. It is filled
		// before it is published, so no thread sees it part-built.
		Map<String, BaseStatement> statements = new HashMap<String, BaseStatement>();
		statements.put(TYPE_INT, new IntStatement());
		statements.put(TYPE_NULL_INT, new IntNullStatement());
		statements.put(TYPE_LONG, new LongStatement());
		statements.put(TYPE_DOUBLE, new DoubleStatement());
		statements.put(TYPE_NULL_DOUBLE, new DoubleNullStatement());
		statements.put(TYPE_FLOAT, new FloatStatement());
		statements.put(TYPE_SHORT, new ShortStatement());
		statements.put(TYPE_STRING, new StringStatement());
		statements.put(TYPE_NSTRING, new StringNullStatement());
		statements.put(TYPE_DATE, new DateStatement());
		statements.put(TYPE_DATE2, new Date2Statement());
		statements.put(TYPE_TIME, new TimeStatement());
		statements.put(TYPE_TIMESTAMP, new TimestampStatement());
		statements.put(TYPE_STIMESTAMP, new STimestampStatement());
		statements.put(TYPE_ETIMESTAMP, new ETimestampStatement());
		statements.put(TYPE_SEQ, new SeqStatement());
		statements.put(TYPE_MSEQ, new MseqStatement());
		statements.put(TYPE_INC, new IncStatement());
		statements.put(TYPE_OP, new OpStatement());
		statements.put(TYPE_NOW, new NowStatement());
		statements.put(TYPE_LIKESTRING, new LikeStringStatement());
		// Same handler class as "likestring", but a separate instance.
		statements.put(TYPE_LIKE, new LikeStringStatement());
		statements.put(TYPE_RLIKESTRING, new RLikeStringStatement());
		statements.put(TYPE_LLIKESTRING, new LLikeStringStatement());
		statements.put(TYPE_RLIKE, new RLikeStringStatement());
		statements.put(TYPE_LLIKE, new LLikeStringStatement());
		statements.put(TYPE_RPADSTRING, new RPadStringStatement());
		statements.put(TYPE_TRIMSTRING, new TrimStringStatement());
		statements.put(TYPE_LPADSTRING, new LPadStringStatement());
		statements.put(TYPE_DATESTRING, new DateStringStatement());
		statements.put(TYPE_DEFAULTN, new DefaultNStatement());
		statements.put(TYPE_SIN, new StringInStatement());
		statements.put(TYPE_IIN, new IntInStatement());
		statements.put(TYPE_INSTRING, new StringInStatement());
		statements.put(TYPE_NBYTEA, new ByteaNullStatement());
		// Only this assignment makes the new map visible; until it runs, readers still see the
		// previous map or null.
		StatementAgent.statements = statements;
	}

	/**
	 * Builds a fresh handler on every call, unlike the shared instances kept in the map. For
	 * example, getStatement("rlike") and getStatement("rlikestring") each return a new
	 * RLikeStringStatement. A name that matches no case gives null, which the callers below treat
	 * as nothing to bind. A null type makes the string switch throw NullPointerException.
	 */
	public static BaseStatement getStatement(String type) {
		switch (type) {
		case TYPE_INT:
			return new IntStatement();
		case TYPE_NULL_INT:
			return new IntNullStatement();
		case TYPE_LONG:
			return new LongStatement();
		case TYPE_DOUBLE:
			return new DoubleStatement();
		case TYPE_NULL_DOUBLE:
			return new DoubleNullStatement();
		case TYPE_FLOAT:
			return new FloatStatement();
		case TYPE_SHORT:
			return new ShortStatement();
		case TYPE_STRING:
			return new StringStatement();
		case TYPE_DATE:
			return new DateStatement();
		case TYPE_TIME:
			return new TimeStatement();
		case TYPE_DATE2:
			return new Date2Statement();
		case TYPE_TIMESTAMP:
			return new TimestampStatement();
		case TYPE_STIMESTAMP:
			return new STimestampStatement();
		case TYPE_ETIMESTAMP:
			return new ETimestampStatement();
		case TYPE_SEQ:
			return new SeqStatement();
		case TYPE_MSEQ:
			return new MseqStatement();
		case TYPE_INC:
			return new IncStatement();
		case TYPE_OP:
			return new OpStatement();
		case TYPE_NOW:
			return new NowStatement();
		case TYPE_LIKESTRING:
			return new LikeStringStatement();
		case TYPE_LIKE:
			return new LikeStringStatement();
		case TYPE_RLIKESTRING:
			return new RLikeStringStatement();
		case TYPE_LLIKESTRING:
			return new LLikeStringStatement();
		case TYPE_RLIKE:
			return new RLikeStringStatement();
		case TYPE_LLIKE:
			return new LLikeStringStatement();
		case TYPE_RPADSTRING:
			return new RPadStringStatement();
		case TYPE_TRIMSTRING:
			return new TrimStringStatement();
		case TYPE_LPADSTRING:
			return new LPadStringStatement();
		case TYPE_DATESTRING:
			return new DateStringStatement();
		case TYPE_SIN:
			return new StringInStatement();
		case TYPE_IIN:
			return new IntInStatement();
		case TYPE_NBYTEA:
			return new ByteaNullStatement();
		default:
			break;
		}
		return null;
	}

	/**
	 * 增加表达式对象
	 */
	public static void add(String name, BaseStatement state) {
		// Builds the map if needed, so a handler can be added before any other method has used the
		// map; once init has run, add writes into the existing map.
		if (statements == null) {
			init();
		}
		// The name is lower-cased before storing, so add("Foo", s) registers "foo"; adding a name
		// that is already present replaces the earlier handler.
		statements.put(StringUtils.lowerCase(name), state);
	}

	/** pstm 赋值操作 **/
	public static void set(DBAgent agent, PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
		if (statements == null) init();
		// Fast path: the registered handler binds the parameter's value into pstm.
		if (statements.containsKey(parameter.getType())) {
			statements.get(parameter.getType()).add(pstm, exeBean, parameter);
		}else{
    		logger.warn("No Type 1: "+parameter.toString());
    		// For an unregistered type, a new handler is made, used once here and then cached, so
    		// the next call with this type takes the fast path and logs nothing. If getStatement
    		// returns null, nothing is bound to pstm and only the warning is left.
    		BaseStatement st = getStatement(parameter.getType());
    		if(st != null){
    			logger.warn("Add Type 1: "+parameter.toString());
    			st.add(pstm, exeBean, parameter);
    			statements.put(parameter.getType(), st);
    		}
    	}
	}

	/** CallableStatement 赋值（为proc提供,用于按in out进行注册） **/
	public static void setCall(DBAgent agent, CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
		if (statements == null) init();
		if (statements.containsKey(parameter.getType())) {
			statements.get(parameter.getType()).set(cstm, exeBean, parameter);
		}else{
    		logger.warn("No Type 2: "+parameter.toString());
    		// Same fallback as in set, but the handler's set method is called on the
    		// CallableStatement, and the handler is cached the same way.
    		BaseStatement st = getStatement(parameter.getType());
    		if(st != null){
    			logger.warn("Add Type 2: "+parameter.toString());
    			st.set(cstm, exeBean, parameter);
    			statements.put(parameter.getType(), st);
    		}
    	}
	}

	/** PreparedStatement 所需字符串信息获取 **/
	public static String getSQLString(ExecuteBean executeBean, WParam data, Parameter parameter) throws SQLException {
		if (statements == null) init();
		// Stays empty when neither the map nor getStatement knows the type.
		String sql = "";
		if (statements.containsKey(parameter.getType())) {
			sql = statements.get(parameter.getType()).getSQLString(executeBean, parameter);
		} else {
    		logger.warn("No Type 3: "+parameter.toString());
    		// The fallback handler is used once and not stored, so each call with this type logs
    		// the warning again.
    		BaseStatement st = getStatement(parameter.getType());
    		if(st != null){
    			sql = st.getSQLString(executeBean, parameter);
    		}
		}
		return sql;
	}
    
}
