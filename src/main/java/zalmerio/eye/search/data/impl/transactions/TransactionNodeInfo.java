/*
 * Describes one node of a transaction: a query filter string, a key, a name and start and end
 * flags. update() must run before the filter methods give results. It builds a
 * TransactionQueryFilterWrapper from the filter string, parses it with the node's user context,
 * and parses the key into column info. Until then getAllFilter and getFilterByLog return null, and
 * isAll and isRecordAccepted return false.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.site.UserContext;

public class TransactionNodeInfo implements Serializable {
  private static final long serialVersionUID = -2498074703005445276L;
  protected static Logger log = Logger.getLogger(TransactionNodeInfo.class);
  protected String queryFilter = "";
  protected String key = "";
  protected String name = "";
  protected boolean isStart = false;
  protected boolean isEnd = false;
  
  protected SearchComputationColumnInfo columnInfo = null;
  
  /**
   * Transient, so it is null after deserialization until setUserContext is called again; update()
   * hands it to the query parser.
   */
  protected transient UserContext userContext = null;
  /**
   * Stays null until the first update(); each accessor below checks for that before delegating.
   */
  protected TransactionQueryFilterWrapper wrapper;

  public String getQueryFilter(){
    return queryFilter;
  }

  public void setQueryFilter(String queryFilter){
    this.queryFilter = queryFilter;
  }

  public String getKey(){
    return key;
  }

  public void setKey(String key){
    this.key = key;
  }

  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name = name;
  }
  
  public QueryFilter getAllFilter() {
    return wrapper != null ? wrapper.getFilter() : null;
  }
  
  public boolean isAll() {
    return wrapper != null && wrapper.isAll; 
  }

  public QueryFilter getFilterByLog(String logId) {
    return wrapper != null ? wrapper.getFilterByLog(logId) : null;
  }
  
  public boolean isRecordAccepted(SearchDataModelRecordEvent recEvent){
    return wrapper != null && wrapper.isRecordAccepted(recEvent);
  }  
  
  public SearchComputationColumnInfo getColumnInfo() {
    return columnInfo;
  }

  public void setColumnInfo(SearchComputationColumnInfo columnInfo) {
    this.columnInfo = columnInfo;
  }

  public void update() throws Exception {
    // The wrapper is built once, from the queryFilter value at the first call; later calls re-run
    // update on that same wrapper.
    if (wrapper == null) {
      wrapper = new TransactionQueryFilterWrapper(queryFilter);
    }
    wrapper.update(userContext);    
    // Column info is rebuilt on every call and replaces any value set through setColumnInfo; only
    // a null key keeps the old value.
    if (key != null) {  
      columnInfo = new SearchComputationColumnInfo();
      columnInfo.setCheckForAnd(true);
      columnInfo.parseColumnInfo(key, null);
    }        
  }

  public boolean isStart() {
    return isStart;
  }

  public void setStart(boolean isStart) {
    this.isStart = isStart;
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
  }
  
  public boolean isEnd() {
    return isEnd;
  }

  public void setEnd(boolean isEnd) {
    this.isEnd = isEnd;
  }
}
