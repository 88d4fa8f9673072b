/*
 * Holds a snapshot of one log's indexing state (identity, status flags, timestamps and sizes)
 * copied from an IndexInformation at construction, and renders it as a LgIndexInfo XML element, a
 * one-line text summary or a short status label. The inherited exists flag splits every rendering:
 * when it is false, only the identifiers plus an exists="false" marker (XML) or " DOES NOT EXIST"
 * (text) are produced. Otherwise numeric fields are written only when set, with 0 marking an
 * absent size and EMPTY_VALUE an absent timestamp. In XML, each size or time that is written is
 * paired with a human-readable form.
 */
package zalmerio.support.index;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportInfo;

public class LogIndexInfo extends SupportInfo {
	
	/**
	 * Element name used both by getAsXml and by getTagName, so the two always agree.
	 */
	public static final String LOG_INDEX_INFO_TAG = "LgIndexInfo";
	/**
	 * Attribute names for the XML form; each FORMATED_ or FORMATTED_ name carries a readable
	 * rendering next to the raw value held by its partner attribute.
	 */
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_NAME_ATT = "logName";
	public static final String PARENT_NAME_ATT = "parentName";
	public static final String STATUS_ATT = "status";
	public static final String LAST_INDEXED_ATT = "lastIndexed";
	public static final String INDEX_SIZE_ATT = "indexSize";
	public static final String INDEX_DATA_SIZE_ATT = "indexDataSize";
	public static final String USE_INDEX_ATT = "useIndex";
	public static final String FORMATED_SIZE_ATT = "formatedSize";
    public static final String FORMATED_DATA_SIZE_ATT = "formatedDataSize";
	public static final String DS_START_TIME_ATT = "dsStartTime";
	public static final String FORMATTED_DS_START_TIME_ATT = "formattedDsStartTime";
	public static final String DS_END_TIME_ATT = "dsEndTime";
	public static final String FORMATTED_DS_END_TIME_ATT = "formattedDsEndTime";
	public static final String DS_SIZE_ATT = "dsSize";
	public static final String FORMATED_DS_SIZE_ATT = "formatedDsSize";
	public static final String AVG_DAILY_INDEX_DATA_SIZE_ATT = "avgDailyIndexDataSize";
	public static final String FORMATED_AVG_DAILY_DATA_SIZE_ATT = "formatedAvgDataSize";	
	public static final String MAX_DAILY_INDEX_DATA_SIZE_ATT = "maxDailyIndexDataSize";
	public static final String FORMATED_MAX_DAILY_DATA_SIZE_ATT = "formatedMaxDataSize";
	
	/**
	 * Sentinel for an unset timestamp: lastIndexed, dsStartTime and dsEndTime equal to -1 are left
	 * out of the XML, whereas the size fields use 0 for that purpose.
	 */
	protected static final int EMPTY_VALUE = -1;
	
    private static final long serialVersionUID = 7197698223903330838L;
    /**
     * Identity fields, taken straight from the constructor; getAsXml writes logId and logName for
     * every log and parentName only for existing ones, each skipped when null.
     */
    protected String logId;
    protected String logName;
    protected String parentName;
    
    /**
     * Status flags; when several are true, getAsXml and toString rank in progress first, then
     * interrupted, then indexed, while getStatus checks indexed before the other two.
     */
    protected boolean isIndexed;
    protected boolean inProgress;
    protected boolean interrupted;
    /**
     * Epoch milliseconds, passed to new Date for formatting; -1 means no value.
     */
    protected long lastIndexed;
    /**
     * indexSize and indexDataSize are separate figures, each rendered with its own raw and
     * formatted attribute pair.
     */
    protected long indexSize;
    protected long indexDataSize;
    
    /**
     * Daily average and maximum of index data size, copied from IndexInformation; shown in XML
     * only when non-zero and not included in toString.
     */
    protected long avgDailyIndexDataSize;
    protected long maxDailyIndexDataSize;
    
    /**
     * Set only from the constructor argument or its setter, never from IndexInformation; when
     * false, getStatus reports Not Active whatever the other flags say.
     */
    protected boolean usingIndex;
    
    /**
     * Start and end of the ds range in epoch milliseconds, each omitted from XML when -1; dsSize
     * is omitted when 0.
     */
    protected long dsStartTime;
    protected long dsEndTime;
    protected long dsSize;
    
    /**
     * Raw List that the constructor does not set, so it stays null until setApplications is
     * called; none of the rendering methods here read it.
     */
    protected List applications;
    

    /**
     * Copies every index figure out of indexInfo at once, so later changes to that object do not
     * reach these primitive fields. With a null indexInfo the flags stay false and the numbers
     * stay 0, so getAsXml drops all sizes but, because 0 is not EMPTY_VALUE, still writes
     * lastIndexed, dsStartTime and dsEndTime as 0.
     */
    public LogIndexInfo(String logId, String logName, String parentName, IndexInformation indexInfo, boolean usingIndex, boolean exists) {
        super();
        this.logId = logId;
        this.logName = logName;
        this.parentName = parentName;
        
        if (indexInfo != null) {
            this.isIndexed = indexInfo.isIndexed();
            this.inProgress = indexInfo.isInProgress();
            this.interrupted = indexInfo.isInterrupted();
            this.lastIndexed = indexInfo.getLastIndexed();
            this.indexSize = indexInfo.getIndexSize();
            this.indexDataSize = indexInfo.getIndexDataSize();
            this.avgDailyIndexDataSize = indexInfo.getAvgDailyIndexDataSize();
            this.maxDailyIndexDataSize = indexInfo.getMaxDailyIndexDataSize();
            this.dsStartTime = indexInfo.getDsStartTime();
            this.dsEndTime = indexInfo.getDsEndTime();
            this.dsSize = indexInfo.getDsSize();
        }
        
        this.usingIndex = usingIndex;
        // exists is inherited rather than declared here, and it decides whether any index details
        // are rendered at all.
        this.exists = exists;
        
    }
    /**
     * @return the logId
     */
    public String getLogId() {
        return logId;
    }
    /**
     * @param logId the logId to set
     */
    public void setLogId(String logId) {
        this.logId = logId;
    }
    /**
     * @return the logName
     */
    public String getLogName() {
        return logName;
    }
    /**
     * @param logName the logName to set
     */
    public void setLogName(String logName) {
        this.logName = logName;
    }
    
    
    /**
     * @return the parentName
     */
    public String getParentName() {
        return parentName;
    }
    
    /**
     * @param parentName the parentName to set
     */
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
    /**
     * @return the indexSize
     */
    public long getIndexSize() {
        return indexSize;
    }
    /**
     * @param indexSize the indexSize to set
     */
    public void setIndexSize(long indexSize) {
        this.indexSize = indexSize;
    }
    
    /**
     * @return the indexDataSize
     */
    public long getIndexDataSize() {
        return indexDataSize;
    }
    /**
     * @param indexDataSize the indexDataSize to set
     */
    public void setIndexDataSize(long indexDataSize) {
        this.indexDataSize = indexDataSize;
    }
    
    /**
     * @return the avgDailyIndexDataSize
     */
    public long getAvgDailyIndexDataSize() {
        return avgDailyIndexDataSize;
    }
    /**
     * @param avgDailyIndexDataSize the avgDailyIndexDataSize to set
     */
    public void setAvgDailyIndexDataSize(long avgDailyIndexDataSize) {
        this.avgDailyIndexDataSize = avgDailyIndexDataSize;
    }
    /**
     * @return the maxDailyIndexDataSize
     */
    public long getMaxDailyIndexDataSize() {
        return maxDailyIndexDataSize;
    }
    /**
     * @param maxDailyIndexDataSize the maxDailyIndexDataSize to set
     */
    public void setMaxDailyIndexDataSize(long maxDailyIndexDataSize) {
        this.maxDailyIndexDataSize = maxDailyIndexDataSize;
    }
    /**
     * @return the inProgress
     */
    public boolean isInProgress() {
        return inProgress;
    }
    /**
     * @param inProgress the inProgress to set
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
    /**
     * @return the interrupted
     */
    public boolean isInterrupted() {
        return interrupted;
    }
    /**
     * @param interrupted the interrupted to set
     */
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }
    /**
     * @return the isIndexed
     */
    public boolean isIndexed() {
        return isIndexed;
    }
    /**
     * @param isIndexed the isIndexed to set
     */
    public void setIndexed(boolean isIndexed) {
        this.isIndexed = isIndexed;
    }
    /**
     * @return the lastIndexed
     */
    public long getLastIndexed() {
        return lastIndexed;
    }
    /**
     * @param lastIndexed the lastIndexed to set
     */
    public void setLastIndexed(long lastIndexed) {
        this.lastIndexed = lastIndexed;
    }
    /**
     * @return the usingIndex
     */
    public boolean isUsingIndex() {
        return usingIndex;
    }
    /**
     * @param usingIndex the usingIndex to set
     */
    public void setUsingIndex(boolean usingIndex) {
        this.usingIndex = usingIndex;
    }
    
    
    /**
     * @return the exists
     */
    @Override
    public boolean isExists() {
        return exists;
    }
    /**
     * @param exists the exists to set
     */
    @Override
    public void setExists(boolean exists) {
        this.exists = exists;
    }
    
    
    @Override
    public Element getAsXml(Document doc) {
        // Identifiers are written whether or not the log exists, each only when non-null.
        Element elem = doc.createElement(LOG_INDEX_INFO_TAG);
        if (logId != null) {
            elem.setAttribute(LOG_ID_ATT, logId);
        }
        
        if (logName != null) {
            elem.setAttribute(LOG_NAME_ATT, logName);
        }
        
        // Everything below depends on exists; a missing log gets only its id, its name and
        // exists="false".
        if(exists) {
            elem.setAttribute(USE_INDEX_ATT, String.valueOf(usingIndex));
            if (parentName != null) {
                elem.setAttribute(PARENT_NAME_ATT, parentName);
            }
            
            // The nested ternary fixes precedence, so inProgress=true with isIndexed=true gives
            // "in progress"; "unindexed" results only when all three flags are false.
            String status = inProgress ? "in progress" : interrupted ? "interrupted" : isIndexed ? "indexed" : "unindexed";
            elem.setAttribute(LogIndexInfo.STATUS_ATT, status);
            if (lastIndexed != EMPTY_VALUE) {
                elem.setAttribute(LogIndexInfo.LAST_INDEXED_ATT, String.valueOf(lastIndexed));
                // The dateFormat attribute carries the pattern text, while the formatting itself
                // uses the inherited dateFormat field; the attribute can be written up to three
                // times with the same value and is present only when at least one timestamp is.
                elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
                elem.setAttribute("formatedDate", (dateFormat.format(new Date(lastIndexed))));
            }
            // Sizes all follow one pattern: the raw value as a decimal string plus
            // SupportHelper.convertSize text, both skipped when 0, so a size of exactly 0 looks
            // the same as one never set.
            if (indexSize != 0) {
                elem.setAttribute(LogIndexInfo.INDEX_SIZE_ATT, String.valueOf(indexSize));
                elem.setAttribute(LogIndexInfo.FORMATED_SIZE_ATT, SupportHelper.convertSize(indexSize));
            }
            if (indexDataSize != 0) {
                elem.setAttribute(LogIndexInfo.INDEX_DATA_SIZE_ATT, String.valueOf(indexDataSize));
                elem.setAttribute(LogIndexInfo.FORMATED_DATA_SIZE_ATT, SupportHelper.convertSize(indexDataSize));
            }
            if (avgDailyIndexDataSize != 0) {
                elem.setAttribute(LogIndexInfo.AVG_DAILY_INDEX_DATA_SIZE_ATT, String.valueOf(avgDailyIndexDataSize));
                elem.setAttribute(LogIndexInfo.FORMATED_AVG_DAILY_DATA_SIZE_ATT, SupportHelper.convertSize(avgDailyIndexDataSize));
            }
            if (maxDailyIndexDataSize != 0) {
                elem.setAttribute(LogIndexInfo.MAX_DAILY_INDEX_DATA_SIZE_ATT, String.valueOf(maxDailyIndexDataSize));
                elem.setAttribute(LogIndexInfo.FORMATED_MAX_DAILY_DATA_SIZE_ATT, SupportHelper.convertSize(maxDailyIndexDataSize));
            }
            
            // Timestamps use -1 rather than 0 as their skip value, unlike the sizes above.
            if (dsStartTime != EMPTY_VALUE) {
                elem.setAttribute(LogIndexInfo.DS_START_TIME_ATT, String.valueOf(dsStartTime));
                elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
                elem.setAttribute(FORMATTED_DS_START_TIME_ATT, (dateFormat.format(new Date(dsStartTime))));
            }
            
            if (dsEndTime != EMPTY_VALUE) {
                elem.setAttribute(LogIndexInfo.DS_END_TIME_ATT, String.valueOf(dsEndTime));
                elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
                elem.setAttribute(FORMATTED_DS_END_TIME_ATT, (dateFormat.format(new Date(dsEndTime))));
            }
            
            
            if (dsSize != 0) {
                elem.setAttribute(LogIndexInfo.DS_SIZE_ATT, String.valueOf(dsSize));
                elem.setAttribute(LogIndexInfo.FORMATED_DS_SIZE_ATT, SupportHelper.convertSize(dsSize));
            }
        } else {
            // Only the marker is written; usingIndex, parentName and all status data are left out.
            elem.setAttribute("exists", "false");
            
        }
        return elem;
    }


    @Override
    public String toString() {
        // Unlike getAsXml, it omits parentName and the data and daily sizes, and prints raw values
        // without skipping 0 or -1.
        StringBuffer sb = new StringBuffer();
        sb.append("logId: " + logId + ", logName: " + logName);
        if (exists) {
            sb.append(", using index: " + usingIndex);
            String status = inProgress ? "in progress" : interrupted ? "interrupted" : isIndexed ? "indexed" : "unindexed";
            // Formatted without the EMPTY_VALUE check that getAsXml applies, so a -1 value still
            // yields a formatted date string.
            String date = (dateFormat.format(new Date(lastIndexed)));
            sb.append(", status: " + status + ", index size: " + indexSize + ", date: " + date);
            sb.append(", ds start Time: " + dsStartTime + ", ds end time: " + dsEndTime + ", dsSize: " + dsSize);
        } else {
            sb.append(" DOES NOT EXIST");
        }
        
        return sb.toString();
    }
    
    /**
     * The label's precedence differs from the status attribute: the usingIndex check comes first,
     * then isIndexed wins over inProgress and interrupted. For example, usingIndex=true,
     * isIndexed=true and inProgress=true return "Indexed", while getAsXml writes "in progress".
     */
    public String getStatus() {
    	if (!isUsingIndex()) {
    		return "Not Active";
    	}
        if (isIndexed) {
        	return "Indexed";
        }
        
        if (inProgress) {
        	return "In Progress";
        }
        
        if (interrupted) {
        	return "Interrupted";
        }
        
        return "Not Indexed";
    }
    
    @Override
    public String getTagName() {
    	return LOG_INDEX_INFO_TAG;
    }
    /**
     * @return the dsStartTime
     */
    public long getDsStartTime() {
        return dsStartTime;
    }
    /**
     * @param dsStartTime the dsStartTime to set
     */
    public void setDsStartTime(long dsStartTime) {
        this.dsStartTime = dsStartTime;
    }
    /**
     * @return the dsEndTime
     */
    public long getDsEndTime() {
        return dsEndTime;
    }
    /**
     * @param dsEndTime the dsEndTime to set
     */
    public void setDsEndTime(long dsEndTime) {
        this.dsEndTime = dsEndTime;
    }
    /**
     * @return the dsSize
     */
    public long getDsSize() {
        return dsSize;
    }
    /**
     * @param dsSize the dsSize to set
     */
    public void setDsSize(long dsSize) {
        this.dsSize = dsSize;
    }
    /**
     * @return the applications
     */
    public List getApplications() {
        // Returns the stored list itself, so changes a caller makes to it are seen here.
        return applications;
    }
    /**
     * @param applications the applications to set
     */
    public void setApplications(List applications) {
        // Stores the given reference as is, including null.
        this.applications = applications;
    }
}
