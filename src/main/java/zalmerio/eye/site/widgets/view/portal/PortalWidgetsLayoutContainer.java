/*
 * Maps one PortalWidgetsLayoutContainer XML element to an object with an id, a style and a
 * comma-separated list of layout ids, and writes it back as the same element. setConfiguration
 * reads the three attributes, each defaulting to an empty string, and getConfiguration recreates
 * the element from them. containsGadget resolves each listed id through a
 * PortalWidgetsViewContainer to tell whether any of those layouts holds a gadget.
 */
package zalmerio.eye.site.widgets.view.portal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.util.XMLUtil;

public class PortalWidgetsLayoutContainer {
	public static final String PORTAL_WIDGETS_LAYOUT_CONTAINER_ELE = "PortalWidgetsLayoutContainer";
	public static final String ID_ATT = "id";
	public static final String STYLE_ATT = "style";
	
	public static final String LAYOUT_IDS_ATT = "layoutIds";
	

	
	protected String id; 
	protected String style = "";
	protected String layoutIds; 
	


	
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, ""));
		setLayoutIds(XMLUtil.getAttribute(elem, LAYOUT_IDS_ATT, ""));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PORTAL_WIDGETS_LAYOUT_CONTAINER_ELE);
		
	
		if(getId() != null)
			elem.setAttribute(ID_ATT, getId());
		if(getStyle() != null)
			elem.setAttribute(STYLE_ATT, getStyle());
		if(getLayoutIds() != null)
			elem.setAttribute(LAYOUT_IDS_ATT, getLayoutIds());
		
		
		return elem;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getLayoutIds() {
		return layoutIds;
	}

	public void setLayoutIds(String layoutIds) {
		this.layoutIds = layoutIds;
	}
	
	public boolean containsGadget(PortalWidgetsViewContainer container, String gadgetId) {
		if(layoutIds != null) {
			// The ids are split on commas without trimming, so "left,right" looks up "left" and
			// "right", while "left, right" looks up " right".
			String[] layoutIdsArr = layoutIds.split(",");
			for(int i=0;i<layoutIdsArr.length;i++) {
				PortalWidgetsLayout layout = container.getLayout(layoutIdsArr[i]);
				if(layout != null && layout.containsGadget(gadgetId))
					return true;
			}
		}
		
		
		return false;
		
	}
}
