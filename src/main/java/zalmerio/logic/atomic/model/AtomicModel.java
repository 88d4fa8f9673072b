/*
 * Contract for a serializable atomic model that combines metadata and a data model with identity
 * fields (id, paradigm id, data reference and timestamp). It also carries a reference count:
 * addReference and removeReference adjust the number that getNumOfRefrences reports.
 * Implementations decide how these values are stored.
 */
package zalmerio.logic.atomic.model;

import java.io.Serializable;
import java.util.Date;

public interface AtomicModel extends Serializable
{

	public abstract AtomicMetaDataModel getMetaData();

	public abstract void setAtomicMetaData( AtomicMetaDataModel metaData );

	public abstract AtomicDataModel getDataModel();

	public abstract void setDataModel( AtomicDataModel dataModel );

	public abstract String getAtomicParadigmId();

	public abstract void setAtomicParadigmId(String id);

	public abstract String getId();
	
	public abstract void setId(String id);

	public abstract void addReference();
	public abstract void removeReference();
	public abstract int getNumOfRefrences();
	
	public abstract void setDataRef(String dataRef);

	public abstract String getDataRef();

	public abstract void setTimestamp(Date timestamp);

	public abstract Date getTimestamp();
}
