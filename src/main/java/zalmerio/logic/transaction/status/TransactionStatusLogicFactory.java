/*
 * Eager singleton that registers one status logic per status type name and, on each request,
 * returns what clone() gives on the registered instance.
 */
package zalmerio.logic.transaction.status;

import java.util.HashMap;

/**
 * Get transaction status logics by types.
 */
public class TransactionStatusLogicFactory {
private static final TransactionStatusLogicFactory current = new TransactionStatusLogicFactory();
public static final String RULES_LOGIC = "RULES";
public static final String TOPOLOGY_LOGIC = "TOPOLOGY";
public static final String TIME_LOGIC = "TIME";
public static final String DATA_LOGIC = "DATA";

private HashMap logics = null;

private TransactionStatusLogicFactory() {
	logics = new HashMap();
	logics.put(RULES_LOGIC, new RulesStatusLogic());
	logics.put(TOPOLOGY_LOGIC, new TopologyStatusLogic());
	logics.put(TIME_LOGIC, new TransactionTimeStatusLogic());
	logics.put(DATA_LOGIC, new DataStatusLogic());
}

public synchronized static TransactionStatusLogicFactory getInstance() {
	return current;
}

/**
 * The lookup uses only statusType; an unknown type returns null.
 */
public TransactionStatusLogic getTransactionStatusLogic(String transactionParadigmId, String statusType) {
	TransactionStatusLogic result = (TransactionStatusLogic)logics.get(statusType);
	return ((result == null) ? null : (TransactionStatusLogic)result.clone());
}

}
