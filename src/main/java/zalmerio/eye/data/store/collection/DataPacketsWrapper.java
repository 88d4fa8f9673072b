/*
 * Carries one batch of data packets read from a single source as one queued item, together with a
 * sequence id, source metadata, start and end references, a reader status and an error message.
 * The reader status is a plain int that the isReader methods compare against the five status
 * constants. The adapter's reader thread pushes these wrappers onto the queue it shares with the
 * parser. The packet list is handed out and replaced by reference, so every holder of it sees the
 * same list.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.data.DataPacket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class DataPacketsWrapper extends StoreCollectionQueuedData implements Serializable {

  private static final long serialVersionUID = 277306327522320784L;

  /**
   * Status codes kept in the status field and tested with == by the isReader and setReader methods
   * below.
   */
  public static int READER_OK_STATUS = 0;

  public static int READER_FAILED_STATUS = 1;
  
  public static int READER_STOPPED_STATUS = 2;
  
  public static int READER_COMPLETE_OK_STATUS = 3;
  
  public static int READER_COMPLETE_WITH_ERRORS_STATUS = 4;
  
  public static final String DATA_PACKET_WRAPPER_TYPE = "DataPacketWrapper";
  
  protected long seqId;
  
  protected List dataPackets = new ArrayList();
  
  protected DataSourceMetaData metaData;
  
  protected DataReference startRef;
  
  protected DataReference endRef;
  
  /**
   * A new wrapper starts in the OK status, which is not a completion state, so isReaderComplete
   * stays false until one of the completion setters runs.
   */
  protected int status = READER_OK_STATUS;
  
  protected String errorMessage = null;
  
  public DataPacketsWrapper(String sourceId)
  {
    this.sourceId = sourceId;
  }
  
  public DataPacketsWrapper(String sourceId, int status)
  {
    this.sourceId = sourceId;
    this.status = status;
  }
  
  /**
   * The given list becomes the packet list itself, so later addDataPacket calls append to the
   * caller's list; passing null leaves no list for addDataPacket, getSize or clear to use.
   */
  public DataPacketsWrapper(String sourceId, List dataPackets, DataReference startRef)
  {
    this.sourceId = sourceId;
    this.dataPackets = dataPackets;
    this.startRef = startRef;
  }
  
  public void addDataPacket(DataPacket dataPacket)
  {
    dataPackets.add(dataPacket);
  }
  
  /**
   * Past the end returns null instead of throwing, e.g. with 2 packets position 2 gives null; a
   * negative position is not checked and goes straight to the list's get.
   */
  public DataPacket getDataPacket(int position)
  {
    if(position < dataPackets.size())
      return (DataPacket)dataPackets.get(position);
    return null;
  }

  public String getType() {
    return DATA_PACKET_WRAPPER_TYPE;
  }

  public void setReaderCompleteOkStatus()
  {
    setStatus(READER_COMPLETE_OK_STATUS);
  }
  
  public boolean isReaderCompleteOk()
  {
    return status == READER_COMPLETE_OK_STATUS;
  }
  
  public void setReaderFailedStatus()
  {
    setStatus(READER_FAILED_STATUS); 
  }

  public boolean isReaderFailed()
  {
    return status == READER_FAILED_STATUS;
  }
  
  public boolean isReaderCompleteWithErrors()
  {
    return status == READER_COMPLETE_WITH_ERRORS_STATUS;
  }
  
  public boolean isReaderStopped()
  {
    return status == READER_STOPPED_STATUS;
  }
  
  public void setReaderStopped()
  {
    setStatus(READER_STOPPED_STATUS);
  }
  
  /**
   * Complete-ok, complete-with-errors and stopped all count as finished; failed does not, so a
   * failed wrapper reports neither complete nor OK.
   */
  public boolean isReaderComplete()
  {
    return isReaderCompleteOk() || isReaderCompleteWithErrors() || isReaderStopped();
  }

  public void setReaderCompleteWithErrorsStatus()
  {
    setStatus(READER_COMPLETE_WITH_ERRORS_STATUS);
  }

  public int getSize() {
    return dataPackets.size();
  }

  /**
   * Empties the list in place, so a list obtained earlier from getDataPackets is emptied too.
   */
  public void clear() {
    dataPackets.clear();
  }
  
  public String getDescription()
  {
    // The status appears as its raw number, e.g. "status = 3" for complete OK.
    return "Type: " + getType() + ", source: " + getSourceId() + ", number of data packets: " + getSize() + ", status = " + status;
  }

  public long getSeqId() {
    return seqId;
  }

  public void setSeqId(long seqId) {
    this.seqId = seqId;
  }

  public List getDataPackets() {
    return dataPackets;
  }

  public void setDataPackets(List dataPackets) {
    this.dataPackets = dataPackets;
  }

  public DataSourceMetaData getMetaData() {
    return metaData;
  }

  public void setMetaData(DataSourceMetaData metaData) {
    this.metaData = metaData;
  }

  public DataReference getStartRef() {
    return startRef;
  }

  public void setStartRef(DataReference startRef) {
    this.startRef = startRef;
  }

  public DataReference getEndRef() {
    return endRef;
  }

  public void setEndRef(DataReference endRef) {
    this.endRef = endRef;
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
