/*
 * Runs aggregation over one log's records. init obtains a log browsing manager, either supplied by
 * the conf or built from the log id, and sets its filters, start reference and timeouts read per
 * log id or per log type. aggregate then positions the linear data source, turns on a time filter
 * and an optional CPU limit, reads records in chunks of leapSize and passes each record to the
 * subclass's aggregateResult(Record, AggregationInfo). Watcher threads put a time limit on the
 * first fetch and on each later fetch; when one fires, it cancels and disposes the manager and
 * interrupts the aggregating thread. aggregate calls init whenever needsToInit is set, and its
 * finally sets the flag again, so every aggregate call starts from a fresh init.
 */
package zalmerio.eye.data.aggregate;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatusEvent;
import zalmerio.eye.computation.impl.LogComputationHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.ExecutionWatcher;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public abstract  class  AbstractLogAggregator extends AbstractAggregator {
	
    protected final transient Logger log = Logger.getLogger(getClass());

	/**
	 * Log type names to which the configured CPU limit applies when the conf's own limit is -1;
	 * the entry "ALL" matches every type. The set is filled once, at class load, by splitting a
	 * property on commas. Entries are not trimmed, so "A, B" stores " B".
	 */
	public static final HashSet cpuLogsTypes = new HashSet();
	static {
	    String strTypes = 
	        	Configuration.getInstance().
	        	   getPropertiesManager().getProperty("aggregation.cpuLimitTypes", "SIMPLE_LOG_TYPE");
	    if (strTypes != null) {
	    	String[] types = strTypes.split(",");
	    	for (int i = 0; i < types.length; i++)
	    		cpuLogsTypes.add(types[i]);
	    }
	}
	/**
	 * Timeouts in milliseconds: 600000 (ten minutes) for the first fetch and 60000 (one minute)
	 * for each later fetch. In aggregate, a value of 0 or less means no watcher is started for
	 * that phase.
	 */
	protected static final long DEFAULT_DATA_INITIALIZATION_TIMEOUT = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsLong("aggregation.dataInitializationTimeout", 600000L);
	protected static final long DEFAULT_DATA_FETCH_TIMEOUT = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsLong("aggregation.dataFetchTimeout", 60000L);
	 
	/**
	 * Number of records asked for in each getNextEntries call, for the first chunk and for every
	 * DataExecuter fetch.
	 */
	protected int leapSize = 100;
	protected String logId;
	protected String errorDisplayName = null;
	protected LogBrowsingManager lbm;
	/**
	 * True when lbm came from the conf. init and the finally of aggregate dispose lbm only when
	 * this is false.
	 */
	protected boolean useExternalLbm = false;
	/**
	 * Starts true and is set back to true at the end of every aggregate call, so the next call
	 * rebuilds the manager through init.
	 */
	protected boolean needsToInit = true;
	protected boolean noTime = false;
	protected String logName;
	/**
	 * Set for event viewer logs whose record builder is not backed by a StoreDataSource;
	 * aggregateResult then multiplies positions and lengths by 200.
	 */
	protected boolean isWinEvent = false;
	/**
	 * Thread running aggregate while a watcher is active; forceClose interrupts it when the
	 * timeout passes.
	 */
	protected Thread executionThread = null;
	protected long dataInitializationTimeout = DEFAULT_DATA_INITIALIZATION_TIMEOUT;
	protected long dataFetchTimeout = DEFAULT_DATA_FETCH_TIMEOUT;
	protected DashboardProblemsRepository problemsRepository = null;
	
	
	/**
	 * A LogAggregationConf goes on to the typed overload, which calls super.init(conf) itself as
	 * well.
	 */
	public void init(AggregationConf conf) {
		super.init(conf);
		if (conf instanceof LogAggregationConf)
			init((LogAggregationConf) conf);
	}
	
	/**
	 * Copies the log id and time rule from the conf. Only dashboard confs that have a log id get a
	 * problems repository, requested with that id and the type "Log".
	 */
	public void init(LogAggregationConf conf) {
		super.init(conf);
		setLogId(conf.getLogId());
		setFiltrerRule(conf.getTimeRule());
		if ((getLogId() != null) && (conf.isDashboard())) {
			DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
			request.setId(conf.getLogId());
			request.setType("Log");
			problemsRepository = DashboardProblemsRepositoryManager.getInstance().
				getDashboardProblemsRepository(request);
		}
	}
	
    public void init() {
    	super.init();
    	// Disposes a manager that this aggregator created before it is replaced; an external
    	// manager is left to its owner.
    	if (!useExternalLbm && (lbm != null))
    		lbm.dispose();
		lbm = ((LogAggregationConf) conf).getExternalLbm();
		useExternalLbm = lbm != null;
    	// With no external manager, the manager is looked up by logId. A MultiFilesDataSource is
    	// switched to a fixed file set with a forced metadata check.
    	if ((lbm == null) && (logId != null) && (logId.length() > 0)) {
        	// create a log browsing manager
        	try {
        		lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
        		LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
        		if ((lds != null) && (lds instanceof MultiFilesDataSource)) {
        			((MultiFilesDataSource) lds).setDynamicFile(false);
        			((MultiFilesDataSource) lds).setForceMetaDataCheck(true);
        		}
        	} catch (Exception e) {
        		// A failure is only logged. lbm keeps whatever was assigned before the exception,
        		// possibly null, and aggregate logs and returns null when it is null.
        		log.error("Failed to init log browsing for log id " + logId);
        	}
        } else if (lbm != null)
        	logId = lbm.getId();
    	if (lbm != null) {
    		errorDisplayName = lbm.getName() + "(" + lbm.getId() + ")";
	    	// The external filter manager is installed before buildAggregationFilter reads
	    	// filters, so the aggregation filter is built from it. The result replaces the time
	    	// rule set by init(conf).
	    	FilterManager filterMgr = ((LogAggregationConf) conf).getExternalFilterMgr();
	    	if (filterMgr != null)
	    		lbm.setFilterManager(filterMgr);
	        setFiltrerRule(buildAggregationFilter(lbm.getFilterManager()));
	    	DataReference startRef = ((LogAggregationConf) conf).getStartRef();
	    	if (startRef != null)
	    		this.setStartRef(startRef);
	    	lbm.setUsingProxy(false);
	    	// For event viewer logs, only the columns used by filters are marked as in use on the
	    	// default source.
	    	if (lbm.getType().equals("EVENT_VIEWER_TYPE")) {
	    		int[] useColIndexes = getFiltersColumns(lbm.getFilterManager());
	    		lbm.getDefaultLinearDataBuilder().getLinearDataSource().setColIndexesInUse(useColIndexes);
	    		LogRecordBuilder logRecordBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
	    		LinearDataSource lds = (logRecordBuilder != null) ? logRecordBuilder.getLinearDataSource() : null;
	    		if (!(lds instanceof StoreDataSource)) {
		    		isWinEvent = true;
	    		}
	    	}
	    	// noTime is true when the record mask has no date column, which it reports as -1.
	    	noTime = lbm.getRecordMask().getDateColumnIndex() == -1;
	    	logName = lbm.getName();
	    	String type = lbm.getType();
	    	if ((type != null) && (type.length() > 0)) {
		    	// Each timeout is looked up by log id first, then by log type, and otherwise keeps
		    	// its default; a value of 0 or less counts as unset. Example:
		    	// "aggregation.<id>.dataInitializationTimeout" is absent (-1) and
		    	// "aggregation.<type>.dataInitializationTimeout" is 30000, so
		    	// dataInitializationTimeout becomes 30000.
		    	String propertyLbmIdPrefix = "aggregation." + lbm.getId();
		    	String propertyLbmTypePrefix = "aggregation." + type;
		    	long initTimeout = Configuration.getInstance().getPropertiesManager().
		    		getPropertyAsLong(propertyLbmIdPrefix + ".dataInitializationTimeout", -1, false);
		    	if (initTimeout <= 0)
		    		initTimeout = Configuration.getInstance().getPropertiesManager().
		    			getPropertyAsLong(propertyLbmTypePrefix + ".dataInitializationTimeout", -1, false);
		    	if (initTimeout > 0)
		    		dataInitializationTimeout = initTimeout;
		    	long fetchTimeout = Configuration.getInstance().getPropertiesManager().
		    		getPropertyAsLong(propertyLbmIdPrefix + ".dataFetchTimeout", -1, false);
	    		if (fetchTimeout <= 0)
	    			fetchTimeout = Configuration.getInstance().getPropertiesManager().
	    				getPropertyAsLong(propertyLbmTypePrefix + ".dataFetchTimeout", -1, false);
		    	if (fetchTimeout > 0)
		    		dataFetchTimeout = fetchTimeout;
	    	}
    	}
    	// Cleared even when no manager could be created.
    	needsToInit = false;
    }

    /**
     * Returns the aggregation result. Returns null when there is no manager, on cancel, when a
     * fetch fails or when an exception is thrown, and in each of those cases except the missing
     * manager the status is marked failed.
     */
    public AggregationResult aggregate(boolean linger) {
    	if (needsToInit)
    		init();
		boolean useWatcher = conf.isUseAggregationExecutionWatcher();
		Thread executionWatcherThread = null;
		ExecutionWatcher watcher = null;
		boolean goToEnd = false;
		try {
	    	if (lbm == null) {
	    		log.error("Can not aggregate a NULL log browser");
	    		return null;
	    	}
	    	// create a result
	    	createResult();
	    	if (result == null)
	    		log.error("Failed tp create result for aggregator " + this.getClass());
	    	// The current view mode is saved so it can be set back after the loop.
	    	int mode = lbm.getLinearDataBuilder().getLinearDataSource().getDataViewMode();
	    	lbm.setAddOrigDataToResult(true);
	    	// starting aggregating
	    	if (useWatcher && (dataInitializationTimeout > 0)) {
				executionThread = Thread.currentThread();
				watcher = new AggregationExecutionWatcher(dataInitializationTimeout, "Data initialization");
				executionWatcherThread = new Thread(watcher);
				executionWatcherThread.start();
	    	}
	    	long start = System.currentTimeMillis();
	    	CPULimitation cpuLimit = null;
	    	RecordsMaskTableModel model = null;
	    	DataReference dataRef = null;
	    	try {
		    	// set view mode
		    	lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
		    	lbm.getLinearDataBuilder().getLinearDataSource().update();
		    	// goto start or end
	    		if (startRef != null)
	    			lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(startRef);
	    		else if (((LogAggregationConf) conf).isGoToEnd()) {
	    			String ref = LogComputationHelper.readLastRefComputation(getLogId());
	    			if (ref != null)
	    				startRef = DataReference.createInstanceFromKey(ref);
	    			if (startRef == null)
	    				lbm.getLinearDataBuilder().getLinearDataSource().goEnd();
	    			else
	    				lbm.getLinearDataBuilder().getLinearDataSource().goToByRef(startRef);
		    		goToEnd = true;
	    		} else
	    			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		        // update time filter
		        if (filterRule != null) {
			        FilterCollection fc = updateDateFilter(filterRule);
			        lbm.getFilterManager().addFilterCollection(fc);
			        lbm.getFilterManager().setActiveFilterId(fc.getId());
		        } else
		        	lbm.getFilterManager().setActiveFilterId(null);
		        // using CPU limitations
		        double cpuLimitNum = conf.getCpuLimit();
		        if (cpuLimitNum == -1.0) {
		        	String type = lbm.getType();
		        	if ((type != null) && 
		        		    (cpuLogsTypes.contains(type) || 
		        				(cpuLogsTypes.contains("ALL")))) {
		        		cpuLimitNum = Configuration.getInstance().
		        		   getPropertiesManager().getPropertyAsDouble("aggregation.cpuLimit", -1.0);
		        	}
		        }else
		        	cpuLimitNum = (cpuLimitNum == 0) ? -1 : cpuLimitNum;
		        if (cpuLimitNum != -1) {
			        cpuLimit = new CPULimitation(cpuLimitNum, 1L);
		        	lbm.getLinearDataBuilder().getLinearDataSource().setCpuLimit(cpuLimit);
		        }
		        model = lbm.getNextEntries(leapSize);
		        dataRef = lbm.getLinearDataBuilder().getLinearDataSource().getRef();
	    	} finally {
		        executionThread = null;
				boolean forceClosed = false;
				if (executionWatcherThread != null) {
					// stop() reports whether the watcher had already timed out. If it had, the log
					// is written, the aggregation is stopped and the data consumer is cancelled.
					forceClosed = watcher != null ? watcher.stop() : false;
					try {
						executionWatcherThread.interrupt();
						} catch (Exception e) {
						}
			        executionWatcherThread = null;			        
					watcher = null;
					if (forceClosed) {
						HostInfo hostInfo = logId != null ? HostsManager.getInstance().getLogsHostFromCache(logId) : null;
						String host = hostInfo != null ? hostInfo.getHost() : "N/A";
						String lbmInfo = errorDisplayName != null ? errorDisplayName : "N/A" + " (" + logId + ")";
						log.error("Aggregation canceled for log " + lbmInfo + " and host " + host +
							" - data initialization timeout (" + dataInitializationTimeout +  " ms) exceeded" );
						stopAggregation();
						AggregationDataConsumer aggDataConsumer = conf.getAggDataConsumer();
						if (aggDataConsumer != null)
							aggDataConsumer.cancel();
					}//if
				}//if
	    	}
	    	// get the real data
	    	execStatus = model.getDsStatus();
	    	if (execStatus == null)
	    		execStatus = new DataStatus(1, "");
	        // The online flag is saved and switched off while reading, then set back just before
	        // the result is returned.
	        boolean isOnline = false;
	        if (lbm != null) {
	        	isOnline = lbm.isOnline();
	        	lbm.setOnline(false);
	        }
	        Record lastRecord = null;
	        // Scans the first chunk for the first record with a positive time and records it as
	        // the start time. While earlier records have no time, lastRecord is set to the chunk's
	        // final record, which the first progress print uses.
	        for (int i = 0; i < model.getRowCount(); i++) {
	        	// get date column start
	            Record rec = model.getRecordAt(i);
	            long time = getTimeFromRecord(rec);
	            if (time > 0) {
	            	updateStartTime(time);
	            	break;
	            } else
	            	lastRecord = model.getRecordAt(model.getRowCount() - 1);
	        }
	       
	        DecimalFormat decFormat = new DecimalFormat("##.##");
	        // Progress printing is on whenever the system property printAggregation is set,
	        // whatever its value.
	        boolean print = System.getProperty("printAggregation", null) != null;
	        long time1 = System.currentTimeMillis();
	        int count = 0;
	        long now = System.currentTimeMillis();
	        DataExecuter executer = new DataExecuter();
	        if (print && (lastRecord != null)) {
        		double totalPercent = ((LogRecord) lastRecord).getTotalPercent();
        		String lbmId = lbm != null ? lbm.getId() : "NA";
	        	System.out.println("percent = " + decFormat.format(totalPercent) +
	        			" in " + (now - time1) + " for log " + lbm + " , " + lbmId);
	        }
	        // The limiter's accounting starts over here, before the first chunk is aggregated.
	        if (cpuLimit != null)
	        	cpuLimit.reset();
	        boolean modelEnd = false;
	        // aggregating
	        while (!isCancel && (model != null) && (model.getRowCount() > 0) && !modelEnd) {
	        	try {
	        		// On the first pass the cleared initialisation watcher is replaced by a fetch
	        		// watcher. On later passes the existing one has its start time reset and is
	        		// notified under its own lock, which restarts its countdown.
	        		if (useWatcher && (dataFetchTimeout > 0)) {
						if (executionWatcherThread == null) {
							executionThread = Thread.currentThread();
							watcher = new AggregationExecutionWatcher(dataFetchTimeout, "Data fetch");
							executionWatcherThread = new Thread(watcher);
							executionWatcherThread.start();
						} else if (watcher != null) {
							synchronized (watcher) {
								if (watcher != null) {
									watcher.setStartTime(System.currentTimeMillis());
									watcher.notify();
								}
							}
						}
	        		}//if
		        	if (model.getRowCount() < leapSize)
		        		modelEnd = true;
		        	// modelEnd is taken from aggregateResult: false means the end time was passed,
		        	// so the loop stops.
		        	modelEnd = !aggregateResult(model, dataRef);
		        	lastRecord = model.getRecordAt(model.getRowCount() - 1);
		        	if (!isCancel)
		        		executer.run();
		        	// A failed fetch marks the status failed and returns null; the outer finally
		        	// still stops the watcher and disposes the manager.
		        	if (executer.error != null) {
		        		status.setFailed(true);
		        		return null;
		        	}
		            count++;
		            now = System.currentTimeMillis();
		            if (print && (lastRecord != null) && ((count % 10) == 0)) {
		            	double totalPercent = ((LogRecord) lastRecord).getTotalPercent();
		            	System.out.println("percent = " + decFormat.format(totalPercent) +
		            			" in " + (now - time1) + " ,total =  " + (System.currentTimeMillis() - start) + 
		            			" for log " + lbm + " , " + lbm.getId());
		            	time1 = System.currentTimeMillis();
		            }
		            int rowCount = model.getRowCount();
		            if (!isCancel) {
			            // The next chunk replaces the current one only when not cancelled. The CPU
			            // limiter throttles only when more data is expected.
			            model = executer.model;
			            dataRef = executer.dataRef;
			            if ((cpuLimit != null) && (rowCount > 0) && !modelEnd)
			            	cpuLimit.processCPU();
		            }
	        	} finally {
	        		boolean forceClosed = false;
					if (watcher != null) {
						// reset() reports whether the watcher timed out during this pass. If it
						// did, the watcher fields are cleared, so the next pass starts a new one,
						// and the same cancel steps as above run.
						forceClosed = watcher.reset();
						if (forceClosed) {
							watcher = null;
					        executionWatcherThread = null;
							HostInfo hostInfo = logId != null ? HostsManager.getInstance().getLogsHostFromCache(logId) : null;
							String host = hostInfo != null ? hostInfo.getHost() : "N/A";
							String lbmInfo = errorDisplayName != null ? errorDisplayName : "NA" + " (" + logId + ")";
							log.error("Aggregation canceled for log " + lbmInfo + " and host " + host +
								" - data fetch timeout (" + dataFetchTimeout +  " ms) exceeded" );
							stopAggregation();
							AggregationDataConsumer aggDataConsumer = conf.getAggDataConsumer();
							if (aggDataConsumer != null)
								aggDataConsumer.cancel();
						}//if
					}//if
	        	}//finally
	        }//while
	        if (isCancel) {
	        	status.setFailed(true);
	        	return null;
	        }
	        // The end time comes from the final record of the last chunk aggregated.
	        if (lastRecord != null) {
	        	long time = getTimeFromRecord(lastRecord);
	        	if (time > 0)
	        		updateEndTime(time);
	        }
	        // set back previouse mode
	        if (lbm != null)
	        	lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(mode);
	        long end = System.currentTimeMillis();
	        if (print) {
	        	String lbmId = lbm != null ? lbm.getId() : "NA";
	        	System.out.println("aggregate in " + (end - start) +
	        			" for log " + lbm + " , " + lbmId);
	        }
	        // In go-to-end mode, if no chunk was aggregated (count 0), the current reference is
	        // saved so the next run resumes from it; otherwise the saved reference is deleted.
	        if (goToEnd) {
	        	if (count == 0) {
	        		if (dataRef != null)
	        			LogComputationHelper.saveLastRefComputation(getLogId(), dataRef.toString());
	        	} else
	        		LogComputationHelper.deleteLastRefComputation(getLogId());
	        }
	        doFinal();
	        if (result != null)
	        	result.setExecStatus(execStatus);
	        if (lbm != null)
	        	lbm.setOnline(isOnline);
	        return result;
    	} catch (Exception e) {
    		log.error("Failed to run aggregation", e);
    		status.setFailed(true);
    		return null;
    	} finally {
	        executionThread = null;
			if (executionWatcherThread != null) {
				try {
					if (watcher != null)
						watcher.stop();
					executionWatcherThread.interrupt();
				} catch (Exception e) {
				}
				watcher = null;
				executionWatcherThread = null;
			}
    		if (!useExternalLbm && (lbm != null)) 
    			lbm.dispose();
    		needsToInit = true;
    	}
    }

	public boolean aggregateResult(RecordsMaskTableModel model) {
		return aggregateResult(model, null);
	}

    /**
     * Pairs each record with the reference of the record after it; the last record gets the
     * chunk's dataRef, so info always points just past the record. Progress is published before
     * each record. Example: endTime 1000 and record times 900, 1100, 1200 means the first two
     * records are aggregated, then false is returned.
     */
    public boolean aggregateResult(RecordsMaskTableModel model, DataReference dataRef) {
    	
    	AggregationInfo info = new AggregationInfo();
    	info.setDataRef(dataRef);
    	long endTime = conf.getEndTime();
    	LogRecord record;
    	LogRecord nextRecord = null;
    	long recordTime;
    	long totalPosition, totalLength;
    	int rowCount = model.getRowCount();
        for (int i = 0; !isCancel && (i < rowCount); i++) {
        	info.clear();
        	// Each record is read from the model once; the lookahead record from the previous step
        	// is reused.
        	record = (i == 0) ?  (LogRecord) model.getRecordAt(i) : nextRecord;
        	if (i < rowCount - 1) {
        		nextRecord = (LogRecord) model.getRecordAt(i + 1);
        		info.dataRef = nextRecord.getDataReference();
        	} else 
        		info.dataRef = dataRef;
        	recordTime = getTimeFromRecord(record);
        	totalPosition = record.getTotalPosition();
            totalLength = record.getTotalLength();
            double totalPercent = record.getTotalPercent();
            if (isWinEvent) {
            	totalPosition *= 200;
            	totalLength *= 200;
            }
            status.setPosition(totalPosition);
            status.setTotalSize(totalLength);
        	status.statusChanged(new JobStatusEvent(this, decFormat.format(totalPercent) + " %"));
        	aggregateResult(record, info);
        	// An endTime of 0 or less means there is no upper bound.
        	if ((endTime > 0) && (recordTime > endTime))
        		return false;
        }
        return true;
    }

    /**
     * The date column index is asked of the mask for each record, and is -1 when there is no
     * manager. Callers treat a result of 0 or less as no time.
     */
    protected long getTimeFromRecord(Record rec) {
    	int index = 
    			lbm != null ? lbm.getRecordMask().getDateColumnIndex(rec) : -1; 
        return rec.getDate(index);
    }
    
    /**
     * Only a FilterAggregationResult stores start and end times; for other result types these
     * calls do nothing.
     */
    protected void updateStartTime(long time) {
    	if (result instanceof FilterAggregationResult)
    		((FilterAggregationResult) result).setStartTime(time);
    }

    protected void updateEndTime(long time) {
    	if (result instanceof FilterAggregationResult)
    		((FilterAggregationResult) result).setEndTime(time);
    }

    
    /**
     * forceClose runs on the watcher's thread when the timeout passes. It logs the log and host,
     * cancels and disposes the manager and sets lbm to null, then interrupts the aggregating
     * thread.
     */
    class AggregationExecutionWatcher extends ExecutionWatcher {
    	
    	public AggregationExecutionWatcher(long time, String title) {
    		super(time, title);
    	}
    	
		protected void forceClose() {
			try {
				HostInfo hostInfo = logId != null ? HostsManager.getInstance().getLogsHostFromCache(logId) : null;
				String host = hostInfo != null ? hostInfo.getHost() : "N/A";
				String lbmInfo = errorDisplayName != null ? errorDisplayName : "NA" + " (" + logId + ")";
				log.error("Aggregation canceled for log " + lbmInfo + " and host " + host +
					" - " + title + " timeout (" + time +  " ms) exceeded" );
			} catch (Exception e) {	
			}
			if (lbm != null) {
				lbm.cancelOperation();
				lbm.dispose();
    			lbm = null;
			}
	        // executionThread is read once into a local, because the aggregating thread may set
	        // the field to null at the same time.
	        Thread executionTmpThread = executionThread;
	        if (executionTmpThread != null) {
	        	try {
	        		executionTmpThread.interrupt();
	        	} catch (Exception e) {
	        	}
	        	executionThread = null;
	        }
		}
    }
    
    public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	/**
	 * Called once for each record in order; info holds the reference just past that record.
	 */
	public abstract void aggregateResult(Record rec, AggregationInfo info); 

	/**
	 * Clones the conf's time rule, clears its id and points each DateFilter at the manager's date
	 * column and record mask. It registers the copy with fman when no collection with that id
	 * exists, then adds it to list. If clone returns null, the conf's own rule is used unchanged.
	 */
	protected void addTimeRuleToList(FilterManager fman, List list) {
    	if (conf.getTimeRule() != null) {
	    	FilterCollection col = (FilterCollection) conf.getTimeRule().clone();
	    	if (col == null)
	    		col = conf.getTimeRule();
	    	else {
	    		col.setId(null);
			    List filtersList = col.getByName(DateFilter.class.getSimpleName());
			    if (filtersList != null) {
					for (int i = 0; i < filtersList.size(); i++) {
						DateFilter df = (DateFilter) filtersList.get(i);
						df.setColInd(lbm.getRecordMask().getDateColumnIndex());
						df.setIndexing(lbm.getRecordMask());
					}
			    }
	    	}
	    	if (col != null) {
		    	if (fman.getFilterCollectionById(col.getId()) == null)
		    		fman.addFilterCollection(col);
	    	} else 
	    		fman.addFilterCollection(col);
	    	list.add(col);
    	}
    }
    
   /**
    * Fetches the next chunk and its reference for the aggregate loop. It clears all three fields
    * first so results from a previous fetch are never reused.
    */
   public class DataExecuter implements Runnable {
	   
   		RecordsMaskTableModel model;
   		DataReference dataRef;
   		Throwable error;
    
   		public void run() {
   			model = null;
   			dataRef = null;
   			error = null;
   			try {
   				// When cancelled, model stays null, and the loop condition ends the loop.
   				if (!isCancel) {
   					model = lbm.getNextEntries(leapSize);
   					dataRef = lbm.getLinearDataBuilder().getLinearDataSource().getRef();
   				}
    	    } catch (Throwable e) {
    	    	// Any Throwable is stored rather than thrown; aggregate checks error after each
    	    	// run.
    	    	error = e;
    	    	log.error("Failed to get next " + leapSize + " records from " +  
    	    		(lbm != null ? lbm.getName() + " (" + lbm.getId() + ")" : logName + " (" + logId + ")"), e);
    	    }
   		}
   }
    
    /**
     * Works on a clone, so the collection passed in is left as it is. Only the first DateFilter
     * has its minimum time refreshed and its time type and gap set to -1. A null input gives null.
     */
    protected FilterCollection updateDateFilter(FilterCollection fc) {
		if (fc == null)
			return null;
		FilterCollection col = (FilterCollection) fc.clone();
		List list = col.getByName("DateFilter");
    	if ((list != null) && (list.size() > 0)) {
			DateFilter filter = (DateFilter) list.get(0);
			filter.updateMinTime();
			filter.setTimeType(-1);
			filter.setTimeGap(-1L);
    	}
    	return col;
	}
	
    /**
     * A set containing "all" ends the search early. Otherwise it adds the columns of each filter
     * id from the conf that exists in fman, then the columns of the three aggregated index lists.
     */
    @Override
	protected void getFilterColumnsFromConf(FilterManager fman, Set set) {
		super.getFilterColumnsFromConf(fman, set);
		if (set.contains("all"))
			return;
		// get filters from aggregator
		LogAggregationConf logConf = (LogAggregationConf) conf;
		String[] filtersIds = logConf.getFilters();
		if (filtersIds != null)
			for (int i = 0; i < filtersIds.length; i++) {
				FilterCollection col = fman.getFilterCollectionById(filtersIds[i]);
				if (col != null) {
					getFilterColumnsFromConf(fman, set, col);
					if (set.contains("all"))
						return;
				}
			}
		if (set.contains("all"))
			return;
		updateColumnFromIndexes(set, logConf.getContentIndexToAgg());
		updateColumnFromIndexes(set, logConf.getContentIndexToAggAverage());
		updateColumnFromIndexes(set, logConf.getNumericIndexToAgg());
	}

    /**
     * Drops the reference to the manager without disposing the manager itself.
     */
    public void dispose() {
    	super.dispose();
    	lbm = null;
    }
}
