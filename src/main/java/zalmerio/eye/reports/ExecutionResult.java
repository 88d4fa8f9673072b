/*
 * Describes the outcome of one execution: id, name and type strings, a DataStatus, result and data
 * start/end times in milliseconds, execution time, and dirty, empty and manual flags with an
 * optional error message. setConfiguration and getConfiguration turn it into and out of an XML
 * element. When reading, id, name and type are replaced by the objects ZalmeRioMemoryCache returns
 * for them, and postReadSerializable does the same after Java deserialization. accept tests a
 * result against an ExecutionResultFilter and complies tests it against an ExecutionQuery. The
 * static checkExecutions methods sort an array by start time and chain results with gaps of at
 * most ALLOWED_GAP_BY_MERGE to see whether they reach a requested end time.
 */
package zalmerio.eye.reports;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmeRioMemoryCache;

/**
 * A generic execution result.
 * <p>Note: id, name and type may be shared through ZalmeRioMemoryCache.
 */
public class ExecutionResult implements Cloneable, Serializable {

    private static final long serialVersionUID = -788299315680119964L;
    public static final String EXECUTION_RESULT_TAG = "ExecutionResult";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String STATUS_ATT = "status";
	public static final String STATUS_MESSAGE_ATT = "statusMessage";
    public static final String SUB_STATUS_ATT = "subStatus";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String EXECUTION_TIME_ATT = "executionTime";
	public static final String EXECUTION_ID_ATT = "executionId";
	public static final String START_TIME_FORMATTED_ATT = "start";
	public static final String END_TIME_FORMATTED_ATT = "end";
	public static final String DATA_START_TIME_ATT = "dataStartTime";
	public static final String DATA_END_TIME_ATT = "dataEndTime";
	public static final String DIRTY_ATT = "dirty";
	public static final String EMPTY_ATT = "empty";
	public static final String MANUAL_ATT = "manual";
	public static final String ERROR_ATT = "error";

	protected static final Logger log = Logger.getLogger(ExecutionResult.class);

	/**
	 * id, used as unique key.
	 */
	protected String id;

	/**
	 * human readable name for id.
	 */
	protected String name = "";

	/**
	 * the result type.
	 */
	protected String type;

	/**
	 * execution status
	 */
	protected DataStatus executionStatus;

	/**
	 * start time
	 */
	protected long startTime;

	/**
	 * end time
	 */
	protected long endTime;

	/**
	 * the execution time (in miliseconds).
	 */
	protected long executionTime;

	/**
	 * execution id
	 */
	protected String executionId;

	/**
	 * Neither XML method reads or writes this flag; it changes only through setValid.
	 */
	protected boolean valid = true;

	/**
	 * When true, the extended getConfiguration also writes the readable start and end attributes;
	 * setConfiguration never reads them back.
	 */
	protected boolean saveFormattedDates = true;

	/**
	 * in some cases the start and end data time are not the same as the result start and end time.
	 */
	protected long dataStartTime;
	/**
	 * If either data time is zero, which is the default, accept skips its data-time overlap check.
	 */
	protected long dataEndTime;

	/**
	 * flag which indicates the result is dirty.
	 */
	protected boolean isDirty = false;


	/**
	 * flag which indicates no data was generated.
	 */
	protected boolean isEmpty = false;


	/**
	 * flag which indicates the execution was done manually.
	 */
	protected boolean isManual = false;
	
	/**
	 * the error message
	 */
	protected String errorMessage;

	/**
	 * the gap allowed between merged execution results
	 */
	public static final int ALLOWED_GAP_BY_MERGE = 5000;

	/**
	 * Shared instances of the comparators. checkExecutions sorts by execResultComp, which orders
	 * by start time and then by name.
	 */
	public static final ExecutionResultComparator execResultComp = new ExecutionResultComparator();
	public static final ExecutionResultComparatorByExecutionTime execResultCompByExecutionTime = new ExecutionResultComparatorByExecutionTime();

	/**
	 * Leaves id, type and status null and name as an empty string. The generate factories return
	 * such a result for null input.
	 */
	public ExecutionResult() {
	}

	/**
	 * Start and end times default to 0.
	 */
	public ExecutionResult(String id, String name, String type, DataStatus executionStatus) {
		this(id, name, type, executionStatus, 0, 0);
	}

	public ExecutionResult(String id, String name, String type, DataStatus executionStatus, long startTime, long endTime) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.executionStatus = executionStatus;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public DataStatus getExecutionStatus() {
		return executionStatus;
	}

	public void setExecutionStatus(DataStatus executionStatus) {
		this.executionStatus = executionStatus;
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

	public void setType(String type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getDataStartTime() {
		return dataStartTime;
	}

	public void setDataStartTime(long dataStartTime) {
		this.dataStartTime = dataStartTime;
	}

	public long getDataEndTime() {
		return dataEndTime;
	}

	public void setDataEndTime(long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}

	/**
	 * Times are printed with Date.toString, so they appear in the JVM's default time zone.
	 */
	public String toString() {
		Date start = new Date(startTime);
		Date end = new Date(endTime);
		return "id: " + id + ", name: " + name + ", type: " + type + ", status: " + executionStatus + ", start: " + start + ", end: " + end + ", empty: " + isEmpty + ", dirty: " + isDirty;
	}

	/**
	 * Each missing attribute gets a default: times 0, flags false, and id, name, type, executionId
	 * and error null. This means name becomes null, not the empty field default. The status is
	 * replaced only when the status attribute is present. The readable start and end attributes
	 * are ignored.
	 */
	public void setConfiguration(Element elem) {
		ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();

		id = XMLUtil.getAttribute(elem, ID_ATT, null);
		if (id != null) {
			// The id is swapped for the object the memory cache returns under this key, so that
			// equal strings may be shared, as the class note says. The same is done for name and
			// type below.
			id = (String) memory.getObject(id, id, 1);
		}

		name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		if (name != null) {
			name = (String) memory.getObject(name, name, 1);
		}

		type = XMLUtil.getAttribute(elem, TYPE_ATT, null);
		if (type != null) {
			type = (String) memory.getObject(type, type, 1);
		}

		String statStr = XMLUtil.getAttribute(elem, STATUS_ATT, null);
		String subStatStr = XMLUtil.getAttribute(elem, SUB_STATUS_ATT, null);
		String msg = XMLUtil.getAttribute(elem, STATUS_MESSAGE_ATT, "");

		if (statStr != null) {
			// Integer.parseInt throws NumberFormatException if the status or subStatus attribute
			// is not a whole number. A missing subStatus becomes 0 and a missing message becomes
			// "".
			int stat = Integer.parseInt(statStr);
			int subStat = (subStatStr != null) ? Integer.parseInt(subStatStr) : 0;
			executionStatus = new DataStatus(stat, msg, subStat);
		}

		startTime = XMLUtil.getAttribute(elem, START_TIME_ATT, 0L);
		endTime = XMLUtil.getAttribute(elem, END_TIME_ATT, 0L);
		executionTime = XMLUtil.getAttribute(elem, EXECUTION_TIME_ATT, 0L);
		executionId = XMLUtil.getAttribute(elem, EXECUTION_ID_ATT, null);
		dataStartTime = XMLUtil.getAttribute(elem, DATA_START_TIME_ATT, 0L);
		dataEndTime = XMLUtil.getAttribute(elem, DATA_END_TIME_ATT, 0L);

		setDirty(XMLUtil.getAttribute(elem, DIRTY_ATT, false));
		setEmpty(XMLUtil.getAttribute(elem, EMPTY_ATT, false));
		setManual(XMLUtil.getAttribute(elem, MANUAL_ATT, false));
		setErrorMessage(XMLUtil.getAttribute(elem, ERROR_ATT, (String)null));
	}

	/**
	 * Writes the extended form, which includes id, name, type and the readable dates.
	 */
	public Element getConfiguration(Document doc) {
		return getConfiguration(doc, true);
	}

	/**
	 * extended controls only id, name, type and the readable dates; every other field is always
	 * written. subStatus is left out when it is 0 and the message when it is empty. These match
	 * the defaults setConfiguration falls back to, so a round trip keeps both.
	 */
	public Element getConfiguration(Document doc, boolean extended) {
		Element elem = doc.createElement(EXECUTION_RESULT_TAG);
		if(extended) {
			if (getId() != null) {
				elem.setAttribute(ID_ATT, getId());
			}
			if (getName() != null) {
				elem.setAttribute(NAME_ATT, getName());
			}
			if (getType() != null) {
				elem.setAttribute(TYPE_ATT, getType());
			}
		}

		if (executionStatus != null) {
			int stat = executionStatus.getStatus();
			int subStat = executionStatus.getSubStatus();
			String msg = executionStatus.getStatusMessage();
			elem.setAttribute(STATUS_ATT, String.valueOf(stat));
			if(subStat != 0) {
				elem.setAttribute(SUB_STATUS_ATT, String.valueOf(subStat));
			}

			if (msg != null && msg.length() > 0) {
				elem.setAttribute(STATUS_MESSAGE_ATT, msg);
			}
		}

		elem.setAttribute(START_TIME_ATT, String.valueOf(startTime));
		elem.setAttribute(END_TIME_ATT, String.valueOf(endTime));
		elem.setAttribute(EXECUTION_TIME_ATT, String.valueOf(executionTime));

		if (executionId != null) {
			elem.setAttribute(EXECUTION_ID_ATT, getExecutionId());
		}

		if (isSaveFormattedDates() && extended) {
			// A new formatter is made on each call because SimpleDateFormat instances are not
			// thread-safe. Output uses the default time zone and has the shape month/day/year
			// hour:minute:second.millis.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
			elem.setAttribute(START_TIME_FORMATTED_ATT, sdf.format(new Date(startTime)));
			elem.setAttribute(END_TIME_FORMATTED_ATT, sdf.format(new Date(endTime)));
		}

		elem.setAttribute(DATA_START_TIME_ATT, String.valueOf(dataStartTime));
		elem.setAttribute(DATA_END_TIME_ATT, String.valueOf(dataEndTime));

		elem.setAttribute(DIRTY_ATT, String.valueOf(isDirty()));
		elem.setAttribute(EMPTY_ATT, String.valueOf(isEmpty()));
		elem.setAttribute(MANUAL_ATT, String.valueOf(isManual()));
		
		// An empty error message is not written, so after a round trip it reads back as null.
		if(getErrorMessage() != null && getErrorMessage().length() > 0)
			elem.setAttribute(ERROR_ATT, getErrorMessage());

		return elem;
	}

	/**
	 * The result gets the computation's id, name, type and status; its times stay 0.
	 */
	public static ExecutionResult generateFromComputationResults(ComputationResults compResults) {
		if (compResults == null)
			return new ExecutionResult();

		return new ExecutionResult(compResults.getId(), compResults.getName(), compResults.getType(), compResults.getExecStatus());
	}

	/**
	 * Only the first log id and log name of the request are used. The type is fixed to "Analytics"
	 * and the status is null. Each time comes from the request's time filter, and a null min or
	 * max date leaves that time at 0.
	 */
	public static ExecutionResult generateFromAnalyticsUnit(AnalyticsUnit analyticsUnit) {
		if (analyticsUnit == null)
			return new ExecutionResult();

		AnalyticsQuery query = analyticsUnit.getQuery();
		AnalyticsRequest request = query.getRequest();
		String logId = (String) request.getLogIds().get(0);
		String logName = (String) request.getLogNames().get(0);

		ExecutionResult result = new ExecutionResult(logId, logName, "Analytics", null);

		Date minDate = request.getTimeFilter().getMinDate();
		if (minDate != null) {
			result.setStartTime(minDate.getTime());
		}

		Date maxDate = request.getTimeFilter().getMaxDate();
		if (maxDate != null) {
			result.setEndTime(maxDate.getTime());
		}

		return result;
	}

	/**
	 * Applies every criterion, the time constraints included.
	 */
	public boolean accept(ExecutionResultFilter filter) {
		return accept(filter, false);
	}

	/**
	 * Checks run in order, and each runs only while the result is still true: id, dirty selection,
	 * then, unless ignoreTimeConstraints is set, time overlap, data-time overlap, step alignment,
	 * execution-time bounds and minimum span. A null filter accepts everything.
	 */
	public boolean accept(ExecutionResultFilter filter, boolean ignoreTimeConstraints) {
		if (filter == null)
			return true;

		boolean result = true;

		// The id must match exactly; a filter with a null id accepts any id.
		if (result && filter.getId() != null) {
			result = filter.getId().equals(getId());
		}
		
		if (result) {
			if (filter.isNonDirtyOnly()) {
				result = !isDirty();
			} else if (filter.isDirtyOnly()) {
				result = isDirty();
			}
		}

		// the next criteria are skipped when ignoreTimeConstraints is set
		if (result && !ignoreTimeConstraints) {
			// Overlap with the filter window [start, end), where a filter end of 0 means no upper
			// bound. With a filter of 1000–2000: 1500–2500 passes, 2000–3000 fails because its
			// start reaches the filter end, 500–1000 fails because its end does not pass 1000, and
			// 500–1200 passes.
			if (getStartTime() >= filter.getStartTime()) {
				// the time is << [ ] >> or < [ > ]
				result = filter.getEndTime() > 0 && getStartTime() >= filter.getEndTime() ? false : true;
			} else {
				// the time is < [ ] > or [ < ]
				result = getEndTime() > filter.getStartTime() ? true : false;
			}

			// check the data time
			if (result && getDataStartTime() > 0 && getDataEndTime() > 0) {
				// Same overlap rule for data times. A filter's data times default to -1, so by
				// default any positive data start passes and there is no upper bound.
				if (getDataStartTime() > 0 && getDataStartTime() >= filter.getDataStartTime()) {
					// the time is << [ ] >> or < [ > ]
					result = filter.getDataEndTime() > 0 && getDataStartTime() >= filter.getDataEndTime() ? false : true;
				} else {
					// the time is < [ ] > or [ < ]
					result = getDataEndTime() > filter.getDataStartTime() ? true : false;
				}
			}

			// check the step
			if (result) {
				// A step of 0 or less skips this check. Otherwise the start must already equal its
				// step-aligned value, and the step-aligned end may exceed the end by at most 1 ms.
				long step = filter.getStep();
				if (step > 0) {
					long startByStep = DateUtil.getStartTimeByStep(getStartTime(), step);
					long endByStep = DateUtil.getEndTimeByStep(getEndTime(), step);

					if (startByStep != getStartTime() || endByStep - getEndTime() > 1)
						result = false;
				}
			}

			if (result) {
				// Both execution-time bounds are inclusive, and a bound of 0 or less leaves that
				// side open.
				if (filter.getFromExecutionTime() > 0) {
					result = getExecutionTime() >= filter.getFromExecutionTime();
				}

				if (result && filter.getToExecutionTime() > 0) {
					result = getExecutionTime() <= filter.getToExecutionTime();
				}
			}
			
			// check the data length
			if(result && filter.getMinData() > 0) {
				// The span end minus start must be at least minData minus 1. For example, minData
				// 1000 accepts 0–999. The filter's default of -1 turns this check off.
				result = ((getEndTime() - getStartTime()) >= (filter.getMinData() - 1));
			}
		}

		return result;
	}

	/**
	 * Orders by start time and then by name. A null object or a null name sorts before the other
	 * argument. Casting throws ClassCastException for anything that is not an ExecutionResult.
	 */
	static class ExecutionResultComparator implements Comparator, Serializable {
        private static final long serialVersionUID = -4168209520647166991L;

		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}

			ExecutionResult e1 = (ExecutionResult) o1;
			ExecutionResult e2 = (ExecutionResult) o2;
			
			long st1 = e1.getStartTime();
			long st2 = e2.getStartTime();
			if (st1 < st2)
				return -1;
			if (st1 > st2)
				return 1;

			// same start time, so use the names as selector
			String n1 = e1.getName();
			String n2 = e2.getName();

			if (n1 == null) {
				return -1;
			}
			if (n2 == null) {
				return 1;
			}

			return n1.compareTo(n2);
		}
	}

	/**
	 * Same ordering rules as execResultComp, but keyed on execution time instead of start time.
	 */
	static class ExecutionResultComparatorByExecutionTime implements Comparator, Serializable {
	    private static final long serialVersionUID = -6952691036017371754L;

		public int compare(Object o1, Object o2) {
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}

			ExecutionResult e1 = (ExecutionResult) o1;
			ExecutionResult e2 = (ExecutionResult) o2;

			long st1 = e1.getExecutionTime();
			long st2 = e2.getExecutionTime();
			if (st1 < st2) {
				return -1;
			}
			if (st1 > st2) {
				return 1;
			}

			// same execution time, so use the names as selector
			String n1 = e1.getName();
			String n2 = e2.getName();

			if (n1 == null) {
				return -1;
			}
			if (n2 == null) {
				return 1;
			}

			return n1.compareTo(n2);
		}
	}

	
	/**
	 * check if the given execution results list cover the given start/end time.
	 * @param start - start time in miliseconds.
	 * @param end - end time in miliseconds.
	 * @param results - an array of ExecutionResult objects.
	 * @return array of lists. Each list contains execution results which starts/ends consecutively with gap given by ALLOWED_GAP_BY_MERGE; null if the end time is not covered.
	 */
	public static List[] checkExecutions(long start, long end, ExecutionResult[] results) {
		// Returns null unless some result reaches end within the allowed gap.
		return checkExecutions(start, end, results, false);
	}
	
	/**
	 * check if the given execution results list cover the given start/end time.
	 * @param start - start time in miliseconds.
	 * @param end - end time in miliseconds.
	 * @param results - an array of ExecutionResult objects.
	 * @param ignoreCheck - if true, the lists are returned even if the end time is not covered.
	 * @return array of lists. Each list contains execution results which starts/ends consecutively with gap given by ALLOWED_GAP_BY_MERGE.
	 */
	public static List[] checkExecutions(long start, long end, ExecutionResult[] results, boolean ignoreCheck) {
		// Results that end before start are ignored. The first remaining result opens the first
		// group. Each later result joins the current group if it starts within
		// ALLOWED_GAP_BY_MERGE of that group's last end. Otherwise the loop stops if end is
		// already reached, or opens a new group if it is not. With start 0, end 20000 and results
		// 0–10000 and 12000–18000, 12000 ≤ 15000, so one group forms, and 18000+5000 ≥ 20000 makes
		// it covered. Unlike _checkExecutions, the first result may begin after start.
		if (results == null || results.length == 0) {
			return null;
		}

		// Sorts the caller's array in place.
		Arrays.sort(results, execResultComp);

		boolean startFound = false;
		long lastEndTime = -1;
		// The list holds one empty group from the start. If no result ends at or after start and
		// ignoreCheck is true, one empty list comes back.
		List list = new LinkedList();
		List consecutiveExecutions = new LinkedList();
		list.add(consecutiveExecutions);
		boolean timesOk = false;

		for (int i = 0; i < results.length; i++) {
			ExecutionResult r = results[i];

			if (r.getEndTime() >= start) {
				if (!startFound) {
					lastEndTime = r.getEndTime();
					startFound = true;
					consecutiveExecutions.add(r);
					// The end counts as reached once any result's end plus the allowed gap is at
					// or past end.
					timesOk = r.getEndTime() + ALLOWED_GAP_BY_MERGE >= end;
				} else {
					if (r.getStartTime() <= lastEndTime + ALLOWED_GAP_BY_MERGE) {
						lastEndTime = r.getEndTime();
						consecutiveExecutions.add(r);
					} else {
						if (timesOk) {
							// we found all in sequence ExecutionResult, no need to continue
							break;
						} else {
							// start a new list of in sequence ExecutionResult
							consecutiveExecutions = new LinkedList();
							list.add(consecutiveExecutions);
							lastEndTime = r.getEndTime();
							consecutiveExecutions.add(r);
						}

					}

					if (r.getEndTime() + ALLOWED_GAP_BY_MERGE >= end) {
						timesOk = true;
					}
				}
			}
		}

		// Without ignoreCheck, the lists are only returned when some result reached end.
		if (ignoreCheck == false && timesOk == false) {
			return null;
		}

		return (List[]) list.toArray(new List[list.size()]);
	}

	/**
	 * A stricter variant that returns one unbroken chain, or null. It returns null if the first
	 * result ending at or after start begins after start, if a gap wider than ALLOWED_GAP_BY_MERGE
	 * appears before end is reached, or if end is never reached. It also sorts the caller's array
	 * in place.
	 */
	public static ExecutionResult[] _checkExecutions(long start, long end, ExecutionResult[] results) {
		if (results == null || results.length == 0) {
			return null;
		}

		Arrays.sort(results, execResultComp);

		boolean startFound = false;
		long lastEndTime = -1;
	    List list = new LinkedList();
		boolean timesOk = false;

		for (int i = 0; i < results.length; i++) {
			ExecutionResult r = results[i];

			if (r.getEndTime() >= start) {
				if (!startFound) {
					// There is no gap tolerance at the front. With start 1000, a first qualifying
					// result beginning at 1500 gives null.
					if(r.getStartTime() > start) {
						return null;
					}

					lastEndTime = r.getEndTime();
					startFound = true;
					list.add(r);
					timesOk = r.getEndTime() + ALLOWED_GAP_BY_MERGE >= end;
				} else {
					// A wide gap after end is reached only stops the scan. Later results are
					// dropped and the chain so far is returned.
					if(r.getStartTime() > lastEndTime + ALLOWED_GAP_BY_MERGE) {
						if(timesOk) {
				            // we found all in sequence ExecutionResult, no need to continue
							break;
						} else {
							return null;
						}
					}

					lastEndTime = r.getEndTime();
					list.add(r);

					if (r.getEndTime() + ALLOWED_GAP_BY_MERGE >= end) {
						timesOk = true;
					}
				}
			}
		}

		if(timesOk) {
			return (ExecutionResult[])list.toArray(new ExecutionResult[list.size()]);
		} else {
		    return null;
		}
	}
	
	/**
	 * Copies only the identity fields and executionId; times, status and flags are left as they
	 * are. A null argument does nothing.
	 */
	public void updateBasicData(ExecutionResult result) {
	    if(result != null) {
	        setId(result.getId());
	        setName(result.getName());
	        setType(result.getType());
	        setExecutionId(result.getExecutionId());
	    }
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same DataStatus object.
	 */
	public Object clone() {
		ExecutionResult result = null;

		try {
			result = (ExecutionResult) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ExecutionResult", e);
		}

		return result;
	}

	/**
	 * result must not be null. Two results are adjacent when one's end equals the other's start or
	 * is 1 ms before it. For this = 0–999 and result = 1000–1999, 999 equals 1000−1, so a clone of
	 * this with end 1999 is returned. When result comes first, a clone of result gets this start.
	 * Status and flags come from whichever side was cloned. Any other pair gives null.
	 */
	public ExecutionResult merge(ExecutionResult result) {
		ExecutionResult r = null;

		if (getEndTime() == result.getStartTime() || getEndTime() == result.getStartTime() - 1) {
			r = (ExecutionResult) this.clone();
			r.setEndTime(result.getEndTime());
		} else if (getStartTime() == result.getEndTime() || getStartTime() == result.getEndTime() + 1) {
			r = (ExecutionResult) result.clone();
			r.setStartTime(getStartTime());
		}

		return r;
	}

	/**
	 * For each query code, 2 keeps only results with the flag set and 1 keeps only results with it
	 * clear; any other value does not filter. The codes are dataIntegrity for dirty,
	 * dataAvailability for empty and executionType for manual. A null query accepts.
	 */
	public boolean complies(ExecutionQuery query) {
		boolean result = true;

		if (query != null) {
			if (query.getDataIntegrity() == 2) {
				result = isDirty();
			} else if (query.getDataIntegrity() == 1) {
				result = !isDirty();
			}

			if (result) {
				if (query.getDataAvailability() == 2) {
					result = isEmpty();
				} else if (query.getDataAvailability() == 1) {
					result = !isEmpty();
				}
			}

			if (result) {
				if (query.getExecutionType() == 2) {
					result = isManual();
				} else if (query.getExecutionType() == 1) {
					result = !isManual();
				}
			}
		}

		return result;
	}

	/**
	 * For example, a non-dirty result covering 1000–2000 gives "false*;*1000*;*2000". Results with
	 * the same dirty flag and times share a key whatever their id.
	 */
	public String getKey() {
		String sep = "*;*";
		return isDirty() + sep + getStartTime() + sep + getEndTime();
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isSaveFormattedDates() {
		return saveFormattedDates;
	}

	public void setSaveFormattedDates(boolean saveFormattedDates) {
		this.saveFormattedDates = saveFormattedDates;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setEmpty(boolean isEmpty) {
		this.isEmpty = isEmpty;
	}

	public boolean isManual() {
		return isManual;
	}

	public void setManual(boolean isManual) {
		this.isManual = isManual;
	}

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Replaces id, name and type with their cached instances from ZalmeRioMemoryCache.
     */
    public void postReadSerializable() {
        // Default Java deserialization builds new String objects, and this call swaps them for the
        // cached instances, as setConfiguration does when reading XML.
        ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();

        if (id != null) {
            id = (String) memory.getObject(id, id, 1);
        }

        if (name != null) {
            name = (String) memory.getObject(name, name, 1);
        }

        if (type != null) {
            type = (String) memory.getObject(type, type, 1);
        }
    }
}
