/*
 * Builds a DbTransactionHandler for a database type. A fixed table maps type keys to handler class
 * names, the handler is created reflectively with the session runtime, and the base
 * DbTransactionHandler is the fallback.
 */
package zalmerio.logic.brain.repository;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;

public class RepositoryHandlerFactory {

    /**
     * Type key to fully qualified class name; filled once in the static block below.
     */
    private static HashMap transactionHandlersMap = new HashMap();

    static {
        transactionHandlersMap.put("hsql", "zalmerio.logic.ui.data.hsql.HsqlDbTransactionHandler");
        transactionHandlersMap.put("sqlserver", "zalmerio.logic.ui.data.sqlserver.SqlServerlDbTransactionHandler");
        transactionHandlersMap.put("oracle", "zalmerio.logic.ui.data.oracle.OracleDbTransactionHandler");
    }

    public RepositoryHandlerFactory() {
    }

    /**
     * For "oracle", the table gives the Oracle handler class, which is built through
     * ClassResourceManager with a single DataSessionRuntime constructor argument. An unmapped
     * type, such as null or an unlisted name, or a creation that yields null, falls back to a
     * plain DbTransactionHandler. A reflectively created handler also gets the runtime set again
     * through its setter.
     */
    public static DbTransactionHandler createDbTransactionHandler(DataSessionRuntime dataSessionRuntime, String dbType) {
        DbTransactionHandler result = null;
        String classKey = (String) transactionHandlersMap.get(dbType);
        if (classKey != null) {
            Class[] paramTypes = {DataSessionRuntime.class};
            Object[] initArgs = {dataSessionRuntime};
            result = (DbTransactionHandler) ClassResourceManager.createObject(classKey, initArgs, paramTypes);
        }

        if (result == null) {
            result = new DbTransactionHandler(dataSessionRuntime);
        } else result.setDataSessionRuntime(dataSessionRuntime);

        return result;
    }
}
