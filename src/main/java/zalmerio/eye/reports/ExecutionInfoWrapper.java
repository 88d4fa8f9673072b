/*
 * Saves an execution info object to a base directory, then deletes the stored results of
 * executions marked for removal. The pending ids are taken from the execution info, and the
 * execution info's own list is cleared before saveData runs. Each id names a subdirectory of the
 * base directory. After deletion, if both object id and type are set, a background thread drops
 * that object from the dashboard cache.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.util.FileUtil;

public class ExecutionInfoWrapper{
	
	protected String aggType;
	
	protected ExecutionInfo execInfo;
	
	protected File baseDir;
	
	protected String objectType=null;
	protected String objectId = null;
		
	protected static final Logger log = Logger.getLogger(ExecutionInfoWrapper.class);
	
	public ExecutionInfoWrapper(String aggType,ExecutionInfo info,File baseDir){
		this.aggType=aggType;
		this.execInfo=info;
		this.baseDir=baseDir;
		
	}
	
	public void save(){
		// With no execution info or no base directory, nothing is saved or deleted.
		if(execInfo==null||baseDir==null) return;
		List executionResultsIdsToRemove = execInfo.getExecutionResultsIdsToRemove();
		execInfo.clearExecutionResultsIdsToRemove();
		
		execInfo.saveData(baseDir);
		
		if(executionResultsIdsToRemove!=null && executionResultsIdsToRemove.size()>0){
			String executionResultId=null;
			//remove items
			for(int i=executionResultsIdsToRemove.size()-1;i>=0;i--){
				// Ids are processed from last to first; a failed deletion is logged and the loop
				// moves on to the next id.
				executionResultId = (String)executionResultsIdsToRemove.get(i);
				File executionDir = new File(baseDir,executionResultId);
				
				// Below version 1 only the folder is deleted. From version 1 on, the files
				// ComputationResults returns for the id are deleted first, and the folder
				// afterwards.
				if(execInfo.getVersion()<1){
					//delete folder
					if(executionDir.exists()){
						try{
							FileUtil.deleteFile(executionDir, true);
						}catch (Exception e) {
							log.error("Failed to remove directory "+executionDir.getAbsolutePath(),e);
						}
					}
				}else{
					
					File[] files = ComputationResults.getComputationResultsFiles(baseDir,executionResultId);
					//delete computation results
					if(files!=null){
						for(int j=0;j<files.length;j++){
							if(files[j].exists()){
								try{
									FileUtil.deleteFile(files[j], true);
									
								}catch (Exception e) {
									log.error("Failed to remove computation result file "+files[j],e);
								}
							}
						}
					}
				}
				
				// Runs for both versions; after a successful delete above, the folder is already
				// gone and this step is skipped.
				if(executionDir.exists()){
					try{
						FileUtil.deleteFile(executionDir, true);
						
					}catch (Exception e) {
						log.error("Failed to remove directory "+executionDir.getAbsolutePath(),e);
					}
				}
			}
			// Started only when at least one id was removed; save returns without waiting for the
			// cache update.
			if(this.objectId!=null && this.objectType!=null){
				new Thread(){
					@Override
					public void run(){
						DashboardDataManager.getInstance().removeObjectFromCache(objectId, objectType);
					}
				}.start();
			}
		}
		
	}
	
	public String getAggType() {
		return aggType;
	}

	public void setAggType(String aggType) {
		this.aggType = aggType;
	}

	public ExecutionInfo getExecInfo() {
		return execInfo;
	}

	public void setExecInfo(ExecutionInfo execInfo) {
		this.execInfo = execInfo;
	}

	public File getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	
	
}
