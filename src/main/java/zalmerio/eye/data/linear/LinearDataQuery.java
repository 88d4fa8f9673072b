/*
 * Carries the parameters of one paged read from a linear source: page size, starting reference,
 * where the anchor sits in a centred page and whether to refresh first. It also holds flags for
 * indexing, filtering and masking, and a per-query LinearQueryStatus that getLinearRecords resets
 * before each read. DefaultLinearDataBuilder's paging methods change recordsNumber temporarily and
 * restore it. Cloning copies the status as well, so a clone and its original do not share one
 * status object.
 */
package zalmerio.eye.data.linear;

import zalmerio.eye.data.DataQuery;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.util.ClientDataQueryInfo;

public class LinearDataQuery extends DataQuery
{
    private static final long serialVersionUID = -2930241707553275535L;
    /**
     * Page size; getLinearRecords also gives it to the status as the number of records to read.
     */
    protected int recordsNumber;
    /**
     * When set, getLinearRecords resets the builder and moves the source here before reading; null
     * keeps the current position.
     */
    protected DataReference ref;
    /**
     * Handed to the records builder as its minimum search reference before each read.
     */
    protected DataReference minRefForSearch;
    /**
     * When true, the source's update() runs before the read.
     */
    protected boolean doUpdate = true;
    /**
     * Number of records placed before the anchor in centred pages. -1 means half of recordsNumber
     * by integer division, so 21 gives 10 before the anchor and 11 from it.
     */
    protected int startInRecord = -1;
    protected boolean ignoreProxy = false;
    /**
     * Replaced by resetStatus and deep-copied by clone.
     */
    protected LinearQueryStatus queryStatus;
    protected boolean useIndexing = false;
    protected boolean textIndexed = false;
    protected boolean dateIndexed = false;
    protected boolean useFastDate = true;
    protected boolean consolidation = false;
    protected boolean ignoreSplitRecords = false;
    protected boolean useSearchEngineResultsOnly = false;
    protected boolean maskData = true;
    protected boolean forceSearchResultsUsage = false;

    protected boolean useReferenceByTime = true;

    protected ClientDataQueryInfo clientQueryInfo = null;

    /**
     * Creates the status here so getQueryStatus is non-null from construction; this constructor
     * leaves recordsNumber at 0.
     */
    public LinearDataQuery(int type)
    {
        super(type);
        this.queryStatus = new LinearQueryStatus();
    }

    public LinearDataQuery(int type, RecordFilter filter, Object source, int recordsNumber)
    {
        super(type, filter, source);
        setRecordsNumber(recordsNumber);
        this.queryStatus = new LinearQueryStatus();
    }

    public void setRecordsNumber(int num)
    {
        this.recordsNumber = num;
    }

    public int getRecordsNumber()
    {
        return this.recordsNumber;
    }

    public void setDoingUpdate(boolean state)
    {
        this.doUpdate = state;
    }

    public boolean isDoingUpdate()
    {
        return this.doUpdate;
    }

    /**
     * Adds the page size, reference, startInRecord and ignoreProxy to the superclass parameter
     * text.
     */
    protected void appendParametersString(StringBuffer buffer)
    {
        super.appendParametersString(buffer);
        appendParameter(buffer, "recordsNumber", String.valueOf(getRecordsNumber()));
        appendParameter(buffer, "dataRef", getDataReference());
        appendParameter(buffer, "startInRecord", String.valueOf(getStartInRecord()));
        appendParameter(buffer, "ignoreProxy", String.valueOf(ignoreProxy()));
    }

    public void setDataReference(DataReference ref)
    {
        this.ref = ref;
    }

    public DataReference getDataReference()
    {
        return this.ref;
    }

    public DataReference getMinRefForSearch()
    {
        return this.minRefForSearch;
    }

    public void setMinRefForSearch(DataReference minRefForSearch)
    {
        this.minRefForSearch = minRefForSearch;
    }

    /**
     * Builds the reference from its string key through DataReference.createInstanceFromKey.
     */
    public void setDataReference(String key)
    {
        setDataReference(DataReference.createInstanceFromKey(key));
    }

    public void setStartInRecord(int number)
    {
        this.startInRecord = number;
    }

    public int getStartInRecord()
    {
        return this.startInRecord;
    }

    public void setIgnoreProxy(boolean state)
    {
        this.ignoreProxy = state;
    }

    public boolean ignoreProxy()
    {
        return this.ignoreProxy;
    }

    public LinearQueryStatus getQueryStatus()
    {
        return this.queryStatus;
    }

    public void setQueryStatus(LinearQueryStatus queryStatus)
    {
        this.queryStatus = queryStatus;
    }

    public boolean isUseIndexing()
    {
        return this.useIndexing;
    }

    public void setUseIndexing(boolean setUseIndexing)
    {
        this.useIndexing = setUseIndexing;
    }

    public boolean isTextIndexed()
    {
        return this.textIndexed;
    }

    public void setTextIndexed(boolean textIndexed)
    {
        this.textIndexed = textIndexed;
    }

    public boolean isDateIndexed()
    {
        return this.dateIndexed;
    }

    public void setDateIndexed(boolean dateIndexed)
    {
        this.dateIndexed = dateIndexed;
    }

    /**
     * The status is cloned rather than shared, so reads made with a clone, such as the one-record
     * probes in getGoToRecords, do not touch the original's status object.
     */
    public Object clone()
            throws CloneNotSupportedException
    {
        LinearDataQuery result = (LinearDataQuery) super.clone();
        result.queryStatus = ((LinearQueryStatus) this.queryStatus.clone());
        return result;
    }

    /**
     * Installs a fresh status object; anyone holding the previous one keeps the old object.
     */
    public void resetStatus()
    {
        super.resetStatus();
        this.queryStatus = new LinearQueryStatus();
    }

    public boolean isUseFastDate()
    {
        return this.useFastDate;
    }

    public void setUseFastDate(boolean useFastDate)
    {
        this.useFastDate = useFastDate;
    }

    /**
     * Lists a fixed set of fields; several flags, such as indexing and masking, are left out.
     */
    public String toString()
    {
        StringBuffer stbf = new StringBuffer();
        stbf.append("LinearDataQuery Super" + super.toString());
        stbf.append("Params: useFastDate=" + this.useFastDate);
        stbf.append(" textIndexed=" + this.textIndexed);
        stbf.append(" ignoreProxy=" + this.ignoreProxy);
        stbf.append(" startInRecord=" + this.startInRecord);
        stbf.append(" doUpdate=" + this.doUpdate);
        stbf.append(" DataReference=" + this.ref);
        stbf.append(" consolidation=" + this.consolidation);
        stbf.append(" operationStatus=" + this.operationStatus);
        stbf.append(" RecordFilter=" + this.filter);
        stbf.append(" type=" + this.type);
        return stbf.toString();
    }

    public boolean isConsolidation()
    {
        return this.consolidation;
    }

    public void setConsolidation(boolean consolidation)
    {
        this.consolidation = consolidation;
    }

    public boolean isIgnoreSplitRecords()
    {
        return this.ignoreSplitRecords;
    }

    public void setIgnoreSplitRecords(boolean ignoreSplitRecords)
    {
        this.ignoreSplitRecords = ignoreSplitRecords;
    }

    public boolean isUseSearchEngineResultsOnly()
    {
        return this.useSearchEngineResultsOnly;
    }

    public void setUseSearchEngineResultsOnly(boolean useSearchEngineResultsOnly)
    {
        this.useSearchEngineResultsOnly = useSearchEngineResultsOnly;
    }

    /**
     * Returns true for any non-null filter that is not a FilterManager. For a FilterManager the
     * active filter collection's own flag decides, and the result is false when there is no filter
     * or no collection with the active id. The useIndexing field plays no part.
     */
    public boolean filterIsUsingIndexing()
    {
        if (this.filter != null)
        {
            if (!(this.filter instanceof FilterManager))
            {
                return true;
            }
            FilterManager fman = (FilterManager) this.filter;
            FilterCollection col = fman.getFilterCollectionById(fman.getActiveFilterId());
            if (col != null)
            {
                return col.isUseIndexing();
            }
        }
        return false;
    }

    public boolean isMaskData()
    {
        return this.maskData;
    }

    public void setMaskData(boolean maskData)
    {
        this.maskData = maskData;
    }

    public boolean isForceSearchResultsUsage()
    {
        return this.forceSearchResultsUsage;
    }

    public void setForceSearchResultsUsage(boolean forceSearchResultsUsage)
    {
        this.forceSearchResultsUsage = forceSearchResultsUsage;
    }

    public boolean isUseReferenceByTime()
    {
        return this.useReferenceByTime;
    }

    public void setUseReferenceByTime(boolean useReferenceByTime)
    {
        this.useReferenceByTime = useReferenceByTime;
    }

    public ClientDataQueryInfo getClientQueryInfo()
    {
        return this.clientQueryInfo;
    }

    public void setClientQueryInfo(ClientDataQueryInfo clientQueryInfo)
    {
        this.clientQueryInfo = clientQueryInfo;
    }
}
