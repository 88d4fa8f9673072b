/*
 * Exports the monitors whose ids were set into a file through VerifiersExportFlow and returns a
 * path under "temp/" that names that file.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import java.io.File;

import zalmerio.eye.verifiers.VerifiersExportFlow;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class ExportMonitorBEExecuter extends BEExecuter{
	private String[] ids;

	@Override
	protected Object executeProcess() throws Exception 
	{
		VerifiersExportFlow exportFlow = new VerifiersExportFlow();
		exportFlow.setIds(this.ids);
		
		
		Object fileObj = null;
		try 
		{
			// Any failure of the export flow is rethrown as a MiddlewareException that keeps the
			// cause.
			fileObj = exportFlow.execute();
		}catch (Exception e) {
			throw new MiddlewareException("Could not export monitor", e);
		}
		
		if (fileObj != null) 
		{
			File f = (File)fileObj;
			
			// Only the file's name is kept, so the result is "temp/" plus the name, whatever
			// folder the flow wrote it to.
			return "temp/" + f.getName();
		} else 
		{
			// A null result from the flow is treated as a failed export.
			throw new MiddlewareException("could not creat monitors export file");
		}
	}


	public String[] getIds() {
		return ids;
	}


	public void setIds(String[] ids) {
		this.ids = ids;
	}
	

}
