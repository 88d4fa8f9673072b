/*
 * Workflow debug task that writes field values to standard output. At configuration it reads the
 * field names from element attributes and may print one definition-context value at once. On each
 * execution it prints the named runtime field and the named definition-context field, each only
 * when its attribute was given.
 */
package zalmerio.eye.workflow.tasks.debug;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class PrintFieldWorkTask extends ZalmerioWorkTask {
	
	public static final String FIELD_ATT = "field";
	public static final String CONTEXT_FIELD_ATT = "contextField";
	public static final String INIT_FIELD_ATT = "initField";
	
	protected String field;
	protected String contextField;

	@Override
	public String getTagName() {
		return "PrintField";
	}

	@Override
	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		// A missing "field" attribute leaves this null, so nothing is printed from the runtime
		// field mapper.
		if(field != null) {
			Object obj = runtime.getFieldMapper().get(field);
			System.out.println("Execute runtime field " + field + " = " + obj);
		}
		if(contextField != null) {
			Object obj = getContext().getFieldMapper().get(contextField);
			System.out.println("Execute definition field " + contextField + " = " + obj);
		}
	}

	@Override
	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		field = XMLUtil.getAttribute(elem, FIELD_ATT, null);
		contextField = XMLUtil.getAttribute(elem, CONTEXT_FIELD_ATT, null);
		// initField is printed only here, once, during configuration, and is not kept for execute;
		// it is read after super.seWorkFlowConfiguration has run.
		String initField = XMLUtil.getAttribute(elem, INIT_FIELD_ATT, null);
		if(initField != null) {
			Object obj = getContext().getFieldMapper().get(initField);
			System.out.println("Configuration definition field " + initField + " = " + obj);
		}
	}
	

}
