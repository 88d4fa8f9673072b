/*
 * Base for flow tasks. Subclasses implement executeAction and extend the configuration XML by
 * calling super first, which creates the FlowTask element tagged with the runtime class name under
 * classKey. The base also holds a directory that subclasses use to resolve files, and a cancel
 * flag that stop sets and subclass loops check.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WidgetFlowTask {
	
	public static final String FLOW_TASK_ELE = "FlowTask";
	
	protected Logger log = Logger.getLogger(getClass());
	protected File baseDirectory = null;
	protected boolean isCancel = false;
	
	public WidgetFlowTask() {
		
	}
	
	public void setConfiguration(Element elem) {
		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FLOW_TASK_ELE);
		// The full runtime class name is stored so a reader of the XML knows which subclass wrote
		// it.
		elem.setAttribute("classKey", getClass().getName());
		return elem;
	}
	
	
	public abstract void executeAction(WidgetFlowRequest request, WidgetFlowResult result) throws WidgetFlowException;
	
	
	
	public File getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	
	
	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public void stop() {
		isCancel = true;
	}
}
