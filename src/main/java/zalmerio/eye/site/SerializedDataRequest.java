package zalmerio.eye.site;

import java.io.Serializable;

import zalmerio.config.Configuration;

/**
 * Parameter holder for SerializedDataRepository: where the file lives, its name, the object, and
 * how it is written.
 */
public class SerializedDataRequest 
{

    protected String dataParentPath;
    
    /**
     * When false, dataParentPath is used as given rather than under SERIALIZED_REPOSITORY_PATH.
     */
    protected boolean useDefaultRepositoryLocation = false;
    
    protected String dataName;
    
    protected Serializable data;
    
    /**
     * Defaults to gzip; load falls back to plain reads, so turning this on does not break older
     * uncompressed files.
     */
    protected boolean compress = true;
    
    /**
     * Read from configuration each time a request is created, defaulting to true, so a changed
     * property affects only new requests.
     */
    protected boolean useSafeMode = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.useSafeMode", true);
    
    
    
    /**
     * @return the dataParentPath
     */
    public String getDataParentPath()
    {
        return dataParentPath;
    }

    /**
     * @param dataParentPath the dataParentPath to set
     */
    public void setDataParentPath(String dataParentPath)
    {
        this.dataParentPath = dataParentPath;
    }

    /**
     * @return the useDefaultRepositoryLocation
     */
    public boolean isUseDefaultRepositoryLocation()
    {
        return useDefaultRepositoryLocation;
    }

    /**
     * @param useDefaultRepositoryLocation the useDefaultRepositoryLocation to set
     */
    public void setUseDefaultRepositoryLocation(boolean useDefaultRepositoryLocation)
    {
        this.useDefaultRepositoryLocation = useDefaultRepositoryLocation;
    }

    /**
     * @return the dataName
     */
    public String getDataName()
    {
        return dataName;
    }

    /**
     * @param dataName the dataName to set
     */
    public void setDataName(String dataName)
    {
        this.dataName = dataName;
    }

    /**
     * @return the data
     */
    public Serializable getData()
    {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(Serializable data)
    {
        this.data = data;
    }

    /**
     * @return the compress
     */
    public boolean isCompress()
    {
        return compress;
    }

    /**
     * @param compress the compress to set
     */
    public void setCompress(boolean compress)
    {
        this.compress = compress;
    }

    /**
     * @return the useSafeMode
     */
    public boolean isUseSafeMode()
    {
        return useSafeMode;
    }

    /**
     * @param useSafeMode the useSafeMode to set
     */
    public void setUseSafeMode(boolean useSafeMode)
    {
        this.useSafeMode = useSafeMode;
    }

}
