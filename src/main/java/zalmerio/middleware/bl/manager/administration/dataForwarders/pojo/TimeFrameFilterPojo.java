/*
 * Pairs two time-frame filter parts as the start and end boundaries of a filter, through plain
 * accessors that store whatever is passed, including null.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

public class TimeFrameFilterPojo {
	protected TimeFrameFilterPartPojo start;
	protected TimeFrameFilterPartPojo end;
	
	public TimeFrameFilterPartPojo getStart() {
		return start;
	}
	public void setStart(TimeFrameFilterPartPojo start) {
		this.start = start;
	}
	public TimeFrameFilterPartPojo getEnd() {
		return end;
	}
	public void setEnd(TimeFrameFilterPartPojo end) {
		this.end = end;
	}
}
