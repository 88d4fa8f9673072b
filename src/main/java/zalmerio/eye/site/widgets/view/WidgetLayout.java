/*
 * Holds one widget id and maps it to and from a WidgetLayout XML element with a widgetId
 * attribute.
 */
package zalmerio.eye.site.widgets.view;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class WidgetLayout {
	
	public static final String WIDGET_LAYOUT_ELE = "WidgetLayout";
	public static final String WIDGET_ID_ATT = "widgetId";
	
	protected String widgetId = "";
	
	public void setConfiguration(Element elem) {
		setWidgetId(XMLUtil.getAttribute(elem, WIDGET_ID_ATT, ""));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGET_LAYOUT_ELE);
		// A null id leaves the attribute off, while an empty id is still written as an empty
		// widgetId value.
		if (getWidgetId() != null) {
			elem.setAttribute(WIDGET_ID_ATT, getWidgetId());
		}
		return elem;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(String widgetId) {
		this.widgetId = widgetId;
	}
}
