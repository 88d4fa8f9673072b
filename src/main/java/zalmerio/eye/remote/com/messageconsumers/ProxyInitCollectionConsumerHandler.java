/*
 * Starts a proxy collection read. The message payload is cast to a collection adapter request and
 * passed, with the message's session, to the reader helper's initCollection. The reader response
 * it returns becomes the data of the response message.
 */
package zalmerio.eye.remote.com.messageconsumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreCollectionAdapterRequest;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreDataSourceReaderHelper;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class ProxyInitCollectionConsumerHandler extends
		ZalmerioMessageConsumerHandler {
	
	@Override
	public void messageArrived(ZalmeRioMessage message) {
		// A payload of any other type makes this cast throw ClassCastException.
		ProxyStoreCollectionAdapterRequest proxyRequest = (ProxyStoreCollectionAdapterRequest) message
				.getData();

		StoreDataSourceReaderResponse readerResponse = ProxyStoreDataSourceReaderHelper
				.initCollection(proxyRequest, getSession(message));
		
		responseMessage.setData(readerResponse);
	}

}
