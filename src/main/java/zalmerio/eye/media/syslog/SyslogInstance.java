/*
 * Runs one syslog listener as a SyslogServer instance bound to the port and protocol of a
 * SyslogServerAccount, and registers a file data forwarder under the listener's id. init looks up
 * the account, defers to the assigned cluster node when one is set, and then calls
 * createSyslogServer. That method waits for the port, builds a UDP or TCP config, registers the
 * forwarder and the event handler, and starts a threaded server. stop destroys the server and
 * closes the forwarders kept under the same source type and id. isRunning also requires the
 * attached event handler to report itself initialized.
 */
package zalmerio.eye.media.syslog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import org.productivity.java.syslog4j.server.SyslogServer;
import org.productivity.java.syslog4j.server.SyslogServerConfigIF;
import org.productivity.java.syslog4j.server.SyslogServerEventHandlerIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;
import org.productivity.java.syslog4j.server.impl.net.AbstractNetSyslogServerConfig;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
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
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.syslog.server.ZalmerioSyslogServerEventHandler;
import zalmerio.syslog.server.ZalmerioTCPNetSyslogServerConfig;
import zalmerio.syslog.server.ZalmerioUDPNetSyslogServerConfig;

public class SyslogInstance extends ListenerInstance {

	protected SyslogServerIF syslogServer;
	
	/**
	 * These are the retry settings for the port wait in createSyslogServer, read from properties
	 * once per instance, with defaults of 5 attempts and 1000 ms.
	 */
	protected int reinitAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.reinitAttempts", 5);
	
	protected long reinitInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.reinitInterval", 1000);
	
	/**
	 * These TCP-only settings are applied in createSyslogServer; the socket-limit behaviour
	 * property is narrowed to a byte.
	 */
	protected int syslogTcpTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.tcp.timout", 30000);
	protected int maxActiveSockets = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.tcp.maxActiveSockets", 100);
	protected byte maxActiveSocketsBehavior = (byte) Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.syslog.tcp.maxActiveSocketsBehavior", 0);
	
	public SyslogInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount) {
		super(listenerAccountInfo, listenerAccount);
	}

	@Override
	public synchronized ListenerInstanceInitResponse init() {
		
		// The method is synchronized like stop, so starting and stopping one instance cannot
		// interleave.
		setInitializing();
		
		String accountId = listenerAccountInfo.getListenerAccountId();
		
		SyslogServerAccount acc = (SyslogServerAccount) AddressBook.getInstance().getAccountById(accountId);
		
		// If no account is found, the default response is returned and the status set above is
		// left unchanged.
		if (acc != null) {
			
			String assignedNode = acc.getAssignedNode();
			
			// The start is checked against the assigned node only in a cluster with a non-empty
			// assigned node, using a default keep-alive timeout of 5 * 60 * 1000 = 300000 ms. If
			// the listener should not run here, the instance gets status 0, is marked not
			// runnable, and no server is created.
			if (assignedNode != null && assignedNode.trim().length() > 0 &&
			    Configuration.getInstance().isCluster()) {
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000);
				
				HashMap<String, Object> extraData = new HashMap<>();
				extraData.put("LISTENER_NAME", listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME", assignedNode);
				
				extraData.put("ACTION_DESCRIPTION_SUBJECT", "starting listener");
				extraData.put("ACTION_DESCRIPTION", "starting of syslog server " + listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", "starting of syslog server " + listenerAccountInfo.getName());
				
				extraData.put("ASSIGNED_NODE_ONLY", "true");
				
				if (!Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData)) {
					setStatus(0);
					setRunnable(false);
					return new ListenerInstanceInitResponse();
				}
				
			}		
			
			// If creation fails, an unsuccessful response carrying the exception message is
			// returned and setRunning is skipped.
			try {
				SyslogServerIF server = createSyslogServer(acc);
				
				syslogServer = server;
			} catch(Exception e) {
				log.error("Failed to initialize syslog server of " + listenerAccountInfo.getName(), e);
				return new ListenerInstanceInitResponse(false, e.getMessage());
			}			
			
			setRunning();
		}
		
		return new ListenerInstanceInitResponse();
	}		
	
	protected SyslogServerIF createSyslogServer(SyslogServerAccount account) throws Exception {
		
		// Makes one check, then up to reinitAttempts more, sleeping reinitInterval after each
		// retry; with the defaults that is at most 6 checks and 5000 ms of sleep. Because the
		// sleep follows the check, a port found free on a retry still costs one interval.
		boolean portAvailable = ZalmerioUtil.isPortAvailable(account.getPort(), account.getSyslogType());		

		for (int i = 0; !portAvailable && i < reinitAttempts; i++) {
			portAvailable = ZalmerioUtil.isPortAvailable(account.getPort(), account.getSyslogType());
			Thread.sleep(reinitInterval);
		}
		
		// The system alert is raised before throwing, so the port conflict is reported beyond the
		// log entry that init writes.
		if (!portAvailable) {
			sendInitErrorAlert(account);

			throw new Exception("Cannot initiate " + listenerAccountInfo.getType() + " " + listenerAccountInfo.getName() + " - port " + account.getPort() + " is not available");			
		}

		String host = account.getIpAddress();
				
		// With no configured IP, the server binds to the cluster node's address, or to the local
		// host when that is unknown.
		if (host == null) {
			InetAddress inetAddress = Configuration.getCurrentNodeAddress();
			
			if (inetAddress != null) {
				host = inetAddress.getHostAddress();
			} else {
				host = InetAddress.getLocalHost().getHostAddress();				
			}
		}
		
		String protocol = account.getSyslogType();
		
		AbstractNetSyslogServerConfig syslogServerConfig = null;
		
		// Only the exact string udp selects UDP; any other value, including null, builds a TCP
		// config. A host of all, in any case, uses the port-only constructor instead of binding to
		// a host.
		if (protocol != null && protocol.equals("udp")) {
			if (host == null || host.equalsIgnoreCase("all")) {
				syslogServerConfig = new ZalmerioUDPNetSyslogServerConfig(account.getPort());
			} else {
				syslogServerConfig = new ZalmerioUDPNetSyslogServerConfig(host);
				syslogServerConfig.setPort(account.getPort());
			}
		} else {
			ZalmerioTCPNetSyslogServerConfig tcpNetSyslogServerConfig = null;
			
			if (host == null || host.equalsIgnoreCase("all")) {
				tcpNetSyslogServerConfig = new ZalmerioTCPNetSyslogServerConfig(account.getPort());
			} else {
				tcpNetSyslogServerConfig = new ZalmerioTCPNetSyslogServerConfig(host);
				tcpNetSyslogServerConfig.setPort(account.getPort());
			}
			
			tcpNetSyslogServerConfig.setTimeout(syslogTcpTimeout);
			
			tcpNetSyslogServerConfig.setMaxActiveSockets(maxActiveSockets);
			tcpNetSyslogServerConfig.setMaxActiveSocketsBehavior(maxActiveSocketsBehavior);
			
			tcpNetSyslogServerConfig.setUseTls(account.isUseTls());
			
			syslogServerConfig = tcpNetSyslogServerConfig;
		}
		
		syslogServerConfig.setUseStructuredData(false);
		
		String directory = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
		
		// This check comes before any registration, so a missing path leaves no forwarder or
		// server instance behind.
		if (directory == null) {
			throw new Exception("No persistency path available for " + listenerAccountInfo.getType() + " " + listenerAccountInfo.getName());
		}
		
		// sourceType 1 and the listener id form the key that stop uses to close these forwarders,
		// so both places must stay in step.
		int sourceType = 1;
		String sourceId = listenerAccountInfo.getId();
		
		int version = account.getVersion();
		
		FileDataForwarder fileDataForwarder = null;
		
		boolean splitsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.syslog.loadSplits.enabled", true);
		
		// Only a BY_SERVER split produces a MultiHostFileDataForwarder. Disabled splits, no split
		// type, NONE or any other type fall back to a single FileDataForwarder.
		if (splitsEnabled) {
			ListenersManager.LOAD_SPLIT_TYPE splitType = ListenersManagerHelper.getListenerAccountInfoSplitType(listenerAccountInfo);
			
			if (splitType != null &&
				splitType != ListenersManager.LOAD_SPLIT_TYPE.NONE) {
				if (splitType == ListenersManager.LOAD_SPLIT_TYPE.BY_SERVER) {
					fileDataForwarder = new MultiHostFileDataForwarder(directory);					
				}				
			}
		}
		
		if (fileDataForwarder == null) {
			fileDataForwarder = new FileDataForwarder(directory);			
		}

		ZalmerioDataMessagesListener.getInstance().addForwarder(sourceType, sourceId, fileDataForwarder);
		
		// Suffixing the listener id keeps SyslogServer instance names distinct for listeners that
		// share a protocol; for example tcp with id 42 becomes tcp_42.
		String uniqueProtocol = protocol + "_" + sourceId;
		
		SyslogServer.createInstance(uniqueProtocol, syslogServerConfig);
		
		ZalmerioSyslogServerEventHandler zalmerioHandler = new ZalmerioSyslogServerEventHandler(sourceId, version);
		
		// isRunning later looks for this handler among the config's event handlers to decide
		// whether the server is really up.
		syslogServerConfig.addEventHandler(zalmerioHandler);		
		
		SyslogServerIF syslogServer = SyslogServer.getThreadedInstance(uniqueProtocol);

		syslogServer.initialize(uniqueProtocol, syslogServerConfig);
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners", "LISTENERS", "syslog server " + listenerAccountInfo.getName() + " is running (Summary:" + listenerAccountInfo.getSummary() + ")");
		
		return syslogServer;
	}	
	
	protected void sendInitErrorAlert(SyslogServerAccount account) {
		// The key includes the port, so each unavailable port raises its own alert.
		String key = "syslogInstance_portNotAvailable_" + account.getPort();
		String subject = "Critical syslog failure - port " + account.getPort() + " of syslog account " + account.getAccountName() + " is not available";
		String message = "Port " + account.getPort() + " is already in use";
		
		SystemAlert alert = new SystemAlert(1, 
				key, "defaultSystemAlertsPolicy", 
				"DefaultSystemAlertsTemplate", 
				2, 
				"LISTENERS", 
				message);
		
		HashMap<String, Object> extraData = new HashMap<>();
		
		extraData.put("ALERT_SUBJECT", subject);
		extraData.put("ALERT_CONTENT", message);		
		
		alert.setExtraData(extraData);
		
		SystemAlertsManager.getInstance().addAlert(alert);
	}
	
	@Override
	public synchronized boolean stop() {
		
		// Status is set to shutting down first and always reset to 1 in the finally block; stop
		// returns true whether or not any step failed.
		setStatus(STATUS_SHUTTING_DOWN);
		
		try {
			try {
				if			(syslogServer != null) {
					SyslogServer.destroyInstance(syslogServer);
				}
				
				// syslogServer is cleared even when destroyInstance was skipped, so isRunning
				// reports false afterwards.
				syslogServer = null;
				
				if (isRunnable(true)) {
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners", "LISTENERS", "syslog server " + listenerAccountInfo.getName() + " has stopped");						
				}
			} catch(Exception e) {
				log.error("Failed to stop syslog server " + listenerAccountInfo.getName(), e);
			}	
			
			// Forwarder cleanup runs in its own try, so it still happens when destroying the
			// server failed.
			try {
				int sourceType = 1;
				String sourceId = listenerAccountInfo.getId();
				
				ZalmerioDataMessagesListener.getInstance().closeForwarders(sourceType, sourceId);
				
			} catch(Exception e) {
				log.error("Failed to stop syslog server " + listenerAccountInfo.getName(), e);
			}		
			
		} catch(Throwable e) {
			log.error("Failed to stop Syslog instance " + listenerAccountInfo.getName(), e);
			
			return true;
		} finally {
			setStatus(1);
		}
		
		return true;
	}

	@Override
	public void updateStatus() {
		// Called for its side effect: isRunning resets the status to 1 when the handler is not
		// initialized.
		isRunning();
	}
	
	@Override
	public boolean isRunning() {
		boolean isRunning = super.isRunning();

		// Running requires the base status, a live server, and every
		// ZalmerioSyslogServerEventHandler on its config to report itself initialized; any
		// uninitialized handler sets status 1 and makes the result false.
		if (isRunning && syslogServer != null) {
			SyslogServerConfigIF syslogServerConfig = syslogServer.getConfig();
			
			if (syslogServerConfig != null) {
				List<SyslogServerEventHandlerIF> eventHandlers = syslogServerConfig.getEventHandlers();
				
				if (eventHandlers != null) {
					for (int i = 0; i < eventHandlers.size(); i++) {
						SyslogServerEventHandlerIF eventHandler = eventHandlers.get(i);
						
						if (eventHandler instanceof ZalmerioSyslogServerEventHandler) {
							ZalmerioSyslogServerEventHandler zalmerioHandler = (ZalmerioSyslogServerEventHandler) eventHandler;
							
							if (!zalmerioHandler.isInitialized()) {
								super.setStatus(1);
								isRunning = false;
							}
						}
					}
				}
			}
		}

		return isRunning && syslogServer != null;
	}	
	
}
