/*
 * Holds one SNMP bind variable of a trap: its type, OID, name, description and message, which
 * SNMPTask resolves per type before sending. setConfiguration and getConfiguration map these five
 * fields to attributes of one SNMPTaskVariable element. The copy constructor lets SNMPTask resolve
 * messages on a copy while the stored variable keeps its placeholders, and merge yields such a
 * copy when two variables share an OID.
 */
package zalmerio.eye.automation.tasks.snmp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

public class SNMPTaskVariable implements XmlCofingFile, Cloneable
{
	//Tag of SNMP task variable
	public static final String SNMP_TASK_VARIABLE_TAG = "SNMPTaskVariable";

	//Attribute for variable type
	public static final String ATT_TYPE = "type";

	//Attribute for variable OID
	public static final String ATT_OID = "oid";

	//Attribute for variable name
	public static final String ATT_NAME = "name";

	//Attribute for variable description
	public static final String ATT_DESCRIPTION = "description";

	//Attribute for variable message
	public static final String ATT_MESSAGE = "message";

	//SNMP task variable type
	private String type;

	//SNMP task variable OID
	private String oid;

	//SNMP task variable name
	private String name;

	//SNMP task variable description
	private String description;

	//SNMP task variable message
	private String message;
	
	/**
	 * Defaults to true and is copied by the copy constructor, but neither setConfiguration nor
	 * getConfiguration carries it.
	 */
	private boolean isSystem = true;

	/**
	 * C'tor
	 */
	public SNMPTaskVariable()
	{

	}

	public SNMPTaskVariable(SNMPTaskVariable other)
	{
		this.type = other.type;
		this.oid = other.oid;
		this.name = other.name;
		this.description = other.description;
		this.message = other.message;
		this.isSystem = other.isSystem;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element elem)
	{
		// A null element leaves every field as it was.
		if (elem == null)
		{
			return;
		}
		setType(elem.getAttribute(ATT_TYPE));
		setOid(elem.getAttribute(ATT_OID));
		setName(elem.getAttribute(ATT_NAME));
		setDescription(elem.getAttribute(ATT_DESCRIPTION));
		setMessage(elem.getAttribute(ATT_MESSAGE));
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(SNMP_TASK_VARIABLE_TAG);
		elem.setAttribute("classKey", getClass().getCanonicalName());
		// Type and OID go through String.valueOf, so a null value is written as the text "null",
		// while name, description and message are passed as they are.
		elem.setAttribute(ATT_TYPE, String.valueOf(getType()));
		elem.setAttribute(ATT_OID, String.valueOf(getOid()));
		elem.setAttribute(ATT_NAME, getName());
		elem.setAttribute(ATT_DESCRIPTION, getDescription());
		elem.setAttribute(ATT_MESSAGE, getMessage());
		return elem;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getOid()
	{
		return oid;
	}

	public void setOid(String oid)
	{
		this.oid = oid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public boolean isSystem()
	{
		return isSystem;
	}
	
	public void setSystem(boolean isSystem)
	{
		this.isSystem = isSystem;
	}
	
	/**
	 * Returns a copy of other only when other's OID is non-blank and equal to this variable's OID,
	 * otherwise null; apart from the OID, this variable's fields do not appear in the result.
	 */
	public SNMPTaskVariable merge(SNMPTaskVariable other)
	{
		SNMPTaskVariable merged = null;
		String otherOid = other.getOid();
		if (otherOid != null && otherOid.trim().length() > 0)
		{
			if (otherOid.equals(getOid()))
			{
				merged = new SNMPTaskVariable(other);
			}
		}
		
		return merged;
	}
	
	/**
	 * Field-by-field copy from Object.clone; the String fields end up shared between original and
	 * clone, and a CloneNotSupportedException is caught and yields null.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		SNMPTaskVariable result = null;
		try
		{
			result = (SNMPTaskVariable)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
		}
		
		return result;
	}
}
