/*
 * Sends a LogAnalyticsInfoWrapper as the data of an "updateLogAnalyticsInfo" message, with a
 * readable summary naming the lbm id. The reply is passed to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class UpdateLogAnalyticsInfoProducerHandler extends MessageProducerHandler {

	protected LogAnalyticsInfoWrapper analyticsInfoWrapper;
	
	public UpdateLogAnalyticsInfoProducerHandler(LogAnalyticsInfoWrapper analyticsInfoWrapper) {
		this.analyticsInfoWrapper = analyticsInfoWrapper;
	}
	
	
	@Override
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateLogAnalyticsInfo");
             
        // With a null wrapper, a message that has no data and no summary is still returned.
        if (analyticsInfoWrapper != null) {
        	msg.setData(analyticsInfoWrapper);
        	// Example: lbm id "abc" gives the summary "Log analytics info of abc"; a null id
        	// yields "Log analytics info of null" through string concatenation.
        	msg.setProperty("summary", "Log analytics info of " + analyticsInfoWrapper.getLbmId());
        }
        return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}


	public LogAnalyticsInfoWrapper getAnalyticsInfoWrapper() {
		return analyticsInfoWrapper;
	}


	public void setAnalyticsInfoWrapper(
			LogAnalyticsInfoWrapper analyticsInfoWrapper) {
		this.analyticsInfoWrapper = analyticsInfoWrapper;
	}
}
