/*
 * Scans one configured directory tree for logs and writes the folders and logs it finds through
 * the scanner wizard. run resolves the scan configuration and calls three steps in order.
 * updateWizardInfo collects the log browsers already tied to this scan root.
 * createThreadsUtilization queues one WizardScannerRunner per scan path and returns a thread pool
 * that run then starts. runMergedWizardListViewControl takes the root node the pool's info object
 * holds, reshapes that tree and hands it to the wizard's list view for writing. The same objects
 * for known logs, modules and folder timestamps are handed to this runner's WizardInfo and to
 * every queued runner, and scannerLog must be set before run.
 */
package zalmerio.eye.automation.tasks.scan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.NamePatternWrapper;
import zalmerio.eye.admin.wizards.common.scanner.WizardNodesSorter;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerConsumptionInfo;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerHelper;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerRunner;
import zalmerio.eye.admin.wizards.common.scanner.WizardScannerSorterConsumptionInfo;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * Runs as a ResourceConsumer, so a resource queue calls run with its consumption info; when that
 * info is a WizardScannerSorterConsumptionInfo, its sorter orders the nodes that are written.
 */
public class ScanDirectoryRunner implements ResourceConsumer
{
    
    /**
     * Directory whose path and optional configuration drive run; when null, run does nothing but
     * log the elapsed time.
     */
    protected ScanDirectory scanDir;
    /**
     * Slash- or backslash-separated name that becomes the root name in WizardInfo and filters log
     * browsers whose scannerName attribute is set. In the merge step it also becomes a chain of
     * wrapper module nodes placed above the scanned folders.
     */
    protected String nodeName;
    /**
     * Remote account. When set, the whole root is scanned as a single path, FTP directories are
     * keyed as MediaFile, and the account is swapped for, or registered as, the AddressBook entry
     * before runners receive it.
     */
    protected Account account;
    protected String parentModuleId;
    /**
     * Host handed unchanged to every WizardScannerRunner.
     */
    protected String host = null;
    /**
     * Fallback configuration, used whenever the ScanDirectory carries none.
     */
    protected ScanConfiguration scanConf;
    /**
     * Last fallback for the thread count when the configuration leaves both thread limits unset.
     */
    protected int numberOfAvailableThreads;
    /**
     * Prefix for each runner's sequence id, and the id stamped on the list view and on every node.
     */
    protected String sequenceId;
    /**
     * Preset scan paths; when null or empty, paths are derived from the root in
     * createThreadsUtilization.
     */
    protected String[] scanPaths;
    
    /**
     * Set to the list view during the merge step and cleared after doNext or on cancel.
     */
    protected WizardViewControl viewControl = null;
    
    /**
     * Thread pool built by createThreadsUtilization; its info object carries the merged root node
     * that is read afterwards.
     */
    protected ThreadsUtilization threadsUtilization = null;
    
    /**
     * Scanner wizard info filled by updateWizardInfo. Its builder supplies the list view in the
     * merge step, and it is assigned to every node in updateNode.
     */
    protected WizardInfo wizardInfo;
    
    /**
     * Optional list of log browser ids to consider; when it or its list is null, every registered
     * log browser is checked.
     */
    protected ScanDirectoryAvailableData availableData;
    /**
     * Maps each log directory, as a File, to the NamePatternWrapper entries found for it; rebuilt
     * by updateAvailableScannerLogs.
     */
    protected HashMap availableScannerLogs = new HashMap();
    /**
     * Ids of the log browsers matched to this scan root.
     */
    protected HashSet availableScannerLogsSet = new HashSet();
    /**
     * Maps each log directory to the ids of the log browsers that read it.
     */
    protected HashMap availableScannerLogsMap = new HashMap();
    /**
     * Ids of the parent modules of the matched log browsers.
     */
    protected HashSet availableScannerModulesSet = new HashSet();
    /**
     * Folder timestamps keyed by path and handed to every WizardInfo; the setter replaces the map
     * object given out afterwards.
     */
    protected HashMap<String, Long> foldersTimestamps = new HashMap<String, Long>();
    /**
     * When this is a MultiJobStatus, each runner's own JobStatus is added to it; it is also set on
     * the thread pool.
     */
    protected JobStatus status;
    protected String output;
    protected String error;
    protected String errorMessage;
    protected TaskExecutionContext executionContext;
    
    /**
     * Checked after the tree is updated; when true, the merge step returns before writing.
     */
    protected boolean cancel = false;
    
    /**
     * Must be set before run, which logs through it unconditionally; it is also passed to the
     * wizard info, the runners and the list view.
     */
    protected Logger scannerLog;
    
    /**
     * Read once per instance from configuration, with a default of 100; caps the parallel threads
     * for one root whatever the scan configuration asks.
     */
    protected int MAX_NUMBER_OF_THREADS_PER_ROOT_DIRECTORY =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.admin.wizards.scanner.maxNumberOfThreadsPerRootDirectory",  100);
    
    
    /**
     * Registered under ScannerNodeRunner's class, so messages from this class appear in that
     * logger's category.
     */
    protected Logger log = Logger.getLogger(ScannerNodeRunner.class);

    /**
     * Other inputs, such as the account, node name, scan log and status, arrive through setters
     * and must be set before run.
     */
    public ScanDirectoryRunner(ScanDirectory scanDir, String sequenceId)
    {
        this.scanDir = scanDir;
        this.sequenceId = sequenceId;
    }
    
    /**
     * The consumption info is passed only to the merge step, where a sorter-carrying info supplies
     * the node sorter. The wizard info and log lookup come first because the runners built next
     * reuse its collections and its parent path. The merge happens only after
     * threadsUtilization.run returns.
     */
    public void run(ResourceConsumptionInfo info) throws Exception
    {
        long scannerNodeStart = System.currentTimeMillis();
        
        if (scanDir != null)
        {
                    
            ScanConfiguration conf = scanDir.getScanConf();
            // Falls back to the runner-level configuration when the directory carries none. Later
            // steps resolve the configuration the same way.
            if (conf == null) conf = getScanConf();
                    
            updateWizardInfo(scanDir.getScanPath(), conf);
                    
            // A null result means there are no scan paths or the wizard lookup failed, and then
            // nothing is scanned or written.
            threadsUtilization = createThreadsUtilization(scanDir.getScanPath(),  conf);
            if (threadsUtilization != null)
            {
                
                
                threadsUtilization.run();
                runMergedWizardListViewControl(scanDir.getScanPath(), host, info);
                
                
            }
            
        } 
        
        
        long scannerNodeEnd = System.currentTimeMillis();
        
        // scanDir is concatenated directly, so a null directory prints as null.
        scannerLog.info("Total time to run scanner node "+ scanDir + ": " + (scannerNodeEnd - scannerNodeStart) + " ms");
        
    }
    
    /**
     * Refreshes the wizardInfo field from the scanner wizard. When the lookup fails, the field
     * keeps its earlier value and the log collections are not rebuilt; when conf or scanPath is
     * null, only the lookup happens.
     */
    protected void updateWizardInfo(String scanPath, ScanConfiguration conf)
    {
        SiteManagment mgmt = SiteManagment.getInstance();
        WizardManager wmg = mgmt.getWizardManager(null);
        try
        {
            wizardInfo = wmg.getWizardByPath("scanner");
        }
        catch (Exception e)
        {
            log.error("Failed to get scanner wizard", e);
            return;
            
        }
        
        if (conf != null && scanPath != null)
        {
            FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
            
            if (fileFilterConfiguration != null)
            {
                wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
            }  
            
            if (getExecutionContext() != null && getExecutionContext().getUserContext() != null)
            {
               
                wizardInfo.setUserContext(getExecutionContext().getUserContext());
            }
            
            // Replaces the four log collections with new objects before they are handed to the
            // wizard info below, so the setters receive this scan's results.
            updateAvailableScannerLogs(scanPath);
            
            wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);
            wizardInfo.setCurrentWizardLogsMap(availableScannerLogsMap);
            wizardInfo.setRootName(nodeName);
            wizardInfo.setCurrentWizardModules(availableScannerModulesSet);
            wizardInfo.setParentRootDirString(scanPath);
            wizardInfo.setExtLog(scannerLog);
            wizardInfo.setSourceName(scanPath);
            wizardInfo.setFoldersTimestamps(foldersTimestamps);
        }   
        
        
    }
    
    /**
     * Rebuilds the log collections for one scan root and returns the directory-to-wrappers map. A
     * log browser matches when its scannerRoot attribute equals scanRoot exactly, with no
     * separator normalization, and its scannerName is absent or equals nodeName. Any exception is
     * logged, and the collections keep whatever was added before it.
     */
    protected HashMap updateAvailableScannerLogs(String scanRoot)
    {
        // New objects rather than clear(), so collections handed to an earlier WizardInfo are left
        // as they were.
        availableScannerLogs = new HashMap();
        availableScannerLogsSet = new HashSet();
        availableScannerLogsMap =  new HashMap();
        availableScannerModulesSet = new HashSet();
        
        try
        {
            // A null or empty root leaves all four collections empty.
            if (scanRoot == null || scanRoot.length() == 0)
            {
                return availableScannerLogs;
            }
            
            SiteManagment mgmt = SiteManagment.getInstance();
            String[] logs = null;
            if (availableData != null)
            {
                List logsList = availableData.getAvailableScanDirectoryLogs();
                if (logsList != null)
                {
                     // An empty list yields an empty array, which skips the fallback below and
                     // matches nothing.
                     logs = (String[]) logsList.toArray(new String[logsList.size()]);
                    
                }
            }
            
            if (logs == null)
            {
                // Without preset ids, every registered log browser id is checked.
                ModuleMember[]  logMembers = mgmt.getAllLogBrowsersIds();
                if (logMembers != null && logMembers.length > 0)
                {
                    logs = new String[logMembers.length];
                    for (int i = 0; i < logMembers.length; i++)
                    {
                        logs[i] = logMembers[i].getId();
                    }
                }
            }
            zalmerio.eye.Module parentModule = null;
            
            // Scratch document that owns the NameExpression elements built for Windows event logs.
            Document doc = XMLUtil.buildXml();
            
            for (int i = 0; logs != null && i < logs.length; i++)
            {
                String lbmId = logs[i];
                Element elem = LogAdminHelper.getBrowserElem(lbmId);
                if (elem != null)
                {
                    String lbmScannerRoot =  XMLUtil.getAttribute(elem, "scannerRoot", null);
                    String lbmScannerName =  XMLUtil.getAttribute(elem, "scannerName", null);
                    if (lbmScannerRoot != null && lbmScannerRoot.equals(scanRoot) && (lbmScannerName == null || lbmScannerName.equals(nodeName)))
                    {
                        Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
                        if (dsElem != null)
                        {
                            Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
                            if (neElem != null)
                            {
                                String directoryPath = XMLUtil.getAttribute(neElem, "dir", null);
                                if (directoryPath != null && directoryPath.length() > 0)
                                {
                                    File directory = null;
                                    // The directory key type follows the account: MediaFile for
                                    // FTP, File otherwise.
                                    if (account instanceof FTPAccount)
                                    {
                                        directory = new MediaFile(directoryPath);
                                    }
                                    else
                                    {
                                        directory = new File(directoryPath);
                                    }
                                    Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");
                                    
                                    if (patternElem != null)
                                    {
                                        String namePattern = XMLUtil.getElementData(patternElem);
                                        // Only a non-empty Pattern registers the log; a
                                        // NameExpression without one leaves the browser unmatched.
                                        if (namePattern != null && namePattern.length() > 0)
                                        {
                                            List namePatternsList = (List) availableScannerLogs.get(directory);
                                            if (namePatternsList == null)
                                            {
                                                namePatternsList = new ArrayList();
                                                availableScannerLogs.put(directory, namePatternsList);
                                            }
                                            namePatternsList.add(new NamePatternWrapper(directory, neElem, elem, lbmId));
                                            availableScannerLogsSet.add(lbmId);
                                            List logsList = (List) availableScannerLogsMap.get(directory);
                                            if (logsList == null)
                                            {
                                                logsList = new ArrayList();
                                                availableScannerLogsMap.put(directory, logsList);
                                            }
                                            logsList.add(lbmId);
                                            
                                            parentModule = mgmt.getParentModule(lbmId);
                                            if (parentModule != null)
                                            {
                                                availableScannerModulesSet.add(parentModule.getId());
                                            }
                                            
                                        }
                                        
                                    }
                                }
                            }
                            else
                            {
                                // Windows event logs carry no name expression; build one from the log name
                                String classKey = XMLUtil.getAttribute(dsElem, "classKey", null);
                                if (classKey != null && classKey.equals("WinEventDataSource"))
                                {
                                    String logName = XMLUtil.getAttribute(dsElem, "logName", null);
                                    if (logName != null)
                                    {
                                        // Splits at whichever separator comes last. For a logName
                                        // of a/b\c, index1 is 3 and index2 is 1, giving directory
                                        // a/b and name c. A name with no separator is skipped.
                                        int index1 = logName.lastIndexOf("\\");
                                        int index2 = logName.lastIndexOf("/");
                                        if (index1 != -1 || index2 != -1)
                                        {
                                            int index = index1 > index2 ? index1 : index2;
                                            String directoryPath = logName.substring(0, index);
                                            logName = logName.substring(index + 1);
                                            
                                            // Keyed as a local File even when an FTP account is
                                            // set.
                                            File directory = new File(directoryPath);
                                        
                                            List namePatternsList = (List) availableScannerLogs.get(directory);
                                            if (namePatternsList == null)
                                            {
                                                namePatternsList = new ArrayList();
                                                availableScannerLogs.put(directory, namePatternsList);
                                            }
                                            
                                            // The log name is used verbatim in both pattern lists,
                                            // so only that exact name is described.
                                            NameExpression nexpr = new NameExpression();
                                            nexpr.setDirectory(directoryPath);
                                            nexpr.setZalmerioNamePatternsStr(logName);
                                            List l = new LinkedList();
                                            l.add(logName);
                                            nexpr.setZalmerioPatternList(l);
                                            List list = new LinkedList();
                                            list.add(logName);
                                            nexpr.setPatternList(list);
                                            // Replaces neElem with the built element, so the
                                            // wrapper below is shaped like one from a configured
                                            // NameExpression.
                                            neElem = nexpr.getConfiguration(doc);
                                            
                                            namePatternsList.add(new NamePatternWrapper(directory, neElem, elem, lbmId));
                                            availableScannerLogsSet.add(lbmId);
                                            List logsList = (List) availableScannerLogsMap.get(directory);
                                            if (logsList == null)
                                            {
                                                logsList = new ArrayList();
                                                availableScannerLogsMap.put(directory, logsList);
                                            }
                                            logsList.add(lbmId);
                                            
                                            parentModule = mgmt.getParentModule(lbmId);
                                            if (parentModule != null)
                                            {
                                                availableScannerModulesSet.add(parentModule.getId());
                                            }
                                            
                                        }
                                    }
                                }
                            }
                        }
                    
                    }
                }
            }
            
        }
        catch (Exception e)
        {
            log.error("Failed to update available scanner logs", e);
        }
        
        return availableScannerLogs;
    }
    
    /**
     * Builds the thread pool for one root but does not start it; run calls its run. Returns null
     * when no scan path results or the wizard lookup fails. For the thread count, -1 with 2
     * threads per processor on 4 processors gives 8.
     */
    protected ThreadsUtilization createThreadsUtilization(String scanDir, ScanConfiguration conf)
    {
        int numberOfThreads = conf.getMaxNumberOfThreadsToUse();
        
        // Only the value -1 means unset; 0 or -5 skip both fallbacks and are raised to 1 below.
        if (numberOfThreads == -1)
        {
            int numberOfProcessorThreads = conf.getMaxNumberOfThreadsPerProcessorToUse();
            if (numberOfProcessorThreads > 0)
            {
                numberOfThreads = numberOfProcessorThreads * Configuration.getInstance().getAvailableProcessors();
            }
        }
        
        if (numberOfThreads == -1)
        {
            numberOfThreads = getNumberOfAvailableThreads();
        }
        
        if (numberOfThreads < 1)
        {
            numberOfThreads = 1;
        }
        
        if (numberOfThreads >= 1)
        {
            KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
            process.checkForChanged(new String[]{"logAdmin"});
            
            OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
            
            
            SiteManagment mgmt = SiteManagment.getInstance();
            WizardManager wmg = mgmt.getWizardManager(null);
            WizardInfo wizardInfo = null;
            
            // Preset paths win. Otherwise a remote account scans the root as one path, and a local
            // root is split by WizardScannerHelper according to the thread count.
            String[] scanPaths = getScanPaths();
            if (scanPaths == null || scanPaths.length < 1)
            {
                scanPaths = account != null ? new String[]{scanDir} : WizardScannerHelper.getPathsByThreads(scanDir, numberOfThreads);
            }
            
            if (scanPaths == null || scanPaths.length < 1)
            {
                return null;
            }
            
            FileFilterConfiguration fileFilterConfiguration = conf.getFileFilterConfiguration();
            
            // One filter collection wraps the configured date filter and is shared by every
            // runner; it stays null when no date filter is set.
            FilterCollection timeRule = null;
            if (fileFilterConfiguration != null)
            {
                DateFilter df = fileFilterConfiguration.getDateFilter();
                if (df != null)
                {
                    timeRule = new FilterCollection();
                    timeRule.setName("Scanner date filter");
                    timeRule.addFilter(df);
                }
            }
            
            WizardScannerRunner runner;
            
            if (account != null)
            {
                // Looks up an AddressBook entry with the same properties. When none exists, the
                // account takes its host as name if it has none, FTP and authentication accounts
                // are flagged to use encryption, and it is added. When one exists, the account
                // field is replaced by it, so runners and later calls use the stored entry.
                Account acc = AddressBook.getInstance().getAccountByProperties(account);
                if (acc == null)
                {
                    if (account.getAccountName() == null || account.getAccountName().length() == 0)
                    {
                        account.setAccountName(account.getHost());
                    }
                    if (account instanceof FTPAccount)
                    {
                        ((FTPAccount) account).setUseEncrypt(true);
                    }
                    else if (account instanceof AuthenticationAccount)
                    {
                         ((AuthenticationAccount) account).setUseEncrypt(true);
                    }
                    AddressBook.getInstance().addAccount(account);
                }
                else
                {
                    account = acc;
                }
                
                
            }
            
            // One WizardScannerRunner per path, each built from a WizardInfo fetched from the
            // manager on each pass; a lookup failure here returns null and drops any runners
            // already queued.
            for (int i = 0; i < scanPaths.length; i++)
            {
                try
                {
                    wizardInfo = wmg.getWizardByPath("scanner");
                }
                catch (Exception e)
                {
                    log.error("Failed to get scanner wizard", e);
                    return null;
                    
                }
                
                if (wizardInfo != null)
                {
                    
                    if (fileFilterConfiguration != null)
                    {
                        wizardInfo.setFileFilterConfiguration(fileFilterConfiguration);
                    } 
                    
                    if (getExecutionContext() != null && getExecutionContext().getUserContext() != null)
                    {
                       
                        wizardInfo.setUserContext(getExecutionContext().getUserContext());
                    }
                    
                    // The local wizardInfo shadows the field; this.wizardInfo is the one set by
                    // updateWizardInfo and supplies the original root path.
                    if (this.wizardInfo != null)
                    {
                        wizardInfo.setOriginalParentRootDirString(this.wizardInfo.getParentDirString());
                    }
                    
                    wizardInfo.setParentRootDirString(scanPaths[i]);
                    wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);
                    wizardInfo.setCurrentWizardLogsMap(availableScannerLogsMap);
                    wizardInfo.setRootName(nodeName);
                    wizardInfo.setFoldersTimestamps(foldersTimestamps);
                    
                    DefaultWizardBuilder builder = (DefaultWizardBuilder) wizardInfo.createWizardBuilder();
                    
                                        
                    // Sequence ids are this runner's id plus the path index, for example 7.0, 7.1
                    // and 7.2 for three paths under id 7.
                    String seqId = getSequenceId() +"."+i;
                    
                    runner = new WizardScannerRunner(builder, seqId);
                    runner.setParentModuleId(getParentModuleId());
                    runner.setScanPath(scanPaths[i]);
                    runner.setHost(host);
                    runner.setAccount(account);
                    runner.setConf(conf);
                    runner.setNodeName(nodeName);
                    runner.setTimeRule(timeRule);
                    runner.setScanRoot(scanDir);
                    runner.setAvailableScannerLogs(availableScannerLogs);
                    runner.setExtLog(scannerLog);
                    
                    
                    // Each runner gets its own status so a MultiJobStatus parent can track them
                    // separately.
                    JobStatus runnerStatus = new JobStatus();
                    runner.setStatus(runnerStatus);
                    runner.setExecutionContext(getExecutionContext());
                    
                    if (status instanceof MultiJobStatus)
                    {
                        ((MultiJobStatus) status).addJobStat(runnerStatus);
                    }
                    
                    
                    
                    q.push(runner);
                
                }
            }
           
            
            // Never more threads than paths or the per-root cap: 8 threads, 3 paths and a cap of
            // 100 give 3.
            numberOfThreads = Math.min(Math.min(numberOfThreads, scanPaths.length), MAX_NUMBER_OF_THREADS_PER_ROOT_DIRECTORY);
           
            scannerLog.info("Scan "+ scanDir +" using "+numberOfThreads+" parallel threads");
            
            
            threadsUtilization = new ThreadsUtilization("default", numberOfThreads, q);
            
            threadsUtilization.setJobStatus(status);
            
            
            
            // runMergedWizardListViewControl reads the root node back from the pool's info and
            // expects this type; any other info type makes it return without writing.
            WizardScannerConsumptionInfo scannerConsumptionInfo = new WizardScannerConsumptionInfo();
            scannerConsumptionInfo.setCurrentWizardLogs(availableScannerLogsSet);
            
            threadsUtilization.setInfo(scannerConsumptionInfo);
                    
            threadsUtilization.setDescription("wizard scanner runners");
            
            return threadsUtilization;
                    
                    
            
            
           
        }
        
        return null;
    }
    
    
    
    /**
     * Reshapes the scanned tree and writes it through the scanner wizard's list view. Returns
     * early without writing when the pool has no WizardScannerConsumptionInfo, the root node is
     * null, the parent module lookup throws IOException, or cancel is set.
     */
    protected void runMergedWizardListViewControl(String scanPath, String host, ResourceConsumptionInfo info)
    {
        long start = System.currentTimeMillis();
        
        WizardScannerConsumptionInfo wizardScannerConsumptionInfo = null;
        
        if (threadsUtilization != null)
        {
            ResourceConsumptionInfo resourceConsumptionInfo = threadsUtilization.getInfo();
            if (resourceConsumptionInfo instanceof WizardScannerConsumptionInfo)
            {
                wizardScannerConsumptionInfo = (WizardScannerConsumptionInfo) resourceConsumptionInfo;
            }
        }
        
        if (wizardScannerConsumptionInfo == null)
        {
            return;
        }
        
        WizardNode rootNode = wizardScannerConsumptionInfo.getRootNode();
        
        if (rootNode == null)
        {
            return;
        }
        
        // Same configuration resolution as in run.
        ScanConfiguration conf = scanDir != null && scanDir.getScanConf() != null ? scanDir.getScanConf() : getScanConf();
        
        SiteManagment mgmt = SiteManagment.getInstance();
        
        
        // Uses the builder of the wizardInfo field, so updateWizardInfo must have succeeded
        // earlier.
        DefaultWizardBuilder builder = (DefaultWizardBuilder) wizardInfo.getWizardBuilder();
       
        int position = 2;
        
        // The cast expects the control at position 2 to be a WizardListViewControl; any other type
        // throws ClassCastException.
        WizardListViewControl listView = (WizardListViewControl) builder.getControler().getWizardViewControlByPosition(position, true);
        
        listView.setSequenceId(getSequenceId());
        
        WizardNodesSorter sorter = null;
        
        if (info instanceof WizardScannerSorterConsumptionInfo)
        {
            WizardScannerSorterConsumptionInfo wizardScannerSorterConsumptionInfo = (WizardScannerSorterConsumptionInfo) info;
            sorter = wizardScannerSorterConsumptionInfo.getSorter();
            listView.setSorter(sorter);
        }
        this.viewControl = listView;
        
        
        listView.setExtLog(scannerLog);
                
        listView.setData(rootNode);
        
        // Comma-separated regular expressions that hideDir matches against whole folder names;
        // spaces around commas stay part of each expression.
        String dirsToHideStr = conf.getDirectoriesToHide();
        String[] dirsToHide = null;
        if (dirsToHideStr != null)
        {
            dirsToHide = dirsToHideStr.split(",");
        }
        
        // Condensing runs before the node-name wrappers are inserted, so those wrappers are never
        // collapsed or hidden.
        if (conf.isCondenseTree() || (dirsToHide != null && dirsToHide.length > 0))
        {
            condenseNodes(null, rootNode, conf.isCondenseTree(), dirsToHide);
        }
        zalmerio.eye.Module parent = null;
        try
        {
            parent = mgmt.getModuleFromId(getParentModuleId());
        }
        catch (IOException e)
        {
            log.error("Failed to fetch module "+getParentModuleId(), e);
            return;
        }
        
        WizardModuleNode nodeRootModule = null;
        WizardModuleNode currNodeRootModule = null;
        WizardModuleNode prevNodeRootModule = null;
        // The root node takes the parent module as its value and is flagged to reload it.
        rootNode.setValue(parent);
        if (rootNode instanceof WizardModuleNode)
        {
            ((WizardModuleNode) rootNode).setReloadModule(true);
        }
        
        // A node name such as a\b/c becomes the chain a, b, c of new module nodes below the root;
        // the root's existing children move under c, and a is added to the root.
        if (nodeName != null && nodeName.length() > 0)
        {
            
            String nName = ZalmerioUtil.replaceAll(nodeName, "\\", "/");
            String[] nodeNames = nName.split("/");
            for (int i = 0; i < nodeNames.length; i++)
            {
                String nodeName = nodeNames[i];
                currNodeRootModule = new WizardModuleNode();
                currNodeRootModule.setName(nodeName);
                currNodeRootModule.setSelected(true);
                currNodeRootModule.setOverrideExistingModule(true);
                if (i == 0)
                {
                    nodeRootModule = currNodeRootModule;
                }
                if (prevNodeRootModule != null)
                {
                    prevNodeRootModule.addChild(currNodeRootModule);
                }
                if (i == nodeNames.length - 1)
                {
                    // Iterates a cloned child list, so removing children from the root does not
                    // disturb the loop.
                    List rootChildren = rootNode.getCloneChilds();
                    if (rootChildren != null)
                    {
                        for (int j = 0; j < rootChildren.size(); j++)
                        {
                            WizardNode child = (WizardNode) rootChildren.get(j);
                            currNodeRootModule.addChild(child);
                            rootNode.removeChild(child);
                            
                        }
                    }
                }
                
                prevNodeRootModule = currNodeRootModule;
    
            }
            
            rootNode.addChild(nodeRootModule);
        }
        
        // Applies selection, override and application flags to the whole tree, including the
        // wrappers just added.
        this.updateNode(rootNode, scanPath, conf.getScanConfApplications(), sorter);
        
        
        if (rootNode instanceof WizardModuleNode)
        {
            listView.setRootScanModuleNode((WizardModuleNode) rootNode);
        }
        
       

        if (cancel)
        {
            this.viewControl = null;
            return;
        }
    
        
        // This local wizardInfo shadows the field and is the one the list view holds; the settings
        // below go to it.
        WizardInfo wizardInfo = listView.getWizardInfo();
        wizardInfo.setOnlineLogsApplication(conf.getOnlineLogsApplication());
        wizardInfo.setCollectionPolicy(conf.getCollectionPolicy());
        String confTimeZoneId = conf.getTimeZoneId();
        if (confTimeZoneId != null)
        {
            // TimeZone.getTimeZone returns GMT for an unknown id rather than null, so an
            // unrecognised id sets GMT.
            TimeZone timeZone = TimeZone.getTimeZone(confTimeZoneId);
            if (timeZone != null)
            {
                wizardInfo.setTimeZone(timeZone);
            }
        }
        
        wizardInfo.setNamePatternToApply(conf.getNamePatternToApply());
        
       
        
        listView.setRemoveEmptyNodes(conf.isRemoveEmptyNodes());
        // doNext(false) is the write step whose duration the closing log line reports.
        listView.doNext(false);
        
        // Cleared after writing, so viewControl refers to a list view only while a merge is in
        // progress.
        this.viewControl = null;
        
        long end = System.currentTimeMillis();
        
        scannerLog.info("Time to write folders and logs of folder "+scanPath+": " + (end - start) + " ms");
        
    }
    
   
    /**
     * Recursively flattens the module nodes below node. With condenseTree, a module with one child
     * that is itself a module, whose parent has only it and is not the root, is replaced by that
     * child: root, A, B, C with C holding D and E becomes root, A, C. A node whose name matches
     * dirsToHide is removed, and its children are lifted to its parent. Non-module nodes are never
     * visited, and the root, having no parent, is never removed.
     */
    protected void condenseNodes(WizardNode parent, WizardNode node, boolean condenseTree, String[] dirsToHide)
    {
        if (node instanceof WizardModuleNode)
        {
            WizardModuleNode moduleNode = (WizardModuleNode) node;
            List children = moduleNode.getCloneChilds();
            if (children != null)
            {
                // Condensing is checked first, so a qualifying single-child node is collapsed
                // whether or not its name would be hidden.
                if (condenseTree && children.size() == 1 && parent != null && parent.getChildsCount() == 1 && parent.getParent() != null)
                {
                    WizardNode child = (WizardNode) children.get(0);
                    if (child instanceof WizardModuleNode)
                    {
                        parent.removeChild(node);
                        parent.addChild(child);
                        
                        // Recursing with the same parent lets a chain of single-child folders
                        // collapse one level per call.
                        condenseNodes(parent, child, condenseTree, dirsToHide);
                    }
                }
                else
                {
                    if (parent != null && dirsToHide != null && hideDir(moduleNode, dirsToHide))
                    {
                        parent.removeChild(node);
                        // Each lifted module child is processed against the new parent, so nested
                        // hidden folders are also removed.
                        for (int i = 0; i < children.size(); i++)
                        {
                            WizardNode child = (WizardNode) children.get(i);
                            parent.addChild(child);
                            if (child instanceof WizardModuleNode)
                            {
                                condenseNodes(parent, child, condenseTree, dirsToHide);
                            }
                        }
                        
                        
                    }
                    else
                    {
                        
                        for (int i = 0; i < children.size(); i++)
                        {
                            WizardNode child = (WizardNode) children.get(i);
                            if (child instanceof WizardModuleNode)
                            {
                                condenseNodes(node, child, condenseTree, dirsToHide);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Pattern.matches needs the whole name to match: tmp.* hides tmp and tmp2 but not mytmp. An
     * invalid expression throws PatternSyntaxException.
     */
    protected boolean hideDir(WizardNode node, String[] dirsToHide)
    {
        boolean hide = false;
        if (dirsToHide != null)
        {
            for (int i = 0; i< dirsToHide.length; i++)
            {
                if (Pattern.matches(dirsToHide[i], node.getName()))
                {
                    return true;
                }
            }
        }
        
        return hide;
    }
    
    
    /**
     * Entry point with no inherited application.
     */
    public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps, WizardNodesSorter sorter )
    {
        updateNode(node, scanPath, scanConfApps, null, sorter);
    }
    
    
    /**
     * Marks node and, by recursion, all its descendants as selected, audited, not saved by update,
     * and tied to this runner's wizard info, sequence id and sorter. Module nodes are set to
     * override existing modules and may be tagged with an application. Log nodes override existing
     * logs and delete them when no data exists. parentNodeApplication carries the nearest tagged
     * ancestor's application down the tree.
     */
    public void updateNode(WizardNode node, String scanPath, ScanConfApplications scanConfApps, String parentNodeApplication, WizardNodesSorter sorter )
    {
        
        
        
        node.setSelected(true);
        node.setDoAudit(true);
        node.setSaveByUpdate(false);
        node.setWizardInfo(wizardInfo);
        node.setSequenceId(getSequenceId());
        node.setSorter(sorter);
        
        if (node instanceof WizardModuleNode)
        {
            String appName = null;
            String appGroupName  = null;
            
            if (scanConfApps != null)
            {
                 // The node id is made relative to the scan path once both use forward slashes: id
                 // C:\logs\web\app1 with scanPath C:\logs gives /web/app1. A non-matching prefix
                 // leaves the full path.
                 String path =  node.getID();
                 if (path != null)
                 {
                     path = ZalmerioUtil.replaceAll(path, "\\", "/");
                     if (scanPath != null)
                     {
                        scanPath = ZalmerioUtil.replaceAll(scanPath, "\\", "/");
                        if (path.startsWith(scanPath))
                        {
                            path = path.substring(scanPath.length());
                        }
                        
                     }
                  }
                  appName = scanConfApps.getApplicationFromName(path);
                  // Only an application that differs from the ancestor's creates metadata and sets
                  // the node's application id; a repeat of the ancestor's application leaves the
                  // node untagged.
                  if (appName != null && (parentNodeApplication == null || !appName.equals(parentNodeApplication)))
                  {
                      appGroupName = scanConfApps.getApplicationGroupFromName(path);
                      // Group and application ids are the lowercased names, so names that differ
                      // only by case share metadata.
                      String appGroupId = appGroupName != null && appGroupName.length() > 0 ? appGroupName.toLowerCase() : null;
                
                      MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
                      
                      MetaData group = null;
                      if (appGroupId != null)
                      {
                         group = metaDataMgr.getMetaData(appGroupId);
                         if (group == null)
                         {
                            group = new MetaData();
                            group.setSystemMetaData(true);
                            group.setId(appGroupId);
                            group.setName(appGroupName);
                            metaDataMgr.saveMetaData(group);
                         }
                      }
                      
                      String appId = appName.toLowerCase();
                      MetaData metaData = metaDataMgr.getMetaData(appId);
                      if (metaData == null)
                      {
                          metaData = new MetaData();
                          metaData.setSystemMetaData(true);
                          metaData.setId(appId);
                          metaData.setName(appName);
                          metaDataMgr.saveMetaData(metaData);
                      }
                      
                      if (group != null)
                      {
                          // Links the application metadata to its group on every tagging, even
                          // when both already existed.
                          metaDataMgr.addXplgObjMetaData(MetaData.class.getSimpleName(), appId, appGroupId, true);
                      }
                      node.setApplicationId(appId);
                      
                      // Descendants compare against this name, so a subtree under one application
                      // registers it once.
                      parentNodeApplication = appName;
                  }
                  else
                  {
                      appName = parentNodeApplication;
                  }           
                  
                  
            }
            
            
            WizardModuleNode moduleNode = (WizardModuleNode) node;
            moduleNode.setOverrideExistingModule(true);
            
        }
        else if (node instanceof WizardLogNode)
        {
            ((WizardLogNode) node).setOverrideExistingLog(true);
            ((WizardLogNode) node).setDeleteExistingLogIfNoDataExists(true);
        }
        
        
        // getChildsCount is read on each pass, so the bound follows the node's current child
        // count.
        for (int i = 0; i < node.getChildsCount(); i++)
        {
            updateNode(node.getChildAt(i), scanPath, scanConfApps, parentNodeApplication, sorter);
        }
    }
    
    
    public void stop()
    {
        
    }
    
    public void dispose()
    {
        
    }
    
  

    public ScanDirectory getScanDir()
    {
        return scanDir;
    }

    public void setScanDir(ScanDirectory scanDir)
    {
        this.scanDir = scanDir;
    }

    

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public Account getAccount()
    {
        return account;
    }

    /**
     * The object may be replaced by the matching AddressBook entry during
     * createThreadsUtilization, so getAccount can later return a different instance.
     */
    public void setAccount(Account account)
    {
        this.account = account;
    }

   

    public ScanConfiguration getScanConf()
    {
        return scanConf;
    }

    public void setScanConf(ScanConfiguration scanConf)
    {
        this.scanConf = scanConf;
    }

  


  

    public String getParentModuleId()
    {
        return parentModuleId;
    }

    public void setParentModuleId(String parentModuleId)
    {
        this.parentModuleId = parentModuleId;
    }

   
    public int getNumberOfAvailableThreads()
    {
        return numberOfAvailableThreads;
    }

    /**
     * Used only when maxNumberOfThreadsToUse is -1 and no positive per-processor count is
     * configured; values below 1 become 1.
     */
    public void setNumberOfAvailableThreads(int numberOfAvailableThreads)
    {
        this.numberOfAvailableThreads = numberOfAvailableThreads;
    }

    
    public String[] getScanPaths()
    {
        return scanPaths;
    }

    /**
     * Paths given here replace the split of the root in createThreadsUtilization, and a non-empty
     * array gives one runner per entry.
     */
    public void setScanPaths(String[] scanPaths)
    {
        this.scanPaths = scanPaths;
    }


    public Logger getScannerLog()
    {
        return scannerLog;
    }

    public void setScannerLog(Logger scannerLog)
    {
        this.scannerLog = scannerLog;
    }

    public JobStatus getStatus()
    {
        return status;
    }

    /**
     * Pass a MultiJobStatus to have each runner's status collected under it.
     */
    public void setStatus(JobStatus status)
    {
        this.status = status;
    }

    public ScanDirectoryAvailableData getAvailableData()
    {
        return availableData;
    }

    /**
     * Must be set before run to affect matching, since the log lookup happens at the start of run.
     */
    public void setAvailableData(ScanDirectoryAvailableData availableData)
    {
        this.availableData = availableData;
    }

    public String getSequenceId()
    {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    public HashMap<String, Long> getFoldersTimestamps()
    {
        return foldersTimestamps;
    }

    /**
     * The given map object is what later setups pass to every WizardInfo, so set it before run.
     */
    public void setFoldersTimestamps(HashMap<String, Long> foldersTimestamps)
    {
        this.foldersTimestamps = foldersTimestamps;
    }

    public TaskExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    /**
     * Its user context, when present, is applied to each WizardInfo, and the context itself is
     * passed to each runner.
     */
    public void setExecutionContext(TaskExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }
    
    

}
