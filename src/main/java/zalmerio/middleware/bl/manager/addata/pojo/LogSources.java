/*
 * Serializable wrapper for an array of LogSource values; the getter and setter pass the array
 * reference through unchanged.
 */
package zalmerio.middleware.bl.manager.addata.pojo;

import java.io.Serializable;
import java.util.Collection;

public class LogSources implements Serializable {

  private static final long serialVersionUID = -663544634605562826L;

  /**
   * Null until setSources is called.
   */
  private LogSource[] sources;

  public LogSource[] getSources() {
    return sources;
  }

  public void setSources(LogSource[] sources) {
    this.sources = sources;
  }

  public void addSources(Collection<LogSource> logSources) {

  }

}
