package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.AbstractWinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;

public class DefaultIndexer extends IndexAdapter {

    /** log for this class */
    protected static final Logger log =          Logger.getLogger(DefaultIndexer.class);
    protected LinearBrowsingManager lbm;

    protected String lbmId;
    
    protected VersionFileNamesMapper fileNamesMapper;
    protected MultiFilesDataSource mfds = null;
    protected LinearDataSource generalDS;
    
    protected long dataSourceTotalSize;
    protected long metaDataTotalSize = 0;

    protected MultiFilesDataReference maxRef;
    protected String maxRefKey;
    protected long previousIndexedDataSize = 0;
    
    protected boolean cancel = false;

    protected long minTime = 1;

    protected IndexingInfo indexingInfo = null;

    
    /**
     * Holds the result of mapping an index back to its data source. The dates stay -1 until they
     * are set.
     */
    static class DataSourceMappingInfo
    {
        List files;
        long indexStartDate = -1;
        long indexEndDate = - 1;
        boolean isError = false;
        String errorMessage = null;
    }
    
    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }
    
    /**
     * Orders two file reference keys by the pointer embedded in them. Keys that cannot be parsed
     * are compared as full data references.
     */
    private int compareFileDataRef( String ref1, String ref2) {
        // A null ref sorts before any non-null ref, and two nulls are equal.
        if (ref1 == null && ref2==null) return 0;
        if (ref1 == null) return -1;
        if (ref2 == null) return 1;
        
        try {
            // Each ref is expected to hold a numeric pointer that starts three characters after
            // the first "*" and ends at the next "*". For example, in "a*xx123*b" the pointer is
            // 123.
            int index1 = ref1.indexOf("*");
            int index2 = ref1.indexOf("*", index1+3);
            String pointerStr1 = ref1.substring(index1+3, index2);
            long pointer1 = Long.parseLong(pointerStr1);

            index1 = ref2.indexOf("*");
            index2 = ref2.indexOf("*", index1+3);
            String pointerStr2 = ref2.substring(index1+3, index2);
            long pointer2 = Long.parseLong(pointerStr2);
            
            // The result is reduced to -1, 0 or 1 rather than cast from the difference, so a large
            // long gap cannot be truncated into a wrong sign.
            long diff = pointer1 - pointer2; 
            return  diff > 0 ? 1 : (diff < 0 ? -1: 0);
            
        }
        catch (Exception e) {
            return compareRefs(ref1, ref2);
        }
        
        
     }
    
    
    private int compareRefs(String ref1, String ref2) {
        return compareRefs(ref1, null, ref2, null);
    }
    
    /**
     * Compares two reference keys by building data references from them. The comparator used
     * depends on both refs being of the same kind.
     */
    private int compareRefs(String ref1, String fileName1, String ref2, String fileName2) {
        if (ref1 == null && ref2==null) return 0;
        if (ref1 == null) return -1;
        if (ref2 == null) return 1;
        
        DataReference dataRef1 = DataReference.createInstanceFromKey(ref1);
        DataReference dataRef2 = DataReference.createInstanceFromKey(ref2);

        MultiFilesDataReference mfdsRef1;
        MultiFilesDataReference mfdsRef2;
        
        if (dataRef1 instanceof FileDataReference && 
              dataRef2 instanceof FileDataReference) {
            
            // File refs from two different named files can only be ordered through the multi-files
            // comparator. This path needs mfds to be set, otherwise it throws.
            if (fileName1 != null && fileName2 != null && !fileName1.equals(fileName2)) {
                mfdsRef1 = MultiFilesDataReference.createFileDataReference(ref1, fileName1, -1);
                mfdsRef2 = MultiFilesDataReference.createFileDataReference(ref2, fileName2, -1);
                return mfds.getDataRefComparator().compare(mfdsRef1, mfdsRef2);
                
            }
            else {
                // Refs within the same file, or refs without file names, are ordered by the plain
                // file comparator.
                return FileDataSource.FileDataSourceComparator.compare(dataRef1, dataRef2);
            }
        }
        if (dataRef1 instanceof WinEventDataReference && 
                dataRef2 instanceof WinEventDataReference) {
            // A fresh data source is built only to get its comparator for event refs.
            WinEventDataSource wds = new WinEventDataSource();
            return wds.getDataRefComparator().compare(dataRef1, dataRef2);
        }

        if (dataRef1 instanceof StoreDataReference && 
              dataRef2 instanceof StoreDataReference) {
          StoreDataSource sds = new StoreDataSource();
          return sds.getDataRefComparator().compare(dataRef1, dataRef2);
        }
        
        
        // refs of different or unknown kinds are not compared
        return -1;
     }
    
    
     /**
      * Wraps a data source with a flag telling whether it has been mapped. The flag is cleared
      * every time a new source is set.
      */
     static class DataSourceInfo extends DataSourceWrapper
     {
         private static final long serialVersionUID = -2119170066338209083L;
         boolean mapped;
         
         void setDataSourceInfo(DataSource ds, String key)
         {
             super.setDataSource(ds, key);
             mapped  = false;
         }
         
         boolean isMapped() {
            return mapped;
         }
         
         void setMapped( boolean mapped) {
            this.mapped = mapped;
         }
     }

    /**
     * Works out how far the index lags behind its log. A null object gives INDEXING_NOT_ALLOWED. A
     * null return means the status could not be determined, either because init failed, the run
     * was canceled during mapping, or no max ref was stored.
     */
    @Override
    public IndexStatus getIndexStatus(IndexedObject o)
    {
        
        if (o == null)
        {
            IndexStatus stat = new IndexStatus();
            stat.setStatus(IndexStatus.INDEXING_NOT_ALLOWED);
            return stat;
        }
        
        lbm = null;
        String type = o.getType();
        // The browsing manager is disposed at the end only if this method looked it up itself. A
        // manager passed in as the object's data belongs to the caller and is only released.
        boolean doDisposeLbm = true;
        IndexReader indexReader = null;
        boolean isStatic = false;
        boolean quickCheckForStatic = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.quickCheckForStatic", false);

        if ( type == null )
        { 
            try
            {
                if (o.getData() != null && o.getData() instanceof LogBrowsingManager) {
                    lbm = (LogBrowsingManager) o.getData();
                    isStatic = DefaultIndexingHelper.isStatic(lbm.getId());
                    
                    // With quick checking enabled, a static log whose file count and last file
                    // match the stored properties returns right away, without opening the index.
                    // Any other result falls through to the full check.
                    if (isStatic && quickCheckForStatic){
                        IndexStatus staticStat =getIndexStatusForStaticLbm(o.getId());
                        if (staticStat != null && staticStat.getStatus() == IndexStatus.INDEX_OK) {
                            return staticStat;
                        }
                    }
                    doDisposeLbm = false;
                }
                else {
                    isStatic = DefaultIndexingHelper.isStatic(o.getId()); 
                    if (isStatic && quickCheckForStatic) {
                        IndexStatus staticStat = getIndexStatusForStaticLbm(o.getId());
                        if (staticStat != null && staticStat.getStatus() == IndexStatus.INDEX_OK) {
                            return staticStat;
                        }
                    }

                    lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId());
                }
                
                if (lbm != null) {
                    type = lbm.getType();
                }
            }
            catch (Exception e)
            {
                log.error("Failed to get log brwosing manager for " + o.getId(), e);
            }
            
        }

        IndexStatus stat = new IndexStatus();
        
        // stop early when canceled
        if (isCanceled())
        {
            return stat;
        }
        
        
        try
        {

           if (!isIndexedAllowed(type))
           {
               stat.setStatus(IndexStatus.INDEXING_NOT_ALLOWED);
               return stat;
           }
    

           if (lbm == null)
           {
               try
               {
                   
                   if (o.getData() != null && o.getData() instanceof LogBrowsingManager) {
                       lbm = (LogBrowsingManager) o.getData();
                       doDisposeLbm = false;
                   }
                   else {
                       lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId());
                   }
               }
               catch (Exception e)
               { 
                   log.error("failed to get log browsing manager " + o.getId(), e);

               }
           }
           
           // Throws if no manager could be obtained. The exception is logged by the outer catch,
           // and a status with no value is returned.
           lbmId = lbm.getId();
        
    
           // check for status
           boolean isIndexed = isIndexed(o);
           if (!isIndexed)
           {
               stat.setStatus(IndexStatus.NEED_TO_INDEX);
               return stat;
           }
           
           // The directory must be set before init and before any logInfo path is built.
           directory =  DefaultIndexingHelper.getIndexDirectory(o);
           
           if (!init()) 
           {
               return null;
           }
           
           boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
           IndexSegmentsInfo segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbm.getId());
           
           // When no general data source is set, progress is measured in data source size, not by
           // a max reference.
           if (generalDS == null) {
               
               this.dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
               stat.setDataSourceTotalSize(this.dataSourceTotalSize);
               
               if (isIndexed) {
                  
                   
                   try {
                       if (segmentsInfo != null && segmentsInfo.hasSegments()) {
                           
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), segmentsInfo.getLastSegmentIdAsString(), true, openReaderInReadOnly);
                           
                           int lastSegmentId = segmentsInfo.getLastSegmentId();
                           // Segment 0 keeps its logInfo in the index root. Later segments keep it
                           // in a subdirectory named after their id.
                           if (lastSegmentId == 0) {
                               File logInfoFile = new File(directory, "logInfo");
                               if (!logInfoFile.exists()) {
                                   saveLogInfo(true);
                               }
                           }
                           else {
                               String lastSegmentDirectory =  new File(new File(directory), segmentsInfo.getLastSegmentIdAsString()).getAbsolutePath();
                               File logInfoFile = new File(lastSegmentDirectory, "logInfo");
                               if (!logInfoFile.exists()) {
                                   saveLogInfo(lastSegmentDirectory, true);
                               }
                           }
                       }
                       else {
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), null, true, openReaderInReadOnly);
                           File logInfoFile = new File(directory, "logInfo");
                           if (!logInfoFile.exists()) {
                               saveLogInfo(true);
                           }
                       }

                       
                       fileNamesMapper = new   VersionFileNamesMapper(directory);
                       
                       if (indexReader != null) {
                       
                           DataSourceMappingInfo info = createDataSourceMappping(indexReader);
                          
                           // A cancel during the mapping abandons the status and returns null.
                           if (cancel) {
                               return null;
                           }
                           
                           // For static zip sources, the mapping is collapsed to the distinct zip
                           // archive names before the static properties are saved.
                           if (isStatic && quickCheckForStatic  && (mfds instanceof ZipMultiFilesDataSource)) {
                               info = updateMappingInfoForZipFiles(info);
                               saveIndexPropertiesForStatic(info);
                           }
                       }
                       
                    }
                   finally {
                       if (indexReader != null) {
                           try {
                               indexReader.close();
                           }
                           catch (Exception e) {
                               log.error("Failed to close index reader for log " + lbm.getId(), e);
                           }
                       }

                   }
               }
           
               // check for Index Status
           
               long delta = getDelta();
               if (delta == -1){
                   delta = this.dataSourceTotalSize -  this.metaDataTotalSize;
               }
               
               stat.setSizeToIndex(delta);
     
               // The size thresholds are 100000 and 1000000. For example, a delta of 50000 gives
               // INDEX_OK, 500000 gives AUTO_INDEX, and 2000000 or any negative value gives
               // NEED_TO_INDEX.
               if (delta >= 0 && delta < 100000)
                   stat.setStatus(
                     IndexStatus.INDEX_OK);
                else if (delta >= 100000 && delta <= 1000000)
                    stat.setStatus(
                      IndexStatus.AUTO_INDEX);
                else {
                   stat.setStatus(
                     IndexStatus.NEED_TO_INDEX);
                }

               return stat;
           }
           
           int lastSegmentId = 0;
           // Event indexes lacking logInfo get it rebuilt from the size recorded in the index
           // itself.
           if ( isIndexed && generalDS instanceof WinEventDataSource) {
               // write the missing logInfo files of the win event index segments
               
               try {
                   if (segmentsInfo != null && segmentsInfo.hasSegments()) {
                       File dir = new File(directory);
                       lastSegmentId = segmentsInfo.getLastSegmentId();  
                       
                       if (lastSegmentId == 0) {
                           File logInfoFile = new File(directory, "logInfo");
                           if (!logInfoFile.exists()) {
                               indexReader =  DefaultSearcherFactory.getIndexReader(lbmId, null, true, openReaderInReadOnly);
                               this.dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                               saveLogInfo(true);
                           }
                       }
                       else {
                           String lastSegmentDirectory =  new File(dir, String.valueOf(lastSegmentId)).getAbsolutePath();
                           File logInfoFile = new File(lastSegmentDirectory, "logInfo");
                           if (!logInfoFile.exists()) {
                               List segmentInfosList = segmentsInfo.getAllSegmentInfosList();
                               if (segmentInfosList != null) {
                                   // Each segment's own indexed size is stored through
                                   // previousIndexedDataSize while its logInfo is written. The
                                   // field is reset to 0 afterwards so that later saves are not
                                   // affected.
                                   for (int i = 0; i < segmentInfosList.size(); i++) {
                                        IndexSegmentInfo segmentInfo = (IndexSegmentInfo) segmentInfosList.get(i);
                                        
                                        // Each reader opened in this loop replaces the previous
                                        // one, and only the last is closed in the finally block.
                                        indexReader =  DefaultSearcherFactory.getIndexReader(lbmId, segmentInfo.getSegmentId(), true, openReaderInReadOnly);
                                        if (indexReader != null) {
                                            
                                            long segmentIndexDataSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                                            if (segmentIndexDataSize > 0) {
                                                String segmentDirectory =   new File(dir, segmentInfo.getSegmentId()).getAbsolutePath();
                                                previousIndexedDataSize = segmentIndexDataSize;
                                                saveLogInfo(segmentDirectory,true);
                                            }
                                            
                                        }
                                   }
                               }
                               previousIndexedDataSize = 0;
                           }
                       }
                   }
                   else {
                       File logInfoFile = new File(directory, "logInfo");
                       if (!logInfoFile.exists()) {
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), null, true, openReaderInReadOnly);
                           dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                           saveLogInfo(true);
                       }
                    }
               }
               finally {
                   if (indexReader != null) {
                       try {
                           indexReader.close();
                       }
                       catch (Exception e) {
                           log.error("Failed to close index reader for log " + getIndexNameAndId(), e);
                       }
                   }

               }
               
            }
           
           // The properties are read for segment 0 unless the event branch above found a later
           // segment.
           Properties prop = DefaultIndexingHelper.getIndexProperties(lbm.getId(), String.valueOf(lastSegmentId));
           
           if (prop == null) {
               stat.setStatus(IndexStatus.NEED_TO_INDEX);
               return stat;
           }
           
           String maxRefKey = prop.getProperty("maxRefKey");
           
           // verify max ref is ok
           if (maxRefKey != null && maxRefKey.length() != 0)
           {
             long delta = 0;
             if (generalDS instanceof WinEventDataSource) { 
                 AbstractWinEventDataReference ref = WinEventDataReference.createWinEventDataReference(maxRefKey, -1);
                 long oldRefId = ref.getEventID();
                 // The current position is saved and restored around goEnd, so that measuring the
                 // end does not move the source for other users.
                 DataReference curRef = generalDS.getRef ();
                 
                 generalDS.goEnd();
                 WinEventDataReference maxRef = (WinEventDataReference) generalDS.getRef();
                 generalDS.goToByRef(curRef);
                 
                 if (maxRef != null) {
                     long newRefId = maxRef.getEventID();
                     // If the newest event id is lower than the stored one, the ids have
                     // restarted, so the whole source size counts as pending.
                     delta = newRefId < oldRefId ?  generalDS.getSize() : newRefId - oldRefId;
                 }
             }
             else if (generalDS instanceof OnlineDBDataSource) {
                 DataReference ref  = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);
                 // Unlike the other branches, the position is not restored after goEnd here.
                 generalDS.goEnd();
                 DataReference maxRef  = generalDS.getRef();
                 delta = ((OnlineDBDataSource) generalDS).count(ref, maxRef);
                 // A negative count is treated as nothing pending.
                 if (delta < 0) {
                     delta = 0;
                 }
             }
             else if (generalDS instanceof StoreDataSource) {
                 StoreFileDataReference ref  = StoreFileDataReference.createStoreFileDataReference(maxRefKey);
                 long oldRefId = ref.getUid();
                 DataReference curRef = generalDS.getRef ();
                 
                 generalDS.goEnd();
                 StoreFileDataReference maxRef = (StoreFileDataReference) generalDS.getRef();
                 generalDS.goToByRef(curRef);
                 
                 if (maxRef != null) {
                     long newRefId = maxRef.getUid();
                     delta = newRefId < oldRefId ?  generalDS.getSize() : newRefId - oldRefId;
                 }

             }
             
             
             stat.setSizeToIndex(delta);
  
             // Reference-based thresholds are 100 and 500. For example, a delta of 50 gives
             // INDEX_OK, 300 gives AUTO_INDEX, and 600 gives NEED_TO_INDEX.
             if (delta >= 0 && delta < 100)
                 stat.setStatus(
                   IndexStatus.INDEX_OK);
              else if (delta >= 100  && delta <= 500)
                  stat.setStatus(
                    IndexStatus.AUTO_INDEX);
              else {
                 stat.setStatus(
                   IndexStatus.NEED_TO_INDEX);
              }
           }
           else {
               // no max ref stored: no status
               return null;
           }
       }
       catch (Exception e)
       {
           String dir = "";
           if (directory != null)
           {
               dir = ", " + directory;
           }
           log.error ("Failed to get index status for " + o.getId() + dir, e);
       }
       finally
       {
           if (lbm != null)
           {
               if (doDisposeLbm) {
                lbm.dispose();
               }
               else {
                  lbm = null;
               }
           }
       }

        return stat;
    }
    
    
    /**
     * Reduces the file list to the distinct archive names, in first-seen order. An entry counts
     * only if it has "?" after at least one character, and its archive name is the text before
     * that "?". All other fields of the result keep their defaults.
     */
    protected DataSourceMappingInfo updateMappingInfoForZipFiles(DataSourceMappingInfo info) {
        DataSourceMappingInfo newInfo = new DataSourceMappingInfo();
        List filesList = info.files;
        List zipFilesList = new  ArrayList();;        
        Set zipFilesSet = new HashSet();
        for (int i=0; i < filesList.size(); i++) {
            String fileName = (String) filesList.get(i);
            int index = fileName.indexOf("?"); 
            if (index > 0) {
                String zipFileName = fileName.substring(0, index);
                if (!zipFilesSet.contains(zipFileName)) {
                    zipFilesList.add(zipFileName);
                    zipFilesSet.add(zipFileName);
                }
            }
        }
        newInfo.files = zipFilesList;
        return newInfo;
    }
    
    /**
     * Decides the status of a static log only from its file list and the saved static properties.
     * A non-static id gives null. No files at all gives INDEX_OK. Missing properties give a status
     * with no value.
     */
    protected IndexStatus getIndexStatusForStaticLbm(String lbmId) {
        
        
        if (!DefaultIndexingHelper.isStatic(lbmId)) {
            return null;
        }
        IndexStatus indexStatus = new IndexStatus();
        File[] files  = DefaultIndexingHelper.getFilesList(lbmId);
        if (files == null || files.length == 0) {
            indexStatus.setStatus(IndexStatus.INDEX_OK); 
            return indexStatus;
        }
        
        Properties  prop =  DefaultIndexingHelper.getIndexProprtiesForStatic(lbmId);
        if (prop != null) {
            String totalIndexedFilesStr = prop.getProperty("totalIndexedFiles", null);
            String lastIndexedFile = prop.getProperty("lastIndexedFile");
            
            if (totalIndexedFilesStr != null && totalIndexedFilesStr.length() > 0) {
                // Throws NumberFormatException if the stored count is not numeric.
                int totalIndexedFiles =  Integer.parseInt(totalIndexedFilesStr);
                
                if (totalIndexedFiles != files.length) {
                    indexStatus.setStatus(IndexStatus.NEED_TO_INDEX);
                }
                else {
                    // With equal counts, the index is current only if the last listed file is the
                    // one recorded as last indexed.
                    if (files[files.length - 1].getName().equals(lastIndexedFile) == false) {
                        indexStatus.setStatus(IndexStatus.NEED_TO_INDEX);
                    }
                    else {
                        indexStatus.setStatus(IndexStatus.INDEX_OK);
                    }
                }
            }
        }
        
        return indexStatus;
        
        
    }
    
    @Override
    public void stop()
    {
        cancel();
    }

    /**
     * Sets the flag that getIndexStatus checks, and also marks any running indexing as canceled.
     * The flag is never reset here.
     */
    @Override
    public void cancel()
    {
        this.cancel = true;
        if (indexingInfo != null) {
            indexingInfo.canceled = true;
        }
    }

    public boolean isCanceled()
    {
        return this.cancel;
    }
    

    
    @Override
    public boolean removeIndex(IndexedObject o)
    {   
        return removeIndex(o, false);
    }
}
