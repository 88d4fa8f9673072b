package zalmerio.eye.data.filters.pojo;

/**
 * A bound of a time frame given relative to the other bound: an amount of time units (units is a
 * unit description read by DateUtil.getTimeUnitByDesc, for example "hours").
 */
public class RelativeTimeFramePart {

	protected String type;
	protected String units;
	protected int amount;

	public RelativeTimeFramePart() {
	}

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
