/*
 * Holds one system alert exception, made of a numeric type, a key and a free-text description, and
 * converts it to and from an XML element that keeps type and key as attributes and the description
 * as CDATA text. compareTo orders entries by type and then by description, ignoring case.
 */
package zalmerio.eye.system.alerts.exceptions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.util.XMLUtil;

public class SystemAlertsException implements Comparable<SystemAlertsException>{

	public static final String SYSTEM_ALERTS_EXCEPTION_TAG = "SystemAlertsException";
	
	public static final String ATT_TYPE = "type";
	public static final String ATT_KEY = "key";
	
	/**
	 * A type of -1 counts as unset, and getConfiguration leaves the attribute out for it.
	 */
	private int type;
	private String key;
	private String description;
	
	public SystemAlertsException(){
		
	}
	
	public SystemAlertsException(int type, String key, String description){
		this.type = type;
		this.key = key;
		this.description = description;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}	
	public void setKey(String key) {
		this.key = key;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setConfiguration(Element elem){
		setType(XMLUtil.getAttribute(elem, ATT_TYPE, -1));
		setKey(XMLUtil.getAttribute(elem, ATT_KEY, null));		
		Node firstChild = elem.getFirstChild();
		// Only the first child node is read; since getConfiguration writes the description as a
		// CDATA section, that node's value is the raw text.
		String description = firstChild != null ? firstChild.getNodeValue() : null;
		// Empty or absent text leaves any earlier description unchanged; other text is stored
		// trimmed.
		if (description != null && description.length() > 0){
			setDescription(description.trim());
		}		
	}
	public Element getConfiguration(Document doc){
		Element e = doc.createElement(SYSTEM_ALERTS_EXCEPTION_TAG);
		if (type != -1)
			e.setAttribute(ATT_TYPE, String.valueOf(type));
		if (key != null)
			e.setAttribute(ATT_KEY, key);
		if (description != null)
			e.appendChild(doc.createCDATASection(description));
		return e;
	}

	@Override
	public int compareTo(SystemAlertsException o) {
		int result = 0;
		
		result = (this.getType() < o.getType() ? -1 : this.getType() > o.getType() ? 1 : 0);
		if (result == 0){			
			// A null description compares as the empty string, so it sorts first within its type,
			// and lowercasing makes "Disk" and "disk" equal.
			String thisDescription = this.getDescription() == null ? "" : this.getDescription().toLowerCase();
			String otherDescription = o.getDescription() == null ? "" : o.getDescription().toLowerCase();
			// The key is not compared, so two entries with the same type and description but
			// different keys compare as 0.
			result = thisDescription.compareTo(otherDescription);
		}
		
		
		return result;
	}
	
}
