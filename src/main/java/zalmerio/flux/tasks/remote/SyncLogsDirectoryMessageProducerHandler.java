/*
 * Producer for the "SyncLogs" handler. Callers set the action and the request; getRequest then
 * sends the action as the "action" property, adds a telemetry listener URL when one is available,
 * and attaches the request as data. responseArrived records the remote cache timestamp and the
 * error state of the reply.
 */
package zalmerio.flux.tasks.remote;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.automation.tasks.logssync.SynclogsDiretoryRequest;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.eye.telemetry.TelemetryUtils;

public class SyncLogsDirectoryMessageProducerHandler extends ZalmerioMessageProducerHandler {

	/**
	 * Sent unchanged as the "action" property, so an unset action goes out as an empty string.
	 */
	protected String action = "";
	protected SynclogsDiretoryRequest syncLogsRequest = null;
	protected long remoteCacheTimestamp = -1;

	
	@Override
	protected ZalmeRioMessage getRequest() {
		
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("SyncLogs");

		msg.setProperty("action", action);
		// The property is added only when TelemetryUtils yields a URL; otherwise the message lacks
		// it entirely.
		TelemetryUtils.getTelemetryListenerUrl().ifPresent(listenerUrl ->msg.setProperty("telemetryListenerUrl", listenerUrl));

		msg.setData(getSyncLogsRequest());
		return(msg);
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		
		// A missing "cacheTimeStamp" gives -1, the same as the initial value. A reply without a
		// timestamp is therefore indistinguishable from no reply at all.
		remoteCacheTimestamp = response.getPropertyAsLong("cacheTimeStamp", -1L);
		updateError(response);
	}

	public String getAction() {
		return action;
	}

	public SynclogsDiretoryRequest getSyncLogsRequest() {
		return syncLogsRequest;
	}

	public long getRemoteCacheTimestamp() {
		return remoteCacheTimestamp;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setSyncLogsRequest(SynclogsDiretoryRequest syncLogsRequest) {
		this.syncLogsRequest = syncLogsRequest;
	}

	public void setRemoteCacheTimestamp(long remoteCacheTimestamp) {
		this.remoteCacheTimestamp = remoteCacheTimestamp;
	}
}
