package zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.output;

/**
 * One entry of a selection list: the value sent back by the client and the text it shows.
 */
public class DisplayValueObject {

	private String value = null;
	private String displayValue = null;

	public DisplayValueObject() {
	}

	public DisplayValueObject(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

}
