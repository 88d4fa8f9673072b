/*
 * Computes health results for one host and one measurement type by reading measurement records
 * from a log browsing manager and turning the reader's alerts into HostComputationResults.
 * _compute splits the requested range into days, asks ComputationExecutionManager which runtimes
 * are still missing, clips each gap to the query range and runs compute0 on it, calling reset
 * after each gap so the next gap gets a fresh reader. getMeasurementLbm resolves the measurement
 * log only while lbm is null and fills the column index fields; updateMeasurementLbm then adds a
 * date filter and an optional host filter before a HostMeasurementsLogReader is built. Each
 * aggregation time slot becomes a result that is saved either whole or split into clean and dirty
 * parts around the last clean execution. lbm, reader, logic, query and the column indexes are
 * shared state across these steps.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationInfo;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataTimeSlot;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.reports.health.ui.DashboardUpdateHostCacheQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.HostMeasurementLogLocationInfo;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsFileWriter;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReader;
import zalmerio.eye.util.hosts.measurements.HostMeasurementsLogReaderRequest;
import zalmerio.eye.util.hosts.measurements.computation.HostComputationHelper;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementInfo;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;
import zalmerio.eye.util.hosts.measurements.execution.MeasurementExecutionStatus;
import zalmerio.eye.util.resource.ResourceConsumer;

public class HostComputationUnit extends LogComputationUnit implements ResourceConsumer {

	/**
	 * Used as both object id and object name; combined with measurementType it forms the full
	 * object id, e.g. "localhost_cpu".
	 */
	protected String host;
    protected String measurementType;
	/**
	 * Id of a saved filter collection on an external measurement log, taken from the location
	 * info; updateMeasurementLbm clones it as the base of its own filter.
	 */
	protected String lbmFilterId;
	/**
	 * -1 means not located; these are filled only for external logs by getMeasurementLbm and reach
	 * the reader request unchanged otherwise, and a -1 hostColumnIndex suppresses the host filter.
	 */
	protected int dateColumnIndex = -1;
	protected int hostColumnIndex = -1;
	protected int measurementValueColumnIndex = -1;
	protected int measurementIdColumnIndex = -1;
		
	/**
	 * Rebuilt for every compute0 run by updateReader and disposed by reset;
	 * createCompuationResultsFromTimeSlot pulls the alerts map from it.
	 */
	protected HostMeasurementsLogReader reader = null;
    /**
     * Set by init from the query; supplies the longest alert duration used as the date filter
     * look-back and is handed to the reader.
     */
    protected HostMeasurementComputationLogic logic = null;

    protected static final Logger log = Logger.getLogger(HostComputationUnit.class);


    /**
     * Returns the result of the last gap computed, or null when init fails or no gap longer than 1
     * ms overlaps the query; jobStatus is marked finished only after init succeeds.
     */
    public ComputationResults _compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception{
    	
    	// Only this clone has its start and end rewritten per gap, so the caller's query keeps the
    	// full range used for clipping below.
    	HostMeasurementComputationQuery q = (HostMeasurementComputationQuery)query.clone();
    	setQuery(q);
    	
    	// init stores the caller's query as the current one and needs a
    	// HostMeasurementComputationQuery with logic plus a resolvable measurement log; otherwise
    	// nothing runs and jobStatus is left unfinished.
    	if (!init(query))
    		return null;
    	
    	ComputationResults compResults = null;
    	ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
    	// Each element is a long[2] holding the start and end of one day within the requested
    	// range.
    	List daysIntervals = compExecMgr.splitTimeIntervals(query.getStartTime(), query.getEndTime(), "daily");
    	// Matches executions of type "Host" for this host, grouped by measurement type, so only
    	// this host/measurement pair's runtimes count as done.
    	ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
    	if (daysIntervals != null && daysIntervals.size() > 0){
	    	for (int i=0; i < daysIntervals.size(); i++){
	    		long[] day = (long[])daysIntervals.get(i);
	        	// Returns the sub-ranges of the day not yet covered by matching executions, each
	        	// again a long[2].
	        	List list = ComputationExecutionManager.getMissingRuntimes(day[0], day[1], compExecQuery, 1);
	        	if (list != null && list.size() > 0){
	        		for (int j=0; j < list.size(); j++){
	        			long[] interval = (long[])list.get(j);
	        			// Gaps of 1 ms or less carry no data to compute and are skipped.
	        			if ((interval[1] - interval[0]) <= 1)
	        				continue;
	        			// Clips the gap to the query, e.g. query 10:30–14:00 and gap 00:00–12:00
	        			// give 10:30–12:00.
	        			long startTime = query.getStartTime() > interval[0]? query.getStartTime(): interval[0];
	        			long endTime =  query.getEndTime() < interval[1]? query.getEndTime(): interval[1];
	        			// A gap lying outside the query clips to an empty or inverted range and is
	        			// skipped here.
	        			if ((endTime - startTime) <= 1)
	        				continue;
	        			Calendar cal = Calendar.getInstance();
	        			cal.setTimeInMillis(System.currentTimeMillis());
	        			q.setStartTime(startTime);
	        			q.setEndTime(endTime);
	        			// Each gap overwrites compResults, so only the last gap's result is
	        			// returned.
	        			compResults = compute0(q, jobStatus, info);
	        			// Disposes the reader built for this gap before the next one builds its
	        			// own.
	        			reset();
	        		}
	        	}
	    	}
    	}
    	if (jobStatus != null)
    		jobStatus.setFinish(true);
    	return compResults;
    }

    @Override
    protected boolean init(ComputationQuery query) {
        // Returns true only when the query has the right type, carries logic and initLbm can
        // resolve the measurement log and its data source wrapper.
        if (query != null && query instanceof HostMeasurementComputationQuery){
            setQuery(query);
            HostMeasurementComputationLogic l = ((HostMeasurementComputationQuery)query).getHostMeasurementComputationLogic();
            if (l != null){
                setLogic(l);
                return initLbm();
            }
        }
        return false;
    }

    @Override
    protected boolean hasData() {
        // False until initLbm has created the wrapper, and false for a log with no data.
        return (dsWrapper != null && dsWrapper.getTotalSize() > 0);
    }

    /**
     * Per-gap hook called by _compute; here it returns null, so _compute returns null unless a
     * subclass overrides it.
     */
    protected ComputationResults compute0(HostMeasurementComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
    	return null;
    }

    @Override
    protected void compute0(AggregationDataQuery aggDataQuery, DataReference dataRef, ComputationQuery query,
    		JobStatus jobStatus) throws Exception {
    	// Runs one reading pass: build the request, rebuild the reader (which also filters the
    	// log), audit, then init and run the reader with this unit registered as its aggregation
    	// data consumer.
    	setQuery(query);
    	// Clears a cancel flag left by an earlier run so this run is not stopped at once.
    	isCanceled = false;
    	HostMeasurementsLogReaderRequest request = createReaderRequest(query, aggDataQuery, dataRef);
    	updateReader(request);
    	if (jobStatus != null)
    		jobStatus.setCurrentStatus("Computing health status for host " + getHost() + "'s " + getMeasurementType());
    	long startTime = query.getStartTime();
    	long endTime = query.getEndTime();
    	String computationExecutionId = query.getComputationExecutionId();
    	// A null or empty computation execution id marks a manual run, tagged " (manual)" in both
    	// audit messages.
    	String manual = computationExecutionId != null && computationExecutionId.length() != 0 ? "" : " (manual)";
    	auditWrite("start computing host " + getHost() + " " + getMeasurementType() + " " + new Date(startTime) + " - "
    			+ new Date(endTime) + manual);
    	// Background use of the log's data source is turned off before the reader starts.
    	lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
    	reader.init();
    	reader.run();
    	auditWrite("finished computing host " + getHost() + " " + getMeasurementType() + " " + new Date(startTime)
    			+ " - " + new Date(endTime) + manual);
    }

    protected HostMeasurementsLogReaderRequest createReaderRequest(ComputationQuery query,
    		AggregationDataQuery aggDataQuery, DataReference startRef) {
    	HostMeasurementsLogReaderRequest request = new HostMeasurementsLogReaderRequest();
    	request.setAggDataQuery(aggDataQuery);
    	request.setAggDataConsumer(this);
    	long startTime = query.getStartTime();
    	long endTime = query.getEndTime();
    	// e.g. an end of 12:00:00.000 becomes 11:59:59.999, while 12:00:00.250 is kept as is; the
    	// start time is never adjusted.
    	long endTimeForExecution = endTime;
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(endTime);
    	//an end time on a whole second is made exclusive
    	if (cal.get(Calendar.MILLISECOND) == 0)
    		endTimeForExecution -= 1;
    	request.setStartTime(startTime);
    	request.setEndTime(endTimeForExecution);
    	request.setStep(query.getSteps());
    	request.setLogic(logic);
    	// For internal logs these are still -1 because getMeasurementLbm fills them only for
    	// external locations.
    	request.setDateColIndex(dateColumnIndex);
    	request.setHostColIndex(hostColumnIndex);
    	request.setValueColIndex(measurementValueColumnIndex);
    	request.setIdColIndex(measurementIdColumnIndex);
    	request.setStartRef(startRef);
    	return request;
    }

    @Override
    protected ComputationResults createCompuationResultsFromTimeSlot(AggregationDataTimeSlot aggDataTimeSlot,
    		long lastRecordDate, long lastRecordReadTime, DataReference dataRef) {
    	HostComputationResults result = new HostComputationResults();
    	// A clone narrowed to the slot so the stored query keeps its own range.
    	HostMeasurementComputationQuery query = (HostMeasurementComputationQuery)getQuery().clone();
    	long startTime = aggDataTimeSlot.getStartTime();
    	long endTime = aggDataTimeSlot.getEndTime();
    	endTime = updateEndTime(endTime);
    	query.setStartTime(startTime);
    	query.setEndTime(endTime);
    	boolean isComplete = aggDataTimeSlot.isComplete();
    	if (log.isDebugEnabled())
    		log.debug("compute " + getHost() + "'s " + getMeasurementType() + " from aggregation data time slot "
    				+ sdf.format(new Date(startTime)) + " - " + sdf.format(new Date(endTime)));
    	result.setId(getFullObjectId());
    	result.setName(getObjectName());
    	result.setStartTime(startTime);
    	result.setEndTime(endTime);
    	result.setSteps(query.getSteps());
    	result.setType("Host");
    	result.setSavedData(false);
    	// Generated before alerts are applied and used as the template cloned for the clean and
    	// dirty parts.
    	ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);
    	// Without a reader or logic the result carries only id, name, type and times, with no
    	// alert data.
    	if (reader != null && logic != null){
    		HashMap alertsMap = reader.getMeasurementsAlerts();
    		if (alertsMap != null)
    			updateHostComputationResults(result, alertsMap);
    		LogicDefData logicDef = new LogicDefData("global", "maxWeight");
    		result.setLogicDef("global", logicDef);
    		result.updateData();
    		result.setStartTime(startTime);
    		result.setEndTime(endTime);
    	}
    	ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
    	// Fills executionInfos for this host and measurement, which removeDirtyExecutions then
    	// uses for the slot range together with whether the result is empty.
    	getExecutionInfo(compExecQuery);
    	LogComputationHelper.removeDirtyExecutions(compExecQuery, startTime, endTime, result.isEmpty(), executionInfos,
    			false);
    	// Refreshed per slot; its last clean execution decides below whether the slot is saved
    	// whole or split.
    	computationInfo = updateComputationInfo(query, lastRecordDate);
    	if (result != null){
    		String computationExecutionId = query.getComputationExecutionId();
    		boolean manualExecution = computationExecutionId == null || computationExecutionId.length() == 0;
    		long lastCleanExecution = computationInfo != null ? computationInfo.getLastCleanExecution() : -1;
    		// Split case, e.g. slot 10:00–11:00 with last clean 10:40: 10:00–10:39:59.999 is saved
    		// as clean and 10:40–11:00 as dirty; a value of -1 or one at or past the slot end
    		// saves the slot whole.
    		if (lastCleanExecution != -1 && lastCleanExecution < endTime){
    			//results up to the last clean execution are saved as clean, the rest as dirty
    			if (lastCleanExecution - startTime > 1){
    				long cleanResultsEndTime = lastCleanExecution;
    				// A whole-second boundary is made exclusive, as in createReaderRequest, so the
    				// clean and dirty parts do not share the boundary millisecond.
    				if (cleanResultsEndTime % 1000 == 0)
    					cleanResultsEndTime -= 1;
    				LogComputationResults cleanLogResults = (LogComputationResults)result.getResultsByTime(startTime,
    						cleanResultsEndTime);
    				ExecutionResult cleanExecResult = (ExecutionResult)execResult.clone();
    				cleanExecResult.setStartTime(startTime);
    				cleanExecResult.setEndTime(cleanResultsEndTime);
    				cleanExecResult.setManual(manualExecution);
    				if (cleanLogResults.isEmpty())
    					cleanExecResult.setEmpty(true);
    				// The clean part is saved with the complete flag false regardless of the
    				// slot's completeness.
    				saveAndUpdate(cleanLogResults, dataRef, cleanExecResult, false, startTime, cleanResultsEndTime,
    						false);
    			}
    			if (endTime - lastCleanExecution > 1){
    				LogComputationResults dirtyLogResults = (LogComputationResults)result.getResultsByTime(lastCleanExecution,
    						endTime);
    				// The dirty slice is recalculated before saving; the clean slice is saved
    				// without this call.
    				dirtyLogResults.updateData();
    				ExecutionResult dirtyExecResult = (ExecutionResult)execResult.clone();
    				dirtyExecResult.setStartTime(lastCleanExecution);
    				dirtyExecResult.setEndTime(endTime);
    				dirtyExecResult.setDirty(true);
    				// Records that this run produced dirty output.
    				hasDirtyResults = true;
    				dirtyExecResult.setManual(manualExecution);
    				if (dirtyLogResults.isEmpty())
    					dirtyExecResult.setEmpty(true);
    				saveAndUpdate(dirtyLogResults, dataRef, dirtyExecResult, false, lastCleanExecution, endTime, false);
    			}
    		}
    		else{
    			// No clean boundary inside the slot: the whole result is saved once, passing the
    			// slot's completeness.
    			execResult.setStartTime(startTime);
    			execResult.setEndTime(endTime);
    			execResult.setManual(manualExecution);
    			if (result.isEmpty())
    				execResult.setEmpty(true);
    			saveAndUpdate(result, dataRef, execResult, isComplete, startTime, endTime, false);
    		}
    	}
    	// Runs after saving, for every slot, whether or not the result was split.
    	LogComputationHelper.deleteStatisticsComputationResults(lbmId, startTime, endTime);
    	return result;
    }

	protected boolean initLbm() {
		// Resolution happens only when no log is cached; a failure or a null log returns false and
		// leaves dsWrapper untouched.
		if (lbm == null){
			try{
				lbm = getMeasurementLbm();
			}
			catch(Exception e){
				log.error("Failed to get system log for " + getMeasurementType(), e);
				return false;
			}
		}
		if (lbm == null)
			return false;
		
		LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
		// The wrapper is built over the default linear data source and keyed by the host id;
		// hasData relies on it.
		dsWrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(lds, getObjectId());
		return true;
	}

	protected boolean updateReader(HostMeasurementsLogReaderRequest request) {
		// Resolves the log the same way as initLbm, then adds this run's filter collection and
		// replaces the reader; disposing the previous reader is left to reset.
		if (lbm == null){
			try{
				lbm = getMeasurementLbm();
			}
			catch(Exception e){
				log.error("Failed to get system log for " + getMeasurementType(), e);
				return false;
			}
		}
		if (lbm == null)
			return false;

		updateMeasurementLbm(lbm);
		// The request carries the range and column indexes; the log carries the filters just
		// added.
		reader = new HostMeasurementsLogReader(lbm, request);
		reader.setMeasurementType(getMeasurementType());
		return true;
	}

	
    protected LogBrowsingManager getMeasurementLbm(){
    	// Does nothing while lbm is already set and returns it; otherwise loads the log named by
    	// the host's measurement configuration and returns null when there is no configuration, no
    	// known data type or the load fails.
    	HostsManager hostsMgr = HostsManager.getInstance();
    	HostMeasurementLogLocationInfo locationInfo = null;
    	String lbmId = null;
    	String hostColName = null;
    	String measurementValueColumnName = null;
    	String measurementIdColumnName = null;

    	if (lbm == null){
    		HostMeasurementConfiguration measurementConfiguration = hostsMgr.getHostMeasurementConfiguration(getHost(), getMeasurementType());
    		
    		boolean useDefaultLocation = false;//checks if need to use internal zalmerio location for saving measurements data
    		
    		if (measurementConfiguration != null){
    			String measurementDataType = measurementConfiguration.getMeasurementDataType();
    			if (measurementDataType != null){
    				// "external" reads log id, filter id and column names from the location info;
    				// "internal" uses the reader's log id for the measurement type and the
    				// per-host default directory.
    				if (measurementDataType.equals("external")){
    					locationInfo = measurementConfiguration.getMeasurementLocationInfo();
    					if (locationInfo != null){
    						lbmId = locationInfo.getLbmId();
    						lbmFilterId = locationInfo.getFilterId();
    						hostColName = locationInfo.getHostColumnName();
    						measurementValueColumnName = locationInfo.getMeasurementValueColName();
    						measurementIdColumnName = locationInfo.getMeasurementIdColumnName();
    					}
    				}
    				else if (lbmId == null && measurementDataType.equals("internal")){
    					lbmId = HostMeasurementsLogReader.getLbmId(getMeasurementType());
    					useDefaultLocation = true;
    				}
    			}
    			if (lbmId != null){
					try{
		            	// The log is loaded through the online load request with the chosen log id
		            	// set on it.
		            	LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			            lbmRequest.setLbmId(lbmId);
			            lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
					}
					catch(Exception e){
						log.error("Failed to get system log for " + getMeasurementType(), e);
						return null;
					}
					if (lbm != null){
						// External logs: column names are mapped to indexes by scanning the record
						// mask.
						if (!useDefaultLocation){
			                RecordMask mask = lbm.getRecordMask();
			                MaskColumn[] columns = mask.getMaskColumns();
			                boolean hostColIndexFound = false;
		                	boolean measurementValueColIndexFound = false;
		                	boolean measurementIdColIndexFound = false;
		                	// Each column is tested against the host, value and id names in that
		                	// order, so a column matching two names is assigned only to the first;
		                	// names not found keep their previous index.
		                	for (int i=0; i < columns.length; i++){
		                		if (hostColName != null && columns[i].getName().equals(hostColName)){
		                			hostColumnIndex = i;
		                			hostColIndexFound = true;
		                		}
		                		else if (measurementValueColumnName != null && columns[i].getName().equals(measurementValueColumnName)){
		                			measurementValueColumnIndex = i;
		                			measurementValueColIndexFound = true;
		                		}
		                		else if (measurementIdColumnName != null && columns[i].getName().equals(measurementIdColumnName)){
		                			measurementIdColumnIndex = i;
		                			measurementIdColIndexFound = true;
		                		}
		                		// Stops early once every named column is located, e.g. columns
		                		// [date, host, cpu] with host "host", value "cpu" and no id give
		                		// host 1, value 2 and a break at index 2.
		                		if ((hostColName == null || hostColIndexFound) && 
		                			(measurementValueColumnName == null || measurementValueColIndexFound) && 
		                			(measurementIdColumnName == null || measurementIdColIndexFound)) /*all requested columns found*/
		                			break;
		                	}
		                	// The date index comes from the mask itself, not from a configured
		                	// column name.
		                	dateColumnIndex = mask.getDateColumnIndex();
						}
						else{
							// Internal logs: the log directory is pointed at this host and
							// measurement's base directory and the data source is refreshed; a
							// refresh failure is only logged and the log is still returned.
							File hostMeasurementDir = HostMeasurementsFileWriter.getHostMeasurementBaseDir(getHost(), getMeasurementType());
							LogAdminHelper.updateLogDirectory(lbm, hostMeasurementDir.getAbsolutePath());
		                    try{
		                    	lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
		                    }
		                    catch(Throwable e){
		                    	log.error("Failed to update log for " + getMeasurementType(), e);
		                    }
						}
						// Applied to both external and internal logs.
						lbm.setUsingProxy(false);
					}
    			}
    		}
    	}
        return lbm;
    }
    
    protected void updateMeasurementLbm(LogBrowsingManager measurementLbm){
        // Requires logic and query to be set, as init and compute0 ensure; a null log is ignored.
        if (measurementLbm != null){
            // The date filter starts this far before the query start so alerts that began earlier
            // are still read, e.g. start 10:00 with a 15 minute longest duration gives 09:45.
            long precedingInterval = logic.getMaxDurationFromAlertDefinitions();
            long startTime = query.getStartTime();
            FilterCollection fc = null;

            FilterManager fm = measurementLbm.getFilterManager();
            if (fm != null){
                if (lbmFilterId != null){
                    // The saved collection is cloned so the filters added below never change the
                    // stored one; a missing id or collection falls back to an empty collection.
                    fc = fm.getFilterCollectionById(lbmFilterId);
                    if (fc != null)
                        fc = (FilterCollection)fc.clone();
                }
                if (fc == null)
                    fc = new FilterCollection();
                fc.setId("hostCompUnitFilter");
                fc.setId("HostComputationUnit Filter");
                DateFilter df = new DateFilter();
                RecordMask mask = measurementLbm.getRecordMask();
                int dateIndex = mask.getDateColumnIndex();
                df.setColInd(dateIndex);
                df.setMinDate(new Date(startTime - precedingInterval));
                df.setIndexing(mask);
                fc.addFilter(df);
                // A host filter is added only when the host column was located, which happens only
                // for external logs.
                if (hostColumnIndex != -1){
                	String host = getHost();
                	final HostsManager hostsMgr = HostsManager.getInstance();
                	HostInfo hostInfo = hostsMgr.getHostInfo(getHost());
                	// The log may spell the host differently; the configured name in the
                	// measurement log wins over the host id.
                	if (hostInfo != null && hostInfo.getNameInMeasurementLog() != null)
                		host = hostInfo.getNameInMeasurementLog();
                	StringFilter sf = new StringFilter();
                	FilterField ff = new FilterField(host, false, false);
                	sf.setColInd(hostColumnIndex);
                	sf.addField(ff);
                	// Matches records whose host column contains the name rather than equals it.
                	sf.setOperation("contain");
                	fc.addFilter(sf);
                }                
                fc.setUseIndexing(false);
                // Registers the collection on the log's filter manager, where the reader built
                // next will see it.
                fm.addFilterCollection(fc);
            }
        }
    }

    @SuppressWarnings("unchecked")
	public void updateHostComputationResults(HostComputationResults hostCompResults, HashMap alertsMap) {
    	HashMap hostOverTimeResultsMap = new HashMap();
    	HostMeasurementInfo[] alerts = null;
    	List alertsList;
    	
        alertsList = (List)alertsMap.get("totals");
        if (alertsList != null){
        	// Lists hold HostMeasurementInfo items; a null list for a key is skipped.
        	alerts = (HostMeasurementInfo[])alertsList.toArray(new HostMeasurementInfo[alertsList.size()]);
        	updateHostComputationResultsFromAlerts(hostCompResults, alerts, hostOverTimeResultsMap, true);
        }
        
        String id = null;
        for (Iterator it = alertsMap.entrySet().iterator(); it.hasNext(); ){
        	Map.Entry entry = (Map.Entry)it.next();
        	id = (String)entry.getKey();
        	// Skips "totals", already handled above, and any null key.
        	if (id != null && !id.equals("totals")){
        		alertsList = (List)alertsMap.get(id);
        		if (alertsList != null){
        			alerts = (HostMeasurementInfo[])alertsList.toArray(new HostMeasurementInfo[alertsList.size()]);
        			updateHostComputationResultsFromAlerts(hostCompResults, alerts, hostOverTimeResultsMap, false);
        		}
        	}
        }
     
        hostCompResults.updateData();
    }

    public void updateHostComputationResultsFromAlerts(HostComputationResults hostCompResults, HostMeasurementInfo[] alerts,
    		HashMap hostOverTimeResultsMap, boolean global){
    	// The stored query must be set; its steps size the per-id member result.
    	long steps = query.getSteps();

    	ComputationResults hostMeasurementsResults = null;
        HostComputationResults hostCompResultsOverTime = null;
        HostMeasurementTotals hostMeasurementTotals = null;
        ComputationResults overTimeResults = null;
        
        String time = null;
        String measurementId = null;
        double value = 0;
        double minValue = 0;
        double maxValue = 0;
        double globalValue = 0; 
        double globalMinValue = Double.NaN; 
        double globalMaxValue = Double.NaN;
        long start;
        long end;
        
        for (int i=0; i < alerts.length; i++){
        	// Overwrites the field, so getMeasurementType and getFullObjectId afterwards reflect
        	// the last alert's type.
        	measurementType = alerts[i].getMeasurementType();
        	measurementId = alerts[i].getId();
            start = alerts[i].getStartTime(); 
            end = alerts[i].getEndTime();
            time = start + "-" + end;
            value = alerts[i].getValue();
            minValue = alerts[i].getMinValue();
            maxValue = alerts[i].getMaxValue();
            
            globalValue += value;
            if (Double.isNaN(globalMinValue) || minValue < globalMinValue)
            	globalMinValue = minValue;
            if (Double.isNaN(globalMaxValue) || maxValue > globalMaxValue)
            	globalMaxValue = maxValue;

            if (global){        	
	            // The first global alert for a time key creates the over-time result and registers
	            // it; later alerts with the same key only add their totals to it.
	            hostCompResultsOverTime = (HostComputationResults)hostOverTimeResultsMap.get(time);
	            if (hostCompResultsOverTime == null){                
	                hostCompResultsOverTime = HostComputationHelper.createHostComputationResults(0/*start*/, 1/*end*/, getFullObjectId(), host,
	                		measurementId, alerts[i], true);
	                hostCompResults.addComutationResultsOverTime(hostCompResultsOverTime);
	                hostOverTimeResultsMap.put(time, hostCompResultsOverTime);
	            }
	            else{
	            	hostMeasurementTotals = HostComputationHelper.createHostMeasurementTotals(alerts[i], measurementId, true);
	            	hostCompResultsOverTime.addHostMeasurementTotals(hostMeasurementTotals);            	
	            }
            }
            else{
            	
            	//create/update host measurements results
            	if (hostMeasurementsResults == null){
            		// One member result per call is created from the first alert, and every
            		// further alert raises its problem count by one.
            		hostMeasurementsResults = HostComputationHelper.createHostMeasurementsResults(steps, 1, alerts[i], false);
            		hostCompResults.addMemeberResult(hostMeasurementsResults);
            	}
            	else
            		hostMeasurementsResults.setTotalProblems(hostMeasurementsResults.getTotalProblems() + 1);
            	
            	//create/update host results over time
                overTimeResults = HostComputationHelper.createHostMeasurementsResults(0, 1, alerts[i], true);
                hostMeasurementsResults.addComutationResultsOverTime(overTimeResults);
                
                //add host results over time to main host results over time
                hostCompResultsOverTime = (HostComputationResults)hostOverTimeResultsMap.get(time);
                if (hostCompResultsOverTime != null){
                	hostCompResultsOverTime.addMemeberResult(overTimeResults);
				}            	
            }
        }        
    }
    
    @Override
    protected LogComputationResults createEmptyResults() {
    	// Gives the base class a host-specific empty result type.
    	return new HostComputationResults();
    }

    @Override
    protected void reset() {
        // Nulling the reader makes a repeated call a no-op.
        if (reader != null){
        	reader.dispose();
        	reader = null;
        }
    }

    @Override
    protected ComputationExecutionQuery createComputationExecutionQuery() {
        ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Host", getHost(), null);
        updateComputationExecutionQuery(compExecQuery);
        return compExecQuery;
    }

    @Override
    protected ComputationInfo createComputationInfo() {
        return new ComputationInfo("Host", host, getMeasurementType());
    }

    @Override
    protected void updateComputationExecutionQuery(ComputationExecutionQuery compExecQuery) {
        // Grouping by measurement type keeps execution records of different measurements on the
        // same host apart.
        compExecQuery.setGroup(getMeasurementType());
    }

    @Override
    protected String getObjectType() {
        return "Host";
    }

    @Override
    protected String getObjectId() {
        return host;
    }

    @Override
    protected String getObjectName() {
        return host;
    }

    @Override
    protected String getFullObjectId() {
        // e.g. host "localhost" and type "cpu" give "localhost_cpu"; a null part shows as "null".
        return host + "_" + measurementType;
    }
    
    @Override
    public void dispose() {
        super.dispose();
    }

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
	
    public String getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }


    /**
     * Runs one computation for localhost's cpu measurement with a null query and then exits the
     * JVM.
     */
    public static void main(String[] args) throws Exception{
    	System.out.println("start HostComputationUnit");
    	 HostComputationUnit compUnit = new HostComputationUnit();
 		 compUnit.setHost("localhost");
 		 compUnit.setMeasurementType("cpu");
 		 compUnit.compute(null);
 		 System.out.println("finish HostComputationUnit");
 		 System.exit(0);
    }

    public HostMeasurementComputationLogic getLogic() {
        return logic;
    }

    public void setLogic(HostMeasurementComputationLogic logic) {
        this.logic = logic;
    }

    protected void updateCache(long startTime, long endTime, boolean empty){
    	// Updates the dashboard cache for this host only over the given range; a null or empty
    	// host skips it and the empty flag is not used.
    	if (host != null && host.length() > 0){
	    	HashSet set = new HashSet();
	    	set.add(host);
	    	DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery(startTime, endTime);
	    	query.setHostsIds(set);
	    	DashboardDataManager.getInstance().updateCache(query);
    	}
    }
    
	public void addProcessInfo(UserContext context, JobStatus jobStatus, boolean writeAudit){
		// Registers this unit as a system process; the stored query must be set since its CPU
		// limit and execution id are read, and a null context falls back to the system user.
		if (context == null)
			context = SystemUserConext.getSystemUserContext();
		String name = host;
		CPULimitation cpuLimitation = null;
		cpuLimitation = new CPULimitation(query.getCpuLimit());
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = "Host computation";
	   	String computationExecutionId = query.getComputationExecutionId();
	   	// Manual runs (no execution id) get a distinct description, matching the audit tagging in
	   	// compute0.
	   	if(computationExecutionId == null || computationExecutionId.length() == 0){
		   desc = "Manual host computation";
		}
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("COMPUTATION", id, name, desc, this, context, jobStatus, cpuLimitation,
				"Host", host, host, host);
		// Registration is skipped when createProcessInfo returns null.
		if (processInfo != null)
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo, writeAudit);
	}
	
	@Override
	protected void auditWrite(String message){    	
    	// Always written at the basic audit level under the system user, with the host as object
    	// id and name.
    	AuditManager.getInstance().write(
    					new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", 
    									"Host computation", "COMPUTATION", message, 
    									"Host", host, host, host, null));
    }
	
	@Override
	public String getErrorMessage(long startTime, long endTime){
		// Returns a message key only when the host's last measurement execution failed, either
		// before endTime or without data, and left a non-empty message; otherwise null.
		MeasurementExecutionStatus status = HostsManager.getInstance().getLastHostExecution(host, measurementType);		
		if (status != null && status.measurementExecutionFailed()){
			long time = status.getLastExecution();
			if (time < endTime || !status.isDataExists()){
				String msg = status.getErrorMessage();
				if (msg != null && msg.length() > 0){
					return HostsManager.getInstance().getErrorMessageKey(msg);
				}
			}
		}					
		return null;
	}

	@Override
	protected void updateCache(ComputationResults result) {
		// Refreshes the dashboard's host cache for this host and measurement type from the saved
		// result.
		DashboardDataManager.getInstance().updateHostCache(new DashboardUpdateHostCacheQuery(result, host, measurementType));			
	}
}
