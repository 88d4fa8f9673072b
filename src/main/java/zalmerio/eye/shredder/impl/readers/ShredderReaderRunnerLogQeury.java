/*
 * Describes the query for one log: its id, optional reference and time filters, a list of sources,
 * nested log queries, two flags and read info. The filters and lists are created only when a
 * getOrCreate or add method needs them; plain getters may return null. equalsInfo compares the
 * filters, the ignore flag and the read info. It does not compare the id, the sources, the inner
 * queries or the verify flag.
 */
package zalmerio.eye.shredder.impl.readers;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.consumers.commons.RepositoryReaderRefsFilter;
import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;
import zalmerio.eye.shredder.impl.repository.LogShredderReadInfo;

public class ShredderReaderRunnerLogQeury {

    /**
     * Used as the key when the query is added to ShredderReaderRunnerSingleQeury.logsToQuery.
     */
    protected String logId = null;
    
    protected RepositoryReaderRefsFilter refsFilter = null;
    
    protected RepositoryReaderTimeFilter timeFilter = null;
    
    protected List<String> sources = null;
    
    protected List<ShredderReaderRunnerLogQeury> innerLogQueries = null;
    
    protected boolean   ignoreReadingData    = false;
    
    protected boolean   verifyPreviousData   = false;
    
    protected LogShredderReadInfo readInfo = null;
    
    public ShredderReaderRunnerLogQeury() {
        
    }
    
    public ShredderReaderRunnerLogQeury(String logId) {
        super();
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public RepositoryReaderRefsFilter getRefsFilter() {
        return refsFilter;
    }

    /**
     * Stores the filter it creates, so later calls return the same instance.
     */
    public RepositoryReaderRefsFilter getOrCreateRefsFilter() {
        if(refsFilter == null) {
            refsFilter = new RepositoryReaderRefsFilter();
        }
        return refsFilter;
    }

    public void setRefsFilter(RepositoryReaderRefsFilter refsFilter) {
        this.refsFilter = refsFilter;
    }

    public RepositoryReaderTimeFilter getTimeFilter() {
        return timeFilter;
    }

    /**
     * Returns the shared EMPTY_FILTER without storing it, so callers get a non-null filter while
     * the field stays null.
     */
    public RepositoryReaderTimeFilter getTimeFilterOrEmpty() {
        return timeFilter == null ? RepositoryReaderTimeFilter.EMPTY_FILTER : timeFilter;
    }
    
    /**
     * Stores the filter it creates, so later calls return the same instance.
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

    public List<String> getSources() {
        return sources;
    }

    public void setSources(List<String> sources) {
        this.sources = sources;
    }
    
    public void addSource(String source) {
        if(sources == null) {
            sources = new ArrayList<String>();
        }
        sources.add( source );
    }
    
    /**
     * A null list counts as not containing the source.
     */
    public boolean containsSource(String source) {
        return sources == null ? false : sources.contains( source );
    }
    
    @JsonIgnore
    public boolean isSourcesEmpty() {
        return sources == null || sources.isEmpty();
    }

    public List<ShredderReaderRunnerLogQeury> getInnerLogQueries() {
        return innerLogQueries;
    }

    public void setInnerLogQueries(List<ShredderReaderRunnerLogQeury> innerLogQueries) {
        this.innerLogQueries = innerLogQueries;
    }
    
    public void addInnerLogQuery(ShredderReaderRunnerLogQeury logQuery) {
        if(innerLogQueries == null) {
            innerLogQueries = new ArrayList<ShredderReaderRunnerLogQeury>();
        }
        
        innerLogQueries.add( logQuery );
        
    }
    
    /**
     * A null argument gives false.
     */
    public boolean equalsInfo(ShredderReaderRunnerLogQeury filter) {
        
        if(filter == null) {
            return false;
        }
        
        
        // The same reference, including both null, passes. Otherwise this filter must be non-null
        // and report equal through its own equalsInfo, so a null filter here against a non-null
        // one gives false.
        if( this.refsFilter != filter.refsFilter  && 
            (this.refsFilter == null || !this.refsFilter.equalsInfo(filter.refsFilter))) {
            return false;
        }
        
        if( this.timeFilter != filter.timeFilter  && 
            (this.timeFilter == null || !this.timeFilter.equalsInfo(filter.timeFilter))) {
            return false;
        }
        
        if(this.ignoreReadingData != filter.ignoreReadingData) {
            return false;
        }
        
        // sources are not compared
        
        if(this.readInfo != null) {
            // Both sides have read info, so the result depends on LogShredderReadInfo.equalsInfo.
            if(!this.readInfo.equalsInfo( filter.readInfo )) {
                return false;
            }
        }else if(filter.readInfo != null) {
            // This side has no read info but the other does; two null values count as equal.
            return false;
        }
        
        return true;
        
    }

    public boolean isIgnoreReadingData() {
        return ignoreReadingData;
    }

    public void setIgnoreReadingData(boolean ignoreReadingData) {
        this.ignoreReadingData = ignoreReadingData;
    }

    public boolean isVerifyPreviousData() {
        return verifyPreviousData;
    }

    public void setVerifyPreviousData(boolean verifyPreviousData) {
        this.verifyPreviousData = verifyPreviousData;
    }

    public LogShredderReadInfo getReadInfo() {
        return readInfo;
    }

    public void setReadInfo(LogShredderReadInfo readInfo) {
        this.readInfo = readInfo;
    }
    
    
}
