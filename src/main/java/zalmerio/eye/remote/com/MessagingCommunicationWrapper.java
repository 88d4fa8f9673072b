/*
 * Carries the proxy reader protocol over the messaging client of the cluster node that matches the
 * data source's remote account. Each command builds a ZalmeRioMessage whose handler key is one of
 * the interface's command names. It sends the message through a new executer from the shared
 * client and waits for the reply, and the reply's data is the response. The constructor creates
 * the client but does not connect. Only initCollection calls connect, so nextWrapper and
 * closeReader rely on an earlier initCollection on the same instance. The static helpers also
 * serve CommunicationDelegator, which asks for a node's build number to choose between this class
 * and the HTTP wrapper.
 */
package zalmerio.eye.remote.com;

import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreCollectionAdapterRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.admin.SystemInfoMessageProducerHandler;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.util.StringUtil;

public class MessagingCommunicationWrapper implements ProxyDatasourceReaderCommunication
{
	static Logger log = Logger.getLogger(MessagingCommunicationWrapper.class);
	/**
	 * Stays null when createCommunication finds no node or a disabled one, and isRegisterSession
	 * then reports false.
	 */
	ZalmeRioClientCommunication comm = null;
	RemoteLogDataSource remoteLogDs;
	
	/**
	 * Opens a separate client, sends a system-info request, and reads the build from the
	 * EnterpriseInstance in the reply. It returns -2 for an empty account id, a missing or
	 * disabled node, a reply with null data, or any exception, and exceptions are logged.
	 */
	public static int getBuildNumberForRemoteAccount(String remoteAccountId) {
		if (StringUtil.isNotEmpty(remoteAccountId))
		{

			try
			{
				ZalmeRioClientCommunication comm = createCommunication(remoteAccountId);
				if (comm == null)
				{
					return -2;
				}
				comm.connect();

				SystemInfoMessageProducerHandler handler = new SystemInfoMessageProducerHandler();

				ZalmeRioMessage msg = handler.getMessageRequest();

				ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
				executer.sendMessage(msg);
				ZalmeRioMessage result = executer.receiveMessage();
				comm.close();
				EnterpriseInstance data = (EnterpriseInstance) result.getData();
				if(data==null) {
					return -2;
				}
				return data.getBuild();
			}
			catch (Exception e)
			{
				log.error("failed at getting the Build number for the remote account");
			}
		}
		return -2;
	}

	
	/**
	 * Resolves the account through the AddressBook and looks up the cloud node with that account's
	 * id. It returns null when the node is absent or disabled. Otherwise it builds a client with
	 * writeErrors set to false and pool and agent-mode flags read from configuration, both
	 * defaulting to true.
	 */
	public static ZalmeRioClientCommunication createCommunication(String remoteAccountId)
	{
		XplgNode node = null;
		AddressBook adbok = AddressBook.getInstance();
		RemoteXplgAccount remoteXplgAccount = (RemoteXplgAccount) adbok.getAccountById(remoteAccountId);
		
		CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
		node = dmg.getNodeById(remoteXplgAccount.getId());
		if (node == null || !node.isEnabled())
		{
			return null;
		}

		Properties prop = new Properties();
		prop.setProperty("writeErrors", "false");
		boolean agentMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("proxy.communication.creation.agentMode", true);
		boolean isPool = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("proxy.communication.creation.isPool", true);
		return node.createZalmeRioClientCommunication(prop, isPool, agentMode);
	}
	
	public MessagingCommunicationWrapper(RemoteLogDataSource remoteLogDs)
	{
		this.remoteLogDs = remoteLogDs;
		this.comm = createCommunication(remoteLogDs.getRemoteAccountId());
	}

	@Override
	public StoreDataSourceReaderResponse initCollection(ProxyStoreCollectionAdapterRequest proxyRequest) throws Exception
	{
		// The only connect in this class, so this call opens the session that the later commands
		// reuse.
		comm.connect();
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(INIT_COLLECTION_COMMAND);
		msg.setData(proxyRequest);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(msg);
		ZalmeRioMessage result = executer.receiveMessage();
		return (StoreDataSourceReaderResponse) result.getData();
	}

	@Override
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(NEXT_WRAPPER_COMMAND);
		msg.setData(readRequest);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(msg);
		ZalmeRioMessage result = executer.receiveMessage();
		return (StoreDataSourceReaderResponse) result.getData();
	}
	@Override
	public void closeReader() throws Exception
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey(CLOSE_STORE_READER_COMMAND);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(msg);
		// The reply is read and discarded, so the call still blocks until the remote side answers.
		executer.receiveMessage();
	}
	
	@Override
	public void close() throws Exception
	{
		// Closes the client shared by all commands of this instance.
		comm.close();
		
	}
	
	@Override
	public boolean isRegisterSession()
	{
		// A session counts as registered only when the client exists and its id is non-null and
		// non-empty.
		return (this.comm != null && this.comm.getSessionId() != null && this.comm.getSessionId().length() > 0);
		
	}


}
