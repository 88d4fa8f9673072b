/*
 * Builds a request for the "logDataStoreHelper" handler from whichever of its string settings are
 * filled in. The reply is passed to the inherited updateError. Each getRequest call reads the
 * fields as they stand at that moment, so setters must be called before the request is built.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class LogDataStoreHelperProducerHandler extends MessageProducerHandler {

	protected String lbmId = null;
	protected String lbmIdsList = null;
	protected String folderId = null;
	protected String logCollectionPolicyId = null;
	protected String user = null;
	protected String action;
	
	
	public LogDataStoreHelperProducerHandler() {
	}

	
	@Override
	protected ZalmeRioMessage getRequest() {
		// A new message is built on every call, so changing a field between calls changes only
		// later requests.
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("logDataStoreHelper");
		
		// Each property is added only when its value is non-null and non-empty. An empty string
		// therefore counts as absent, and the receiver sees no key at all rather than an empty
		// value.
		if (lbmId != null && lbmId.length() > 0) {
			msg.setProperty("lbmId", lbmId);
		}
		if (folderId != null && folderId.length() > 0) {
			msg.setProperty("folderId", folderId);
		}
		if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0) {
			msg.setProperty("logCollectionPolicyId", logCollectionPolicyId);
		}
		if (lbmIdsList != null && lbmIdsList.length() > 0) {
			msg.setProperty("lbmIdsList", lbmIdsList);
		}
		if (action != null && action.length() > 0) {
			msg.setProperty("action", action);
		}
		
		return msg;
	}


	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		// No data from the reply is used here; it is only handed to updateError.
		updateError(response);
	}

	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	public String getLbmIdsList() {
		return lbmIdsList;
	}
	public void setLbmIdsList(String lbmIdsList) {
		this.lbmIdsList = lbmIdsList;
	}
	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}
	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
}
