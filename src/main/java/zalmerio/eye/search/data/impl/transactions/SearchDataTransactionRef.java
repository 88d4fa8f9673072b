/*
 * Reference to a transaction result by a long index, an int sub-index and an event key. Both
 * indexes default to -1 and the key to null until they are set.
 */
package zalmerio.eye.search.data.impl.transactions;

import zalmerio.eye.search.data.SearchDataModelRef;

public class SearchDataTransactionRef extends SearchDataModelRef {
	
	private static final long serialVersionUID = 7420151431031470663L;

	protected long index = -1;
	protected int subIndex = -1;
	protected String eventKey = null;

	
	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(int subIndex) {
		this.subIndex = subIndex;
	}

}
