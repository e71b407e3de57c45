/*
 * Loads named code lists from service_code XML documents, trying a locale file such as
 * service_code_en.xml first and falling back to service_code.xml. Each code element becomes a
 * CodeBean whose rows come from its pdata, statement and data children. When usePool is on,
 * loadCode builds a per-locale map through init on first use, and later finds beans in that map.
 * Only kind-1 beans are stored there, so a code backed by a statement is parsed and queried again
 * on each call. Parsed documents are kept in docPools, and loadCodeValue scans one list for a
 * matching key.
 */
package drarefen.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import drarefen.agent.ResourceAgent;
import drarefen.log.LogUtil;
import drarefen.util.XMLUtil;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * 代碼檔取得 Agent
 * </p>
 */
/**
 * 原本 service_code.xml 放在同一目錄<br>
 * service_code_<em>lang</em>.xml 視為代碼的多語系檔
 */
public class CodeLoader {

    /**
     * code pool,為了效能,將 code set 放到 pool
     */
    private static Map<String, Map<String, CodeBean>> codePools = Collections.synchronizedMap(new TreeMap<>());

    /**
     * code pool,為了效能,將 code doc 放到 pool
     */
    private static Map<String, Document> docPools = Collections.synchronizedMap(new TreeMap<>());

    /**
     * 是否要從 pool 中取得
     */
    protected static boolean usePool = ConfigAgent.getConfigValue("code_pool").equalsIgnoreCase("true");

    /**
     * 將 code 放入 pool
     * 
     * @param locale
     *            lang
     */
    private synchronized static void init(String locale) {
        // codePools is keyed by the locale exactly as passed, such as "en", while docPools below
        // is keyed by the file suffix, such as "_en". loadCode keeps the same split.
        Map<String, CodeBean> codePool = codePools.get(locale);
        if (codePool == null) {
            // The map is stored before any file is read, so a locale with no file still gets an
            // entry, and loadCode does not call init for it again.
            codePool = Collections.synchronizedMap(new TreeMap<>());
            codePools.put(locale, codePool);
        }

        // Turns the locale into a file suffix: "en" gives "_en" and so service_code_en.xml; an
        // empty locale or "default" gives "" and so service_code.xml.
        if (StringUtils.isEmpty(locale) || StringUtils.equalsIgnoreCase(locale, "default")) {
            locale = "";
        } else {
            locale = "_" + locale;
        }
        Document doc = ResourceAgent.getDocument("service_code" + locale + ".xml");
        if (doc == null) {
            doc = ResourceAgent.getDocument("service_code.xml");
        }
        if (doc != null) {
            NodeList cList = XMLUtil.getNodeList(doc, "*//code");
            for (int j = 0; j < cList.getLength(); j++) {
                Node node = cList.item(j);
                String name = XMLUtil.getAttributeValue(node, "name");
                CodeBean bean = getBean(node);
                // When two code elements share a name, the later one replaces the earlier in the
                // pool, and the replacement is logged.
                if (bean.getKind() == 1) {
                    if (codePool.containsKey(name)) {
                        LogUtil.write("system", "load code replace:" + name);
                    }
                    codePool.put(name, bean);
                }
            }
            docPools.put(locale, doc);
        }
    }

    /**
     * 取得 code bean
     * 
     * @param node
     *            node
     * @return CodeBean
     */
    public static CodeBean getBean(Node node) {
        CodeBean bean = new CodeBean();
        // getData may set the bean's kind while it builds the rows, so the kind is known only
        // after this call.
        List<WParam> values = getData(bean, node);
        bean.setValues(values);
        return bean;
    }

    /**
     * 取得 code data
     * 
     * @param bean
     *            CodeBean
     * @param node
     *            node
     * @return List
     */
    public static List<WParam> getData(CodeBean bean, Node node) {
        List<WParam> values = new ArrayList<>();
        // Rows come out in a fixed order: pdata rows first, then statement results, then data
        // rows.
        NodeList pList = XMLUtil.getNodeList(node, "pdata");
        for (int i = 0; pList != null && i < pList.getLength(); i++) {
            Node pnode = pList.item(i);
            NodeList cList = XMLUtil.getNodeList(pnode, "col");
            WParam data = new WParam();
            for (int j = 0; j < cList.getLength(); j++) {
                Node cnode = cList.item(j);
                String name = XMLUtil.getAttributeValue(cnode, "name");
                // pdata columns are always stored as strings. data columns with type="int" are
                // read with getNodeIntValue instead.
                String value = XMLUtil.getNodeValue(cnode);
                data.add(name, value);
            }
            values.add(data);
        }

        pList = XMLUtil.getNodeList(node, "statement");
        if (pList != null && pList.getLength() > 0) {
            for (int i = 0; pList != null && i < pList.getLength(); i++) {
                Node pnode = pList.item(i);
                String statement = XMLUtil.getNodeValue(pnode);
                // Each statement is run against the "default" source with no DBAgent, so a new
                // connection is taken for every statement.
                List<WParam> data = QueryAgent.queryListByDirect("default", null, statement);
                values.addAll(data);
            }
            // The kind becomes 2 whenever at least one statement element exists, even if its query
            // returns no rows.
            bean.setKind(2);
        }

        pList = XMLUtil.getNodeList(node, "data");
        for (int i = 0; pList != null && i < pList.getLength(); i++) {
            Node pnode = pList.item(i);
            NodeList cList = XMLUtil.getNodeList(pnode, "col");
            WParam data = new WParam();
            for (int j = 0; j < cList.getLength(); j++) {
                Node cnode = cList.item(j);
                String name = XMLUtil.getAttributeValue(cnode, "name");
                String type = XMLUtil.getAttributeValue(cnode, "type");
                if (StringUtils.equalsIgnoreCase(type, "int")) {
                    int value = XMLUtil.getNodeIntValue(cnode);
                    data.add(name, value);
                } else {
                    String value = XMLUtil.getNodeValue(cnode);
                    data.add(name, value);
                }
            }
            values.add(data);
        }
        return values;
    }

    /**
     * 取得一代碼檔列表
     * 
     * @param name
     *            檔名
     * @return List
     */
    public static List<WParam> loadCode(String name) {
        return loadCode(name, "");
    }

    /**
     * 取得一代碼檔列表
     * 
     * @param name
     *            檔名
     * @param locale
     *            lang
     * @return List
     */
    public static List<WParam> loadCode(String name, String locale) {
        // With the pool off, every call reads the document again and runs any statements again.
        if (!usePool) {
            // not use pool
            if (StringUtils.isEmpty(locale) || StringUtils.equalsIgnoreCase(locale, "default")) {
                locale = "";
            } else {
                locale = "_" + locale;
            }
            Document doc = ResourceAgent.getDocument("service_code" + locale + ".xml");
            if (doc == null) {
                doc = ResourceAgent.getDocument("service_code.xml");
            }
            Node node = XMLUtil.getNode(doc, "*/code[@name='" + name + "']");
            return getData(new CodeBean(), node);
        }
        // use pool
        Map<String, CodeBean> codePool = codePools.get(locale);
        if (codePool == null) {
            init(locale);
            codePool = codePools.get(locale);
        }
        if (codePool != null) {
            if (codePool.containsKey(name)) {
                return codePool.get(name).getValues();
            }

            // 沒有資料的話去取一次
            if (StringUtils.isEmpty(locale) || StringUtils.equalsIgnoreCase(locale, "default")) {
                locale = "";
            } else {
                locale = "_" + locale;
            }
            Document doc = docPools.get(locale);
            if (doc == null) {
                doc = ResourceAgent.getDocument("service_code" + locale + ".xml");
                if (doc == null) {
                    doc = ResourceAgent.getDocument("service_code.xml");
                }
                // A null document can be stored here. The next call then gets null from docPools
                // and tries to load the files again.
                docPools.put(locale, doc);
            }
            Node node = XMLUtil.getNode(doc, "*/code[@name='" + name + "']");
            if (node != null) {
                CodeBean bean = CodeLoader.getBean(node);
                if (bean != null) {
                    // A bean of any kind other than 1 is returned but not pooled, so its rows are
                    // built again on the next call.
                    if (bean.getKind() == 1) {
                        codePool.put(name, bean);
                    }
                    return bean.getValues();
                }
            }
            // An unknown name gives an empty list rather than null.
            return new ArrayList<>();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 取得一代碼値
     * 
     * @param name
     *            檔名
     * @param keyColumn
     *            代碼欄位名稱
     * @param valueColumn
     *            名稱欄位名稱
     * @param key
     *            代碼値
     * @return 名稱値的多語系字串
     */
    public static String loadCodeValue(String name, String keyColumn, String valueColumn, String key) {
        return loadCodeValue(name, keyColumn, valueColumn, key, "");
    }

    /**
     * 取得一代碼値
     * 
     * @param name
     *            檔名
     * @param keyColumn
     *            代碼欄位名稱
     * @param valueColumn
     *            名稱欄位名稱
     * @param key
     *            代碼値
     * @param locale
     *            lang
     * @return 名稱値的多語系字串
     */
    public static String loadCodeValue(String name, String keyColumn, String valueColumn, String key, String locale) {
        List<WParam> list = loadCode(name, locale);
        for (WParam data : list) {
            // The first row whose keyColumn equals key wins. If no row matches, the result is "".
            if (data.equals(keyColumn, key)) {
                return data.getString(valueColumn);
            }
        }
        return "";
    }

    /**
     * 是否要從 pool 中取得
     * 
     * @param usePool
     *            true or false
     */
    public static void setUsePool(boolean usePool) {
        // Only later calls see the new setting. Maps already in codePools and docPools are kept.
        CodeLoader.usePool = usePool;
    }
}
