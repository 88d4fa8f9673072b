package zalmerio.eye.search.computation.function.statistics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;

/** Trend over all data (a request without times): the span it compares with is the result's own span, just before it. */
public class TrendOverAllDataTest {

	private static final long HOUR = 3600000L;

	@Test
	public void theSpanBeforeEndsWhereTheResultBegins() {
		// a result of 39 hours (one whole day and 15 hours), from 10 Dec 2026 00:00 UTC
		long start = 1796860800000L;
		IndexSearchResults index = new IndexSearchResults();
		index.setResultStartTime(start);
		index.setResultEndTime(start + 39 * HOUR);
		index.setResultStep(HOUR);
		SearchDataResult result = new SearchDataResult();
		result.setRequest(new SearchDataRequest());
		result.setIndexResults(index);
		SearchDataTrendComputationFunction trend = new SearchDataTrendComputationFunction();
		trend.setDataResult(result);

		SearchDataStatisticsData before = trend.createDefaultSearchDataStatisticsData();
		before.setStatisticsKey("last1unit");
		trend.initStatisticsDataStatisticsData(before, trend.getResultStartEndTime());
		assertEquals(start - 39 * HOUR, before.getResultStartTime());
		assertEquals(start, before.getResultEndTime());
	}
}
