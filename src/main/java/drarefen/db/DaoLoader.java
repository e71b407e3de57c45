/*
 * Reads service_dao.xml to map each database kind to an ordered list of DAO resource files, then
 * parses the dao elements in those files into DaoBean objects grouped by name in DaoGroupBean.
 * When pooling is on, init calls initPool, which loads every dao of every kind into daoPool up
 * front. Otherwise getBeanGroup rescans the files on each call. Every parsed dao also has its XML
 * text recorded in daoXMLPool by kind and name, and loadDaoString checks that cache first. All
 * state is static and guarded by synchronized methods, and init must run before any lookup because
 * it creates daoPath and daoXMLPool.
 */
package drarefen.db;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import drarefen.agent.ResourceAgent;
import drarefen.log.LogUtil;
import drarefen.util.XMLUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DaoLoader {
    private final static Log logger = LogFactory.getLog(DaoLoader .class);
    /**
     * Category passed to LogUtil.write for load errors and replacement notices.
     */
    final public static String LOG_CGY_SYSTEM = "system";

    /**
     * Maps a kind to its resource paths in document order; it stays null until init runs, and that
     * null also serves as init's run-once flag.
     */
    protected static Map<String, List<String>> daoPath;
    /**
     * Maps a dao name to a group that holds one DaoBean per kind; created eagerly so
     * initPool(kind, xml) can add to it.
     */
    protected static Map<String,DaoGroupBean> daoPool = new TreeMap<String, DaoGroupBean>();
    /**
     * Maps a kind to a name-to-XML map holding the serialized dao element text.
     */
    protected static Map<String, Map<String,String>> daoXMLPool;

    /**
     * Read once at class load from config key dao_pool, case-insensitively "true"; setUsePool
     * changes it later but does not reload the pool.
     */
    protected static boolean usePool = ConfigAgent.getConfigValue("dao_pool").equalsIgnoreCase("true") ;


    private DaoLoader() {
    }


    public static synchronized void init() {
        // A repeat call returns at once, so later config or usePool changes never re-read
        // service_dao.xml.
        if (daoPath != null) {
            return;
        }
        daoPath = new HashMap<String, List<String>>();
        daoXMLPool= new HashMap<String, Map<String,String>>();
        Document doc = ResourceAgent.getDocument("service_dao.xml");
        // Each sql-sources element contributes one kind; if two share a kind, the later list
        // replaces the earlier one.
        NodeList sList = XMLUtil.getNodeList(doc, "*//sql-sources");
        for (int s = 0; s < sList.getLength(); s++) {
            Node sNode = sList.item(s);
            String kind = XMLUtil.getAttributeValue(sNode, "kind");
            List<String> pathList = new ArrayList<String>();
            // Path order matters: getBeanGroup and loadDaoString stop at the first file that
            // defines the requested name.
            NodeList cList = XMLUtil.getNodeList(sNode, "sql-source");

            for (int j = 0; j < cList.getLength(); j++) {
                Node node2 = cList.item(j);
                String path = XMLUtil.getAttributeValue(node2, "path");
                pathList.add(path);
            }
            daoPath.put(kind, pathList);
        }

        if(usePool) {
            initPool();
        }
    }

    /**
     * The kind argument is the sql-sources kind used as the pool key, while the bean's own kind
     * comes from the dao element's kind attribute. A nameless dao, or one whose parsing fails, is
     * silently skipped.
     */
    private static void poolBean(String kind,Node node) {
        String name = XMLUtil.getAttributeValue(node, "name");

        if (StringUtils.isEmpty(name)) {
            return;
        }

        DaoBean bean = getBean(node);
        if (bean==null) {
            return;
        }

        DaoGroupBean gBean = daoPool.get(name) ;

        if(gBean==null) {
            gBean = new DaoGroupBean();
            daoPool.put(name, gBean);
        }
        // The same name met again for the same kind replaces the earlier bean, so the last file in
        // path order wins; the replacement is logged.
        if (gBean.getBean(kind) != null) {
            LogUtil.write(LOG_CGY_SYSTEM, "load dao replace:" + kind + "," + name);
        }
        gBean.setBean(kind, bean);
        bean.setKey(name);
        bean.setKind(XMLUtil.getAttributeValue(node, "kind"));
        bean.setIndex(XMLUtil.getAttributeValue(node, "index"));
        handleXMLPool(kind,name,XMLUtil.toString(node,StandardCharsets.UTF_8.name()));
    }

    public static synchronized void initPool() {
        List<String> kindList = new ArrayList<String>(daoPath.keySet());
        for (String kind : kindList) {
            List<String> pathList = daoPath.get(kind);
            for (int i=0;i<pathList.size();i++) {
                // Each file is wrapped in its own try, so one unreadable or malformed file is
                // logged and the remaining paths and kinds still load.
                try {
                    Document doc = ResourceAgent.getDocument(pathList.get(i));
                    if (doc == null) {
                        continue;
                    }
                    // Selects dao elements that are direct children of the root element.
                    NodeList nLst = XMLUtil.getNodeList(doc, "*/dao");
                    for (int k = 0; k < nLst.getLength(); k++) {
                        Node node = nLst.item(k);
                        poolBean(kind,node);                    }
                } catch(Exception e) {
                    logger.warn(e.getMessage(),e);
                }
            }
        }
    }

    /**
     * Adds dao elements from an XML string to the pool under the given kind, whatever usePool
     * says. The same replace-on-duplicate rule applies, and init must have run first so daoXMLPool
     * exists.
     */
    public static synchronized void initPool(String kind,String xml) {
        try {
            Document doc = XMLUtil.createDocumentFromString(xml);
            if (doc == null) {
                return;
            }
            NodeList nLst = XMLUtil.getNodeList(doc, "*/dao");
            for (int k = 0; k < nLst.getLength(); k++) {
                Node node = nLst.item(k);
                poolBean(kind ,node);
            }
        } catch(Exception e) {
            logger.warn(e.getMessage(),e);
        }
    }
    protected static void handleXMLPool(String kind,String name, String xmlString) {

        // The per-kind map is created on first use; storing the same name again overwrites its
        // text.
        if(!daoXMLPool.containsKey(kind)) {
            daoXMLPool.put(kind,new TreeMap<String,String>());
        }
        daoXMLPool.get(kind).put(name,xmlString);
    }

    /**
     * Children statement, groupby, orderby and sort become condition maps, convert becomes convert
     * maps, and parameter children are sorted by kind. Any exception is logged and yields null,
     * which every caller treats as "skip this dao".
     */
    protected static DaoBean getBean(Node node) {
        DaoBean bean;
        try {
            bean = new DaoBean();

            //statement
            NodeList statementList = XMLUtil.getNodeList(node, DaoUtil.COL_STATEMENT);
            DaoUtil.parserCondition(statementList, bean.getSqlList(), DaoUtil.COL_STATEMENT);

            //groupby
            NodeList groupList = XMLUtil.getNodeList(node, DaoUtil.KEY_GROUP_BY);
            DaoUtil.parserCondition(groupList, bean.getGroupList(), DaoUtil.KEY_GROUP_BY);

            //orderby
            NodeList orderList = XMLUtil.getNodeList(node, DaoUtil.KEY_ORDER_BY);
            DaoUtil.parserCondition(orderList, bean.getOrderList(), DaoUtil.KEY_ORDER_BY);

            //sort
            NodeList sortList = XMLUtil.getNodeList(node, DaoUtil.KEY_SORT);
            DaoUtil.parserCondition(sortList, bean.getSortList(), DaoUtil.KEY_SORT);

            //convert
            NodeList convertList = XMLUtil.getNodeList(node, DaoUtil.KEY_CONVERT);
            DaoUtil.parserConvert(convertList, bean.getConvertList(), DaoUtil.KEY_CONVERT);

            NodeList cList = XMLUtil.getNodeList(node, "parameter");

            for (int j = 0; j < cList.getLength(); j++) {
                Node node2 = cList.item(j);
                Parameter pa = new Parameter(node2);

                // Kind "3" and kind "2" go to separate lists. Any other kind, including a missing
                // one, is an ordinary parameter, and a type of "inc" (any case) also records that
                // parameter's column as the inc key.
                if (StringUtils.equals(pa.getKind(), "3")) {
                    bean.setDynamicList(pa);
                } else if (StringUtils.equals(pa.getKind(), "2")) {
                    bean.setCondition(pa);
                } else {
                    if (StringUtils.equalsIgnoreCase(pa.getType(), "inc")) {
                        bean.setIncKey(pa.getColumn());
                    }
                    bean.setParameter(pa);
                }
            }
            // The order and direction text becomes the default sort that DaoUtil.handleOrderBy
            // appends when no other order by clause is present.
            String order = XMLUtil.getNodeValue(node, "order");
            String direction = XMLUtil.getNodeValue(node, "direction");
            String id = XMLUtil.getAttributeValue(node, "name");
            bean.setKey(id);
            bean.setOrderKey(order);
            bean.setOrderMethod(direction);

            return bean;
        }catch(Exception ex) {
            LogUtil.write(LOG_CGY_SYSTEM, "load dao error:" + XMLUtil.getAttributeValue(node, "name"));
            LogUtil.write(LOG_CGY_SYSTEM, ex);
            return null;
        }

    }

    /**
     * A pooled name is returned directly. Otherwise every kind's files are scanned, and break
     * keeps the first matching file per kind. The group built here is not stored in daoPool, so
     * each unpooled call parses again; the result is null when no kind defines the name.
     */
    public static synchronized DaoGroupBean getBeanGroup(String daoKey) {

        if(usePool && daoPool.containsKey(daoKey)) {
            return daoPool.get(daoKey);
        }
        DaoGroupBean daoGroupBean = null;
        List<String> kindList = new ArrayList<String>(daoPath.keySet());
        for (String kind : kindList) {
            List<String> pathList = daoPath.get(kind);
            for (int i=0;i<pathList.size();i++) {
                try {
                    Document doc = ResourceAgent.getDocument(pathList.get(i));
                    if (doc == null) {
                        continue;
                    }

                    DaoBean bean = fetchBean(kind,doc, daoKey);
                    if (bean != null) {
                        if (daoGroupBean==null) {
                            daoGroupBean = new DaoGroupBean();
                        }
                        daoGroupBean.setBean(kind,bean);
                        break;
                    }
                } catch(Exception e) {
                    // Failures are logged and the scan moves on to the next path.
                    logger.error(e);
                }
            }
        }
        return daoGroupBean;
    }

    /**
     * Besides building the bean, this records the element's XML in daoXMLPool, so a later
     * loadDaoString for the same kind and name is answered from that cache.
     */
    private static DaoBean fetchBean(String kind,Document doc, String daoKey) {

        if (doc == null) {
            return null;
        }
        // Matches the first dao child of the root whose name attribute equals daoKey.
        Node node = XMLUtil.getNode(doc, "*/dao[@name='" + daoKey + "']");
        if (node == null) {
            return null;
        }
        DaoBean bean = getBean(node);
        if (bean==null) {
            return null;
        }
        bean.setKind(XMLUtil.getAttributeValue(node, "kind"));
        bean.setKey(daoKey);
        bean.setIndex(XMLUtil.getAttributeValue(node, "index"));
        handleXMLPool(kind,daoKey,XMLUtil.toString(node,"UTF-8"));
        return bean;
    }

    /**
     * A cached text is returned when present; otherwise the kind's files are searched in order
     * without filling the cache. The result is "" when the kind is unknown or no file defines the
     * name.
     */
    public static synchronized String loadDaoString(String kind,String daoKey) {
        if(daoXMLPool.containsKey(kind) && daoXMLPool.get(kind).containsKey(daoKey) ) {
            return daoXMLPool.get(kind).get(daoKey);
        }
        if (daoPath.containsKey(kind)) {
            List<String> pathList = daoPath.get(kind);
            for (int i = 0; i < pathList.size(); i++) {
                Document doc = ResourceAgent.getDocument(pathList.get(i));
                Node node = fetchNode(doc, daoKey);
                if (node != null) {
                    return XMLUtil.toString(node,StandardCharsets.UTF_8.name());
                }
            }
        }
        return "";

    }

    private static Node fetchNode(Document doc, String daoKey) {
        if (doc == null) {
            return null;
        }
        return XMLUtil.getNode(doc, "*/dao[@name='" + daoKey + "']");
    }

    public static synchronized DaoBean loadDaoByXML(String xml) {
        DaoBean bean = null;
        Document doc = XMLUtil.createDocumentFromString(xml);
        if (doc == null) {
            return null;
        }
        // A dao that is a child of the root is preferred; failing that, a root element named dao
        // is accepted.
        Node node = XMLUtil.getNode(doc, "*/dao");
        if (node == null) {
            node = XMLUtil.getNode(doc, "dao");
            if (node == null) {
                return null;
            }
        }
        bean = getBean(node);
        if (bean==null) {
            return null;
        }
        // The bean is built for one-off use: it is not added to daoPool or daoXMLPool, and its key
        // comes from the name attribute via getBean.
        bean.setKind(XMLUtil.getAttributeValue(node,"kind" ));
        bean.setIndex(XMLUtil.getAttributeValue(node, "index"));
        return bean;
    }

    public static Map<String, DaoGroupBean> getDaoPool() {
        return daoPool;
    }

    public static void setDaoPool(Map<String, DaoGroupBean> daoPool) {
    }

    /**
     * Turning this on after init lets getBeanGroup consult daoPool, but it only finds entries if
     * initPool has been called.
     */
    public static void setUsePool(boolean usePool) {
        DaoLoader.usePool = usePool;
    }
}
