/*
 * The abstract base for a configurable data source. Subclasses supply its id, name, size, disposal
 * and the comparison with earlier meta-data. The base keeps a status object and a closed flag that
 * other code sets and reads.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.util.Configurator;

/**
 * DataSource is a source for a data. 
 * An example for data source is a file, a socket, a database.
 *
 */
public abstract class DataSource extends Configurator implements Serializable  {
	
	static final long serialVersionUID = -8477681779640961160L;

	/**
	 * Transient, so it is not written when the source is serialized; the logger is named after the
	 * concrete subclass.
	 */
	protected transient Logger log = Logger.getLogger(getClass());
	
	/**
	 * Null until setStatus is called, and reset to null by clearStatus.
	 */
	protected DataStatus status;
	
	/**
	 * Returned by isClosed().
	 */
	protected boolean isClosed;
	
	public abstract String getID();

	public abstract String getName();

	public abstract void dispose();

	public abstract long getSize();
	
	public abstract boolean metaDataMatches(DataSourceMetaData prevMeta);

	/**
	 * No-op by default, for subclasses that can refresh their data.
	 */
	public void update() throws Exception {}
	
	public static final String DATA_SOURCE_TAG = "DataSource";

	public String getTagName() {
		return DATA_SOURCE_TAG;
	}
	
	public DataSource() {
		status = null;
		isClosed = false;
	}
	
	public void clearStatus() {
		status = null;		
	}
	
	public DataStatus getStatus() {
		return status;
	}

	public void setStatus(DataStatus status) {
		this.status = status;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	/**
	 * prevMeta must be non-null, since its isValid result is returned directly.
	 */
	public boolean metaDataValid(DataSourceMetaData prevMeta) {
		return prevMeta.isValid();
	}
	
	/**
	 * No-op by default; subclasses may adjust themselves from a query.
	 */
	public void updateFromDataQuery(DataQuery dataQuery) {
		
	}
	
}
