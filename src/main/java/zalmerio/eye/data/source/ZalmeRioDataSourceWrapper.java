/*
 * Abstract base for wrappers around linear data sources, with a static factory that picks the
 * wrapper class from the concrete source's class name. Subclasses supply lifecycle, navigation,
 * metadata and size operations; the base class gives defaults that treat the wrapper as having one
 * data source, handed out once by getNextDataSource, with no change detection and all metadata
 * considered equal. The protected flags and timestamp are shared state that subclasses update.
 */
package zalmerio.eye.data.source;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.wrappers.ZalmeRioLinearDataSourceWrapper;
import zalmerio.eye.util.Configurator;

public abstract class ZalmeRioDataSourceWrapper {
  /**
   * Maps data source class names to wrapper class names; besides six concrete entries it holds a
   * "default" entry that the factory below never looks up itself.
   */
  protected static final HashMap dataSourceClassKeys = new HashMap();

  static {
    dataSourceClassKeys.put("default", "zalmerio.eye.data.source.wrappers.ZalmeRioMultiFilesDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.files.MultiFilesDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioMultiFilesDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.db.OnlineDBDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioDBOnlineDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.xml.XMLElementDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioXMLDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.data.log.winevent.WinEventDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioWinEventDataSourceWrapper");
    dataSourceClassKeys.put("zalmerio.eye.remote.ProxyLinearDataSource", "zalmerio.eye.data.source.wrappers.ZalmeRioRemoteDataSourceWrapper");
  }
  
  protected static final Logger log = Logger.getLogger(ZalmeRioDataSourceWrapper.class);
  
  /**
   * Returns null for a null source or an unmapped class; otherwise creates the mapped wrapper by
   * reflection, and the cast requires that wrapper to extend ZalmeRioLinearDataSourceWrapper.
   */
  public static ZalmeRioLinearDataSourceWrapper createInstanceByDataSource(LinearDataSource lds, String lbmId) {
    if (lds == null) {
      return null;
    }
    
    // Lookup uses the exact runtime class name, so a subclass of a mapped data source gets no
    // wrapper and the method returns null.
    String className = (String)dataSourceClassKeys.get(lds.getClass().getName());

    if ((className == null) || (className.length() == 0)) {
      return null;
    }
    
    ZalmeRioLinearDataSourceWrapper cds = (ZalmeRioLinearDataSourceWrapper) Configurator.createInstance(className);
    
    // Background use is switched off on the source before it is attached to the new wrapper.
    lds.setAllowUseInBackground(false);
    cds.setLds(lds);
    cds.setLbmId(lbmId);
    
    return cds;
  }
 
  public abstract void init();
  
  public abstract void dispose();
  
  public abstract void update(boolean updateFromServer);
    
  public abstract void gotoStart();
  
  public abstract DataReference getRef();

  public abstract void setDataViewMode(int dataViewMode);
  
  public abstract void setCompleteDataRefInfo();
  
  public abstract boolean useFileNamesMapper();
  
  public abstract boolean setFileDataSourceCacheMetadata(boolean isCache);

  public abstract void close();
  
  public abstract long getTotalSize();

  public abstract LinearDataSource getDataSource();
  
  public abstract DataSourceMetaData getMetaData();

  public abstract String getDataSourceName();

  public abstract DataReference getLastDataReference();

  public abstract void updateLastModified();

  /**
   * needToUpdate reports true until a subclass sets updated; lastModified stays -1 until
   * setLastModified or a subclass assigns it.
   */
  protected boolean updated = false;
  protected boolean dataSourceUsed = false;
  protected long lastModified = -1;
  protected long count = 0;

  public boolean useMetaData() {
    return true;
  }

  public boolean needToUpdate() {
    return !updated;
  }
  
  /**
   * The metadata and the set of mapped sources are ignored; the wrapper's single data source is
   * returned.
   */
  public DataSource getDataSourceByMetaData(DataSourceMetaData ndsmd, HashSet mappedDataSources) {
    return getDataSource();
  }
  
  /**
   * First call returns the data source and sets dataSourceUsed, later calls return null, so a loop
   * calling until null visits the single source exactly once.
   */
  public LinearDataSource getNextDataSource() {
    if (dataSourceUsed) {
      return null;
    } else {
      dataSourceUsed = true;
      return getDataSource();
    }
  }

  public LinearDataSource getCurrentDataSource() {
    return getDataSource();
  }
  
  public LinearDataSource getDataSourceByName(String dsName) {
    return null;
  }
  
  /**
   * Only LogDataSourceResult carries a total position; a null result or any other result type
   * yields 0.
   */
  public long getPosition(DataSource ds, DataSourceResult dsr) {
    if ((dsr != null) && (dsr instanceof LogDataSourceResult)) {
      return ((LogDataSourceResult)dsr).getTotalPosition();
    } else {
      return 0;
    }
  }
  
  public boolean dsChanged() {
    return false;
  }
  
  public boolean isChanged() {
    return false;
  }
  
  public void updateDs() {
    
  }
  
  public boolean validateDs() {
    return true;
  }
  
  public boolean metaDatasEqual(DataSourceMetaData md1, DataSourceMetaData md2) {
    return true;
  }
  
  /**
   * Delegates to the wrapped data source, so the comparator depends on what getDataSource returns.
   */
  public Comparator getDataRefComparator() {
    return getDataSource().getDataRefComparator();
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
