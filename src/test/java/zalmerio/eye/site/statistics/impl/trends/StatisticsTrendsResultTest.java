package zalmerio.eye.site.statistics.impl.trends;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTrendsResultTest {

	private static StatisticsTrendsResult leaf(String key, double mean, double gradient) {
		StatisticsTrendsResult result = new StatisticsTrendsResult();
		result.setResultKey(key);
		result.setMean(mean);
		result.setWeight(1);
		result.setMeanGradient(gradient);
		result.setMeanGradientWeight(1);
		return result;
	}

	@Test
	public void aCompositeTrendIsAddedAsItsMembers() {
		StatisticsTrendsResult composite = new StatisticsTrendsResult();
		composite.addResult(leaf("H:1", 10, 2));
		composite.addResult(leaf("H:2", 20, 4));

		StatisticsTrendsResult sum = (StatisticsTrendsResult) new StatisticsTrendsResult().addTimeUnitResult(composite, null);
		assertEquals(3, sum.getMeanGradient(), 0);
		assertEquals(2, sum.getMeanGradientWeight(), 0);
		assertEquals(15, sum.getMean(), 0);
		assertEquals(2, sum.getWeight(), 0);
	}
}
