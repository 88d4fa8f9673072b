/*
 * Plain data holder for one boundary of a time-frame filter. It carries a type string next to an
 * absolute part and a relative part, and its bean-style accessors store and return these values
 * without any checks.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

public class TimeFrameFilterPartPojo {
	protected String type;
	protected AbsoluteTimeFramePartPojo absolute;
    protected RelativeTimeFramePartPojo relative;
    
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public AbsoluteTimeFramePartPojo getAbsolute() {
		return absolute;
	}
	public void setAbsolute(AbsoluteTimeFramePartPojo absolute) {
		this.absolute = absolute;
	}
	public RelativeTimeFramePartPojo getRelative() {
		return relative;
	}
	public void setRelative(RelativeTimeFramePartPojo relative) {
		this.relative = relative;
	}

}
