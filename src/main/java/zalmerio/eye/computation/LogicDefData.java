/*
 * Serializable link between a health type and a ComputationLogic, kept both as an object and as a
 * logic-type key. It is read from and written to an XML LogicDef element with type and logicType
 * attributes and an optional nested ComputationLogic element. Before serialization
 * preWriteSerializable drops the logic whenever a type key exists. After reading, the logic stays
 * null until postReadSerializable looks it up by that key in GlobalComputationManager.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class LogicDefData implements Serializable
{
	private static final long serialVersionUID = -4299348764242183123L;
	
	public static final String LOGIC_DEF_TAG = "LogicDef";
	public static final String TYPE_ATT = "type";
	public static final String LOGIC_TYPE_ATT = "logicType";
	public static final String GLOBAL_HEALTH_TYPE_ATT = "global";
	
	protected ComputationLogic logic;
	protected String computationLogicType;
	
	protected String healthType;


	public LogicDefData()
	{
	}

	public LogicDefData(String healthType, ComputationLogic logic)
	{
		this.logic = logic;
		setHealthType(healthType);
		// The logic's own key becomes the type, so the logic can be found again after
		// serialization; a null logic leaves the type null.
		setComputationLogicType(logic == null ? null : logic.getKey());
	}
	
	public LogicDefData(String healthType, String computationLogicType)
	{
		setComputationLogicType(computationLogicType);
		setHealthType(healthType);
	}
	

	public String getComputationLogicType() 
	{
		return computationLogicType;
	}

	public void setComputationLogicType(String computationLogicType) 
	{
		if(computationLogicType != null)
		{
			// Interned so that equal type strings share one instance across many definitions.
			computationLogicType = computationLogicType.intern();
		}
		this.computationLogicType = computationLogicType;
	}

	public ComputationLogic getLogic() 
	{
		return logic;
	}

	public void setLogic(ComputationLogic logic) 
	{
		this.logic = logic;
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem == null)
		{
			return;
		}
		// A missing type attribute becomes an empty string, and a missing logicType becomes null.
		setHealthType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setComputationLogicType(XMLUtil.getAttribute(elem, LOGIC_TYPE_ATT, null));
		Element e = XMLUtil.getFirstElementByTagName(elem, "ComputationLogic");
		if(e != null)
		{
			// The nested logic is created from the element and then configured from the same
			// element. If creation returns null, the current logic is kept.
			ComputationLogic l = (ComputationLogic)Configurator.createInstance(e);
			if(l != null)
			{
				l.setConfiguration(e);
				setLogic(l);
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element e = doc.createElement(LOGIC_DEF_TAG);
		e.setAttribute(TYPE_ATT, getHealthType());
		
		// logicType is written only when set, which matches setConfiguration reading it back as
		// null when absent.
		if(getComputationLogicType() != null)
		{
			e.setAttribute(LOGIC_TYPE_ATT, getComputationLogicType());
		}
		if(getLogic() != null)
		{
			Element elem = getLogic().getConfiguration(doc);
			if(elem != null)
			{
				e.appendChild(elem);
			}
		}
		
		return e;
	}

	public String getHealthType() {
		return healthType;
	}

	public void setHealthType(String healthType) 
	{
		if(healthType != null)
		{
			healthType = healthType.intern();
		}
		this.healthType = healthType;
	}
	
	/**
	 * Drops the logic when it can be looked up again by its type after reading.
	 */
	public void preWriteSerializable()
	{
		if(computationLogicType != null && computationLogicType.length() > 0)
		{
			logic = null;
		}
	}


	/**
	 * Restores the logic only when it is null and the type is non-empty. An unknown type makes the
	 * lookup return null, so the logic can stay null.
	 */
	public void postReadSerializable() 
	{
		if(logic == null && computationLogicType != null && computationLogicType.length() > 0)
		{
			logic = GlobalComputationManager.getInstance().getComputationLogic(computationLogicType);
		}
		
	}
}
