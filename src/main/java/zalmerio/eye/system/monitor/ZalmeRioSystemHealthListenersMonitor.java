/*
 * Checks every runnable listener account on each pass, tries to init listeners that are not
 * running, and writes per-listener and overall severity to the listeners repository data. A
 * listener whose init fails gets severity 3. If "downTimeAlert" is positive, the time of its first
 * failure is kept across passes in failureListeners, and only after the failure has lasted that
 * long does it get severity 4 and an alert. On the master with alerting on, it sends a failure
 * alert, or a positive alert once the listener runs, each gated by SystemAlertsManager.
 */
package zalmerio.eye.system.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerInstance;
import zalmerio.eye.media.listeners.ListenerInstanceInitResponse;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthRepositoryData;

public class ZalmeRioSystemHealthListenersMonitor extends ZalmeRioSystemHealthMonitor
{
	/**
	 * Stays -1 unless init reads "downTimeAlert"; at zero or below the failure delay is off, and a
	 * failed init may alert at once.
	 */
	protected long minFailureTime = -1;
	protected int downtimeSeverity = 4;
	/**
	 * Listener id mapped to the time its current failure was first seen; it is rebuilt on every
	 * pass.
	 */
	protected HashMap<String,Long> failureListeners = new HashMap<String,Long>();

	public ZalmeRioSystemHealthListenersMonitor()
	{
		super();
	}

	public void init()
	{
		super.init();
		SystemHealthRepositoryListenersData listenersData=(SystemHealthRepositoryListenersData)data;
		// Without config, minFailureTime stays -1.
		if (config != null)
			minFailureTime = config.getPropertyAsTime("downTimeAlert", "");
	}

	@Override
	public void monitor()
	{
		SystemHealthRepositoryListenersData listenersData=(SystemHealthRepositoryListenersData)data;
		ListenersManager mgr = ListenersManager.getInstance();

		List<ListenerAccountInfo> accounts = ListenersManager.getInstance().getAllListenerAccountInfos();
		ArrayList<SystemHealthRepositoryListenerData> listeners = new ArrayList<SystemHealthRepositoryListenerData>();
		int globalSevrity = 0;
		// Make snapshot
		HashMap<String,Long> newFailureListeners = new HashMap<String,Long>();


		if (accounts!=null && !accounts.isEmpty())
		{
			for(int j=0;j<accounts.size();j++)
			{
				ListenerAccountInfo listenerAccountInfo = accounts.get(j);

				ListenerInstance listenerInstance = mgr.getListenerInstance(listenerAccountInfo.getId());
				// Accounts with no instance are left out of the listener list entirely.
				if (listenerInstance==null)
					continue;

				ListenerAccount listenerAccount = listenerInstance.getListenerAccount();

				// A listener that is not runnable is neither listed nor carried into the new
				// failure map, so its failure clock resets.
				if (!listenerInstance.isRunnable(true))
					continue;

		    	SystemHealthRepositoryListenerData listenerData = new SystemHealthRepositoryListenerData(listenerAccountInfo.getId());
	    		listenerData.setName(listenerAccount.getAccountName());
	    		listenerData.setSummary(listenerAccount.getShortSummary());
	    		listenerData.setSeverity(0);

	    		boolean sendAlert=false;
				boolean initOk = true;
				ListenerInstanceInitResponse response = null;

				// Only enabled listeners that are neither shutting down nor stopped are checked
				// and can alert; the rest are listed with severity 0.
				if (listenerAccount.isEnabled() && !(listenerInstance.isShuttingDown() || listenerInstance.isStopped()))
				{
					sendAlert=true;


			        initOk=listenerInstance.isRunning();
			        //Try to init Listener

			        if (!initOk)
			        {
			        	// An init is tried on each pass while the listener is not running; it
			        	// counts as successful only with a response that reports success.
			        	response = listenerInstance.init();
	        			initOk = response!=null && response.isInitSuccessfull();

	        			if (!initOk)
	        				listenerData.setSeverity(3);
			        }

			        if (!initOk && minFailureTime>0)
			        {
			        	Long now = System.currentTimeMillis();
			        	// With a 5-minute delay, the first failure at t0 is recorded without an
			        	// alert; a pass at t0 plus 3 minutes stays quiet, and from t0 plus 5
			        	// minutes on the pass alerts with severity 4.
			        	Long l = failureListeners.get(listenerAccountInfo.getId());
			        	if (l==null)
			        	{
			        		l = new Long(now);
			        		sendAlert=false;
			        	}
			        	else
			        	{
			        		if (now-l < minFailureTime)
			        			sendAlert=false;
			        	}
			        	// Put the original/updated down time
			        	newFailureListeners.put(listenerAccountInfo.getId(), l);
			        	if (sendAlert)
			        		listenerData.setSeverity(4);
			        }

			        // The overall severity is the highest severity among the checked listeners.
			        if (globalSevrity < listenerData.getSeverity())
			        {
			        	globalSevrity = listenerData.getSeverity();
			        }
			        listenerData.setListenerStatus(listenerInstance.getStatusDesc());

					if (!initOk && listenerInstance!=null && listenerInstance.getErrorMsg()!=null)
						listenerData.setErrorMessage(listenerInstance.getErrorMsg());
				}
				else
				{
                    listenerData.setSeverity(0);
                    listenerData.setListenerStatus(listenerAccount.isEnabled()? listenerInstance.getStatusDesc() : "Stopped");
				}
                listenerData.updateLastTime();
                listeners.add(listenerData);
                // Alerts need the check path above (sendAlert), the master role and alerting
                // enabled; the key is the monitor key, an underscore and the listener id.
                if (sendAlert && Configuration.getInstance().isMaster() && config.isDoAlert())
                {
                	String key = getKey()+"_"+listenerAccountInfo.getId();

	    			// Failure alerts also need shouldSendAlert to pass for this key and policy;
	    			// the init error message, if any, becomes the reason.
	    			if (!initOk && SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.LISTENERS, key,config.getAlertPolicyId()))
					{
		            	//set message:
		            	StringBuffer message = new StringBuffer();

			            message.append("Listeners alert monitor: listener = ");
			            message.append(listenerAccount.getAccountName());
			            message.append(" (").append(listenerAccount.getShortSummary()).append(")");
			            message.append(" is ");
			    		message.append("Unable to start ");

	            		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.LISTENERS, key, config.getAlertPolicyId(),
		            			config.getAlertTemplateId(),2,"SYSTEM_HEALTH", message.toString());
		            	HashMap<String, Object> extraData = new HashMap<String, Object>();
		            	extraData.put("ALERT_SUBJECT", "");
		            	extraData.put("LISTENER_NAME", listenerAccount.getAccountName());
		            	extraData.put("LISTENER_DESC", listenerAccount.getShortSummary());
		            	extraData.put("REASON", response!=null && response.getErrorMessage() !=null ? response.getErrorMessage() : "");
		            	alert.setExtraData(extraData);
		            	SystemAlertsManager.getInstance().addAlert(alert);
					}
					else if (initOk && SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.LISTENERS, key))
					{
		            	//set message:
		            	StringBuffer message = new StringBuffer();

			            // Sent when the listener is running, if shouldSendPositiveAlert allows it
			            // for this key; it uses the positive template.
			            message.append("Listeners positive alert monitor: listener = ");
			            message.append(listenerAccount.getAccountName());
			            message.append(" (").append(listenerAccount.getShortSummary()).append(")");
			            message.append(" is ");

			            message.append("started successfully ");

	            		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.LISTENERS, key, config.getAlertPolicyId(),
		            			config.getAlertPositiveTemplateId(),2,"SYSTEM_HEALTH", message.toString());
	            		alert.setPositive(true);
		            	HashMap<String, Object> extraData = new HashMap<String, Object>();
		            	extraData.put("ALERT_SUBJECT", "");
		            	extraData.put("LISTENER_NAME", listenerAccount.getAccountName());
		            	extraData.put("LISTENER_DESC", listenerAccount.getShortSummary());
		            	alert.setExtraData(extraData);
		            	SystemAlertsManager.getInstance().addAlert(alert);
					}
                }
			}
		}

		// Replacing the map drops any listener that did not fail on this pass, so a later failure
		// starts a new clock.
		failureListeners = newFailureListeners;
		listenersData.setSeverity(globalSevrity);
		listenersData.setListeners(listeners);
		listenersData.updateLastTime();
	}
	@Override
	protected SystemHealthRepositoryData createData()
	{
		return new SystemHealthRepositoryListenersData(getKey());
	}

}
