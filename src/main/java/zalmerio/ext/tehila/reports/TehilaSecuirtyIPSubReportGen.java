/*
 * Builds the IP sub-report runtime by running one content aggregation per case over the source and
 * target IP columns. Per-IP counts from every case are summed into a source map and a destination
 * map. The cases and the time rule come from the parent TehilaSecurityReport, not from the
 * sub-report's own case array. After all cases have run, each map is sorted by descending total
 * and cut to the ten largest. Each list is then stored with the earliest start time and the latest
 * end time found.
 */
package zalmerio.ext.tehila.reports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.SubReportGenerator;
import zalmerio.eye.reports.SubReportRuntime;

public class TehilaSecuirtyIPSubReportGen extends SubReportGenerator
{
	/**
	 * Replaced by a fresh configuration for each case, and read back later in the same iteration
	 * to get the column order.
	 */
	LogAggregationConf conf;

	@Override
	public SubReportRuntime generateSubReport(ReportRuntime reportRuntime, JobStatus jobStatus)
	{
		System.out.println("Start generate TehilaSecuirtyIPSubReportGen");
		TehilaSecuirtyIPSubReportRuntime tis = new TehilaSecuirtyIPSubReportRuntime();
		TehilaSecuirtyIPSubReport report = (TehilaSecuirtyIPSubReport) getSubReport();
		tis.setId(report.getId());
		
		TehilaSecurityReport parentReport = (TehilaSecurityReport)report.getReport();
		
		TehilaCase tcases[] = parentReport.getThilaCases();

		TimeFramesAggregatorResults timeFramesResults = null;
		HashMap srcIpsMap = new HashMap();
		HashMap dstIpsMap = new HashMap();
		// Zero means not yet set. The loop keeps the earliest start and the latest end over every
		// "all" time frame of every case.
		long startTime = 0;
		long endTime = 0;
		for (int i = 0; i < tcases.length; i++)
		{
			conf = new LogAggregationConf();
			
			TehilaCase tc = tcases[i];
			// The source column comes first and the target column second. The inner loop relies on
			// this order, sending position 0 to srcIpsMap and position 1 to dstIpsMap.
			int iArr[]={tc.srcIPIndex,tc.targetIPIndex};
			
			if (parentReport.getTimeRule() != null)
				conf.setTimeRule((FilterCollection) parentReport.getTimeRule().clone());

			if (tc.filterId != null && tc.filterId.length() > 0)
				conf.setDataFilters(new String[] { tc.filterId });

			conf.setContentIndexToAgg(iArr);
			conf.setLogId(tc.logId);
			conf.setHourDis(false);
			conf.setDayDis(false);
			conf.setMinDis(false);
			conf.setNumeric(false);
			conf.setFilters(false);
			conf.setContent(true);
			conf.setTotal(true);

			AggregationManager mgr = new AggregationManager(conf);

			System.out.println("TehilaSecuirtyIPSubReportGen start aggregate case " + i);
			// A case whose aggregation throws is printed and skipped, so the report still covers
			// the cases that did aggregate.
			try
			{
				mgr.aggregate();
			} catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}
			timeFramesResults = mgr.getTaresult();
			TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all");

			for (int t = 0; results != null && t < results.length; t++)
			{
				if ((startTime == 0) || (startTime > results[t].getStartTime()))
				{
					startTime = results[t].getStartTime();
				}
				if ((endTime == 0) || (endTime < results[t].getEndTime()))
				{
					endTime = results[t].getEndTime();
				}

				ColumnAggregationResult cresult = mgr.getCaresult(results[t]);

				int nindexs[] = conf.getContentIndexToAgg();
				for (int j = 0; j < nindexs.length; j++)
				{
					// Results are keyed by the column index as a string, e.g. "3" for column 3. A
					// missing entry gives an empty list, so the inner loop does nothing and dc is
					// never dereferenced.
					AggregationResultData dc = cresult.getResultData("" + nindexs[j]);
					List list = dc == null ? new ArrayList() : dc.getParameterKeys();

					for (int z = 0; z < list.size(); z++)
					{
						String key = (String) list.get(z);

						Long lx = (Long) dc.getResultParameter(key);
						// Null keys or counts are skipped rather than stored.
						if ((key == null) || (lx == null))
							continue;

						// The same IP seen in several cases or frames accumulates, e.g. 4 in case
						// 0 plus 6 in case 1 gives a total of 10.
						HashMap map = (j == 0) ? srcIpsMap : dstIpsMap;
						IPResult ipResult = (IPResult) map.get(key);
						if (ipResult == null)
						{
							ipResult = new IPResult();
							map.put(key, ipResult);
							ipResult.setIp(key);
							ipResult.setTotal(lx.longValue());
						} else
						{
							ipResult.setTotal(ipResult.getTotal() + lx.longValue());
						}

					}
				}

			}

		}
		System.out.println("TehilaSecuirtyIPSubReportGen Finished aggregation");
		// end of aggregation
		Comparator comp =new  Comparator(){

			public int compare(Object o1, Object o2)
			{
				IPResult result1 = (IPResult)o1;
				IPResult result2 = (IPResult)o2; 
				// A larger total sorts earlier, so totals 10, 25 and 7 come out as 25, 10, 7.
				long result = (result1.total-result2.total);
				return  (result>0)?-1:(result==0)?0:1;
			}};
			// Only the first ten entries after sorting are kept. With ten or fewer IPs, the sorted
			// array is kept as is.
			int topIps = 10;
			
			//first src
			IPsResult ipsResult = new IPsResult();
			Collection col = srcIpsMap.values();
			IPResult []ipResults = (IPResult[])col.toArray(new IPResult[col.size()]);
			Arrays.sort(ipResults,comp);
			if(ipResults.length > topIps)
			{
				IPResult tmp[] = new IPResult[topIps];
				System.arraycopy(ipResults,0,tmp,0,topIps);
				ipResults = tmp;
			}
			ipsResult.setIpsResults(ipResults);
			// Both the source and the destination lists get the same time span, taken over all
			// cases.
			ipsResult.setStartTime(startTime);
			ipsResult.setEndTime(endTime);
			tis.setSrcResult(ipsResult);
			
			//then dst
			ipsResult = new IPsResult();
			col = dstIpsMap.values();
			ipResults = (IPResult[])col.toArray(new IPResult[col.size()]);
			Arrays.sort(ipResults,comp);
			if(ipResults.length > topIps)
			{
				IPResult tmp[] = new IPResult[topIps];
				System.arraycopy(ipResults,0,tmp,0,topIps);
				ipResults = tmp;
			}
			ipsResult.setIpsResults(ipResults);
			ipsResult.setStartTime(startTime);
			ipsResult.setEndTime(endTime);
			tis.setDstResult(ipsResult);
			
			System.out.println("End generate TehilaSecuirtyIPSubReportGen");
		return tis;
	}
}
