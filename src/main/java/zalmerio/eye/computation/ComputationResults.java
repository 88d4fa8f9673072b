/*
 * Holds the results of one computation for an object identified by type and id over a time range.
 * It keeps a map of per-type ComputationResult entries, a list of child ComputationResults for
 * sub-intervals (the over-time list), event totals, and a capped, risk-ordered list of
 * TopComputationResult entries. mergeResults combines several instances into a clone,
 * getResultsOverTime(step) regroups the children into fixed steps, and getResultsByTime and
 * getResultsByFilter return time- or type-restricted copies; these last three paths finish with
 * updateData, which refreshes the per-type results, rebuilds the combined all-result and weight,
 * then updates the children. Results persist as XML through setConfiguration and getConfiguration,
 * as one delimited text line per instance in gzip files read back through a log browsing manager
 * and a ComputationResultsBuilder, and through Java serialization bracketed by
 * preWriteSerializable and postReadSerializable.
 */
package zalmerio.eye.computation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmeRioObjectTypes;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.AnalyticsComputationResults;
import zalmerio.eye.computation.impl.AnalyticsTypeHelper;
import zalmerio.eye.computation.impl.AnomaliesComputationResults;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.HostMeasurementComputationResults;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistency;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmeRioMemoryCache;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Extends Configurator, so the XML form comes from setConfiguration and getConfiguration, and
 * child elements are turned into objects through createInstance. Transient fields (exec status,
 * the two top-result parent flags, the top-results cap, execution info and the serialize-original
 * flag) are not written by Java serialization. postReadSerializableBasic puts the two flags and
 * the cap back to their defaults, because otherwise they would come back as false and 0.
 */
public class ComputationResults extends Configurator implements Serializable, Cloneable {
	/**
	 * When true, updateData prints how many milliseconds each update took to standard output; the
	 * flag is static, so it switches this on for every instance at once.
	 */
	public static boolean doPrint = false;
	static final long serialVersionUID = 2296955951176300496L;
	public static final String COMPUTATION_RESULTS_TAG = "ComputationResults";
	public static final String RESULTS_TAG = "Results";
	public static final String RESULTS_OVER_TIME_TAG = "ResultsOverTime";
	public static final String START_TIME_ATT = "startTime";
	public static final String END_TIME_ATT = "endTime";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String TYPE_ATT = "type";
	public static final String TOTAL_ATT = "total";
	public static final String DATA_VOLUME_ATT = "dataVolume";
	public static final String TOTAL_FILTERED_ATT = "totalFiltered";
	public static final String TOTAL_KNOWLEDGE_ATT = "totalKnowledge";
	public static final String TOTAL_ANALYTICS_ATT = "totalAnalytics";
	public static final String TOTAL_ANOMALY_ATT = "totalAnomaly";
	public static final String SAVED_DATA_ATT = "savedData";
	public static final String LOGIC_TYPE_ATT = "logicType";
	public static final String STEPS_ATT = "steps";
	/**
	 * Shared comparators that hold no state. The time comparator orders by start time and is used
	 * both to sort children and to detect two children in the same slot while merging; the risk
	 * comparator ranks top results by risk class, then total, then start time.
	 */
	protected static final ResultsTimeComparator resultsTimeComp = new ResultsTimeComparator();
	protected static final ResultsTopRiskComparator resultsTopRiskComp = new ResultsTopRiskComparator();
	protected static final Logger log = Logger.getLogger(ComputationResults.class);
	/**
	 * Template managers built once from the site's browser configuration. Each load builds a fresh
	 * manager from a copy of the template's XML, with the directory and execution prefix rewritten
	 * by updateLbmElement.
	 */
	protected static LogBrowsingManager compResultsLbm = null;
	protected static LogBrowsingManager compResultsOverTimeLbm = null;
	protected static DocumentBuilder documentBuilder = null;
	/**
	 * With an execution id, each of these names gets that id and PREFIX_NAME_SEP in front; for
	 * example, id "e7" gives "e7_computationResults.gz".
	 */
	public static final String RESULTS_FILE = "computationResults.gz";
	public static final String RESULTS_OVER_TIME_FILE = "computationResultsOverTime.gz";
	public static final String SEIRALIZED_RESULTS_FILE = "computationResultsSer.gz";
	/**
	 * Maps the class key written as the first field of each text line to a fully qualified class
	 * name, so a reader can recreate the matching class; the static block below fills keys "1" to
	 * "9".
	 */
	public static final HashMap classKeys = new HashMap();
	/**
	 * Member types that getComputationResultsByApplicationId looks up; members of any other type
	 * listed in application metadata are skipped.
	 */
	public static final HashSet compResultsTypes = new HashSet();
	public static final String COMPUTATION_RESULTS_CLASS_KEY = "1";
	/**
	 * Read once when the class loads, from property maxNumberOfTopResults with a default of 10,
	 * and copied into each instance's transient maxNumberOfTopResults.
	 */
	public static final int MAX_NUMBER_OF_TOP_RESULTS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("maxNumberOfTopResults", 10);
	public static final boolean DELETE_EXECUTION_DIR = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("computation.deleteExecutionDirectories", false);
	/**
	 * Joins an execution id to the file names, and to the file pattern in updateLbmElement, so
	 * files saved under one id can be found again.
	 */
	public static final String PREFIX_NAME_SEP = "_";
	static {
		classKeys.put(COMPUTATION_RESULTS_CLASS_KEY, ComputationResults.class.getName());
		classKeys.put("2", MultiComputationResults.class.getName());
		classKeys.put("3", LogComputationResults.class.getName());
		classKeys.put("4", KnowledgeComputationResults.class.getName());
		classKeys.put("5", SubjectComputationResults.class.getName());
		classKeys.put("6", AnalyticsComputationResults.class.getName());
		classKeys.put("7", AnomaliesComputationResults.class.getName());
		classKeys.put("8", HostComputationResults.class.getName());
		classKeys.put("9", HostMeasurementComputationResults.class.getName());

		compResultsTypes.add("Log");
		compResultsTypes.add("Module");
		compResultsTypes.add("Application");
		compResultsTypes.add("Host");
	}
	/**
	 * Times are epoch milliseconds, since the debug attribute formats them with new Date. A value
	 * of 0 means unset, and several checks treat 0 specially; for example,
	 * getResultsOverTime(step) returns nothing when the first child start or the last child end is
	 * 0.
	 */
	protected long startTime = 0;
	protected long endTime = 0;
	protected String id;
	protected String name = "";
	protected String type;
	/**
	 * The granularity of the over-time children; getResultsOverTime(step) returns nothing for a
	 * step smaller than this.
	 */
	protected long steps;
	protected long total = 0;
	protected long dataVolume = 0;
	protected long totalFiltered = 0;
	protected long totalKnowledgeEvents = 0;
	protected long totalAnalyticsEvents = 0;
	protected long totalAnomalyEvents = 0;
	protected long totalProblems = 0;
	/**
	 * Per-type results keyed by type; adding a second result of the same type replaces the first.
	 * The map is created on first add and may be null.
	 */
	protected HashMap results = null;
	/**
	 * Child ComputationResults for sub-intervals, in insertion order. mergeOvertimeResults adds
	 * them in start order, while other callers append them; getSortedResultsOverTime sorts a copy.
	 */
	protected ArrayList resultsOverTime = null;
	protected HashMap logicDefs = null;
	/**
	 * Rebuilt by updateAllResult as a max-weight combination of all per-type results.
	 */
	protected ComputationResult allResult;
	/**
	 * When false, getConfiguration leaves out the per-type and over-time elements and write puts
	 * "-" in the hex field.
	 */
	protected boolean savedData = true;
	/**
	 * Set on members by getComputationResultsByTypeAndId; read by getPathFromRoot,
	 * getFirstResultsFromType and the same-parent check in addTopResult.
	 */
	protected ComputationResults parent = null;
	protected transient DataStatus execStatus = null;
	/**
	 * -1 means not computed; updateAllResult resets it to -1 and then raises it to the largest
	 * per-type weight.
	 */
	protected double weight = -1.;
	protected Object extraData = null;
	protected int confidenceLevel = -1;
	/**
	 * Ordered with the highest risk first, because addTopResult inserts each entry before the
	 * first one it ranks above. Its size is held near maxNumberOfTopResults, with extra room for
	 * filter and knowledge entries.
	 */
	protected ArrayList topResults = null;
	/**
	 * Numbers of filter-type and knowledge entries in topResults. They are recounted by
	 * updateTopResultsCounters, deepClone and postReadSerializableBasic, and zeroed by
	 * clearTopResults.
	 */
	protected int topFilteredCount = 0;
	protected int topKnowledgeCount = 0;
	protected String sourceId;
	/**
	 * When true, write also puts extra data on the lines it writes for over-time children.
	 */
	protected boolean writeExtraDataForOverTime = false;
	protected long executionTime = 0;
	protected long dataReadTime = 0;
	/**
	 * When true, updateData returns at once; setFixedData passes the flag down to the children.
	 * fixedAfterUpdate makes updateData set this flag at the end of its first full run, so later
	 * updates are skipped.
	 */
	protected boolean isFixedData = false;
	protected boolean fixedAfterUpdate = false;
	/**
	 * Decides whether addTopResult points new top results at this instance as their parent.
	 */
	protected transient boolean setTopResultsParent = true;
	/**
	 * When true, preWriteSerializableBasic clears each top result's parent, so serializing a top
	 * result does not also write the parent object graph.
	 */
	protected transient boolean clearTopResultParentOnSeralization = true;
	protected transient int maxNumberOfTopResults = MAX_NUMBER_OF_TOP_RESULTS;
	protected transient ExecutionInfo executionInfo = null;
	/**
	 * When true, saveSerializedData0 writes this object itself instead of a base-class copy.
	 */
	protected transient boolean saveSerializedOriginal = false;

	public ComputationResults() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Shallow copy. The per-type map and the over-time list are new containers holding the same
	 * elements, while topResults, logicDefs and allResult stay shared with the original.
	 * ExecutionInfo is cloned. If super.clone throws, the exception is swallowed and null is
	 * returned.
	 */
	@Override
	public Object clone() {
		ComputationResults result = null;
		try {
			result = (ComputationResults) super.clone();
			result.results = results == null ? null : (HashMap) results.clone();
			result.resultsOverTime = resultsOverTime == null ? null : (ArrayList) resultsOverTime.clone();
			result.parent = parent;
			result.executionInfo = executionInfo == null ? null : (ExecutionInfo) executionInfo.clone();
		} catch (Exception e) {
			// nothing to do
		}
		return result;
	}

	/**
	 * Copy in which each per-type result is cloned, each child is deep-cloned recursively, and
	 * each top result is cloned and re-parented to the copy, with the filter and knowledge
	 * counters recounted. An empty map or list becomes null. Parent, allResult and logicDefs stay
	 * shared with the original.
	 */
	public Object deepClone() {
		ComputationResults result = null;
		try {
			result = (ComputationResults) super.clone();
			// clone results
			if (results != null && results.size() > 0) {
				HashMap map = new HashMap();
				Iterator it = results.keySet().iterator();
				while (it.hasNext()) {
					String type = (String) it.next();
					ComputationResult r = (ComputationResult) ((ComputationResult) results.get(type)).clone();
					map.put(type, r);
				}
				result.results = map;
			} else {
				result.results = null;
			}
			// clone over time
			if (resultsOverTime != null && resultsOverTime.size() > 0) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < resultsOverTime.size(); i++) {
					list.add(((ComputationResults) resultsOverTime.get(i)).deepClone());
				}
				result.resultsOverTime = list;
			} else {
				result.resultsOverTime = null;
			}
			result.parent = parent;
			// clone top results
			result.topResults = null;
			int filteredCount = 0;
			int knowledgeCount = 0;
			if (topResults != null && topResults.size() > 0) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < topResults.size(); i++) {
					TopComputationResult topResult = (TopComputationResult) ((TopComputationResult) topResults.get(i))
							.clone();
					// Re-parents the clone so its top results point at the new copy, not at the
					// original.
					topResult.setParent(result);
					if (AnalyticsTypeHelper.isFilterFromAnyType(topResult.getType())) {
						filteredCount++;
					} else if (topResult.getType().equals("knowledge")) {
						knowledgeCount++;
					}
					list.add(topResult);
				}
				result.topResults = list;
			}
			result.topFilteredCount = filteredCount;
			result.topKnowledgeCount = knowledgeCount;
			result.executionInfo = executionInfo == null ? null : (ExecutionInfo) executionInfo.clone();
		} catch (Exception e) {
			// nothing to do
		}
		return result;
	}

	/**
	 * Uses aggregateTotals false: of several children with the same start time, only the first is
	 * kept, and the totals of the others are dropped.
	 */
	public ComputationResults mergeResults(ComputationResults[] results) {
		return mergeResults(results, false, true);
	}

	/**
	 * Works on a shallow clone, in this order: widen times, merge per-type data, merge children,
	 * add totals, merge top results, merge execution info. This instance's own totals form the
	 * base; for example, total 5 merged with inputs of 3 and 4 gives 12. Callers that want only
	 * the inputs reset the clone first, as getResultsOverTime(step) does.
	 */
	public ComputationResults mergeResults(ComputationResults[] results, boolean aggregateTotals, boolean updateData) {
		ComputationResults result = (ComputationResults) clone();

		updateBasicResultData(result, results);
		mergeDataResults(result, results);
		mergeOvertimeResults(result, results, aggregateTotals);
		mergeTotals(result, results);
		mergeTopResults(result, results);
		mergeExecutionInfo(result, results);

		return result;
	}

	/**
	 * The first non-null info becomes the base: result's own, or else the first input's. Other
	 * infos that are distinct by identity go into an array at their input's index, with null gaps,
	 * and are merged into that base.
	 */
	protected void mergeExecutionInfo(ComputationResults result, ComputationResults[] results) {
		ExecutionInfo[] infos = new ExecutionInfo[results.length];
		boolean hasInfo = false;
		for (int i = 0; i < results.length; i++) {
			ExecutionInfo resultsInfo = results[i].getExecutionInfo();
			if (result.getExecutionInfo() == null) {
				result.setExecutionInfo(resultsInfo);
			} else if (resultsInfo != null && result.getExecutionInfo() != resultsInfo) {
				infos[i] = resultsInfo;
				hasInfo = true;
			}
		}
		if (hasInfo) {
			result.getExecutionInfo().mergeExecutionInfo(infos);
		}
	}

	protected void mergeTopResults(ComputationResults result, ComputationResults[] results) {
		// clone shares the topResults list with the original, so the list is copied with cloned
		// entries before inputs are added; otherwise the original's top results would change too.
		if (result.topResults != null) {
			ArrayList list = new ArrayList();
			for (int i = 0; i < result.topResults.size(); i++) {
				list.add(((TopComputationResult) result.topResults.get(i)).clone());
			}
			result.topResults = list;
		}
		// Each input's top results go through addTopResult, which merges similar entries from the
		// same parent and applies the cap.
		for (int i = 0; i < results.length; i++) {
			TopComputationResult[] topResults = results[i].getTopResults();
			for (int j = 0; j < topResults.length; j++) {
				result.addTopResult(topResults[j]);
			}
		}
	}

	/**
	 * Takes the earliest positive start, the latest end, and the largest execution and read times,
	 * and only widens result. For example, result 100–200 with inputs 50–150 and 0–300 gets start
	 * 50 (the 0 is ignored) and end 300. Execution and read times take the maximum, not the sum.
	 */
	protected void updateBasicResultData(ComputationResults result, ComputationResults[] results) {
		if (results == null || results.length == 0)
			return;
		long start = -1;
		long end = -1;
		long executionTime = -1;
		long readTime = -1;

		for (int i = 0; i < results.length; i++) {
			if (results[i].getStartTime() > 0 && (start == -1 || results[i].getStartTime() < start))
				start = results[i].getStartTime();
			if (results[i].getEndTime() > end)
				end = results[i].getEndTime();

			if (results[i].getExecutionTime() > executionTime)
				executionTime = results[i].getExecutionTime();

			if (results[i].getDataReadTime() > readTime)
				readTime = results[i].getDataReadTime();
		}

		if (start > 0) {
			if (result.getStartTime() > start) {
				result.setStartTime(start);
			}
		}
		if (result.getEndTime() < end) {
			result.setEndTime(end);
		}

		if (result.getExecutionTime() < executionTime) {
			result.setExecutionTime(executionTime);
		}

		if (result.getDataReadTime() < readTime) {
			result.setDataReadTime(readTime);
		}

	}

	/**
	 * For each input type: if result has no entry yet, the input's own object is stored without a
	 * copy; otherwise the value returned by ComputationResult.mergeResults replaces the entry.
	 */
	protected void mergeDataResults(ComputationResults result, ComputationResults[] results) {
		for (int i = 0; i < results.length; i++) {
			ComputationResult[] dataResults = results[i].getResults();
			for (int j = 0; j < dataResults.length; j++) {
				ComputationResult currResult = result.getResultByType(dataResults[j].getType());
				if (currResult == null) {
					currResult = dataResults[j];
				} else {
					currResult = currResult.mergeResults(new ComputationResult[] { dataResults[j] });
				}

				if (currResult != null)
					result.addComputationResult(currResult);
			}
		}
	}

	protected void mergeOvertimeResults(ComputationResults result, ComputationResults[] results) {
		mergeOvertimeResults(result, results, false);
	}

	/**
	 * Gathers result's children and every input's children, sorts them by start, and adds them
	 * back. A child whose start equals the previously kept child's start is dropped, or, with
	 * aggregateTotals, its seven totals and top results are added into the kept child, which is
	 * changed in place. For example, starts 0, 60, 60, 120 keep 0, 60, 120. Each add also widens
	 * result's range.
	 */
	protected void mergeOvertimeResults(ComputationResults result, ComputationResults[] results,
			boolean aggregateTotals) {
		ArrayList list = new ArrayList();
		ComputationResults[] timeResults = null;
		timeResults = result.getResultsOverTime();
		if (timeResults != null) {
			for (int j = 0; j < timeResults.length; j++) {
				list.add(timeResults[j]);
			}
		}

		// clone gave result its own list, so clearing it leaves this instance's children in place.
		// If results is null, the gathered children are not added back and result ends with none.
		result.clearOverTimeResults();

		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				timeResults = results[i].getResultsOverTime();
				if (timeResults != null) {
					for (int j = 0; j < timeResults.length; j++) {
						list.add(timeResults[j]);
					}
				}
			}

			timeResults = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
			if (timeResults.length > 0) {
				// Arrays.sort on objects is stable, so among equal starts result's own children
				// come before the inputs', and they are the ones kept.
				Arrays.sort(timeResults, resultsTimeComp);

				// merge
				ComputationResults lastResult = null;
				for (int i = 0; i < timeResults.length; i++) {
					if (lastResult == null || resultsTimeComp.compare(lastResult, timeResults[i]) != 0) {
						result.addComutationResultsOverTime(timeResults[i]);

						lastResult = timeResults[i];
					} else {
						if (aggregateTotals) {
							lastResult.setTotal(lastResult.getTotal() + timeResults[i].getTotal());
							lastResult.setDataVolume(lastResult.getDataVolume() + timeResults[i].getDataVolume());
							lastResult.setTotalFiltered(
									lastResult.getTotalFiltered() + timeResults[i].getTotalFiltered());
							lastResult.setTotalKnowledgeEvents(
									lastResult.getTotalKnowledgeEvents() + timeResults[i].getTotalKnowledgeEvents());
							lastResult.setTotalAnalyticsEvents(
									lastResult.getTotalAnalyticsEvents() + timeResults[i].getTotalAnalyticsEvents());
							lastResult.setTotalAnomalyEvents(
									lastResult.getTotalAnomalyEvents() + timeResults[i].getTotalAnomalyEvents());
							lastResult.setTotalProblems(
									lastResult.getTotalProblems() + timeResults[i].getTotalProblems());

							TopComputationResult[] topResults = timeResults[i].getTopResults();
							if (topResults != null && topResults.length > 0) {
								for (int j = 0; j < topResults.length; j++) {
									lastResult.addTopResult(topResults[j]);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the seven counters of every input to result's current values; the sums are plain long
	 * additions.
	 */
	protected void mergeTotals(ComputationResults result, ComputationResults[] results) {
		long t, dv, tf, tk, ta, tan, tp;
		t = result.getTotal();
		dv = result.getDataVolume();
		tf = result.getTotalFiltered();
		tk = result.getTotalKnowledgeEvents();
		ta = result.getTotalAnalyticsEvents();
		tan = result.getTotalAnomalyEvents();
		tp = result.getTotalProblems();

		for (int i = 0; i < results.length; i++) {
			ComputationResults dataResults = results[i];
			t += dataResults.getTotal();
			dv += dataResults.getDataVolume();
			tf += dataResults.getTotalFiltered();
			tk += dataResults.getTotalKnowledgeEvents();
			ta += dataResults.getTotalAnalyticsEvents();
			tan += dataResults.getTotalAnomalyEvents();
			tp += dataResults.getTotalProblems();
		}

		result.setTotal(t);
		result.setDataVolume(dv);
		result.setTotalFiltered(tf);
		result.setTotalKnowledgeEvents(tk);
		result.setTotalAnalyticsEvents(ta);
		result.setTotalAnomalyEvents(tan);
		result.setTotalProblems(tp);
	}

	/**
	 * Orders by start time with nulls first. It returns the sign of the long difference rather
	 * than casting it to int, so gaps larger than the int range still compare correctly.
	 */
	public static class ResultsTimeComparator implements Comparator, Serializable {
		private static final long serialVersionUID = -1464540290142955211L;

		@Override
		public int compare(Object o1, Object o2) {
			return compare((ComputationResults) o1, (ComputationResults) o2);
		}

		public int compare(ComputationResults results1, ComputationResults results2) {
			if (results1 == results2) {
				return 0;
			}

			if (results1 == null) {
				return -1;
			}

			if (results2 == null) {
				return 1;
			}

			long diff = results1.getStartTime() - results2.getStartTime();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}

	}

	/**
	 * Ranks by HealthViewRiskModel risk class of the weight, then by total, then by start time,
	 * with nulls first; a positive value means the first argument ranks higher.
	 */
	public static class ResultsTopRiskComparator implements Comparator, Serializable {
		private static final long serialVersionUID = 6992289720396139664L;

		@Override
		public int compare(Object o1, Object o2) {
			return compare((TopComputationResult) o1, (TopComputationResult) o2);
		}

		public int compare(TopComputationResult results1, TopComputationResult results2) {
			if (results1 == results2) {
				return 0;
			}

			if (results1 == null) {
				return -1;
			}

			if (results2 == null) {
				return 1;
			}
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType(results1.getWeight());
			int riskType2 = HealthViewRiskModel.getInstance().getRiskType(results2.getWeight());
			int risksDiff = riskType1 - riskType2;
			if (risksDiff > 0) {
				return 1;
			} else if (risksDiff < 0) {
				return -1;
			}

			long totalsDiff = results1.getTotal() - results2.getTotal();
			if (totalsDiff > 0) {
				return 1;
			} else if (totalsDiff < 0) {
				return -1;
			}

			long diff = results1.getStartTime() - results2.getStartTime();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}

	}

	/**
	 * A null element is ignored. Missing attributes fall back to empty strings, 0, or true for
	 * savedData. totalProblems, weight and top results have no attribute and keep their current
	 * values.
	 */
	@Override
	public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}

		super.setConfiguration(elem);
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		setSteps(XMLUtil.getAttribute(elem, STEPS_ATT, 0L));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem, END_TIME_ATT, 0L));
		setSavedData(XMLUtil.getAttribute(elem, SAVED_DATA_ATT, true));
		setTotal(XMLUtil.getAttribute(elem, TOTAL_ATT, 0));
		setDataVolume(XMLUtil.getAttribute(elem, DATA_VOLUME_ATT, 0));
		setTotalFiltered(XMLUtil.getAttribute(elem, TOTAL_FILTERED_ATT, 0));
		setTotalKnowledgeEvents(XMLUtil.getAttribute(elem, TOTAL_KNOWLEDGE_ATT, 0));
		setTotalAnalyticsEvents(XMLUtil.getAttribute(elem, TOTAL_ANALYTICS_ATT, 0));
		setTotalAnomalyEvents(XMLUtil.getAttribute(elem, TOTAL_ANOMALY_ATT, 0));

		setDataConfiguration(elem);
		setDataOverTimeConfiguration(elem);
	}

	/**
	 * Accepts either the Results element itself or an element that contains one. The current
	 * per-type map is cleared even when no Results element is found. Each ComputationResult child
	 * is created by createInstance and skipped when that returns null.
	 */
	public void setDataConfiguration(Element elem) {
		if (results != null) {
			results.clear();
		}

		Element e = elem.getTagName().equals(RESULTS_TAG) ? elem : XMLUtil.getFirstElementByTagName(elem, RESULTS_TAG);
		if (e == null) {
			return;
		}
		List list = XMLUtil.getChildsElementsByTagName(e, "ComputationResult");

		for (int i = 0; i < list.size(); i++) {
			Element _elem = (Element) list.get(i);
			ComputationResult result = (ComputationResult) createInstance(_elem);
			if (result != null) {
				result.setConfiguration(_elem);
				addComputationResult(result);
			}
		}
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public Object getExtraData() {
		return extraData;
	}

	/**
	 * Unlike the per-type data, existing children are cleared only when a ResultsOverTime element
	 * is present. Each child is added through addComutationResultsOverTime, which widens this
	 * instance's range.
	 */
	protected void setDataOverTimeConfiguration(Element elem) {
		Element e = XMLUtil.getFirstElementByTagName(elem, RESULTS_OVER_TIME_TAG);

		if (e == null) {
			return;
		}

		List list = XMLUtil.getChildsElementsByTagName(e, "ComputationResults");

		if (resultsOverTime != null) {
			resultsOverTime.clear();
		}

		for (int i = 0; i < list.size(); i++) {
			Element _elem = (Element) list.get(i);
			ComputationResults result = (ComputationResults) createInstance(_elem);
			if (result != null) {
				result.setConfiguration(_elem);
				addComutationResultsOverTime(result);
			}
		}
	}

	/**
	 * Writes the scalar attributes, and the per-type and over-time elements only when savedData is
	 * true. In debug mode it adds a local-time fromTo attribute for reading by eye.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(NAME_ATT, getName());
		e.setAttribute(TYPE_ATT, getType());
		e.setAttribute(STEPS_ATT, String.valueOf(getSteps()));
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(SAVED_DATA_ATT, String.valueOf(isSavedData()));
		e.setAttribute(TOTAL_ATT, String.valueOf(getTotal()));
		e.setAttribute(DATA_VOLUME_ATT, String.valueOf(getDataVolume()));
		e.setAttribute(TOTAL_FILTERED_ATT, String.valueOf(getTotalFiltered()));
		e.setAttribute(TOTAL_KNOWLEDGE_ATT, String.valueOf(getTotalKnowledgeEvents()));
		e.setAttribute(TOTAL_ANALYTICS_ATT, String.valueOf(getTotalAnalyticsEvents()));
		e.setAttribute(TOTAL_ANOMALY_ATT, String.valueOf(getTotalAnomalyEvents()));
		if (savedData) {
			updateDataConfiguration(doc, e);
			updateDataOverTimeConfiguration(doc, e);
		}

		ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
		if (computeConf.isDebug()) {

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.E:HH:mm:ss");

			String from = sdf.format(new Date(getStartTime()));
			String to = sdf.format(new Date(getEndTime()));
			e.setAttribute("fromTo", from + "-" + to);
		}

		return e;
	}

	/**
	 * Skips results whose weight is exactly -1, meaning not computed. It appends the Results
	 * element only if at least one result remains, and returns whether it did.
	 */
	public boolean updateDataConfiguration(Document doc, Element elem) {
		ComputationResult[] results = getResults();

		boolean hasResults = false;
		if (results != null && results.length > 0) {
			Element resultsElem = doc.createElement(RESULTS_TAG);
			for (int i = 0; i < results.length; i++) {
				if (results[i] == null || results[i].getWeight() == -1.)
					continue;

				hasResults = true;
				Element e = results[i].getConfiguration(doc);
				if (e != null) {
					resultsElem.appendChild(e);
				}

			}

			if (hasResults)
				elem.appendChild(resultsElem);
		}

		return hasResults;
	}

	/**
	 * Same filtering as updateDataConfiguration, but the element is returned instead of attached,
	 * or null when nothing remains.
	 */
	public Element getDataConfiguration(Document doc) {
		ComputationResult[] results = getResults();

		boolean hasResults = false;
		if (results != null && results.length > 0) {
			Element resultsElem = doc.createElement(RESULTS_TAG);
			for (int i = 0; i < results.length; i++) {
				if (results[i] == null || results[i].getWeight() == -1.)
					continue;

				hasResults = true;
				Element e = results[i].getConfiguration(doc);
				if (e != null) {
					resultsElem.appendChild(e);
				}

			}

			if (hasResults)
				return resultsElem;
		}
		return null;
	}

	/**
	 * Serializes only the first value returned by getResults and hex-encodes it. Its position
	 * follows HashMap iteration order, so when there are several types, which one is written is
	 * not fixed. It returns "-" when there are no results or on an IOException.
	 */
	public String getHexDataConfiguration() {
		ComputationResult[] results = getResults();

		if (results == null || results.length <= 0) {
			return "-";
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oosba = null;

		try {
			oosba = new ObjectOutputStream(baos);
			results[0].preWriteSerializable();
			oosba.writeObject(results[0]);

			byte[] bytes = baos.toByteArray();
			return ZalmerioUtil.bytesToHex(bytes);
		} catch (IOException e) {
			log.error("Failed to created hex representation of computation result", e);
		} finally {
			if (oosba != null) {
				try {
					oosba.close();
				} catch (IOException e) {
				}
			}
		}

		return "-";
	}

	/**
	 * Each child writes itself through its own getConfiguration, so the child's own savedData flag
	 * decides whether its data is included.
	 */
	public void updateDataOverTimeConfiguration(Document doc, Element elem) {
		ComputationResults[] results = getResultsOverTime();
		if (results != null && results.length > 0) {
			Element resultsElem = doc.createElement(RESULTS_OVER_TIME_TAG);
			for (int i = 0; i < results.length; i++) {
				Element e = results[i].getConfiguration(doc);
				if (e != null) {
					resultsElem.appendChild(e);
				}
			}

			elem.appendChild(resultsElem);
		}
	}

	public void write(OutputStream os, Document doc) throws Exception {
		write(os, doc, null, null, false);
	}

	/**
	 * Writes one line of 16 fields separated by "*;*": key, type, id, name, parent type, parent
	 * id, steps, start, end, savedData, total, four totals joined with ':', over-time flag, hex
	 * data, the current time, extra data. Line breaks inside any field become spaces, so each
	 * record stays on one line. The bytes use the platform default charset.
	 */
	public void write(OutputStream os, Document doc, String parentId, String parentType, boolean isOverTimeResult)
			throws Exception {
		String sep = "*;*";
		StringBuffer sb = new StringBuffer();
		sb.append(getClassKey() + sep); // 1 key
		sb.append(getType() + sep); // 2 type
		sb.append(getId() + sep); // 3 id
		sb.append(getName() + sep); // 4 name
		sb.append((parentType != null ? parentType : "-") + sep); // 5 parent type
		sb.append((parentId != null ? parentId : "-") + sep); // 6 parent id
		sb.append(getSteps() + sep); // 7 steps
		sb.append(getStartTime() + sep); // 8 start
		sb.append(getEndTime() + sep); // 9 end
		sb.append(isSavedData() + sep); // 10 savedData

		sb.append(getTotal() + sep); // 11 total
		String totalsStr = getTotalFiltered() + ":" + getTotalKnowledgeEvents() + ":" + getTotalAnalyticsEvents() + ":"
				+ getTotalAnomalyEvents();
		sb.append(totalsStr + sep); // 12 filter, knowledge, analytics, anomaly
		sb.append(isOverTimeResult + sep); // 13 if over time or not
		String resultsHex = "-";
		if (savedData) {
			resultsHex = getHexDataConfiguration();
		} // 14 results hex

		sb.append(resultsHex + sep);
		sb.append(System.currentTimeMillis() + sep); // 15 creation time

		String extraData = getExtraDataAsStr();
		// Extra data goes on top-level lines, and on over-time lines only when
		// writeExtraDataForOverTime is set; here getExtraDataAsStr returns "-".
		boolean writeExtraData = (!isOverTimeResult || isWriteExtraDataForOverTime()) && extraData != null;

		sb.append(writeExtraData ? extraData : "-"); // 16 extra data
		String str = sb.toString();
		str = str.replaceAll("\\r?\\n", " ");
		str = str + "\n";

		os.write(str.getBytes());
	}

	protected String getExtraDataAsStr() {
		return "-";
	}

	/**
	 * A failure on one child is logged and the rest are still written. The order is the stored
	 * order, not the sorted one used by saveOverTimeData0.
	 */
	public void writeDataOverTime(OutputStream os, Document doc, String parentId, String parentType) {
		ComputationResults[] results = getResultsOverTime();

		if (results == null || results.length <= 0) {
			return;
		}

		for (int i = 0; i < results.length; i++) {
			try {
				results[i].write(os, doc, parentId, parentType, true);
			} catch (Exception e) {
				log.error("Failed to write computation results " + results[i].getName(), e);
			}
		}
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Here only this instance's own end time is set.
	 */
	public void setDeepEndTime(long endTime) {
		setEndTime(endTime);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setDeepStartTime(long startTime) {
		setStartTime(startTime);
	}

	@Override
	public String getTagName() {
		return COMPUTATION_RESULTS_TAG;
	}

	/**
	 * Type and id joined with "_", for example "Log" and "42" give "Log_42"; a null type gives
	 * just the id. This is the key that filters are checked against.
	 */
	public String getUniqueId() {
		StringBuffer buffer = new StringBuffer();
		if (getType() != null) {
			buffer.append(getType());
			buffer.append("_");
		}
		buffer.append(getId());
		return buffer.toString();
	}

	public void addComputationResult(ComputationResult result) {
		addComputationResult(result.getType(), result);
	}

	public void addComputationResult(String type, ComputationResult result) {
		if (results == null) {
			results = new HashMap();
		}

		results.put(type, result);
	}

	public ComputationResult getResultByType(String type) {
		return results == null ? null : (ComputationResult) results.get(type);
	}

	/**
	 * Never returns null; the array is empty when there is no data, and its order follows HashMap
	 * iteration.
	 */
	public ComputationResult[] getResults() {
		if (results == null || results.size() == 0) {
			return new ComputationResult[0];
		}

		Collection col = results.values();
		return (ComputationResult[]) col.toArray(new ComputationResult[col.size()]);
	}

	/**
	 * Starts from 0, so 0 is returned when there are no results or every weight is 0 or below,
	 * including -1 for not computed.
	 */
	public double getMaxWeight() {
		ComputationResult[] crs = getResults();
		if (crs == null) {
			return -1;
		}

		double weight = 0;
		for (int i = 0; i < crs.length; i++) {
			double w = crs[i].getWeight();
			if (w > weight) {
				weight = w;
			}
		}

		return weight;
	}

	/**
	 * Returns 0 for an empty type or a type with no result; otherwise the first matching result's
	 * weight.
	 */
	public double getWeightByType(String type) {
		double weight = 0;
		if (type == null || type.length() == 0) {
			return weight;
		}

		ComputationResult[] crs = getResults();

		for (int i = 0; i < crs.length; i++) {
			if (crs[i].getType().equals(type)) {
				weight = crs[i].getWeight();
				break;
			}
		}

		return weight;
	}

	/**
	 * Appends the child and widens this range. The start can only move down, so an instance whose
	 * start is still 0 keeps 0 unless a child has a negative start.
	 */
	public void addComutationResultsOverTime(ComputationResults results) {

		if (results != null) {
			if (resultsOverTime == null) {
				resultsOverTime = new ArrayList();
			}

			resultsOverTime.add(results);
			if (results.getStartTime() < getStartTime()) {
				setStartTime(results.getStartTime());
			}

			if (results.getEndTime() > getEndTime()) {
				setEndTime(results.getEndTime());
			}
		}
	}

	/**
	 * Returns a new array each time, empty rather than null when there are no children.
	 */
	public ComputationResults[] getResultsOverTime() {
		return resultsOverTime == null ? new ComputationResults[0]
				: (ComputationResults[]) resultsOverTime.toArray(new ComputationResults[resultsOverTime.size()]);
	}

	/**
	 * Sorts a copy; the stored list keeps its order.
	 */
	public ComputationResults[] getSortedResultsOverTime() {
		ComputationResults[] timeResults = getResultsOverTime();
		if (timeResults == null) {
			return new ComputationResults[0];
		}

		Arrays.sort(timeResults, resultsTimeComp);
		return timeResults;
	}

	/**
	 * Replaces the children with the step buckets. If step is smaller than the current steps,
	 * getResultsOverTime(step) returns nothing, so all children are cleared while steps still
	 * becomes step.
	 */
	public void updateResultsOverTime(long step) {
		ComputationResults[] overTimeResults = getResultsOverTime(step);
		clearOverTimeResults();

		for (int j = 0; j < overTimeResults.length; j++) {
			overTimeResults[j].updateData();
			addComutationResultsOverTime(overTimeResults[j]);
		}

		setSteps(step);
	}

	/**
	 * Groups the children into buckets of length step, walking them with one index, so it relies
	 * on the children being sorted by start. The first bucket starts at
	 * DateUtil.getStartTimeByStep of this start; steps of a day or more advance through calendar
	 * arithmetic. For example, if that call gives 10:00 for start 10:15 and step one hour, the
	 * first bucket 10:00–11:00 takes the 10:15 and 10:30 children and is reported as 10:15–11:00.
	 */
	public ComputationResults[] getResultsOverTime(long step) {
		ArrayList list = new ArrayList();
		ComputationResults[] results = getResultsOverTime();

		if (results == null || results.length == 0 || getSteps() > step) {
			return new ComputationResults[0];
		}

		if (results[0].getStartTime() == 0 || results[results.length - 1].getEndTime() == 0) {
			return new ComputationResults[0];
		}

		long startTimeByStep = DateUtil.getStartTimeByStep(getStartTime(), step);
		long currEnd = 0;
		int i = 0;
		boolean firstStep = true;
		ComputationResults r = null;
		Calendar cal = null;
		// Stops at this instance's end or when every child has been placed; a bucket with no
		// children produces no entry.
		for (long currStart = startTimeByStep; currStart < endTime && i < results.length; currStart = currEnd) {
			// if first step start with actual time and end is set to
			// startTimeByStep+step end - start should be the same as other segments
			if (firstStep) {
				if (startTimeByStep < getStartTime()) {
					if (step >= DateUtil.DAY) {
						if (cal == null) {
							cal = Calendar.getInstance();
						}

						currEnd = DateUtil.getNextTimeByStep(startTimeByStep, step, cal);
					} else {
						currEnd = startTimeByStep + step;
					}
				} else {
					if (step >= DateUtil.DAY) {
						if (cal == null) {
							cal = Calendar.getInstance();
						}

						currEnd = DateUtil.getNextTimeByStep(currStart, step, cal);
					} else {
						currEnd = currStart + step;
					}
				}

				firstStep = false;
			} else {
				if (step >= DateUtil.DAY) {
					if (cal == null) {
						cal = Calendar.getInstance();
					}

					currEnd = DateUtil.getNextTimeByStep(currStart, step, cal);
				} else {
					currEnd = currStart + step;
				}
			}

			ArrayList timeList = new ArrayList();
			long start = -1;
			long end = -1;
			// Takes every child that starts before the bucket end. A child that starts before the
			// first bucket start therefore falls into the first bucket.
			while (i < results.length && results[i].getStartTime() < currEnd) {
				timeList.add(results[i]);
				if (start == -1 || results[i].getStartTime() < start) {
					start = results[i].getStartTime();
				}

				if (results[i].getEndTime() > end) {
					end = results[i].getEndTime();
				}

				i += 1;
			}

			ComputationResults[] timeResults = (ComputationResults[]) timeList
					.toArray(new ComputationResults[timeList.size()]);

			if (timeResults.length > 0) {
				// A single child is used as a clone. For several children, the clone of the first
				// is emptied by resetData before merging; otherwise that first child's totals
				// would be counted twice, since mergeResults adds to the base's own totals.
				r = (ComputationResults) timeResults[0].clone();
				if (timeResults.length > 1) {
					r.setStartTime(start);
					r.setEndTime(end);
					r.resetData();
					r.resetExtraData();
					r = r.mergeResults(timeResults);
				}
				r.updateData();
				// Clamps the bucket to this instance's range, so the first and last buckets can be
				// shorter than step.
				r.setStartTime(currStart < getStartTime() ? getStartTime() : currStart);
				long resultEndTime = currEnd < getEndTime() ? currEnd : getEndTime();
				// Rounds an end such as 1699999 ms up to 1700000, so an inclusive end on the last
				// millisecond becomes a whole second.
				if (resultEndTime % 1000 == 999) {
					resultEndTime += 1;
				}
				r.setEndTime(resultEndTime);
				list.add(r);
			}
		}

		return (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
	}

	public int getResultsOverTimeCount() {
		return resultsOverTime == null ? 0 : resultsOverTime.size();
	}

	/**
	 * Returns null for an index outside 0 to count-1.
	 */
	public ComputationResults getResultsOverTimeAt(int index) {
		if (index < 0 || index >= getResultsOverTimeCount()) {
			return null;
		}

		return resultsOverTime == null ? null : (ComputationResults) resultsOverTime.get(index);
	}

	/**
	 * Returns the map's live key view, not a copy, or an empty set when there is no map.
	 */
	public Collection getTypes() {
		return results == null ? Collections.EMPTY_SET : results.keySet();
	}

	public void setLogicDef(String type, LogicDefData data) {
		if (logicDefs == null) {
			logicDefs = new HashMap();
		}

		logicDefs.put(type, data);
	}

	public void setLogicDefs(HashMap logicDefs) {
		this.logicDefs = logicDefs;
	}

	public LogicDefData getLogicDef(String type) {
		return logicDefs == null ? null : (LogicDefData) logicDefs.get(type);
	}

	public LogicDefData getGlobalLogicDef() {
		return logicDefs == null ? null : (LogicDefData) logicDefs.get("global");
	}

	/**
	 * When useGlobal is true, the "global" definition is returned even if a type-specific one
	 * exists.
	 */
	public LogicDefData getLogicDef(String type, boolean useGlobal) {
		LogicDefData result = getLogicDef(type);

		if (useGlobal) {
			result = getGlobalLogicDef();
		}

		return result;
	}

	public void updateData() {
		if (isFixedData()) {
			return;
		}

		updateData(true);
	}

	/**
	 * Clears this instance's per-type map and, recursively, each child's. Totals, times and top
	 * results are left unchanged.
	 */
	public void clearResults() {
		if (results != null) {
			results.clear();
		}

		if (resultsOverTime != null) {
			for (int i = 0; i < resultsOverTime.size(); i++) {
				((ComputationResults) resultsOverTime.get(i)).clearResults();
			}
		}
	}

	/**
	 * After this the getters return empty arrays, and parent, allResult, logicDefs and execution
	 * info are null.
	 */
	public void fullClear() {
		clearResults();
		// release all other links
		topResults = null;
		parent = null;
		resultsOverTime = null;
		results = null;
		allResult = null;
		logicDefs = null;
		executionInfo = null;
	}

	/**
	 * The order matters: per-type results are updated before updateAllResult reads their weights,
	 * then children are updated, then the totals hook runs. With fixedAfterUpdate set, the
	 * instance freezes after this run.
	 */
	public void updateData(boolean updateDataOverTime) {
		if (isFixedData()) {
			return;
		}

		long start = System.currentTimeMillis();
		updateDataResults();

		updateAllResult();

		updateDateOverTime();

		updateTotal();

		if (doPrint) {
			System.out.println("finished update simple data  for " + getId() + " in "
					+ (System.currentTimeMillis() - start));
			start = System.currentTimeMillis();
		}

		if (isFixedAfterUpdate()) {
			setFixedData(true);
		}

	}

	protected void updateDataResults() {
		updateDataResults(true);
	}

	protected void updateDataResults(boolean updateDataOverTime) {
		ComputationResult[] results = getResults();
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				results[i].updateData();
			}
		}
	}

	/**
	 * The weight returns to -1. With no results it stays -1 and the previous allResult is kept.
	 * Otherwise every result is added to a new max-weight multi result; for example, weights 2, 5
	 * and 3 give weight 5. That multi result gets this instance's range.
	 */
	protected void updateAllResult() {
		setWeight(-1);
		ComputationResult[] results = getResults();
		if (results == null || results.length <= 0) {
			return;
		}

		MultiComputationResult r = new MultiComputationResult();
		r.setComputationLogicType("maxWeight");
		for (int i = 0; i < results.length; i++) {
			r.addResult(results[i]);
			if (results[i].getWeight() > getWeight()) {
				setWeight(results[i].getWeight());
			}
		}

		r.updateData();
		r.setStartTime(getStartTime());
		r.setEndTime(getEndTime());
		setAllResult(r);
	}

	public void updateDateOverTime() {
		ComputationResults[] results = getResultsOverTime();
		if (results != null) {
			for (int i = 0; i < results.length; i++) {
				results[i].updateData();
			}
		}
	}

	/**
	 * Hook that does nothing in this class; totals are not recomputed here.
	 */
	protected void updateTotal() {

	}

	public ComputationResult getAllResult() {
		return allResult;
	}

	public void setAllResult(ComputationResult allResult) {
		this.allResult = allResult;
	}

	public boolean isSavedData() {
		return savedData;
	}

	public void setSavedData(boolean savedData) {
		this.savedData = savedData;
	}

	public void resetData() {
		resetData(true);
	}

	/**
	 * Clears per-type data, children, the seven counters, the fixed flag, top results and
	 * allResult. Identity, times, steps, weight and logicDefs are kept.
	 */
	public void resetData(boolean resetAll) {
		allResult = null;
		if (results != null) {
			results.clear();
		}

		if (resultsOverTime != null) {
			resultsOverTime.clear();
		}

		total = 0;
		dataVolume = 0;
		totalFiltered = 0;
		totalKnowledgeEvents = 0;
		totalAnalyticsEvents = 0;
		totalAnomalyEvents = 0;
		totalProblems = 0;
		isFixedData = false;

		topResults = null;
	}

	public void resetExtraData() {
	}

	public void clearOverTimeResults() {
		if (resultsOverTime != null) {
			resultsOverTime.clear();
		}
	}

	public ComputationResults getResultsByTime(long startTime, long endTime) {

		return getResultsByTime(startTime, endTime, true);
	}

	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime) {
		return getResultsByTime(startTime, endTime, updateDataOverTime, true);
	}

	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime,
			boolean ignoreEmpty) {
		return getResultsByTime(startTime, endTime, updateDataOverTime, ignoreEmpty, true);
	}

	/**
	 * Returns null when startTime ≥ endTime. Without doClone, this instance itself is reset and
	 * changed. If this range overlaps the request, or this end is 0, the copy is rebuilt from the
	 * children overlapping [startTime, endTime); for example, a day with hourly children, asked
	 * for 06:00–08:00, keeps the 06 and 07 children with summed totals. With no overlap, the copy
	 * keeps its data and only its range changes. ignoreEmpty turns an empty outcome into null.
	 */
	public ComputationResults getResultsByTime(long startTime, long endTime, boolean updateDataOverTime,
			boolean ignoreEmpty, boolean doClone) {
		if (startTime >= endTime) {
			return null;
		}

		ComputationResults result = doClone ? (ComputationResults) deepClone() : this;

		// The list is copied before resetData, because resetData clears the copy's own over-time
		// list.
		List results = result.resultsOverTime == null ? null : (List) result.resultsOverTime.clone();

		if ((getStartTime() < endTime && getEndTime() > startTime) || (endTime > 0 && getEndTime() == 0)) {
			result.resetData();

			if (results != null && results.size() > 0) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < results.size(); i++) {
					ComputationResults r = (ComputationResults) results.get(i);
					if (r.getStartTime() >= endTime || r.getEndTime() <= startTime) {
						continue;
					}

					list.add(r);
				}

				ComputationResults[] resultsArr = (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
				if (resultsArr.length > 0) {
					result = result.mergeResults(resultsArr);
					// mergeResults also pulls in the children's own children; clearing and adding
					// the overlapping children back keeps the over-time level at those children
					// only.
					if (result.resultsOverTime != null)
						result.resultsOverTime.clear();

					for (int i = 0; i < resultsArr.length; i++) {
						result.addComutationResultsOverTime(resultsArr[i]);
					}
				}
			}
		}

		if (result != null) {
			result.setStartTime(startTime);
			result.setEndTime(endTime);
			result.updateData(updateDataOverTime);
			if (ignoreEmpty && result.isEmpty()) {
				result = null;
			}
		}

		return result;
	}

	public ComputationResults getResultsByFilter(ComputationsResultFilter filter) {
		return getResultsByFilter(filter, true);
	}

	/**
	 * A null filter, an id not in the filter, a failed threshold or a failed confidence check
	 * gives null. If the filter names types, per-type data is restricted to them, null is returned
	 * when none remain, and each of this instance's children is cloned, restricted the same way
	 * and kept only if some data is left.
	 */
	public ComputationResults getResultsByFilter(ComputationsResultFilter filter, boolean updateDataOverTime) {
		boolean accept = false;
		String key = getUniqueId();
		if (filter != null) {
			if (filter.haveMember(key)) {
				accept = true;
			}

			if (accept) {
				accept = filterThresholdsAccepted(filter);
			}

			if (accept) {
				accept = filterConfidenceAccepted(filter);
			}
		}

		if (accept) {
			ComputationResults result = (ComputationResults) clone();
			if (filter != null && filter.getTypes() != null) {
				result.updateResultsByFilter(filter);
				if (result.results == null || result.results.isEmpty()) {
					return null;
				}

				if (result.resultsOverTime != null) {
					result.resultsOverTime.clear();
				}

				ComputationResults[] results = getResultsOverTime();
				if (results != null) {
					for (int i = 0; i < results.length; i++) {
						// The clone gets a new map from updateResultsByFilter, so the original
						// child's per-type data is not changed.
						ComputationResults r = (ComputationResults) results[i].clone();
						r.updateResultsByFilter(filter);
						r.updateData(updateDataOverTime);
						if (r.results != null && !r.results.isEmpty()) {
							result.addComutationResultsOverTime(r);
						}
					}
				}
			}

			result.updateData(updateDataOverTime);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new map holding only the filter's types that have results, or null when none match,
	 * instead of removing entries from the existing map.
	 */
	private void updateResultsByFilter(ComputationsResultFilter filter) {
		if (filter == null || filter.getTypes() == null)
			return;

		Iterator it = filter.getTypes().iterator();
		HashMap newResults = null;
		while (it.hasNext()) {
			String type = (String) it.next();
			ComputationResult result = getResultByType(type);
			if (result != null) {
				if (newResults == null)
					newResults = new HashMap();

				newResults.put(type, result);
			}
		}

		results = newResults;
	}

	/**
	 * Accepted when the filter is null or does not contain this id; returns a shallow clone with
	 * no updateData.
	 */
	public ComputationResults getResultsByFilterNegation(ComputationsResultFilter filter) {
		boolean accept = true;
		String key = getUniqueId();
		if (filter != null) {
			if (filter.haveMember(key)) {
				accept = false;
			}
		}

		if (accept) {
			return (ComputationResults) clone();
		} else
			return null;
	}

	/**
	 * Every type named by the filter must have a result here; a null filter or a null type set
	 * passes.
	 */
	public boolean filterTypesAccepted(ComputationsResultFilter filter) {
		if (filter == null || filter.getTypes() == null) {
			return true;
		}

		Set types = filter.getTypes();
		Iterator it = types.iterator();
		while (it.hasNext()) {
			String type = (String) it.next();
			ComputationResult cr = getResultByType(type);
			if (cr == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Needs allResult's weight to be strictly above threshold_all, which is 0 when absent; so
	 * weight 0 with no threshold fails, and a null allResult fails. The value goes through
	 * Long.parseLong, so a value such as "2.5" throws NumberFormatException.
	 */
	public boolean filterThresholdsAccepted(ComputationsResultFilter filter) {
		if (filter == null || filter.getThresholds() == null) {
			return true;
		}

		HashMap thresholdsMap = filter.getThresholds();
		String allThresholdStr = (String) thresholdsMap.get("threshold_all");
		long threshold = allThresholdStr == null ? 0 : Long.parseLong(allThresholdStr);

		if (allResult != null && allResult.getWeight() > threshold) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts every filter in this class.
	 */
	protected boolean filterConfidenceAccepted(ComputationsResultFilter filter) {
		return true;
	}

	/**
	 * For each configured health type, the threshold is the type's own, else threshold_all, else
	 * 0; a missing result counts as weight 0. The check stops false at the first type below its
	 * threshold, for example weight 3 against "4". With a null allResult it returns true without
	 * checking.
	 */
	protected boolean checkThresholdsByTypes(HashMap thresholdsMap) {
		String allThresholdStr = (String) thresholdsMap.get("threshold_all");
		boolean accepted = true;
		if (allResult != null) {
			ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
			HealthConfig[] healthConfigs = computeConf.getHealthConfigs();
			for (int i = 0; i < healthConfigs.length; i++) {
				ComputationResult cr = getResultByType(healthConfigs[i].getType());
				double resultWeight = cr == null ? 0 : cr.getWeight();
				String thresholdStr = (String) thresholdsMap.get(healthConfigs[i].getType());
				if (thresholdStr == null) {
					thresholdStr = allThresholdStr;
				}

				double threshold = thresholdStr != null ? Double.parseDouble(thresholdStr) : 0;
				if (resultWeight < threshold) {
					accepted = false;
					break;
				}
			}
		}

		return accepted;
	}

	public String getPathFromRoot() {
		return getPathFromRoot(false);
	}

	/**
	 * Joins ancestor ids with ";" from the top down. For example, parent "A" of type Application
	 * above this Log "7" gives "A;7", or with useType "Application-A;Log-7". The walk stops at a
	 * parent whose id is null or empty, and that parent is left out.
	 */
	public String getPathFromRoot(boolean useType) {
		String result = useType ? (type + "-" + id) : id;
		if (parent == null || parent.getId() == null || parent.getId().length() <= 0) {
			return result;
		} else {
			return parent.getPathFromRoot(useType) + ";" + result;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	/**
	 * Synchronized on this instance, while getSteps and setSteps are not.
	 */
	public synchronized void setSynchronizedSteps(long steps) {
		this.steps = steps;
	}

	public ComputationResults getParent() {
		return parent;
	}

	public void setParent(ComputationResults parent) {
		this.parent = parent;
	}

	public long getDataVolume() {
		return dataVolume;
	}

	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotalFiltered() {
		return totalFiltered;
	}

	public void setTotalFiltered(long totalFiltered) {
		this.totalFiltered = totalFiltered;
	}

	public long getTotalKnowledgeEvents() {
		return totalKnowledgeEvents;
	}

	public void setTotalKnowledgeEvents(long totalKnowledgeEvents) {
		this.totalKnowledgeEvents = totalKnowledgeEvents;
	}

	public long getTotalAnalyticsEvents() {
		return totalAnalyticsEvents;
	}

	public void setTotalAnalyticsEvents(long totalAnalyticsEvents) {
		this.totalAnalyticsEvents = totalAnalyticsEvents;
	}

	public long getTotalAnomalyEvents() {
		return totalAnomalyEvents;
	}

	public void setTotalAnomalyEvents(long totalAnomalyEvents) {
		this.totalAnomalyEvents = totalAnomalyEvents;
	}

	public long getTotalProblems() {
		return totalProblems;
	}

	/**
	 * Computed from the four counters and independent of the stored totalProblems.
	 */
	public long getSumOfProblems() {
		return getTotalFiltered() + getTotalKnowledgeEvents() + getTotalAnomalyEvents() + getTotalAnalyticsEvents();
	}

	public void setTotalProblems(long totalProblems) {
		this.totalProblems = totalProblems;
	}

	/**
	 * Does nothing in this class.
	 */
	public void truncate(int fromLevel) {

	}

	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}

	/**
	 * Copies id and name into this instance and, recursively, into every child, so children carry
	 * the source's identity.
	 */
	public void updateBasicDataFromComputationResults(ComputationResults crs) {
		if (crs == null) {
			return;
		}

		setId(crs.getId());
		setName(crs.getName());

		ComputationResults[] overTime = getResultsOverTime();
		for (int i = 0; overTime != null && i < overTime.length; i++) {
			overTime[i].updateBasicDataFromComputationResults(crs);
		}
	}

	/**
	 * Depth-first, this node first and then MultiComputationResults members, returning an empty
	 * list when nothing matches. Each visited node must have a non-null type, since equals is
	 * called on it.
	 */
	public static List getResultsOfType(ComputationResults results, String type) {
		if (results == null || type == null) {
			return null;
		}

		List list = new LinkedList();
		if (results.getType().equals(type)) {
			list.add(results);
		}

		if (results instanceof MultiComputationResults) {
			MultiComputationResults multi = (MultiComputationResults) results;
			int n = multi.getMembersCount();
			if (n > 0) {
				ComputationResults[] members = multi.getMembersResults();
				for (int i = 0; i < members.length; i++) {
					ComputationResults child = members[i];
					List l = getResultsOfType(child, type);
					if (l != null) {
						list.addAll(l);
					}
				}

			}
		}

		return list;
	}

	/**
	 * Returns the first depth-first match on both type and id; it calls equals on each visited
	 * node's type and id, so those must be non-null.
	 */
	public static ComputationResults getResultsByTypeAndId(ComputationResults results, String type, String id) {
		if (results == null || type == null) {
			return null;
		}

		if (results.getType().equals(type) && results.getId().equals(id)) {
			return results;
		}

		if (results instanceof MultiComputationResults) {
			MultiComputationResults multi = (MultiComputationResults) results;
			int n = multi.getMembersCount();
			if (n > 0) {
				ComputationResults[] members = multi.getMembersResults();
				for (int i = 0; i < members.length; i++) {
					ComputationResults child = members[i];
					child = getResultsByTypeAndId(child, type, id);
					if (child != null) {
						return child;
					}
				}
			}
		}

		return null;
	}

	public static ComputationResults[] getComputationResultsByApplicationId(ComputationResults[] results,
			String appId) {
		return getComputationResultsByApplicationId(results, appId, true);
	}

	/**
	 * Application members come from metadata as "type-id" strings split at the first '-'. For
	 * example, "Log-12" gives type Log and id 12, and "Host-a-b" gives id "a-b"; "Log-" and "Log"
	 * are skipped, as are types outside compResultsTypes. Each remaining member is looked up in
	 * results, and unmatched ones are left out.
	 */
	public static ComputationResults[] getComputationResultsByApplicationId(ComputationResults[] results, String appId,
			boolean recurse) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		String[] members = metaDataMgr.getXplgObjectsByMetaData(appId);
		members = ModuleMembersUtil.updateModuleMembers(members);

		List list = new LinkedList();
		if (members == null) {
			return new ComputationResults[0];
		}

		for (int i = 0; i < members.length; i++) {
			String s = members[i];
			int ind = s.indexOf("-");
			if (ind == -1 || ind == s.length() - 1) {
				continue;
			}

			String type = s.substring(0, ind);
			String id = s.substring(ind + 1);

			if (compResultsTypes.contains(type)) {
				ComputationResults cr = getComputationResultsByTypeAndId(results, type, id, recurse);
				if (cr != null) {
					list.add(cr);
				}
			}
		}

		return (ComputationResults[]) list.toArray(new ComputationResults[list.size()]);
	}

	public static ComputationResults getComputationResultsByTypeAndId(ComputationResults[] results, String type,
			String id) {
		return getComputationResultsByTypeAndId(results, type, id, true);
	}

	/**
	 * Returns null for a null array or an empty type or id, and skips null entries or entries
	 * without a type or id. For a non-matching MultiComputationResults, each member's parent is
	 * set to it even when recurse is false. The recursive call uses the three-argument form, so
	 * deeper levels always recurse.
	 */
	public static ComputationResults getComputationResultsByTypeAndId(ComputationResults[] results, String type,
			String id, boolean recurse) {
		if (results == null || type == null || type.length() == 0 || id == null || id.length() == 0) {
			return null;
		}

		for (int i = 0; i < results.length; i++) {
			if (results[i] == null) {
				continue;
			}

			String resType = results[i].getType();
			String resId = results[i].getId();

			if (resId == null || resType == null) {
				continue;
			}

			if (resId.equals(id) && resType.equals(type)) {
				return results[i];
			} else {
				if (!(results[i] instanceof MultiComputationResults)) {
					continue;
				}

				MultiComputationResults mResults = (MultiComputationResults) results[i];
				ComputationResults[] multiResults = mResults.getMembersResults();
				if (multiResults != null) {
					for (int j = 0; j < multiResults.length; j++) {
						multiResults[j].setParent(results[i]);
					}
				}

				ComputationResults crs = null;
				if (multiResults != null && recurse) {
					crs = getComputationResultsByTypeAndId(multiResults, type, id);
					if (crs != null) {
						return crs;
					}
				}

				continue;
			}
		}

		return null;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Writes the data file, the over-time file and the serialized file in turn. Each writer logs
	 * its own failure, so the later ones still run.
	 */
	public void save(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to create computation results directory for " + getName());
			return;
		}

		saveData0(baseFile, null);
		saveOverTimeData0(baseFile, null);

		saveSerializedData(baseFile);
	}

	public void save(File baseFile, String executionId) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to create computation results directory for " + getName());
			return;
		}

		saveData0(baseFile, executionId);
		saveOverTimeData0(baseFile, executionId);

		saveSerializedData(baseFile, executionId);
	}

	/**
	 * A null or empty prefix leaves the name as is; for example, prefix "e7" and
	 * "computationResults.gz" give "e7_computationResults.gz".
	 */
	public static String createComputationResultsPrefixFileName(String prefix, String fileName) {
		if (prefix != null && prefix.length() > 0) {
			return prefix + ComputationResults.PREFIX_NAME_SEP + fileName;
		} else {
			return fileName;
		}
	}

	public static File getExecutionDirectory(File baseFile, String prefix) {
		return new File(baseFile, prefix);
	}

	/**
	 * Lists the existing files whose names start with prefix and "_"; File.listFiles returns null
	 * when baseFile is not a readable directory.
	 */
	public static File[] getActualComputationResultsFiles(File baseFile, String prefix) {
		return baseFile.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				return fileName.startsWith(prefix + ComputationResults.PREFIX_NAME_SEP);
			}
		});
	}

	/**
	 * The three names expected for prefix, whether or not the files exist.
	 */
	public static File[] getComputationResultsFiles(File baseFile, String prefix) {
		return new File[] { new File(baseFile, prefix + ComputationResults.PREFIX_NAME_SEP + RESULTS_FILE),
				new File(baseFile,
						prefix + ComputationResults.PREFIX_NAME_SEP + ComputationResults.RESULTS_OVER_TIME_FILE),
				new File(baseFile,
						prefix + ComputationResults.PREFIX_NAME_SEP + ComputationResults.SEIRALIZED_RESULTS_FILE) };
	}

	public void saveData(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to create statistics directory for " + getName());
			return;
		}

		saveData0(baseFile, null);
	}

	/**
	 * Writes one line for this instance only, not its children, through gzip. Closing the gzip
	 * stream writes the gzip trailer and closes the file; the file is closed directly only when
	 * the gzip stream was never created.
	 */
	protected void saveData0(File baseFile, String executionId) {
		String fileName = createComputationResultsPrefixFileName(executionId, RESULTS_FILE);
		File resultFile = new File(baseFile, fileName);
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		try {
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			gzos = new GZIPOutputStream(fos);

			write(gzos, doc);
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName(), e);
		} finally {
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + getId(), e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + getId(), e);
				}
			}
		}

	}

	public void saveOverTimeData(File baseFile) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to create statistics directory for " + getName());
			return;
		}

		saveOverTimeData0(baseFile, null);
	}

	/**
	 * Writes the children in start order, each with this instance's id and type as the parent
	 * fields and the over-time flag set. A failure is logged without its exception.
	 */
	protected void saveOverTimeData0(File baseFile, String executionId) {
		String fileName = createComputationResultsPrefixFileName(executionId, RESULTS_OVER_TIME_FILE);
		File resultFile = new File(baseFile, fileName);
		FileOutputStream fos = null;
		GZIPOutputStream gzos = null;
		try {
			Document doc = XMLUtil.buildXml();
			fos = new FileOutputStream(resultFile);
			gzos = new GZIPOutputStream(fos);
			ComputationResults[] timeResults = getSortedResultsOverTime();
			for (int i = 0; i < timeResults.length; i++) {
				timeResults[i].write(gzos, doc, getId(), getType(), true);
			}
		} catch (Exception e) {
			log.error("Failed to save statistics totals for " + getName());
		} finally {
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + getId(), e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to save computation results for " + getId(), e);
				}
			}
		}
	}

	public void saveSerializedData(File baseFile) {
		saveSerializedData(baseFile, null);
	}

	public void saveSerializedData(File baseFile, String executionId) {
		String fileName = createComputationResultsPrefixFileName(executionId, ComputationResults.SEIRALIZED_RESULTS_FILE);
		saveSerializedDataToFile(baseFile, fileName);
	}

	public void saveSerializedDataToFile(File baseFile, String fileName) {
		if (!baseFile.exists() && !baseFile.mkdirs()) {
			log.error("Failed to create statistics directory for " + getName());
			return;
		}

		saveSerializedData0(baseFile, fileName);
	}

	protected void saveSerializedData0(File baseFile) {
		saveSerializedData0(baseFile, SEIRALIZED_RESULTS_FILE);
	}

	/**
	 * Unless saveSerializedOriginal is set, the object written is a new base-class
	 * ComputationResults filled by updateFromComputationResults, whatever subclass this is.
	 * preWriteSerializable runs on that object before the gzip-wrapped ObjectOutputStream writes
	 * it.
	 */
	protected void saveSerializedData0(File baseFile, String fileName) {
		File serResultFile = new File(baseFile, fileName);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			ComputationResults compResults = null;
			if (saveSerializedOriginal) {
				compResults = this;
			} else {
				compResults = new ComputationResults();
				compResults.updateFromComputationResults(this);
			}

			compResults.preWriteSerializable();
			fos = new FileOutputStream(serResultFile);
			oos = new ObjectOutputStream(new GZIPOutputStream(fos));
			oos.writeObject(compResults);
		} catch (Exception e) {
			log.error("Failed to save serialized computation results to file " + serResultFile.getAbsolutePath(), e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					log.error("Failed to close serialized computation results stream", e);
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Failed to close serialized computation results stream", e);
				}
			}
		}
	}

	public static ComputationResults load(File logBaseFile, ComputationsResultFilter filter) {
		return load(logBaseFile, null, filter);
	}

	/**
	 * Reads data records, then over-time records, into the same builder and returns its root.
	 */
	public static ComputationResults load(File logBaseFile, String executionId, ComputationsResultFilter filter) {
		ComputationResultsBuilder builder = new ComputationResultsBuilder();

		loadData(logBaseFile, executionId, builder, filter, null);
		loadOverTimeData(logBaseFile, executionId, builder, filter, null);
		return builder.getRootComputationResults();
	}

	/**
	 * Does nothing when the base directory is missing. Unless a manager is given, a fresh one is
	 * built for this directory and execution id. The proxy is turned off and any active filter
	 * cleared before the filter is added. The filter is converted with ignoreTime true, so only
	 * its string part applies to these records.
	 */
	public static void loadData(File logBaseFile, String executionId, ComputationResultsBuilder builder,
			ComputationsResultFilter filter, LogBrowsingManager resultsLbm) {
		if (logBaseFile == null || !logBaseFile.exists()) {
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();

		try {
			if (resultsLbm == null) {
				resultsLbm = getCompResultLbm(mgmt, logBaseFile, executionId);
			}

			// don't use proxy
			resultsLbm.setUsingProxy(false);
			resultsLbm.getFilterManager().setActiveFilterId("");
			if (filter != null) {
				FilterCollection fc = createFilterCollectionFromCompsResultFilter(resultsLbm, filter, true);
				if (fc != null) {
					FilterManager filterMgr = resultsLbm.getFilterManager();
					if (filterMgr != null) {
						filterMgr.addFilterCollection(fc);
					}
				}
			}

			builder.setLbm(resultsLbm);
			builder.getComputationResultsFromLbm();

			resultsLbm.dispose();
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from " + logBaseFile.getAbsolutePath(),
					e);
		}

	}

	/**
	 * Acts only on the two record builder classes named below. Every NameExpression gets the
	 * directory and doVerify false. With a resultId, the Pattern element's pattern attribute and
	 * its text both get resultId and "_" in front, matching files saved under that execution id;
	 * the text is replaced only when the Pattern element has exactly one child node.
	 */
	public static void updateLbmElement(Document doc, Element elem, String logDirectory, String resultId) {
		Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
		if (builderElem == null) {
			return;
		}

		String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
		if (!classKey.equals("zalmerio.eye.data.log.LogRecordBuilder")
				&& !classKey.equals("zalmerio.eye.data.xml.XMLRecordBuilder")) {
			return;
		}

		Element dsElem = XMLUtil.getElementByTagName(builderElem, "DataSource");
		if (dsElem == null) {
			return;
		}

		List nodeList = XMLUtil.getElementsByTagName(dsElem, "NameExpression");

		Element nexpElem = null;
		Element patternElem = null;
		NodeList patterns;
		Node patternNode = null;
		for (int i = 0; i < nodeList.size(); i++) {
			nexpElem = (Element) nodeList.get(i);
			nexpElem.setAttribute("dir", logDirectory);
			nexpElem.setAttribute("doVerify", "false");

			if (resultId != null && resultId.length() > 0) {
				patternElem = XMLUtil.getElementByTagName(nexpElem, "Pattern");
				if (patternElem != null) {
					String zalmerioPattern = XMLUtil.getAttribute(patternElem, "ZalmerioPattern", null);
					String pattern = XMLUtil.getElementData(patternElem);
					if (zalmerioPattern != null && pattern != null) {
						patternElem.setAttribute("ZalmerioPattern", resultId + PREFIX_NAME_SEP + zalmerioPattern);
						patterns = patternElem.getChildNodes();
						if (patterns != null && patterns.getLength() == 1) {
							patternNode = patterns.item(0);
							patternElem.removeChild(patternNode);
							XMLUtil.setElementValue(patternElem, resultId + PREFIX_NAME_SEP + pattern);
						}
					}

				}
			}
		}

	}

	/**
	 * The template manager and the document builder are created lazily with a double check under a
	 * lock on ComputationResultsBuilder.class. Each call then builds a new manager from the
	 * template's XML, rewritten for this directory and execution id. Returns null when the
	 * template could not be built.
	 */
	public static LogBrowsingManager getCompResultLbm(SiteManagment mgmt, File logComputationBaseDir,
			String executionId) throws Exception {
		if (compResultsLbm == null) {
			synchronized (ComputationResultsBuilder.class) {
				if (compResultsLbm == null) {
					Element elem = mgmt.getBrowserElem("computationResults", true);
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
					compResultsLbm = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem, lbmRequest);

					if (documentBuilder == null) {
						documentBuilder = XMLUtil.createDocumentBuilder();
					}
				}
			}
		}

		if (documentBuilder == null) {
			synchronized (ComputationResultsBuilder.class) {
				if (documentBuilder == null) {
					documentBuilder = XMLUtil.createDocumentBuilder();
				}
			}
		}

		if (compResultsLbm == null) {
			return null;
		}

		Document doc = documentBuilder == null ? XMLUtil.createDocumentBuilder().newDocument()
				: documentBuilder.newDocument();
		Element elem = compResultsLbm.getConfiguration(doc);

		updateLbmElement(doc, elem, logComputationBaseDir.getAbsolutePath(), executionId);
		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
		return (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem, lbmRequest);
	}

	/**
	 * Same scheme as getCompResultLbm for the over-time browser configuration, sharing the same
	 * lock and document builder.
	 */
	public static LogBrowsingManager getCompResultOverTimeLbm(SiteManagment mgmt, File logComputationBaseDir,
			String executionId) throws Exception {
		if (compResultsOverTimeLbm == null) {
			synchronized (ComputationResultsBuilder.class) {
				if (compResultsOverTimeLbm == null) {
					Element elem = mgmt.getBrowserElem("computationResultsOverTime", true);
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
					compResultsOverTimeLbm = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem, lbmRequest);

					if (documentBuilder == null) {
						documentBuilder = XMLUtil.createDocumentBuilder();
					}
				}
			}
		}

		if (documentBuilder == null) {
			synchronized (ComputationResultsBuilder.class) {
				if (documentBuilder == null) {
					documentBuilder = XMLUtil.createDocumentBuilder();
				}
			}
		}

		if (compResultsOverTimeLbm == null) {
			return null;
		}

		Document doc = documentBuilder == null ? XMLUtil.createDocumentBuilder().newDocument()
				: documentBuilder.newDocument();
		Element elem = compResultsOverTimeLbm.getConfiguration(doc);
		updateLbmElement(doc, elem, logComputationBaseDir.getAbsolutePath(), executionId);

		LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
		return (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem, lbmRequest);
	}

	/**
	 * Requires only that the directory has a parent, not that it exists. The filter is converted
	 * with ignoreTime false, so its time range or time frames become date filters on the over-time
	 * records.
	 */
	public static void loadOverTimeData(File logBaseFile, String executionId, ComputationResultsBuilder builder,
			ComputationsResultFilter filter, LogBrowsingManager resultsLbm) {
		if (logBaseFile == null || logBaseFile.getParentFile() == null) {
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();

		try {
			if (resultsLbm == null)
				resultsLbm = getCompResultOverTimeLbm(mgmt, logBaseFile, executionId);

			resultsLbm.getFilterManager().setActiveFilterId("");
			resultsLbm.setUsingProxy(false);

			builder.setLbm(resultsLbm);
			if (filter != null) {
				FilterCollection fc = createFilterCollectionFromCompsResultFilter(resultsLbm, filter, false);
				if (fc != null) {
					FilterManager filterMgr = resultsLbm.getFilterManager();
					if (filterMgr != null) {
						filterMgr.addFilterCollection(fc);
					}
				}
			}

			builder.getComputationResultsFromLbm();

			resultsLbm.dispose();
		} catch (Exception e) {
			log.error("Failed to load computation results log browsing manager from " + logBaseFile.getAbsolutePath(),
					e);
		}

	}

	public static ComputationResults loadSerializedData(File logBaseFile, ComputationsResultFilter filter) {
		return loadSerializedData(logBaseFile, null, filter);
	}

	public static ComputationResults loadSerializedData(File logBaseFile, String executionId,
			ComputationsResultFilter filter) {
		String fileName = createComputationResultsPrefixFileName(executionId, SEIRALIZED_RESULTS_FILE);
		return loadSerializedDataFromFile(logBaseFile, fileName, filter);
	}

	/**
	 * Reads the whole file into memory, which the int cast limits to files under 2 GB, then
	 * gunzips and deserializes it and runs postReadSerializable. With a filter, the result is
	 * narrowed to the filter's time range with ignoreEmpty false, so an empty range still returns
	 * an object; a start not below the end returns null. An exception is logged, and results keeps
	 * whatever was assigned before it.
	 */
	public static ComputationResults loadSerializedDataFromFile(File logBaseFile, String fileName,
			ComputationsResultFilter filter) {
		if (logBaseFile == null) {
			return null;
		}

		File serResultFile = new File(logBaseFile, fileName);

		if (!serResultFile.exists()) {
			return null;
		}

		ObjectInputStream ois = null;
		ComputationResults results = null;
		FileInputStream in = null;
		try {

			in = new FileInputStream(serResultFile);

			byte[] bytes = new byte[(int) serResultFile.length()];
			in.read(bytes);
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
			in.close();
			in = null;
			ois = new ObjectInputStream(new GZIPInputStream(bytesIn));
			results = (ComputationResults) ois.readObject();
			if (results != null) {
				results.postReadSerializable();
			}

			if (results != null && filter != null) {
				results = results.getResultsByTime(filter.getStartTime(), filter.getEndTime(), true, false);
			}
		} catch (Exception e) {
			log.error("Failed to load serialized computation results from file " + serResultFile.getAbsolutePath(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}

			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close serialized computation results stream", e);
				}
			}
		}

		return results;
	}

	/**
	 * With ignoreTime, or no time frames, it returns one collection holding an optional date
	 * filter and the string filter; the date filter is added only when time is not ignored and a
	 * start or end is above 0. Otherwise each long[]{start, end} frame gets its own
	 * date-plus-string collection. These are joined under a MultiFilter, unless there is only one
	 * frame, which is returned directly. Indexing is turned off on whatever is returned.
	 */
	private static FilterCollection createFilterCollectionFromCompsResultFilter(LogBrowsingManager lbm,
			ComputationsResultFilter filter, boolean ignoreTime) {
		if (filter == null) {
			return null;
		}

		FilterCollection fc = null;

		if (ignoreTime || filter.getTimeFrames() == null || filter.getTimeFrames().size() == 0) {
			long startTime = filter.getStartTime();
			long endTime = filter.getEndTime();
			fc = new FilterCollection();
			fc.setId("timeFilterFc");
			fc.setName("Date Filter");

			if (!ignoreTime && (startTime > 0 || endTime > 0)) {

				DateFilter dateFilter = new DateFilter();
				int ind = lbm.getRecordMask().getDateColumnIndex();
				dateFilter.setMinDate(new Date(startTime));
				dateFilter.setMaxDate(new Date(endTime));
				dateFilter.setColInd(ind);
				dateFilter.setIndexing(lbm.getRecordMask());
				fc.addFilter(dateFilter);
			}

			updateStringFilterFromCompsResultFilter(lbm, filter, fc);
		} else {

			FilterManager fMan = new FilterManager();
			MultiFilter mf = new MultiFilter(fMan);
			List timeFrames = filter.getTimeFrames();

			long[] timeFrame = null;
			long startTime;
			long endTime;
			FilterCollection col = null;
			DateFilter dateFilter = null;
			for (int i = 0; i < timeFrames.size(); i++) {
				timeFrame = (long[]) timeFrames.get(i);
				startTime = timeFrame[0];
				endTime = timeFrame[1];

				dateFilter = new DateFilter();
				int ind = lbm.getRecordMask().getDateColumnIndex();
				dateFilter.setMinDate(new Date(startTime));
				dateFilter.setMaxDate(new Date(endTime));
				dateFilter.setColInd(ind);
				dateFilter.setIndexing(lbm.getRecordMask());

				col = new FilterCollection();
				col.setId(String.valueOf(i));
				col.setName(String.valueOf(i));

				col.addFilter(dateFilter);
				updateStringFilterFromCompsResultFilter(lbm, filter, col);

				fMan.addFilterCollection(col);
				mf.addFilteCollection(String.valueOf(i));
			}

			if (timeFrames.size() == 1) {
				fc = col;
			} else {
				fc = new FilterCollection();
				fc.setId("timeFilterFc");
				fc.setName("Date Filter");
				fc.addFilter(mf);
			}

		}

		if (fc != null) {
			fc.setUseIndexing(false);
		}

		return fc;
	}

	/**
	 * Registers two collections on the manager: one matching "Log" with equals on column 1, which
	 * holds the type in the field order written by write, and one holding the given string filter.
	 * An OR MultiFilter over both is added to fc, so Log-type records pass whatever the string
	 * filter says.
	 */
	private static void updateStringFilterFromCompsResultFilter(LogBrowsingManager lbm, ComputationsResultFilter filter,
			FilterCollection fc) {
		StringFilter stringFilter = filter.getStringFilter();

		if (stringFilter != null) {
			// add all items of type Log to have contains filter
			// work properly
			FilterManager mgr = lbm.getFilterManager();
			StringFilter allFilter = new StringFilter();
			allFilter.setOperation("equals");
			FilterField field = new FilterField("Log", false, false);
			allFilter.addField(field);
			allFilter.setForColumns(new int[] { 1 });
			FilterCollection col = new FilterCollection();
			col.setId("Log");
			col.setId("Log");
			col.addFilter(allFilter);
			mgr.addFilterCollection(col);

			col = new FilterCollection();
			col.setId("StringFilter");
			col.setId("StringFilter");
			col.addFilter(stringFilter);
			mgr.addFilterCollection(col);

			MultiFilter mf = new MultiFilter(mgr);
			mf.setBooleanOpAsOR();
			mf.addFilteCollection("Log");
			mf.addFilteCollection("StringFilter");

			fc.addFilter(mf);
		}
	}

	/**
	 * Copies identity, totals, weight, times, steps and execution info. The per-type map is copied
	 * shallowly, and logicDefs is shared. Each child is rebuilt recursively as a base-class copy,
	 * and top results are added through addTopResult, so they are cloned and capped. Parent,
	 * allResult, sourceId and extra data are not copied.
	 */
	public void updateFromComputationResults(ComputationResults compResults) {
		if (compResults == null) {
			return;
		}

		setId(compResults.getId());
		setType(compResults.getType());
		setName(compResults.getName());
		setTotal(compResults.getTotal());
		setDataVolume(compResults.getDataVolume());

		setTotalFiltered(compResults.getTotalFiltered());
		setTotalKnowledgeEvents(compResults.getTotalKnowledgeEvents());
		setTotalAnalyticsEvents(compResults.getTotalAnalyticsEvents());
		setTotalAnomalyEvents(compResults.getTotalAnomalyEvents());
		setTotalProblems(compResults.getTotalProblems());

		setWeight(compResults.getWeight());

		setStartTime(compResults.getStartTime());
		setEndTime(compResults.getEndTime());
		setExecutionTime(compResults.getExecutionTime());
		setDataReadTime(compResults.getDataReadTime());
		setSteps(compResults.getSteps());
		setSavedData(compResults.isSavedData());
		setExecutionInfo(compResults.getExecutionInfo());

		results = compResults.results == null ? null : (HashMap) compResults.results.clone();
		logicDefs = compResults.logicDefs;

		ComputationResults[] overTimeResults = compResults.getResultsOverTime();
		if (resultsOverTime != null) {
			resultsOverTime.clear();
		}

		for (int i = 0; i < overTimeResults.length; i++) {
			ComputationResults r = new ComputationResults();
			r.updateFromComputationResults(overTimeResults[i]);
			addComutationResultsOverTime(r);
		}

		TopComputationResult[] topResults = compResults.getTopResults();
		for (int i = 0; i < topResults.length; i++) {
			addTopResult(topResults[i]);
		}
	}

	/**
	 * Like updateFromComputationResults without identity, children or top results; the argument
	 * must not be null.
	 */
	public void updateValuesFromComputationResults(ComputationResults compResults) {
		setTotal(compResults.getTotal());
		setDataVolume(compResults.getDataVolume());
		setTotalFiltered(compResults.getTotalFiltered());
		setTotalKnowledgeEvents(compResults.getTotalKnowledgeEvents());
		setTotalAnalyticsEvents(compResults.getTotalAnalyticsEvents());
		setTotalAnomalyEvents(compResults.getTotalAnomalyEvents());
		setTotalProblems(compResults.getTotalProblems());
		setWeight(compResults.getWeight());
		setStartTime(compResults.getStartTime());
		setEndTime(compResults.getEndTime());
		setExecutionTime(compResults.getExecutionTime());
		setDataReadTime(compResults.getDataReadTime());
		setSteps(compResults.getSteps());
		setExecutionInfo(compResults.getExecutionInfo());

		results = compResults.results == null ? null : (HashMap) compResults.results.clone();
		logicDefs = compResults.logicDefs;
	}

	/**
	 * Does nothing when this instance's own per-type map is null. Otherwise it shares the source's
	 * map, over-time list, logicDefs and allResult by reference instead of copying them.
	 */
	public void copy(ComputationResults compResults) {
		if (results == null) {
			return;
		}

		setStartTime(compResults.getStartTime());
		setEndTime(compResults.getEndTime());
		setExecutionTime(compResults.getExecutionTime());
		setDataReadTime(compResults.getDataReadTime());

		setId(compResults.getId());
		setName(compResults.getName());
		setType(compResults.getType());
		setSteps(compResults.getSteps());
		setTotal(compResults.getTotal());
		setDataVolume(compResults.getDataVolume());

		setTotalFiltered(compResults.getTotalFiltered());
		setTotalKnowledgeEvents(compResults.getTotalKnowledgeEvents());
		setTotalAnalyticsEvents(compResults.getTotalAnalyticsEvents());
		setTotalAnomalyEvents(compResults.getTotalAnomalyEvents());
		setTotalProblems(compResults.getTotalProblems());
		setExecutionInfo(compResults.getExecutionInfo());

		results = compResults.results;

		resultsOverTime = compResults.resultsOverTime;

		logicDefs = compResults.logicDefs;

		setAllResult(compResults.getAllResult());

		setSavedData(compResults.isSavedData());

		setParent(compResults.getParent());

		setExecStatus(compResults.getExecStatus());
	}

	/**
	 * The key written as the first field of each text line; it maps back to a class through
	 * classKeys.
	 */
	public String getClassKey() {
		return COMPUTATION_RESULTS_CLASS_KEY;
	}

	public static String getClassStringFromKey(String key) {
		return (String) classKeys.get(key);
	}

	public String getAltParentId() {
		return null;
	}

	public String getAltParentType() {
		return null;
	}

	/**
	 * Checks this node, then each ancestor through getParent, and returns the first with the given
	 * type.
	 */
	public static ComputationResults getFirstResultsFromType(ComputationResults results, String type) {
		if (results == null) {
			return null;
		}

		if (results.getType().equals(type)) {
			return results;
		}

		return getFirstResultsFromType(results.getParent(), type);
	}

	public int getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	// just add without checking max number
	public void addTopResultDirectly(TopComputationResult result) {
		// The list is created only for a non-null result, so a null result with no list reaches
		// addTopResultDirectly, which returns before using the list.
		if (result != null && topResults == null) {
			topResults = new ArrayList();
		}

		addTopResultDirectly(result, topResults);
	}

	public void addTopResultDirectly(TopComputationResult result, List topResults) {
		if (result != null) {
			topResults.add(result);
		}
	}

	/**
	 * After adding, both category counters are recounted from the whole list.
	 */
	public void addTopResult(TopComputationResult result) {
		if (result != null && topResults == null) {
			topResults = new ArrayList();
		}

		addTopResult(result, topResults, this);
		updateTopResultsCounters();
	}

	protected void updateTopResultsCounters() {
		int filteredCount = 0;
		int knowledgeCount = 0;
		for (int i = 0; topResults != null && i < topResults.size(); i++) {
			TopComputationResult topResult = (TopComputationResult) topResults.get(i);
			if (AnalyticsTypeHelper.isFilterFromAnyType(topResult.getType())) {
				filteredCount++;
			} else if (topResult.getType().equals("knowledge")) {
				knowledgeCount++;
			}
		}

		topFilteredCount = filteredCount;
		topKnowledgeCount = knowledgeCount;
	}

	/**
	 * A similar entry with the same parent, by identity or parent id, is merged with the new one
	 * and taken out so the merged entry can be placed by rank; otherwise the new one is cloned. It
	 * goes in before the first entry it ranks above. For example, with cap 3 and a list ranked
	 * high, mid, low, a new entry between high and mid lands at index 1, and the list is then cut
	 * back to 3. With a null parent the cap and the append at the end are skipped.
	 */
	public static void addTopResult(TopComputationResult result, List topResults, ComputationResults parent) {
		if (result == null || topResults == null) {
			return;
		}

		// add a first item
		if (topResults.size() == 0) {
			result = (TopComputationResult) result.clone();
			if (parent.isSetTopResultsParent()) {
				result.setParent(parent);
			}

			topResults.add(result);
			parent.updateTopResult(result);

			return;
		}

		// check equals
		boolean added = false;
		boolean foundEquals = false;
		for (int i = 0; i < topResults.size(); i++) {
			TopComputationResult topResult = (TopComputationResult) topResults.get(i);
			if (result.isSimiliar(topResult)
					&& (parent == topResult.getParent() || (parent != null && topResult.getParent() != null
							&& parent.getId().equals(topResult.getParent().getId())))) {
				result = topResult.mergeResults(result);
				topResults.remove(i);
				foundEquals = true;
				break;
			}
		}

		if (!foundEquals) {
			result = (TopComputationResult) result.clone();
		}

		// check sorted
		for (int i = 0; i < topResults.size(); i++) {
			TopComputationResult topResult = (TopComputationResult) topResults.get(i);
			int diff = resultsTopRiskComp.compare(result, topResult);

			if (diff != 1) {
				continue;
			}

			if (parent != null && parent.isSetTopResultsParent()) {
				result.setParent(parent);
			}

			topResults.add(i, result);
			if (parent != null) {
				parent.updateTopResult(result);
			}

			added = true;
			break;
		}

		// recheck for max elements
		if (parent != null) {
			int maxTopResults = parent.getMaxNumberOfTopResults();
			int filteredCount = 0;
			int knowledgeCount = 0;
			if (topResults.size() >= maxTopResults) {
				for (int i = 0; i < topResults.size(); i++) {
					TopComputationResult tmpResult = (TopComputationResult) topResults.get(i);
					if (AnalyticsTypeHelper.isFilterFromAnyType(tmpResult.getType())) {
						filteredCount++;
					} else if (tmpResult.getType().equals("knowledge")) {
						knowledgeCount++;
					}
				}

			}

			// An entry that ranks at or below all others is appended only while the list is under
			// the cap, or while its category (filter or knowledge) has fewer than cap entries. The
			// counts were taken before the append and only when the list was already at the cap.
			if (!added) {
				boolean add = false;
				if (topResults.size() < maxTopResults) {
					add = true;
				} else if (AnalyticsTypeHelper.isFilterFromAnyType(result.getType())
						&& filteredCount < maxTopResults) {
					add = true;
				} else if (result.getType().equals("knowledge")
						&& knowledgeCount < maxTopResults) {
					add = true;
				}

				if (add) {
					if (parent.isSetTopResultsParent()) {
						result.setParent(parent);
					}

					topResults.add(result);
					parent.updateTopResult(result);
				}

			}

			// If either category count is 0, the tail beyond the cap is cut. Otherwise the walk
			// goes from the tail, removing "Filter" and knowledge entries while their counts
			// exceed the cap, and stops once both are within it.
			if (topResults.size() > maxTopResults) {
				if (filteredCount == 0 || knowledgeCount == 0) {
					for (int i = topResults.size() - 1; i >= maxTopResults; i--) {
						topResults.remove(i);
					}
				} else {
					for (int i = topResults.size() - 1; i >= 0; i--) {
						if (filteredCount < maxTopResults
								&& (knowledgeCount < maxTopResults || knowledgeCount == 0)) {
							break;
						}

						TopComputationResult tmpResult = (TopComputationResult) topResults.get(i);
						if (tmpResult.getType().equals("Filter") && filteredCount > maxTopResults) {
							topResults.remove(i);
							filteredCount -= 1;
						} else if (tmpResult.getType().equals("knowledge")
								&& knowledgeCount > maxTopResults) {
							topResults.remove(i);
							knowledgeCount -= 1;
						}
					}
				}

			}
		}
	}

	/**
	 * Hook called for each top result placed in the list; it does nothing in this class.
	 */
	protected void updateTopResult(TopComputationResult topResult) {

	}

	public TopComputationResult[] getTopResults() {
		return topResults == null ? new TopComputationResult[0]
				: (TopComputationResult[]) topResults.toArray(new TopComputationResult[topResults.size()]);
	}

	public void updateTopResults() {
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public boolean isFixedData() {
		return isFixedData;
	}

	/**
	 * Passes the flag down through every child recursively.
	 */
	public void setFixedData(boolean isFixedData) {
		this.isFixedData = isFixedData;
		ComputationResults[] results = getResultsOverTime();

		for (int i = 0; i < results.length; i++) {
			ComputationResults computationResults = results[i];
			computationResults.setFixedData(isFixedData);
		}
	}

	public boolean isFixedAfterUpdate() {
		return fixedAfterUpdate;
	}

	public void setFixedAfterUpdate(boolean fixedAfterUpdate) {
		this.fixedAfterUpdate = fixedAfterUpdate;
	}

	public boolean isSetTopResultsParent() {
		return setTopResultsParent;
	}

	/**
	 * Passes the flag down through every child recursively.
	 */
	public void setSetTopResultsParent(boolean setTopResultsParent) {
		this.setTopResultsParent = setTopResultsParent;

		if (resultsOverTime != null) {
			for (int i = 0; i < resultsOverTime.size(); i++) {
				((ComputationResults) resultsOverTime.get(i)).setSetTopResultsParent(setTopResultsParent);
			}
		}
	}

	public boolean isClearTopResultParentOnSeralization() {
		return clearTopResultParentOnSeralization;
	}

	public void setClearTopResultParentOnSeralization(boolean clearTopResultParentOnSeralization) {
		this.clearTopResultParentOnSeralization = clearTopResultParentOnSeralization;
	}

	public int getMaxNumberOfTopResults() {
		return maxNumberOfTopResults;
	}

	public void setMaxNumberOfTopResults(int maxNumberOfTopResults) {
		this.maxNumberOfTopResults = maxNumberOfTopResults;
	}

	/**
	 * Prepares this instance and one level of children; the children's own children are not
	 * visited.
	 */
	public void preWriteSerializable() {
		preWriteSerializableBasic();
		preWriteSerializableOverTime();
	}

	/**
	 * Empty maps and lists are set to null, and topResults is trimmed to its size, so less is
	 * written. When clearTopResultParentOnSeralization is set, each top result's parent is cleared
	 * so it does not pull its parent's object graph into the stream.
	 */
	public void preWriteSerializableBasic() {

		if (this.results != null && this.results.size() > 0) {
			ComputationResult[] results = getResults();
			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					ComputationResult computationResult = results[i];
					computationResult.preWriteSerializable();
				}

				if (results.length == 0) {
					this.results = null;
				}
			}
		} else {
			this.results = null;
		}

		ComputationResult allResult = getAllResult();
		if (allResult != null) {
			allResult.preWriteSerializable();
		}

		if (topResults != null && topResults.size() > 0) {
			TopComputationResult[] topResult = getTopResults();
			if (topResults != null) {
				for (int i = 0; i < topResult.length; i++) {
					TopComputationResult computationResults = topResult[i];
					if (isClearTopResultParentOnSeralization()) {
						computationResults.setParent(null);
					}

					computationResults.preWriteSerializable();
				}

				if (topResult.length == 0) {
					topResults = null;
				} else {
					topResults.trimToSize();
				}
			}
		} else {
			topResults = null;
		}

		if (logicDefs != null && logicDefs.size() > 0) {
			Iterator iterator = logicDefs.values().iterator();
			while (iterator.hasNext()) {
				LogicDefData def = (LogicDefData) iterator.next();
				def.preWriteSerializable();
			}
		} else {
			logicDefs = null;
		}

	}

	public void preWriteSerializableOverTime() {
		ComputationResults[] overTimeResult = getResultsOverTime();
		if (overTimeResult != null) {
			for (int i = 0; i < overTimeResult.length; i++) {
				ComputationResults computationResults = overTimeResult[i];
				computationResults.preWriteSerializableBasic();
			}

		}
	}

	/**
	 * Mirrors preWriteSerializable: this instance, then one level of children.
	 */
	public void postReadSerializable() {
		postReadSerializableBasic();
		postReadSerializableOverTime();
	}
	
    /**
     * Runs id, name, type and sourceId through the shared memory cache's getObject and keeps the
     * returned values.
     */
    protected void updateMemoryCache() {
    	ZalmeRioMemoryCache memory = ZalmeRioMemoryCache.getInstance();
    	this.id = (String)memory.getObject(id, id, 1, true);
    	this.name = (String)memory.getObject(name, name, 1, true);
    	this.type = (String)memory.getObject(type, type, 1, true);
    	this.sourceId = (String)memory.getObject(sourceId, sourceId, 1, true);
    }

	public void postReadSerializableBasic() {
		if (this.results != null) {
			ComputationResult[] results = getResults();
			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					ComputationResult computationResult = results[i];
					computationResult.postReadSerializable();
				}
			}
		}
		
		// For Log results, the name is refreshed from the current site module member; on
		// IOException, or when no member is found, the stored name stays.
		if (this.type != null && type.equals("Log")) {
	        ModuleMember mm;
	        try {
	            mm = SiteManagment.getInstance().getModuleMember(this.id);
	            if (mm != null) {
	                this.name = mm.getName();
	            }
	        } catch (IOException e) {
	        }
		}
		
		
		
		ComputationResult allResult = getAllResult();
		if (allResult != null) {
			allResult.postReadSerializable();
		}

		if (topResults != null && topResults.size() > 0) {
			Object obj = topResults.get(0);
			// A list holding ComputationResults objects instead of top results is converted
			// through createTopComputationResult, dropping null returns.
			if (obj instanceof ComputationResults) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < topResults.size(); i++) {
					ComputationResults compResults = (ComputationResults) topResults.get(i);
					TopComputationResult r = compResults.createTopComputationResult();
					if (r != null) {
						list.add(r);
					}

				}

				topResults = list;
			}

			TopComputationResult[] topResult = getTopResults();
			int filteredCount = 0;
			int knowledgeCount = 0;
			if (topResults != null) {
				for (int i = 0; i < topResult.length; i++) {
					TopComputationResult computationResults = topResult[i];
					// Each top result gets this instance's id as a source, and the counters are
					// recounted here by matching the literal "Filter" and "knowledge" types.
					computationResults.postReadSerializable();
					computationResults.addSource(getId());

					if (computationResults.getType().equals("Filter")) {
						filteredCount++;
					} else if (computationResults.getType().equals("knowledge")) {
						knowledgeCount++;
					}
				}
			}

			topFilteredCount = filteredCount;
			topKnowledgeCount = knowledgeCount;
		}

		if (logicDefs != null) {
			Iterator iterator = logicDefs.values().iterator();
			while (iterator.hasNext()) {
				LogicDefData def = (LogicDefData) iterator.next();
				def.postReadSerializable();
			}
		}

		// These fields are transient, so deserialization leaves them false and 0; a cap of 0 would
		// make addTopResult trim every list, so the defaults are put back here.
		setTopResultsParent = true;
		clearTopResultParentOnSeralization = true;
		maxNumberOfTopResults = MAX_NUMBER_OF_TOP_RESULTS;
		
		updateMemoryCache();
	}

	/**
	 * Runs the basic post-read on one level of children.
	 */
	public void postReadSerializableOverTime() {
		ComputationResults[] overTimeResult = getResultsOverTime();
		if (overTimeResult != null) {
			for (int i = 0; i < overTimeResult.length; i++) {
				ComputationResults computationResults = overTimeResult[i];
				computationResults.postReadSerializableBasic();
			}

		}
	}

	public ComputationResultsPersistency createComputationResultsPersistency() {
		return createComputationResultsPersistency(false);
	}

	/**
	 * Builds the persistency object from this instance and copies in the data read time.
	 */
	public ComputationResultsPersistency createComputationResultsPersistency(boolean isOverTime) {
		ComputationResultsPersistency compResultsPersistency = createComputationResultsPeristency();
		compResultsPersistency.setReadTime(dataReadTime);
		return compResultsPersistency;
	}

	public ComputationResultsPersistency createComputationResultsPeristency() {
		return new ComputationResultsPersistency(this);
	}

	public boolean isWriteExtraDataForOverTime() {
		return writeExtraDataForOverTime;
	}

	public void setWriteExtraDataForOverTime(boolean writeExtraDataForOverTime) {
		this.writeExtraDataForOverTime = writeExtraDataForOverTime;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public long getDataReadTime() {
		return dataReadTime;
	}

	public void setDataReadTime(long dataReadTime) {
		this.dataReadTime = dataReadTime;
	}

	public ExecutionInfo getExecutionInfo() {
		return executionInfo;
	}

	public void setExecutionInfo(ExecutionInfo executionInfo) {
		this.executionInfo = executionInfo;
	}

	/**
	 * Only total and totalProblems count; for example, total 0, totalFiltered 5 and totalProblems
	 * 0 is empty.
	 */
	public boolean isEmpty() {
		return getTotal() == 0 && getTotalProblems() == 0;
	}

	/**
	 * A null name is looked up from the id and type, and null is returned if none is found. The
	 * instance is fixed, so updateData leaves it unchanged.
	 */
	public static ComputationResults getEmptyComputationResults(String type, String id, String name, long startTime,
			long endTime) {
		if (name == null) {
			name = ZalmeRioObjectTypes.getName(id, type);
			if (name == null) {
				return null;
			}
		}

		ComputationResults empty = new ComputationResults();
		empty.setId(id);
		empty.setType(type);
		empty.setName(name);
		empty.setFixedData(true);
		empty.setStartTime(startTime);
		empty.setEndTime(endTime);
		return empty;
	}

	/**
	 * Same as getEmptyComputationResults, but returns a MultiHostComputationResults.
	 */
	public static MultiHostComputationResults getEmptyHostComputationResults(String type, String id, String name, long startTime,
			long endTime) {
		if (name == null) {
			name = ZalmeRioObjectTypes.getName(id, type);
			if (name == null) {
				return null;
			}
		}

		MultiHostComputationResults empty = new MultiHostComputationResults();
		empty.setId(id);
		empty.setType(type);
		empty.setName(name);
		empty.setFixedData(true);
		empty.setStartTime(startTime);
		empty.setEndTime(endTime);
		return empty;
	}

	public TopComputationResult createTopComputationResult() {
		return createBasicTopComputationResult();
	}

	/**
	 * The weight is cast to short, which drops the fraction; for example, 4.7 becomes 4, and -1
	 * stays -1. The source is added only when sourceId is non-empty.
	 */
	protected TopComputationResult createBasicTopComputationResult() {
		TopComputationResult result = new TopComputationResult();
		result.setId(getId());
		result.setName(getName());
		result.setParent(this);
		result.setTotal(getTotal());
		result.setDataVolume(getDataVolume());
		result.setWeight((short) getWeight());
		result.setType(getType());
		result.setStartTime(getStartTime());
		if (getSourceId() != null && getSourceId().length() > 0) {
			result.addSource(getSourceId());
		}
		return result;
	}

	/**
	 * Clears the list in place; clones made by clone() share this list, so they see it empty too.
	 */
	public void clearTopResults() {
		if (topResults != null) {
			topResults.clear();
		}

		topFilteredCount = 0;
		topKnowledgeCount = 0;
	}

	public boolean isSaveSerializedOriginal() {
		return saveSerializedOriginal;
	}

	public void setSaveSerializedOriginal(boolean saveSerializedOriginal) {
		this.saveSerializedOriginal = saveSerializedOriginal;
	}

	/**
	 * Subtracts at the top level, then matches children by equal start and end. Each child is
	 * cloned into the copy's own list, so this instance's children are unchanged. The scan index j
	 * is not reset between children, so matching relies on both lists running in the same order
	 * with a counterpart for each child here; once a scan runs off the end, the later children are
	 * left unchanged.
	 */
	public ComputationResults subtract(ComputationResults resultsToSubtract) {
		ComputationResults results = (ComputationResults) this.clone();
		ComputationResults[] resultsOverTime = results.getResultsOverTime();
		ComputationResults[] resultsToSubtractOverTime = resultsToSubtract.getResultsOverTime();

		results.subtract0(resultsToSubtract);
		if (resultsOverTime != null && resultsOverTime.length > 0) {
			for (int i = 0, j = 0; i < resultsOverTime.length; i++) {
				ComputationResults cr0 = (ComputationResults) resultsOverTime[i].clone();
				results.resultsOverTime.set(i, cr0);
				long start = cr0.getStartTime();
				long end = cr0.getEndTime();
				for (; j < resultsToSubtractOverTime.length; j++) {
					ComputationResults cr1 = resultsToSubtractOverTime[j];
					if (cr1.getStartTime() == start && cr1.getEndTime() == end) {
						cr0.subtract0(cr1);
						break;
					}
				}
			}
		}

		results.updateData();
		return results;
	}

	/**
	 * Counters may go negative, for example a total of 3 minus 5 gives -2; only data volume is
	 * held at 0. Weight is subtracted too, so 5 minus 7 gives -2.
	 */
	protected void subtract0(ComputationResults results) {
		if (results == null) {
			return;
		}

		setTotal(getTotal() - results.getTotal());
		long dataVolume = getDataVolume() - results.getDataVolume();
		if (dataVolume < 0) {
			dataVolume = 0;
		}
		setDataVolume(dataVolume);
		setTotalFiltered(getTotalFiltered() - results.getTotalFiltered());
		setTotalKnowledgeEvents(getTotalKnowledgeEvents() - results.getTotalKnowledgeEvents());
		setTotalAnalyticsEvents(getTotalAnalyticsEvents() - results.getTotalAnalyticsEvents());
		setTotalAnomalyEvents(getTotalAnomalyEvents() - results.getTotalAnomalyEvents());
		setTotalProblems(getTotalProblems() - results.getTotalProblems());
		setWeight(getWeight() - results.getWeight());
	}
}
