package zalmerio.eye.menu;

import java.util.HashMap;

/**
 * Maps a component type name to the class of NodeIdsQueue built for it; several types may share
 * one implementation class.
 */
public class NodeIdsQueueFactory {

private static HashMap classMap=new HashMap();

public static final String ZALMERIO_COMPONENT_TYPE="ZalmeRio";
public static final String SEARCH_ENGINE_COMPONENT_TYPE="SearchEngine";
public static final String TRANSACTIONEXPO_COMPONENT_TYPE="TransactionExpo";

static{
	classMap.put(ZALMERIO_COMPONENT_TYPE, "zalmerio.eye.util.ModuleIdsQueue");
	classMap.put(SEARCH_ENGINE_COMPONENT_TYPE, "zalmerio.eye.util.ModuleIdsQueue");
	classMap.put(TRANSACTIONEXPO_COMPONENT_TYPE,"zalmerio.logic.util.ProjectIdsQueue");
}

/**
 * Returns a fresh instance per call; null or empty type falls back to ZalmeRio, and an unknown type
 * or any failure to load or instantiate yields null rather than an exception.
 */
public static NodeIdsQueue getNodeIdsQueueByType(String type){
	if(type==null || type.length()==0)
		type=ZALMERIO_COMPONENT_TYPE;
	
	String clas=(String)classMap.get(type);
	if(clas==null)
		return null;
	
	try{
		return (NodeIdsQueue)Class.forName(clas).newInstance();
	}catch(Exception ex){
		return null;
	}
}

}
