/*
 * Declares how a proxy reads a remote data source: initialize a collection, fetch further
 * wrappers, close the reader, close the connection, and report whether a session is registered.
 * The three constants are the command names that both implementations send to the remote side.
 */
package zalmerio.eye.remote.com;

import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreCollectionAdapterRequest;

public interface ProxyDatasourceReaderCommunication
{
	String INIT_COLLECTION_COMMAND = "initCollection";
	String NEXT_WRAPPER_COMMAND = "nextWrapper";
	String CLOSE_STORE_READER_COMMAND = "closeStoreReader";

	StoreDataSourceReaderResponse initCollection(ProxyStoreCollectionAdapterRequest proxyRequest) throws Exception;

	StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception;

	void closeReader() throws Exception;
	
	void close() throws Exception;
	
	boolean isRegisterSession();

}
