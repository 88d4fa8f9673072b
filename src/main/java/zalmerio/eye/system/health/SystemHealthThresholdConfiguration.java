/*
 * Holds one threshold read from or written to an XML Threshold element: a severity, a mandatory
 * flag and a value whose Java type depends on the type field. The type must be set before
 * setConfiguration, because the value is parsed according to it. The raw text is kept in valueStr
 * so that getConfiguration writes back what was read.
 */
package zalmerio.eye.system.health;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthThresholdConfiguration {

	public static final String THRESHOLD_TAG = "Threshold";
	
	public static final String SEVERITY_ATT = "severity";
	public static final String VALUE_ATT = "value";
	public static final String MANDATORY_ATT = "mandatory";
	
	
	protected int severity = SystemHealthStatus.UNKNOWN_SEVERITY;
	protected String type = "";
	protected Object value = null;
	protected String valueStr = "";
	protected boolean mandatory = true;
	
	
	public void setConfiguration(Element elem){
		// Missing attributes fall back to the current field values; a non-numeric severity makes
		// parseInt throw NumberFormatException.
		setSeverity(Integer.parseInt(XMLUtil.getAttribute(elem, SEVERITY_ATT, String.valueOf(this.severity))));
		
		setMandatory(XMLUtil.getAttribute(elem, MANDATORY_ATT, this.mandatory));

		
		String value = XMLUtil.getAttribute(elem, VALUE_ATT, null);
		// The raw text is stored before parsing, even when null, in which case getConfiguration
		// leaves out the value attribute.
		this.valueStr = value;
		
		// An unrecognised type leaves the value unchanged; bad text for "int" or "double" throws
		// NumberFormatException, and "time" becomes a long interval via DateUtil.
		if (type != null && value != null){
			if (type.equals("int")){
				setValue(new Integer(value));
			} else if (type.equals("double")){
				setValue(new Double(value));
			} else if (type.equals("text")){
				setValue(value);
			} else if (type.equals("volume")){
				SystemHealthVolume volume = new SystemHealthVolume(value);
				setValue (volume);
			} else if (type.equals("time")){
				long timeInterval = DateUtil.getDescriptiveTimeInterval(value);
				setValue(new Long(timeInterval));
			} else if (type.equals("percentage")){
				SystemHealthPercentage percentage = new SystemHealthPercentage(value);
				setValue (percentage);
			} 
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(SystemHealthThresholdConfiguration.THRESHOLD_TAG);
		
		elem.setAttribute(SEVERITY_ATT, String.valueOf(getSeverity()));
		if (getValueStr() != null){
			elem.setAttribute(VALUE_ATT, getValueStr());
		}
		
		elem.setAttribute(MANDATORY_ATT, String.valueOf(isMandatory()));
		
		return elem;
	}
	
	
	public int getSeverity() {
		return severity;
	}
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}

	public String getValueStr() {
		return valueStr;
	}
	
	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	
	
	
}
