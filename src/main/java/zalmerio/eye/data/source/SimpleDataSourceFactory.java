/*
 * Factory whose single setting is a data source name, saved to and read from the dataSourceName
 * XML attribute and used as the key under the "DATA_SOURCE" category when the configuration's
 * class resource manager creates the DataSource.
 */
package zalmerio.eye.data.source;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class SimpleDataSourceFactory extends DataSourceFactory {
  private static final long serialVersionUID = -3297791458150664268L;
  protected static final String DATA_SOURCE_NAME_ATT = "dataSourceName";
  
  protected String dataSourceName;
  
  public SimpleDataSourceFactory() {
    super();
  }

  public SimpleDataSourceFactory(String dsn) {
    super();
    setDataSourceName(dsn);
  }

  public void setConfiguration(Element e) {
    // The name is assigned before the base class reads its own settings from the same element; a
    // missing attribute gives an empty name under DOM rules.
    setDataSourceName(e.getAttribute(DATA_SOURCE_NAME_ATT));
    super.setConfiguration(e);
  }

  public Element getConfiguration(Document doc) {
    Element e = super.getConfiguration(doc);
    e.setAttribute(DATA_SOURCE_NAME_ATT, dataSourceName);
    return e;
  }

  public void setDataSourceName(String dsn) {
    dataSourceName = dsn;
  }

  public String getDataSourceName() {
    return dataSourceName;
  }

  /**
   * Cast to DataSource, so the object registered under this key must implement it.
   */
  public DataSource createBasicDataSource() {
    return (DataSource) (Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_SOURCE",
        getDataSourceName()));
  }
  
  public void getLogInfoCache(LogManagerInfoCache lmic, StringBuffer buff) {
      // Writes "dsf:<name>;" into the cache key buffer, for example "dsf:web;" when the name is
      // "web".
      buff.append("dsf:").append(getDataSourceName()).append(";");
  }
}
