/*
 * Starts and stops one Zalmerio listener: starting writes incoming events to files and lets the
 * manager route forwarded batches to it. init resolves the account from the AddressBook and, in a
 * cluster, defers to node assignment. initWriter then registers a FileDataForwarder with
 * ZalmerioDataMessagesListener under source type 2 and the account info id. The adapter is added
 * to ZalmerioListenersManager only after the instance is marked running. stop closes the
 * forwarders registered under that same pair. init and stop are synchronized on the instance.
 */
package zalmerio.eye.media.xpologlistener;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

/**
 * Represents a single ZalmeRio listener instance.
 * 
 *
 */
public class ZalmerioListenerInstance extends ListenerInstance
{
	protected int version = 0;

	public ZalmerioListenerInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount)
	{
		super(listenerAccountInfo, listenerAccount);
	}

	/**
	 * Marks the instance as initializing. An assigned cluster node that should not run this
	 * listener ends as not runnable. Otherwise, once the writer is set up, the instance is marked
	 * running and its adapter is then registered.
	 */
	public synchronized ListenerInstanceInitResponse init()
	{
		setInitializing();
		String accountId = listenerAccountInfo.getListenerAccountId();
		// The id is expected to map to a ZalmerioListenerAccount; when no account is found, all
		// setup is skipped and a default response is still returned.
		ZalmerioListenerAccount acc = (ZalmerioListenerAccount) AddressBook.getInstance().getAccountById(accountId);
		if (acc != null)
		{				
			String[] assignedNodes = acc.getListeningNodes();
			// The node check applies only in a cluster and only when the account lists at least
			// one node; in any other case the instance goes on to start here.
			if (assignedNodes != null && assignedNodes.length > 0 && Configuration.getInstance().isCluster())
			{	
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000); //5 minutes
				// The extra data gives Configuration.shouldRunTaskByAssignedNodes the listener
				// name, the comma-joined node list and action texts; INCLUDE_UI_NODES comes from
				// listeners.xpologlisteners.allowUiNodesToListen, false by default.
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME", acc.getListeningNodesString(assignedNodes));
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
				extraData.put("ACTION_DESCRIPTION", "starting of Zalmerio listener instance " + listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "starting of Zalmerio listener instance " + listenerAccountInfo.getName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");
				boolean allowUiNodesToListen = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.xpologlisteners.allowUiNodesToListen", false);
				extraData.put("INCLUDE_UI_NODES", String.valueOf(allowUiNodesToListen));			
				if (!Configuration.shouldRunTaskByAssignedNodes(assignedNodes, assignedNodeKeepAliveTimeout, extraData)) 
				{
					// This node should not run the listener, so the instance ends with status 0
					// and not runnable, and no writer or adapter is registered.
					setStatus(0);
					setRunnable(false);
					return new ListenerInstanceInitResponse();
				}
			}
			try 
			{
				initWriter(acc);
			}
			catch (Exception e) 
			{
				log.error("Failed to initialize Zalmerio listener instance " + acc.getSummary(), e);
				// A writer failure returns a failed response carrying the exception message,
				// without marking the instance running or adding an adapter.
				return new ListenerInstanceInitResponse(false, e.getMessage());
			}
			// Marking running must come first, because addZalmerioListenerAdapter registers the
			// adapter only for an instance whose isRunning is true.
			setRunning();	
			ZalmerioListenersManager.getInstance().addZalmerioListenerAdapter(this, listenerAccountInfo);
		}		
		return new ListenerInstanceInitResponse();
	}
	
	/**
	 * Throws when no persistency directory exists for the account info; otherwise events go to
	 * files in that directory named with the account's prefix, and the version field is refreshed
	 * from the account.
	 */
	protected void initWriter(ZalmerioListenerAccount account) throws Exception
	{
        String directory = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
        if (directory == null) {
        	throw new Exception("No persistency path available for " + listenerAccountInfo.getType() + " " + listenerAccountInfo.getName());
        }
        // Source type 2 and the account info id form the key that ZalmerioListenerAdapter sends
        // under and that stop closes.
        int sourceType = 2;
    	String sourceId = listenerAccountInfo.getId();
    	version = account.getVersion();
		FileDataForwarder fileDataForwarder = null;
        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.zalmerioListeners.loadSplits.enabled", true);
        if (fileDataForwarder == null)
        {	        		
        	fileDataForwarder = new FileDataForwarder(directory);
        }
        // The file prefix includes the machine uid, as set in ZalmerioListenerAccount.getFilePrefix.
        fileDataForwarder.setFilePrefix(account.getFilePrefix());
    	ZalmerioDataMessagesListener dataMessagesListener = ZalmerioDataMessagesListener.getInstance();
    	dataMessagesListener.addForwarder(sourceType, sourceId, fileDataForwarder);
	}

	/**
	 * Closes the forwarders under source type 2 and the account info id; status 1 is set in
	 * finally, and true is returned even when closing throws.
	 */
	public synchronized boolean stop()
	{
		try {
	    	int sourceType = 2;
	    	String sourceId = listenerAccountInfo.getId();	    		    	
	    	ZalmerioDataMessagesListener dataMessagesListener = ZalmerioDataMessagesListener.getInstance();	    	
	    	dataMessagesListener.closeForwarders(sourceType, sourceId);
		}
		catch (Exception e) {	
			log.error("Failed to stop syslog server " + this.listenerAccountInfo.getName(), e);
		}
		finally {
			setStatus(1);
		}
		return true;
	}
}
