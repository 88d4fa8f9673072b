/*
 * Writes the changed entries of a cache keyed by file path out to those files, and leaves the
 * actual encoding to subclasses through writeToFile. The whole-cache persist filters the entries
 * by time and hands each remaining one to the per-entry persist. That method runs the
 * pre-callback, writes the file, stamps the wrapper with the file's new modification time, and
 * then runs the post-callback. The isPersisting flag makes a nested call return at once while a
 * run is in progress.
 */
package zalmerio.eye.cache.persistence.files;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.persistence.AbstractPersistenceHandler;
import zalmerio.eye.cache.persistence.PersistenceCallbacks;

abstract public class  AbstractFilesPersistenceHandler<V> extends AbstractPersistenceHandler<String, CachedFileWrapper<V>> {
    protected boolean isPersisting = false;

    /**
     * Returns with no work if the cache is null, if its all() view is null (as with a disabled
     * expire cache), or if a run is already in progress.
     */
    public void persist(ZalmeRioMemoryCache<String, CachedFileWrapper<V>> cache) {
        if (cache == null) return;
        Collection<Map.Entry<String, CachedFileWrapper<V>>> all = cache.all();
        if (all == null) {
            return;
        }
        if (isPersisting)
            return;


        try {
            // The previous stamp is read before updateLastPersistTime overwrites it. Otherwise
            // every entry would look older than the new stamp and be skipped.
            long lastPersistTime =  getLastPersistTime();
            boolean checkGeneralLastPersistTime =
                    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.persist.checkGeneralLastPersistTime", true);
            long grace =
                    Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memory.cache.handler.persist.lastModifiedGrace", 0);


            isPersisting = true;
            updateLastPersistTime();
            // Because && binds tighter than ||, an entry is skipped when the general check is on
            // and the entry predates the last run, or when the disk time plus grace is not older
            // than the entry. Example: with the last run at 1000, an entry stamped 900 is skipped.
            // If the file is at 2000 and the entry at 1500, the entry is skipped, but at 2500 it
            // is written. A missing file reports 0, so such an entry is written. On the first run
            // the stamp is -1, so only the file-time test applies.
            for (Map.Entry<String, CachedFileWrapper<V>> pathVsFileWrapper : all) {
                // Skip entries unchanged since the previous persist or not newer than the file on disk
                if ((checkGeneralLastPersistTime && pathVsFileWrapper.getValue().getLastModified() < lastPersistTime||
                        (new File(pathVsFileWrapper.getKey()).lastModified() + grace) >= pathVsFileWrapper.getValue().getLastModified()))
                    continue;
                persist(pathVsFileWrapper.getKey(), pathVsFileWrapper.getValue());
            }

        } catch (Throwable t) {
            log.error("Could not persist cache", t);
        } finally {
            isPersisting = false;

        }

    }


    public void persist(String path, CachedFileWrapper<V> fileWrapper) {
        try {
            boolean debugPrint =
                    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.debugEnabled", false);

            PersistenceCallbacks<String,CachedFileWrapper<V>>  persistenceCallbacks = getPersistenceCallbacks();
            BiFunction<String, CachedFileWrapper<V>, Void> preItemPersist  = persistenceCallbacks == null ? null : persistenceCallbacks.getPreItemPersist();
            BiFunction<String, CachedFileWrapper<V>, Void> postItemPersist = persistenceCallbacks == null ? null : persistenceCallbacks.getPostItemPersist();

            // The stamp is taken before the pre-callback and the write, so a change made to the
            // wrapper during those steps can be detected afterwards.
            long prePersistFileWrapperLastModified = fileWrapper.getLastModified();

            if (preItemPersist!=null)
                preItemPersist.apply(path, fileWrapper);

            writeToFile(path, fileWrapper);
            long fileLastModified = new File(path).lastModified();
            if (debugPrint) {
                long curr = System.currentTimeMillis();
                // The debug output goes out at error level. Delta is how many milliseconds ago the
                // file was last modified.
                log.error("Persisted filepath = " + path + ", now = " + curr + ", fileLastModified = " + fileLastModified + ", delta = " + (curr - fileLastModified));
            }
            long postPersistFileWrapperLastModified=fileWrapper.getLastModified();
            // If the wrapper changed during the write, its stamp is set one past the later of the
            // two times, so the next run still sees it as newer. Example: pre 100, post 150, file
            // 140 gives 151, and 140 >= 151 is false, so it is rewritten. With no change the stamp
            // equals the file time, and the next run skips it.
            if (prePersistFileWrapperLastModified<postPersistFileWrapperLastModified)
                fileLastModified = Math.max(fileLastModified, postPersistFileWrapperLastModified)+1;
            //After persisting and getting the file's final last modified, mark it on the cached wrapper
            fileWrapper.setLastModified(fileLastModified);

            if (postItemPersist!=null)
                postItemPersist.apply(path, fileWrapper);

        } catch (Throwable t) {
            log.error("Could not persist cached value for path = " + path + ", and content = " + (fileWrapper == null ? "null" : fileWrapper.getContent()), t);
            // Mark the wrapper as newer than the current persist stamp so a later run writes it again.
            if (fileWrapper != null)
                fileWrapper.setLastModified(Math.max(fileWrapper.getLastModified(), System.currentTimeMillis()));
        }
    }

    /**
     * Called between the two callbacks. When it returns, the file's modification time is read as
     * the wrapper's new stamp.
     */
    abstract protected void writeToFile(String path, CachedFileWrapper<V>  fileWrapper );

}
