/*
 * Runs a NetFlow collector for one listener account. init looks up the NetFlowServerAccount in the
 * AddressBook, checks whether this cluster node should run it, and hands off to
 * createNetFlowServer. That method waits for the UDP port, resolves the bind host and registers a
 * file forwarder for the listener's data. It then starts a server thread and a templates releaser
 * thread that shares the event handler's flow set. stop undoes this, shutting down the server and
 * releaser and closing the forwarders registered under the same key; init and stop are
 * synchronized on the instance, since both touch the netflowServer and thread fields.
 */
package zalmerio.eye.media.netflow;

import java.net.InetAddress;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.util.forwarders.impl.FileDataForwarder;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.netflow.server.NetFlowServerThread;
import zalmerio.netflow.server.TemplatesReleaserThread;
import zalmerio.netflow.server.ZalmerioNetFlowServer;
import zalmerio.netflow.server.ZalmerioNetFlowServerConfig;
import zalmerio.netflow.server.ZalmerioNetFlowServerEventHandler;

public class NetFlowInstance extends ListenerInstance {
	/**
	 * Set by init once the server starts; stop shuts it down and clears it, so null means there is
	 * nothing to shut down.
	 */
	protected ZalmerioNetFlowServer netflowServer;
	
	/**
	 * Number of extra port checks createNetFlowServer makes after the first one fails, read once
	 * per instance from configuration.
	 */
	protected int reinitAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.netflow.reinitAttempts",5);
	/**
	 * Milliseconds slept after each extra port check; with the defaults 5 and 1000, a busy port is
	 * rechecked for about five seconds before giving up.
	 */
	protected long reinitInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.netflow.reinitInterval",1000);
	protected int syslogTcpTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.netflow.udp.timout",30000);
	protected int maxActiveSockets = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.netflow.udp.maxActiveSockets",100);
	
	/**
	 * Created and started by createNetFlowServer; stop turns off releaseThread together with the
	 * server shutdown.
	 */
	NetFlowServerThread serverThread;
	TemplatesReleaserThread releaseThread;
	
	public NetFlowInstance(ListenerAccountInfo listenerAccountInfo, ListenerAccount listenerAccount) {
		super(listenerAccountInfo,listenerAccount);
	}
	
	@Override
	public synchronized ListenerInstanceInitResponse init() {
		setInitializing();
		String accountId = listenerAccountInfo.getListenerAccountId();
		NetFlowServerAccount acc = (NetFlowServerAccount)AddressBook.getInstance().getAccountById(accountId);
		if(acc!=null) {
			String assignedNode = acc.getAssignedNode();
			// The node check applies only in cluster mode and only when the account names a
			// non-blank node; otherwise the server is started without it.
			if(assignedNode!=null && assignedNode.trim().length()>0 && Configuration.getInstance().isCluster()) {
				// The default is 5 * 60 * 1000 = 300000 ms, which is five minutes.
				long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.job.logCollection.assignedNodeKeepAliveTimeout", 5 * 60 * 1000);
				HashMap<String, Object> extraData = new HashMap<>();
				extraData.put("LISTENER_NAME",listenerAccountInfo.getName());
				extraData.put("MACHINE_NAME",assignedNode);
				extraData.put("ACTION_DESCRIPTION_SUBJECT","starting listener");
				extraData.put("ACTION_DESCRIPTION","starting of netflow server "+listenerAccountInfo.getName());
				extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT","starting of netflow server "+listenerAccountInfo.getName());
				extraData.put("ASSIGNED_NODE_ONLY","true");
				// When this node should not run the task, the instance is marked not runnable with
				// status 0, and a default response is returned without starting anything.
				if(!Configuration.shouldRunTaskByAssignedNode(assignedNode,assignedNodeKeepAliveTimeout,extraData)) {
					setStatus(0);
					setRunnable(false);
					return new ListenerInstanceInitResponse();
				}
				
			}
			
			// A failure here returns an unsuccessful response with the exception message;
			// netflowServer is left unchanged and setRunning is not reached.
			try {
				ZalmerioNetFlowServer server = createNetFlowServer(acc);
				netflowServer = server;
			}catch(Exception e) {
				log.error("Failed to initialize netflow server of "+listenerAccountInfo.getName(),e);
				return new ListenerInstanceInitResponse(false, e.getMessage());
			}
			
			setRunning();
		}
		// Also reached when no account is found, in which case nothing is started.
		return new ListenerInstanceInitResponse();
		
	}
	protected ZalmerioNetFlowServer createNetFlowServer(NetFlowServerAccount account) throws Exception {
		boolean portAvailable =  ZalmerioUtil.isPortAvailable(account.getPort(),"udp");
		// The first check has already been made, so at most reinitAttempts more checks follow,
		// each followed by a sleep of reinitInterval ms; the loop ends once a check succeeds.
		for(int i=0;!portAvailable && i<reinitAttempts;i++) {
			portAvailable =  ZalmerioUtil.isPortAvailable(account.getPort(),"udp");
			Thread.sleep(reinitInterval);
		}
		if(!portAvailable) {
			// The alert is raised before throwing so the failure is reported beyond the log entry
			// that init writes.
			sendInitErrorAlert(account);
			throw new Exception("Cannot initiate "+listenerAccountInfo.getType()+" "+listenerAccountInfo.getName()
					+" - port "+account.getPort()+" is not available");
		}

		
		String host = account.getIpAddress();
		// With no configured IP, the cluster node's address is used, then the local host's address
		// as a last resort.
		if(host==null) {
			InetAddress inetAddress = Configuration.getCurrentNodeAddress();
			if(inetAddress!=null)
				host = inetAddress.getHostAddress();
			else
				host = InetAddress.getLocalHost().getHostAddress();
		}
		
		String protocol = account.getType();
		ZalmerioNetFlowServerConfig netflowServerConfig = null;
	
		if(protocol != null && protocol.equals(NetFlowServerAccount.TYPE_NETFLOW_SERVER)) {
			// A host of "all", in any letter case, builds the config from the port alone instead
			// of a specific address.
			if(host != null && !host.equalsIgnoreCase("all")) {
				netflowServerConfig = new ZalmerioNetFlowServerConfig(host);
				netflowServerConfig.setPort(account.getPort());
			} else {
				netflowServerConfig = new ZalmerioNetFlowServerConfig(account.getPort());
			}
			
		}
		// Checked before the forwarder is registered and the threads start, so a missing path
		// leaves nothing to clean up.
		String directory = ListenersManagerHelper.getListenerAccountInfoPersistencyPath(this.listenerAccountInfo);
		if(directory==null)
			throw new Exception("No persistency path available for "+listenerAccountInfo.getType()+" "+listenerAccountInfo.getName());
		
		final String sourceId = listenerAccountInfo.getId(); 
		final int version = account.getVersion();
		
		FileDataForwarder fileDataForwarder = new FileDataForwarder(directory);
		// Registered under key 4 and the listener id; stop closes forwarders by the same pair, so
		// the two calls must stay in step.
		ZalmerioDataMessagesListener.getInstance().addForwarder(4, sourceId, fileDataForwarder);
		
		ZalmerioNetFlowServerEventHandler zalmerioHandler = new ZalmerioNetFlowServerEventHandler(listenerAccountInfo.getName(),sourceId,version);
		
		
		netflowServerConfig.addEventHandler(zalmerioHandler);
		ZalmerioNetFlowServer netflowServer = new ZalmerioNetFlowServer();
		netflowServer.initialize(netflowServerConfig);
		serverThread = new NetFlowServerThread(netflowServer);
		serverThread.start();
		// The releaser is given the handler's own flow set, so both threads share it.
		releaseThread = new TemplatesReleaserThread(zalmerioHandler.getFlowSet());
		releaseThread.start();
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners", "LISTENERS",
				"netflow server "+listenerAccountInfo.getName()+" is running (Summary:"+listenerAccountInfo.getSummary()+")");
		return netflowServer;
	}
	
	/**
	 * The alert key contains the port, so failures on the same port share one key; subject and
	 * content are carried in the extra data map.
	 */
	protected void sendInitErrorAlert(NetFlowServerAccount account) {
		String key = "syslogInstance_portNotAvailable_"+account.getPort();
		String subject = "Critical syslog failure - port "+account.getPort()+" of syslog account "+account.getAccountName()+" is not available";
		String message = "Port "+account.getPort()+"is already in use";
		SystemAlert alert = new SystemAlert(1, key, 
				"defaultSystemAlertsPolicy", "DefaultSystemAlertsTemplate", 2, "LISTENERS", message);
		HashMap<String,Object> extraData = new HashMap<String,Object>();
		
		extraData.put("ALERT_SUBJECT",subject);
		extraData.put("ALERT_CONTENT",message);
		alert.setExtraData(extraData );
		SystemAlertsManager.getInstance().addAlert(alert);
		
		
	}

	@Override
	public synchronized boolean stop() {
		setStatus(STATUS_SHUTTING_DOWN);
		
		try {
			try {
				if(this.netflowServer != null) {
					this.netflowServer.shutdown();
					// releaseThread is touched only when a server exists, since
					// createNetFlowServer starts it before init assigns netflowServer.
					this.releaseThread.turnOff();
				}
				this.netflowServer = null;
			
				// The stop audit entry is written only when isRunnable(true) holds.
				if(isRunnable(true))
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Listeners", "LISTENERS", 
							"syslog server "+listenerAccountInfo.getName()+" has stopped");
			} catch(Exception e) {
				log.error("Failed to stop syslog server "+listenerAccountInfo.getName(), e);
			}
			
			// Closing the forwarders has its own try block so it still runs when the server
			// shutdown throws.
			try {
				final String sourceId = listenerAccountInfo.getId();
				ZalmerioDataMessagesListener.getInstance().closeForwarders(4, sourceId);
				
			} catch(Exception e) {
				log.error("Failed to stop syslog server "+listenerAccountInfo.getName(), e);
			}
		} catch(Throwable e) {
			log.error("Failed to stop Syslog instance "+listenerAccountInfo.getName(), e);
			return true;
		} finally {
			// Whatever happens above, the status ends at 1 and the method returns true.
			setStatus(1);
		}
		return true;
		
	}

	@Override
	public void updateStatus() {
		isRunning();
		
	}
	@Override
	public boolean isRunning() {
		return super.isRunning();
	}
	
}
