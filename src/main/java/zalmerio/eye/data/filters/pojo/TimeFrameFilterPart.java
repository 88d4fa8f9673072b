/*
 * Describes one bound of a time frame as either an absolute timestamp or a relative amount of
 * units, chosen by type.
 */
package zalmerio.eye.data.filters.pojo;

public class TimeFrameFilterPart {

	public TimeFrameFilterPart() {
	}

	public TimeFrameFilterPart(String type) {
		this.type = type;
	}

	/**
	 * FilterUtil reads type "absolute" as absolute and treats any other value as relative.
	 */
	protected String type;
	protected AbsoluteTimeFramePart absolute;
	protected RelativeTimeFramePart relative;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AbsoluteTimeFramePart getAbsolute() {
		return absolute;
	}

	public void setAbsolute(AbsoluteTimeFramePart absolute) {
		this.absolute = absolute;
	}

	public RelativeTimeFramePart getRelative() {
		return relative;
	}

	public void setRelative(RelativeTimeFramePart relative) {
		this.relative = relative;
	}
}
