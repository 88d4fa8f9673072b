/*
 * Flow task that runs an external executable described by an xpoTask child element. On each run
 * the element is resolved by id, then by name, against the task manager, and the stored task is
 * copied so that substitutions leave it unchanged; failing both, the task is built from the
 * element itself. Request attributes are substituted into the path and arguments, and each run is
 * audited before and after. setConfiguration also builds a task once with no request, and
 * getConfiguration writes that task back.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowExeTask extends WidgetFlowTask {
	
	protected Element exeElem = null;
	/**
	 * Built at configuration time without substitution; executeAction builds its own task from
	 * exeElem on each run.
	 */
	protected ExeTask exeTask = null;
	
	public WidgetFlowExeTask()
	{
		
	}
	
	public void executeAction(WidgetFlowRequest request, WidgetFlowResult result)	throws WidgetFlowException {
		
		
		ExeTask exeTask = createExeTask(request, result);
		// Returns before running when resolution marked the result failed or the action was
		// cancelled.
		if (result.isFailure() || isCancel)
		{
			return;
		}
		
		
		if (exeTask != null)
		{
			if (request.getStatus() != null)
			{
				request.getStatus().setCurrentStatus("Execute task " + exeTask.getName());
			}
				
			AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", "WIDGETS", "start execute widget exe task " + exeTask.getName() + " (" + exeTask.getId() + ")" + 
					", exePath=" + exeTask.getExePath() + ", exeArgs=" +exeTask.getExeArgs() +  
					", accountId=" + exeTask.getAccountId());
			
			exeTask.execute();
			
			// A non-empty error message from the executable marks the flow result failed, which
			// makes WidgetFlowAction stop after this task.
			String errorMessage = exeTask.getErrorMessage();
			if (errorMessage != null && errorMessage.length() > 0)
			{
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", "WIDGETS",  "finish execute widget exe task " + exeTask.getName() + " (" + exeTask.getId() + ")" + 
						", exePath=" + exeTask.getExePath() + ", exeArgs=" +exeTask.getExeArgs() +  
						", accountId=" + exeTask.getAccountId() + ", errorMessage=" + errorMessage);
				result.setError(errorMessage);
			}
			else
			{
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "execute widget exe task", "WIDGETS",  "finish execute widget exe task " + exeTask.getName() + " (" + exeTask.getId() + ")" + 
						", exePath=" + exeTask.getExePath() + ", exeArgs=" +exeTask.getExeArgs() + 
						", accountId=" + exeTask.getAccountId());
			}
		}
	}

	public ExeTask getExeTask() {
		return exeTask;
	}

	public void setExeTask(ExeTask exeTask) {
		this.exeTask = exeTask;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem =  super.getConfiguration(doc);
		
		
		if (exeTask != null)
		{
			Element e = exeTask.getConfiguration(doc);
			if (e != null)
			{
				elem.appendChild(e);
			}
		}
		return elem;
	}

	protected ExeTask createExeTask(WidgetFlowRequest request,WidgetFlowResult result) throws WidgetFlowException
	{
		ExeTask exeTask = null;

		String id = null;
		// Without an xpoTask element nothing is built and null is returned, so executeAction does
		// nothing.
		if (exeElem != null)
		{
			id = XMLUtil.getAttribute(exeElem, "id",(String)null);
			// An unknown id falls through to the name lookup, and an unknown name falls through to
			// the inline build.
			if (id != null) // exe task is by reference
			{
				ExeTask tmpTask = (ExeTask)XpoTaskManager.getInstance().getXpoTaskById(id);
				if (tmpTask!= null)
				{
					exeTask = copyExeTask(tmpTask);
				}
			}
			
			if (exeTask == null)
			{
				String name = XMLUtil.getAttribute(exeElem, "name",(String)null);
				if (name != null) // exe task is by reference
				{
					ExeTask tmpTask = (ExeTask)XpoTaskManager.getInstance().getXpoTaskByName(name);
					if (tmpTask!= null)
					{
						exeTask = copyExeTask(tmpTask);
					}
				}
			}
			
			if (exeTask == null)
			{
				 // no known task, build it from the inline configuration
				exeTask = new ExeTask();
				exeTask.setConfiguration(exeElem);
			}
			if (exeTask != null && request != null)
			{
					// Substitution works on a copy or a freshly built task, so the managed task
					// keeps its placeholders for later runs.
					String args = exeTask.getExeArgs();
					if (args != null)
					{
						args = request.replaceAttributes(args,false);
					}					
					exeTask.setExeArgs(args);
					
					String path = exeTask.getExePath();
					if (path != null)
					{
						path = request.replaceAttributes(path,false);
					}
					
					
					exeTask.setExePath(path);
					
					// Text still containing [INPUT_ after substitution marks the result failed,
					// and executeAction then skips the run.
					if (((args !=null && args.indexOf("[INPUT_") >=0) || (path != null && path.indexOf("[INPUT_") >= 0)))
					{
						result.setError("Problem with query, failed to extract quote id");
					}
				}
		}
		return exeTask;
	}
	
	
	/**
	 * Round-trips the task through its XML configuration to get a separate ExeTask; a parser
	 * configuration failure is rethrown unchecked.
	 */
	private static ExeTask copyExeTask(ExeTask task)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			ExeTask copy = new ExeTask();
			copy.setConfiguration(task.getConfiguration(doc));
			return copy;
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public void setConfiguration(Element elem)
	{
		
		super.setConfiguration(elem);
		exeElem = XMLUtil.getFirstElementByTagName(elem, "xpoTask");
		try
		{
			// Called with a null request and result, which skips substitution and the [INPUT_
			// check; any failure is only logged and leaves exeTask unchanged.
			exeTask = createExeTask(null,null);
		}
		catch(Exception e)
		{
			log.error("Failed to create exe task", e);
		}
	}
}
