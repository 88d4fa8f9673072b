/*
 * Holds one database type as an id and a name, read from and written to the attributes of a DBType
 * XML element, and sorts types by name with the type named "other" first.
 */
package zalmerio.eye.media.db;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XpoDBType implements Comparable
{
	// XML node names
	public static final String DB_TYPE_TAG = "DBType";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	
	protected String id;
	protected String name;
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setConfiguration(Element elem)
	{
		if (elem == null) return;
		
		// DOM getAttribute returns an empty string for an absent attribute, so these setters get
		// "" rather than null.
		this.setId(elem.getAttribute(ATT_ID));
		this.setName(elem.getAttribute(ATT_NAME));
	}
	
	/**
	 * @return Element describing this database type
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(DB_TYPE_TAG);
		
		elem.setAttribute(ATT_ID, getId());
		elem.setAttribute(ATT_NAME, getName());
		
		return elem;
	}
	
	/**
	 * Orders by name, ignoring case; the type named "other" sorts first.
	 */
	public int compareTo(Object o) {
		if (o == null) return 1;
		if (!(o instanceof XpoDBType)) return 1;
		
		// If both names are "other", this returns -1 from either side.
		if (this.getName().equalsIgnoreCase("other")) return -1;
		
		XpoDBType other = (XpoDBType)o;
		
		if (other.getName().toLowerCase().equals("other")) return 1;
		
		return this.getName().toLowerCase().compareTo(other.getName().toLowerCase());
	}
	
}
