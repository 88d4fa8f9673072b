/*
 * Runs a knowledge aggregation over one log and turns the matches into a report result. run opens
 * the log's browsing manager and adjusts the configuration, then drives an AggregationManager,
 * which is stored in mgr while it runs. It copies the "all" frame into the global result and each
 * enabled minute, hour or day series into per-frame results through the two static helpers. Both
 * helpers sort matches with knowledgeCompare. getMergeKey joins the log id and data filters, and
 * mergeTasks folds tasks into a MergeLogAggCaseTask.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.KnowledgeAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggSourceInfo;
import zalmerio.eye.reports.agg.result.AggTimeKnowledgeResult;
import zalmerio.eye.reports.agg.result.KnowledgeSourceInfo;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;

public class LogKnowledgeAggCaseTask extends AggCaseTask {

	/**
	 * Puts higher risk type first, then higher match total, with nulls last.
	 */
	public final static Comparator knowledgeCompare=new KnowledgeComparator();

	/**
	 * Groups entries by source report name and id before applying the same risk-then-total order.
	 */
	public final static Comparator knowledgePrintCompare=new KnowledgePrintComparator();

	@Override
	public AggCaseDefinition getCaseDefinition() {
		return getAggSubReport().getKnowledgeById(getCaseId());
	}
	
	@Override
	protected AggCaseResult createDefaultAggCaseResult() {
		AggKnowledgeResult aggKnowledgeResult = new AggKnowledgeResult();
		// With no displayRule, the result keeps its own default number of results to display.
		if (displayRule != null)
			aggKnowledgeResult.setResultsToDisplay(displayRule
					.getResultsToDisplay());
		return aggKnowledgeResult;
	}
	
	@Override
	protected void updateSourceInfo(AggSourceInfo sourceInfo) {
		super.updateSourceInfo(sourceInfo);
		LogAggregationConf logConf = (LogAggregationConf) getConf();
		if (logConf != null) {
			sourceInfo.setSourceType("log");
			String logId = logConf.getLogId();
			if (logId != null) {
				sourceInfo.setSourceId(logId);
			}

		}
	}
	
	@Override
	protected AggSourceInfo createSourceInfo() {
		return new KnowledgeSourceInfo();
	}

	@Override
	public void run(JobStatus jobStatus) {
		AggKnowledgeResult knowledgeResult = (AggKnowledgeResult) result;
		// When result is already set, it is only registered with the sub-report runtime and no
		// aggregation runs.
		if (result != null) {
			getAggSubReportRuntime().addReportTypeResult(knowledgeResult);
			return;
		}


		LogAggregationConf conf = (LogAggregationConf) getConf();
		String logId = conf.getLogId();
		AggReport aggReport=(AggReport)getAggSubReport().getReport();
		if (logId == null) {
			log.error("No log id for merge log agg case task");
			return;
		}
		conf.setLogId(logId);
		LogBrowsingManager lbm = null;
		// Lookup exceptions are swallowed, so they end in the null check below, which logs and
		// returns.
		try {
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		} catch (Exception e) {

		}
		if (lbm == null) {
			log.info("No log was found for id " + logId);
			return;
		}
		// A date column index of -1 means records carry no date, so minute, hour and day splits
		// cannot be built.
		boolean noDate = lbm.getRecordMask().getDateColumnIndex() == -1;
		
		
		// result is null at this point, so it must be created here and then re-read into
		// knowledgeResult before registering.
		updateAggCaseResult();
		knowledgeResult = (AggKnowledgeResult) result;
		getAggSubReportRuntime().addReportTypeResult(knowledgeResult);
		
		updateAggregationConf(conf,aggReport);
		// This runs after updateAggregationConf, so for dateless logs it overrides the report's
		// distribution settings and leaves only the total.
		if (noDate) {
			conf.setMinDis(false);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setTotal(true);
		}
		conf.setExternalLbm(lbm);
		// The report's time rule is cloned rather than handed to the conf directly.
		if (aggReport.getTimeRule()!=null)
			conf.setTimeRule((FilterCollection)aggReport.getTimeRule().clone());

		// The caller's status handler is saved so the finally block can put it back after the
		// per-case handler is installed.
		JobStatusHandler currHandler=(jobStatus==null)?null:jobStatus.getStatuseHandler();

		try {
			synchronized(this)
			{
				mgr = new AggregationManager(conf);
			}
			
			mgr.init();
			JobStatusHandler handler=createJobStatusHandler("Processing case "+result.getName(),mgr.getTag().getStatus());
			if (jobStatus!=null)
				jobStatus.setStatusHandler(handler);


			try {
				mgr.aggregate(false, false);
			} catch (Exception e) {
				log.error("Failed to aggregate " + getCaseId(), e);
				return;
			}
			// A cancelled run returns before any frame results are added.
			if (isCanceled)
				return;


			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			
			TimeFrameAggregatorResult[] results;

			results = timeFramesResults
					.getTimeFrameResults("all");

			// The global start, end and match list come from the first "all" frame only.
			if (results != null && results.length > 0) {
				addGlobalTimeFrameResults(knowledgeResult, conf, results, mgr);
			}


			if (conf.isMinDis()) {
				results = timeFramesResults
						.getTimeFrameResults("minute");
				addTimeFrameResults(knowledgeResult, conf,
						"minute", results, mgr);
			}
			if (conf.isHourDis()) {
				results = timeFramesResults
						.getTimeFrameResults("hour");
				addTimeFrameResults(knowledgeResult, conf,
						"hour", results, mgr);
			}
			if (conf.isDayDis()) {
				results = timeFramesResults
						.getTimeFrameResults("day");
				addTimeFrameResults(knowledgeResult, conf,
						"day", results, mgr);
			}
			// The "all" frame is also added as a frame series so a dateless or total-only result
			// still gets frame data and a default frame key.
			if (noDate || onlyTotal()) {
				results = timeFramesResults
						.getTimeFrameResults("all");
				addTimeFrameResults(knowledgeResult, conf,
						"all", results, mgr);
			}
			if (!isCanceled)
				updateStatus(knowledgeResult);

		} finally {
			// The browsing manager is disposed and the status handler restored on every exit once
			// aggregation setup has begun, including failed or cancelled runs.
			if (lbm != null)
				lbm.dispose();
			
			if (jobStatus!=null)
				jobStatus.setStatusHandler(currHandler);
		}
		
		synchronized(this)
		{
			mgr = null;
		}


	}

	public static void addGlobalTimeFrameResults(AggKnowledgeResult result,
			LogAggregationConf conf, TimeFrameAggregatorResult[] results,
			final AggregationManager mgr) {
		// Only results[0] is read, so the caller must pass a non-empty array.
		result.setStartTime(results[0].getStartTime());
		result.setEndTime(results[0].getEndTime());
		KnowledgeAggregationResult cresult = mgr
				.getKnowResult(results[0]);
		// A null knowledge result gives no keys, so the result gets an empty match list.
		String[] keys = cresult == null ? new String[0] : cresult
				.getResultDataKeys();
		ArrayList list = new ArrayList();
		for (int z = 0; z < keys.length; z++) {
			String key = keys[z];
			AggregationResultData data = cresult.getResultData(key);
			KnowledgeResult r = (KnowledgeResult) data
					.getResultParameter("KNOWLEDGE_RESULT");
			Long lx = (Long) data
					.getResultParameter("TOTAL_MATCH_LONG");
			// Entries missing either the knowledge result or the match count are skipped rather
			// than counted as zero.
			if (r == null || lx == null)
				continue;
			list.add(new AggKnowledgeData(r, lx.longValue()));
		}
		AggKnowledgeData[] kresults = (AggKnowledgeData[]) list
				.toArray(new AggKnowledgeData[list.size()]);
		Arrays.sort(kresults, knowledgeCompare);
		for (int i = 0; i < kresults.length; i++) {
			result.addKnowledgeResult(kresults[i]);
		}
	}

	public static void addTimeFrameResults(AggKnowledgeResult result,
			LogAggregationConf conf, String key,
			TimeFrameAggregatorResult[] results, final AggregationManager mgr) {

		if (results != null && results.length > 0) {
			// Each time frame becomes its own AggTimeKnowledgeResult tagged with the parent's id,
			// filled and sorted the same way as the global list.
			for (int i = 0; i < results.length; i++) {
				AggTimeKnowledgeResult timeResult = new AggTimeKnowledgeResult(
						result.getId());
				timeResult.setStartTime(results[i].getStartTime());
				timeResult.setEndTime(results[i].getEndTime());
				KnowledgeAggregationResult cresult = mgr
						.getKnowResult(results[i]);
				String[] keys = cresult == null ? new String[0] : cresult
						.getResultDataKeys();
				ArrayList list = new ArrayList();
				for (int z = 0; z < keys.length; z++) {
					String resultKey = keys[z];
					AggregationResultData data = cresult
							.getResultData(resultKey);
					KnowledgeResult r = (KnowledgeResult) data
							.getResultParameter("KNOWLEDGE_RESULT");
					Long lx = (Long) data
							.getResultParameter("TOTAL_MATCH_LONG");
					if (r == null || lx == null)
						continue;
					list.add(new AggKnowledgeData(r, lx.longValue()));
				}
				AggKnowledgeData[] kresults = (AggKnowledgeData[]) list
						.toArray(new AggKnowledgeData[list.size()]);
				Arrays.sort(kresults, knowledgeCompare);
				for (int j = 0; j < kresults.length; j++) {
					timeResult.addKnowledgeResult(kresults[j]);
				}
				result.addFrameCaseResult(key, timeResult);
			}
			// Set only when results exist; run calls minute, hour, day, then all, so the last
			// non-empty series becomes the default frame key.
			result.setDefaultFrameKey(key);
		}
	}
	@Override
	public String getMergeKey() {
		if (isUseInMerge()) {
			LogAggregationConf conf=(LogAggregationConf)getConf();

			// Example: log id "L1" with filters {"a","b"} gives "L1_a_b"; an empty filter array
			// leaves "L1".
			String result=conf==null?null:conf.getLogId();
			if (conf!=null&&conf.getDataFilters()!=null)
			{
				String[] filters=conf.getDataFilters();
				StringBuffer filtersKey=new StringBuffer();
				for (int i=0;i<filters.length;i++)
				{
					filtersKey.append("_"+filters[i]);
				}
				if (filtersKey.length()>0)
				result=result+filtersKey;
			}

			return result;
		} else
			return null;
	}

	@Override
	public AggCaseTask mergeTasks(AggCaseTask task) {
		// The merged task is built from this task, and the other task is appended to it.
		MergeLogAggCaseTask result = new MergeLogAggCaseTask(this);
		result.appendAggCaseTask(task);
		return result;
	}

	static class KnowledgeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return 1;
			if (o2 == null)
				return -1;
			AggKnowledgeData result1 = (AggKnowledgeData) o1;
			AggKnowledgeData result2 = (AggKnowledgeData) o2;
			// Subtracting result1's risk type from result2's puts higher risk first: risk types 3
			// (o1) and 1 (o2) give 1 - 3 = -2, so the result is -1 and o1 sorts ahead.
			long diff1 = HealthViewRiskModel.getInstance().getRiskType(
					result2.getKnowledgeResult().getRiskLevel())
					- HealthViewRiskModel.getInstance().getRiskType(
							result1.getKnowledgeResult().getRiskLevel());
			// Only the sign of the long difference is returned, so large totals are never
			// truncated to int.
			int result = diff1 < 0 ? -1 : (diff1 == 0 ? 0 : 1);
			if (result == 0) {

				long diff2 = result2.getTotal() - result1.getTotal();
				result = diff2 < 0 ? -1 : (diff2 == 0 ? 0 : 1);

			}
			return result;
		}
	}

	static class KnowledgePrintComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if (o1 == o2)
				return 0;
			if (o1 == null)
				return 1;
			if (o2 == null)
				return -1;
			AggKnowledgeData result1 = (AggKnowledgeData) o1;
			AggKnowledgeData result2 = (AggKnowledgeData) o2;
			long diff = 0;
			String source1Name = null;
			String source1Id = null;
			if (result1.getSourceUnit() != null
					&& result1.getSourceUnit().getReport() != null) {
				source1Name = result1.getSourceUnit().getReport()
						.getReportName();
				source1Id = result1.getSourceUnit().getReport().getId();
			}

			String source2Name = null;
			String source2Id = null;
			if (result2.getSourceUnit() != null
					&& result2.getSourceUnit().getReport() != null) {
				source2Name = result2.getSourceUnit().getReport()
						.getReportName();
				source2Id = result2.getSourceUnit().getReport().getId();

			}
			// Source ordering applies only when both entries have a report name; otherwise diff
			// stays 0 and risk and total decide.
			if (!(source1Name == null || source2Name == null)) {
				diff = source1Name.compareTo(source2Name);
				if (diff == 0) {
					// Equal report names fall back to the report id so different reports sharing a
					// name stay grouped apart.
					diff = source1Id.compareTo(source2Id);
				}
			}
			int result = diff < 0 ? -1 : (diff == 0 ? 0 : 1);
			if (result == 0) {
				diff = HealthViewRiskModel.getInstance().getRiskType(
						result2.getKnowledgeResult().getRiskLevel())
						- HealthViewRiskModel.getInstance().getRiskType(
								result1.getKnowledgeResult().getRiskLevel());
				result = diff < 0 ? -1 : (diff == 0 ? 0 : 1);
				if (result == 0) {

					diff = result2.getTotal() - result1.getTotal();
					result = diff < 0 ? -1 : (diff == 0 ? 0 : 1);

				}
			}

			return result;
		}
	}

}
