/*
 * Runs a plugin listener as a listener instance. The constructor resolves the plugin from
 * PluginManager by the account's key; when that fails it disables the account and every later call
 * fails early. init, while holding the instance lock, may defer to another cluster node, then
 * wires the plugin to a forwarder, a cache directory and a service manager. start runs the plugin
 * plus a thread that stops the instance when heartbeats go stale, and stop closes the forwarders
 * and the plugin. The running flag is shared by start, stop, that thread and updateStatus.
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
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.plugin.PluginDataForwarderImpl;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.PluginsServiceManagerImpl;
import zalmerio.eye.plugin.ZalmerioListener;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Runs a plugin ZalmerioListener as a listener instance, forwarding its data through a file
 * forwarder registered under the listener id.
 */
public class PluginListenerInstance extends ListenerInstance {
	private static final Logger log = Logger.getLogger(PluginListenerInstance.class);

	private static final String DEFAULT_CONF_FILE_EXT = ".json";
	private static final String TEMPLATE_PLUGIN_JARS_LOCATION = "/templates/";

	public static final String PLUGIN_CACHE_DIR_PATH = "platform/plugins/";

	/**
	 * Passed to Thread.sleep, so it is a pause in milliseconds between aliveness checks.
	 */
	private int alivenessInterval = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("listeners.plugin.checkAlivenessInterval",
					10 * 60 * 60);

	/**
	 * Whole minutes of heartbeat silence tolerated before the aliveness thread stops the listener.
	 */
	private int minutesToKeepAlive = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("listeners.plugin.minutesToKeepAlive", 2);

	private ZalmerioListener zalmerioListener;
	private PluginAccount pluginAccount;

	/**
	 * Set by start and cleared by stop; the aliveness loop and updateStatus read it.
	 */
	private boolean running;
	private boolean pluginNotFound = false;
	private Thread checkAlivenessThread;

	public PluginListenerInstance(ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);

		pluginAccount = (PluginAccount) listenerAccount;

		try {
			zalmerioListener = PluginManager.getInstance()
					.getListenerByKey(pluginAccount.getPluginKey());
		} catch (PluginNotFoundException e) {
			// With this flag set, start and stop return false at once, and zalmerioListener stays
			// null.
			pluginNotFound = true;
			listenerAccount.setEnabled(false);
			setStatus(6);
			log.error("ZalmerioListener could not retrive PluginListener", e);
		}

	}

	@Override
	public synchronized ListenerInstanceInitResponse init() {
		ListenerInstanceInitResponse response = null;
		if (pluginNotFound) {
			response = new ListenerInstanceInitResponse(false,
					"Plugin (" + pluginAccount.getPluginKey()
							+ listenerAccountInfo.getId() + ") was not found!");
		}

		// Set to true only after a successful setup, so the branch below keeps the success
		// response in that case.
		boolean init = false;
		if (zalmerioListener != null && !zalmerioListener.isInitialized()) {
			String assignedNode = listenerAccount.getAssignedNode();
			// In a cluster, a listener with a non-blank assigned node is checked against that
			// node, with a keep-alive timeout defaulting to 300000. When this node should not run
			// it, the instance is marked not runnable, so a later start returns false.
			if (assignedNode != null && assignedNode.trim().length() > 0
					&& Configuration.getInstance().isCluster()) {
				long assignedNodeKeepAliveTimeout = Configuration.getInstance()
						.getPropertiesManager().getPropertyAsLong(
								"cluster.job.logCollection.assignedNodeKeepAliveTimeout",
								300000);

				HashMap<String, Object> extraData = new HashMap<String, Object>();
				extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME", assignedNode);
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
				extraData.put("ACTION_DESCRIPTION",
						"starting of syslog server " + listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT",
						"starting of syslog server " + listenerAccountInfo.getName());
				extraData.put("ASSIGNED_NODE_ONLY", "true");
				if (!Configuration.shouldRunTaskByAssignedNode(assignedNode,
						assignedNodeKeepAliveTimeout, extraData)) {
					setStatus(0);
					setRunnable(false);

					return new ListenerInstanceInitResponse();
				}
			}

			String dataDir = ListenersManagerHelper
					.getListenerAccountInfoPersistencyPath(listenerAccountInfo);

			FileDataForwarder fileDataForwarder = new FileDataForwarder(dataDir);
			String sourceId = listenerAccountInfo.getId();
			// The forwarder is registered under the listener id, the same id that stop passes when
			// closing forwarders.
			ZalmerioDataMessagesListener.getInstance().addForwarder(0,
					sourceId, fileDataForwarder);

			PluginDataForwarderImpl pluginDataForwarderImpl = new PluginDataForwarderImpl(
					sourceId, pluginAccount.getPluginKey());

			zalmerioListener.setForwarder(pluginDataForwarderImpl);
			// The directory is created if missing before its path is handed to the plugin.
			String cachePath = createPluginsCacheDir();
			PluginManager.getInstance().initializeListener(zalmerioListener, pluginAccount,
					cachePath);
			zalmerioListener.setServiceManager(new PluginsServiceManagerImpl());
			setRunning();
			init = true;

			response = new ListenerInstanceInitResponse(true,
					"Plugin (" + pluginAccount.getPluginKey()
							+ listenerAccountInfo.getId() + ") was successfuly initialized");
		}

		// A listener that was already initialized before this call yields an "already initialized"
		// failure. Any other case without a successful setup yields the generic "not initialized"
		// failure. A successful setup keeps its response.
		if (zalmerioListener != null && zalmerioListener.isInitialized() && !init) {
			setStatus(0);
			response = new ListenerInstanceInitResponse(false,
					"Plugin (" + pluginAccount.getPluginKey()
							+ listenerAccountInfo.getId() + ") was already initialized");
		} else if (response == null || !init) {
			setStatus(0);
			response = new ListenerInstanceInitResponse(false,
					"Plugin (" + pluginAccount.getPluginKey()
							+ listenerAccountInfo.getId() + ") was not initialized");
		}
		return response;
	}

	private String createPluginsCacheDir() {
		// For example, type T and id 42 give the root path followed by "platform/plugins/T/42/".
		String path = Configuration.ZALMERIO_ROOT_PATH + PLUGIN_CACHE_DIR_PATH
				+ listenerAccountInfo.getType() + "/"
				+ listenerAccountInfo.getId() + "/";

		File cacheDir = new File(path);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		return path;
	}

	@Override
	public boolean start() {
		if (pluginNotFound) {
			return false;
		}

		if (!isRunnable()) {
			return false;
		}

		// The flag is set before the plugin starts so that the aliveness loop, once started, keeps
		// running.
		running = true;
		// The aliveness thread is created here and started once the listener has started.
		checkAlivenessThread = new Thread(new CheckListenerAlivenessRunnable());
		setStatus(4);
		boolean res = zalmerioListener.start();
		if (res) {
			setRunnable(true);
			checkAlivenessThread.start();
		}
		return res;
	}

	@Override
	public boolean stop() {
		if (pluginNotFound) {
			return false;
		}

		// Forwarders are closed before the plugin stops. Clearing running lets the aliveness loop
		// exit after its current sleep.
		ZalmerioDataMessagesListener.getInstance()
				.closeForwarders(0, listenerAccountInfo.getId());

		running = false;

		boolean res = zalmerioListener.stop();
		// The status is set whatever the plugin reports, but runnable is cleared only when the
		// stop succeeds.
		setStatus(1);
		if (res) {
			setRunnable(false);
		}
		return res;
	}

	private void addSecurityData(JSONObject jsonDef) {
		String securityDataPath = PluginManager.EXT_CONFIGURATION_PLUGIN_PATH
				+ pluginAccount.getPluginKey().getSubpartId() + DEFAULT_CONF_FILE_EXT;
		File secFile = new File(securityDataPath);
		if (secFile.exists()) {
			JSONParser parser = new JSONParser();
			try {
				JSONObject secJson = (JSONObject) parser
						.parse(new FileReader(securityDataPath));
				ZalmerioUtil.mergeJson(jsonDef, secJson);
			} catch (ParseException e) {
				log.error(
						"Failed to load security data of plugin ("
								+ pluginAccount.getPluginKey()
								+ listenerAccountInfo.getId() + ")",
						e);
			} catch (FileNotFoundException e) {
				log.error("Security data file not found of plugin ("
						+ pluginAccount.getPluginKey() + listenerAccountInfo.getId() + ")",
						e);
			} catch (IOException e) {
				log.error(
						"Failed to load scurity data file of plugin ("
								+ pluginAccount.getPluginKey()
								+ listenerAccountInfo.getId() + ")",
						e);
			}
		}
	}

	public ZalmerioListener getZalmerioListener() {
		return zalmerioListener;
	}

	/**
	 * Polls the plugin's last heartbeat time while the instance is running and stops the instance
	 * when it is too old.
	 */
	private class CheckListenerAlivenessRunnable implements Runnable {
		long currTimestamp;

		@Override
		public void run() {
			while (running) {
				// Until the plugin reports its first heartbeat, the loop skips the check and only
				// sleeps.
				if (zalmerioListener.getLastTimeAlive() != 0) {
					currTimestamp = System.currentTimeMillis();
					long diff = currTimestamp - zalmerioListener.getLastTimeAlive();
					long min = TimeUnit.MILLISECONDS.toMinutes(diff);
					// toMinutes truncates, so with the default of 2, a gap of 179999 ms counts as
					// 2 minutes and passes. The stop only happens from 180000 ms on.
					if (min > minutesToKeepAlive) {
						log.error("Listener is not responding (id: " + zalmerioListener.getId()
								+ ")");
						// Calling stop from this thread clears running, so the loop ends after its
						// next sleep.
						stop();
					}
				}
				try {
					Thread.sleep(alivenessInterval);
				} catch (InterruptedException e) {
					// An interrupt only logs, and the loop goes on while running is true.
					log.error("Check Listener Aliveness thread could not sleep", e);
				}
			}
		}
	}

	@Override
	public void updateStatus() {
		// Maps the shared running flag onto the instance's running or stopped state.
		if (running) {
			setRunning();
		} else {
			setStopped();
		}
	}
}
