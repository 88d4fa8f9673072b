package zalmerio.logic.ui.reports.summary.result;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The sub report sums the frames of its transactions position by position. */
public class TransactionSummarySubReportRuntimeTest {

	private static TransactionSummaryResult result(long... totals) {
		TransactionSummaryResult result = new TransactionSummaryResult();
		for (int i = 0; i < totals.length; i++) {
			TransactionSummaryTimeResult frame = new TransactionSummaryTimeResult();
			frame.setStartTime(i * 1000L);
			frame.setEndTime((i + 1) * 1000L);
			frame.setTotal(totals[i]);
			frame.setDims(new long[3]);
			result.addFrameResult(frame);
		}
		return result;
	}

	@Test
	public void laterTransactionWithMoreFramesIsCombined() {
		TransactionSummarySubReportRuntime runtime = new TransactionSummarySubReportRuntime();
		runtime.addTransactionResult(result(5));
		runtime.addTransactionResult(result(1, 2));

		List frames = runtime.getFramesList();
		assertEquals(2, frames.size());
		assertEquals(6, ((TransactionSummaryTimeResult) frames.get(0)).getTotal());
		assertEquals(2, ((TransactionSummaryTimeResult) frames.get(1)).getTotal());
	}
}
