/*
 * Base widgets container. getConfiguration writes only the runtime class name, as classKey on a
 * WidgetsContainer element, while setConfiguration and updateJsonObject do nothing here.
 */
package zalmerio.eye.site.widgets.view;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;

public class WidgetsViewContainer {
	
	public static final String WIDGETS_CONTAINER_ELE = "WidgetsContainer";
	
	public void setConfiguration(Element elem, AppInitRequest initRequest) {}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(WIDGETS_CONTAINER_ELE);
		// getClass() makes a subclass write its own name.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}
	
	@SuppressWarnings("unchecked")
	public void updateJsonObject(JSONObject object) {}
}
