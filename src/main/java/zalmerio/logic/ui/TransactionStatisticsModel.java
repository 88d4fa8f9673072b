/*
 * Thin facade over a DbTransactionHandler built from the given data session. Each query method
 * forwards its transaction id array, plus the caller's time value where it takes one, to a handler
 * method and returns that handler's map unchanged; getOpenTransaction maps to the handler's count
 * query.
 */
package zalmerio.logic.ui;

import java.util.Map;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;

public class TransactionStatisticsModel {

	// Database transaction handler
	DbTransactionHandler handler = null;
	
	/**
	 * Each model builds its own handler, so every query on this instance runs against the session
	 * passed here.
	 */
	public TransactionStatisticsModel(DataSessionRuntime dataSession)  {
		handler = new DbTransactionHandler (dataSession);
	}
	
	public Map getOpenTransaction(String[] tranParaId){
		return handler.getCountForTransaction(tranParaId);
	}
	
	public Map getLastHourTotalTrannsactionCount(String[] tranParaId, long now){
		return handler.getLastHourTotalTrannsactionCount(tranParaId, now);
	}
	
	public Map getLastHourErrorErrorCount(String[] tranParaId, long now){
		return handler.getLastHourErrorErrorCount(tranParaId, now);
	}

	public Map getLastDayTotalTrannsactionCount(String[] tranParaId, long now){
		return handler.getLastDayTotalTrannsactionCount(tranParaId, now);
	}
	

	public Map getLastDayErrorErrorCount(String[] tranParaId, long now){
		return handler.getLastDayErrorErrorCount(tranParaId, now);
	}
	
}
