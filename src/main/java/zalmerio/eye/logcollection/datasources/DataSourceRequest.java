/*
 * Holds the options for one data source request: two failure flags, an optional source-file
 * handling configuration and a reference time. The flags are set by the constructor or by setters.
 * Four static presets cover every combination of the two flags. clone gives a copy whose fields
 * can be changed apart from the original.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;

import java.io.Serializable;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class DataSourceRequest implements Cloneable, Serializable {
    
    private static final long serialVersionUID = 1754113070282930833L;
    
    protected boolean failIfNoNewFilesFound = false;
    protected boolean failIfNoFileDsMatched = false;
    protected SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null;
    /**
     * Stays -1 until setReferenceTime is called.
     */
    protected long referenceTime = -1;
    
    /**
     * All fields keep their declared defaults: both flags false, no configuration and a reference
     * time of -1.
     */
    public DataSourceRequest(DataSourceMetaData meta) {
        
    }
    
    public DataSourceRequest(boolean failIfNoNewFilesFound, boolean failIfNoFileDsMatched) {
        this.failIfNoNewFilesFound = failIfNoNewFilesFound;
        this.failIfNoFileDsMatched = failIfNoFileDsMatched;
    }
    
    public boolean isFailIfNoNewFilesFound() {
        return failIfNoNewFilesFound;
    }
    public void setFailIfNoNewFilesFound(boolean failIfNoNewFilesFound) {
        this.failIfNoNewFilesFound = failIfNoNewFilesFound;
    }
    public boolean isFailIfNoFileDsMatched() {
        return failIfNoFileDsMatched;
    }
    public void setFailIfNoFileDsMatched(boolean failIfNoFileDsMatched) {
        this.failIfNoFileDsMatched = failIfNoFileDsMatched;
    }

    public SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration() {
        return sourceFilesHandlingConfiguration;
    }

    public void setSourceFilesHandlingConfiguration(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
        this.sourceFilesHandlingConfiguration = sourceFilesHandlingConfiguration;
    }

    public long getReferenceTime() {
        return referenceTime;
    }

    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }
    
    /**
     * These presets are public, static and not final, and their setters work. A change made
     * through one preset is seen by every other user of that preset, while a change to a clone of
     * it is not.
     */
    public static DataSourceRequest NEVER_FAIL = new DataSourceRequest(false, false);
    public static DataSourceRequest FAIL_IF_NO_FILES_FOUND_AND_NO_DS_MATCHED = new DataSourceRequest(true, true);
    public static DataSourceRequest FAIL_IF_NO_FILES_FOUND = new DataSourceRequest(true, false);
    public static DataSourceRequest FAIL_IF_NO_DS_MATCHED = new DataSourceRequest(false, true);
    
    /**
     * Object.clone copies field by field, so the clone shares the configuration object with the
     * original. The class implements Cloneable, so the catch is not expected to run; if it did,
     * null would be returned.
     */
    public Object clone() {
        DataSourceRequest result = null;
        try {
            result = (DataSourceRequest)super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return result;
    }
}
