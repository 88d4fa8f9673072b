/*
 * Holds one built event: the paradigm id that produced it, its table data, its metadata, a key
 * pointing back to the source record, and a time. ZalmeRioAtomicParadigm.buildAtomic fills the
 * paradigm id, data and data reference, and replaces the metadata when it has some. A synchronized
 * counter tracks how many holders refer to the instance.
 */
package zalmerio.logic.atomic.data;

import java.util.Date;

import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicMetaDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.common.RuntimeInstance;

public class DefaultAtomicModel extends RuntimeInstance implements AtomicModel{

	private static final long serialVersionUID = 2059851140492640671L;
	//the data
	protected AtomicDataModel model = null;
	protected AtomicMetaDataModel metaData  = null;
	protected String paradigmId = null;
	//num of refs
	protected int numOfRefrences =0;
	//the reference to the original data from the outside world
	protected String dataRef;
	//the timestamp in which this event was occurd
	protected Date   timestamp;

	/**
	 * Starts with id "0" and an empty DefaultMetaData, so getMetaData returns an object even if
	 * setAtomicMetaData is never called.
	 */
	public DefaultAtomicModel()
	{
		setId("0");
		metaData = new DefaultMetaData();
	}

	public AtomicDataModel getDataModel() {
		return model;
	}

	public void setDataModel(AtomicDataModel model) {
		this.model = model;
	}

	public String getAtomicParadigmId() {
		return paradigmId;
	}

	public void setAtomicParadigmId(String _paradigmId) {
		paradigmId = _paradigmId;
	}

	/**
	 * Returns null when no paradigm id has been set.
	 */
	public String toString()
	{
		return paradigmId;
	}

	public AtomicMetaDataModel getMetaData() {
		return metaData;
	}

	public void setAtomicMetaData(AtomicMetaDataModel metaData) {
		this.metaData = metaData;
	}

	/**
	 * The two counter methods are synchronized so concurrent holders do not lose updates;
	 * getNumOfRefrences reads without the lock.
	 */
	public synchronized void addReference() {
		numOfRefrences++;
	}

	public int getNumOfRefrences() {
		return numOfRefrences;
	}
	public synchronized void removeReference()
	{
		numOfRefrences--;
	}

	public String getDataRef() {
		return dataRef;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setDataRef(String dataRef) {
		this.dataRef = dataRef;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
