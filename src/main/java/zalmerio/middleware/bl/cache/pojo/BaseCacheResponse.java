package zalmerio.middleware.bl.cache.pojo;

/**
 * Response of the cache model operations that change a model: a text telling what was done.
 */
public class BaseCacheResponse {

    /**
     * what the operation did, or why it failed
     */
    protected String status;

    /**
     * gets the status text
     * @return status text
     */
    public String getStatus() {
        return status;
    }

    /**
     * sets the status text
     * @param status status text
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
