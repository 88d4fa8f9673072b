/*
 * Reports the outcome of one parser step: a key, the log record persistencies wrappers produced,
 * one of eight status codes and an error message. The adapter's parser thread sleeps and polls
 * again while the status is waiting-for-data, and otherwise pushes every returned wrapper to the
 * writer queue. The status field has no initializer, so a new response starts at zero, STATUS_NA.
 */
package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.List;

public class DataSourceResultsParserResponse {
  
  public static final int STATUS_NA = 0;
  
  public static final int STATUS_INITIALIZING = 1;
  
  public static final int STATUS_PARSING = 2;
  
  public static final int STATUS_WAITING_FOR_DATA_TO_PARSE = 3;
  
  public static final int STATUS_FINISHED_PARSING = 4;
  
  public static final int STATUS_FINALIZING = 5;
  
  public static final int STATUS_OK = 6;
  
  public static final int STATUS_ERROR = 7;
  
  protected String key;
  
  protected List<LogRecordPersistenciesWrapper> logRecordPersistenciesWrappers = new ArrayList<LogRecordPersistenciesWrapper>();
  
  protected int status;
  
  protected String errorMessage = null;
  
  /**
   * Duplicates, as judged by the list's contains and so by equals, are skipped, so adding the same
   * wrapper twice leaves one entry; each add scans the whole list.
   */
  public void addLogRecordPersistenciesWrapper(LogRecordPersistenciesWrapper wrapper)
  {
    if(!logRecordPersistenciesWrappers.contains(wrapper))
      logRecordPersistenciesWrappers.add(wrapper);
  }
  
  public void clearWrappersList()
  {
    logRecordPersistenciesWrappers.clear();
  }

  public boolean isOk() {
    return status == STATUS_OK;
  }
  
  public void setOk()
  {
    setStatus(STATUS_OK);
  }

  public boolean isError() {
    return status == STATUS_ERROR;
  }
  
  /**
   * Sets the status and the message together, so isError is true and getErrorMessage explains it
   * after one call.
   */
  public void setError(String errorMessage)
  {
    setStatus(STATUS_ERROR);
    setErrorMessage(errorMessage);
  }
  
  public boolean isParsing()
  {
    return status == STATUS_PARSING;
  }
  
  public void setParsing()
  {
    setStatus(STATUS_PARSING);
  }
  
  public boolean isWaitingForDataToParse()
  {
    return status == STATUS_WAITING_FOR_DATA_TO_PARSE;
  }

  public void setWaitingForDataToParse()
  {
    setStatus(STATUS_WAITING_FOR_DATA_TO_PARSE);
  }
  
  /**
   * There is no dedicated setter for this state; it is reached only through
   * setStatus(STATUS_FINISHED_PARSING).
   */
  public boolean isFinishedParsing()
  {
    return status == STATUS_FINISHED_PARSING;
  }

  public String getKey() {
    return key;
  }


  public void setKey(String key) {
    this.key = key;
  }


  public List<LogRecordPersistenciesWrapper> getLogRecordPersistenciesWrappers() {
    return logRecordPersistenciesWrappers;
  }


  /**
   * Replaces the list by reference; addLogRecordPersistenciesWrapper and clearWrappersList then
   * act on the caller's list.
   */
  public void setLogRecordPersistenciesWrappers(List<LogRecordPersistenciesWrapper> logRecordPersistenciesWrappers) {
    this.logRecordPersistenciesWrappers = logRecordPersistenciesWrappers;
  }


  public int getStatus() {
    return status;
  }


  public void setStatus(int status) {
    this.status = status;
  }


  public String getErrorMessage() {
    return errorMessage;
  }


  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

}
