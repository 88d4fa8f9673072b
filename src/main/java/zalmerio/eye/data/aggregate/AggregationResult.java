package zalmerio.eye.data.aggregate;

import java.io.Serializable;

import zalmerio.eye.common.DataStatus;

/**
 * Base of the results an aggregator produces: the aggregator type the result belongs to and the
 * status of the run that produced it.
 */
public class AggregationResult implements Serializable {

	private static final long serialVersionUID = -1706640349326187734L;

	/**
	 * The type (key) of the aggregator the result belongs to.
	 */
	protected String type;

	/**
	 * Status of the aggregation run that produced this result.
	 */
	protected DataStatus execStatus;

	public AggregationResult() {

	}

	public AggregationResult(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public DataStatus getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(DataStatus execStatus) {
		this.execStatus = execStatus;
	}
}
