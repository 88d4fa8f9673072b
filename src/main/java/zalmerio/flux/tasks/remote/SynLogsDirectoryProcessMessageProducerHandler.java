/*
 * Producer side of the log-sync process exchange. getRequest sends a message to handler key
 * "SyncLogsProcess" with no properties or data, and responseArrived keeps the response payload as
 * a SyncLogsRunnerResultResponse when the response carries no error.
 */
package zalmerio.flux.tasks.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRunnerResultResponse;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class SynLogsDirectoryProcessMessageProducerHandler extends ZalmerioMessageProducerHandler {

	protected SyncLogsRunnerResultResponse synLogsResponse = null;

	
	@Override
	protected ZalmeRioMessage getRequest() {
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogsProcess");
		return(msg);
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		
		// On an error response the field is left unchanged, so getSynLogsResponse returns the
		// previous value or null.
		if (response.containsError() == false) {
			
			synLogsResponse = (SyncLogsRunnerResultResponse)response.getData();
		}
		
	}

	
	public SyncLogsRunnerResultResponse getSynLogsResponse() {
		return synLogsResponse;
	}

	public void setSynLogsResponse(SyncLogsRunnerResultResponse synLogsResponse) {
		this.synLogsResponse = synLogsResponse;
	}


}
