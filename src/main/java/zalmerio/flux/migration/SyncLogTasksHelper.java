/*
 * Builds and saves log-sync tasks from HTTP request parameters, and maintains their on-disk
 * repositories and cache marker files. createLogSyncTask reads and validates the request into a
 * SyncLogsTask. saveTask adds a scheduled operation, a node assignment and the master-only flag,
 * registers the task with the XpoTaskManager singleton and writes an audit entry.
 * deleteSyncLogsOldFiles walks each log-sync task's node repositories, prunes files past the
 * retention interval, removes folders that have stayed empty long enough and drops fullscan
 * markers in node caches. The write methods create empty fullscan, recreateData or checksumUpdate
 * files in a task's cache directory.
 */
package zalmerio.flux.migration;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.LogsRespositoryScanConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsNodeConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsRepositoryConfiguration;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskFilter;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

public class SyncLogTasksHelper {
    
    public static final Logger log = Logger.getLogger(SyncLogTasksHelper.class);
    
    /**
     * Returns null when validation fails, with the reasons added to errModel, which must not be
     * null. Errors already in errModel also cause a null return. If no id was sent, generateTaskId
     * true sets the id to the current time in milliseconds, and false leaves the null or empty id
     * on the task.
     */
    public static SyncLogsTask createLogSyncTask(HttpServletRequest request, ErrorModel errModel, boolean generateTaskId){

        // The suffix is appended to the taskId, name and description parameter names, and the
        // prefix is prepended to the configuration parameters. For example, suffix _2 reads
        // name_2.
        String suffix = request.getParameter("suffix");
        if(suffix == null){
            suffix = "";
        }

        String prefix = request.getParameter("prefix");
        if(prefix == null){
            prefix = "";
        }
        String globalTaskStr = request.getParameter("global");
        // A missing global parameter counts as true, and any value other than "true" makes the
        // task non-global.
        boolean globalTask = globalTaskStr == null || globalTaskStr.equals("true");

        String taskId = request.getParameter("taskId" + suffix);
        String name = request.getParameter("name" + suffix);
        String description = request.getParameter("description" + suffix);

        String confFilePath = request.getParameter(prefix + "fullPath_1");
        String createConfigurationStr = request.getParameter(prefix + "createConfiguration");
        // Only the exact value "true" turns log scanning on, and a missing parameter turns it off.
        boolean createConfiguration = (createConfigurationStr != null && createConfigurationStr.equals("true"));

        String parentModuleId = request.getParameter("MODULE_ID");
        String parentApplication = request.getParameter("parentApplication");

        // Drops one trailing #, so app# becomes app and app## becomes app#.
        if(parentApplication != null && parentApplication.endsWith("#")){
            parentApplication = parentApplication.substring(0, parentApplication.length() -1);
        }

        //validation
        if(name == null || name.equals("")){
            errModel.addError("Name was not supplied");
        }

        if(confFilePath == null || confFilePath.equals("")){
            errModel.addError("Configurtion file was not supplied");
        }

        // Checks the total error count, so errors added before this call also stop task creation.
        if(errModel.getErrorCount() != 0){
            return null;
        }

        SyncLogsTask task = null;
        // Only a global request that carries an id reuses a stored task. The cast throws
        // ClassCastException if that id belongs to a task of another type.
        if(globalTask && taskId != null && taskId.length() > 0){
            XpoTaskManager taskmgr = XpoTaskManager.getInstance();
            task = (SyncLogsTask) taskmgr.getXpoTaskById(taskId);

        }

        // Covers a non-global or id-less request as well as an id for which the manager returns
        // null. In the second case the supplied id is kept on the new task.
        if(task == null){
            task = new SyncLogsTask();
            if(taskId == null || taskId.length() == 0){
                if(generateTaskId) {
                    task.setId(String.valueOf(System.currentTimeMillis()));
                }else{
                    task.setId(taskId);
                }
            }else{
                task.setId(taskId);
            }
        }

        // These values are set on reused tasks too, overwriting their stored name, description and
        // configuration path.
        task.setName(name);
        task.setDescription(description);
        task.setSyncLogsConfigurationFilePath(confFilePath);

        // A new scan configuration replaces whatever a reused task had before.
        LogsRespositoryScanConfiguration logsRepositoryScanConf = new LogsRespositoryScanConfiguration();
        logsRepositoryScanConf.setScanLogs(createConfiguration);
        logsRepositoryScanConf.setParentModuleId(parentModuleId);
        logsRepositoryScanConf.setParentApplication(parentApplication);

        task.setLogsRepositoryScanConfig(logsRepositoryScanConf);

        return task;
    }
    
    
    /**
     * Returns the saved task's id, or the unsuffixed taskId parameter when nothing is saved, for
     * example because of an unknown type or validation or scheduler errors. taskType must be
     * present, because a null value throws NullPointerException. For syncLogs, errModel must not
     * be null, because createLogSyncTask reads its count.
     */
    public static String saveTask(HttpServletRequest request, ErrorModel errModel){

        UserContext userContext =  UserEnvironment.getUserContext(request);

        String taskId = request.getParameter("taskId");

        String taskType = request.getParameter("taskType");

        String suffix = request.getParameter("suffix");
        if(suffix == null){
            suffix = "";
        }

        String schedulerSuffix = request.getParameter("schedulerSuffix");
        if(schedulerSuffix == null){
            schedulerSuffix = "";
        }

        XpoTask task = null;

        // Only the syncLogs type builds a task. Any other type leaves task null and falls through
        // to returning the request's taskId. With generateTaskId false, a new task with no id
        // keeps that null or empty id.
        if(taskType.equals("syncLogs")){
            task = createLogSyncTask(request, errModel, false);
        }

        if(task != null && (errModel == null || errModel.getErrorCount() <= 0)){
            XpoScheduledOperation schedOp = SchedulerHelper.createScheduledOperation(request, schedulerSuffix, errModel, true);

            // Scheduler errors stop the save before the task is changed further or registered, and
            // the request's taskId is returned.
            if(errModel != null && errModel.getErrorCount() > 0){
                return taskId;
            }

            task.setSchedOp(schedOp);

            // Every task saved here is marked master-only, whatever node it is assigned to.
            task.setMasterOnly(true);

            String assignedNode = request.getParameter("assignedNode");

            if(assignedNode != null){
                // xplgCurrentMaster clears the assignment. Any other node name is kept only if the
                // configuration accepts it as master or processor, and then the schedule, if there
                // is one, is marked multi-processor. A rejected or missing name leaves a reused
                // task's earlier assignment unchanged.
                if(assignedNode.equals("xplgCurrentMaster")){
                    task.setAssignedNode(null);
                }else{
                    if(Configuration.getInstance().isAllowedMasterOrProcessor(assignedNode, true)){
                        task.setAssignedNode(assignedNode);
                        if(schedOp != null){
                            schedOp.setMultiProcessor(true);
                        }
                    }
                }
            }

            XpoTaskManager taskmgr = XpoTaskManager.getInstance();
            taskmgr.addXpoTask(task, userContext);
            
            //access log
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "task added/edited", "TASKS",
                   taskType + " task added/edited " + task.getName());

            return task.getId();
        }

        return taskId;
   }

    public static void deleteSyncLogsOldFiles(){
        // Tasks are matched with SyncLogsTaskFilter. A null or empty result means nothing is
        // cleaned.
        List syncLogsTasks = XpoTaskManager.getInstance().getXpoTasksByFilter(new SyncLogsTaskFilter(), null);

        if(syncLogsTasks != null && syncLogsTasks.size() > 0){

            long now = System.currentTimeMillis();
            // An empty node folder is deleted only after it has gone unmodified for this long,
            // with DateUtil.HOUR as the default.
            long emptyFolderTimeToKeep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.logssync.maintenance.emptyFolderTimeToKeep", DateUtil.HOUR);

            SyncLogsTask task = null;
            for(int i=0; i<syncLogsTasks.size(); i++){
                task = (SyncLogsTask) syncLogsTasks.get(i);
                // Tasks without a loaded configuration, repository config, repository directory or
                // timeToKeep are skipped.
                SyncLogsConfiguration config = task.loadSyncLogsConfiguration();

                if(config != null) {
                    SyncLogsRepositoryConfiguration repositoryConfig = config.getRepositoryConfig();

                    if(repositoryConfig != null) {
                        String repositoryDirectory = repositoryConfig.getRepositoryDiretory();
                        String timeToKeep = repositoryConfig.getTimeToKeep();

                        if(repositoryDirectory != null && repositoryDirectory.trim().length() > 0 && timeToKeep != null && timeToKeep.trim().length() > 0){
                            File repositoryDir = new File(repositoryDirectory).getAbsoluteFile();

                            long interval = -1;

                            int timeToKeepNumber = -1;
                            try{
                                // A parse failure leaves -1, which sends the raw text to the
                                // descriptive-interval parser below.
                                timeToKeepNumber = Integer.parseInt(timeToKeep);
                            }catch(Throwable t){}

                            // A positive integer is read as days, so 7 becomes "7d". Zero,
                            // negative numbers and non-numeric text are passed through as they
                            // are, for example "12h".
                            if(timeToKeepNumber > 0){
                                interval = DateUtil.getDescriptiveTimeInterval(timeToKeepNumber + "d");
                            }else {
                                interval = DateUtil.getDescriptiveTimeInterval(timeToKeep);
                            }

                            // A non-positive interval skips the whole task, including its fullscan
                            // markers.
                            if(interval > 0){

                                // Cutoff handed to deleteChildrenByTimestamp: now minus the
                                // retention interval, so with 7d it falls seven days before now.
                                long timestamp = now - interval;
                                List<SyncLogsNodeConfiguration> nodesConfig = config.getNodesConfig();
                                if(nodesConfig != null && nodesConfig.size() > 0){
                                    SyncLogsNodeConfiguration nodeConfig = null;
                                    String nodeRepositoryDirectory = null;
                                    File nodeRepositoryDir = null;
                                    for(int j=0; j<nodesConfig.size(); j++){
                                        nodeConfig = nodesConfig.get(j);

                                        nodeRepositoryDirectory = nodeConfig.getRepositoryDiretory();

                                        if(nodeRepositoryDirectory != null && nodeRepositoryDirectory.trim().length() > 0){
                                            // Node directories are resolved relative to the task's
                                            // absolute repository directory.
                                            nodeRepositoryDir = new File(repositoryDir, nodeRepositoryDirectory);
                                            if(nodeRepositoryDir.exists()){

                                                FileUtil.deleteChildrenByTimestamp(nodeRepositoryDir, timestamp, false, false);

                                                // listFiles returns null when the path isn't a
                                                // readable directory, and that case is treated as
                                                // empty.
                                                File[] filesToDelete = nodeRepositoryDir.listFiles();

                                                // An empty folder is removed only once its
                                                // last-modified time is further back than
                                                // emptyFolderTimeToKeep. A failed delete is ignored
                                                // and leaves the folder in place.
                                                if((filesToDelete == null || filesToDelete.length == 0) && (now - nodeRepositoryDir.lastModified()) > emptyFolderTimeToKeep){
                                                    try{
                                                        FileUtil.deleteFile(nodeRepositoryDir);
                                                    }catch(IOException ioe){}
                                                }

                                            }

                                            //mark the node's cache directory for a full scan
                                            File nodeCacheDirectory = getNodeCacheDirectory(task.getId(), nodeConfig).getAbsoluteFile();
                                            // A marker is written for each node that has a
                                            // repository directory, whether or not that repository
                                            // exists, but only where the node's cache directory
                                            // already exists. createNewFile leaves an existing
                                            // marker as it is.
                                            if(nodeCacheDirectory.exists()){
                                                File fullScanFile = new File(nodeCacheDirectory, "fullscan");
                                                try{
                                                    fullScanFile.createNewFile();
                                                }catch(IOException ioe){
                                                    log.error("Failed to create file " + fullScanFile, ioe);
                                                }
                                            }


                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a per-node folder name. It uses the node key if set. Otherwise it takes the repository
     * directory with slashes, backslashes, whitespace and colons replaced by underscores, so
     * C:\logs\a becomes C__logs_a. If neither is set, it uses noderunner.
     */
    protected static File getNodeCacheDirectory(String taskId, SyncLogsNodeConfiguration nodeConfig){
        String key = null;
        if(nodeConfig.getKey() != null && nodeConfig.getKey().length() > 0){
            key = nodeConfig.getKey();
        }else if(nodeConfig.getRepositoryDiretory() != null && nodeConfig.getRepositoryDiretory().length() > 0){
            key = nodeConfig.getRepositoryDiretory();
            key = key.replaceAll("[\\/\\\\\\s:]", "_");

        }else{
            key = "noderunner";
        }

        // Assumes ZALMERIO_ROOT_PATH ends with a separator, since the path is joined by plain string
        // concatenation.
        File cacheDirectory = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/tasks/" + taskId);

        // The result is the task folder under platform/tasks plus the key. Nodes with the same key
        // share one cache directory.
        return new File(cacheDirectory, key);
    }
    
    /**
     * Returns true if the marker already exists or was just created. It returns false, with an
     * error logged, when the id is unknown, belongs to another task type, or creation fails.
     */
    public static boolean writeSyncLogsTaskFullScanFile(String id) {
        XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (task instanceof SyncLogsTask) {
            // The marker goes in the directory the task reports through getCacheDir. createNewFile
            // throws IOException if that directory doesn't exist.
            File fullScanFile = new File(((SyncLogsTask) task).getCacheDir(), "fullscan");

            try {
                // Checking exists first makes repeat calls return true, whereas createNewFile
                // alone returns false for a file that is already there.
                return (fullScanFile.exists() || fullScanFile.createNewFile());
            } catch (IOException e) {
                log.error("Failed to create full scan file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
                return false;
            }
        } else if (task == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }

    /**
     * Follows the same flow and return rules as the fullscan marker, with a file named
     * recreateData.
     */
    public static boolean writeSyncLogsTaskRecreateDataFile(String id) {
        XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (task instanceof SyncLogsTask) {
            File recreateDataFile = new File(((SyncLogsTask) task).getCacheDir(), "recreateData");

            try {
                return (recreateDataFile.exists() ||  recreateDataFile.createNewFile());
            } catch (IOException e) {
                log.error("Failed to create recreate data file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
                return false;
            }
        } else if (task == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }
    
    /**
     * Follows the same flow and return rules as the fullscan marker, with a file named
     * checksumUpdate.
     */
    public static boolean writeSyncLogsTaskChecksumUpdateFile(String id) {
        XpoTask task = XpoTaskManager.getInstance().getXpoTaskById(id);
        if (task instanceof SyncLogsTask) {
            File checksumUpdateFile = new File(((SyncLogsTask) task).getCacheDir(), "checksumUpdate");

            try {
                return (checksumUpdateFile.exists() || checksumUpdateFile.createNewFile());
            } catch (IOException e) {
                log.error("Failed to create checksum update file for sync logs task " + task.getName() + " (" + task.getId() + ")", e);
                return false;
            }
        } else if (task == null) {
            log.error("No task found for id " + id);
        } else {
            log.error("Task with id " + id + " is not a SyncLogs task");
        }
        return false;
    }

}
