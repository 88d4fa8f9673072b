/*
 * Holds one alert as a type, a time and a text, with plain getters and setters and no checks on
 * any value.
 */
package zalmerio.eye.alerts;

//======================================================================================================================================
public class XpoAlert {

	/**
	 * The type constants are ints, while the field is long, so they are widened to long when
	 * stored.
	 */
	public static final int ERROR_ALERT_TYPE = 0;
	public static final int POSITIVE_ALERT_TYPE = 1;
	
	/**
	 * A no-argument instance starts as an error alert with time 0 and null text.
	 */
	protected long alertType = ERROR_ALERT_TYPE;
	/**
	 * Stored and returned unchanged; this class gives it no unit.
	 */
	protected long alertTime;
	protected String alertText;
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public XpoAlert(){}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public XpoAlert(long alertType, long alertTime, String alertText){
		// Stores the three values as given; any long is accepted as the type, not only the two
		// constants.
		this.alertType = alertType;
		this.alertTime = alertTime;
		this.alertText = alertText;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public long getAlertType() {
		return this.alertType;
	}

	//----------------------------------------------------------------------------------------------------------------------------------	
	public void setAlertType(long alertType) {
		this.alertType = alertType;
	}

	//----------------------------------------------------------------------------------------------------------------------------------	
	public String getAlertText() {
		return this.alertText;
	}

	//----------------------------------------------------------------------------------------------------------------------------------	
	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------	
	public long getAlertTime() {
		return this.alertTime;
	}

	//----------------------------------------------------------------------------------------------------------------------------------	
	public void setAlertTime(long alertTime) {
		this.alertTime = alertTime;
	}
	
}
//======================================================================================================================================
