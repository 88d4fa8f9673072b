/*
 * Serves a fixed array of records as a log data source, using an index cursor in place of a file
 * position. nextRecord and prevRecord move the cursor, goStart and goEnd set it to either end, and
 * goToByRef and getRef turn it into and out of file-style references whose line number and pointer
 * are both the array index. Comparators and reference builders come from a fresh FileDataSource,
 * so these references order and parse like file references.
 */
package zalmerio.eye.data.log.records;

import java.io.File;
import java.util.Comparator;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

public class LogRecordsDataSource extends LogDataSource {
  private static final long serialVersionUID = -6365554429716169423L;

  protected Record[] records = null;
  /**
   * Index of the next record nextRecord returns; ranges from 0 to records.length.
   */
  protected int location = 0;

  public LogRecordsDataSource() {
    records = new Record[0];
  }

  /**
   * A null array leaves records null rather than empty, and the stepping methods and getSize treat
   * that as having no records.
   */
  public LogRecordsDataSource(Record[] _records) {
    if (_records != null) {
      records = _records;
    }
  }

  public String getID() {
    return "recordsDataSource";
  }

  public String getName() {
    return "recordsDataSource";
  }

  /**
   * Returns the record at the cursor and then advances it; at the end the cursor stays at
   * records.length and null comes back.
   */
  public Record nextRecord() {
    if (records == null || records.length == 0 || location == records.length) {
      return null;
    }
    Record rec = records[location];
    location++;
    return rec;
  }

  public Record prevRecord() {
    // At location 0 nothing is before the cursor, so null is returned.
    if (records == null || records.length == 0 || location <= 0) {
      return null;
    }
    // Steps back before reading, so after nextRecord the first call returns the record just
    // returned, as in a file read backward.
    location--;
    return records[location];
  }

  public LogDataSourceResult nextLogResult() throws Exception {
    return null;
  }

  public LogDataSourceResult prevLogResult() throws Exception {
    return null;
  }

  public void goToByRef(DataReference ref) throws Exception {
    int loc = ((FileDataReference)ref).getLineNumber();
    // An index outside 0 to length minus 1 is ignored and the cursor stays where it was, so
    // goToByRef cannot be used to jump to the end position.
    if (loc >= 0 && loc < records.length) {
      location = loc;
    }
  }

  public DataReference getRef() throws Exception {
    return createDataReference(location);
  }

  /**
   * Both the line number and the pointer hold the array index, which lets the file comparator
   * order these references.
   */
  protected DataReference createDataReference(int lineNumber) {
    FileDataReference ref = new FileDataReference();
    ref.setLineNumber(lineNumber);
    ref.setPointer(lineNumber);
    return ref;
  }

  public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
    FileDataReference fileRefFrom = (FileDataReference)from;
    FileDataReference fileRefTo = (FileDataReference)to;

    // A null lower bound means the first record and a null upper bound means one past the last.
    // For example, from 2 to 7 gives 2 + 5 / 2 = 4.
    int lineFrom = (fileRefFrom == null) ? 0 : fileRefFrom.getLineNumber();
    int lineTo = (fileRefTo == null) ? records.length : fileRefTo.getLineNumber();
    if (lineTo >= lineFrom) {
      int lineMiddle = lineFrom + (lineTo - lineFrom) / 2;
      // When the bounds are adjacent or equal, as with 4 and 5, the middle rounds down to the
      // lower bound and the original reference comes back instead of a new one.
      if (lineMiddle == lineFrom) {
        return from;
      }
      return createDataReference(lineMiddle);
    }
    // The bounds may arrive reversed: from 7 to 2 gives 2 + 5 / 2 = 4, measured from the smaller
    // line.
    int lineMiddle = lineTo + (lineFrom - lineTo) / 2;
    if (lineMiddle == lineTo) {
      return to;
    }
    return createDataReference(lineMiddle);
  }

  public void dispose() {
    // After this, the stepping methods return null and getSize returns 0.
    records = null;
  }

  public void goStart() throws Exception {
    location = 0;
  }

  public void goEnd() throws Exception {
    if (records == null) {
      return;
    }
    // Past the last record, so prevRecord returns the last one and nextRecord returns null.
    location = records.length;
  }

  public Comparator getDataRefComparator() {
    FileDataSource fd = new FileDataSource();
    return fd.getDataRefComparator();
  }

  public File[] getDataAsFiles() {
    return new File[0];
  }

  public DataReferenceBuilder getDataReferenceBuilder() {
    FileDataSource fd = new FileDataSource();
    return fd.getDataReferenceBuilder();
  }

  public void setRootDirectory(File rootDirectory) {
  }

  public JobStatus getJobStatus() {
    return null;
  }

  public long getSize() {
    if (records == null) {
      return 0;
    }
    return records.length;
  }
}
