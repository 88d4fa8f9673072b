package zalmerio.eye.data.store.collection.proxy;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.logcollection.datasources.DataSourceRequest;

/**
 * Sent to the remote side to start a collection. It is serializable; dsRequest is transient, so it
 * is not sent with Java serialization.
 */
public class ProxyStoreCollectionAdapterRequest implements Serializable {

    private static final long serialVersionUID = 6923489039691608079L;
    
    protected String lbmId;

    /**
     * Defaults to true; the helper overrides it to false for listener logs or when store data is
     * used.
     */
    protected boolean useOnlineDataSource = true;

    protected boolean isRecollect = false;

    /**
     * -1 is the default, with no limit set here.
     */
    protected double cpuLimit = -1;

    protected HashMap extraData;

    protected FilterCollection filterCollection;

    protected MetaDataWrapper lastMetaDataWrapper;
    
    protected long metaDataTotalSize = 0;
    
    
    protected transient DataSourceRequest dsRequest;

    public ProxyStoreCollectionAdapterRequest() {
    }

    /**
     * The map is made on the first add, so getExtraData(key) returns null both for a missing key
     * and when nothing was ever added.
     */
    public void addExtraData(String key, Object value) {
        if (extraData == null) {
            extraData = new HashMap();
        }

        extraData.put(key, value);
    }

    public Object getExtraData(String key) {
        if (extraData == null) {
            return null;
        }

        return extraData.get(key);
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field lbmId
     */
    public String getLbmId() {
        return lbmId;
    }

    /**
     * Use this method to set the lbmId field.
     *
     * @param lbmId Value of the field lbmId
     */
    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field useOnlineDataSource
     */
    public boolean isUseOnlineDataSource() {
        return useOnlineDataSource;
    }

    /**
     * Use this method to set the useOnlineDataSource field.
     *
     * @param useOnlineDataSource Value of the field useOnlineDataSource
     */
    public void setUseOnlineDataSource(boolean useOnlineDataSource) {
        this.useOnlineDataSource = useOnlineDataSource;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field isRecollect
     */
    public boolean isRecollect() {
        return isRecollect;
    }

    /**
     * Use this method to set the isRecollect field.
     *
     * @param isRecollect Value of the field isRecollect
     */
    public void setRecollect(boolean isRecollect) {
        this.isRecollect = isRecollect;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field cpuLimit
     */
    public double getCpuLimit() {
        return cpuLimit;
    }

    /**
     * Use this method to set the cpuLimit field.
     *
     * @param cpuLimit Value of the field cpuLimit
     */
    public void setCpuLimit(double cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field extraData
     */
    public HashMap getExtraData() {
        return extraData;
    }

    /**
     * Use this method to set the extraData field.
     *
     * @param extraData Value of the field extraData
     */
    public void setExtraData(HashMap extraData) {
        this.extraData = extraData;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field filterCollection
     */
    public FilterCollection getFilterCollection() {
        return filterCollection;
    }

    /**
     * Use this method to set the filterCollection field.
     *
     * @param filterCollection Value of the field filterCollection
     */
    public void setFilterCollection(FilterCollection filterCollection) {
        this.filterCollection = filterCollection;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field lastMetaDataWrapper
     */
    public MetaDataWrapper getLastMetaDataWrapper() {
        return lastMetaDataWrapper;
    }

    /**
     * Use this method to set the lastMetaDataWrapper field.
     *
     * @param lastMetaDataWrapper Value of the field lastMetaDataWrapper
     */
    public void setLastMetaDataWrapper(MetaDataWrapper lastMetaDataWrapper) {
        this.lastMetaDataWrapper = lastMetaDataWrapper;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field metaDataTotalSize
     */
    public long getMetaDataTotalSize() {
        return metaDataTotalSize;
    }

    /**
     * Use this method to set the metaDataTotalSize field.
     *
     * @param metaDataTotalSize Value of the field metaDataTotalSize
     */
    public void setMetaDataTotalSize(long metaDataTotalSize) {
        this.metaDataTotalSize = metaDataTotalSize;
    }

    /**
     * Get method.  For more details, see ProxyStoreCollectionAdapterRequest a method which sets it.
     *
     * @return Value of the field dsRequest
     */
    public DataSourceRequest getDsRequest() {
        return dsRequest;
    }

    /**
     * Use this method to set the dsRequest field.
     *
     * @param dsRequest Value of the field dsRequest
     */
    public void setDsRequest(DataSourceRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    
}
