package zalmerio.eye.search.computation.function;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Two column wrappers that delegate to sums merge their sums. */
public class SearchDataComputationDelegateColumnFunctionTest {

	@Test
	public void mergeMergesTheDelegates() throws Exception {
		SearchDataComputationSumFunction firstSum = new SearchDataComputationSumFunction();
		firstSum.processData(2);
		SearchDataComputationDelegateColumnFunction first = new SearchDataComputationDelegateColumnFunction();
		first.setDelegateFunction(firstSum);
		SearchDataComputationSumFunction secondSum = new SearchDataComputationSumFunction();
		secondSum.processData(3);
		SearchDataComputationDelegateColumnFunction second = new SearchDataComputationDelegateColumnFunction();
		second.setDelegateFunction(secondSum);

		first.mergeFunction(second);
		assertEquals(5.0, (Double) firstSum.getColumnDataResult(), 1e-9);
	}
}
