/*
 * Converts SyncLogsTask objects into TaskModel views and builds them back from requests. It also
 * runs, deletes, saves and applies forced operations to them through the XpoTaskManager and
 * XpoTaskHelper. Each bulk method takes a MultipleIdsInput and keeps going after an id fails. It
 * ANDs the per-id outcomes into one success flag and returns it with the collected messages in a
 * GenericResult. Saving validates and builds the task through convertLogSyncTask, attaches a
 * scheduled operation, marks the task master-only, registers it and audits the change.
 */
package zalmerio.middleware.bl.manager.administration.datasynctasks;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.TaskExecutionContext;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.ActionJobBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.SchedulerHelper;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerComponent;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.SchedulerInterval;
import zalmerio.middleware.bl.manager.administration.comps.scheduler.pojo.enums.SchedulerState;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskModel;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.DataSyncTaskResult;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums.DataSyncTaskOperation;
import zalmerio.middleware.bl.manager.administration.datasynctasks.pojo.enums.DataSyncTaskStatus;

public class DataSyncTasksHandler {

    /**
     * The Log4j logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = Logger.getLogger( getClass() );

    /**
     * Builds a DataSyncTaskModel for display. A null task yields an empty model rather than null,
     * so callers always get an object back.
     */
    public TaskModel convertDataSyncTask(SyncLogsTask syncLogsTask){
        DataSyncTaskModel result = new DataSyncTaskModel();

        if ( syncLogsTask==null ){
            return result;
        }

        result.setId( syncLogsTask.getId() );
        result.setName( syncLogsTask.getName() );
        result.setDescription( syncLogsTask.getDescription() );
        // Without a repository scan config, scanLogs keeps the model's default.
        if ( syncLogsTask.getLogsRepositoryScanConfig()!=null ){
            result.setScanLogs( syncLogsTask.getLogsRepositoryScanConfig().isScanLogs() );
        }

        // The status is RUNNING only while the task id is registered with the XpoTaskManager
        // singleton, and IDLE otherwise. It is stored as the enum's name string.
        String status = DataSyncTaskStatus.IDLE.name();
        if ( XpoTaskManager.getSingletonInstance().isRegistered( syncLogsTask.getId() ) ){
            status = DataSyncTaskStatus.RUNNING.name();
        }
        result.setStatus( status );

        // There are three outcomes. With no scheduled operation, state and schedule stay null. An
        // inactive operation gives INACTIVE with a null schedule. An active one gives ACTIVE plus
        // its cron rendered for display.
        XpoScheduledOperation xpoSchedOp = syncLogsTask.getSchedOp();
        SchedulerState schedulerState = null;
        String schedStr = null;
        if ( xpoSchedOp!=null ){
            if(xpoSchedOp.isActive()){
                schedStr = ZalmerioUtil.convertSchedulerCronToDisplayFormat(xpoSchedOp);
            }
            schedulerState = xpoSchedOp.isActive() ? SchedulerState.ACTIVE : SchedulerState.INACTIVE;
        }
        result.setSchedulerState( schedulerState );
        result.setSchedule( schedStr );

        return result;
    }

    /**
     * Runs each requested SyncLogsTask at once with a TaskExecutionContext built from the user
     * context. dataSyncTaskIds must be non-null, because getIds is called on it directly. Example:
     * for ids [a, b, c] where b is unknown, a and c still run, success ends false, and errorsList
     * holds one message.
     */
    public GenericResult executeDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds){
        XpoTaskManager taskmgr = XpoTaskManager.getInstance();
        SyncLogsTask task = null;
        boolean success = true;
        List<String> errorsList = new ArrayList<>();
        List<String> ids = dataSyncTaskIds.getIds();
        if ( CollectionUtils.isNotEmpty( ids ) ) {
            for(String dataSyncTaskId : ids) {
                XpoTask xpoTask = taskmgr.getXpoTaskById(dataSyncTaskId);

                // instanceof is also false for a null lookup, so missing ids and ids of other task
                // types both go to the not-found branch.
                if (xpoTask instanceof SyncLogsTask) {
                    task = (SyncLogsTask) xpoTask;
                    try {
                        // The audit entry is written only if execute returns normally. An
                        // exception skips it and records the task name and exception message
                        // instead.
                        task.execute(new TaskExecutionContext( userContext ));
                        success &= true;
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "Execute data sync task", "TASKS", "Execute data sync task " + task.getName() + " manually" );
                    }catch (Exception e){
                        log.error( "Failed to execute task " + task.getName() + " with id " + dataSyncTaskId, e );
                        errorsList.add( "Failed to execute task " + task.getName() + " with error: " + e.getMessage() );
                        success &= false;
                    }
                }else{
                    log.error( "Could not find data sync task with id: " + dataSyncTaskId );
                    errorsList.add( "Could not find data sync task" );
                    success &= false;
                }
            }
        }else{
            log.error( "Data sync task ids are empty" );
            errorsList.add( "Data sync task ids are empty" );
            success = false;
        }
        return new GenericResult(success, errorsList);
    }

    /**
     * Removes each listed task through the XpoTaskManager and passes the user context along.
     * Unlike execute, it accepts any non-null task, whatever its type. A missing id or a removal
     * exception adds a message and clears success, but the loop goes on.
     */
    public GenericResult deleteDataSyncTask(UserContext userContext, MultipleIdsInput dataSyncTaskIds){
        boolean success = true;
        List<String> errorsList = new ArrayList<>();
        List<String> ids = dataSyncTaskIds.getIds();

        if ( CollectionUtils.isNotEmpty( ids ) ) {
            XpoTaskManager taskmgr = XpoTaskManager.getInstance();

            for(String dataSyncTaskId : ids) {
                XpoTask task = taskmgr.getXpoTaskById(dataSyncTaskId);
                if (task != null) {
                    // The name is read before removal so it is still available for the audit text
                    // and for the error message if removal throws.
                    String name = task.getName();
                    try {
                        taskmgr.removeTask(dataSyncTaskId, userContext);
                        success &= true;
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "Delete task", "ACCOUNTS", "Delete task " + name);
                    }catch (Exception e) {
                        log.error("Failed to delete task " + name + " with id " + dataSyncTaskId, e);
                        errorsList.add("Failed to delete task " + name + " with error: " + e.getMessage());
                        success &= false;
                    }
                }else{
                    log.error( "Failed to find data sync task with id " + dataSyncTaskId );
                    errorsList.add( "Failed to find data sync task" );
                    success &= false;
                }
            }
        }else{
            log.error( "No task was given, please refresh and try again" );
            errorsList.add( "No task was given, please refresh and try again" );
            success = false;
        }
        return new GenericResult(success, errorsList);
    }

    /**
     * For each id, calls the XpoTaskHelper write method that matches the operation and treats its
     * boolean return as that id's outcome. No exception is caught here.
     */
    public GenericResult executeForceOperations(MultipleIdsInput dataSyncTaskIds, DataSyncTaskOperation operation){
        boolean success = true;
        List<String> errorsList = new ArrayList<>();
        List<String> ids = dataSyncTaskIds.getIds();
        List<String> failedIds = new ArrayList<>();

        if ( CollectionUtils.isNotEmpty( ids ) ) {
            for(String dataSyncTaskId : ids) {
                boolean idSuccess = true;
                // An operation not listed in the switch leaves idSuccess true, so the id counts as
                // done.
                switch (operation) {
                    case FORCE_DATA_SYNC_ALL :
                        idSuccess = XpoTaskHelper.writeSyncLogsTaskRecreateDataFile( dataSyncTaskId );
                        break;
                    case FORCE_DATA_SYNC_CHECKSUM_MISMATCH:
                        idSuccess = XpoTaskHelper.writeSyncLogsTaskChecksumUpdateFile( dataSyncTaskId );
                        break;
                    case RECONSTRUCT_CONFIGURATION:
                        idSuccess = XpoTaskHelper.writeSyncLogsTaskFullScanFile( dataSyncTaskId );
                        break;
                    default:break;
                }
                success &= idSuccess;
                if(!idSuccess){
                    failedIds.add(dataSyncTaskId);
                }
            }
            // Failures are reported as one combined message listing the failed ids. Example: with
            // ids [1, 2, 3] where only 2 fails, errorsList gets a single entry that contains [2].
            if(!success){
                log.error( "Failed to complete the operation, for the below ids: "+failedIds.toString()+". Please try again." );
                errorsList.add( "Failed to complete the operation, for the below ids: "+failedIds.toString()+". Please try again." );
            }
        }else{
            log.error( "No tasks to execute the operation on." );
            errorsList.add( "No tasks to execute the operation on." );
            success = false;
        }
        return new GenericResult(success, errorsList);
    }

    /**
     * Creates or updates a SyncLogsTask from the request and returns its id. Validation errors
     * from convertLogSyncTask are thrown before any scheduling work. Because generateTaskId is
     * false here, a new task keeps the request's taskId exactly as given, even when it is null or
     * empty.
     */
    public String saveDataSyncTask(DataSyncTaskResult dataSyncTaskResult, UserContext userContext) throws MiddlewareException {
        SyncLogsTask task = convertLogSyncTask(dataSyncTaskResult,false);

        SchedulerHelper helper = new SchedulerHelper();
        try{
            ActionJobBuilder jobBuilder = new ActionJobBuilder();
            String actionId = "action_id_" + Instant.now().toEpochMilli();
            jobBuilder.setActionId(actionId);

            SchedulerComponent schedulerComponent = dataSyncTaskResult.getScheduler();
            // no scheduled operation is set when the interval is 'Never' or the parent's scheduling is used
            if(!schedulerComponent.getInterval().equals( SchedulerInterval.NEVER )&&!schedulerComponent.isUseParents()){
                // The core scheduler is asked for an operation with the prefix logsync_. If it
                // returns a MultiScheduledOperation, only the first child is kept and the rest are
                // dropped.
                XpoScheduledOperation schedOp = helper.getCoreScheduler( schedulerComponent, null , "logsync_");
                if(schedOp instanceof MultiScheduledOperation){
                    MultiScheduledOperation multiScheduledOperation = (MultiScheduledOperation) schedOp;
                    List childOps = multiScheduledOperation.getSchedOps();
                    if ( childOps!=null && childOps.size()>0 ){
                        schedOp = (XpoScheduledOperation)childOps.get( 0 );
                    }
                }
                // The operation's job class is set to ActionJob and its state is set before it is
                // attached to the task.
                schedOp.getDetails().setJobClass( ActionJob.class );
                schedOp.setState( 1 );
                task.setSchedOp( schedOp );
            }else{
                // An edited task loses the scheduled operation it had.
                task.setSchedOp( null );
            }
        }catch(Exception e){
            // Any failure while building the schedule is rethrown as a MiddlewareException with
            // the same message and cause, so the task is not registered.
            throw new MiddlewareException( e.getMessage(), e );
        }

        // Every task saved here is marked master-only. Registration and the audit entry happen
        // only after scheduling has succeeded.
        task.setMasterOnly( true );
        XpoTaskManager taskmgr = XpoTaskManager.getInstance();
        taskmgr.addXpoTask( task, userContext );
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
                "task added/edited", "TASKS", "DataSync task added/edited " + task.getName());

        return task.getId();
    }
    /**
     * Validates the request, then takes the existing task for its taskId or builds a new
     * SyncLogsTask. It copies the name, description and configuration path onto that task,
     * overwriting any earlier values. The checks run in this order: input, name, path present,
     * .xml suffix, file exists. The first one that fails throws.
     */
    public SyncLogsTask convertLogSyncTask(DataSyncTaskResult input, boolean generateTaskId)throws MiddlewareException{
        if ( input==null ){
            throw new MiddlewareException( "no input was provided" );
        }

        if ( StringUtil.isEmpty( input.getName() ) ){
            throw new MiddlewareException( "no name was provided" );
        }

        if ( StringUtil.isEmpty( input.getConfFilePath()) ){
            throw new MiddlewareException( "Configuration file was not supplied" );
        }else if ( !input.getConfFilePath().endsWith( ".xml" ) ){
            throw new MiddlewareException( "Configuration file must be in XML format" );
        }else if(!new File(input.getConfFilePath()).exists()){
            throw new MiddlewareException( "Configuration file does not exist" );
        }

        SyncLogsTask task = null;
        String taskId = input.getTaskId();
        // The lookup only happens when taskId is non-empty; an empty or unknown id leads to a new
        // SyncLogsTask being built.
        if ( !StringUtil.isEmpty( taskId ) ){
            XpoTaskManager taskmgr = XpoTaskManager.getInstance();
            // The task found is cast to SyncLogsTask, so the id is expected to name one.
            task = (SyncLogsTask)taskmgr.getXpoTaskById( taskId );
        }
        if ( task==null ){
            task = new SyncLogsTask();
            // && binds tighter than ||, so a non-empty taskId is always kept, and when
            // generateTaskId is false the taskId is used as is. Only a null or empty taskId
            // together with generateTaskId true gets a new id: the current epoch milliseconds as a
            // string.
            if ( taskId!=null && taskId.length()!=0 || !generateTaskId ){
                task.setId( taskId );
            }else{
                task.setId(String.valueOf(System.currentTimeMillis()));
            }
        }
        task.setName(input.getName());
        task.setDescription(input.getDesc());
        task.setSyncLogsConfigurationFilePath(input.getConfFilePath());
        return task;
    }
}
