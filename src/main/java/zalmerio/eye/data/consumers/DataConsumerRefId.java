package zalmerio.eye.data.consumers;

import java.io.Serializable;

/**
 * Identifies a DataConsumerRef by its id and the id of its segment; used as a bound when reading
 * a consumer repository.
 */
public class DataConsumerRefId implements Serializable {

	private static final long serialVersionUID = -3079260452383413850L;

	protected long id = 0;
	protected int segmentId = 0;

	public DataConsumerRefId() {

	}

	public DataConsumerRefId(long id, int segmentId) {
		this.id = id;
		this.segmentId = segmentId;
	}

	/**
	 * The id of the given reference.
	 */
	public DataConsumerRefId(DataConsumerRef ref) {
		this(ref.getId(), ref.getSegmentId());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}
}
