package zalmerio.logic.ui.reports;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.jfree.data.xy.XYDataset;

import zalmerio.logic.ui.data.DbTransactionHandler;

/** The hourly transaction chart counts back from its end time to its start bound. */
public class TransactionReportChartTest {

	private static final long HOUR = 60 * 60 * 1000;

	@Test
	public void chartFromTheEpochEndsAtTheBound() throws Exception {
		final int[] calls = new int[1];
		DbTransactionHandler handler = new DbTransactionHandler(null) {
			public int getCountForTransactionInState(long start, long end, int state) {
				if (++calls[0] > 300)
					throw new AssertionError("the hourly loop does not end");
				return state == 3 ? 1 : 2;
			}
		};
		TransactionReportChart chart = new TransactionReportChart(handler, null);
		Method m = TransactionReportChart.class.getDeclaredMethod("createLineDataset", long.class, long.class);
		m.setAccessible(true);
		XYDataset dataset;
		try {
			dataset = (XYDataset) m.invoke(chart, 0L, 3 * HOUR + HOUR / 2);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw e;
		}
		// three whole hours and the half hour from the epoch
		assertEquals(4, dataset.getItemCount(0));
		assertEquals(4, dataset.getItemCount(1));
		assertEquals(4.0, dataset.getYValue(1, 3), 0);
	}
}
