package zalmerio.logic.transaction.model;

import zalmerio.logic.common.DataModel;

/**
 * Something which contains Transaction related data
 */
public interface TransactionDataModel extends DataModel {

	void update();
	
	/**
	 * Looks up one contained data model by its id.
	 */
	DataModel getAtomicDataModel(String id);
	void clear();
}
