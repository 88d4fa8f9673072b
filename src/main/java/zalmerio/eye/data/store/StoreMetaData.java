/*
 * Groups online and offline data source metadata with a ZalmerioDataInfo writer-info object, all
 * protected.
 */
package zalmerio.eye.data.store;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class StoreMetaData {
	protected DataSourceMetaData onlineMeta;
	protected DataSourceMetaData offlineMeta;
	protected ZalmerioDataInfo dataWriterInfo;
}
