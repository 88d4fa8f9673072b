/*
 * Holds a selector, source and target string that are read from, and written back to, a
 * ReplaceUnit XML element. setConfiguration fills the fields and getConfiguration rebuilds the
 * element from them.
 */
package zalmerio.eye.site.widgets.view.common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ReplaceUnit {

	public static final String REPLACE_UNIT_TAG = "ReplaceUnit";
	public static final String SELECTOR_ATT = "selector";
	public static final String SOURCE_ATT = "source";
	public static final String TARGET_ATT = "target";

	protected String selector;
	protected String source;
	protected String target;

	public ReplaceUnit() {
	}

	/**
	 * Every field is overwritten here, with null given as the fallback for an absent attribute.
	 */
	public void setConfiguration(Element elem) {
		setSelector(XMLUtil.getAttribute(elem, SELECTOR_ATT, null));
		setSource(XMLUtil.getAttribute(elem, SOURCE_ATT, null));
		setTarget(XMLUtil.getAttribute(elem, TARGET_ATT, null));
	}

	/**
	 * Null fields are left out rather than written, so an element built here and read back by
	 * setConfiguration yields the same null fields.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(REPLACE_UNIT_TAG);

		if (getSelector() != null) {
			elem.setAttribute(SELECTOR_ATT, getSelector());
		}
		
		if (getSource() != null) {
			elem.setAttribute(SOURCE_ATT, getSource());
		}
		
		if (getTarget() != null) {
			elem.setAttribute(TARGET_ATT, getTarget());
		}

		return elem;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

}
