package zalmerio.logic.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import zalmerio.eye.data.filters.FilterCollection;

/** Transaction filters of the logic engine: how they are looked up. */
public class TransactionFiltersTest {

	static FilterCollection collection(String id, TransactionFilter filter) {
		FilterCollection fc = new FilterCollection();
		fc.setId(id);
		fc.addFilter(filter);
		return fc;
	}

	@Test
	public void transactionLookupSkipsEmptyAndUnassignedCollections() {
		DataFilterManager manager = DataFilterManager.getInstance();
		manager.addFilterCollection(collection("lookupEmpty", null));
		manager.addFilterCollection(collection("lookupRoutine", new DeprecatedRoutineDataFilter()));
		StatusTransactionFilter status = new StatusTransactionFilter();
		status.setTransactionParadigmId("lookupPayments");
		status.setStatusFilter(true);
		FilterCollection payments = collection("lookupPayments", status);
		manager.addFilterCollection(payments);

		FilterCollection[] found = manager.getDataFiltersForTransaction("lookupPayments");
		assertEquals(1, found.length);
		assertSame(payments, found[0]);
	}
}
