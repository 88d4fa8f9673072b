/*
 * Data source metadata that holds two nested metadata objects, one online and one offline.
 */
package zalmerio.eye.data.log.store;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class StoredDataSourceMetaData extends DataSourceMetaData {
  private static final long serialVersionUID = 3424769128432081992L;

  protected DataSourceMetaData onlineMetaData;
  protected DataSourceMetaData offlineMetaData;
}
