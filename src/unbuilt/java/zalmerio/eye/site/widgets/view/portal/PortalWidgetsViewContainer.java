/*
 * Extends the base view container with portal layouts and layout containers, both parsed from and
 * written to the container's XML after the base class's own part. Gadget operations are routed
 * across layouts: adding first tries to replace a gadget with the same id, else goes to the first
 * layout with no gadgets, else the first layout. Moving removes a gadget from its layout and
 * inserts it before a named gadget in a target layout chosen by array index. Temporary gadgets
 * stay per layout until updateWithTempGadgets merges them or resetTempGadgets drops them, and
 * updateJsonObject spreads the top-level gadgets over columns.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.util.XMLUtil;

public class PortalWidgetsViewContainer extends WidgetsViewContainer {
	
	private static final Logger log = Logger.getLogger(PortalWidgetsViewContainer.class);
	
	protected PortalWidgetsLayout[] layouts = null;
	
	protected PortalWidgetsLayoutContainer[] layoutContainers = null;

	/**
	 * The base class reads the element first; with no layout or container children the arrays
	 * become empty rather than null.
	 */
	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		
		super.setConfiguration(elem, initRequest);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, PortalWidgetsLayout.PORTAL_WIDGETS_LAYOUT_ELE);
		ArrayList layoutsList = new ArrayList();
		for (int i = 0; i < list.size(); i ++) {
			PortalWidgetsLayout layout = new PortalWidgetsLayout();
			layout.setConfiguration((Element)list.get(i), initRequest);
			layoutsList.add(layout);
		}
		layouts = (PortalWidgetsLayout[])layoutsList.toArray(new PortalWidgetsLayout[layoutsList.size()]);
		
		list = XMLUtil.getChildsElementsByTagName(elem, "PortalWidgetsLayoutContainer");
		ArrayList layoutContainersList = new ArrayList();
		for (int i = 0; i < list.size(); i ++) {
			PortalWidgetsLayoutContainer layoutContainer = new PortalWidgetsLayoutContainer();
			layoutContainer.setConfiguration((Element)list.get(i), initRequest);
			layoutContainersList.add(layoutContainer);
		}
		layoutContainers = (PortalWidgetsLayoutContainer[])layoutContainersList.toArray(new PortalWidgetsLayoutContainer[layoutContainersList.size()]);
	}
	
	/**
	 * Layout elements are appended after the base content, then container elements, each in array
	 * order.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		
		Element elem = super.getConfiguration(doc);
		if (layouts != null) {
			for (int i = 0; i < layouts.length; i ++) {
				Element e = layouts[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}	
		}
		
		if (layoutContainers != null) {
			for (int i = 0; i < layoutContainers.length; i ++) {
				Element e = layoutContainers[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}	
		}
		
		return elem;
	}

	public PortalWidgetsLayout[] getLayouts() {
		return layouts;
	}
	
	/**
	 * The given id must be non-null, since equals is called on it; the first layout with that id
	 * wins.
	 */
	public PortalWidgetsLayout getLayout(String id) {
		
		if (layouts == null || layouts.length == 0) return null;
		
		for (int i = 0; i < layouts.length; i ++) {
			if (id.equals(layouts[i].getId())) {
				return layouts[i];
			}
		}
		
		return null;
	}

	public void setLayouts(PortalWidgetsLayout[] layouts) {
		this.layouts = layouts;
	}

	public PortalWidgetsLayoutContainer[] getLayoutContainers() {
		return layoutContainers;
	}
	
	public PortalGadget[] getAllGadgets() {
		
		return getAllGadgets(false);
	}
	
	public PortalGadget[] getAllGadgets(boolean includeInner) {
		
		return getAllGadgets(includeInner, false);
	}
	
	/**
	 * Collects, layout by layout, its unfiltered gadgets and then its temporary ones, so the order
	 * follows the layouts array.
	 */
	public PortalGadget[] getAllGadgets(boolean includeInner, boolean includeTemp) {
		
		ArrayList<PortalGadget> allGadgets = new ArrayList<PortalGadget>();
		addAllGadgets(allGadgets, includeInner, includeTemp);
		
		return allGadgets.toArray(new PortalGadget[0]);
	}
	
	protected void addAllGadgets(List<PortalGadget> allGadgets, boolean includeInner, boolean includeTemp) {
		
		if (layouts != null) {
			for (PortalWidgetsLayout layout : layouts) {
				
				PortalGadget[] gadgets = layout.getGadgets(null, includeInner);
				if (gadgets != null) {
					allGadgets.addAll(Arrays.asList(gadgets));
				}
				
				if (includeTemp) {
					
					List<PortalGadget> tempGadgets = layout.getTempGadgets();
					if (CollectionUtils.isNotEmpty(tempGadgets)) {
						allGadgets.addAll(tempGadgets);
					}
				}
			}
		}
	}
	
	public void resetTempGadgets() {
		
		if (layouts != null) {
			for (PortalWidgetsLayout layout : layouts) {
				layout.resetTempGadgets();
			}
		}
	}
	
	/**
	 * Returns null when no layout has a temporary list, else the lists joined in layout order.
	 */
	public List<PortalGadget> getTempGadgets() {
		
		List<PortalGadget> tempGadgets = null;
		if (layouts != null) {
			for (PortalWidgetsLayout layout : layouts) {
				List<PortalGadget> gadgets = layout.getTempGadgets();
				if (gadgets != null) {
					if (tempGadgets == null) {
						tempGadgets = new ArrayList<>();
					}
					
					tempGadgets.addAll(gadgets);
				}
			}
		}
		
		return tempGadgets;
	}
	
	public void updateWithTempGadgets() {
		
		if (layouts != null) {
			for (PortalWidgetsLayout layout : layouts) {
				
				layout.shiftTempGadgets();
				
			}
		}
	}

	public void addPortalGadget(PortalGadget gadget) {
		
		addPortalGadget(gadget, false);
	}
	
	/**
	 * A gadget inside a container gadget is matched against its container found in any layout,
	 * replacing the same-id child or adding it as a new inner gadget, and isTemp plays no part
	 * there. Other gadgets replace a same-id gadget in any layout. Only when neither applies is a
	 * layout picked by findEmptyLayout; "" is returned when there are no layouts.
	 */
	public String addPortalGadget(PortalGadget gadget, boolean isTemp) {
		
		String layoutId = "";
		
		if (gadget.isInsideContainerGadget()) {
			if (layouts != null && layouts.length > 0) {
				String conainerGadgetId = gadget.getContainerGadgetId();
				
				for (int i = 0; i < layouts.length; i ++) {
					PortalGadget containerGadget = layouts[i].getGadget(conainerGadgetId);
					if (containerGadget != null) {
						if (!containerGadget.updateGadget(gadget)) {
							containerGadget.addInnerGadget(gadget);
						}
						
						return layouts[i].getId();
					}
				}
			}
		}
		else {
			if (layouts != null && layouts.length > 0) {
				for (int i = 0; i < layouts.length; i ++) {
					if (layouts[i].updateGadget(gadget)) {
						return layouts[i].getId();
					}
				}
			}
		}
		
		PortalWidgetsLayout layout = findEmptyLayout(gadget);
		if (layout != null) {
			layout.addGadget(gadget, isTemp);
			layoutId = layout.getId();
		}
		
		return layoutId;
	}
	
	/**
	 * Returns the first layout with no top-level gadgets, else the first layout; null when there
	 * are no layouts.
	 */
	protected PortalWidgetsLayout findEmptyLayout(PortalGadget gadget) {
		
		if (layouts != null && layouts.length > 0) {
			for (int i = 0; i < layouts.length; i ++) {
				
				if (layouts[i].getGadgets() == null || layouts[i].getGadgets().length == 0) {
					return layouts[i];
				}
			}
			
			return layouts[0];
		}
		
		return null;
	}
	
	/**
	 * Goes through updateGadget, so a match is also replaced by the given gadget.
	 */
	public boolean isPortalGadgetExists(PortalGadget gadget) {
		
		if (layouts != null && layouts.length > 0) {
			for (int i = 0; i < layouts.length; i ++) {
				if (layouts[i].updateGadget(gadget)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * targetLayoutId is parsed as an index into layouts, not matched against layout ids; an
	 * unparsable value is logged and the call returns false. The source is the first layout
	 * containing the gadget, inner gadgets included.
	 */
	public boolean movePortalGadget(String gadgetId, String targetLayoutId, String nextGadgetId) {
		
		boolean shouldRefreshGadget = false;
		
		PortalGadget gadget = null;
		int targetLayoutIndex = -1;
		try {
			targetLayoutIndex = Integer.parseInt(targetLayoutId);
		}
		catch (Exception e) {
			log.error("Failed to parse target layut index from " + targetLayoutId, e);
		}
		
		if (targetLayoutIndex > -1) {
			
			String refreshOnDragTo = "";
			
			for (int i = 0; i < layouts.length; i ++) {
				if (layouts[i].containsGadget(gadgetId)) {
					gadget = layouts[i].removeGadget(gadgetId);
					refreshOnDragTo = layouts[i].getRefreshOnDragTo();
					break;
				}
			}
			
			if (gadget != null && targetLayoutIndex < layouts.length) {
				
				int targetGadgetIndex = 0;
				
				targetGadgetIndex = layouts[targetLayoutIndex].indexOf(nextGadgetId);
				if (targetGadgetIndex == -1) {
					
					// A nextGadgetId not found at top level appends the gadget at the end, which
					// is index 0 for an empty layout.
					int numberOfGadgets = layouts[targetLayoutIndex].getNumberOfGadgets();
					if (numberOfGadgets == 0) {
						targetGadgetIndex = 0;
					}
					else {
						targetGadgetIndex = numberOfGadgets;
					}
				}
				
				layouts[targetLayoutIndex].addGadget(gadget, targetGadgetIndex);
				
				// This is a substring test, e.g. refreshOnDragTo "1,3" with target id "3" returns
				// true.
				if (refreshOnDragTo.length() > 0 && refreshOnDragTo.indexOf(layouts[targetLayoutIndex].getId()) != -1) {
					shouldRefreshGadget = true;
				}
			}
		}
		
		return shouldRefreshGadget;
	}
	
	/**
	 * Every layout holding the id is asked to remove it and the last removed gadget is returned;
	 * each removed gadget is also dropped from the widgets data cache when one exists.
	 */
	public PortalGadget removePortalGadget(String gadgetId) {
		
		PortalGadget gadget = null;
		WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
		
		if (layouts != null) {
			for (int i = 0; i < layouts.length; i ++) {
				if (layouts[i].containsGadget(gadgetId)) {
					gadget = layouts[i].removeGadget(gadgetId);
					if (cache != null) {
						cache.removeGadget(gadget);
					}
				}
			}
		}
		
		return gadget;
	}
	
	@Override
	public void updateJsonObject(JSONObject object) {
		
		// Only top-level gadgets are laid out; inner and temporary ones are left out.
		PortalGadget[] gadgets = getAllGadgets();

		// gadgets are spread alternately over at most two columns
		JSONArray columns = new JSONArray();
		JSONArray[] cols = new JSONArray[0];
		if (gadgets.length > 1) {
			cols = new JSONArray[2];
		}
		else if (gadgets.length > 0) {
			cols = new JSONArray[1];
		}
		
		for (int i = 0; i < cols.length; i ++) {
			cols[i] = new JSONArray();
		}
		
		int index = 0;
		for (int i = 0; i < gadgets.length; i ++) {
			PortalGadget gadget = gadgets[i];
			JSONObject gadgetObj = gadget.toJsonObject();
			
			// Gadget i goes to column i % cols.length, e.g. five gadgets put 0, 2 and 4 in
			// column-0 and 1 and 3 in column-1; with no gadgets the columns array stays empty.
			cols[ i % cols.length].add(gadgetObj);
		}
		
		for (int i = 0; i < cols.length; i ++) {
			JSONObject columnObj = new JSONObject();
			columnObj.put("id", "column-" + i);
			columnObj.put("gadgets", cols[i]);
			columns.add(columnObj);
		}
		
		object.put("columns", columns);
	}
}
