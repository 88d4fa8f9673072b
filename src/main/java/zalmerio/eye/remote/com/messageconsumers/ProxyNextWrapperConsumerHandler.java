/*
 * Fetches the next step of a proxy read. The payload, a reader request, goes with the message's
 * session to the helper's nextWrapper, and the reader response it returns is set as the response
 * message's data.
 */
package zalmerio.eye.remote.com.messageconsumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreDataSourceReaderHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class ProxyNextWrapperConsumerHandler extends
		ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		// Unlike the init handler, the payload here is a plain reader request, not the proxy
		// collection adapter request.
		StoreDataSourceReaderRequest proxyRequest = (StoreDataSourceReaderRequest) message
				.getData();

		StoreDataSourceReaderResponse readerResponse = ProxyStoreDataSourceReaderHelper
				.nextWrapper(proxyRequest, getSession(message));

		responseMessage.setData(readerResponse);

	}
}
