/*
 * Client side of the "SyncLogs" exchange: getRequest sends the configured action as a property and
 * the sync request as data, and responseArrived records the remote cache timestamp before handing
 * the reply to updateError.
 */
package zalmerio.eye.automation.tasks.logssync.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class SyncLogsDiretoryMessageProducerHandler  extends ZalmerioMessageProducerHandler{

	
	/**
	 * Sent as the "action" property; the consumer accepts "create", "update" and "stop", and
	 * rejects this empty default as no action.
	 */
	protected String action = "";
	protected SynclogsDiretoryRequest syncLogsRequest = null;
	protected long remoteCacheTimestamp = -1;
	
	public SyncLogsDiretoryMessageProducerHandler(){
		
	}
	
	protected ZalmeRioMessage getRequest(){
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogs");
		msg.setProperty("action", action );
		
		msg.setData( getSyncLogsRequest() );
		
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response){
		
		// The property name is read exactly as spelled; when it is absent the timestamp falls back
		// to -1, the field's initial value.
		remoteCacheTimestamp = response.getPropertyAsLong("caheTimeStamp", -1 );
		
		updateError( response );
		
	}


	public String getAction() {
		return action;
	}


	public void setAction(String action) {
		this.action = action;
	}


	public SynclogsDiretoryRequest getSyncLogsRequest() {
		return syncLogsRequest;
	}


	public void setSyncLogsRequest(SynclogsDiretoryRequest syncLogsRequest) {
		this.syncLogsRequest = syncLogsRequest;
	}


	public long getRemoteCacheTimestamp() {
		return remoteCacheTimestamp;
	}


	public void setRemoteCacheTimestamp(long remoteCacheTimestamp) {
		this.remoteCacheTimestamp = remoteCacheTimestamp;
	}
	
	
	
}
