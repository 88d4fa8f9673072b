/*
 * Tells ReportRuntime how much of a stored run to load and over which time range. basicOnly makes
 * loading skip sub-reports, and fc carries the filters that a date range is read from. The getters
 * look up the first filter named "DateFilter" in fc. setDateFilter replaces fc with a fresh
 * collection holding only a date filter. clone also clones the filter collection through
 * FilterCollection.clone.
 */
package zalmerio.eye.reports;

import java.util.Date;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.StringFilter;

public class ReportRuntimeQuery implements Cloneable {
    /**
     * Defaults to true, so a query built with the no-argument constructor loads only the basic
     * attributes.
     */
    protected boolean basicOnly = true;
    protected FilterCollection fc;
    protected long steps = -1;
    protected int type;

    public ReportRuntimeQuery(){
    }
    
    public ReportRuntimeQuery(boolean basicOnly, FilterCollection fc){
        this.basicOnly = basicOnly;
        this.fc = fc;
    }
    
    public DateFilter getDateFilter(){
        if (fc == null)
            return null;
        
        List list = fc.getByName("DateFilter");
        if (list != null && list.size() > 0){
            return (DateFilter)list.get(0);
        }
        return null;
    }
    
    public StringFilter getStringFilter(){
        if (fc == null)
            return null;
        
        List list = fc.getByName("StringFilter");
        if (list != null && list.size() > 0){
            return (StringFilter)list.get(0);
        }
        return null;
    }
    
    /**
     * Returns 0 when there is no date filter, so callers see 0 as no start bound; getEndTime does
     * the same.
     */
    public long getStartTime(){
        long[] startEndTime = getStartEndTime();
        if (startEndTime != null && startEndTime.length == 2)
            return startEndTime[0];
        return 0;
    }
    
    public long getEndTime(){
        long[] startEndTime = getStartEndTime();
        if (startEndTime != null && startEndTime.length == 2)
            return startEndTime[1];
        return 0;
    }
    
    /**
     * updateMinTime is called before the min date is read, so the start returned is whatever that
     * call leaves. The result is {min, max} in milliseconds, or null without a date filter.
     */
    public long[] getStartEndTime(){
        if (fc == null)
            return null;
        
        List list = fc.getByName("DateFilter");
        if (list != null && list.size() > 0){
            DateFilter df = (DateFilter)list.get(0);
            df.updateMinTime();
            long startTime = df.getMinDate().getTime();
            long endTime = df.getMaxDate().getTime();
            return new long[] {startTime, endTime};
        }
        return null;
    }
    
    /**
     * Does nothing unless at least one bound is positive, in which case the whole collection is
     * replaced and any other filters are lost. For example, setDateFilter(0, 5000) gives a min of
     * Date(0) and a max of Date(5000).
     */
    public void setDateFilter(long startTime, long endTime){
        if (startTime > 0 || endTime > 0){
            this.fc = new FilterCollection();
            fc.setId("timeFilterFc");
            fc.setName("Date Filter");
            DateFilter dateFilter = new DateFilter();
            dateFilter.setMinDate(new Date(startTime));
            dateFilter.setMaxDate(new Date(endTime));
            fc.addFilter(dateFilter);
        }
    }
    
    /**
     * If cloning the collection throws, the shallow copy is still returned and shares the original
     * collection.
     */
    public Object clone(){
        ReportRuntimeQuery query = null;
        try {
            query = (ReportRuntimeQuery)super.clone();
            if (fc != null){
                FilterCollection col = (FilterCollection)fc.clone();
                query.setFc(col);
            }
        } catch (Exception e){
        }
        return query;
    }
    
    /**
     * Returns a cloned and emptied collection holding only the query's date filter, bound to the
     * date column of the manager's record mask. The filter object itself is the one from the
     * query, so setColInd and setIndexing change it in place.
     */
    public static FilterCollection createDateFilter(LogBrowsingManager lbm, ReportRuntimeQuery query) {
        if (query == null)
            return null;
        FilterCollection fc = query.getFc();
        if (fc == null)
            return null;
        
        DateFilter dateFilter = query.getDateFilter();
        fc = (FilterCollection)fc.clone();
        fc.clearFilters();
        int ind = lbm.getRecordMask().getDateColumnIndex();
        dateFilter.setColInd(ind);
        dateFilter.setIndexing(lbm.getRecordMask());
        fc.addFilter(dateFilter);
        return fc;
    }

    public boolean isBasicOnly() {
        return basicOnly;
    }

    public void setBasicOnly(boolean basicOnly) {
        this.basicOnly = basicOnly;
    }

    public FilterCollection getFc() {
        return fc;
    }

    public void setFc(FilterCollection fc) {
        this.fc = fc;
    }

    public long getSteps() {
        return steps;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ReportRuntimeQuery{" + "basicOnly=" + basicOnly + ", fc=" + fc + ", steps=" + steps + ", type=" + type + '}';
    }
}
