package zalmerio.eye.site.widgets.view;

import jakarta.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default policy that permits every request; configured subclasses are created from the classKey
 * attribute.
 */
public class WidgetViewPolicy {
	
	public static final String WIDGET_VIEW_ELE = "ViewPolicy";
	
	/**
	 * 
	 * @param request
	 * @return true if request is permitted to view, false if not
	 */
	public boolean isAllowToView(HttpServletRequest request) {
		return true;
	}
	
	public void setConfiguration(Element elem) {}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGET_VIEW_ELE);
		// The class name is written so the same policy subclass can be recreated on load.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}
}
