package zalmerio.middleware.bl.manager.administration.dataForwarders.pojo;

/**
 * The relative part of a time frame as the data forwarders form sends it: an amount of units
 * (type tells how the amount is counted).
 */
public class RelativeTimeFramePartPojo {
	protected String type;
	protected String units;
	protected int amount;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}

}
