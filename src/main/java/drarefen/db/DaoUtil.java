/*
 * Assembles SQL text from a DaoBean's parsed XML fragments against the request parameters held in
 * a WParam. getSql joins, in order, the statement fragments, an " and " clause for each configured
 * condition whose parameter is non-empty, the group-by fragments and the order-by handling. Each
 * fragment is kept or dropped by checkAppend, using either an OGNL test expression or a comparison
 * of a named parameter with a fixed value. parserCondition and parserConvert build, at load time,
 * the string maps these methods later read.
 */
package drarefen.db;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import drarefen.util.XMLUtil;
import drarefen.vo.WParam;

import ognl.Ognl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DaoUtil {
    private final static Log logger = LogFactory.getLog(DaoUtil.class);
    /**
     * Key under which the value attribute is stored in both condition and convert maps;
     * checkAppend compares parameters against it.
     */
    public static final String KEY_VALUE = "value";

    public final static String COL_STATEMENT="statement";
    public final static String KEY_GROUP_BY="groupby";
    public final static String KEY_ORDER_BY="orderby";

    public final static String KEY_CONVERT="convert";
    public final static String KEY_SORT ="sort";


    /**
     * A non-blank orderBy bypasses the configured order handling entirely: for example, " name
     * desc " produces " order by name desc".
     */
    public static String getSql(DaoBean daobean,WParam pm, String orderBy) {

        StringBuilder sql = new StringBuilder();

        //节点statement 按顺序输出
        handleStatement(pm,sql,daobean.getSqlList());

        //自动处理 普通条件 连接
        for (Parameter p : daobean.getConList()) {

            //仅在配置了类型且参数非空时追加条件
            if (p.getType() == null || StringUtils.isEmpty(pm.getString(p.getColumn()))) {
                continue;
            }

            // The tokens let the XML express comparisons without escaping the angle brackets: "age
            // %ge% ?" becomes "age >= ?". No token is a prefix of another, so the replacement
            // order does not change the result.
            String condition = p.getCondition();

            //关键字处理
            condition = StringUtils.replace(condition, "%l%", "<");
            condition = StringUtils.replace(condition, "%le%", "<=");
            condition = StringUtils.replace(condition, "%g%", ">");
            condition = StringUtils.replace(condition, "%ge%", ">=");
            condition = StringUtils.replace(condition, "%nq%", "<>");
            // Every condition is prefixed with " and ", so the statement text before it must
            // already open a where clause.
            sql.append(" and ").append(condition);
        }
        //处理 groupby
        handleGroupBy (pm,sql,daobean.getGroupList());
        if(StringUtils.isBlank(orderBy)) {
            //order by处理
            handleOrderBy(daobean,pm,sql,daobean.getOrderList());
        } else {
            sql.append(" order by ").append(orderBy.trim());
        }
        return sql.toString();
    }

    /**
     * One sorted map per element holds its text under vkey plus the con, value, op and test
     * attributes. A null list adds nothing.
     */
    public static void parserCondition(NodeList plist,List<Map<String,String>> list,String vkey) {
        for (int i = 0; plist != null && i < plist.getLength(); i++) {
            Map<String, String> map = new TreeMap<String, String>();
            Node node = plist.item(i);
            String f = XMLUtil.getNodeValue(node);
            String con = XMLUtil.getAttributeValue(node, "con");

            String value = XMLUtil.getAttributeValue(node, "value");
            String op = XMLUtil.getAttributeValue(node, "op");
            String test = XMLUtil.getAttributeValue(node, "test");
            map.put(vkey,f);
            map.put("con", con);
            map.put(KEY_VALUE, value);
            map.put("op", op);
            map.put("test", test);
            list.add(map);
        }

    }

    /**
     * Same shape as parserCondition, but it keeps the code, value, content, type, format and alias
     * attributes.
     */
    public static void parserConvert(NodeList plist,List<Map<String,String>> list,String vkey) {
        for (int i = 0; plist != null && i < plist.getLength(); i++) {
            Map<String, String> map = new TreeMap<String, String>();
            Node node = plist.item(i);

            map.put(vkey, XMLUtil.getNodeValue(node));
            map.put("code", XMLUtil.getAttributeValue(node, "code"));
            map.put(KEY_VALUE, XMLUtil.getAttributeValue(node, KEY_VALUE));
            map.put("content", XMLUtil.getAttributeValue(node, "content"));
            map.put("type", XMLUtil.getAttributeValue(node, "type"));
            map.put("format", XMLUtil.getAttributeValue(node, "format"));
            map.put("alias", XMLUtil.getAttributeValue(node, "alias"));
            list.add(map);
        }
    }

    /**
     * Evaluates the OGNL expression with pm as root. Any failure, including a null or non-Boolean
     * result, is logged and counts as false, which drops the fragment.
     */
    public static boolean test(WParam pm,String condition) {
        try {
            return (Boolean)Ognl.getValue(condition,pm);
        }catch(Exception ex) {
            logger.warn(ex.getMessage(),ex);
            return false;
        }
    }

    public static void handleStatement(WParam pm, StringBuilder sql, List<Map<String,String>> slist) {

        for (Map<String,String> stateMap :slist) {
            //按 test 或 con 条件判断是否追加
            if(checkAppend(pm,stateMap)) {
                sql.append(" ").append(stateMap.get(COL_STATEMENT));
            }
        }
    }

    public static void handleGroupBy(WParam pm, StringBuilder sql, List<Map<String,String>> glist) {

        for (Map<String, String> stateMap : glist) {
            //按 test 或 con 条件判断是否追加
            if (checkAppend(pm, stateMap)) {
                sql.append(" ").append(stateMap.get(KEY_GROUP_BY));
            }
        }
    }

    /**
     * A test expression takes precedence over con. With con, a blank parameter always rejects; op
     * "!=" accepts when the value differs ignoring case, and any other op accepts on a
     * case-insensitive match. A map with neither is always appended. Example: con status, value
     * "1", parameter "1" gives true, or false with op "!=".
     */
    public static boolean checkAppend(WParam pm,Map<String,String> stateMap) {
        boolean r=false;
        String con = stateMap.get("con");
        String test =  stateMap.get("test");

        if (!StringUtils.isEmpty(test)) {

            if(test(pm,test) ) {
                r=true;
            }
        } else if(!StringUtils.isEmpty(con) ) {

            if(!pm.isTrimEmpty(con)) {
                String op = stateMap.get("op");

                if (StringUtils.equalsIgnoreCase("!=", op) ) {
                    if(!StringUtils.equalsIgnoreCase(pm.getString(con), stateMap.get(KEY_VALUE))) {
                        r=true;
                    }
                } else {
                    if(StringUtils.equalsIgnoreCase(pm.getString(con),  stateMap.get(KEY_VALUE))) {
                        r=true;
                    }
                }

            }
        } else {
            r=true;
        }

        return r;
    }

    public static void handleOrderBy(DaoBean daoBean,WParam pm, StringBuilder sql, List<Map<String,String>> olist) {

        for (Map<String,String> stateMap :olist) {

            if(checkAppend(pm,stateMap)) {
                sql.append(" ").append(stateMap.get(KEY_ORDER_BY));
            }
        }
        // The check looks for a lowercase "order by" anywhere in the SQL built so far, including
        // statement text, so any earlier order by suppresses the default key and direction.
        if(daoBean.getOrderKey().length()>0 && sql.indexOf("order by" )<0) {
            sql.append(" order by ").append(daoBean.getOrderKey()).append(" ").append(daoBean.getOrderMethod());
        }
    }
}
