/*
 * Workflow debug task that records the current time in milliseconds, as a Long, in the runtime
 * field mapper. It stores it under the configured name, or "printTimeTask" by default, for a later
 * PrintTime task with the same name to read.
 */
package zalmerio.eye.workflow.tasks.debug;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class StartPrintTimeWorkTask extends ZalmerioWorkTask {
	
	public static final String NAME_ATT = "name";

	protected String name;

	@Override
	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		runtime.getFieldMapper().setNew(name == null ? "printTimeTask" : name, Long.valueOf(System.currentTimeMillis()));
	}

	@Override
	public String getTagName() {
		return "StartPrintTime";
	}
	
	@Override
	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		this.name = XMLUtil.getAttribute(elem, NAME_ATT, null);
	}

}
