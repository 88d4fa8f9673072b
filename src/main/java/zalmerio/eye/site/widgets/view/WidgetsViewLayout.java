/*
 * Holds a keyed list of WidgetLayout entries. setConfiguration rebuilds the list from the child
 * WidgetLayout elements of an XML element, and getConfiguration writes it back as children of a
 * WidgetsViewLayout element. The key defaults to "default" and is not read or written by either
 * method.
 */
package zalmerio.eye.site.widgets.view;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class WidgetsViewLayout {
	
	public static final String WIDGETS_LAYOUT_ELE = "WidgetsViewLayout";
	
	public static final String DEFAULT_KEY = "default";
	
	protected WidgetLayout[] widgetsLayout = null;
	protected String key = DEFAULT_KEY;
	
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, WidgetLayout.WIDGET_LAYOUT_ELE);
		// A null child list yields an empty array, so widgetsLayout is non-null after
		// setConfiguration; before that call, getConfiguration emits an element with no children.
		widgetsLayout = (list == null) ? new WidgetLayout[0] : new WidgetLayout[list.size()];
		for (int i=0; i<widgetsLayout.length; i++) {
			widgetsLayout[i] = new WidgetLayout();
			widgetsLayout[i].setConfiguration((Element)list.get(i));
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_LAYOUT_ELE);
		if (widgetsLayout != null) {
			for (int i=0; i<widgetsLayout.length; i++) {
				Element e = widgetsLayout[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}

	public WidgetLayout[] getWidgetsLayout() {
		return widgetsLayout;
	}

	public void setWidgetsLayout(WidgetLayout[] widgetsLayout) {
		this.widgetsLayout = widgetsLayout;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
