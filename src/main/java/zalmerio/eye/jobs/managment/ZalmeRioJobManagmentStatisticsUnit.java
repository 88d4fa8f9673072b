/*
 * Holds timing statistics for one key, serializable: accumulated time, sample count, running
 * average and the largest batch total seen.
 */
package zalmerio.eye.jobs.managment;

import java.io.Serializable;

public class ZalmeRioJobManagmentStatisticsUnit implements Serializable {

	
	private static final long serialVersionUID = -1965341250436721955L;
	protected String key = null;
	/**
	 * -1 until the first addSamling call.
	 */
	protected double avg = -1.0;
	protected long totalTime = 0l;
	protected long samplingCount = 0l;
	/**
	 * Starts at -1, so any non-negative first total replaces it.
	 */
	protected long maxTime = -1l;
	
	public ZalmeRioJobManagmentStatisticsUnit( String key ) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public double getAvg() {
		return avg;
	}

	public void setAvg(double avg) {
		this.avg = avg;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getSamplingCount() {
		return samplingCount;
	}

	public void setSamplingCount(long samplingCount) {
		this.samplingCount = samplingCount;
	}
	
	/**
	 * Adds a batch total and a sample count. For example, (100, 2) then (50, 1) give total 150,
	 * count 3 and average 50.0, and maxTime is 100 because it compares batch totals, not
	 * per-sample times. With a count still 0, the double division yields NaN or infinity rather
	 * than throwing.
	 */
	public void addSamling( long totalTime , long samlingCount ) {
		this.totalTime += totalTime;
		
		samplingCount += samlingCount;
		
		avg = (double)this.totalTime / (double)samplingCount;
		
		if( totalTime > maxTime ) {
			maxTime = totalTime;
		}
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}
	
	
}
