package zalmerio.middleware.bl.cache.pojo;

/**
 * Key/value access to one cached model.
 */
public interface Model {

    /**
     * gets a value from the memory using a specific key
     * @param key identifier for the extract value
     * @return value for key
     */
    public Object getKey(String key);

    /**
     * sets a value for a given identifier
     * @param key identifier for the value
     * @param value value object
     * @return object that was overriden
     */
    public Object setValueForKey(String key, SetCacheModelRequest value);

    /**
     * removes a value using its key
     * @param key identifier for the value
     */
    public void removeForKey(String key);
}
