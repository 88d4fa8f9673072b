/*
 * Reacts to verifier results by running configured tasks, and tracks failure episodes between
 * runs. handleVerifierEvent sends success results to handleSuccess and failure results to
 * handleFailure. A failure enters failure mode and runs the fail tasks unless aggregation settings
 * suppress it; a later success that finds failure mode set runs the clearing tasks before the
 * success tasks. Task lists hold ids resolved through getTask, and each run first prepares the
 * task through a TaskAdapter, then either executes it on the calling thread or queues it with
 * TasksExecutionManager. Failure state is written to and read from a Listener XML element, and the
 * handlers may reload it from the verifier's temp copy before deciding.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.adapters.TaskAdapter;
import zalmerio.eye.automation.tasks.adapters.TaskAdapterFactory;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.XMLUtil;

/**
 * setVerifier must be called before handleSuccess, handleFailure or getTask, since each of them
 * dereferences verifier.
 */
public class VerifierTasksListener implements VerifierListener,XmlCofingFile, Cloneable {
	
	/**
	 * Element names for the four task-list children written by getConfiguration and read by
	 * setConfiguration; each child holds Task elements whose taskId attribute carries one id.
	 */
	public static final String SUCCES_TASKS = "SuccesTasks";
	public static final String FAIL_TASKS = "FailTasks";
	public static final String AGGREGATION_TASKS = "AggregationTasks";
	public static final String CLEARING_TASKS = "ClearingTasks";
	public static final String TASK = "Task";
	public static final String TASK_ID_ATT = "taskId";
	
	
	/**
	 * Attribute names on the Listener element for settings and persisted failure state;
	 * setConfiguration reads FAIL_COUNT_FOR_AGG, while getConfiguration writes the same text as a
	 * literal.
	 */
	public static final String FAIL_COUNT_FOR_AGG = "failCountForAggTasks";
	public static final String FAIL_INTERVAL_TIME_UNIT = "failIntervalTimeUnit";
	public static final String EVENT_EXECUTION = "eventExecution";
	public static final String MAX_AGG_TASKS_EXECS = "maxAggTasksExecutions";
	public static final String POSITIVE_ALERT_INTERVAL = "postivieAlertInterval";
	public static final String INTERVAL_TIME_UNIT = "intervalTimeUnit";
	public static final String FAILURE_MODE_ATT = "failureMode";
	public static final String LAST_FAILURE_ATT = "lastFailure";
	public static final String LAST_FAILURE_ALERT_TIME_ATT = "lastFailureAlertTime";
	public static final String CURR_FAIL_COUNT = "currentFailureCount";
	public static final String FAILED_TO_EXECUTE_FAILURE_TASKS_ATT = "failureTasksFailed";
	public static final String FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT = "successTasksFailed";
	public static final String MAX_FAIL_TASKS_EXECS_ATT = "maxFailTasksExecutions";
	
	/**
	 * Unit codes used by intervalTimeUnit and failIntervalTimeUnit; they also serve as indexes
	 * into getTimeUnits and as the values stored in timeUnitMap, so they must stay 0 to 4.
	 */
	public static final int NA = 0;
	public static final int SEC = 1;
	public static final int MIN = 2;
	public static final int HOUR = 3;
	public static final int DAY = 4;
	/**
	 * Default for maxFailTasksExecutions, also used by setConfiguration when the attribute is
	 * absent.
	 */
	public static final int MAX_FAIL_TASKS_EXECUTIONS = 100;
	
	protected static Logger log = Logger.getLogger(VerifierTasksListener.class);
	
	/**
	 * Maps a unit name to its code as a decimal string, for example "minutes" to "2"; shared by
	 * all instances and filled once by the static block.
	 */
	private static HashMap timeUnitMap = new HashMap();
	/**
	 * These hold task ids rather than tasks; each event resolves them again through getTask.
	 */
	protected ArrayList successTasks = null;
	protected ArrayList failTasks = null;
	protected ArrayList aggregationTasks = null;
	protected ArrayList clearingTasks = null;
	protected ArrayList failoverTasks = null;
	/**
	 * Set by handleFailure when the fail tasks are about to run and cleared by handleSuccess
	 * before the clearing tasks run; persisted as failureMode.
	 */
	protected boolean inFailureMode = false;
	/**
	 * Milliseconds of the latest failure, set at the start of every handleFailure even when the
	 * tasks are then suppressed; -1 means none recorded. The positive alert interval is measured
	 * from this time.
	 */
	protected long lastFailureTime = -1;
	/**
	 * timestamp of last failure alert
	 */
	protected long lastFailureAlertTime = -1;
	/**
	 * Failures counted in the current episode when failIntervalTimeUnit is 5; restored from the
	 * temp copy before each increment.
	 */
	protected int currentFailuresCount = 0;
	/**
	 * Serves both as the count threshold and as the interval multiplier for fail-task suppression;
	 * a value of 0 or below skips suppression in handleFailure.
	 */
	protected int failCountForAggregationTasks = -1;
	/**
	 * Unit code for the suppression interval, -1 when unset; the value 5 makes handleFailure count
	 * failures instead of timing them.
	 */
	protected int failIntervalTimeUnit = -1;
	protected String eventExecution = null;
	protected int maxAggTasksExecutions = -1;
	//interval between positive alerts
	protected int positiveAlertInterval = -1;
	/**
	 * Unit code for positiveAlertInterval; NA or -1 make getPositiveAlertIntervalMS return -1,
	 * which lets the first success after a failure clear it.
	 */
	protected int intervalTimeUnit = NA;
	/**
	 * true in case that the tasks on failure was not success
	 */
	protected boolean failedToExeFailureTasks = false;
	/**
	 * true in case that the success tasks on failure was not success
	 */
	protected boolean failedToExeSuccessTasks = false;
	/**
	 * Its id locates the temp config file, and its getTask is the fallback lookup for ids the task
	 * manager does not know.
	 */
	protected Verifier verifier;
	protected int maxFailTasksExecutions = MAX_FAIL_TASKS_EXECUTIONS;
	
	/**
	 * Task objects held directly rather than by id; they run after the id-based lists, and a null
	 * list is skipped.
	 */
	protected ArrayList<XpoTask> systemSuccessTasks = null;
	protected ArrayList<XpoTask> systemFailTasks = null;
	protected ArrayList<XpoTask> systemClearingTasks = null;
	
	/**
	 * Read from monitor.tasks.executeSynchronically once per instance, default true. When true,
	 * tasks run on the caller's thread through executeTask; otherwise they are queued with
	 * TasksExecutionManager.
	 */
	protected final boolean EXECUTE_TASKS_SYNCHRONICALLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.tasks.executeSynchronically", true); 
	
	static {
		// The empty unit name maps to NA's code.
		timeUnitMap.put("", String.valueOf(NA));
		timeUnitMap.put("seconds", String.valueOf(SEC));
		timeUnitMap.put("minutes", String.valueOf(MIN));
		timeUnitMap.put("hours", String.valueOf(HOUR));
		timeUnitMap.put("days", String.valueOf(DAY));
	}
	
	/**
	 * Every list starts empty, so add and remove calls work before setConfiguration, which appends
	 * to these lists.
	 */
	public VerifierTasksListener (){
		successTasks = new ArrayList();
		failTasks = new ArrayList();
		aggregationTasks = new ArrayList();
		clearingTasks = new ArrayList();
		failoverTasks = new ArrayList();
	}
	
	@Override
	public void handleVerifierEvent(VerifierEvent event) {
		// Defaults to handling failures as well as successes.
		handleVerifierEvent(event, true);
	}
	
	@Override
	public void handleVerifierEvent(VerifierEvent event, boolean handleFailure) {
		// Returns without action for a null event or a missing result; a result that is neither
		// success nor failure is ignored, and failures are skipped when handleFailure is false.
		VerifierResult result = event != null ? event.getVerifierResult() : null;
		if (event == null || result == null) {
			return;
		}
		
		if (result.isSuccess()) {
			handleSuccess(event);
		} else if (result.isFailure() && handleFailure) {
			handleFailure(event);
		}
	}
	

	/**
	 * These return the live lists, so a caller that modifies one changes what the listener runs.
	 */
	public List getSuccessTasksId() {
		return successTasks;
	}
	public List getFailTasksId() {
		return failTasks;
	}
	public List getAggregationTasksId() {
		return aggregationTasks;
	}
	public List getClearingTasksId() {
		return clearingTasks;
	}
	
	/**
	 * On success should always check value of inFailureMode field, as configuration for the tasks can be outdated and 
	 * we need to check current configuration. 
	 * @param event
	 */
	public void handleSuccess(VerifierEvent event) {
		long interval = getPositiveAlertIntervalMS();
		//inFailureMode is false but may be true in verifier configuration - avoid verifier configuration override
		if (clearingTasks != null && !clearingTasks.isEmpty()) {
			// Reloads failure state from the first listener in the verifier's temp copy at
			// VERIFIERS_TEMP_DIR/<id>/conf/<id>.xml; this happens only when clearing tasks exist,
			// and a missing file or listener keeps the in-memory state.
			Path path = Paths.get(VerifierManager.VERIFIERS_TEMP_DIR, verifier.getId(), "conf", verifier.getId() + ".xml");
			Verifier verifierInTemp = VerifierManager.getInstance().getVerifierFromFile(path.toFile());
			if (verifierInTemp != null) {
				Vector listenersVector = verifierInTemp.getListeners();
				if (listenersVector != null && !listenersVector.isEmpty()) {
					Object listenerObj = listenersVector.get(0);
					if (listenerObj instanceof VerifierTasksListener) {
						VerifierTasksListener listener = (VerifierTasksListener)listenerObj;
						this.lastFailureAlertTime =  listener.getLastFailureAlertTime();
						this.inFailureMode = listener.inFailureMode;
						this.lastFailureTime = listener.getLastFailureTime();
					}
				}
			}
		}
		
		// Clears only once the positive interval has passed since the last failure. With
		// intervalTimeUnit MIN and positiveAlertInterval 2 the interval is 120000, so a success 90
		// seconds after lastFailureTime leaves failure mode set and runs only the success tasks.
		if (inFailureMode && (interval == -1	
				|| System.currentTimeMillis() - interval >= lastFailureTime)) {
			//first reset current count so counting restarts with the next failure episode
			if (failCountForAggregationTasks > 0 && failIntervalTimeUnit == 5) {
				currentFailuresCount = 0;
			}
			inFailureMode = false;
			handleClearing(event);
		}

		
		
		String str = null;
		// Success tasks run whether or not clearing happened; ids that resolve to no task are
		// dropped from the list as they are met.
		for (int i=0; i<successTasks.size(); i++) {
			str = (String) (successTasks.get(i));
			XpoTask task = getTask(str);
			if (task == null) {
				removeTaskFromSuccess(str);
			} else {
				handleSuccess(event, task);
			}
		}
		
		if (this.systemSuccessTasks != null) {
			for (XpoTask task : systemSuccessTasks) {
				handleSuccess(event, task);
			}
		}
	}
	
	public void handleSuccess(VerifierEvent event, XpoTask task) {
		// The adapter prepares the task with this event before it runs; success tasks skip
		// checkTask, so final-execution filtering does not apply to them.
		TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
		adapter.initalizeTask(task, event);
		if (EXECUTE_TASKS_SYNCHRONICALLY) {
			executeTask(task);
		} else {
			TasksExecutionManager.getInstance().addTaskToExecution(task);
		}
	}
	
	/**
	 * When ending a failure we should always check current existance of the tasks and validation of the tasks, since we change 
	 * object variables for the verifier listener. 
	 * @param event
	 */
	public void handleFailure(VerifierEvent event) {
		
		//save the fail time for keeping statistics
		lastFailureTime = System.currentTimeMillis();
		
		//use the failCount attributes here to avoid execution of the tasks due to this failure 
		if (failCountForAggregationTasks > 0) {
			// Suppression relies on the count or alert time stored in the temp copy; if the file,
			// or a VerifierTasksListener inside it, is missing, no suppression applies and the
			// tasks run.
			Path path = Paths.get(VerifierManager.VERIFIERS_TEMP_DIR, verifier.getId(), "conf", verifier.getId() + ".xml");
			Verifier verifierInTemp = VerifierManager.getInstance().getVerifierFromFile(path.toFile());
			if (verifierInTemp != null) {
				Vector listenersVector = verifierInTemp.getListeners();
				if (listenersVector != null && !listenersVector.isEmpty()) {
					Object listenerObj = listenersVector.get(0);
					if (listenerObj instanceof VerifierTasksListener) {
						VerifierTasksListener listener = (VerifierTasksListener)listenerObj;
						
						
						//need to execute on count, if failCount=5 then need to execute on 5 time
						if (failIntervalTimeUnit == 5) {
							// Traced with failCountForAggregationTasks 3: a stored count of 0
							// becomes 1 and the tasks run; 1 and 2 become 2 and 3 and return
							// early; 3 becomes 4, is reset to 1, and the tasks run.
							this.currentFailuresCount = listener.getCurrentFailuresCount();
							currentFailuresCount++;
							if (currentFailuresCount > 1 && currentFailuresCount <= failCountForAggregationTasks) {
								return;
							} else {
								currentFailuresCount = 1;
							}
							
						} else if (failIntervalTimeUnit != -1){
							// Suppresses while the last alert is younger than
							// getFailAlertIntervalMS. With MIN and a count of 5, a failure 3
							// minutes after the alert returns early and one 5 minutes after runs;
							// NA gives -1, which never suppresses.
							this.lastFailureAlertTime =  listener.getLastFailureAlertTime();
							if (lastFailureAlertTime != -1) {
								long interval = getFailAlertIntervalMS();
								if (System.currentTimeMillis() - interval < lastFailureAlertTime) {
									return;
								}
							}
						}
					} //listener
				} //verifier found
			}//verifiers is execution
		} //has aggregation tasks
		
		// Reached only when no suppression applies; lastFailureAlertTime is then set equal to
		// lastFailureTime, so the next suppression window is measured from this alert.
		inFailureMode = true;
		//consider the first alert count
		lastFailureAlertTime = lastFailureTime;
		String str = null;
		for (int i=0; i<failTasks.size(); i++) {
			str = (String) (failTasks.get(i));
			XpoTask task = getTask(str);
			if (task == null) {
				removeTaskFromFail(str);
			} else {
				handleFailure(event, task);
			}
		}
		//execute fail tasks of monitors on failure
		if (this.systemFailTasks != null) {
			for (XpoTask task : systemFailTasks) {
				handleFailure(event, task);
			}
		}
	}
	
	/**
	 * Unlike success tasks, fail tasks pass through checkTask first; an ExeTask run on the
	 * caller's thread also gets retriveOutput from monitor.exe.retriveOutput (default true), which
	 * queued tasks do not receive here.
	 */
	public void handleFailure(VerifierEvent event, XpoTask task) {
		TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
		adapter.initalizeTask(task, event);
		if (checkTask(task, event)) {
			if (EXECUTE_TASKS_SYNCHRONICALLY) {
				if (task instanceof ExeTask) {
					boolean retriveOutput = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.exe.retriveOutput", true); 
					((ExeTask)task).setRetriveOutput(retriveOutput);
				}
				executeTask(task);
			} else {
				TasksExecutionManager.getInstance().addTaskToExecution(task);
			} 
		}

	}
		
	/**
	 * Returns the task's hasFinalExecution only when the event properties hold [FINAL_EXECUTION]
	 * exactly "true"; any other value, a missing key, null properties or a null event all allow
	 * the task.
	 */
	protected boolean checkTask(XpoTask task, VerifierEvent event) {
		if (event != null) {
			Properties prop = event.getEventProperties();
			if (prop != null) {
				String finalExecutionStr = prop.getProperty("[FINAL_EXECUTION]"); 
				if (finalExecutionStr != null && finalExecutionStr.equals("true")) {
					return task.hasFinalExecution(); 
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs each resolvable aggregation task with the event, with no checkTask filter and no change
	 * to failure state; ids with no task are dropped.
	 */
	public void handleAggregation(VerifierEvent event) {
		String str = null;
		for (int i=0; i<aggregationTasks.size(); i++) {
			str = (String) (aggregationTasks.get(i));
			XpoTask task = getTask(str);
			if (task == null) {
				removeTaskFromAggregation(str);
			} else {
				TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
				adapter.initalizeTask(task, event);
				if (EXECUTE_TASKS_SYNCHRONICALLY) {
					executeTask(task);
				} else {
					TasksExecutionManager.getInstance().addTaskToExecution(task);
				}
			}
		}
		
	}
	
	/**
	 * Runs the id-based clearing tasks first, then the system clearing tasks, each through the
	 * per-task overload.
	 */
	public void handleClearing(VerifierEvent event) {
		String str = null;
		for (int i=0; i<clearingTasks.size(); i++) {
			str = (String) (clearingTasks.get(i));
			XpoTask task = getTask(str);
			if (task == null) {
				removeTaskFromClearing(str);
			} else {
				handleClearing(event, task);
			}
		}
		if (this.systemClearingTasks != null) {
			for (XpoTask task : systemClearingTasks) {
				handleClearing(event, task);
			}
		}
	}
	
	public void handleClearing(VerifierEvent event, XpoTask task)  {
		// Prefers one run per saved properties file; the task runs once with the event as given
		// only when that path reports it did nothing.
		boolean handleEventForMultipleProperties = handleClearingForMultipleProperties(event, task);
		//if not handled multi properties, handle single properties
		if (!handleEventForMultipleProperties) {
			TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
			adapter.initalizeTask(task, event);
			if (EXECUTE_TASKS_SYNCHRONICALLY) {
				executeTask(task);
			} else {
				TasksExecutionManager.getInstance().addTaskToExecution(task);
			}
		}
	}
	
	/**
	 * Looks in the task manager first and falls back to the verifier's own task; it returns null
	 * if neither has the id, which the handlers treat as a stale id to remove.
	 */
	public XpoTask getTask(String id) {
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		XpoTask task = mgr.getXpoTaskById(id);
		if (task == null) { //search task in verifier if not in db
			task = verifier.getTask(id);
		}
		return task;
	}

	/**
	 * Executes the task once for each properties file of the event, in file name order, deleting each file afterwards.
	 * @return true if properties files were found and handled
	 */
	protected boolean handleClearingForMultipleProperties(VerifierEvent event, XpoTask task) {
		// A missing directory, a null event or a null task means the caller falls back to a single
		// run.
		File propsDir = event != null ? event.getPropertiesDir() : null;
		if (propsDir == null || !propsDir.exists() || event == null || task == null) {
			return false;
		}
		
		// Works on a copy of the event, so the per-file setEventProperties calls land on the copy
		// rather than the caller's event.
		event = (VerifierEvent) event.clone();
		// listFiles returns null for an unreadable directory; both null and an empty listing fall
		// back to a single run.
		File[] propFiles = propsDir.listFiles();
		if (propFiles == null || propFiles.length == 0) {
			return false;
		}
		
		// Name order fixes the run order, for example props_01 before props_02; File.listFiles
		// guarantees no order of its own.
		Arrays.sort(propFiles, new Comparator() {
		    @Override
		    public int compare(Object o1, Object o2) {

		        File f1 = (File) o1;
		        File f2 = (File) o2;

		        return f1.getName().compareTo(f2.getName());
		    }});

		
		for (int i = 0; i < propFiles.length; i++) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(propFiles[i]);
				Properties prop = new Properties();
				prop.load(fis);
				// Each run carries [VERIFIER_STATUS] set to 0 on top of the loaded values.
				prop.setProperty("[VERIFIER_STATUS]", "0");
				event.setEventProperties(prop);
				//clone the task as we need to execute each time for each file with different properties
				task = (XpoTask) task.clone();
				TaskAdapter adapter = TaskAdapterFactory.createVerifierAdapterForTask(task);
				adapter.initalizeTask(task, event);
				if (EXECUTE_TASKS_SYNCHRONICALLY) {
					executeTask(task);
				} else {
					TasksExecutionManager.getInstance().addTaskToExecution(task);
				}
			} catch (Exception e) {
				// A file that fails to load or run is logged, and the loop moves on to the next
				// file.
				log.error("Failed to load verifier event properties from " + propFiles[i].getName(), e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e2) {
					}
				}
			}
			// The delete sits outside the try, so each file is removed after its turn, even one
			// that failed to load; the method returns true once any file was listed.
			propFiles[i].delete();
		}
		
		return true;
	}
	

	/**
	 * Ignores null and duplicate ids, so ids added through this method appear once each.
	 */
	public void addTaskOnSuccess(String id) {
		if (id == null || successTasks.contains(id)) {
			return;
		}
		successTasks.add(id);
	}
	
	/**
	 * ArrayList.remove(Object) drops only the first match; a null or absent id changes nothing.
	 */
	public void removeTaskFromSuccess(String id) {
		if (id == null || successTasks.isEmpty() || !successTasks.contains(id)) {
			return;
		}
		successTasks.remove(id);
	}

	/**
	 * A null or empty list is left as it is.
	 */
	public void clearTasksOnSuccess() {
		if (successTasks == null || successTasks.isEmpty()) {
			return;
		}
		successTasks.clear();
	}
	
	
	public void addTaskOnFail(String id) {
		if (id == null || failTasks.contains(id)) {
			return;
		}
		failTasks.add(id);
	}
	
	public void removeTaskFromFail(String id) {
		if (id == null || failTasks.isEmpty() || !failTasks.contains(id)) {
			return;
		}
		failTasks.remove(id);
	}
	
	public void clearTasksOnFail() {
		if (failTasks == null || failTasks.isEmpty()) {
			return;
		}
		failTasks.clear();
	}
	
	
	/**
	 * Same null and duplicate rule as addTaskOnSuccess.
	 */
	public void addTaskOnClearing(String id) {
		if (id == null || clearingTasks.contains(id)) {
			return;
		}
		clearingTasks.add(id);
	}
	
	
	public void removeTaskFromAggregation(String id) {
		if (id == null || aggregationTasks.isEmpty() || !aggregationTasks.contains(id)) {
			return;
		}
		aggregationTasks.remove(id);
	}
	
	public void removeTaskFromClearing(String id) {
		if (id == null || clearingTasks.isEmpty() || !clearingTasks.contains(id)) {
			return;
		}
		clearingTasks.remove(id);
	}
	

	@Override
	public Element getConfiguration(Document doc) {
		// Carries both settings and runtime failure state, so a saved copy lets the handlers
		// restore state; a null eventExecution is written as the text null.
		Element elem = doc.createElement("Listener");
		elem.setAttribute("classKey", "zalmerio.eye.verifiers.VerifierTasksListener"); 
		elem.setAttribute(POSITIVE_ALERT_INTERVAL, String.valueOf(positiveAlertInterval));
		elem.setAttribute(INTERVAL_TIME_UNIT, String.valueOf(intervalTimeUnit));
		elem.setAttribute("failCountForAggTasks", String.valueOf(failCountForAggregationTasks));
		elem.setAttribute(FAIL_INTERVAL_TIME_UNIT, String.valueOf(failIntervalTimeUnit));
		elem.setAttribute(EVENT_EXECUTION, String.valueOf(eventExecution));
		elem.setAttribute(MAX_AGG_TASKS_EXECS, String.valueOf(maxAggTasksExecutions));
		elem.setAttribute(FAILURE_MODE_ATT, String.valueOf(inFailureMode));
		elem.setAttribute(LAST_FAILURE_ATT, String.valueOf(lastFailureTime));
		elem.setAttribute(LAST_FAILURE_ALERT_TIME_ATT, String.valueOf(lastFailureAlertTime));
		elem.setAttribute(CURR_FAIL_COUNT, String.valueOf(currentFailuresCount));
		elem.setAttribute(FAILED_TO_EXECUTE_FAILURE_TASKS_ATT, String.valueOf(failedToExeFailureTasks));
		elem.setAttribute(FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT, String.valueOf(failedToExeSuccessTasks));
		elem.setAttribute(MAX_FAIL_TASKS_EXECS_ATT, String.valueOf(maxFailTasksExecutions));
		
		// Aggregation tasks are written here so that setConfiguration can read them back.
		elem.appendChild(createSucessTag(doc));
		elem.appendChild(createFailTag(doc));
		elem.appendChild(createAggregationTag(doc));
		elem.appendChild(createClearingTag(doc));
		return elem;
	}
	
	/**
	 * Writes one Task element per id in list order; an empty list gives an empty element, which
	 * setConfiguration reads back as no tasks.
	 */
	public Element createSucessTag(Document doc) {
		Element e = doc.createElement(SUCCES_TASKS);
		String str = "";
		Element et = null;
		for (int i=0; i<successTasks.size(); i++) {
			str = (String) successTasks.get(i);
			et = doc.createElement(TASK);
			
			et.setAttribute(TASK_ID_ATT, str);
			
			e.appendChild(et);
		}
		return e;
	}
	
	public Element createFailTag(Document doc) {
		Element e = doc.createElement(FAIL_TASKS);
		String str = "";
		Element ef = null;
		for (int i=0; i<failTasks.size(); i++) {
			str = (String) failTasks.get(i);
			ef = doc.createElement(TASK);
			ef.setAttribute(TASK_ID_ATT, str);
			
			e.appendChild(ef);
		}
		
		return e;
	}
	
	public Element createAggregationTag(Document doc) {
		Element e = doc.createElement(AGGREGATION_TASKS);
		String str = "";
		Element ef = null;
		for (int i=0; i<aggregationTasks.size(); i++) {
			str = (String) aggregationTasks.get(i);
			ef = doc.createElement(TASK);
			ef.setAttribute(TASK_ID_ATT, str);
			
			
			e.appendChild(ef);
		}
		
		return e;
	}
	
	public Element createClearingTag(Document doc) {
		Element e = doc.createElement(CLEARING_TASKS);
		String str = "";
		Element ef = null;
		for (int i=0; i<clearingTasks.size(); i++) {
			str = (String) clearingTasks.get(i);
			ef = doc.createElement(TASK);
			ef.setAttribute(TASK_ID_ATT, str);
			e.appendChild(ef);
		}
		
		return e;
	}
	
	

	@Override
	public void setConfiguration(Element elem) {
		// Missing attributes fall back to -1 for intervals, counts and unit codes, 0 for the
		// current count, and 100 for maxFailTasksExecutions; task ids are appended to the lists
		// already held.
		positiveAlertInterval = XMLUtil.getAttribute(elem, POSITIVE_ALERT_INTERVAL, -1);
		intervalTimeUnit = XMLUtil.getAttribute(elem, INTERVAL_TIME_UNIT, -1);
		failCountForAggregationTasks = XMLUtil.getAttribute(elem, FAIL_COUNT_FOR_AGG, -1);
		failIntervalTimeUnit = XMLUtil.getAttribute(elem, FAIL_INTERVAL_TIME_UNIT, -1);
		eventExecution = XMLUtil.getAttribute(elem, EVENT_EXECUTION, ""); 
		maxAggTasksExecutions = XMLUtil.getAttribute(elem, MAX_AGG_TASKS_EXECS, -1);
		inFailureMode = XMLUtil.getAttribute(elem, FAILURE_MODE_ATT, false);
		lastFailureTime = XMLUtil.getAttribute(elem, LAST_FAILURE_ATT, -1L);
		lastFailureAlertTime = XMLUtil.getAttribute(elem, LAST_FAILURE_ALERT_TIME_ATT, -1L);
		currentFailuresCount = XMLUtil.getAttribute(elem, CURR_FAIL_COUNT, 0);
		// Only the exact text true sets these flags; DOM returns an empty string for a missing
		// attribute, which gives false.
		String str = elem.getAttribute(FAILED_TO_EXECUTE_FAILURE_TASKS_ATT);
		failedToExeFailureTasks = str != null && str.equals("true");
		str = elem.getAttribute(FAILED_TO_EXECUTE_SUCCESS_TASKS_ATT);
		failedToExeSuccessTasks = str != null && str.equals("true");
		maxFailTasksExecutions = XMLUtil.getAttribute(elem, MAX_FAIL_TASKS_EXECS_ATT, MAX_FAIL_TASKS_EXECUTIONS);
		
		// Only the first child of each list element is read; getElementsByTagName also matches
		// Task elements nested at any depth below it.
		List list = XMLUtil.getChildsElementsByTagName(elem, SUCCES_TASKS);
		NodeList nodesList = null;
		Element e = null;
		String id = null;
		if (list.size() > 0) {
			e = (Element) list.get(0);
			nodesList = e.getElementsByTagName(TASK);
			for (int i=0; i<nodesList.getLength(); i++ ){
				e = (Element) nodesList.item(i);
				id = e.getAttribute(TASK_ID_ATT);
				successTasks.add(id);
			}
		}
		
		list = XMLUtil.getChildsElementsByTagName(elem, FAIL_TASKS);
		if (list.size() > 0) {
			e = (Element) list.get(0);
			nodesList = e.getElementsByTagName(TASK); 
			for (int i=0; i<nodesList.getLength(); i++ ){
				e = (Element) nodesList.item(i);
				id = e.getAttribute(TASK_ID_ATT); 
				failTasks.add(id);
			}
		}
		
		list = XMLUtil.getChildsElementsByTagName(elem, AGGREGATION_TASKS);
		if (list.size() > 0) {
			e = (Element) list.get(0);
			nodesList = e.getElementsByTagName(TASK); 
			for (int i=0; i<nodesList.getLength(); i++ ){
				e = (Element) nodesList.item(i);
				id = e.getAttribute(TASK_ID_ATT);
				aggregationTasks.add(id);
			}
		}
		
		list = XMLUtil.getChildsElementsByTagName(elem, CLEARING_TASKS);
		if (list.size() > 0) {
			e = (Element) list.get(0);
			nodesList = e.getElementsByTagName(TASK);
			
			for (int i=0; i<nodesList.getLength(); i++ ){
				e = (Element) nodesList.item(i);
				id = e.getAttribute(TASK_ID_ATT);
				clearingTasks.add(id);
			}
		}
	}
	
	@Override
	public void update(VerifierListener listener) {
		// Copies only the four runtime failure fields from another VerifierTasksListener; settings
		// and task lists stay unchanged, and other listener types are ignored.
		if (listener instanceof VerifierTasksListener) {
			VerifierTasksListener l = (VerifierTasksListener)listener;
			setInFailureMode(l.isInFailureMode());
			setLastFailureTime(l.getLastFailureTime());
			setLastFailureAlertTime(l.getLastFailureAlertTime());
			setCurrentFailuresCount(l.getCurrentFailuresCount());
		}
	}

	public int getPositiveAlertInterval() {
		return positiveAlertInterval;
	}

	public void setPositiveAlertInterval(int positiveAlertInterval) {
		this.positiveAlertInterval = positiveAlertInterval;
	}

	public long getLastFailureTime() {
		return lastFailureTime;
	}

	public void setLastFailureTime(long lastTasksExecution) {
		this.lastFailureTime = lastTasksExecution;
	}

	public long getLastFailureAlertTime() {
		return lastFailureAlertTime;
	}


	public void setLastFailureAlertTime(long lastFailureAlertTime) {
		this.lastFailureAlertTime = lastFailureAlertTime;
	}


	public int getFailCountForAggregationTasks() {
		return failCountForAggregationTasks;
	}

	public void setFailCountForAggregationTasks(int failCountForAggregationTasks) {
		this.failCountForAggregationTasks = failCountForAggregationTasks;
	}

	public int getFailIntervalTimeUnit() {
		return failIntervalTimeUnit;
	}

	public void setFailIntervalTimeUnit(int failIntervalTimeUnit) {
		this.failIntervalTimeUnit = failIntervalTimeUnit;
	}

	/**
	 * for milliseconds sec, min, hours, days, -1 if NA
	 * @return
	 */
	public long getFailAlertIntervalMS() {
		// Multiplies failCountForAggregationTasks by the unit's milliseconds, so HOUR with 2 gives
		// 7200000; -1, NA, 5 or any other code gives -1.
		if (this.failIntervalTimeUnit == -1) {
			return -1L;
		}
		switch (this.failIntervalTimeUnit) {
		case NA:
			return -1;
		case SEC:
			return 1000L * failCountForAggregationTasks;
		case MIN:
			return 60000L * failCountForAggregationTasks;
		case HOUR:
			return 3600000L * failCountForAggregationTasks;
		case DAY:
			return 86400000L * failCountForAggregationTasks;
		}
		return -1L;	
	}

	public String getEventExecution() {
		return eventExecution;
	}

	public void setEventExecution(String eventExecution) {
		this.eventExecution = eventExecution;
	}


	public long getPositiveAlertIntervalMS() {
		// Uses the same scheme with positiveAlertInterval, so SEC with 30 gives 30000; NA, -1 or
		// an unknown code give -1.
		if (this.intervalTimeUnit == -1) {
			return -1L;
		}
		switch (this.intervalTimeUnit) {
		case NA:
			return -1;
		case SEC:
			return 1000L * positiveAlertInterval;
		case MIN:
			return 60000L * positiveAlertInterval;
		case HOUR:
			return 3600000L * positiveAlertInterval;
		case DAY:
			return 86400000L * positiveAlertInterval;
		}
		return -1L;	
	}

	public int getIntervalTimeUnit() {
		return intervalTimeUnit;
	}

	public void setIntervalTimeUnit(int intervalTimeUnit) {
		this.intervalTimeUnit = intervalTimeUnit;
	}
	
	public static String[] getTimeUnits() {
		// Index i holds the name for code i, the reverse of timeUnitMap.
		String[] result = new String[5];
		result[NA] = "";
		result[SEC] = "seconds";
		result[MIN] = "minutes";
		result[HOUR] = "hours";
		result[DAY] = "days";
		return result;
	}
	
	public static String getTimeUnitValue(String tu) {
		// Returns the code as a string, or null for a name that is not in the map, such as
		// "Minutes".
		return (String)timeUnitMap.get(tu);
	}

	public int getCurrentFailuresCount() {
		return currentFailuresCount;
	}

	public void setCurrentFailuresCount(int currentFailuresCount) {
		this.currentFailuresCount = currentFailuresCount;
	}
	
	public boolean isInFailureMode() {
		return inFailureMode;
	}
	
	public void setInFailureMode(boolean inFailureMode) {
		this.inFailureMode = inFailureMode;
	}

	public int getMaxAggTasksExecutions() {
		return maxAggTasksExecutions;
	}

	public void setMaxAggTasksExecutions(int maxAggTasksExecutions) {
		this.maxAggTasksExecutions = maxAggTasksExecutions;
	}

	public boolean isFailedToExeFailureTasks() {
		return failedToExeFailureTasks;
	}

	public void setFailedToExeFailureTasks(boolean prevStatusIsFailed) {
		this.failedToExeFailureTasks = prevStatusIsFailed;
	}
	
	

	public boolean isFailedToExeSuccessTasks() {
		return failedToExeSuccessTasks;
	}

	public void setFailedToExeSuccessTasks(boolean failedToExeSuccessTasks) {
		this.failedToExeSuccessTasks = failedToExeSuccessTasks;
	}
	
	

	/**
	 * These setters replace the list reference outright; the list passed in becomes this
	 * listener's own, and later add and remove calls change it.
	 */
	public void setAggregationTasks(ArrayList aggregationTasks) {
		this.aggregationTasks = aggregationTasks;
	}

	public void setClearingTasks(ArrayList clearingTasks) {
		this.clearingTasks = clearingTasks;
	}

	public void setFailoverTasks(ArrayList failoverTasks) {
		this.failoverTasks = failoverTasks;
	}

	public void setFailTasks(ArrayList failTasks) {
		this.failTasks = failTasks;
	}

	public void setSuccessTasks(ArrayList successTasks) {
		this.successTasks = successTasks;
	}
	
	
	


	@Override
	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
	}

	public int getMaxFailTasksExecutions() {
		return maxFailTasksExecutions;
	}

	public void setMaxFailTasksExecutions(int maxFailTasksExecutions) {
		this.maxFailTasksExecutions = maxFailTasksExecutions;
	}
	
	public boolean isExecuteTasksSynchronically() {
		return EXECUTE_TASKS_SYNCHRONICALLY;
	}

	private void executeTask(XpoTask task) {
		// Writes audit records around execute; if execute throws, the finish record is skipped,
		// the exception is logged unless it is an InterruptedException, and nothing reaches the
		// handler loop.
		try {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
					"execute task", "TASKS", "start executing task " + task.getName() + " (synchronically)");
			task.execute();
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
				"execute task", "TASKS", "finished executing task " + task.getName() + " (synchronically)");
		} catch (Exception ex) {
			if (!(ex instanceof InterruptedException)) {
				log.error("Failed while execute task " + (task == null ? "null" : task.getName()), ex);
			}
		}
	}
	
	@Override
	public Object clone() {
		VerifierTasksListener listener = null;
		try {
			// Object.clone copies fields one by one, so the copy shares the task lists and system
			// task lists with this instance; null is returned after logging a failure.
			listener = (VerifierTasksListener) super.clone();
		} catch (Exception e) {
			log.error("Failed to clone VerifierTasksListener", e);
		}
		return listener;
	}


	/**
	 * The system task accessors return the held list itself, or null when none was set.
	 */
	public ArrayList<XpoTask> getSystemSuccessTasks() {
		return systemSuccessTasks;
	}


	public void setSystemSuccessTasks(ArrayList<XpoTask> systemSuccessTasks) {
		this.systemSuccessTasks = systemSuccessTasks;
	}


	public ArrayList<XpoTask> getSystemFailTasks() {
		return systemFailTasks;
	}


	public void setSystemFailTasks(ArrayList<XpoTask> systemFailTasks) {
		this.systemFailTasks = systemFailTasks;
	}


	public ArrayList<XpoTask> getSystemClearingTasks() {
		return systemClearingTasks;
	}


	public void setSystemClearingTasks(ArrayList<XpoTask> systemClearingTasks) {
		this.systemClearingTasks = systemClearingTasks;
	}

	
	

}
