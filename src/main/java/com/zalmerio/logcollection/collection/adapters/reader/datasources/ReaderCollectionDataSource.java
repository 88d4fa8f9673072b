/*
 * Wraps a single DataSource for collection. A static table maps the class name of a data source to
 * the class name of its collection wrapper, and createInstanceByDataSource builds the wrapper by
 * reflection and attaches the source. Callers then update or rewind the source through the
 * wrapper, take it once through getNextDataSource, and read packets through the abstract
 * getNextPacket that subclasses supply. Exceptions from the wrapped source in update and gotoStart
 * are logged, not thrown.
 */
package com.zalmerio.logcollection.collection.adapters.reader.datasources;

import com.zalmerio.logcollection.collection.CollectionDataSource;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.DataSource;
import com.zalmerio.logcollection.data.DataSourceMetaData;
import com.zalmerio.logcollection.data.DataSourceResult;
import com.zalmerio.logcollection.data.writers.FileWriterInfo;
import com.zalmerio.logcollection.data.writers.WriterInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

import zalmerio.eye.util.Configurator;

public abstract class ReaderCollectionDataSource extends CollectionDataSource
{
  protected static final Logger log = Logger.getLogger(ReaderCollectionDataSource.class);

  /**
   * Keys and values are fully qualified class names. The lookup uses the source's exact runtime
   * class, so a subclass of a listed class gets no wrapper.
   */
  public static HashMap collectionDataSourceClassKeys = null;
  static
  {
    collectionDataSourceClassKeys = new HashMap();
    collectionDataSourceClassKeys.put("zalmerio.eye.data.log.files.MultiFilesDataSource",
      "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionMultiFilesDataSource");
    collectionDataSourceClassKeys.put("zalmerio.eye.data.log.db.OnlineDBDataSource",
      "zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDBOnlineDataSource");
  }

  /**
   * Returns null for a null source or an unmapped class; otherwise instantiates the mapped class
   * by name through Configurator and hands it the source with setDs.
   */
  public static ReaderCollectionDataSource createInstanceByDataSource(DataSource ds)
  {
    if (ds == null)
      return null;

    String className = (String) collectionDataSourceClassKeys.get(ds.getClass().getName());
    if (className == null || className.length() == 0)
      return null;

    ReaderCollectionDataSource cds = (ReaderCollectionDataSource) Configurator.createInstance(className);
    cds.setDs(ds);

    return cds;
  }


  protected DataSource ds;
  protected boolean updated = false;
  /**
   * Set by the first getNextDataSource call so that later calls return null.
   */
  protected boolean dataSourceUsed = false;

  protected long count = 0;

  public ReaderCollectionDataSource(DataSource ds)
  {
	  this.ds = ds;
  }

  public ReaderCollectionDataSource()
  {
    }

  public void update()
  {
    update(false);
  }

  /**
   * With checkIfUpdated true the call is skipped once an earlier update succeeded. updated is set
   * only after ds.update() returns, so a failed update is tried again on the next call.
   */
  public void update(boolean checkIfUpdated)
  {
    if (checkIfUpdated && !needToUpdate())
      return;
    if (ds != null)
    {
      try
      {
        ds.update();
        updated = true;
      }
      catch (Exception e)
      {
        log.error("Failed to update data source " + ds, e);
      }
    }
  }

  public void gotoStart()
  {
	  if (ds != null)
      {
        try
        {
        	ds.goStart();
        }
        catch (Exception e)
        {
          log.error("Failed to goto start " + ds, e);
        }
      }
  }


  public boolean useMetaData()
  {
    return false;
  }

  public boolean needToUpdate()
  {
    return !updated;
  }

  public abstract void setCompleteDataRefInfo();

  public abstract DataPacket getNextPacket(DataSource ds, DataSourceResult dsr);

  public abstract boolean useFileNamesMapper();

  public abstract boolean setFileDataSourceCacheMetadata(boolean cacheMetadata);

  /**
   * Ignores both arguments and returns the one wrapped source.
   */
  public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources)
  {
    return getDataSource();
  }

  public DataSource getNextDataSource()
  {
    if (dataSourceUsed)
      return null;

    dataSourceUsed = true;
    return getDataSource();
  }

  public DataSource getDataSourceByName(String dsName)
  {
    return null;
  }

  /**
   * Zero when no source is attached.
   */
  public long getTotalSize()
  {
    return ds == null ? 0: ds.getSize();
  }

  public DataSource getDataSource()
  {
    return getDs();
  }

  public DataSource getDs()
  {
    return ds;
  }

  public void setDs(DataSource ds)
  {
    this.ds = ds;
  }

  public long getPosition(DataSourceResult dsr)
  {
	  if (dsr != null)
	    return dsr.getTotalPosition();

	  return 0;
  }

  /**
   * Stamps the query with the current time in milliseconds. getWriterInfo goes through this
   * protected method, so an override changes the query it attaches.
   */
  protected FileLocationInfoQuery createFileLocationInfoQuery()
  {
  	FileLocationInfoQuery q = new FileLocationInfoQuery();
  	q.setTime(System.currentTimeMillis());

  	return q;
  }

  public WriterInfo getWriterInfo()
  {
    FileWriterInfo fwi = new FileWriterInfo();

    FileLocationInfoQuery q = createFileLocationInfoQuery();
    fwi.setFileLocInfoQuery(q);

    return fwi;
  }
}
