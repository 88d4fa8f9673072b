/*
 * Runs a plugin listener as a listener instance. The constructor resolves the plugin's
 * ZalmerioListener by its key. In cluster mode, init first decides whether this node should run
 * the listener; it then registers a file forwarder for the source id and wires a plugin data
 * forwarder, a cache directory and a service manager into the listener. start and stop delegate to
 * the plugin. The running flag is shared with an inner aliveness thread, which stops the instance
 * once the listener's last-alive timestamp is older than the configured number of minutes.
 */
package zalmerio.eye.media.plugins;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.ListenersRecordHandlerFactory;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.forwarders.impl.MultiHostFileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.media.listeners.PluginListenerAccount;
import zalmerio.eye.plugin.PluginDataForwarderImpl;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.PluginsServiceManagerImpl;
import zalmerio.eye.plugin.ZalmerioListener;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class PluginListenerInstance extends ListenerInstance {
	private final static Logger log = Logger.getLogger(PluginListenerInstance.class);
	private static final String DEFAULT_CONF_FILE_EXT = ".json";
	private static final String TEMPLATE_PLUGIN_JARS_LOCATION = "/templates/";
	public static final String PLUGIN_CACHE_DIR_PATH = "platform/plugins/";
	/**
	 * Passed straight to Thread.sleep, so it is the number of milliseconds between aliveness
	 * checks.
	 */
	private int alivenessInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.plugin.checkAlivenessInterval",10*60*60);
	/**
	 * Whole minutes of silence that are tolerated. With the default of 2, a gap of 2m59s truncates
	 * to 2 and passes, while 3m00s triggers stop.
	 */
	private int minutesToKeepAlive = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.plugin.minutesToKeepAlive", 2);
	
	private ZalmerioListener zalmerioListener;
	private PluginAccount pluginAccount;
	/**
	 * Shared with the aliveness thread and updateStatus; stop clears it, which ends the aliveness
	 * loop after its current sleep.
	 */
	private boolean running;
	/**
	 * Once set, start and stop return false without touching the plugin.
	 */
	private boolean pluginNotFound = false;
	private Thread checkAlivenessThread;
	
	public PluginListenerInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);
		pluginAccount = listenerAccount;
		try {
			this.zalmerioListener = PluginManager.getInstance().getListenerByKey(pluginAccount.getPluginKey());
		} catch (PluginNotFoundException e) {
			// On lookup failure zalmerioListener stays null, the account is disabled and the
			// status is set to error.
			pluginNotFound = true;
			listenerAccount.setEnabled(false);
			setStatus(STATUS_ERROR);
			log.error("ZalmerioListener could not retrive PluginListener", e);
		}
	}

	@Override
	public synchronized ListenerInstanceInitResponse init() {
		ListenerInstanceInitResponse response = null;
		if (pluginNotFound) {
			// This message does not survive: with a null listener init stays false, so the final
			// else-if replaces it with the "was not initialized" response.
			response = new ListenerInstanceInitResponse(false, "Plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ") was not found!");
		}
		boolean init = false;
		// Only a listener that is not yet initialized goes through setup; one that is already
		// initialized skips straight to the "already initialized" response below.
		if (zalmerioListener != null && !zalmerioListener.isInitialized()) {
			String assignedNode = listenerAccount.getAssignedNode();
			boolean hasAssignedNode = StringUtil.isNotEmpty(assignedNode);			
			// With a single assigned node in a cluster, Configuration decides whether this node
			// runs the task. A refusal marks the instance not runnable, so a later start returns
			// false.
			if (hasAssignedNode && Configuration.getInstance().isCluster()) {
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 300000);
				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME", assignedNode);
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
				extraData.put("ACTION_DESCRIPTION", "starting of syslog server "+listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "starting of syslog server "+listenerAccountInfo.getName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");
				if (!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)) {
					setStatus(0);
					setRunnable(false);
					return new ListenerInstanceInitResponse();
				}
			} else if (!hasAssignedNode) {
				// Without a single assigned node, the listening-nodes list is used. If that list
				// is null or empty, or the system is not a cluster, this node proceeds without
				// asking.
				String[] assignedNodes = listenerAccount.getListeningNodes();
				if (assignedNodes != null && assignedNodes.length > 0 && Configuration.getInstance().isCluster()) {
					long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 300000);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
					if (listenerAccount instanceof PluginListenerAccount) {
						// MACHINE_NAME is filled only for PluginListenerAccount, which can render
						// the node list as a string.
						extraData.put("MACHINE_NAME", ((PluginListenerAccount)listenerAccount).getListeningNodesString(assignedNodes));
					}
					extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
					extraData.put("ACTION_DESCRIPTION", "starting of " + listenerAccount.getType() + " server " + listenerAccountInfo.getName());
					extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "starting of " + listenerAccount.getType() + " server " + listenerAccountInfo.getName());
					extraData.put("ASSIGNED_NODE_ONLY", "true");
					extraData.put("INCLUDE_UI_NODES", String.valueOf(false));
					if (!Configuration.shouldRunTaskByAssignedNodes(assignedNodes, assignedNodeKeepAliveTimeout, extraData)) {
						setStatus(0);
						setRunnable(false);
						return new ListenerInstanceInitResponse();
					}
				}
			}
			String dataDir = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
			FileDataForwarder fileDataForwarder = new FileDataForwarder(dataDir);
			String sourceId = listenerAccountInfo.getId();
			try {
				// If initWriter throws, a plain FileDataForwarder on the same directory is
				// registered under source type 0 instead, and setup continues.
				initWriter(listenerAccount);
			} catch (Exception e) {
				log.error("Failed to initialize PluginListenerInstance " + listenerAccount.getSummary(), e);
				ZalmerioDataMessagesListener.getInstance().addForwarder(0, sourceId, fileDataForwarder);
			}
			// Records emitted by the plugin go through this forwarder, which is keyed by the
			// source id and plugin key.
			PluginDataForwarderImpl pluginDataForwarderImpl = new PluginDataForwarderImpl(sourceId, pluginAccount.getPluginKey(), listenerAccountInfo);
			zalmerioListener.setForwarder(pluginDataForwarderImpl);
			String cachePath = createPluginsCacheDir();
			PluginManager.getInstance().initializeListener(zalmerioListener, pluginAccount, cachePath);
			zalmerioListener.setServiceManager(new PluginsServiceManagerImpl());
			setRunning();
			init = true;
			response = new ListenerInstanceInitResponse(true, "Plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ") was successfuly initialized");
		}
		// An already initialized listener reached here without setup, so the status is reset and
		// the call reports it as already initialized.
		if (zalmerioListener != null && zalmerioListener.isInitialized() && !init) {
			setStatus(0);
			response = new ListenerInstanceInitResponse(false, "Plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ") was already initialized");
		} else if (response == null || !init) {
			setStatus(0);
			response = new ListenerInstanceInitResponse(false, "Plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ") was not initialized");
		}
		return response;
	}
	
	/**
	 * Chooses the forwarder for this source. A multi-host forwarder is used when load splits are
	 * enabled and either the split type is BY_SERVER, or pre-write is enabled and a pre-write
	 * handler exists; otherwise a plain FileDataForwarder is used. With the defaults (splits on,
	 * split by type off, pre-write off), the result is a plain forwarder.
	 */
	protected void initWriter(ListenerAccount account) throws Exception {
		String directory = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
		// A missing persistency path is thrown as an exception, which init catches before
		// registering its fallback forwarder.
		if (directory == null) {
			throw new Exception("No persistency path available for " + listenerAccountInfo.getType() + " " + listenerAccountInfo.getName());
		}
		int sourceType = 0;
		String sourceId = listenerAccountInfo.getId();
		FileDataForwarder fileDataForwarder = null;
		boolean splitsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.pluginListeners.loadSplits.enabled", true);
		if (splitsEnabled) {
			boolean loadSplitByType = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.pluginListeners.loadSplitsByType.enabled", false);
			if (loadSplitByType) {
				ListenersManager.LOAD_SPLIT_TYPE splitType = ListenersManagerHelper.getListenerAccountInfoSplitType(listenerAccountInfo);
				if (splitType != null && splitType != ListenersManager.LOAD_SPLIT_TYPE.NONE) {
					if (splitType == ListenersManager.LOAD_SPLIT_TYPE.BY_SERVER) {
						fileDataForwarder = new MultiHostFileDataForwarder(directory);
					}
				}
			}
			if (fileDataForwarder == null) {
				boolean preWriteEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.plugin.preWrite.enabled", false);
				if (preWriteEnabled) {
					GeneralListenerRecordHandler preWriteListenerRecordHandler = ListenersRecordHandlerFactory.getInstance().getPreWriteListenerRecordHandler(listenerAccountInfo);
					if (preWriteListenerRecordHandler != null) {
						fileDataForwarder = new MultiHostFileDataForwarder(directory);
					}
				}
			}
		}
		if (fileDataForwarder == null) {
			fileDataForwarder = new FileDataForwarder(directory);
		}
		fileDataForwarder.setFilePrefix(account.getFilePrefix());
		// Registered under source type 0, the same type that stop later closes.
		ZalmerioDataMessagesListener.getInstance().addForwarder(sourceType, sourceId, fileDataForwarder);
	}

	private String createPluginsCacheDir() {
		// For type "x" and id "42" this gives ZALMERIO_ROOT_PATH + "platform/plugins/x/42/"; an
		// existing directory is reused as is.
		String path = Configuration.ZALMERIO_ROOT_PATH + PLUGIN_CACHE_DIR_PATH + listenerAccountInfo.getType() + "/" + listenerAccountInfo.getId() + "/";
		File cacheDir = new File(path);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return path;
	}

	@Override
	public boolean start() {
		// Requires that the plugin was found and that init left the instance runnable.
		if (!pluginNotFound && isRunnable()) {
			running = true;
			// The aliveness thread is created here and started once the listener has started.
			checkAlivenessThread = new Thread(new CheckListenerAlivenessRunnable());
			setStatus(STATUS_RUNNING);
			// The status is set to running before the plugin's own start is called, and the result
			// of that call decides whether the aliveness thread runs.
			boolean res = zalmerioListener.start();
			if (res) {
				setRunnable(true);
				checkAlivenessThread.start();
			}
			return res;
		}
		return false;
	}

	@Override
	public boolean stop() {
		if (!pluginNotFound) {
			// Forwarders for this source are closed before the plugin stops. Clearing running lets
			// the aliveness loop exit.
			ZalmerioDataMessagesListener.getInstance().closeForwarders(0, listenerAccountInfo.getId());
			running = false;
			boolean res = zalmerioListener.stop();
			// The stopped status is set whatever the plugin returns; runnable is cleared only when
			// the plugin reports a successful stop.
			setStatus(1);
			if (res) {
				setRunnable(false);
			}
			return res;
		}
		return false;
	}
	
	private void addSecurityData(JSONObject jsonDef) {
		// Looks for "<subpartId>.json" under the plugin configuration path and merges it into
		// jsonDef when present; any parse or read error is logged and jsonDef is left without the
		// merge.
		String securityDataPath = PluginManager.EXT_CONFIGURATION_PLUGIN_PATH + pluginAccount.getPluginKey().getSubpartId() + ".json";
		File secFile = new File(securityDataPath);
		if (secFile.exists()) {
			 JSONParser parser = new JSONParser();
			try {
				JSONObject secJson = (JSONObject)parser.parse(new FileReader(securityDataPath));
				ZalmerioUtil.mergeJson(jsonDef, secJson);
			} catch (ParseException e) {
				log.error("Failed to load security data of plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ")", e);
			} catch (FileNotFoundException e) {
				log.error("Security data file not found of plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ")", e);
			} catch (IOException e) {
				log.error("Failed to load scurity data file of plugin (" + pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ")", e);
			}
		}
	}

	public ZalmerioListener getZalmerioListener() {
		return zalmerioListener;
	}
	
	/**
	 * Polls the listener's last-alive timestamp every alivenessInterval for as long as running is
	 * true.
	 */
	private class CheckListenerAlivenessRunnable implements Runnable {
		long currTimestamp;
		
		@Override
		public void run() {
			while(running) {
				// While the listener has never reported in, the loop skips the check and only
				// sleeps.
				if (zalmerioListener.getLastTimeAlive()!=0) {
					currTimestamp = System.currentTimeMillis();
					long diff = currTimestamp - zalmerioListener.getLastTimeAlive();
					long min = TimeUnit.MILLISECONDS.toMinutes(diff);
					if (min > minutesToKeepAlive) {
						log.error("Listener is not responding (id: " + zalmerioListener.getId() + ")");
						// The outer stop clears running, so this loop ends after the next sleep.
						PluginListenerInstance.this.stop();
					}
				}
				try {
					Thread.sleep(alivenessInterval);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop continues while running stays true.
					log.error("Check Listener Aliveness thread could not sleep", e);
				}
			}			
		}		
	}

	@Override
	public void updateStatus() {
		if (running) {
			setRunning();
		} else {
			setStopped();
		}
	}

	

}
