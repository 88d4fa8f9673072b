/*
 * Represents one PortalWidgetsLayout XML element: an ordered array of PortalGadget objects plus
 * id, style, ui and refreshOnDragTo attributes, read by setConfiguration and written back by
 * getConfiguration. getGadgets returns either the raw array, optionally with inner gadgets, or a
 * copy filtered by each gadget's spec for a given user context. The add, remove and update methods
 * swap the array for a resized copy and search inner gadgets through PortalGadget, so lookups by
 * id reach nested gadgets while indexOf and insertion positions count only top-level ones.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.XMLUtil;

public class PortalWidgetsLayout {
	public static final String PORTAL_WIDGETS_LAYOUT_ELE = "PortalWidgetsLayout";
	public static final String ID_ATT = "id";
	public static final String STYLE_ATT = "style";
	public static final String UI_ATT = "ui";
	
	public static final String REFRESH_ON_DRAG_TO_ATT = "refreshOnDragTo";
	
	/**
	 * Top-level gadgets only; inner gadgets are held by their container gadget.
	 */
	protected PortalGadget[] gadgets = null;
	
	protected String id; 
	protected String style = "";
	protected String refreshOnDragTo = "";
	protected String ui = ""; 
	
	
	
	public void setConfiguration(Element elem, AppInitRequest initRequest) {
		// Child elements named Gadget become gadgets in document order, replacing any earlier
		// array.
		List list = XMLUtil.getChildsElementsByTagName(elem, "Gadget");
		ArrayList gadgetsList = new ArrayList();
		for(int i=0;i<list.size();i++) {
			PortalGadget gadget = new PortalGadget();
			
			// Dashboard, app and user context are copied onto the gadget before its
			// setConfiguration runs, so they are already set while it reads its element.
			if(initRequest != null) {
				gadget.setDashboardId(initRequest.getDashboardId());
				gadget.setAppId(initRequest.getAppId());
				gadget.setUserContext(initRequest.getUserContext());
			}
			gadget.setInitRequest(initRequest);
			gadget.setConfiguration((Element)list.get(i));
			gadgetsList.add(gadget);
		}
		
		gadgets = (PortalGadget[])gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
		// Attributes default to empty strings, so after configuration none of them is null.
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, ""));
		setUi(XMLUtil.getAttribute(elem, UI_ATT, ""));
		
		setRefreshOnDragTo(XMLUtil.getAttribute(elem, REFRESH_ON_DRAG_TO_ATT, ""));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(PORTAL_WIDGETS_LAYOUT_ELE);
		
		// Gadget elements are appended first, and the attributes are set after them.
		if(gadgets != null) {
			for(int i=0;i<gadgets.length;i++) {
				Element e = gadgets[i].getConfiguration(doc);
				if(e != null) 
					elem.appendChild(e);
				
			}
			
		}
		
	
		if(getId() != null)
			elem.setAttribute(ID_ATT, getId());
		if(getStyle() != null)
			elem.setAttribute(STYLE_ATT, getStyle());
		if(getRefreshOnDragTo() != null)
			elem.setAttribute(REFRESH_ON_DRAG_TO_ATT, getRefreshOnDragTo());
		if(getUi() != null)
			elem.setAttribute(UI_ATT, getUi());
		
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
	
	public String getRefreshOnDragTo() {
		return refreshOnDragTo;
	}

	public void setRefreshOnDragTo(String refreshOnDragTo) {
		this.refreshOnDragTo = refreshOnDragTo;
	}

	public PortalGadget[] getGadgets() {
		return getGadgets(null);
	}
	
	/**
	 * Returns the top-level gadgets, filtered by component and permission for the given user
	 * context.
	 */
	public PortalGadget[] getGadgets(UserContext userContext) {
		
		// When the array is null the context is dropped, so the unfiltered branch returns null
		// instead of the filtering loop iterating a null array.
		return getGadgets(gadgets == null ? null : userContext, false);
	}
	
	/**
	 * With a null context only includeInner matters; with a context the top-level gadgets are
	 * filtered and includeInner is not used.
	 */
	public PortalGadget[] getGadgets(UserContext userContext, boolean includeInner) {
		if(userContext == null) {
			// Example: gadgets [A, B] where A holds inner gadget A1 give [A, A1, B].
			if(gadgets != null && gadgets.length > 0 && includeInner) {
				List<PortalGadget> list = new ArrayList<PortalGadget>();
				for(PortalGadget gadget : gadgets) {
					list.add(gadget);
					List<PortalGadget> innerGadgets = gadget.getAllInnerGadgets();
					if(innerGadgets != null) {
						for(PortalGadget innerGadget : innerGadgets) {
							list.add(innerGadget);
						}
					}
				}
				
				return list.toArray(new PortalGadget[list.size()]);
			}
			return gadgets;
		}
		
		boolean isSecurityEnabled = WebSecurityManager.getInstance().isSecurityEnabled();
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();
		SiteManagment mgmt = SiteManagment.getInstance();
		
		List gadgetsList = new ArrayList();
		PortalGadget gadget = null;
		String specUrl = null;
		Element specElem = null;
		// Specs are cached by URL for this call only, so gadgets sharing a spec fetch it once; a
		// spec that comes back null is not cached and is requested again.
		HashMap specs = new HashMap();
		String component = null;
		String secureActionId = null;
		for(int i=0;i<gadgets.length;i++) {
			gadget = gadgets[i];
			
			specUrl = gadget.getSpecUrl();
			specElem = (Element)specs.get(specUrl);
			if(specElem == null) {
				specElem = zalmeRioWidgetsManager.getGadgetSpec(userContext, specUrl);
				if(specElem != null) {
					specs.put(specUrl, specElem);
				}
			}
			
			// A gadget whose spec or ModulePrefs element is missing skips both checks and is kept.
			if(specElem != null) {
				Element modulePrefsElem = XMLUtil.getFirstElementByTagName(specElem, "ModulePrefs");
				if(modulePrefsElem != null) {
					component = modulePrefsElem.getAttribute("component");
					if(component != null && component.length() > 0) {
						// Example: component "crm,erp" keeps the gadget if either id is a valid
						// component; only when all fail is the gadget skipped.
						String[] compIdsArr = component.split(",");
						if(component.length() > 0 && compIdsArr != null && compIdsArr.length > 0) {
							boolean componentOk = false;
							//we test all IDs, if at least one is ok, we add the gadget, else we ignore the gadget
							//this allows one gadget to depend on more than one component;
							//the widget is added if at least one component is installed
							for(int j=0;j<compIdsArr.length;j++) {
								String compId = compIdsArr[j];
								componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
								
								if(componentOk)
									break;
							}
							
							
							if(!componentOk)
								continue;
						}
					}
					
					// The permission check runs only when security is enabled and the context has
					// a user; a user without the action's permission does not get the gadget.
					secureActionId = modulePrefsElem.getAttribute("secureActionId");
					if(isSecurityEnabled && userContext != null 
							&& secureActionId != null && secureActionId.length() > 0) 
					{
						UserSecurity user = userContext.getUser();
						if(user != null && !user.isHavePermission(secureActionId)) {
							continue;
						}
					}
					
				}
			}
				
			gadgetsList.add(gadget);
		}
		
		return (PortalGadget[])gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
	}
	
	public int getNumberOfGadgets() {
		return gadgets == null ? 0 : gadgets.length;
	}

	public void setGadgets(PortalGadget[] gadgets) {
		this.gadgets = gadgets;
	}
	
	
	/**
	 * Searches top-level and inner gadgets in the order getGadgets(null, true) returns them;
	 * returns null when nothing matches.
	 */
	public PortalGadget getGadget(String gadgetId) {
		PortalGadget[] gadgets = getGadgets(null, true);
		if(gadgets != null) {
			for(int i=0;i<gadgets.length;i++) {
				if(gadgets[i].getId().equals(gadgetId))
					return gadgets[i];
			}
		}
		
		return null;
	}

	public boolean containsGadgets(String specUrl) {
		PortalGadget[] gadgets = getGadgets(null, true);
		if(gadgets != null) {
			for(int i=0;i<gadgets.length;i++) {
				if(gadgets[i].getSpecUrl().equals(specUrl))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the removed gadget, whether it was top level or inner, or null when the id is not
	 * found.
	 */
	public PortalGadget removeGadget(String gadgetId) {
		PortalGadget gadget = null;
		if(gadgets != null) {
			for(int i=0;i<gadgets.length;i++) {
				if(gadgets[i].getId().equals(gadgetId)) {
					gadget = gadgets[i];	
					
					// Example: removing B from [A, B, C] at i = 1 copies A, then C into slot 1,
					// giving [A, C]; removing the last element skips the second copy, and removing
					// the only one leaves an empty array.
					PortalGadget[] tmpArr = new PortalGadget[gadgets.length - 1];
					if(tmpArr.length > 0) {
						if(i > 0)
							System.arraycopy(gadgets, 0, tmpArr, 0, i);
						
						if(i < tmpArr.length)
							System.arraycopy(gadgets, i + 1, tmpArr, i, tmpArr.length - i);
					}
					
					gadgets = tmpArr;
					break;
				}
				else {
					//a gadget may hold inner gadgets, so look inside it too
					PortalGadget result = gadgets[i].removeGadget(gadgetId);
					if(result != null) {
						gadget = result;
						break;
					}
				}
			}
		}
		
		return gadget;
	}
	
	public void addGadget(PortalGadget gadget) {
		addGadget(gadget, false);
		
	}
	
	public void addGadget(PortalGadget gadget, boolean addFirst) {
		
		if(addFirst)
			addGadget(gadget, 0);
		else
			addGadget(gadget, gadgets != null ? gadgets.length : 0);
	}
	
	/**
	 * The index must lie between 0 and the current length; example: inserting G at 1 into [A, B,
	 * C] gives [A, G, B, C].
	 */
	public void addGadget(PortalGadget gadget, int index) {
		// A gadget whose id already exists, at top level or inside another gadget, replaces it in
		// place and the index is ignored.
		if(updateGadget(gadget))
			return;
		
		if(gadgets == null || gadgets.length == 0) {
			gadgets = new PortalGadget[] {gadget};
		}
		else {
			PortalGadget[] tmpArr = new PortalGadget[gadgets.length + 1];
			
			
			if(index == 0) {
				System.arraycopy(gadgets, 0, tmpArr, 1, gadgets.length);
				tmpArr[index] = gadget;
			}
			else if(index == gadgets.length) {
				System.arraycopy(gadgets, 0, tmpArr, 0, gadgets.length);
				tmpArr[index] = gadget;
			}
			else {
				System.arraycopy(gadgets, 0, tmpArr, 0, index);
				System.arraycopy(gadgets, index, tmpArr, index+1, gadgets.length - index);
				tmpArr[index] = gadget;
			}
			
			gadgets = tmpArr;
		}
	}
	
	
	/**
	 * Replaces the first top-level gadget with the same id, or asks each gadget in turn to replace
	 * a matching inner gadget; returns whether anything was replaced.
	 */
	protected boolean updateGadget(PortalGadget gadget) {
		boolean result = false;
		if(gadgets != null) {
			for(int i=0;i<gadgets.length;i++) {
				if(gadgets[i].getId().equals(gadget.getId())) {
					gadgets[i] = gadget;
					result = true;
					break;
				}
				else {
					//a gadget may hold inner gadgets, so look inside it too
					result = gadgets[i].updateGadget(gadget);
					if(result){
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	public boolean containsGadget(String gadgetId) {
		// An empty layout answers false at once; otherwise inner gadgets are searched as well.
		if(gadgets == null || gadgets.length == 0) {
			return false;
		}
		
		PortalGadget[] gadgets = getGadgets(null, true);
		for(int i=0;i<gadgets.length;i++) {
			if(gadgets[i].getId().equals(gadgetId))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Counts top-level gadgets only, so an inner gadget's id gives -1, as do a null id and an
	 * empty layout.
	 */
	public int indexOf(String gadgetId) {
		int index = -1;
		if(gadgetId == null || gadgets == null || gadgets.length == 0)
			return index;
		
		// The loop does not stop at a match, so if an id occurs twice the later position is
		// returned.
		for(int i=0;i<gadgets.length;i++) {
			if(gadgets[i].getId().equals(gadgetId))
				index = i;
		}
		
		return index;
	}
	
	public String getUi() {
		return ui;
	}

	public void setUi(String ui) {
		this.ui = ui;
	}
	
}
