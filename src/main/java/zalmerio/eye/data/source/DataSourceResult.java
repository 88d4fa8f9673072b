/*
 * A holder for one record read from a data source: its id, location reference, value, external
 * info, error flag, meta-data properties and a record-creation flag. copy() builds the new object
 * through createInstance and fills it through copy(result), so a subclass overriding both gets
 * copies of its own type.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;
import java.util.Properties;

/**
 * DataSourceResult object represent a single record in a data source.
 *
 */
public class DataSourceResult implements Cloneable, Serializable {

	private static final long serialVersionUID = 2978807789614156141L;
	
	protected String id;
	
	protected DataReference dataRef;
	
	protected Object value;
	
	/**
	 * External information.
	 */
	protected Object externalInfo;
	
	protected boolean isError = false;	

	protected Properties metaDataProp = null;
	
	protected boolean allowRecordCreation = false;
	
	public DataSourceResult() {
		
	}
	
	/**
	 * Delegates to init, which can also reset a reused instance. init leaves isError, metaDataProp
	 * and allowRecordCreation untouched.
	 */
	public DataSourceResult(String id, DataReference dataRef, Object value, Object externalInfo) {
		init(id, dataRef, value, externalInfo);
	}
	
	public void init(String id, DataReference dataRef, Object value, Object externalInfo) {
		this.setID(id);
		this.setDataReference(dataRef);
		this.setValue(value);
		this.setExternalInfo(externalInfo);
	}
	
	/**
	 * The copy is shallow: the reference, value, external info and Properties objects are shared
	 * with the original.
	 */
	public DataSourceResult copy() {
	    DataSourceResult result = createInstance();
	    copy(result);
	    return result;	    
	}
	
	/**
	 * allowRecordCreation is not carried over, so the copy keeps its default of false.
	 */
	protected void copy(DataSourceResult result) {
	    result.setID(getID());
	    result.setDataReference(getDataReference());
	    result.setValue(getValue());
	    result.setExternalInfo(getExternalInfo());
	    result.setError(isError());
	    result.setMetaDataProp(getMetaDataProp());
	}
	
	/**
	 * Override point for subclasses, so that copy() returns their own type.
	 */
	protected DataSourceResult createInstance() {
	    return new DataSourceResult();
	}
	
	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public void setDataReference(DataReference dataRef) {
		this.dataRef = dataRef;
	}

	public DataReference getDataReference() {
		return dataRef;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
	
	public void setExternalInfo(Object externalInfo) {
		this.externalInfo = externalInfo;
	}

	public Object getExternalInfo() {
		return externalInfo;
	}
	
	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public Properties getMetaDataProp() {
		return metaDataProp;
	}

	public void setMetaDataProp(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}

	public boolean isAllowRecordCreation() {
		return allowRecordCreation;
	}

	public void setAllowRecordCreation(boolean allowRecordCreation) {
		this.allowRecordCreation = allowRecordCreation;
	}

}
