/*
 * Adds a start and end time pair to the consumption info, read and written together under one lock
 * so callers always see a matching pair.
 */
package zalmerio.eye.util.resource;

public class ReportResourceInfo extends ResourceConsumptionInfo {

	protected long startTime;
	protected long endTime;

	public ReportResourceInfo() {
	}

	public synchronized long[] getStartEndTime() {
		return new long[] {startTime, endTime};
	}

	public synchronized void setStartEndTime(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
