package zalmerio.logic.brain.timer;

import java.util.LinkedList;

import org.quartz.JobDetail;

import zalmerio.logic.common.RuntimeInstance;
import zalmerio.logic.rules.Rule;
import zalmerio.logic.rules.TimeRule;

/**
 * This class contains a logic system state information that is needed for re-evaluation of activation time
 * for each edge mapped to the logic system state.
 */
public class LifeCycleData {

	/**
	 * Identifier of the paradigm for which this structure is created
	 */
	public String paradigmId = null;
	/**
	 * Arrays which contains edge related information. There for each time rule an element is presented. In
	 * each element lists of edges to activate and corresponding rule to be executed,are stored.
	 */
	public LinkedList[] logics = null;
	/**
	 * Job details instance
	 */
	public JobDetail details = null;
	/**
	 * Index of time rule that need to be executed next from <code>rules</code> array and of list from
	 * corresponding <code>logics</code> array
	 */
	public int indexToRun = 0;
	/**
	 * The array of all time rules that are defined for paradigms
	 */
	public TimeRule[] rules = null;
	/**
	 * The Java class which instances are used for executing corresponding job (e.g. edge)
	 */
	public Class JobClass = null;
	/**
	 * Counter of activation of edges
	 */
	public long counter = 0;

	/**
	 * Creates new instance
	 * 
	 * @param _rules
	 *            array of time rules
	 */
	public LifeCycleData(Rule[] _rules) {
		// Index i of rules and index i of logics describe the same time rule, so both arrays
		// always share one length.
		rules = new TimeRule[_rules.length];
		logics = new LinkedList[_rules.length];
		for (int i = 0; i < logics.length; i++) {
			// Every supplied rule must be a TimeRule, otherwise the cast throws
			// ClassCastException.
			rules[i] = (TimeRule) _rules[i];
			logics[i] = new LinkedList();
		}
	}

	/**
	 * Adds to the end of all lists specified object
	 * 
	 * @param obj
	 *            the object to add
	 * @return <code>true</code> if any of the lists was empty before adding, otherwise <code>false</code>
	 */
	public synchronized boolean addLastToLists(Object obj) {
		if (obj == null) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < logics.length; i++) {
			// A true result means some list had no head before this add, so the object becomes a
			// new head and the next interval may need recalculating.
			if (logics[i].isEmpty()) {
				result = true;
			}
			logics[i].addLast(obj);
		}
		return result;
	}

	/**
	 * Empties all lists and resets the index of the rule to run
	 */
	public synchronized void clear() {
		for (int i = 0; i < logics.length; i++) {
			logics[i].clear();
		}
		// -1 marks that no rule is runnable until calulateNextInterval runs again.
		indexToRun = -1;
	}

	/**
	 * Removes from all lists specified object
	 * 
	 * @param obj
	 *            the object to remove
	 * @return <code>true</code> if object was found at the head (index 0) of any list, otherwise
	 *         <code>false</code>
	 */
	public synchronized boolean removeFromLists(Object obj) {
		if (obj == null) {
			return false;
		}
		boolean result = false;
		int index = -1;
		for (int i = 0; i < logics.length; i++) {
			index = logics[i].indexOf(obj);
			if (index >= 0) {
				logics[i].remove(obj);
				// A removed head changes which element is next due, which is why that case is
				// reported.
				if (index == 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns status if this instance is loaded with logics type jobs
	 * 
	 * @return <code>true</code> if lists of one of time rules contain jobs, otherwise <code>false</code>
	 */
	public boolean isEmpty() {
		// This method is unsynchronized, so its result may be stale while other threads modify the
		// lists.
		for (int i = 0; i < logics.length; i++) {
			if (!logics[i].isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public JobDetail getDetails() {
		return details;
	}

	public void setDetails(JobDetail details) {
		this.details = details;
	}

	public int getIndexToRun() {
		return indexToRun;
	}

	public void setIndexToRun(int indexToRun) {
		this.indexToRun = indexToRun;
	}

	public LinkedList[] getLogics() {
		return logics;
	}

	public void setLogics(LinkedList[] logics) {
		this.logics = logics;
	}

	public String getParadigmId() {
		return paradigmId;
	}

	public void setParadigmId(String paradigmId) {
		this.paradigmId = paradigmId;
	}

	public Rule[] getRules() {
		return rules;
	}

	/**
	 * Calculate the interval for execution of next element which is ready for activation
	 * according to time rules
	 * 
	 * @return the interval
	 */
	public synchronized long calulateNextInterval() {
		return calulateNextInterval(System.currentTimeMillis());
	}

	/**
	 * Calculate the interval for execution of next element which is ready for activation
	 * according to time rules, based on specified time
	 * 
	 * @param time
	 *            UTC time in milliseconds
	 * @return the interval
	 */
	public synchronized long calulateNextInterval(long time) {
		RuntimeInstance obj = null;
		// With every list empty, this returns Long.MAX_VALUE and sets indexToRun to -1.
		long minInterval = Long.MAX_VALUE;
		long interval = 1;
		int minIndex = -1;
		for (int i = 0; i < logics.length; i++) {
			if (logics[i].isEmpty()) {
				continue;
			}
			obj = (RuntimeInstance) logics[i].getFirst();
			if (obj == null) {
				continue;
			}
			interval = rules[i].calculateNextActivationInterval(obj, time);
			// Intervals are clamped to at least 1 ms, so an overdue element counts as due now. For
			// example, an interval of -500 becomes 1.
			if (interval < 1) {
				interval = 1;
			}
			// The strict comparison means that when intervals are equal, the lower rule index
			// wins.
			if (interval < minInterval) {
				minInterval = interval;
				minIndex = i;
			}
		}
		indexToRun = minIndex;
		return minInterval;
	}

	/**
	 * Returns the Java class which instances are used for executing corresponding job (e.g. edge)
	 * 
	 * @return the Java class which instances are used for executing corresponding job
	 */
	public Class getJobClass() {
		return JobClass;
	}

	/**
	 * Defines the Java class which instances are used for executing corresponding job (e.g. edge)
	 * 
	 * @param jobClass
	 *            the Java class which instances are used for executing corresponding job
	 */
	public void setJobClass(Class jobClass) {
		JobClass = jobClass;
	}

	/**
	 * Returns current value of job executious counter
	 * 
	 * @return the job executious counter
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * Increases the value of job executious counter by 1
	 */
	public void updateCounter() {
		// The increment is not synchronized, so concurrent calls can lose counts.
		counter++;
	}

	/**
	 * Defines the value of job executious counter with specified value
	 * 
	 * @param counter
	 *            the value to set
	 */
	public void setCounter(long counter) {
		this.counter = counter;
	}

}
