package zalmerio.middleware.bl.cache.pojo;

import java.util.Map;

/**
 * Response of a cache model read: the value stored under the key (null when there is none) and
 * meta information such as an "error" entry when the model does not exist.
 */
public class GetCacheModelResponse {

    /**
     * value stored under the key
     */
    protected Object data;

    /**
     * meta information about the read
     */
    protected Map<String, Object> meta;

    /**
     * gets the value read
     * @return value read
     */
    public Object getData() {
        return data;
    }

    /**
     * sets the value read
     * @param data value read
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * gets the meta information
     * @return meta information
     */
    public Map<String, Object> getMeta() {
        return meta;
    }

    /**
     * sets the meta information
     * @param meta meta information
     */
    public void setMeta(Map<String, Object> meta) {
        this.meta = meta;
    }
}
