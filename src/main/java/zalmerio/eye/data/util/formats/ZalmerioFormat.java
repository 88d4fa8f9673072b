package zalmerio.eye.data.util.formats;

import java.text.FieldPosition;
import java.text.Format;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;

/**
 * ZalmerioFormat provides opportunity to change format of the any object
 * including log part (run, thread, message, session, user IP, etc) or masked (parsed) object.
 */
public abstract class ZalmerioFormat extends Format {

	private static final long serialVersionUID = -6366555147231114774L;

	public static final String ZALMERIO_FORMAT_TAG = "ZalmerioFormat";
	public static final String INDEX_ATT = "index";

	protected int messageIndex = -1;

	public ZalmerioFormat() {
	}

	public ZalmerioFormat(int index) {
		this();
		setMessageIndex(index);
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	/**
	 * A missing index attribute leaves messageIndex at -1.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		messageIndex = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
	}

	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(ZALMERIO_FORMAT_TAG);
		// Stores the concrete class name so that the element records which ZalmerioFormat subclass
		// wrote it.
		e.setAttribute("classKey", getClass().getName());
		e.setAttribute(INDEX_ATT, String.valueOf(messageIndex));
		return e;
	}

	/**
	 * @return index field of log message, which is used for parsing, for example, runnumber, session, ....
	 */
	public int getMessageIndex() {
		return messageIndex;
	}

	public void setMessageIndex(int messageIndex) {
		this.messageIndex = messageIndex;
	}

	/**
	 * This is default implementation of format. It just does toString method.
	 */
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A null object is appended as an empty string, not as the text "null".
		toAppendTo.append((obj == null) ? "" : obj.toString());
		return toAppendTo;
	}

}
