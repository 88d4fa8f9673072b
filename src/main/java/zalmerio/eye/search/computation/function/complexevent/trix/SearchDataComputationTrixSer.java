/*
 * Serialized trix state; it adds nothing to the transaction state it extends, which carries the
 * base directory and last reference.
 */
package zalmerio.eye.search.computation.function.complexevent.trix;

import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionSer;

public class SearchDataComputationTrixSer extends SearchDataComputationTransactionSer
{

	private static final long serialVersionUID = 1209798749888112450L;

}
