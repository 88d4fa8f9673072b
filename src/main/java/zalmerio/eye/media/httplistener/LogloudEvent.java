/*
 * One named logloud event definition: an event name and a log name, taken from attributes, and a
 * pattern, taken from the text of a Pattern child element. setConfiguration reads these from an
 * XML element and getConfiguration writes them back into a new element. HttpListenersManager
 * indexes instances by event name.
 */
package zalmerio.eye.media.httplistener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class LogloudEvent {
	public static final String LOGLOUD_EVENT_TAG = "LogloudEvent";
	public static final String EVENT_NAME_ATT = "evtName";
	public static final String LOG_NAME_ATT = "logName";
	public static final String PATTERN_TAG = "Pattern";
	
	protected String eventName;
	protected String logName;
	protected String logPattern;
	
	/**
	 * Missing attributes become null; without a Pattern child the current pattern is kept.
	 */
	public void setConfiguration(Element elem) {
		setEventName(XMLUtil.getAttribute(elem, EVENT_NAME_ATT, null));
		setLogName(XMLUtil.getAttribute(elem, LOG_NAME_ATT, null));
		Element e = XMLUtil.getElementByTagName(elem, PATTERN_TAG);
		if (e != null) {
			setLogPattern(XMLUtil.getElementData(e));
		}
	}
	
	/**
	 * Writes only non-null values. The pattern goes into a CDATA section, so its text, such as "<"
	 * or "&", is stored without escaping.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(LOGLOUD_EVENT_TAG);
		if (getEventName() != null) {
			elem.setAttribute(EVENT_NAME_ATT, getEventName());
		}
		if (getLogName() != null) {
			elem.setAttribute(LOG_NAME_ATT, getLogName());
		}
		
		if (getLogPattern() != null) {
			Element e = doc.createElement(PATTERN_TAG);
			e.appendChild(doc.createCDATASection(getLogPattern()));
			elem.appendChild(e);
		}

		return elem;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogPattern() {
		return logPattern;
	}

	public void setLogPattern(String logPattern) {
		this.logPattern = logPattern;
	}
}
