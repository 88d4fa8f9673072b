/*
 * Runs another task looked up by id in the context. The lookup happens once, while configuration
 * is read, so the target must already be registered at that point. A missing target attribute or
 * an unknown id is logged, and execute then does nothing.
 */
package zalmerio.eye.workflow.tasks.common;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTask;

public class ZalmerioTaskRef extends ZalmerioWorkTask {

	public static final String TASK_REF_TAG = "TaskRef";
	public static final String TARGET_ATT = "target";

	protected ZalmerioWorkTask task;

	public String getTagName() {
		return TASK_REF_TAG;
	}

	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		if (task != null) {
			task.execute(runtime);
		}
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		String targetId = XMLUtil.getAttribute(elem, TARGET_ATT, null);
		if (targetId != null) {
			task = getContext().getWorkTask(targetId);
			if (task == null)
				log
						.error("ZalmerioTagRef failed to seWorkFlowConfiguration. No task for id "
								+ targetId);
		} else {
			log
					.error("ZalmerioTagRef failed to seWorkFlowConfiguration. No target id.");
		}
	}
}
