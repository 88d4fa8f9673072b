/*
 * Builds a grid table model listing automation tasks. init runs permission flags, column layout,
 * client filters, task loading and row building in that order, because the filters index into the
 * columns and the row cells are laid out to match them. Tasks come either from setTasks before
 * init or from the task manager, narrowed to the types in includeTypes when that set is non-empty.
 * Each row carries its task id plus Properties with the task type and schedule state. Its cells
 * show name, type, description, an optional assigned-instance column, a schedule-mode image and a
 * running status. Deleting a row writes an audit record, removes the task through the task
 * manager, then lets the base class drop the row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class XpoTasksGridTableModel extends GridTableModel 
{
    /**
     * Grid rows by index. deleteAction picks the task by row number, so this array must keep the
     * order initData used. When it is still null at init, initTasks fills it.
     */
    protected XpoTask[] tasks;
    
    protected HashMap tasksToMeta = new HashMap();

    /**
     * Permission flags default to true; initSecurity overwrites add, edit, delete and execute from
     * the user's permissions during init.
     */
    protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete = true;
    protected boolean isExecute = true;
    protected boolean selectOnly = false;
    
    /**
     * Task types to keep. Null or empty means no type filtering; it must be set before init for
     * initTasks to apply it.
     */
    protected HashSet includeTypes = null;
    
    /**
     * Together with isMultipleProcessors, this decides whether the Assigned Instance column, its
     * filter and its cells exist, so initColumns, initFilters and initData all test the same
     * condition.
     */
    boolean displayAssignedNodeColumn = false;
    
    public XpoTasksGridTableModel() 
    { 
    	// Scans the tasks visible to userContext, filtered by includeTypes when it is set, to
    	// decide displayAssignedNodeColumn.
    	XpoTaskManager taskMgr = XpoTaskManager.getInstance();
        List list = taskMgr.getAllXpoTasks(userContext);
        
        if ( includeTypes != null && includeTypes.isEmpty() == false ) {
        	List tmp = new ArrayList();
        	for ( int i = 0; i < list.size(); i++ ) {
        		XpoTask task = (XpoTask)list.get(i);
        	    
        		if ( includeTypes.contains(task.getType()) ) {
        			tmp.add(task);
        		}
        	}
        	list = tmp;
        }
        
        // the assigned instance column is shown only if at least one task can have or has an assigned node
        if ( list != null ) {
            for ( int i = 0; i < list.size(); i++ ) {
            	XpoTask task = (XpoTask)list.get(i);
            	
            	// A task counts when its type permits an assigned node or it already names a
            	// non-blank one. The first match settles the flag, hence the break.
            	if ( XpoTaskHelper.isAllowSetAssignedNode(task.getType()) || 
            		 (task.getAssignedNode() != null && task.getAssignedNode().trim().length() > 0) ) {
            		displayAssignedNodeColumn = true;
            		break;
            	}
            }
        }
    }

    public XpoTask[] getTasks() {
        return tasks;
    }

    public void setTasks(XpoTask[] tasks) {
        this.tasks = tasks;
    }

    /**
     * Order matters: initFilters needs the columns from initColumns, and initData needs both the
     * columns and the tasks array from initTasks.
     */
    @Override
    public void init()
    {
        initSecurity();
        initColumns();
        initFilters();
        initTasks();
        initData();
    }
    
    protected void initSecurity() 
    { 
        WebSecurityManager securityManager = WebSecurityManager.getInstance();
        // Add, edit and delete all hinge on the single editTask permission, while execute uses
        // executeTask.
        setAdd(
            securityManager.isHavePermission(userContext, "editTask")
        );
        setEdit(
            securityManager.isHavePermission(userContext, "editTask")
        );
        setDelete(
           	securityManager.isHavePermission(userContext, "editTask")
        );

        setExecute(
           	securityManager.isHavePermission(userContext, "executeTask")
        );
    }
    
    protected void initColumns() 
    {
        ArrayList list = new ArrayList();
        // This column order fixes the cell order written in initData and the filter order in
        // initFilters.
        list.add( GridTableHelper.createGridColumn(1, "Name", 250) );
        list.add( GridTableHelper.createGridColumn(1, "Type", 145) );
        list.add( GridTableHelper.createGridColumn(1, "Description", -1) );
        if ( isMultipleProcessors && displayAssignedNodeColumn ) {
            list.add( GridTableHelper.createGridColumn(1, "Assigned Instance", 150) );
        }
        list.add( GridTableHelper.createGridColumn(6, "Mode", 50) );
        list.add( GridTableHelper.createGridColumn(1, "Status", 80) );

        this.setColumns( (GridColumn[])list.toArray(new GridColumn[list.size()]) );
    }
    
    protected void initFilters() 
    {
        // Filters are set by position: Name gets text, Type gets select and Description gets text.
        // Assigned Instance gets select only when that column was added, and Mode and Status get
        // none.
        if ( this.columns != null ) {
            int count = 0;
            this.columns[count++].setClientColumnFilter("text");
            this.columns[count++].setClientColumnFilter("select");
            this.columns[count++].setClientColumnFilter("text");
            if ( isMultipleProcessors && displayAssignedNodeColumn ) {
                this.columns[count++].setClientColumnFilter("select");
            }
        }
    }
    
    protected void initTasks() {
    	// A task array supplied through setTasks before init is kept as is, and includeTypes is
    	// then not applied to it.
    	if ( tasks == null ) {
	        XpoTaskManager taskMgr = XpoTaskManager.getInstance();
	        List list = taskMgr.getAllXpoTasks(userContext);
	        
	        if ( includeTypes != null && includeTypes.isEmpty() == false ) {
	        	List tmp = new ArrayList();
	        	for ( int i = 0; i < list.size(); i++ ) {
	        		XpoTask task = (XpoTask)list.get(i);
	        	    
	        		if ( includeTypes.contains(task.getType()) ) {
	        			tmp.add(task);
	        		}
	        	}
	        	setTasks( (XpoTask[])tmp.toArray(new XpoTask[tmp.size()]) );
	        } else {
	        	setTasks( (XpoTask[])list.toArray(new XpoTask[list.size()]) );
	    	}
    	}
    }
    
    protected void initData() 
    {
        // One row per task and one cell per column. For example, 3 tasks and the five columns
        // without Assigned Instance give a 3 by 5 array.
        GridValue[][] data = new GridValue[tasks.length][this.columns.length];
        GridRow[] rows = new GridRow[data.length];

        // The overload writes into data and rows in place, and both are then handed to the base
        // class.
        initData(tasks, data, rows, "rowmodel_");
        
        this.setData( data );   
        this.setRows( rows );
    }
    
    /**
     * Fills data and rows at the same index as tasks. Both arrays must be at least tasks.length
     * long, and each data row needs as many cells as the columns in use.
     */
    protected void initData(XpoTask[] tasks, GridValue[][] data, GridRow[] rows, String prefix) {
        String id; 
        String name;
        String description;
        String type;
        for (int i = 0; i < tasks.length; i++) {
        	XpoTask task = tasks[i];
        	
        	id = task.getId();
        	name = task.getName();
        	description = task.getDescription();
        	type = task.getDisplayType();
        	
        	// The row id is the task id, while deleteAction resolves the task by row index
        	// instead.
        	rows[i] = new GridRow(id);
            
            XpoScheduledOperation schedOp = task.getSchedOp();
            boolean schedActive = ( schedOp != null && schedOp.isActive() );
            
            // Per-row properties: type and schedActive are always set, and scanLogs only for a
            // SyncLogsTask that has a scan config.
            Properties prop = new Properties();
            prop.setProperty("type", task.getType());
            prop.setProperty("schedActive", String.valueOf(schedActive));

            if ( task instanceof SyncLogsTask ) {
            	SyncLogsTask syncLogsTask = (SyncLogsTask)task;
            	
            	if ( syncLogsTask.getLogsRepositoryScanConfig() != null )  {
            		prop.setProperty("scanLogs", String.valueOf(syncLogsTask.getLogsRepositoryScanConfig().isScanLogs()));
            	}
            }
            
            rows[i].setUserData(prop);
            
            // count walks the columns in initColumns order, so the conditional Assigned Instance
            // cell must use the same condition as initColumns.
            int count = 0;
            data[i][count++] = new GridValue(name);
            data[i][count++] = new GridValue(type);
            data[i][count++] = new GridValue(description);
            
            if ( isMultipleProcessors && displayAssignedNodeColumn ) {
	            // The cell shows N/A when the task neither allows an assigned node nor has one. It
	            // shows Current Master when the type allows one but the task names none or only
	            // blanks.
	            String assignedNode = "N/A";
	            if ( XpoTaskHelper.isAllowSetAssignedNode(task.getType()) || 
	            	 (task.getAssignedNode() != null && task.getAssignedNode().trim().length() > 0) ) {
	            	assignedNode = task.getAssignedNode();
	            	if ( assignedNode == null || assignedNode.trim().length() == 0 ) {
	            		assignedNode = "Current Master";
	            	}
	            }
	            data[i][count++] = new GridValue(assignedNode);
            }
            
            String activeImg = "";
            String activeStr = "";
            
            // activeType is 0 with no schedule, 1 with an active schedule and 2 with a suspended
            // one.
            int activeType = 0;
            if ( schedActive ) {
                activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
                activeStr = "Scheduled";
                activeType = 1;
            } else {
                if ( schedOp != null ) {
                    activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
                    activeStr = "Suspended";
                    activeType = 2;
                } else {
                    activeImg = "";
                    activeStr = "Undefined";
                }
            }
            
            // image column value: image path and title separated by '^'
            if ( activeType == 1 ) {
                // Only the Scheduled case gets a value, for example baseDirectory followed by
                // images/grid/schedClockEnable.gif^Scheduled. Suspended and unscheduled tasks get
                // an empty Mode cell.
                data[i][count++] = new GridValue(activeImg + "^"  + activeStr);
            } else {
                data[i][count++] = new GridValue("");
            }
            
            String status = "Idle";
            // Status is Running when the task id is registered with the task manager's singleton
            // instance, otherwise Idle.
            if ( XpoTaskManager.getSingletonInstance().isRegistered(task.getId()) ) {
            	status = "Running";
            }
            data[i][count++] = new GridValue(status);
        }
    }

    /**
     * @throws Exception 
     * @see zalmerio.eye.site.ui.grid.GridTableModel#deleteAction(int)
     */
    @Override
    public boolean deleteAction(int row) throws Exception
    {
        // An out-of-range row throws inside the try and comes out as IllegalArgumentException. The
        // base class row removal runs only after removeTask succeeds, and its result replaces
        // removeTask's.
        if ( tasks == null ) {
            throw new IllegalArgumentException("No data for task");
        }

        boolean result = false;
        XpoTask task = null;
        try {
        	task = tasks[row];
            result = removeTask(task);
        } catch (Exception e) {
        	e.printStackTrace();
            result = false;
            // When the task was found, the message ends with its name followed by " , ".
            throw new IllegalArgumentException("Failed to delete task " + ( task == null? "N/A": task.getName() + " , ") );
        }
        
        result = super.deleteAction(row);
        return result; 
    }

    protected boolean removeTask(XpoTask task) throws Exception {
    	// A null task counts as removed and writes no audit entry.
    	if ( task == null ) {
    		return true;
    	}
    	
        XpoTaskManager taskMgr = XpoTaskManager.getInstance();
        if ( taskMgr == null ) {
            throw new Exception("No tasks manager");
        }

        String name = task.getName();

        // The audit record is written before the removal, so it stays even if removeTask on the
        // manager then fails.
        AuditManager.getInstance().write(
            AuditConstants.BASIC_AUDIT_LEVEL, userContext, 
            "CHANGE", "remove task", "TASKS", "remove task " + name
        );

        taskMgr.removeTask(task.getId(), userContext);
        
        return true;
    }

    /** 
     * @return true or false
     */
    public boolean isAdd() {
        return isAdd;
    }

    /** 
     * @param isAdd
     */
    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    /** 
     * @return true or false
     */
    public boolean isEdit() {
        return isEdit;
    }

    /** 
     * @param isEdit
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /** 
     * @return true or false
     */
    public boolean isDelete() {
        return isDelete;
    }

    /** 
     * @param isDelete
     */
    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }
    
    /** 
     * @return true or false
     */
    public boolean isExecute() {
        return isExecute;
    }

    /** 
     * @param isExecute
     */
    public void setExecute(boolean isExecute) {
        this.isExecute = isExecute;
    }
    
    
    /**
     * Holds the verifier and result references given to the constructor as one pair.
     */
    public static class VerifierWrapper {
        Verifier verifier;
        VerifierResult result;
        
        public VerifierWrapper(Verifier verifier, VerifierResult result) {
          this.verifier = verifier;
          this.result = result;
        }
    }
    
    /**
     * init never changes selectOnly; only setSelectOnly does.
     */
    public boolean isSelectOnly() {
        return selectOnly;
    }

    public void setSelectOnly(boolean selectOnly) {
        this.selectOnly = selectOnly;
    }
    
    
    /**
     * Creates the set on first use; adding the same type twice keeps one entry. Call it before
     * init for the filter to apply.
     */
    public void addIncludeTypes(String type) {
        if ( includeTypes == null ) {
        	includeTypes = new HashSet();
        }
        includeTypes.add(type);
    }
    
    public HashSet getIncludeTypes() {
    	return includeTypes;
    }
    
    public void setIncludeTypes(HashSet includeTypes) {
    	this.includeTypes = includeTypes;
    }
}
