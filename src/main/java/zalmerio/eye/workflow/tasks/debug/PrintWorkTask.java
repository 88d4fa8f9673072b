/*
 * Workflow debug task that prints fixed text: the "initMessage" attribute is printed once when the
 * element is configured, and the "message" attribute is printed on every execution. Either is
 * skipped when its attribute is absent.
 */
package zalmerio.eye.workflow.tasks.debug;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class PrintWorkTask extends ZalmerioWorkTask {
	
	public static final String MESSAGE_ATT = "message";
	public static final String INIT_MESSAGE_ATT = "initMessage";

	protected String message;
	protected String field;
	protected String contextField;
	
	
	@Override
	public String getTagName() {
		return "Print";
	}

	@Override
	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		if(message != null) {
			System.out.println(message);
		}
	}
	
	@Override
	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		this.message = XMLUtil.getAttribute(elem, MESSAGE_ATT, null);
		String initMessage = XMLUtil.getAttribute(elem, INIT_MESSAGE_ATT, null);
		// Printed during configuration, not at run time.
		if(initMessage != null) {
			System.out.println(initMessage);
		}
	}

}
