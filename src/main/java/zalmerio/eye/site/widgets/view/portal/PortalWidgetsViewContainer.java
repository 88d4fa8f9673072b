/*
 * Builds a widgets view whose gadgets live in an ordered array of PortalWidgetsLayout objects,
 * plus a separate array of layout containers that only group layout ids. setConfiguration fills
 * both arrays from child elements, and getConfiguration writes them back after the inherited part.
 * The add, move, remove and lookup methods all work on the shared layouts array and delegate the
 * per-layout work to PortalWidgetsLayout. updateJsonObject flattens the top-level gadgets of every
 * layout into at most two JSON columns.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.List;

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

/**
 * Widgets view container that arranges portal gadgets in layouts.
 *
 */
public class PortalWidgetsViewContainer extends WidgetsViewContainer{
	
	private static final Logger log = Logger.getLogger(PortalWidgetsViewContainer.class);
	
	/**
	 * Position in this array matters: movePortalGadget addresses target layouts by index, and
	 * findEmptyLayout falls back to the first entry.
	 */
	protected PortalWidgetsLayout[] layouts = null;
	protected PortalWidgetsLayoutContainer[] layoutContainers = null;

	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		super.setConfiguration(elem, initRequest);
		// Layouts are read before containers, and each keeps the document order of its elements.
		List list = XMLUtil.getChildsElementsByTagName(elem, PortalWidgetsLayout.PORTAL_WIDGETS_LAYOUT_ELE);
		ArrayList layoutsList = new ArrayList();
		for(int i=0;i<list.size();i++) {
			PortalWidgetsLayout layout = new PortalWidgetsLayout();
			
			layout.setConfiguration((Element)list.get(i), initRequest);
			layoutsList.add(layout);
		}
		
		layouts = (PortalWidgetsLayout[])layoutsList.toArray(new PortalWidgetsLayout[layoutsList.size()]);
		
		list = XMLUtil.getChildsElementsByTagName(elem, PortalWidgetsLayoutContainer.PORTAL_WIDGETS_LAYOUT_CONTAINER_ELE);
		ArrayList layoutContainersList = new ArrayList();
		for(int i=0;i<list.size();i++) {
			PortalWidgetsLayoutContainer layoutContainer = new PortalWidgetsLayoutContainer();
			
			layoutContainer.setConfiguration((Element)list.get(i), initRequest);
			layoutContainersList.add(layoutContainer);
		}
		
		layoutContainers = (PortalWidgetsLayoutContainer[])layoutContainersList.toArray(new PortalWidgetsLayoutContainer[layoutContainersList.size()]);
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if(layouts != null) {
			for(int i=0;i<layouts.length;i++) {
				Element e = layouts[i].getConfiguration(doc);
				if(e != null) 
					elem.appendChild(e);
				
			}
			
		}
		
		if(layoutContainers != null) {
			for(int i=0;i<layoutContainers.length;i++) {
				Element e = layoutContainers[i].getConfiguration(doc);
				if(e != null) 
					elem.appendChild(e);
				
			}
			
		}
		
		return elem;
	}

	public PortalWidgetsLayout[] getLayouts() {
		return layouts;
	}
	
	/**
	 * Matches on the layout's id attribute, not on its position; returns null when no layouts are
	 * loaded or none matches.
	 */
	public PortalWidgetsLayout getLayout(String id) {
		if(layouts == null || layouts.length == 0)
			return null;
		
		for(int i=0;i<layouts.length;i++) {
			if(id.equals(layouts[i].getId()))
				return layouts[i];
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
		ArrayList<PortalGadget> list = new ArrayList<PortalGadget>();
		addAllGadgets(list, includeInner);
		return list.toArray(new PortalGadget[list.size()]);
	}
	

	/**
	 * Walks the layouts in order with no user context, so no component or permission filter
	 * applies; with includeInner each gadget is followed by its inner gadgets.
	 */
	protected void addAllGadgets(List<PortalGadget> list, boolean includeInner) {
		if(layouts != null) {
			for(int i=0;i<layouts.length;i++) {
				PortalGadget[] gadgets = layouts[i].getGadgets(null, includeInner);
				if(gadgets != null) {
					for(int j = 0;j<gadgets.length;j++) {
						PortalGadget portalGadget = gadgets[j];
						list.add(portalGadget);
					}
				}
			}
			
		}
		
	}
	public void addPortalGadget(PortalGadget gadget) {
		addPortalGadget(gadget, false);
	}

	/**
	 * Returns the id of the layout that received or already held the gadget, or an empty string
	 * when there are no layouts at all.
	 */
	public String addPortalGadget(PortalGadget gadget, boolean addFirst) {
		String layoutId = "";
		
		if(gadget.isInsideContainerGadget()) {
			//this is special case because we need to find the container gadget from this gadget
			//and add this gadget into his inner gadgets
			if(layouts != null && layouts.length > 0) {
				// The first layout that holds the container gadget, at any depth, takes the child;
				// if no layout holds it, the code falls through and the gadget is added at top
				// level like any other.
				String conainerGadgetId = gadget.getContainerGadgetId();
				for(int i=0;i<layouts.length;i++) {
					PortalGadget containerGadget = layouts[i].getGadget(conainerGadgetId);
					if(containerGadget != null) {
						if(!containerGadget.updateGadget(gadget))
							containerGadget.addInnerGadget(gadget);
						return layouts[i].getId();
					}
				}
			}
		}
		else {
			//a gadget that already exists in a layout is replaced in place
			if(layouts != null && layouts.length > 0) {
				for(int i=0;i<layouts.length;i++) {
					if(layouts[i].updateGadget(gadget)) {
						return layouts[i].getId();
					}
				}
			}
		}
		
		
		
		// Reached only for a new gadget or one whose container gadget was not found.
		PortalWidgetsLayout layout = findEmptyLayout(gadget); 
		
		
		if(layout != null) {
			layout.addGadget(gadget,  addFirst);
			layoutId = layout.getId();
		}
		
		return layoutId;
	}
	
	/**
	 * Picks the first layout with no gadgets and otherwise the first layout, so with layouts
	 * [full, empty, empty] the second one is chosen; returns null only when there are no layouts.
	 */
	protected PortalWidgetsLayout findEmptyLayout(PortalGadget gadget) {
		if(layouts != null && layouts.length > 0) {
			for(int i=0;i<layouts.length;i++) {
				if(layouts[i].getGadgets() == null || layouts[i].getGadgets().length == 0)
					return layouts[i];
			}
			
			return layouts[0];
		}
		
		return null;
	}
	
	/**
	 * Goes through updateGadget, so a match also replaces the stored gadget with the one passed
	 * in.
	 */
	public boolean isPortalGadgetExists(PortalGadget gadget) {
		if(layouts != null && layouts.length > 0) {
			for(int i=0;i<layouts.length;i++) {
				if(layouts[i].updateGadget(gadget)) {
					return true;
				}
			}
			
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the gadget was moved and the source layout's refreshOnDragTo text
	 * names the target layout.
	 */
	public boolean movePortalGadget(String gadgetId, String targetLayoutId, String nextGadgetId) {
		boolean shouldRefreshGadget = false;
		PortalGadget gadget = null;
		int targetLayoutIndex = -1; 
		try {
			// The target is an index into the layouts array, not a layout id; a value that cannot
			// be parsed leaves -1, so nothing is moved and false is returned.
			targetLayoutIndex = Integer.parseInt(targetLayoutId);
		}
		catch(Exception e) {
			log.error("Failed to parse target layut index from " + targetLayoutId, e);
		}
		
		if(targetLayoutIndex > -1) {
			String refreshOnDragTo = "";
			// Only the first layout that holds the gadget, at any depth, gives it up, and that
			// layout's refreshOnDragTo is kept for the check after the insert.
			for(int i=0;i<layouts.length;i++) {
				if(layouts[i].containsGadget(gadgetId)) {
					
					gadget = layouts[i].removeGadget(gadgetId);
					refreshOnDragTo = layouts[i].getRefreshOnDragTo();
					break;
				}
			}
			
			// The move goes ahead only if the gadget was found and the index is below the number
			// of layouts.
			if(gadget != null && targetLayoutIndex < layouts.length) {
				int targetGadgetIndex = 0;  
				targetGadgetIndex = layouts[targetLayoutIndex].indexOf(nextGadgetId);
				
				// Both branches give the current count, so with three gadgets in the target the
				// moved one goes to index 3, the end; otherwise it is inserted before
				// nextGadgetId.
				if(targetGadgetIndex == -1) {
					//next gadget is not in the target layout, or the layout is empty:
					//append at the end
					
					int numberOfGadgets = layouts[targetLayoutIndex].getNumberOfGadgets();
					if(numberOfGadgets == 0) {
						targetGadgetIndex = 0;
					}
					else {
						targetGadgetIndex = numberOfGadgets;
					}
					
					
				}
				
				layouts[targetLayoutIndex].addGadget(gadget, targetGadgetIndex);
				// The check is a text search, so it passes when the target id appears anywhere
				// inside the source layout's refreshOnDragTo value.
				if(refreshOnDragTo.length() > 0 && refreshOnDragTo.indexOf(layouts[targetLayoutIndex].getId()) != -1) {
					shouldRefreshGadget = true;
				}
			}
			
			
		}
		
		return shouldRefreshGadget;
	}
	
	
	/**
	 * The loop does not stop at the first hit, so every layout holding the id loses it, and the
	 * gadget from the last such layout is returned.
	 */
	public PortalGadget removePortalGadget(String gadgetId) {
		PortalGadget gadget = null;
		WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
		if(layouts != null) {
			for(int i=0;i<layouts.length;i++) {
				if(layouts[i].containsGadget(gadgetId)) {
					gadget = layouts[i].removeGadget(gadgetId);
					// The removed gadget is also dropped from the shared widgets data cache, when
					// one is available.
					if(cache != null) {
						cache.removeGadget(gadget);
					}
				}
			}
		}
		
		return gadget;
	}
	
	@Override
	public void updateJsonObject(JSONObject object) {
		//spreads the gadgets over up to two columns under "columns"
		PortalGadget[] gadgets = getAllGadgets();
		JSONArray columns = new JSONArray();
		
		
		JSONArray[] cols = new JSONArray[0];
		// Zero gadgets gives no columns, so the modulo below never divides by zero; one gadget
		// gives a single column.
		if(gadgets.length > 1) {
			cols = new JSONArray[2];
		}
		else if(gadgets.length > 0) {
			cols = new JSONArray[1];
		}
		
		for(int i=0;i<cols.length;i++) {
			cols[i] = new JSONArray();
		}
		
		int index = 0;
		
		for(int i=0;i<gadgets.length;i++) {
			PortalGadget gadget = gadgets[i];
			JSONObject gadgetObj = gadget.toJsonObject();
			
			// Round-robin placement: with five gadgets, column-0 gets gadgets 0, 2 and 4 and
			// column-1 gets 1 and 3.
			cols[i % cols.length].add(gadgetObj);
		}
		
		for(int i=0;i<cols.length;i++) {
			JSONObject columnObj = new JSONObject();
			columnObj.put("id", "column-" + i);
			columnObj.put("gadgets", cols[i]);
			columns.add(columnObj);
		}
		
		
		object.put("columns", columns);
	}
	
}
