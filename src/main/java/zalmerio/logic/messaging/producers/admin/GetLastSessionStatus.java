/*
 * Client side of a session-status request: getRequest wraps the current LogicQuery in a message
 * with handler key "getSessionStatus". responseArrived stores the returned LogicResult, which is
 * read afterwards through getLogResult.
 */
package zalmerio.logic.messaging.producers.admin;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.logic.api.LogicQuery;
import zalmerio.logic.api.LogicResult;

public class GetLastSessionStatus extends ZalmerioMessageProducerHandler{
	LogicQuery logicQuery =null;
	LogicResult logResult =null ;
	
	public GetLastSessionStatus(LogicQuery _logicQuery){
		logicQuery = _logicQuery;
	}
	/**
	 * With this constructor the query must be set through setLogicQuery before the request is
	 * built, otherwise a null query is sent.
	 */
	public GetLastSessionStatus(){}
	
	@Override
	protected ZalmeRioMessage getRequest() {
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("getSessionStatus");
		msg.setData(logicQuery);
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		logResult = (LogicResult)response.getData();
	}
	public LogicQuery getLogicQuery(){
		return logicQuery;
	}
	public void setLogicQuery(LogicQuery _logicQuery){
		logicQuery = _logicQuery;
	}
	public LogicResult getLogResult(){
		return logResult;
	}
	public void setLogResult(LogicResult _logResult){
		logResult = _logResult;
	}

}
