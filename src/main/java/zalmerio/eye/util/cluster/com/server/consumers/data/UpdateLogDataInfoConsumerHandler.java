/*
 * Reacts to an incoming message by refreshing the log data info of the log manager picked by the
 * message's lbmId property.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class UpdateLogDataInfoConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		String lbmId = message.getProperties().getProperty("lbmId");
		if(lbmId != null) {
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			// An lbmId with no matching manager is ignored, so the message is dropped without
			// error.
			if(logManager != null) {
				logManager.updateLogDataInfo();
			}
		}
	}
}
