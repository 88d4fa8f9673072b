/*
 * Defines the shared base for tasks that are loaded from and saved to XML, run by subclasses
 * through execute, and fill placeholder text from the properties of their task data.
 * setConfiguration reads attributes and an optional ScheduleOp child into fields, and
 * getConfiguration writes them back together with the scheduled operation. Task data is set
 * directly or built from a verifier through setVerifier, and multiExecute runs a shallow clone per
 * child task data. The two export methods turn a log or search verifier result into a file through
 * a transformer picked by export type. shouldBeExecuted and its siblings decide whether this node
 * should run the task.
 */
package zalmerio.eye.automation.tasks;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.transform.CustomTransformer;
import zalmerio.eye.data.transform.TransformationFactory;
import zalmerio.eye.data.transform.Transformer;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.helper.SearchLinkHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.GroupVerifierVariables;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.LogVerifierResult;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.SearchVerifierResultModelWrapper;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierListener;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;
import zalmerio.eye.verifiers.VerifierTasksListener;
import zalmerio.eye.verifiers.VerifiersHelper;

/**
 * Cloneable is needed by multiExecute; clone is the shallow Object.clone, so copies share the
 * verifier, status, schedule and task data references until they are reassigned.
 */
public abstract class XpoTask implements XmlCofingFile, Cloneable {

    /**
     * Export type names used by the export methods: NONE is matched exactly with equals, while the
     * other names are matched ignoring case.
     */
    public static final String XML = "XML";
    public static final String CSV = "CSV";
    public static final String TAB = "TAB";
    public static final String PLAIN = "PLAIN";
    public static final String CUSTOM = "CUSTOM";
    public static final String NONE = "NONE";

    /**
     * Attribute names shared by setConfiguration and getConfiguration, so a saved element reads
     * back into the same fields.
     */
    public static final String ATT_ID = "id";
    public static final String ATT_NAME = "name";
    public static final String ATT_DESC = "description";
    public static final String ATT_COMPONENT = "component";
    public static final String ATT_SHOW_AUDIT = "showAudit";
    public static final String ATT_MASTER_ONLY = "masterOnly";
    public static final String ATT_ASSIGNED_NODE = "assignedNode";
    public static final String XPO_TASK_TAG = "xpoTask";
    public static final String ATT_STATE = "state";
    public static final String ATT_AGENT_MODE = "agentMode";
    public static final String EVT_LOG = "events";

    /**
     * These three values are read from the configuration properties once, when the class is
     * initialised, with the shown defaults used when a property is missing.
     */
    public static final String TASK_DEFAULT_DATE_FORMAT = Configuration.getInstance(
            ).getPropertiesManager().getProperty("automation.task.defaultDateFormat", "MM/dd/yyyy HH:mm:ss");
    public static final String TASK_DEFAULT_LINK_DASHBOARD_INPUTS_KEY_SEP = Configuration.getInstance(
            ).getPropertiesManager().getProperty("monitor.tasks.dashboard.link.format.inputs.keySep", ":");
    public static final String TASK_DEFAULT_LINK_DASHBOARD_INPUTS_PArAMS_SEP = Configuration.getInstance(
            ).getPropertiesManager().getProperty("monitor.tasks.dashboard.link.format.inputs.paramsSep", ";");

    /**
     * Bracketed keys looked up in task data properties; the export methods read
     * SINGLE_EVENT_EXECUTION and VERIFIER_DATA_REF, and getEscapedProps derives an escaped twin of
     * each key, for example "[LOG_NAME]" becomes "[escape:LOG_NAME]" with the default prefix.
     */
    public static final String STATUS_PROPERTY = "[STATUS]";
    public static final String LOG_ID_PROPERTY = "[LOG_ID]";
    public static final String LOG_NAME_PROPERTY = "[LOG_NAME]";
    public static final String LOG_PATH_PROPERTY = "[LOG_PATH]";
    public static final String LOG_ALL_RECORD_COLUMNS_PROPERTY = "[LOG_ALL_RECORD_COLUMNS]";
    public static final String LOG_ALL_RECORD_COLUMNS_RAW_PROPERTY = "[LOG_ALL_RECORD_COLUMNS_RAW]";
    public static final String ALL_TABLE_CSV_PROPERTY = "[ALL_TABLE_CSV]";
    public static final String VERIFIER_RESULT_SEARCH_LINK = "[SEARCH_LINK]";
    public static final String VERIFIER_ID_PROPERTY = "[VERIFIER_ID]";
    public static final String VERIFIER_NAME_PROPERTY = "[VERIFIER_NAME]";
    public static final String VERIFIER_STATUS_PROPERTY = "[VERIFIER_STATUS]";
    public static final String VERIFIER_DATA_REF_PROPERTY = "[VERIFIER_DATA_REF]";
    public static final String MONITOR_DATA_REF_PROPERTY = "[MONITOR_DATA_REF]";
    public static final String MONITOR_ID_PROPERTY = "[MONITOR_ID]";
    public static final String MONITOR_NAME_PROPERTY = "[MONITOR_NAME]";
    public static final String MONITOR_APPTAGS_PROPERTY = "[APPTAGS]";
    public static final String MONITOR_STATUS_PROPERTY = "[MONITOR_STATUS]";    
    public static final String SINGLE_EVENT_EXECUTION_PROPERTY = "[SINGLE_EVENT_EXECUTION]";
    public static final String FINAL_EXECUTION_PROPERTY = "[FINAL_EXECUTION]";
    public static final String HOST_NAME_PROPERTY = "[HOST_NAME]";
    public static final String APPS_NAME_PROPERTY = "[APPS_NAME]";
    public static final String FOLDER_NAME_PROPERTY = "[FOLDER_NAME]";
    
    public static final String MONITOR_START_TIMESTAMP_PROPERTY = "[MONITOR_START_TIMESTAMP]";
    public static final String MONITOR_END_TIMESTAMP_PROPERTY = "[MONITOR_END_TIMESTAMP]";
    
    /**
     * STATE_UNKNOWN makes both isEnabled and isDisabled return false; setConfiguration falls back
     * to STATE_ENABLED when the attribute is absent.
     */
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 2;
    
    /**
     * DOM getAttribute returns an empty string for a missing attribute, so after setConfiguration
     * these string fields hold "" rather than null when the XML omits them.
     */
    protected String name = "";
    protected String id = "";
    protected String description = "";
    protected String type = null;
    /**
     * Source of the placeholder values used by replaceStringfromProps; replaced by setTaskData, by
     * setVerifier, and per clone in multiExecute.
     */
    protected TaskData taskData = null;
    
   protected String component = "";
   protected boolean showInAudit = true;
   protected boolean masterOnly = false;
   /**
    * Stays null unless setConfiguration finds an allowed node in a cluster without dynamic
    * allocation; a non-blank value makes the schedule multi-processor and enables the check in
    * shouldBeExecutedByAssignedNode.
    */
   protected String assignedNode;
   protected boolean agentMode = true;
   

    /**
     * The verifier and its result are held separately: setVerifier stores only the verifier, and
     * the result field changes only through setVerifierResult.
     */
    protected Verifier verifier = null;
    protected VerifierResult verResult = null;

    /**
     * Set by the export methods when loading, positioning or transforming fails;
     * exportWithLogVerifier reads it afterwards to decide whether the verifier data ref is rolled
     * back or advanced.
     */
    protected boolean failed = false;
    protected JobStatus status = new JobStatus();
    protected int state = STATE_ENABLED;
     /**
      * When false, register reports success without contacting the task manager and unRegister
      * does nothing.
      */
     protected boolean doRegister = true;
     protected boolean writeToEvent = true;
 /**
  * Null when the configuration element has no ScheduleOp child; updateSchedulerConfiguration then
  * writes nothing.
  */
 protected XpoScheduledOperation schedOp;
 
    protected static final Logger log = Logger.getLogger(XpoTask.class);

/**
 * Subclasses perform the task here, reading their inputs from taskData.
 */
public abstract void execute();

/**
 * Does nothing unless taskData is a MultiTaskData; each child runs on its own clone, so this
 * instance keeps the multi data, and flags such as failed set on a clone do not reach this
 * instance.
 */
public void multiExecute(){

if (taskData instanceof MultiTaskData){
        MultiTaskData multiTaskData = (MultiTaskData)taskData;
        
        for (TaskData childsTask : multiTaskData.getChildsTasksData()) {
        try {
            XpoTask cloned = (XpoTask)this.clone();
            cloned.setTaskData(childsTask);
            cloned.execute();

        } catch (CloneNotSupportedException ex) {
            // A clone failure skips only that child; the loop goes on with the remaining children.
            log.error("Could not clone xpoTask in multiExecute", ex);
        }
        }
    
}

}


    /**
     * The context is ignored here; subclasses that need it override this overload.
     */
    public void execute(TaskExecutionContext executionContext) {
        execute();

    }

    /**
     * A null element leaves every field unchanged; otherwise each attribute is copied in turn, and
     * the schedule is read last.
     */
    public void setConfiguration(Element elem) {
        if (elem == null) {
            return;
        }

        setId(elem.getAttribute(ATT_ID));
        setName(elem.getAttribute(ATT_NAME));
        setDescription(elem.getAttribute(ATT_DESC));
        setComponent(elem.getAttribute(ATT_COMPONENT));
        // The current field values are passed as the fallback for the boolean attributes, so the
        // flags keep their existing values when their attributes are missing.
        setShowInAudit(XMLUtil.getAttribute(elem, ATT_SHOW_AUDIT, isShowInAudit()));
        setMasterOnly(XMLUtil.getAttribute(elem, ATT_MASTER_ONLY, isMasterOnly()));

        String assignedNodeTmp = XMLUtil.getAttribute(elem, ATT_ASSIGNED_NODE, null);
        // The node is applied only when it is non-blank, the configuration is a cluster without
        // dynamic allocation, and the node is accepted as master or processor; for example "nodeA"
        // on a non-cluster install is dropped, and assignedNode keeps its previous value.
        if (assignedNodeTmp != null && assignedNodeTmp.trim().length() > 0 && Configuration.getInstance().isCluster() && !Configuration.getInstance().isDynamicAllocation()) {
            boolean isAllowedMasterOrProcessor = Configuration.getInstance().isAllowedMasterOrProcessor(assignedNodeTmp,true);
            if (isAllowedMasterOrProcessor) {
                setAssignedNode(assignedNodeTmp);
            }
        } 
        setAgentMode(XMLUtil.getAttribute(elem, ATT_AGENT_MODE, isAgentMode()));
        setState(XMLUtil.getAttribute(elem, ATT_STATE, STATE_ENABLED));

        // Must follow the assignedNode step, because setScheduleConfiguration reads assignedNode
        // to mark the schedule as multi-processor.
        setScheduleConfiguration(elem);
    }

    /**
     * Builds the schedule from the first ScheduleOp child and ties its job to this task by setting
     * the job's action id to the task id; the job is cast to ActionJob, so any other job type
     * fails with a ClassCastException. A missing element clears any previous schedule.
     */
    protected void setScheduleConfiguration(Element elem) {
        Element schedElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
        if (schedElem != null) {
            XpoScheduledOperation xpo = new XpoScheduledOperation();
            xpo.setConfiguration(schedElem);
            ActionJob job = (ActionJob) xpo.getDetails().getXpoJob();
            job.setActionrId(getId());
            // A blank or whitespace-only node name does not count as an assignment, matching the
            // trim test in setConfiguration.
            if (assignedNode != null && assignedNode.trim().length() > 0) {
                xpo.setMultiProcessor(true);
            }
            setSchedOp(xpo);
        } else {
            setSchedOp(null);
        }
    }

    /**
     * Writes the runtime subclass name as classKey; description, component and assigned node are
     * left out when null, and the state is written as its integer value, for example "1" for
     * enabled.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(XPO_TASK_TAG);
        elem.setAttribute("classKey", this.getClass().getName());
        elem.setAttribute(ATT_ID, getId());
        elem.setAttribute(ATT_NAME, getName());
        if (getDescription()!=null){
        elem.setAttribute(ATT_DESC, getDescription());
        }

        if (getComponent()!=null){
            elem.setAttribute(ATT_COMPONENT, getComponent());
        }

            elem.setAttribute(ATT_SHOW_AUDIT, String.valueOf(isShowInAudit()));
            elem.setAttribute(ATT_MASTER_ONLY, String.valueOf(isMasterOnly()));

            if (getAssignedNode()!=null){
            elem.setAttribute(ATT_ASSIGNED_NODE, getAssignedNode());

            }

        
        elem.setAttribute(ATT_AGENT_MODE, String.valueOf(isAgentMode()));

            elem.setAttribute(ATT_STATE, String.valueOf(state));

        // Appends the schedule as a child element, after every attribute has been set.
        updateSchedulerConfiguration(doc, elem);

        return elem;
    }

    /**
     * Refreshes the job's action id before writing, so an id changed after loading is saved into
     * the schedule as well.
     */
    public void updateSchedulerConfiguration(Document doc, Element elem) {
        if (schedOp != null) {
            ActionJob job = (ActionJob) schedOp.getDetails().getXpoJob();
            job.setActionrId(getId());
            Element e = schedOp.getConfiguration(doc);
            elem.appendChild(e);
        }
    }

    /**
     * Both summaries fall back to the task name; subclasses may give more detail.
     */
    public String getShortSummary() {
        return getName();
    }

    public String getLongSummary() {
        return getName();
    }

    public String getDisplayType() {
        return getType();
    }

    /**
     * Only an exact STATE_ENABLED counts; STATE_UNKNOWN or any other value is neither enabled nor
     * disabled.
     */
    public boolean isEnabled() {
        return state == STATE_ENABLED;
    }

    public boolean isDisabled() {
        return state == STATE_DISABLED;
    }
    
 public boolean isDummyNotification(){
  return false;  
 }
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getTypeForDisplay(){
        return getType();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Passes a null result, so the verifier builds task data without a result.
     */
    public void setVerifier(Verifier ver) {
        setVerifier(ver, null);
    }

    /**
     * ver must be non-null, since it is asked to create the task data; the passed result is used
     * only for that and is not stored in verResult.
     */
    public void setVerifier(Verifier ver, VerifierResult verResult) {
        verifier = ver;
        TaskData taskData = ver.createTaskData(verResult);
        setTaskData(taskData);
    }

    public Verifier getVerifier() {
        return verifier;
    }

    public void setVerifierResult(VerifierResult result) {
        verResult = result;
    }

    public VerifierResult getVerifierResult() {
        return verResult;
    }

    public TaskData getTaskData() {
        return taskData;
    }

    public void setTaskData(TaskData taskData) {
        this.taskData = taskData;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

        
    /**
     * Shallow copy: only the reference fields are copied, not the objects they point to, which
     * multiExecute relies on when giving each clone its own task data.
     */
    public Object clone() throws CloneNotSupportedException{
        XpoTask newTask = (XpoTask)super.clone();
        
        return newTask;
        
    }

    /**
     * Identity by default; subclasses that return true from isSupportEscape override this to
     * produce the values stored under the escaped keys.
     */
    protected String escape(String text) {
        return text;
    }

/**
 * Substitutes the child's properties first and the multi data's properties second, so where both
 * hold the same placeholder, the child's value is applied first.
 */
protected String replaceStringFromTaskData(String sourceString, TaskData multiTaskData, TaskData childTaskData){
    String strWithData =  replaceStringfromTaskData(sourceString, childTaskData);
      strWithData =  replaceStringfromTaskData(strWithData, multiTaskData);
    
       return strWithData;
}
    

    /**
     * Returns the input unchanged when either the string or the task data is null; otherwise
     * dashboard links are expanded before plain placeholders, both using the possibly escaped
     * properties.
     */
    public String replaceStringfromTaskData(String sourceString, TaskData taskData){
     if (taskData != null && sourceString!=null){
Properties prop = taskData.getTaskDataProperties();
prop = getEscapedProps(prop);
sourceString = updateUrls(sourceString, prop);

sourceString = ZalmerioUtil.replaceStringfromProps(sourceString, prop);
    }
       return sourceString;
    }

    /**
     * Uses the task's own taskData; with no task data the string is returned as given.
     */
    public String replaceStringfromProps(String sourceString){
       return replaceStringfromTaskData(sourceString, taskData);
    }

    /**
     * With escaping on, every string entry is copied and an escaped twin is added:
     * "[LOG_NAME]"="a<b" yields both that entry and "[escape:LOG_NAME]"=escape("a<b"). A key
     * without "[" maps to itself, so its plain value is overwritten by the escaped one. Any
     * exception returns the original properties.
     */
    protected Properties getEscapedProps(Properties prop) {
        if (!isSupportEscape()) {
            return prop;
        }
        try {
            Properties escapedProp = new Properties();
            String escapePrefix = Configuration.getInstance().getPropertiesManager().getProperty("automation.task.placeholder.escapePrefix", "escape");
            // stringPropertyNames skips entries whose key or value is not a String, so such
            // entries are absent from the escaped copy.
            for (String key : prop.stringPropertyNames()) {
                String value = prop.getProperty(key);
                escapedProp.put(key, value);
                // replaceFirst takes a regular expression, hence the escaped bracket; only the
                // first "[" gets the prefix.
                String escapedKey = key.replaceFirst("\\[", "[" + escapePrefix + ":");
                escapedProp.put(escapedKey, escape(value));
            }
            return escapedProp;
        } catch (Exception e) {
            String msg = "Could not escape props ";
            TaskData taskData = getTaskData();
            if (taskData != null && taskData.getTaskDataProperties() != null) {
                msg += taskData.getTaskDataProperties().toString();
            }
            log.error(msg, e);
        }
        return prop;
    }

    
    /**
     * Replaces each "[DASHBOARD_LINK:...]" token with a URL built from the token text, whose count
     * is its order of appearance. "See [DASHBOARD_LINK:x] now" yields "See " plus the URL plus "
     * now". With no complete token, the input is returned unchanged.
     */
    public String updateUrls(String sourceString, Properties prop){
        
        int index = sourceString.indexOf("[DASHBOARD_LINK:");
        int lastIndex = 0;
        StringBuilder builder = new StringBuilder();
        int count = 0;
        while (index >= 0) {
            int endIndex = sourceString.indexOf("]", index);
            // A token with no closing bracket ends the scan; the text from lastIndex onward,
            // including that token, is kept as it is.
            if (endIndex == -1){
                break;
            }
            // Copies the plain text between the previous token and this one; nothing is copied
            // when two tokens are adjacent.
            if (index > lastIndex){
                builder.append(sourceString.substring(lastIndex, index));
            }
            // The token text passed on excludes both brackets but keeps the "DASHBOARD_LINK:"
            // prefix.
            String sourceStringSubPart = sourceString.substring(index+1, endIndex);
            
            // A fresh property set per token is handed to the link helper, then used both to
            // substitute into the URL and by updateLink, for example for linkName.
            Properties newProp = new Properties();
            sourceStringSubPart.trim();

            String url = SearchLinkHelper.getDashboardLinkURL(prop, count, sourceStringSubPart, newProp);
            url = ZalmerioUtil.replaceStringfromProps(url, newProp);
           url = updateLink(sourceStringSubPart, url,  newProp);
builder.append(url);
            // Scanning resumes after this token's closing bracket, so text inside a token is never
            // scanned again.
            lastIndex = endIndex+1;
            index = sourceString.indexOf("[DASHBOARD_LINK:", endIndex);

            count++;
        }
        
        // The builder replaces the input only when at least one token was converted, and the tail
        // is appended only when text remains after the last token.
        if (count>0){
            if (lastIndex>0 && lastIndex<sourceString.length()){
                builder.append(sourceString.substring(lastIndex));
            }
            sourceString = builder.toString();
        }
        
        return sourceString;
        
    }
    
    /**
     * Returns the link unchanged unless a subclass makes isHTMLLink true for these properties.
     */
    protected String updateLink(String originalName, String link, Properties prop){
    if (isHTMLLink(prop)){
            return getHTMLLink(originalName, link, prop);
    }
    
    return link;
    }       
    /**
     * Wraps the link in an anchor, using linkName as the text when it is set and the link itself
     * otherwise: link "L" with linkName "Report" gives <a href="L">Report</a>.
     */
    protected String getHTMLLink(String originalName, String link, Properties prop){

        String linkName = prop.getProperty("linkName");
        if (StringUtil.isEmpty(linkName)){
            linkName = link;
        }
        
        link = "<a href=\""+link+"\">"+linkName+"</a>";
     
     return link;
    }
    
    protected boolean isHTMLLink(Properties prop){
    return false;
    }

    /**
     * Permissions are looked up for the "Task" module under this task's id.
     */
    public ModuleMemberPermissions getPermissions(){
    return SiteManagment.getInstance().getMetaDataMgr().getApptagsPermissions("Task", id, true, false);
    }

    /**
     * Default does nothing; subclasses that refer to other ids can remap them from the map.
     */
    public void updateTasks(PackingUnitIdsMaps idsMap) {
}

    public boolean hasFinalExecution() {
        return false;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;

    }

    public void resetFailed() {
        this.failed = false;

    }

    public boolean isShowInAudit() {
        return showInAudit;
    }

    public void setShowInAudit(boolean showInAudit) {
        this.showInAudit = showInAudit;
    }
 public boolean isMasterOnly() {
        return masterOnly;
    }

    public void setMasterOnly(boolean masterOnly) {
        this.masterOnly = masterOnly;
    }

    public String getAssignedNode() {
        return assignedNode;
    }

    public void setAssignedNode(String assignedNode) {
        this.assignedNode = assignedNode;
    }

    public boolean isAgentMode() {
        return agentMode;
    }

    public void setAgentMode(boolean agentMode) {
        this.agentMode = agentMode;
    }
        
    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public XpoScheduledOperation getSchedOp() {
        return schedOp;
    }

     public void setSchedOp(XpoScheduledOperation schedOp) {
        this.schedOp = schedOp;
    }

     /**
      * Returns the task manager's answer when registration is on and true otherwise, so callers
      * cannot tell a skipped registration from a successful one.
      */
     public boolean register(){
         if (doRegister){
        return XpoTaskManager.getSingletonInstance().registerTask(this);
         }

         return true;
    }

    public void unRegister(){
        if (doRegister){
        XpoTaskManager.getSingletonInstance().unRegisterTask(this);
         }
    }

    public boolean isDoRegister() {
        return doRegister;
    }

    public void setDoRegister(boolean doRegister) {
        this.doRegister = doRegister;
    }

    public boolean isWriteToEvent() {
        return writeToEvent;
    }

    public void setWriteToEvent(boolean writeToEvent) {
        this.writeToEvent = writeToEvent;
    }

    /**
     * On an agent install the task's own agentMode decides; elsewhere a masterOnly task runs only
     * on the master, while other tasks run on every node.
     */
    public boolean shouldBeExecuted(){
         if (Configuration.getInstance().isAgentMode()){
             return isAgentMode();
         } else {
             return !isMasterOnly() || Configuration.getInstance().isMaster();
         }
    }
    
    /**
     * Depends only on the site licence, not on any task field.
     */
    public boolean shouldBeExecutedByLicense(){
        
        return SiteManagment.isLicenseValid();
    }
            
    /**
     * Returns true unless the task has a non-blank assigned node in a cluster; then the keep-alive
     * timeout, 5*60*1000 = 300000 ms by default, and descriptive texts are passed to
     * Configuration.shouldRunTaskByAssignedNode. A display type "Email" and name "Nightly" give
     * "executing the Email task Nightly".
     */
    public boolean shouldBeExecutedByAssignedNode(){
    if (assignedNode != null && assignedNode.trim().length() > 0 && Configuration.getInstance().isCluster()){
        long assignedNodeKeepAliveTimeout = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("cluster.tasks.assignedNodeKeepAliveTimeout", 5*60*1000);// 5 minutes
        
     HashMap<String, Object> extraData = new HashMap<String, Object>();
     
     extraData.put("TASK_NAME", getName());
     extraData.put("MACHINE_NAME", assignedNode);
     extraData.put("ACTION_DESCRIPTION_SUBJECT", "executing a "+getDisplayType()+" task");
     extraData.put("ACTION_DESCRIPTION", "executing the "+getDisplayType()+" task "+getName());
     extraData.put("ACTION_DESCRIPTION_SYSTEM_ALERT", getDisplayType()+" task "+getName());

       return Configuration.shouldRunTaskByAssignedNode(assignedNode, assignedNodeKeepAliveTimeout, extraData);
    }
        return true;
    }
     /**
      * Requires a LogVerifier and a LogVerifierResult, since both are cast. Returns null when the
      * log manager cannot be loaded, when the export is skipped, or when no file is produced;
      * otherwise it returns the first transformed file. Afterwards the verifier data ref and the
      * listener flags are updated from the failed state.
      */
     public File exportWithLogVerifier(String exportType, String exportFormat, String exportPath,int maxNumberOfEvents, boolean allDataFile){
        LogVerifier verifier = (LogVerifier)getVerifier();
        LogVerifierResult verResult = (LogVerifierResult) getVerifierResult();
        LogBrowsingManager lbm = null;
        String logId = verifier.getLogId();
        String filterId = verifier.getLogFilterId();
        String dataRef = verResult.getLogDataRef();
        File result = null;
        try {
            lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
        } catch (Exception e) {
            log.error("Unable to load the log browsing manager", e);
            setFailed(true);
        }
        // Without a log manager the method returns early, before any listener flags are touched.
        if (lbm == null) {
            return null;
        }
        String filterName = null;
        // A comma-separated id such as "f1,f2" becomes a multi filter registered with the
        // manager's filter manager; a single id is simply made the active filter.
        if (filterId != null) {

            // check if multi filter
            if (filterId.indexOf(",") != -1) {
                String[] filterIds = filterId.split(",");

                LinkedList filtersList = new LinkedList();
                for (int i = 0; i < filterIds.length; i++) {
                    filtersList.add(filterIds[i]);
                }

                FilterCollection fc = FilterManager.createMultiFilter(lbm.getName(), lbm, filtersList);
                if (fc != null) {
                    lbm.getFilterManager().addFilterCollection(fc);
                    filterName = fc.getName();
                }
            } else {
                lbm.getFilterManager().setActiveFilterId(filterId);
                filterName = lbm.getFilterManager().getFilterCollectionById(filterId).getName();
            }
        }
           
        TaskData data = getTaskData();
        boolean singleEventExecution = false;
        String maxDataRef = null;
        if (data !=null){
        	Properties props = data.getTaskDataProperties();
        	 if (props !=null){
        		 String singleEventExecutionStr = props.getProperty(SINGLE_EVENT_EXECUTION_PROPERTY);
        		 // Only the exact string "true" turns on single-event execution, which skips the
        		 // export.
        		 singleEventExecution = singleEventExecutionStr!=null && singleEventExecutionStr.equals("true");
        		 maxDataRef = props.getProperty(VERIFIER_DATA_REF_PROPERTY);
        	 }
        }
        // The export runs only when it is not a single-event execution, the type is not NONE, and
        // the result has at least one record.
        if (!singleEventExecution && !exportType.equals(XpoTask.NONE) && verResult.getNumberOfRecords()>0){
            Transformer trans = null;
            if (exportType.equalsIgnoreCase(XpoTask.XML)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
            } else if (exportType.equalsIgnoreCase(XpoTask.CSV)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
            } else if (exportType.equalsIgnoreCase(XpoTask.TAB)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
            } else if (exportType.equalsIgnoreCase(XpoTask.PLAIN)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
            } else if (exportType.equalsIgnoreCase(XpoTask.CUSTOM)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CUSTOM);
                CustomTransformer ctrans = (CustomTransformer) trans;
                ctrans.setFormat(exportFormat);
            }

            // An unrecognised type leaves trans null, which is only logged at this point.
            if (trans == null) {
                log.error("Unable to create transformer from type - " + exportType);
            } else if (maxNumberOfEvents > 0) {
                trans.setMaxEventsToTransform(maxNumberOfEvents);
            }

            // The data source starts at the result's data reference when one is given, and at the
            // start otherwise; a failure here marks the task failed but the export is still
            // attempted.
            DataReference ref = null;
            if (dataRef != null && dataRef.length() > 0) {
                ref = DataReference.createInstanceFromKey(dataRef);
            }
            try {

                if (ref != null) {
                    lbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
                } else {
                    lbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
                }
            } catch (Exception e) {
                log.error("Unable to go to data ref ", e);
                setFailed(true);
            }

            // A target file is set only for a non-empty path; otherwise the transformer keeps its
            // own output location.
            if (trans != null && exportPath != null && exportPath.length() > 0) {
                File f = new File(exportPath);

                trans.setTransformTargetFile(f);
            }

            try {
                trans.setLogBrowsingManager(lbm);

                // Headers are written unless the monitor.exe.export.writeHeader property is set to
                // false.
                boolean writeHeader = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.exe.export.writeHeader", true);
                trans.setWriteHeader(writeHeader);

                if (maxNumberOfEvents > 0) {
                    trans.setMaxEventsToTransform(maxNumberOfEvents);
                }


                // The verifier data ref from task data, when present and parsable, becomes the
                // upper bound of the exported records.
                if (maxDataRef != null && maxDataRef.length() > 0) {
                    DataReference maxRef = DataReference.createInstanceFromKey(maxDataRef);
                    if (maxRef != null) {
                        trans.setMaxDataRef(maxRef);
                    }
                }
                
                // allDataFile picks transformAllDataFile over transformDataFile.
                if (allDataFile){
                        trans.transformAllDataFile();
                } else {                
                        trans.transformDataFile();
                }
                
                File[] files = trans.getTransformedDataAsFiles();
                // Only the first produced file is returned; an empty or null array gives null.
                result = files != null && files.length != 0 ? files[0] : null;
            } catch (Exception e) {
                log.error("Unable to create transformer from type - " + exportType, e);
                setFailed(true);
            }
        }
        // Only the verifier's first listener is consulted, and the flags are set only when it is a
        // VerifierTasksListener.
        VerifierListener vl = (VerifierListener) verifier.getListeners().get(0);
        VerifierTasksListener l = null;
        if (vl instanceof VerifierTasksListener) {
            l = (VerifierTasksListener) vl;
        }
        
        // For a listener that does not run tasks synchronously, a failure rolls the verifier data
        // ref back to its previous value and a success moves the previous ref up to the current
        // one; the failure or success flag is then set to match the result kind.
        if (isFailed()) {

            if (l!=null && !l.isExecuteTasksSynchronically()){
                verifier.setDataRef(verifier.getPrevDataRef());
            }
            if (l != null) {
                if (verResult.isFailure()) {
                    l.setFailedToExeFailureTasks(true);
                } else if (verResult.isSuccess()) {
                    l.setFailedToExeSuccessTasks(true);
                }
            }
        } else {
            if (l!=null && !l.isExecuteTasksSynchronically()){
            verifier.setPrevDataRef(verifier.getDataRef());
            }
            if (l != null) {
                if (verResult.isFailure()) {
                    l.setFailedToExeFailureTasks(false);
                } else if (verResult.isSuccess()) {
                    l.setFailedToExeSuccessTasks(false);
                }
            }
        }
        // The log manager is disposed on every path that got one, and any error during disposal is
        // ignored.
        try {
        lbm.dispose();
        } catch (Exception e){
        
        }
        return result;
    }

    /**
     * Search-result counterpart of the log export: it requires a SearchVerifierResult and sets no
     * data ref or listener flags, only failed on errors.
     */
    public File exportWithSearchVerifier(String exportType, String exportFormat, String exportPath, int maxNumberOfEvents, boolean allDataFile){
        File result = null;
        SearchVerifierResult verResult = (SearchVerifierResult) getVerifierResult();
        SearchResultDataModel resultModel = null;
        // The in-memory model is used when it exists and monitor.exe.export.loadResultModel is
        // false, or when there is no repository path; otherwise it is loaded from the repository
        // and may stay null if loading returns nothing.
        if ((verResult.getResultModel() != null && !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.exe.export.loadResultModel", false))|| verResult.getResultModelRepositoryPath()==null){
            resultModel = verResult.getResultModel();
        } else {
            SearchVerifierResultModelWrapper wrapper = VerifiersHelper.loadModel(verResult);
            if (wrapper!=null){
                resultModel = wrapper.getResultModel();
            }
        }
        TaskData data = getTaskData();
        boolean singleEventExecution = false;
        if (data !=null){
        	Properties props = data.getTaskDataProperties();
        	 if (props !=null){
        		 String singleEventExecutionStr = props.getProperty(SINGLE_EVENT_EXECUTION_PROPERTY);
        		 // As in the log export, only the exact string "true" turns on single-event
        		 // execution and skips the export.
        		 singleEventExecution = singleEventExecutionStr!=null && singleEventExecutionStr.equals("true");
        		 
        	 }
        }
               if (!singleEventExecution && !exportType.equals(XpoTask.NONE) && verResult.getNumberOfRecords()>0){

                       Transformer trans = null;
            if (exportType.equalsIgnoreCase(XpoTask.XML)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_XML);
            } else if (exportType.equalsIgnoreCase(XpoTask.CSV)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CSV);
            } else if (exportType.equalsIgnoreCase(XpoTask.TAB)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_TAB);
            } else if (exportType.equalsIgnoreCase(XpoTask.PLAIN)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_FILE);
            } else if (exportType.equalsIgnoreCase(XpoTask.CUSTOM)) {
                trans = TransformationFactory.getTransformaerByType(TransformationFactory.TRAN_TYPE_CUSTOM);
                CustomTransformer ctrans = (CustomTransformer) trans;
                ctrans.setFormat(exportFormat);
            }

            if (trans == null) {
                log.error("Unable to create transformer from type - " + exportType);
            } else if (maxNumberOfEvents > 0) {
                trans.setMaxEventsToTransform(maxNumberOfEvents);
            }


            if (trans != null && exportPath != null && exportPath.length() > 0) {
                File f = new File(exportPath);

                trans.setTransformTargetFile(f);
            }

            try {
                // The transformer reads from the chosen search result model instead of from a log
                // manager.
                trans.setSearchResultDataModel(resultModel);
                

                boolean writeHeader = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.exe.export.writeHeader", true);
                trans.setWriteHeader(writeHeader);

                if (maxNumberOfEvents > 0) {
                    trans.setMaxEventsToTransform(maxNumberOfEvents);
                }
           
                // allDataFile picks between the two transform calls, as in the log export.
                if (allDataFile){
                        trans.transformAllDataFile();
                } else {                
                        trans.transformDataFile();
                }                
                File[] files = trans.getTransformedDataAsFiles();
                // Only the first produced file is returned, or null when none are produced.
                result = files != null && files.length != 0 ? files[0] : null;
            } catch (Exception e) {
                log.error("Unable to create transformer from type - " + exportType, e);
                setFailed(true);
            }
        }

        return result;
    }

    /**
     * False by default, so getEscapedProps returns the properties unchanged and no escaped keys
     * exist.
     */
    public boolean isSupportEscape() {
        return false;
    }

    public boolean isPublic(){
     return true;
}

    /**
     * When the verifier's parent is a MultiVerifier other than the one with id "rootVerifier", the
     * group's variables are added to taskData, which must then be non-null.
     */
    public void addGroupVariabelsToTaskData() {
        if (verifier != null) {
            Verifier parent = VerifierManager.getInstance().getParentVerifier(verifier.getId());
            if (parent instanceof MultiVerifier && !"rootVerifier".equals(parent.getId())) {
                GroupVerifierVariables variables = ((MultiVerifier) parent).getVariables();
                if (variables != null) {
                    taskData.addPropertiesToTaskData(variables.getVariablesProperties());
                }
            }
        }
    }

    /**
     * The base version only merges group variables; subclasses extend it to substitute their own
     * fields.
     */
    protected void replaceAllFields() {
        addGroupVariabelsToTaskData();
    }

    /**
     * Task-data placeholders are substituted first, then environment variables, on the same
     * string.
     */
    protected String replaceField(String field) {
        // could be overridden in inherited classes
        field = replaceStringfromProps(field);
        field = ZalmerioUtil.replaceWithEnvVariables(field);
        return field;
    }
 
}
