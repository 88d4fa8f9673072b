/*
 * Runs a log monitor: it reads records from a log through a LogBrowsingManager, applies an
 * optional filter, and sets success by comparing the number of records read with recordsAmount.
 * The three-argument execute is the entry point. It checks the license and parallel runs, calls
 * the synchronized execute(UserContext), then fires events, runs per-record fail tasks and saves
 * the verifier data. When runFromLastLocation is set, dataRef holds the key of the last read
 * position, so each run reads only what came after it and then moves dataRef to the log's end. An
 * lbm injected through setLogBrowsingManager is reused and left open; a manager looked up by logId
 * is disposed after each use.
 */
package zalmerio.eye.verifiers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowingDataReference;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.LbmUpdateRequest;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.MergeUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Settings are stored as XML attributes by getConfiguration and read back by setConfiguration; lbm
 * and sourcesToNamesMap are transient and rebuilt at run time.
 */
public class LogVerifier extends LogBasedVerifier {

	private static final long serialVersionUID = -6853091372966505767L;
	
	public final static String LOG_TYPE = "LogVerifier";
	public static final String LOG_ID_ATT = "logId";
	public static final String LOG_MONITOR_TYPE_ATT = "logMonitorType";
	public static final String LOG_FILTER_ID_ATT = "logFilterId";
	
	/**
	 * Key passed to SiteManagment and LogsManager to look up the monitored log.
	 */
	protected String logId = "";
	protected String logMonitorType = "rules";
	/**
	 * May hold several filter ids separated by commas, which are combined into one multi-filter
	 * before use.
	 */
	protected String logFilterId = "";
	/**
	 * Serialized DataReference key of the position after the last successful run; empty means no
	 * position is known yet.
	 */
	protected String dataRef = "";
	/**
	 * Only copied, persisted and restored in this class; nothing here reads it to position the
	 * log.
	 */
	protected String prevDataRef = "";
	
	/**
	 * When non-null, every method uses this manager instead of loading one, and none of them
	 * dispose it except dispose().
	 */
	protected transient LogBrowsingManager lbm = null;
	
	/**
	 * Cache handed to MergeUtil for turning merged-log source ids into names; created lazily on
	 * the first merged record.
	 */
	protected transient HashMap sourcesToNamesMap = null;
	
	protected static final Logger log = Logger.getLogger(LogVerifier.class);
	
	public LogVerifier() {
		super();
	}

	public VerifierResult createEmptyResult(UserContext userContext) throws Exception{
		return createLogEmptyResult(userContext);
	}
	
	public LogVerifierResult createLogEmptyResult(UserContext userContext) throws Exception{
		LogVerifierResult result = new LogVerifierResult();
		result.setSource(this);
		return result;
	}
	
	/*
	 * Execute the verifier
	 */
	public synchronized VerifierResult execute(UserContext userContext) throws Exception{
		// Counts the records for one run and, for runFromLastLocation, advances dataRef; it fires
		// no events itself.
		LogVerifierResult result = null;
		// This local shadows the static logger, which is why logging below goes through
		// LogVerifier.log.
		LogBrowsingManager log = null;
		try{
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Monitor", "MONITORS", "start executing monitor "+getName());
			result = createLogEmptyResult(userContext);
			
			if (lbm != null){
				log = lbm;
			}
			
			try{
				if (log == null){
					log = SiteManagment.getInstance().getLogBrowserManager(this.getLogId());
				}
			}catch(Exception e){
				// A lookup exception returns status 2 without setError, while the null case below
				// also marks the result as an error.
				result.setStatus(2, "The log is not available");
				return result;
			}
			boolean suc = false;
			if (log == null){
				result.setStatus(2, "The log is not available");
				result.setError();
				return result;
			}
			
			// A log flagged as needing data verification is skipped with status 2 rather than read
			// while it is being restructured.
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(getLogId());	
			if (logInfo != null && logInfo.isNeedToVerifyData()){
				result.setStatus(2, "The log "+logInfo.getLbmName()+" ("+logInfo.getLbmId()+" ) is currently being restructured");
				return result;
			}
			
			
			
			LinearDataSource lds = log.getLinearDataBuilder().getLinearDataSource();
			
			if (lds != null){
				// Background use of the data source is switched off for the duration of this read.
				lds.setAllowUseInBackground(false);
			}	
			
			String filterId = this.logFilterId;
			
			//multi filter
			if (filterId != null && filterId.indexOf(",") != -1){
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i=0;i<filterIds.length;i++){
					filtersList.add(filterIds[i]);
				}
				FilterCollection fc = FilterManager.createMultiFilter(name, log, filtersList); 
				
				if (fc != null){
					log.getFilterManager().addFilterCollection(fc);
					filterId = fc.getId();
				}
			}
			if (filterId != null && filterId.length() > 0){
				if (log.getFilterManager().getFilterCollectionById(filterId) == null){
					result.setStatus(2, "The filter is not available");
					return result;
				}else{
					log.getFilterManager().setActiveFilterId(filterId);
				}
			}		
			
			
			log.setUsingProxy(false);
			
			// Must run after the active filter is set, because it inspects that filter.
			updateUseIndexing(log);
			
					
			// With runFromLastLocation and no dataRef (first run), or with a ref whose data
			// version no longer matches the log, the run only records the end position and reports
			// itself as initialized. A dataRef that cannot be parsed leaves the log where it is
			// and reads from there.
			boolean onInit = false;
			
			if (this.dataRef != null && this.dataRef.length() > 0 && this.runFromLastLocation){
				DataReference ref = DataReference.createInstanceFromKey(this.dataRef);
				if (ref != null){
					if (logInfo != null && !ref.dataVersionMatch(logInfo)){
						//invalid ref
						onInit = true;
					}else{
					//old reference
						{
							// The data source is refreshed before jumping, so newly written data
							// is visible past the saved reference.
							log.getLinearDataBuilder().getLinearDataSource().update();
							
						}
						log.getLinearDataBuilder().goTo(ref);
					}
				}
			}else{
				if (this.runFromLastLocation){
					onInit = true;
				}
			}
			
			if (onInit){
				result.setInitialized();
			}else{
				RecordsMaskTableModel model = null;
				// One extra record is requested so that "more than recordsAmount" can be seen:
				// with recordsAmount 5, up to 6 rows come back. New records are read after the
				// saved position, the newest ones under LAST_EVENT_ONLY, and otherwise the oldest
				// ones.
				model = runFromLastLocation ? log.getNextEntries(this.getRecordsAmount()+1) : ( (failTaskExecPolicy == LAST_EVENT_ONLY) ? log.getLastEntries(this.getRecordsAmount()+1) : log.getFirstEntries(this.getRecordsAmount()+1));
				int num = model.getRowCount();
				// ruleType 0 succeeds on at most recordsAmount rows (6 rows with amount 5 fails),
				// and ruleType 1 succeeds on at least that many; any other value leaves suc false.
				if (this.ruleType == 0) {
					if (num <= this.recordsAmount){
						suc = true;
					}
				}else if (this.ruleType == 1) {
					if (num >= this.recordsAmount){
						suc = true;
					}
				}
				
						
				
				result.setSuccess(suc);
				result.setNumberOfRecords(num);
				
				
			}
			
			if (runFromLastLocation){
				// The start position of this run is kept on the result so
				// executeEventsBasedFailTasks can replay the same records.
				result.setLogDataRef(this.dataRef);
				
				// After the read, the builder is reset and moved to the log's end; that end
				// reference becomes the next starting point.
				log.getLinearDataBuilder().reset();
				log.getLinearDataBuilder().getLinearDataSource().goEnd();
				DataReference ref = log.getLinearDataBuilder().getCurrentReference();
				
				if (ref != null){
					// A merged log can yield a reference covering fewer source logs than it
					// contains. Example: three merged logs and a reference with two IDs. If the
					// missing log has data, the reference is dropped and the run fails, so dataRef
					// keeps its old value.
					if (this.dataRef != null && ref instanceof MultiLogBrowingDataReference && log.getDataBrowserInfo() instanceof MergeBrowsingInfo){
						MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference)ref;
						int count = multiRef.getIDsCount();
						MergeBrowsingInfo mergeLbm = (MergeBrowsingInfo)log.getDataBrowserInfo();
						if (mergeLbm.getLogBrowsingCount() != count){
							String[] ids = multiRef.getIDs();
							HashSet<String> set = new HashSet<String>();
							if (ids != null){
								for (int i=0;i<ids.length;i++){
									set.add(ids[i]);
								}
							}
							LogBrowsingManager[] lbms = mergeLbm.getLogBrowsingManagers();
							boolean foundNotEmpty = false;
							for (int i=0;i<lbms.length && !foundNotEmpty;i++){
								if (lbms[i] != null && !set.contains(lbms[i].getId()) && lbms[i].getLinearDataBuilder() != null){
									LinearDataSource ds = lbms[i].getLinearDataBuilder().getLinearDataSource();
									// A source without a data source counts as not empty, so it
									// also drops the reference.
									foundNotEmpty = ds != null ? !ds.dsEmpty() : true;									
								}
							}
							
							if (foundNotEmpty){
								result.setStatus(2, "Failed to get last position");
								result.setError();
								
								LogVerifier.log.error("merge ref is partial null in verifier for log "+log.getId()+" with ref "+ref.getKey()+" and lodIds are "+Arrays.asList(mergeLbm.getLogBrowsingIds()));
								
								ref = null;							
							}							
						
						}
						
						
					}
					
					if (ref != null){
						this.dataRef = ref.getKey();
					}
				}else{
					result.setStatus(2, "Failed to get last position");
					result.setError();
					
					LogVerifier.log.error("ref is null in verifier for log "+log.getId());
				}
				// The new position is saved only on a run without error, so a failed run is
				// retried from the same place.
				if (dataRef != null && dataRef.length() > 0 && !result.isError()){
					saveVerifierData(userContext, result);
				}
			}
			
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Monitor", "MONITORS", "finished executing monitor "+getName());
			
		}catch(Exception e){
			throw e;
		}finally{
			// Only a manager obtained in this call is disposed; the injected lbm stays open for
			// later runs.
			if (log != null && lbm == null){
				log.dispose();
			}
		}
		
		return result;
		
	}
	
	/**
	 * Disables indexing only when the active filter's terms need reformatting and LbmUtil rejects
	 * indexing for the time since this monitor's last stored result; without a previous result,
	 * the setting is left unchanged.
	 */
	protected void updateUseIndexing(LogBrowsingManager log){
		FilterManager filterMgr = log.getFilterManager();
		String filterId = null;
		if (filterMgr != null && (filterId = filterMgr.getActiveFilterId()) != null){
			FilterCollection fc = filterMgr.getFilterCollectionById(filterId);
			if (fc != null){
				SearchTerm searchTerm = fc.getAllFilterTermsAsSearchTerms();
				if (searchTerm != null && DefaultSearcher.isReformattingRequired(searchTerm)) {
					//the filter needs reformatting - disable indexing unless it can still be used
					//for the data since the last execution
					VerifierManager verMgr = VerifierManager.getInstance();
					VerifierResult result = verMgr.getVerifierResult(this.getId());										
					if (result != null){
						long lastExecution = result.getUpdateTime();
						LbmUpdateRequest lbmUpdateRequest = new LbmUpdateRequest(lastExecution);
						if (!LbmUtil.useIndexing(lbmUpdateRequest)){
							log.setUseIndexing(false);
						}							
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when a limited license has exceeded its data volume, or when another run is
	 * active and waiting was not requested.
	 */
	public VerifierResult execute(UserContext userContext, boolean fireEvents,
			boolean childrenFireEvents) throws Exception {
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense() && SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded() ){
			//cancel excution
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Monitor", "MONITORS", "Cancel excution of monitor "+getName()+" ("+getId()+") - slot data size limitation has been exceeded");
			return null;
		}
		VerifierResult result = null;
		
		try{
			addProcessInfo(SystemUserConext.getSystemUserContext(), status, "Executing log monitor");
			
			// register decides whether this call may run now; with waiting enabled, a blocked
			// caller sleeps on this object and then returns the other run's external result.
			boolean canRun = register(isWaitForFinishExecting());
			
			if (!canRun && !isWaitForFinishExecting()){
				//the monitor is ruuning in parallel and we don't want to execute again - return 
				return null;
			}else if (!canRun){
				//we will get the result of the running verifier
				synchronized (this){
					// The wait length comes from monitor.registerWait and defaults to 600000 ms,
					// ten minutes.
					this.wait(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.registerWait", 1000*60*10));
				}
				return getExternalResult();
			}			
			
			try{
				result = this.execute(userContext);
				if (result == null){
					return null;
				}
				if (fireEvents && this.useFailureMode()){
					//we will not fire to internal result or non result of change checks monitor
					if ( !result.isExternal() && !result.isError() && !result.isInitialized() && !result.isNA()){
						// Fail-task policy 0 handles the failure inside fireEvent; the other
						// policies run their tasks per record through executeEventsBasedFailTasks.
						boolean handleFailure = result.isFailure() && getFailTaskExecPolicy() == 0;
						Properties prop = getBaseProperties(null, result);
						VerifierEvent event = new VerifierEvent(this, result, prop);
						if (getPositiveAlertPolicy() == 2){
							// With positive alert policy 2, event properties are also written
							// under the verifier's temp directory in "props".
							event.setPropertiesDir(new File(VerifierManager.VERIFIERS_TEMP_DIR+getId(), "props"));
						}					
						fireEvent(event, handleFailure);
						this.executeEventsBasedFailTasks((LogVerifierResult)result);
						if (!handleFailure && getFailTaskExecPolicy() == 2){
							// The flag is set on the same Properties object given to the event
							// before the final event is fired.
							prop.setProperty("[FINAL_EXECUTION]", "true");
							fireFinalEvent(event);
						}
								
					}				
				}
				//we will not save result to internal result or non result of change checks monitor
				if (useFailureMode() && ( !result.isExternal() && !result.isError() && !result.isNA())){
					saveVerifierData(userContext, result);
				}			
					
				
				
			}finally{
				// Runs even when execute throws or returns null, so the registration is always
				// released.
				unRegister(result);
			}
			
			return result;
		}finally{
			
			removeProcessInfo();
		}
	}
	
	public VerifierResult execute(UserContext userContext, boolean fireEvents) throws Exception{
		// Children do not fire events by default.
		return execute(userContext, fireEvents, false);
	}
	
	/**
	 * Runs only for a failed result: it reopens the log at the run's starting position, applies
	 * the same filter and runs event tasks for the records that failTaskExecPolicy selects.
	 */
	protected void executeEventsBasedFailTasks(VerifierResult result){
		//go over all records
		LogVerifierResult logVerifierResult = (LogVerifierResult) result;
		if (logVerifierResult.isFailure()){
			String dataRef = logVerifierResult.getLogDataRef();
			LogBrowsingManager currLbm = this.lbm;
			if (currLbm == null){
				try{
					currLbm = SiteManagment.getInstance().getLogBrowserManager(this.logId);
					if (currLbm == null){
						//not available 
						return;
					}
					
					currLbm.setUsingProxy(false);
					updateUseIndexing(currLbm);
					
					currLbm.getLinearDataBuilder().getLinearDataSource().update();
					// The view mode value 6 is applied only to a manager loaded here.
					currLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
					LinearDataSource lds = currLbm.getLinearDataBuilder().getLinearDataSource();
					
					if (lds != null){
						lds.setAllowUseInBackground(false);
					}
				}catch(Exception e){
					log.error("Unable to load the log browsing manager", e);
				}
				if (currLbm == null){
					return;
				}
			}
			
			String filterId = this.logFilterId;
			
			//multi filter
			if (filterId != null && filterId.indexOf(",") != -1){
				String[] filterIds = filterId.split(",");
				LinkedList filtersList = new LinkedList();
				for (int i=0;i<filterIds.length;i++){
					filtersList.add(filterIds[i]);
				}
				FilterCollection fc = FilterManager.createMultiFilter(name, currLbm, filtersList); 
				
				if (fc != null){
					currLbm.getFilterManager().addFilterCollection(fc);
					filterId = fc.getId();
				}
			}
			// Set unconditionally, so an empty logFilterId is passed on as the active filter id
			// here as well.
			currLbm.getFilterManager().setActiveFilterId(filterId);	
					
			
			DataReference ref = null;
			if (dataRef != null && dataRef.length() > 0){
				ref = DataReference.createInstanceFromKey(dataRef);					
			}
			try{
				// Without a saved position, or when not running from the last location, records
				// are replayed from the start of the log.
				if (ref != null && this.runFromLastLocation){
					currLbm.getDefaultLinearDataBuilder().getLinearDataSource().goToByRef(ref);
				}else{
					currLbm.getDefaultLinearDataBuilder().getLinearDataSource().goStart();
				}
				RecordMask mask = currLbm.getRecordMask();
				RecordsMaskTableModel model = null;
				zalmerio.eye.data.Record currentRecord = null;
				// Policy 1 runs tasks for the first matching record only.
				if (failTaskExecPolicy == 1){
					//the first record in state of failure
					model = currLbm.getNextEntries(1);
					if (model.getRowCount() > 0){
						currentRecord = model.getRecordAt(0);
						executeEventForRecord(currLbm, mask, (LogRecord) currentRecord, logVerifierResult, false);

					}
				} else if (failTaskExecPolicy == 2){
					// Policy 2 runs tasks for each record in pages of 100, and -1 means no cap.
					// Example: a cap of 250 reads 100, 100 and 100, stops at 250 inside the third
					// page, and then breaks; a cap of 30 reads just 30.
					int maxFailTasks = VerifiersHelper.getMaxFailTaskExecutions(this);
					int currentNumberOfFailTasks = 0;
					
					int numOfRecordsToRead = 100;
					if (maxFailTasks != -1 && maxFailTasks < numOfRecordsToRead){
						numOfRecordsToRead = maxFailTasks;
					}
					
					model = currLbm.getNextEntries(numOfRecordsToRead);
					while (model != null && model.getRowCount() > 0){
						for (int i=0;i<model.getRowCount() && (maxFailTasks == -1 || currentNumberOfFailTasks < maxFailTasks);i++){
							currentRecord = model.getRecordAt(i);
							executeEventForRecord(currLbm, mask, (LogRecord) currentRecord, logVerifierResult, true);
							currentNumberOfFailTasks++;
						}
						if (maxFailTasks == -1 || currentNumberOfFailTasks < maxFailTasks){
							model = currLbm.getNextEntries(100);
						}else{
							break;
						}
						
					}					

				}else if (failTaskExecPolicy == LAST_EVENT_ONLY){
					// LAST_EVENT_ONLY reads one entry from the end and uses the last row.
					model = currLbm.getLastEntries(1);
					if (model.getRowCount() > 0){
						currentRecord = model.getRecordAt(model.getRowCount() - 1);
						executeEventForRecord(currLbm, mask, (LogRecord) currentRecord, logVerifierResult, false);

					}
				}

				
				if (logVerifierResult.isFailure() && this.getName() != null){
					try{
						// A failure with a named monitor also adds a "monitorAlert" system
						// message; a failure there is only logged.
						ZalmeRioSystemMnager.getInstance().getSystemMessages().addSystemMessage(ZalmeRioSystemMnager.getInstance().getConfig().getSystemMessage("monitorAlert", new String[]{"NAME"}, new String[]{this.getName()}, null));
					}catch(Exception e){
						log.error("Failed to add monitor user message", e);
					}
				}
			}catch(Exception e){
				//problem to goto the ref
				log.error("Unable to go to data ref ", e);
			}finally{
				if (currLbm != null && currLbm != this.lbm){
					currLbm.dispose();
				}
			}
			
		}

	}
	
	/**
	 * Builds the record's properties, marks them when tasks run once per record, and, with
	 * positive alert policy 2, writes them out.
	 */
	protected void executeEventForRecord(LogBrowsingManager currLbm, RecordMask mask, LogRecord record, VerifierResult result, boolean forEach){
		//fire event per failure record
		Properties prop = getRecordAsProperties(currLbm, mask, record, result);
		if (forEach){
			prop.setProperty("[SINGLE_EVENT_EXECUTION]", "true");
		}
		executeEventTasks(prop, result);
		if (getPositiveAlertPolicy() == 2){
			writeProperties(prop);
		}
	}
	
	/**
	 * Falls back to lbm, and otherwise loads and then disposes a temporary manager just to read
	 * its id and name; lookup errors are swallowed and produce "NA".
	 */
	protected Properties getBaseProperties(LogBrowsingManager currLbm, VerifierResult result){
		Properties prop = super.getBaseProperties(result);
		if (currLbm == null){
			currLbm = lbm;
		}
		String lbmId = null;
		String lbmName = null;
		if (currLbm == null){
			//load lbm;
			try{
				currLbm = SiteManagment.getInstance().getLogBrowserManager(this.logId);
				if (currLbm != null){
					lbmId = currLbm.getId();
					lbmName = currLbm.getName();
				}
			}catch(Exception e){
				
			}finally{
				if (currLbm != null){
					currLbm.dispose();
				}
			}
		}else{
			lbmId = currLbm.getId();
			lbmName = currLbm.getName();
		}
		
		prop.setProperty("[LOG_ID]", (lbmId != null) ? lbmId : "NA");
		prop.setProperty("[LOG_NAME]", (lbmName != null) ? lbmName : "NA");
		// Carries the current dataRef, which after execute(UserContext) is the new end position
		// rather than the run's start.
		if (dataRef != null){
			prop.setProperty("[VERIFIER_DATA_REF]", dataRef);
		}
		return prop;

	}
	
	/**
	 * Returns null for a null record; otherwise it returns base properties plus one entry per
	 * masked column, the record time, the source file and source log names, and a combined text of
	 * all columns.
	 */
	protected Properties getRecordAsProperties(LogBrowsingManager currLbm, RecordMask mask, LogRecord record, VerifierResult result){
		if (record == null){
			return null;
		}
		// Records of special type 2 bypass the mask: nonempty field strings are joined with single
		// spaces, and the timestamp comes from getRecordDate.
		if (record.isSpecialType(2)){
			Properties prop = getBaseProperties(currLbm, result);
			String allRecordColumnsAsString = "";
			Object[] fields = record.getAllFields();
			for (int i=0;i<fields.length;i++){
				if (fields[i] != null){
					String str = fields[i].toString();
					if (str.length() > 0){
						if (allRecordColumnsAsString.length() > 0){
							allRecordColumnsAsString = allRecordColumnsAsString + " ";
						}
						allRecordColumnsAsString = allRecordColumnsAsString + fields[i].toString();
					}
				}
				
			}
			
			prop.setProperty("[LOG_ALL_RECORD_COLUMNS]", allRecordColumnsAsString);
			prop.setProperty("[LOG_ALL_RECORD_COLUMNS_RAW]", allRecordColumnsAsString);
			prop.setProperty("[LOG_TIME_timestamp]", String.valueOf(record.getRecordDate()));
			return prop;
		}else{
			Properties prop = getBaseProperties(currLbm, result);
			MaskColumn col = null;
			String allRecordColumnsAsString = "";
			Object[] fields = record.getAllFields();
			for (int i=0;i<fields.length;i++){
				col = mask.getMaskColumn(i);
				if (col != null){
					Object obj = col.format(record.getFieldAt(i));
					// Each mask column gives "[name]" its formatted value, with "" for null.
					prop.setProperty("["+col.getName()+"]", obj == null ? "" : obj.toString());
					if (i > 0){
						allRecordColumnsAsString = allRecordColumnsAsString + "   ";
					}
					// The combined text looks like "[ level ] ERROR   [ msg ] disk full", with
					// columns separated by three spaces.
					allRecordColumnsAsString = allRecordColumnsAsString + "[ " + col.getName() + " ] " + col.format(record.getFieldAt(i));
					if (col.getType().equals("date") && record.getFieldAt(i) != null && record.getFieldAt(i) instanceof Date){
						prop.setProperty("["+col.getName()+"_timestamp]", String.valueOf(((Date)record.getFieldAt(i)).getTime()));
					}
				}
				
			}
			
			// LOG_TIME is set only when the mask's date column for this record has type "date".
			col = mask.getMaskColumn(mask.getDateColumnIndex(record));
			if (col != null && col.getType().equals("date")){
				Object obj = col.format(record.getFieldAt(mask.getDateColumnIndex(record)));
				prop.setProperty("[LOG_TIME]", obj == null ? "" : obj.toString());
				// When the date column holds a Date, the timestamp is its milliseconds.
				Object dateField = record.getFieldAt(mask.getDateColumnIndex(record));
				if (dateField instanceof Date){
					prop.setProperty("[LOG_TIME_timestamp]", String.valueOf(((Date)dateField).getTime()));
				}
			}
			
		    DataReference ref = record.getDataReference();
		    String fileName = "";
		    // For a merged reference, the sub-reference whose id equals the record's source id is
		    // used to find the file.
		    if (ref instanceof MultiLogBrowingDataReference){
		    	MultiLogBrowingDataReference multiRef = (MultiLogBrowingDataReference)ref;
		    	String[] ids = multiRef.getIDs();
		    	if (ids != null){
		    		for (int j=0;j<ids.length;j++){
		    			String id = ids[j];
		    			if (id.equals(record.getSourceID())){
		    				ref = multiRef.getDataReferenceAt(j);
		    				break;
		    			}
		    		}
		    	}
		    }
		    if (ref instanceof  MultiFilesDataReference){
		    	MultiFilesDataReference multiFileRef = (MultiFilesDataReference)ref;
		    	fileName = multiFileRef.getFileName();
		    	if (fileName == null){
		    		fileName = "";
		    	}
		    }
		    prop.setProperty("[SOURCE_FILE_NAME]", fileName);
			String sourceName = currLbm == null ? "" : currLbm.getName();
			// For merged logs the source id is turned into a log name, and the combined text is
			// prefixed, e.g. "[ Source Log ] app (app.log)    [ level ] ERROR".
			if (currLbm != null && currLbm instanceof MergedLogBrowserManager && record.getSourceID() != null && record.getSourceID().length() > 0){
				MergedLogBrowserManager mergeLbm = (MergedLogBrowserManager)currLbm;
				if (sourcesToNamesMap == null){
					sourcesToNamesMap = new HashMap<String, String>();
				}
				sourceName = MergeUtil.getMergeSourceLogName(sourcesToNamesMap, record.getSourceID(), mergeLbm);
				
				if (sourceName.length() > 0){
					String sourceString = "[ Source Log ] "+sourceName+" ";
					if (fileName != null && fileName.length() > 0){
						sourceString = sourceString+"("+fileName+") ";
					}
					
					if (allRecordColumnsAsString.length() > 0){
						sourceString = sourceString + "   ";
					}
					allRecordColumnsAsString = sourceString + allRecordColumnsAsString;
				}
			}
		    prop.setProperty("[MERGE_SOURCE_NAME]", sourceName);
			prop.setProperty("[LOG_ALL_RECORD_COLUMNS]", allRecordColumnsAsString);
			prop.setProperty("[LOG_ALL_RECORD_COLUMNS_RAW]", allRecordColumnsAsString);
			return prop;
		}

	}
	
	public boolean isFilterRules(){
		// A null monitor type counts as rules.
		return getLogMonitorType() == null || getLogMonitorType().equals("rules");
	}
	
	public String getLogFilterId(){
		return logFilterId;
	}
	
	public String getLogId(){
		return this.logId;
	}
	
	public void setLogFilterId(String id){
		this.logFilterId = id;
	}
	
	public void setLogId(String id){
		this.logId = id;
	}

	public String getLogMonitorType() {
		return logMonitorType;
	}

	public void setLogMonitorType(String logMonitorType) {
		this.logMonitorType = logMonitorType;
	}
	
	public Element getConfiguration(Document doc){
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(LOG_ID_ATT, getLogId());
		elem.setAttribute(LOG_MONITOR_TYPE_ATT, getLogMonitorType());
		elem.setAttribute(LOG_FILTER_ID_ATT, getLogFilterId());
		elem.setAttribute("dataRef", getDataRef());
		elem.setAttribute("prevDataRef", getPrevDataRef());
		return elem;
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		this.setLogId(elem.getAttribute(LOG_ID_ATT));
		// A missing monitor type attribute falls back to "rules".
		this.setLogMonitorType(XMLUtil.getAttribute(elem, LOG_MONITOR_TYPE_ATT, "rules"));
		this.setLogFilterId(elem.getAttribute(LOG_FILTER_ID_ATT));
		String dRef = elem.getAttribute("dataRef");
		if (dRef != null){
			setDataRef(dRef);
		}
		String pRef = elem.getAttribute("prevDataRef");
		if (pRef != null){
			setPrevDataRef(pRef);
		}
	}

	/**
	 * Copies only the two position references from another LogVerifier; other verifier types and
	 * null are ignored.
	 */
	public void update(Verifier verifier) {
		if (verifier == null){
			return;
		}
		if (verifier instanceof LogVerifier){
			LogVerifier ver = (LogVerifier)verifier;
			this.setPrevDataRef(ver.getPrevDataRef());
			this.setDataRef(ver.getDataRef());
		}
	}

	public String getType() {
		return LOG_TYPE;
	}

	public String getDataRef() {
		return dataRef;
	}

	public void setDataRef(String dataRef) {
		this.dataRef = dataRef;
	}

	public void setLogBrowsingManager(LogBrowsingManager lbm){
		this.lbm = lbm;
	}
	
	public LogBrowsingManager getLogBrowsingManager(){
		return lbm;
	}
	
	public String getPrevDataRef() {
		return prevDataRef;
	}

	public void setPrevDataRef(String prevDataRef) {
		this.prevDataRef = prevDataRef;
	}
	
	public void dispose(){
		super.dispose();
		// The manager is captured before submitting, and it is disposed on the shared cache pool
		// rather than on the caller's thread.
		final LogBrowsingManager currLbm = this.lbm;
		Configuration.generalCacheThreadPool.submit(new Runnable(){

			public void run() {
				if (currLbm != null){
					currLbm.dispose();
				}
				
			}
			
		});
		
	}
	
	/**
	 * Adds the cached host of the monitored log, when one is known, to the process info.
	 */
	protected void updateProcessInfo(ZalmeRioSystemProcessInfo info) {
		if (this.logId != null && this.logId.length() > 0){
			String host = HostsManager.getInstance().getCachedHostForLog(this.logId);
			if (host != null){
				info.setHost(host);
			}
		}
	}
	
}
