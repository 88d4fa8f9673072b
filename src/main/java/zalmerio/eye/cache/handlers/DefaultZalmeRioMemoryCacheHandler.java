package zalmerio.eye.cache.handlers;

/**
 * This specific instance should be used for generic cases.
 * You can use it like: `getDefaultCacheHandler().get(key)`
 */
public class DefaultZalmeRioMemoryCacheHandler extends ZalmeRioMemoryCacheHandler<String, Object>
{

}
