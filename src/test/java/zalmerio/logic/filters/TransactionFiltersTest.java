package zalmerio.logic.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.w3c.dom.Element;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.Transaction;

/** Transaction filters of the logic engine: how they are looked up, saved and read back. */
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

	@Test
	public void savedStatusFilterWithoutConditionsReadsBackTheSame() throws Exception {
		StatusTransactionFilter saved = new StatusTransactionFilter();
		saved.setStatusFilter(true);
		saved.setDisplayFilter(false);
		Element elem = saved.getConfiguration(XMLUtil.buildXml());

		StatusTransactionFilter read = new StatusTransactionFilter();
		read.setConfiguration(elem, null, null);
		assertTrue(read.isStatusFilter());
		assertFalse(read.isDisplayFilter());
		assertTrue(read.transWrapperAccepted(new TransactionWrapper(new Transaction(), null)));
	}
}
