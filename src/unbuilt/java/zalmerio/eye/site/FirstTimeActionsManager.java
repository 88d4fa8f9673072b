/*
 * A single shared instance runs one-time setup on a background thread that init() starts at most
 * once. The setup runs only under a demo license or in development mode, and only while the
 * license is valid and the indicator file under conf/general does not exist. It first writes that
 * file, then detects local applications through the startup wizards and creates their
 * configuration, then reads predefined listener accounts from a JSON file and registers the
 * syslog, HTTP and SAP listeners with the address book. Wizard progress goes into a shared
 * StartupViewHelperStatus, which the status getters read while isRunning reports true. Failures
 * are logged and not thrown to the caller.
 */
package zalmerio.eye.site;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.naming.ColumnNamePattern;
import zalmerio.eye.util.naming.FixedNamePattern;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

public class FirstTimeActionsManager implements Runnable
{
	/**
	 * Limits are read from configuration once per instance; the three phase limits are passed to
	 * the startup helper only when they are positive.
	 */
	private final double CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.cpuLimit", 30);
	private final double DASHBOARD_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.dashboard.cpuLimit", 80);
	private final double INDEX_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.index.cpuLimit", 75);
	private final double REPORTS_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.reports.cpuLimit", 20);
	private final String FIRST_TIME_ACTIONS_INDICATOR_FILE = "firstTimeActions.log";
	/**
	 * The configured day count is negated, so the default 30 becomes -30.
	 */
	private final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager().
	                                   getPropertyAsInt("wizard.defaultDashboardDays", 30) * -1;

	private static FirstTimeActionsManager current = new FirstTimeActionsManager();
	private static Logger log = Logger.getLogger(FirstTimeActionsManager.class);

	private boolean started = false;
	private boolean running = false;
	private StartupViewHelperStatus status = new StartupViewHelperStatus();
	/**
	 * The indicator file's presence is what later startups check, and its contents are never read.
	 */
	private String firstTimeActionsIndicatorFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general";
	private File firstTimeActionsIndicatorFile = new File(firstTimeActionsIndicatorFilePath, FIRST_TIME_ACTIONS_INDICATOR_FILE);
	/**
	 * With the default CPU_LIMIT of 30 this is true, and a configured 0 or less turns it off.
	 */
	private boolean useCpuLimit = (CPU_LIMIT > 0);
	private CPULimitation cpuLimit;

    private FirstTimeActionsManager()
    {
	}

	public synchronized static FirstTimeActionsManager getInstance()
	{
		return current;
	}

	public synchronized void init()
	{
		// started is never reset, so repeated calls do not start a second thread.
		if(started == false)
		{
			started = true;
			Thread t = new Thread(this);
			t.start();
		}
	}

	public void run()
	{
		// running is set only when the actions actually run, so isRunning stays false when they
		// are skipped.
		boolean shouldExecuteFirstTimeActions = shouldExecuteFirstTimeActions();
		if(shouldExecuteFirstTimeActions)
		{
			running = true;
			executeFirstTimeActions();
		}
	}

	private boolean shouldExecuteFirstTimeActions()
	{
		boolean shouldExecuteFirstTimeActions = false;
		boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		// All three conditions must hold: demo or development mode, no indicator file, and a valid
		// license.
		if((isDemo || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false)) &&
		    firstTimeActionsIndicatorFile.exists() == false &&
		   SiteManagment.getInstance().getZalmerioManagment().isLicenseValid())
			shouldExecuteFirstTimeActions = true;

		return shouldExecuteFirstTimeActions;
	}

	private void executeFirstTimeActions()
	{
		AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS","Started executing first time actions");
		try
		{
		    // The file is written before any work, so a failure later in the setup still marks it
		    // done and it is not retried on the next startup.
		    writeFirstTimeActionsIndicatorFile();
			AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS","Wrote first time actions indicator file");

			executeAutomaticDetectionWizard();
			createPredefinedListeners();
			AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS","Executed local applications detection and generation");
		}
		catch(Exception e)
		{
			log.error("An error occurred while executing first time actions", e);
		}
		finally
		{
			// Cleared in finally, so a failed setup still reports that it is not running.
			running = false;
		}
		AuditManager.getInstance().write(10, null, "WIZARDS", "first time execution", "WIZARDS","Finished executing first time actions");
	}

	 public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH+"conf/accounts/predefinedAccounts.json";
	    /**
	     * Ids start at 1 and continue across the syslog, HTTP and SAP lists. For example, two
	     * syslog listeners get ids 1 and 2, one HTTP listener gets 3, and the first SAP listener
	     * gets 4. An exception stops the remaining listeners, but those already added stay
	     * registered.
	     */
	    private void createPredefinedListeners(){

	    	ObjectMapper mapper = new ObjectMapper();

	    	OobListenersAccounts accountsFromFile;
	    	File defaultListeners = new File (LISTENERS_FILE);

	    	try {

	    		//Reading from file

	    		accountsFromFile = mapper.readValue(defaultListeners, OobListenersAccounts.class);

	    		int currentId = 1;

	    		for(SyslogServerAccount listener : accountsFromFile.getSyslogListeners()) {

	    			//Checking Ports

	    			listener.setPort(
	    					oobListenerPortCheck(listener.getPort(), listener.getType())
	    					);

	    			listener.setId(Integer.toString(currentId++));
	    			addLogNamePattern(listener, listener.getAccountName());
	    			AddressBook.getInstance().addAccount(listener);
	    		}

	    		//Creating Json Listener Account
	    		for(HttpListenerAccount listener : accountsFromFile.getHttpListeners()) {

	    			currentId = addListenerAndGetNextId(currentId, listener, "httpListenersModule", "httpListenersModule");
	    		}

	    		//Create SAP Json Listener Account
	    		for(SapListenerAccount listener : accountsFromFile.getSapListeners()) {
	    			currentId = addListenerAndGetNextId(currentId, listener, "sapListenersModule", "sapListenersModule");
	    		}


	    	} catch (JsonParseException e) {
				log.error("Couldn't parse predefined listeners file", e);
			} catch (JsonMappingException e) {
				log.error("Couldn't parse predefined listeners file", e);
			} catch (IOException e) {
				log.error("Couldn't parse predefined listeners file", e);
			} catch (Exception e) {
				log.error("Couldn't initiate predefeinid listener", e);
			}
	    }

	    
		/**
		 * Gives the listener the id currentId and a fresh token and clears its IP address, logging
		 * level and listening nodes. It then makes sure the parent module exists, sets the folder
		 * and name pattern, registers the account, and returns the next free id.
		 */
		private int addListenerAndGetNextId(int currentId, HttpListenerAccount listener, String listenersModule, String rootListenersModuleId) throws Exception {
			listener.setId(Integer.toString(currentId));
			listener.setToken(ListenersManagerHelper.generateToken());
			listener.setIpAddress(null);        //Make sure none is set
			listener.setLoggingLevel(null);     //Make sure none is set
			listener.setListeningNodes(null);   //Make sure none is set

			SiteManagment mgmt = SiteManagment.getInstance();
			Module parentModule = mgmt.getModuleFromId(listenersModule);

			// Create the parent module when it doesn't exist yet
			if(parentModule == null) {
				parentModule = new Module();
				parentModule.setId(listenersModule);
				parentModule.setName(listener.getAccountName());

				// Only the root listeners module is attached under the root module
				if(listenersModule.equals(rootListenersModuleId)) {
					Module rootModule = mgmt.getModuleFromId("rootModule");
					SiteManagment.getAdminInstance().addModule(parentModule, rootModule);
				}
			}


			listener.setParentFolder(listenersModule);

			addLogNamePattern(listener, listener.getAccountName());

			AddressBook.getInstance().addAccount(listener);
			currentId++;
			return currentId;
		}

    /**
     * The extractor is set on the account before any patterns are added. A fixed pattern for a
     * non-blank name comes first, followed by a column pattern that depends on the account type.
     */
    private void addLogNamePattern(ListenerAccount acc, String logName) throws Exception
    {
    	LogNameExtractor logNameExtractor = new LogNameExtractor();

		acc.setLogNameExtractor(logNameExtractor);
		if(logName != null && logName.trim().length() > 0)
		{
			FixedNamePattern fixedNamePattern = new FixedNamePattern();
			fixedNamePattern.setValue(logName);
			logNameExtractor.addLogNamePattern(fixedNamePattern);
		}
		// Syslog accounts always get a "Source Device" column pattern, taken from the record mask
		// of the system listener browser for this type with index 1.
		if(acc instanceof SyslogServerAccount)
		{
			//Get the default record mask
			String internalListenerLbmId = ListenersManager.getInstance().getSystemListenerLbmId(acc.getType(), 1);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(internalListenerLbmId);

			//Add a log pattern based on the default syslog record mask
			RecordMask recordMask = lbm.getRecordMask();
			//use Source Device column as the name pattern
			ColumnNamePattern serverNamePattern = new ColumnNamePattern();
			serverNamePattern.setRecordMask(recordMask);
			serverNamePattern.setColumnName("Source Device");
			serverNamePattern.setColumnNameRules("");
			logNameExtractor.addLogNamePattern(serverNamePattern);
		}
		else if(acc instanceof HttpListenerAccount) {

			String logNameJsonKey = "zalmerioName";
			String logTypeJsonKey ="zalmerioType";
			String logPathJsonKey = "zalmerioPath";
			String logAppTagsJsonKey = "zalmerioAppTags";
			String messageJsonKey = "message";

			// HTTP and SAP accounts get a "Remote Host" column pattern only when the system
			// listener browser exists and its mask has a column with that name. The scan stops at
			// the first match.
			String internalListenerLbmId = ListenersManager.getInstance().getSystemListenerLbmId(acc.getType(), 1);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(internalListenerLbmId);
			if(lbm != null)
			{
				//Add a log pattern based on the default listener record mask
				RecordMask recordMask = lbm.getRecordMask();
				int columnIndex = -1;
				int colsNumber = recordMask.getCulomnsNumber();
				for(int i=0; i<colsNumber; i++)
				{
					MaskColumn col = recordMask.getMaskColumn(i);
					if(col.getName() != null && col.getName().equals("Remote Host"))
					{
						columnIndex = i;
						break;
					}
				}
				if(columnIndex != -1)
				{
					//use Remote Host column as the name pattern
					ColumnNamePattern serverNamePattern = new ColumnNamePattern();
					serverNamePattern.setRecordMask(recordMask);
					serverNamePattern.setColumnName("Remote Host");
					serverNamePattern.setColumnNameRules("");
					logNameExtractor.addLogNamePattern(serverNamePattern);
				}
			}

		}


    }

    protected int reinitAttempts = 2;
	protected int portAttempts = 5;
	protected long reinitInterval = 1000;
    /**
     * Tries startPort, then up to portAttempts higher ports, checking each one up to
     * reinitAttempts times and sleeping reinitInterval after every check. Example: with 514 busy
     * for TCP, ports 515 to 519 are tried, which can take about 10 seconds. The result is 0 when
     * nothing is free or when the type is not syslogTcpServer or syslogUdpServer.
     */
    protected int oobListenerPortCheck(int startPort, String type) throws InterruptedException {
		int retVal = startPort;
		String listenerType = null;
		if(type.equals("syslogTcpServer")) {
			listenerType = "tcp";
		} else if (type.equals("syslogUdpServer")){
			listenerType = "udp";
		}

		if(listenerType != null) {
			boolean portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
			while(!portAvailable &&
				retVal - startPort < portAttempts)
			{
				retVal++;
				for(int i = 0; !portAvailable && i < reinitAttempts; i++)
				{
					portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
					Thread.sleep(reinitInterval);
				}
			}

			if(!portAvailable)
			{
				// retVal here is the last port tried.
				log.error("Cannot initiate OOB listener "  + type + ", port " + retVal + " didn't find available ports");
				return 0;
			}
			return retVal;
		}
		else {
			log.error("Cannot initiate OOB listener "+type);
			return 0;
		}
	}

	private void writeFirstTimeActionsIndicatorFile() throws IOException
	{
	    // Creates or overwrites the file.
	    try (FileOutputStream fos = new FileOutputStream(firstTimeActionsIndicatorFile))
	    {
	        fos.write("First time actions executed".getBytes());
	    }
	}

	/**
	 * Runs detection with the shared status object, so the progress getters follow its phases.
	 * Apps that already have metadata are deselected, and every other app is selected, counted and
	 * named. A system message lists the selected names joined by ", ".
	 */
	private void executeAutomaticDetectionWizard() throws Exception
	{
		SiteManagment mgmt = SiteManagment.getInstance();
		WizardManager wmg = mgmt.getWizardManager(null);
		WizardInfo[] wizards = wmg.getStartupWizards(null);

	    StartupViewHelper helper = new StartupViewHelper(null);
	    helper.setStartupViewHelperStatus(status);
	    if(DASHBOARD_CPU_LIMIT > 0)
	        helper.setDashboardCpuLimit(DASHBOARD_CPU_LIMIT);
	    if(INDEX_CPU_LIMIT > 0)
	        helper.setIndexCpuLimit(INDEX_CPU_LIMIT);
	    if(REPORTS_CPU_LIMIT > 0)
	        helper.setReportsCpuLimit(REPORTS_CPU_LIMIT);

	    helper.detectLocalApps(null, wizards);
	    ArrayList apps = helper.getLocalApps();
	    int numberOfSelectedLocalApps = 0;
	    StartupApplication app = null;
	    StringBuffer appNames = new StringBuffer();
	    for(int i=0; i<apps.size(); i++)
	    {
	        app = (StartupApplication)apps.get(i);
	        if(helper.isAppMetaDataExists(app, null))
	            app.setSelected(false);
	        else
	        {
	            app.setSelected(true);
	            numberOfSelectedLocalApps++;
	            if(appNames.length() > 0)
	                appNames.append(", ");
	            appNames.append(app.getName());
	        }

	    }
	    // The count is set before createConf is called.
	    helper.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
	    helper.createConf(null);

	    // The message is added only when at least one app was selected.
	    if(appNames.length() > 0)
	    	ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(ZalmeRioSystemMnager.getInstance().
	    			getConfig().getSystemMessage("appDetected", new String[]{"APPS_NAME"}, new String[]{appNames.toString()}, null));
	}

	public boolean isRunning()
	{
		return running;
	}

	public String[] getAllStatuses()
	{
	    return status.getAllStatus();
	}

	/**
	 * Returns null unless the current status is a JobStatus.
	 */
	public String getStatusPercent()
	{
	    String result = null;
	    Status currentStatus = status.getCurrentStatusObject();
	    if(currentStatus instanceof JobStatus)
	    {
	        JobStatus jobStat = (JobStatus)currentStatus;
	        result = String.valueOf(jobStat.getPrecentPosition());
	    }

	    return result;
	}

	/**
	 * Returns null before any status exists.
	 */
	public String getCurrentStatus()
	{
	    String result = null;
	    Status currentStatus = status.getCurrentStatusObject();
	    if(currentStatus != null)
	        result = currentStatus.getCurrentStatus();

	    return result;
	}
}
