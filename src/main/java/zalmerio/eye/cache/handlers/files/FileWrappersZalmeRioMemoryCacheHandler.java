/*
 * Caches file-derived content in memory, keyed by file paths with backslashes turned into forward
 * slashes, and evicts entries whose file on disk has changed. Callers read through getContent,
 * which applies an optional force-reload policy. It then returns a cached wrapper's content, or
 * runs a loader function and caches the result with the file's modification time. checkForChanged
 * compares those stored times with the disk, drops stale entries and can then schedule a
 * background persist. Instances come from the nested Builder, which picks a persistence handler,
 * may replace the loader, calls init and optionally registers the handler with the manager.
 */
package zalmerio.eye.cache.handlers.files;

import java.io.File;
import java.util.Collection;
import java.util.function.Function;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.memory.ZalmeRioMemoryCache;
import zalmerio.eye.cache.persistence.PersistenceCallbacks;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.cache.persistence.files.JsonFilesBasedPersistenceHandler;
import zalmerio.eye.cache.persistence.files.RawFilesBasedPersistenceHandler;
import zalmerio.eye.cache.persistence.files.SerializedFilesBasedPersistenceHandler;
import zalmerio.eye.cache.policies.RetrievePolicy;
import zalmerio.eye.util.FileUtil;

public class FileWrappersZalmeRioMemoryCacheHandler<T> extends ZalmeRioMemoryCacheHandler<String, CachedFileWrapper<T>> {

    public static final String CACHE_TYPE_FILES ="file_";

    /**
     * Per-handler switch for the modification-time scan; the scan also needs the
     * files.checkLastModified property to be true.
     */
    protected boolean checkLastModified = true;
    /**
     * Default loader used by getContent when a request supplies none; it receives the normalized
     * path and may return null, which leaves nothing cached.
     */
    protected Function<String, T> contentLoaderFunction;
    /**
     * Reentry guard for checkForChanged: a call arriving while a scan is running skips the scan
     * instead of iterating the keys again.
     */
    protected boolean isUpdating    = false;

    /**
     * Protected so instances come from Builder.build, which sets the name, loader and persistence
     * before init.
     */
    protected FileWrappersZalmeRioMemoryCacheHandler() {
        super();
    }

    protected void setContentLoaderFunction ( Function<String, T> contentLoaderFunction ) {
        this.contentLoaderFunction  = contentLoaderFunction;
    }

    protected void setCheckLastModified ( boolean checkLastModified ) {
        this.checkLastModified  = checkLastModified;
    }

    @Override
    protected void updateEnabled() {
        setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.files.enabled" , true));
    }

    /**
     * Evicts the entry and also deletes the file itself from disk; a failed delete is only logged,
     * so the entry stays evicted even if the file remains.
     */
    @Override
    public void remove(String path) {
        // Normalizing first lets a backslash path match the forward-slash key stored by putContent
        // and getContent.
        path = FilesCacheHandlerUtil.normalizeFilePath(path);
        super.remove(path);
        try {
            File f = new File ( path ).getAbsoluteFile();
            FileUtil.deleteFile(f);
        } catch ( Exception e ) {
            log.error( "Could not remove path = " + path, e );
        }
    }

    /**
     * Stores the wrapper under the normalized path; with persist true it also hands the pair to
     * the persistence handler set by the builder.
     */
    public void putContent(String filePath, CachedFileWrapper<T> fileWrapper, boolean persist) {
        filePath = FilesCacheHandlerUtil.normalizeFilePath(filePath);
        put (filePath, fileWrapper);
        if ( persist ) {
            persist(filePath, fileWrapper);
        }
    }

    public T getContent(String filePath) {
        return getContent(filePath, null);
    }

    /**
     * The request's policy is applied, and its loader replaces the default one only when non-null.
     */
    public T getContent(String filePath,  GetContentRequest<String, ? extends T > request) {
        filePath    = FilesCacheHandlerUtil.normalizeFilePath(filePath);

        RetrievePolicy policy   = null;
        Function<String, ? extends T > contentLoaderFunction    = this.contentLoaderFunction;

        if ( request != null ) {
            policy    = request.getPolicy();
            if ( request.getContentLoaderFunction() != null ) {
                contentLoaderFunction   = request.getContentLoaderFunction();
            }
        }

        // Runs before the lookup, so a force-reload eviction turns the following get into a miss
        // and the loader reads fresh content.
        handlePolicy(filePath, policy);

        CachedFileWrapper<T> fileWrapper = get (filePath);
        if ( fileWrapper != null ) {
            return fileWrapper.getContent();
        }

        // Let's Load it
        if (contentLoaderFunction == null) {
            return null;
        }

        // On a miss the loader gets the normalized path; a null result is returned without
        // caching, so a later call tries again.
        T content   = contentLoaderFunction.apply(filePath);
        if ( content == null ) {
            return null;
        }
        // Stamps the wrapper with the file's current modification time for checkForChanged to
        // compare against; File.lastModified gives 0 for a missing file, and such entries are
        // evicted on the next scan.
        fileWrapper = new CachedFileWrapper<>(content, new File(filePath).lastModified());
        put (filePath, fileWrapper);
        return content;
    }

    protected void handlePolicy(String k, RetrievePolicy policy) {
        if ( policy != null && cache != null ) {
            if (policy.isForceReload()) {
                cache.remove(k);
            }
        }
    }

    /**
     * Staleness check: after the base class runs, scans every cached path and evicts entries whose
     * file changed, disappeared or cannot be read.
     */
    @Override
    public void checkForChanged() {
        super.checkForChanged();

        if ( cache == null ) {
            // Not ready yet
            return;
        }

        if ( checkLastModified
             && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.files.checkLastModified", true )) {
            Collection<String> filePaths  = cache.keys();
            if ( filePaths == null ) {
                return;
            }
            if ( !isUpdating ) {
                try {
                    long grace      = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memory.cache.handler.files.checkLastModified.grace", 0 );
                    boolean debugPrint  = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.debugEnabled", false);

                    isUpdating    = true;
                    for ( String filePath : filePaths ) {
                        if (filePath == null ) {
                            continue;
                        }
                        // The key can vanish between keys() and get, so a null wrapper is skipped.
                        CachedFileWrapper<T> fileWrapper    = get (filePath);
                        if ( fileWrapper == null ) {
                            continue;
                        }

                        long fileLastModified   = new File(filePath).lastModified();
                        // Eviction traced: with a stored time of 1000 and grace 0, a file time of
                        // 1000 keeps the entry (1000 > 1000 is false) while 1500 evicts it; with
                        // grace 600 a file time of 1000 also evicts it, since 1600 > 1000. A file
                        // time of 0 evicts the entry.
                        if ( fileLastModified == 0 || fileLastModified + grace > fileWrapper.getLastModified() ) {

                            if ( debugPrint ) {
                                long now    = System.currentTimeMillis();
                                log.error( "About to remove filepath = " + filePath + ", now = " + now + ", fileLastModified = " + fileLastModified + ", fileWrapperLastModified = " + fileWrapper.getLastModified()
                                        + ", grace = " + grace + ", delta = " + (fileLastModified + grace - fileWrapper.getLastModified()) );
                            }

                            cache.remove( filePath );
                            updateLastModified();
                        }
                    }
                } finally {
                    // Reset in finally so an exception during the scan does not leave every later
                    // scan skipped.
                    isUpdating  = false;
                }
            }
        }

        // Runs whenever the cache exists, whether or not the scan above ran; persist executes on
        // the shared pool, so this method does not wait for it.
        if ( Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean( "memory.cache.handler.files.checkForChanged.persist.enabled", false ) ) {
            Configuration.generalCacheThreadPool.submit( () -> {
                persist();
            });
        }
    }


    /**
     * Collects settings and creates a configured handler; setters return the builder for chaining,
     * and nothing takes effect until build.
     */
    public static class Builder<C> {

        protected Logger log            = Logger.getLogger(getClass());

        private int expirationInSeconds                 = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "memory.cache.handler.files.expiration.in.seconds", 60 * 10 );
        private boolean checkLastModified               = true;
        private String cacheName;
        private PersistenceType persistenceType         = PersistenceType.NONE;
        private Function < String, C >  contentLoaderFunction;
        private Function < String, ZalmeRioMemoryCache< String, CachedFileWrapper<C> > > cacheCreatorFunction;
        private Function < CachedFileWrapper<C>, String > contentPersistenceFunc;
        private PersistenceCallbacks < String, CachedFileWrapper<C> > persistenceCallbacks;
        private boolean shouldRegister                  = true;
        private long autoPersistIntervalInSeconds       = -1;


        public Builder<C> setCacheName ( String cacheName ) {
            this.cacheName  = cacheName;
            return this;
        }

        public Builder<C> setExpirationInSeconds ( int expirationInSeconds ) {
            this.expirationInSeconds    = expirationInSeconds;
            return this;
        }

        public Builder<C> setCheckLastModified ( boolean checkLastModified ) {
            this.checkLastModified  = checkLastModified;
            return this;
        }

        public Builder<C> setContentLoaderFunction ( Function<String, C> contentLoaderFunction ) {
            this.contentLoaderFunction  = contentLoaderFunction;
            return this;
        }

        public Builder<C> setCacheCreatorFunction(Function < String, ZalmeRioMemoryCache< String, CachedFileWrapper<C> > > cacheCreatorFunction) {
            this.cacheCreatorFunction = cacheCreatorFunction;
            return this;
        }

        public Builder<C> setPersistenceType(PersistenceType persistenceType) {
            this.persistenceType    = persistenceType;
            return this;
        }

        /**
         * A non-null function also switches the type to RAW, so a later setPersistenceType call
         * with another type overrides it; null leaves both fields unchanged.
         */
        public Builder<C> setContentPersistenceFunc(Function<CachedFileWrapper<C>, String> contentPersistenceFunc) {
            if ( contentPersistenceFunc != null ) {
                this.persistenceType        = PersistenceType.RAW;
                this.contentPersistenceFunc = contentPersistenceFunc;
            }
            return this;
        }

        public Builder<C> setContentPersistenceCallbacks(PersistenceCallbacks<String, CachedFileWrapper<C>> persistenceCallbacks) {
            this.persistenceCallbacks = persistenceCallbacks;
            return this;
        }

        public Builder<C> setShouldRegister(boolean shouldRegister) {
            this.shouldRegister = shouldRegister;
            return this;
        }

        public Builder<C> setAutoPersistIntervalInSeconds(long autoPersistIntervalInSeconds) {
            this.autoPersistIntervalInSeconds = autoPersistIntervalInSeconds;
            return this;
        }

        /**
         * Order: name, flag and cache creator first, then a persistence handler matching the type,
         * then the loader, and only then init; registration comes last.
         */
        public FileWrappersZalmeRioMemoryCacheHandler<C> build() {

            FileWrappersZalmeRioMemoryCacheHandler<C> handler    = new FileWrappersZalmeRioMemoryCacheHandler<C>();
            handler.setCacheName ( CACHE_TYPE_FILES + cacheName );
            handler.setCheckLastModified( checkLastModified );
            handler.setCacheCreatorFunction (cacheCreatorFunction);

            if ( persistenceType != null && persistenceType != PersistenceType.NONE ) {

                switch ( persistenceType ){
                    case RAW:{
                        RawFilesBasedPersistenceHandler<C> persistenceHandler     = new RawFilesBasedPersistenceHandler<>();
                        if ( contentPersistenceFunc != null ) {
                            persistenceHandler.setStringifyFunc(contentPersistenceFunc);
                        }
                        persistenceHandler.setAutoPersistIntervalInSeconds( autoPersistIntervalInSeconds );
                        persistenceHandler.setPersistenceCallbacks(persistenceCallbacks);
                        handler.setPersistenceHandler(persistenceHandler);
                        break;
                    }
                    case JSON:{
                        JsonFilesBasedPersistenceHandler<C> persistenceHandler     = new JsonFilesBasedPersistenceHandler<>();
                        persistenceHandler.setAutoPersistIntervalInSeconds( autoPersistIntervalInSeconds );
                        persistenceHandler.setPersistenceCallbacks(persistenceCallbacks);
                        handler.setPersistenceHandler(persistenceHandler);
                        break;
                    }
                    case SERIALIZED:{
                        // One compress flag serves both the persistence handler and the reader
                        // below, so files written compressed are read back with decompression.
                        boolean compress = true;
                        SerializedFilesBasedPersistenceHandler<C> persistenceHandler     = new SerializedFilesBasedPersistenceHandler<>(compress);

                        persistenceHandler.setAutoPersistIntervalInSeconds( autoPersistIntervalInSeconds );
                        persistenceHandler.setPersistenceCallbacks(persistenceCallbacks);
                        handler.setPersistenceHandler(persistenceHandler);

                        // For SERIALIZED the builder's loader field is replaced by one that reads
                        // the serialized file at the path, discarding any loader passed to
                        // setContentLoaderFunction; a read failure is logged and yields null.
                        contentLoaderFunction    = ( String path ) -> {
                            try {
                                return (C) FileUtil.readFromSerializedFile(path, compress);
                            } catch (Exception e) {
                                log.error("Could not read serialized from path = " + path, e);
                            }
                            return null;
                        };

                        break;
                    }
                }
            }

            handler.setContentLoaderFunction ( contentLoaderFunction );
            handler.init();

            // With shouldRegister false the handler is returned without being passed to the
            // manager.
            if ( shouldRegister ) {
                ZalmeRioMemoryCacheHandlerManager.getInstance().registerHandler (handler);
            }

            return handler;
        }
    }

}
