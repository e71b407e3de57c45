package drarefen.agent;

import drarefen.res.BaseResource;
import drarefen.res.NormalResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * <p>
 * web resource Agent
 * </p>
 */
public class ResourceAgent {
    private static final Log logger = LogFactory.getLog(ResourceAgent.class);

    /**
     * Single shared instance; setResource, setBase and getBase act on this instance, not on the
     * object they are called on.
     */
    private static ResourceAgent agent = new ResourceAgent();

    /**
     * 目前用的 Resource
     */
    private BaseResource res = new NormalResource();

    /**
     * 設定 Resource Loader
     * 
     * @param r
     *            classname
     */
    public void setResource(String r) {
        try {
            Class classDefinition = Class.forName(r);
            // The class must extend BaseResource and have a no-arg constructor. On any failure the
            // error is only logged and the current loader stays in place.
            agent.setRes((BaseResource) classDefinition.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * 設定 Resource base
     * 
     * @param base
     *            base path
     */
    public void setBase(String base) {
        agent.getRes().setBase(base);
    }

    /**
     * 取得 Resource base
     * 
     * @return base path <br>
     *         有可能有多個,中間用分號隔開
     */
    public String getBase() {
        return agent.getRes().getBase();
    }

    /**
     * 取得 xml 文件
     * 
     * @param name
     *            path and filename(how to find it?)
     * @return Document
     */
    public static Document getDocument(String name) {
        Document doc = null;
        try {
            // Returns null when the loader throws, so callers must check for null.
            doc = agent.getRes().getDocument(name);
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
        return doc;
    }

    /**
     * 取得目前選取的 Resource Loader
     * 
     * @return BaseResource
     */
    public BaseResource getRes() {
        return res;
    }

    /**
     * 設定 Resource Loader
     * 
     * @param res
     *            BaseResource
     */
    public void setRes(BaseResource res) {
        this.res = res;
    }
}
