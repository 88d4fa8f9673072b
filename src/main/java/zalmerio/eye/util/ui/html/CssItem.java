/*
 * Holds one stylesheet href and converts it to and from a CssItem XML element, writing the href
 * attribute only when it is set.
 */
package zalmerio.eye.util.ui.html;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class CssItem {
	public static final String CSS_ITEM_TAG = "CssItem";

	public static final String HREF_ATT = "href";

	protected String href = null;

	public void setConfiguration (Element elem) {
		// A null element leaves the current href unchanged.
		if (elem != null) {
			setHref (XMLUtil.getAttribute (elem, HREF_ATT, null));
		}		
	}

	public Element getConfiguration (Document doc) {
		Element elem = doc.createElement (CSS_ITEM_TAG);

		if (getHref() != null) {
			elem.setAttribute (HREF_ATT, getHref());
		}

		return elem;
	}

	public String getHref() {
  	return href;
  }

	public void setHref(String href) {
  	this.href = href;
  }
}
