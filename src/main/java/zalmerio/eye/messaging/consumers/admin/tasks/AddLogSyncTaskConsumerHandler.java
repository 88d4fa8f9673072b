/*
 * Adds or edits log sync tasks. Each new task is a SyncLogsTask, and updateTask fills it in from
 * the message. It picks the configuration file path, copies the first attached file there if one
 * exists, and rebuilds the repository scan settings by merging message values over the previous
 * ones. It then applies the assigned node and the schedule. It returns false with a response error
 * when no path can be found, the copy fails or the parent folder cannot be resolved.
 */
package zalmerio.eye.messaging.consumers.admin.tasks;

import java.io.BufferedReader;
import java.io.File;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.logssync.LogsRespositoryScanConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;

public class AddLogSyncTaskConsumerHandler extends AbstractTaskConsumerHandler {
	
	protected XpoTask createTask(ZalmeRioMessage message) {
		return new SyncLogsTask();
	}
	
	protected boolean updateTask(ZalmeRioMessage message, XpoTask task, UserContext userContext) throws Exception 
	{
		SyncLogsTask syncTask = (SyncLogsTask)task;
		
		String configFilePath = message.getProperty("configFilePath");
		// A blank path in the message falls back to the path stored on the task. If both are
		// blank, the else branch at the end rejects the message.
		if (configFilePath == null || configFilePath.trim().equals("")) {
			configFilePath = syncTask.getSyncLogsConfigurationFilePath();
		} 

		if (configFilePath != null && !configFilePath.trim().equals("")) {
			//write the file 
			File[] files = message.getAttachedFiles();
			// Only the first attached file is used. With no attachment, the path is still recorded
			// but nothing is written.
			if (files != null && files.length > 0 && files[0].exists()) {
				 
				File targetConfigFilePath = new File(configFilePath);
				
				File configFile = files[0];

				// Overwrite defaults to true. Any non-blank value other than "true"
				// (case-insensitive), such as "yes", turns it off.
				boolean overwrite = true;
				String configFilePathOverwrite = message.getProperty("configFilePathOverwrite");
				if (configFilePathOverwrite != null && !configFilePathOverwrite.trim().equals("")) {
					overwrite = configFilePathOverwrite.equalsIgnoreCase("true");
				}

				//Writes new configuration file
				BufferedReader br = null; 
				try { 
					FileUtil.copy(configFile, targetConfigFilePath, overwrite);
				} catch (Exception e) {
					log.error("Failed to write configuration file " + configFile , e);
					responseMessage.setError("Failed to write configuration file " + configFile, e);															
					return false;
				}			
			}

			syncTask.setSyncLogsConfigurationFilePath(configFilePath);

			LogsRespositoryScanConfiguration logsRepositoryScanConf = syncTask.getLogsRepositoryScanConfig();
			if (logsRepositoryScanConf == null) {
				logsRepositoryScanConf = new LogsRespositoryScanConfiguration();
			}
			
			// The scan flag starts from the previous configuration and is overridden only by a
			// non-empty message value.
			boolean createConfiguration = logsRepositoryScanConf.isScanLogs();
			String createConfigurationStr = message.getProperty("createConfiguration");
			if (createConfigurationStr != null && createConfigurationStr.length() > 0) {
				createConfiguration = createConfigurationStr.equalsIgnoreCase("true");
			}
			String parentModuleId = logsRepositoryScanConf.getParentModuleId();
			String parentPath = message.getProperty("parentFolderPath");
			// If parentFolderPath is absent, the previous module id is kept. An empty value
			// selects "rootModule", and any other value is created or resolved through createPath.
			// A blank result makes the update fail.
			if (parentPath != null) {
				if (parentPath.length() > 0) {
					parentModuleId = SiteManagment.getAdminInstance().createPath(userContext, parentPath);
				} else {
					parentModuleId = "rootModule"; 
				}					
				if (parentModuleId == null || parentModuleId.trim().equals("")) {
					responseMessage.setError("Unable to create parent folder path for " + parentPath);
					log.error("Add Log Sync Task: Unable to create parent folder path for " + parentPath);
					return false;
				}
			}
						 
			String parentApplication = logsRepositoryScanConf.getParentApplication();
			String parentApplicationStr = message.getProperty("parentApplication");
			// A present parentApplication replaces the previous one, even when it is empty.
			if (parentApplicationStr != null) {
				parentApplication = parentApplicationStr; 
			}					

			String assignNode = message.getProperty("assignedNode");
			// A blank assignedNode keeps the node the task already has.
			if (assignNode == null || assignNode.trim().equals("")) {
				assignNode = syncTask.getAssignedNode();
			}						
			// A new configuration object is built, so only these three settings carry over from
			// the old one.
			logsRepositoryScanConf  = new LogsRespositoryScanConfiguration();
			logsRepositoryScanConf.setScanLogs(createConfiguration);
			logsRepositoryScanConf.setParentModuleId(parentModuleId);
			logsRepositoryScanConf.setParentApplication(parentApplication);

			syncTask.setLogsRepositoryScanConfig(logsRepositoryScanConf);
			syncTask.setAssignedNode(assignNode);

			// The schedule is applied after the scan settings. updateScheduler also sets
			// assignedNode again whenever the message contains it, even when it is empty.
			if (!updateScheduler(task, message, userContext))
				return false;
		} else {
			responseMessage.setError("No configFilePath was supplied.");
			log.error("Add Log Sync Task: no configFilePath was supplied");
			return false;
		}
		
		return true;
	}
	
	
}
