/*
 * Base type for work units in a workflow file. Each unit carries an id, which is written to and
 * read from the "id" attribute of its XML element, and the context it belongs to.
 * WorkFlowContext.addWorkUnit skips units whose id is null. getWorkFlowType returns "simple"
 * unless overridden; ZalmerioWorkTask returns "task".
 */
package zalmerio.eye.workflow;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public abstract class ZalmerioWorkTag
{
	public static final String WORK_FLOW_TYPE = "simple";
	public static final String CLASS_KEY_ATT = "classKey";
	public static final String ID_ATT = "id";
	
	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected WorkFlowContext context;
	protected String id;
	
	public Element getWorkFlowConfiguration(Document doc)
	{
		// Writes only the id attribute; the element name comes from the subclass's getTagName.
		Element e = doc.createElement(getTagName());
		if(id != null)
		{
			e.setAttribute(ID_ATT, id);
		}
		return e;
	}
	
	public void seWorkFlowConfiguration(Element elem)
	{
		// Sets id to null when the attribute is absent, which keeps the unit out of the context's
		// id map.
		id = XMLUtil.getAttribute(elem, ID_ATT, null);
	}

	public abstract String getTagName();
	
	public void init() {}
	
	public String getWorkFlowType()
	{
		return WORK_FLOW_TYPE;
	}

	public WorkFlowContext getContext()
	{
		return context;
	}

	public void setContext(WorkFlowContext context)
	{
		this.context = context;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	
	
}
