package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

/**
 * The absolute part of a time frame as the UI sends it: a date string and a time string, joined
 * as "date time" when converted to a timestamp.
 */
public class AbsoluteTimeFramePartPojo {
	protected String date;
	protected String time;

	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

}
