/*
 * Runs a configured sequence of flow tasks for one widget request and can gather their output into
 * a snapshot. setConfiguration reads the inputParams attribute, builds one task per FlowTask child
 * by class key, and reads a default snapshot name; getConfiguration writes the same shape back.
 * executeAction copies request parameters into a WidgetFlowRequest, finds or creates the snapshot,
 * then runs the tasks in order, all sharing one WidgetFlowResult, and turns that result into a
 * response. stop() flags this action and every task so the loop and any running task can end
 * early.
 */
package zalmerio.eye.site.widgets.actions.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.site.widgets.actions.WidgetActionRequest;
import zalmerio.eye.site.widgets.actions.WidgetActionResponse;
import zalmerio.eye.site.widgets.actions.ZalmeRioWidgetAction;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;
import zalmerio.eye.util.XMLUtil;

public class WidgetFlowAction extends ZalmeRioWidgetAction{
	public static final String INPUT_PARAMS_ATT = "inputParams";
	public static final String SNAP_NAME_ATT = "snapshotName";
	public static final String GLOBAL_SNAP_ATT = "WidgetGlobalSnapshot";
	public static final String RESULT_TYPE_ATT = "resultType";
	public static final String ALL_PARAMS_ATT = "ALLPARAMS";
	
	public static final String OUTPUT_FILES_DIR = "widgets";
	
	/**
	 * Run in list order; each element must be a WidgetFlowTask.
	 */
	protected ArrayList tasks= new ArrayList();
	/**
	 * Either ALLPARAMS or a comma-separated list of parameter names; an empty value copies no
	 * parameters.
	 */
	protected String inputParameters = "";
	protected String snapshotName = null;
	
	
	public WidgetFlowAction()
	{
		
	}
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		//parse input parameters
		this.setInputParameters(XMLUtil.getAttribute(elem,INPUT_PARAMS_ATT, ""));
		
		// parse tasks
		List list = XMLUtil.getChildsElementsByTagName(elem, "FlowTask");
		// Children with an empty classKey, or whose object comes back null, are skipped, so the
		// task list can be shorter than the number of FlowTask children.
		for (int i=0; i < list.size(); i++)
		{
			Element e = (Element)list.get(i);
			String classKey = XMLUtil.getAttribute(e, "classKey",(String) null);
			if (classKey != null && classKey.length() > 0)
			{
				WidgetFlowTask task = (WidgetFlowTask)ClassResourceManager.createObject(classKey);
				if (task != null)
				{
					task.setConfiguration(e);
					tasks.add(task);
				}
			}
			
		}
		
		this.setSnapshotName(XMLUtil.getAttribute(elem, SNAP_NAME_ATT, (String)null));
	}
	

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		
		// Written as an empty string rather than left out, so the attribute is present on every
		// write.
		elem.setAttribute(INPUT_PARAMS_ATT, this.getInputParameters() == null ? "" : this.getInputParameters());
		if (tasks != null)
		{
			for (int i=0; i < tasks.size(); i++)
			{
				WidgetFlowTask task = (WidgetFlowTask)tasks.get(i);
				Element e = task.getConfiguration(doc);
				if (e!=null)
				{
					elem.appendChild(e);
				}
			}
		}
		
		
		if (this.getSnapshotName() != null)
		{
			elem.setAttribute(SNAP_NAME_ATT, this.getSnapshotName());
		}
		
		return elem;
		
	}
	
	
	public WidgetActionResponse executeAction(WidgetActionRequest request, long timeout)
	{
		// The timeout is not passed on; tasks run until they finish or are stopped.
		return executeAction(request);
	}
	
	public WidgetActionResponse executeAction(WidgetActionRequest request)
	{
		
		
		WidgetFlowRequest flowRequest = new WidgetFlowRequest();
		flowRequest.setActionRequest(request);

		//set input
		if (inputParameters != null && inputParameters.length() > 0)
		{
			// ALLPARAMS copies every request parameter. Otherwise only the listed names with
			// non-null values are copied; for example, "a,b" with params {a=1} copies just a=1.
			// Names are not trimmed, so "a, b" looks up " b".
			if (inputParameters.equals(ALL_PARAMS_ATT))
			{
				HashMap map = flowRequest.getAttributes();
				map.putAll(request.getParams());
			}
			else
			{
				String[] params = inputParameters.split(",");
				HashMap map = flowRequest.getAttributes();
				for (int i=0; i < params.length; i++)
				{
					String str = params[i];
					Object att = request.getAttribute(str);
					if (att != null)
					{
						map.put(str, att);
					}
				}
			}
		}
		
		flowRequest.setWidget(getWidget());
		WidgetFlowResult result = new WidgetFlowResult();
		
		// Created before any task runs, so tasks can find it in the shared results under
		// GLOBAL_SNAP_ATT.
		Snapshot snapshot = createSnapshot(request, flowRequest, result);
		
		WidgetActionResponse response = new WidgetActionResponse();
		
		try
		{
			// isCancel is checked before each task, and a failure or break set by a task also ends
			// the loop.
			for (int i=0; i < tasks.size() && isCancel == false; i++)
			{
					WidgetFlowTask task = (WidgetFlowTask)tasks.get(i);
					task.executeAction(flowRequest,result);
					
					if (result.isFailure() || result.isBreak())
					{
						break;
					}
			}
			
			// Without a snapshot, the task result is not inspected and an empty response with
			// NO_STATUS is returned.
			if (snapshot != null)
			{
				if (isCancel)
				{
					// A cancelled run discards its snapshot and reports CANCEL_STATUS.
					SnapshotManager.getInstance().removeSnapshot(snapshot.getId());
					response.setActionStatus(WidgetActionResponse.CANCEL_STATUS);
					return response;
				}
				
				int numOfLogs = snapshot.getSnapshotData().getNumberOfLogs();
				// A snapshot with no logs is discarded like a failed one. Only a failure sets an
				// error; a break or an empty result gives an informational message.
				if (result.isFailure() || result.isBreak() || numOfLogs <= 0)
				{
					SnapshotManager.getInstance().removeSnapshot(snapshot.getId());
					
					if (result.isFailure())
					{
						response.setError(result.getErrorMessage());
						return response;
					}
					
					response.setMessage("No records were found based on the input");
					return response;
					
				}
				
				// The request's own result type wins, and the resultType parameter is the
				// fallback.
				String resultType = request.getResultType();
				if (resultType == null || resultType.length() == 0)
				{
					resultType = (String)request.getAttribute(RESULT_TYPE_ATT);
				}
				if (resultType != null && resultType.length() > 0)
				{
					if (resultType.equalsIgnoreCase(WidgetActionRequest.URL_TYPE))
					{
						if (snapshot != null)
						{
							// %3F and %2526 keep the snapshot parameters inside the forward value;
							// %2526 decodes to %26 and then to &, so allowView survives one more
							// decoding step.
							String url = "componentAction.jsp?selectedCompId=ZalmeRio&forward=root.jsp?mainPage=snapshot/snapshotView.jsp%3FSNAPSHOT_ID=" + snapshot.getId() + "%2526allowView=true";
							response.setRedirectPage(url);
						}
						return response;
					}
					else if (resultType.equalsIgnoreCase(WidgetActionRequest.XML_TYPE))
					{
						// The XML type returns no data here, and an unrecognised type falls
						// through to the final return with the same empty response.
						return response;
					}
				}
				else
				{
					return response;
				}
			}
			else
			{
				return response;
			}
			
			
			
		
		}
		catch(WidgetFlowException we)
		{
			// A WidgetFlowException from any task ends the flow, and its message becomes the
			// response error; the snapshot is not removed on this path.
			log.error("Failed to execute tasks", we);
			response.setError(we.getMessage());
		}
		return response;
	}
	

	
	
	/**
	 * The name comes from the request's snapshotName parameter and falls back to the configured
	 * name, then request attributes are substituted into it. A snapshot already in the results
	 * under the resolved name is reused; otherwise a new one is made. It is stored under the
	 * unresolved name and under GLOBAL_SNAP_ATT, so the reuse lookup matches a stored entry only
	 * when substitution left the name unchanged.
	 */
	protected Snapshot createSnapshot(WidgetActionRequest actionRequest,WidgetFlowRequest flowRequest, WidgetFlowResult globalResult)
	{
		Snapshot snapshot = null;
		
		String snapName = (String)actionRequest.getAttribute(SNAP_NAME_ATT);
		if (snapName == null || snapName.length() == 0)
		{
			snapName = snapshotName;
		}
		
		if (snapName != null && snapName.length() > 0)
		{
			String name = flowRequest.replaceAttributes(snapName, true);
			if (name != null && name.length() > 0)
			{
				snapshot = (Snapshot)globalResult.getResultsData().get(name);
				if (snapshot == null)
				{
					snapshot= WidgetFlowHelper.createSnapshot(flowRequest, name);
				}
				if (snapshot != null)
				{
					globalResult.getResultsData().put(snapName, snapshot);
					globalResult.getResultsData().put(GLOBAL_SNAP_ATT, snapshot);
				}
			}
		}
		return snapshot;
	}
	
	public ArrayList getTasks() {
		return tasks;
	}
	public void setTasks(ArrayList tasks) {
		this.tasks = tasks;
	}
	public String getInputParameters() {
		return inputParameters;
	}
	public void setInputParameters(String inputParameters) {
		this.inputParameters = inputParameters;
	}
	
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
	
	
	/**
	 * Flags this action first so the loop stops, then stops every task, including ones not yet
	 * run.
	 */
	public void stop()
	{
		super.stop();
		for (int i=0; i < tasks.size(); i++)
		{
			WidgetFlowTask task = (WidgetFlowTask)tasks.get(i);
			task.stop();
			
		}
	}
	
	/**
	 * A failure to create the directory is only logged, so the returned directory may not exist.
	 */
	protected File getOutputDir()
	{
		File outputDir = new File(ArchiveService.getTempSiteRootDir(),OUTPUT_FILES_DIR);
		if (outputDir.exists() == false)
		{
			if (outputDir.mkdirs() == false)
			{
				log.error("Failed to create temp widgets directory " + outputDir);
			}
		}
		
		return outputDir;
	}
	
	/**
	 * baseUrl is joined without adding a separator; for example, "/site/" and a.csv give
	 * "/site/temp/widgets/a.csv".
	 */
	protected String getRedirectUrl(WidgetActionRequest request, File outputFile)
	{
		return request.getBaseUrl() + "temp/widgets/" + outputFile.getName();
	}
	
	
}
