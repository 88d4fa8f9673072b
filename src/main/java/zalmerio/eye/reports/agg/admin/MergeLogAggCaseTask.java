/*
 * Merges several aggregation case tasks that target the same log into one aggregation pass and
 * then hands the shared results back to each task. Tasks are sorted by kind into five lists: plain
 * filter cases, dimension (content column) cases, knowledge cases, function (expression) cases and
 * similarity cases. `run` builds one combined `LogAggregationConf` from all lists, runs a single
 * `AggregationManager` over the log, and feeds the global, minute, hour and day frames back
 * through each task kind's own result methods. Filter collections are combined or registered
 * through the log's `FilterManager`. Column indexes are offset per task so one pass can serve
 * every dimension case.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.aggregate.AbstractLogAggregator;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.SimilarityAggregationResult;
import zalmerio.eye.data.aggregate.SimilarityAggregator;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.DefaultNoneFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.similarity.records.LogRecordSimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;

public class MergeLogAggCaseTask extends LogAggCaseTask {
	
	
	/**
	 * One list per task kind; each list feeds its own configuration step and its own result loop
	 * in `run`, and a non-empty list switches the matching aggregation on.
	 */
	protected ArrayList logAggCaseTasksList = new ArrayList();	
	protected ArrayList logDimsAggCaseTasksList = new ArrayList();
	protected ArrayList logKnowledgeAggCaseTasksList = new ArrayList();
	protected ArrayList logFunctionAggCaseTasksList = new ArrayList();
	protected ArrayList logSimilarityAggCaseTasksList = new ArrayList();
	/**
	 * Taken from the first task passed to a constructor; later merged tasks do not change it.
	 */
	protected String    mergeKey = null;
	/**
	 * Log id of the first task's configuration; `run` stops at once when it is null, which is the
	 * case after the no-argument constructor.
	 */
	protected String    logId;
	
	
	/**
	 * Each typed constructor stores the task in its list and copies its merge key and log id, so
	 * every constructor requires the task's configuration to be a `LogAggregationConf`.
	 */
	public MergeLogAggCaseTask(AggCaseTask task){
		appendAggCaseTask(task);
		mergeKey=task.getMergeKey();
		logId = ((LogAggregationConf) task.getConf()).getLogId();
		
	}
	
	public MergeLogAggCaseTask(LogAggCaseTask task){
		appendLogAggCaseTask(task);
		mergeKey=task.getMergeKey();
		logId= ((LogAggregationConf) task.getConf()).getLogId();
		
	}
	
	public MergeLogAggCaseTask(LogDimsAggCaseTask task){
		appendLogDimsAggCaseTask(task);
		mergeKey=task.getMergeKey();
		logId= ((LogAggregationConf) task.getConf()).getLogId();
		
	}
	
	public MergeLogAggCaseTask(LogKnowledgeAggCaseTask task){
		appendLogKnowledgeAggCaseTask(task);
		mergeKey=task.getMergeKey();
		logId=( (LogAggregationConf) task.getConf()).getLogId();
		
	}
	
	public MergeLogAggCaseTask(LogSimilarityAggCaseTask task){
		appendLogSimilarityAggCaseTask(task);
		mergeKey = task.getMergeKey();
		logId = ((LogAggregationConf) task.getConf()).getLogId();
	
	}

	/**
	 * Leaves `logId` null, so `run` returns early unless the field is set some other way.
	 */
	public MergeLogAggCaseTask(){}
	
	/**
	 * Tests `LogAggCaseTask` first, so any task that is an instance of it lands in the plain list
	 * even if it also matches a later test. A task of none of these kinds is ignored without
	 * error.
	 */
	public void appendAggCaseTask(AggCaseTask task){
		if ( task instanceof LogAggCaseTask){
			appendLogAggCaseTask((LogAggCaseTask) task);
		}
		else if(task instanceof LogDimsAggCaseTask){
			appendLogDimsAggCaseTask((LogDimsAggCaseTask) task);
		}
		else if(task instanceof LogKnowledgeAggCaseTask){
			appendLogKnowledgeAggCaseTask((LogKnowledgeAggCaseTask) task);
		}
		else if (task instanceof LogFunctionAggCaseTask){
			appendLogFunctionAggCaseTask((LogFunctionAggCaseTask) task);
		}else if(task instanceof LogSimilarityAggCaseTask) {
			appendLogSimilarityAggCaseTask((LogSimilarityAggCaseTask) task);
		}
		
	}
	
	public void appendLogAggCaseTask(LogAggCaseTask task){
		logAggCaseTasksList.add(task);
	}
	
	public void appendLogDimsAggCaseTask(LogDimsAggCaseTask task){
		logDimsAggCaseTasksList.add(task);
	}
	
	public void appendLogKnowledgeAggCaseTask(LogKnowledgeAggCaseTask task){
		logKnowledgeAggCaseTasksList.add(task);
	}
	
	public void appendLogFunctionAggCaseTask(LogFunctionAggCaseTask task){
		logFunctionAggCaseTasksList.add(task);
	}

	public void appendLogSimilarityAggCaseTask(LogSimilarityAggCaseTask task) {
		logSimilarityAggCaseTasksList.add(task);
	}
	
	
	/**
	 * Three phases: prepare each task's result, build and run one shared aggregation, then
	 * distribute the frame results to each task by kind. The log browsing manager is disposed and
	 * the caller's status handler restored in every path that reaches the try block.
	 */
	public void run(JobStatus jobStatus) {
		AggReport 				aggReport 	= (AggReport) getAggSubReport().getReport();
		LogAggregationConf 		conf		= new LogAggregationConf();
		
		// Without a log id there is nothing to open, so the task ends here with no result changes.
		if ( logId == null ){
			log.error("No log id for merge log agg case task");
			return	;	
		}
		
		conf.setLogId(logId);		
		LogBrowsingManager 		lbm			= null;
		// Any failure while opening the log is treated the same as no log found: the next check
		// logs it and returns.
		try{
			lbm = LogAggCaseHelper.getLogBrowsingManager(logId, this);
		}
		catch(Exception e){}
		if ( lbm == null ){
			log.info("No log was found for id " + logId)	;	
			return	;	
		}
		LinearDataSource		lds			= lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				
		// For multi-file sources the file set is fixed and metadata is checked before reading, so
		// the single pass reads a stable set of files.
		if ( lds != null ){
			if ( lds instanceof MultiFilesDataSource){
				((MultiFilesDataSource) lds).setDynamicFile(false);
				((MultiFilesDataSource) lds).setForceMetaDataCheck(true);
			}
		}
		
		boolean hasDataFilters = false;
		// Every task's result is prepared before aggregation starts; dimension tasks also get the
		// opened log, the other kinds take no argument.
		LogAggCaseTask[] logAggCaseTasks = (LogAggCaseTask[]) logAggCaseTasksList.toArray(new LogAggCaseTask[logAggCaseTasksList.size()]);		
		for(int i=0;i<logAggCaseTasks.length;i++){
			logAggCaseTasks[i].updateAggCaseResult();
		}
		LogDimsAggCaseTask[] logDimsAggCaseTasks = (LogDimsAggCaseTask[]) logDimsAggCaseTasksList.toArray(new LogDimsAggCaseTask[logDimsAggCaseTasksList.size()]);		
		for(int i=0;i<logDimsAggCaseTasks.length;i++){
			logDimsAggCaseTasks[i].updateAggCaseResult(lbm);
		}
		LogKnowledgeAggCaseTask[] logKnowledgeAggCaseTasks = (LogKnowledgeAggCaseTask[]) logKnowledgeAggCaseTasksList.toArray(new LogKnowledgeAggCaseTask[logKnowledgeAggCaseTasksList.size()]);		
		for(int i=0;i<logKnowledgeAggCaseTasks.length;i++){
			logKnowledgeAggCaseTasks[i].updateAggCaseResult();
		}
		LogFunctionAggCaseTask[]  logFunctionAggCaseTasks= (LogFunctionAggCaseTask[]) logFunctionAggCaseTasksList.toArray(new LogFunctionAggCaseTask[logFunctionAggCaseTasksList.size()]);		
		for(int i=0;i<logFunctionAggCaseTasks.length;i++){
			logFunctionAggCaseTasks[i].updateAggCaseResult();
		}
		LogSimilarityAggCaseTask[] logSimilarityAggCaseTasks = (LogSimilarityAggCaseTask[]) logSimilarityAggCaseTasksList.toArray(new LogSimilarityAggCaseTask[logSimilarityAggCaseTasksList.size()]);
		for(int i=0;i<logSimilarityAggCaseTasks.length;i++){
			logSimilarityAggCaseTasks[i].updateAggCaseResult();
		}
		
		// Saved so the finally block can put the caller's handler back after the progress handler
		// for this pass is installed.
		JobStatusHandler currHandler = jobStatus == null? null : jobStatus.getStatuseHandler();
		try{
			// A date column index of -1 means records carry no timestamp, which later turns off
			// all time distributions.
			boolean  					noDate			= lbm.getRecordMask().getDateColumnIndex() == -1;
			
			
			conf.setExternalLbm(lbm);
			conf.setTotal(true );
			conf.setNumeric(false);
			// Each aggregation kind is enabled only when its list has at least one task.
			boolean useContent = logDimsAggCaseTasksList != null && logDimsAggCaseTasksList.size() >0;
			conf.setContent(useContent);
			boolean useFilters = logAggCaseTasksList != null && logAggCaseTasksList.size() > 0;
			conf.setFilters(useFilters);
			boolean useKnowledge = logKnowledgeAggCaseTasksList != null && logKnowledgeAggCaseTasksList.size() > 0;
			conf.setKnowledge(useKnowledge);
			boolean useFunction = logFunctionAggCaseTasksList != null && logFunctionAggCaseTasksList.size() > 0;
			conf.setExpression(useFunction);
			boolean useSimilarity = logSimilarityAggCaseTasksList != null && logSimilarityAggCaseTasksList.size() > 0;
			conf.setSimilarity(useSimilarity);
			
			HashMap casesToFilters = new HashMap();
			HashMap dimsToColIds   = new HashMap();
			
			// Plain tasks go first with `setFilters` true, so `casesToFilters` maps each case id
			// to its collection id and `conf` gets the combined filter. The dimension call then
			// finds that single data filter id on `conf` and adds its collections to the same
			// MultiFilter.
			updateAggregationFilter	( lbm.getFilterManager(), logAggCaseTasks		, conf, casesToFilters	,true);
			updateAggregationFilter	( lbm.getFilterManager(), logDimsAggCaseTasks	, conf, null			,false)	;
			
			// These four steps each call `setDataFilters` with their own tasks' ids. The data
			// filters left on `conf` are therefore those of the last task handled by the last step
			// that had tasks.
			updateAggregationConfWithCols	( logDimsAggCaseTasks 				, conf	,dimsToColIds);
			updateKnowledgeAggregationConf	( logKnowledgeAggCaseTasks,conf);
			updateFunctionAggregationConf	( logFunctionAggCaseTasks,conf)	;
			updateSimilarityAggregationConf ( logSimilarityAggCaseTasks, conf);
			
			// Inherited step that applies report-level settings; it runs before the no-date
			// override, so that override wins.
			updateAggregationConf				(conf, aggReport);
			
			// With no date column only the total frame is kept, whatever the report asked for.
			if ( noDate ){
				conf.setMinDis(false);
				conf.setHourDis(false);
				conf.setDayDis(false);
				conf.setTotal(true);
			}
			
			// The report's time rule is cloned so the aggregation works on its own copy.
			if (aggReport.getTimeRule() != null )
				
				conf.setTimeRule( (FilterCollection) aggReport.getTimeRule().clone());			
			
			// `mgr` is assigned and cleared under the lock on this object, the same lock used at
			// the end of `run`.
			synchronized(this){
				mgr = new AggregationManager(conf)		;
			}
			mgr.init()				;
						
			// The progress handler tracks the manager's tag status and replaces the caller's
			// handler only for the duration of this pass.
			JobStatusHandler handler = createJobStatusHandler ( "Processing case " + lbm.getName() , mgr.getTag().getStatus());
			if ( jobStatus != null )
				jobStatus.setStatusHandler(handler);
			// On failure the error is logged and `run` returns. The finally block still disposes
			// the log and restores the handler, but the later lines that reset `mgr` are not
			// reached.
			try{
				mgr.aggregate    (false, false);
			}
			catch(Exception e){
				log.error("Failed to aggregate " + getCaseId(), e);
				return;
			}
			// A cancel during aggregation skips distributing any results and skips status updates.
			if ( isCanceled )
				return;
			
			for ( int i=0;i<logAggCaseTasks.length;i++){
				// Only plain tasks have entries in `casesToFilters`; a missing entry falls back to
				// an empty id.
				String 				filterId 			= (String) casesToFilters.get(logAggCaseTasks[i].getCaseId());
				if ( filterId == null )
					filterId = "";
				AggCaseResult 		caseResult 		= logAggCaseTasks[i].getResult();
				LogAggregationConf 	caseConf 			= (LogAggregationConf) logAggCaseTasks[i].getConf()			;
				TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult()							;
				// The "all" frame holds the global totals and is added whenever it is non-empty.
				// Minute, hour and day frames follow only when their distribution stayed enabled.
				TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all")			;
				
				if ( results != null && results.length > 0 )
					logAggCaseTasks[i].addGlobalTimeFrameResults (caseResult, caseConf, results, filterId, mgr );
				
				if ( conf.isMinDis()) {
					results = timeFramesResults.getTimeFrameResults("minute");
					logAggCaseTasks[i].addTimeFrameResults(caseResult, caseConf, "minute", results, 	filterId, mgr);
				}
				if ( conf.isHourDis()) {
					results = timeFramesResults.getTimeFrameResults("hour");
					logAggCaseTasks[i].addTimeFrameResults(caseResult, caseConf,"hour", results, 		filterId, mgr	);
				}
				if ( conf.isDayDis()) {
					results = timeFramesResults.getTimeFrameResults("day");
					logAggCaseTasks[i].addTimeFrameResults(caseResult, caseConf, "day", results, 		filterId, mgr	);
				}
			}
			
			
			for ( int i=0;i<logDimsAggCaseTasks.length;i++){
				// The raw column array stored by `addCols` for this case. Its first column plus
				// the task offset rebuilds the key of the merged column. For example, task 2 whose
				// first column is 5 gives "2005", matching the 2*1000+5 offset used when the
				// columns were merged.
				int[]					nindexs			= (int[]) dimsToColIds.get(logDimsAggCaseTasks[i].getCaseId())	;
				String 					indexId 		= String.valueOf(i*1000 + nindexs[0])									;
				AggDimsResult 			dimResult 		= (AggDimsResult) logDimsAggCaseTasks[i].getResult()			;
				LogAggregationConf 		dimConf 			= (LogAggregationConf) logDimsAggCaseTasks[i].getConf()		;
				TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult()									;
				TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all")					;
			
				// One set is shared across all frame calls for this task, so the global and
				// per-frame additions see the same collected entries.
				HashSet set = new HashSet();
				
				if ( results != null && results.length > 0 )
					LogDimsAggCaseTask.addGlobalTimeFrameResults (dimResult, dimConf, results, indexId, mgr , set);
				
				// When no finer distribution exists, the "all" frame is also added as a time frame
				// named "all", so the result still has a frame list.
				if ( noDate || onlyTotal(conf) ){
					results = timeFramesResults.getTimeFrameResults("all");
					LogDimsAggCaseTask.addTimeFrameResults(dimResult, 	dimConf, "all", results, indexId, mgr , set);
				}
				if ( conf.isMinDis()) {
					results = timeFramesResults.getTimeFrameResults("minute");
					LogDimsAggCaseTask.addTimeFrameResults(dimResult, 	dimConf, "minute", results, indexId	,mgr , set);
				}
				if ( conf.isHourDis()) {
					results = timeFramesResults.getTimeFrameResults("hour");
					LogDimsAggCaseTask.addTimeFrameResults(dimResult, 	dimConf, "hour", results, indexId	,mgr , set);
				}
				if ( conf.isDayDis()) {
					results = timeFramesResults.getTimeFrameResults("day");
					// The day distribution is passed dimConf, like the other frames.
					LogDimsAggCaseTask.addTimeFrameResults(dimResult, 	dimConf,	"day", results, indexId		, mgr , set);
				}
			}
			
			// Same pattern as the dimension loop, but without an index id: knowledge results are
			// read from the shared manager directly.
			for ( int i=0;i<logKnowledgeAggCaseTasks.length;i++){
				AggKnowledgeResult 		knwoledgeResult = (AggKnowledgeResult) logKnowledgeAggCaseTasks[i].getResult()	;
				LogAggregationConf 		knowledgeConf 	= (LogAggregationConf) logKnowledgeAggCaseTasks[i].getConf()	;
				TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult()										;
				TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all")					;
			
				
				if ( results != null && results.length > 0 )
					LogKnowledgeAggCaseTask.addGlobalTimeFrameResults (knwoledgeResult, knowledgeConf, results,  mgr);
				
				if ( noDate || onlyTotal(conf) ){
					results = timeFramesResults.getTimeFrameResults("all");
					LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, 	knowledgeConf, "all", results	,mgr);
				}
				if ( conf.isMinDis()) {
					results = timeFramesResults.getTimeFrameResults("minute");
					LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, 	knowledgeConf, "minute", results	,mgr);
				}
				if ( conf.isHourDis()) {
					results = timeFramesResults.getTimeFrameResults("hour");
					LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, 	knowledgeConf, "hour", results		,mgr);
				}
				if ( conf.isDayDis()) {
					results = timeFramesResults.getTimeFrameResults("day");
					LogKnowledgeAggCaseTask.addTimeFrameResults(knwoledgeResult, 	knowledgeConf,	"day", results		, mgr);
				}
			}
			
			// Function tasks build their own results from the manager, using their expression
			// configurations and the merged `conf`.
			for ( int i=0;i<logFunctionAggCaseTasks.length;i++){
				LogFunctionAggCaseTask task  	= logFunctionAggCaseTasks[i];
				AggFunctionResult functionResult =  (AggFunctionResult) task.getResult();
				LogAggregationConf functionConf =  (LogAggregationConf) task.getConf();
				
				// Read after `updateFunctionAggregationConf` has prefixed the result keys of the
				// expression configurations returned by this task's configuration.
				DataExpressionAggConf confs[]	= functionConf.getExpressionConf().getExpressionsConf()	;
				task.updateResult( confs, functionResult,  	mgr, conf);
			}
			for ( int i=0;i<logSimilarityAggCaseTasks.length;i++){
				AggSimilarityResult similarityResult =  (AggSimilarityResult) logSimilarityAggCaseTasks[i].getResult();
				LogAggregationConf similarityConf =  (LogAggregationConf) logSimilarityAggCaseTasks[i].getConf();
				ArrayList aggs;
				AbstractLogAggregator agg;
				TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
				TimeFrameAggregatorResult results[] = timeFramesResults.getTimeFrameResults("all");
				// The similarity info is taken from the first `SimilarityAggregator` in the
				// manager's list. The loop breaks there even when that aggregator has no result,
				// and info of any other type is left unset.
				if(results != null && results.length > 0){
					aggs = mgr.getTag().getAggregators();
					if(aggs != null){
						for(int j=0;j<aggs.size();j++){
							agg = (AbstractLogAggregator) aggs.get(j);
							if(agg instanceof SimilarityAggregator){
								SimilarityAggregationResult simAggResult = ((SimilarityAggregator) agg).getFilterResult();
								if(simAggResult != null){
									SimilarityResultInfo info = simAggResult.getSimilarityResultInfo();
									if(info != null && info instanceof LogRecordSimilarityResultInfo){
										LogRecordSimilarityResultInfo logRecSimResultInfo = (LogRecordSimilarityResultInfo) info;
										similarityResult.setInfo(logRecSimResultInfo);
									}
								}
								break;
							}
						}
					}
				}
				// A null buckets map means no similarity buckets were built; the task then gets
				// only the info set above.
				HashMap bucketsMap = LogSimilarityAggCaseTask.updateResultsMapFromGlobal(mgr, results);
				if (bucketsMap != null)
				{
					// Short keys are assigned to the buckets before any frame is added, so all
					// frames refer to buckets by the same keys.
					LogSimilarityAggCaseTask.updateBucketsShortKeys(bucketsMap);
					if ( results != null && results.length > 0 )
						LogSimilarityAggCaseTask.addGlobalTimeFrameResults(similarityResult, similarityConf, results, mgr, bucketsMap);
					
					if ( noDate || onlyTotal(conf) ){
						results = timeFramesResults.getTimeFrameResults("all");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf, "all", results, mgr, bucketsMap);
					}
					if ( conf.isMinDis()) {
						results = timeFramesResults.getTimeFrameResults("minute");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf, "minute", results, mgr, bucketsMap);
					}
					if ( conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf, "hour", results, mgr, bucketsMap);
					}
					if ( conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						LogSimilarityAggCaseTask.addTimeFrameResults(similarityResult, similarityConf, "day", results, mgr, bucketsMap);
					}
				}
			}
			// Status is updated only for plain tasks; the other kinds update their results without
			// this step.
			if ( !isCanceled )
				updateStatus(logAggCaseTasks);
		}
		finally{
			// The log opened for this pass is released even when distribution throws or returns
			// early after aggregation started.
			if (lbm != null)
				lbm.dispose();
			if ( jobStatus != null)
				jobStatus.setStatusHandler(currHandler);
		}
		// Reached only when `run` completes normally; clearing `mgr` under the same lock ends its
		// visibility to other callers.
		synchronized(this){
			mgr = null;		
		}
	}

	public String getMergeKey() {
		return mergeKey;
	}

	/**
	 * Checks the specific kinds first and casts anything else to `LogAggCaseTask`. A task of
	 * another type throws `ClassCastException`. It returns this instance so the caller keeps using
	 * the merged task.
	 */
	public AggCaseTask mergeTasks(AggCaseTask task) {
		
		if ( task instanceof LogDimsAggCaseTask ){
			appendLogDimsAggCaseTask((LogDimsAggCaseTask) task)	;
		}				
		else if ( task instanceof LogKnowledgeAggCaseTask){
			appendLogKnowledgeAggCaseTask((LogKnowledgeAggCaseTask) task)	;
		}
		else if ( task instanceof LogFunctionAggCaseTask){
			appendLogFunctionAggCaseTask((LogFunctionAggCaseTask) task)	;
		}
		else if ( task instanceof LogSimilarityAggCaseTask){
			appendLogSimilarityAggCaseTask((LogSimilarityAggCaseTask) task)	;
		}
		else
			appendLogAggCaseTask((LogAggCaseTask) task)				;
		
		return this;
	}
	
	/**
	 * Builds the data filter for the merged pass. Each task gets a collection: its own, an OR of
	 * its ids, or a match-all default. These collections are OR-ed into one MultiFilter, and the
	 * id of the resulting collection becomes `conf`'s single data filter. With `setFilters` false,
	 * `conf`'s filter list and `casesToFilters` are left as they are.
	 */
	protected void   updateAggregationFilter ( FilterManager fman, AggCaseTask tasks[], LogAggregationConf conf,HashMap casesToFilters, boolean setFilters){
		if ( tasks.length == 0 )
			return;
		ArrayList 	list 	= new ArrayList();
		for (int i=0;i<tasks.length;i++){
			addMultiFilterForAll(fman,tasks[i], list, casesToFilters, setFilters);
		}
		FilterCollection  	result 	= null;
		MultiFilter			mf		= null;
		
		String[] ids = conf.getDataFilters();
		
		// An existing single data filter on `conf` is reused as the base; an earlier call leaves
		// exactly one id, so a second call extends the same MultiFilter.
		if ( ids != null && ids.length == 1 ){
			FilterCollection fc = fman.getFilterCollectionById(ids[0]);
			
			List l = fc.getByName("MultiFilter");
			// A collection holding exactly one MultiFilter is extended in place. Any other
			// collection is wrapped as one branch of a new OR MultiFilter, registered with the
			// manager.
			if ( l != null && l.size() == 1 ){
				mf 		= (MultiFilter) l.get(0);
				result 	= fc;
			
			}
			else{
				mf 		= new MultiFilter(fman);
				mf.setBooleanOpAsOR();
				mf.addFilteCollection(fc.getId());				
				result	= new FilterCollection();
				result.addFilter(mf);		
				fman.addFilterCollection(result);
			}			
		}
		// A single task collection joins an existing MultiFilter if there is one; otherwise it
		// becomes the result itself.
		if ( list.size() == 1 ){
			FilterCollection fc = (FilterCollection) list.get(0);
			if ( mf != null ){
				mf.addFilteCollection(fc.getId());
				
				
			}
			else{
				result 	= fc;
			}
			if ( setFilters  ){
				conf.setFilters(new String[] {result.getId()});
				conf.setFilters(true)	;
			}
		}
		else if ( list.size() > 1 ){
			// Two or more collections need an OR MultiFilter. A new one is built only when no base
			// was found, and its collection is registered only when `setFilters` is true.
			if ( mf == null ){
				mf 		= new MultiFilter(fman);
				mf.setBooleanOpAsOR();
				result	= new FilterCollection();
				result.addFilter(mf);				
			}
			String[] filtersIds = new String[list.size()];
			for ( int i=0;i<list.size();i++){
				FilterCollection col = (FilterCollection) list.get(i);				
				mf.addFilteCollection(col.getId());
				filtersIds[i]= col.getId();	
				
			}
			// Per-case filters here are the individual collection ids, so each case can later be
			// matched to its own filter id.
			if ( setFilters ){
				fman.addFilterCollection(result);
				conf.setFilters(filtersIds);
				conf.setFilters(true);
			}
		}
		// `result` stays null when there is no base filter and no task produced a collection,
		// leaving `conf`'s data filters unchanged.
		if ( result != null ){			
			conf.setDataFilters(new String [] {result.getId()});
		}
	}
	
	/**
	 * Tasks with no configuration add nothing. Tasks with no filter ids get a collection with a
	 * `DefaultAllFilter`.
	 */
	protected void addMultiFilterForAll(FilterManager fman,AggCaseTask task, ArrayList list, HashMap casesToFilters, boolean setFilters) {
	    
	    if ( task.getConf() == null )
	        return;
	    String[] filterIds = task.getConf().getDataFilters();
	    FilterCollection col = null;
	    if ( filterIds == null || filterIds.length == 0 ){
	        col = new FilterCollection();
	        col.addFilter(new DefaultAllFilter());
	        
	    }
	    else{
	        col = buildMultiFilterForAll(fman, filterIds);
	    }
	    
	    if ( col != null ){
	        // Collections without an id are registered first, so `col.getId()` can be used in the
	        // list and map below.
	        if ( col.getId()== null ){
	            fman.addFilterCollection(col);
	        }
	        // Tasks sharing the same collection add it only once, but each case still maps to its
	        // id.
	        if ( !list.contains(col) )
	            list.add(col);
	    
	        if ( casesToFilters != null && setFilters)
	            casesToFilters.put(task.getCaseId(), col.getId())   ;
	    }
    }

    /**
     * Returns a collection holding a `DefaultNoneFilter` when no id resolves. A single resolving
     * id returns that existing collection. Otherwise it returns a new registered OR MultiFilter
     * over all given ids, including any that did not resolve.
     */
    protected FilterCollection buildMultiFilterForAll(FilterManager fman,	String[] filtersIds) {
        
        boolean find = false;
        for (int i=0;i<filtersIds.length;i++){
            if ( fman.getFilterCollectionById(filtersIds[i]) != null ){
                find = true;
                break;
            }            
        }
        if ( !find ){
            FilterCollection fc = new FilterCollection();
            fc.addFilter(new DefaultNoneFilter());
            return fc;
        }
        
        // Reached only when the one id was found by the loop above.
        if ( filtersIds.length == 1 )
            return fman.getFilterCollectionById(filtersIds[0]);
        
        FilterCollection fc = new FilterCollection();
        MultiFilter mf = new MultiFilter(fman);
        for (int i=0;i<filtersIds.length;i++){
            mf.addFilteCollection(filtersIds[i]);            
        }
        mf.setBooleanOpAsOR();
        fc.addFilter(mf);
        fman.addFilterCollection(fc); 
        return fc;
    }

	/**
	 * Tasks whose result is still null are skipped.
	 */
	public void  updateStatus(LogAggCaseTask tasks[]){
		for ( int i = 0 ; i < tasks.length ; i++ ){
			if ( tasks[i].getResult() != null )
				tasks[i].updateStatus(tasks[i].getResult());		
		}
	}
	
	/**
	 * Merges every dimension task's columns into one content column list, with each column offset
	 * by its task index times 1000. This runs even with no tasks, turning content on with an empty
	 * column array, and overrides the content flag set earlier in `run`.
	 */
	protected void updateAggregationConfWithCols( LogDimsAggCaseTask tasks[], LogAggregationConf conf, HashMap dimsToColIds){
		List list = new ArrayList();
		for ( int i=0;i<tasks.length;i++){
			addCols (tasks[i], list, dimsToColIds,i);
			// Each task replaces `conf`'s data filters, so after the loop they hold the last
			// task's ids.
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
			
		}
		int[] cols = new int[list.size()];
		for (int i=0;i<list.size();i++)
			cols[i]=((Integer) list.get(i)).intValue();
		conf.setContent(true);
		conf.setContentIndexToAgg(cols);
		conf.setByAllContentColumns(true);
		
	}
	
	/**
	 * The combined knowledge configuration is the one from the last task; the initial new instance
	 * is replaced on the first iteration. Message addition is then switched on for it.
	 */
	protected void updateKnowledgeAggregationConf( LogKnowledgeAggCaseTask tasks[], LogAggregationConf conf){
		if ( tasks == null || tasks.length == 0 )
			return;
		KnowledgeAggConf knowAggConf = new KnowledgeAggConf();		
		for ( int i=0;i<tasks.length;i++){
			knowAggConf = ( (LogAggregationConf) tasks[i].getConf()).getKnowledgeConf();
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}
		knowAggConf.setAddMessages(true);
		conf.setKnowledge(true);
		conf.setKnowledgeConf(knowAggConf);
	}

	
	/**
	 * Collects every task's expression configurations into one list and prefixes each result key
	 * with the task index. For example, key "avg" of the second task becomes "case1_avg", so equal
	 * keys from different tasks stay apart.
	 */
	protected void updateFunctionAggregationConf( LogFunctionAggCaseTask tasks[], LogAggregationConf conf){
		if ( tasks == null ||  tasks.length == 0 )
			return;
		ExpressionAggConf eaConf= new ExpressionAggConf();
		ArrayList 		  list 	= new ArrayList();	  
		
		for ( int i=0;i<tasks.length;i++){
			List l = ( (LogAggregationConf) tasks[i].getConf()).getExpressionConf().getExpressionsConfList();
			for (int j=0;j<l.size();j++){
				DataExpressionAggConf dataConf = (DataExpressionAggConf) l.get(j);
				dataConf.setResultKey("case" + i +"_"+ dataConf.getResultKey())	;
			}
			list.addAll(l);
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}
		
		eaConf.setExpressionsConf( list);
		conf.setExpression(true)	;
		conf.setExpressionConf(eaConf);
	}
	
	/**
	 * As with knowledge, the similarity configuration used is the last task's.
	 */
	protected void updateSimilarityAggregationConf( LogSimilarityAggCaseTask tasks[], LogAggregationConf conf){
		if ( tasks == null || tasks.length == 0 )
			return;
		SimilarityAggConf similarityAggConf = new SimilarityAggConf();
		for ( int i=0;i<tasks.length;i++){
			similarityAggConf = ( (LogAggregationConf) tasks[i].getConf()).getSimilarityConf();
			conf.setDataFilters(tasks[i].getConf().getDataFilters());
		}
		conf.setSimilarity(true);
		conf.setSimilarityConf(similarityAggConf);
	}
	
	/**
	 * The offset keeps columns of different tasks apart. For example, column 3 of task 0 stays 3
	 * and column 3 of task 1 becomes 1003. The raw, unoffset array is what `run` reads back by
	 * case id.
	 */
	protected void addCols ( LogDimsAggCaseTask task, List list, HashMap dimsToColIds, int taskIndex)  {
		if ( task.getConf() == null )
			return;
		LogAggregationConf conf = (LogAggregationConf) task.getConf();
		int[] cols = conf.getContentIndexToAgg();
		if ( cols != null ){
			for ( int i=0;i<cols.length;i++)
				list.add(new Integer(cols[i] + taskIndex*1000));
			// Tasks with no configuration or no columns get no entry here.
			dimsToColIds.put ( task.getCaseId(), cols);
				
		}
	}
}
