/*
 * Groups child elements into a sequence of tasks. During configuration the children are parsed
 * through the context's parser. execute then runs the collected tasks in document order against a
 * new runtime built from the caller's, and disposes of that runtime afterwards.
 */
package zalmerio.eye.workflow.tasks.common;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.workflow.WorkFlowContext;
import zalmerio.eye.workflow.WorkFlowContextRuntime;
import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.eye.workflow.ZalmerioWorkTask;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;

public class ZalmerioWorkFlow extends ZalmerioWorkTask {

	public static final String WORK_FLOW_TAG = "WorkFlow";

	protected ZalmerioWorkTask[] tasks = new ZalmerioWorkTask[0];

	public String getTagName() {
		return WORK_FLOW_TAG;
	}

	
	public Element getWorkFlowConfiguration(Document doc) {
		return super.getWorkFlowConfiguration(doc);
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		WorkFlowContext context = getContext();
		ZalmerioWorkFlowParser parser = context.getParser();
		ZalmerioWorkTag[] units = parser
				.parseWorkUnits(elem, context);
		ArrayList list = new ArrayList();
		for (int i = 0; i < units.length; i++) {
			// Units with an id are registered in the context so they can be referenced, and they
			// are not run here. Only task-type units without an id join the run list. Other units
			// without an id act only through their own configuration.
			if (units[i].getId() != null)
				context.addWorkUnit(units[i]);
			if (units[i].getWorkFlowType().equals("task")
					&& units[i].getId() == null)
				list.add(units[i]);
		}
		setTasks((ZalmerioWorkTask[]) list.toArray(new ZalmerioWorkTask[list
				.size()]));
	}

	public ZalmerioWorkTask[] getTasks() {
		return tasks;
	}

	public void setTasks(ZalmerioWorkTask[] tasks) {
		this.tasks = tasks;
	}


	public void execute(WorkFlowContextRuntime runtime) throws Exception {
		runtime = new WorkFlowContextRuntime(runtime);
		ZalmerioWorkTask[] tasks = getTasks();
		for (int i = 0; i < tasks.length; i++) {
			tasks[i].execute(runtime);
		}
		runtime.dispose();
	}

}
