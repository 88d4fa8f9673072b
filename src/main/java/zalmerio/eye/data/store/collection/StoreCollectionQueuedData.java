package zalmerio.eye.data.store.collection;

import java.io.Serializable;

/**
 * An object to hold data that pushed into the data store collection engine
 *
 */
public abstract class StoreCollectionQueuedData implements Serializable{
	/**
	 * Changing this value makes previously serialized queued data unreadable.
	 */
	private static final long serialVersionUID = -1051541870633535673L;
	/**
	 * The id of the data's source.
	 */
	protected String sourceId;
	/**
	 * The id of the execution this data belongs to.
	 */
	protected String executionId;
	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
	public String getExecutionId() {
		return executionId;
	}
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}
	public abstract String getType();
	public abstract String getDescription();
}
