/*
 * Presents a LogBrowsingManager as a LogDataSource by running single-record queries through the
 * manager instead of reading files. The cursor lives in the manager's linear data builder. Each
 * step saves the builder's reference before querying, so getRef reports where the step began; each
 * reposition clears that saved reference and resets the builder. The isRefFit flag marks an
 * invalid position, set by seeking to a null reference, and getRef then returns null. Most methods
 * dereference the manager, so setLogBrowsingManager must be called first.
 */
package zalmerio.eye.merge;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordFilter;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * Implemantation of LogDataSource. 
 * <p>
 * Main feature of this LogDataSource that instead of read data from file,
 * its read it from LogBrowsingManager ,in other words, data is taken from LinearDataSource objects
 * which LogBrowsingManager contains.
 * At LogDataSource interface layer , this feature makes this conncret LogDataSource kind of 
 * another view on the same data.
 */
public class LogBrowsingDataSource extends LogDataSource{

	private static final long serialVersionUID = -3238739357576753185L;
	
	/**
	 * Every read, reference, name and id is delegated to this manager.
	 */
	protected LogBrowsingManager manager;
	protected LogRecord lastRec;
	// time offset subtracted from dates before searching by date
	protected long gapTimeZone;
	
	/**
	 * Reference the builder held just before the latest next or previous query; getRef prefers it
	 * until goToByRef, goStart or goEnd clears it.
	 */
	protected DataReference lastRef;
	/**
	 * False only after goToByRef(null) or setRefFit(false); while false, getRef returns null.
	 */
	protected boolean isRefFit = true;
	
	
	protected boolean addOrigDataToResult = false;

	/**
	 * Attaching a manager marks the position valid again but leaves lastRef as it was.
	 */
	public void setLogBrowsingManager(LogBrowsingManager manager){
		this.manager = manager;
		isRefFit = true;
	}
	
	public LogBrowsingManager getLogBrowsingManager(){
		return this.manager;
	}
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#dispose()
	 */
	public void dispose(){
	    if(manager != null)manager.dispose();
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#nextLogResult()
	 */
	public LogDataSourceResult nextLogResult() throws Exception{
		return nextLogResult(null);
	}
	
	/**
	 * Finds the next record whose date is not before the given date
	 */
	public LogDataSourceResult nextLogResultByDate(Date d) throws Exception{
		// A non-zero gap shifts the search date back before filtering; for example, a gap of
		// 3,600,000 ms turns a request for 12:00 into a minimum date of 11:00.
		RecordMask mask = getLogBrowsingManager().getRecordMask();
		
		long timeOffset = getGapTimeZone();
		if(d != null && timeOffset  != 0){
			long time = d.getTime();
			// The clone is shifted instead of d, so the caller's Date is left unchanged.
			Date d1 = (Date)d.clone();
			if(d1 != null){
				d1.setTime(time -timeOffset);
				d = d1;
			}
		}
		
		DateFilter filter = new DateFilter(mask,mask.getDateColumnIndex());
		filter.setMinDate(d);
		LogDataSourceResult result = nextLogResult(filter);
		// A null value means no record on or after the date, so the cursor moves to the end and
		// the result carries the end reference. Otherwise the cursor seeks to the match, steps
		// back once and, only if that step found a record, steps forward again.
		if(result.getValue() == null){
			goEnd();
			result.setDataReference(getRef());
		}else{
			goToByRef(result.getDataReference());
			if(prevLogResult().getValue() != null){
				nextLogResult();
			}
		}
		return result;
	}
	
	/**
	 * A query for one record; the forward direction uses 0 as the second argument and the backward
	 * direction uses 1. Split records are skipped and the query does no update.
	 */
	protected LogDataSourceResult nextLogResult( RecordFilter filter )throws Exception{

		// Saving the reference before querying is what lets getRef return the position where this
		// read started.
		setLastRef(manager.getLinearDataBuilder().getCurrentReference());
		LinearDataQuery query = manager.createQuery(1,0); 
		query.setDoingUpdate(false);
		query.setIgnoreSplitRecords(true);
		if(filter != null){
			query.setFilter(filter);
		}
		query.setAddOriginalDataToResult(addOrigDataToResult);
		RecordsResult recordsResult = manager.getRecordsResult(query);

		return createLogDataSourceResult(recordsResult);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#prevLogResult()
	 */
	public LogDataSourceResult prevLogResult()throws Exception{
		return prevLogResult(null);
	}
	
	
	/**
	 * Finds the previous record whose date is not after the given date
	 */
	public LogDataSourceResult prevLogResultByDate(Date d) throws Exception{
		RecordMask mask = getLogBrowsingManager().getRecordMask();
		long timeOffset = getGapTimeZone();
		if(d != null && timeOffset  != 0){
			long time = d.getTime();
			Date d1 = (Date)d.clone();
			if(d1 != null){
				d1.setTime(time-timeOffset);
				d = d1;
			}
		}
		DateFilter filter = new DateFilter(mask,mask.getDateColumnIndex());
		filter.setMaxDate(d);
		LogDataSourceResult result = prevLogResult(filter);
		// A null value means no record on or before the date, so the cursor moves to the start and
		// the result carries that reference. Otherwise it seeks to the match, steps forward once
		// and steps back only if the forward step found a record.
		if(result.getValue() == null){
			goStart();
			result.setDataReference(getRef());
		}else{
			goToByRef(result.getDataReference());
			if(nextLogResult().getValue() != null){
				prevLogResult();
			}
		}
		return result;
	}
	
	protected LogDataSourceResult prevLogResult( RecordFilter filter )throws Exception{
		
		setLastRef(manager.getLinearDataBuilder().getCurrentReference());
		LinearDataQuery query =  manager.createQuery(1,1);
		query.setDoingUpdate(false);
		if(filter != null){
			query.setFilter(filter);
		}
		query.setIgnoreSplitRecords(true);
		query.setAddOriginalDataToResult(addOrigDataToResult);
		RecordsResult recordsResult = manager.getRecordsResult(query);
		
		return createLogDataSourceResult(recordsResult);
			
	}
	
	/**
	 * Takes a RecordsResult object , takes first element
	 * and encapsulates it into a LogDataSourceResult
	 * @param recordsResult The RecordsResult object
	 * @return The LogDataSourceResult which contains the first result found in the RecordsResult
	 * @throws Exception
	 */
	protected LogDataSourceResult createLogDataSourceResult(RecordsResult recordsResult) throws Exception{
		// Copies the first record's reference, line number, position, length and metadata into the
		// result and stamps the manager's id as the record's source id. With an empty record list
		// the result has no value but still carries the id and the current getRef, which is how
		// callers detect the end of data. The result is null only when recordsResult itself is
		// null.
		LogRecord record = null;		
		List list;
		LogDataSourceResult result = null;
		
		if(recordsResult != null){
			list = recordsResult.getRecords();
			if(list.size() > 0){
				record = (LogRecord)list.get(0);
				result = new LogDataSourceResult();				
				result.setValue(record);
				
				result.setDataReference(record.getDataReference());
				result.setID(manager.getId());
				result.setLineNumber(record.getLineNumber());
				result.setPosition(record.getTotalPosition());
				result.setLength(record.getTotalLength());
				record.setSourceID(manager.getId());
				result.setMetaDataProp(record.getMetaDataProp());
				
				// handles merge inside merge (tree merge)
				if (record.getType() != null && record.getType().equals("MultiLogRecord")) {
					// Each inner record of a merged record also gets this manager's id, so nested
					// merges report this source.
					MultiLogRecord multiRec = (MultiLogRecord) record;
					LogRecord []records = multiRec.getRecords(); 
					for (int i=0; i < records.length; i ++) {
						records[i].setSourceID(manager.getId());													
					}
				}
			}else{
				result = new LogDataSourceResult();
				result.setID(manager.getId());
				result.setDataReference(getRef());
			}
		}
		
		return result;
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#goToByRef(zalmerio.eye.data.source.DataReference)
	 */
	public void goToByRef(DataReference ref) throws Exception{
		// The saved reference is cleared and the builder reset before moving, so that getRef
		// afterwards reflects the new position. A null reference only marks the position unfit and
		// does not move the cursor.
		clearLastRef();
		manager.getLinearDataBuilder().reset();
		if(ref == null) { 
			isRefFit = false;
		}else{
			isRefFit = true;
			getLinearDataSource().goToByRef(ref);
		}				
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#goEnd()
	 */
	public void goEnd() throws Exception{
		// Same reset sequence as goToByRef, ending at the last record.
		clearLastRef();
		isRefFit = true;
		manager.getLinearDataBuilder().reset();
		getLinearDataSource().goEnd();
		
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#getName()
	 */
	public String getName() {
		return this.manager.getName();
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#getID()
	 */
	public String getID() {
		return manager.getId();
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#getRef()
	 */
	public DataReference getRef() throws Exception {
		
		// Precedence: an unfit position yields null, then the reference saved before the last
		// step, then the builder's current reference.
		if(!isRefFit){
			return null;
		}
		if(getLastRef() != null){
			return getLastRef();
		}
		return manager.getLinearDataBuilder().getCurrentReference();
	}
	
	
	public DataReference getMedianRef( DataReference from,DataReference to) throws Exception {
		 return getLinearDataSource().getMedianRef(from,to);
	}
	
	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#getDataRefComparator()
	 */
	public Comparator getDataRefComparator(){
		return getLinearDataSource().getDataRefComparator();
	}

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#goStart()
	 */
	public void goStart() throws Exception {
		clearLastRef();
		isRefFit = true;
		manager.getLinearDataBuilder().reset();
		getLinearDataSource().goStart();
	}

	
	/**
	 * This method returns linear data source according to current view mode
	 * @return
	 */
	protected LinearDataSource getLinearDataSource(){
		// The source is taken from the builder on every call rather than cached here, so later
		// changes to the builder are picked up.
		return manager.getLinearDataBuilder().getLinearDataSource(); 
	}
	
	protected void setLastRecord(LogRecord rec){
		lastRec = rec;
	}

	
	protected LogRecord getLastRecord(){
		return lastRec;
	}


	/**
	 * Time offset subtracted from dates before searching by date
	 * @return
	 */
	public long getGapTimeZone(){
		return this.gapTimeZone;
	}
	
	public void setGapTimeZone(long gap){
		this.gapTimeZone = gap;
	}


	public void setLastRef(DataReference ref){
		lastRef = ref;
	}

	public DataReference getLastRef(){
		return lastRef;
	}


	/**
	 * Returns to where the last next or previous step began; does nothing once the saved reference
	 * has been cleared.
	 */
	public void goLastRef() throws Exception{
		if(getLastRef() != null){
			goToByRef(getLastRef());
		}
	}
	

	public void clearLastRef(){
		setLastRef(null);
	}

	/**
	 * This source has no backing files, so the array is always empty.
	 */
	public File[] getDataAsFiles() {
		return new File[0];
	}

	

	/* (non-Javadoc)
	 * @see zalmerio.eye.data.log.LogDataSource#getDataReferenceBuilder()
	 */
	public DataReferenceBuilder getDataReferenceBuilder() {
		return getLinearDataSource().getDataReferenceBuilder();
	}

	public JobStatus getJobStatus() {
		return null;
	}

	/**
	 * Forwarded to the linear source only when a manager is set, because getLinearDataSource
	 * dereferences it.
	 */
	public void setDataViewMode( int dataViewMode){
		super.setDataViewMode(dataViewMode);
		if(manager != null){
			getLinearDataSource().setDataViewMode(dataViewMode);
		}
	}

	public boolean isRefFit() {
		return isRefFit;
	}

	public void setRefFit(boolean isRefFit) {
		this.isRefFit = isRefFit;
	}

	/**
	 * Reports 0 until a manager is attached.
	 */
	public long getSize(){
		if(manager != null){
			return getLinearDataSource().getSize();
		} 
		return 0;
	}
	
	public void setAddOrigDataToResult (boolean addOrigDataToResult) {
		this.addOrigDataToResult = addOrigDataToResult;
	}
}
