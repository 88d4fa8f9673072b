/*
 * Holds one column of portal gadgets, read from and written back to an XML element whose Gadget
 * children become PortalGadget objects and whose id, style, ui and refreshOnDragTo attributes
 * become strings. The top-level gadgets live in an array that is rebuilt, not resized, on each
 * insert or removal. Most lookups by id also reach the inner gadgets of container gadgets, through
 * getGadgets(null, true) or the gadgets' own updateGadget and removeGadget. Gadgets added as
 * temporary wait in a separate list until shiftTempGadgets merges them in and clears it. With a
 * user context, getGadgets filters by component validity and permission.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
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

	public static final String	PORTAL_WIDGETS_LAYOUT_ELE	= "PortalWidgetsLayout";

	public static final String ID_ATT = "id";
	public static final String STYLE_ATT = "style";
	public static final String UI_ATT = "ui";
	public static final String REFRESH_ON_DRAG_TO_ATT = "refreshOnDragTo";
	
	/**
	 * Top-level gadgets in display order; null until configured or set, and replaced by a new
	 * array on every insert or removal.
	 */
	protected PortalGadget[] gadgets = null;
	
	/**
	 * Temporary gadgets kept apart from the array; null until the first temporary add, and set
	 * back to null by resetTempGadgets and shiftTempGadgets.
	 */
	protected List<PortalGadget> tempGadgets = null;
	
	protected String id;

	protected String style = "";
	
	protected String refreshOnDragTo = "";
	
	protected String ui = "";

	/**
	 * Dashboard id, app id and user context are set on each gadget before its own setConfiguration
	 * runs, so they are already present while it reads its element; a null initRequest skips them.
	 * Missing attributes become "" rather than null.
	 */
	public void setConfiguration(Element elem, AppInitRequest initRequest){
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "Gadget");
		ArrayList gadgetsList = new ArrayList();
		for (int i = 0; i < list.size(); i ++) {
			PortalGadget gadget = new PortalGadget();
			if (initRequest != null) {
				gadget.setDashboardId(initRequest.getDashboardId());
				gadget.setAppId(initRequest.getAppId());
				gadget.setUserContext(initRequest.getUserContext());
			}
			gadget.setInitRequest(initRequest);
			gadget.setConfiguration((Element)list.get(i));
			gadgetsList.add(gadget);
		}
		
		// With no Gadget children this leaves an empty array, not null.
		gadgets = (PortalGadget[])gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
		
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, ""));
		setUi(XMLUtil.getAttribute(elem, UI_ATT, ""));
		setRefreshOnDragTo(XMLUtil.getAttribute(elem, REFRESH_ON_DRAG_TO_ATT, ""));
	}

	/**
	 * Gadget elements are appended first and then the attributes; a null attribute is left off,
	 * while "" is written as an empty attribute.
	 */
	public Element getConfiguration(Document doc){

		Element elem = doc.createElement(PORTAL_WIDGETS_LAYOUT_ELE);
		if (gadgets != null) {
			for (int i = 0; i < gadgets.length; i ++) {
				Element e = gadgets[i].getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		
		if (getId() != null) {
			elem.setAttribute(ID_ATT, getId());
		}
		
		if (getStyle() != null) {
			elem.setAttribute(STYLE_ATT, getStyle());
		}
		
		if (getRefreshOnDragTo() != null) {
			elem.setAttribute(REFRESH_ON_DRAG_TO_ATT, getRefreshOnDragTo());
		}
		
		if (getUi() != null) {
			elem.setAttribute(UI_ATT, getUi());
		}
		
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

	public List<PortalGadget> getTempGadgets() {
		return tempGadgets;
	}
	
	public PortalGadget[] getGadgets(){		
		return getGadgets(null);		
	}
	
	public PortalGadget[] getGadgets(UserContext userContext){		
		
		return getGadgets(userContext, false);
	}
	
	/**
	 * Without a user context this returns the stored array itself unless includeInner is set, in
	 * which case each top-level gadget is followed by its inner ones, e.g. [A(B,C), D] gives
	 * [A,B,C,D]. With a context the result is a new filtered array of top-level gadgets only, and
	 * includeInner has no effect.
	 */
	public PortalGadget[] getGadgets(UserContext userContext, boolean includeInner){
		
		if (userContext == null) {
			
			if (gadgets != null && gadgets.length > 0 && includeInner) {
				List<PortalGadget> list = new ArrayList<PortalGadget>();
				for (PortalGadget gadget : gadgets) {
					list.add(gadget);
					List<PortalGadget> innerGadgets = gadget.getAllInnerGadgets();
					if (innerGadgets != null) {
						for (PortalGadget innerGadget : innerGadgets) {
							list.add(innerGadget);
						}
					}
				}
				return list.toArray(new PortalGadget[list.size()]);
			}
			else {
				return gadgets;
			}
		}
		
		// filter out gadgets whose component is not valid or that the user is not permitted to see
		boolean isSecurityEnabled = WebSecurityManager.getInstance().isSecurityEnabled();
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();
		SiteManagment mgmt = SiteManagment.getInstance();
		
		List gadgetsList = new ArrayList();
		PortalGadget gadget = null;
		String specUrl = null;
		Element specElem = null;
		// Caches specs per spec URL for this call, so gadgets sharing a spec fetch it once; a null
		// spec is not cached and is fetched again for the next gadget.
		HashMap specs = new HashMap();
		String component = null;
		String secureActionId = null;
		// When a user context is given, gadgets must be non-null here.
		for (int i = 0; i < gadgets.length; i ++) {
			
			gadget = gadgets[i];
			specUrl = gadget.getSpecUrl();
			specElem = (Element)specs.get(specUrl);
			if (specElem == null) {
				
				specElem = zalmeRioWidgetsManager.getGadgetSpec(userContext, specUrl);
				
				if (specElem != null) {
					specs.put(specUrl, specElem);
				}
			}
			
			// A gadget whose spec cannot be found, or that has no ModulePrefs, is kept without any
			// check.
			if (specElem != null) {
				
				Element modulePrefsElem = XMLUtil.getFirstElementByTagName(specElem, "ModulePrefs");
				if (modulePrefsElem != null) {
					
					component = modulePrefsElem.getAttribute("component");
					if (component != null && component.length() > 0) {
						
						// The component attribute is a comma-separated list and one valid id is
						// enough, e.g. "a,b" keeps the gadget when only b is valid.
						String[] compIdsArr = component.split(",");
						if (component.length() > 0 && compIdsArr != null && compIdsArr.length > 0) {
							
							boolean componentOk = false;
							for (int j = 0; j < compIdsArr.length; j ++) {
								
								String compId = compIdsArr[j];
								componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
								if (componentOk) break;
							}
							
							if (!componentOk) {
								
								continue;
							}
						}
					}
					
					secureActionId = modulePrefsElem.getAttribute("secureActionId");
					// Permission is checked only with security enabled and a non-empty
					// secureActionId; a context with no user keeps the gadget.
					if (isSecurityEnabled && userContext != null &&
							secureActionId != null && secureActionId.length() > 0) {
						
						UserSecurity user = userContext.getUser();
						if (user != null) {
							
							if (!user.isHavePermission(secureActionId)) {
								
								continue;
							}
						}
					}
				}
			}
			
			gadgetsList.add(gadget);
		}
		
		return (PortalGadget[])gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
	}

	public int getNumberOfGadgets(){
		
		return (gadgets == null) ? 0 : gadgets.length;
	}

	public void setGadgets(PortalGadget[] gadgets){
		
		this.gadgets = gadgets;
	}

	/**
	 * Searches the flattened list of top-level and inner gadgets and returns the first match;
	 * every gadget needs a non-null id.
	 */
	public PortalGadget getGadget(String gadgetId) {
		
		PortalGadget[] gadgets = getGadgets(null, true);
		if (gadgets != null) {
			for (int i = 0; i < gadgets.length; i ++) {
				if (gadgets[i].getId().equals(gadgetId)) {
					return gadgets[i];
				}
			}
		}
		
		return null;
	}

	public boolean containsGadgets(String specUrl) {
		
		PortalGadget[] gadgets = getGadgets(null, true);
		if (gadgets != null) {
			for (int i = 0; i < gadgets.length; i ++) {
				if (gadgets[i].getSpecUrl().equals(specUrl)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * A top-level match is cut out by copying the parts before and after index i, e.g. removing
	 * i=1 from [A,B,C] copies A and then C into [A,C]. Otherwise each gadget is asked to remove it
	 * from its inner gadgets, stopping at the first non-null result; null means not found.
	 */
	public PortalGadget removeGadget(String gadgetId) {
		
		PortalGadget gadget = null;
		if (gadgets != null) {
			for (int i = 0; i < gadgets.length; i ++) {				
				if (gadgets[i].getId().equals(gadgetId)) {
					gadget = gadgets[i];
					PortalGadget [] tmpArr = new PortalGadget[gadgets.length - 1];
					
					if (tmpArr.length > 0) {
						
						if (i > 0) {
							System.arraycopy(gadgets, 0, tmpArr, 0, i);
						}
						
						// False only when the last element was removed, leaving nothing after it
						// to copy.
						if (i < tmpArr.length) {
							System.arraycopy(gadgets, i + 1, tmpArr, i, tmpArr.length - i);
						}
					}
					
					gadgets = tmpArr;
					return gadget;
				}
				else {
					PortalGadget result = gadgets[i].removeGadget(gadgetId);
					if (result != null) {
						gadget = result;
						break;
					}
				}
			}
		}
		
		return gadget;		
	}

	public void addGadget(PortalGadget gadget){
		
		addGadget(gadget, false);
	}
	
	/**
	 * Temporary gadgets are appended with no id check; others go to the end of the array.
	 */
	public void addGadget(PortalGadget gadget, boolean isTemp) {
		
		if (isTemp) {
			
			if (tempGadgets == null) {
				tempGadgets = new ArrayList<>();
			}
			
			tempGadgets.add(gadget);
		}
		else {
			
			addGadget(gadget, gadgets != null ? gadgets.length : 0);
		}
	}

	/**
	 * If any gadget, top-level or inner, has the same id, it is replaced in place and index is
	 * ignored. Otherwise index must lie in 0..length, e.g. inserting X at 1 into [A,B] gives
	 * [A,X,B]; on an empty array index is ignored.
	 */
	public void addGadget(PortalGadget gadget, int index) {

		if (updateGadget(gadget)) {
			return;
		}

		if (gadgets == null || gadgets.length == 0) {

			gadgets = new PortalGadget[] { gadget };
		} else {

			PortalGadget[] tmpArr = new PortalGadget[gadgets.length + 1];

			if (index == 0) {

				System.arraycopy(gadgets, 0, tmpArr, 1, gadgets.length);
				tmpArr[index] = gadget;
			}
			else if (index == gadgets.length) {

				System.arraycopy(gadgets, 0, tmpArr, 0, gadgets.length);
				tmpArr[index] = gadget;
			}
			else {

				System.arraycopy(gadgets, 0, tmpArr, 0, index);
				System.arraycopy(gadgets, index, tmpArr, index + 1, gadgets.length - index);
				tmpArr[index] = gadget;
			}

			gadgets = tmpArr;
		}
	}
	
	/**
	 * Replaces the first gadget with a matching id, checking each top-level gadget before its
	 * inner ones, and reports whether one was replaced.
	 */
	protected boolean updateGadget(PortalGadget gadget) {
		
		if (gadgets != null) {
			for (int i = 0; i < gadgets.length; i ++) {
				if (gadgets[i].getId().equals(gadget.getId())) {
					gadgets[i] = gadget;
					return true;
				}
				else {
					boolean result = gadgets[i].updateGadget(gadget);
					if (result) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public boolean containsGadget(String gadgetId) {
		
		if (gadgets == null || gadgets.length == 0) {
			return false;
		}
		else {
			
			PortalGadget[] gadgets = getGadgets(null, true);
			for (int i = 0; i < gadgets.length; i ++) {
				if (gadgets[i].getId().equals(gadgetId)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Only top-level gadgets are checked, and with no break the last matching index wins; -1 for a
	 * null id or no match.
	 */
	public int indexOf(String gadgetId) {
		
		int index = -1;
		if (gadgetId == null || gadgets == null || gadgets.length == 0) {
			return index;
		}
		else {
			for (int i = 0; i < gadgets.length; i ++) {
				if (gadgets[i].getId().equals(gadgetId)) {
					index = i;
				}
			}
		}
		
		return index;
	}
	
	public String getUi() {
		return ui;
	}
	
	public void setUi(String ui) {
		this.ui = ui;
	}
	
	/**
	 * Merges by id through an insertion-ordered map: existing gadgets keep their place, a
	 * temporary gadget with the same id replaces one there, and new ids are appended, e.g. [A,B]
	 * plus temp [B',C] gives [A,B',C]. Inner gadgets are not consulted, and the temporary list is
	 * cleared in every case.
	 */
	public void shiftTempGadgets() {
	
		if (CollectionUtils.isNotEmpty(tempGadgets)) {
			
			if (ArrayUtils.isEmpty(gadgets)) {
				
				// Duplicate ids among the temporary gadgets collapse to the last one, at the
				// position of the first.
				LinkedHashMap<String, PortalGadget> temp = new LinkedHashMap<>();
				
				for (PortalGadget tempGadget : tempGadgets) {
					temp.put(tempGadget.getId(), tempGadget);
				}
				
				gadgets = temp.values().toArray(new PortalGadget[0]);
			}
			else {
				LinkedHashMap<String, PortalGadget> temp = new LinkedHashMap<>();
				
				for (PortalGadget gadget : gadgets) {
					temp.put(gadget.getId(), gadget);
				}
				
				for (PortalGadget tempGadget : tempGadgets) {
					temp.put(tempGadget.getId(), tempGadget);
				}
				
				gadgets = temp.values().toArray(new PortalGadget[0]);
			}
		}
		
		resetTempGadgets();
	}
	
	public void resetTempGadgets() {
		tempGadgets = null;
	}
}
