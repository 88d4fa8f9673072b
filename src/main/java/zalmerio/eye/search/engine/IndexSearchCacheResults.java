/*
 * Holds cached index search results for a time range and step, both as one list and as a map keyed
 * by log, and decides whether a new request can be answered from them.
 */
package zalmerio.eye.search.engine;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.common.SearchDataRepositoryRequest;

public class IndexSearchCacheResults implements Serializable {
  private static final long serialVersionUID = 1686666857020962908L;
  /**
   * Transient, so the list is lost on serialization while logsToSearchResults is kept.
   */
  protected transient List searchResults = null;
  protected Map logsToSearchResults = null;
  protected long startTime = -1;
  protected long endTime = -1;
  protected long step = -1;

  /**
   * Usable when the request's step is at least the cached step and its start time lies in
   * [startTime, endTime). For example, a cache of 1000 to 2000 with step 10 serves start 1500 with
   * step 60, but not start 2000 or step 5.
   */
  protected boolean isUsable(SearchDataRepositoryRequest request) {
    // checks if current indexSearchCacheResults structure can be used for providing search result for parameter request
    long reqStartTime = request.getStartTime();
    long reqStep = request.getStep();
    return reqStep >= getStep() && reqStartTime >= getStartTime() && reqStartTime < getEndTime();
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

  public long getStep(){
    return step;
  }

  public void setStep(long step){
    this.step = step;
  }

  public List getSearchResults(){
    return this.searchResults;
  }

  public void setSearchResults(List searchResults){
    this.searchResults = searchResults;
  }

  /**
   * Returns the same list as getSearchResults, typed as a Collection.
   */
  public Collection getAllResults(){
    return this.searchResults;
  }
  
  public Map getLogsToSearchResults(){
    return this.logsToSearchResults;
  }

  public void setLogsToSearchResults(Map logsToSearchResults){
    this.logsToSearchResults = logsToSearchResults;
  }

  
}
