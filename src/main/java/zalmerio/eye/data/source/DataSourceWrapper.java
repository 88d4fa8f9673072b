/*
 * Holds one DataSource together with its key and an optional source string, and forwards calls to
 * it. With no source set it returns defaults: a size of -1, a null id and a metaDataMatches result
 * of false. Calls specific to LinearDataSource are forwarded only when the source is one;
 * otherwise they return null or do nothing.
 */
package zalmerio.eye.data.source;

import java.io.File;
import java.io.Serializable;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class DataSourceWrapper implements Serializable {
	
	private static final long serialVersionUID = -2485178331820279781L;

	protected DataSource ds;

    protected String key;
    
    protected String source;
    
    public DataSourceWrapper() {
    	this.source = null;
    }
    
    /**
     * The two-argument form resets source to null.
     */
    public void setDataSource(DataSource ds, String key) {
    	setDataSource(ds, key, null);
    }
    
    public void setDataSource(DataSource ds, String key, String source) {
    	this.ds = ds;
    	this.key = key;
    	this.source = source;
    }
    
    public DataSource getDataSource() {
      return ds;
    }

    public String getKey() {
      return key;
    }

    /**
     * Leaves ds assigned, so a second call disposes the same source again.
     */
    public void dispose() {
      if (ds != null) ds.dispose();
    }

    public DataReferenceBuilder getDataReferenceBuilder() {
      if ((ds != null) && (ds instanceof LinearDataSource)) {
        return ((LinearDataSource )ds).getDataReferenceBuilder();
      }
      return null;
    }

    public long getSize() {
      if (ds != null) return ds.getSize();
      return -1;
    }

    /**
     * Ignored unless the wrapped source is a LinearDataSource.
     */
    public void setDataViewMode(int dataViewMode) {
      DataSource ds = getDataSource();
      if (ds instanceof LinearDataSource) {
        ((LinearDataSource )ds).setDataViewMode(dataViewMode);
      }
    }

    public void setTotalDataSource(int totalDataSource) {
      DataSource ds = getDataSource();
      if (ds instanceof LinearDataSource) {
        ((LinearDataSource )ds).setTotalDataSource(totalDataSource);
      }
    }

    public String getID() {
      if (ds != null) return ds.getID();
      return null;
    }

    public File[] getDataAsFiles() {
      if (ds instanceof LinearDataSource) {
        return ((LinearDataSource )ds).getDataAsFiles();
      }
      return null;    	
    }

	public boolean metaDataMatches(DataSourceMetaData prevMeta) {
		if (ds != null) {
			return ds.metaDataMatches(prevMeta);
		}
		return false;
	}

	public DataSourceMetaData getMetaData() {
		if (ds instanceof LinearDataSource) {
			return ((LinearDataSource)ds).getMetaData();
		}
		return null;
	}
      
}
