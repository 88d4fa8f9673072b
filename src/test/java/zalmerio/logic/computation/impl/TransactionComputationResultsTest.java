package zalmerio.logic.computation.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalmerio.eye.computation.ComputationResults;

/** Merging transaction results adds up the members' "all" totals and leaves the members as they were. */
public class TransactionComputationResultsTest {

	@Test
	public void mergeAddsUpAllTotalsOfEveryMember() {
		TransactionComputationResults first = withAllTotal(5);
		TransactionComputationResults second = withAllTotal(7);

		TransactionComputationResults merged = (TransactionComputationResults) new TransactionComputationResults()
				.mergeResults(new ComputationResults[] { first, second }, false, true);

		assertEquals(12, merged.getAllTotalResult().getTotal());
		assertEquals(5, first.getAllTotalResult().getTotal());
		assertEquals(7, second.getAllTotalResult().getTotal());
	}

	private static TransactionComputationResults withAllTotal(long total) {
		TransactionComputationResults result = new TransactionComputationResults();
		ComputationResults all = new ComputationResults();
		all.setTotal(total);
		result.setAllTotalResult(all);
		return result;
	}
}
