package drarefen.db;

import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Title: DaoGroupBean </p>
 * <p>Description: This class groups DaoBean instances by db kind
 * </p>
 *
 */
public class DaoGroupBean {

	/**
	 * One DaoBean per db kind. Setting the same kind again replaces the earlier bean, and an
	 * unknown kind yields null.
	 */
	private Map<String,DaoBean> groups = new TreeMap<String, DaoBean>();

	/**
	 * @param key
	 * @return
	 */
	public DaoBean getBean(String key) {		
		return groups.get(key);
	}

	/**
	 * @param key
	 * @param bean
	 */
	public void setBean(String key,DaoBean bean) {
		this.groups.put(key,bean);
	}

}
