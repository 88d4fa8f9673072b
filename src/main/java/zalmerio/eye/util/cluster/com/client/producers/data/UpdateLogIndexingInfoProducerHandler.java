/*
 * Sends a LogIndexingInfoWrapper as the data of an "updateLogIndexingInfo" message, with a summary
 * naming the lbm id. The reply is passed to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateLogIndexingInfoProducerHandler extends MessageProducerHandler {

	protected LogIndexingInfoWrapper indexingInfoWrapper;
	
	public UpdateLogIndexingInfoProducerHandler(LogIndexingInfoWrapper indexingInfoWrapper) {
		this.indexingInfoWrapper = indexingInfoWrapper;
	}
	
	
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateLogIndexingInfo");
             
        // With a null wrapper, a message that has no data and no summary is still returned rather
        // than null.
        if (indexingInfoWrapper != null) {
        	msg.setData(indexingInfoWrapper);
        	// Example: lbm id "abc" gives the summary "Log indexing info of abc".
        	msg.setProperty("summary", "Log indexing info of " + indexingInfoWrapper.getLbmId());
        }
        return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}


	public LogIndexingInfoWrapper getIndexingInfoWrapper() {
		return indexingInfoWrapper;
	}


	public void setIndexingInfoWrapper(
			LogIndexingInfoWrapper indexingInfoWrapper) {
		this.indexingInfoWrapper = indexingInfoWrapper;
	}
}
