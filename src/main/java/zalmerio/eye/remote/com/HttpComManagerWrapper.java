/*
 * Carries the proxy reader protocol over an HttpComManager that is set up from the data source's
 * host, port, context, protocol and compression flag. Every command goes through
 * getObjStreamForParams, which sends the command, the data string, the request object and the
 * remote log id, then reads an object stream: first an int, then, if asked for, the serialized
 * response. initCollection and nextWrapper send request objects and return the response.
 * closeReader sends the close command only while a session is registered, and it skips reading a
 * reply. close unregisters the session and always clears the session id.
 */
package zalmerio.eye.remote.com;

import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreCollectionAdapterRequest;
import zalmerio.eye.remote.RemoteLogDataSource;

public class HttpComManagerWrapper implements ProxyDatasourceReaderCommunication
{
	static Logger log = Logger.getLogger(HttpComManagerWrapper.class);
	protected String remoteLogId = "";
	HttpComManager comMgr;
	public HttpComManagerWrapper(RemoteLogDataSource remoteLogDs)
	{
		HttpComManager comMgr = new HttpComManager();
		comMgr.setHost(remoteLogDs.getHost());
		comMgr.setPort(remoteLogDs.getPort());
		comMgr.setContext(remoteLogDs.getContext());
		comMgr.setProtocol(remoteLogDs.getProtocol());
		comMgr.setCompressTraffic(remoteLogDs.isCompressTraffic());
		comMgr.initCom(remoteLogDs.getRemoteLogId());
		// Stored here because every later request passes this id to the manager.
		this.remoteLogId = remoteLogDs.getRemoteLogId();
		this.comMgr = comMgr;
	}

	protected StoreDataSourceReaderResponse getObjStreamForParams(String command, String data, Serializable dataObj)
					throws Exception
	{
		
		
		return getObjStreamForParams(command, data, dataObj, true);
	}
	
	protected StoreDataSourceReaderResponse getObjStreamForParams(String command, String data, Serializable dataObj, boolean readObject)
					throws Exception
	{


		

		// try-with-resources closes the stream after each exchange, including the early return
		// when readObject is false.
		try(ObjectInputStream objIn = comMgr.getObjStreamForParams(command, data, dataObj, remoteLogId))
		{

			// status code is read but not evaluated
			objIn.readInt();
			if(!readObject) {
				return null;
			}
			return (StoreDataSourceReaderResponse) objIn
							.readObject();
		}
		
	}
	@Override
	public void closeReader() throws Exception
	{
		if (this.comMgr != null && this.comMgr.isRegisterSession())
		{
			
			// An empty string is passed as the request object, and readObject is false, so only
			// the leading int is consumed.
			this.getObjStreamForParams(CLOSE_STORE_READER_COMMAND, "","", false);
		}
	}
	@Override
	public void close() throws Exception
	{
		try
		{
			comMgr.unregistreSession("");
		}
		finally
		{
			// Runs in finally so the session id is empty even if unregistering throws, which makes
			// isRegisterSession report false afterwards.
			comMgr.setSessionId("");
		}
	}
	@Override
	public StoreDataSourceReaderResponse initCollection(ProxyStoreCollectionAdapterRequest proxyRequest) throws Exception
	{
		return this.getObjStreamForParams(INIT_COLLECTION_COMMAND, "", proxyRequest);
	}
	@Override
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception
	{
		return this.getObjStreamForParams(NEXT_WRAPPER_COMMAND, "", readRequest);
	}
	
	@Override
	public boolean isRegisterSession()
	{
		// A session counts as registered only when the manager's id is non-null and non-empty.
		return (this.comMgr != null && this.comMgr.getSessionId() != null && this.comMgr.getSessionId().length() > 0);
	}
	
}
