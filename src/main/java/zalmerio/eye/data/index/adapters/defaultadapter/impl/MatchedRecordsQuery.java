/*
 * A Lucene Query subclass that only carries record-matching settings: a record mask, column
 * indexes, a negation flag, an operation type, an exact-match flag, date search results and an
 * inner record query. It does no matching itself. Code elsewhere reads these values through the
 * getters and sets them through the setters.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.impl;

import org.apache.lucene.search.Query;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DateSearchResults;

public class MatchedRecordsQuery extends Query implements ZalmerioRecordQuery {
	protected RecordMask recordMask;
	protected int[] columns;
	protected boolean isNot = false;
	protected int opType = 3;
	protected boolean exactMatch = false;
	protected DateSearchResults dateSearchResults;
	protected RecordQuery innerQuery;
	
	@Override
	public String toString(String field) {		
		return null; 
	}
	
	@Override
	public Object deepClone() {
		return clone();
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public int[] getColumns() {
		return columns;
	}

	/**
	 * Stores the caller's array itself, so later changes to that array show up through
	 * getColumns().
	 */
	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public boolean isNot() {
		return isNot;
	}

	public void setNot(boolean isNot) {
		this.isNot = isNot;
	}

	public RecordQuery getInnerQuery() {
		return innerQuery;
	}

	public void setInnerQuery(RecordQuery innerQuery) {
		this.innerQuery = innerQuery;
	}

	public int getOpType() {
		return opType;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}

	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}

	
	public DateSearchResults getDateSearchResults() {
		return dateSearchResults;
	}

	public void setDateSearchResults(DateSearchResults dateSearchResults) {
		this.dateSearchResults = dateSearchResults;
	}	
}
