package zalmerio.eye.data.source;

import java.util.Date;

/**
 * DataReferenceWrapper is a wrapper to the DataReference
 * that encapsulate a field for the time this reference refer to
 *
 */
public class DataReferenceWrapper {
	
	/**
	 * Pairs a reference with the time it points to; either field may be null.
	 */
	protected DataReference dataReference;
	protected Date date;
	
	public DataReferenceWrapper(DataReference dataReference, Date date) {
		this.dataReference = dataReference;
		this.date = date;
	}
	
	public DataReference getDataReference() {
		return dataReference;
	}

	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
