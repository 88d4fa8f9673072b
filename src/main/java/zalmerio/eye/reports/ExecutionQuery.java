/*
 * Describes criteria for selecting executions: a time range, an execution time and id, and three
 * filters for data integrity, data availability and execution type. Each filter holds one of its
 * three constants, where 0 means no restriction, and the set...Only methods switch a filter to a
 * restricted value. clone gives an independent copy, because every instance field is a primitive
 * or a String.
 */
package zalmerio.eye.reports;

import org.apache.log4j.Logger;

public class ExecutionQuery implements Cloneable{
	public static final int DATA_INTEGRITY_ALL 			= 0;
	public static final int DATA_INTEGRITY_NON_DIRTY_ONLY = 1;
	public static final int DATA_INTEGRITY_DIRTY_ONLY 	= 2;
	
	public static final int DATA_AVAILABILITY_ALL 			= 0;
	public static final int DATA_AVAILABILITY_NON_EMPTY_ONLY = 1;
	public static final int DATA_AVAILABILITY_EMPTY_ONLY 	= 2;
	
	
	public static final int EXECUTION_TYPE_ALL 			= 0;
	public static final int EXECUTION_TYPE_MONITOR_ONLY = 1;
	public static final int EXECUTION_TYPE_MANUAL_ONLY 	= 2;
	
	/**
	 * The three time fields and executionId start as -1 and null; no method in this class checks
	 * them.
	 */
	protected long startTime = -1;
	protected long endTime = -1;	
	protected long executionTime = -1;
	protected String executionId = null;
	
	/**
	 * With these defaults no filtering applies until a setter or a set...Only method is called.
	 */
	protected int dataIntegrity = DATA_INTEGRITY_ALL;
	protected int dataAvailability = DATA_AVAILABILITY_ALL;
	protected int executionType = EXECUTION_TYPE_ALL;
	protected static final Logger log = Logger.getLogger(ExecutionQuery.class);
	
	@Override
	public Object clone(){		
		ExecutionQuery query = null;
		try{
			query=(ExecutionQuery)super.clone();
		}catch(Exception e){
			log.error("Failed to clone exeuction query "+this, e);
		}		
		return query;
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
	public long getExecutionTime() {
		return executionTime;
	}
	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}
	public String getExecutionId() {
		return executionId;
	}
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}
	public int getDataIntegrity() {
		return dataIntegrity;
	}
	public void setDataIntegrity(int dataIntegrity) {
		this.dataIntegrity = dataIntegrity;
	}
	
	public void setNonDirtyDataOnly(){
		setDataIntegrity(DATA_INTEGRITY_NON_DIRTY_ONLY);
	}
	
	public void setDirtyDataOnly(){
		setDataIntegrity(DATA_INTEGRITY_DIRTY_ONLY);
	}
	
	public int getDataAvailability() {
		return dataAvailability;
	}
	public void setDataAvailability(int dataAvailability) {
		this.dataAvailability = dataAvailability;
	}
	
	public void setNonEmptyDataOnly(){
		setDataAvailability(DATA_AVAILABILITY_NON_EMPTY_ONLY);
	}
	
	public void setEmptyDataOnly(){
		setDataAvailability(DATA_AVAILABILITY_EMPTY_ONLY);
	}	
	
	public int getExecutionType() {
		return executionType;
	}
	/**
	 * Any int is accepted; values outside the three EXECUTION_TYPE constants are stored unchanged,
	 * and the other filter setters behave the same way.
	 */
	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}
	
	public void setManualExecutionOnly(){
		setExecutionType(EXECUTION_TYPE_MANUAL_ONLY);
	}
	
	public void setMonitorExecutionOnly(){
		setExecutionType(EXECUTION_TYPE_MONITOR_ONLY);
	}

	
	
}
