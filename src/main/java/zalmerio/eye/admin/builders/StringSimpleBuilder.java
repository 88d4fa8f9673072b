/*
 * Builds an in-memory log data source from the events array; a null array gives an empty data
 * source rather than a null.
 */
package zalmerio.eye.admin.builders;

import java.io.File;
import java.util.HashMap;

import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.StringsDataSource;

public class StringSimpleBuilder extends SimpleLogBrowserBuilder {

  protected String[] events = null;
  protected transient File file = null;
  protected HashMap UIProperties = new HashMap();

  /**
   * A new StringsDataSource is created on each call, so later setEvents() changes apply to the
   * next build.
   */
  protected LogDataSource createLogDataSource() throws Exception {
      StringsDataSource ds = new StringsDataSource();
      if (events == null) {
          ds.setStrings(new String[0]);
      } else {
          ds.setStrings(events);
      }
      return ds;

  }


  public String[] getEvents() {
    return events;
  }

  public void setEvents(String[] events) {
    this.events = events;
  }

  public HashMap getUIProperties() {
    return UIProperties;
  }


  public File getFile() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }
}
