/*
 * Loads a JDBC configuration document once and answers connection questions from it. init reads
 * service_jdbc.xml into the shared static doc; every other method looks values up in that
 * document, so init must run first, or doc stays null. getProperty finds the value attribute of a
 * set-property element inside a data-source element, either the one keyed 'default' or '' or one
 * keyed by the caller. getConnection uses those values to load a driver class and open a new
 * DriverManager connection. The is* checks test the configured url for a vendor substring.
 */
package drarefen.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import drarefen.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JDBC connection util
 *
 *
 */
public class DBConnection {
	
	public final static Log logger = LogFactory.getLog(DBConnection.class);
	public final static String KEY_USERNAME="username";
	public final static String KEY_PSS="password";
	public final static String KEY_URL="url";
	
	/**
	 * Set only by init and read by every lookup below.
	 */
	private static Document doc=null;
	
	private DBConnection(){		
	}
	
	public static void init(){
		try {
			// Reads service_jdbc.xml from the classpath root, in a folder or a jar. If the file is
			// missing, the failure is logged and doc stays null.
			doc=XMLUtil.createDocument(DBConnection.class.getClassLoader().getResourceAsStream("service_jdbc.xml"));
			logger.debug("init connection");
			logger.debug("url"+DBConnection.getProperty("url"));
			logger.debug("username:"+DBConnection.getProperty("username"));
			// Only a mask is logged for the password, never its value.
			logger.debug("password:******");
		} catch (Exception e) {
			logger.warn(e);
		}		
	}
	
	/**
	 * 获取连接
	 * 
	 * @return Connection
	 */
	public static Connection getConnection() {
		try {
			// Loading the driver class lets it register with DriverManager; any failure in this
			// step or in connecting is logged and null is returned, so callers must check for
			// null.
			Class.forName(getProperty("driverClassName")).getDeclaredConstructor().newInstance();
			return DriverManager
					.getConnection(getProperty("url"), getProperty("username"),
							getProperty("password"));
		} catch (Exception e) {
			logger.warn(e);
			return null;
		}
	}
	
	/**
	 * 检查连接是否为连接postgre库
	 * 
	 * @return boolean
	 */
	public static boolean isPostgreSQL() {
		// Plain substring test, e.g. a url containing "postgresql" gives true here and false for
		// the other two checks.
		return getProperty("url").indexOf("postgresql") >=0;
	}
	
	/**
	 * 检查连接是否为连接mssql库
	 * 
	 * @return boolean
	 */
	public static boolean isMssql() {
		return getProperty("url").indexOf("sqlserver") >=0;
	}
	
	/**
	 * 检查连接是否为连接Oracle库
	 * 
	 * @return boolean
	 */
	public static boolean isOracle() {
		return getProperty("url").indexOf("oracle") >=0;
	}
	/**
	 * 检查连接是否为连接postgre库
	 * 
	 * @return boolean
	 */
	public static boolean isPostgreSQL(String key) {
		return getProperty(key,"url").indexOf("postgresql") >=0;
	}
	
	/**
	 * 检查连接是否为连接mssql库
	 * 
	 * @return boolean
	 */
	public static boolean isMssql(String key) {
		return getProperty(key,"url").indexOf("sqlserver") >=0;
	}
	
	/**
	 * 检查连接是否为连接Oracle库
	 * 
	 * @return boolean
	 */
	public static boolean isOracle(String key) {
		return getProperty(key,"url").indexOf("oracle") >=0;
	}

	/**
	 * 获取连接
	 * 
	 * @param key
	 * @return Connection
	 */
	public static Connection getConnection(String key) {
		try {
			// Same as the no-argument version, but it reads the properties of the data-source
			// whose key attribute equals key.
			Class.forName(getProperty(key,"driverClassName")).getDeclaredConstructor().newInstance();
			return DriverManager.getConnection(getProperty(key,
					"url"), getProperty(key, "username"), getProperty(key,
					"password"));
		} catch (Exception e) {
			logger.warn(e);
			return null;
		}
	}
	
	public static String getProperty(String name){
		// For example, getProperty("url") returns the value attribute of set-property
		// property="url" under the data-source keyed 'default' or ''.
		Node node=XMLUtil.getNode(doc, "*//data-source[@key='default' or @key='']/set-property[@property='"+name+"']");
		return XMLUtil.getAttributeValue(node, "value");
	}
	
	public static String getProperty(String key,String name){
		Node node=XMLUtil.getNode(doc, "*//data-source[@key='"+key+"']/set-property[@property='"+name+"']");
		return XMLUtil.getAttributeValue(node, "value");
	}
	
	public static List getKeys(){
		// Gathers the key attribute of every data-source element, in document order.
		NodeList list=XMLUtil.getNodeList(doc, "*//data-source");
		List result=new ArrayList();
		for(int i=0;i<list.getLength();i++){
			result.add(XMLUtil.getAttributeValue(list.item(i), "key"));
		}
		return result;
	}
	

}
