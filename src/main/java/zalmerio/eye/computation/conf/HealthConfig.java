/*
 * Holds one health configuration, made of a type, a name and an optional default logic definition,
 * and maps it to and from XML. setConfiguration reads the two attributes and the first LogicDef
 * element, and builds the logic object through Configurator. getConfiguration writes a
 * HealthConfig element with the same attributes and appends the logic definition's own element as
 * a child.
 */
package zalmerio.eye.computation.conf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class HealthConfig 
{
	public static final String HEALTH_CONFIG_TAG = "HealthConfig";
	public static final String TYPE_ATT = "type";
	public static final String NAME_ATT = "name";
	
	protected String type;
	protected String name;
	protected LogicDefData defaultLogicDef;
	
	
	public LogicDefData getDefaultLogicDef() {
		return defaultLogicDef;
	}

	public void setDefaultLogicDef(LogicDefData defaultLogicDef) {
		this.defaultLogicDef = defaultLogicDef;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem == null)
			return;
		
		// Missing attributes become empty strings rather than null.
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, ""));
		
		// Only the first LogicDef element that XMLUtil finds is used, and any others are ignored.
		Element e = XMLUtil.getFirstElementByTagName(elem, "LogicDef");
		if(e != null)
		{
			// The instance is created from the element and then configured from that same element.
			// If the element is absent or creation returns null, the current default logic
			// definition is left as it is.
			LogicDefData l = (LogicDefData) Configurator.createInstance(e);
			if(l != null)
			{
				l.setConfiguration(e);
				setDefaultLogicDef(l);
			}
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(HEALTH_CONFIG_TAG);
		
		e.setAttribute(TYPE_ATT, getType());
		e.setAttribute(NAME_ATT, getName());
		
		// The logic definition is optional, so the output has no child when it is unset or when it
		// produces no element.
		if(getDefaultLogicDef() != null)
		{
			Element elem = getDefaultLogicDef().getConfiguration(doc);
			if(elem != null)
				e.appendChild(elem);
		}
		
		return e;
		
	}
	
	
}
