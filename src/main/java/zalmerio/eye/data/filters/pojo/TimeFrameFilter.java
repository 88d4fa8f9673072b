/*
 * Holds the start and end parts of a time frame; FilterUtil leaves a bound open when its part is
 * null.
 */
package zalmerio.eye.data.filters.pojo;

public class TimeFrameFilter {

	protected TimeFrameFilterPart start;
	protected TimeFrameFilterPart end;

	public TimeFrameFilterPart getStart() {
		return start;
	}

	public void setStart(TimeFrameFilterPart start) {
		this.start = start;
	}

	public TimeFrameFilterPart getEnd() {
		return end;
	}

	public void setEnd(TimeFrameFilterPart end) {
		this.end = end;
	}

}
