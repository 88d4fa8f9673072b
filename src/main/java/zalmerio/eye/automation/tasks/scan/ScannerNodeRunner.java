/*
 * Runs one scanner node's directories in parallel. run builds one ScanDirectoryRunner per
 * ScanDirectory, pushes them on an OptimizedResourceConsumersQueue, hands the queue to a
 * ThreadsUtilization and runs it. The thread budget comes from numberOfAvailableThreads, otherwise
 * from configured properties, and is split as evenly as possible across the directory runners.
 * Each runner receives this runner's parent module id, scanner log, execution context and job
 * status, the node's account and name, and a sequence id derived from this one. Values such as the
 * status, scan configuration and execution context must be set before run, because they are copied
 * into the runners as they are built.
 */
package zalmerio.eye.automation.tasks.scan;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ScannerNodeRunner implements ResourceConsumer
{
    /**
     * Read from the properties for each new instance, default 3. It is used when
     * numberOfAvailableThreads is not positive; a configured -1 hands the choice to the
     * per-processor setting.
     */
    public int DEFAULT_NUMBER_OF_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "zalmerio.eye.admin.wizards.scanner.maxNumberOfThreads", 3);

    /**
     * Threads per available processor; applies only when the thread count would otherwise be -1,
     * so the default -1 leaves it off.
     */
    public int DEFAULT_NUMBER_OF_PROCESSOR_THREADS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
            "zalmerio.eye.admin.wizards.scanner.maxNumberOfThreadsPerProcessor", -1);

    /**
     * When false, no ScanDirectoryAvailableData reaches the runners, even a map set through
     * setScanDirectoriesData.
     */
    protected boolean createScanDirectoriesAvailableData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
            "zalmerio.eye.admin.wizards.scanner.createScanDirectoriesAvailableData", true);

    protected ScannerNode scannerNode;

    protected String accountId = null;

    protected String scanPath = "";

    protected String scanConfigurationFilePath = "";

    protected String parentModuleId;

    protected String host = null;

    protected String appName = "";

    protected ScanConfiguration scanConf;

    protected int numberOfAvailableThreads;

    protected String sequenceId;

    /**
     * Map from scan path to ScanDirectoryAvailableData, optionally supplied from outside. When it
     * is null, createThreadsUtilization builds one into a local variable and leaves this field
     * null.
     */
    protected HashMap scanDirectoriesData = null;

    protected WizardViewControl viewControl = null;

    protected ThreadsUtilization threadsUtilization = null;

    protected WizardInfo wizardInfo;

    protected WizardNode root;

    protected JobStatus status;

    protected String output;

    protected String error;

    protected String errorMessage;

    protected TaskExecutionContext executionContext;

    /**
     * Checked only in the loops that build runners and available data; once set, no further
     * directories are added.
     */
    protected boolean cancel = false;

    protected Logger scannerLog;

    protected Logger log = Logger.getLogger(ScannerNodeRunner.class);

    public ScannerNodeRunner(ScannerNode scannerNode, String sequenceId)
    {
        this.scannerNode = scannerNode;
        this.sequenceId = sequenceId;
    }

    /**
     * Does nothing when the node has no directories; the ThreadsUtilization it builds is also kept
     * in a field.
     */
    public void run(ResourceConsumptionInfo info) throws Exception
    {
        List scanDirs = scannerNode.getScanDirectories();
        if(scanDirs != null && scanDirs.size() > 0)
        {
            threadsUtilization = createThreadsUtilization(scanDirs, info);
            if(threadsUtilization != null)
            {
                threadsUtilization.run();
            }
        }
    }

    protected ThreadsUtilization createThreadsUtilization(List scanDirs, ResourceConsumptionInfo info)
    {
        // Example: numberOfAvailableThreads 0 with the default property 3 gives 3 threads. If the
        // property is -1 and the per-processor value is 2 on a 4-processor machine, the result is
        // 8 threads.
        int numberOfThreads = (numberOfAvailableThreads > 0)? numberOfAvailableThreads : DEFAULT_NUMBER_OF_THREADS;
        if(numberOfThreads == -1 && DEFAULT_NUMBER_OF_PROCESSOR_THREADS > 0)
        {
            numberOfThreads = DEFAULT_NUMBER_OF_PROCESSOR_THREADS * Configuration.getInstance().getAvailableProcessors();
        }

        if(scanDirs != null && scanDirs.size() > 0)
        {
            double threadsPerDirectoryRunner = (double) numberOfThreads / (double) scanDirs.size();
            if(threadsPerDirectoryRunner < 1)
            {
                threadsPerDirectoryRunner = 1;
            }

            int avgDirectoryRunnerThreads = -1;
            int diff = -1;

            // When no positive thread count is found, avg and diff stay -1, so every runner is
            // given -1 threads.
            if(numberOfThreads > 0)
            {
                double threadsPerScannerNode = (double) numberOfThreads / (double) scanDirs.size();
                if(threadsPerScannerNode < 1)
                {
                    threadsPerScannerNode = 1;
                }
                // Example: 7 threads over 3 directories gives an average of floor(2.33) = 2 and a
                // remainder of 7 - 6 = 1, which is handed out below. 2 threads over 5 directories
                // is raised to 1 each, leaving a negative remainder that hands out nothing.
                avgDirectoryRunnerThreads = (int) Math.floor(threadsPerScannerNode);

                diff = numberOfThreads - (avgDirectoryRunnerThreads * scanDirs.size());
            }

            OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();

            // Uses the externally set map if there is one, otherwise builds a fresh one.
            HashMap scanDirectoriesData = (createScanDirectoriesAvailableData)? this.scanDirectoriesData : null;
            if(scanDirectoriesData == null && createScanDirectoriesAvailableData)
            {
                scanDirectoriesData = createScanDirectoriesAvailableData(scanDirs);
            }

            for(int i = 0; i < scanDirs.size() && !cancel; i++)
            {
                ScanDirectory scanDir = (ScanDirectory) scanDirs.get(i);

                // A directory's own scan configuration takes precedence over this runner's.
                ScanConfiguration conf = scanDir.getScanConf();
                if(conf == null)
                {
                    conf = getScanConf();
                }

                // Sequence id 4 gives runners 4.0, 4.1 and so on, by position in the list.
                String seqId = getSequenceId() + "." + i;
                ScanDirectoryRunner scanDirectoryRunner = new ScanDirectoryRunner(scanDir, seqId);
                scanDirectoryRunner.setParentModuleId(getParentModuleId());
                scanDirectoryRunner.setAccount(scannerNode.getAccount());
                scanDirectoryRunner.setNodeName(scannerNode.getName());
                scanDirectoryRunner.setScanConf(conf);

                if(scanDirectoriesData != null)
                {
                    // Lookup is by exact scan path, so a directory whose path has no entry gets no
                    // available data.
                    ScanDirectoryAvailableData scanDirectoryData = (ScanDirectoryAvailableData) scanDirectoriesData.get(scanDir.getScanPath());
                    if(scanDirectoryData != null)
                    {
                        scanDirectoryRunner.setAvailableData(scanDirectoryData);
                    }
                }

                scanDirectoryRunner.setScannerLog(getScannerLog());
                scanDirectoryRunner.setExecutionContext(getExecutionContext());

                int numThreads = avgDirectoryRunnerThreads;
                // The remainder gives one extra thread each to the first directories, so 7 threads
                // over 3 directories gives 3, 2, 2.
                if(diff > 0)
                {
                    numThreads++; diff--;
                }

                scanDirectoryRunner.setNumberOfAvailableThreads(numThreads);
                scanDirectoryRunner.setStatus(getStatus());

                q.push(scanDirectoryRunner);
            }

            // The pool never gets more threads than there are directories: 8 threads over 3
            // directories gives a pool of 3, while a count of -1 stays -1.
            numberOfThreads = Math.min(numberOfThreads, scanDirs.size());

            threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);

            threadsUtilization.setInfo(info);
            threadsUtilization.setJobStatus(getStatus());

            threadsUtilization.setDescription("scan directory runners");

            return threadsUtilization;
        }

        return null;
    }

    /**
     * Creates one empty ScanDirectoryAvailableData per scan path, then records in each the ids of
     * the log browsers whose scannerRoot attribute equals that path exactly. Directories with the
     * same path end up sharing the last entry created for it. Any exception while reading the log
     * browsers is logged, and the map is returned as filled so far.
     */
    protected HashMap createScanDirectoriesAvailableData(List scanDirs)
    {
        HashMap directoriesData = new HashMap();

        for(int i = 0; i < scanDirs.size() && !cancel; i++)
        {
            ScanDirectory scanDir = (ScanDirectory) scanDirs.get(i);

            String scanPath = scanDir.getScanPath();
            directoriesData.put(scanPath, new ScanDirectoryAvailableData());
        }

        try
        {
            SiteManagment mgmt = SiteManagment.getInstance();
            ModuleMember[] logs = mgmt.getAllLogBrowsersIds();
            for (int i = 0; i < logs.length; i++)
            {
                String lbmId = logs[i].getId();
                Element elem = LogAdminHelper.getBrowserElem(lbmId);
                if (elem != null)
                {
                    // A browser whose scannerRoot matches no scan path is skipped.
                    String lbmScannerRoot = elem.getAttribute("scannerRoot");
                    if (lbmScannerRoot != null)
                    {
                        if (directoriesData.containsKey(lbmScannerRoot))
                        {
                            ScanDirectoryAvailableData scanDirectoryAvailableData =
                                    (ScanDirectoryAvailableData) directoriesData.get(lbmScannerRoot);

                            scanDirectoryAvailableData.getAvailableScanDirectoryLogs().add(lbmId);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to update available scanner logs", e);
        }

        return directoriesData;
    }

    public void dispose()
    {

    }

    public void stop()
    {

    }

    //--- getters & setters
    public ScannerNode getScannerNode()
    {
        return scannerNode;
    }

    public void setScannerNode(ScannerNode scannerNode)
    {
        this.scannerNode = scannerNode;
    }

    public String getAccountId()
    {
        return accountId;
    }

    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    public String getScanPath()
    {
        return scanPath;
    }

    public void setScanPath(String scanPath)
    {
        this.scanPath = scanPath;
    }

    public String getScanConfigurationFilePath()
    {
        return scanConfigurationFilePath;
    }

    public void setScanConfigurationFilePath(String scanConfigurationFilePath)
    {
        this.scanConfigurationFilePath = scanConfigurationFilePath;
    }

    public String getParentModuleId()
    {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId)
    {
        this.parentModuleId = parentModuleId;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public ScanConfiguration getScanConf()
    {
        return scanConf;
    }

    public void setScanConf(ScanConfiguration scanConf)
    {
        this.scanConf = scanConf;
    }

    public WizardInfo getWizardInfo()
    {
        return wizardInfo;
    }

    public void setWizardInfo(WizardInfo wizardInfo)
    {
        this.wizardInfo = wizardInfo;
    }

    public WizardNode getRoot()
    {
        return root;
    }

    public void setRoot(WizardNode root)
    {
        this.root = root;
    }

    public String getOutput()
    {
        return output;
    }

    public void setOutput(String output)
    {
        this.output = output;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public boolean isCancel()
    {
        return cancel;
    }

    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }

    public Logger getScannerLog()
    {
        return scannerLog;
    }

    public void setScannerLog(Logger scannerLog)
    {
        this.scannerLog = scannerLog;
    }

    public int getNumberOfAvailableThreads()
    {
        return numberOfAvailableThreads;
    }

    public void setNumberOfAvailableThreads(int numberOfAvailableThreads)
    {
        this.numberOfAvailableThreads = numberOfAvailableThreads;
    }

    public JobStatus getStatus()
    {
        return status;
    }

    public void setStatus(JobStatus status)
    {
        this.status = status;
    }

    public String getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public HashMap getScanDirectoriesData()
    {
        return scanDirectoriesData;
    }

    public void setScanDirectoriesData(HashMap scanDirectoriesData)
    {
        this.scanDirectoriesData = scanDirectoriesData;
    }

    public TaskExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    public void setExecutionContext(TaskExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }
}
