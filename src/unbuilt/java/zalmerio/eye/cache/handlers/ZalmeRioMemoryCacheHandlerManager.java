/*
 * Central registry that hands out memory cache handlers: two fixed ones, for general values and
 * for commits, are initialized on first request, and any number of named handlers are created on
 * demand and kept in a concurrent map. Named handlers come from a caller-supplied factory, or from
 * a plain local one by default, and are initialized before other threads can see them.
 * checkForChanged walks every registered named handler so each can evict what it considers
 * outdated; the two fixed handlers are not in the map and are not visited.
 */
package zalmerio.eye.cache.handlers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.function.Function;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.custom.CommitMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.FilesZalmeRioMemoryCacheHandler;

public class ZalmeRioMemoryCacheHandlerManager
{
    public static final String DEFAULT_MEMORY_HANDLER = Configuration.getInstance().getPropertiesManager().getProperty("memory.cache.handler.default", "local");

    private static DefaultZalmeRioMemoryCacheHandler DEFAULT_HANDLER = new DefaultZalmeRioMemoryCacheHandler();
    private static CommitMemoryCacheHandler COMMIT_HANDLER = new CommitMemoryCacheHandler();

    private final static Map<String, ZalmeRioMemoryCacheHandler> cacheHandlers = new ConcurrentHashMap<>();

    private ZalmeRioMemoryCacheHandlerManager()
    {

    }

    public static CommitMemoryCacheHandler getCommitCacheHandler()
    {
        // The unlocked check only skips the call; init is synchronized and rechecks the flag, so
        // concurrent first callers initialize the handler once.
        if (!COMMIT_HANDLER.isInit())
        {
            COMMIT_HANDLER.init();
        }

        return COMMIT_HANDLER;
    }

    public static DefaultZalmeRioMemoryCacheHandler getDefaultCacheHandler()
    {
        if (!DEFAULT_HANDLER.isInit())
        {
            DEFAULT_HANDLER.init();
        }

        return DEFAULT_HANDLER;
    }

    /**
     * Returns null when the name is already registered with a handler that is not a files handler.
     */
    public static <T> FilesZalmeRioMemoryCacheHandler<T> getFilesCacheHandler(String cacheName, Function<String, ZalmeRioMemoryCacheHandler> cacheHandlerCreatorFunction)
    {
        final ZalmeRioMemoryCacheHandler cacheHandler = getCacheHandler(cacheName, cacheHandlerCreatorFunction);
        if (cacheHandler instanceof FilesZalmeRioMemoryCacheHandler)
        {
            return (FilesZalmeRioMemoryCacheHandler<T>) cacheHandler;
        }
        return null;
    }

    /**
     * The name reaches the constructor as the cache type, so "xml" is registered under the key
     * "xml" while its cache is named "file_xml".
     */
    public static <T> FilesZalmeRioMemoryCacheHandler<T> getFilesCacheHandler(String cacheName)
    {
        return getFilesCacheHandler(cacheName, FilesZalmeRioMemoryCacheHandler::new);
    }

    public static ZalmeRioMemoryCacheHandler getCacheHandler(String cacheName)
    {
        return getCacheHandler(cacheName, getDefaultCacheHandlerCreatorFunction());
    }

    private static Function<String, ZalmeRioMemoryCacheHandler> getDefaultCacheHandlerCreatorFunction()
    {
        return ZalmeRioLocalMemoryCacheHandler::new;
    }


    public static ZalmeRioMemoryCacheHandler getCacheHandler(String cacheName, Function<String, ZalmeRioMemoryCacheHandler> cacheHandlerCreatorFunction)
    {
        // The map is read without the lock first; on a miss the lock is taken and the map is read
        // again, so the factory runs once per name. The handler is initialized before it is put,
        // so concurrent readers never receive one without its cache. A null name makes
        // ConcurrentHashMap throw NullPointerException.
        ZalmeRioMemoryCacheHandler handler = cacheHandlers.get(cacheName);

        if (handler == null)
        {
            synchronized (cacheHandlers)
            {
                handler = cacheHandlers.get(cacheName);
                if (handler == null)
                {
                    handler = cacheHandlerCreatorFunction.apply(cacheName);
                    handler.init();

                    cacheHandlers.put(cacheName, handler);
                }
            }
        }

        return handler;
    }

    /**
     * Any exception thrown by a handler stops the pass silently; remaining handlers wait for the
     * next call.
     */
    public static void checkForChanged()
    {
        if (cacheHandlers != null)
        {
            try
            {
                for (ZalmeRioMemoryCacheHandler cacheHandler : cacheHandlers.values())
                {
                    if (cacheHandler != null)
                    {
                        cacheHandler.checkForChanged();
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }
}
