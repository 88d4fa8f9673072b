/*
 * Describes the work for one source. Its main part is a map from log id to
 * ShredderReaderRunnerLogQeury, which ShredderReaderHelper fills and ShredderReaderRunner passes
 * to a ShredderReaderSingleRunner. It also carries an optional time filter, which is created only
 * on request, along with flags, a read limitation and read info.
 */
package zalmerio.eye.shredder.impl.readers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;
import zalmerio.eye.shredder.impl.repository.LogShredderReadInfo;
import zalmerio.eye.shredder.impl.repository.LogShredderReadLimitation;

public class ShredderReaderRunnerSingleQeury {

    protected String                                        source;

    /**
     * Created on the first add; null means no log query has been added yet.
     */
    protected Map<String, ShredderReaderRunnerLogQeury>     logsToQuery = null;
    
    protected RepositoryReaderTimeFilter                    timeFilter;
    
    protected boolean                                       splitToMultiResults = false;
    
    protected boolean                                       verifyPreviousData      = false;
    
    protected LogShredderReadLimitation readLimitation              = null;
    
    protected LogShredderReadInfo readInfo = null;
    
    public ShredderReaderRunnerSingleQeury() {
        
    }
    
    public ShredderReaderRunnerSingleQeury(String source) {
        super();
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    
    public Map<String, ShredderReaderRunnerLogQeury> getLogsToQuery() {
        return logsToQuery;
    }
    public void setLogsToQuery(Map<String, ShredderReaderRunnerLogQeury> logsToQuery) {
        this.logsToQuery = logsToQuery;
    }
    
    /**
     * Keys by the log id, so adding a second query with the same id replaces the first. A null
     * logQuery throws at getLogId().
     */
    public void addShredderReaderRunnerLogQeury( ShredderReaderRunnerLogQeury logQuery ) {
        if(logsToQuery == null) {
            logsToQuery = new HashMap<String, ShredderReaderRunnerLogQeury>();
        }
        
        logsToQuery.put( logQuery.getLogId(), logQuery);
    }
    
    public boolean isSplitToMultiResults() {
        return splitToMultiResults;
    }

    public void setSplitToMultiResults(boolean splitToMultiResults) {
        this.splitToMultiResults = splitToMultiResults;
    }

    public RepositoryReaderTimeFilter getTimeFilter() {
        return timeFilter;
    }
    
    /**
     * Returns the shared EMPTY_FILTER without storing it in the field.
     */
    protected RepositoryReaderTimeFilter getTimeFilterOrEmpty() {
        return timeFilter == null ? RepositoryReaderTimeFilter.EMPTY_FILTER : timeFilter;
    }

    /**
     * Stores the filter it creates, so later calls and getTimeFilter() return the same instance.
     */
    public RepositoryReaderTimeFilter getOrCreateTimeFilter() {
        
        if(timeFilter == null) {
            timeFilter = new RepositoryReaderTimeFilter();
        }
        return timeFilter;
    }

    public void setTimeFilter(RepositoryReaderTimeFilter timeFilter) {
        this.timeFilter = timeFilter;
    }

    public boolean isVerifyPreviousData() {
        return verifyPreviousData;
    }

    public void setVerifyPreviousData(boolean verifyPreviousData) {
        this.verifyPreviousData = verifyPreviousData;
    }

    public LogShredderReadLimitation getReadLimitation() {
        return readLimitation;
    }

    public void setReadLimitation(LogShredderReadLimitation readLimitation) {
        this.readLimitation = readLimitation;
    }

    public LogShredderReadInfo getReadInfo() {
        return readInfo;
    }

    public void setReadInfo(LogShredderReadInfo readInfo) {
        this.readInfo = readInfo;
    }
    
    
}
