/*
 * Feeds records from a remote log browser into the wrapper in batches. init resolves the
 * ProxyLogBrowser for the wrapper's id through SiteManagment, adopts its linear data source and
 * sets view mode 6 on it. getNextRecord hands out records from a buffer. When the buffer is
 * missing or used up, updateBuffer queries a new batch and saves the source's reference as
 * lastRef. Metadata, name, last reference and comparator are all null here.
 */
package zalmerio.eye.data.source.wrappers;

import java.util.Comparator;
import java.util.List;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.ProxyLogBrowser;

public class ZalmeRioRemoteDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper {

  /**
   * Passed as the first argument to createQuery for every batch fetch.
   */
  protected int leapSize = 500;
  protected ProxyLogBrowser remoteLbm;
  protected LogRecord[] records;
  /**
   * Index of the next record to return. Reaching records.length triggers a refetch.
   */
  protected int pos = -1;

  public ZalmeRioRemoteDataSourceWrapper() {
  }

  public ZalmeRioRemoteDataSourceWrapper(LinearDataSource lds) {
    super(lds);
  }

  /**
   * Does nothing without an lbm id. The browser is looked up only while remoteLbm is null, but
   * view mode 6 is reapplied on every call. Lookup failures are logged.
   */
  public void init() {
    if (getLbmId() != null) {
      try {
        if (remoteLbm == null) {
          this.remoteLbm = (ProxyLogBrowser) SiteManagment.getInstance().getLogBrowserManager(getLbmId());
          if (remoteLbm != null)
            setLds(remoteLbm.getLinearDataBuilder().getLinearDataSource());
        }
        if (remoteLbm != null)
          remoteLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
      } catch (Exception e) {
        log.error("Failed to get log browsing manager " + getLbmId(), e);
      }
    }
  }

  public void dispose() {
    super.dispose();
    if (remoteLbm != null) {
      this.remoteLbm.dispose();
    }
  }

  public ProxyLinearDataSource getProxyLinearDataSource() {
    LinearDataSource ds;
    if ((ds = getDataSource()) != null
        && ds instanceof ProxyLinearDataSource) {
      return (ProxyLinearDataSource)ds;
    }
    return null;
  }

  public void gotoStart() {
    if (lds != null) {
      try {
        lds.goStart();
      } catch (Exception e) {
        log.error("Failed to goto start " + lds, e);
      }
    }
  }

  public void updateLastModified() {
  }

  protected zalmerio.eye.data.Record getNextRecord() {
    // Example: a 500-record buffer with pos 500 refetches. An empty result gives a zero-length
    // array with pos 0, so the second check fails and the method returns null.
    if (records == null || pos == records.length) {
      updateBuffer();
    }
    if (records != null && pos != records.length)
      return records[pos++];
    return null;
  }

  protected void updateBuffer() {
    if (remoteLbm == null)
      init();
    if (remoteLbm == null)
      return;
    LinearDataQuery query = remoteLbm.createQuery(leapSize, 0);
    query.setAddOriginalDataToResult(true);
    RecordsMaskTableModel model = remoteLbm.getEntries(query);
    if (model != null) {
      List recordsList = model.getRecords();
      if (recordsList != null) {
        // The cast needs every list element to be a LogRecord. pos is reset so reading restarts at
        // the batch's first record.
        records = (LogRecord[]) recordsList.toArray(recordsList.toArray(new LogRecord[recordsList.size()]));
        pos = 0;
        try {
          lastRef = lds.getRef();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return;
      }
    }
    // Reached when there is no model or no record list, so getNextRecord returns null.
    records = null;
  }

  public DataReference getLastRefFromRecordBuilder() {
    return lastRef;
  }

  public DataSourceMetaData getMetaData() {
    return null;
  }

  public String getDataSourceName() {
    return null;
  }

  public DataReference getLastDataReference() {
    return null;
  }

  public Comparator getDataRefComparator() {
    return null;
  }



}
