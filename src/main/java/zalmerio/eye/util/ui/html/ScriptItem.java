package zalmerio.eye.util.ui.html;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * class for script item.
 *
 */
public class ScriptItem  {
	public static final String SCRIPT_ITEM_TAG = "ScriptItem";

	

	public static final String SRC_ATT= "src";

	protected String src = null;

	/**
	 * Method that sets common props from xml config element
	 *
	 * @param elem
	 *            configuration XML element
	 */
	public void setConfiguration(Element elem) {
		// set the source
		if (elem != null) {
			// A missing src attribute sets src to null, clearing any earlier value.
			setSrc(XMLUtil.getAttribute(elem, SRC_ATT, null));
		}
	}




	/**
	 * Method that returns the xml representation of this script item
	 *
	 * @param doc
	 *            The document elements are created from {@link Document}
	 *            factory
	 * @return created document element
	 */
	public Element getConfiguration(Document doc) {
		// The src attribute is written only when set, so a null src round-trips through
		// setConfiguration as null.
		Element elem = doc.createElement(SCRIPT_ITEM_TAG);
		// set the source
		if (getSrc() != null) {
			elem.setAttribute(SRC_ATT, getSrc());
		}
		// return the xml element
		return elem;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
