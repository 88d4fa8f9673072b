/*
 * Holds an optional XpoTask and moves it to and from an XML element, adding an overrideTask flag
 * that defaults to false when absent. With no task set, loading is skipped and saving returns
 * null.
 */
package zalmerio.config.image.nodes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.util.XMLUtil;

public class ConfImageTask 
{
	public static final String TASK_TAG = "xpoTask";
	public static final String OVERRIDE_TASK_TAG = "overrideTask";

	protected XpoTask task = null;
	protected boolean isOverride = false;
	
	public ConfImageTask()
	{
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem == null) return;
		
		if(task == null) return;
		
		task.setConfiguration(elem);
		
		isOverride = XMLUtil.getAttribute(elem, OVERRIDE_TASK_TAG, false);
	}
	
	public Element getConfiguration(Document doc)
	{
		if(task == null) return null;
		
		Element elem = doc.createElement(TASK_TAG);
		
		elem = task.getConfiguration(doc);
		
		// The flag is set on the element the task built, so it sits beside the task's own
		// attributes.
		elem.setAttribute(OVERRIDE_TASK_TAG, String.valueOf(isOverride()));
		
		return elem;
	}
	
	public boolean isOverride() {
		return isOverride;
	}

	public void setOverride(boolean isOverride) {
		this.isOverride = isOverride;
	}
	
	public XpoTask getTask() {
		return task;
	}

	public void setTask(XpoTask task) {
		this.task = task;
	}
}
