package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * A request to load or store one object of a SearchDataRepository: the group (sub directory, may
 * be empty or null) and key (file name) it is kept under, the data to store, and whether the
 * request only reads (a read-only request never writes back or takes the write lock). A request
 * for cached search results also carries the time range and step asked for (-1 when unset), and
 * whether the cached results may be used to move the last reference forward.
 */
public class SearchDataRepositoryRequest {

	protected String group;
	protected String key;
	protected Serializable data;
	protected boolean readOnly = false;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected boolean updateMaxRef = false;

	public SearchDataRepositoryRequest(String group, String key) {
		this.group = group;
		this.key = key;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public boolean isUpdateMaxRef() {
		return updateMaxRef;
	}

	public void setUpdateMaxRef(boolean updateMaxRef) {
		this.updateMaxRef = updateMaxRef;
	}

	@Override
	public String toString() {
		return "SearchDataRepositoryRequest [group=" + group + ", key=" + key + ", readOnly=" + readOnly + "]";
	}
}
