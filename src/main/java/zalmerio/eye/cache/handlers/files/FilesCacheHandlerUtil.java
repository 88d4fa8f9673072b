/*
 * Reads JSON files through a named file cache handler, deserializing them into a requested class.
 * getContentFromCache looks up the handler through the manager and passes it a request whose
 * loader parses the file. Those requests are kept in a Guava cache, so each path and class pair
 * reuses one. normalizeFilePath is shared with the handler, which normalizes every key with it.
 */
package zalmerio.eye.cache.handlers.files;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.cache.policies.RetrievePolicy;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.Pair;

public class FilesCacheHandlerUtil {

    private static final Logger log   = Logger.getLogger(FilesCacheHandlerUtil.class);

    /**
     * Keyed by path and class; entries expire after an hour without access by default.
     */
    private static Cache<Pair<String, Class<?>>, GetContentRequest<String, ?>> contentRequestCache   = CacheBuilder.newBuilder().
                                expireAfterAccess(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("memory.cache.handler.files.contentRequestCacheTimeInSeconds", 60 * 60 ),
                                        TimeUnit.SECONDS ).build();


    private static <T> GetContentRequest<String, T> getContentRequest(String filePath, Class<T> clazz) {
        try {
            return (GetContentRequest<String, T>) contentRequestCache.get(Pair.of(filePath, clazz), () -> {

                // The loader returns null for a missing path, a directory or a parse failure, so
                // the handler caches nothing for such files.
                GetContentRequest<String, T> request    = new GetContentRequest<>(p -> {
                    File file   = new File(p);
                    if ( !file.exists() || file.isDirectory() ) {
                        return null;
                    }
                    try {
                        return JSONUtil.parseJSON(clazz, filePath);
                    } catch ( Exception e1) {
                        return null;
                    }
                }, RetrievePolicy.RetrievePolicyBuilder.builder().build());

                return request;
            });
        } catch (Exception e) {
            // A null result makes getContent fall back to the handler's own loader with no policy.
            log.error("Could not create getContentRequest for " + filePath + " and  class = " + clazz, e);
        }
        return null;
    }

    public static <T> T getContentFromCache(String filePath, boolean shouldClone, Class<T> clazz, String cacheHandlerName) {
        return getContentFromCache( filePath, shouldClone, clazz, cacheHandlerName, null );
    }

    public static <T> T getContentFromCache(String filePath, boolean shouldClone, Class<T> clazz, String cacheHandlerName,
                                            Function<String, FileWrappersZalmeRioMemoryCacheHandler<T>> cacheHandlerCreatorFunction ) {
        try {
            filePath    = normalizeFilePath(filePath);
            FileWrappersZalmeRioMemoryCacheHandler<T> cacheHandler    = ZalmeRioMemoryCacheHandlerManager.getInstance().
                    getWrappedFilesCacheHandler( cacheHandlerName, cacheHandlerCreatorFunction );

            // The content key is the absolute form of the path, while the request cache uses the
            // path as given, so relative and absolute spellings share content but get separate
            // requests.
            T content   = cacheHandler.getContent( new File(filePath).getAbsolutePath(), getContentRequest( filePath, clazz ) );
            if ( shouldClone ) {
                content = JSONUtil.clone(content, clazz);
            }
            return content;
        } catch ( Exception e ) {
            log.error( "Could not load cached content for file path = " + filePath +", class = " + clazz + ", shouldClone = " + shouldClone
                    + ", cacheHandlerName = " + cacheHandlerName, e );
        }

        return null;
    }

    /**
     * Turns backslashes into forward slashes, so C:\data\a.json becomes C:/data/a.json; a null
     * path throws NullPointerException.
     */
    public static String normalizeFilePath ( String filepath ) {
        return filepath.replace("\\","/");
    }
}
