/*
 * Writes text supplied by a support user into a file on the server, with the same checks as the
 * read executer. executeProcess needs both the general and the save-specific file-content
 * switches, a non-empty path and non-null text. It then expands environment variables in the path
 * and applies the user's file filter, writing only when no filter exists or the filter accepts the
 * path. saveContent catches any exception from the write and turns it into an error on the
 * response, so callers get a FileContentResponse back in each of these cases.
 */
package zalmerio.middleware.bl.support.files.executers;

import java.io.File;
import java.io.FileFilter;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.support.files.pojo.FileContentParams;
import zalmerio.middleware.bl.support.files.pojo.FileContentResponse;

public class SaveFileContentBEExecuter extends BEExecuter

{
	/**
	 * Holds the path and text to write; executeProcess reads it for its checks and saveContent
	 * reads the text again for the write.
	 */
	private FileContentParams fileContentParams = null ;
	
	
	public SaveFileContentBEExecuter(FileContentParams fileContentParams){
		this.fileContentParams = fileContentParams ;
	}

	
	@Override
	protected Object executeProcess() throws Exception
	{
		FileContentResponse fileContentResponse = new FileContentResponse();
		boolean isEnabled =
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.enabled", false) ;
		
		// Like the general switch, this defaults to false, so saving stays off unless both
		// properties are set to true.
		boolean isSaveEnabled =
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("support.fileContent.saveFile.enabled", false) ;
				
		if(isEnabled && isSaveEnabled ){
			if(StringUtil.isEmpty(fileContentParams.getPath())){
				fileContentResponse.setError("No path specified") ;
				return fileContentResponse ;
			}
			
			// Only null text is rejected here; an empty string passes on to the write.
			if(fileContentParams.getText()== null){
				fileContentResponse.setError("No text specified") ;
				return fileContentResponse ;
			}
						
			String path =fileContentParams.getPath(); 
			path = ZalmerioUtil.replaceWithEnvVariables(path, true);
			
			FileFilter fileContentFileFilter = ResourcesSecurityManager.createFileContentFileFilter(null, getUserContext()) ;
			
			if(fileContentFileFilter == null){ //no path limitation

				saveContent(fileContentResponse, path) ;

				
			}else { //FileFilter existence means a limitation exists
				
				if(fileContentFileFilter.accept(new File(path))){
					saveContent(fileContentResponse, path) ;
					
				} else {
					fileContentResponse.setError("Could not save contents of "+path+" as access is denied") ;
				}
			}
						
		} else{
			fileContentResponse.setError("Editing is not enabled") ;
		}
		
		return fileContentResponse ;
	}

	
	private void saveContent(FileContentResponse fileContentResponse, String path){
		try{
			FileUtil.setFileContent(path,  (  fileContentParams.getText()== null?"":fileContentParams.getText() )  );
			
		} catch (Exception e) {
			fileContentResponse.setError("Could not save contents of "+path) ;
			log.error("Could not save contents of " + path, e) ;
		}
	}

}
