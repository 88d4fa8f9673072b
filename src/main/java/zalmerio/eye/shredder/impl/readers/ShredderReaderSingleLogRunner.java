/*
 * Runs one shredder read for a single log and merges what it read into the data models held by the
 * shared runner info. run() calls execute(), which finds the log's consumer repository directory,
 * builds a LogShredderReaderQuery from the log flow configuration, reads with a single or multi
 * reader, and then merges the results through handlers that the runner info creates. The reader
 * field is shared between execute() and stop(), so stop() can halt a read that is in progress, and
 * the canceled flag then keeps the results from being published. Progress is reported as 0 while
 * running and 100 once finished.
 */
package zalmerio.eye.shredder.impl.readers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.consumers.DataConsumerManager;
import zalmerio.eye.data.consumers.commons.RepositoryReaderRefsFilter;
import zalmerio.eye.data.consumers.commons.RepositoryReaderTimeFilter;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryLogFlowInfo;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.ShredderDataResults;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogModelInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderReaderQuery;
import zalmerio.eye.shredder.impl.repository.LogShredderRepositoryMultiReader;
import zalmerio.eye.shredder.impl.repository.LogShredderRepositoryReader;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class ShredderReaderSingleLogRunner implements ResourceConsumer{
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Query for this log, possibly with inner log queries; its log id selects the consumer
	 * directory and flow configuration.
	 */
	protected ShredderReaderRunnerLogQeury logQuery = null;
	/**
	 * Run-wide settings: source, time filter, read limitation, read info and split flags, used as
	 * fallbacks for the per-log query.
	 */
	protected ShredderReaderRunnerSingleQeury query = null;
	/**
	 * Target of the merged results; it may be shared with other runners, which is why execute()
	 * locks on it when it is concurrent.
	 */
	protected ShredderReaderSingleRunnerInfo info = null;
	/**
	 * Reader of the read in progress; set in execute() and cleared in its finally block, and read
	 * by stop().
	 */
	protected LogShredderRepositoryReader reader = null;
	protected boolean canceled = false;
	
	/**
	 * When true, every read is written to the audit log regardless of its duration.
	 */
	protected final boolean PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	/**
	 * Minimum duration in ms for auditing a read; the default -1 disables this check, while 500
	 * would audit a read that took 620 ms.
	 */
	protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.reader.printPerformance.minTime", -1);
	
	public ShredderReaderSingleLogRunner(ShredderReaderRunnerLogQeury logQuery , ShredderReaderRunnerSingleQeury query , ShredderReaderSingleRunnerInfo info){
		this.logQuery = logQuery;
		this.query = query;
		this.info = info;
	}
	
	public ShredderReaderRunnerLogQeury getLogQuery(){
		return logQuery;
	}
	
	public void setLogQuery(ShredderReaderRunnerLogQeury logQuery){
		this.logQuery = logQuery;
	}
	
	/**
	 * Returns false only when info or the shredder configuration repository is null; each skipped
	 * case (no directory, no flow info, no reader query) still returns true. It is synchronized,
	 * so only one read runs per runner at a time.
	 */
	protected synchronized boolean execute() throws Exception{
		
		if (info == null)
			return false;
		
		File consumerMainPath = null;
		File consumerDirectory = null;
		
		// With an explicit repository path the directory is <repositoryPath>/<logId>/consumer;
		// otherwise the data consumer manager supplies the log's main consumer path.
		if (info.getRepositoryPath() != null)
			consumerDirectory = new File(info.getRepositoryPath() , logQuery.getLogId() + "/consumer");
		else {
			consumerMainPath = DataConsumerManager.getInstance().getDataConsumerMainPath(logQuery.getLogId());
			consumerDirectory = consumerMainPath;
		}
		
		// With no directory to read, the log is treated as done rather than failed.
		if (consumerDirectory == null)
			return true;
		
		boolean exists = consumerDirectory.exists();
		boolean noData = false;
		// A missing directory is still read when the log's data size is 0, so that handlers can
		// record the log as empty instead of skipping it.
		if (!exists){
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(logQuery.getLogId());
			if (logInfo != null){
				LogDataInfo logDataInfo = logInfo.getLogDataInfo();
				if (logDataInfo != null && logDataInfo.getSize() == 0)
					noData = true;
			}
		}
		
		if (!exists && !noData)
			return true;
		
		ShredderConfgurationRepository rep = ShredderManager.getInstance().getShredderConfgurationRepository();
		if (rep == null)
			return false;
		
		ShredderQueryLogFlowInfo logFlowInfo = rep.getLogFlowInfo(logQuery.getLogId());
		
		// A log without flow info is not read and returns true.
		if (logFlowInfo != null){
			
			//create query reader
			LogShredderReaderQuery readerQuery = null;
			
			// With no run-wide source, the query is built from the inner log queries; otherwise it
			// is built for that one source only.
			if (query.getSource() == null)
				readerQuery = createLogReaderQueryWithInners(logQuery ,logFlowInfo);
			else
				readerQuery = createLogReaderQuery(logQuery ,logFlowInfo , query.getSource());
			
			// Null here means either no inner log queries or a source that has no flow info or no
			// repository key.
			if (readerQuery == null)
				return true;
			
			long start = System.currentTimeMillis();
			
			// The repository is initialised and loaded before the reader gets it through the init
			// request.
			DataConsumerRepository repository = new DataConsumerRepository(consumerDirectory,true);
			repository.init();
			repository.load();
						
			//create reader
			reader = readerQuery.hasInnerReaderQuery() ? new LogShredderRepositoryMultiReader() : new LogShredderRepositoryReader();
			
			//create init request
			ShredderQueryInfoHandlerInitRequest handlerInitRequest = new ShredderQueryInfoHandlerInitRequest(logQuery.getLogId() , repository);
			handlerInitRequest.setSplitToMultiResults(query.isSplitToMultiResults());
			
			handlerInitRequest.setReadLimitation(readerQuery.getReadLimitation());
			handlerInitRequest.setReadInfo(readerQuery.getReadInfo());
			
			// The local copy keeps the read usable, because the finally block nulls the field that
			// stop() also reads.
			LogShredderRepositoryReader shredderReader = reader;
			
			try {
				shredderReader.init(handlerInitRequest);
				
				if (shredderReader.doPrint())
					System.out.println(new Date() + " - " + this + " single log reader read log query " + logQuery.getLogId() + " - with filter " + getSummary(logQuery));
				
				shredderReader.read(readerQuery);
				
				// A canceled read publishes nothing, so partial results never reach the shared
				// info.
				if (!isCanceled()){
					if (info.isConcurrent()){
						synchronized (info) {
							updateResults(shredderReader, readerQuery , logFlowInfo , noData);
						}
					}else
						updateResults(shredderReader, readerQuery , logFlowInfo , noData);
				}
			}finally {
				// Disposing and clearing the field here also covers failed reads; the timing
				// includes repository loading and is audited even when reading throws.
				if (reader != null)
					reader.dispose();
				
				reader = null;
				
				long diff = System.currentTimeMillis() - start;
				if (PRINT_PERFORMANCE || (PRINT_PERFORMANCE_MIN_TIME >= 0 && diff >= PRINT_PERFORMANCE_MIN_TIME))
					logPerformance("Completed reading shredder log data" , getPerformanceQuery(readerQuery) , diff);
			}
			
			
		}
		
		
		return true;
	}
	
	/**
	 * Writes a basic-level audit event as the system user, of the form "<message> in <time> ms
	 * with info <logInfo>"; a null logInfo becomes an empty string.
	 */
	protected void logPerformance(String message , String logInfo , long time){
		if (logInfo == null)
			logInfo = "";
		AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Shredder Read", "SHREDDER", message + " in " + time + " ms with info " + logInfo));
	
	}
	
	/**
	 * Builds for example "logId=L1 ,<readerQuery.toString()>", with an empty id when the log query
	 * or its id is null.
	 */
	protected String getPerformanceQuery(LogShredderReaderQuery readerQuery){
		StringBuilder builder = new StringBuilder();
		builder.append("logId=").append(logQuery != null && logQuery.getLogId() != null ? logQuery.getLogId() : "");
		if (readerQuery != null)
			builder.append(" ,").append(readerQuery.toString());
		
		return builder.toString();
	}
	
	/**
	 * A query with its own info came from a single source and yields one model set on info. A
	 * query without info is a parent whose inner queries and inner readers are matched by
	 * position, and each source of an inner query gets its own model in the per-source map.
	 */
	protected void updateResults(LogShredderRepositoryReader reader , LogShredderReaderQuery readerQuery , ShredderQueryLogFlowInfo logFlowInfo , boolean noData) throws Exception{
		if (reader == null)
			return;
		
		ShredderDataResults shredderDataResults = reader.getShredderDataResults();
		if (shredderDataResults != null){
			//create handlers init request
			ShredderQueryLogsHandlerInitRequest initRequest = new ShredderQueryLogsHandlerInitRequest();
			initRequest.setSplitToMultiResults(query.isSplitToMultiResults());
			
			if (readerQuery.getInfo() != null){
				//create data model
				ShredderDataModel dataModel  = getDataModel(shredderDataResults, logQuery , initRequest, reader , readerQuery , noData , null);
			
				if (dataModel != null)
					info.setDataModel(dataModel);
			} else {
				List<LogShredderReaderQuery> innerReaderQueries = readerQuery.getInnerReaderQueries();
				
				if (innerReaderQueries != null){
					Map<String,ShredderDataModel> sourcesDataModels = info.getOrCreateSourcesDataModels();
					
					LogShredderRepositoryReader[] innerReaders = reader.getInnerReaders();
					
					for (int i=0;i<innerReaderQueries.size();i++){
						LogShredderReaderQuery innerReaderQuery = innerReaderQueries.get(i);
						LogShredderRepositoryReader innerReader = innerReaders[i];
						
						if (innerReader == null)
							continue;
						
						ShredderDataResults innerShredderDataResults = innerReader.getShredderDataResults();
						
						if (innerShredderDataResults == null)
							continue;

						List<String> sources = innerReaderQuery.getSources();
						
						if (sources == null)
							continue;

						for (String source : sources){
							ShredderQueryInfo infoBySource = logFlowInfo.getInfoBySource(source);
							if (infoBySource == null)
								continue;
							
							// The inner query's info is set to this source's flow info so that
							// getDataModel picks this source's handler and repository key; it is
							// reset to null after the loop.
							innerReaderQuery.setInfo(infoBySource);
							ShredderDataModel dataModel  = getDataModel(innerShredderDataResults, logQuery , initRequest, innerReader, innerReaderQuery, noData , source);
							if (dataModel != null)
								sourcesDataModels.put(source, dataModel);
						}
						
						innerReaderQuery.setInfo(null);
					}
					
				}
				
				
			}
				
		}
	}
	
	/**
	 * Returns null when the log query has no inner log queries. The parent query carries only the
	 * filters, the ignore-reading flag, the read limitation and read info; its read info is taken
	 * from the log query alone, with no fallback to the run-wide query.
	 */
	protected LogShredderReaderQuery createLogReaderQueryWithInners(ShredderReaderRunnerLogQeury logQuery , ShredderQueryLogFlowInfo logFlowInfo){
		
		List<ShredderReaderRunnerLogQeury> innerLogQueries = logQuery.getInnerLogQueries();
		
		if (innerLogQueries != null){
			LogShredderReaderQuery readerQuery = new LogShredderReaderQuery();
			//complete filters
			readerQuery.setTimeFilter(logQuery.getTimeFilter());
			readerQuery.setRefsFilter(logQuery.getRefsFilter());			
			readerQuery.setIgnoreReadingData(logQuery.isIgnoreReadingData());
			
			List<LogShredderReaderQuery> innerReaderQueries = new ArrayList<LogShredderReaderQuery>(innerLogQueries.size());
			
			// An inner log query with no usable source yields null, and that null is added to the
			// list as is.
			for (ShredderReaderRunnerLogQeury innerLogQuery : innerLogQueries){
				LogShredderReaderQuery logReaderQuery = createLogReaderQuery(innerLogQuery,logFlowInfo);
				innerReaderQueries.add(logReaderQuery);
			}
			
			readerQuery.setInnerReaderQueries(innerReaderQueries);
			
			if (query != null)
				readerQuery.setReadLimitation(query.getReadLimitation());
			readerQuery.setReadInfo(logQuery.getReadInfo());
			
			return readerQuery;
		}
		
		return null;
	}
	
	/**
	 * The first source that yields a query becomes the base, and later sources only add their
	 * repository keys. For sources [A,B,C] where A has no key, B builds the query and C's key is
	 * added to it; null or empty sources give null.
	 */
	protected LogShredderReaderQuery createLogReaderQuery(ShredderReaderRunnerLogQeury logQuery , ShredderQueryLogFlowInfo logFlowInfo){
		List<String> sources = logQuery.getSources();
		
		if (sources == null || sources.isEmpty())
			return null;
		
		LogShredderReaderQuery readerQuery = null;
		for (String source : sources){
			if (readerQuery == null){
				//create the reader query according to the source info
				readerQuery = createLogReaderQuery(logQuery, logFlowInfo, source);
				
				if (readerQuery != null){
					// The full source list is stored and info is cleared, so updateResults treats
					// this query as multi-source and resolves info per source.
					readerQuery.setSources(sources);
					readerQuery.setInfo(null);
				}
			}else {
				//add additional repositories from the same log id
				ShredderQueryInfo info = logFlowInfo.getInfoBySource(source);
				if (info != null && info.getDataRepositoryKey() != null)
					readerQuery.addRepositoriesPaths(info.getDataRepositoryKey());
			}
			
		}
		
		return readerQuery;
	}
	
	/**
	 * Builds a query for one source from its flow info, or null when the source is unknown or has
	 * no repository key.
	 */
	protected LogShredderReaderQuery createLogReaderQuery(ShredderReaderRunnerLogQeury logQuery , ShredderQueryLogFlowInfo logFlowInfo , String source){
		ShredderQueryInfo info = logFlowInfo.getInfoBySource(source);
		if (info == null || info.getDataRepositoryKey() == null)
			return null;
		LogShredderReaderQuery readerQuery = new LogShredderReaderQuery();
		
		readerQuery.setInfo(info);
		
		readerQuery.setUseComplexRefs(info.isUsingComplexRef());
		
		//complete filters
		RepositoryReaderTimeFilter timeFilter = logQuery.getTimeFilter();
		RepositoryReaderRefsFilter refsFilter = logQuery.getRefsFilter();
		
		// Only the time filter falls back to the run-wide query; the refs filter comes from the
		// log query alone.
		if (timeFilter == null)
			timeFilter = query.getTimeFilter();
		
		readerQuery.setTimeFilter(timeFilter);
		readerQuery.setRefsFilter(refsFilter);
		
		readerQuery.setIgnoreReadingData(logQuery.isIgnoreReadingData());
		
		readerQuery.addRepositoriesPaths(info.getDataRepositoryKey());
		readerQuery.setUseIndexRefs(info.isUsingIndexRef());
		// For index refs without complex refs, the min and max refs are taken from the query's own
		// index ref bounds.
		if (readerQuery.isUseIndexRefs() && !readerQuery.isUseComplexRefs()){
			readerQuery.setMinRef(readerQuery.getMinIndexRef());
			readerQuery.setMaxRef(readerQuery.getMaxIndexRef());
		}
		
		if (query != null)
			readerQuery.setVerifyPreviousData(query.isVerifyPreviousData());
		
		if (query != null)
			readerQuery.setReadLimitation(query.getReadLimitation());
		
		// The log query's read info takes precedence; the run-wide read info is used only when the
		// log query has none.
		if (logQuery.getReadInfo() != null)
			readerQuery.setReadInfo(logQuery.getReadInfo());
		else {
			if (query.getReadInfo() != null)
				readerQuery.setReadInfo(query.getReadInfo());
		}
		
		return readerQuery;
	}
	
	/**
	 * Creates a handler for the query's flow info and merges the model read for its repository
	 * key. Returns the merged model, or null when there is no handler, nothing to merge or no
	 * merged model.
	 */
	protected ShredderDataModel getDataModel(ShredderDataResults shredderDataResults , ShredderReaderRunnerLogQeury logQuery , ShredderQueryLogsHandlerInitRequest initRequest ,
			LogShredderRepositoryReader reader , LogShredderReaderQuery readerQuery , boolean noData , String source) throws Exception{
		// The init request is shared across sources, so the time filter is overwritten for each
		// one before its handler is created.
		initRequest.setTimeFilter(readerQuery.getTimeFilter());
		//create handler
		ShredderQueryLogsHandler handler = info.createHandler(readerQuery.getInfo() , initRequest , source);
		
		if (handler != null){
			//get the data model read for this repository
			ShredderDataModel shredderDataModel = shredderDataResults.getDataModelsResults().get(readerQuery.getInfo().getDataRepositoryKey());
			
			// A merge happens even without a read model when the reader has a last ref or the log
			// is known to be empty, so that the handler still records where reading stopped or
			// that the log was empty.
			if (shredderDataModel != null || reader.getLastRef() != null || noData){
				ShredderQueryLogsHandlerMergeRequest mergeRequest = new ShredderQueryLogsHandlerMergeRequest(shredderDataModel , readerQuery);
				mergeRequest.setSourceLog(logQuery.getLogId());
				
				ShredderDataLogModelInfo logInfo = new ShredderDataLogModelInfo(logQuery.getLogId());
				
				LogShredderDataConsumerRef lastRef = reader.getLastRef();
				// A last ref takes precedence over the no-data flag; the flag is set only when no
				// ref was read.
				if (lastRef != null)
					logInfo.setLastRef(lastRef);
				else
					logInfo.setNoData(noData);
				logInfo.setOutOfRangeRef(reader.isOutOfRangeRef());
				
				mergeRequest.setSourceInfo(logInfo);
				
				ShredderQueryLogsHandlerMergeResponse mergeResponse = handler.merge(mergeRequest);
				
				if (mergeResponse.getDataModel() != null)
					return mergeResponse.getDataModel();
			}
		}
		
		return null;
	}

	/**
	 * Set by stop(); execute() checks it only after reading finishes, to decide whether results
	 * are published.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Left empty; execute() disposes the reader in its own finally block.
	 */
	@Override
	public void dispose() {
	}

	/**
	 * The consumption info argument and execute()'s boolean result are not used; progress is set
	 * to 100 even when execute() throws.
	 */
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		try {
			executeProgress = 0;
			execute();
		}finally {
			executeProgress = 100;
		}		
	}

	/**
	 * Not synchronized, so it can run while execute() holds the lock; it copies the field to a
	 * local because execute() may null it in between.
	 */
	@Override
	public void stop() {
		setCanceled(true);
		LogShredderRepositoryReader reader = this.reader;
		if (reader != null)
			reader.stop();
	}
	
	/**
	 * Builds a JSON-like summary and recurses into inner queries, for example
	 * {"logId":"L1","query": {"date":{},"refs":{}}}; filters appear through their toString().
	 */
	public String getSummary(ShredderReaderRunnerLogQeury logQuery){
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		if (logQuery != null){
			builder.append("\"logId\":\"").append(logQuery.getLogId() == null ? "" : logQuery.getLogId()).append("\"");
			
			builder.append(",\"query\": {");
			// The cast to Object gives the conditional a single type, so append(Object) is called
			// for either branch.
			builder.append("\"date\":").append(logQuery.getTimeFilter() == null ? "{}" : (Object) logQuery.getTimeFilter()).append("");
			builder.append(",\"refs\":").append(logQuery.getRefsFilter() == null ? "{}" : (Object) logQuery.getRefsFilter()).append("");
			builder.append("}");
			
			List<ShredderReaderRunnerLogQeury> innerLogQueries = logQuery.getInnerLogQueries();
			if (innerLogQueries != null && !innerLogQueries.isEmpty()){
				builder.append(",\"innerLogQueries\": [");
				boolean addSep = false;
				for (ShredderReaderRunnerLogQeury innerLogQuery : innerLogQueries){
					if (addSep)
						builder.append(",");
					builder.append(getSummary(innerLogQuery));
					addSep = true;
				}
				builder.append("]");
			}
		}
		builder.append("}");
		
		return builder.toString();
	}
	
	/**
	 * Only ever 0 or 100, set by run().
	 */
	protected double executeProgress = 0;
	
	public double getProgress() {
		return executeProgress;
	}
}
