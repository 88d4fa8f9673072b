/*
 * Merges several log browsing data sources, one per log browsing manager in the browsing info,
 * into a single stream of records ordered by a date column. A MultiDataSourceManager holds the
 * sources and a current position, and the results array holds the pending head record of each
 * source. nextLogResult and prevLogResult sort those heads with a date comparator, hand out the
 * first one, and on the next call refill only that source's slot; a position of -1 makes every
 * source be read again. Records are remapped into the merged column layout through MergeIndexing,
 * and positions are saved as multi-source references that goToByRef restores. setConfiguration or
 * init must run before browsing, since init builds the comparators and the source list.
 */
package zalmerio.eye.merge;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MultiDataSourceManager;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;

public class MultiLogBrowsingDataSource extends
        LogDataSource implements Comparator {
    private static final long serialVersionUID = -1254351298062544153L;

	protected static final String DATE_INDEX_ATT = "DateIndex";
	
    /**
     * Number of worker threads per batch when reading or updating sources, read once from
     * configuration with a default of 10. Any value above 1 selects the multi-threaded paths,
     * while exactly 1 is the only value for which the CPU limit methods act.
     */
    public static final int THREAD_COUNT = 
    		Configuration.getInstance().getPropertiesManager().
    			getPropertyAsInt("zalmerio.eye.merge.threadCount", 10);
    
    /**
     * Owns the merged sources in configuration order and the current position: the index of the
     * source whose record was handed out last, or -1 when every source must be read afresh.
     */
    protected MultiDataSourceManager manager;
    /**
     * Pending head record per source, sorted so that slot 0 is the next record to hand out. After
     * sorting, slot order no longer matches the manager's source order, so slots are matched to
     * sources by id.
     */
    protected LogDataSourceResult[] results;

    protected MergeIndexing mergeIndexing;

    /**
     * Column of the merged layout that holds the record date. While it is -1, init creates no
     * comparators, so results are never sorted and stay in source order.
     */
    protected int dateIndex = -1;
    /**
     * Orders results by ascending date (earliest first) and is used when moving forward.
     */
    protected ByDateComparaotr oldlastcomp;
    /**
     * Orders results by descending date (latest first) and is used when moving backward.
     */
    protected ByDateComparaotr oldfirscomp;

    protected boolean skipTimeCal = false;

    protected MergeDescriptor desc;
    protected MergeBrowsingInfo info;
    
    /**
     * Whether the per-source positions currently line up in time. When false, createDataReference
     * stores a real reference only for the first result and null for the rest.
     */
    protected boolean isDataSourcesCorrolated = true;
    
    /**
     * When false, createDataReference treats the sources as uncorrelated whatever
     * isDataSourcesCorrolated says; this flag is also what that method records in the reference it
     * returns.
     */
    protected boolean workInCoorlateMode = true;
    
    /**
     * Starts with no sources, an empty MergeIndexing and a new browsing info, so init and
     * getConfiguration have objects to work on before setConfiguration runs.
     */
    public MultiLogBrowsingDataSource() {
        manager = new MultiDataSourceManager();
        mergeIndexing = new MergeIndexing();
        info = new MergeBrowsingInfo();
    }

    public String getID() {
    	return "MultiLogBrowsingDataSource";
    }
    
    public String getName() {
        return "Multi log browsing Data Source";
    }

    protected String getInstanceKey() {
        return "MultiLogBrowsingDataSource";
    }

    /**
     * Each source is disposed before the manager is cleared, because after clear the sources can
     * no longer be reached by index.
     */
    public void dispose() {
        for(int i  = 0; i < manager.getDataSourceCount(); i++) {
            LogBrowsingDataSource ds = getLogBrowsingDataSourceAt(i);
            ds.dispose();
        }
        manager.clear();
    }

    /**
     * The date index and the merge indexing must be set before init runs, since init reads both to
     * build the date comparators.
     */
    public void setConfiguration(Element elem, LbmRequest lbmRequest) {
        super.setConfiguration(elem, lbmRequest);

        String str = elem.getAttribute(DATE_INDEX_ATT);
        if ((str != null) && (str.length() > 0)) {
            // Integer.parseInt throws NumberFormatException for a non-numeric attribute. An absent
            // or empty attribute leaves the current date index in place.
            setDateIndex(Integer.parseInt(str));
        }

        Element indexingElem = XMLUtil.getFirstElementByTagName(elem, "MergeIndexing");
        if (indexingElem != null) {
            // The local variable shadows the field. The new indexing is installed through
            // setMergeColumns, and when the element is absent the existing indexing is kept.
            MergeIndexing mergeIndexing = new MergeIndexing();
            mergeIndexing.setConfiguration(indexingElem);
            setMergeColumns(mergeIndexing);
        }

        initInfoConfiguration(elem);
        init();
    }

    protected void initInfoConfiguration(Element elem) {
        // The current info is kept when the factory returns null for this element.
        MergeBrowsingInfo newInfo = (MergeBrowsingInfo) DataBrowsingInfo.createDataBrowsingInfo(elem);
        if (newInfo != null) {
            info = newInfo;
        }
    }

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // Writes -1 when no date column is set; setConfiguration reads it back through
        // setDateIndex, which accepts -1, so the setting round-trips.
        elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
        elem.appendChild( getMergeIndexing().getConfiguration(doc) );
        elem.appendChild(info.getConfiguration(doc));
        return elem;
    }

    public void setMergeColumns(MergeIndexing indexing) {
        mergeIndexing = indexing;
    }
    public MergeIndexing getMergeIndexing() {
        return mergeIndexing;
    }

    public void setDateIndex(int index) {
        dateIndex = index;
    }
    public int getDateIndex() {
        return dateIndex;
    }

    public int getLogBrowingDataSourceCount() {
        return manager.getDataSourceCount();
    }
    public LogBrowsingDataSource getLogBrowsingDataSourceAt(int index) {
        return (LogBrowsingDataSource) manager.getDataSourceAt(index);
    }
    /**
     * Looks a source up by its wrapper key, which is the source id. The key must be known, because
     * the wrapper returned by the lookup is used directly.
     */
    protected LogBrowsingDataSource getLogBrowsingDataSourceAt(String key) {
        return (LogBrowsingDataSource) manager.getDataSourceWrapperByKey(key).getDataSource();
    }

    public void setMergeBrowsingInfo(MergeBrowsingInfo info) {
        this.info = info;
    }
    public MergeBrowsingInfo getMergeBrowsingInfo() {
        return this.info;
    }
    /**
     * Sends each source to its last reference. A failure is logged per source, so the remaining
     * sources are still reset. Dropping results and setting the position to -1 makes the next read
     * start again from every source.
     */
    protected void clear() {
        for(int i = 0; i < manager.getDataSourceCount(); i++) {
            LogBrowsingDataSource lds = getLogBrowsingDataSourceAt(i);
            try {
               lds.goLastRef();
            } catch (Exception ex ) {
                log.error("Failed to clear Multi Log Browsing data source for id = " + lds.getID(),ex);
            }
        }
        results = null;
        manager.setPosition(-1);
    }

    /**
     * Clearing results and the position first means the next read rebuilds every head from the
     * positions set here. Each source named in the reference is moved to its own saved reference.
     */
    public void goToByRef(DataReference ref) throws Exception {
        results = null;
        manager.setPosition(-1);

        MultiLogBrowingDataReference currRef = (MultiLogBrowingDataReference)ref;
        for(int i = 0; i < currRef.getIDsCount(); i++) {
            String id = currRef.getIDAt(i);
            ((LogBrowsingDataSource)manager.getDataSourceWrapperByKey(id).getDataSource()).goToByRef(currRef.getDataReferenceAt(i));
        }
        
        // Restores the correlation flag saved in the reference, so a reference saved while
        // uncorrelated keeps affecting how later references are built.
        isDataSourcesCorrolated = currRef.isDataRefsCorrolated(); 
    }
    
    /**
     * Moves every source to the given date and returns a reference to the best match, or null when
     * no source has a record there.
     */
    public DataReference goToByDate(Date d, boolean forward) throws Exception {
        // One slot per source, filled in manager order before sorting.
        results = new LogDataSourceResult[manager.getDataSourceCount()];
        if (THREAD_COUNT > 1) {
        	getLogResultMultiThreaded(forward, d, false, false);
        } else {
        	getLogResultSingleThreaded(forward, d, false);
        }

        
        // Forward, the earliest matching record wins; backward, the latest one wins.
        Comparator comp = forward ? oldlastcomp : oldfirscomp;
        if (comp != null) {
            Arrays.sort(results, comp);
        }
        
        isDataSourcesCorrolated = true;
        
        if ((results.length > 0) && (results[0] != null)) {
            // The position becomes the source of the winning head, so a following next or previous
            // call continues from that source.
            manager.setPosition(manager.getDataSourceIndexByKey(results[0].getID()));
        }
        
        if ((results.length > 0) && (results[0] != null) && (results[0].getValue() != null)) {
            return createDataReference(results, true);
        } else {
            return null;
        }
    }
    
    /**
     * Returns the next record of the merged stream, a k-way merge over the sources' pending heads,
     * with its total position and length filled in; returns null when no source has a record left
     * or the read is cancelled.
     */
    public LogDataSourceResult nextLogResult() throws Exception {
        if (manager.getDataSourceCount() <= 0) {
            return null;
        }
        LogDataSourceResult result = null;
        LogDataSourceResult recres = null;
        
        isCancel = false;
        
        int index = manager.getCurrentPosition();
        boolean refsNotFit = false;
        // Position -1 means there are no usable pending heads, so every source is read once.
        if (index == -1) {
            results = new LogDataSourceResult[manager.getDataSourceCount()];
            
            if (THREAD_COUNT > 1) {
            	getLogResultMultiThreaded(true, null, false, false);
            } else {
            	getLogResultSingleThreaded(true, null, false);
            }

            //Check only on start, first initiallization 
            //Then it makes no sence to do this long check
            refsNotFit = isRefNotFit();
        } else {
            // Only slot 0 is refilled. It held the record handed out last, whose source is at the
            // current position, while the other slots keep their pending heads.
            results[0] = getLogDataSourceResult(nextLogResult( index ));            
        }
        
        // Example: heads with record dates 500 and 200, plus a result with no value, sort as 200,
        // 500, empty, so the source whose head has date 200 is handed out.
        if (oldlastcomp != null) {
            Arrays.sort(results, oldlastcomp);
        }
        
        PositionAndLength posAndLength = null;
               
        if ((results[0] != null) && (results[0].getValue() != null) ) {
            result = results[0];
            
            if (refsNotFit) {
            	// Sources whose reference does not fit are moved to the date of the chosen record
            	// and the heads are sorted again, so they join the merge at the right point.
            	updateUnFitSources(result, true);
            }
            
            // Computed before slot 0 is cleared, so the chosen record's own position counts in the
            // total.
            posAndLength = updatePositionAndLength(results, true);
            
            if (isCancel) return null;
            
            manager.setPosition(manager.getDataSourceIndexByKey(result.getID()));
            
            // The reference covers all pending heads, so returning to it restores every source,
            // not only the one that produced the record.
            result.setDataReference( createDataReference(results, true) );
            getLogBrowsingDataSourceAt(manager.getCurrentPosition()).clearLastRef();
            // Clearing the slot makes the next call refill it from the same source.
            results[0] = null;
            
            if (refsNotFit) {
                // After unfit sources were repositioned, the next call reads all sources again
                // instead of refilling a single slot.
                manager.setPosition(-1);
            }
        } else {
            // Nothing left to hand out, so the next call starts by reading all sources.
            manager.setPosition(-1);
        }
        
        if (posAndLength != null) {
	        result.setTotalPosition(posAndLength.pos);
	        result.setTotalLength(posAndLength.length);
        }

        return result;
    }

    /**
     * Stops at the first source whose reference does not fit. If the read is cancelled, the scan
     * ends early and reports false.
     */
    private boolean isRefNotFit() {
        for (int i = 0; i < manager.getDataSourceCount() && !isCancel; i++) {
            LogBrowsingDataSource ds = getLogBrowsingDataSource(i);
            if (!ds.isRefFit()) {
                return true;
            }
        }
        return false;
    }    
    
    
    /**
     * In the initial mode (populateNonFit false), fit sources get their next or dated record in
     * their own slot and unfit ones get an empty result. In the repair mode, only unfit sources
     * are read, into the slot that already carries their id.
     */
    private void getLogResultSingleThreaded(boolean forward, Date d,
			boolean populateNonFit) throws Exception {
        for (int i = 0; i < manager.getDataSourceCount() && !isCancel; i++ ) {
        	
        	LogBrowsingDataSource ds = getLogBrowsingDataSource(i);
            if (ds.isRefFit()) {
                if (!populateNonFit) {
                	populateResult(ds, forward, d, i);
                }
            } else {
                if (populateNonFit) {
                    for (int j = 0; j < results.length && !isCancel; j++) {
                        if (results[j] != null && results[j].getID().equals(ds.getID())) {
                            populateResult(ds, forward, d, j);
                            break;
                        }
                    }
                } else {
                    // The empty result keeps the source's id in its slot, which is how the repair
                    // mode finds that slot later.
                    results[i] = ds.createLogDataSourceResult( new RecordsResult());
                }
            }
        }
	}
    
    /**
     * Reads the sources in batches of at most THREAD_COUNT threads, joining each batch before
     * starting the next, so no more than THREAD_COUNT sources are read at once. In the initial
     * mode each thread writes only its own slot.
     */
    private void getLogResultMultiThreaded(boolean forward, Date d,
			boolean populateNonFit, boolean isRefFit) throws Exception {
        Thread[] threads = new Thread[THREAD_COUNT];
        for (int i = 0; i < manager.getDataSourceCount() && !isCancel; i++ ) {
            int count = 0;
            int j = 0;
        	for (; j < threads.length && i < manager.getDataSourceCount() && !isCancel; i++, j++) {
	        	final LogBrowsingDataSource ds = getLogBrowsingDataSource(i);
	        	final int index = i;
	            count++;
	            // An exception inside a thread is logged and leaves that slot as it was, so the
	            // caller never sees it.
	            threads[j] = new Thread(new Runnable() {
	                public void run()
	                {
	                	try {
		                    if (ds.isRefFit()) {
		                        if (!populateNonFit) {
		                        	populateResult(ds, forward, d, index);
		                        }
		                    } else {
		                        if (populateNonFit) {
		                            for (int j = 0; j < results.length && !isCancel; j++) {
		                                if (results[j] != null && results[j].getID().equals(ds.getID())) {
		                                    populateResult(ds, forward, d, j);
		                                    return;
		                                }
		                            }
		                            return;
		                        } else {
		                            results[index] = ds.createLogDataSourceResult( new RecordsResult());
		                        }
		                    }
	                	} catch (Exception ex ) {
	                		log.error( "Cannot get log result", ex);
	                	}
	                }
	            });
	            threads[j].start();
	        }
        	//Decrement cause i was incremented twice - 1) in internal j lop 2) in main loop
	        i--;
	        
	        // Joins only the threads started in this batch.
	        for(int k = 0; k < count; k++) {
	            threads[k].join();
	        }
        }
    }
    
    
    /**
     * Reads one record from the source and stores it in results at the given slot after remapping
     * its fields; when cancelled, returns null and leaves the slot untouched.
     */
    private LogDataSourceResult populateResult(LogBrowsingDataSource ds,
			boolean forward, Date d, int index) throws Exception {
    	if (isCancel) return null;
    	
        if (forward) {
            if (d == null) {
                results[index] = getLogDataSourceResult ( nextLogResult(index) );
            } else {
                // The date search runs from the start of the source, so it finds the first record
                // at or after the date whatever the previous position was.
                ds.goStart();
                results[index] = getLogDataSourceResult( ds.nextLogResultByDate(d) );
            }
            
        } else {
            if (d == null) {
                results[index] = getLogDataSourceResult( prevLogResult(index) );
            } else {
                // Backward date searches start from the end of the source.
                ds.goEnd();                
                results[index] = getLogDataSourceResult( ds.prevLogResultByDate(d ) );
            }
        }
        return results[index];
	}

	/**
	 * Sums progress over all sources. A source with a pending head adds that head's position and
	 * length. A source without one adds its full size to the length and, going forward, also to
	 * the position, as if fully read. Example: sizes 100 and 50, a head only for the first at
	 * position 30 with length 100, forward gives pos 80 and length 150.
	 */
	protected PositionAndLength updatePositionAndLength(LogDataSourceResult[] results, boolean forward) {
        HashMap map = new HashMap();
        for (int i = 0; i < results.length && !isCancel; i++) {
            if((results[i] != null) && (results[i].getID() != null) ) {
                    map.put( results[i].getID(), results[i]);
            }
        }
        long pos = 0;
        long len = 0;
        for(int i = 0; i < manager.getDataSourceCount() && !isCancel; i++) {
            LogBrowsingDataSource ds = getLogBrowsingDataSource(i);
            Object obj = map.get(ds.getID());
            if (obj == null) {
                pos += forward ? ds.getSize() : 0;
                len += ds.getSize();
            } else {
                LogDataSourceResult r = (LogDataSourceResult)obj;
                pos += r.getPosition();
                len += r.getLength();
            }
        }

        return new PositionAndLength(pos, len);
    }

    /**
     * Holder for the summed position and length returned by updatePositionAndLength.
     */
    class PositionAndLength {
        long pos, length;

        PositionAndLength(long pos, long length) {
            this.pos = pos;
            this.length = length;
        }
    }

    protected LogBrowsingDataSource getLogBrowsingDataSource(int index) {
        return (LogBrowsingDataSource) manager.getDataSourceAt(index);
    }

    /**
     * Returns the source's raw next record; callers pass it through getLogDataSourceResult to
     * remap its fields.
     */
    protected LogDataSourceResult nextLogResult(int index) throws Exception {
        LogBrowsingDataSource ds = (LogBrowsingDataSource) manager.getDataSourceAt(index);
        return ds.nextLogResult();
    }

    /**
     * Mirror of nextLogResult that walks backward with the descending comparator; unlike
     * nextLogResult, it does not set a total position or length on the result.
     */
    public LogDataSourceResult prevLogResult() throws Exception {
        isCancel = false;
        
        if (manager.getDataSourceCount() <= 0) {
            return null;
        }
        LogDataSourceResult result = null;
        LogDataSourceResult recres = null;

        int index = manager.getCurrentPosition();
        boolean refsNotFit = false;
        if (index == -1) {
            results = new LogDataSourceResult[manager.getDataSourceCount()];
            if (THREAD_COUNT > 1) {
            	getLogResultMultiThreaded(false, null, false, false);
            } else {
            	getLogResultSingleThreaded(false, null, false);
            }
            
            //Check only on start, first initiallization 
            //Then it makes no sense to do this long check
            refsNotFit = isRefNotFit();
        } else {
            results[0] =  getLogDataSourceResult(prevLogResult(index));
        }
        
        if ( oldfirscomp != null ) {
            Arrays.sort(results, oldfirscomp);
        }
        
        if ((results[0] != null) && (results[0].getValue() != null) ) {
            result = results[0];
            
            if(refsNotFit) {
                updateUnFitSources(result, false);
            }
            
            if (isCancel) return null;
            
            manager.setPosition(manager.getDataSourceIndexByKey(result.getID()));
            
            result.setDataReference( createDataReference(results, false) );
            getLogBrowsingDataSourceAt(manager.getCurrentPosition()).clearLastRef();
            results[0] = null;
            if (refsNotFit) {
                manager.setPosition(-1);
            }
        } else {
            manager.setPosition(-1);
        }

        return result;
    }


    /**
     * Takes the date of the record just chosen and moves every unfit source to that date, then
     * sorts the heads again and marks the sources as correlated. Returns early when there is no
     * record to take a date from.
     */
    protected void updateUnFitSources(LogDataSourceResult result, boolean forward) throws Exception {
        if (result == null) {
            return;
        }
        LogRecord rec = (LogRecord)result.getValue();
        if (rec == null) {
            return;
        }

        // A record of special type 2 is replaced, for its date only, by the nearest record of
        // another type that follows or precedes it in the same source.
        if (rec.isSpecialType(2)) {
            rec = getParsedData(result.getID(), forward);
        }

        if (rec == null) {
            return;
        }
        
        
        long recordDate = rec.getRecordDate();
        
        // A record date of -1 means none is set, so the value in the merged date column is used
        // instead; that value must be a Date for the cast to succeed.
        Date d =  recordDate != -1 ? new Date(recordDate) : (Date) rec.getFieldAt(getDateIndex());

        if (THREAD_COUNT > 1) {
        	// Repair mode: only unfit sources are read, each into the slot that already holds its
        	// id.
        	getLogResultMultiThreaded(forward, d, true, false);
        } else {
        	getLogResultSingleThreaded(forward, d, true);
        }
        
        Comparator comp = forward ? oldlastcomp : oldfirscomp;
        if (comp != null) {
            Arrays.sort(results, comp);
        }
        
        isDataSourcesCorrolated = true;
    }

    /**
     * Looks ahead up to 1000 records in the given direction for the first record that is not of
     * special type 2, then moves the source back to where it was. Returns null if the source runs
     * out, all 1000 records are special, or the read is cancelled.
     */
    protected LogRecord getParsedData(String key, boolean forward) throws Exception {
        LogDataSourceResult result = null;
        LogRecord rec = null;
        LogBrowsingDataSource lbds = getLogBrowsingDataSourceAt(key);
        if (lbds == null) {
            return null;
        }
        // Saved so that the look-ahead does not change the source's position.
        DataReference ref = lbds.getRef();
        for(int i = 0; i < 1000 && !isCancel; i++) {
            result = forward ? getLogDataSourceResult(lbds.nextLogResult()) : getLogDataSourceResult(lbds.prevLogResult());
            if (result == null) {
                return null;
            }
            rec = (LogRecord)result.getValue();
            if (rec == null || !rec.isSpecialType(2)) {
                break;
            } else {
                rec = null;
            }
        }
        lbds.goToByRef(ref);
        return isCancel ? null : rec;
    }

    protected LogDataSourceResult prevLogResult(int index) throws Exception {
        LogBrowsingDataSource ds = (LogBrowsingDataSource) manager.getDataSourceAt(index);
        return ds.prevLogResult();
    }

  

    /**
     * Packs one reference per result into a multi-source reference, selecting the current source.
     */
    protected DataReference createDataReference(LogDataSourceResult[] results, boolean usedResultReference) throws Exception  {
        MultiLogBrowingDataReference df = new MultiLogBrowingDataReference();
        for(int i = 0; i < results.length; i++) {
            DataReference ref = null;
            
            // Uncorrelated: only the first result gets a real reference; the others are recorded
            // by id with a null reference.
            if (!workInCoorlateMode || !isDataSourcesCorrolated) {
                if (i > 0) {
                    df.addID(results[i].getID());
                    df.addDataReference(null);
                    continue;
                }
            }
            
            // With usedResultReference true, each result's own reference is used unless it is
            // null, in which case the source's live reference is used. With false, only slot 0
            // uses its own reference and the other slots use their source's live reference.
            if (!usedResultReference && i != 0 || results[i].getDataReference() == null) {
                ref = ((LogBrowsingDataSource)manager.getDataSourceWrapperByKey(results[i].getID()).getDataSource()).getRef();
            } else {
                ref = results[i].getDataReference();
            }
            // A result with no reference from either place is left out entirely, id included.
            if (ref != null) {
                df.addID(results[i].getID() );
                df.addDataReference(ref );
            }
        }
        df.setSelectedIndex(manager.getCurrentPosition());
        df.setDataRefsCorrolated(workInCoorlateMode);
        return df;
    }

    
    
    public void goEnd() throws Exception {
        for(int i = 0; i < manager.getDataSourceCount(); i++ ) {
            getLogBrowsingDataSourceAt(i).goEnd();
        }
        // After all sources are moved to their ends, their positions line up again.
        isDataSourcesCorrolated = true;
    }

    /**
     * Unlike createDataReference, this walks the sources in manager order and reads each source's
     * live position. An unfit source is recorded with a null reference, a fit source with a null
     * reference is left out, and the saved correlation flag is the current one.
     */
    public DataReference getRef() throws Exception {
        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
        for(int i = 0; i < manager.getDataSourceCount(); i++) {
            DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(i);
            LogBrowsingDataSource lds = (LogBrowsingDataSource)wrapper.getDataSource();
            DataReference dsRef = lds.getRef();
            if (!lds.isRefFit()) {
                ref.addID(wrapper.getKey() );
                ref.addDataReference(null);
            } else if (dsRef != null) {
                ref.addDataReference(dsRef);
                ref.addID(wrapper.getKey() );
            }
        }
        ref.setSelectedIndex(manager.getCurrentPosition());
        ref.setDataRefsCorrolated(isDataSourcesCorrolated);
        return ref;
    }


    /**
     * For each source named in either reference, asks that source's linear data source for the
     * median between its two positions; one of them may be null. Sources named in neither
     * reference are left out of the result.
     */
    public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
        MultiLogBrowingDataReference refFrom = (MultiLogBrowingDataReference)from;
        MultiLogBrowingDataReference refTo = (MultiLogBrowingDataReference)to;

        HashMap fromMap = new HashMap();
        HashMap toMap = new HashMap();
        for (int i = 0; (refFrom != null) && (i < refFrom.getIDsCount()); i++) {
            String id = refFrom.getIDAt(i);
            fromMap.put( id, refFrom.getDataReferenceAt(i) );
        }
        for (int i = 0; (refTo != null) && (i < refTo.getIDsCount()); i++) {
            String id = refTo.getIDAt(i);
            toMap.put( id, refTo.getDataReferenceAt(i));
        }

        MultiLogBrowingDataReference ref = new MultiLogBrowingDataReference();
        for (int i = 0; i < manager.getDataSourceCount(); i++) {
            DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(i);
            DataReference drFrom = (DataReference)fromMap.get(wrapper.getKey());
            DataReference drTo = (DataReference)toMap.get(wrapper.getKey());
            if ((drFrom != null) || (drTo != null)) {
                DataReference drMedian = ((LogBrowsingDataSource)wrapper.getDataSource()).getLinearDataSource().getMedianRef(drFrom, drTo);
                ref.addDataReference( drMedian );
                ref.addID( wrapper.getKey() );
            }
        }
        return ref;
    }






    /**
     * Collects each source's own reference comparator by source id, so references can be compared
     * source by source.
     */
    public Comparator getDataRefComparator() {
        HashMap map = new HashMap();
        int count = getLogBrowingDataSourceCount();
        for(int i = 0; i < count; i++) {
            Comparator comp = getLogBrowsingDataSource(i).getDataRefComparator();
            map.put(getLogBrowsingDataSource(i).getID(), comp);
        }
        return new MergeDataSourceComparator( map);
    }

    public void goStart() throws Exception  {
        for(int i = 0; i < manager.getDataSourceCount(); i++) {
            getLogBrowsingDataSourceAt(i).goStart();
        }
        isDataSourcesCorrolated = true;
    }
    
    
    /**
     * Expects a non-null result. It remaps a non-special record into the merged column layout; for
     * a record of type MultiLogRecord, each inner record is remapped first, then the outer one.
     */
    protected LogDataSourceResult getLogDataSourceResult(LogDataSourceResult result) {
        if (result.getValue() != null) {
            LogRecord rec = (LogRecord)result.getValue();
            if (! rec.isSpecialType(2)) {
            	if (rec.getType()!= null && rec.getType().equals("MultiLogRecord")){
            		
            		 MultiLogRecord multiRec = (MultiLogRecord)rec;
            		 LogRecord[]  records = multiRec.getRecords();
            		 for(int i = 0;i < records.length;i++){
            			 getFieldsFromRecord(records[i]);
            		 }
            		
            	}
                result.setValue(getFieldsFromRecord(rec));
            }
        }
        return result;
    }
    
   
    /**
     * Builds a row with one cell per merge descriptor, each cell taking the source field that
     * MergeIndexing maps to it, or "" when the mapped index is negative or out of range. Example:
     * source fields [x, y, z] and mapped indexes 2, -1, 0 give [z, "", x]. Records of special type
     * 2 are returned unchanged.
     */
    protected LogRecord getFieldsFromRecord(LogRecord rec) {
        if (! rec.isSpecialType(2)) {
            String id = rec.getSourceID();
            Object[] records = rec.getAllFields();
            Object[] newRecords = new Object[mergeIndexing.getDescriptorCount()];
            Arrays.fill(newRecords, "");
            int index = -1;
            for(int i = 0; i < newRecords.length; i++) {
                index = mergeIndexing.getRealIndex(id, i);
                if ((index >= 0) && (index < records.length)) {
                    newRecords[i] = records[index];
                }
            }
            rec.setAllFields(newRecords);
        }
        return rec;
    }

    
    /**
     * Refreshes the linear data of each source whose manager is not imported, in parallel batches
     * or one after another depending on THREAD_COUNT.
     */
    public void update() throws Exception {
    	isCancel = false;
        if (THREAD_COUNT > 1) {
        	updateMultiThreaded();
        } else {
        	updateSingleThreaded();
        }
     }

    
	private void updateSingleThreaded() throws Exception {
        for (int i = 0; i < manager.getDataSourceCount(); i++ ) {
        	LogBrowsingDataSource ds = getLogBrowsingDataSourceAt(i);
            if (!ds.getLogBrowsingManager().isImported() && ds.getLinearDataSource() != null) {
                ds.getLinearDataSource().update();
            }
        }
	}
    
	private void updateMultiThreaded() throws Exception {
        Thread[] threads = new Thread[THREAD_COUNT];
        for (int i = 0; i < manager.getDataSourceCount() && !isCancel; i++ ) {
            int count = 0;
        	for (int j = 0; j < threads.length && i < manager.getDataSourceCount() && !isCancel; j++) {
	        	// The source index advances here, so each inner pass consumes one source whether
	        	// or not a thread is started for it.
	        	final LogBrowsingDataSource ds = getLogBrowsingDataSourceAt(i++);
	            if (!ds.getLogBrowsingManager().isImported() && ds.getLinearDataSource() != null) {
	                count++;
	                threads[j] = new Thread(new Runnable() {
	                    public void run() {
	                    	try {
	                    		ds.getLinearDataSource().update();
	                    	} catch( Exception ex ) {
	                    		log.error( "Cannot update data source", ex);
	                    	}
	                    }
	                });
	                threads[j].start();
	            }
	        }
        	//Decrement cause i was incremented twice - 1) in internal j lop 2) in main loop
	        i--;
	        
	        // Every slot is joined; a skipped (imported or linear-less) source leaves a gap at
	        // its j, so some slots can be null; the null check guards that.
	        for(int j = 0; j < threads.length; j++) {
	        	if (threads[j] != null) {
	            	threads[j].join();
	        	}
	        }
        }
	}
    
	
    /**
     * Passes the new view mode down to every source that has a linear data source, so all sources
     * present records the same way.
     */
    public void setDataViewMode(int dataViewMode) {
        super.setDataViewMode(dataViewMode);
        for (int i = 0; i < manager.getDataSourceCount(); i++) {
            LogBrowsingDataSource ds = getLogBrowsingDataSourceAt(i);
            if (ds.getLinearDataSource() != null) {
                ds.getLinearDataSource().setDataViewMode(getDataViewMode());
            }
        }
    }
    
    public void setTotalDataSource(int totalDataSource) {
        super.setTotalDataSource(totalDataSource);
    }
   
    /**
     * Rebuilds the date comparators and the list of sources. It must run after the date index and
     * merge indexing are set, because it reads both.
     */
    public void init() {
        if (getDateIndex() != -1) {
            desc = getMergeIndexing().getDescriptorAt(getDateIndex());
            oldlastcomp = new ByDateComparaotr(getDateIndex(), ByDateComparaotr.TYPE_OLDES_LAST);
            oldfirscomp = new ByDateComparaotr(getDateIndex(), ByDateComparaotr.TYPE_OLDES_FIRST);
        }
        updateDataSources();
    }

    /**
     * Creates one source per log browsing manager in the browsing info, wraps each one and
     * replaces the manager's whole source list.
     */
    protected void updateDataSources() {
        LogBrowsingManager[] managers = info.getLogBrowsingManagers();
        DataSourceWrapper[] sources = new DataSourceWrapper[managers.length];
        int logOffSet = info.getZoneOffset();

        for (int i = 0; i < managers.length; i++) {
            LogBrowsingDataSource source = createLogBrowsingDataSource(managers[i], logOffSet, managers.length);
            if (source.getGapTimeZone() != 0) {
                skipTimeCal = false;
            }
            sources[i] = createDataSourceWrapper(source);
        }
        manager.setDataSource(sources);
    }

    /**
     * Sets up a source for one manager: switches off proxy use, sets the builder to debug-only
     * actions, and tells the linear data source how many logs are merged. The gap is the merged
     * zone offset minus the log's own offset; for example, 120 and 60 give a gap of 60.
     */
    protected LogBrowsingDataSource createLogBrowsingDataSource(LogBrowsingManager manager, int logOffSet, int totalLogs) {
        LogBrowsingDataSource source = new LogBrowsingDataSource();
        manager.setUsingProxy(false);
        manager.getLinearDataBuilder().setActionDebugOnly(true);
        LinearDataSource lds = manager.getLinearDataBuilder().getLinearDataSource();

        if (lds != null) {
            lds.setTotalDataSource(totalLogs);
        }

        source.setLogBrowsingManager(manager);
        source.setDataViewMode( getDataViewMode() );

        int offset = manager.getDataBrowserInfo().getZoneOffset();
        long gapTimeZone = logOffSet - offset;
        source.setGapTimeZone(gapTimeZone);
        return source;
    }

    /**
     * Each wrapper is keyed by its source's id, which is what the lookups by key and by result id
     * rely on.
     */
    protected DataSourceWrapper createDataSourceWrapper(LogBrowsingDataSource source) {
        DataSourceWrapper wrapper = new DataSourceWrapper();
        wrapper.setDataSource(source, source.getID());
        return wrapper;
    }

    public File[] getDataAsFiles() {
        return new File[0];
    }
    
    
    /**
     * Combines per-source comparisons: the first source that is ahead (1) or behind (-1) decides
     * the result. A source id not known to the manager makes ref1 compare as smaller.
     */
    public int compare(Object o1, Object o2) {
        // References are the same object, or null sorts after any reference.
        if(o1 == o2) return 0;
        if (o2 == null) return -1;
        if (o1 == null) return 1;

        MultiLogBrowingDataReference ref1 = (MultiLogBrowingDataReference)o1;
        MultiLogBrowingDataReference ref2 = (MultiLogBrowingDataReference)o2;

        // Indexes ref2 by source id so each source in ref1 can be paired with its counterpart.
        HashMap map = new HashMap();
        for(int i = 0; i < ref2.getIDsCount(); i++) {
            map.put(ref2.getIDAt(i), ref2.getDataReferenceAt(i));
        }

        
        
        int result = 0;
        for(int i  = 0; i < ref1.getIDsCount(); i++) {
            int index1 = manager.getDataSourceIndexByKey(ref1.getIDAt(i));
            if (index1 < 0) {
                return -1;
            }
            
            // Is null when ref2 has no entry for this source; it is passed to the source's
            // comparator as it is.
            DataReference df2 = (DataReference)map.get(ref1.getIDAt(i));
            LogBrowsingDataSource ds = getLogBrowsingDataSourceAt(index1);
            DataReference df1 = ref1.getDataReferenceAt(i);
            
            Comparator dsCompare = ds.getDataRefComparator();
            if (dsCompare != null) {
                int tmpResult = dsCompare.compare(df1, df2);
                
                // Once result is 1 or -1 it never changes.
                if (result == 0) {
                   // Only exact values 1 and -1 count, so a comparator returning, say, 5 is
                   // treated as equal for that source.
                   if (tmpResult == 1) {
                       result = 1;
                   }
                   else if ((result == 0) && (tmpResult == -1)) {
                       result = -1;
                   }
                }    
            }
        }
        return result;
    }

    public DataReferenceBuilder getDataReferenceBuilder() {
        return null;
    }

    /**
     * Total size is the sum of all sources' sizes, the same total that updatePositionAndLength
     * builds its length from.
     */
    public long getSize() {
        int len = manager.getDataSourceCount();
        long totalSize = 0;
        for(int i = 0; i < len; i++) {
            totalSize += manager.getDataSourceAt(i).getSize();
        }
        return totalSize;
    }

    
    /**
     * Builds a reference that holds only the selected source's reference; returns null when
     * nothing is selected or that source's builder or reference is missing.
     */
    protected class MultiFileDataReferenceBuilder extends DataReferenceBuilder {
        private static final long serialVersionUID = -6501737479738803080L;
        public MultiFileDataReferenceBuilder() {
        }
		@Override
        public DataReference getDataReference() {
            MultiLogBrowingDataReference ref = null;
            if (selectedIndex >= 0) {
                DataReferenceBuilder b = getDataReferenceBuilderAt(selectedIndex);
                if (b != null) {
                    DataReference sourceRef = b.getDataReference();
                    if (sourceRef != null) {
                        ref = new MultiLogBrowingDataReference();
                        ref.addDataReference(sourceRef);
                        ref.addID( getReferenceKeyAt(selectedIndex));
                        ref.setSelectedIndex(selectedIndex);
                    }
                }
            }
            return ref;
        }
		@Override
        public String getTitle() {
            return "Log";
        }
    }


    /**
     * Orders results by record date: ascending when the direction is TYPE_OLDES_LAST, descending
     * when it is TYPE_OLDES_FIRST. Results with no record always sort last.
     */
    public class ByDateComparaotr
        implements Comparator
    {

        public static final boolean TYPE_OLDES_LAST  = true;
        public static final boolean TYPE_OLDES_FIRST = false;
        boolean direction = true;
        int dateIndex;
        
        /**
         * Controls where records without a date fall: as the earliest possible date when true, or
         * as the latest when false.
         */
        boolean sortNoDateFirst = Configuration.getInstance().getPropertiesManager().
				getPropertyAsBoolean("zalmerio.eye.merge.sortNoDateFirst", true);

        public ByDateComparaotr(int _dateIndex, boolean directionType) {
            direction = directionType;
            dateIndex = _dateIndex;
        }

        @SuppressWarnings({"unchecked"})
        public int compare(Object obj1, Object obj2) {
            int result = -1;
            LogDataSourceResult l1 = (LogDataSourceResult)obj1;
            LogDataSourceResult l2 = (LogDataSourceResult)obj2;
            LogRecord mli1 = (l1 == null) ? null : (LogRecord)l1.getValue();
            LogRecord mli2 = (l2 == null) ? null : (LogRecord)l2.getValue();

            // A result with no record sorts after one with a record, in both directions.
            if ((mli1 == null) && ( mli2 == null)) {
                return 0;
            }
            if (mli2 == null ) {
                return -1;
            }
            if (mli1 == null ) {
                return 1;
            }
            
            long lrd1 = mli1.getRecordDate();
            long lrd2 = mli2.getRecordDate();

            // When both records carry a record date, those decide. Example: 1000 against 2000
            // gives -1 ascending and 1 descending.
            if (lrd1 != -1 && lrd2 != -1 ) {
                if (lrd1 > lrd2) {
                    return direction ? 1 : -1;
                } else if ( lrd1 < lrd2) {
                    return direction ? -1 : 1;
                } else {
                    return 0;
                }                
            }
            
            // Records of special type 2 sort before other records in both directions.
            if( mli1.isSpecialType(2)) {
                return -1;
            } else if (mli2.isSpecialType(2)) {
                return 1;
            }
            
            Object o1 =  mli1.getFieldAt(dateIndex) ;
            Object o2 =  mli2.getFieldAt(dateIndex);
            
            Date d1 = (o1 != null && (o1 instanceof Date) ) ? (Date)mli1.getFieldAt(dateIndex): null;
            Date d2 = (o2 != null && (o2 instanceof Date) )  ? (Date)mli2.getFieldAt(dateIndex): null;
            // A missing or non-Date value becomes epoch 0 or Long.MAX_VALUE. Ascending with
            // sortNoDateFirst true, undated records come first; descending, they come last.
            if(d1 == null) {
                d1 = new Date();
                d1.setTime( sortNoDateFirst ? 0L : Long.MAX_VALUE );
            }
            if(d2 == null) {
                d2 = new Date();
                d2.setTime( sortNoDateFirst ? 0L : Long.MAX_VALUE );
            }

            if (d2 == null ) {
                return -1;
            }
            if (d1 == null ) {
                return 1;
            }
            result = d1.compareTo(d2);
            // Descending order is the date comparison with its sign flipped.
            if(direction) {
                return result;
            } else {
                return -1 * result;
            }
        }
    }
    
    public JobStatus getJobStatus() {
    	return null;
    }

	public boolean isWorkInCoorlateMode() {
		return workInCoorlateMode;
	}

	public void setWorkInCoorlateMode(boolean workInCoorlateMode) {
		this.workInCoorlateMode = workInCoorlateMode;
	}
	
    /**
     * Acts only when THREAD_COUNT is exactly 1, and only on sources that are LinearDataSource
     * instances.
     */
    public void setCpuLimit(CPULimitation cpuLimit) {
    	if (manager == null || THREAD_COUNT != 1) {
    		return;
    	} 
        int dsCount = manager.getDataSourceCount();
        for (int i = 0; i < dsCount; i++) {
            DataSource ds = manager.getDataSourceAt(i);
            if (ds instanceof LinearDataSource) {
            	LinearDataSource lds = (LinearDataSource)ds;
            	lds.setCpuLimit(cpuLimit);
            }
        }
    }
    
    /**
     * Clears the limit under the same conditions under which setCpuLimit applies it.
     */
    public void clearCpuLimit() {
    	if (manager == null || THREAD_COUNT != 1) {
    		return;
    	}
        int dsCount = manager.getDataSourceCount();
        for (int i = 0; i < dsCount; i++) {
            DataSource ds = manager.getDataSourceAt(i);
            if (ds instanceof LinearDataSource) {
            	LinearDataSource lds = (LinearDataSource)ds;
            	lds.clearCpuLimit();
            }
        }
    }

}
