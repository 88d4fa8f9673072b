/*
 * Records the start-of-run, end-of-run and end-of-data-processing timestamps, each -1 until set,
 * and derives durations from them.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules;

public class SavedSearchModuleExecuterRunningInfo {

	protected long startRunning = -1;
	protected long endRunning = -1;
	
	protected long endDataProcessing = -1;
	
	public long getStartRunning() {
		return startRunning;
	}
	public void setStartRunning(long startRunning) {
		this.startRunning = startRunning;
	}
	public long getEndRunning() {
		return endRunning;
	}
	public void setEndRunning(long endRunning) {
		this.endRunning = endRunning;
	}
	
	/**
	 * Both timestamps must be positive. For example, start 1000 and end 4500 give 3500; if either
	 * is unset, the result is -1.
	 */
	public long getRunningTime() {
		if (startRunning > 0 && endRunning > 0) {
			return endRunning - startRunning;
		}
		return -1;
	}
	
	public long getEndDataProcessing() {
		return endDataProcessing;
	}
	public void setEndDataProcessing(long endDataProcessing) {
		this.endDataProcessing = endDataProcessing;
	}
	
	/**
	 * Measured from the same start as getRunningTime, so it covers only the part of the run before
	 * data processing ended.
	 */
	public long getDataProcessingTime() {
		if (startRunning > 0 && endDataProcessing > 0) {
			return endDataProcessing - startRunning;
		}
		return -1;
	}
}
