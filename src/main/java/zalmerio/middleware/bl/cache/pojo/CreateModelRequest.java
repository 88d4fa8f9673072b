package zalmerio.middleware.bl.cache.pojo;

/**
 * Request body for creating a cache model, carrying its configuration.
 */
public class CreateModelRequest {

    /**
     * configuration of the model
     */
    protected CacheRequestConfig config;

    /**
     * gets configuration
     * @return configuration
     */
    public CacheRequestConfig getConfig() {
        return config;
    }

    /**
     * sets configuration
     * @param config configuration of model
     */
    public void setConfig(CacheRequestConfig config) {
        this.config = config;
    }
}
