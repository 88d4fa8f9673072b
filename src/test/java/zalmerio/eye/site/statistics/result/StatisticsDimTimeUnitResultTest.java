package zalmerio.eye.site.statistics.result;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsDimTimeUnitResultTest {

	private static StatisticsContextResult context(double total) {
		StatisticsContextResult result = new StatisticsContextResult("c", total);
		result.setWeight(1);
		return result;
	}

	@Test
	public void aMultiContextResultIsAddedAsItsFoldedParts() {
		StatisticsDimTimeUnitResult added = new StatisticsDimTimeUnitResult();
		MultiStatisticsContextResult multi = new MultiStatisticsContextResult();
		multi.setContextKey("c");
		multi.addResult(context(1));
		multi.addResult(context(3));
		added.addStatisticsContextResult(multi);

		// a context this result lacks takes the folded parts
		StatisticsDimTimeUnitResult sum = (StatisticsDimTimeUnitResult) new StatisticsDimTimeUnitResult().addTimeUnitResult(added, null);
		assertEquals(2, sum.getResultByContext("c").getMean(), 0);
		assertEquals(2, sum.getResultByContext("c").getWeight(), 0);

		// a context this result holds is merged with them
		StatisticsDimTimeUnitResult base = new StatisticsDimTimeUnitResult();
		base.addStatisticsContextResult(context(5));
		sum = (StatisticsDimTimeUnitResult) base.addTimeUnitResult(added, null);
		assertEquals(3, sum.getResultByContext("c").getMean(), 0);
		assertEquals(3, sum.getResultByContext("c").getWeight(), 0);
	}
}
