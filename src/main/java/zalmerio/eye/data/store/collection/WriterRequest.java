/*
 * Carries the options for one write request identified by lbmId: switches for a dedicated writer,
 * forced file creation, rewrite, an online data source for rewrite and live mode, plus an optional
 * map of extra values. Callers set the flags through the setters and may duplicate a request with
 * clone before changing it.
 */
package zalmerio.eye.data.store.collection;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class WriterRequest implements Cloneable{
    protected String lbmId = null;
    protected boolean useDedicatedWriter = false;
    protected boolean forceFileCreate = false;
    protected boolean rewrite = false;
    protected boolean useOnlineDataSourceForRewrite = false;
    protected boolean isLive = false;
    /**
     * Created lazily by setExtraData, so it stays null until the first value is stored.
     */
    protected HashMap extraDetails = null;
    
    
    protected static final Logger log = Logger.getLogger(WriterRequest.class);

    
    
    public WriterRequest(String lbmId) {
        super();
        this.lbmId = lbmId;
    }
    
    /**
     * Object.clone gives a shallow copy, so if the map already exists when cloning, both requests
     * share it and a value put through either one is seen by the other. On
     * CloneNotSupportedException the error is logged and null is returned.
     */
    public Object clone() {        
        WriterRequest result = null;
        try {
            result = (WriterRequest)super.clone();
        }
        catch(CloneNotSupportedException e) { 
            log.error("Failed to clone writer request for lbm id " + lbmId, e);
        }       
        return result;
    }
    
    
    
    /**
     * Returns null both for a missing key and when no extra value has ever been stored.
     */
    public Object getExtraData(String key) {
        return (extraDetails == null) ? null : extraDetails.get(key);
    }
    
    public void setExtraData(String key, Object value) {
        if (extraDetails == null) {
            extraDetails = new HashMap();
        }
        extraDetails.put(key, value);
    }
    
    
    
    
    
    
    
    public String getLbmId() {
        return lbmId;
    }
    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }
    public boolean isUseDedicatedWriter() {
        return useDedicatedWriter;
    }
    public void setUseDedicatedWriter(boolean useDedicatedWriter) {
        this.useDedicatedWriter = useDedicatedWriter;
    }
    public boolean isForceFileCreate() {
        return forceFileCreate;
    }
    public void setForceFileCreate(boolean forceFileCreate) {
        this.forceFileCreate = forceFileCreate;
    }
    public boolean isRewrite() {
        return rewrite;
    }
    public void setRewrite(boolean rewrite) {
        this.rewrite = rewrite;
    }
    public boolean isUseOnlineDataSourceForRewrite() {
        return useOnlineDataSourceForRewrite;
    }
    public void setUseOnlineDataSourceForRewrite( boolean useOnlineDataSourceForRewrite) {
        this.useOnlineDataSourceForRewrite = useOnlineDataSourceForRewrite;
    }
    public boolean isLive() {
        return isLive;
    }
    public void setLive(boolean isLive) {
        this.isLive = isLive;
    }


    /**
     * Returns the live map, not a copy, or null if nothing has been stored.
     */
    public HashMap getExtraDetails() {
        return extraDetails;
    }

    public void setExtraDetails(HashMap extraDetails) {
        this.extraDetails = extraDetails;
    }
    
}
