/*
 * Serializable, cloneable record of timing data kept under one request key, presumably by the
 * widget data cache: request and result timestamps, data consumption time, and a running-time
 * average together with its weight. It holds no logic, and callers read and write every value
 * through plain getters and setters.
 */
package zalmerio.eye.site.widgets.data;

import java.io.Serializable;

public class WidgetsDataCacheRequestWrapper implements Serializable, Cloneable {
	private static final long serialVersionUID = -443514644141676194L;
	
	protected String requestKey;
	protected long requestTimestamp;
	protected long resultTimestamp;
	protected long dataConsumptionTime;
	/**
	 * The average and its weight both start at 0, so a new wrapper has no running-time history
	 * until a caller sets them.
	 */
	protected long avgRunningTime = 0;
	protected int runningTimeWeight =0;
	
	public WidgetsDataCacheRequestWrapper(String requestKey) {
		this.requestKey = requestKey;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}

	public long getRequestTimestamp() {
		return requestTimestamp;
	}

	public void setRequestTimestamp(long requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public long getResultTimestamp() {
		return resultTimestamp;
	}

	public void setResultTimestamp(long resultTimestamp) {
		this.resultTimestamp = resultTimestamp;
	}

	public long getDataConsumptionTime() {
		return dataConsumptionTime;
	}

	public void setDataConsumptionTime(long dataConsumptionTime) {
		this.dataConsumptionTime = dataConsumptionTime;
	}

	public long getAvgRunningTime() {
		return avgRunningTime;
	}

	public void setAvgRunningTime(long avgRunningTime) {
		this.avgRunningTime = avgRunningTime;
	}

	public int getRunningTimeWeight() {
		return runningTimeWeight;
	}

	public void setRunningTimeWeight(int runningTimeWeight) {
		this.runningTimeWeight = runningTimeWeight;
	}
	

}
