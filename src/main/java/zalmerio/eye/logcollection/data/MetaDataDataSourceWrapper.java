/*
 * Pairs a data source with a flag saying whether its metadata reference key is used; the flag is
 * true unless the two-argument constructor or the setter changes it.
 */
package zalmerio.eye.logcollection.data;

import zalmerio.eye.data.source.DataSource;

public class MetaDataDataSourceWrapper {
	protected DataSource dataSource;
	/**
	 * Starts true, so the no-argument constructor enables the key.
	 */
	protected boolean useMetaDataRefKey = true;
	
	public MetaDataDataSourceWrapper() {
    }

	public MetaDataDataSourceWrapper(DataSource dataSource, boolean useMetaDataRefKey) {
	    super();
	    this.dataSource = dataSource;
	    this.useMetaDataRefKey = useMetaDataRefKey;
    }

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isUseMetaDataRefKey() {
		return useMetaDataRefKey;
	}

	public void setUseMetaDataRefKey(boolean useMetaDataRefKey) {
		this.useMetaDataRefKey = useMetaDataRefKey;
	}
}
