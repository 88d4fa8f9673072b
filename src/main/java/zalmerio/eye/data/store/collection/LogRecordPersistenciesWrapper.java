/*
 * Holds one batch of log record persistencies produced by the parser for a single source, with a
 * running total of their data sizes, a parser status, an error message and a flag telling whether
 * any entry was new data. The adapter's parser thread pushes these to the writer queue and stops
 * once one reports isParserComplete. The add and remove methods keep dataSize in step with the
 * list; clear, setRecordPersistencies and setDataSize touch only one of the two, so a caller using
 * them must adjust the other. isEmpty treats a wrapper as empty only when it has no entries and no
 * new-data flag.
 */
package zalmerio.eye.data.store.collection;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.log.LogRecordPersistency;

public class LogRecordPersistenciesWrapper extends StoreCollectionQueuedData
{
  
  private static final long serialVersionUID = 2289459560789664908L;

  /**
   * Parser status codes kept in status and tested with == by the isParser methods.
   */
  public static int PARSER_OK_STATUS = 0;

  public static int PARSER_FAILED_STATUS = 1;
  
  public static int PARSER_STOPPED_STATUS = 2;
  
  public static int PARSER_COMPLETE_OK_STATUS = 3;
  
  public static int PARSER_COMPLETE_WITH_ERRORS_STATUS = 4;
  
  public static final String LOG_RECORD_PERSISTENCIES_WRAPPER_TYPE = "LogRecordPersistenciesWrapper";
  
  protected List recordPersistencies = new ArrayList();
  
  /**
   * Starts in the OK status, which isParserComplete does not count as complete.
   */
  protected int status = PARSER_OK_STATUS;
  
  protected String errorMessage = null;
  
  /**
   * Once any added entry is new data, this stays true; no add method resets it.
   */
  protected boolean hasNewData = false;
  
  /**
   * Sum of getDataSize over the entries added through the add methods, e.g. entries of sizes 100
   * and 250 give 350.
   */
  protected long dataSize = 0;
  
  public LogRecordPersistenciesWrapper(String sourceId)
  {
    this.sourceId = sourceId;
  }
  
  public LogRecordPersistenciesWrapper(String sourceId, int status)
  {
    this.sourceId = sourceId;
    this.status = status;
  }
  
  public LogRecordPersistenciesWrapper(String sourceId, List recordPersistencies)
  {
    this.sourceId = sourceId;
    this.recordPersistencies = recordPersistencies;
  }
  
  public void addLogRecordPersistency(LogRecordPersistency logRecordPersistency) throws Exception
  {
    recordPersistencies.add(logRecordPersistency);
    
    dataSize += logRecordPersistency.getDataSize();
  }

  public void addLogRecordPersistency(LogRecordPersistency logRecordPersistency, boolean isNewData, DataSourceResultsParser parser, LogRecord record) throws Exception
  {
    recordPersistencies.add(logRecordPersistency);
    
    dataSize += logRecordPersistency.getDataSize();
    
    // A false isNewData never clears a flag set by an earlier add.
    if(isNewData)
      setHasNewData(true);
  }
  
  /**
   * Removes the last entry and subtracts its size, e.g. 350 minus 250 leaves 100; a null entry is
   * removed and returned without changing dataSize, and an empty list gives null.
   */
  public LogRecordPersistency removeLastLogRecordPersistency() throws Exception
  {
    if (recordPersistencies.size() > 0)
    {
      LogRecordPersistency lastLogRecordPersistency = (LogRecordPersistency) recordPersistencies.remove(recordPersistencies.size() - 1);
      
      if (lastLogRecordPersistency != null)
      {
        dataSize -= lastLogRecordPersistency.getDataSize();
      }
  
      return lastLogRecordPersistency;
    }
    
    return null;
  }
  
  /**
   * Returns the last entry without removing it, or null when there are none.
   */
  public LogRecordPersistency getLastLogRecordPersistency() throws Exception
  {
    if (recordPersistencies.size() > 0)
    {
      return (LogRecordPersistency) recordPersistencies.get(recordPersistencies.size() - 1);
    }
    
    return null;
  }
  
  public LogRecordPersistency getLogRecordPersistency(int position)
  {
    // Past the end returns null instead of throwing; a negative position is not checked and goes
    // to the list's get.
    if(position < recordPersistencies.size())
      return (LogRecordPersistency)recordPersistencies.get(position);
    return null;
  }
  
  /**
   * Merges another wrapper into this one: each of its entries goes through addLogRecordPersistency
   * so dataSize is recomputed from the entries, the other status replaces this one, and the
   * new-data flag is ORed, so true here stays true; a null wrapper changes nothing.
   */
  public void add(LogRecordPersistenciesWrapper wrapper) throws Exception
  {
    if(wrapper != null)
    {
      List<LogRecordPersistency> wrapperPersistencies = wrapper.getRecordPersistencies();
      
      if(wrapperPersistencies.size() > 0)
      {
        for(int i=0;i<wrapperPersistencies.size();i++)
        {
          LogRecordPersistency logRecordPersistency = wrapperPersistencies.get(i);
          addLogRecordPersistency(logRecordPersistency);
        }
      }
      
      setStatus(wrapper.getStatus());
      
      if(!isHasNewData())
        setHasNewData(wrapper.isHasNewData());
    }
  }

  public void setParserFailedStatus()
  {
    setStatus(PARSER_FAILED_STATUS); 
  }
  
  public boolean isParserFailed()
  {
    return status == PARSER_FAILED_STATUS;
  }

  public void setParserCompleteOkStatus()
  {
    setStatus(PARSER_COMPLETE_OK_STATUS);
  }

  public boolean isParserCompleteOk()
  {
    return status == PARSER_COMPLETE_OK_STATUS;
  }
  
  public boolean isParserCompleteWithErrors()
  {
    return status == PARSER_COMPLETE_WITH_ERRORS_STATUS;
  }

  public void setParserCompleteWithErrorsStatus()
  {
    setStatus(PARSER_COMPLETE_WITH_ERRORS_STATUS);
  }
  
  public void setParserStoppedStatus()
  {
    setStatus(PARSER_STOPPED_STATUS);
  }
  
  public boolean isParserStopped()
  {
    return status == PARSER_STOPPED_STATUS;
  }
  
  /**
   * Stopped and failed are not complete, so the adapter's parser thread keeps looping on them.
   */
  public boolean isParserComplete()
  {
    return isParserCompleteOk() || isParserCompleteWithErrors(); 
  }

  public int getSize() {
    return recordPersistencies.size();
  }

  public void clear() {
    recordPersistencies.clear();
  }

  @Override
  public String getType()
  {
    return LOG_RECORD_PERSISTENCIES_WRAPPER_TYPE;
  }
  
  public String getDescription()
  {
    return "Type: " + getType() + ", source: " + getSourceId() + ", number of log record persistencies: " + getSize() + ", status = " + status;
  }

  public List getRecordPersistencies() {
    return recordPersistencies;
  }

  public void setRecordPersistencies(List recordPersistencies) {
    this.recordPersistencies = recordPersistencies;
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

  public boolean isHasNewData() {
    return hasNewData;
  }

  public void setHasNewData(boolean hasNewData) {
    this.hasNewData = hasNewData;
  }

  public long getDataSize() {
    return dataSize;
  }

  public void setDataSize(long dataSize) {
    this.dataSize = dataSize;
  }
  
  /**
   * A wrapper with no entries but the new-data flag set is still not empty.
   */
  public boolean isEmpty()
  {
    return getSize() == 0 && !isHasNewData();
  }
  
}
