/*
 * Collects the options for one index search: the parsed query, the data request it serves,
 * matching flags such as all-words and regular-expression mode, threading, the index step and a
 * JobStatus. Whether the index is used at all comes from the data request, not from a field here.
 */
package zalmerio.eye.search.engine;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.DataSearchQuery;

public class IndexSearchRequest {
  protected DataSearchQuery query = null;
  protected SearchDataRequest dataRequest = null;
  protected boolean findAllWords = false;
  /**
   * Multiple threads are on by default; the other flags default to false and indexStep to -1.
   */
  protected boolean useMultipleThreads = true;
  protected boolean isRegExp = false;
  protected long indexStep = -1;
  protected boolean ignoreUnchanged = false;
  protected boolean keepDocScoresList = false;
  protected JobStatus status = null;
  
  /**
   * Supplies a fresh SearchDataRequest, so dataRequest is non-null unless setDataRequest(null) is
   * called later.
   */
  public IndexSearchRequest(){
    this(new SearchDataRequest());
  }
  
  public IndexSearchRequest(SearchDataRequest dataRequest){
    this.dataRequest = dataRequest;
  }      
  
  public boolean isRegExp(){
    return isRegExp;
  }

  public boolean isFindAllWords() {
    return findAllWords;
  }

  public void setFindAllWords(boolean findAllWords) {
    this.findAllWords = findAllWords;
  }

  public boolean isUseMultipleThreads() {
    return useMultipleThreads;
  }

  public void setUseMultipleThreads(boolean useMultipleThreads) {
    this.useMultipleThreads = useMultipleThreads;
  }

  public DataSearchQuery getQuery() {
    return query;
  }

  public void setQuery(DataSearchQuery query) {
    this.query = query;
  }

  public SearchDataRequest getDataRequest() {
    return dataRequest;
  }

  public void setDataRequest(SearchDataRequest dataRequest) {
    this.dataRequest = dataRequest;
  }

  public void setRegExp(boolean isRegExp){
    this.isRegExp = isRegExp;
  }

  public long getIndexStep(){
    return indexStep;
  }

  public void setIndexStep(long indexStep){
    this.indexStep = indexStep;
  }

  public boolean isIgnoreUnchanged(){
    return ignoreUnchanged;
  }

  public void setIgnoreUnchanged(boolean ignoreUnchanged){
    this.ignoreUnchanged = ignoreUnchanged;
  }
  
  public boolean isKeepDocScoresList(){
    return keepDocScoresList;
  }

  public void setKeepDocScoresList(boolean keepDocScoresList){
    this.keepDocScoresList = keepDocScoresList;
  }

  /**
   * A null data request counts as using the index.
   */
  public boolean isUseIndex(){
    return dataRequest == null ? true : dataRequest.isUseIndex();
  }

  public JobStatus getStatus(){
    return status;
  }

  public void setStatus(JobStatus status){
    this.status = status;
  }
}
