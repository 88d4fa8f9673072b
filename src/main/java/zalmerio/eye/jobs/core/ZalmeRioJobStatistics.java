/*
 * Holds a job's timing values and renders them as comma-separated name=value text. Each value
 * starts at -1, which means unset: working time counts an unset value as zero, and the text output
 * prints it as empty. Current working time is measured from the start timestamp to the system
 * clock in milliseconds.
 */
package zalmerio.eye.jobs.core;

import java.io.Serializable;

public class ZalmeRioJobStatistics implements Serializable {

	private static final long serialVersionUID = 6973565293144213023L;

	public static final String INIT_TIME_ATT ="initTime";
	public static final String EXECUTION_TIME_ATT = "executeTime";
	public static final String START_TIME_ATT = "startTime";
	public static final String JOB_TIME_ATT = "jobTime";
	public static final String JOB_START_ATT = "jobStartTime";

	
	/**
	 * -1 marks a timing value as not yet set; every reader below checks for it before using the
	 * number.
	 */
	protected long initTime =-1;
	protected long executeTime=-1;
	protected long startTime=-1;
	protected long jobTime =-1;
	protected long jobStartTime = -1;
	
	public long getInitTime() {
		return initTime;
	}

	public void setInitTime(long initTime) {
		this.initTime = initTime;
	}
	
	/**
	 * Example: initTime 200 and executeTime -1 give 200 + 0 = 200; both unset give 0.
	 */
	public long getWorkingTime(){
		return  (executeTime==-1 ? 0 : executeTime)+ (initTime==-1 ? 0 : initTime);
	}
	
	public long getCurrentWorkingTime(){
		// Clamped at zero, so a start timestamp later than the current clock never gives a
		// negative duration.
		long result = (startTime == -1 ? 0 : (System.currentTimeMillis() - startTime));
		if (result <0){
			result = 0;
		}
		return result;
	}
	
	public long getAuditTime(){
		return getWorkingTime();
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getExecuteTime() {
		return executeTime;
	}

	public void setExecuteTime(long executeTime) {
		this.executeTime = executeTime;
	}
	
	public long getJobTime() {
		return jobTime;
	}

	public void setJobTime(long jobTime) {
		this.jobTime = jobTime;
	}
	
	
	public long getJobStartTime() {
		return jobStartTime;
	}

	public void setJobStartTime(long jobsStartTime) {
		this.jobStartTime = jobsStartTime;
	}
	

	/**
	 * A comma goes first only when the buffer already holds text, so these fields join any text
	 * already there. Unset values print as nothing, e.g.
	 * initTime=,executeTime=5,startTime=,jobTime=,jobStartTime=.
	 */
	protected void updateStatisticsString(StringBuffer buffer){
		if (buffer.length()>0){
			buffer.append(",");
		}
		buffer.append(INIT_TIME_ATT).append("=").append(getInitTime() == -1 ? "" : String.valueOf(getInitTime()));
		buffer.append(",").append(EXECUTION_TIME_ATT).append("=").append(getExecuteTime() == -1 ? "" : String.valueOf(getExecuteTime()));
		buffer.append(",").append(START_TIME_ATT).append("=").append(getStartTime() == -1 ? "" : String.valueOf(getStartTime()));
		buffer.append(",").append(JOB_TIME_ATT).append("=").append(getJobTime() == -1 ? "" : String.valueOf(getJobTime()) );
		buffer.append(",").append(JOB_START_ATT).append("=").append(getJobStartTime() == -1 ? "" : String.valueOf(getJobStartTime()) );
	}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		updateStatisticsString(buffer);
		return buffer.toString();
	}
}
