package zalmerio.eye.data.source.meta;

import java.io.Serializable;

import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.source.DataReference;

/**
 * A wrapper class for meta data.
 *
 */
public class MetaDataWrapper implements Serializable
{
	/**
	 * Only the fields declared here are persisted with the wrapper; the referenced meta data and
	 * DataReference must be serializable too.
	 */
	private static final long serialVersionUID = 6111004099980584743L;
	/**
	 * the wrapped meta data object
	 */
	DataSourceMetaData dsMeta;
	/**
	 * optional ref key of data source to which this meta belongs to.
	 */
	String refkey;
	/**
	 * optional reference of data source to which this meta belongs to.
	 */
	DataReference ref;
	/**
	 * A flag which indicates if this meta is changed and need to update in persist cache.
	 */
	boolean needToUpdate=false;
	/**
	 * optional meta data file name.
	 */
	protected String metaDataFileName;
	
	/**
	 * Each constructor sets only one of refkey or ref, so callers must handle whichever one is
	 * null.
	 */
	public MetaDataWrapper(DataSourceMetaData dsMeta, String refkey) {
		this.dsMeta=dsMeta;
		this.refkey=refkey;
	}
	
	public MetaDataWrapper(DataSourceMetaData dsMeta, DataReference ref) {
		this.dsMeta=dsMeta;
		this.ref=ref;
	}
	 
	
	public MetaDataWrapper(DataSourceMetaData dsMeta, String refkey, String metaDataFileName) {
		this.dsMeta=dsMeta;
		this.refkey=refkey;
		this.metaDataFileName=metaDataFileName;
		
	}
	
	public DataSourceMetaData getDsMeta() {
		return dsMeta;
	}
	/**
	 * Accepts only the file subtype, although getDsMeta returns the general type.
	 */
	public void setFdsMeta(FileDataSourceMetaData dsMeta) {
		this.dsMeta = dsMeta;
	}
	public String getRefkey() {
		return refkey;
	}
	public void setRefkey(String refkey) {
		this.refkey = refkey;
	}

	public DataReference getRef() {
		return ref;
	}

	public void setRef(DataReference ref) {
		this.ref = ref;
	}

	public boolean isNeedToUpdate() {
		return needToUpdate;
	}

	public void setNeedToUpdate(boolean needToUpdate) {
		this.needToUpdate = needToUpdate;
	}

	public String getMetaDataFileName() {
		return metaDataFileName;
	}

	public void setMetaDataFileName(String metaDataFileName) {
		this.metaDataFileName = metaDataFileName;
	}
	
}
