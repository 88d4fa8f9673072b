/*
 * Keeps the in-memory registry of log collection policies, their runtime data and the storage
 * handlers, filled from the system XML file and written back to it whenever a change is saved.
 * getInstance builds the manager, whose constructor calls load, which hands the parsed root to
 * setConfiguration; that either reads the current layout or, when no policies element exists,
 * converts the older layout through upgradeLogCollectionSystemManager. Every policy enters through
 * addLogCollectionPolicy, which fills the policy and runtime-data maps together and registers the
 * policy's schedule. Lookups return clones, removal goes through removeLogCollectionPolicy, and
 * save serializes everything through getConfiguration. It also matches collection units to
 * existing policies or generates new ones, and builds storage-volume alerts from runtime data.
 */
package com.zalmerio.logcollection.system;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.LogCollectionPolicyAdminRequest;
import com.zalmerio.logcollection.admin.helpers.LogCollectionAdminHelper;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.CollectionFlow;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.SourcePolicy;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.storage.StorageAdapter;
import com.zalmerio.logcollection.storage.StorageAdapterTask;
import com.zalmerio.logcollection.storage.StorageFlow;
import com.zalmerio.logcollection.storage.StorageHandler;
import com.zalmerio.logcollection.storage.StoragePolicy;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.adapters.LogSourcePolicy;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Singleton that is rebuilt whenever its file watcher reports a change to the system file; all
 * policy maps live in the instance, so callers that hold an old reference keep working on the
 * previous instance's data.
 */
public class LogCollectionSystemManager {

    /**
     * Element name of the manager's own section inside the system file; setConfiguration reads it
     * and getConfiguration writes it.
     */
    public static final String LOG_COLLECTION_SYSTEM_MGR_TAG = "LogCollectionSystemMgr";

    public static final String STORAGE_TAG = "Storage";
    /**
     * Attribute on the manager element that stores the key of the default entry in
     * storageHandlers.
     */
    public static final String DEFAULT_STORAGE_HANDLER_ID_ATT = "defaultStorageHandlerId";
    public static final String STORAGE_HANDLER_JOB_ID_ATT = "storageHandlerJobId";

    /**
     * Element whose presence decides the layout: setConfiguration treats a manager element without
     * it as the older layout and upgrades it.
     */
    public static final String LOG_COLLECTION_POLICIES_TAG = "LogCollectionPolicies";

    public static final String DEFAULT_SYSLOG_ID = "defaultSyslogDaemon";

    public static final String DEFAULT_SYSLOG_NAME = "Internal Syslog Daemon";

    protected static final Logger log = Logger.getLogger(LogCollectionSystemManager.class);

    /**
     * The single shared instance; getInstance replaces it with a freshly loaded one when it is
     * null or the system file has changed.
     */
    private static LogCollectionSystemManager current = null;

    /**
     * Storage handlers keyed by their id; adding a handler with an existing id replaces the
     * earlier one.
     */
    protected HashMap storageHandlers = new HashMap();

    /**
     * Key into storageHandlers; it may name an id that is not registered, in which case
     * getDefaultStorageHandler returns null.
     */
    protected String defaultStorageHandlerId;

    /**
     * Read from the manager element and written back by getConfiguration only when non-null; this
     * class only stores and returns it.
     */
    protected String storageHandlerJobId;

    /**
     * Created in setConfiguration or taken from the older layout during an upgrade; it stays null
     * when the file is missing or unreadable, which is why its delegating getters check for null.
     */
    protected LogCollectionSecurityManager securityManager;

    /**
     * Path of the system file that load reads, save writes and fileWatcher watches; it is built
     * from the configured log collection root.
     */
    public static final String SYSTEM_FILE = "" + Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/system.xml";

    /**
     * Path of the templates file, read by loadTemplates once per manager instance.
     */
    public static final String TEMPLATES_FILE = "" + Configuration.LOG_COLLECTION_ROOT_PATH + "conf/system/templates.xml";


    /**
     * Watches SYSTEM_FILE; getInstance asks it whether the file changed to decide whether to build
     * a new manager.
     */
    protected FileWatcher fileWatcher = new FileWatcher(SYSTEM_FILE);

    /**
     * Policies keyed by id. The map also serves as the monitor that load, addLogCollectionPolicy
     * and removeLogCollectionPolicy synchronize on.
     */
    protected HashMap logCollectionPolicies = new HashMap();

    /**
     * Runtime data keyed by the same ids as logCollectionPolicies; addLogCollectionPolicy creates
     * an entry for each new id and removeLogCollectionPolicy drops it.
     */
    protected HashMap logCollectionPoliciesRuntimeData = new HashMap();

    /**
     * Set for the duration of updateStorageStatus0 and checked by checkForUpdate so a second
     * storage check is not started while one runs.
     */
    protected boolean storageCheckRunning = false;

    /**
     * Template policies keyed by id; stays null until loadTemplates finds at least one template
     * element, and getLogCollectionPolicyTemplate then returns null for every id.
     */
    protected HashMap logCollectionPoliciesTemplates = null;

    /**
     * Set to true when removeLogCollectionPolicy refuses a removal because items still reference
     * the policy; it is reset only through setErrMsgAppended.
     */
    protected boolean errMsgAppended;

    /**
     * Storage status codes held in runtime data; sendAlert and getMailSubjectAndBody act only on
     * the two non-zero values, and getStorageStatus reports this one when a policy has no runtime
     * data.
     */
    public static final int STORAGE_STATUS_OK = 0;

    public static final int STORAGE_STATUS_VOLUME_NEAR_MAX = 1;

    public static final int STORAGE_STATUS_VOLUME_EXCEEDED = 2;

    /**
     * Synchronized so only one thread can decide to rebuild and swap the instance; the file-change
     * check runs on each call, so the first call after the system file is edited returns a newly
     * loaded manager.
     */
    public static synchronized LogCollectionSystemManager getInstance()
    {

        if ((current == null) || current.fileWatcher.isFileChanged(true))
        {
            current = new LogCollectionSystemManager();
        }

        return current;
    }


    /**
     * Private so instances come only from getInstance; it loads the system file first and then the
     * templates.
     */
    private LogCollectionSystemManager()
    {
        load();

        // load never touches the templates map, so on a new instance this check passes and the
        // templates file is read for every rebuilt manager.
        if (logCollectionPoliciesTemplates == null)
        {
            loadTemplates();
        }
    }

    /**
     * Parses SYSTEM_FILE and applies it through setConfiguration while holding the policies map
     * lock, so concurrent adds and removals wait for the load. The maps are not cleared first, so
     * entries read from the file are added to or replace whatever is already held; a missing file
     * or a parse failure is only logged.
     */
    protected void load()
    {
        synchronized (logCollectionPolicies) {
            File f = new File(SYSTEM_FILE);

            try {
                if (f.exists()) {
                    Document doc = XMLUtil.parseXML(f.getAbsolutePath());

                    Element elem = doc.getDocumentElement();

                    if (elem != null) {
                        setConfiguration(elem);
                    }
                } else {
                    log.error("Failed to load log collection policies because file is missing " + f.getAbsolutePath());
                }
            } catch (Exception e) {
                log.error("Failed to load log collection policies configuration from " + f.getAbsolutePath(), e);
            }
        }
        // Runs whether or not the load succeeded, so the watcher's check period is reset after
        // every load attempt.
        fileWatcher.setDefaultCheckForChangePeriod();
    }

    /**
     * Reads every LogCollectionPolicy child of the LogCollectionPolicies element in the templates
     * file into logCollectionPoliciesTemplates keyed by policy id; with duplicate ids the later
     * element wins, and any exception leaves whatever was read so far and is logged.
     */
    private void loadTemplates() {

        File f = new File(TEMPLATES_FILE);

        try {
            if (f.exists()) {
                Document doc = XMLUtil.parseXML(f.getAbsolutePath());

                Element elem = doc.getDocumentElement();

                if (elem != null) {

                    Element logCollectionPoliciesElem =
                            XMLUtil.getElementByTagName(elem, LOG_COLLECTION_POLICIES_TAG);

                    if (logCollectionPoliciesElem != null) {


                        List logCollectionPolicyElemList =
                                XMLUtil.getChildsElementsByTagName(logCollectionPoliciesElem, "LogCollectionPolicy");

                        if ((logCollectionPolicyElemList != null) && (logCollectionPolicyElemList.size() > 0)) {
                            Element logCollectionPolicyElem = null;
                            for (int i = 0; i < logCollectionPolicyElemList.size(); i++) {
                                logCollectionPolicyElem = (Element) logCollectionPolicyElemList.get(i);

                                LogCollectionPolicy policy = new LogCollectionPolicy();
                                policy.setConfiguration(logCollectionPolicyElem);

                                // The map is created lazily, so a file without template elements
                                // leaves the field null rather than empty.
                                if (logCollectionPoliciesTemplates == null) {
                                    logCollectionPoliciesTemplates = new HashMap();
                                }

                                logCollectionPoliciesTemplates.put(policy.getId(), policy);
                            }
                        }
                    }



                }

            }
        }
        catch (Exception e)
        {
            log.error("Failed to load log collection policies templates configuration from "+f.getAbsolutePath(), e);
        }

    }

    /**
     * Returns a clone of the stored template so a caller can edit the result without changing the
     * template kept here; an empty or null id and an unknown id both give null.
     */
    public LogCollectionPolicy getLogCollectionPolicyTemplate(String id)
    {
        if ((id == null) || (id.length() == 0))
        {
            return null;
        }

        if (logCollectionPoliciesTemplates != null)
        {
            LogCollectionPolicy policy = (LogCollectionPolicy) logCollectionPoliciesTemplates.get(id);

            if (policy != null)
            {
                return (LogCollectionPolicy) policy.clone();
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads the manager element from the root. Without a LogCollectionPolicies child the content
     * is taken to be the older layout and converted; otherwise the two attributes, every policy,
     * every storage handler and the security manager are read in that order.
     */
    public void setConfiguration(Element elem)
    {
        Element logCollectionSystemElem = XMLUtil.getFirstElementByTagName(elem, LOG_COLLECTION_SYSTEM_MGR_TAG);
        Element logCollectionPoliciesElem = XMLUtil.getElementByTagName(logCollectionSystemElem, LOG_COLLECTION_POLICIES_TAG);

        if (logCollectionPoliciesElem == null)
        {
            upgradeLogCollectionSystemManager(elem);
        }
        else
        {
            // Both attributes default to null when absent, which is also how getConfiguration
            // omits them when writing.
            defaultStorageHandlerId =
                    XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_STORAGE_HANDLER_ID_ATT, null);
            storageHandlerJobId =  XMLUtil.getAttribute(logCollectionSystemElem, STORAGE_HANDLER_JOB_ID_ATT, null);



            // Each policy is added with save set to false so loading does not rewrite the file,
            // but addLogCollectionPolicy still creates its runtime data and registers its
            // schedule.
            List logCollectionPolicyElemList =
                    XMLUtil.getChildsElementsByTagName(logCollectionPoliciesElem, "LogCollectionPolicy");

            if ((logCollectionPolicyElemList != null) && (logCollectionPolicyElemList.size() > 0))
            {
                Element logCollectionPolicyElem = null;
                for (int i = 0;i < logCollectionPolicyElemList.size(); i++)
                {
                    logCollectionPolicyElem = (Element) logCollectionPolicyElemList.get(i);

                    LogCollectionPolicy policy = new LogCollectionPolicy();
                    policy.setConfiguration(logCollectionPolicyElem);
                    addLogCollectionPolicy(policy, false);
                }
            }



            // Storage handlers are direct children of the manager element; each is flagged as a
            // system handler before it is registered.
            List list = XMLUtil.getChildsElementsByTagName(logCollectionSystemElem, "StorageHandler");
            if (list != null)
            {
                for (int i = 0;i < list.size(); i++)
                {
                    Element e =(Element)list.get(i);

                    StorageHandler sh = new StorageHandler();
                    sh.setConfiguration(e);
                    sh.setSystem(true);
                    // Handlers become the default as they are added only when no
                    // defaultStorageHandlerId attribute is set; then the last StorageHandler
                    // element is the default.
                    addStorageHandler(sh, XMLUtil.getAttribute(logCollectionSystemElem, DEFAULT_STORAGE_HANDLER_ID_ATT, null) == null);
                }
            }

            // A security manager is created even when no SecurityManager element exists, so after
            // a successful parse of the current layout securityManager is never null.
            securityManager = new LogCollectionSecurityManager();

            Element securityMgrElement = XMLUtil.getFirstElementByTagName(logCollectionSystemElem, "SecurityManager");

            if (securityMgrElement != null) {
                securityManager.setConfiguration(securityMgrElement);
            }
        }
    }

    /**
     * Converts the older layout into one default policy with the fixed id
     * defaultLogCollectionPolicy: writers, mail recipients, schedule, checksum location, source
     * policy and storage policy are moved into it, the default storage handler is kept without its
     * policy data, and the result is saved in the current layout. In cluster mode the work runs
     * under the same lock file that policy generation uses, so only one node converts at a time.
     */
    protected void upgradeLogCollectionSystemManager(Element prevLogCollectionSystemElem) {

        // A null element returns before any audit entry is written.
        if (prevLogCollectionSystemElem == null)
        {
            return;
        }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "upgrade log collection policy", "LOG_COLLECTION_POLICY", "start upgrade the default log collection policy");

        boolean isCluster = Configuration.getInstance().isCluster();
        ZalmerioFileLock zalmerioFileLock = null;

        try {
            // Only cluster installations take the lock; standalone ones go straight to the
            // conversion.
            if (isCluster) {
                String lockFile = LogCollectionManager.CONF_DIR + "/" + "dataUpgrade.lock";
                zalmerioFileLock = new ZalmerioFileLock(lockFile);
                boolean lockFileCreated = zalmerioFileLock.createFileLock();
                if (!lockFileCreated) {
                    zalmerioFileLock.releaseFileLock();
                    long start = System.currentTimeMillis();
                    // Retries once a second until 300000 ms have passed since the first retry,
                    // about 300 attempts in the five minutes noted below.
                    while ((!lockFileCreated) && (System.currentTimeMillis() - start < 300000)) {//try for 5 minutes
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                        lockFileCreated = zalmerioFileLock.createFileLock();
                    }
                    if (!lockFileCreated) {
                        log.error("Failed to lock log collection system manager upgrade");
                        // Giving up returns without building a policy and without the closing
                        // audit entry; the finally block still runs.
                        return;
                    }
                }
            }


            // The older layout is parsed by its own class, and its getters supply each piece moved
            // into the new default policy.
            PrevLogCollectionSystemManager prevLogCollectionSystemManager = new PrevLogCollectionSystemManager();

            prevLogCollectionSystemManager.setConfiguration(prevLogCollectionSystemElem);

            defaultStorageHandlerId = prevLogCollectionSystemManager.getDefaultStorageHandlerId();
            storageHandlerJobId = prevLogCollectionSystemManager.getStorageHandlerJobId();



            LogCollectionPolicy logCollectionPolicy = new LogCollectionPolicy();
            logCollectionPolicy.setDefaultPolicy(true);
            // This fixed id is the one getDefaultLogCollectionPolicy looks up and
            // removeLogCollectionPolicy refuses to delete.
            logCollectionPolicy.setId("defaultLogCollectionPolicy");
            logCollectionPolicy.setName("Default Log Collection Policy");

            logCollectionPolicy.setDefaultWriterId(prevLogCollectionSystemManager.getDefaultWriterId());
            logCollectionPolicy.setMailRecipients(prevLogCollectionSystemManager.getMailRecipients());

            // Every writer from the older layout is added to the default policy; file writers
            // first have their settings refreshed from their own file location info by the
            // collection admin helper.
            HashMap writers = prevLogCollectionSystemManager.getWriters();

            if (writers != null)
            {
                Iterator it = writers.values().iterator();
                PacketWriter writer = null;
                while (it.hasNext())
                {
                    writer = (PacketWriter) it.next();
                    if (writer instanceof FilePacketWriter)
                    {
                        FilePacketWriter fpw = (FilePacketWriter) writer;

                        FileLocationInfo fileLocationInfo = fpw.getFileLocationInfo();

                        if (fileLocationInfo != null)
                        {
                            ZalmerioCollectionAdminHelper.updateFilePacketWriterFromLocationInfo(fpw, fileLocationInfo);
                        }
                    }
                    logCollectionPolicy.addWriter(writer, false);
                }
            }

            // The old trigger is renamed to defaultLogCollectionPolicy_scheduler and wrapped in a
            // new scheduled operation whose job details run LogCollectionPolicyJob for the default
            // policy id.
            XpoCronTrigger trigger = prevLogCollectionSystemManager.getTrigger();
            if (trigger != null)
            {
                String jobId = "defaultLogCollectionPolicy" + "_scheduler";

                trigger.setJobName(jobId);
                trigger.setName(jobId);

                XpoScheduledOperation schedOp = new XpoScheduledOperation();

                List triggers = new LinkedList();

                triggers.add(trigger);

                schedOp.setTriggers(triggers);

                XpoJobDetails details = new XpoJobDetails();

                details.setId(jobId);
                details.setName(jobId);
                details.setPresName(jobId);
                details.setJobClass(LogCollectionPolicyJob.class);
                details.setType("collection");

                LogCollectionPolicyJob job = new LogCollectionPolicyJob();

                job.setLogCollectionPolicyId("defaultLogCollectionPolicy");

                details.setXpoJob(job);

                schedOp.setDetails(details);




                // The operation is marked external before it is attached to the policy, the same
                // as in createLogCollectionPolicyFromCollectionUnit.
                schedOp.setExternal(true);

                logCollectionPolicy.setSchedOp(schedOp);
            }

            logCollectionPolicy.setDefaultChecksumLocationInfo(prevLogCollectionSystemManager.getDefaultChecksumLocationInfo(),true);

            SourcePolicy prevSourcePolicy = prevLogCollectionSystemManager.getSourcePolicy();

            // When the older layout had no source policy, a new one is created with indexing and
            // dashboards disabled for source logs.
            if (prevSourcePolicy == null)
            {
                prevSourcePolicy = new LogSourcePolicy();
                ((LogSourcePolicy) prevSourcePolicy).setDisableIndexingOfSourceLogs(true);
                ((LogSourcePolicy) prevSourcePolicy).setDisableDashboardForSourceLogs(true);
            }


            logCollectionPolicy.setSourcePolicy(prevSourcePolicy);

            // The storage policy is taken only from the adapter of the first storage task of the
            // default handler's flow; a missing handler, flow, task or adapter at any step leaves
            // the new policy without a storage policy.
            StorageHandler storageHandler = prevLogCollectionSystemManager.getDefaultStorageHandler();

            if (storageHandler != null)
            {
                StorageFlow flow = storageHandler.getFlow();
                if (flow != null)
                {
                    StorageAdapterTask task = flow.getFirstStorageTask();
                    if(task != null)
                    {
                        StorageAdapter adapter = task.getAdapter();
                        if (adapter != null)
                        {
                            StoragePolicy storagePolicy = adapter.getPolicy();

                            if (storagePolicy != null)
                            {
                                // The adapter's policy is cloned, and that clone then receives
                                // every location info from each list in the adapter's
                                // location-info map.
                                storagePolicy = (StoragePolicy) storagePolicy.clone();

                                HashMap locationInfos = adapter.getLocationInfos();

                                if ((locationInfos != null) && (locationInfos.size() > 0))
                                {
                                    Iterator it = locationInfos.values().iterator();
                                    List locationInfosList = null;

                                    LocationInfo locationInfo = null;
                                    while (it.hasNext())
                                    {
                                        locationInfosList = (List) it.next();
                                        for (int i =0; i < locationInfosList.size(); i++)
                                        {
                                            locationInfo =(LocationInfo) locationInfosList.get(i);
                                            storagePolicy.addLocationInfo(locationInfo);
                                        }
                                    }
                                }

                                logCollectionPolicy.setStoragePolicy(storagePolicy);
                            }

                            // The adapter's policy and location infos are cleared after being
                            // copied, so the handler kept below no longer carries policy data of
                            // its own.
                            adapter.setPolicy(null);
                            adapter.setLocationInfos(null);

                            storageHandler.setSystem(true);

                            // The one-argument overload also makes this handler the default,
                            // updating defaultStorageHandlerId.
                            addStorageHandler(storageHandler);
                        }
                    }
                }
            }

            // Added with save set to false because save is called once below after the security
            // manager is also in place.
            addLogCollectionPolicy(logCollectionPolicy, false);

            securityManager = prevLogCollectionSystemManager.getSecurityManager();

            save();

            // The watcher is replaced after the write, and getInstance asks this new watcher from
            // then on whether the file changed.
            fileWatcher = new FileWatcher(SYSTEM_FILE);
        }
        finally
        {
            // In cluster mode the lock is released and its file deleted; a failed delete is only
            // logged.
            if ((isCluster) && (zalmerioFileLock != null))
            {
                zalmerioFileLock.releaseFileLock();

                File f = new File(zalmerioFileLock.getFileName());
                if (!f.delete())
                {
                    log.error("failed to delete lock file "+f.getAbsolutePath());
                }
            }
        }

        // Reached only when the conversion finished without an early return or exception.
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "upgrade log collection policy", "LOG_COLLECTION_POLICY", "finish upgrade the default log collection policy");
    }

    /**
     * Registers the handler and always makes it the default.
     */
    public void addStorageHandler(StorageHandler storageHandler)
    {
        addStorageHandler(storageHandler, true);
    }

    /**
     * A null handler is ignored; a handler whose id is already registered replaces the earlier
     * one, and isDefault moves the default to this id.
     */
    public void addStorageHandler(StorageHandler storageHandler, boolean isDefault)
    {
        if (storageHandler != null)
        {
            storageHandlers.put(storageHandler.getId(), storageHandler);
            if (isDefault)
            {
                this.defaultStorageHandlerId = storageHandler.getId();
            }
        }

    }

    public StorageHandler getStorageHandler(String id)
    {
        return (StorageHandler) storageHandlers.get(id);
    }

    /**
     * Returns null when no default id is set or the id has no registered handler.
     */
    public StorageHandler getDefaultStorageHandler()
    {
        StorageHandler sh = null;

        if (defaultStorageHandlerId != null)
        {
            sh = (StorageHandler) storageHandlers.get(defaultStorageHandlerId);
        }

        return sh;
    }

    /**
     * Flattens the policy's scheduled operation into a list: a MultiScheduledOperation contributes
     * each of its inner operations, any other operation is added on its own, and a policy without
     * one yields an empty list, which clears its entry in the scheduler.
     */
    protected void updateLogCollectionPolicyScheduler(LogCollectionPolicy logCollectionPolicy)
    {
        if (logCollectionPolicy == null)
        {
            return;
        }

        List scheduledOpsList = new ArrayList();

        if (logCollectionPolicy.getSchedOp() != null)
        {
            XpoScheduledOperation op = logCollectionPolicy.getSchedOp();
            if (op instanceof MultiScheduledOperation)
            {
                MultiScheduledOperation multi = (MultiScheduledOperation) op;

                List schedOps = multi.getSchedOps();
                if (schedOps != null)
                {
                    scheduledOpsList.addAll(schedOps);
                }
            }
            else
            {
                scheduledOpsList.add(op);
            }
        }

        updateLogCollectionPolicyScheduler(logCollectionPolicy.getId(), scheduledOpsList);
    }

    /**
     * Clears the policy's scheduler entry by passing an empty list.
     */
    protected void removeLogCollectionPolicyScheduler(String logCollectionPolicyId)
    {
        updateLogCollectionPolicyScheduler(logCollectionPolicyId, new ArrayList());
    }

    /**
     * Skipped in agent mode and when the data volume is disabled; otherwise the operations are set
     * under a key built from the policy id, for example
     * LogCollectionPolicy-defaultLogCollectionPolicy.
     */
    protected void updateLogCollectionPolicyScheduler(String logCollectionPolicyId, List scheduledOpsList)
    {

        if (Configuration.getInstance().isAgentMode()){
            return;
        }

        if (SiteManagment.getInstance().getZalmerioManagment().isDataVolumeDisabled())
        {
            return;
        }

        String id = "LogCollectionPolicy-" + logCollectionPolicyId;

        SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();

        mgr.setScheduledOps(id, scheduledOpsList);

    }

    /**
     * Builds a list of clones of the policies visible to the user context, or of every policy when
     * the context is null, read from the live map without taking its lock. The default policy
     * sorts first and the rest follow by lower-cased name; for example a default named Zed with
     * others named beta and Alpha gives Zed, Alpha, beta.
     */
    public List getLogCollectionPolicies(UserContext userContext)
    {
        List logCollectionPoliciesList = new ArrayList();
        Iterator it = logCollectionPolicies.values().iterator();
        LogCollectionPolicy policy = null;

        while (it.hasNext())
        {
            policy = (LogCollectionPolicy) it.next();
            if ((userContext != null) && (!userContext.isLogCollectionPolicyVisible(policy)))
            {
                continue;
            }
            if (logCollectionPoliciesList.size() > 0)
            {

            }
            logCollectionPoliciesList.add(policy.clone());
        }

        if (logCollectionPoliciesList.size() > 1)
        {
            // Sorting is skipped for zero or one entry since there is nothing to order.
            Collections.sort(logCollectionPoliciesList, new Comparator() {

                public int compare(Object o1, Object o2)
                {

                    LogCollectionPolicy p1 = (LogCollectionPolicy) o1;
                    LogCollectionPolicy p2 = (LogCollectionPolicy)o2;

                    boolean d1 = p1.isDefaultPolicy();
                    boolean d2 = p2.isDefaultPolicy();

                    if (d1 ==d2)
                    {
                        return p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase());
                    }

                    // Exactly one of the two is the default here, so the default sorts before the
                    // other.
                    return (d1) ? -1 : 1;

                }


            });
        }

        return logCollectionPoliciesList;

    }

    /**
     * Finds a policy by case-insensitive exact name among the policies the context can see, so
     * Default Log Collection Policy and default log collection policy match the same entry. The
     * search walks the sorted list, so when names collide the default policy, then the
     * alphabetically first, wins.
     */
    public LogCollectionPolicy getLogCollectionPolicyByName(UserContext userContext, String name)
    {
        List logCollectionPolicies = getLogCollectionPolicies(userContext);
        LogCollectionPolicy policy = null;

        for (int i = 0;i < logCollectionPolicies.size(); i++)
        {
            policy = (LogCollectionPolicy) logCollectionPolicies.get(i);
            if (policy.getName().toLowerCase().equals(name.toLowerCase()))
            {
                return (LogCollectionPolicy) policy.clone();
            }
            policy = null;
        }

        return null;
    }

    /**
     * Treats the given string first as an id and then as a name. The id lookup passes no user
     * context, so a matching id is found regardless of visibility, while the name lookup is
     * filtered by the context; an empty string or no match gives null.
     */
    public String getLogCollectionPolicyId(
            UserContext userContext,
            String collectionPolicy)
    {
        LogCollectionPolicy logCollectionPolicy = null;
        if ((collectionPolicy != null) && (collectionPolicy.length() > 0)) {
            logCollectionPolicy = getLogCollectionPolicy(collectionPolicy);
            if (logCollectionPolicy == null) {
                logCollectionPolicy = getLogCollectionPolicyByName(userContext, collectionPolicy );
            }
        }

        if (logCollectionPolicy != null) {
            return logCollectionPolicy.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns a clone of the first policy, in sorted order with the default first, whose settings
     * match the unit; when none matches, a new policy is generated from the unit and saved, and
     * whatever that returns is used, including null when the cluster lock could not be taken.
     */
    public LogCollectionPolicy getLogCollectionPolicyByCollectionUnit(CollectionUnit cu)
    {
        List logCollectionPolicies = getLogCollectionPolicies(null);
        LogCollectionPolicy policy = null;

        for (int i = 0;i < logCollectionPolicies.size(); i++)
        {
            policy = (LogCollectionPolicy) logCollectionPolicies.get(i);
            if (isLogCollectionPolicyMatchesCollectionUnit(policy, cu))
            {
                break;
            }
            policy = null;
        }

        if (policy == null)
        {
            policy = createLogCollectionPolicyFromCollectionUnit(cu);
        }
        return (policy == null) ? null : (LogCollectionPolicy) policy.clone();
    }

    /**
     * Decides whether a unit's collection settings equal a policy's. A unit needs a handler, a
     * flow and at least one adapter; every adapter must pass the mail, reader and writer checks,
     * and then the schedules must agree. Any failed check returns false at once.
     */
    protected boolean isLogCollectionPolicyMatchesCollectionUnit(LogCollectionPolicy logCollectionPolicy, CollectionUnit cu)
    {
        if (logCollectionPolicy  == null)
        {
            return false;
        }

        if (cu == null)
        {
            return false;
        }

        CollectionHandler ch = cu.getCollectionHandler();
        if (ch != null)
        {
            CollectionFlow cf = ch.getFlow();
            if (cf != null)
            {
                CollectionAdapter[] adapters = cf.getAdapters();
                if ((adapters != null) && (adapters.length > 0))
                {
                    CollectionAdapter adapter = null;
                    for (int i = 0; i < adapters.length; i++)
                    {
                        adapter = adapters[i];

                        // check the mail task
                        String logCollectionPolicyMailRecipients = logCollectionPolicy.getMailRecipients();

                        List adapterTasks = adapter.getTasks();

                        if ((adapterTasks != null) && (adapterTasks.size() > 0))
                        {
                            XpoTask adapterTask = null;
                            for (int j = 0;j < adapterTasks.size(); j++)
                            {
                                adapterTask = (XpoTask) adapterTasks.get(j);
                                if (adapterTask instanceof MailTask)
                                {
                                    MailTask mailTask = (MailTask) adapterTask;
                                    String mailTaskTo = mailTask.getToId();

                                    // A recipient string equal to the text null is treated the
                                    // same as a missing one.
                                    if (mailTaskTo != null && mailTaskTo.length() > 0 && !mailTaskTo.equals("null"))
                                    {
                                        if (logCollectionPolicyMailRecipients == null  ||
                                                logCollectionPolicyMailRecipients.length() <= 0)
                                        {
                                            return false;
                                        }

                                        // Both recipient strings are split on semicolons and
                                        // trimmed, dropping empty parts; for example policy a@x;
                                        // b@x and task b@x;a@x both give two addresses and match,
                                        // because only the counts and containsAll are checked and
                                        // order does not matter.
                                        String[] logCollectionPolicyMailRecipientsArr = logCollectionPolicyMailRecipients.split(";");
                                        List<String> logCollectionPolicyMailRecipientsList = new ArrayList<String>();
                                        for (int k = 0;k<logCollectionPolicyMailRecipientsArr.length; k++)
                                        {
                                            if (logCollectionPolicyMailRecipientsArr[k].trim().length() > 0)
                                            {
                                                logCollectionPolicyMailRecipientsList.add(logCollectionPolicyMailRecipientsArr[k].trim());
                                            }
                                        }

                                        String[] mailTaskToArr = mailTaskTo.split(";");
                                        List<String> mailTaskToList = new ArrayList<String>();
                                        for (int k = 0;k<mailTaskToArr.length; k++)
                                        {
                                            if (mailTaskToArr[k].trim().length() > 0)
                                            {
                                                mailTaskToList.add(mailTaskToArr[k].trim());
                                            }
                                        }

                                        if (logCollectionPolicyMailRecipientsList.size() != mailTaskToList.size())
                                        {
                                            return false;
                                        }

                                        if (!logCollectionPolicyMailRecipientsList.containsAll(mailTaskToList))
                                        {
                                            return false;
                                        }

                                    }
                                    else
                                    {
                                        if ((logCollectionPolicyMailRecipients != null) &&
                                                (logCollectionPolicyMailRecipients.length() > 0))
                                        {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // An adapter with no tasks at all matches only a policy without
                            // recipients; an adapter whose tasks include no MailTask skips the
                            // recipient check.
                            if ((logCollectionPolicyMailRecipients != null) &&
                                    (logCollectionPolicyMailRecipients.length() > 0))
                            {
                                return false;
                            }
                        }

                        // Only reader adapters carry writers to compare, so any other adapter type
                        // fails the match.
                        if (!(adapter instanceof ReaderAdapter))
                        {
                            return false;
                        }

                        HashMap logCollectionPolicyWriters = logCollectionPolicy.getWriters();

                        List adapterWriters = ((ReaderAdapter) adapter).getWriters();
                        // Writer counts must be equal, and then each adapter writer is compared
                        // with every policy writer, not with one partner: an adapter file writer
                        // matches only when all policy writers are file writers with the same
                        // settings, and an adapter database writer only when all policy writers
                        // are database writers.
                        if ((adapterWriters != null) && (adapterWriters.size() > 0))
                        {
                            if ((logCollectionPolicyWriters == null) || (logCollectionPolicyWriters.size() <= 0))
                            {
                                return false;
                            }
                            if (logCollectionPolicyWriters.size() != adapterWriters.size())
                            {
                                return false;
                            }
                            PacketWriter adapterPacketWriter = null;
                            for (int j = 0;j <adapterWriters.size(); j++)
                            {
                                adapterPacketWriter = (PacketWriter) adapterWriters.get(j);

                                Iterator it = logCollectionPolicyWriters.values().iterator();
                                PacketWriter logCollectionPolicyPacketWriter = null;

                                while (it.hasNext())
                                {
                                    logCollectionPolicyPacketWriter = (PacketWriter) it.next();

                                    if (adapterPacketWriter instanceof FilePacketWriter)
                                    {
                                        if (logCollectionPolicyPacketWriter instanceof FilePacketWriter)
                                        {
                                            FilePacketWriter adapterFilePacketWriter = (FilePacketWriter) adapterPacketWriter;
                                            FilePacketWriter logCollectionPolicyFilePacketWriter = (FilePacketWriter) logCollectionPolicyPacketWriter;

                                            // The five flags of the two file writers must be equal
                                            // before the checksum settings are compared.
                                            if (adapterFilePacketWriter.isAppend() != logCollectionPolicyFilePacketWriter.isAppend())
                                            {
                                                return false;
                                            }

                                            if (adapterFilePacketWriter.isAddLineFeed() != logCollectionPolicyFilePacketWriter.isAddLineFeed())
                                            {
                                                return false;
                                            }

                                            if (adapterFilePacketWriter.isAddPacketDelimiter() != logCollectionPolicyFilePacketWriter.isAddPacketDelimiter())
                                            {
                                                return false;
                                            }

                                            if (adapterFilePacketWriter.isCanAddPacketDelimiter() != logCollectionPolicyFilePacketWriter.isCanAddPacketDelimiter())
                                            {
                                                return false;
                                            }

                                            if (adapterFilePacketWriter.isCompressed() != logCollectionPolicyFilePacketWriter.isCompressed())
                                            {
                                                return false;
                                            }

                                            String adapterCheckSumAlgorithm = adapterFilePacketWriter.getCheckSumAlgorithm();
                                            String logCollectionPolicyCheckSumAlgorithm = logCollectionPolicyFilePacketWriter.getCheckSumAlgorithm();

                                            // Null-aware equality: two nulls count as equal, one
                                            // null and one value as different; the same pattern is
                                            // used below for paths, rotation types and date
                                            // rotation types.
                                            if (adapterCheckSumAlgorithm != null && logCollectionPolicyCheckSumAlgorithm != null)
                                            {
                                                if (!adapterCheckSumAlgorithm.equals(logCollectionPolicyCheckSumAlgorithm))
                                                {
                                                    return false;
                                                }
                                            }
                                            else if (adapterCheckSumAlgorithm != null || logCollectionPolicyCheckSumAlgorithm != null)
                                            {
                                                return false;
                                            }

                                            LocationInfo adapterChecksumLocationInfo = adapterFilePacketWriter.getChecksumLocationInfo();
                                            LocationInfo logCollectionPolicyChecksumLocationInfo = logCollectionPolicyFilePacketWriter.getChecksumLocationInfo();

                                            // When both writers have checksum locations, both must
                                            // be file locations with the same compress and
                                            // recursion flags and the same path; when only one has
                                            // one, the match fails.
                                            if (adapterChecksumLocationInfo != null && logCollectionPolicyChecksumLocationInfo  != null)
                                            {
                                                if (!(adapterChecksumLocationInfo instanceof FileLocationInfo) ||
                                                        !(logCollectionPolicyChecksumLocationInfo instanceof FileLocationInfo) )
                                                {
                                                    return false;
                                                }

                                                FileLocationInfo adapterChecksumFileLocationInfo = (FileLocationInfo) adapterChecksumLocationInfo;
                                                FileLocationInfo logCollectionPolicyChecksumFileLocationInfo = (FileLocationInfo) logCollectionPolicyChecksumLocationInfo;

                                                if (adapterChecksumFileLocationInfo.isCompress() != logCollectionPolicyChecksumFileLocationInfo.isCompress())
                                                {
                                                    return false;
                                                }

                                                if (adapterChecksumFileLocationInfo.isRecurseSubDirs() != logCollectionPolicyChecksumFileLocationInfo.isRecurseSubDirs())
                                                {
                                                    return false;
                                                }

                                                if (!adapterChecksumFileLocationInfo.getPath().equals(logCollectionPolicyChecksumFileLocationInfo.getPath()))
                                                {
                                                    return false;
                                                }

                                            }
                                            else if (adapterChecksumLocationInfo != null || logCollectionPolicyChecksumLocationInfo !=null)
                                            {
                                                return false;
                                            }


                                            LocationInfo adapterLocationInfo = adapterFilePacketWriter.getLocationInfo();
                                            LocationInfo logCollectionPolicyLocationInfo = logCollectionPolicyFilePacketWriter.getLocationInfo();

                                            // When both writers have locations, both must be file
                                            // locations with equal compress and recursion flags,
                                            // paths and rotation settings; when only one has a
                                            // location, the match fails.
                                            if ((adapterLocationInfo != null) && (logCollectionPolicyLocationInfo != null))
                                            {
                                                if (!(adapterLocationInfo instanceof FileLocationInfo) ||
                                                        !(logCollectionPolicyLocationInfo instanceof FileLocationInfo) )
                                                {
                                                    return false;
                                                }
                                                FileLocationInfo adapterFileLocationInfo = (FileLocationInfo) adapterLocationInfo;
                                                FileLocationInfo logCollectionPolicyFileLocationInfo = (FileLocationInfo) logCollectionPolicyLocationInfo;

                                                if (adapterFileLocationInfo.isCompress() != logCollectionPolicyFileLocationInfo.isCompress())
                                                {
                                                    return false;
                                                }

                                                if (adapterFileLocationInfo.isRecurseSubDirs() != logCollectionPolicyFileLocationInfo.isRecurseSubDirs())
                                                {
                                                    return false;
                                                }

                                                // The adapter's path is computed with the policy
                                                // passed in, while the policy side uses its stored
                                                // path; the two strings must be equal.
                                                String adapterPath = adapterFileLocationInfo.getPath(true, true,
                                                        logCollectionPolicy);
                                                String logCollectionPolicyPath = logCollectionPolicyFileLocationInfo.getPath();

                                                if (adapterPath != null && logCollectionPolicyPath != null)
                                                {
                                                    if (!adapterPath.equals(logCollectionPolicyPath))
                                                    {
                                                        return false;
                                                    }
                                                }
                                                else if (adapterPath != null || logCollectionPolicyPath != null)
                                                {
                                                    return false;
                                                }

                                                FileRotationPolicy adapterFileRotationPolicy = adapterFileLocationInfo.getRotationPolicy();
                                                FileRotationPolicy logCollectionPolicyFileRotationPolicy = logCollectionPolicyFileLocationInfo.getRotationPolicy();

                                                // Rotation settings are compared only when both
                                                // sides have a rotation policy: rotation type, date
                                                // rotation type, file size and file size unit must
                                                // all agree; when only one side has a rotation
                                                // policy, the match fails.
                                                if ((adapterFileRotationPolicy != null) && (logCollectionPolicyFileRotationPolicy != null))
                                                {
                                                    String adapterRotationType = adapterFileRotationPolicy.getRotationType();
                                                    String logCollectionPolicyRotationType = logCollectionPolicyFileRotationPolicy.getRotationType();

                                                    if (adapterRotationType != null && logCollectionPolicyRotationType != null)
                                                    {
                                                        if (!adapterRotationType.equals(logCollectionPolicyFileRotationPolicy.getRotationType()))
                                                        {
                                                            return false;
                                                        }
                                                    }
                                                    else if (adapterRotationType != null || logCollectionPolicyRotationType != null)
                                                    {
                                                        return false;
                                                    }

                                                    String adapterDateRotationType = adapterFileRotationPolicy.getDateRotationType();
                                                    String logCollectionPolicyDateRotationType = logCollectionPolicyFileRotationPolicy.getDateRotationType();

                                                    if (adapterDateRotationType != null && logCollectionPolicyDateRotationType != null)
                                                    {
                                                        if (!adapterDateRotationType.equals(logCollectionPolicyFileRotationPolicy.getDateRotationType()))
                                                        {
                                                            return false;
                                                        }
                                                    }
                                                    else if (adapterDateRotationType != null || logCollectionPolicyDateRotationType != null)
                                                    {
                                                        return false;
                                                    }

                                                    if (adapterFileRotationPolicy.getFileSize() != logCollectionPolicyFileRotationPolicy.getFileSize())
                                                    {
                                                        return false;
                                                    }
                                                    if (adapterFileRotationPolicy.getFileSizeUnit() != logCollectionPolicyFileRotationPolicy.getFileSizeUnit())
                                                    {
                                                        return false;
                                                    }

                                                }
                                                else
                                                {
                                                    if ((adapterFileRotationPolicy != null) || (logCollectionPolicyFileRotationPolicy != null))
                                                    {
                                                        return false;
                                                    }
                                                }

                                            }
                                            else
                                            {
                                                if ((adapterLocationInfo != null) || (logCollectionPolicyLocationInfo != null))
                                                {
                                                    return false;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            return false;
                                        }
                                    }
                                    else
                                    {
                                        // Writers that are neither file nor database writers are
                                        // not compared.
                                        if (adapterPacketWriter instanceof DbPacketWriter)
                                        {
                                            if (!(logCollectionPolicyPacketWriter instanceof DbPacketWriter))
                                            {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // An adapter without writers matches only a policy without writers.
                            if ((logCollectionPolicyWriters != null) && (logCollectionPolicyWriters.size() > 0))
                            {
                                return false;
                            }
                        }
                    }
                }
                else
                {
                    // a collection unit without adapters never matches
                    return false;
                }
            }
            else
            {
                // A handler without a flow never matches, nor does a unit without a handler below.
                return false;
            }
        }
        else
        {
            return false;
        }

        //Check the scheduler


        XpoScheduledOperation cuSchedOp = cu.getSchedOp();
        // The schedules are compared after every adapter passed: both absent matches, exactly one
        // present fails.
        XpoScheduledOperation logCollectionPolicySchedOp =  logCollectionPolicy.getSchedOp();

        if (cuSchedOp != null && logCollectionPolicySchedOp != null)
        {
            List cuTriggers = cuSchedOp.getTriggers();
            List logCollectionPolicyTriggers = logCollectionPolicySchedOp.getTriggers();

            if (cuTriggers != null && logCollectionPolicyTriggers != null)
            {
                // When both trigger lists have the same non-zero size, only their first triggers
                // are compared; both must be cron triggers with equal cron expressions.
                if ((cuTriggers.size() == logCollectionPolicyTriggers.size()) && (cuTriggers.size() > 0))
                {
                    Trigger cuTrigger = (Trigger) cuTriggers.get(0);
                    Trigger logCollectionPolicyTrigger =  (Trigger) logCollectionPolicyTriggers.get(0);

                    if (!(cuTrigger instanceof CronTrigger) || !(logCollectionPolicyTrigger  instanceof  CronTrigger))
                    {
                        return false;
                    }

                    String cuCronExpression = ((CronTrigger) cuTrigger).getCronExpression();
                    String logCollectionPolicyCronExpression =((CronTrigger) logCollectionPolicyTrigger).getCronExpression();

                    if (!cuCronExpression.equals(logCollectionPolicyCronExpression))
                    {
                        return false;
                    }

                }
            }
            else
            {
                // One trigger list null and the other not fails the match.
                if ((cuTriggers != null) || (logCollectionPolicyTriggers != null))
                {
                    return false;
                }
            }

        }
        else
        {
            if ((cuSchedOp != null) || (logCollectionPolicySchedOp != null))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds, registers and saves a new non-default policy from a unit's writers, mail task,
     * schedule and the default policy's source and storage settings. Runs under the same cluster
     * lock file as the upgrade, so two nodes do not generate policies at once. Returns null only
     * when the lock could not be taken.
     */
    protected LogCollectionPolicy createLogCollectionPolicyFromCollectionUnit(CollectionUnit cu)
    {

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "create log collection policy", "LOG_COLLECTION_POLICY", "start generate automatic log collection policy");

        boolean isCluster = Configuration.getInstance().isCluster();
        ZalmerioFileLock zalmerioFileLock = null;

        LogCollectionPolicy logCollectionPolicy = null;
        try {
            if (isCluster) {
                String lockFile = LogCollectionManager.CONF_DIR + "/" + "dataUpgrade.lock";
                zalmerioFileLock = new ZalmerioFileLock(lockFile);
                boolean lockFileCreated = zalmerioFileLock.createFileLock();
                if (!lockFileCreated) {
                    zalmerioFileLock.releaseFileLock();
                    long start = System.currentTimeMillis();
                    while ((!lockFileCreated) && (System.currentTimeMillis() - start < 300000)) {//try for 5 minutes
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                        lockFileCreated = zalmerioFileLock.createFileLock();
                    }
                    if (!lockFileCreated) {
                        log.error("Failed to lock log collection policy generation");
                        // Returns before the closing audit entry; the finally block still runs.
                        return null;
                    }
                }
            }

            logCollectionPolicy = new LogCollectionPolicy();

            logCollectionPolicy.setDefaultPolicy(false);

            // The numbering starts at the current policy count and moves up until the name is
            // unused; for example with three policies and one already named Automatically
            // generated log collection policy 3, the loop settles on 4.
            int index = logCollectionPolicies.size();
            String name = "Automatically generated log collection policy " + index;

            // Passing a null context makes the name check see every policy, and the comparison
            // ignores case.
            while (getLogCollectionPolicyByName(null, name) != null) {
                index++;
                name = "Automatically generated log collection policy " + index;
            }

            String newLogCollectionPolicyId = ZalmerioUtil.generateID(name);

            logCollectionPolicy.setId(newLogCollectionPolicyId);
            logCollectionPolicy.setName(name);

            // Every writer taken from the unit is renamed to this id and this id becomes the
            // policy's default writer id.
            String defaultWriterId = "systemPacketWriter";
            logCollectionPolicy.setDefaultWriterId(defaultWriterId);

            // Taken once before the adapter loop and used for the default collection path, the
            // source policy and the storage policy.
            LogCollectionPolicy defaultPolicy = getDefaultLogCollectionPolicy();

            LocationInfo adapterPacketWriterLocationInfo = null;

            CollectionHandler ch = cu.getCollectionHandler();
            if (ch != null) {
                CollectionFlow cf = ch.getFlow();
                if (cf != null) {
                    CollectionAdapter[] adapters = cf.getAdapters();
                    if ((adapters != null) && (adapters.length > 0)) {
                        CollectionAdapter adapter = null;
                        for (int i = 0; i < adapters.length; i++) {
                            adapter = adapters[i];

                            List adapterTasks = adapter.getTasks();

                            if ((adapterTasks != null) && (adapterTasks.size() > 0)) {
                                XpoTask adapterTask = null;
                                for (int j = 0; j < adapterTasks.size(); j++) {
                                    adapterTask = (XpoTask) adapterTasks.get(j);
                                    if (adapterTask instanceof MailTask) {
                                        MailTask mailTask = (MailTask) adapterTask;
                                        String mailTaskTo = mailTask.getToId();

                                        if (mailTaskTo != null && mailTaskTo.length() > 0 && !mailTaskTo.equals("null")) {
                                            // A later mail task with recipients overwrites an
                                            // earlier one, so the last such task across all
                                            // adapters sets the policy's recipients.
                                            logCollectionPolicy.setMailRecipients(mailTaskTo);
                                        }
                                    }
                                }
                            }

                            if (adapter instanceof ReaderAdapter) {
                                List adapterWriters = ((ReaderAdapter) adapter).getWriters();
                                if ((adapterWriters != null) && (adapterWriters.size() > 0)) {
                                    PacketWriter adapterPacketWriter = null;
                                    for (int j = 0; j < adapterWriters.size(); j++) {
                                        // The clone, not the list element, is renamed and has its
                                        // target id cleared before being added to the policy.
                                        adapterPacketWriter = (PacketWriter) ((PacketWriter) adapterWriters.get(j)).clone();
                                        adapterPacketWriter.setId(defaultWriterId);
                                        adapterPacketWriter.setTargetId(null);

                                        // Set from each writer in turn, so the last writer's
                                        // checksum location is the one left on the policy.
                                        logCollectionPolicy.setDefaultChecksumLocationInfo(adapterPacketWriter.getChecksumLocationInfo(), true);
                                        if (adapterPacketWriter instanceof FilePacketWriter) {
                                            FilePacketWriter adapterFilePacketWriter = (FilePacketWriter) adapterPacketWriter;
                                            FileLocationInfo tmp = adapterFilePacketWriter.getFileLocationInfo();
                                            if (tmp != null) {
                                                String path = tmp.getPath(false);

                                                // The placeholder path is replaced by the default
                                                // policy's default file location path when the
                                                // default policy and that location exist; otherwise
                                                // the placeholder stays.
                                                if (path != null && path.equals("[DEFAULT_COLLECTION_PATH]")) {
                                                    if (defaultPolicy != null) {
                                                        FileLocationInfo defaultLocationInfo = defaultPolicy.getDefaultFileLocationInfo();
                                                        if (defaultLocationInfo != null) {
                                                            path = defaultLocationInfo.getPath(false, false);
                                                            tmp.setPath(path);
                                                        }
                                                    }
                                                }

                                                // A clone of the writer's location is kept so its
                                                // path can later be written into the storage
                                                // policy's read locations.
                                                adapterPacketWriterLocationInfo = (LocationInfo) adapterFilePacketWriter.getLocationInfo().clone();
                                                // The file name pattern produced for the placeholder
                                                // [FILE_NAME] replaces the writer's pattern only
                                                // when the helper returns a location; errors go into
                                                // a fresh error model that is not read afterwards.
                                                FileLocationInfo locationInfo = LogCollectionAdminHelper.createFileLocationInfoFromDefault(tmp, "[FILE_NAME]", new ErrorModel());
                                                if (locationInfo != null) {
                                                    tmp.setFileNamePattern(locationInfo.getFileNamePattern());
                                                }
                                            }
                                        }
                                        logCollectionPolicy.addWriter(adapterPacketWriter, false);
                                    }
                                }
                            }

                            // The adapter's previous source policy is replaced at once by the
                            // default policy's, so each adapter sets the policy's source policy to
                            // the default's.
                            SourcePolicy adapterSourcePolicy = adapter.getPrevSourcePolicy();
                            adapterSourcePolicy = defaultPolicy.getSourcePolicy();

                            logCollectionPolicy.setSourcePolicy(adapterSourcePolicy);
                        }
                    }
                }
            }



            // The unit's scheduled operation gets new job details that run LogCollectionPolicyJob
            // for the new policy id, and only its first trigger is renamed to the new job id,
            // which is the new id plus _scheduler.
            XpoScheduledOperation schedOp = cu.getSchedOp();
            if (schedOp != null) {
                String jobId = newLogCollectionPolicyId + "_scheduler";

                List triggers = schedOp.getTriggers();
                if (triggers != null && triggers.size() > 0) {
                    XpoCronTrigger trigger = (XpoCronTrigger) triggers.get(0);
                    trigger.setJobName(jobId);
                    trigger.setName(jobId);
                }

                XpoJobDetails details = new XpoJobDetails();

                details.setId(jobId);
                details.setName(jobId);
                details.setPresName(jobId);
                details.setJobClass(LogCollectionPolicyJob.class);
                details.setType("collection");

                LogCollectionPolicyJob job = new LogCollectionPolicyJob();

                job.setLogCollectionPolicyId(newLogCollectionPolicyId);

                details.setXpoJob(job);

                schedOp.setDetails(details);

                schedOp.setExternal(true);

                logCollectionPolicy.setSchedOp(schedOp);

            }
            if (defaultPolicy != null) {

                StoragePolicy storagePolicy = defaultPolicy.getStoragePolicy();

                if (storagePolicy != null) {
                    // The default policy's storage policy is cloned before its read locations are
                    // changed, so the default policy keeps its own paths.
                    storagePolicy = (StoragePolicy) storagePolicy.clone(true);

                    if ((adapterPacketWriterLocationInfo != null) && (adapterPacketWriterLocationInfo instanceof FileLocationInfo)) {
                        FileLocationInfo adapterPacketWriterFileLocationInfo = (FileLocationInfo) adapterPacketWriterLocationInfo;

                        String path = adapterPacketWriterFileLocationInfo.getPath(false, false);

                        // Every read file location in the cloned storage policy is pointed at the
                        // path of the unit's writer location, so the new policy reads where the
                        // unit writes.
                        if ((path != null) && (path.length() > 0)) {
                            // map adapter path to log collection policy

                            LocationInfo[] readLocationInfos = storagePolicy.getInfosByType("read");

                            if (readLocationInfos != null) {
                                LocationInfo readLocationInfo = null;
                                for (int i = 0; i < readLocationInfos.length; i++) {
                                    readLocationInfo = readLocationInfos[i];
                                    if (readLocationInfo instanceof FileLocationInfo) {
                                        FileLocationInfo readFileLocationInfo = (FileLocationInfo) readLocationInfo;
                                        readFileLocationInfo.setPath(path);
                                    }
                                }
                            }
                        }
                    }

                    logCollectionPolicy.setStoragePolicy(storagePolicy);
                }

            }

            // Added without saving, then written once by save; the watcher is replaced after the
            // write as in the upgrade.
            addLogCollectionPolicy(logCollectionPolicy, false);

            save();

            fileWatcher = new FileWatcher(SYSTEM_FILE);

        } catch (Exception e) {
            log.error("Failed to create log collection policy from collection unit " + cu.getName(), e);
			e.printStackTrace();
        } finally {
            if((isCluster) && (zalmerioFileLock != null)) {
                zalmerioFileLock.releaseFileLock();

                File f = new File(zalmerioFileLock.getFileName());
                if (!f.delete()) {
                    log.error("Failed to delete lock file " + f.getAbsolutePath());
                }
            }
        }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "create log collection policy", "LOG_COLLECTION_POLICY", "finish generate automatic log collection policy");
        return logCollectionPolicy;
	}

    /**
     * Looks up the fixed id defaultLogCollectionPolicy with no user context, so visibility does
     * not apply.
     */
    public LogCollectionPolicy getDefaultLogCollectionPolicy()
    {
        return getDefaultLogCollectionPolicy(null);
    }

    /**
     * Returns null when the default policy is missing or not visible to the context; otherwise a
     * clone of the already cloned lookup result.
     */
    public LogCollectionPolicy getDefaultLogCollectionPolicy(UserContext userContext)
    {
        LogCollectionPolicy defaultPolicy = getLogCollectionPolicy("defaultLogCollectionPolicy", userContext);

        if (defaultPolicy != null)
        {
            return (LogCollectionPolicy) defaultPolicy.clone();
        }

        return null;
    }

    public LogCollectionPolicy getLogCollectionPolicy(String id)
    {
        return getLogCollectionPolicy(id, null);
    }

    /**
     * Empty or null ids, unknown ids and policies the context cannot see all give null; otherwise
     * a clone is returned, read from the live map without its lock.
     */
    public LogCollectionPolicy getLogCollectionPolicy(String id, UserContext userContext)
    {
        if ((id == null) || (id.length() == 0))
        {
            return null;
        }

        LogCollectionPolicy policy = (LogCollectionPolicy) logCollectionPolicies.get(id);

        if (policy != null)
        {
            if ((userContext != null) && (!userContext.isLogCollectionPolicyVisible(policy)))
            {
                return null;
            }
            return (LogCollectionPolicy) policy.clone();
        }
        else
        {
            return null;
        }
    }

    /**
     * Wraps the policy in an admin request that marks the storage location as unchanged, so
     * loading and generation go through the same path as admin edits.
     */
    public void addLogCollectionPolicy(LogCollectionPolicy policy, boolean save)
    {
        LogCollectionPolicyAdminRequest adminRequest = new LogCollectionPolicyAdminRequest();

        adminRequest.setPolicy(policy);
        adminRequest.setSave(save);
        adminRequest.setStorageLocationHasChanged(false);

        addLogCollectionPolicy(adminRequest);

    }

    /**
     * Registers or replaces a policy under its id, creating its runtime data or updating the
     * stored name. With save set, the file is written, the last storage check reset and linked
     * items and applications updated; the schedule is always refreshed, and maintenance runs only
     * when the request asks for it. A null policy is ignored.
     */
    public void addLogCollectionPolicy(LogCollectionPolicyAdminRequest adminRequest)
    {

        LogCollectionPolicy policy = adminRequest.getPolicy();

        if (policy == null)
        {
            return;
        }

        synchronized (logCollectionPolicies)
        {
            String policyId = policy.getId();
            String policyName = policy.getName();

            // A policy with an existing id replaces the previous one, while its runtime data is
            // kept and only renamed.
            logCollectionPolicies.put(policyId, policy);

            LogCollectionPolicyRuntimeData runtimeData = (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(policyId);

            if (runtimeData == null)
            {
                runtimeData = new LogCollectionPolicyRuntimeData(policyId, policyName);
                logCollectionPoliciesRuntimeData.put(policyId, runtimeData);
            }
            else
            {
                runtimeData.setLogCollectionPolicyName(policyName);
            }

            if(adminRequest.isSave())
            {
                save();
                // Set to -1 after each save, together with the file write and the link updates
                // that follow.
                runtimeData.setLastStorageVolumeCheck(-1);

                updateLogCollectionPolicyLbms(adminRequest);
                updateApplications(adminRequest);
            }

            // Runs for every add, including those made with save false during load, so each loaded
            // policy's schedule is registered.
            updateLogCollectionPolicyScheduler(policy);

            if (adminRequest.isRunMaintenance())
            {
                LogDataStoreHelper.runPolicyMaintenance(policyId);
            }
        }

    }

    /**
     * Applies the request's log ids to the policy through the collection admin helper, which
     * computes the updated set from the new and original policy; nothing happens when the request
     * has no log ids or no policy.
     */
    public void updateLogCollectionPolicyLbms(LogCollectionPolicyAdminRequest adminRequest)
    {
        LogCollectionPolicy policy = adminRequest.getPolicy();

        if (policy == null)
        {
            return;
        }

        LogCollectionPolicy origPolicy = adminRequest.getOrigPolicy();

        List logIds = adminRequest.getLogIds();
        UserContext userContext = adminRequest.getUserContext();

        if (logIds != null)
        {
            HashMap lbms = ZalmerioCollectionAdminHelper.getUpdatedLbmsOfLogCollectionPolicy(policy, logIds, userContext, origPolicy);
            ZalmerioCollectionAdminHelper.updateLbmsLogCollectionPolicy(policy, lbms);
        }

    }

    /**
     * Brings the policy's application metadata in line with the request: with a set of application
     * ids, old links not in the set are removed and every id in the set is added, so an empty set
     * removes all links and a null set changes nothing. A user context in the request adds its own
     * metadata afterwards.
     */
    protected void updateApplications(LogCollectionPolicyAdminRequest adminRequest)
    {

        LogCollectionPolicy policy = adminRequest.getPolicy();

        if (policy == null)
        {
            return;
        }

        String policyId = policy.getId();

        HashSet applicationsIds = adminRequest.getApplicationsIds();

        if (applicationsIds != null)
        {
            MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();


            HashSet oldSet = metaDataMgr.getMetaDatasByXplgObject("LogCollectionPolicy", policyId, true);
            if (oldSet != null)
            {
                MetaData meta = null;
                String oldId = null;
                Iterator iter = oldSet.iterator();

                while (iter.hasNext())
                {
                    meta = (MetaData) iter.next();
                    oldId = meta.getId();

                    if (!applicationsIds.contains(oldId))
                    {
                        metaDataMgr.removeXplgObjectMetaData("LogCollectionPolicy", policyId, oldId, true);
                    }
                }

            }

            Iterator it = applicationsIds.iterator();
            String appId = null;

            while (it.hasNext())
            {
                appId = (String) it.next();
                metaDataMgr.addXplgObjMetaData("LogCollectionPolicy", policyId, appId, true);
            }

        }

        if (adminRequest.getUserContext() != null)
        {
            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
            mdMgr.addXplgObjMetaData("LogCollectionPolicy", policyId,  adminRequest.getUserContext(), true, true);
        }

    }

    /**
     * Refuses to remove the default policy, any id listed as irremovable, and any policy still
     * referenced by items found for the user context, adding an error to the model each time.
     * Otherwise the policy, its schedule and its runtime data are removed under the map lock, and
     * the file is saved only when asked.
     */
    public boolean removeLogCollectionPolicy(UserContext userContext, LogCollectionPolicy policy, boolean save, ErrorModel errModel)
    {
        if (policy == null)
        {
            return false;

        }

        String policyId = policy.getId();

        if (policyId.equals("defaultLogCollectionPolicy"))
        {
            errModel.addError("The default log collection policy cannot be deleted");
            return false;


        }

        Collection<String> irremovableCollectionPolicies = getIrremovableCollectionPolicies();
        if (irremovableCollectionPolicies.contains(policyId)) {
            errModel.addError(policyId + " log collection policy cannot be deleted");
            return false;
        }

        List lbms = LogCollectionHelper.getLbmsByLogCollectionPolicy(policyId,userContext);

        if ((lbms != null) && (lbms.size() > 0))
        {
            // Only the policy name goes into the error model, with errMsgAppended signalling to
            // the caller that names were appended for a refused removal.
            errModel.addError(policy.getName());
            errMsgAppended = true;
            return false;
        }

        synchronized (logCollectionPolicies)
        {
            logCollectionPolicies.remove(policyId);

            removeLogCollectionPolicyScheduler(policyId);

            logCollectionPoliciesRuntimeData.remove(policyId);

            if (save)
            {
                save();
            }
        }

        return true;

    }

    /**
     * Splits the configured property on commas without trimming, so a,b gives a and b while a, b
     * gives a and a value with a leading space; when the property is unset, its default names a
     * single policy.
     */
    public Collection<String> getIrremovableCollectionPolicies() {

        Collection<String> result = new HashSet<String>();

        String irremovableCollectionPolicies = Configuration.getInstance().getPropertiesManager().
                getProperty("data.store.collection.irremovableCollectionPolicies",
                        "defaultMonitorsLogCollectionPolicy");

        if (StringUtil.isNotEmpty(irremovableCollectionPolicies)) {

            String[] irremovablePolicies = irremovableCollectionPolicies.split(",");

            result.addAll(Arrays.asList(irremovablePolicies));

        }

        return result;
    }

    /**
     * Writes the whole configuration to SYSTEM_FILE; when getConfiguration fails and returns null,
     * the method returns without writing, so the existing file is left as it was. Write failures
     * are only logged.
     */
    public void save()
    {
        File f = new File(SYSTEM_FILE);

        Document doc = null;

        try
        {
            doc = XMLUtil.buildXml();

            Element elem = getConfiguration(doc);

            if (elem == null)
            {
                return;
            }
            doc.appendChild(elem);

            XMLUtil.saveXml(doc, f);

        }
        catch (Exception e)
        {
            log.error("Failed to save log collection system manager to "+f.getAbsolutePath(), e);
        }
    }

    /**
     * Builds the root element holding the manager element with its optional attributes, then the
     * policies, the storage handlers and the security manager, the layout setConfiguration reads
     * back without triggering an upgrade. Any exception gives null, which makes save skip the
     * write.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = null;

        try
        {
            elem = XMLUtil.createZalmerioElement(doc);

            Element logCollectionSystemElem = doc.createElement(LOG_COLLECTION_SYSTEM_MGR_TAG);

            if (defaultStorageHandlerId != null)
            {
                logCollectionSystemElem.setAttribute(DEFAULT_STORAGE_HANDLER_ID_ATT, defaultStorageHandlerId);
            }
            if (storageHandlerJobId != null)
            {
                logCollectionSystemElem.setAttribute(STORAGE_HANDLER_JOB_ID_ATT, storageHandlerJobId);
            }

            Element logCollectionPoliciesElem = doc.createElement(LOG_COLLECTION_POLICIES_TAG);


            // Walks the live map without its lock; callers such as addLogCollectionPolicy and
            // removeLogCollectionPolicy already hold it when they call save.
            Iterator it = logCollectionPolicies.values().iterator();

            while (it.hasNext())
            {
                LogCollectionPolicy policy = (LogCollectionPolicy) it.next();

                Element policyElement = policy.getConfiguration(doc);

                if (policyElement != null)
                {
                    logCollectionPoliciesElem.appendChild(policyElement);
                }
            }

            logCollectionSystemElem.appendChild(logCollectionPoliciesElem);

            if (storageHandlers != null)
            {
                StorageHandler sh = null;
                it = storageHandlers.values().iterator();
                while (it.hasNext())
                {
                    sh = (StorageHandler) it.next();
                    Element e = sh.getConfiguration(doc);
                    if (e != null)
                    {
                        logCollectionSystemElem.appendChild(e);
                    }
                }
            }

            if (securityManager != null)
            {
                Element securityMgrElement = securityManager.getConfiguration(doc);
                if (securityMgrElement != null)
                {
                    logCollectionSystemElem.appendChild(securityMgrElement);
                }
            }

            elem.appendChild(logCollectionSystemElem);
        }
        catch (Exception e)
        {
            log.error("Failed to get log collection system manager configuration", e);
            elem = null;
        }

        return elem;
    }

    public String getStorageHandlerJobId()
    {
        return storageHandlerJobId;
    }

    public void setStorageHandlerJobId(String storageHandlerJobId)
    {
        this.storageHandlerJobId = storageHandlerJobId;
    }

    /**
     * Returns null when no security manager was created or loaded.
     */
    public String getCollectionSecurityJobId()
    {
        if (securityManager != null)
        {
            return securityManager.getCollectionSecurityJobId();
        }
        return null;
    }

    public LogCollectionSecurityManager getSecurityManager()
    {
        return securityManager;
    }

    public void setLastFileUpdateTime(long lastFileUpdateTime)
    {
        if (securityManager != null)
        {
            securityManager.setLastFileUpdateTime(lastFileUpdateTime);
        }
    }

    /**
     * Returns -1 when there is no security manager.
     */
    public long getLastFileUpdateTime()
    {
        if (securityManager != null)
        {
            return securityManager.getLastFileUpdateTime();
        }
        return -1;
    }

    public void checkForUpdate()
    {
        // only the master updates policies
        if (!Configuration.getInstance().isMaster()){
            return;
        }

        // if storage check is already running than return
        if (storageCheckRunning)
        {
            return;
        }
    }

    /**
     * Runs each policy's storage status update with the runtime data kept under its id, holding
     * storageCheckRunning true throughout and clearing it in finally even when an exception
     * occurs. A policy without runtime data is only logged.
     */
    private void updateStorageStatus0()
    {
        storageCheckRunning = true;

        try
        {
            // Works on clones from getLogCollectionPolicies, while the runtime data objects are
            // the ones stored in the map.
            List logCollectionPolicies = getLogCollectionPolicies(null);
            if ((logCollectionPolicies != null) && (logCollectionPolicies.size() > 0))
            {
                LogCollectionPolicy policy = null;
                LogCollectionPolicyRuntimeData runtimeData = null;
                for (int i = 0; i < logCollectionPolicies.size();i++)
                {
                    policy = (LogCollectionPolicy) logCollectionPolicies.get(i);

                    runtimeData = (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(policy.getId());

                    if (runtimeData == null)
                    {
                        log.error("Failed to update storage status of policy "+policy.getName()+" because runtime data is null");
                    }
                    else
                    {
                        policy.updateStorageStatus0(runtimeData);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            storageCheckRunning = false;
        }

    }

    /**
     * Sends a storage alert for the near-max and exceeded statuses, at most one per day for each,
     * and returns without alerting for any other status. Recipients are split on semicolons
     * without trimming and passed in the alert's extra data only when there are any.
     */
    public static void sendAlert(String storagePath, String mailRecipients, LogCollectionPolicyRuntimeData runtimeData)
    {
        String subject = null;
        String msg = null;

        List emailAddresses = null;

        String[] addressesArr = (mailRecipients != null) ? mailRecipients.split(";") : null;

        if ((addressesArr != null) && (addressesArr.length > 0))
        {
            emailAddresses = new ArrayList();
            for (int i =0;i<addressesArr.length;i++)
            {
                emailAddresses.add(addressesArr[i]);
            }
        }

        if (runtimeData.getStorageStatus() == LogCollectionSystemManager.STORAGE_STATUS_VOLUME_NEAR_MAX)
        {
            // Suppressed when the last volume alert is within 86400000 ms, one day; for example an
            // alert one hour ago, 3600000 ms, suppresses this one, while -1 means no alert was
            // sent yet.
            if ((runtimeData.getLastStorageVolumeAlert() != -1) &&
                    (System.currentTimeMillis() - runtimeData.getLastStorageVolumeAlert() < 86400000))
            // one volume alert per day is enough
            {
                return;
            }
            String[] mailText = getMailSubjectAndBody(storagePath, runtimeData);
            if ((mailText != null) && (mailText.length == 2))
            {
                subject = mailText[0];
                msg = mailText[1];
            }

        }
        else
        {
            if (runtimeData.getStorageStatus() == LogCollectionSystemManager.STORAGE_STATUS_VOLUME_EXCEEDED)
            {
                // The exceeded status uses its own timestamp, so a near-max alert earlier the same
                // day does not suppress it.
                if ((runtimeData.getLastCollectionStopAlert() != -1) &&
                        (System.currentTimeMillis() - runtimeData.getLastCollectionStopAlert() < 86400000)) // one collection stop alert per day is enough
                {
                    return;
                }

                String[] mailText = getMailSubjectAndBody(storagePath, runtimeData);
                if ((mailText != null) && (mailText.length == 2))
                {
                    subject = mailText[0];
                    msg = mailText[1];
                }

            }
            else
            {
                return;
            }
        }

        // No alert is raised when the text could not be built, for example when the maximum volume
        // is not positive.
        if ((subject == null) || (msg == null))
        {
            return;
        }

        // The alert carries the message as its text and again, with the subject, in extra data for
        // mail delivery.
        SystemAlert alert = new SystemAlert(2,
                "storageCapacity", "defaultSystemAlertsPolicy",
                "DefaultSystemAlertsTemplate",
                2,
                "LOG_COLLECTION",
                msg);

        HashMap<String, Object> extraData = new HashMap<String, Object>();

        extraData.put("ALERT_SUBJECT", subject);
        extraData.put("ALERT_CONTENT", msg);

        if ((emailAddresses != null) && (emailAddresses.size() > 0))
        {
            extraData.put("ALERT_EMAIL_ADDRESSES", emailAddresses);
        }

        alert.setExtraData(extraData);

        SystemAlertsManager.getInstance().addAlert(alert);

    }

    /**
     * Returns the subject and body for the two alert statuses, or null when current volume is
     * negative, maximum volume is not positive or the status is neither. Usage is current divided
     * by maximum times 100 with at most two fraction digits in the default locale; for example 850
     * of 1000 gives 85 and 2 of 3 gives 66.67.
     */
    private static String[] getMailSubjectAndBody(String storagePath, LogCollectionPolicyRuntimeData runtimeData)
    {
        String subject = "";
        String body = "";

        if (runtimeData.getCurrentStorageVolume() >=0 && runtimeData.getMaxStorageVolume() > 0)
        {
            double usage = (runtimeData.getCurrentStorageVolume() / (double)runtimeData.getMaxStorageVolume()) * 100;
            if (runtimeData.getStorageStatus() == LogCollectionSystemManager.STORAGE_STATUS_VOLUME_NEAR_MAX)
            {
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(2);
                String usageStr = format.format(usage);

                subject = "ZalmeRio Notifcation - high disk space usage in log collection policy " + runtimeData.getLogCollectionPolicyName()+" ("+storagePath+")";

                body = "The storage volume ("+storagePath+") of log colllction policy " + runtimeData.getLogCollectionPolicyName()+" has reached " + usageStr+
                        "% of the maximum volume allowed ("+ ZalmerioUtil.formatSize(runtimeData.getMaxStorageVolume())+").";
                body += "\nPlease take actions to free disk space.";

                body += "\nWhen the maximum volume allowed will be reached, the collection to this storage will stop.";

            }
            else
            {
                if (runtimeData.getStorageStatus() ==  LogCollectionSystemManager.STORAGE_STATUS_VOLUME_EXCEEDED)
                {
                    subject = "ZalmeRio Error - maximum volume exceeded in log collection policy " + runtimeData.getLogCollectionPolicyName()+" ("+storagePath+")";

                    body = "The storage volume ("+storagePath+") of log colllction policy " + runtimeData.getLogCollectionPolicyName()+" has reached the maximum volume allowed ("+
                            ZalmerioUtil.formatSize(runtimeData.getMaxStorageVolume())+").";
                    body += "\nCollection to this storage will not run until disk space has been freed or the 'Max Disk Space' is set to a higher value in the relevant log collection policy.";
                }
                else
                    return null;
            }

            return new String[]{subject, body};

        }
        else
        {
            return null;
        }

    }

    /**
     * Returns STORAGE_STATUS_OK when the policy has no runtime data.
     */
    public int getStorageStatus(String logCollectionPolicyId)
    {
        int storageStatus =  LogCollectionSystemManager.STORAGE_STATUS_OK;

        LogCollectionPolicyRuntimeData runtimeData = (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(logCollectionPolicyId);
        if (runtimeData != null)
        {
            storageStatus = runtimeData.getStorageStatus();
        }

        return storageStatus;
    }

    public LogCollectionPolicyRuntimeData  getLogCollectionPolicyRuntimeData(String logCollectionPolicyId)
    {
        return (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(logCollectionPolicyId);
    }

    public List getLogCollectionPolicyCollectionUnits(String logCollectionPolicyId)
    {
        List collectionUnits = null;

        LogCollectionPolicyRuntimeData runtimeData = getLogCollectionPolicyRuntimeData(logCollectionPolicyId);

        return collectionUnits;
    }

    public void onCollectionUnitSaved(CollectionUnit cu)
    {
        if (cu != null)
        {
            String logCollectionPolicyId =  cu.getLogCollectionPolicyId();
            if (logCollectionPolicyId != null)
            {
                LogCollectionPolicyRuntimeData runtimeData = (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(logCollectionPolicyId);
            }

        }
    }

    public void onCollectionUnitRemoved(String cuId)
    {
        List runtimeDatas = new ArrayList();
        runtimeDatas.addAll(logCollectionPoliciesRuntimeData.values());
        String logCollectionPolicyId = null;
        LogCollectionPolicyRuntimeData runtimeData = null;

        for (int i = 0; i < runtimeDatas.size();i++)
        {
            runtimeData = (LogCollectionPolicyRuntimeData) runtimeDatas.get(i);
        }

        if ((logCollectionPolicyId != null) && (cuId != null))
        {
            onCollectionUnitRemoved(cuId, logCollectionPolicyId);
        }

    }

    public void onCollectionUnitRemoved(String cuId, String logCollectionPolicyId)
    {
        if ((logCollectionPolicyId != null) && (cuId != null))
        {
            LogCollectionPolicyRuntimeData runtimeData = (LogCollectionPolicyRuntimeData) logCollectionPoliciesRuntimeData.get(logCollectionPolicyId);
        }
    }

    /**
     * Reloads the system file into this same instance; since load does not clear the maps, entries
     * no longer in the file stay in memory while those in the file are replaced.
     */
    public void reInit()
    {
        load();
    }

    /**
     * Returns the largest delete-files age over policies that have a storage policy, or -1 when
     * none has one; for example ages of 86400000 and 604800000 give 604800000. The values are
     * copied into a set before iterating.
     */
    public long getMaxDeleteFilesAgeInMs()
    {
        long maxDeleteFilesAgeInMs = -1;

        if (logCollectionPolicies != null)
        {
            HashSet tmp = new HashSet(logCollectionPolicies.values());
            Iterator it = tmp.iterator();

            LogCollectionPolicy policy = null;
            StoragePolicy storagePolicy = null;
            long deleteFilesAgeInMs = 0;

            while (it.hasNext())
            {
                policy = (LogCollectionPolicy) it.next();

                storagePolicy = policy.getStoragePolicy();

                if (storagePolicy != null)
                {
                    deleteFilesAgeInMs = storagePolicy.getDeleteFilesAgeInMs();
                    if (deleteFilesAgeInMs > maxDeleteFilesAgeInMs)
                    {
                        maxDeleteFilesAgeInMs = deleteFilesAgeInMs;
                    }
                }
            }
        }

        return maxDeleteFilesAgeInMs;
    }

    /**
     * Lets the caller see whether removeLogCollectionPolicy appended a policy name to its error
     * model; the flag stays set until setErrMsgAppended clears it.
     */
    public boolean isErrMsgAppended() {
        return errMsgAppended;
    }

    public void setErrMsgAppended(boolean errMsgAppended) {
        this.errMsgAppended = errMsgAppended;
    }

}
