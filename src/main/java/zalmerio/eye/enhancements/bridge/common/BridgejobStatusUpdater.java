/*
 * Splits a job's progress range into divider equal steps and raises the job's max percent as each
 * unit starts. Call init once; it also starts the first unit. Then call nextUnit for each later
 * unit and complete at the end. For example, min 20, max 60 and divider 4 give a step of 10, and
 * max moves 30, 40, 50, 60.
 */
package zalmerio.eye.enhancements.bridge.common;

import zalmerio.eye.common.JobStatus;

public class BridgejobStatusUpdater {

	protected JobStatus jobStatus = null;
	protected int divider = 1;
	/**
	 * -1 marks these as unread until init copies them from the job status.
	 */
	protected double minPercent = -1.0;
	protected double maxPercent = -1.0;
	protected double statusStep = -1.0;
	protected int count = 0;
	
	public BridgejobStatusUpdater(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}
	
	public BridgejobStatusUpdater(JobStatus jobStatus, int divider) {
		this.jobStatus = jobStatus;
		this.divider = divider;
	}
	
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public int getDivider() {
		return divider;
	}

	public void setDivider(int divider) {
		this.divider = divider;
	}

	public void init() {
		if(jobStatus != null) {
			if(divider == 0) {
				divider = 1;
			}
			minPercent = jobStatus.getMinPercent();
			maxPercent = jobStatus.getMaxPercent();
			
			// A max of 0 is taken as 100. It is written back to the job only when there is a
			// single unit, since stepping sets max itself.
			if(maxPercent == 0.0) {
				maxPercent = 100.0;
				if(divider == 1) {
					jobStatus.setMaxPercent(maxPercent);
				}
			}
			// Stepping needs more than one unit, a non-negative min and a positive range.
			// Otherwise statusStep stays -1 and nextUnit only counts.
			if(divider > 1 && minPercent >= 0.0) {
				double diff = maxPercent - minPercent;
				if(diff > 0) {
					statusStep = diff / (double)divider;
					nextUnit();
				}
			}
		}
	}
	public void nextUnit() {
		count++;
		if(statusStep > 0) {
			//first unit starts from the current minimum
			if(count == 1) {
				double minPercent = jobStatus.getMinPercent();
				jobStatus.setMaxPercent(minPercent);
				jobStatus.setMinPercent(minPercent);
			}

			// The last unit sets the saved max exactly, so rounding from repeated additions cannot
			// leave it short.
			if(count == divider) {
				jobStatus.setMaxPercent(maxPercent);
			} else {
				jobStatus.setMaxPercent(jobStatus.getMaxPercent() + statusStep);
			}
		}
	}

	public void complete() {
		jobStatus.setMaxPercent(maxPercent);
	}
	
	
}
