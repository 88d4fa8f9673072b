/*
 * Holds one alerts handler's id and two flags, whether it sends alerts and whether it sends
 * positive alerts, and converts them to and from a SystemAlertsHandlerPolicy XML element.
 */
package zalmerio.eye.system.alerts.policies;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SystemAlertsHandlerPolicy {

	public static final String SYSTEM_ALERTS_HANDLER_POLICY_TAG = "SystemAlertsHandlerPolicy";
	public static final String ID_ATT = "id";
	public static final String SEND_ALERT_ATT = "sendAlert";
	public static final String SEND_POSITIVE_ALERT_ATT = "sendPositiveAlert";
	
	protected String systemAlertsHandlerId;
	protected boolean sendAlert;
	protected boolean sendPositiveAlert;
	
	public SystemAlertsHandlerPolicy(){
		
	}
	
	/**
	 * A missing id reads as null and a missing flag as false, so a bare element turns off both
	 * kinds of alert.
	 */
	public void setConfiguration(Element elem){
		setSystemAlertsHandlerId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setSendAlert(XMLUtil.getAttribute(elem, SEND_ALERT_ATT, false));
		setSendPositiveAlert(XMLUtil.getAttribute(elem, SEND_POSITIVE_ALERT_ATT, false));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SYSTEM_ALERTS_HANDLER_POLICY_TAG);
		if (getSystemAlertsHandlerId() != null){
			elem.setAttribute(ID_ATT, getSystemAlertsHandlerId());
		}
		// Both flags are always written, as "true" or "false", and the id is left out when null.
		// Reading the element back therefore gives the same values.
		elem.setAttribute(SEND_ALERT_ATT, String.valueOf(isSendAlert()));
		elem.setAttribute(SEND_POSITIVE_ALERT_ATT, String.valueOf(isSendPositiveAlert()));
		return elem;
	}

	public String getSystemAlertsHandlerId() {
		return systemAlertsHandlerId;
	}

	public void setSystemAlertsHandlerId(String systemAlertsHandlerId) {
		this.systemAlertsHandlerId = systemAlertsHandlerId;
	}

	public boolean isSendAlert() {
		return sendAlert;
	}

	public void setSendAlert(boolean sendAlert) {
		this.sendAlert = sendAlert;
	}

	public boolean isSendPositiveAlert() {
		return sendPositiveAlert;
	}

	public void setSendPositiveAlert(boolean sendPositiveAlert) {
		this.sendPositiveAlert = sendPositiveAlert;
	}
}
