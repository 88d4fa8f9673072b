/*
 * Serializable record of one computation unit's time range and function data, with an extra
 * serializable data reference. With the no-argument constructor, start and end times stay at -1;
 * the three-argument constructor sets the range and function data but leaves dataRef null until
 * setDataRef is called.
 */
package zalmerio.eye.search.computation;

import java.io.Serializable;

public class SearchComputationUnitSerialiaze implements Serializable {

	private static final long serialVersionUID = -3235221411084857516L;
	protected long startTime = -1;
	protected long endTime = -1;
	protected Serializable functionData = null;
	
	protected Serializable dataRef = null;
	
	public SearchComputationUnitSerialiaze()
	{
		
	}

	public SearchComputationUnitSerialiaze(long startTime, long endTime, Serializable functionData)
	{
		this.startTime=startTime;
		this.endTime=endTime;
		this.functionData=functionData;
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

	public Serializable getFunctionData() {
		return functionData;
	}

	public void setFunctionData(Serializable functionData) {
		this.functionData = functionData;
	}

	public Serializable getDataRef() {
		return dataRef;
	}

	public void setDataRef(Serializable dataRef) {
		this.dataRef = dataRef;
	}
}
