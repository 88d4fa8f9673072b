/*
 * Collects, for a time window given by startTime and endTime, which ids had missing executions and
 * which did not. Missing executions sit in three maps (all, old and new), each keyed by id and
 * holding a list of long arrays that the add methods append to. Ids without missing executions,
 * with large missing data or with errors go into plain lists. The has methods test only whether a
 * map has any key, and the hasOnly methods combine the old and new checks.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to store information on missing executions
 */
public class HealthViewResultMissingExecutions {

    protected long startTime;
    protected long endTime;
    /**
     * Maps each id to a List of long[]; it starts empty so the add methods can be called without a
     * setter first, and a map set from outside must be mutable for them to work.
     */
    protected HashMap missingExecutions = new HashMap();
    protected HashMap oldMissingExecutions = new HashMap();
    protected HashMap newMissingExecutions = new HashMap();
    protected List nonMissingExecutions = new ArrayList();
    protected List largeMisingData = new ArrayList();
    protected List errorExecutions = new ArrayList();

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public HashMap getMissingExecutions() {
        return missingExecutions;
    }

    public void setMissingExecutions(HashMap missingExecutions) {
        this.missingExecutions = missingExecutions;
    }

    /**
     * Appends to the id's list, creating and storing that list on the first call for the id; a
     * repeated array for the same id is added again, not merged.
     */
    public void addMissingExecution(String id, long[] missingExecution) {
        List missingExecutionsList = (List) this.missingExecutions.get(id);
        if (missingExecutionsList == null) {
            missingExecutionsList = new ArrayList();
            this.missingExecutions.put(id, missingExecutionsList);
        }
        missingExecutionsList.add(missingExecution);
    }

    /**
     * True as soon as any id has an entry; the lists behind the keys are not inspected.
     */
    public boolean hasMissingExecutions() {
        return this.missingExecutions.size() > 0;
    }

    public HashMap getOldMissingExecutions() {
        return oldMissingExecutions;
    }

    public void setOldMissingExecutions(HashMap oldMissingExecutions) {
        this.oldMissingExecutions = oldMissingExecutions;
    }

    public void addOldMissingExecution(String id, long[] missingExecution) {
        List missingExecutionsList = (List) this.oldMissingExecutions.get(id);
        if (missingExecutionsList == null) {
            missingExecutionsList = new ArrayList();
            this.oldMissingExecutions.put(id, missingExecutionsList);
        }
        missingExecutionsList.add(missingExecution);
    }

    public boolean hasOldMissingExecutions() {
        return this.oldMissingExecutions.size() > 0;
    }

    /**
     * Independent of missingExecutions: only the old and new maps are checked, so this is true
     * when old has an entry and new has none.
     */
    public boolean hasOnlyOldMissingExecutions() {
        return hasOldMissingExecutions() && !hasNewMissingExecutions();
    }

    public HashMap getNewMissingExecutions() {
        return newMissingExecutions;
    }

    public void setNewMissingExecutions(HashMap newMissingExecutions) {
        this.newMissingExecutions = newMissingExecutions;
    }

    public void addNewMissingExecution(String id, long[] missingExecution) {
        List missingExecutionsList = (List) this.newMissingExecutions.get(id);
        if (missingExecutionsList == null) {
            missingExecutionsList = new ArrayList();
            this.newMissingExecutions.put(id, missingExecutionsList);
        }
        missingExecutionsList.add(missingExecution);
    }

    public boolean hasNewMissingExecutions() {
        return this.newMissingExecutions.size() > 0;
    }

    public boolean hasOnlyNewMissingExecutions() {
        return hasNewMissingExecutions() && !hasOldMissingExecutions();
    }

    public List getNonMissingExecutions() {
        return nonMissingExecutions;
    }

    public void setNonMissingExecutions(List nonMissingExecutions) {
        this.nonMissingExecutions = nonMissingExecutions;
    }

    /**
     * Duplicates are kept, since the list is not checked before adding.
     */
    public void addNonMissingExecutions(String id) {
        this.nonMissingExecutions.add(id);
    }

    public List getLargeMisingData() {
        return largeMisingData;
    }

    public void setLargeMisingData(List largeMisingData) {
        this.largeMisingData = largeMisingData;
    }

    public void addLargeMissingData(String id) {
        this.largeMisingData.add(id);
    }

    public List getErrorExecutions() {
        return errorExecutions;
    }

    public void setErrorExecutions(List errorExecutions) {
        this.errorExecutions = errorExecutions;
    }

    public void addErrorExecution(String id) {
        this.errorExecutions.add(id);
    }
}
