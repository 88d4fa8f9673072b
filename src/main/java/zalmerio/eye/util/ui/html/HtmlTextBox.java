/*
 * Renders a display item as a self-closing HTML input element whose id, name, value and size
 * attributes are each written only when non-null, with the value escaped. The size comes from an
 * optional XML attribute read in setConfiguration. The tag name comes from getItemOpeningTag, so a
 * subclass can emit a different element with the same attributes.
 */
package zalmerio.eye.util.ui.html;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HtmlTextBox extends HtmlDisplayItem {

	public static final String SIZE_ATT = "size";
	
	protected String size = null;
	
	public HtmlTextBox() {
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		// Without the attribute the size is null and no size attribute is written.
		setSize(XMLUtil.getAttribute(elem, SIZE_ATT, null));
	}

	public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request) {
		if (!shouldDisplay(request)) {
			return null;
		}
		
		// Each attribute ends with a space; e.g. id "q" and value a"b give <input id="q"
		// value="a&quot;b" />.
		String html = getItemOpeningTag();
		
		if (getId() != null) {
			html = html + "id=\"" + getId() + "\" ";
		}
		
		if (getName() != null) {
			html = html + "name=\"" + getName() + "\" ";
		}
		
		if (getValue() != null) {
			// Only the value passes through escapeAttribute; id, name and size are inserted as
			// they are.
			html = html + "value=\"" + escapeAttribute(getValue()) + "\" ";
		}
		
		if (getSize() != null) {
			html = html + "size=\"" + getSize() + "\" ";
		}
		
		html = html + "/>";
		
		return new HtmlDisplayItemRepresentation(html);
	}
	
	/**
	 * The trailing space lets attributes be appended directly after the tag name.
	 */
	protected String getItemOpeningTag() {
		return "<input ";
	}

	/**
	 * Escapes the five characters that can end or alter a quoted attribute, e.g. a"b becomes
	 * a&quot;b.
	 */
	private static String escapeAttribute(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
}
