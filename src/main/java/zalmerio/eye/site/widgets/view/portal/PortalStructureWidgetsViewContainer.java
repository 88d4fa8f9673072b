/*
 * Portal container whose layout is described by a free-form JSON structure, stored as CDATA inside
 * a Structure element. Reading the configuration parses that CDATA, and writing serializes it
 * back. For JSON output, the container fills the object's layout entry with the structure and with
 * a map from gadget id to gadget JSON. That map covers every gadget, inner ones included. The base
 * update then runs on the same object.
 */
package zalmerio.eye.site.widgets.view.portal;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.util.XMLUtil;

public class PortalStructureWidgetsViewContainer extends PortalWidgetsViewContainer
{
	public static final String STRUCTURE_ELE  = "Structure";
	
	private static final Logger log = Logger.getLogger(PortalColumnsWidgetsViewContainer.class);

	public static final String LAYOUT_JSON_KEY = "layout";
	public static final String STRUCTURE_JSON_KEY = "structure";
	public static final String WIDGETS_JSON_KEY = "widgets";
	
	
	protected JSONObject structure = null;

	@Override
	public void setConfiguration(Element elem, AppInitRequest initRequest)
	{
		super.setConfiguration(elem, initRequest);
		Element e = XMLUtil.getFirstElementByTagName(elem, STRUCTURE_ELE);
		if(e != null)
		{
			String cdata  = XMLUtil.getElementData(e);
			
			try
			{
				// The cast throws when the CDATA is valid JSON but not an object; that and any
				// parse error are logged and leave structure unchanged.
				structure = (JSONObject)new JSONParser().parse(cdata);
			}
			catch(Exception exception)
			{
				log.error("failed to parse json  : " + cdata,exception);
			}
		}
	}
	
	
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if(structure != null)
		{
			Element structureElement = doc.createElement(STRUCTURE_ELE);
			Node cDataNode = doc.createCDATASection(structure.toJSONString());
			structureElement.appendChild(cDataNode);
			elem.appendChild(structureElement);
		}
		
		
		return elem;
	}

	

	@Override
	public void updateJsonObject(JSONObject object)
	{
		// A layout object already in the caller's JSON is reused, so its other keys survive; only
		// its structure and widgets entries are replaced.
		JSONObject layoutObj = (JSONObject)object.get(LAYOUT_JSON_KEY);
		if(layoutObj == null )
		{
			layoutObj = new JSONObject();
		}
		
		JSONObject widgetsOjb =  new JSONObject();
		PortalGadget[] allGadgetsIncludingInner  = getAllGadgets(true);
		for (PortalGadget gadget : allGadgetsIncludingInner)
		{
			// Keyed by gadget id, so when two gadgets share an id only the later one is kept.
			widgetsOjb.put(gadget.getId(), gadget.toJsonObject());
		}
		
		// A null structure is stored as a null value under the key rather than omitted.
		layoutObj.put(STRUCTURE_JSON_KEY,structure);
		layoutObj.put(WIDGETS_JSON_KEY, widgetsOjb);
		
		object.put(LAYOUT_JSON_KEY,layoutObj);
		
		// The base update runs last, after the layout entry has been set.
		super.updateJsonObject(object);
	}

	
	public JSONObject getStructure()
	{
		return structure;
	}

	
	public void setStructure(JSONObject structure)
	{
		this.structure = structure;
	}


	
	
	
	
}
