/*
 * Holds one variable (id, key, value, description) and converts it to and from a Variable XML
 * element. setConfiguration reads each attribute through XMLUtil.getAttribute with null as the
 * fallback. getConfiguration writes back only the fields that are non-null, so unset fields become
 * absent attributes rather than empty ones.
 */
package zalmerio.eye.verifiers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class GroupVerifierVariable {
    public static final String VARIABLE_TAG = "Variable";
	public static final String VARIABLE_ID_ATT = "id";
	public static final String VARIABLE_KEY_ATT = "key";
	public static final String VARIABLE_VALUE_ATT = "value";
	public static final String VARIABLE_DESCRIPTION_ATT = "description";

	protected String id;
	protected String key;
	protected String value;
	protected String description;
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setConfiguration(Element elem){
			this.setId(XMLUtil.getAttribute(elem, VARIABLE_ID_ATT, null));
			this.setKey(XMLUtil.getAttribute(elem, VARIABLE_KEY_ATT, null));
			this.setValue(XMLUtil.getAttribute(elem, VARIABLE_VALUE_ATT, null));
			this.setDescription(XMLUtil.getAttribute(elem, VARIABLE_DESCRIPTION_ATT, null));
		}

		/**
		 * The element is created from doc but not attached to it; the caller appends it, as
		 * GroupVerifierVariables.getConfiguration does.
		 */
		public Element getConfiguration(Document doc){
			Element elem = doc.createElement(VARIABLE_TAG);

			if (this.getId() != null)
				elem.setAttribute(VARIABLE_ID_ATT, this.getId());
			if (this.getKey() != null)
				elem.setAttribute(VARIABLE_KEY_ATT, this.getKey());
			if (this.getValue() != null)
				elem.setAttribute(VARIABLE_VALUE_ATT, this.getValue());
			if (this.getDescription() != null)
				elem.setAttribute(VARIABLE_DESCRIPTION_ATT, this.getDescription());

			return elem;
		}


	
}
