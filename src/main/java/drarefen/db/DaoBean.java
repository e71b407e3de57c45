package drarefen.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Title: DaoBean </p>
 * <p>Description: This class is for DaoBean
 * </p>
 *
 */
public class DaoBean implements Serializable {

	/**
	 * One SQL definition for a single database kind, with its parameters, conditions, grouping and
	 * ordering.
	 */
	private String key = "";
	private String kind = "";// 类型 f,iu,ud
	private String index= "";//编号
	private List<Map<String, String>> sqlList;// 所有支持的sql,不同数据库
	private List<Map<String, String>> groupList;//group集合
	private List<Map<String, String>> orderList;//order集合
	/* 查询结果集合排序 */
	private List<Map<String, String>> sortList;
	private List<Map<String, String>> convertList;
	/* 指定排序列 */
	private String orderMethod = "";
	private String orderKey = "";
	/* 包含的所有dao bean key */
	private List<String> incKeys=new ArrayList<String>();

	/* Parameter 实例list， eg select:table column1 column2 column3,column4<==parameter */
	private List<Parameter> paramList = new ArrayList<Parameter>();
	
	//条件
	private List<Parameter> conList = new ArrayList<Parameter>();
	//动态条件
	private List<Parameter> dynamicList;
	/**
	 * Keyed by column. It stays in step with dynamicList only through setDynamicList(Parameter).
	 * For a repeated column the list keeps both entries and the map keeps the last.
	 */
	private Map<String, Parameter> dynamicMap;

	/**
	 * Every collection is non-null after construction.
	 */
	public DaoBean() {
		sqlList = new ArrayList<Map<String, String>>();
		groupList = new ArrayList<Map<String, String>>();		
		orderList = new ArrayList<Map<String, String>>();
		sortList = new ArrayList<Map<String, String>>();
		convertList = new ArrayList<Map<String, String>>();
		dynamicList = new ArrayList<Parameter>();
		dynamicMap = new TreeMap<String, Parameter>();
	}

	public List<Parameter> getConList() {
		return conList;
	}

	public void setConList(List<Parameter> conList) {
		this.conList = conList;
	}

	/**
	 * Appends one parameter and indexes it by column; it does not replace the list.
	 */
	public void setDynamicList(Parameter p) {
		this.dynamicList.add(p);
		this.dynamicMap.put(p.getColumn(), p);
	}

	/**
	 * 与dynamic list共同决定动态条件
	 * 
	 * @param p
	 */
	public void setCondition(Parameter p) {
		// Conditions are kept in the order they are added.
		this.conList.add(p);
	}

	public void setParameter(Parameter p) {
		this.paramList.add(p);
	}

	public List<Parameter> getParamList() {
		return paramList;
	}

	public void setParamList(List<Parameter> paramList) {
		this.paramList = paramList;
	}
	
	public List<Map<String, String>> getSqlList() {
		return sqlList;
	}

	public void setSqlList(List<Map<String, String>> sqlList) {
		this.sqlList = sqlList;
	}

	public List<Parameter> getDynamicList() {
		return dynamicList;
	}

	public void setDynamicList(List<Parameter> dynamicList) {
		this.dynamicList = dynamicList;
	}

	/**
	 * @return Returns the orderKey.
	 */
	public String getOrderKey() {
		return orderKey;
	}

	/**
	 * @return Returns the orderMethod.
	 */
	public String getOrderMethod() {
		return orderMethod;
	}

	/**
	 * @param orderKey The orderKey to set.
	 */
	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}

	/**
	 * @param orderMethod The orderMethod to set.
	 */
	public void setOrderMethod(String orderMethod) {
		this.orderMethod = orderMethod;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}



	/**
	 * @return Returns the orderList.
	 */
	public List<Map<String, String>> getOrderList() {
		return orderList;
	}

	/**
	 * @param orderList The orderList to set.
	 */
	public void setOrderList(List<Map<String, String>> orderList) {
		this.orderList = orderList;
	}

	/**
	 * @return Returns the groupList.
	 */
	public List<Map<String, String>> getGroupList() {
		return groupList;
	}

	/**
	 * @param groupList The groupList to set.
	 */
	public void setGroupList(List<Map<String, String>> groupList) {
		this.groupList = groupList;
	}

	public Map<String, Parameter> getDynamicMap() {
		return dynamicMap;
	}

	public void setDynamicMap(Map<String, Parameter> dynamicMap) {
		this.dynamicMap = dynamicMap;
	}

	/**
	 * @return the kind
	 */
	public String getKind() {
		return kind;
	}

	/**
	 * @param kind
	 *            the kind to set
	 */
	public void setKind(String kind) {
		this.kind = kind;
	}

	/**
	 * @return Returns the sortList.
	 */
	public List<Map<String, String>> getSortList() {
		return sortList;
	}

	/**
	 * @param sortList
	 *            The sortList to set.
	 */
	public void setSortList(List<Map<String, String>> sortList) {
		this.sortList = sortList;
	}

	/**
	 * @return Returns the convertList.
	 */
	public List<Map<String, String>> getConvertList() {
		return convertList;
	}

	/**
	 * @param convertList The convertList to set.
	 */
	public void setConvertList(List<Map<String, String>> convertList) {
		this.convertList = convertList;
	}

	/**
	 * @return the index
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(String index) {
		this.index = index;
	}

	/**
	 * True if either dynamic parameters or conditions exist; dynamicMap is not consulted.
	 */
	public boolean hasDynamic(){
		if(!dynamicList.isEmpty()||!conList.isEmpty())
			return true;
		return false;
	}

	/**
	 * @return the incKeys
	 */
	public List<String> getIncKeys() {
		return incKeys;
	}

	/**
	 * @param incKeys the incKeys to set
	 */
	public void setIncKeys(List<String> incKeys) {
		this.incKeys = incKeys;
	}
	/**
	 * Appends the key; duplicates are kept.
	 */
	public void setIncKey(String key){
		this.incKeys.add(key);
	}


}
