package drarefen.db;

import drarefen.agent.ResourceAgent;
import drarefen.util.XMLUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * <p>
 * config xml 檔 Agent
 * </p>
 */
public class ConfigAgent {

    private static final Log logger = LogFactory.getLog(ConfigAgent.class);

    private ConfigAgent() {}

    private static Document doc = null;

    /**
     * Loaded once and then kept. If loading returned null, it is tried again on the next call.
     */
    private static synchronized Document getDoc() {
        if (doc == null) {
            doc = ResourceAgent.getDocument("service_config.xml");
        }
        return doc;
    }

    /**
     * 取得 config 値
     * 
     * @param name
     *            名稱
     * @return 設定値
     */
    public static String getConfigValue(String name) {
        try {
            // Values are trimmed. A missing document or node makes this throw, which is logged and
            // returns "".
            return XMLUtil.getNodeValue(getDoc(), "root/" + name).trim();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * 取得 config 整數値
     * 
     * @param name
     *            名稱
     * @return 整數值
     */
    public static int getInt(String name) {
        try {
            // A missing or non-numeric value is logged and returns 0.
            return Integer.parseInt(getConfigValue(name));
        } catch (Exception ex) {
            logger.error(ex);
            return 0;
        }
    }

    /**
     * 比對 config 中的值(忽略大小寫)
     * 
     * @param name
     *            config 的名稱
     * @param value
     *            要比較的值
     * @return config 的值與 value 相等
     */
    public static boolean equals(String name, String value) {
        String v = getConfigValue(name);
        // A missing config value compares as "", so only "" matches it.
        return StringUtils.equalsIgnoreCase(v, value);
    }
}
