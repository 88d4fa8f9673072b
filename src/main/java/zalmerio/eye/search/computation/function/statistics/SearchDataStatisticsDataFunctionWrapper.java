/*
 * Serializable tree of wrappers around over-time statistics functions. Each node holds an optional
 * main function, serialized state and child wrappers for multi-part statistics. Because the main
 * function is transient, it is absent after deserialization, so getFunction falls back to the
 * first child's main function. updateFromFunctionSerialiaze walks a received wrapper tree
 * alongside this one and pushes each node's serialized state into the matching live function.
 * Where a child's time range overlaps earlier siblings, that state is pushed into those siblings
 * as well.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;

public class SearchDataStatisticsDataFunctionWrapper implements Serializable, Cloneable {

	private static final long serialVersionUID = 5230598790905574513L;
	
	protected boolean ignoreStatisticsUpdate = false;
	protected transient SearchStatisticsOverTimeComputationFunction mainFunction;
	protected SearchDataStatisticsDataFunctionWrapper functions[];
	protected Serializable ser;

	protected long startStatistcsTime = -1;
	protected long endStatistcsTime = -1;
	protected long lastStatistcsStep = -2;

	public SearchDataStatisticsDataFunctionWrapper() {
		
	}

	public SearchDataStatisticsDataFunctionWrapper[] getFunctions() {
		return functions;
	}

	public void setFunctions(SearchDataStatisticsDataFunctionWrapper[] functions) {
		this.functions = functions;
	}
	
	public boolean isMulti() {
		// True only with two or more children; a single child does not count as multi.
		return this.functions != null && functions.length > 1;
	}
	
	public boolean hasFunction() {
		return this.mainFunction != null || (this.functions != null && functions.length > 0);
	}
	
	public SearchStatisticsOverTimeComputationFunction getFunction() {
		if(mainFunction != null) {
			return mainFunction;
		}
		if(this.functions != null && functions.length > 0) {
			return functions[0].getMainFunction();
		}
		return null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy: the children array and the serialized state are shared, and the main
		// function reference is copied as it is.
		return super.clone();
	}

	public SearchStatisticsOverTimeComputationFunction getMainFunction() {
		return mainFunction;
	}

	public void setMainFunction(SearchStatisticsOverTimeComputationFunction mainFunction) {
		this.mainFunction = mainFunction;
	}

	public boolean isIgnoreStatisticsUpdate() {
		return ignoreStatisticsUpdate;
	}

	public void setIgnoreStatisticsUpdate(boolean ignoreStatisticsUpdate) {
		this.ignoreStatisticsUpdate = ignoreStatisticsUpdate;
	}

	public Serializable getSer() {
		return ser;
	}

	public void setSer(Serializable ser) {
		this.ser = ser;
	}

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if(ser instanceof SearchDataStatisticsDataFunctionWrapper) {
			SearchDataStatisticsDataFunctionWrapper wrapper = (SearchDataStatisticsDataFunctionWrapper)ser;
			if(this.mainFunction != null) {
				this.mainFunction.updateFromFunctionSerialiaze(wrapper.getSer());
			}
			SearchDataStatisticsDataFunctionWrapper[] wrapperFunctions = wrapper.getFunctions();
			// Children are paired by index up to the shorter array; extra children on either side
			// are left alone.
			if(functions != null && wrapperFunctions != null) {
				for(int i = 0; i < functions.length && i < wrapperFunctions.length; i++) {
					this.functions[i].updateFromFunctionSerialiaze(wrapperFunctions[i]);
					// Backward propagation requires the received child's serialized state to be an
					// over-time function with positive start and end times.
					if(this.isUpdateFromSerCheckTimeShift() && wrapperFunctions[i].getSer() instanceof SearchStatisticsOverTimeComputationFunction) {
						SearchStatisticsOverTimeComputationFunction timeSer = (SearchStatisticsOverTimeComputationFunction)wrapperFunctions[i].getSer();
						long startTime = timeSer.getOvertimeStartTime();
						long endTime = timeSer.getOvertimeEndTime();
						if(startTime > 0 && endTime > 0) {
							// propagate to earlier functions whose time range overlaps this one
							for(int j = i - 1; j >= 0; j--) {
								// The walk stops at the first earlier sibling that has no main
								// function, has an unset start time, or starts at or after this
								// child's end. For example, a received range 100–300 also updates
								// a sibling starting at 250 but stops at one starting at 320.
								if(functions[j].getMainFunction() == null) {
									break;
								}
								long overtimeStartTime = functions[j].getMainFunction().getOvertimeStartTime();
								if(overtimeStartTime <= 0) {
									break;
								}
								
								if(endTime > overtimeStartTime) {
									this.functions[j].updateFromFunctionSerialiaze(wrapperFunctions[i]);
								} else {
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Protected hook that turns the overlap propagation on; a subclass can override it to return
	 * false.
	 */
	protected boolean isUpdateFromSerCheckTimeShift() {
		return true;
	}

	public long getStartStatistcsTime() {
		return startStatistcsTime;
	}

	public void setStartStatistcsTime(long startStatistcsTime) {
		this.startStatistcsTime = startStatistcsTime;
	}

	public long getEndStatistcsTime() {
		return endStatistcsTime;
	}

	public void setEndStatistcsTime(long endStatistcsTime) {
		this.endStatistcsTime = endStatistcsTime;
	}

	public long getLastStatistcsStep() {
		return lastStatistcsStep;
	}

	public void setLastStatistcsStep(long lastStatistcsStep) {
		this.lastStatistcsStep = lastStatistcsStep;
	}
	
	
}
