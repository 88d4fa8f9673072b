/*
 * Read-only access to transaction metadata, as keyed string properties and as one string.
 */
package zalmerio.logic.transaction.model;

import java.util.Collection;

/**
 * Information about the transaction
 */
public interface TransactionMetaData {

	Collection getKeys();
	
	String getProperty(String name);
	
	String getMetaDataAsString();

}
