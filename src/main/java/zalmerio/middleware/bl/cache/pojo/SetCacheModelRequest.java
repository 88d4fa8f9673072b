package zalmerio.middleware.bl.cache.pojo;

/**
 * Request body for setting one key of a cache model: the value to store under the key.
 */
public class SetCacheModelRequest {

    /**
     * value stored under the key; any JSON value, or the text of the "data" query parameter
     */
    protected Object data;

    /**
     * gets the value to store
     * @return value to store
     */
    public Object getData() {
        return data;
    }

    /**
     * sets the value to store
     * @param data value to store
     */
    public void setData(Object data) {
        this.data = data;
    }
}
