/*
 * Input to SearcComputationSharedRepository.optimize: a source, a serialized meta, and minimum
 * time and unit thresholds. The base optimize reads only metaSer and copies it into the response.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;

public class SharedRepoisotryOptimizeRequest {
	
	protected String source=null;
	protected Serializable metaSer=null;
	/**
	 * -1 for either threshold means it was not set.
	 */
	protected long minTime=-1;
	protected int minUnits=-1;
	public Serializable getMetaSer() {
		return metaSer;
	}
	public void setMetaSer(Serializable metaSer) {
		this.metaSer = metaSer;
	}
	public long getMinTime() {
		return minTime;
	}
	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}
	public int getMinUnits() {
		return minUnits;
	}
	public void setMinUnits(int minUnits) {
		this.minUnits = minUnits;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
}
