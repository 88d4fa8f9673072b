/*
 * Over-time cache function that exposes the inherited start and end times through its own
 * accessors and carries three caller-set settings: an overflow flag, an overflow end time and a
 * total-only update flag, all only stored here. Merging returns the total function when there are
 * no per-time functions, and clearAfterMerge resets the merge state.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.util.Date;

import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;

public class SearchStatisticsOverTimeComputationFunction extends SearchCacheOverTimeComputationFunction {

	private static final long serialVersionUID = -6522758291190533845L;
	
	protected boolean allowOverFlow = false;
	protected long overFlowEndTime  = -1;
	protected boolean updateTotalOnly = false;
	
	public void initCache(){
		super.initCache();
	}
	
	/**
	 * Prints to standard output, with both times rendered as Date text.
	 */
	public void printTimes(String msg) {
		
		System.out.println(msg + " " + this + " , " + new Date(startTime) + " - " + new Date(endTime));
	}

	protected void initModel(){
		super.initModel();
	}	
	
	public void setOvertimeStartTime(long time){
		this.startTime = time;
	}
	
	public void setOvertimeEndTime(long time){
		this.endTime = time;
	}
	
	public long getOvertimeStartTime(){
		return this.startTime;
	}
	
	public long getOvertimeEndTime(){
		return this.endTime;
	}	
	
	public boolean isAllowOverFlow() {
		return allowOverFlow;
	}
	
	public void setAllowOverFlow(boolean allowOverFlow) {
		this.allowOverFlow = allowOverFlow;
	}
	
	public long getOverFlowEndTime() {
		return overFlowEndTime;
	}
	
	public void setOverFlowEndTime(long overFlowEndTime) {
		this.overFlowEndTime = overFlowEndTime;
	}
	
	/**
	 * With no per-time map but a total function, the total itself is the merge target; otherwise
	 * the superclass decides.
	 */
	public SearchDataComputationFunction getMergeCacheFunction() throws Exception{
		if(timesToFunctions == null && totalFunction != null){
			return totalFunction;
		}
		return super.getMergeCacheFunction();
	}
	
	public boolean isUpdateTotalOnly() {
		return updateTotalOnly;
	}
	
	public void setUpdateTotalOnly(boolean updateTotalOnly) {
		this.updateTotalOnly = updateTotalOnly;
	}	
	
	/**
	 * Runs the superclass dump cleanup, then also drops the total function and zeroes the instance
	 * count.
	 */
	public void clearAfterMerge() {
		super.clearAfterDump();
		totalFunction = null;
		numberOfInstances = 0;
	};	
}
