package zalmerio.eye.reports.anomaly.result;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import zalmerio.eye.reports.anomaly.impl.MaxDeviationResultsLogic;

/** Merging a time frame with a base leaves the frame's own time units as they were. */
public class AnomalyTimeFrameResultTest {

	@Test
	public void mergeKeepsTheFramesUnits() {
		AnomalyTimeUnitResult unit = new AnomalyTimeUnitResult();
		unit.setResultKey("k");
		AnomalyTimeFrameResult frame = new AnomalyTimeFrameResult();
		frame.addAnomalyTimeUnitResult(unit);
		AnomalyTimeUnitResult baseUnit = new AnomalyTimeUnitResult();
		baseUnit.setResultKey("k");
		AnomalyTimeFrameResult base = new AnomalyTimeFrameResult();
		base.addAnomalyTimeUnitResult(baseUnit);

		frame.merge(base, new MaxDeviationResultsLogic());
		assertSame(unit, frame.getResultByKey("k"));
	}
}
