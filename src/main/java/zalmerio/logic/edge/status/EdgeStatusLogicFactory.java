/*
 * Singleton registry of edge status logics keyed by RULES, TIME and TOPOLOGY, filled once in the
 * private constructor.
 */
package zalmerio.logic.edge.status;

import java.util.HashMap;

public class EdgeStatusLogicFactory {

	private static final EdgeStatusLogicFactory current = new EdgeStatusLogicFactory();
	public static final String TYPE_RULES = "RULES";
	public static final String TIME_LOGIC="TIME";
	public static final String TYPE_TOPOLOGY="TOPOLOGY";

	
	private HashMap logics = null;

	private EdgeStatusLogicFactory() {
		logics = new HashMap();

		EdgeRulesStatusLogic rulesLogic = new EdgeRulesStatusLogic();
		logics.put(TYPE_RULES, rulesLogic);
		EdgeTimeStatusLogic timeLogic=new EdgeTimeStatusLogic();
		logics.put(TIME_LOGIC, timeLogic);
		EdgeTopologyStatusLogic topologyLogic=new EdgeTopologyStatusLogic();
		logics.put(TYPE_TOPOLOGY, topologyLogic);
		

	}

	public synchronized static EdgeStatusLogicFactory getInstance() {

		return current;
	}

	public EdgeStatusLogic getEdgeStatusLogic(String edgeParadigmId,String statusType) {
		
		// The paradigm id plays no part in the lookup; only the status type selects the logic.
		return getEdgeStatusLogic(statusType);
	}
	public EdgeStatusLogic getEdgeStatusLogic(String statusType) {
		
		EdgeStatusLogic result= (EdgeStatusLogic) logics.get(statusType);
		// Callers get a clone of the stored prototype rather than the registered instance itself;
		// an unknown or null type gives null.
		return result==null?null:(EdgeStatusLogic) result.clone();
	}
}
