/*
 * Base for named, described support items that can render themselves as an XML element or a
 * one-line string, with subclasses choosing the element name. An item marked as not existing shows
 * only its id and name plus a missing flag.
 */
package zalmerio.support;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;

public abstract class SupportInfo implements Serializable {
	
	private static final long serialVersionUID = 5664578778324221354L;
	
	public static final String DATE_ATT = "date";
	public static final String FORMATED_DATE_ATT = "formatedDate";
	public static final String DATE_FORMAT_ATT = "dateFormat";
	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";
	/**
	 * Pattern is read once at class load from the configuration property htmlInputDateFormat,
	 * defaulting to DATE_FORMAT, and this one instance is shared by all users of the class.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",DATE_FORMAT));
	/**
	 * Keeps at most two decimals and drops trailing zeros: 3.14159 formats as 3.14, and 2.0 as 2.
	 */
	public static final DecimalFormat decFormat = new DecimalFormat("#.##");
	
	
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String EXISTS_ATT = "exists";
	protected String id;
	protected String name;
	protected String description;
	protected String type;
	protected boolean exists;

	public Element getAsXml(Document doc){
		Element elem = doc.createElement(getTagName());
		if(id != null)
			elem.setAttribute(ID_ATT, id);
		if(name != null)
			elem.setAttribute(NAME_ATT, name);
		// Description and type are written only for existing items, with type shown as NA when
		// null; otherwise only exists="false" is added.
		if(exists){
			if(description != null)
				elem.setAttribute(DESC_ATT, description);
			elem.setAttribute(TYPE_ATT, type!= null ? type:"NA");
			
		}else{
			elem.setAttribute(EXISTS_ATT, "false");
		}
		return elem;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// A null id or name prints as the text null.
		sb.append("id: "+id+", name: "+name);
		if(exists){
			sb.append(", desc: "+(description != null ? description:"NA"));
			sb.append(", type: "+type);
		}else{
			sb.append(" DOES NOT EXIST");
		}
		return sb.toString();
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public boolean isExists() {
		return exists;
	}
	public void setExists(boolean exists) {
		this.exists = exists;
	}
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
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public abstract String getTagName();
}
