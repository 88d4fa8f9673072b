/*
 * Extends the SNMP task variable with an enabled flag and a key, which it reads and writes as
 * attributes beside the ones the superclass handles. merge returns a copy of the other variable
 * only when both keys match and are non-blank, and null otherwise.
 */
package zalmerio.eye.system.alerts.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;

public class SystemAlertSNMPVariable extends SNMPTaskVariable {

	public static final String KEY_ALERT_KEY = "alertKey";
	public static final String KEY_ALERT_TIME = "alertTime";
	public static final String KEY_ALERT_LEVEL = "alertLevel";
	public static final String KEY_ALERT_TYPE = "alertType";
	public static final String KEY_ALERT_POSITIVE_TYPE = "alertPositiveType";
	public static final String KEY_ALERT_MACHINE_NAME_UID = "alertMachineNameUid";
	public static final String KEY_ALERT_SUBJECT = "alertSubject";

	public static final String ATT_ENABLED = "enabled";
	public static final String ATT_KEY = "key";

	private boolean enabled = true;
	private String key = null;

	public SystemAlertSNMPVariable() { }

	public SystemAlertSNMPVariable(SystemAlertSNMPVariable other) {
		super(other);
		this.enabled = other.enabled;
		this.key = other.key;
	}

	public void setConfiguration(Element elem) {
		// A null element leaves every field unchanged, including those of the superclass.
		if (elem == null) {
			return;
		}

		super.setConfiguration(elem);

		// a missing attribute comes back as an empty string and keeps the default
		String enabledStr = elem.getAttribute(ATT_ENABLED);
		// Once the attribute is present, only "true" in any letter case enables the variable;
		// "yes" or "1" disable it.
		setEnabled( (enabledStr == null || enabledStr.length() == 0) ? true : Boolean.parseBoolean(enabledStr) );

		// Under the DOM getAttribute contract a missing key comes back as an empty string rather
		// than null, and getConfiguration then writes it back as key="".
		setKey( elem.getAttribute(ATT_KEY) );
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(ATT_ENABLED, String.valueOf(isEnabled()));
		if (key != null) {
			elem.setAttribute(ATT_KEY, key);
		}

		return elem;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public SNMPTaskVariable merge(SNMPTaskVariable other) {
		SNMPTaskVariable merged = null;
		if (other instanceof SystemAlertSNMPVariable) {
			SystemAlertSNMPVariable otherVariable = (SystemAlertSNMPVariable) other;
			String otherKey = otherVariable.getKey();
			// A blank key never matches, even when both sides are blank.
			if (otherKey != null && otherKey.trim().length() > 0 && otherKey.equals(getKey())) {
				merged = new SystemAlertSNMPVariable(otherVariable);
			}
		}
		return merged;
	}

	public Object clone() throws CloneNotSupportedException {
		SystemAlertSNMPVariable result = null;
		try {
			result= (SystemAlertSNMPVariable)super.clone();
		}
		catch(CloneNotSupportedException ex) { }
		return result;
	}

}
