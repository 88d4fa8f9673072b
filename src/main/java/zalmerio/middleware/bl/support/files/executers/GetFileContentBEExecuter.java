/*
 * Returns the text of a file on the server for a support user. executeProcess requires both the
 * general and the read-specific file-content switches in configuration, expands environment
 * variables in the requested path, then asks the resources security manager for a file filter tied
 * to the user context. The read goes ahead when there is no filter or when the filter accepts the
 * path. updateFileContent does the read and turns an IOException into an error on the response, so
 * each of these outcomes comes back as a FileContentResponse holding either text or an error.
 */
package zalmerio.middleware.bl.support.files.executers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.support.files.pojo.FileContentParams;
import zalmerio.middleware.bl.support.files.pojo.FileContentResponse;

public class GetFileContentBEExecuter extends BEExecuter
{
	protected FileContentParams fileContentParams;
	
	public GetFileContentBEExecuter(FileContentParams fileContentParams)
	{
		this.fileContentParams = fileContentParams;
	}
	
	@Override
	protected Object executeProcess() throws Exception
	{
		FileContentResponse fileContentResponse = new FileContentResponse();
		// Both flags default to false, so reading stays off unless each property is set to true.
		boolean fileContentEnabled =
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.enabled", false) ;
					
		boolean getFileContentEnabled =	
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.getFile.enabled", false) ;					

		if(fileContentEnabled && getFileContentEnabled){
			String path = fileContentParams.getPath() ;
			if(StringUtil.isEmpty(path)){
				fileContentResponse.setError("No path specified") ;
				return fileContentResponse ;
			}
			
			// Expansion happens before the filter check, so the filter judges the expanded path
			// rather than the raw one.
			path = ZalmerioUtil.replaceWithEnvVariables(path, true);
			
			FileFilter fileContentFileFilter = ResourcesSecurityManager.createFileContentFileFilter(null, getUserContext()) ;
			
			if(fileContentFileFilter == null){ //no path limitation

				updateFileContent(fileContentResponse, path) ;

			}else { //FileFilter existence means a limitation exists
				
				if(fileContentFileFilter.accept(new File(path)))
					updateFileContent(fileContentResponse, path) ;
				else
					fileContentResponse.setError("Could not load contents of "+path + " as access is denied") ;
					
				
			}	
		}else {
			fileContentResponse.setError("Editing is not enabled") ;
		}
		return fileContentResponse ;
	}

	
	private void updateFileContent(FileContentResponse fileContentResponse, String path) {
		try {
			String text = FileUtil.getFileContent(path) ;
			fileContentResponse.setText(text);
		} catch (IOException e) {
			fileContentResponse.setError("Could not load contents of "+path) ;
			log.error("Could not load contents of " + path, e) ;
		}
		
	}

}
