/*
 * Holds the alert settings that every policy type shares: identity, whether e-mail and SNMP alerts
 * and their positive counterparts go out, mail recipients, and per-handler sub-policies keyed by
 * handler id. setConfiguration reads these from an XML element. getConfiguration writes them into
 * a new SystemAlertsPolicy element and hands each nested SystemAlertsHandlerPolicy to its own
 * getConfiguration. Subclasses supply the timing decisions through the abstract methods. Reading
 * lowers the two use-default flags when the matching attributes appear, and writing always emits
 * the send flags, so a policy that is written and read back no longer uses the defaults.
 */
package zalmerio.eye.system.alerts.policies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public abstract class SystemAlertsPolicy implements Cloneable {
	
	public static final String SYSTEM_ALERTS_POLICY_TAG = "SystemAlertsPolicy";
	public static final String ATT_CLASS_KEY = "classKey";
	public static final String ATT_ID = "id";
	public static final String ATT_ID_INT = "idInt";
	public static final String ATT_NAME = "name";
	public static final String ATT_SEND_EMAIL_ALERT = "sendEmailAlert";
	public static final String ATT_SEND_POSITIVE_EMAIL_ALERT = "sendPositiveEmailAlert";
	public static final String ATT_SEND_SNMP_ALERT = "sendSNMPAlert";
	public static final String ATT_SEND_POSITIVE_SNMP_ALERT = "sendPositiveSNMPAlert";
	public static final String ATT_MAIL_RECIPIENTS = "mailRecipients";
	public static final String ATT_EXTERNAL = "external";
	public static final String SYSTEM_ALERTS_HANDLER_POLICIES_TAG = "SystemAlertsHandlerPolicies";
	
	/**
	 * Neither setConfiguration nor getConfiguration reads or writes this flag, so it exists only
	 * in memory.
	 */
	protected boolean isSystem = false;
	
	protected String classKey;
	protected String id;
	protected int idInt;
	protected String name;
	/**
	 * Stays true until setConfiguration finds sendEmailAlert or sendPositiveEmailAlert on the
	 * element; nothing in this class sets it back to true.
	 */
	protected boolean sendEmailAlertUseDefault = true;
	protected boolean sendEmailAlert;
	protected boolean sendPositiveEmailAlert;
	protected String mailRecipients;
	/**
	 * Derived from mailRecipients by setMailRecipients; it is null whenever that string is null or
	 * empty.
	 */
	protected List<String> mailRecipientsList;
	protected boolean sendSNMPAlertUseDefault = true;
	protected boolean sendSNMPAlert;
	protected boolean sendPositiveSNMPAlert;
	protected boolean external = false;
	/**
	 * Keyed by handler id; null until setConfiguration finds at least one nested handler policy.
	 */
	protected HashMap<String, SystemAlertsHandlerPolicy> alertsHandlerPolicies;
	
	public SystemAlertsPolicy() {
		
	}
	
	/**
	 * @return the isSystem
	 */
	public boolean isSystem() {
		return isSystem;
	}

	/**
	 * @param isSystem the isSystem to set
	 */
	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	/**
	 * @return the classKey
	 */
	public String getClassKey() {
		return classKey;
	}

	/**
	 * @param classKey the classKey to set
	 */
	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the idInt
	 */
	public int getIdInt() {
		return idInt;
	}

	/**
	 * @param idInt the idInt to set
	 */
	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * @return the sendEmailAlertUseDefault
	 */
	public boolean isSendEmailAlertUseDefault() {
		return sendEmailAlertUseDefault;
	}

	/**
	 * @param sendEmailAlertUseDefault the sendEmailAlertUseDefault to set
	 */
	public void setSendEmailAlertUseDefault(boolean sendEmailAlertUseDefault) {
		this.sendEmailAlertUseDefault = sendEmailAlertUseDefault;
	}

	/**
	 * @return the sendEmailAlert
	 */
	public boolean isSendEmailAlert() {
		return sendEmailAlert;
	}

	/**
	 * @param sendEmailAlert the sendEmailAlert to set
	 */
	public void setSendEmailAlert(boolean sendEmailAlert) {
		this.sendEmailAlert = sendEmailAlert;
	}

	
	/**
	 * @return the sendPositiveEmailAlert
	 */
	public boolean isSendPositiveEmailAlert() {
		return sendPositiveEmailAlert;
	}

	/**
	 * @param sendPositiveEmailAlert the sendPositiveEmailAlert to set
	 */
	public void setSendPositiveEmailAlert(boolean sendPositiveEmailAlert) {
		this.sendPositiveEmailAlert = sendPositiveEmailAlert;
	}

	/**
	 * @return the mailRecipients
	 */
	public String getMailRecipients() {
		return mailRecipients;
	}

	/**
	 * @param mailRecipients the mailRecipients to set
	 */
	public void setMailRecipients(String mailRecipients) {
		this.mailRecipients = mailRecipients;
		// Splits on semicolons and drops repeats, keeping first-seen order: "a;b;a" gives [a, b].
		// Entries are not trimmed, so "a; b" keeps " b", and "a;;b" keeps an empty entry between a
		// and b.
		if(mailRecipients != null && mailRecipients.length() > 0) {
			this.mailRecipientsList = new ArrayList<String>();
			String tmp[] = mailRecipients.split(";");
			if(tmp != null && tmp.length > 0){
				for(int i=0; i<tmp.length; i++) {
					if(!mailRecipientsList.contains(tmp[i])) {
						this.mailRecipientsList.add(tmp[i]);
					}
				}
			}
		} else {
			this.mailRecipientsList = null;
		}
	}

	
	/**
	 * @return the mailRecipientsList
	 */
	public List<String> getMailRecipientsList() {
		return mailRecipientsList;
	}

	/**
	 * @return the sendSNMPAlertUseDefault
	 */
	public boolean isSendSNMPAlertUseDefault() {
		return sendSNMPAlertUseDefault;
	}

	/**
	 * @param sendSNMPAlertUseDefault the sendSNMPAlertUseDefault to set
	 */
	public void setSendSNMPAlertUseDefault(boolean sendSNMPAlertUseDefault) {
		this.sendSNMPAlertUseDefault = sendSNMPAlertUseDefault;
	}

	/**
	 * @return the sendSNMPAlert
	 */
	public boolean isSendSNMPAlert() {
		return sendSNMPAlert;
	}

	/**
	 * @param sendSNMPAlert the sendSNMPAlert to set
	 */
	public void setSendSNMPAlert(boolean sendSNMPAlert) {
		this.sendSNMPAlert = sendSNMPAlert;
	}

	/**
	 * @return the sendPositiveSNMPAlert
	 */
	public boolean isSendPositiveSNMPAlert() {
		return sendPositiveSNMPAlert;
	}

	/**
	 * @param sendPositiveSNMPAlert the sendPositiveSNMPAlert to set
	 */
	public void setSendPositiveSNMPAlert(boolean sendPositiveSNMPAlert) {
		this.sendPositiveSNMPAlert = sendPositiveSNMPAlert;
	}

	/**
	 * @return the external
	 */
	public boolean isExternal() {
		return external;
	}

	/**
	 * @param external the external to set
	 */
	public void setExternal(boolean external) {
		this.external = external;
	}

	public void setConfiguration(Element elem){
		
		// Missing attributes fall back to the defaults passed to XMLUtil here; idInt uses -1,
		// which getConfiguration treats as unset.
		this.setClassKey(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_CLASS_KEY, null));
		this.setId(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_ID, null));
		this.setIdInt(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_ID_INT, -1));
		this.setName(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_NAME, null));
		// Either attribute alone stops the default for the e-mail flags. The flag is only lowered
		// here, never raised, so reconfiguring an instance keeps an earlier false.
		if(elem.hasAttribute(SystemAlertsPolicy.ATT_SEND_EMAIL_ALERT)
				|| elem.hasAttribute(SystemAlertsPolicy.ATT_SEND_POSITIVE_EMAIL_ALERT)) {
			this.setSendEmailAlertUseDefault(false);
		}
		// An absent attribute reads as true, so an element with only
		// sendPositiveEmailAlert="false" still gets sendEmailAlert true.
		this.setSendEmailAlert(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_SEND_EMAIL_ALERT, true));
		this.setSendPositiveEmailAlert(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_SEND_POSITIVE_EMAIL_ALERT, true));
		this.setMailRecipients(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_MAIL_RECIPIENTS, null));
		
		// Same rule as the e-mail flags: either SNMP attribute turns off the SNMP default.
		if(elem.hasAttribute(SystemAlertsPolicy.ATT_SEND_SNMP_ALERT)
				|| elem.hasAttribute(SystemAlertsPolicy.ATT_SEND_POSITIVE_SNMP_ALERT)) {
			this.setSendSNMPAlertUseDefault(false);
		}
		this.setSendSNMPAlert(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_SEND_SNMP_ALERT, true));
		this.setSendPositiveSNMPAlert(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_SEND_POSITIVE_SNMP_ALERT, true));
		this.setExternal(XMLUtil.getAttribute(elem, SystemAlertsPolicy.ATT_EXTERNAL, false));
		
		Element handlersPoliciesElem = XMLUtil.getElementByTagName(elem, SystemAlertsPolicy.SYSTEM_ALERTS_HANDLER_POLICIES_TAG);
		if(handlersPoliciesElem != null) {
			List<Element> list = XMLUtil.getChildsElementsByTagName(handlersPoliciesElem, "SystemAlertsHandlerPolicy");
			// The map is rebuilt only when at least one child exists; otherwise the field keeps
			// its previous value, which is null on a fresh instance. Children without a handler id
			// are dropped, and a repeated id replaces the earlier entry.
			if(list != null && list.size() > 0) {
				this.alertsHandlerPolicies = new HashMap<String, SystemAlertsHandlerPolicy>();
				for(int i=0; i<list.size(); i++) {
					Element e = list.get(i);
					SystemAlertsHandlerPolicy systemAlertsHandlerPolicy = new SystemAlertsHandlerPolicy();
					systemAlertsHandlerPolicy.setConfiguration(e);
					if(systemAlertsHandlerPolicy.getSystemAlertsHandlerId() != null) {
						this.alertsHandlerPolicies.put(systemAlertsHandlerPolicy.getSystemAlertsHandlerId(), systemAlertsHandlerPolicy);
					}
				}
			}
		}
		
	}
	
	public Element getConfiguration(Document doc){
		
		Element e = doc.createElement(SystemAlertsPolicy.SYSTEM_ALERTS_POLICY_TAG);
		
		if(this.classKey != null) {
			e.setAttribute(SystemAlertsPolicy.ATT_CLASS_KEY, this.classKey);
		}
		if(this.id != null) {
			e.setAttribute(SystemAlertsPolicy.ATT_ID, this.id);
		}
		// Negative values are left out, so a policy with idInt -5 reads back with -1, the default
		// setConfiguration uses.
		if(this.idInt>-1) {
			e.setAttribute(SystemAlertsPolicy.ATT_ID_INT, String.valueOf(this.idInt));
		}
		if(this.name != null) {
			e.setAttribute(SystemAlertsPolicy.ATT_NAME, this.name);
		}
		
		// The send flags are always written, even while the use-default flags are true, so reading
		// this element back sets both use-default flags to false.
		e.setAttribute(SystemAlertsPolicy.ATT_SEND_EMAIL_ALERT, String.valueOf(this.sendEmailAlert));
		e.setAttribute(SystemAlertsPolicy.ATT_SEND_POSITIVE_EMAIL_ALERT, String.valueOf(this.sendPositiveEmailAlert));
		if(mailRecipients != null) {
			e.setAttribute(SystemAlertsPolicy.ATT_MAIL_RECIPIENTS, this.mailRecipients);
		}
		
		e.setAttribute(SystemAlertsPolicy.ATT_SEND_SNMP_ALERT, String.valueOf(this.sendSNMPAlert));
		e.setAttribute(SystemAlertsPolicy.ATT_SEND_POSITIVE_SNMP_ALERT, String.valueOf(this.sendPositiveSNMPAlert));
		
		// Written only when true; a missing attribute reads back as false, so the value survives
		// the round trip.
		if(this.external) {
			e.setAttribute(SystemAlertsPolicy.ATT_EXTERNAL, String.valueOf(this.external));
		}
		
		// Handler policies come out in HashMap iteration order, not in the order they were read;
		// children whose getConfiguration returns null are skipped.
		if(this.alertsHandlerPolicies != null && this.alertsHandlerPolicies.size() > 0) {
			Element elem = doc.createElement(SystemAlertsPolicy.SYSTEM_ALERTS_HANDLER_POLICIES_TAG);
			Iterator<SystemAlertsHandlerPolicy> it = this.alertsHandlerPolicies.values().iterator();
			while(it.hasNext()) {
				SystemAlertsHandlerPolicy systemAlertsHandlerPolicy = it.next();
				Element alertsHandlerPolicyElem = systemAlertsHandlerPolicy.getConfiguration(doc);
				if(alertsHandlerPolicyElem != null) {
					elem.appendChild(alertsHandlerPolicyElem);
				}
			}
			e.appendChild(elem);
		}
		
		return e;
		
	}
	
	/**
	 * Returns null both when no handler policies were configured and when none has this id.
	 */
	public SystemAlertsHandlerPolicy getSystemAlertsHandlerPolicy(String id){
		if(this.alertsHandlerPolicies != null) {
			return this.alertsHandlerPolicies.get(id);
		}
		return null;
	}
	
	/**
	 * Subclasses implement these; no method in this class calls them.
	 */
	public abstract boolean isScheduled();
	public abstract boolean isAllowResendAlert();
	public abstract boolean shouldSendAlert(long eventTimestamp);
	public abstract boolean shouldGenerateAlerts();
	public abstract void updateLatestExecutionTimestamp(long eventTimestamp);
	
	/**
	 * super.clone copies fields one by one, so the clone shares the original's mailRecipientsList
	 * and alertsHandlerPolicies objects, and a change to either collection shows in both copies.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		SystemAlertsPolicy result = null;
		try
		{
			result= (SystemAlertsPolicy)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{

		}


		return result;
	}

}
