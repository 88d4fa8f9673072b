/*
 * Reacts to an incoming message by having the search engine manager update its default searcher
 * for the message's lbmId.
 */
package zalmerio.eye.util.cluster.com.server.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class UpdateLogIndexingInfoConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		String lbmId = message.getProperties().getProperty("lbmId");
		// A message lacking lbmId is skipped without any update.
		if(lbmId != null) {
			SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
		}
	}
}
