/*
 * Loads a workflow XML file into a WorkFlowContext and runs its tasks by id. init parses the file
 * and defaults baseDir to the file's folder. setConfiguration then creates a context if none was
 * set and fills in its resources and base directory. It also reads the default task id and
 * registers every parsed work unit that has an id. executeTask finds a task in the context, or in
 * its parents, and runs it with a runtime.
 */
package zalmerio.eye.workflow;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowParser;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowResource;

public class ZalmerioWorkFlowConfiguration
{
	static Logger log = Logger.getLogger(ZalmerioWorkFlowConfiguration.class);
	public static final String WORK_FLOW_CONF_TAG = "WorkFlowConf";
	public static final String BASE_DIR_ATT = "baseDir";
	public static final String DEFAULT_ATT = "default";
	
	protected WorkFlowContext context;
	protected File baseDir;
	protected String defaultTask;
	
	public void init(File configFile) 
	{
        Document doc = XMLUtil.parseXML(configFile.getAbsolutePath());
		// If the file cannot be parsed, nothing is configured and no error is raised here.
		if (doc != null)
		{
			if (baseDir == null)
			{
				baseDir = configFile.getParentFile();
			}
			setConfiguration(doc.getDocumentElement());
		}
	}
	
	public void setConfiguration(Element elem)
	{
		if(elem == null)
		{
			log.error("ZalmerioWorkFlowConfiguration init with no element");
			return;
		}
		
		// A context set beforehand, for example by ZalmerioWorkFlowManager, is reused. Units from
		// this element are added to it, and units with the same id replace the existing ones.
		WorkFlowContext context = getContext();
		
		if(context == null)
		{
			context = createContext();
			setContext(context);
		}
		
		updateContext(context, elem);
		
		setDefaultTask(XMLUtil.getAttribute(elem, DEFAULT_ATT, null));
		
		ZalmerioWorkFlowParser parser = context.getParser();
		
		ZalmerioWorkTag[] units = parser.parseWorkUnits(elem, context);
		
		for(int i = 0; i < units.length; i++)
		{
			if(units[i].getId() != null)
			{
				context.addWorkUnit(units[i]);
			}
		}
	}
	
	
	public static WorkFlowContext createContext()
	{
		WorkFlowContext result = new WorkFlowContext();
		result.setParser(new ZalmerioWorkFlowParser());
		return result;
	}
	
	public void updateContext(WorkFlowContext context, Element e)
	{
		// getResources also checks parent contexts, so default resources are created only when no
		// context in the chain has any.
		if(context.getResources() == null)
		{
			context.setResources(ZalmerioWorkFlowResource.createDefault());
		}
		
		String dir = XMLUtil.getAttribute(e, BASE_DIR_ATT, null);
		
		File dirFile = getBaseDir();
		
		if(dirFile == null)
		{
			// The baseDir attribute is resolved against this configuration's base directory, or
			// against ZALMERIO_ROOT_PATH if none is set. With a base of "/conf" and
			// baseDir="flows", the context gets "/conf/flows".
			dirFile = new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile();
		}
		
		if(dir != null)
		{
			dirFile = new File(dirFile, dir);
		}
		
		context.setBaseDir(dirFile);
	}

	public WorkFlowContext getContext()
	{
		return context;
	}

	public void setContext(WorkFlowContext context)
	{
		this.context = context;
	}

	public File getBaseDir()
	{
		return baseDir;
	}

	public void setBaseDir(File baseDir)
	{
		this.baseDir = baseDir;
	}
	
	public void executeTask(String taskId) throws Exception
	{
		WorkFlowContextRuntime runtime = new WorkFlowContextRuntime();
		executeTask(taskId, runtime, true);
	}
	
	public void executeTask(String taskId, WorkFlowContextRuntime runtime, boolean cleanOnFinish) throws Exception
	{
		// A null id falls back to the default task taken from the root element's "default"
		// attribute.
		if(taskId == null)
		{
			taskId = getDefaultTask();
		}
		if(taskId == null)
		{
			throw new Exception("No task id was given");
		}
		
		ZalmerioWorkTask task = context == null ? null : context.getWorkTask(taskId);
		
		if(task == null)
		{
			throw new Exception("No task was found with id " + taskId);
		}
		
		task.execute(runtime);
		
		// The runtime is disposed only when cleanOnFinish is true and execute returns normally. If
		// execute throws, the runtime is not disposed.
		if(cleanOnFinish)
		{
			runtime.dispose();
		}
	}

	public String getDefaultTask()
	{
		return defaultTask;
	}

	public void setDefaultTask(String defaultTask)
	{
		this.defaultTask = defaultTask;
	}
}
