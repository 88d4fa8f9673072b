/*
 * Wraps an in-memory array of records so it can be read as a linear record source. The
 * constructors build a LogRecordsDataSource, and the stepping methods pass straight to its
 * nextRecord and prevRecord, so both move one shared cursor.
 */
package zalmerio.eye.data.log.records;

import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.source.LinearDataSource;

public class LogRecordsContainer extends LinearRecordBuilder {
  /**
   * Owns the single cursor, so forward and backward calls interleave over the same position.
   */
  private LogRecordsDataSource ds;

  public LogRecordsContainer() {
    ds = new LogRecordsDataSource();
  }

  public LogRecordsContainer(Record[] records) {
    ds = new LogRecordsDataSource(records);
  }

  public Record buildRecordFromStringData(String stringData) {
    return null;
  }

  public LinearDataSource getLinearDataSource() {
    return ds;
  }

  public Record buildNextRecord() {
    return ds.nextRecord();
  }

  public Record buildPrevRecord() {
    return ds.prevRecord();
  }

  public void setConfiguration(Element elem, LbmRequest lbmRequest) {
  }
}
