/*
 * Brings one HTTP listener account online and takes it down again. init looks the account up in
 * the address book. In cluster mode it first asks whether this node should run the account, and
 * returns early if not. It then registers a file forwarder for the listener's source id with the
 * shared data-messages listener, marks the instance running and hands it to HttpListenersManager,
 * which stores an adapter under the account's token. stop closes the forwarders registered under
 * the same source type and id pair. init and stop are both synchronized on the instance.
 */
package zalmerio.eye.media.httplistener;

import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.forwarders.impl.MultiHostFileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;

public class HttpListenerInstance extends ListenerInstance {
	/**
	 * Names of HTTP request parameters read by the HTTP listener code.
	 */
	public static final String RESPONSE_TYPE_PARAM = "responseType";
	public static final String TIMESTAMP_PARAM = "timestamp";
	public static final String MESSAGE_PARAM = "message";
	public static final String EVENT_TYPE_PARAM = "eventType";
	public static final String LEVEL_PARAM = "level";
	public static final String LAYOUT_PARAM = "layout";
	public static final String LOGGER_PARAM = "logger";
	public static final String URL_PARAM = "url";
	
	/**
	 * Values the eventType request parameter can take.
	 */
	public static final String EVENT_TYPE_INIT = "init";
	public static final String EVENT_TYPE_LOG = "log";
	public static final String EVENT_TYPE_CAPTURE_EVENT = "captureEvent";
	
	/**
	 * Copied from the account's version in initWriter; it stays 0 until then.
	 */
	protected int version = 0;
	
	/**
	 * Read once for each instance when it is constructed, from the listeners.http.maxErrorCounts
	 * property, defaulting to 10 when unset.
	 */
	protected int maxErrorCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.http.maxErrorCounts", 10);
	protected int errorCount = 0;
	
	
	public HttpListenerInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);
	}
	
	/**
	 * Always returns an empty ListenerInstanceInitResponse, so callers learn the outcome only from
	 * the instance's status and running state.
	 */
	public synchronized ListenerInstanceInitResponse init() {
		setInitializing();
		
		String accountId = listenerAccountInfo.getListenerAccountId();
		AddressBook adBook = AddressBook.getInstance();
		// The cast throws ClassCastException if the id maps to an account of another type; a null
		// result skips all setup and leaves the instance in the initializing state.
		HttpListenerAccount acc = (HttpListenerAccount) adBook.getAccountById(accountId);
		
		if (acc != null) {
			String[] assignedNodes = acc.getListeningNodes();
			// The cluster gate applies only when nodes are assigned and the configuration is
			// clustered; otherwise every node runs the listener.
			if (assignedNodes != null && assignedNodes.length > 0 && Configuration.getInstance().isCluster()) {
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 300000L);
				
				// Descriptive details and flags handed to
				// Configuration.shouldRunTaskByAssignedNodes; all values are strings, including
				// the boolean flags.
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME", acc.getListeningNodesString(assignedNodes));
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
				extraData.put("ACTION_DESCRIPTION", "starting of HTTP server " + listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "starting of HTTP server " + listenerAccountInfo.getName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");
				boolean allowUiNodesToListen = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("listeners.httplisteners.allowUiNodesToListen", false);
				extraData.put("INCLUDE_UI_NODES", String.valueOf(allowUiNodesToListen));
				
				// When this node is not chosen, the status is set to 0 and the instance made
				// non-runnable before any forwarder or adapter is registered, so nothing is
				// received here.
				if (!Configuration.shouldRunTaskByAssignedNodes(assignedNodes, assignedNodeKeepAliveTimeout, extraData)){
					setStatus(0);
					setRunnable(false);
					return new ListenerInstanceInitResponse();
				}
			}
	
			// A writer failure is only logged, so the instance is still marked running and its
			// adapter still registered, but no forwarder exists for its source id.
			try {
				initWriter(acc);
			} catch (Exception exc) {
				log.error("Failed to initialize HttpListenerInstance " + acc.getSummary(), exc);
			}
			
			// Must precede addHttpListenerAdapter, which stores an adapter only when isRunning()
			// is true.
			setRunning();
			HttpListenersManager.getInstance().addHttpListenerAdapter(this, listenerAccountInfo);
		}
		return new ListenerInstanceInitResponse();
	}
	
	/**
	 * Throws when no persistency directory is configured; init catches and logs that exception.
	 */
	protected void initWriter(HttpListenerAccount account) throws Exception {
		String directory = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
		if (directory == null) throw new Exception("No persistency path available for "+listenerAccountInfo.getType() + " " + listenerAccountInfo.getName());
		
		// source type of HTTP listener data
		int sourceType = 3;
		// Together with sourceType this forms the key under which the forwarder is registered, and
		// stop closes forwarders by the same pair.
		String sourceId = listenerAccountInfo.getId();
		this.version = account.getVersion();
		
		FileDataForwarder fileDataForwarder = null;
		// Load splits are on unless listeners.httpListeners.loadSplits.enabled is set to false.
		boolean splitsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.httpListeners.loadSplits.enabled", true);
		
		if (splitsEnabled) {
			ListenersManager.LOAD_SPLIT_TYPE splitType = ListenersManagerHelper.getListenerAccountInfoSplitType(listenerAccountInfo);
			
			// Only BY_SERVER selects the multi-host forwarder; NONE, null and any other split type
			// fall through to the plain file forwarder below.
			if (splitType != null && splitType != ListenersManager.LOAD_SPLIT_TYPE.NONE) {
				if (splitType == ListenersManager.LOAD_SPLIT_TYPE.BY_SERVER) {
					fileDataForwarder = new MultiHostFileDataForwarder(directory);
				}			
			}
		}
		
		if (fileDataForwarder == null) {
			fileDataForwarder = new FileDataForwarder(directory);
		}
		// The prefix is set on whichever forwarder was chosen, so both kinds use the account's
		// file prefix.
		fileDataForwarder.setFilePrefix(account.getFilePrefix());
		
		ZalmerioDataMessagesListener.getInstance().addForwarder(sourceType, sourceId, fileDataForwarder);		
	}
	
	/**
	 * Always returns true and always sets status 1 in the finally block, even when closing the
	 * forwarders throws.
	 */
	public synchronized boolean stop() {
		try {
			int sourceType = 3;
			String sourceId = listenerAccountInfo.getId();

			ZalmerioDataMessagesListener.getInstance().closeForwarders(sourceType, sourceId);
		} catch (Exception exc) {
			log.error("Failed to stop syslog server " + listenerAccountInfo.getName(), exc);
		} finally {
			setStatus(1);
		}
		
		return true;
	}
	
	/**
	 * Reads the same property that init passes as INCLUDE_UI_NODES, defaulting to false.
	 */
	protected boolean allowUINodes() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.httplisteners.allowUiNodesToListen", false);
	}
	
	/**
	 * Returns null when no account is attached; the cast throws if the account is not an
	 * HttpListenerAccount.
	 */
	public String getLoggingLevel() {
		HttpListenerAccount httpListenerAccount = (HttpListenerAccount) getListenerAccount();
		
		if (httpListenerAccount != null) {
			return httpListenerAccount.getLoggingLevel();
		}
		
		return null;
	}
}
