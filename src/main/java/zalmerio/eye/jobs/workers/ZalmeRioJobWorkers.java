/*
 * Keeps the registered working units by id. Every method is synchronized on the registry, a unit
 * with the same id replaces the earlier one, and getWorkersMap returns a shallow copy that callers
 * can iterate without the lock.
 */
package zalmerio.eye.jobs.workers;

import java.util.HashMap;

public class ZalmeRioJobWorkers {

  protected HashMap workersMap = new HashMap();
  
  public ZalmeRioJobWorkers() {
    
  }
  
  public synchronized void addWorker(ZalmeRioJobWorkingUnit workingUnit) throws Exception {
    if(workingUnit != null && workingUnit.getId() != null){
      workersMap.put(workingUnit.getId(), workingUnit);
    }

  }
  
  /**
   * Returns null when the id is unknown.
   */
  public synchronized ZalmeRioJobWorkingUnit removeWorker(String id) throws Exception {
    ZalmeRioJobWorkingUnit unit = (ZalmeRioJobWorkingUnit)workersMap.get(id);
    if(unit != null){
      workersMap.remove(id);
    }
    return unit;
  }
  
  /**
   * Like the other methods this read is synchronized.
   */
  public synchronized ZalmeRioJobWorkingUnit getWorkeringUnit(String id){
    return (ZalmeRioJobWorkingUnit)workersMap.get(id);
  }

  public synchronized HashMap getWorkersMap() {
    return (HashMap) workersMap.clone();
  }
  
 
}
