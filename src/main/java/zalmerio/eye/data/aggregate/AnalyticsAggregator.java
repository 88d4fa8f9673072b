/*
 * Passes each record to an AnalyticsUnit, which init builds from the log id, the log name and the
 * first DateFilter of the time rule. It keeps one result per enabled time unit (minute, hour, day,
 * all) in resultsMap. The finest enabled unit becomes the current result and minimalUnit.
 * mergeResults for a unit hands over that unit's result and installs a fresh one. At doFinal the
 * unit's results are updated, error data are written to a file, and the execution result is
 * registered with ComputationExecutionManager.
 */
package zalmerio.eye.data.aggregate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.analytics.AnalyticsManager;
import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.AnalyticsUnit;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.common.AnalyticsManagerRequest;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsRequest;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.data.aggregate.admin.AnalyticsAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ExecutionResult;

public class AnalyticsAggregator extends AbstractLogAggregator {

	public static final String ANALYTICS_AGGREGATOR_TYPE = "ANALYTICS_AGGREGATOR";

	protected AnalyticsAggConf analyticsAggregationConf = null;
	protected AnalyticsUnit analyticsUnit = null;
	protected AnalyticsMetaData analyticsMetaData = null;
	protected AnalyticsAggregationResult analyticsAggregationResult = null;
	protected HashMap resultsMap = new HashMap();
	protected String minimalUnit = null;

	public void aggregateResult(zalmerio.eye.data.Record rec, AggregationInfo info) {
		// Records are dropped while no analytics unit exists, for example before init has run.
		if (analyticsUnit == null)
			return;
		analyticsUnit.analyze(rec, analyticsMetaData);
	}

	public void createResult() {
		// Only the first enabled unit, checked from finest to coarsest, becomes current. With
		// minutes off and hours and days on, "hour" becomes the result and minimalUnit, while
		// "day" is only stored in resultsMap. If no unit is enabled, minimalUnit stays null.
		boolean setResult = true;
		if (conf.isMinDis()) {
			createResult("minute", setResult);
			minimalUnit = "minute";
			setResult = false;

		}
		if (conf.isHourDis()) {
			createResult("hour", setResult);
			if (setResult)
				minimalUnit = "hour";
			setResult = false;
		}
		if (conf.isDayDis()) {
			createResult("day", setResult);
			if (setResult)
				minimalUnit = "day";
			setResult = false;
		}
		if (conf.isTotal()) {
			createResult("all", setResult);
			if (setResult)
				minimalUnit = "all";
			setResult = false;
		}

	}

	public void createResult(String unit, boolean setResult) {
		AnalyticsAggregationResult r = createEmptyResult(unit);
		if (r != null)
			resultsMap.put(unit, r);
		// Only the current unit replaces the inherited result. Coarser units are reached through
		// resultsMap.
		if (setResult) {
			analyticsAggregationResult = r;
			result = analyticsAggregationResult;
		}
	}

	public AnalyticsAggregationResult createEmptyResult() {
		return new AnalyticsAggregationResult(
				getKey());
	}

	public AnalyticsAggregationResult createEmptyResult(String unit) {
		// Resets the analytics unit's result for this time unit, then wraps it twice, each time
		// under the same constant key: first in an AggregationResultData, then in the aggregation
		// result.
		AnalyticsResult analyticsResult = analyticsUnit.resetResult(unit);
		AnalyticsAggregationResult result = new AnalyticsAggregationResult(
				getKey());

		AggregationResultData resultData = new AggregationResultData();
		resultData.addResultParameter(
				AnalyticsAggregationResult.ANALYTICS_AGGREGATION_RESULT_KEY,
				analyticsResult);
		result.put(AnalyticsAggregationResult.ANALYTICS_AGGREGATION_RESULT_KEY,
				resultData);

		return result;
	}

	public void resetResult() {
		// Rebuilds the finest unit and makes it current again. The unit-specific overload below
		// stores a fresh result without changing the current one.
		createResult(minimalUnit, true);
	}

	public void resetResult(String unit) {
		createResult(unit, false);
	}

	public AggregationResult mergeResults(AggregationResult[] results) {
		return null;
	}

	public AggregationResult mergeResults(AggregationResult[] results,
			String unit) {
		// The results argument is ignored. The call returns what has accumulated for the unit
		// since the last call and resets it. An unconfigured unit yields null and nothing is
		// reset.
		AnalyticsAggregationResult result = getResult(unit);
		if (result != null)
			resetResult(unit);
		return result;
	}

	public AnalyticsAggregationResult getResult(String unit) {
		return (AnalyticsAggregationResult) resultsMap.get(unit);
	}

	protected void doFinal() {
		// The analytics results are brought up to date before saving, so that the saved data
		// reflect the final state.
		super.doFinal();
		analyticsUnit.updateResults();
		saveResults();
	}

	protected void saveResults() {
		HashMap analyzersResults = analyticsUnit.getAnalyzersResults();
		Iterator it = null;
		List analyzerResults = null;
		List errorDatas = new ArrayList();
		// Flattens each analyzer's list into one list. Sorting relies on the elements' natural
		// ordering.
		for (it = analyzersResults.values().iterator(); it.hasNext();) {
			analyzerResults = (List) it.next();
			errorDatas.addAll(analyzerResults);
		}

		if (errorDatas.size() > 1) {
			Collections.sort(errorDatas);
		}

		// One millisecond timestamp serves as both the execution id and the execution time.
		long executionId = System.currentTimeMillis();
		ExecutionResult executionResult = ExecutionResult
				.generateFromAnalyticsUnit(analyticsUnit);
		executionResult.setExecutionId(String.valueOf(executionId));
		executionResult.setExecutionTime(executionId);

		ComputationExecutionManager compExecMgr = ComputationExecutionManager
				.getInstance();

		File baseDir = compExecMgr.getBaseDir(
				4, executionResult.getId());
		if (!baseDir.exists()) {
			// If the base directory cannot be created, the method returns and the execution result
			// is never registered.
			if (!baseDir.mkdirs()) {
				log.error("Failed to create directory " + baseDir);
				return;
			}
		}

		// The execution subdirectory and the error log are created only when there are error data.
		if (errorDatas.size() > 0) {
			File executionDir = new File(baseDir, Long.toString(executionId));
			if (!executionDir.exists()) {
				if (!executionDir.mkdirs()) {
					log.error("Failed to create execution directory "
							+ executionDir);
					return;
				}
			}
			File resultFile = new File(executionDir,
					"analyzerErrorDataResults.log");

			FileOutputStream fos = null;
			AnalyzerErrorData errorData = null;
			try {
				fos = new FileOutputStream(resultFile);
				for (int i = 0; i < errorDatas.size(); i++) {
					errorData = (AnalyzerErrorData) errorDatas.get(i);
					errorData.write(fos);
				}

			} catch (Exception e) {
				// Write failures are only logged, so the execution result below is still
				// registered.
				log.error("Failed to save results to " + resultFile, e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						log.error("Failed to save results to " + resultFile, e);
					}
				}
			}
		}
		compExecMgr.addExecutionResult(4,
				executionResult.getId(), executionResult);
	}

	public void init(LogAggregationConf conf) {
		super.init(conf);
		analyticsAggregationConf = conf.getAnalyticsConf();
		initAnalyticsUnit();
	}

	protected void initAnalyticsUnit() {
		List logIds = new ArrayList();
		logIds.add(logId);

		List logNames = new ArrayList();
		// The request covers exactly one log: this aggregator's log id and the name of the
		// configuration's external log.
		logNames.add(((LogAggregationConf) conf).externalLbm.getName());

		AnalyticsManager analyticsManager = AnalyticsManager.getInstance();

		AnalyticsManagerRequest managerRequest = new AnalyticsManagerRequest();
		managerRequest.setLogIds(logIds);
		managerRequest.setLogNames(logNames);

		FilterCollection fc = ((LogAggregationConf) conf).getTimeRule();
		// Only the first DateFilter of the time rule is used; a missing or empty list leaves no
		// time filter.
		List dateFilters = fc.getByName("DateFilter");
		DateFilter df = (dateFilters == null || dateFilters.isEmpty()) ? null : (DateFilter) dateFilters
				.get(0);
		if (df != null) {
			managerRequest.setTimeFilter(df);
		}

		AnalyticsRequest analyticsRequest = analyticsManager
				.createAnalyticsRequest(managerRequest);
		analyticsUnit = analyticsManager.getAnalyticsUnit(analyticsRequest);

		// Without an analytics configuration, the metadata stays null and is passed to analyze as
		// null.
		if (analyticsAggregationConf != null)
			setAnalyticsMetaData(analyticsAggregationConf
					.getAnalyticsMetaData());
	}

	public String getKey() {
		return ANALYTICS_AGGREGATOR_TYPE;
	}

	public AnalyticsMetaData getAnalyticsMetaData() {
		return analyticsMetaData;
	}

	public void setAnalyticsMetaData(AnalyticsMetaData analyticsMetaData) {
		this.analyticsMetaData = analyticsMetaData;
	}

}
