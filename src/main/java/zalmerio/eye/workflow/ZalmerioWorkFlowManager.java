/*
 * Turns a configuration file into a ZalmerioWorkFlowConfiguration. Each call builds and parses a
 * fresh configuration, so repeated calls parse the file again.
 */
package zalmerio.eye.workflow;

import java.io.File;

import org.apache.log4j.Logger;

public class ZalmerioWorkFlowManager
{
	protected static Logger log = Logger.getLogger(ZalmerioWorkFlowManager.class);
	protected File confFile;
	
	public ZalmerioWorkFlowManager()
	{
		
	}
	
	public ZalmerioWorkFlowManager(File confFile)
	{
		setConfFile(confFile);
	}
	
	public ZalmerioWorkFlowConfiguration getZalmerioWorkFlowConfiguration()
	{
		return getZalmerioWorkFlowConfiguration(null);
	}
	
	public ZalmerioWorkFlowConfiguration getZalmerioWorkFlowConfiguration(WorkFlowContext context)
	{
		// A missing or unset file is logged, and the method returns null instead of throwing.
		if(confFile == null || !confFile.exists())
		{
			log.error("no ZalmerioWorkFlowConfiguration Configuration file " + (confFile == null ? null : confFile.getAbsolutePath()));
			return null;
		}
		
		ZalmerioWorkFlowConfiguration result = new ZalmerioWorkFlowConfiguration();
		
		// Passing a context makes the parsed work units land in that context. With null, the
		// configuration creates its own context.
		result.setContext(context);
		result.init(confFile);
		
		return result;
	}

	public File getConfFile()
	{
		return confFile;
	}

	public void setConfFile(File confFile)
	{
		this.confFile = confFile;
	}
}
