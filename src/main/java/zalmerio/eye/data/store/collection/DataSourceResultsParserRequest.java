/*
 * Asks the parser for a number of log record persistencies wrappers per call, defaulting to one.
 */
package zalmerio.eye.data.store.collection;

public class DataSourceResultsParserRequest {
  
  protected int logRecordPersistenciesWrappersToCreate = 1;

  public int getLogRecordPersistenciesWrappersToCreate() {
    return logRecordPersistenciesWrappersToCreate;
  }

  public void setLogRecordPersistenciesWrappersToCreate(int logRecordPersistenciesWrappersToCreate) {
    this.logRecordPersistenciesWrappersToCreate = logRecordPersistenciesWrappersToCreate;
  }

}
