package zalmerio.eye.reports.agg.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * One case of an aggregation sub report: its id, name, description, type (which selects the
 * builder), grouping, and optionally an explicit builder class. Stored as a "Case" element.
 */
public class AggCaseDefinition
{
	public static final String CASE_TAG = "Case";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	public static final String TYPE_ATT = "type";
	public static final String GROUP_ATT = "group";
	public static final String SUB_GROUP_ATT = "subGroup";
	public static final String BUILDER_CLASS_ATT = "builderClass";

	protected String id;
	protected String name;
	protected String desc;
	protected String type;
	protected String group;
	protected String subGroup;
	protected String builderClass;

	public AggCaseDefinition()
	{
	}

	public void setConfiguration(Element elem)
	{
		id = XMLUtil.getAttribute(elem, ID_ATT, (String) null);
		name = XMLUtil.getAttribute(elem, NAME_ATT, (String) null);
		desc = XMLUtil.getAttribute(elem, DESC_ATT, (String) null);
		type = XMLUtil.getAttribute(elem, TYPE_ATT, (String) null);
		group = XMLUtil.getAttribute(elem, GROUP_ATT, (String) null);
		subGroup = XMLUtil.getAttribute(elem, SUB_GROUP_ATT, (String) null);
		builderClass = XMLUtil.getAttribute(elem, BUILDER_CLASS_ATT, (String) null);
	}

	/**
	 * Unset values are not written.
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(CASE_TAG);
		setAttribute(elem, ID_ATT, id);
		setAttribute(elem, NAME_ATT, name);
		setAttribute(elem, DESC_ATT, desc);
		setAttribute(elem, TYPE_ATT, type);
		setAttribute(elem, GROUP_ATT, group);
		setAttribute(elem, SUB_GROUP_ATT, subGroup);
		setAttribute(elem, BUILDER_CLASS_ATT, builderClass);
		return elem;
	}

	protected void setAttribute(Element elem, String att, String value)
	{
		if (value != null)
		{
			elem.setAttribute(att, value);
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public String getSubGroup()
	{
		return subGroup;
	}

	public void setSubGroup(String subGroup)
	{
		this.subGroup = subGroup;
	}

	public String getBuilderClass()
	{
		return builderClass;
	}

	public void setBuilderClass(String builderClass)
	{
		this.builderClass = builderClass;
	}

	public String toString()
	{
		return "Case[id=" + id + ", name=" + name + ", type=" + type + "]";
	}
}
