/*
 * Builds the cases sub-report runtime. For each case it fills in the log and filter names, then
 * runs a filter aggregation over the case's log with an hourly breakdown. The overall match count
 * and the hourly counts are stored under the case id. The cases are then ordered by overall total
 * and passed to the runtime as the sorted case list. A case whose aggregation fails stays in that
 * list with a total of zero.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

public class TehilaSecurityCasesSubReportGen extends SubReportGenerator
{

	public SubReportRuntime generateSubReport(ReportRuntime reportRuntime, JobStatus jobStatus)
	{
		System.out.println("Start generate TehilaSecurityCasesSubReportGen");
		TehilaSecurityCasesSubReportRuntime tis = new TehilaSecurityCasesSubReportRuntime();
		TehilaSecurityCasesSubReport report = (TehilaSecurityCasesSubReport) getSubReport();
		TehilaSecurityReport parentReport = (TehilaSecurityReport)report.getReport();
		tis.setId(report.getId());
		// Unlike the IP generator, this reads cases from the sub-report's own array, which the
		// parent sets in setConfiguration.
		TehilaCase arr[]=report.getTcases();
		CaseInfo cases[]=new CaseInfo[arr.length];
		
		for (int i = 0; i < arr.length; i++)
		{
			cases[i] = new CaseInfo();
			cases[i].index = i;
			cases[i].tcase = arr[i];
			// The name lookup is best effort: any exception is printed, and the case still
			// aggregates by its ids.
			try
			{
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(arr[i].getLogId());
				if (lbm != null)
				{
					arr[i].setLogName(lbm.getName());
					if ((arr[i].getFilterId() != null) && (arr[i].getFilterId().length() > 0))
						arr[i].setFilterName(lbm.getFilterManager().getFilterCollectionById(arr[i].getFilterId()).getName());
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// Hourly distribution and filter totals are switched on and content counting is off.
			// The code below reads the "all" frames for the overall count and the "hour" frames
			// for the breakdown.
			LogAggregationConf conf = new LogAggregationConf();
			conf.setLogId(arr[i].logId);
			if ((arr[i].filterId != null) && (arr[i].filterId.length() > 0))
				conf.setDataFilters(new String[] { arr[i].filterId });

			conf.setFilters(new String[] { arr[i].filterId });
			if (parentReport.getTimeRule() != null)
				conf.setTimeRule((FilterCollection) parentReport.getTimeRule().clone());

			conf.setHourDis(true);
			conf.setDayDis(false);
			conf.setMinDis(false);
			conf.setTotal(true);
			conf.setFilters(true);
			conf.setNumeric(false);
			conf.setContent(false);

			AggregationManager mgr = new AggregationManager(conf);
			System.out.println("TehilaSecurityCasesSubReportGen start aggregate case " + i);

			try
			{
				mgr.aggregate();
			} catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}
			TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");

			if ((results != null) && (results.length > 0))
			{
				CaseResult[] caseResults = new CaseResult[results.length];
				for (int t = 0; t < results.length; t++)
					caseResults[t] = createCaseResult(mgr, results[t], arr[i]);

				// Only the first "all" frame feeds the sort key and the stored total. The other
				// entries built in the loop are not kept.
				cases[i].total = caseResults[0].getTotal();
				tis.putCaseResult(arr[i], caseResults[0]);

			}

			// Every hourly frame is kept in order, one CaseResult per frame.
			results = timeFramesResults.getTimeFrameResults("hour");

			if ((results != null) && (results.length > 0))
			{
				CaseResult[] caseResults = new CaseResult[results.length];
				for (int t = 0; t < results.length; t++)
					caseResults[t] = createCaseResult(mgr, results[t], arr[i]);

				tis.putCaseResultHourly(arr[i], caseResults);
			}

		}

		System.out.println("TehilaSecurityCasesSubReportGen Finished aggregation");
		// retreive results and sort the results

		Comparator comp = new Comparator()
		{

			@Override
			public int compare(Object o1, Object o2)
			{
				CaseInfo info1 = (CaseInfo) o1;
				CaseInfo info2 = (CaseInfo) o2;
				// Sorts ascending by total, so totals 5 and 3 put the case with 3 first. On equal
				// totals the higher index comes first, e.g. indexes 0 and 2 with the same total
				// give 2, then 0.
				long diff = info1.total - info2.total;
				
				// if equal total, sort by the order of the results
				return (diff == 0) ? (info1.index < info2.index ? 1 : -1) : (diff > 0 ? 1 : -1);
			}
		};

		Arrays.sort(cases, comp);

		ArrayList casesList = new ArrayList();
		for (int i = 0; i < cases.length; i++)
		{
			casesList.add(cases[i].tcase);
		}

		tis.setSortedCase(casesList);

		System.out.println("end generate TehilaSecurityCasesSubReportGen");
		return tis;
	}

	protected CaseResult createCaseResult(AggregationManager mgr, TimeFrameAggregatorResult timeResult, TehilaCase tcase)
	{
		CaseResult result = new CaseResult();
		result.setStartTime(timeResult.getStartTime());
		result.setEndTime(timeResult.getEndTime());

		// The match count is stored under the case's filter id as "TOTAL_MATCH_LONG". When it is
		// absent, the result keeps the default CaseResult total.
		FilterAggregationResult fresult = mgr.getFaresult(timeResult);

		Long matchs = (Long) fresult.getResultData(tcase.filterId, true).getResultParameter("TOTAL_MATCH_LONG");

		if (matchs != null)
			result.setTotal(matchs.longValue());

		return result;
	}

	/**
	 * Sort record pairing a case with its overall total and its position in the input array, which
	 * breaks ties.
	 */
	class CaseInfo
	{
		TehilaCase tcase;
		long total;
		int index;
	}
}
