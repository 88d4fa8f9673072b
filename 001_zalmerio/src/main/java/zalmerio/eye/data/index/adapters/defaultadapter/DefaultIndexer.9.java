package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.Lock;
import org.w3c.dom.Element;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.AbstractWinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class DefaultIndexer extends IndexAdapter
{
    protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

    protected LinearBrowsingManager lbm;
    protected String lbmId;

    protected IndexWriter indexWriter;
    protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();
    protected HashSet supportedTypesSet = new HashSet();

    protected MultiFilesDataSource mfds = null;
    protected LinearDataSource generalDS;

    protected ZalmerioReader reader = null;

    protected MultiFilesDataReference maxRef;
    protected DataReference maxGeneralRef;
    protected String maxRefFile;
    protected String maxRefKey;
    protected String maxRefLength;

    protected static final HashMap locksLogs = new HashMap();

    /**
     * Returns true when the index directory is gone, even if the index was never there. Returns
     * false when the work is left for a later call: the log is busy, the lock is held, or the
     * delayed deletion is not yet due.
     */
    @Override public boolean removeIndex(IndexedObject o, boolean forceIndexRemoval)
    {
        String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(o);

        File indexDirectory = new File(indexDirectoryStr);

        AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(),
                "CHANGE", "Index", "SEARCH_ENGINE", "Removing index of " + getIndexNameAndId(), lbm));

        // A missing directory counts as already removed. Nothing is created or locked in that
        // case, and the finally block still resets the log's indexing info.
        if (!indexDirectory.exists())
            return true;

        String lockFile = indexDirectoryStr + ".index.lck";
        // marker file for a pending index deletion
        String removeIndexFileStr = indexDirectoryStr + ".del";

        File removeIndexFile = new File(removeIndexFileStr);
        ZalmerioFileLock zalmerioFileLock = null;
        // Existence and age are read before the marker may be created below. A marker left by an
        // earlier call keeps its original time, so the delay is counted from the first attempt.
        boolean removeIndexFileExists = removeIndexFile.exists();
        long removeIndexFileLastModified = removeIndexFileExists ? removeIndexFile.lastModified() : System.currentTimeMillis();

        try
        {
            // The marker stays on disk whenever this method returns false, so a pending deletion
            // stays visible to later calls.
            if (!removeIndexFileExists)
            {
                if (!removeIndexFile.createNewFile())
                {
                    log.error("Failed to create file for index deletion " + removeIndexFile + " of log " + getIndexNameAndId(), new Throwable());

                    return false;
                }
            }

            Object lock = new Object();
            // An entry for this id in locksLogs means the log is in use. Removal is skipped rather
            // than waited for.
            synchronized (locksLogs)
            {
                lock = (Object) locksLogs.get(o.getId());

                if (lock != null)
                    return false;
            }

            File indexCompleteFile = new File(indexDirectory, "indexComplete");

            if (indexCompleteFile.exists())
                indexCompleteFile.setLastModified(System.currentTimeMillis());

            // This file lock keeps removals of the same index from running at once. It is released
            // and its file deleted in the finally block only if it was actually obtained.
            zalmerioFileLock = new ZalmerioFileLock(lockFile);

            if (!zalmerioFileLock.createFileLock())
            {
                // Set to null so the finally block does not release or delete a lock owned by
                // someone else.
                zalmerioFileLock = null;
                return false;
            }

            // Checked again after locking. If the marker is gone, another removal may have already
            // completed while this call waited for the lock.
            if (!removeIndexFile.exists())
                return false;

            boolean nonStandardDelPolicyUsed = DefaultIndexingHelper.isUsingNonStandardCommitsDeletionPolicy();

            // Only a marker that already existed can allow the delayed deletion. A marker created
            // by this very call never passes on the first attempt.
            boolean canExceuteDelayedDeletion =
                    removeIndexFileExists && DefaultIndexingHelper.canExecuteDelayedIndexDeletion(removeIndexFileLastModified);

            // With the non-standard commits deletion policy, removal waits until the delay has
            // passed, unless forced.
            if (!forceIndexRemoval && (nonStandardDelPolicyUsed && !canExceuteDelayedDeletion))
                return false;

            removeIndex0(o);

            // Success is judged by the directory being gone, not by the return value of
            // removeIndex0. The marker is removed only then.
            if (!indexDirectory.exists())
            {
                if (!removeIndexFile.delete())
                {
                    log.error("Failed to delete index deletion file " + removeIndexFile + " of log " + getIndexNameAndId(), new Throwable());
                }

                return true;
            }

            log.error("Failed to remove index directory " + indexDirectoryStr + " of log " + getIndexNameAndId(), new Throwable());

            return false;
        }
        catch (Exception ex)
        {
            log.error("Failed to create file for index deletion " + removeIndexFile + " of log " + getIndexNameAndId(), ex);

            return false;
        }
        finally
        {
            try
            {
                // Runs on every path, including failed or postponed removals. Afterwards the log
                // is always reported as not indexed, with no segment info.
                LogInfo logInfo = LogsManager.getInstance().getLogInfo(o.getId());
                if (logInfo != null)
                {
                    LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
                    if (logIndexingInfo != null)
                    {
                        logIndexingInfo.setIndexSegmentsInfo(null);
                        logIndexingInfo.setIndexed(false);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Failed to update log indexing info of " + o.getId(), e);
            }

            if (zalmerioFileLock != null)
            {
                zalmerioFileLock.releaseFileLock();
                //delete the lock:
                File f = new File(lockFile);
                try
                {
                    FileUtil.deleteFile(f);
                }
                catch (Exception e)
                {
                    log.error("Failed to delete lock file " + f + " of log " + getIndexNameAndId(), e);
                }
                if (f.exists())
                    log.error("Failed to delete lock file " + f + " of log " + getIndexNameAndId(), new Throwable());
            }
        }
    }

    // Removes the index directory of the given object, without taking the index file lock.
    protected boolean removeIndex0(IndexedObject o)
    {
        String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(o);
        return removeIndex0(indexDirectoryStr, o.getId(), o.getName());
    }

    // Closes the segment readers of the log's searcher and removes the index directory.
    protected boolean removeIndex0(String indexDirectoryStr, String id, String name)
    {
        File indexDirectory = new File(indexDirectoryStr);

        SearcherWrapper searcherWrapper = null;
        IndexSearcherWrapper searcher = null;

        // Taking the searcher out of the manager first keeps it from being handed out again while
        // its files are deleted.
        searcherWrapper = SearchEngineManager.getInstance().removeSearcherWrapper(id);

        if (searcherWrapper != null)
        {
            searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();

            // Only the readers of segment searchers inside a multi-segment searcher are closed
            // here. Open readers would otherwise keep index files in use during deletion.
            if (searcher instanceof MultiSegmentIndexSearcher)
            {
                MultiSegmentIndexSearcher multiSegmentSearcher = (MultiSegmentIndexSearcher) searcher;

                IndexSearcherWrapper[] segmentSearchers = multiSegmentSearcher.getIndexSearchers();
                if (segmentSearchers != null)
                {
                    for (int i = 0; i < segmentSearchers.length; i++)
                    {
                        if (segmentSearchers[i] instanceof SegmentIndexSearcher)
                        {
                            IndexReader indexReader = segmentSearchers[i].getIndexReader();
                            if (indexReader != null)
                            {
                                try {
                                    indexReader.close();
                                } catch (IOException e) {
                                    // A reader that fails to close is only logged. The deletion
                                    // still goes ahead.
                                    log.error("Failed to close index reader of segment " + ((SegmentIndexSearcher) segmentSearchers[i]).getSegmentId() + " of lbm " + name + " (" + id + ")");
                                }
                            }
                        }
                    }
                }
            }
        }

        // With locks disabled, the directory is deleted directly, without the index write lock.
        if (DefaultIndexingHelper.disableLocks)
        {
            //remove the directory:
            try
            {
                FileUtil.deleteFile(indexDirectory);
                return true;
            }
            catch (Exception ex)
            {
                log.error("failed to remove index for " + name, ex);
            }
            finally
            {
                //reset log indexing info:
                LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
                if (logInfo != null)
                {
                    logInfo.resetLogIndexingInfo();
                }
            }
        }
        else
        {
            //remove the directory:
            Lock deleteLock = null;
            try
            {
                // This write lock is taken on the directory of this adapter's own indexWriter.
                Directory directory = indexWriter.getDirectory();
                deleteLock = directory.makeLock(IndexWriter.WRITE_LOCK_NAME);

                if (!deleteLock.obtain(IndexWriterConfig.WRITE_LOCK_TIMEOUT))
                    throw new IOException("Index locked for write: " + deleteLock);

                new Lock.With(directory.makeLock(IndexWriter.WRITE_LOCK_NAME), IndexWriterConfig.WRITE_LOCK_TIMEOUT)
                {
                    public Object doBody() throws IOException
                    {
                        FileUtil.deleteFile(indexDirectory);
                        return null;
                    }
                }.run();

                return true;
            }
            catch (Throwable t)
            {
                // On any failure, a .del marker is left next to the directory so that a later
                // removeIndex call finds the pending deletion.
                File delFile = new File(indexDirectory + ".del");
                try
                {
                    delFile.createNewFile();
                }
                catch (IOException e)
                {
                }
            }
            finally
            {
                if (deleteLock != null)
                {
                    try
                    {
                        deleteLock.release();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        return false;
    }

    @Override public boolean isIndexedAllowed(IndexedObject o)
    {
        // Type lookup order: the object itself, then its module member, then a log browsing
        // manager. The first non-null type wins, and lookup errors are only logged.
        String type = o.getType();
        if (type == null)
        {
            ModuleMember m = null;
            try
            {
                m = SiteManagment.getInstance().getModuleMember(o.getId());
                if (m != null)
                    type = m.getLogType();
            }
            catch (Exception e)
            {
                log.error("Failed to get module member " + o.getId(), e);
            }

            if (type == null)
            {
                LinearBrowsingManager lbm = null;
                try
                {
                    // The manager is created only to read its type, so it is always disposed in
                    // the finally block.
                    lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId(), true, false);
                    if (lbm != null)
                        type = lbm.getType();
                }
                catch (Exception e)
                {
                    log.error("Failed to get log browsing manager " + o.getId(), e);
                }
                finally
                {
                    if (lbm != null)
                        lbm.dispose();
                }
            }
        }

        return isIndexedAllowed(type);
    }

    protected boolean isIndexedAllowed(String type)
    {
        // A type is allowed only if it appears exactly, case-sensitive, in the configured list. A
        // null type is never allowed.
        return (type == null) ? false : supportedTypesSet.contains(type);
    }

    @Override public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        Element e = XMLUtil.getFirstElementByTagName(elem, "Analyzer");

        if (e != null)
        {
            // The configured analyzer class replaces the default one. Without an Analyzer element,
            // the current analyzer stays.
            analyzer = (ZalmerioAnalyzer) Configurator.createInstance(e);
            analyzer.setConfiguration(e);
        }

        String supportedTypesStr = elem.getAttribute("supportedTypes");
        // The list is rebuilt on every call. An attribute with no tokens leaves the set empty, so
        // no type is allowed.
        supportedTypesSet.clear();
        if (supportedTypesStr != null)
        {
            StringTokenizer tokens = new StringTokenizer(supportedTypesStr, ",");
            String type;
            while (tokens.hasMoreTokens())
            {
                // Entries are trimmed. For example, "a, b" gives the set {a, b}.
                type = tokens.nextToken().trim();
                supportedTypesSet.add(type);
            }
        }
    }

    @Override public Element getConfiguration(org.w3c.dom.Document doc)
    {
        Element elem = super.getConfiguration(doc);

        Element analyzerElem = doc.createElement("Analyzer");
        // Only the analyzer's class is written back, not its own settings.
        analyzerElem.setAttribute("classKey", analyzer.getClass().getName());
        elem.appendChild(analyzerElem);

        StringBuffer supportedTypesStr = new StringBuffer();
        Iterator iter = supportedTypesSet.iterator();
        String type;
        while (iter.hasNext())
        {
            type = (String) iter.next();
            if (supportedTypesStr.length() > 0)
                supportedTypesStr.append(",");

            supportedTypesStr.append(type);
        }
        // Joined with commas and no spaces, in set iteration order. For example, {a, b} is written
        // as "a,b", which setConfiguration reads back into the same set.
        elem.setAttribute("supportedTypes", supportedTypesStr.toString());

        return elem;
    }

    @Override public String updateToTermSupported(String term)
    {
        // A null term becomes "". Other terms are lower-cased and trimmed, so " Error " becomes
        // "error".
        if (term == null)
            return "";

        return term.toLowerCase().trim();
    }

    @Override public boolean isIndexRecords()
    {
        return true;
    }

    public ZalmerioAnalyzer getAnalyzer()
    {
        return analyzer;
    }

    public void setAnalyzer(ZalmerioAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    private void updateMaxRefKey()
    {
        // Win event, online DB and store sources track their maximum in maxGeneralRef. Plain
        // multi-file sources use maxRef.
        if (generalDS != null)
        {
            updateGeneralFileMaxRefKey();
        }
        else
        {
            updateFileMaxRefKey();
        }
    }

    private void updateFileMaxRefKey()
    {
        // Nothing is recorded until a reader with a char stream exists.
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = mfds.getDataRefComparator();

        // The -1 is passed for the reference's numeric position. Only the key and file name are
        // meant to take part in the comparison.
        MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);

        // Only a comparator result of exactly 1 replaces the stored maximum. A reference that
        // compares equal keeps the earlier file, key and length.
        if (maxRef == null || comparator.compare(ref, maxRef) == 1)
        {
            //save the file:
            maxRef = ref;
            // File name, key and length are saved together, so they always describe the same
            // reference.
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateGeneralFileMaxRefKey()
    {
        //get the type of the data source
        if (generalDS instanceof WinEventDataSource)
        {
            updateWinFileMaxRefKey();
        }
        else if (generalDS instanceof OnlineDBDataSource)
        {
            updateOnlineDbFileMaxRefKey();
        }
        else if (generalDS instanceof StoreDataSource)
        {
            updateStoreFileMaxRefKey();
        }
    }

    private void updateWinFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        // The -1 is passed for the reference's numeric position, as in the multi-file case.
        AbstractWinEventDataReference ref = WinEventDataReference.createWinEventDataReference(refKey, -1);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateOnlineDbFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        DataReference ref = OnlineDBDataReference.createOnlineDbDataReference(refKey);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateStoreFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        DataReference ref = StoreFileDataReference.createStoreFileDataReference(refKey);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private boolean maxRefFileExists()
    {
        // Checks for the indexMaxRef file in this adapter's index directory.
        File indexMaxRefFile = new File(getIndexDirectory(), "indexMaxRef");
        return indexMaxRefFile.exists();
    }
}
