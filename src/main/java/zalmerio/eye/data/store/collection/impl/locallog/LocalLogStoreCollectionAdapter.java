/*
 * Store collection adapter that parses results with a LocalLogDataSourceResultsParser.
 */
package zalmerio.eye.data.store.collection.impl.locallog;

import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;

public class LocalLogStoreCollectionAdapter extends StoreCollectionAdapter {

	@Override
	protected DataSourceResultsParser createDataSourceResultsParser() {
		return new LocalLogDataSourceResultsParser();
	}

}
