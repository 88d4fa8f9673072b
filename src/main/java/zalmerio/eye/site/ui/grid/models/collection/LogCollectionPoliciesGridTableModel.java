/*
 * Builds the grid table model that lists log collection policies, one row per policy, with name,
 * description, summary, optional assigned instance, schedule mode, optional priority and default
 * flag. init runs a fixed sequence: columns, then filters over those columns, then the policy
 * array, then a map from policy id to collection unit ids, and finally the cell data, which reads
 * both. The policy array is fetched from LogCollectionSystemManager unless it was already set.
 * Each row carries Properties telling whether the policy is the default and whether any collection
 * unit uses it. Deleting a row writes an audit entry and then defers to the base model's delete.
 */
package zalmerio.eye.site.ui.grid.models.collection;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class LogCollectionPoliciesGridTableModel extends GridTableModel {
    /**
     * Row order of the grid follows this array, and deleteAction indexes it directly by row
     * number.
     */
    protected LogCollectionPolicy[] logCollectionPolicies;      // entries
    /**
     * Filled by initLogCollectionPoliciesToCollectionUnits; initData only checks whether a
     * policy's list is non-empty.
     */
    protected HashMap logCollectionPoliciesToCollectionUnits = new HashMap();   // log collection policy id -> list of collection unit ids

    protected HashMap logCollectionPoliciesToMeta = new HashMap();

    protected boolean includeCapacity = false;
    protected boolean isAdd = true;
    protected boolean isEdit = true;
    protected boolean isDelete  = true;
    /**
     * Read from configuration once per instance, defaulting to false; it decides both whether the
     * Priority column exists and whether its cell is written, so it must not change between
     * initColumns and initData.
     */
    protected boolean allowSetCollectionPriority = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.priority.allowSetCollectionPriority", false);



    public LogCollectionPoliciesGridTableModel() {
        super();
    }

    public LogCollectionPolicy[] getLogCollectionPolicies() {
        return logCollectionPolicies;
    }

    public void setLogCollectionPolicies(LogCollectionPolicy[] logCollectionPolicies) {
        this.logCollectionPolicies = logCollectionPolicies;
    }

    /**
     * A null list becomes an empty array, so initData then builds zero rows instead of failing;
     * the list must hold only LogCollectionPolicy objects or the typed toArray throws
     * ArrayStoreException.
     */
    public void setLogCollectionPolicies(List logCollectionPolicies) {
        setLogCollectionPolicies(logCollectionPolicies == null ? new LogCollectionPolicy[0]:(LogCollectionPolicy[]) logCollectionPolicies.toArray(new LogCollectionPolicy[logCollectionPolicies.size()]));
    }

    @Override
    public void init() {
        initSecurity();
        initColumns();
        initFilters();
        initLogCollectionPolicies();
        initLogCollectionPoliciesToCollectionUnits();
        initData();
    }

    protected void initSecurity() {
    }

    protected void initColumns() {
        ArrayList list = new ArrayList();

        list.add(GridTableHelper.createGridColumn(1, "Name", 200));
        list.add(GridTableHelper.createGridColumn(1, "Description", 200));
        list.add(GridTableHelper.createGridColumn(1, "Summary", -1));
        if (isMultipleProcessors) {
            list.add(GridTableHelper.createGridColumn(1, "Assigned Instance", 150));
        }
        list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
        if (allowSetCollectionPriority) {
            list.add(GridTableHelper.createGridColumn(1, "Priority", 70));
        }
        list.add(GridTableHelper.createGridColumn(1, "Default?", 60));

        setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
    }

    /**
     * Filters are set by walking a running index, so each optional column added in initColumns
     * shifts the positions after it; with no columns nothing is filtered.
     */
    protected void initFilters() {
        if (columns != null) {
            int count = 0;
            columns[count++].setClientColumnFilter("text");
            columns[count++].setClientColumnFilter("text");
            columns[count++].setClientColumnFilter("text");
            if (isMultipleProcessors) {
                columns[count++].setClientColumnFilter("select");
            }
            if (allowSetCollectionPriority) {
                columns[count++].setClientColumnFilter("select");
            }
            // the mode column has no filter
            count++;
            columns[count++].setClientColumnFilter("select");
        }
    }

    protected void initLogCollectionPolicies() {
        // Policies supplied through a setter before init are kept; only a null array triggers a
        // load for the current user context.
        if (logCollectionPolicies == null) {
            LogCollectionSystemManager manager = LogCollectionSystemManager.getInstance();
            List policies = manager.getLogCollectionPolicies(userContext);
            setLogCollectionPolicies(policies);
        }
    }

    /*
        Notes: adds to the existing logCollectionPoliciesToCollectionUnits map rather than re-initializing it
     */
    protected void initLogCollectionPoliciesToCollectionUnits() {
        // Every collection unit visible to the user is grouped under its policy id, whether or not
        // that policy is in the array; for example units u1 and u2 both pointing at policy p1 give
        // p1 -> [u1, u2]. Units with a null or empty policy id are left out.
        if (logCollectionPolicies != null) {
            CollectionUnitsManager logCollectionManager = LogCollectionManager.getInstance().getCollectionUnitsManager();
            CollectionUnit[] cus = logCollectionManager.getAllCollectionUnits(userContext);
            if (cus != null && cus.length > 0) {
                CollectionUnit cu = null;
                String logCollectionPolicyId = null;
                for (int i = 0; i < cus.length; i++) {
                    cu = cus[i];
                    logCollectionPolicyId = cu.getLogCollectionPolicyId();
                    if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0) {
                        List policyCollectionUnits = (List) logCollectionPoliciesToCollectionUnits.get(logCollectionPolicyId);
                        if (policyCollectionUnits == null) {
                            policyCollectionUnits = new ArrayList();
                            logCollectionPoliciesToCollectionUnits.put(logCollectionPolicyId, policyCollectionUnits);
                        }
                        policyCollectionUnits.add(cu.getId());
                    }
                }
            }
        }
    }

    protected void initData() {
        // One row per policy and one cell per built column; requires initLogCollectionPolicies to
        // have left a non-null array.
        GridValue[][] data = new GridValue[logCollectionPolicies.length][columns.length];
        GridRow[] rows = new GridRow[data.length];

        for (int i = 0; i < logCollectionPolicies.length; i++) {
            LogCollectionPolicy policy = logCollectionPolicies[i];
            String id = policy.getId();

            boolean isDefaultPolicy = policy.isDefaultPolicy();
            Properties prop = new Properties();
            // Properties hold only strings, so the flags are stored as "true" or "false".
            prop.setProperty("isDefaultPolicy", String.valueOf(isDefaultPolicy));

            List collectionUnits = logCollectionPoliciesToCollectionUnits == null ? null : (List) logCollectionPoliciesToCollectionUnits.get(id);
            boolean hasCollectionUnits = collectionUnits != null && collectionUnits.size() > 0;
            prop.setProperty("hasCollectionUnits", String.valueOf(hasCollectionUnits));

            rows[i] = new GridRow(id);
            rows[i].setUserData(prop);

            XpoScheduledOperation schedOp = policy.getSchedOp();
            boolean schedActive = schedOp != null && schedOp.isActive();

            // status of the schedule
            String activeImg = "";
            String activeStr = "";
            int activeType = 0;  // 1 - active, 2 - suspended, other = no schedule
            // A schedule that exists but is inactive counts as suspended; no schedule at all
            // counts as undefined.
            if (schedActive) {
                activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
                activeStr = "Scheduled";
                activeType = 1;
            } else if (schedOp != null) {
                activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
                activeStr = "Suspended";
                activeType = 2;
            } else {
                activeImg = "";
                activeStr = "Undefined";
            }

            // priority
            int jobPriority = policy.getJobPriority();
            // A priority of -1 is replaced by 2 before it is turned into display text, so a policy
            // with -1 shows the same label as one with priority 2.
            if (jobPriority == -1) jobPriority = 2;

            // Cells are written in the same order and under the same conditions as the columns in
            // initColumns, so the counter ends at columns.length.
            int count = 0;
            data[i][count++] = new GridValue(policy.getName());
            data[i][count++] = new GridValue(policy.getDescription());
            data[i][count++] = new GridValue(policy.toSummaryString(includeCapacity, false));
            if (isMultipleProcessors) {
                String assignedNode = policy.getAssignedNode();
                // An empty or whitespace-only node name is shown as "Current Master".
                if(assignedNode == null || assignedNode.trim().length() == 0) assignedNode = "Current Master";
                data[i][count++] = new GridValue(assignedNode);
            }
            // Only an active schedule fills the mode cell, as image path and label joined by "^",
            // e.g. baseDirectory + "images/grid/schedClockEnable.gif^Scheduled"; suspended and
            // undefined schedules leave the cell empty.
            if (activeType == 1) {
                data[i][count++] = new GridValue(activeImg + "^" + activeStr);
            } else {
                data[i][count++] = new GridValue("");
            }
            if (allowSetCollectionPriority) {
                data[i][count++] = new GridValue(JobExecutionPolicy.getPriorityString(jobPriority));
            }
            data[i][count++] = new GridValue(isDefaultPolicy ? "Yes" : "No");

        }

        setData(data);
        setRows(rows);
    }

    @Override
    public boolean deleteAction(int row) throws Exception {
        // Row indexes refer to the policy array, so without it no row can be resolved.
        if (logCollectionPolicies == null)
            throw new IllegalArgumentException("No data for log collection policy");

        boolean result = false;
        LogCollectionPolicy policy = null;

        try {
            // A row outside the array throws here and, like a failure in
            // removeLogCollectionPolicy, is logged and rethrown as IllegalArgumentException.
            policy = logCollectionPolicies[row];
            result = removeLogCollectionPolicy(policy);
        } catch (Exception e) {
            log.error("Failed to delete log collection policy " + (policy == null?"N/A":policy.getName()), e);
            result = false;
            throw new IllegalArgumentException("Failed to delete log collection policy " + (policy == null?"N/A":policy.getName()+ " , "));
        }

        // The base model's result replaces the one from removeLogCollectionPolicy and is what the
        // caller receives.
        result = super.deleteAction(row);
        return result;
    }

    /**
     * Writes a basic-level CHANGE audit entry under LOG_COLLECTION naming the policy and returns
     * true; a null policy returns true with no audit entry.
     */
    protected boolean removeLogCollectionPolicy(LogCollectionPolicy policy) throws Exception {
        if (policy == null) return true;

        String name = "";
        if (policy != null) name = policy.getName();


        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove log collection policy", "LOG_COLLECTION",  "remove log collection policy " + name);

        return true;
    }


    public boolean isIncludeCapacity() {
        return includeCapacity;
    }

    /**
     * Passed as the first argument to toSummaryString in initData, so it must be set before init
     * to affect the Summary column.
     */
    public void setIncludeCapacity(boolean includeCapacity) {
        this.includeCapacity = includeCapacity;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }


}
