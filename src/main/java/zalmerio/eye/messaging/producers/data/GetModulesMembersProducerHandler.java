/*
 * Requests module members with a "getModulesMembers" message, adding a query property only when
 * addCustomQuery has set a non-empty string beforehand. The reply's data is kept as a map, and its
 * "rootModule" entry becomes rootModule. When a query was sent, the reply is expected to carry an
 * isFiltered property; if it is missing, this is only logged and the data is still used.
 */
package zalmerio.eye.messaging.producers.data;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.util.StringUtil;

public class GetModulesMembersProducerHandler extends ZalmerioMessageProducerHandler {
	public static final String QUERY_ATT="query";
	public static final String IS_FILTERED_ATT="isFiltered";
	
	protected Module rootModule=null;
	protected HashMap modules;
	private String customQueryStr;


	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("getModulesMembers");
		if(StringUtil.isNotEmpty(customQueryStr)){
			msg.setProperty(QUERY_ATT, customQueryStr);
		}
		return msg;
	}
	
	/**
	 * Only the presence of isFiltered counts, not its value; without a query every reply passes.
	 */
	private boolean isFilteredAsExpected(ZalmeRioMessage response){
		if(StringUtil.isNotEmpty(customQueryStr)){
			Object isFiltered=response.getProperties().get(IS_FILTERED_ATT);
			return isFiltered!=null;
		}
		return true;
	}
	
	protected void responseArrived(ZalmeRioMessage response){
		if(!isFilteredAsExpected(response)){
			log.error("the query to the remote wasnt filtered as expected ");
		}
		// modules is overwritten even with null, and in that case rootModule keeps its previous
		// value.
		modules=(HashMap)response.getData();
		if(modules!=null){
			this.rootModule=(Module)modules.get("rootModule");
		}
	}

	public Module getRootModule() {
		return rootModule;
	}

	public HashMap getModules() {
		return modules;
	}

	public void addCustomQuery(String customQuery) {
		this.customQueryStr=customQuery;		
	}
}
