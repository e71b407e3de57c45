package drarefen.db;

import drarefen.vo.WParam;

/**
 * 
 * <p>
 * 直接執行 DaoBean 並 commit 的工具
 * </p>
 */
public class DBAction {

    /**
     * 直接呼叫 multi-SQL DaoBean 之後 commit 執行
     * 
     * @param pm
     *            WParam
     * @param daoIDs
     *            DaoBeanFactory's id
     * @return true or false
     * @see DBAgent#executeUpdate(String, WParam)
     * @see DBAgent#endTransaction()
     */
    public static boolean execute(WParam pm, String... daoIDs) {
        // A new agent is used per call, so the work never joins a caller's transaction.
        DBAgent agent = new DBAgent();
        agent.startTransaction();
        // Runs every id in order on one transaction. Each executeUpdate result is ignored, and
        // endTransaction alone decides the return value.
        for (int i = 0; i < daoIDs.length; i++) {
            agent.executeUpdate(daoIDs[i], pm);
        }
        return agent.endTransaction();
    }

    /**
     * 直接呼叫 SQL DaoBean 之後 commit 執行
     * 
     * @param pm
     *            WParam
     * @param daoID
     *            DaoBeanFactory's id
     * @return true or false
     * @see DBAgent#executeUpdate(String, WParam)
     * @see DBAgent#endTransaction()
     */
    public static boolean execute(WParam pm, String daoID) {
        DBAgent agent = new DBAgent();
        agent.startTransaction();
        agent.executeUpdate(daoID, pm);
        return agent.endTransaction();
    }

    /**
     * 直接呼叫 SQL DaoBean 之後 commit 執行
     * 
     * @param daoID
     *            DaoBeanFactory's id
     * @param keys
     *            key value
     * @return boolean
     * @param <U>
     *            type
     * @see DBAction#execute(WParam, String)
     */
    public static <U> boolean execute(String daoID, U... keys) {
        // The keys become a new WParam through addAll before the single-id execute runs.
        return execute(new WParam().addAll(keys), daoID);
    }
}
