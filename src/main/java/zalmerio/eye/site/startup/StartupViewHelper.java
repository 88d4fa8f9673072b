/*
 * Detects applications on the local machine and on remote hosts by running each wizard's signature
 * helpers, keeps the results in a StartupViewModel, and hands configuration, report, health and
 * index generation to a StartupRunner. The detection methods update progress counters and
 * completion flags that a caller can poll through the getters while the work runs, and they post
 * readable messages to a StartupViewHelperStatus. Remote work first calls connect, which picks a
 * Media by the host's account, records the OS type in the host's properties, and writes any
 * failure into the host message. Detection and validation then run signatures against that media
 * and close it in a finally block. createConf must run before the generate methods, because it
 * creates the runner they call. stop() sets a flag that the detection loops check between wizards
 * and also stops the runner.
 */
package zalmerio.eye.site.startup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationDiscoveryResult;
import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaDataCategoriesManager;
import zalmerio.eye.meta.MetaDataCategory;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.MetaDataSearchQuery;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;

public class StartupViewHelper {
	protected static final Logger log = Logger.getLogger(StartupViewHelper.class);
	
	public static final String STARTUP_HELPER_TYPE = "StartupViewHelper";
	/**
	 * Read once when the class loads, from the "wizard.threadCount" property with 3 as the
	 * default. It is the batch size for multithreaded network detection, and any value of 1 or
	 * less selects the single-threaded path.
	 */
	public static final int THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.threadCount", 3);
	
	/**
	 * Evaluated once for each instance, when the instance is constructed, so later changes to the
	 * dashboard component are not seen by this helper.
	 */
	protected boolean dashboardEnabled = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
	
	protected StartupViewModel model = null;
	protected StartupRunner runner = null;
	
	/**
	 * Each generation method sets its flag to false before it works and back to true afterwards,
	 * so a poller sees false only while that step is running.
	 */
	protected boolean isConfCreationFinished = false;
	protected boolean isHealthGenerationFinished = false;	
	protected boolean isReportsGenerationFinished = false;	
	protected boolean isIndexGenerationFinished = false;
	protected FilterCollection filterCollection = null;
	
	/**
	 * Local progress counters; detectLocalApps resets all of them at its start.
	 */
	protected boolean isLocalDetectionCompleted = false;
	protected int numberOfLocalAppsToDetect = 0;
	protected int numberOfLocalAppsCompleted = 0;
	protected int numberOfLocalAppsFound = 0;
	
	protected boolean isNetworkDetectionCompleted = false;
	protected int numberOfNetworkAppsToDetect = 0;
	/**
	 * Both counters hold -1 while connect is running and become 0 once it returns, so a poller can
	 * tell "still connecting" apart from "detecting, nothing found yet".
	 */
	protected int numberOfNetworkAppsCompleted = -1;
	protected int numberOfNetworkAppsFound = -1;
	
	protected boolean isStopped = false;
	protected CPULimitation cpuLimit = null;
	
     /**
      * -1 means unset: createConf passes a limit to the runner only when it differs from -1, and
      * only when it first creates the runner.
      */
     protected double dashboardCpuLimit = -1;
     protected double indexCpuLimit = -1;
     protected double reportsCpuLimit = -1;
     
	/**
	 * May be replaced through setStartupViewHelperStatus; the detection code checks it for null
	 * before posting messages.
	 */
	protected StartupViewHelperStatus status = null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////

	public StartupViewHelper(UserSecurity user) {		
		// The runner is not built here; createConf creates it on first use.
		model = new StartupViewModel();
		status = new StartupViewHelperStatus();
	}// StartupViewHelper() ends	
		
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void detectLocalApps(UserContext userContext, WizardInfo[] wizards) {
		ArrayList localApps = new ArrayList();
		ArrayList apps = null;
		
		WizardInfo wizardInfo = null;
		
		// The JVM's OS name goes into props under "osType", which each signature's accept() checks
		// before it is run.
		String osType = System.getProperty("os.name");
		Properties props = new Properties();
		
		isLocalDetectionCompleted = false;		
		numberOfLocalAppsToDetect = wizards.length;
		numberOfLocalAppsCompleted = 0;
		numberOfLocalAppsFound = 0;
		
		props.put("osType", osType);
			
		if (status != null)
			status.addStatus("Detecting known applications on local machine");
										
		// isStopped() is checked before each wizard; after a stop, the apps found so far are still
		// stored in the model and the completion flag is still set.
		for (int i = 0; !isStopped() && i < wizards.length; ++i) {
			try {
				wizardInfo = wizards[i];
				if (!wizardInfo.isVisible())
					continue;
				
				apps = detectLocalApp(userContext, wizardInfo, props);
				
				if (apps != null && apps.size() > 0) {
					for (int j = 0; j < apps.size(); ++j) {
						++numberOfLocalAppsFound;
						
						localApps.add(apps.get(j));
						
						if (status != null) {
							StartupApplication app = (StartupApplication) apps.get(j);
							status.addStatus("Detected application " + app.getName());
						}
					}
				}
			}// if exception occurred
			catch (Throwable e) {}
				
			++numberOfLocalAppsCompleted;				
			
			try {
				// Each visible wizard is followed by a 300 ms pause, so ten visible wizards add
				// about three seconds to detection.
				Thread.sleep(300);
			} 
			catch(InterruptedException e) {}
		}// for ends
		
		model.setLocalApps(localApps);
		// The selected count is set to the size of the whole list, which includes apps that
		// detectLocalApp marked unselected because their metadata already exists.
		setNumberOfSelectedLocalApps(localApps.size());
		
		// Set last, so a poller that sees true also finds the model already updated.
		isLocalDetectionCompleted = true;
	}// detectLocalApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private ArrayList detectLocalApp(UserContext userContext,WizardInfo wizardInfo, Properties props) {		
		ArrayList apps = new ArrayList();
		ArrayList applicationSignatures = null;
		
		StartupApplication app = null;		
		HashMap wizardsSignatures = null;		
		ArrayList typeSignatures = null;		
		WizardSignature wizardSignature = null;		
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		ApplicationSignature applicationSignature = null;		
		ApplicationDiscoveryResult result = null;
		
		wizardsSignatures = wizardInfo.getWizardSignatures();
		typeSignaturesIterator = wizardsSignatures.values().iterator();
		while (typeSignaturesIterator.hasNext()) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); ++i) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				if (wizardSignature == null || !wizardSignature.accept(props))
					continue;
				signatureHelper = wizardSignature.getWizardSignatureHelper();
				// Unix helpers receive the lowercased OS name, for example "Linux" becomes
				// "linux".
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper).setOsType(props.getProperty("osType").toLowerCase());
				}
				result = signatureHelper.discover();
				// A null result, or one that reports nothing discovered, adds no apps.
				if (result == null || !result.isDiscovered())
					continue;
				applicationSignatures = result.getApplicationSignatures();
				if (applicationSignatures == null)
					continue;
				for (int j = 0; j < applicationSignatures.size(); ++j) {
					applicationSignature = (ApplicationSignature) applicationSignatures.get(j);
					
					app = new StartupApplication();
					app.setWizardId(applicationSignature.getWizardId());
					String id = applicationSignature.getId();
					// Uniqueness is checked only against apps built in this call, that is, against
					// this wizard's own results.
					id = getUniqueId(apps,id);
					app.setId(id);
					app.setName(applicationSignature.getName());
					// The type comes from the wizard's metadata rather than from the signature; it
					// keys the metadata lookup and the per-type grouping used for network hosts.
					app.setType(wizardInfo.getMetaData().getApplication());
					app.setPath(applicationSignature.getPath());
					app.setVersion(applicationSignature.getVersion());
					app.setCanBeExecuted(applicationSignature.isCanBeExecuted());
					app.setMessage(applicationSignature.getMessage());
					
					// With a null host the lookup uses "localhost". An app whose metadata already
					// exists is kept but unselected, and it gets "Already exists" only if the
					// signature left no message of its own.
					if (isAppMetaDataExists(app,null)) {
					    app.setSelected(false);
					    if (app.getMessage() == null || app.getMessage().equals(""))
					       app.setMessage("Already exists");
				    }
					
					apps.add(app);
					
					// The audit text gets an error suffix only for apps that cannot be executed,
					// e.g. "Detected application X on localhost. error is <message>".
					String error = "";
					if (!app.isCanBeExecuted()) 
						error = " error is " + app.getMessage();
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "detection",
														"WIZARDS", "Detected application " + app.getName() + " on localhost." + error);
				}// for ends
			}// for ends
		}// while ends
		
		return apps;		
	}// detectLocalApp() ends
	
	// check exist of app meta data
	public boolean isAppMetaDataExists(StartupApplication app,NetworkHost networkHost) {
		boolean isAppMetaDataExists = false;
					   
		MetaDataSearchQuery mdQuery = buildMetaDataSearchQuery(app,networkHost);
		HashSet metaDatas = getMetaDatasByQuery(mdQuery,false);
        if (metaDatas != null && metaDatas.size() > 0)
        	isAppMetaDataExists = true;
		
		return isAppMetaDataExists;
	}// isAppMetaDataExists() ends	
		
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void addLocalApp(StartupApplication app) {
		model.addLocalApp(app);		
	}// addLocalApp() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
		
	public void detectNetworkApps(UserContext userContext, WizardInfo[] wizards, NetworkHost networkHost) {
		StartupApplication app = null;
		ArrayList networkApplications = new ArrayList();
		
		HashMap applicationsCountByType = new HashMap();
		int count = 0;
		
		isNetworkDetectionCompleted = false;
		numberOfNetworkAppsToDetect = wizards.length;
		numberOfNetworkAppsCompleted = -1;
		numberOfNetworkAppsFound = -1;
		
		// connect reports failures by setting the host message instead of throwing, so the message
		// is checked right after.
		Media media = connect(networkHost);
		
		numberOfNetworkAppsCompleted = 0;
		numberOfNetworkAppsFound = 0;
		
		// On failure the method returns before the try block with both counters at 0, and the host
		// is not added to the model.
		if (media == null || networkHost.getMessage() != null) {
			isNetworkDetectionCompleted = true;			
			return;
		}
		try {
			// Batches of threads are used only for TelShManager media with THREAD_COUNT above 1;
			// all other media, Windows authentication included, run one wizard at a time.
			if (THREAD_COUNT > 1 && media instanceof TelShManager)
				detectNetworkAppsMultiThreaded(wizards,networkHost, media, networkApplications,applicationsCountByType);
			else
				detectNetworkAppsSingleThreaded(wizards,networkHost, media, networkApplications,applicationsCountByType);
			
			if (networkApplications.size() > 0) {
						
				for(int i=0; i < networkApplications.size(); i++) {
					app = (StartupApplication) networkApplications.get(i);		
				    // The map holds, for each type, how many apps both detection paths found on
				    // this host, so every app's type has an entry.
				    count = ((Integer) applicationsCountByType.get(app.getType())).intValue();
				
				    // A failing app whose type has more than one detected app is collapsed: only
				    // the first failing app of that type is added, renamed to its category name or
				    // to its type. Example: three apps of type T with two failing gives the
				    // executable one unchanged plus one renamed failing entry.
				    if (!app.isCanBeExecuted() && count > 1)
				    {
				       if (networkHost.getAppByType(app.getType(),true) == null) // no app of this type in error state yet
				       {
				    	   MetaDataCategoriesManager catMgr = MetaDataCategoriesManager.getInstance();
				           MetaDataCategory cat = catMgr.getMetaDataCategory(app.getType());
				           if (cat != null)
				              app.setName(cat.getName());
				           else
				        	  app.setName(app.getType());
				              
				           networkHost.addApp(app);
				       }
				    }
				    else{
				       networkHost.addApp(app);
				    }	
				    
				    String error = "";
					if (!app.isCanBeExecuted()) 
						error = " error is " + app.getMessage();
					
					// Only Telnet and Windows account types supply a user name; any other account
					// leaves it empty, giving "@host" in the audit text.
					String username = "";
					if (networkHost.getAccount() instanceof TelnetAccount)
						username = ((TelnetAccount)networkHost.getAccount()).getUserName();
					else if (networkHost.getAccount() instanceof WinAuthenticationAccount)
						username = ((WinAuthenticationAccount)networkHost.getAccount()).getUser();
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "detection",
														"WIZARDS", "Detected application " + app.getName() + " on " + username + "@" + networkHost.getHost() + "." + error);
				}// for ends
			}// if ends			
		} // try ends
		catch (Exception e) {
			// Errors are logged and then dropped; the host is still added afterwards if it has no
			// message.
			log.error("An error occurred while detecting applications on host " + networkHost.getHost(), e);
		} // catch ends
		finally {
			// Windows media get a second close(true) after the plain close().
			if (media != null) {
				media.close();
				if (media instanceof WinAuthenticationMedia)
					((WinAuthenticationMedia)media).close(true);
			}
		}//finally ends
		if (networkHost.getMessage() == null)
			model.addNetworkHost(networkHost);
		
		isNetworkDetectionCompleted = true;
	}// detectNetworkApps() ends
	
	/**
	 * Runs wizards in batches of up to THREAD_COUNT threads: each batch is started, then fully
	 * joined before the next begins. The inner loop advances i together with j, and the --i after
	 * it cancels the outer ++i. Example with THREAD_COUNT 3 and 7 wizards: batches 0-2, 3-5 and 6.
	 * A stop request is seen only between batches.
	 */
	private void detectNetworkAppsMultiThreaded(final WizardInfo[] wizards, final NetworkHost networkHost, final Media media, final ArrayList networkApplications, final HashMap applicationsCountByType) 
	{
		final Thread[] threads = new Thread[THREAD_COUNT];
		
		for (int i = 0; !isStopped() && i < wizards.length; ++i) {
			int threadCount = 0;			
			for (int j = 0; j < threads.length && i < wizards.length; ++i, ++j) {
				// A final copy of the index is needed because the anonymous Runnable can capture
				// only final locals.
				final int index = i;
				threadCount++;
				threads[j] = new Thread(new Runnable() {
					public void run() {
						try {
							WizardInfo wizardInfo = wizards[index];
							if (!wizardInfo.isVisible())
								return;
							// All threads of a batch share the same media and host objects.
							ArrayList apps = detectNetworkApp(wizardInfo, networkHost, media);					
							if (apps != null && apps.size() > 0) {
								// the shared result collections are not thread safe
								synchronized (networkApplications) {
									for (int k = 0; k < apps.size(); ++k) {
										++numberOfNetworkAppsFound;
										StartupApplication app = (StartupApplication) apps.get(k);
										networkApplications.add(app);
										boolean noAppsByType = applicationsCountByType.get(app.getType()) == null;
										int count = noAppsByType ? 0 : 
											((Integer) applicationsCountByType.get(app.getType())).intValue();
										// An absent entry counts as 0, so the first app of a type
										// stores 1, the second stores 2.
										applicationsCountByType.put(app.getType(), new Integer((++count)));
									}
								}
							}
						}// if exception occurred
						catch (Throwable e) {}
						
						// Reached after a swallowed exception as well; a hidden wizard returns
						// early and is not counted.
						++numberOfNetworkAppsCompleted;	
					}// run() ends
				});
				
				threads[j].start();
			}// for ends
			
			--i;
			// Joins only the threads started in this batch, because the array is reused and may
			// still hold finished threads from an earlier, larger batch.
			for (int t = 0; t < threadCount; ++t) {
				try {
					threads[t].join();
				}
				catch (InterruptedException e) {}
			}// for ends
		}// for ends
	}// detectNetworkAppsMultiThreaded() ends
	
	/**
	 * Does the same per-wizard work as the threaded version one wizard at a time, checking
	 * isStopped() before each wizard and swallowing each wizard's failures.
	 */
	private void detectNetworkAppsSingleThreaded(WizardInfo[] wizards, NetworkHost networkHost, Media media, ArrayList networkApplications, HashMap applicationsCountByType) {
		StartupApplication app = null;
		WizardInfo wizardInfo;
		ArrayList apps = null;
		for (int i = 0; !isStopped() && i < wizards.length; ++i) {
			try {
				wizardInfo = wizards[i];
				if (!wizardInfo.isVisible())
					continue;
				
				apps = detectNetworkApp(wizardInfo, networkHost, media);
				
				if (apps != null && apps.size() > 0) {
					for (int j = 0; j < apps.size(); ++j) {
						++numberOfNetworkAppsFound;
						
						app = (StartupApplication) apps.get(j);
						networkApplications.add(app);						
						boolean noAppsByType = applicationsCountByType.get(app.getType()) == null;
						// Example: the first app of type T stores 1 and the second stores 2, which
						// detectNetworkApps then reads as count 2.
						int count = noAppsByType ? 0 : ((Integer) applicationsCountByType.get(app.getType())).intValue();					
						applicationsCountByType.put(app.getType(), new Integer((++count)));						
					}						
				}					
			}// if exception occurred
			catch (Throwable e) {}
			
			++numberOfNetworkAppsCompleted;
		}// for ends	
	}// detectNetworkAppsSingleThreaded() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void addNetworkAppToHost(int index, StartupApplication app) {
		model.addNetworkAppToHost(index, app);		
	}// addNetworkAppToHost() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private Media connect(NetworkHost networkHost) {		
		Media media = MediaManager.newInstace().getMediaByAccount(networkHost.getAccount());
		String osType = null;
		
		if (media != null) {
			if (networkHost.getAccount() instanceof AuthenticationAccount) {
				// The previous OS type is saved before it is overwritten with "Windows"; that
				// saved value, not "Windows", is what goes into the properties.
				osType = networkHost.getOsType();
				networkHost.setOsType("Windows");
				((AuthenticationMedia) media).setAccount((AuthenticationAccount) networkHost.getAccount());
				// With a null or empty user no connection is attempted and no message is set, so
				// the caller goes on to detection.
				if (((AuthenticationAccount) networkHost.getAccount()).getUser() != null && 
						!((AuthenticationAccount) networkHost.getAccount()).getUser().equals("")) {
					((AuthenticationMedia) media).setPath("\\\\" + networkHost.getHost());
					if (media instanceof WinAuthenticationMedia)
						((WinAuthenticationMedia)media).setGoToHome(true);
					boolean connected = media.connect(networkHost.getAccount());
					if (!connected) {					
					   networkHost.setMessage("Connection to host could not be established");
					}
					// After the test connection, go-to-home is switched off again, and a connected
					// Windows media is closed with close(true) before it is returned.
					if (media instanceof WinAuthenticationMedia) {
						((WinAuthenticationMedia)media).setGoToHome(false);
						if (connected)
						    ((WinAuthenticationMedia)media).close(true);
					}					
				}
			}
			else {
				// The return value is not checked here; only a TelShManager is asked whether it is
				// connected, so other media types never get a connection message from this branch.
				media.connect(networkHost.getAccount());
				if (media instanceof TelShManager) {
					if (!((TelShManager) media).isConnected()) {
						 networkHost.setMessage("Connection to host could not be established");
					}
					else {
						osType = ((TelShManager) media).getOsType();
						if (osType != null)
							networkHost.setOsType(osType);
						else {
							networkHost.setMessage("An error occurred while getting data from host");
						}						
					}
				}
			}
			Properties props = new Properties();
			// Properties are replaced only when an OS type is known; otherwise the host keeps
			// whatever properties it already had.
			if (osType != null) {
				props.put("osType", osType);		
				networkHost.setProperties(props);
			}				
		}// if ends		
		else {		
			// No media for the account is reported as an unresolved host; callers see this through
			// the host message.
			networkHost.setMessage("Host could not be resolved");
		}
		
		return media;		
	}// connect() ends	
	
	/**
	 * Works like detectLocalApp, with these differences: signatures are accepted against the
	 * host's properties; the helper receives the media (only for TelShManager), the account and
	 * the host name; ids are prefixed with the host name; auditing is left to detectNetworkApps.
	 */
	private ArrayList detectNetworkApp(WizardInfo wizardInfo, NetworkHost networkHost, Media media) {
		ArrayList apps = new ArrayList();
		ArrayList applicationSignatures = null;
		
		StartupApplication app = null;		
		HashMap wizardsSignatures = null;		
		ArrayList typeSignatures = null;		
		WizardSignature wizardSignature = null;		
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		ApplicationSignature applicationSignature = null;		
		ApplicationDiscoveryResult result = null;
		
		wizardsSignatures = wizardInfo.getWizardSignatures();		
		typeSignaturesIterator = wizardsSignatures.values().iterator();
		while (typeSignaturesIterator.hasNext()) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); ++i) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				if (wizardSignature == null || !wizardSignature.accept(networkHost.getProperties()))
					continue;
				signatureHelper = wizardSignature.getWizardSignatureHelper();
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper).setOsType(networkHost.getProperties().getProperty("osType").toLowerCase());
				}
				if (media instanceof TelShManager)
					signatureHelper.setMedia(media);
				signatureHelper.setAccount(networkHost.getAccount());
				signatureHelper.setHost(networkHost.getHost());
				result = signatureHelper.discover();
				if (result == null || !result.isDiscovered())
					continue;
				applicationSignatures = result.getApplicationSignatures();
				if (applicationSignatures == null)
					continue;
				for (int j = 0; j < applicationSignatures.size(); ++j) {
					applicationSignature = (ApplicationSignature) applicationSignatures.get(j);
					
					app = new StartupApplication();
					app.setWizardId(applicationSignature.getWizardId());
					// For example host "srv1" and signature id "db" give "srv1_db".
					String id = networkHost.getHost() + "_" + applicationSignature.getId();
					id = getUniqueId(apps,id);
					app.setId(id);
					app.setName(applicationSignature.getName());
					app.setType(wizardInfo.getMetaData().getApplication());
					app.setPath(applicationSignature.getPath());
					app.setVersion(applicationSignature.getVersion());
					app.setCanBeExecuted(applicationSignature.isCanBeExecuted());
					app.setMessage(applicationSignature.getMessage());
					
					// Passing the host makes the metadata lookup use its host name instead of
					// "localhost".
					if (isAppMetaDataExists(app,networkHost)) {
					    app.setSelected(false);
					    if (app.getMessage() == null || app.getMessage().equals(""))
					    app.setMessage("Already exists");
				    }
					apps.add(app);
				}// for ends
			}// for ends
		}// while ends
		
		return apps;
	}// detectNetworkApp() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	// get unique id of application
	public String getUniqueId(ArrayList apps,String id) {
		String uniqueId = id;
		StartupApplication app = null;
		for(int i=0; i < apps.size(); i++) {
			app = (StartupApplication) apps.get(i);				
			if (app.getId().startsWith(uniqueId)) {
			  	uniqueId = createNextId(uniqueId);
			}				
		}
		
		return uniqueId;
	}// getUniqueId() ends	
	
	// increments a trailing "_<number>" suffix, or appends "_1"
    private String createNextId(String id) {
		// Null and empty ids are returned unchanged.
		if (id == null || id.length() == 0)
		  return id;
		Pattern p = Pattern.compile("\\w+_(\\d+)");
		Matcher m = p.matcher(id);
		if (m.matches()) {
			String group = m.group(1);
			int start = m.start(1);
			// A digit run too long for an int makes parseInt throw NumberFormatException.
			int v = Integer.parseInt(group);
			return id.substring(0, start) + (v + 1);
		}
		else {
			return id + "_1";
		}
	}// createNextId() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void createConf(UserContext userContext) {
		setConfCreationFinished(false);
		
		if (runner == null) {
			runner = new StartupRunner(this);
			if (cpuLimit != null)
			   runner.setCpuLimit(cpuLimit);
			if (dashboardCpuLimit != -1)   
			  runner.setDashboardCpuLimit(dashboardCpuLimit);
			if (indexCpuLimit != -1)   
			  runner.setIndexCpuLimit(indexCpuLimit);
			if (reportsCpuLimit != -1)   
			  runner.setReportsCpuLimit(reportsCpuLimit);
		}
		runner.setStartupViewHelperStatus(status);
		
		// Clears the per-app statuses left by an earlier run before the runner writes new ones.
		resetAllStatuses();
		
		runner.createConf(userContext);
		
		setConfCreationFinished(true);
	}// createConf() ends
	
    public void createDashboard(UserContext userContext) {
    	// Reports are generated first and system health second, one after the other on the calling
    	// thread.
    	createReports(userContext);
    	createSystemHealth(userContext);
    }
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void createReports(UserContext userContext) {
		// Uses true for the synchronic flag.
		createReports(userContext,true);
	}
	
	/**
	 * Skips the runner when no local or network app is selected, but still ends with the finished
	 * flag set to true.
	 */
	public void createReports(UserContext userContext,boolean synchronic) {
		setReportsGenerationFinished(false);
		if (getNumberOfSelectedLocalApps() > 0 || getNumberOfSelectedNetworkApps() > 0)
		        runner.generateReports(userContext);
		setReportsGenerationFinished(true);
	}// createReports() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void createSystemHealth(UserContext userContext) {
		setHealthGenerationFinished(false);
    	
		// Same guard as for reports: with no selected apps the runner is not called and the flag
		// is simply set to true.
		if (getNumberOfSelectedLocalApps() > 0 || getNumberOfSelectedNetworkApps() > 0)
			runner.generateSystemHealth(userContext);
		
		setHealthGenerationFinished(true);
	}// createSystemHealth() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void createIndex(UserContext userContext) {
		// Uses false for the synchronic flag, which is passed on to the runner's index generation.
		createIndex(userContext,false);
	}
	
	public void createIndex(UserContext userContext,boolean synchronic) {
		setIndexGenerationFinished(false);
		// Only this generation step forwards the synchronic flag to the runner.
		if (getNumberOfSelectedLocalApps() > 0 || getNumberOfSelectedNetworkApps() > 0)
				runner.generateIndex(userContext,synchronic);
		setIndexGenerationFinished(true);
	}// createIndex() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void resetAllStatuses() {
		ArrayList localApps = model.getLocalApps();		
		ArrayList networkHosts = model.getNetworkHosts();
		
		NetworkHost networkHost = null;
		StartupApplication app = null;
		for (int i=0; i < localApps.size(); i++) {
			app = (StartupApplication) localApps.get(i);
			app.resetAllStatuses();
		}
		
		for (int i=0; i  < networkHosts.size(); i++) {			
			networkHost = (NetworkHost) networkHosts.get(i);			
			
			for (int j=0; j < networkHost.getNetworkApps().size(); j++) {
				app = (StartupApplication) networkHost.getNetworkApps().get(j);
				app.resetAllStatuses();				
			}
		}
	}// resetAllStatuses() ends	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void stop() {
		synchronized (this) {
			setStopped(true);
			
			if (runner != null)
				runner.stop();
		}
	}// stop() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void dispose() {
		synchronized (this) {
			// Java monitors are reentrant, so the nested synchronized block inside stop() does not
			// block this thread.
			stop();
		}
	}// dispose() ends	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public StartupViewModel getModel() {
		return model;
	}// getModel() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList getLocalApps() {
		return model.getLocalApps();
	}// getLocalApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList getSelectedLocalApps() {
		return model.getSelectedLocalApps();
	}// getSelectedLocalApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList getNetworkHosts() {
		return model.getNetworkHosts();
	}// getNetworkHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public ArrayList getSelectedNetworkHosts() {
		return model.getSelectedNetworkHosts();
	}// getSelectedNetworkHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public NetworkHost getNetworkHostById(int index) {
		return model.getNetworkHostById(index);
	}// getNetworkHostById() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void removeNetworkHost(NetworkHost networkHost) {
		model.removeNetworkHost(networkHost);
	}// removeNetworkHost() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void clearNetworkHosts() {
		model.clearNetworkHosts();
	}// clearNetworkHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfLocalApps() {
		return model.getNumberOfLocalApps();
	}// getNumberOfLocalApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfHosts() {
		return model.getNumberOfHosts();
	}// getNumberOfHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getMaxHostNum() {
		return model.getMaxHostNum();
	}// getMaxHostNum() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setMaxHostNum(int maxHostNum) {
		model.setMaxHostNum(maxHostNum);
	}// setMaxHostNum() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfSelectedLocalApps() {
		return model.getNumberOfSelectedLocalApps();
	}// getNumberOfSelectedLocalApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setNumberOfSelectedLocalApps(int numberOfSelectedLocalApps) {
		model.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
	}// setNumberOfSelectedLocalApps() ends	
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfSelectedHosts() {
		return model.getNumberOfSelectedHosts();
	}// getNumberOfSelectedHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setNumberOfSelectedHosts(int numberOfSelectedHosts) {
		model.setNumberOfSelectedHosts(numberOfSelectedHosts);
	}// setNumberOfSelectedHosts() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfSelectedNetworkApps() {
		return model.getNumberOfSelectedNetworkApps();
	}// getNumberOfSelectedNetworkApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setNumberOfSelectedNetworkApps(int numberOfSelectedNetworkApps) {
		model.setNumberOfSelectedNetworkApps(numberOfSelectedNetworkApps);
	}// setNumberOfSelectedNetworkApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public FilterCollection getFilterCollection() {
		return filterCollection;
	}// getFilterCollection() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}// setFilterCollection() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isLocalDetectionCompleted() {
		return isLocalDetectionCompleted;
	}// isLocalDetectionCompleted() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setLocalDetectionCompleted(boolean isLocalDetectionCompleted) {
		this.isLocalDetectionCompleted = isLocalDetectionCompleted;
	}// setLocalDetectionCompleted() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfLocalAppsToDetect() {
		return numberOfLocalAppsToDetect;
	}// getNumberOfLocalAppsToDetect() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfLocalAppsCompleted() {
		return numberOfLocalAppsCompleted;
	}// getNumberOfLocalAppsCompleted() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfLocalAppsFound() {
		return numberOfLocalAppsFound;
	}// getNumberOfLocalAppsFound() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isNetworkDetectionCompleted() {
		return isNetworkDetectionCompleted;
	}// isNetworkDetectionCompleted() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfNetworkAppsToDetect() {
		return numberOfNetworkAppsToDetect;
	}// getNumberOfNetworkAppsToDetect() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfNetworkAppsCompleted() {
		return numberOfNetworkAppsCompleted;
	}// getNumberOfNetworkAppsCompleted() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfNetworkAppsFound() {
		return numberOfNetworkAppsFound;
	}// getNumberOfNetworkAppsFound() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfLocalAppsDetected() {
		// Returns the same value as getNumberOfLocalApps.
		return model.getNumberOfLocalApps();
	}// getNumberOfLocalAppsDetected() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfAppsCreated() {
		// Runner-based getters return 0 or null until createConf has created the runner.
		if (runner != null)
			return runner.getNumberOfAppsCreated();
		return 0;
	}// getNumberOfAppsCreated() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfAppsReportsCreated() {
		if (runner != null)
			return runner.getNumberOfAppsReportsCreated();
		return 0;
	}// getNumberOfAppsReportsCreated() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfCurrentAppReportsGenerated() {
		if (runner != null)
			return runner.getNumberOfCurrentAppReportsGenerated();
		return 0;
	}// getNumberOfCurrentAppReportsGenerated() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getNumberOfCurrentAppReportsCreated() {
		if (runner != null)
			return runner.getNumberOfCurrentAppReportsCreated();
		return 0;
	}// getNumberOfCurrentAppReportsCreated() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public int getTotalNumberOfApps() {
		// Counts only the selected local apps; network apps are not included.
		return model.getNumberOfSelectedLocalApps();
	}// getTotalNumberOfApps() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public StartupApplication getCurrentApplication() {
		if (runner != null)
			return runner.getCurrentApplication();
		return null;
	}// getCurrentApplication() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getCurrentApplicationName() {
		if (runner != null && runner.getCurrentApplication() != null)
			return runner.getCurrentApplication().getName();
		return null;
	}// getCurrentApplicationName() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public NetworkHost getCurrentHost() {
		if (runner != null)
			return runner.getCurrentHost();
		return null;
	}// getCurrentHost() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getCurrentHostName() {
		if (runner != null && runner.getCurrentHost() != null)
			return runner.getCurrentHost().getHost();
		return null;
	}// getCurrentHostName() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getSystemHealthStatus() {
		if (runner != null) {
			return runner.getSystemHealthStatus();
		}
		return null;
	}// getSystemHealthStatus() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public double getSystemHealthExecutionPercent() {
		if (runner != null) {
			// 0 is returned until a runner exists.
			return runner.getSystemHealthCurrentPercent();
		}
		return 0;
	}// getSystemHealthExecutionPercent() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isConfCreationFinished() {
		return isConfCreationFinished;
	}// isConfCreationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setConfCreationFinished(boolean isConfCreationFinished) {
		this.isConfCreationFinished = isConfCreationFinished;
	}// setConfCreationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isHealthGenerationFinished() {
		return isHealthGenerationFinished;
	}// isHealthGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////	
	
	public void setHealthGenerationFinished(boolean isHealthGenerationFinished) {
		this.isHealthGenerationFinished = isHealthGenerationFinished;
	}// setHealthGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isReportsGenerationFinished() {
		return isReportsGenerationFinished;
	}// isReportsGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setReportsGenerationFinished(boolean isReportsGenerationFinished) {
		this.isReportsGenerationFinished = isReportsGenerationFinished;
	}// setReportsGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isIndexGenerationFinished() {
		return isIndexGenerationFinished;
	}// isIndexGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setIndexGenerationFinished(boolean isIndexGenerationFinished) {
		this.isIndexGenerationFinished = isIndexGenerationFinished;
	}// setIndexGenerationFinished() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isNetworkHostExists(NetworkHost networkHost) {
		// Linear scan that compares hosts with NetworkHost.equals.
		ArrayList networkHosts = model.getNetworkHosts();
		
		NetworkHost tmp = null;
		for (int i=0; i < networkHosts.size(); i++) {			
			tmp = (NetworkHost) networkHosts.get(i);
			if (tmp.equals(networkHost))
				return true;
		}
		
		return false;
	}// isNetworkHostExists() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isWizardSupportedByHost(NetworkHost networkHost, WizardInfo wizardInfo) {
		if (networkHost == null) {
			if (wizardInfo.getSupportedOS() != null && 
					!wizardInfo.getSupportedOS().equals("")) {
				String osType = System.getProperty("os.name");
				if (!osType.toLowerCase().startsWith(wizardInfo.getSupportedOS()))
					return false;
			}			
			return true;
		}// if ends
		return networkHost.isWizardSupportedByHost(wizardInfo);
	}// isWizardSupportedByHost() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public HelperResponseWrapper validateApp(WizardInfo wizardInfo, NetworkHost networkHost, String appType, String path) {
		HelperResponseWrapper wrapper = null;
		
		if (networkHost == null)
			wrapper = validateLocalApp(wizardInfo, appType, path);
		else
			wrapper = validateNetworkApp(wizardInfo, networkHost, appType, path);
		
		return wrapper;
	}// validateApp() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper validateLocalApp(WizardInfo wizardInfo, String appType, String path) {
		HelperResponseWrapper wrapper = null;
		
		// The duplicate check runs first, and the path is only examined when the app was not
		// already detected.
		wrapper = isLocalAppExists(appType, path);
		if (wrapper == null)
			wrapper = isLocalAppPathValid(wizardInfo, path);
		
		return wrapper;
	}// validateLocalApp() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper isLocalAppExists(String appType, String path) {
		HelperResponseWrapper wrapper = null;
		StartupApplication startupApplication = null;
		
		for (int i = 0; i < getLocalApps().size(); ++i) {
			startupApplication = (StartupApplication) getLocalApps().get(i);
			if (startupApplication.getWizardId().equals(appType) && 
					startupApplication.getPath().equals(path)) {
				
				wrapper = new HelperResponseWrapper(false, "Application already detected");
				break;
			}
		}// for ends
		
		return wrapper;
	}// isLocalAppExists() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper isLocalAppPathValid(WizardInfo wizardInfo, String path) {
		HelperResponseWrapper wrapper = null;
		ApplicationDiscoveryResult result = null;
		
		HashMap wizardsSignatures = null;		
		ArrayList typeSignatures = null;		
		WizardSignature wizardSignature = null;		
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		
		Properties props = new Properties();
		String osType = System.getProperty("os.name");
		props.put("osType", osType);
		
		wizardsSignatures = wizardInfo.getWizardSignatures();		
		typeSignaturesIterator = wizardsSignatures.values().iterator();
		
		while (typeSignaturesIterator.hasNext()) {
			typeSignatures = (ArrayList) typeSignaturesIterator.next();
			for (int i = 0; i < typeSignatures.size(); ++i) {
				wizardSignature = (WizardSignature) typeSignatures.get(i);
				if (wizardSignature == null || !wizardSignature.accept(props))
					continue;
				wizardSignature.setDefaultPath(path);
				
				signatureHelper = wizardSignature.getWizardSignatureHelper();
				if (signatureHelper instanceof UnixSignatureHelper) {
					((UnixSignatureHelper) signatureHelper).setOsType(props.getProperty("osType").toLowerCase());
				}
				signatureHelper.setDiscoverByDefaultPathOnly(true);
				result = signatureHelper.discover();
				if (result == null || !result.isDiscovered()) {
					// A null result carries no message, so the next signature is tried.
					if (result != null && result.getMessage() != null) {
						wrapper = new HelperResponseWrapper(false, result.getMessage());
						break;
					}
					continue;
				}
				// Only the first application signature of a successful result is checked.
				ApplicationSignature applicationSignature = (ApplicationSignature) result.getApplicationSignatures().get(0);
				if (!applicationSignature.isCanBeExecuted()) {
					wrapper = new HelperResponseWrapper(false, applicationSignature.getMessage());
					break;
				}
			}// for ends
			
			// The inner break leaves only the for loop, so this check also ends the outer while
			// loop.
			if (wrapper != null)
				break;
		}// while ends
		
		return wrapper;
	}// isLocalAppPathValid() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper validateNetworkApp(WizardInfo wizardInfo, NetworkHost networkHost, String appType, String path) {
		HelperResponseWrapper wrapper = null;
		
		wrapper = isNetworkAppExists(networkHost, appType, path);
		if (wrapper == null)
			wrapper = isNetworkAppPathValid(wizardInfo, networkHost, path);
		
		return wrapper;
	}// validateNetworkApp() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper isNetworkAppExists(NetworkHost networkHost, String appType, String path) {
		HelperResponseWrapper wrapper = null;
		
		// The duplicate test is delegated to the host's own app list.
		if (networkHost.isAppExists(appType, path))
			wrapper = new HelperResponseWrapper(false, "Application already detected");
		
		return wrapper;
	}// isNetworkAppExists() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected HelperResponseWrapper isNetworkAppPathValid(WizardInfo wizardInfo, NetworkHost networkHost, String path) {
		HelperResponseWrapper wrapper = null;
		ApplicationDiscoveryResult result = null;
		
		HashMap wizardsSignatures = null;		
		ArrayList typeSignatures = null;		
		WizardSignature wizardSignature = null;		
		WizardSignatureHelper signatureHelper = null;
		Iterator typeSignaturesIterator = null;
		
		Media media = connect(networkHost);
		try {			
			if (media == null || networkHost.getMessage() != null)
				return wrapper;
			
			wizardsSignatures = wizardInfo.getWizardSignatures();		
			typeSignaturesIterator = wizardsSignatures.values().iterator();
			
			while (typeSignaturesIterator.hasNext()) {
				typeSignatures = (ArrayList) typeSignaturesIterator.next();
				for (int i = 0; i < typeSignatures.size(); ++i) {
					wizardSignature = (WizardSignature) typeSignatures.get(i);
					if (wizardSignature == null || !wizardSignature.accept(networkHost.getProperties()))
						continue;
					// Discovery is then restricted to this path only, exactly as in the local
					// check.
					wizardSignature.setDefaultPath(path);
					
					signatureHelper = wizardSignature.getWizardSignatureHelper();
					if (signatureHelper instanceof UnixSignatureHelper) {
						((UnixSignatureHelper) signatureHelper).setOsType(networkHost.getProperties().getProperty("osType").toLowerCase());
					}
					if (media instanceof TelShManager)
						signatureHelper.setMedia(media);
					signatureHelper.setAccount(networkHost.getAccount());
					signatureHelper.setHost(networkHost.getHost());
					signatureHelper.setDiscoverByDefaultPathOnly(true);
					result = signatureHelper.discover();
					if (result == null || !result.isDiscovered()) {
						if (result.getMessage() != null) {
							wrapper = new HelperResponseWrapper(false, result.getMessage());
							break;
						}
						continue;
					}
					ApplicationSignature applicationSignature = (ApplicationSignature) result.getApplicationSignatures().get(0);
					if (!applicationSignature.isCanBeExecuted()) {
						wrapper = new HelperResponseWrapper(false, applicationSignature.getMessage());
						break;
					}
				}// for ends
				
				if (wrapper != null)
					break;
			}// while ends
		}// try ends
		catch (Exception e) {
			log.error("An error occurred while checking if path " + path + " is valid on host " + networkHost.getHost(), e);
		}// catch ends
		finally {
			if (media != null) {	
				media.close();
				if (media instanceof WinAuthenticationMedia)
					((WinAuthenticationMedia)media).close(true);
			}
		}//finally ends	
		
		return wrapper;
	}// isNetworkAppPathValid() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	// bulid meta data query
	public MetaDataSearchQuery buildMetaDataSearchQuery(StartupApplication app,NetworkHost networkHost) {
		MetaDataSearchQuery mdQuery = null;
		String host = "localhost";
		
		Properties props = new Properties();
		props.setProperty("application", app.getType());
		if (app.getVersion() != null) {
			if (app.getVersion().compareTo("") != 0)
			   props.setProperty("version", app.getVersion());
		}
		
		if (networkHost != null)
			host = networkHost.getHost();
		
		if (host != null && !host.equals(""))
			props.setProperty("host", host);
		
		if (app.getPath() != null && !app.getPath().equals(""))
			props.setProperty("path", app.getPath());
		
		mdQuery = new MetaDataSearchQuery(props);
		
		return mdQuery;
	}// buildMetaDataSearchQuery() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	// get meta datas by query
	public HashSet getMetaDatasByQuery(MetaDataSearchQuery mdQuery,boolean onlyIds) {
		HashSet metaDatas = null;
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		metaDatas = metaDataMgr.getMetaDatasByQuery(mdQuery,onlyIds);
		return metaDatas;
	}// getMetaDatasByQuery() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isStopped() {
		return isStopped;
	}// isStopped() ends

	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setStopped(boolean isStopped) {
		// Nothing in this class clears the flag again, so after a stop the detection loops run no
		// wizards until setStopped(false) is called.
		this.isStopped = isStopped;
	}// setStopped() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}// isDashboardEnabled() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setCpuLimit(CPULimitation cpuLimit) {
		// Takes effect only if set before createConf first creates the runner.
		this.cpuLimit = cpuLimit;
	}// setCpuLimit() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setStartupViewHelperStatus(StartupViewHelperStatus status) {
		// The detection methods post to this object directly, and createConf hands it to the
		// runner on each call.
		this.status = status;
	}// setStartupViewHelperStatus() ends
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public class HelperResponseWrapper {
		private boolean validated = false;
		private String message = null;
		
		public HelperResponseWrapper(boolean validated, String message) {
			this.validated = validated;
			this.message = message;
		}// HelperResponseWrapper() ends
		
		public boolean isValidated() {
			return validated;
		}// isValidated() ends
		
		public String getMessage() {
			return message;
		}// getMessage() ends
	}// HelperResponseWrapper class ends

    /**
     * -1 means unset; the value reaches the runner only when createConf first creates it, and the
     * same holds for the index and reports limits below.
     */
    public double getDashboardCpuLimit() {
        return dashboardCpuLimit;
    }

    public void setDashboardCpuLimit(double dashboardCpuLimit) {
        this.dashboardCpuLimit = dashboardCpuLimit;
    }

    public double getIndexCpuLimit() {
        return indexCpuLimit;
    }

    public void setIndexCpuLimit(double indexCpuLimit) {
        this.indexCpuLimit = indexCpuLimit;
    }

    public double getReportsCpuLimit() {
        return reportsCpuLimit;
    }

    public void setReportsCpuLimit(double reportsCpuLimit) {
        this.reportsCpuLimit = reportsCpuLimit;
    }

}// StartupViewHelper class ends
