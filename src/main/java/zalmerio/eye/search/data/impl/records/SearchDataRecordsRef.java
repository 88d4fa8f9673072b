/*
 * Records the data reference a records search has reached for each source id, along with an index,
 * a direction flag and an optional validation event. Passing a null reference to setRef removes
 * that source's entry, so getRef returns null for both unknown and cleared sources.
 */
package zalmerio.eye.search.data.impl.records;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataRecordsRef extends SearchDataModelRef {

	private static final long serialVersionUID = -7555595065002808575L;

	/**
	 * Raw map from source id to DataReference, filled only through setRef or replaced whole by
	 * setSourcesRefs.
	 */
	protected HashMap sourcesRefs = new HashMap();
	
	/**
	 * Starts at -1 until setIndex is called.
	 */
	protected long index = -1;
	
	protected boolean forward = true;
	
	protected Serializable validateEvent = null;	
	
	public void setRef(String sourceId, DataReference dr) {
		if (dr == null) {
			sourcesRefs.remove(sourceId);
		} else {
			sourcesRefs.put(sourceId, dr);
		}
	}
	
	public DataReference getRef(String sourceId) {
		return (DataReference)sourcesRefs.get(sourceId);
	}


	public long getIndex() {
		return index;
	}
	
	public void setIndex(long index) {
		this.index = index;
	}

	public HashMap getSourcesRefs() {
		return sourcesRefs;
	}
	
	public void setSourcesRefs(HashMap sourcesRefs) {
		this.sourcesRefs = sourcesRefs;
	}
	
	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	public Serializable getValidateEvent() {
		return validateEvent;
	}

	public void setValidateEvent(Serializable validateEvent) {
		this.validateEvent = validateEvent;
	}

	public SearchDataRecordsRef fullClone() throws CloneNotSupportedException {
		SearchDataRecordsRef result = (SearchDataRecordsRef)clone();
		// Gives the clone its own map, so later setRef calls on either object leave the other's
		// entries untouched; the DataReference values themselves are still shared.
		result.sourcesRefs = new HashMap(sourcesRefs);
		return result;
	}
	
	
	
	
}
