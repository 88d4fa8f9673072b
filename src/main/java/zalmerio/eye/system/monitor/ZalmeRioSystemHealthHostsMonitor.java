/*
 * Checks on each run that every host known to HostsManager resolves by name and that each enabled
 * remote account answers. It records the results in the shared hosts data and the hosts handler,
 * and when this node is master and alerting is on it raises failure or recovery alerts. init
 * builds a config for each host type 0 to 7 and reads limits. monitor runs monitorHosts and then
 * the optional "net use" probe. monitorHosts resolves hosts first, then verifies remote accounts
 * while collecting the keys seen in this run, and alerts last.
 */
package zalmerio.eye.system.monitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.remote.RemoteXplgAccountFilter;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostTypeConfig;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostsData;
import zalmerio.eye.util.ProcessExecuter;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.tools.ZalmerioSystemInfo;

public class ZalmeRioSystemHealthHostsMonitor extends ZalmeRioSystemHealthMonitor {

	/**
	 * Host infos at alert severity are skipped in the per-info alert pass until their failure
	 * count reaches this value; init overrides the default of 2 from "minFailureCount".
	 */
	protected int minFailureCount = 2; 
	/**
	 * Reset in init and cleared by runWindowsNetUse once "net use" fails to execute, after which
	 * that probe stays off for this monitor.
	 */
	protected boolean isSupportNetUse = true; 
	/**
	 * Severity stamped on every host reported as unresolvable; init can replace the default of 4
	 * via "unknownHostSeverity".
	 */
	protected int unknownHostSeverity = 4;
	/**
	 * Calls super.init first, then builds per-type configs only when data is non-null, so a null
	 * data leaves the types map unset while the three fields are still read.
	 */
	@Override
	public void init() {
		super.init();
		SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data;
		if (hostsData != null){
			int severityForConnectionError = config.getPropertyAsInt("severityForConnectionError", 3); 
			HashMap<Integer,SystemHealthRepositoryHostTypeConfig> typesToConfigMap = new HashMap<Integer, SystemHealthRepositoryHostTypeConfig>();
			// Types 0 to 7 each read suffixed keys; for i = 3 these are "recheckTimeLimit.3",
			// "recheckFirstTimeLimit.3", "hosts_3" and "severityForConnectionError.3".
			for (int i = 0; i < 8; i++) {
				SystemHealthRepositoryHostTypeConfig typeConfig = new SystemHealthRepositoryHostTypeConfig();
				// Unlike the first-time limit below, the recheck limit has no unsuffixed fallback
				// and defaults to an empty value.
				typeConfig.setRecheckTimeLimit(config.getPropertyAsTime("recheckTimeLimit" + "." + i, ""));
				typeConfig.setRecheckFirstTimeLimit(config.getPropertyAsTime("recheckFirstTimeLimit" + "." + i
						,config.getProperty("recheckFirstTimeLimit", ""))); 
				
				SystemHealthThresholdsConfiguration thresholdsConfig = config.getThresholdConfig("hosts"+"_"+i);
				typeConfig.setThresholdsConfig(thresholdsConfig);
				typeConfig.setSeverityAlert(getSeverityAlert());
				typeConfig.setSeverityPositve(getSeverityPositiveAlert());
				// Each type's "severityForConnectionError.i" falls back to the base value.
				int typeSeverityForConnectionError =  config.getPropertyAsInt("severityForConnectionError"+"."+i, severityForConnectionError);
				typeConfig.setSeverityForConnectionError(typeSeverityForConnectionError);
				
				typesToConfigMap.put(i ,typeConfig);
			}
			hostsData.setTypesToConfigMap(typesToConfigMap);
		}
		
		minFailureCount = config.getPropertyAsInt("minFailureCount", minFailureCount);
		// Needs both a Windows system and the global property, read from the global Configuration
		// rather than this monitor's config, which defaults to false.
		isSupportNetUse = ZalmerioSystemInfo.isWindows() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.runNetUse", false);
		unknownHostSeverity  = config.getPropertyAsInt("unknownHostSeverity", unknownHostSeverity);
	}

	/**
	 * Host checks and alerts run first; the "net use" step only writes debug output.
	 */
	@Override
	public void monitor() {
		monitorHosts();
		runWindowsNetUse();
	}
	
	/**
	 * Walks every HostInfo, then the remote accounts, then, on master with alerting on, sends
	 * alerts. The unknownHosts set ties the phases together, so a host already reported as
	 * unresolvable gets neither a remote check nor a second alert.
	 */
	protected void monitorHosts(){
		AddressBook addressBook = AddressBook.getInstance();
		HostInfo[] hostsInfo = HostsManager.getInstance().getAllHostInfos();
		boolean foundError = false;
		HashSet<String> unknownHosts = new HashSet<String>();
		int severity = -1;
		// Keys of every host info touched in this run; the handler drops stored remote infos whose
		// keys are missing here.
		HashSet<String> infosKeys = new HashSet<String>();
		
		if (hostsInfo != null){
			// The match is by substring: a host type is ignored when its lowercase form appears
			// anywhere inside this value. With the default "na", the types "NA", "n" and "a" are
			// all ignored.
			String ignoreTypes = Configuration.getInstance().getPropertiesManager().getProperty("system.health.hosts.unknown.ignoreTypes","na");  
			boolean checkForLogs = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.hosts.unknown.checkForLogs",false);
			ArrayList<SystemHealthRepositoryHostInfo> list = new ArrayList<SystemHealthRepositoryHostInfo>();
			SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data;
			for (int i = 0; i < hostsInfo.length; i++) {
				HostInfo hostInfo = hostsInfo[i];
				String host =hostInfo.getHost();
				InetAddress address = null;
				boolean unknownHost = false;
				// Only UnknownHostException marks a host as unknown; any other resolution error is
				// swallowed and the host counts as known.
				try {
					address = InetAddress.getByName(host);
				}catch (UnknownHostException eh){
					unknownHost = true;
				}catch (Exception e) {
				}
				// An info is built and stored for every host, but only unknown ones are changed
				// and queued for alerts.
				SystemHealthRepositoryHostInfo info = new SystemHealthRepositoryHostInfo(host, true);
				String key = info.getInfoKey();
				if (key != null){
					infosKeys.add(key);
				}
				
				// An unresolvable host is not reported if its default account exists and is
				// disabled, if its type is empty or ignored, or, when checkForLogs is on, if its
				// log id list is non-null and empty. A failing account lookup keeps it reported.
				if (unknownHost){
					//check account is enabled, if not stop check
					String accountId = hostInfo.getDefaultAccountId();
					if ((accountId != null) && (accountId.length() > 0)){
						try{
							Account acc = addressBook.getAccountById(accountId);
							if ((acc != null) && (!acc.isEnabled())){
								unknownHost = false;
							}
						}catch (Exception ea){
						}
					}
					if (unknownHost && ((hostInfo.getType() == null) || (hostInfo.getType().length() == 0) || (ignoreTypes.indexOf(hostInfo.getType().toLowerCase()) >= 0))){
						unknownHost = false;
					}
					if (unknownHost){
						//check hostInfo to log..
						if (checkForLogs){
							// A null log id list keeps the host reported; only an empty list
							// clears it.
							if ((hostInfo.getLogIds() != null) && (hostInfo.getLogIds().isEmpty())){
								unknownHost = false;
							}
						}
					}
				}
				// Reported hosts go into list, which drives the first alert loop, and into
				// unknownHosts, which makes the remote and per-info phases skip them.
				if (unknownHost){
					info.setConnectionValid(false);
					info.setConnectionError("Unknown Host");
					list.add(info);
					unknownHosts.add(info.getHost());
					foundError = true;
					info.setSeverity(unknownHostSeverity);
					severity = unknownHostSeverity;
				}
				
				// Every host's info is stored under its key whether or not it is reported, so a
				// host that resolves again replaces its earlier failing entry.
				hostsData.setGlobalHostinfo(info.getInfoKey() , info);
				hostsData.updateLastTime();
			
			}
			List<Account> remoteAccounts = addressBook.getAccountsByFilter(new RemoteXplgAccountFilter());
			
			// When the property is false, remote accounts are checked only where
			// isAllowedMasterOrProcessor(true) allows it.
			boolean checkRemoteAccountInUI = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.checkRemoteAccountsInUI", true);
			boolean doCheck = checkRemoteAccountInUI;
			if (!checkRemoteAccountInUI){
				doCheck = Configuration.getInstance().isAllowedMasterOrProcessor(true);
			}
			
			if ((remoteAccounts != null) && (doCheck)){
				for (int i = 0; i < remoteAccounts.size(); i++) {
					RemoteXplgAccount xplgAccount = (RemoteXplgAccount)remoteAccounts.get(i);
					// Accounts on hosts already reported as unknown are skipped, as are disabled
					// ones.
					if ((unknownHosts.contains(xplgAccount.getHost())) || (!xplgAccount.isEnabled())){
						continue;
					}
					// The stored info from earlier runs is fetched before verifying, and its key
					// is kept so the prune step below retains the entry.
					SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(xplgAccount.getHostName() , SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, xplgAccount.getId(), xplgAccount.getHttpPort());
					
					if (hostInfo != null){
						String key = hostInfo.getInfoKey();
						if (key != null){
							infosKeys.add(key);
						}
					}
					
					try {
				
						// The elapsed time covers verifyRemote only; the optional login check runs
						// after diff is taken.
						long start = System.currentTimeMillis();
						boolean result = RemoteApiHelper.verifyRemote(xplgAccount);
						long diff = (System.currentTimeMillis() - start);
						if (result){
							boolean verifyLogin = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.http.hostverify.verifyLogin", true);
							
							if (verifyLogin){
								RemoteApiHelper.verifyRegisterRemote(xplgAccount);	
							}
						}
						// A previously valid info just gets a new time. Otherwise a fresh info
						// with status 1 replaces it, and its key is collected in case it differs
						// from the stored one.
						if ((hostInfo != null) && (hostInfo.isConnectionValid())){
							hostInfo.setConnectionTime(diff);
							hostInfo.updateLastTime();
							SystemHealthHelper.getHostsHandler().updateHostInfo(hostInfo);
						}else{
							hostInfo = new SystemHealthRepositoryHostInfo(xplgAccount.getHostName(),SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, xplgAccount.getId(), xplgAccount.getHttpPort());
							hostInfo.setStatus(1);
							hostInfo.setConnectionTime(diff);
							String key = hostInfo.getInfoKey();
							if (key != null){
								infosKeys.add(key);
							}
							SystemHealthHelper.getHostsHandler().updateHostInfo(hostInfo);
						}
					}catch (Exception e) {
						// Any exception from either verify call produces an invalid info with
						// status 2 and the exception message, carrying over data from the previous
						// info when one existed.
						SystemHealthRepositoryHostInfo prevInfo = hostInfo;
						hostInfo = new SystemHealthRepositoryHostInfo(xplgAccount.getHostName(),SystemHealthRepositoryHostInfo.REMOTE_ZALMERIO, xplgAccount.getId(), xplgAccount.getHttpPort());
						hostInfo.setConnectionValid(false);
						hostInfo.setConnectionError(e.getMessage());
						hostInfo.setStatus(2);
						
						if (prevInfo != null){
							hostInfo.updateWithPreviousInfo(prevInfo);
						}
						String key = hostInfo.getInfoKey();
						if (key != null){
							infosKeys.add(key);
						}
						SystemHealthHelper.getHostsHandler().updateHostInfo(hostInfo , true);
					}
				}
				
				//remove remote host infos whose keys were not seen in this run
				SystemHealthHelper.getHostsHandler().removeHostInfos(4, infosKeys);
			}
			if (hostsData != null){
				hostsData.updateLastTime();
			}
			
			
			// Alerts go out only from the master node and only when this monitor's config enables
			// alerting.
			if ((Configuration.getInstance().isMaster()) && (config.isDoAlert()) ){
				// do alert...
				
				//create alert for each unknown host
				for (int i = 0; i < list.size(); i++) {
					SystemHealthRepositoryHostInfo info =  list.get(i);
					// Per-host alert keys join the monitor key and the host name, for example K
					// and db1 give "K_db1", and the alerts manager uses them to decide whether to
					// send.
					String key = getKey() + "_" + info.getHost(); 
					if ((!info.isConnectionValid()) && ( SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS , key, config.getAlertPolicyId()))){
						// Sending alert...
						StringBuffer errorBuffer = new StringBuffer();
						StringBuffer message = new StringBuffer();
						message.append("Hosts alert monitor: host = ");
						message.append(info.getHost());
						message.append(" , error = ");
						message.append(info.getConnectionError());
						
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS, key , config.getAlertPolicyId(), 
								config.getAlertTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
						
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("HOST", info.getHost());
						// A connection time of -1 is sent as an empty string; other values are
						// formatted by data.formatTime.
						extraData.put("CONNECTION_TIME",info.getConnectionTime() == -1?"":data.formatTime(info.getConnectionTime()));
						extraData.put("CONNECTION_ERROR", info.getConnectionError());
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					
					}else if ((info.isConnectionValid()) && (SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS , key))){
						StringBuffer errorBuffer = new StringBuffer();
						StringBuffer message = new StringBuffer();
						message.append("Hosts positive alert monitor: host = ");
						message.append(info.getHost());
						
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS, key , config.getAlertPolicyId(), 
								config.getAlertPositiveTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
						alert.setPositive(true);
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("HOST", info.getHost());
						extraData.put("CONNECTION_TIME",info.getConnectionTime() == -1?"":data.formatTime(info.getConnectionTime()));
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}
				
				// The second pass covers every host info held by hostsData, including the remote
				// ones, and uses the info key as the alert key.
				SystemHealthRepositoryHostInfo[] infos = hostsData.getHostsInfos();
				AddressBook book = AddressBook.getInstance();
				
				for (int i = 0; i < infos.length; i++) {
					SystemHealthRepositoryHostInfo systemHealthRepositoryHostInfo = infos[i];
					String templateId = "";
					
					// The prefix picks a template variant by info type: 4 gives "Remote", 2 "SSH",
					// 3 "Windows", and other types keep the plain configured template id.
					switch (systemHealthRepositoryHostInfo.getType()) {
					case 4:
						templateId = "Remote";
						break;
					case 2:
						templateId = "SSH";
						break;
					case 3:
						templateId = "Windows";
						break;
					default:
						break;
					}
					
					// Example with minFailureCount 2: an alert-severity info with failure count 1
					// is skipped, while one with 2 goes on to the alert check.
					if ((unknownHosts.contains(systemHealthRepositoryHostInfo.getHost())) || ((isSeverityAlert(systemHealthRepositoryHostInfo.getSeverity()))&&(systemHealthRepositoryHostInfo.getFailureCount() < minFailureCount))){
						continue;
					}
					//create alert for each host info
					String key = systemHealthRepositoryHostInfo.getInfoKey();
					String typeString = systemHealthRepositoryHostInfo.getTypeAsString();
					
					// Failure alerts depend only on severity and the manager's policy check.
					// Recovery alerts also need a valid connection and positive-level severity.
					if ((isSeverityAlert(systemHealthRepositoryHostInfo.getSeverity())) &&( SystemAlertsManager.getInstance().shouldSendAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS , key, config.getAlertPolicyId()))){
						// Sending alert...
						StringBuffer message = new StringBuffer();
						message.append("Hosts alert monitor: host = ");
						message.append(systemHealthRepositoryHostInfo.getHost());
						if ((typeString != null) && (typeString.length() > 0)){
							message.append(" , type = ");
							message.append(typeString);
						}
						// The account name is resolved through the address book and stays empty
						// when the id is blank or unknown.
						String accountName = "";
						if ((systemHealthRepositoryHostInfo.getAccount() != null) && (systemHealthRepositoryHostInfo.getAccount().length() > 0 )){
							Account acc = book.getAccountById(systemHealthRepositoryHostInfo.getAccount());
							if (acc != null){
								message.append(" , accountName = ");
								message.append(acc.getAccountName());
								accountName = acc.getAccountName();
							}
						}
						String params = "";
						if ((systemHealthRepositoryHostInfo.getParams() != null) && (systemHealthRepositoryHostInfo.getParams().length() > 0)){
							message.append(" , params = ");
							message.append(systemHealthRepositoryHostInfo.getParams());
							params = systemHealthRepositoryHostInfo.getParams();

						}
						message.append(" , error = ");
						message.append(systemHealthRepositoryHostInfo.getConnectionError());
						
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS, key , config.getAlertPolicyId(),
								templateId + config.getAlertTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("HOST", systemHealthRepositoryHostInfo.getHost());
						extraData.put("TYPE", typeString);
						extraData.put("accountName", accountName);
						extraData.put("PARAMS", params);
						extraData.put("CONNECTION_ERROR", systemHealthRepositoryHostInfo.getConnectionError());
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}else if ((systemHealthRepositoryHostInfo.isConnectionValid()) && (isSeverityPositiveAlert(systemHealthRepositoryHostInfo.getSeverity())) && (SystemAlertsManager.getInstance().shouldSendPositiveAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS , key ))){
						// send alert
						StringBuffer message = new StringBuffer();
						message.append("Hosts positive alert monitor: host = ");
						message.append(systemHealthRepositoryHostInfo.getHost());
						// Unlike the failure alert, the recovery alert puts null rather than an
						// empty string under TYPE when the type text is empty.
						String type = null;
						if ((typeString != null) && (typeString.length() > 0)){
							message.append(" , type = ");
							message.append(typeString);
							type = typeString;	
						}
						String accountName = "";

						if ((systemHealthRepositoryHostInfo.getAccount() != null) && (systemHealthRepositoryHostInfo.getAccount().length() > 0 )){
							Account acc = book.getAccountById(systemHealthRepositoryHostInfo.getAccount());
							if (acc != null){
								message.append(" , accountName = ");
								message.append(acc.getAccountName());
								accountName = acc.getAccountName();

							}
						}
						String params = "";

						if ((systemHealthRepositoryHostInfo.getParams() != null) && (systemHealthRepositoryHostInfo.getParams().length() > 0)){
							message.append(" , params = ");
							message.append(systemHealthRepositoryHostInfo.getParams());
							params = systemHealthRepositoryHostInfo.getParams();

						}
						
						SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.HOSTS, key , config.getAlertPolicyId(),
								templateId + config.getAlertPositiveTemplateId(), 2, "SYSTEM_HEALTH", message.toString());
						alert.setPositive(true);
						HashMap<String, Object> extraData = new HashMap<String, Object>();
						extraData.put("ALERT_SUBJECT", "");
						extraData.put("TYPE", type);
						extraData.put("accountName", accountName);
						extraData.put("PARAMS", params);
						extraData.put("HOST", systemHealthRepositoryHostInfo.getHost());
						alert.setExtraData(extraData);
						SystemAlertsManager.getInstance().addAlert(alert);
					}
				}
			}

			
		
		}
	}
	
	/**
	 * Runs only while support is on and debug logging is enabled. The output is only logged, and a
	 * failed execution turns the probe off for later runs.
	 */
	protected void runWindowsNetUse(){
		if ((isSupportNetUse) && (log.isDebugEnabled())){
			ProcessExecuter executer = new ProcessExecuter("net use");
			if (executer.execute()){
				String output = executer.getOutput();
				SystemHealthRepositoryHostsData hostsData = (SystemHealthRepositoryHostsData)data;
				if (log.isDebugEnabled()){
					log.debug("System health net use - " + output);
				}
			}else{
				isSupportNetUse = false;
				
			}
		}
	}
	
	/**
	 * Supplies the hosts-specific data object, keyed by getKey(), that the casts of data in this
	 * class expect.
	 */
	@Override
	protected SystemHealthRepositoryData createData() {
		return new SystemHealthRepositoryHostsData(getKey());
	}
}
