/*
 * Sends a LogFileDataCommitWrapper as the data of an "updateLogDataInfo" message and marks it as
 * priority when its lbm id is live. The reply goes to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.store.collection.live.LiveStoreCollectionManager;

public class UpdateLogDataInfoProducerHandler extends MessageProducerHandler {

	protected LogFileDataCommitWrapper dataCommitWrapper;
	
	public UpdateLogDataInfoProducerHandler(LogFileDataCommitWrapper dataCommitWrapper) {
		this.dataCommitWrapper = dataCommitWrapper;
	}
	
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateLogDataInfo");
             
        if (dataCommitWrapper != null) {
        	String lbmId = dataCommitWrapper.getLbmId();
        	// Priority is recomputed on every getRequest call, so it reflects the live state when
        	// the request is built. It also mutates the wrapper object that the caller passed in.
        	boolean isPriority = LiveStoreCollectionManager.getInstance()
        			.isLive(lbmId);
        	dataCommitWrapper.setPriority(isPriority);
        	msg.setData(dataCommitWrapper);
        	msg.setProperty("summary", "Log file data commit of " + lbmId);
        }
        return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}
}
