package zalmerio.eye.data.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

/**
 * MultiDataSource is combination of more then one data source currently when
 * storing meta data we don't know if this is meta of one data source of this
 * implementation with more then one.
 * 
 */
public class MultiDataSource extends DataSource {

	private static final long serialVersionUID = -2326812846476779630L;
	public static final String MULTI_DATA_SOURCE_KEY = "MultiDataSource";
	protected HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();

    public void setDataSource(String key, DataSource dataSource) {
        dataSources.put(key, dataSource);
    }

    public DataSource getDataSource(String key) {
        return dataSources.get(key);
    }

    public DataSource removeDataSource(String key) {
        return dataSources.remove(key);
    }

	public String getID() {
		return MULTI_DATA_SOURCE_KEY;
	}

	public String getName() {
		return MULTI_DATA_SOURCE_KEY;
	}

	public void dispose() {
		for(DataSource ds: dataSources.values()) {
			ds.dispose();
		}
	}

	public long getSize() {
		long size = 0;
		for(DataSource ds: dataSources.values()) {
			long dsSize = ds.getSize();
			// Zero or negative sizes are left out, so a source reporting -1 does not lower the
			// total.
			if(dsSize > 0)
				size += dsSize;
		}
		return size;
	}

	public boolean metaDataMatches(DataSourceMetaData dsMeta) {
		// don't try to understand when meta data was save what data sources were
		// involved (see top of this comment)
		return false;
	}

    public List<DataSource> getDataSourcesList() {
        // Returns a copy; adding to or removing from the list does not change this source.
        return new ArrayList<DataSource>(dataSources.values());
    }
}
