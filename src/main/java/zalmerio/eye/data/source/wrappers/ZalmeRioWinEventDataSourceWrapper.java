/*
 * Wraps a Windows event log source and accepts only WinEventRecordBuilder record builders. When
 * such a builder is set, its default pattern becomes the log record pattern. Metadata and the last
 * reference are both found by moving the source to its end, reading the reference there, and
 * moving back to the earlier position. Two metadata objects count as equal when their end
 * reference keys match.
 */
package zalmerio.eye.data.source.wrappers;

import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmeRioWinEventDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper {

  protected String logRecPattern = null;

  public ZalmeRioWinEventDataSourceWrapper() {
  }

  public ZalmeRioWinEventDataSourceWrapper(LinearDataSource lds) {
    super(lds);
  }
  public WinEventDataSource getWinEventDataSource() {
    LinearDataSource ds;
    if ((ds = getDataSource()) != null
        && ds instanceof WinEventDataSource) {
      return (WinEventDataSource)ds;
    }
    return null;
  }

  public WinEventRecordBuilder getWinEventRecBuilder() {
    if (recBuilder instanceof WinEventRecordBuilder)
      return (WinEventRecordBuilder)recBuilder;
    return null;
  }

  /**
   * Other builder types are ignored and leave recBuilder and the pattern unchanged. setRecBuilder
   * routes here, and getRecBuilder returns null if the stored builder is of another type.
   */
  public void setWinEventRecBuilder(LinearRecordBuilder recBuilder) {
    if (recBuilder instanceof WinEventRecordBuilder) {
      this.recBuilder = recBuilder;
      setLogRecPattern(((WinEventRecordBuilder)recBuilder).getDefaultPattern());
    }
  }

  public LinearRecordBuilder getRecBuilder() {
    return getWinEventRecBuilder();
  }

  public void setRecBuilder(LinearRecordBuilder recBuilder) {
    setWinEventRecBuilder(recBuilder);
  }

  public void updateLastModified() {
  }

  public String getLogRecPattern() {
    return logRecPattern;
  }

  public void setLogRecPattern(String logRecPattern) {
    this.logRecPattern = logRecPattern;
  }

  /**
   * Builds metadata for the end reference with null and -1 as the other arguments, then restores
   * the original position in finally. If the first getRef fails, no restore happens. The result is
   * null on failure or when no event source is wrapped.
   */
  public DataSourceMetaData getMetaData() {
    WinEventDataSource ds = getWinEventDataSource();
    DataSourceMetaData metaData = null;
    if (ds != null) {
      DataReference orgRef = null;
      try {
        orgRef = ds.getRef();
        ds.goEnd();
        DataReference ref = ds.getRef();
        metaData = ds.getMetaData(null, ref, -1l);
      } catch (Exception e) {
        log.error("Failed to get win event meta data", e);
      } finally {
        if (orgRef != null) {
          try {
            ds.goToByRef(orgRef);
          } catch (Exception e) {
            log.error("Failed to reset win event data reference " + orgRef.getKey(), e);
          }
        }
      }
    }
    return metaData;
  }

  /**
   * Null metadata or a null end key on either side gives false. Two equal non-null keys give true,
   * because compareTo returns 0.
   */
  public boolean metaDatasEqual(DataSourceMetaData md1, DataSourceMetaData md2) {
    if (md1 == null || md2 == null)
      return false;
    String endRefKey1 = md1.getEndRefKey();
    String endRefKey2 = md2.getEndRefKey();
    if (endRefKey1 != null && endRefKey2 != null)
      return endRefKey1.compareTo(endRefKey2) == 0;
    return false;
  }

  public String getDataSourceName() {
    return null;
  }

  /**
   * Uses the same save, move-to-end and restore steps as getMetaData, but returns the end
   * reference itself. It is null on failure.
   */
  public DataReference getLastDataReference() {
    WinEventDataSource ds = getWinEventDataSource();
    DataReference ref = null;
    if (ds != null) {
      DataReference orgRef = null;
      try {
        orgRef = ds.getRef();
        ds.goEnd();
        ref = ds.getRef();
      } catch (Exception e) {
        log.error("Failed to get win event meta data", e);
      } finally {
        if (orgRef != null) {
          try {
            ds.goToByRef(orgRef);
          } catch (Exception e) {
            log.error("Failed to reset win event data reference " + orgRef.getKey(), e);
          }
        }
      }
    }
    return ref;
  }
}
