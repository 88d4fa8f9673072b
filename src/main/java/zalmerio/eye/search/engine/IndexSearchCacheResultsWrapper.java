/*
 * Carries one log's cached index data for a time range, together with a reference to that data and
 * a previous reference, all held as Serializable values.
 */
package zalmerio.eye.search.engine;

import java.io.Serializable;

public class IndexSearchCacheResultsWrapper implements Serializable {
  private static final long serialVersionUID = -4693721937877305938L;
  protected String logId;
  /**
   * Start and end times stay -1 until set.
   */
  protected long startTime = -1;
  protected long endTime = -1;
  
  protected Serializable data;  
  protected Serializable dataRef = null;
  
  protected Serializable previousDataRef = null;
  
  public String getLogId() {
    return logId;
  }

  public void setLogId(String logId) {
    this.logId = logId;
  }

  public long getStartTime(){
    return startTime;
  }

  public void setStartTime(long startTime){
    this.startTime = startTime;
  }

  public long getEndTime(){
    return endTime;
  }

  public void setEndTime(long endTime){
    this.endTime = endTime;
  }

  public Serializable getData(){
    return data;
  }

  public void setData(Serializable data){
    this.data = data;
  }

  public Serializable getDataRef(){
    return dataRef;
  }

  public void setDataRef(Serializable dataRef){
    this.dataRef = dataRef;
  }

  public Serializable getPreviousDataRef() {
    return previousDataRef;
  }

  public void setPreviousDataRef(Serializable previousDataRef) {
    this.previousDataRef = previousDataRef;
  }
  
  
  
}
