/*
 * Counts the log records that a filter collection accepts and turns that count into a tree of
 * ComputationResults of type "Filter". Records arrive one at a time through calculateRecord, while
 * the window bounds and any per-interval slices are set from outside through the setters and
 * addOverTime. calculate then builds one result for the whole window and one child result per
 * slice. Each of these results carries a TotalComputationResult for every selected definition unit
 * of the collection. The collection, health types, running total and slice list are shared state,
 * so callers feed records and add slices before calling calculate.
 */
package zalmerio.logic.computation.impl;

import java.util.ArrayList;
import java.util.logging.LogRecord;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.computation.impl.logic.TotalFilterComputationLogic;
import zalmerio.eye.data.filters.FilterCollection;

public class TransactionFilterComputationResult {
    /**
     * Decides which records count; when null, nothing is counted and results carry no id, name or
     * definition units.
     */
    protected FilterCollection col;
    /**
     * Selects which definition units of the collection appear in the results; null or empty means
     * all of them.
     */
    protected String[] healthTypes;
    protected long startTime = 0;
    protected long endTime = 0;
    protected long total = 0;
    
    /**
     * Holds DataOverTime slices in the order addOverTime added them, and calculate emits child
     * results in that same order.
     */
    protected ArrayList overTimeList = new ArrayList();

    public TransactionFilterComputationResult() {
    }

    public TransactionFilterComputationResult(FilterCollection col,String[] healthTypes) {
        this.col = col;
        this.healthTypes = healthTypes;
        
    }

    

    public void calculateRecord(LogRecord rec) {
        if (col==null)
            return;
        // Each accepted record adds one, so total is a count of records, not of values inside
        // them.
        if (col.accept(rec))
            total++;
        
        
    }
    
    
    /**
     * The top-level result uses this object's window and total, while each child uses its slice's
     * own bounds and total, so slice totals need not add up to the overall total.
     */
    public ComputationResults calculate() {
        
        ComputationResults result = createResults(startTime,endTime,total);
        
        DataOverTime[] overTimes = getDataOverTime();
        for (int i=0;i<overTimes.length;i++) {
            ComputationResults overTimeResult = createResults(overTimes[i].startTime,overTimes[i].endTime,overTimes[i].total);
            result.addComutationResultsOverTime(overTimeResult);
        }
      
        return result;
    }
    
    /**
     * Builds one result node for the given window; every definition unit gets a child whose total
     * is the same count passed in, because one filter count is shared by all units.
     */
    protected ComputationResults createResults(long startTime,long endTime,long total) {
        ComputationResults result = new ComputationResults();
        result.setType("Filter");
        result.setSavedData(true);
        result.setStartTime(startTime);
        result.setEndTime(endTime);    
        if (col!=null) {
            result.setId(col.getId()); 
            result.setName(col.getName());   
            FilterComputationDefUnit[] defUnits = null;
            // Example: health types {"a","b"} where the collection has a unit only for "a" yield
            // one unit; types with no unit are dropped rather than failing.
            if (healthTypes!=null && healthTypes.length>0) {
                ArrayList list = new ArrayList();
                for (int i=0;i<healthTypes.length;i++) {
                    FilterComputationDefUnit defUnit = col.getDefUnit(healthTypes[i]);
                    if (defUnit!=null)
                        list.add(defUnit);
                }
                defUnits = (FilterComputationDefUnit[])list.toArray(new FilterComputationDefUnit[list.size()]);
            } else {
                defUnits = col.getDefUnits();
            }
            
            if (defUnits!=null && defUnits.length>0) {                   
                    for (int i=0;i<defUnits.length;i++) {

                        ComputationLogic logic = TotalFilterComputationLogic.createTotalFilterComputationLogic(defUnits[i]);
                          LogicDefData logicDef = new LogicDefData(defUnits[i].getType(), logic);                 
                          result.setLogicDef(defUnits[i].getType(), logicDef);
                          TotalComputationResult defResult = new TotalComputationResult();
                          defResult.setLogic(logic);
                          defResult.setType(defUnits[i].getType());                    
                          defResult.setTotal(total);
                          // The child id joins unit type and filter id, so type "a" and filter
                          // "f1" give "a_f1".
                          defResult.setId(defResult.getType()+"_"+col.getId()); 
                          defResult.setStartTime(startTime);
                          defResult.setEndTime(endTime);
                          result.addComputationResult(defResult);

                    }
                                        
               
            }
        }
        
        result.updateData();
        result.setTotal(total);
        // The total and the problem count are both set to the same filter count.
        result.setTotalProblems(total);
        return result;
    }
    
    

    /**
     * @return the total
     */
    public long getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public String[] getHealthTypes() {
        return healthTypes;
    }

    public void setHealthTypes(String[] healthTypes) {
        this.healthTypes = healthTypes;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    
    /**
     * Records one time slice whose total was computed elsewhere; slices are not checked for order
     * or overlap.
     */
    public void addOverTime(long startTime ,long endTime,long total) {
        overTimeList.add(new DataOverTime(startTime,endTime,total));
    }
    
    public void clearOverTime() {
        overTimeList.clear();
    }
    
    
    public DataOverTime[] getDataOverTime() {
        // Returns a new array, so reordering or replacing its entries leaves the stored list
        // unchanged.
        return (DataOverTime[])overTimeList.toArray(new DataOverTime[overTimeList.size()]);
    }

    public String  getFilterId() {
        return col==null?null:col.getId();
    }

    /**
     * Non-static inner class, so each slice belongs to an enclosing instance; its fields are
     * package-visible and read directly by calculate.
     */
    public class DataOverTime {
        long startTime;
        long endTime;
        long total;
        public DataOverTime(long startTime ,long endTime,long total) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.total = total;
        }
    }
}
