/*
 * Client side of the progress poll: getRequest sends a bare message keyed "SyncLogsProcess" with
 * no data, and responseArrived stores the returned sync result for callers to read through
 * getSynLogsResponse.
 */
package zalmerio.eye.automation.tasks.logssync.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class SynLogsDirectoryProcessMessageProducerHandler  extends ZalmerioMessageProducerHandler{

		
	protected SyncLogsRunnerResultResponse synLogsResponse = null;
	
		
	public SynLogsDirectoryProcessMessageProducerHandler(){
		
	}
	
	protected ZalmeRioMessage getRequest(){
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogsProcess");		
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response){
		// On an error response the field is left as it was, so it stays null unless an earlier
		// reply or the setter filled it.
		if( !response.containsError()){
			
			synLogsResponse = (SyncLogsRunnerResultResponse) response.getData();			
			
		}
	}


	public SyncLogsRunnerResultResponse getSynLogsResponse() {
		return synLogsResponse;
	}


	public void setSynLogsResponse(SyncLogsRunnerResultResponse synLogsResponse) {
		this.synLogsResponse = synLogsResponse;
	}

	
		
}
