package zalmerio.eye.search.engine;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Stored form of cached index search results kept in a shared repository: the time range and step
 * they were computed for (-1 when unset) and, per log id, the wrapper that points at the log's
 * data in the shared repository.
 */
public class MultiIndexSearchCacheResultsWrapper implements Serializable {
  private static final long serialVersionUID = 3309157802643152410L;

  protected long startTime = -1;
  protected long endTime = -1;
  protected long step = -1;

  protected HashMap<String, IndexSearchCacheResultsWrapper> wrappers = null;

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getStep() {
    return step;
  }

  public void setStep(long step) {
    this.step = step;
  }

  public HashMap<String, IndexSearchCacheResultsWrapper> getWrappers() {
    return wrappers;
  }

  public void setWrappers(HashMap<String, IndexSearchCacheResultsWrapper> wrappers) {
    this.wrappers = wrappers;
  }
}
