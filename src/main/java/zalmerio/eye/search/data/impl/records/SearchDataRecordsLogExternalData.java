/*
 * Holds a log's id, its external records-log data, and a cursor (currentRef) that walks that
 * data's references forward and back. getNextRef reads at the cursor and then advances, while
 * getPrevRef steps back first and then reads, so a next followed by a prev returns the same
 * reference. goToEndRef sets the cursor to the reference count, so the following getPrevRef reads
 * index count-1.
 */
package zalmerio.eye.search.data.impl.records;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;

public class SearchDataRecordsLogExternalData implements Serializable {

	private static final long serialVersionUID = 8724531660205299043L;
	
	protected ExternalSearchRecordsLogData extenalData = null;
	
	protected String logId = null;
	
	/**
	 * Index the next getNextRef call reads. It starts at 0, and decreaseCurrentRef keeps it from
	 * going below zero, but setCurrentRef accepts any value.
	 */
	protected int currentRef = 0;
	
	public SearchDataRecordsLogExternalData() {				
	}
	
	public SearchDataRecordsLogExternalData(String logId) {		
		this.logId = logId;
	}
		
	public SearchDataRecordsLogExternalData(String logId, ExternalSearchRecordsLogData extenalData) {
		this.extenalData = extenalData;
		this.logId = logId;
	}

	public ExternalSearchRecordsLogData getExtenalData() {
		return extenalData;
	}

	public void setExtenalData(ExternalSearchRecordsLogData extenalData) {
		this.extenalData = extenalData;
	}	
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	/**
	 * Returns null while no external data is attached.
	 */
	public DataReference getLastRef() {
		return extenalData != null ? extenalData.getLastRef() : null;
	}	

	public int getCurrentRef() {
		return currentRef;
	}

	public void setCurrentRef(int currentRef) {
		this.currentRef = currentRef;
	}
	
	public void increaseCurrentRef() {
		currentRef ++;
	}

	public void decreaseCurrentRef() {
		// Clamps at zero, so a cursor at 0 stays at 0.
		if (currentRef <= 0) return;
		currentRef --;
	}


	public DataReference getNextRef() {
		if (extenalData != null) {
			DataReference result = extenalData.getDataRef(currentRef);
			// The cursor advances only when a reference was found, so a null result leaves it
			// unchanged.
			if (result != null) increaseCurrentRef();
			return result;
		}	
		return null;
	}	

	public DataReference getPrevRef() {		
		// At index 0 this returns null without moving the cursor.
		if (extenalData != null && currentRef > 0) {
			decreaseCurrentRef();				
			return extenalData.getDataRef(currentRef);			
		}	
		return null;
	}

	public void goToEndRef() {
		// With no external data attached, the cursor is reset to 0.
		currentRef = 0;
		if (extenalData != null) {
			currentRef = extenalData.getDataRefsCount();
		}
	}
	
}
