/*
 * Holds a list of result entries together with descriptive fields for one batch: log id, type,
 * creation time, start and end reference keys, aggregate unit and key. Entries are added one at a
 * time or the list is set wholesale, and another wrapper can be merged in by appending its
 * entries. clone copies the wrapper field by field and then clones each entry, while getMemorySize
 * adds a fixed base, the key lengths and each entry's own estimate.
 */
package zalmerio.eye.data.common.prepared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class PreparedDataWrapper<E extends PreparedDataResult> implements Cloneable, Serializable {
	private static final long serialVersionUID = 3774516965431341992L;
	
	protected String logId;
	protected String type = null;
	protected long createdTime = 0;
	protected String startRefKey = null;
	protected String endRefKey = null;
	protected long aggregateUnit = -1;
	protected String key = null;
	protected List<E> preparedDataResults = null;
	
	public PreparedDataWrapper() {
	}

	public PreparedDataWrapper(String logId, String type, long createdTime) {
		this.logId = logId;
		this.type = type;
		this.createdTime = createdTime;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getStartRefKey() {
		return startRefKey;
	}

	public void setStartRefKey(String startRefKey) {
		this.startRefKey = startRefKey;
	}

	public String getEndRefKey() {
		return endRefKey;
	}

	public void setEndRefKey(String endRefKey) {
		this.endRefKey = endRefKey;
	}
	
	public long getAggregateUnit() {
		return aggregateUnit;
	}

	public void setAggregateUnit(long aggregateUnit) {
		this.aggregateUnit = aggregateUnit;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<E> getPreparedDataResults() {
		return preparedDataResults;
	}

	/**
	 * Returns null when the list is null or empty, otherwise the element at the end, which is the
	 * most recently added one when entries only arrive through addPreparedDataResult.
	 */
	public E getPreparedLastDataResult() {
		return preparedDataResults != null && !preparedDataResults.isEmpty() 
				? preparedDataResults.get(preparedDataResults.size() - 1) : null;
	}
	
	public void setPreparedDataResults(List<E> preparedDataResults) {
		this.preparedDataResults = preparedDataResults;
	}

	/**
	 * Creates the list on first use, since wrappers built by either constructor start with a null
	 * list.
	 */
	public void addPreparedDataResult(E result) {
		if (this.preparedDataResults == null) {
			this.preparedDataResults = new ArrayList<E>();
		}		
		this.preparedDataResults.add(result);
	}
	
	/**
	 * When this list is null or empty, the other wrapper's list object is adopted as is, so both
	 * wrappers then share it; otherwise its entries are appended in order with no check for
	 * duplicates or time order.
	 */
	public void merge(PreparedDataWrapper<E> wrapper) {
		if (CollectionUtils.isEmpty(this.preparedDataResults)) {
			if (wrapper.getPreparedDataResults() != null) {
				this.preparedDataResults = wrapper.getPreparedDataResults();
			}
		} else {
			if (CollectionUtils.isNotEmpty(wrapper.getPreparedDataResults())) {
				this.preparedDataResults.addAll(wrapper.getPreparedDataResults());
			}
		}
	}
	
	@Override
	public PreparedDataWrapper<E> clone() throws CloneNotSupportedException {
		// super.clone copies every field, including the list reference, so the list is reset and
		// rebuilt from clones of each entry to keep the copy's entries apart from this wrapper's.
		PreparedDataWrapper<E> result = (PreparedDataWrapper<E>)super.clone();
		if (this.preparedDataResults != null) {
			result.preparedDataResults = null;
			for (E dataResult: this.preparedDataResults) {
				result.addPreparedDataResult((E) dataResult.clone());	
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "{\"logId\":\"" + this.logId + "\""
				+ ", \"type\":\"" + this.type + "\""
				+ ", \"createdTime\":" + this.createdTime
				+ ", \"startRefKey\":\"" + (this.startRefKey == null ? "" : this.startRefKey) + "\""
				+ ", \"endRefKey\":\"" + (this.endRefKey == null ? "" : this.endRefKey) + "\""
				+ ", \"aggregateUnit\":" + this.aggregateUnit
				+ ", \"preparedDataResults\":" + this.preparedDataResults + "}";
	}

	public long getMemorySize() {
		// Starts at 40 and adds one per character of each non-null key; e.g. startRefKey "abc",
		// key "k" and no entries give 44.
		long size = 40;
		if (this.startRefKey != null) {
			size += this.startRefKey.length();
		}
		if (this.endRefKey != null) {
			size += this.endRefKey.length();
		}
		if (this.key != null) {
			size += this.key.length();
		}
		if (this.preparedDataResults != null) {
			for (E preparedDataResult: this.preparedDataResults) {
				size += preparedDataResult.getMemorySize();
			}
		}
		return size;
	}
}
