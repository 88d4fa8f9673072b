package zalmerio.logic.detect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * Manages all transaction detection processes.
 *
 */
public class TransactionDetectionManager
{
    public static final String CURRENT_PROCESS = "currentProcess";

    /**
     * The persisted process files live under the temp path rather than this configuration
     * directory, so clearing temp data removes saved processes but keeps the detection ids.
     */
    protected static final String DETECTION_LOCATION_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/"
                                                          + "logic/detection/";


    protected static final String PERSISTANCE_LOCATION_PATH = Configuration.ZALMERIO_TEMP_PATH
                                                            + "logic/detection/persistance/";

    /**
     * One file holds every DetectionId definition; the file watcher on this path decides when the
     * ids and their patterns are reloaded.
     */
    protected static final String DETECTION_IDS_PATH = DETECTION_LOCATION_PATH + "detectionIds.xml";

    protected FileWatcher fileWatcher;

    /**
     * If set, the value represents the top CPU limit of a transaction detection process.
     */
    protected static final double CPU_LIMITATION = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
                    "logic.detection.cpuLimit", -1);

    /**
     * Determine the minimum amount of call iterations between checks of the CPU of a process.
     */
    protected static final long CPU_LIMITATION_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
                    "logic.detection.cpuLimitMinCalls", 1);

    /**
     * Determine the minimum amount of time that needs to pass between checks of the CPU of a process.
     */
    protected static final long CPU_LIMITATION_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
                                            "logic.detection.cpuLimitMinTime", 10);

    /**
     * The maximum number of open events that a process can hold in memory.
     */
    protected static final int MAX_OPEN_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
                    "logic.detection.maxOpenEvents", 100000);

    /**
     * If the max number of open events was reached, determine the percentage of open events that will be removed.
     */
    protected static final int OPEN_EVENTS_PERCENTAGE_TO_CLEAR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
                                    "logic.detection.openEventsPercentageToClear", 20);

    static Logger log = Logger.getLogger(TransactionDetectionManager.class);

    /**
     * Built eagerly during class loading, so the constructor's init() creates directories and
     * reads files the first time this class is touched.
     */
    private static TransactionDetectionManager current = new TransactionDetectionManager();

    /**
     * Keyed by DetectionId.getId(); entries are only added or overwritten on reload, so an id
     * removed from the file stays in this map.
     */
    protected HashMap transactionDetectionIds;

    /**
     * Kept parallel to transactionDetectionIds under the same keys, and must be rebuilt whenever
     * that map changes.
     */
    protected HashMap transactionDetectionIdsPatterns;

    /**
     * Holds both running processes and finished ones loaded from disk;
     * getTransactionDetectionProcesses re-sorts this same list in place.
     */
    protected ArrayList transactionDetectionProcesses;

    protected TransactionDetectionProcessesComparator comp;


    /**
     * Creates a new instance of TransactionDetectionManager
     */
    private TransactionDetectionManager()
    {
        transactionDetectionIds = new HashMap();
        transactionDetectionIdsPatterns = new HashMap();
        transactionDetectionProcesses = new ArrayList();
        comp = new TransactionDetectionProcessesComparator();
        // init() runs last because it fills the maps and list created above.
        init();
    }


    /**
     * Singleton's get instance..
     *
     * @return an instance of this
     */
    public synchronized static TransactionDetectionManager getInstance()
    {
        return current;
    }


    /**
     * TransactionDetectionManager initialization.
     */
    private void init()
    {
        // Directories are created first so the ids file and persistence root exist before anything
        // is read or watched.
        createDirectories();
        updateTransactionDetectionIds();
        // Patterns are compiled from the ids just loaded, so this call must follow
        // updateTransactionDetectionIds.
        updateTransactionDetectionIdsPatterns();
        // The watcher starts after the first load; only later changes to the ids file report as
        // changed.
        fileWatcher = new FileWatcher(DETECTION_IDS_PATH);
        loadProcessesFromPersistancy();
    }


    /**
     * Load all persisted detection processes
     */
    private void loadProcessesFromPersistancy()
    {
        File dir = new File(PERSISTANCE_LOCATION_PATH);
        File[] dirs = dir.listFiles();
        File current = null;

        if (dirs != null)
        {
            for (int i = 0; i < dirs.length; i++)
            {
                current = dirs[i];

                // Only sub-directories with this prefix count as persisted processes; other
                // entries in the folder are ignored.
                if (current.isDirectory() && current.getName().startsWith("detectionProcess_"))
                {
                    loadProcess(current);
                }
            }
        }
    }


    /**
     * Load a detection process from the given persistancy directory.
     *
     * @param dir
     *            the directory to load from
     */
    private void loadProcess(File dir)
    {
        Element e = getProcessElement(dir);

        if (e != null)
        {
            TransactionDetectionProcess process = new TransactionDetectionProcess();
            process.setBasicConfiguration(e);
            // A process restored from disk is never running, so it is marked finished to appear
            // among completed processes.
            process.setFinished(true);
            transactionDetectionProcesses.add(process);
        }
    }


    /**
     * Get process element from the given directory, if exists, and return it.
     *
     * @param dir
     *            the path to the directory
     * @return the element of the file found, or null if none was found, or a parsing error occurred
     */
    private Element getProcessElement(File dir)
    {
        // The first file in the directory that parses into a document wins; files that fail to
        // parse are logged and skipped. Directory listing order is not defined, so a directory
        // should hold one XML file.
        File[] files = dir.listFiles();
        File file = null;
        FileInputStream fi = null;

        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                file = files[i];

                if (file.isFile())
                {
                    try
                    {
                        fi = new FileInputStream(file.getPath());
                        Document doc = XMLUtil.parseXML(fi);

                        if (doc == null)
                        {
                            continue;
                        }

                        // The first child of the document is taken as the process element, which
                        // assumes the root element is the document's first node.
                        return (Element) doc.getFirstChild();
                    }
                    catch (Exception e)
                    {
                        log.error("Failed toget process element from dir " + file.getPath(), e);
                    }
                    finally
                    {
                        if (fi != null)
                        {
                            try
                            {
                                fi.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Persisting the given transaction detection process.
     *
     * @param process
     *            the transaction detection process to persist
     */
    public void saveTransactionDetectionProcessPersistency(TransactionDetectionProcess process)
    {
        // The directory is named by the bare process id, while loadProcessesFromPersistancy only
        // loads directories starting with "detectionProcess_", so ids must carry that prefix to be
        // reloaded after a restart.
        File dir = new File(PERSISTANCE_LOCATION_PATH + "/" + process.getProcessId());
        dir.mkdirs();
        // The file name repeats the process id so editProcessName can find the file directly
        // without listing the directory.
        File f = new File(dir, process.getProcessId() + ".xml");

        try
        {
            Document doc = XMLUtil.buildXml();
            Element elem = process.getConfiguration(doc);
            doc.appendChild(elem);
            XMLUtil.saveXml(doc, f);
        }
        catch (Exception e)
        {
            log.error("Failed to save transaction detection process " + process.getProcessId(), e);
        }
    }


    /**
     * Edit the process name of the given transaction detection process id.
     *
     * @param processId
     *            the process id of which the process name will be changed
     * @param newProcessName
     *            the new process name of the given process
     */
    public void editProcessName(String processId, String newProcessName)
    {
        File f = new File(PERSISTANCE_LOCATION_PATH + "/" + processId, processId + ".xml");

        // A process that was never persisted cannot be renamed, and the in-memory name is left
        // unchanged too.
        if (!f.exists())
            return;

        Document doc = XMLUtil.parseXML(f.getPath());
        NodeList elements = doc.getElementsByTagName("TransactionDetectionProcess");

        if (elements != null && elements.getLength() > 0)
        {
            Element element = (Element) elements.item(0);

            if (element != null)
            {
                element.setAttribute("processName", newProcessName);

                try
                {
                    // The in-memory name changes only after the file is written, so a failed save
                    // leaves both copies with the old name.
                    XMLUtil.saveXml(doc, f);
                    TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);

                    if (process != null)
                    {
                        process.setProcessName(newProcessName);
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to edit process name of process " + processId + ", new process name is " + newProcessName
                                    + ", path to file is " + f.getPath(), e);
                }
            }
        }
    }


    /**
     * Start the given transaction detection process
     *
     * @param process
     *            the process to start
     */
    public void startTransactionDetectionProcess(TransactionDetectionProcess process, UserContext userContext)
    {
        // Passing true presumably also resets the watcher's changed state, so each edit to the ids
        // file triggers a single reload.
        if (fileWatcher.isFileChanged(true))
        {
            updateTransactionDetectionIds();
            updateTransactionDetectionIdsPatterns();
        }

        // The process is registered before run() so it can be looked up and stopped while it runs.
        transactionDetectionProcesses.add(process);

        process.run(userContext);
    }


    /**
     * Stop a transaction detection process by the given process id
     *
     * @param processId
     *            the process to stop
     * @param userContext
     *            if not null, the userContext is used to write auditing entries
     */
    public void stopTransactionDetectionProcess(String processId, UserContext userContext)
    {
        TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);

        if (process == null)
            return;

        // The audit entry is written before stopping, even if the stop then fails.
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
                        "transaction detection", "TRANSACTION_DETECTION",
                        "stopped transaction detection process " + processId);

        process.stop();
    }


    /**
     * Get a transaction detection process by the given process id
     *
     * @param processId
     *            the id of the transaction detection process to return
     * @return the transaction detection process by the given id
     */
    public TransactionDetectionProcess getTransactionDetectionProcessById(String processId)
    {
        if (processId == null || processId.equals(""))
            return null;

        TransactionDetectionProcess process = null;

        for (int i = 0; i < transactionDetectionProcesses.size(); i++)
        {
            process = (TransactionDetectionProcess) transactionDetectionProcesses.get(i);

            if (process.getProcessId().equals(processId))
            {
                return process;
            }
        }

        return null;
    }


    /**
     * Get all transaction detection processes
     *
     * @return the transaction detection processes that exists
     */
    public ArrayList getTransactionDetectionProcesses()
    {
        // Sorting in place reorders the shared list that callers receive, newest start time first.
        Collections.sort(transactionDetectionProcesses, comp);

        return transactionDetectionProcesses;
    }


    /**
     * Get all running transaction detection processes
     *
     * @return the running transaction detection processes
     */
    public ArrayList getRunningTransactionDetectionProcesses()
    {
        ArrayList runningDetectionProcesses = new ArrayList();
        ArrayList detectionProcesses = getTransactionDetectionProcesses();
        TransactionDetectionProcess currentProcess = null;

        for (int i = 0; i < detectionProcesses.size(); i++)
        {
            currentProcess = (TransactionDetectionProcess) detectionProcesses.get(i);

            if (currentProcess.isRunning())
            {
                runningDetectionProcesses.add(currentProcess);
            }
        }

        return runningDetectionProcesses;
    }


    /**
     * Get all completed transaction detection processes
     *
     * @return the completed transaction detection processes
     */
    public ArrayList getCompletedTransactionDetectionProcesses()
    {
        ArrayList completedDetectionProcesses = new ArrayList();
        ArrayList detectionProcesses = getTransactionDetectionProcesses();
        TransactionDetectionProcess currentProcess = null;

        for (int i = 0; i < detectionProcesses.size(); i++)
        {
            currentProcess = (TransactionDetectionProcess) detectionProcesses.get(i);

            if (currentProcess.isFinished())
            {
                completedDetectionProcesses.add(currentProcess);
            }
        }

        return completedDetectionProcesses;
    }

    protected static final String DEFAULT_PROCESS_NAME_PREFIX = "Transaction Detection Process ";

    protected static final Pattern pattern = Pattern.compile("Transaction Detection Process (\\d+)");


    /**
     * Get the default process name to use to a transaction detection process.
     * The default process name is based on how many processes already exists.
     *
     * @return the process name to use by default for a new transaction detection process
     */
    public String getDefaultProcessName()
    {
        String processName = "";
        int numOfProcesses = 0;

        ArrayList processes = getTransactionDetectionProcesses();

        if (processes.size() > 0)
        {
            TransactionDetectionProcess process = null;
            String currentProcessName = null;
            Matcher m = null;
            String processNumber = null;

            for (int i = 0; i < processes.size(); i++)
            {
                process = (TransactionDetectionProcess) processes.get(i);
                currentProcessName = process.getProcessName();

                m = pattern.matcher(currentProcessName);

                if (m.matches())
                {
                    processNumber = m.group(1);
                    processNumber = new String(processNumber);
                    // The pattern guarantees only digits here, but a digit string longer than int
                    // range would make parseInt throw.
                    numOfProcesses = Integer.parseInt(processNumber);
                    break;
                }
            }
        }

        processName = DEFAULT_PROCESS_NAME_PREFIX + (numOfProcesses + 1);

        return processName;
    }


    /**
     * Loads the transaction detection process by the given process id from persistancy, if exists.
     *
     * @param processId
     *            the id of the process to load
     * @return the loaded process
     */
    public TransactionDetectionProcess loadProcessById(String processId)
    {
        if (processId == null || processId.equals(""))
            return null;

        ArrayList detectionProcesses = getTransactionDetectionProcesses();
        TransactionDetectionProcess process = null;

        for (int i = 0; i < detectionProcesses.size(); i++)
        {
            process = (TransactionDetectionProcess) detectionProcesses.get(i);

            if (process.getProcessId().equals(processId))
            {
                // A running process keeps its live state; only stopped processes are refreshed
                // from the saved file.
                if (!process.isRunning())
                {
                    // Unlike the other path builders, this one adds no "/" between the root and
                    // the id; it relies on PERSISTANCE_LOCATION_PATH ending with "/".
                    File dir = new File(PERSISTANCE_LOCATION_PATH + processId);

                    if (dir.exists())
                    {
                        Element e = getProcessElement(dir);

                        if (e != null)
                        {
                            process.setConfiguration(e);
                        }
                    }
                }

                return process;
            }
        }

        return null;
    }


    /**
     * Get the base directory for the given detection process
     *
     * @param processId
     *            the detection process id to get the base directory for
     * @return the base directory for the given process id
     */
    public static String getBaseDirectoryForProcess(String processId)
    {
        if (processId == null || processId.length() == 0)
            return null;

        return PERSISTANCE_LOCATION_PATH + "/" + processId + "/";
    }


    /**
     * Delete a transaction detection process by the given process id.
     * If set, writes auditing logs with the given userContext as the user that initated the delete
     *
     * @param processId
     *            the id of the transaction detection process to delete
     * @param userContext
     *            if not null, the userContext is used to write auditing log entries
     */
    public void deleteTransactionDetectionProcess(String processId, UserContext userContext)
    {
        if (processId == null || processId.equals(""))
            return;

        TransactionDetectionProcess process = getTransactionDetectionProcessById(processId);

        if (process == null)
            return;

        // A running process is stopped, and audited as stopped, before its files are removed.
        if (process.isRunning())
        {
            stopTransactionDetectionProcess(processId, userContext);
        }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
                        "transaction detection", "TRANSACTION_DETECTION",
                        "deleted transaction detection process " + processId);

        deleteTransactionDetectionProcessPersistency(processId);
        // The process leaves the in-memory list even if deleting its directory failed.
        transactionDetectionProcesses.remove(process);
    }


    /**
     * Delete a transaction detection process that saved in persistancy
     *
     * @param processId
     *            the process id of the saved transaction detection process to delete
     * @return true if successfully deleted the insance, otherwise false is returned
     */
    private boolean deleteTransactionDetectionProcessPersistency(String processId)
    {
        File dir = new File(PERSISTANCE_LOCATION_PATH + "/" + processId);

        if (dir.exists())
        {
            try
            {
                FileUtil.deleteFile(dir);

                return true;
            }
            catch (IOException e)
            {
                log.error("Failed to delete directory " + dir, e);

                return false;
            }
        }
        else
        {
            return false;
        }
    }


    /**
     * Creates the required directories for the transaction detection manager initialization
     */
    private void createDirectories()
    {
        File detectionDir = new File(DETECTION_LOCATION_PATH);

        if (!detectionDir.exists())
        {
            detectionDir.mkdirs();
        }

        File persistanceDir = new File(PERSISTANCE_LOCATION_PATH);

        if (!persistanceDir.exists())
        {
            persistanceDir.mkdirs();
        }
    }


    /**
     * Update the transaction detection ids from the detection ids file.
     * Called on initialization and when the detection ids file has changed.
     */
    private void updateTransactionDetectionIds()
    {
        File detectionIdsFile = new File(DETECTION_IDS_PATH);
        FileInputStream fi = null;

        try
        {
            fi = new FileInputStream(detectionIdsFile);
            Document doc = XMLUtil.parseXML(fi);

            if (doc != null)
            {
                NodeList nodes = doc.getElementsByTagName("DetectionId");
                Element e = null;
                DetectionId detectionId = null;

                // Each DetectionId element overwrites any earlier entry with the same id, so the
                // last duplicate in the file wins.
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    e = (Element) nodes.item(i);
                    detectionId = new DetectionId();
                    detectionId.setConfiguration(e);
                    transactionDetectionIds.put(detectionId.getId(), detectionId);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to update detection ids", e);
        }
        finally
        {
            if (fi != null)
            {
                try
                {
                    fi.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }


    /**
     * Get the available transaction detection ids
     *
     * @return the hashmap that holds the available transaction detection ids
     */
    public HashMap getTransactionDetectionIds()
    {
        return transactionDetectionIds;
    }


    /**
     * Convert the transaction detection ids to patterns that can be used during
     * transaction detection process run time.
     */
    private void updateTransactionDetectionIdsPatterns()
    {
        Iterator it = transactionDetectionIds.values().iterator();
        DetectionId detectionId = null;
        String value = null;
        Pattern p = null;

        while (it.hasNext())
        {
            detectionId = (DetectionId) it.next();
            value = detectionId.getValue();
            // An invalid or missing value is logged and skipped, so that id keeps its old pattern,
            // if any, and the other ids are still compiled.
            try
            {
                p = Pattern.compile(value);
                transactionDetectionIdsPatterns.put(detectionId.getId(), p);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern of detection id " + detectionId.getId() + ", value is " + value, e);
            }
        }
    }


    /**
     * Get the users defined patterns for transaction detection
     *
     * @return the hashmap that holds the transaction detection patterns
     */
    public HashMap getTransactionDetectionIdsPatterns()
    {
        return transactionDetectionIdsPatterns;
    }

    /**
     * TransactionDetectionProcessesComparator compares transaction
     * detection processes
     *
     */
    class TransactionDetectionProcessesComparator
                    implements Comparator
    {
        /**
         * Orders by start time descending, with nulls placed after all processes.
         */
        public int compare(Object o1, Object o2)
        {
            if (o1 == null && o2 == null)
                return 0;

            if (o1 == null)
                return 1;

            if (o2 == null)
                return -1;

            TransactionDetectionProcess p1 = (TransactionDetectionProcess) o1;
            TransactionDetectionProcess p2 = (TransactionDetectionProcess) o2;

            if (p2.getProcessStartTime() == p1.getProcessStartTime())
                return 0;

            if (p2.getProcessStartTime() > p1.getProcessStartTime())
                return 1;

            return -1;
        }
    }
}
