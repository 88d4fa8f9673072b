/*
 * Adapts a multi-file linear data source to the wrapper base class and exposes the per-file data
 * sources held by its LinearMultiDataSourceManager. Nearly every method first gets the wrapped
 * source as a MultiFilesDataSource and then its manager. It then acts either on the manager's
 * current file (change checks, refresh, last-modified time) or on its last file (metadata and
 * name). getNextDataSource walks the files in index order, and the firstDataSourceFetched flag
 * decides whether a call advances. getDataSourceByMetaData matches stored metadata back to a file
 * and records each match in a caller-supplied set, which later calls check so they skip files
 * already mapped.
 */
package zalmerio.eye.data.source.wrappers;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmeRioMultiFilesDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper {

  /**
   * Starts false. The first getNextDataSource call sets it and returns the manager's current file
   * without advancing; each later call moves one index forward.
   */
  protected boolean firstDataSourceFetched = false;

  /**
   * Returns null when no source is wrapped or the wrapped source is another kind of
   * LinearDataSource, so callers below null-check the result.
   */
  public MultiFilesDataSource getMultiFilesDataSource() {
    LinearDataSource ds;
    if ((ds = getDataSource()) != null
        && ds instanceof MultiFilesDataSource) {
      return (MultiFilesDataSource)ds;
    }
    return null;
  }

  /**
   * With checkIfUpdated true, the method returns early unless needToUpdate reports a change. For
   * an IntervalDataSource, background use is switched off and its pumper is initialised and
   * started before lds.update(). A failure is logged and leaves updated as it was.
   */
  public void update(boolean checkIfUpdated) {
    if (checkIfUpdated && !needToUpdate())
      return;
    if (lds != null) {
      try {
        if (lds instanceof IntervalDataSource) {
          IntervalDataSource intervalDataSource = (IntervalDataSource) lds;
          intervalDataSource.setAllowUseInBackground(false);
          intervalDataSource.initPumper();
          intervalDataSource.startPumpingData();
        }
        lds.update();
        updated = true;
      } catch (Exception e) {
        log.error("Failed to update data source " + lds, e);
      }
    }
  }

  /**
   * Does nothing when the wrapped source is not multi-file.
   */
  public void setCompleteDataRefInfo() {
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    if (mfds != null)
      mfds.setUpdateLines(true);
  }

  public LinearDataSource getNextDataSource() {
    // When the current file fails validation, or there is no current file, the multi-file source
    // is refreshed before positioning.
    if (!validateDs()) {
      updateDs();
    }
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    if (mfds != null) {
      LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
      if (lmdsm != null) {
        // Worked example: with current position 2, the first call uses index 2 and the next uses
        // 3. With position -1, the first call sets the flag but returns null, and the second call
        // uses index 0.
        int index = lmdsm.getCurrentPosition();
        if (firstDataSourceFetched) {
          index++;
        }
        else {
          firstDataSourceFetched = true;
        }
        // An index equal to the count ends the walk with null. setPosition moves the manager so
        // that getCurrentFileDs follows the returned file.
        if (index != -1 && index < lmdsm.getDataSourceCount()) {
          lmdsm.setPosition(index);
          LinearDataSource ds = (LinearDataSource) lmdsm.getDataSourceAt(index);
          if (ds instanceof FileDataSource) {
            LinearFileReader reader = ((FileDataSource)ds).getLinearFileReader();
            if (reader != null) {
              try {
                // The returned length is discarded. Only a failure is logged, and the data source
                // is still returned.
                reader.length();
              }
              catch (IOException e) {
                log.error("Failed to length of " + ds, e);
              }
            }
          }
          return ds;
        }
      }
    }
    return null;
  }

  public LinearDataSource getCurrentDataSource() {
    return getCurrentFileDs();
  }


  /**
   * First tries the file whose key equals the metadata's name, then scans the other files in order
   * for an unmapped one whose metadata matches. In the scan a null set skips every file, so with
   * null only the keyed lookup can succeed.
   */
  public DataSource getDataSourceByMetaData(DataSourceMetaData meta, HashSet mappedDataSources) {
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    if (mfds != null) {
      LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
      int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
      if (index >= 0) {
        DataSource ds = lmdsm.getDataSourceAt(index);
        if ( (mappedDataSources == null || !mappedDataSources.contains(ds)) &&
            ds instanceof FileDataSource && ((FileDataSource)ds).metaDataMatches(meta)) {
          if (mappedDataSources != null)
            mappedDataSources.add(ds);
          return ds;
        }
      }
      int fileDsCount = lmdsm.getDataSourceCount();
      for (int i = 0; i < fileDsCount; i++) {
        if (index >= 0 && i == index)
          continue;
        DataSource ds = lmdsm.getDataSourceAt(i);
        if (mappedDataSources == null || mappedDataSources.contains(ds))
          continue;
        if (ds instanceof FileDataSource && ((FileDataSource)ds).metaDataMatches(meta)) {
          mappedDataSources.add(ds);
          return ds;
        }
      }
    }
    return null;

  }

  /**
   * The dsr argument is not read. The result is 0 for a non-file source, for a missing reference
   * or for any failure.
   */
  public long getPosition(DataSource ds, DataSourceResult dsr) {
    FileDataReference fdr = null;
    FileDataSource fds = null;
    try {
      if (!(ds instanceof FileDataSource))
        return 0l;
      fds = (FileDataSource)ds;
      fdr = (FileDataReference) fds.getRef();
      if (fdr == null)
        return 0l;
      return fdr.getPointer();
    } catch (Exception e) {
      log.error("Failed to get position from " + ds, e);
    }
    return 0l;
  }

  /**
   * Applies the flag to every file. The returned previous value is read from the last
   * FileDataSource in the list, or is false if there is none; for files flagged true then false,
   * it returns false.
   */
  public boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    boolean previousIsCacheMetadata = false;
    if (mfds != null) {
      LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
      int fileDsCount = lmdsm.getDataSourceCount();
      for (int i = 0; i < fileDsCount; i++) {
        DataSource ds = lmdsm.getDataSourceAt(i);
        if (ds instanceof FileDataSource) {
          previousIsCacheMetadata = ((FileDataSource) ds).isCacheMetadata();
          ((FileDataSource) ds).setCacheMetadata(cacheMetadata);
        }
      }
    }
    return previousIsCacheMetadata;
  }

  public boolean useFileNamesMapper() {
    return true;
  }

  /**
   * The cast throws ClassCastException if the manager's current source is not a FileDataSource.
   */
  protected FileDataSource getCurrentFileDs() {
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    if (mfds != null) {
      LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
      if (lmdsm != null) {
          return (FileDataSource) lmdsm.getCurrentDataSource();
        }
      }
    return null;
  }

  /**
   * The last file is the one at index count-1. Metadata and name come from it rather than from the
   * current file.
   */
  protected FileDataSource getLastFileDs() {
    MultiFilesDataSource mfds = getMultiFilesDataSource();
    if (mfds != null) {
      LinearMultiDataSourceManager lmdsm = mfds.getDataSourceManager();
      if (lmdsm != null) {
        return (FileDataSource) lmdsm.getDataSourceAt(lmdsm.getDataSourceCount() - 1);
      }
    }
    return null;
  }
  protected DataSourceMetaData getDataSourceMetaData(FileDataSource fds) {
    return fds.getMetaData();
  }


  public boolean dsChanged() {
    FileDataSource fds = getCurrentFileDs();
    if (fds != null)
      return fds.dsChanged();
    return false;
  }

  public boolean isChanged() {
    FileDataSource fds = getCurrentFileDs();
    if (fds != null)
      return fds.isChanged();
    return false;
  }

  /**
   * Captures the current file's reference before refreshing, then moves that same file back to it,
   * so the reading position survives the update. Nothing happens when there is no current file.
   */
  public void updateDs() {
    LogDataSource mfds = getMultiFilesDataSource();
    if (mfds != null) {
      try {
        FileDataSource fds = getCurrentFileDs();
        if (fds != null) {
          DataReference ref = fds.getRef();
          mfds.update();
          fds.goToByRef(ref);
        }
      }
      catch (Exception e) {
        log.error("Failed to update data source", e);
      }
    }
  }

  /**
   * Returns false when there is no current file, which makes getNextDataSource refresh first.
   */
  public boolean validateDs() {
    FileDataSource fds = getCurrentFileDs();
    if (fds != null) {
      File f = fds.getFile();
      return fds.checkEquals(f);
    }
    return false;
  }

  /**
   * After the base handling, the current file is made forward-only whatever the mode value is.
   */
  public void setDataViewMode(int dataViewMode) {
    super.setDataViewMode(dataViewMode);
    FileDataSource fds = getCurrentFileDs();
    if (fds != null) {
      fds.setForwardReadingOnly(true);
    }

  }

  public void updateLastModified() {
    FileDataSource fds = getCurrentFileDs();
    if (fds != null) {
      File file = fds.getFile();
      if (file != null) {
        // File.lastModified returns 0 when the file does not exist, and that 0 is stored as is.
        setLastModified(file.lastModified());
      }
    }
  }

  public DataSourceMetaData getMetaData() {
    FileDataSource fds = getLastFileDs();
    if (fds != null)
      return fds.getMetaData();
    return null;
  }

  public String getDataSourceName() {
    FileDataSource fds = getLastFileDs();
    if (fds != null)
      return fds.getName();
    return null;
  }


  /**
   * Equal only when compareTo returns 0. Null or non-file metadata on either side gives false,
   * because instanceof is false for null.
   */
  public boolean metaDatasEqual(DataSourceMetaData md1, DataSourceMetaData md2) {
    if (md1 instanceof FileDataSourceMetaData && md2 instanceof FileDataSourceMetaData) {
      FileDataSourceMetaData fdsmd1 = (FileDataSourceMetaData)md1;
      FileDataSourceMetaData fdsmd2 = (FileDataSourceMetaData)md2;
      return fdsmd1.compareTo(fdsmd2) == 0;
    }
    return false;
  }

  /**
   * Saves the position, moves to the end, reads the reference there and restores the position in
   * finally. If the first getRef fails, orgRef stays null, no restore is attempted and null is
   * returned.
   */
  public DataReference getLastDataReference() {
    LogDataSource mfds = getMultiFilesDataSource();
    DataReference ref = null;
    if (mfds != null) {
      DataReference orgRef = null;
      try {
        orgRef = mfds.getRef();
        mfds.goEnd();
        ref = mfds.getRef();
      } catch (Exception e) {
        log.error("Failed to get multi files data reference", e);
      } finally {
        if (orgRef != null) {
          try {
            mfds.goToByRef(orgRef);
          } catch (Exception e) {
            log.error("Failed to reset multi files data reference " + orgRef.getKey(), e);
          }
        }
      }
    }
    return ref;
  }

}
