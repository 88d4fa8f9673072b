package zalmerio.middleware.bl.cache.pojo;

/**
 * configuration part of a CreateModelRequest; it has no settings that the cache handler reads yet
 */
public class CacheRequestConfig {
}
