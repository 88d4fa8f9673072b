/*
 * Portal container that lays gadgets out in columns, plus an optional pin-top layout kept apart
 * from the regular layouts. Configuration read and write add a PintTopLayout element wrapping one
 * PortalWidgetsLayout, so saved XML round-trips. Gathering, removing, adding, existence checks and
 * layout choice each consult the pin-top layout alongside the base behaviour. The pin-top layout
 * is created lazily the first time a gadget predefined to pin top needs a layout. JSON output
 * lists the regular layouts by position under columns and the pin-top layout under pinTopColumn.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.util.XMLUtil;

public class PortalColumnsWidgetsViewContainer extends PortalWidgetsViewContainer 
{

	/**
	 * Tag name used for both reading and writing; changing it stops saved configurations from
	 * loading their pin-top layout.
	 */
	public static final String PIN_TOP_LAYOUT_ELE  = "PintTopLayout";
	
	private static final Logger log = Logger.getLogger(PortalColumnsWidgetsViewContainer.class);

	
	protected PortalWidgetsLayout pinTopLayout = null;
	
	
	public PortalColumnsWidgetsViewContainer()
	{
		// Starts with an empty, non-null array before any configuration is applied.
		layoutContainers = new PortalWidgetsLayoutContainer[0];
	}
	
	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest)
	{
		super.setConfiguration(elem, initRequest);
		//Pin top layout
		
		Element e = XMLUtil.getFirstElementByTagName(elem, PIN_TOP_LAYOUT_ELE);
		if(e != null)
		{
			// Only the first PortalWidgetsLayout under the pin-top element is read; without one,
			// any existing pinTopLayout is left unchanged.
			Element layoutElement = XMLUtil.getFirstElementByTagName(e, "PortalWidgetsLayout");
			if(layoutElement != null)
			{
				PortalWidgetsLayout layout = new PortalWidgetsLayout();
				layout.setConfiguration(layoutElement, initRequest);
				
				pinTopLayout = layout;
			}
			
		}
		
	}
	
	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		if(pinTopLayout != null)
		{
			Element e = pinTopLayout.getConfiguration(doc);
			// When the layout writes no element, no empty pin-top wrapper is added to the saved
			// XML.
			if(e != null)
			{
				Element pinTopElem  = doc.createElement(PIN_TOP_LAYOUT_ELE);
				pinTopElem.appendChild(e);
				elem.appendChild(pinTopElem);
			}
		}
		
		return elem;
	}


	@Override
	protected void addAllGadgets(List<PortalGadget> list, boolean includeInner)
	{
		super.addAllGadgets(list, includeInner);
		
		if(pinTopLayout != null)
		{
			// Pin-top gadgets are appended after the base layouts' gadgets; includeInner is passed
			// through, so nested gadgets are included on request.
			PortalGadget[] gadgets = pinTopLayout.getGadgets(null,includeInner);
			if(gadgets  != null)
			{
				for (int j = 0; j < gadgets.length; j++)
				{
					PortalGadget portalGadget = gadgets[j];
					list.add(portalGadget);
				}
			}
		}
	}
	
	@Override
	public PortalGadget removePortalGadget(String gadgetId)
	{
		// The base layouts are searched first; the pin-top layout is checked only when they return
		// no gadget for this id.
		PortalGadget gadget = super.removePortalGadget(gadgetId);
		if(gadget == null)
		{
			WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
			if(pinTopLayout != null && pinTopLayout.containsGadget(gadgetId))
			{
				gadget = pinTopLayout.removeGadget(gadgetId);
				
				// The data cache drops the gadget only when it was removed from the pin-top layout
				// here.
				if(cache != null)
				{
					cache.removeGadget(gadget);
				}
				
			}
		}
		
		return gadget;
	}
	
	
	@Override
	public String addPortalGadget(PortalGadget gadget,boolean addFirst)
	{
		// Gadgets without an id skip the pin-top checks and go straight to the base add.
		if(pinTopLayout != null && gadget.getId() != null)
		{
			if(gadget.isInsideContainerGadget())
			{
				String conainerGadgetId = gadget.getContainerGadgetId();
				for (int i = 0; i < layouts.length; i++)
				{
					// When the container gadget lives in the pin-top layout, the nested gadget
					// replaces a matching inner gadget or else is added as a new one, and the
					// pin-top id is returned.
					PortalGadget containerGadget = pinTopLayout.getGadget(conainerGadgetId);
					if(containerGadget != null)
					{
						if(!containerGadget.updateGadget(gadget))
						{
							containerGadget.addInnerGadget(gadget);
						}
						
						return pinTopLayout.getId();
					}
				}
			}
			else
			{
				// A top-level gadget goes to the base add unless the pin-top layout's updateGadget
				// reports success.
				if(pinTopLayout.updateGadget(gadget))
				{
					return pinTopLayout.getId();
				}
			}
			
		}
		
		return super.addPortalGadget(gadget,addFirst);
		
	}
	
	@Override
	protected PortalWidgetsLayout findEmptyLayout(PortalGadget gadget)
	{
		// Gadgets predefined to pin top always get the pin-top layout, created with id
		// pin-top-colmn on first need; all others use the base choice.
		if(gadget != null && gadget.isPredefinedPinToTop())
		{
			if(pinTopLayout == null)
			{
				//Create new pin top layout
				pinTopLayout = new PortalWidgetsLayout();
				pinTopLayout.setId("pin-top-colmn");
				
				setPinTopLayout(pinTopLayout);
			}
			
			return pinTopLayout;
		}
	
		return super.findEmptyLayout(gadget);
	}

	
	@Override
	public boolean isPortalGadgetExists(PortalGadget gadget)
	{
		if(pinTopLayout != null && gadget.getId() != null && pinTopLayout.containsGadget(gadget.getId()))
		{
			return true;
		}
		
		return super.isPortalGadgetExists(gadget);
	}

	/**
	 * Columns are named by position, so the third layout gets id column-2; pinTopColumn is written
	 * only when a pin-top layout exists.
	 */
	@Override
	public void updateJsonObject(JSONObject object)
	{
		if(layouts != null)
		{
			JSONArray columns = new JSONArray();
			for (int i = 0; i < layouts.length; i++)
			{
				PortalWidgetsLayout layout = layouts[i];
				JSONObject columnObj = getLayoutJsonObject(layout, "column-" + i);
				
				
				columns.add(columnObj);
			}

			object.put("columns", columns);
			
		}
		
		if(pinTopLayout != null)
		{
			JSONObject columnObj = getLayoutJsonObject(pinTopLayout, "pin-top-column");
			if(columnObj != null)
			{
				object.put("pinTopColumn", columnObj);
			}
		}
	}
	
	/**
	 * Builds {id, gadgets, ui} for one layout; the layout's ui string is parsed as JSON, and on a
	 * parse failure it is logged and ui is left out.
	 */
	protected JSONObject getLayoutJsonObject(PortalWidgetsLayout layout,String id)
	{
		JSONArray gadgetsArr = new JSONArray();
		PortalGadget[] gadgets = layout.getGadgets();

		if (gadgets != null)
		{
			for (int i = 0; gadgets != null && i < gadgets.length; i++)
			{
				PortalGadget portalGadget = gadgets[i];

				JSONObject gadgetObj = portalGadget.toJsonObject();

				gadgetsArr.add(gadgetObj);
			}
		}
		
		JSONObject columnObj = new JSONObject();
		columnObj.put("id", id );
		columnObj.put("gadgets", gadgetsArr );
		
		String ui = layout.getUi();
		if(ui != null && ui.length() > 0)
		{
			try
			{
				JSONParser parser = new JSONParser();
				Object obj = parser.parse(ui);
				if(obj != null)
				{
					columnObj.put("ui", obj);
				}
			}
			catch(Exception e)
			{
				log.error("Failed to parse json column ui " + ui); 
			}
		}
		
		return columnObj;
	}


	public PortalWidgetsLayout getPinTopLayout() {
		return pinTopLayout;
	}


	public void setPinTopLayout(PortalWidgetsLayout pinTopLayout) {
		this.pinTopLayout = pinTopLayout;
	}

	
	
}
