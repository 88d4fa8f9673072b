/*
 * Holds the editable settings of one Verifier: identity, schedule, writer configuration, risk,
 * analytics flag, app link, and four position-ordered maps of tasks (success, fail, aggregation,
 * clearing) keyed by task id. updateBuilder pushes this state into the verifier and rebuilds its
 * tasks listener from the maps. updateFromVerifier reads the verifier and its first listener back
 * into the builder. The verifier field must be set, by setVerifier or by a subclass in
 * createEmptyBuilder, before either sync method runs. When the security manager is enabled and in
 * enhanced security mode, tasks of type "exe" or "sshExe" are refused on insertion and hidden by
 * the fail, aggregation and clearing getters.
 */
package zalmerio.eye.verifiers.admin;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.MonitorRisk;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierTasksListener;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;

public abstract class VerifierBuilder {

	/**
	 * Stateless comparator that orders wrappers by ascending pos, shared by all instances through
	 * getWrappers.
	 */
	protected static VerifierBuilder.VerifierTaskWrapperComparator comp = new VerifierTaskWrapperComparator();
	protected Verifier verifier;
	protected String id;
	protected String name;
	protected String description;
	
	/**
	 * Each map goes from a task id to its VerifierTaskWrapper; the key is the wrapper's task id at
	 * insertion, and a null id is stored under HashMap's null key.
	 */
	protected HashMap successTaskWrappers = new HashMap();
	protected HashMap failTaskWrappers = new HashMap();
	protected HashMap aggregationTaskWrappers = new HashMap();
	protected HashMap clearingTaskWrappers = new HashMap();
	/**
	 * These values are copied unchanged to and from the VerifierTasksListener; the builder does
	 * not interpret them.
	 */
	protected int failCountForAggregationTasks = -1;
	protected int failIntervalTimeUnit = -1;
	protected int maxAggTasksExecutions = -1;
	protected int positiveAlertInterval = -1;
	protected int intervalTimeUnit = 0;
	protected int maxFailTasksExecutions = 100;
	
	protected MonitorWriterConfiguration writerConfiguration = null;
	protected int risk = MonitorRisk.NONE.getValue();
	/**
	 * The default is read from VerifierManager once per instance, when the field initializer runs.
	 */
	private boolean includeInAnalytics = VerifierManager.monitorUseInAnalyticsDefaultValue();
	
	protected XpoScheduledOperation schedOp;
	/**
	 * applicationsIds and ruleType are only held here; neither updateBuilder nor
	 * updateFromVerifier reads or writes them.
	 */
	protected String[] applicationsIds = null;
	protected int ruleType = 0;
	
	protected String appLinkName = null;
	protected String appLinkContext = null;
	
	/**
	 * Runs inside the base constructor, after this class's field initializers (so the task maps
	 * already exist) but before any subclass field initializers.
	 */
	protected abstract void createEmptyBuilder();
	
	public VerifierBuilder() {
		createEmptyBuilder();
	}
	
	/**
	 * The order matters: the id must exist before initVerifier copies it, and old listeners are
	 * cleared before the rebuilt one is added, so the verifier does not keep listeners from
	 * earlier calls. createTasksListener also resets the verifier's own task list.
	 */
	public void updateBuilder() {
		// A missing id is generated from the name; an id that is already set, including an empty
		// one, is kept.
		if(id == null) {
			id = ZalmerioUtil.generateID(name);
		}
		// Throws NullPointerException if no verifier has been set.
		initVerifier();
		verifier.clearAllListeners();
		VerifierTasksListener listener;
		listener = createTasksListener();
		verifier.addListener(listener);
		verifier.setSchedOp(schedOp);
		verifier.setWriterConfiguration(writerConfiguration);
		verifier.setRisk(getRisk());
		verifier.setIncludeInAnalytics(includeInAnalytics);
		
		verifier.setAppLinkName(appLinkName);
		verifier.setAppLinkContext(appLinkContext);

	}
	
	/**
	 * Overridable hook that copies only id, name and description; subclasses can extend it to push
	 * more fields.
	 */
	protected void initVerifier() {
		verifier.setId(id);
		verifier.setName(name);
		verifier.setDescription(description);
	}
	
	/**
	 * The reverse of updateBuilder. It does nothing without a verifier, and keeps the builder's id
	 * when the verifier's id is null or empty. Only name, description, the first listener's tasks
	 * and settings, and the schedule are read back.
	 */
	public void updateFromVerifier() {
		if(verifier == null) return;
		String verId;
		if((verId = verifier.getId()) != null && verId.length() > 0){
			setId(verifier.getId());
		}
		setName(verifier.getName());
		setDescription(verifier.getDescription());
		Vector listeners = verifier.getListeners();
		if(listeners != null && listeners.size() > 0) {
			// The cast throws ClassCastException if the first listener is not a
			// VerifierTasksListener.
			VerifierTasksListener listener = (VerifierTasksListener) listeners.get(0);
			if(listener != null) {
				updateFromListener(listener);
			}
		}
		setSchedOp(verifier.getSchedOp());
	}
	
	/**
	 * Maps are cleared first, so the builder ends up mirroring this listener alone. Each id is
	 * resolved through listener.getTask, and ids with no task are skipped. Every task is appended
	 * with pos -1, so the listener's list order becomes the sort order: ids [a, b, c] get pos 0, 1
	 * and 2.
	 */
	protected void updateFromListener(VerifierTasksListener listener) {
		clearMaps();
		List successTasks = listener.getSuccessTasksId();
		if(successTasks != null) {
			for(int i = 0; i < successTasks.size(); i++) {
				XpoTask task = listener.getTask((String) successTasks.get(i));
				if(task != null) {
					addSuccessTask(task);
				}
			}
		}
		
		List failTasks = listener.getFailTasksId();
		if(failTasks != null) {
			for(int i = 0; i < failTasks.size(); i++) {
				XpoTask task = listener.getTask((String) failTasks.get(i));
				if(task != null) {
					addFailTask(task);
				}
			}
		}
		
		List aggregationTasks = listener.getAggregationTasksId();
		if(aggregationTasks != null) {
			for(int i = 0; i < aggregationTasks.size(); i++) {
				XpoTask task = listener.getTask((String) aggregationTasks.get(i));
				if(task != null) {
					addAggregationTask(task);
				}
			}
		}
		
		List clearingTasks = listener.getClearingTasksId();
		if(clearingTasks != null) {
			for(int i = 0; i < clearingTasks.size(); i++) {
				XpoTask task = listener.getTask((String) clearingTasks.get(i));
				if(task != null) {
					addClearingTask(task);
				}	
			}
		}
		
		// The scalar settings are copied after the task lists.
		setFailCountForAggregationTasks(listener.getFailCountForAggregationTasks());
		setFailIntervalTimeUnit(listener.getFailIntervalTimeUnit());
		setPositiveAlertInterval(listener.getPositiveAlertInterval());
		setMaxAggTasksExecutions(listener.getMaxAggTasksExecutions());
		setIntervalTimeUnit(listener.getIntervalTimeUnit());
		setMaxFailTasksExecutions(listener.getMaxFailTasksExecutions());
	}
	
	/**
	 * Builds a fresh listener from the task maps. Each success, fail and clearing task id is
	 * registered on the listener. The task object itself is added to the verifier only when
	 * XpoTaskManager has no task with that id, so tasks the manager already holds are referenced
	 * by id alone.
	 */
	public VerifierTasksListener createTasksListener() {
		// Clearing first keeps repeated calls from adding the same locally held tasks to the
		// verifier twice.
		verifier.clearTasks();
		VerifierTasksListener listener;

		listener = new VerifierTasksListener();
		
		XpoTask task, mgrTask;
		
		XpoTaskManager taskMgr = XpoTaskManager.getInstance();
		
		task = mgrTask = null;
		
		XpoTask[] successTasks = getSuccessTasks();
		if(successTasks != null) {
			for(int i = 0; i < successTasks.length; i++) {
				task = successTasks[i];
				listener.addTaskOnSuccess(task.getId());
				mgrTask = taskMgr.getXpoTaskById(task.getId());
				if(mgrTask == null) {
					verifier.addTask(task);
				}
			}
		}
		
		XpoTask[] failTasks = getFailTasks();
		if(failTasks != null) {
			for(int i = 0; i < failTasks.length; i++) {
				task = failTasks[i];
				listener.addTaskOnFail(task.getId());
				mgrTask = taskMgr.getXpoTaskById(task.getId());				
				if(mgrTask == null) {
					verifier.addTask(task);
				}
			}
		}
		
		XpoTask[] clearingTasks = getClearingTasks();
		if(clearingTasks != null) {
			for(int i = 0; i < clearingTasks.length; i++) {
				task = clearingTasks[i];
				listener.addTaskOnClearing(task.getId());
				mgrTask = taskMgr.getXpoTaskById(task.getId());				
				if(mgrTask == null) {
					verifier.addTask(task);
				}
			}
		}
		
		// The listener ends with the builder's current scalar settings.
		listener.setFailCountForAggregationTasks(getFailCountForAggregationTasks());
		listener.setFailIntervalTimeUnit(getFailIntervalTimeUnit());
		listener.setPositiveAlertInterval(getPositiveAlertInterval());
		listener.setMaxAggTasksExecutions(getMaxAggTasksExecutions());
		listener.setIntervalTimeUnit(getIntervalTimeUnit());
		listener.setMaxFailTasksExecutions(getMaxFailTasksExecutions());
		return listener;
	}
	
	/**
	 * Empties all four maps; positions start again from 0 on the next append.
	 */
	protected void clearMaps() {
		successTaskWrappers.clear();
		failTaskWrappers.clear();
		aggregationTaskWrappers.clear();
		clearingTaskWrappers.clear();
	}
	
	/**
	 * Returns tasks in pos order, as an empty array when there are none. No type filter is applied
	 * here, so only the check in addTask limits what this returns.
	 */
	public XpoTask[] getSuccessTasks() {
		List list = new LinkedList();
		VerifierTaskWrapper[] wrappers = getWrappers(successTaskWrappers);
		if(wrappers != null) {
			for(int i = 0; i < wrappers.length; i++) {
				list.add(wrappers[i].task);
			}
		}
		return (XpoTask[])list.toArray(new XpoTask[list.size()]);
	}
	
	public XpoTask[] getFailTasks() {
		List list = new LinkedList();
		VerifierTaskWrapper[] wrappers = getWrappers(failTaskWrappers);
		if(wrappers != null) {
			for(int i = 0; i < wrappers.length; i++) {
				XpoTask task = wrappers[i].task;
				// The type filter is re-applied on every read, so an "exe" or "sshExe" task added
				// before enhanced mode was switched on stays in the map but is left out of the
				// result.
				if(ZalmerioSecurityManager.getInstance().isEnabled() &&
						ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
				task.getType() != null &&
				(task.getType().equals("exe") || task.getType().equals("sshExe"))
				){
			
				} else {

					list.add(task);
				}
			}
		}
		return (XpoTask[])list.toArray(new XpoTask[list.size()]);
	}
	
	public XpoTask[] getAggregationTasks() {
		List list = new LinkedList();
		VerifierTaskWrapper[] wrappers = getWrappers(aggregationTaskWrappers);
		if(wrappers != null) {
			for(int i = 0; i < wrappers.length; i++) {
				XpoTask task = wrappers[i].task;
				if(ZalmerioSecurityManager.getInstance().isEnabled() &&
						ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
				task.getType() != null &&
				(task.getType().equals("exe") || task.getType().equals("sshExe"))
				){
			
				} else {

					list.add(task);
				}
			}
		}
		return (XpoTask[])list.toArray(new XpoTask[list.size()]);
	}
	
	public XpoTask[] getClearingTasks() {
		List list = new LinkedList();
		VerifierTaskWrapper[] wrappers = getWrappers(clearingTaskWrappers);
		if(wrappers != null) {
			for(int i = 0; i < wrappers.length; i++) {
				XpoTask task = wrappers[i].task;
				if(ZalmerioSecurityManager.getInstance().isEnabled() &&
						ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
				task.getType() != null &&
				(task.getType().equals("exe") || task.getType().equals("sshExe"))
				){
			
				} else {

					list.add(task);
				}
			}
		}
		return (XpoTask[])list.toArray(new XpoTask[list.size()]);
	}
	
	/**
	 * Copies the map's values, sorts them by pos and returns them as an array, or null for a null
	 * map. Positions 2, 0 and 1 come back as 0, 1, 2. Collections.sort is stable, but HashMap
	 * iteration order is unspecified, so wrappers with equal pos come out in no fixed order.
	 */
	public VerifierTaskWrapper[] getWrappers(HashMap taskWrappersMap) {
		if(taskWrappersMap == null) return null;
		List wrappers;
		wrappers = new LinkedList(taskWrappersMap.values());
		Collections.sort(wrappers, comp);
		return (VerifierTaskWrapper[]) wrappers.toArray(new VerifierTaskWrapper[wrappers.size()]);
	}
	
	/**
	 * In every overload, pos -1 means append after the current entries, and taskIdToReplace names
	 * an existing entry whose task should be swapped.
	 */
	public void addSuccessTask(XpoTask task) {
		addSuccessTask(task, -1);
	}
	
	public void addSuccessTask(XpoTask task, String taskIdToReplace) {
		addSuccessTask(task, -1, taskIdToReplace);
	}
	
	public void addSuccessTask(XpoTask task, int pos, String taskIdToReplace) {
		addTask(task, pos, successTaskWrappers, taskIdToReplace);
	}
	
	public void addSuccessTask(XpoTask task, int pos) {
		addTask(task, pos, successTaskWrappers);
	}
	
	public void addFailTask(XpoTask task) {
		addFailTask(task, -1);
	}
	
	public void addFailTask(XpoTask task, String taskIdToReplace) {
		addFailTask(task, -1, taskIdToReplace);
	}
	
	public void addFailTask(XpoTask task, int pos, String taskIdToReplace) {
		addTask(task, pos, failTaskWrappers, taskIdToReplace);
	}
	
	public void addFailTask(XpoTask task, int pos) {
		addTask(task, pos, failTaskWrappers);
	}
	
	public void addAggregationTask(XpoTask task) {
		addAggregationTask(task, -1);
	}
	
	public void addAggregationTask(XpoTask task, String taskIdToReplace) {
		addAggregationTask(task, -1, taskIdToReplace);
	}
	
	public void addAggregationTask(XpoTask task, int pos, String taskIdToReplace) {
		addTask(task, pos, aggregationTaskWrappers, taskIdToReplace);
	}
	
	public void addAggregationTask(XpoTask task, int pos) {
		addTask(task, pos, aggregationTaskWrappers);
	}
	
	public void addClearingTask(XpoTask task) {
		addClearingTask(task, -1);
	}
	
	public void addClearingTask(XpoTask task, String taskIdToReplace) {
		addClearingTask(task, -1, taskIdToReplace);
	}
	
	public void addClearingTask(XpoTask task, int pos, String taskIdToReplace) {
		addTask(task, pos, clearingTaskWrappers, taskIdToReplace);
	}
	
	public void addClearingTask(XpoTask task, int pos) {
		addTask(task, pos, clearingTaskWrappers);
	}
	
	public void addTask(XpoTask task, int pos, HashMap taskWrappersMap) {
		addTask(task, pos, taskWrappersMap, null);
	}
	
	
	/**
	 * First looks for a wrapper under the task's own id, then under taskIdToReplace. A wrapper
	 * that is found gets the new task in place, keeping its pos and its map key. For example, with
	 * map {a: pos 0}, addTask(b, -1, map, "a") leaves key "a" holding task b at pos 0. Otherwise a
	 * new wrapper is stored under the task's id.
	 */
	public void addTask(XpoTask task, int pos, HashMap taskWrappersMap, String taskIdToReplace) {
		// A null task or map is ignored without any error.
		if(task == null || taskWrappersMap == null) return;
		
		// In enhanced security mode, "exe" and "sshExe" tasks are dropped without being stored.
		if(ZalmerioSecurityManager.getInstance().isEnabled() &&
				ZalmerioSecurityManager.getInstance().isEnhancedSecurityMode() &&
		task.getType() != null &&
		(task.getType().equals("exe") || task.getType().equals("sshExe"))
		){
			return;
		}

		VerifierTaskWrapper wrapper = null;
		// A task with a null id skips the lookup under its own id.
		if(task.getId() != null) {
			wrapper = getTaskWrapper(task.getId(), taskWrappersMap);
		}
		
		if(wrapper == null && taskIdToReplace != null) {
			wrapper = getTaskWrapper(taskIdToReplace, taskWrappersMap);
		}
		
		if(wrapper != null) {
			wrapper.task = task;
			return;
		}
		
		// Appending uses the entry count: with two entries the new one gets pos 2. An explicit pos
		// is stored as given and can equal an existing one, which the comparator treats as a tie.
		if(pos == -1) {
			pos = taskWrappersMap.size();
		}
		wrapper = new VerifierTaskWrapper(task, pos);
		taskWrappersMap.put(wrapper.getId(), wrapper);
	}
	
	public VerifierTaskWrapper getSuccessTaskWrapper(String id) {
		return getTaskWrapper(id, successTaskWrappers);
	}
	
	public VerifierTaskWrapper getFailTaskWrapper(String id) {
		return getTaskWrapper(id, failTaskWrappers);
	}
	
	public VerifierTaskWrapper getAggregationTaskWrapper(String id) {
		return getTaskWrapper(id, aggregationTaskWrappers);
	}
	
	public VerifierTaskWrapper getClearingTaskWrapper(String id) {
		return getTaskWrapper(id, clearingTaskWrappers);
	}
	
	/**
	 * Throws NullPointerException on a null map. A null id returns the entry stored under the null
	 * key, if any.
	 */
	public VerifierTaskWrapper getTaskWrapper(String id, HashMap taskWrappersMap) {
		return (VerifierTaskWrapper) taskWrappersMap.get(id);
	}
	
	public VerifierTaskWrapper removeSuccessTaskWrapper(String id) {
		return removeTaskWrapper(id, successTaskWrappers);
	}
	
	public VerifierTaskWrapper removeFailTaskWrapper(String id) {
		return removeTaskWrapper(id, failTaskWrappers);
	}
	
	public VerifierTaskWrapper removeAggregationTaskWrapper(String id) {
		return removeTaskWrapper(id, aggregationTaskWrappers);
	}
	
	public VerifierTaskWrapper removeClearingTaskWrapper(String id) {
		return removeTaskWrapper(id, clearingTaskWrappers);
	}
	
	/**
	 * Returns the removed wrapper, or null if there was none. The remaining positions are not
	 * renumbered: with pos 0, 1 and 2, removing pos 0 leaves a size of 2, so the next append also
	 * gets pos 2 and ties with an existing entry.
	 */
	public VerifierTaskWrapper removeTaskWrapper(String id, HashMap taskWrappersMap) {
		return (VerifierTaskWrapper) taskWrappersMap.remove(id);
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
	public int getMaxAggTasksExecutions() {
		return maxAggTasksExecutions;
	}
	public void setMaxAggTasksExecutions(int maxAggTasksExecutions) {
		this.maxAggTasksExecutions = maxAggTasksExecutions;
	}
	public int getPositiveAlertInterval() {
		return positiveAlertInterval;
	}
	public void setPositiveAlertInterval(int positiveAlertInterval) {
		this.positiveAlertInterval = positiveAlertInterval;
	}
	public int getIntervalTimeUnit() {
		return intervalTimeUnit;
	}
	public void setIntervalTimeUnit(int intervalTimeUnit) {
		this.intervalTimeUnit = intervalTimeUnit;
	}
	public Verifier getVerifier() {
		return verifier;
	}
	public void setVerifier(Verifier verifier) {
		this.verifier = verifier;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getAppLinkName() {
		return appLinkName;
	}

	public void setAppLinkName(String appLinkName) {
		this.appLinkName = appLinkName;
	}

	public String getAppLinkContext() {
		return appLinkContext;
	}

	public void setAppLinkContext(String appLinkContext) {
		this.appLinkContext = appLinkContext;
	}

	/**
	 * Pairs a task with its sort position. Both fields are public and mutable, and addTask swaps
	 * the task in place when it replaces one.
	 */
	public static class VerifierTaskWrapper {
		public XpoTask task;
		public int pos;

		public VerifierTaskWrapper(XpoTask task, int pos) {
			this.task = task;
			this.pos = pos;
		}
		
		/**
		 * Used as the map key on insertion; it is null when the wrapper holds no task.
		 */
		protected String getId() {
			if(task != null) {
				return task.getId();
			} else {
				return null;
			}
		}
	}

	public XpoScheduledOperation getSchedOp() {
		return schedOp;
	}

	public void setSchedOp(XpoScheduledOperation schedOp) {
		this.schedOp = schedOp;
	}
	
	/**
	 * Raw Comparator: the same reference or two nulls compare equal, null sorts before any
	 * wrapper, and other wrappers sort by ascending pos. Any non-wrapper argument fails the cast
	 * with ClassCastException.
	 */
	static class VerifierTaskWrapperComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if(o1 == o2) {
				return 0;
			}
			
			if(o1 == null) {
				return -1;
			}
			
			if(o2 == null) {
				return 1;
			}
			
			VerifierTaskWrapper w1, w2;
			w1 = (VerifierTaskWrapper) o1;
			w2 = (VerifierTaskWrapper) o2;
			
			if(w1.pos == w2.pos) {
				return 0;
			} else if(w1.pos < w2.pos) {
				return -1;
			} else {
				return 1;
			}
			
		}
	}

	public int getMaxFailTasksExecutions() {
		return maxFailTasksExecutions;
	}

	public void setMaxFailTasksExecutions(int maxFailTasksExecutions) {
		this.maxFailTasksExecutions = maxFailTasksExecutions;
	}

	public String[] getApplicationsIds() {
		return applicationsIds;
	}

	public void setApplicationsIds(String[] applicationsIds) {
		this.applicationsIds = applicationsIds;
	}

	public int getRuleType() {
		return ruleType;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public MonitorWriterConfiguration getWriterConfiguration() {
		return writerConfiguration;
	}

	public void setWriterConfiguration(
			MonitorWriterConfiguration writerConfiguration) {
		this.writerConfiguration = writerConfiguration;
	}

	public int getRisk() {
		return risk;
	}

	public void setRisk(int risk) {
		this.risk = risk;
	}

	public boolean isIncludeInAnalytics() {
		return includeInAnalytics;
	}

	public void setIncludeInAnalytics(boolean includeInAnalytics) {
		this.includeInAnalytics = includeInAnalytics;
	}
}
