package zalmerio.eye.reports.anomaly.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zalmerio.eye.reports.anomaly.result.AnomalyTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

/** The anomaly of a mean that rose from a base of zero. */
public class DefaultAnomalyTimeUnitResultLogicTest {

	@Test
	public void meanRisingFromZeroIsOver() {
		StatisticsTimeUnitResult base = new StatisticsTimeUnitResult();
		StatisticsTimeUnitResult current = new StatisticsTimeUnitResult();
		current.setMean(5);
		AnomalyTimeUnitResult result = new DefaultAnomalyTimeUnitResultLogic().createResult(current, base);
		assertEquals(5, result.getDelta(), 1e-9);
		assertEquals(100, result.getPercent(), 1e-9);
		assertTrue(result.isOver());
	}
}
