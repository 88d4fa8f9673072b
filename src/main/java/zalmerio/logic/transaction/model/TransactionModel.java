/*
 * Serializable transaction contract that holds an id, a timestamp, metadata and a data model, plus
 * a reference count kept through addReference and removeReference, read by getNumOfRefrences, and
 * a clear operation.
 */
package zalmerio.logic.transaction.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for all transaction representations
 */
public interface TransactionModel extends Serializable {

	TransactionMetaData getMetaData();
	
	void setTransactionMetaData(TransactionMetaData data);
	
	TransactionDataModel getDataModel();
	
	void setDataModel(TransactionDataModel dataModel);
	
	String getId();
		
	void setId(String id);
	
	void addReference();
		
	void removeReference();
	
	int getNumOfRefrences();
	
	void setTimestamp(Date time);
	Date getTimestamp();
	
	void clear();
}
