/*
 * Answers a session-status query by picking the newest data session runtime for the query's first
 * project id. It rates each of that session's transaction paradigms ok or error from their time
 * and flow states, and sets a LogicResult holding one SessionResult on the inherited
 * responseMessage. messageArrived drives this flow and calls buildTransResultForSessRuntime, and
 * SessionDateComparator orders the runtimes by creation time. A null query, no runtimes or any
 * exception still sets a LogicResult, with an empty SessionResult array.
 */
package zalmerio.logic.messaging.consumers.admin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.api.LogicQuery;
import zalmerio.logic.api.LogicResult;
import zalmerio.logic.api.SessionResult;
import zalmerio.logic.api.TransactionResult;
import zalmerio.logic.ui.TransactionTypeViewModel;
import zalmerio.logic.ui.TransactionTypeViewModelFactory;
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class GetLastSessionResultConsumer extends ZalmerioMessageConsumerHandler{
	
	Logger log = Logger.getLogger(GetLastSessionResultConsumer.class);
	public final String OK = "ok";
	public final String ERROR = "error";

	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		LogicQuery lq = (LogicQuery)message.getData();
		try{
			
			if(lq == null){
				log.error("Got an Null Logic Query executing wih empy result");
				LogicResult result = new LogicResult(lq, new SessionResult[0]);
				responseMessage.setData(result);
				return;
			}
			
			CtrlMgr ctrlm = ConfigMgr.getInstance().getCtrlMgr();
			DataSessionRuntime dsr[] = null;
			// Only projectId[0] is used; when it is null dsr stays null and the empty result below
			// is sent.
			if(lq.projectId[0]!=null)
				dsr = ctrlm.getDataSessionRuntimeForSessionPgm(lq.projectId[0]) ;
		
			// With no session runtimes the caller gets an empty LogicResult.
			if(dsr == null || dsr.length==0){
				log.error("CtrlMgr did not return SessionRuntime for id" + lq.projectId[0]);
				LogicResult result = new LogicResult(lq, new SessionResult[0]);
				responseMessage.setData(result);
				return;
			}
			// Sorts ascending by creation time, so the last element is the newest; runtimes with
			// equal times keep their input order because Arrays.sort on objects is stable.
			Arrays.sort(dsr, new SessionDateComparator());
			
			// the most recently created session
			DataSessionRuntime dataSes = dsr[dsr.length-1];
			 //it is assuming one session per project
			SessionResult[] sesResult = new SessionResult[1];
			TransactionResult[] trs = buildTransResultForSessRuntime(dataSes,lq) ;
			
			// The session is error if any transaction is error. With zero transactions, including
			// the empty array returned after a failure in buildTransResultForSessRuntime, it stays
			// ok.
			String sessStat = OK;
    		for (int i=0;i< trs.length; i++)
    			if (trs[i].transactionStatus!=null && trs[i].transactionStatus.equals(ERROR)){
    				sessStat=ERROR;
    			}
        			
			
			sesResult[0] = new SessionResult(lq.projectId[0],sessStat,dataSes.getName(),trs);
			LogicResult result = new LogicResult(lq, sesResult);
			responseMessage.setData(result);
			
			
		} catch (Exception e) {
			// The query is still echoed back, with no session results.
			e.printStackTrace();

				LogicResult result = new LogicResult(lq, new SessionResult[0]);
				responseMessage.setData(result);

		} 
	}
	/**
	 * Returns one TransactionResult for each paradigm id returned for projectId[0], using the id
	 * as both id and name. Any RuntimeException thrown here yields an empty array instead.
	 */
	public TransactionResult[]  buildTransResultForSessRuntime(DataSessionRuntime _dataSes, LogicQuery _lq){
		try{
		LogicQuery lq = _lq;
		TransactionTypeViewModel model = TransactionTypeViewModelFactory.createTransactionTypeViewModel((_dataSes));
		
		
		CtrlMgr ctrlm = XpoLogicInitiator.getInstance().getCtrlMgr();
		String[] pids = ctrlm.getTransactionParadigmForSessionPradigm(lq.projectId[0]);
			
		
		// A null map is replaced by an empty one, so every paradigm then counts as ok on that
		// state.
		Map time = model.getTimeStautForTransactionParadigm(pids,0.0,0.1d,1.0d,null);
		if(time == null)
			time = new HashMap();
			
		Map flow = model.getFlowStautForTransactionParadigm(pids,0.0,0.1d,1.0d,null);
		if(flow == null) 
			flow = new HashMap();
		
		TransactionResult[] tr = new TransactionResult[pids.length];
		for(int i=0 ; i < pids.length ; i++) {
			Integer ts = (Integer)time.get(pids[i]);
			Integer fs = (Integer)flow.get(pids[i]);
			
			String tranStat = OK;
			// Error when either state is present and not GREEN_STATE, with time checked first; a
			// missing state counts as green. For example, time GREEN_STATE with no flow entry
			// gives ok.
			if(ts != null && !ts.equals(TransactionTypeViewModel.GREEN_STATE))
				tranStat = ERROR;
			else if(fs != null && !fs.equals(TransactionTypeViewModel.GREEN_STATE))
				tranStat = ERROR;
		
			tr[i] = new TransactionResult(pids[i], pids[i],tranStat);
		}
		return tr;
		}
		catch(RuntimeException e){
			log.error("failed to build transaction result",e);
			return new TransactionResult[0];
		}	
	}
	 public class SessionDateComparator implements Comparator  
	    { 
	    	public int compare(Object _one, Object _two){
	    		DataSessionRuntime ds0 = (DataSessionRuntime)_one;
	    		DataSessionRuntime ds1 = (DataSessionRuntime)_two;
	    		// Raw comparator: both arguments must be DataSessionRuntime or the cast throws
	    		// ClassCastException.
	    		return (new Long(ds0.getCreatedTime())).compareTo(new Long(ds1.getCreatedTime()));
	    	}

	    	 
	    }

}
