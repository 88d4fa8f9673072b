package zalmerio.eye.search.computation.function;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Standard deviation of a column, also when the values start at 0 and when two parts are merged. */
public class SearchDataComputationStdevFunctionTest {

	@Test
	public void stdevStartingAtZeroAndMerged() throws Exception {
		SearchDataComputationStdevFunction first = new SearchDataComputationStdevFunction();
		first.processData(0);
		first.processData(2);
		assertEquals(1.0, (Double) first.getColumnDataResult(), 1e-9);

		SearchDataComputationStdevFunction second = new SearchDataComputationStdevFunction();
		second.processData(4);
		second.processData(6);
		first.mergeFunction(second);
		// 0, 2, 4 and 6: mean 3, squared deviations 9 + 1 + 1 + 9 = 20, so sqrt(20 / 4)
		assertEquals(Math.sqrt(5), (Double) first.getColumnDataResult(), 1e-9);
	}
}
