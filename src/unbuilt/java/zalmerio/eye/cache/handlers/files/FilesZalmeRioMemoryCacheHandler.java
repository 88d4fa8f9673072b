/*
 * Caches file contents keyed by file path, each stored with the file's modification time at load,
 * in an expiring local cache named "file_" plus the given type. getContent applies an optional
 * force-reload policy, returns a cached value, or otherwise runs the caller's loader and caches a
 * non-null result. The manager's periodic checkForChanged pass then evicts entries whose file has
 * vanished or changed since it was loaded, unless that check is turned off on the handler or in
 * configuration.
 */
package zalmerio.eye.cache.handlers.files;

import java.io.File;
import java.util.Collection;
import java.util.function.Function;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.memory.local.ZalmeRioLocalMemoryExpireCache;
import zalmerio.eye.cache.policies.RetrievePolicy;

public class FilesZalmeRioMemoryCacheHandler<T> extends ZalmeRioMemoryCacheHandler<String, CachedFileWrapper<T>>
{
    protected boolean checkLastModified = true;

    public static final String CACHE_TYPE_FILES = "file_";

    public FilesZalmeRioMemoryCacheHandler(String cacheType)
    {
        setCacheName(CACHE_TYPE_FILES + cacheType);
        setDefaultCacheCreatorFunction();
    }


    protected void setDefaultCacheCreatorFunction()
    {
        setExpirationInSeconds(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("memory.cache.handler.files.expiration.in.seconds", 600));
    }

    /**
     * This only replaces the creator; the cache is built in init, so the new expiry applies only
     * when it is set before initialization.
     */
    public FilesZalmeRioMemoryCacheHandler<T> setExpirationInSeconds(int timeToCache)
    {
        setCacheCreatorFunction(cacheName -> new ZalmeRioLocalMemoryExpireCache<>(timeToCache));
        return this;
    }

    public FilesZalmeRioMemoryCacheHandler<T> setCheckLastModified(boolean checkLastModified)
    {
        this.checkLastModified = checkLastModified;
        return this;
    }

    @Override
    protected void updateEnabled()
    {
        setEnabled(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.files.enabled", true));
    }

    public T getContent(String filePath)
    {
        return getContent(filePath, null);
    }

    public T getContent(String filePath, GetContentRequest<String, ? extends T> request)
    {
        RetrievePolicy policy = null;
        Function<String, ? extends T> contentLoaderFunction = null;
        if (request != null)
        {
            policy = request.getPolicy();
            contentLoaderFunction = request.getContentLoaderFunction();
        }

        // This runs before the lookup, so a forced reload removes the entry and falls through to
        // the loader.
        handlePolicy(filePath, policy);

        CachedFileWrapper<T> fileWrapper = get(filePath);

        if (fileWrapper != null)
        {
            return fileWrapper.getContent();
        }

        // Without a loader, a miss stays a miss. While the handler is disabled, get always misses
        // and put is ignored, so the loader runs on every call.
        if (contentLoaderFunction == null)
        {
            return null;
        }

        final T content = contentLoaderFunction.apply(filePath);

        // Null results are not cached, so the next call retries the loader.
        if (content == null)
        {
            return null;
        }

        // File.lastModified returns 0 for a missing file, and such an entry is evicted on the next
        // changed check.
        fileWrapper = new CachedFileWrapper<>(content, new File(filePath).lastModified());

        put(filePath, fileWrapper);

        return content;
    }

    protected void handlePolicy(String k, RetrievePolicy policy)
    {
        if (policy != null && this.cache != null && policy.isForceReload())
        {
            this.cache.remove(k);
        }
    }

    @Override
    public void checkForChanged()
    {
        super.checkForChanged();

        if (this.cache == null)
        {
            return;
        }
        if (!this.checkLastModified)
        {
            return;
        }

        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("memory.cache.handler.files.checkLastModified", true))
        {
            return;
        }

        final Collection<String> filePaths = cache.keys();

        if (filePaths == null)
        {
            return;
        }

        for (String filePath : filePaths)
        {
            if (filePath == null)
            {
                continue;
            }

            final CachedFileWrapper<T> fileWrapper = get(filePath);
            if (fileWrapper == null)
            {
                continue;
            }

            final long lastModified = new File(filePath).lastModified();
            // Zero means the file is gone or unreadable. For example, an entry loaded at 1000 is
            // dropped once the file reports 1500, and is kept while the file still reports 1000.
            if (lastModified == 0L || lastModified > fileWrapper.getLastModified())
            {
                this.cache.remove(filePath);
            }
        }
    }
}
