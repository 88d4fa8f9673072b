/*
 * Defines the abstract base for monitors: it turns its settings to and from XML, keeps listeners
 * that it notifies of results, holds tasks keyed by id and one or several scheduled operations,
 * and can register a process entry with the system manager. setConfiguration reads the attributes,
 * then loads the listener, tasks, scheduler and writer in that order, and getConfiguration writes
 * the same pieces back. Subclasses supply execute and createEmptyResult. verifierFinished wakes
 * threads waiting on the instance and keeps a marked copy of the result. clone gives the copy its
 * own status, listener vector and task map, and shares the other fields.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.reports.ReportVerifier;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.VerifierJob;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;

public abstract class Verifier extends ZalmerioNode implements ZalmeRioSystemProcess, Cloneable
{
	private static final long serialVersionUID = 4883962318504940702L;
	public static final String VERIFIER_TAG = "Verifier";
	public static final String TASKS_TAG = "Tasks";
	public static final String SCHEDULERS_TAG = "Schedulers";

	public static final String VERIFIER_TYPE = "verifier";
	public static final String ROOT_VERIFIER_ID = "rootVerifier";
	public static final String RISK_ATT = "risk";
	public static final String INCLUDE_IN_ANALYTICS_ATT = "includeInAnalytics";
	public static final String APP_LINK_NAME_ATT = "appLinkName";
	public static final String APP_LINK_CONTEXT_ATT = "appLinkContext";

	protected JobStatus status = new JobStatus();

	/**
	 * Raw Vector of VerifierListener objects; being transient, Java serialization leaves it out,
	 * and only the first entry is written to or read from XML.
	 */
	protected transient Vector listeners = null;

	/**
	 * Holds a single XpoScheduledOperation or a MultiScheduledOperation wrapping several; it is
	 * null when the XML has no ScheduleOp element.
	 */
	protected XpoScheduledOperation schedOp;

	/**
	 * Keyed by task id, so adding a task whose id is already present replaces the earlier one.
	 */
	protected Map<String, XpoTask> tasks = new HashMap<String, XpoTask>();

	/**
	 * Set by verifierFinished to a clone of the finished result with its external flag set.
	 */
	protected VerifierResult externalResult;

	protected ZalmeRioSystemProcessInfo processInfo = null;

	protected boolean waitForFinishExecting = true;
	
	protected MonitorWriterConfiguration writerConfiguration = null;

	/**
	 * Defaults to the NONE risk value; getConfiguration writes the risk attribute only when the
	 * value is zero or more.
	 */
	protected int risk = MonitorRisk.NONE.getValue();

	protected String appLinkName = null;
	
	protected String appLinkContext = null;

	/**
	 * Default comes from VerifierManager when each instance is created; an attribute in the XML
	 * overrides it.
	 */
	protected boolean includeInAnalytics = VerifierManager.monitorUseInAnalyticsDefaultValue();
	
	protected static final Logger log = Logger
			.getLogger(Verifier.class);

	public Verifier()
	{
		listeners = new Vector();
	}

	public String getTagName()
	{
		return VERIFIER_TAG;
	}

	/**
	 * Walks up the parent chain starting from this id, not from this verifier's own permissions,
	 * and returns the first non-null permissions found. Example: with C under B under A, B having
	 * none and A having some, C gets A's permissions; it returns null if no ancestor has any.
	 */
	public ModuleMemberPermissions getParentPermissions()
	{
		ModuleMemberPermissions result = null;
		VerifierManager mngr = VerifierManager.getInstance();
		String parentsId = id;
		
		do
		{
			Verifier parent = mngr.getParentVerifier(parentsId);
			if(parent == null)
			{
				break;
			}
			
			result = parent.getPermissions();
			parentsId = parent.getId();
		}while(result == null);
		
		return result;
	}
	
	/**
	 * Child elements are appended in the order Listener, Tasks, scheduler output, MonitorWriter,
	 * which is the order setConfiguration loads them.
	 */
	public Element getConfiguration(Document doc)
	{
		
		Element elem = super.getConfiguration(doc);
	
		if(getRisk() >= 0)
		{
			elem.setAttribute(RISK_ATT, String.valueOf(getRisk()));
		}
		
		elem.setAttribute(INCLUDE_IN_ANALYTICS_ATT, String.valueOf(isIncludeInAnalytics()));
		
		Element le = getListenresElement(doc);
		if(le != null)
		{
			elem.appendChild(le);
		}

		Element tasksElem = getTasksElement(doc);
		if (tasksElem != null)
		{
			elem.appendChild(tasksElem);
		}

		// This step also stamps the current verifier id onto each scheduled job before writing it.
		updateSchedulerConfiguration(doc, elem);

		
		Element writerElem = getWriterElement(doc);
		if(writerElem != null)
		{
			elem.appendChild(writerElem);
		}
		
		if(appLinkName != null)
		{
			elem.setAttribute(APP_LINK_NAME_ATT, appLinkName);
		}
		
		if(appLinkContext != null)
		{
			elem.setAttribute(APP_LINK_CONTEXT_ATT, appLinkContext);
		}
		
		return elem;
	}

	/**
	 * Only the first listener is written, which matches loadListenres reading only the first
	 * Listener element.
	 */
	protected Element getListenresElement(Document doc)
	{
		if (listeners.size() == 0)
		{
			return null;
		}
		
		VerifierListener l = ((VerifierListener) listeners.get(0));
		return l.getConfiguration(doc);

	}

	protected Element getWriterElement(Document doc)
	{
		if(writerConfiguration == null)
		{
			return null;
		}
		
		return writerConfiguration.getConfiguration(doc);
	}
	
	protected Element getTasksElement(Document doc)
	{

		// A null or empty map produces no Tasks element at all.
		if (tasks == null || tasks.isEmpty())
		{
			return null;
		}
		
		Element tasksElem = doc.createElement(TASKS_TAG);

		Iterator it = tasks.values().iterator();
		while (it.hasNext())
		{
			XpoTask task = (XpoTask) it.next();
			Element e = task.getConfiguration(doc);
			if (e != null)
			{				
				tasksElem.appendChild(e);
			}
		}

		return tasksElem;
	}

	protected void updateSchedulerConfiguration(Document doc, Element elem)
	{

		if (schedOp != null)
		{
			// Several operations go inside a Schedulers element, while a single one is appended
			// directly as a child; loadScheduler accepts both layouts.
			if(schedOp instanceof MultiScheduledOperation)
			{
				Element schedulersElem = doc.createElement(SCHEDULERS_TAG);
				
				List schedOps = ((MultiScheduledOperation)schedOp).getSchedOps();
				if(schedOps != null)
				{
					for(int i=0;i<schedOps.size();i++)
					{
						XpoScheduledOperation op = (XpoScheduledOperation)schedOps.get(i);
						
						// The cast requires every job to be a VerifierJob; the id is refreshed so
						// the written schedule refers to this verifier's current id.
						VerifierJob verJob = (VerifierJob)op.getDetails().getXpoJob();
						verJob.setVerifierId(getId());
						
						Element e = op.getConfiguration(doc);
						if (e != null)
						{				
							schedulersElem.appendChild(e);
						}
					}
					elem.appendChild(schedulersElem);
				}
			}
			else
			{
				VerifierJob verJob = (VerifierJob)schedOp.getDetails().getXpoJob();
				verJob.setVerifierId(getId());
				
				Element e = schedOp.getConfiguration(doc);
				if (e != null)
				{
					elem.appendChild(e);
				}
			}
		}

	}

	/**
	 * getElementsByTagName matches Listener elements at any depth, and only the first match is
	 * used. Configurator builds the instance from the element, and the listener gets a
	 * back-reference to this verifier before it is added.
	 */
	protected void loadListenres(Element elem)
	{
		NodeList list = elem.getElementsByTagName(VerifierListener.LISTENER_TAG);
		VerifierListener l = null;
		if (list.getLength() > 0)
		{

			Element e = ((Element) list.item(0));

			Object obj = Configurator.createInstance(e);
			l = (VerifierListener) obj;
			l.setConfiguration(e);
			l.setVerifier(this); // set the verifier reference to the
									// specific listener
			addListener(l);

		}
	}

	/**
	 * Task elements for which Configurator returns null are skipped; addTask can still drop script
	 * tasks in enhanced security mode.
	 */
	protected void loadTasks(Element elem)
	{
		Element tasksElem = XMLUtil.getFirstElementByTagName(elem, TASKS_TAG);
		if (tasksElem == null)
		{
			return;
		}

		List list = XMLUtil.getChildsElementsByTagName(tasksElem, "xpoTask");
		if (list == null)
		{
			return;
		}

		for (int i = 0; i < list.size(); i++)
		{
			Element e = (Element) list.get(i);
			XpoTask task = (XpoTask) Configurator.createInstance(e);
			if (task != null)
			{
				task.setConfiguration(e);
				addTask(task);
			}
		}

	}

	/**
	 * ScheduleOp elements are read from a Schedulers child when one exists, and otherwise from the
	 * verifier element itself. The count picks the result: 0 clears schedOp, 1 stores that
	 * operation, and 3 yields a MultiScheduledOperation holding all 3.
	 */
	protected void loadScheduler(Element elem)
	{

		Element schedulersElem = XMLUtil.getFirstElementByTagName(elem,
				SCHEDULERS_TAG);

		List list = null;
		if (schedulersElem != null)
		{
			list = XMLUtil.getChildsElementsByTagName(schedulersElem, "ScheduleOp");
		}
		else
		{
			list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		}

		Element schedElem = null;
		List schedOps = new LinkedList();
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				schedElem = (Element) list.get(i);
				XpoScheduledOperation xpo = new XpoScheduledOperation();
				xpo.setConfiguration(schedElem);
				VerifierJob verJob = (VerifierJob)xpo.getDetails().getXpoJob();
				// Each job is bound to this verifier's id while loading, so a schedule copied from
				// elsewhere runs this verifier.
				verJob.setVerifierId(getId());
				schedOps.add(xpo);
			}
		}

		if (schedOps.size() == 0)
		{
			setSchedOp(null);
		}
		else if (schedOps.size() == 1)
		{
			setSchedOp((XpoScheduledOperation) schedOps.get(0));
		}
		else
		{
			MultiScheduledOperation multi = new MultiScheduledOperation();
			// schedElem still refers to the last ScheduleOp read, so the multi operation takes its
			// own settings from that element.
			multi.setConfiguration(schedElem);
			multi.setSchedOps(schedOps);

			setSchedOp(multi);
		}

	}

	/**
	 * An explicit MonitorWriter element wins. Without one, a default writer marked as system is
	 * created only when the manager has writers enabled and monitor.writer.createDefault is true,
	 * which is its default. In any other case the field keeps its previous value.
	 */
	protected void loadWriter(Element elem)
	{
		Element writerElem = XMLUtil.getFirstElementByTagName(elem, "MonitorWriter");
		if(writerElem != null)
		{
			writerConfiguration = new MonitorWriterConfiguration();
			writerConfiguration.setConfiguration(writerElem);
		}
		else if(VerifierManager.getInstance().isMonitorWriterEnabled())
		{
			boolean useDefaultWriter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.writer.createDefault", true);
			if(useDefaultWriter)
			{
				writerConfiguration = new MonitorWriterConfiguration();
				writerConfiguration.initDefaults();
				writerConfiguration.setSystem(true);
			}
		}
	}
	
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);

		// The root verifier always gets the name Monitors, overriding whatever name the superclass
		// read.
		if (id != null && id.equals(ROOT_VERIFIER_ID))
		{
			setName("Monitors");
		}
		
		// The current field values serve as defaults, so a missing risk or includeInAnalytics
		// attribute keeps what is already set.
		setRisk(XMLUtil.getAttribute(elem, RISK_ATT, risk));
		
		setIncludeInAnalytics(XMLUtil.getAttribute(elem, INCLUDE_IN_ANALYTICS_ATT, includeInAnalytics));
		
		loadListenres(elem);

		loadTasks(elem);

		loadScheduler(elem);
	
		loadWriter(elem);

		
		// Unlike risk, the app link values are reset to null when their attributes are absent.
		appLinkName = XMLUtil.getAttribute(elem, APP_LINK_NAME_ATT, null);
		appLinkContext = XMLUtil.getAttribute(elem, APP_LINK_CONTEXT_ATT, null);
		
	}

	public void fireEvent(VerifierEvent evt)
	{
		fireEvent(evt, true);
	}

	/**
	 * Listeners are called in the order they were added; any exception is swallowed so that one
	 * failing listener does not stop the rest.
	 */
	public void fireEvent(VerifierEvent evt, boolean handleFailure)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			try
			{
				((VerifierListener) listeners.get(i)).handleVerifierEvent(evt, handleFailure);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Uses the one-argument handler, so no handleFailure flag is passed.
	 */
	public void fireFinalEvent(VerifierEvent evt)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			try
			{
				((VerifierListener) listeners.get(i)).handleVerifierEvent(evt);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * A null listener is ignored, and a listener equal to one already present is not added a
	 * second time.
	 */
	public void addListener(VerifierListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (listeners.size() != 0)
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
		else
		{
			listeners.add(listener);
		}
	}

	/**
	 * A null listener is ignored; otherwise the first equal entry is removed and nothing happens
	 * if there is none.
	 */
	public void removeListener(VerifierListener listener)
	{
		if (listener == null)
		{
			return;
		}

		if (listeners.size() != 0)
		{
			if (listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Returns the live vector itself, so changes made by callers affect which listeners are
	 * notified.
	 */
	public Vector getListeners()
	{
		return listeners;
	}

	public void clearAllListeners()
	{
		listeners.clear();
	}

	public TaskData createTaskData()
	{
		return new TaskData();
	}

	/**
	 * The result argument is not used here; a new empty TaskData is returned just as with the
	 * no-argument version.
	 */
	public TaskData createTaskData(VerifierResult result)
	{
		return new TaskData();
	}

	/**
	 * Replaces ids only when the old id is a key in the matching map, and leaves ids without a
	 * mapping unchanged. It covers the log id of a LogVerifier, the report id of a ReportVerifier,
	 * and the task id lists of the first listener when that listener is a VerifierTasksListener.
	 */
	public void updateVerifiers(PackingUnitIdsMaps idsMap) {
		if (idsMap == null) return;

		if (this instanceof LogVerifier) {
			String logId = ((LogVerifier) this).getLogId();
			if (idsMap.getLogIdsMapping().containsKey(logId)) {
				String newLogId = (String) idsMap.getLogIdsMapping().get(logId);
				((LogVerifier) this).setLogId(newLogId);
			}
		}

		if (this instanceof ReportVerifier) {
			String reportId = ((ReportVerifier) this).getReportId();
			if (idsMap.getReportsIdsMapping().containsKey(reportId)) {
				String newReportId = (String) idsMap.getReportsIdsMapping().get(reportId);
				((ReportVerifier) this).setReportId(newReportId);
			}
		}

		// update listeners
		Vector listeners = this.getListeners();

		if (listeners.size() > 0) {
			VerifierListener vl = (VerifierListener) listeners.get(0);
			VerifierTasksListener l = null;
			if (vl instanceof VerifierTasksListener) {
				l = (VerifierTasksListener) vl;
				List tasksSuccessList = l.getSuccessTasksId();
				if (tasksSuccessList.size() > 0) {
					ZalmerioUtil.replaceValuesByKey(tasksSuccessList,
							idsMap.getTasksIdsMapping());
					// The success list is handed back through the setter and must be an ArrayList
					// for this cast; the other lists rely on the values being replaced in place.
					l.setSuccessTasks((ArrayList) tasksSuccessList);
				}

				List failTasksIdList = l.getFailTasksId();
				if (failTasksIdList.size() > 0) {
					ZalmerioUtil.replaceValuesByKey(failTasksIdList,
							idsMap.getTasksIdsMapping());
				}

				List clearingTasksIdList = l.getClearingTasksId();
				if (clearingTasksIdList.size() > 0) {
					ZalmerioUtil.replaceValuesByKey(clearingTasksIdList,
							idsMap.getTasksIdsMapping());
				}

				List aggregationTasksIdList = l.getAggregationTasksId();
				if (aggregationTasksIdList.size() > 0) {
					ZalmerioUtil.replaceValuesByKey(aggregationTasksIdList,
							idsMap.getTasksIdsMapping());
				}
			}
		}
	}

	/**
	 * Reads the first listener; with no listeners this returns false.
	 */
	public boolean useFailureMode()
	{
		// instanceof is false for null, so a missing listener falls through to false.
		VerifierListener l = listeners.isEmpty() ? null : ((VerifierListener) listeners.get(0));
		if (l instanceof VerifierTasksListener)
		{
			return true;
		}

		return false;
	}

	public abstract VerifierResult execute(UserContext context, boolean doWait,
			boolean isFirstRun) throws Exception;
	
	public abstract VerifierResult execute(UserContext context, boolean doFire)
			throws Exception;

	public abstract VerifierResult execute(UserContext context) throws Exception;

	public abstract VerifierResult createEmptyResult(UserContext context)
			throws Exception;

	@Deprecated
	public abstract void update(Verifier verifier);

	public JobStatus getStatus()
	{
		return status;
	}

	public void setStatus(JobStatus status)
	{
		this.status = status;
	}

	@SuppressWarnings("fb-contrib:SIC_INNER_SHOULD_BE_STATIC_ANON")
	protected void writeProperties(Properties prop)
	{
		// The id is joined to VerifierManager.VERIFIERS_TEMP_DIR by plain string concatenation
		// with no separator added here, and props is the subdirectory below that.
		File propsDir = new File(VerifierManager.VERIFIERS_TEMP_DIR + getId(), "props");

		writeProperties(prop, propsDir);

	}

	@SuppressWarnings({"fb-contrib:SIC_INNER_SHOULD_BE_STATIC_ANON", "fb-contrib:NAB_NEEDLESS_BOOLEAN_CONSTANT_CONVERSION"})
	protected void writeProperties(Properties prop, File propsDir)
	{
		
		if(prop == null)
		{
			return;
		}
		
		// A failed mkdirs is only logged; the write still goes ahead, and its failure is logged by
		// the catch below.
		if(!propsDir.exists() && !propsDir.mkdirs())
		{
			log.error("Failed to save properties");			
		}
		
		FileOutputStream fos = null;
		try			
		{		
			//one millisecond to sleep in order to prevent same time stamp.
			Thread.sleep(1);			
			// The file name is prop_ followed by the current time in milliseconds, for example
			// prop_ plus 1700000000000, so each call creates a new file.
			String propId = "prop_" + System.currentTimeMillis();
			fos = new FileOutputStream(new File(propsDir, propId));
			prop.store(fos, null);
		}
		catch(Exception e){
			log.error("Failed to save properties", e);
		}	
		finally
		{
			// Errors while closing are ignored, so a failed close never hides the outcome of the
			// write.
			if(fos != null)
			{
				try
				{
					fos.close();
				}				
				catch (IOException e)
				{
				}
			}
		}		
	}

	/**
	 * Replaces the map reference; getTasksElement and clone both check for a null map.
	 */
	public void setTasks(Map<String, XpoTask> tasks)
	{
		this.tasks = tasks;
	}

	public Map<String, XpoTask> getTasks()
	{
		return tasks;
	}

	public void addTask(XpoTask task)
	{
		if (task == null)
		{
			return;
		}

		// Do not save scripts tasks in enhanced security mode
		if (ZalmerioSecurityManager.getInstance().isEnabled()
				&& ZalmerioSecurityManager.getInstance()
						.isEnhancedSecurityMode())
		{
			if (task.getType() != null)
			{
				if (task.getType().equals("exe") || task.getType().equals("sshExe"))
				{
					
					return;
				}
			}
		}

		// A task without an id is stored under the null key, which HashMap allows.
		tasks.put(task.getId(), task);

	}

	/**
	 * Returns a clone so that callers cannot change the stored task; if cloning fails, the error
	 * is logged and the stored instance itself is returned.
	 */
	public XpoTask getTask(String id)
	{
		XpoTask task = tasks.get(id);
		if (task != null)
		{
			try
			{
				task = (XpoTask) task.clone();
			}
			catch (Exception e)
			{
				log.error("Failed to clone task " + task.getName(), e);
			}
		}
		return task;
	}

	public XpoTask removeTask(String id)
	{
		return tasks.remove(id);
	}

	public void clearTasks()
	{
		tasks.clear();
	}

	public XpoScheduledOperation getSchedOp()
	{
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp)
	{
		this.schedOp = schedOp;
	}

	/**
	 * The no-argument form registers and passes doWait as true.
	 */
	public boolean register()
	{
		return register(true);
	}

	public boolean register(boolean doWait)
	{
		return SiteManagment.getInstance().getVerifierManager().registerVerifier(this, doWait);
	}

	public void unRegister(VerifierResult result)
	{
		SiteManagment.getInstance().getVerifierManager().unRegisterVerifier(getId(), result);
	}

	/**
	 * Synchronized because notifyAll requires the monitor; it wakes every thread waiting on this
	 * verifier. A null result leaves the previous externalResult in place.
	 */
	public synchronized void verifierFinished(VerifierResult result)
	{
		this.notifyAll();

		// keep a copy of the result, marked as external
		if (result != null)
		{
			VerifierResult r = (VerifierResult) result.clone();
			r.setExternal(true);
			setExternalResult(r);
		}
	}

	public VerifierResult getExternalResult()
	{
		return externalResult;
	}

	public void setExternalResult(VerifierResult externalResult)
	{
		this.externalResult = externalResult;
	}

	/**
	 * Takes a new id from the system manager and builds the entry. updateProcessInfo lets
	 * subclasses adjust it before it is registered. The field is overwritten each time, so
	 * removeProcessInfo only removes the most recent entry.
	 */
	public void addProcessInfo(UserContext context, JobStatus status,
			String desc)
	{
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
				"MONITORS", id, this.getName(), desc,
				this, context, status, null,
				"Verifier", getId(),
				getName(), null);

		if (processInfo != null)
		{
			updateProcessInfo(processInfo);
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	/**
	 * Does some specific for each kind of verifier in ProcessInfo
	 */
	protected void updateProcessInfo(ZalmeRioSystemProcessInfo info)
	{

	}

	/**
	 * The field is not cleared afterwards, so a second call passes the same entry to the manager
	 * again.
	 */
	public void removeProcessInfo()
	{
		if (processInfo != null)
		{
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
	}

	/**
	 * Empty hook in the base class.
	 */
	public void stop()
	{

	}

	/**
	 * Empty hook in the base class.
	 */
	public void dispose()
	{

	}

	public boolean isWaitForFinishExecting()
	{
		return waitForFinishExecting;
	}

	public void setWaitForFinishExecting(boolean waitForFinishExecting)
	{
		this.waitForFinishExecting = waitForFinishExecting;
	}

	public ZalmeRioSystemProcessInfo getProcessInfo()
	{
		return processInfo;
	}

	/**
	 * super.clone is shallow; status, the listener vector and the task map are then replaced with
	 * copies. Only VerifierTasksListener listeners are copied, so other listener types are left
	 * off the clone. Tasks go back through addTask, which applies the security filter again.
	 * schedOp, writerConfiguration, externalResult and processInfo stay shared with the original,
	 * and the method returns null if cloning is not supported.
	 */
	public Object clone()
	{
		Verifier verifier = null;

		try
		{
			verifier = (Verifier) super.clone();

			if(getStatus() != null)
			{
				JobStatus status = (JobStatus) getStatus().clone();
				verifier.setStatus(status);
			}
			
			if(getListeners() != null)
			{
				Vector listeners = getListeners();
	
				verifier.listeners = new Vector();
	
				VerifierListener listener = null;
				for (int i = 0; i < listeners.size(); i++)
				{
					listener = (VerifierListener) listeners.get(i);
	
					if (listener instanceof VerifierTasksListener)
					{
						verifier.addListener((VerifierTasksListener) ((VerifierTasksListener) listener)
								.clone());
					}
				}
			}

			if(getTasks() != null)
			{
				Iterator it = getTasks().values().iterator();
				verifier.tasks = new HashMap<String, XpoTask>();
	
				XpoTask task = null;
				while (it.hasNext())
				{
					task = (XpoTask) it.next();
					verifier.addTask((XpoTask) task.clone());
				}
			}
		}
		catch (CloneNotSupportedException e)
		{
			log.error("Failed to clone verifier", e);
		}

		return verifier;

	}

	/**
	 * Two verifiers match only on equal ids and writer configurations, where both are null or they
	 * are deepEquals; no other field is compared.
	 */
	public boolean compareToVerifier(Verifier verifier)
	{
		if(verifier == null)
		{
			return false;
		}

		if(!Objects.equals(this.getId(), verifier.getId()))
		{
			return false;
		}
		
		MonitorWriterConfiguration writerConf = getWriterConfiguration();
		if (writerConf == null)
		{
			return verifier.getWriterConfiguration() == null;
		}
		
		if (!writerConf.deepEquals(verifier.getWriterConfiguration()))
		{
			return false;
		}		
		
		return true;
	}	
	
	/**
	 * The same id, name and status are stored under both the VERIFIER_ and the MONITOR_ keys.
	 * Status is 1 for a failure and 0 otherwise; result must not be null.
	 */
	protected Properties getBaseProperties(VerifierResult result)
	{
		Properties prop = new Properties();
		prop.put("[VERIFIER_ID]", getId());
		prop.put("[VERIFIER_NAME]", getName());
		prop.put("[VERIFIER_STATUS]", (result.isFailure() ? "1" : "0"));
		
		prop.put("[MONITOR_ID]", getId());
		prop.put("[MONITOR_NAME]", getName());
		prop.put("[MONITOR_STATUS]", (result.isFailure() ? "1" : "0"));
		return prop;
	}
	
	/**
	 * Only the writer configuration reference is copied from the other verifier.
	 */
	public void updateFromNewVerifier(Verifier verifier)
	{
		setWriterConfiguration(verifier.getWriterConfiguration());
	}
	
	public MonitorWriterConfiguration getWriterConfiguration()
	{
		return writerConfiguration;
	}

	public void setWriterConfiguration(MonitorWriterConfiguration writerConfiguration) 
	{
		this.writerConfiguration = writerConfiguration;
	}

	public int getRisk() 
	{
		return risk;
	}

	public void setRisk(int risk) 
	{
		this.risk = risk;
	}
	
	public SearchDataRequest getCacheSearchDataRequest()
	{
		return null;
	}
		
	/**
	 * The base value -1 means no delay; hasTimeDelay is true only for positive values, so 0 also
	 * counts as none.
	 */
	public long getTimeDelay()
	{
		return -1;
	}
	public boolean hasTimeDelay()
	{
		return getTimeDelay() > 0;
	}
	
	/**
	 * The base class has no prepared data to give, and updateFromPreparedExecutionData does
	 * nothing with what it receives.
	 */
	public Serializable getPreparedExecutionData()
	{
		return null;
	}
	public void updateFromPreparedExecutionData(Serializable obj)
	{
	}

	public String getAppLinkName() 
	{
		return appLinkName;
	}

	public void setAppLinkName(String appLinkName) 
	{
		this.appLinkName = appLinkName;
	}

	public String getAppLinkContext() 
	{
		return appLinkContext;
	}

	public void setAppLinkContext(String appLinkContext) 
	{
		this.appLinkContext = appLinkContext;
	}
	
	public boolean isIncludeInAnalytics() 
	{
		return includeInAnalytics;
	}

	public void setIncludeInAnalytics(boolean includeInAnalytics)
	{
		this.includeInAnalytics = includeInAnalytics;
	}
	
}
