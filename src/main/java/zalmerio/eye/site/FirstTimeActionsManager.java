/*
 * Runs a one-time setup on a background thread when three conditions hold: the license is demo or
 * development mode is on, no indicator file exists under conf/general, and the site license is
 * valid. The setup writes the indicator file, detects local applications and generates
 * configuration for those without metadata, then registers predefined syslog, HTTP and SAP
 * listener accounts from a JSON file. A single eagerly created instance is shared, and init()
 * starts the thread at most once. The indicator file is written before the other steps, so later
 * runs skip them even if those steps fail. Progress is read through a StartupViewHelperStatus that
 * is handed to the detection helper.
 */
package zalmerio.eye.site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.sap.SapListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.startup.StartupApplication;
import zalmerio.eye.site.startup.StartupViewHelper;
import zalmerio.eye.site.startup.StartupViewHelperStatus;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

public class FirstTimeActionsManager implements Runnable
{

    private static final Logger log = Logger.getLogger(FirstTimeActionsManager.class);

    /**
     * Read once at construction, with a default of 30. A value of zero or less makes useCpuLimit
     * false.
     */
    private final double CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.cpuLimit", 30d);

    /**
     * This and the index and reports limits are handed to the detection helper only when positive,
     * so zero or a negative value leaves the helper's own setting untouched.
     */
    private final double DASHBOARD_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.dashboard.cpuLimit", 80d);

    private final double INDEX_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.index.cpuLimit", 75d);

    private final double REPORTS_CPU_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("firstTimeActions.reports.cpuLimit", 20d);

    private final String FIRST_TIME_ACTIONS_INDICATOR_FILE = "firstTimeActions.log";

    /**
     * The configured day count is negated, so the default 30 becomes -30.
     */
    private final int DEFAULT_DASHBOARD_DAYS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("wizard.defaultDashboardDays", 30) * -1;

    /**
     * Created eagerly when the class loads, so Configuration must already be usable then, because
     * the field initializers read it.
     */
    private static final FirstTimeActionsManager current = new FirstTimeActionsManager();

    /**
     * Guards init(). It is never reset, so the thread is started at most once per instance.
     */
    private boolean started = false;

    /**
     * True only while executeFirstTimeActions runs; isRunning() reports this value.
     */
    private boolean running = false;

    @SuppressWarnings("unused")
	private boolean ready = false;

    private final StartupViewHelperStatus status = new StartupViewHelperStatus();

    /**
     * Only whether the indicator file in this directory exists matters; its contents are never
     * read.
     */
    private final String firstTimeActionsIndicatorFilePath = Configuration.ZALMERIO_ROOT_PATH + "conf/general";
    
    private final File firstTimeActionsIndicatorFile = new File(firstTimeActionsIndicatorFilePath, FIRST_TIME_ACTIONS_INDICATOR_FILE);

    private final boolean useCpuLimit = CPU_LIMIT > 0;

    private CPULimitation cpuLimit;

    private FirstTimeActionsManager()
    {

    }

    public static synchronized FirstTimeActionsManager getInstance()
    {
        return current;
    }

    /**
     * Synchronized together with the started flag, so concurrent or repeated calls start one
     * thread in total, even after that thread has finished.
     */
    public synchronized void init()
    {
        if (!started)
        {
            started = true;
            Thread t = new Thread(this);
            t.start();
        }
    }

    @Override
    public void run()
    {
        // running is set only after the check passes, so isRunning() stays false while the check
        // runs and when the setup is skipped.
        if (shouldExecuteFirstTimeActions())
        {
            running = true;
            executeFirstTimeActions();
        }
    }

    private boolean shouldExecuteFirstTimeActions()
    {
        boolean shouldExecuteFirstTimeActions = false;
        // get current run ctx license
        boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();

        // All three conditions must hold: demo license or developmentMode, no indicator file yet,
        // and a valid site license.
        if (isDemo || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("developmentMode", false))
        {
            if (!firstTimeActionsIndicatorFile.exists())
            {
                if (SiteManagment.getInstance().getZalmerioManagment().isLicenseValid())
                    shouldExecuteFirstTimeActions = true;
            }
        }

        return shouldExecuteFirstTimeActions;
    }

    /**
     * Any exception is logged and ends the remaining steps. running is cleared in finally, and the
     * "Finished" audit entry is written whether or not the steps succeeded.
     */
    private void executeFirstTimeActions()
    {
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", "WIZARDS", "Started executing first time actions");
        try
        {
            // write first time actions indicator file
            writeFirstTimeActionsIndicatorFile();
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", "WIZARDS", "Wrote first time actions indicator file");
            // execute automatic detection app + generation wizard
            executeAutomaticDetectionWizard();

            //Create predefined listeners
            createPredefinedListeners();

            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", "WIZARDS", "Executed local applications detection and generation");
        }
        catch (Exception e)
        {
            log.error("An error occurred while executing first time actions", e);
        }
        finally
        {
            running = false;
        }
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "WIZARDS", "first time execution", "WIZARDS", "Finished executing first time actions");
    }
    
    public static final String LISTENERS_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/accounts/predefinedAccounts.json"; 
    /**
     * Does nothing when the file yields no accounts. Ids run in one sequence across all three
     * lists starting at 1: two syslog, one HTTP and one SAP listener get 1, 2, 3 and 4. An
     * exception stops the remaining listeners, but those already added stay registered.
     */
    private void createPredefinedListeners() {
    	Optional<OobListenersAccounts> accountsFromFile = ListenersManager.getInstance().loadListeners(LISTENERS_FILE);
    	if (accountsFromFile.isPresent()) {
    		try {
    			long currentId = 1;
	    		for(SyslogServerAccount listener :accountsFromFile.get().getSyslogListeners()) {
	    			//Port is 0 if no available port was found
	    			listener.setPort(this.oobListenerPortCheck(listener.getPort(), listener.getType()));
	    			listener.setId(Long.toString(currentId++));
	    			// The log-name pattern is registered before the account is added to the
	    			// address book.
	    			ListenersManager.getInstance().addLogNamePattern(listener, listener.getAccountName());
	    			AddressBook.getInstance().addAccount(listener);
	    		}
	    		for(HttpListenerAccount listener :accountsFromFile.get().getHttpListeners()) {
	    			listener.setId(Long.toString(currentId++));
	    			ListenersManager.getInstance().addHttpListenerAccount(listener, "httpListenersModule", "httpListenersModule");
	    		}
	    		for(SapListenerAccount listener :accountsFromFile.get().getSapListeners()) {
	    			listener.setId(Long.toString(currentId++));
	    			ListenersManager.getInstance().addHttpListenerAccount(listener, "sapListenersModule", "sapListenersModule");
	    		}
    		} catch(Exception e) {
    			log.error("Couldn't initiate predefined listener", e);
    		}
    	}
    }
    
    
    /**
     * reinitAttempts is the number of checks per candidate port, portAttempts is how far past the
     * start port the search may go, and reinitInterval is the sleep in milliseconds after each
     * retry check.
     */
    protected int reinitAttempts = 2;
    protected int portAttempts = 5;
    protected long reinitInterval = 1000;
    
    /**
     * With start port 514 and the defaults, 514 is checked once, then 515 through 519 are each
     * checked up to twice, with a one-second sleep after every check, for at most 10 extra checks.
     * Any type other than syslogTcpServer or syslogUdpServer returns 0, as does a failed search; a
     * null type throws NullPointerException.
     */
    public int oobListenerPortCheck(int startPort, String type) throws InterruptedException {
    	
    	int retVal = startPort;
        String listenerType = null;
        
        if(type.equals("syslogTcpServer")){
        	 listenerType = "tcp";
        }
        else if (type.equals("syslogUdpServer")) {
        	listenerType = "udp";
        }
        
        if(listenerType != null) {
        	// The start port gets a single check with no sleep.
        	boolean portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
            while (!portAvailable && ((retVal - startPort) < portAttempts))
            {
                retVal++;
                // The sleep follows every check, including one that finds the port free, so each
                // move past the start port costs at least reinitInterval.
                for (int i = 0; !portAvailable && i < reinitAttempts; i++)
                {
                    portAvailable = ZalmerioUtil.isPortAvailable(retVal, listenerType);
                    Thread.sleep(reinitInterval);
                }
            }
            
            if(!portAvailable) {
            	// retVal here is the last candidate tried, which is start plus portAttempts.
            	log.error("Cannot initiate OOB listener " + type + ", port " + retVal + " didn't find available ports");
            	return 0;
            }
            
            return retVal;
        }
        else {
        	log.error("Cannot initiate OOB listener " + type);
        	return 0;
        }
        
    }
    

    /**
     * Overwrites any existing file. The parent directory is not created here, so a missing
     * conf/general makes the stream throw and aborts the setup.
     */
    private void writeFirstTimeActionsIndicatorFile() throws IOException
    {
        // write file
        try (FileOutputStream fos = new FileOutputStream(firstTimeActionsIndicatorFile))
        {
            fos.write("First time actions executed".getBytes());
        }
    }

    /**
     * Apps that already have metadata are deselected, and the rest are selected, counted and
     * joined into a comma-separated name list. The count must be set on the helper before
     * createConf, and a system message is raised only if at least one app was selected.
     */
    private void executeAutomaticDetectionWizard() throws Exception
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        WizardManager wmg = mgmt.getWizardManager(null);
        WizardInfo[] wizards = wmg.getStartupWizards(null);

        StartupViewHelper helper = new StartupViewHelper(null);
        // set status object
        helper.setStartupViewHelperStatus(status);
        // Only positive limits are passed to the helper.
        if (DASHBOARD_CPU_LIMIT > 0)
        {
            helper.setDashboardCpuLimit(DASHBOARD_CPU_LIMIT);
        }
        if (INDEX_CPU_LIMIT > 0)
        {
            helper.setIndexCpuLimit(INDEX_CPU_LIMIT);
        }
        if (REPORTS_CPU_LIMIT > 0)
        {
            helper.setReportsCpuLimit(REPORTS_CPU_LIMIT);
        }
        helper.detectLocalApps(null, wizards);
        ArrayList apps = helper.getLocalApps();

        int numberOfSelectedLocalApps = 0;
        StartupApplication app = null;
        StringBuilder appNames = new StringBuilder();
        for (Object o : apps)
        {
            app = (StartupApplication)o;
            if (helper.isAppMetaDataExists(app, null))
            {
                app.setSelected(false);
            }
            else
            {
                app.setSelected(true);
                numberOfSelectedLocalApps++;
                // Puts a separator before every name but the first, so A, B and C become "A, B,
                // C".
                if (!appNames.isEmpty())
                {
                    appNames.append(", ");
                }
                appNames.append(app.getName());
            }
        }
        helper.setNumberOfSelectedLocalApps(numberOfSelectedLocalApps);
        helper.createConf(null);

        if (!appNames.isEmpty())
        {
            // The APPS_NAME placeholder in the appDetected message is filled with the joined
            // names.
            ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("appDetected", new String[] { "APPS_NAME" }, new String[] { appNames.toString() },null));
        }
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
     * Returns null unless the current status is a JobStatus. Otherwise it returns that job's
     * percent position as a string.
     */
    public String getStatusPercent()
    {
        String result = null;
        Status currentStatus = status.getCurrentStatusObject();
        if (currentStatus instanceof JobStatus)
        {
            JobStatus jobStat = (JobStatus)currentStatus;
            result = String.valueOf(jobStat.getPrecentPosition());
        }
        return result;
    }

    /**
     * Returns null when the status object has no current status yet.
     */
    public String getCurrentStatus()
    {
        String result = null;
        Status currentStatus = status.getCurrentStatusObject();
        if (currentStatus != null)
        {
            result = currentStatus.getCurrentStatus();
        }
        return result;
    }

}
