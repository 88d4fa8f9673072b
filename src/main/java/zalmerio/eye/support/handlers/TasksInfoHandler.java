/*
 * Checks that required and optional automation tasks exist in the XpoTaskManager, looking each one
 * up by name or by id, and that the task file and system task file exist on disk. The four sets of
 * names and ids come from the query or, for a default query, from the attributes read by
 * setConfiguration. Each lookup yields a TaskInfo, which is marked unavailable with NA fields when
 * the task is missing. A health state then summarises the outcome.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.automation.TaskInfo;
import zalmerio.support.automation.TasksInfoResultData;

public class TasksInfoHandler extends SupportQueryHandler {
	
	public final static String TASK_NAMES_ATT = "taskNames";
	public final static String TASK_IDS_ATT = "taskIds";
	public final static String OPT_TASK_NAMES_ATT = "optTaskNames";
	public final static String OPT_TASK_IDS_ATT = "optTaskIds";
	public final static String TASKS_SEP = ",";
	
	protected HashSet taskNames = new HashSet();
	protected HashSet taskIds = new HashSet();
	protected HashSet optTaskNames = new HashSet();
	protected HashSet optTaskIds = new HashSet();
	
	protected void processSupportQuery(SupportQuery query) {
		double missingTasks = 0, missingOptTasks = 0;
		
		HashSet tNames = (HashSet) query.getQueryObject(TASK_NAMES_ATT); 
		HashSet tIds = (HashSet) query.getQueryObject(TASK_IDS_ATT);
		HashSet optTNames = (HashSet) query.getQueryObject(OPT_TASK_NAMES_ATT);
		// Optional names that are also required names are removed from the query's optional set,
		// so they are checked only as required; this runs before the default swap, so the
		// configured name sets are not filtered.
		HashSet tmp = (HashSet) optTNames.clone();
		tmp.retainAll(tNames);
		optTNames.removeAll(tmp);
		HashSet optTIds = (HashSet) query.getQueryObject(OPT_TASK_IDS_ATT);
		
		if (query.isDefault()) {
			// use configured entries!
			tNames = taskNames;
			tIds = taskIds;
			optTNames = optTaskNames;
			optTIds = optTaskIds;
		}
		
		// The same filtering for ids runs after the swap, so for a default query it removes
		// entries from the configured optTaskIds set itself.
		tmp = (HashSet) optTIds.clone();
		tmp.retainAll(tIds);
		optTIds.removeAll(tmp);
		
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		
		// Either file missing forces health 10 below, whatever the task lookups found.
		boolean taskFileExists = new File(taskMgr.XPO_TASK_FILE).exists();
		boolean systemTaskFileExists = new File(taskMgr.XPO_SYSTEM_TASK_FILE).exists();
		
		// check whether tasks belonging to tNames and tIds exist
		Iterator it = tNames.iterator();
		TasksInfoResultData tasksData = new TasksInfoResultData();
		while (it.hasNext()) {
			String name = (String) it.next();
			XpoTask task = taskMgr.getXpoTaskByName(name);
			TaskInfo taskInfo = null;
			// A name with no task is reported with id and type NA and counted as a missing
			// required task.
			if (task == null) {
				taskInfo = new TaskInfo("NA", name, null, "NA", false);
				++missingTasks;
			}
			else {
				taskInfo = new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);	
			}
			tasksData.addTaskInfo(taskInfo);
		}
		it = tIds.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			// Ids are looked up the same way and count toward the same missing-required total.
			XpoTask task = taskMgr.getXpoTaskById(id);
			TaskInfo taskInfo = null;
			if (task == null) {
				taskInfo = new TaskInfo("NA", name, null, "NA", false);
				++missingTasks;
			}
			else {
				taskInfo = new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);	
			}
			tasksData.addTaskInfo(taskInfo);
		}
		
		// check whether optional tasks belonging to optTNames and optTIds exist
		it = optTNames.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			XpoTask task = taskMgr.getXpoTaskByName(name);
			TaskInfo taskInfo = null;
			// Missing optional tasks are counted separately and on their own only lower health to
			// 5.
			if (task == null) {
				taskInfo = new TaskInfo("NA", name, null, "NA", false);
				++missingOptTasks;
			}
			else {
				taskInfo = new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);	
			}
			tasksData.addTaskInfo(taskInfo);
		}
		it = optTIds.iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			XpoTask task = taskMgr.getXpoTaskById(id);
			TaskInfo taskInfo = null;
			if (task == null) {
				taskInfo = new TaskInfo("NA", name, null, "NA", false);
				++missingOptTasks;
			}
			else {
				taskInfo = new TaskInfo(task.getId(), task.getName(), task.getDescription(), task.getType(), true);	
			}
			tasksData.addTaskInfo(taskInfo);
		}
		
		tasksData.setTaskFileExists(taskFileExists);
		tasksData.setSystemTaskFileExists(systemTaskFileExists);
		
		// Health is 10 if any required task or either task file is missing, else 5 if an optional
		// task is missing, else 0; e.g. both files present, all required tasks found and one
		// optional task missing gives 5.
		double healthState = missingTasks > 0 ? 10 : 0; 
		if (taskFileExists == false || systemTaskFileExists == false) {
			healthState = 10;
		}
		if (healthState == 0 && missingOptTasks > 0) {
			healthState = 5;
		}
		queryResult.setHealthState((int) healthState);
		queryResult.setData(tasksData);
		// Echoes the configured names and ids, not the query's, as comma-joined properties; the
		// optional sets are not echoed.
		createQueryData(taskNames, taskIds);
	}

	/**
	 * Each set is joined in HashSet iteration order and written only when non-empty, so a null or
	 * empty set adds no property.
	 */
	protected void createQueryData(HashSet taskNames, HashSet taskIds) {
		String joined = "";
		if (taskNames != null) {
			for (Iterator it = taskNames.iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (joined.length() > 0) {
					joined += TASKS_SEP;
				}
				joined += name;
			}
		}
		
		if (joined.length() > 0) {
			queryResult.addQueryProperty(TASK_NAMES_ATT, joined);
		}
		
		joined = "";
		if (taskIds != null) {
			for (Iterator it = taskIds.iterator(); it.hasNext();) {
				String id = (String) it.next();
				if (joined.length() > 0) {
					joined += TASKS_SEP;
				}
				joined += id;
			}
		}
		
		if (joined.length() > 0) {
			queryResult.addQueryProperty(TASK_IDS_ATT, joined);
		}
	}
	
	/**
	 * Reads the four attributes independently; a missing attribute leaves its set unchanged, and
	 * values are split on commas without trimming.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String attrValue = XMLUtil.getAttribute(elem, TASK_NAMES_ATT, null);
		if (attrValue != null) {
			String[] values = attrValue.split(TASKS_SEP);
			for (int i = 0; i < values.length; i++) {
				taskNames.add(values[i]);
			}
		}
		attrValue = XMLUtil.getAttribute(elem, TASK_IDS_ATT, null);
		if (attrValue != null) {
			String[] values = attrValue.split(TASKS_SEP);
			for (int i = 0; i < values.length; i++) {
				taskIds.add(values[i]);
			}
		}
		attrValue = XMLUtil.getAttribute(elem, OPT_TASK_NAMES_ATT, null);
		if (attrValue != null) {
			String[] values = attrValue.split(TASKS_SEP);
			for (int i = 0; i < values.length; i++) {
				optTaskNames.add(values[i]);
			}
		}
		attrValue = XMLUtil.getAttribute(elem, OPT_TASK_IDS_ATT, null);
		if (attrValue != null) {
			String[] values = attrValue.split(TASKS_SEP);
			for (int i = 0; i < values.length; i++) {
				optTaskIds.add(values[i]);
			}
		}
	}

	/**
	 * Publishes all four configured sets as query data under the same attribute names that
	 * setConfiguration reads.
	 */
	protected void updateSupportData() {
		HashMap queryData = new HashMap();
		queryData.put(TASK_NAMES_ATT, taskNames);
		queryData.put(TASK_IDS_ATT, taskIds);
		queryData.put(OPT_TASK_NAMES_ATT, optTaskNames);
		queryData.put(OPT_TASK_IDS_ATT, optTaskIds);
		supportQuery.setQueryData(queryData);
	}

}
