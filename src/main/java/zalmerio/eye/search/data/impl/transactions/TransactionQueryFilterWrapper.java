/*
 * Turns a transaction filter query into parsed QueryFilter objects and tests records against them.
 * update() parses the query string into an optional filter for all logs plus one filter per named
 * log, and works out whether every part is the match-all "*" query. isRecordAccepted takes an
 * event and unwraps routine and data-reference events to a record event. It accepts the record if
 * either the all-logs filter or the filter for the record's own log accepts it.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelDataRefEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEventHelper;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.site.UserContext;

public class TransactionQueryFilterWrapper {
  protected static Logger log = Logger.getLogger(TransactionQueryFilterWrapper.class);
  
  protected String queryFilter = "";
  protected QueryFilter filter = null;
  /**
   * Keyed by log id; stays null until update() sees a non-empty per-source map.
   */
  protected HashMap<String,QueryFilter> logsToFilters = null;
  /**
   * True only when every filter part seen in update() is "*"; stays false if update() finds no
   * search query.
   */
  protected boolean isAll = false;

  public TransactionQueryFilterWrapper(String queryFilter){
    this.queryFilter = queryFilter;
  }
  
  public QueryFilter getFilter(){
    return filter;
  }

  public void setFilter(QueryFilter filter){
    this.filter = filter;
  }

  public QueryFilter getFilterByLog(String logId) {
    return logsToFilters == null ? null : logsToFilters.get(logId);
  }
  
  public boolean isAll() {
    return isAll;
  }

  public void setAll(boolean isAll) {
    this.isAll = isAll;
  }
  
  public void update(UserContext userContext) throws Exception {
    if (queryFilter != null && queryFilter.length() > 0) {
      SearchComplexQueryParser parser = new SearchComplexQueryParser();
      parser.setUserContext(userContext);
      ComplexSearchQuery complexQuery = parser.parseComplexQuery(queryFilter);
      // A parser error title becomes an exception carrying the parser's error message, so nothing
      // is built from a failed parse.
      if (complexQuery != null && complexQuery.getErrorTitle() != null) {
        throw new Exception(complexQuery.getErrorMessage());
      }
      DataSearchQuery searchQuery = complexQuery == null ? null : complexQuery.getSearchQuery();
      if (searchQuery != null) {
        HashMap<String, String> sourcesToQueris = searchQuery.getSourcesToQueries();
        String allQuery = searchQuery.getAllQuery();
        // With neither per-source queries nor an all-logs query, the whole raw string is used as
        // the all-logs query.
        if (sourcesToQueris == null && allQuery == null) {
          allQuery = queryFilter;
        }                
        // Assumed match-all until a part other than "*" is seen; for example sources {a: "*", b:
        // any other text} end with isAll false, while {a: "*"} alone keeps it true.
        isAll = true;
        if (sourcesToQueris != null) {
          if (sourcesToQueris.size() > 0) {
            logsToFilters = new HashMap<String, QueryFilter>();
            Iterator itr = sourcesToQueris.entrySet().iterator();
            while (itr.hasNext()) {
              Map.Entry en = (Map.Entry)itr.next();
              if (en.getValue() != null) {                
                LogBrowsingManager lbm = null;
                // The check runs before the log is loaded, so a log that then fails to load still
                // affects isAll.
                if (isAll && !en.getValue().toString().trim().equals("*")) {
                  isAll = false;
                }
                try{
                  // The per-log filter uses that log's record mask; a log that cannot be found
                  // gets no entry, so its records are judged by the all-logs filter alone.
                  lbm = SiteManagment.getInstance().getLogBrowserManager((String)en.getKey(), true, false);
                  if(lbm != null){
                    QueryFilter tmpFilter = new QueryFilter(en.getValue().toString(), lbm.getRecordMask());                
                    tmpFilter.setUserContext(userContext);
                    tmpFilter.updateFilter();
                    logsToFilters.put((String)en.getKey(), tmpFilter);
                  }    
                }                    
                catch(Exception e){
                  log.error("Failed to load log for " + en.getKey(), e);
                }                
              }
            }
          }
        }
        if (allQuery != null && allQuery.length() > 0) {
          if (isAll && !allQuery.trim().equals("*")) {
            isAll = false;
          }
          // The all-logs filter has no record mask, and it replaces any filter left from an
          // earlier update().
          QueryFilter tmpFilter = new QueryFilter(allQuery, null);
          tmpFilter.updateFilter();
          filter = tmpFilter;
        }
      }
    }      
  }   
  
  /**
   * Unwraps a routine event to its source event, converting a data-reference source to a record
   * event first. It then recurses through this overload, so nested routine events are unwrapped
   * too; any other event type throws ComplexEventException.
   */
  public boolean isRecordAccepted(SearchDataModelEvent recEvent){
    if (recEvent instanceof SearchDataModelRecordEvent){
            return isRecordAccepted((SearchDataModelRecordEvent)recEvent);            
    }
    else if (recEvent instanceof SearchDataModelRoutineEvent) {
      SearchDataModelEvent sourceEvent = ((SearchDataModelRoutineEvent)recEvent).getSourceEvent();
      if (sourceEvent instanceof SearchDataModelDataRefEvent) {
        sourceEvent = SearchDataModelRecordEventHelper.getSearchDataModelRecordEvent(sourceEvent);        
      }              
      return isRecordAccepted(sourceEvent);            
    }
    throw new ComplexEventException("unkown type of event");
  }
    
  /**
   * A record with no result is rejected. Otherwise the two filters are combined with OR: if the
   * all-logs filter rejects and the log filter accepts, the record is accepted, and with neither
   * filter present it is rejected.
   */
  public boolean isRecordAccepted(SearchDataModelRecordEvent recEvent){
    if (recEvent.getRecResult() != null) {
      QueryFilter allFilter = getFilter();
      QueryFilter logFilter = getFilterByLog(recEvent.getRecResult().getLogId());
      if (allFilter != null || logFilter != null) {
        if (allFilter != null && allFilter.isRecordAccepted(recEvent.getRecResult().getRecord()) || 
            logFilter != null && logFilter.isRecordAccepted(recEvent.getRecResult().getRecord())) {          
            return true;
        }
      }
    }
    return false;
  }  
}
