/*
 * Identifies a stored event by block id, internal block id and event id, and extends the stored
 * base reference. References are written into string keys and read back from them, and a
 * reference's data version can be checked against a log's. Compared with the standalone
 * comparator, compareToDataRef orders by data version first, unless a configuration property makes
 * differing versions count as equal.
 */
package zalmerio.eye.data.log.store;

import java.util.StringTokenizer;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.data.source.DataReference;

public class StoreFileDataReference extends StoreDataReference {
  private static final long serialVersionUID = -7316356440007641572L;
  protected String segmentId;

  protected long blockId;
  protected int internalBlockId;
  protected int eventId;

  public StoreFileDataReference() {
  }

  public StoreFileDataReference(int lbmDataVersion, long uid, long blockId, int internalBlockId, int eventId) {
    this.lbmDataVersion = lbmDataVersion;
    this.uid = uid;
    this.blockId = blockId;
    this.internalBlockId = internalBlockId;
    this.eventId = eventId;
  }

  protected String getKeyParameters(){
    // The version and the three ids follow the parent's key parameters in that order; initFromKey
    // reads them back in the same order after the parent takes its own tokens.
    StringBuffer result = new StringBuffer(super.getKeyParameters());
    addParameterToKey(result, String.valueOf(getLbmDataVersion()));
    addParameterToKey(result, String.valueOf(getBlockId()));
    addParameterToKey(result, String.valueOf(getInternalBlockId()));
    addParameterToKey(result, String.valueOf(getEventId()));
    return result.toString();
  }

  public void initFromKey(StringTokenizer tokens){
    super.initFromKey(tokens);
    int count = tokens.countTokens();
    // Four or more remaining tokens mean the key carries a version first, as in "2 10 3 7", giving
    // version 2, block 10, internal 3 and event 7. Three tokens, as in "10 3 7", set version 1 and
    // read the same ids.
    if(count >= 4){
      setLbmDataVersion(Integer.parseInt(tokens.nextToken()));
    } else {
      setLbmDataVersion(1);
    }
    setBlockId(Long.parseLong(tokens.nextToken()));
    setInternalBlockId(Integer.parseInt(tokens.nextToken()));
    setEventId(Integer.parseInt(tokens.nextToken()));
  }

  public static StoreFileDataReference createStoreFileDataReference(String refKey){
    if(refKey == null){
      return null;
    }
    // Gives null for a null key or for any key that builds a different kind of reference.
    DataReference sourceRef = DataReference.createInstanceFromKey(refKey);
    if(sourceRef instanceof StoreFileDataReference){
      return (StoreFileDataReference)sourceRef;
    }
    return null;
  }

  /**
   * Returns true only when the versions are equal, or when the
   * data.store.refs.ignoreDataVersionMatch property is true. A null log info always gives false.
   */
  public boolean dataVersionMatch(LogInfo logInfo){
    if(logInfo == null){
      return false;
    }
    int logInfoDataVersion = logInfo.getDataVersion();
    if(logInfoDataVersion < lbmDataVersion){
      // A log version below the reference's is logged as fatal with a new Throwable to record the
      // call stack, but the method still returns normally.
      log.fatal("Log info data version " + logInfoDataVersion + " of log " + logInfo.getLbmNameAndId() + " is smaller than lbm data version " + lbmDataVersion, new Throwable());
    }
    boolean result = (lbmDataVersion == logInfoDataVersion);
    if(!result && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.refs.ignoreDataVersionMatch", false)){
      result = true;
    }
    return result;
  }


  public int compareToDataRef(StoreFileDataReference storeFileDataRef){
    int lbmDataVersion = getLbmDataVersion();
    int dataRefLbmDataVersion = storeFileDataRef.getLbmDataVersion();
    // With this property set, the other reference's version is taken as equal to this one, so
    // ordering falls through to the block ids. For example, version 2 block 5 against version 1
    // block 9 gives 1 by default and -1 with the property.
    if(lbmDataVersion != dataRefLbmDataVersion && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.compareToDataRef.ignoreDataVersionMatch", false)){
      dataRefLbmDataVersion = lbmDataVersion;
    }

    if(lbmDataVersion > dataRefLbmDataVersion){
      return 1;
    } else if(lbmDataVersion < dataRefLbmDataVersion){
      return -1;
    }

    long blockId = getBlockId();
    long dataRefBlockId = storeFileDataRef.getBlockId();
    if(blockId > dataRefBlockId){
      return 1;
    } else if(blockId < dataRefBlockId){
      return -1;
    }

    int internalBlockId = getInternalBlockId();
    int dataRefInternalBlockId = storeFileDataRef.getInternalBlockId();
    if(internalBlockId > dataRefInternalBlockId){
      return 1;
    } else if(internalBlockId < dataRefInternalBlockId){
      return -1;
    }

    int eventId = getEventId();
    int dataRefEventId = storeFileDataRef.getEventId();
    if(eventId > dataRefEventId){
      return 1;
    } else if(eventId < dataRefEventId){
      return -1;
    }

    return 0;
  }

  public String getSegmentId() {
    return segmentId;
  }

  public void setSegmentId(String segmentId) {
    this.segmentId = segmentId;
  }

  public long getBlockId() {
    return blockId;
  }

  public void setBlockId(long blockId) {
    this.blockId = blockId;
  }

  public int getInternalBlockId() {
    return internalBlockId;
  }

  public void setInternalBlockId(int internalBlockId) {
    this.internalBlockId = internalBlockId;
  }

  public int getEventId() {
    return eventId;
  }

  public void setEventId(int eventId) {
    this.eventId = eventId;
  }
}
