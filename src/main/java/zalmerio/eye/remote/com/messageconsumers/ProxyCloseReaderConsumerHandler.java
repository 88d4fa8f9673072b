/*
 * Closes the proxy reader tied to the incoming message's session; unlike the init and next-wrapper
 * handlers, it sets no response data.
 */
package zalmerio.eye.remote.com.messageconsumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreDataSourceReaderHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class ProxyCloseReaderConsumerHandler extends
		ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {
		ProxyStoreDataSourceReaderHelper.close(getSession(message));
	}

}
