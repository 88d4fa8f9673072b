/*
 * Sets a field in the context's FieldMapper while the workflow configuration is read, not when it
 * runs. With new set to true, the value is written into that mapper even if an ancestor already
 * holds the name. Otherwise an existing field up the chain is updated. An absent or empty name
 * does nothing.
 */
package zalmerio.eye.workflow.tags.common;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.ZalmerioWorkTag;

public class FieldWorkTag extends ZalmerioWorkTag {

	public static final String FIELD_TAG = "Field";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String NEW_ATT = "new";

	public String getTagName() {
		return FIELD_TAG;
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		boolean newField = XMLUtil.getAttribute(elem, NEW_ATT, false);
		String name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		String value = XMLUtil.getAttribute(elem, VALUE_ATT, null);
		if(name != null && name.length() > 0){
			if(newField)
			 getContext().getFieldMapper().setNew(name,value);
			else
			 getContext().getFieldMapper().set(name,value);
		}
	}
}
