package zalmerio.eye.analytics.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;

/** Analytics statistics: how the column-statistics analyzer merges a new value into AVG, MAX and TOTAL by config key. */
public class AnalyzerFieldStatisticsTest {

	private static AnalyzerInfo info(double value, int count) {
		AnalyzerInfo info = new AnalyzerInfo();
		info.setValue(value);
		info.setCount(count);
		return info;
	}

	private static AnalyzerInfo merge(String key, AnalyzerInfo a, AnalyzerInfo b) {
		return AnalyzerFieldStatistics.getAnalyzerFieldStatistics(key).addAnalyzerInfo(a, b);
	}

	@Test
	public void statisticsMergeByTheirKey() {
		AnalyzerInfo base = info(10, 2);
		AnalyzerInfo avg = merge("AVG", base, info(40, 1));
		assertEquals(20.0, avg.getValue(), 1e-9);
		assertEquals(3, avg.getCount());
		assertEquals("the merged-into value stays as it was", 10.0, base.getValue(), 0);

		assertEquals(40.0, merge("MAX", base, info(40, 1)).getValue(), 0);
		assertEquals(10.0, merge("MAX", base, info(5, 1)).getValue(), 0);
		assertEquals(5.0, merge("MIN", base, info(5, 1)).getValue(), 0);
		assertEquals(17.5, merge("TOTAL", base, info(7.5, 4)).getValue(), 0);
		assertEquals(6, merge("TOTAL", base, info(7.5, 4)).getCount());
		assertNull(AnalyzerFieldStatistics.getAnalyzerFieldStatistics("avg"));
	}
}
