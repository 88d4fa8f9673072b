/*
 * Sets a field at run time rather than while configuration is read. The element's name, value and
 * new attributes are captured once during configuration and applied on each execute to the
 * runtime's FieldMapper.
 */
package zalmerio.eye.workflow.tasks.common;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class RuntimeFieldWorkTask extends ZalmerioWorkTask{
	public static final String RUNTIME_FIELD_TAG = "RuntimeField";
	public static final String NAME_ATT = "name";
	public static final String VALUE_ATT = "value";
	public static final String NEW_ATT = "new";

	protected boolean newField = false;
	protected String name;
	protected String value;
	
	
	public void execute(WorkFlowContextRuntime runtime) throws Exception {
	
		// An absent or empty name makes execute do nothing. A null value is still stored.
		if(name != null && name.length() > 0){
			if(newField)
			runtime.getFieldMapper().setNew(name,value);
			else
			 runtime.getFieldMapper().set(name,value);
		
		}
	}


	public String getTagName() {
		return RUNTIME_FIELD_TAG;
	}


	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		newField = XMLUtil.getAttribute(elem, NEW_ATT, false);
		name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		value = XMLUtil.getAttribute(elem, VALUE_ATT, null);
	}
	
}
