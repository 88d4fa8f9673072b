/*
 * Runs one XpoTask named by the action id. execute looks the task up in XpoTaskManager, decides
 * whether this node should run it, copies the job's status onto it and runs it, writing start and
 * finish audit entries when the task asks for them. Any Throwable is logged and, for a found task
 * that asks for auditing, recorded as a failed run. The id is read from and written to the
 * actionId XML attribute.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.SystemUserConext;

public class ActionJob extends XpoJob{

    Logger log=Logger.getLogger(ActionJob.class);
    public static final String ACTION_ID_ATT="actionId";
    
    public static final String TYPE_SIMPLE="op";
   
    
    protected String actionId="";
    
    public ActionJob(){
    }
    @Override
    public void execute(XpoJobExecutionContext context) {
    	super.execute(context);
    }

    @Override
    public void execute(){
        XpoTaskManager mgr=XpoTaskManager.getInstance();
        // Without an id there is no task to look up, so nothing runs.
        if (getActionId()==null) return;
        if (log.isDebugEnabled()) {
            log.debug("Running action with id - "+ getActionId());
        }
        XpoTask task=null;
        try{
        	task=mgr.getXpoTaskById(getActionId());
        	if (task!=null){
        		boolean shouldBeExecuted = false;
        		// A task with a non-blank assigned node is governed only by its assigned-node
        		// check, and isIgnoreMasterOnly has no effect; for a blank or null node,
        		// isIgnoreMasterOnly being true skips task.shouldBeExecuted entirely. For example,
        		// a node of "  " trims to empty and takes the second branch.
        		if (task.getAssignedNode()!= null && task.getAssignedNode().trim().length()>0){
        			shouldBeExecuted = task.shouldBeExecutedByAssignedNode();
        		}
        		else{
        			shouldBeExecuted = isIgnoreMasterOnly() || task.shouldBeExecuted();
        		}
        		if (shouldBeExecuted ){
        			//audit start action
        			if (task.isShowInAudit()){
        				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS", "start executing task "+task.getName());
        			}
            		// The status is copied before execute so the task runs with this job's status.
            		task.setStatus(this.getStatus());
        			task.execute();
        			//audit end action
        			if (task.isShowInAudit()){
        				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS", "finished executing task "+task.getName());
        			}
        		}
        	}
        }
        catch(Throwable th){
        	// Throwable is caught so even Errors stay inside this job; the log key is "name(id)"
        	// when the task was found and just the id when the lookup failed or threw.
        	String taskKey = task == null?getActionId():(task.getName()+"(" + getActionId()+")");
            log.error("Failed to Execute task "+ taskKey,th);
            // A failure audit is written only when the task was found and flagged for auditing.
            if (task!=null && task.isShowInAudit()){
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "execute task", "TASKS", "failed to execute task "+task.getName());
			}
        }
    }
    @Override
	public void setConfiguration(Element elem){  
		// setActionrId is the only setter for actionId.
		setActionrId(elem.getAttribute(ACTION_ID_ATT));
	}
    @Override
	public Element getConfiguration(Document doc){
		Element elem=super.getConfiguration(doc);
		elem.setAttribute(ACTION_ID_ATT,getActionId());
		return elem;
	}
    
    public String getActionId(){
        return actionId;
    }
	
	public void setActionrId(String aid){
        actionId=aid;
    }

	
}
