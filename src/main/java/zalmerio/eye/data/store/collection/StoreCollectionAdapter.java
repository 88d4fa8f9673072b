/*
 * Runs the collection of one log, identified by lbmId, as a chain of a reader, a parser and a
 * writer. updateRequest builds the log data source and puts it on the request. init then creates
 * and configures the writer, the reader and the parser in that order, taking options from the
 * request's extra data, and returns the status from the first step that fails. The writer must
 * come first because the reader is positioned from the writer's last data commit. The read and
 * write methods hand each step to the matching part, and state is one synchronized int holding one
 * of the STATE_ values.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilder;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.collection.meta.AdapterMetaData;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;

import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.collection.forwarding.StoreCollectionForwarder;
import zalmerio.eye.data.store.collection.proxy.ProxyStoreDataSourceReader;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.store.log.LogFileDataCommitFilter;
import zalmerio.eye.logcollection.data.ZalmerioLogLocationInfo;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionLogDataSource;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class StoreCollectionAdapter extends ReaderAdapter
{
	/**
	 * Values for state, set through setState and tested by the is/set pairs below; STATE_NA is 0,
	 * the int default, so a new adapter reads as STATE_NA until something sets it.
	 */
	public static final int STATE_NA = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_COMPLETE = 2;
	public static final int STATE_COMPLETE_WITH_ERRORS = 3;
	public static final int STATE_CANCELED = 4;
	public static final int STATE_INTERRUPTED = 5;
	public static final int STATE_REMOVED = 6;
	
	/**
	 * Keys into the request's extra data. forceNewFile, rewrite, collectAll and startFromBeginning
	 * are read as String and compared with "true" or "false", while isLive, allowDataPatternUpdate
	 * and forwardDataOnly are cast to Boolean, so a value of the other type fails with
	 * ClassCastException at the cast.
	 */
	public static final String LBM_PARAM = "lbm";
	public static final String FORCE_NEW_FILE_PARAM = "forceNewFile";
	public static final String REWRITE_PARAM = "rewrite";
	public static final String LAST_COMMIT_PARAM = "lastCommit";
	public static final String ADD_DATA_SIZE_PARAM = "addDataSize";
	public static final String LIMIT_REF_PARAM = "limitRef";
	public static final String COLLECT_ALL_PARAM = "collectAll";
	public static final String JOB_USER_PARAM = "jobUser";
	public static final String JOB_LEVEL_PARAM = "jobLevel";
	public static final String JOB_PRIORITY_PARAM = "jobPriority";
	public static final String COLLECTION_JOB_PARAM = "collectionJob";
	public static final String RERUN_DATA_CONSUMERS_PARAM = "rerunDataConsumers";
	public static final String IS_LIVE_PARAM = "isLive";
	public static final String ALLOW_DATA_PATTERN_UPDATE_PARAM = "allowDataPatternUpdate";
	public static final String ALLOW_DATA_LBM_FILE_DELETION_PARAM = "allowDataLbmFileDeletion";
	public static final String START_FROM_BEGINNING_PARAM = "startFromBeginning";
	public static final String SOURCE_FILES_HANDLING_CONFIGURATION_PARAM = "sourceFilesHandlingConfiguration";
	public static final String FORWARD_DATA_ONLY_PARAM = "forwardDataOnly";
	
	protected String lbmId;
	protected String executionId;
	protected FilterCollection filterCollection;
	
	protected StoreDataSourceReader reader;
	protected DataSourceResultsParser parser;
	protected StoreCollectionWriter writer;
	
	/**
	 * Passed to the data source, to the writer for rewrites and to the reader for recollects, so
	 * one flag controls all three.
	 */
	protected boolean useOnlineDataSource = true;
	protected boolean isRecollect = false;
	
	/**
	 * Holds the result of the last init step that ran and is set to false after a step returns
	 * false.
	 */
	protected boolean initSuccessfully = false;
	
	protected int state;
	
	protected StoreCollectionStats stats = null;
	
	/**
	 * Milliseconds at construction, copied into stats as the created time.
	 */
	protected long createdTime = System.currentTimeMillis();
	
	protected boolean print = false;
	
	/**
	 * Read from configuration once per instance at construction, falling back to 4 when the
	 * property is absent.
	 */
	protected int MAX_DS_RESULTS_QUEUE_SIZE = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeCollectionAdapter.maxDsResultsQueueSize", 4);
	protected int MAX_LOG_RECORDS_PERSISTENCIES_QUEUE_SIZE = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeCollectionAdapter.maxLogRecordPersistenciesQueueSize", 4);
	

	/**
	 * Replaces the request's data source with a new one for lbmId, so lbmId, filterCollection and
	 * the recollect and online flags must be set before this is called. The LBM extra value is
	 * used only when it is a LogBrowsingManager and is ignored otherwise.
	 */
	public void updateRequest()
	{
		boolean collectAll = (getPolicy() != null && getPolicy().isCollectAllData());
		request.setCollectAllData(collectAll);
		request.setCollectionAdapter(this);
		request.setFilterCollection(filterCollection);
		
		ZalmeRioCollectionLogDataSource zalmerioLogDs = new ZalmeRioCollectionLogDataSource(lbmId);

		Object lbmExtra = request.getExtraData(LBM_PARAM);
		if (lbmExtra instanceof LogBrowsingManager)
		{
			LogBrowsingManager lbm = (LogBrowsingManager) lbmExtra;
			zalmerioLogDs.setLbm(lbm);
		}
		
		// The cast means a value under limitRef that is not a DataReference throws
		// ClassCastException here.
		DataReference limitRef = (DataReference) request.getExtraData(LIMIT_REF_PARAM);
		if (limitRef != null)
		{
			zalmerioLogDs.setLimitRef(limitRef);
		}
		
		// These setters configure the data source before its init call, and the two calls after
		// init follow it.
		zalmerioLogDs.setKeepTerminatingChars(false);
		zalmerioLogDs.setUseOnlineDataSource(useOnlineDataSource);
		zalmerioLogDs.setRecollect(isRecollect());
		zalmerioLogDs.init();
		zalmerioLogDs.setCreateDataSourceResults(true);
		zalmerioLogDs.updateRequest(request);
		
		request.setDs(zalmerioLogDs);
	}
	
	/**
	 * Each failure, whether a false return or a Throwable, puts a message on the same status
	 * object that super.init returned and returns it at once. Parts not yet built stay null, so a
	 * failed writer leaves reader and parser null, and initWorkingThreads runs only when every
	 * step succeeds.
	 */
	public CollectionAdapterStatus init()
	{
		CollectionAdapterStatus initResult = super.init();
		initSuccessfully = !initResult.isError();
		
		if (!initSuccessfully)
		{
			return initResult;
		}
		
		ZalmerioLogLocationInfo locationInfo = new ZalmerioLogLocationInfo(lbmId);
		setLocationInfo(locationInfo);
		
		writer = createStoreCollectionWriter();

		WriterRequest writerRequest = new WriterRequest(lbmId);
		String forceNewFileStr = (String) request.getExtraData(FORCE_NEW_FILE_PARAM);
		// Only the exact string "true" turns this on; null, "TRUE" or any other text leaves it
		// false, and the same holds for rewrite below.
		boolean forceNewFile = (forceNewFileStr != null && forceNewFileStr.equals("true"));
		writerRequest.setForceFileCreate(forceNewFile);
		
		String rewriteStr = (String) request.getExtraData(REWRITE_PARAM);
		boolean rewrite = (rewriteStr != null && rewriteStr.equals("true"));
		Boolean isLiveBoolean = (Boolean) request.getExtraData(IS_LIVE_PARAM);
		// A missing Boolean counts as false.
		boolean isLive = (isLiveBoolean != null && isLiveBoolean);
		Boolean allowDataPatternUpdateBoolean = (Boolean) request.getExtraData(ALLOW_DATA_PATTERN_UPDATE_PARAM);
		boolean allowDataPatternUpdate = (allowDataPatternUpdateBoolean != null && allowDataPatternUpdateBoolean);
		writerRequest.setRewrite(rewrite);
		writerRequest.setLive(isLive);
		writerRequest.setUseOnlineDataSourceForRewrite(useOnlineDataSource);
		writerRequest.setExtraDetails(request.getExtraData());
		writer.setRequest(writerRequest);
		
		try
		{
			initSuccessfully = writer.init();
		}
		catch (Throwable e)
		{
			log.error("Failed to initialize store collection writer for log " + lbmId, e);
			initResult.setErrorMessage("Failed to initialize store collection writer");
			return initResult;
		}
		
		if (!initSuccessfully)
		{
			initResult.setErrorMessage("Failed to initialize store collection writer");
			return initResult;
		}
		
		// When LogsManager has no info for the log, the filter stays null and getLastDataCommit
		// receives null.
		LogFileDataCommitFilter dataCommitFilter = null;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null)
		{
			dataCommitFilter = new LogFileDataCommitFilter(logInfo);
		}
		
		// Fetched before the reader exists because the reader is positioned from it further down.
		DataCommit lastDataCommit = writer.getLastDataCommit(dataCommitFilter);
		
		reader = createStoreDataSourceReader();
		reader.setExecutionId(executionId);
		
		try
		{
			initSuccessfully = reader.setCollectionRequest(request);
		}
		catch (Throwable e)
		{
			log.error("Failed to initialize store collection reader for log " + lbmId, e);
			initResult.setErrorMessage("Failed to initialize store collection reader");
			return initResult;
		}
		
		if (!initSuccessfully)
		{
			initResult.setErrorMessage("Failed to initialize store collection reader");
			return initResult;
		}
		else
		{
			// The reader shares the status object that is returned to the caller.
			reader.setCollectionAdapterStatus(initResult);
		}
		
		// Without rewrite, the reader resumes from the last commit unless collectAll is present
		// and not "false": a value of "true" leaves the reader without a data commit. With
		// rewrite, the reader recollects from the last temp commit instead, and the commit counter
		// is only ever raised. For example, a last id of 7 and a temp commit of 9 set it to 9,
		// while 9 and 7 leave it at 9.
		if (lastDataCommit instanceof LogFileDataCommit)
		{
			if (!rewrite)
			{
				String collectAll = (String) request.getExtraData(COLLECT_ALL_PARAM);
				if (collectAll == null || collectAll.equals("false"))
				{
					reader.setDataCommit((LogFileDataCommit) lastDataCommit);
				}
			}
			else
			{
				reader.setRecollect(true);
				reader.setUseOnlineDataSourceToRecollect(useOnlineDataSource);
				
				DataCommit lastTempDataCommit = writer.getLastTempDataCommit();
		
				if (lastTempDataCommit instanceof LogFileDataCommit)
				{
					reader.setDataCommit((LogFileDataCommit) lastTempDataCommit);
					DataCommits dataCommits = writer.getDataCommits();
					if (dataCommits != null && dataCommits.getLastCommitId() < lastTempDataCommit.getCommitId())
					{
						dataCommits.setLastCommitId(lastTempDataCommit.getCommitId());
					}
				}
			}
		}
		
		String startFromBeginning = (String)request.getExtraData(START_FROM_BEGINNING_PARAM);
		// Only the exact string "false" changes the reader; any other value, or none, keeps the
		// reader's own default.
		if (startFromBeginning!= null && startFromBeginning.equals("false"))
		{
			reader.setStartFromBeginning(false);
		}
		
		SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = 
			(SourceFilesHandlingConfiguration) request.getExtraData(SOURCE_FILES_HANDLING_CONFIGURATION_PARAM);
		if (sourceFilesHandlingConfiguration != null)
		{
			reader.setSourceFilesHandlingConfiguration(sourceFilesHandlingConfiguration);
		}
		
		parser = createDataSourceResultsParser();
		
		ParserRequest parserRequest = new ParserRequest();
		parserRequest.setLbmId(lbmId);
		parserRequest.setExecutionId(executionId);
		parserRequest.setFilterCollection(filterCollection);
		parserRequest.setAllowDataPatternUpdate(allowDataPatternUpdate);
		parser.setRequest(parserRequest);
		
		// The parser starts in create mode when the writer has no stored data yet.
		if (!writer.dataExists())
		{
			parser.setCreateMode(true);
		}
		
		try
		{
			initSuccessfully = parser.init();
		}
		catch (Throwable e)
		{
			log.error("Failed to initialize collection parser for log " + lbmId, e);
			initResult.setErrorMessage("Failed to initialize collection parser");
			return initResult;
		}
		
		if (!initSuccessfully)
		{
			initResult.setErrorMessage("Failed to initialize collection parser");
			return initResult;
		}
		else if (logInfo != null)
		{
			LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
			// On rewrite the info is cloned before its version is bumped, so the object held by
			// LogInfo is not changed by this call; version 3 there gives the parser a clone at 4.
			if (rewrite && lbmPersistencyInfo != null)
			{
				lbmPersistencyInfo = (LbmPersistencyInfo)lbmPersistencyInfo.clone();
				int dataVersion = lbmPersistencyInfo.getDataVersion();
				lbmPersistencyInfo.setDataVersion(dataVersion + 1);
			}
			parser.setLbmPersistencyInfo(lbmPersistencyInfo);
		}
		
		// Hook for subclasses; here it returns true and init ignores the result.
		initWorkingThreads();
		
		return initResult;
	}
	
	/**
	 * The proxy reader is chosen only when the request says to use a proxy.
	 */
	protected StoreDataSourceReader createStoreDataSourceReader()
	{
		if (request.isUseProxy())
		{
			return new ProxyStoreDataSourceReader();
		}
		return new StoreDataSourceReader();
	}
	
	/**
	 * A forwarder replaces the normal writer only when forwardDataOnly is Boolean true.
	 */
	protected StoreCollectionWriter createStoreCollectionWriter()
	{
		Boolean isForwardDataOnlyBoolean = (Boolean) request.getExtraData(FORWARD_DATA_ONLY_PARAM);
		boolean isForwardDataOnly = (isForwardDataOnlyBoolean != null && isForwardDataOnlyBoolean);
		if (isForwardDataOnly)
		{
			return new StoreCollectionForwarder();
		}
		
		return new StoreCollectionWriter();
	}
	
	protected DataSourceResultsParser createDataSourceResultsParser()
	{
		return new DataSourceResultsParser();
	}
	
	protected boolean initWorkingThreads()
	{
		return true;
	}
	
	/**
	 * Uses writer and parser, so it needs an init that got through the parser step. With rewrite
	 * it does nothing and returns true. Otherwise it seeds the parser queue from the last
	 * persistable in the temp file and the last data commit.
	 */
	public boolean initWorkers()
	{
		String rewriteStr = (String) request.getExtraData(REWRITE_PARAM);
		boolean rewrite = (rewriteStr != null && rewriteStr.equals("true"));
		if (!rewrite)
		{
			Persistable lastPersistable = null;
			
			LogFileDataCommitFilter dataCommitFilter = null;
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo != null)
			{
				dataCommitFilter = new LogFileDataCommitFilter(logInfo);
			}
			
			DataCommit lastDataCommit = writer.getLastDataCommit(dataCommitFilter);
			try
			{
				lastPersistable = writer.getLastPersistableFromTempFile();
				parser.initQueue(lastPersistable, lastDataCommit);
			}
			catch (Exception e)
			{
				// The error is recorded on LogInfo under the commit id as text only when both a
				// commit and LogInfo exist; otherwise it is just logged before returning false.
				if (lastDataCommit != null)
				{
					int commitId = lastDataCommit.getCommitId();

					if (logInfo != null)
					{
						String error = e.getMessage();
						logInfo.addDataError(String.valueOf(commitId), error);
					}
				}
				
				log.error("Failed to init parser of store collection adapter " + getId(), e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Always true; no data check is made here.
	 */
	public boolean validateData()
	{
		return true;
	}
	
	/**
	 * Does nothing; reading, parsing and writing are reached through read and write instead.
	 */
	public void collect()
	{
	}
	
	/**
	 * setCancel already cancels the reader when one is set. The direct call after it is skipped
	 * when reader is null.
	 */
	public void cancel()
	{
		setCancel();
		if (reader != null)
		{
			reader.cancel();
		}
	}
	
	/**
	 * Dereferences reader, so this and readTimeout throw NullPointerException until init has
	 * created the reader.
	 */
	public boolean isReaderInitialized()
	{
		return reader.isInitialized();
	}
	
	public boolean readTimeout()
	{
		return reader.readTimeout();
	}
	
	/**
	 * Overloaded by request type: a reader request goes to the reader, a parser request to the
	 * parser.
	 */
	public StoreDataSourceReaderResponse read(StoreDataSourceReaderRequest readRequest) throws Exception
	{
		return reader.nextWrapper(readRequest);
	}
	
	public DataSourceResultsParserResponse read(DataSourceResultsParserRequest parseRequest) throws Exception
	{
		return parser.nextWrapper(parseRequest);
	}
	
	public StoreCollectionWriterResponse write(StoreCollectionWriterRequest writeRequest) throws Exception
	{
		return writer.write(writeRequest);
	}
	
	public void stopAll()
	{
		stop();
	}
	
	/**
	 * Cancels all three parts but leaves state untouched, unlike cancel, which sets STATE_CANCELED
	 * and cancels only the reader.
	 */
	public void stop()
	{
		if (reader != null)
		{
			reader.cancel();
		}
		if (parser != null)
		{
			parser.cancel();
		}
		if (writer != null)
		{
			writer.cancel();
		}
	}
	
	/**
	 * Null checks let this run after a partial init. The reader is closed and then finalized,
	 * after the writer and parser.
	 */
	public void close()
	{
		super.close();
		
		if (writer != null)
		{
			writer.close();
		}
		if (parser != null)
		{
			parser.close();
		}
		if (reader != null)
		{
			reader.close();
			reader.finalizeCollection();
		}
	}
	
	public String getId()
	{
		return getLbmId();
	}

	/**
	 * Returns "" when there is no reader. Otherwise it builds one line, for instance "Finished
	 * recollecting from online <size> from <name> - total data source read time: 120 ms, ...". As
	 * a side effect it fills stats when the writer has stats.
	 */
	public String getExecutionSummary()
	{
		if (reader == null)
		{
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		long totalSizeCollected = reader.getTotalSizeCollected();
		String collectedSize = null;
		// A formatting failure is swallowed and reported as "NA".
		try
		{
			collectedSize = ZalmerioUtil.formatSize(totalSizeCollected);
		}
		catch (Throwable e)
		{}
		
		if (collectedSize == null)
		{
			collectedSize = "NA";
		}
		
		String lbmName = "NA";
		
		String logPath = null;
		String origLogName = null;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null)
		{
			lbmName = logInfo.getLbmNameAndId();
			logPath = logInfo.getPathToRoot();
			origLogName = logInfo.getLbmName();
			if (logPath != null)
			{
				// The separator property decides the stats path: empty, the default, drops the
				// path; "," keeps it as it is; any other value replaces the commas, so "/" turns
				// "a,b,c" into "a/b/c".
				String pathSeparator = Configuration.getInstance().getPropertiesManager().getProperty("stats.path.separator", "");
				if (StringUtil.isNotEmpty(pathSeparator))
				{
					if (!",".equals(pathSeparator))
					{
						logPath = logPath.replace(",", pathSeparator);
					}
				}
				else
				{
					logPath = null;
				}
			}
		}
		String collectionString = (isRecollect() ? "recollecting " + (isUseOnlineDataSource() ? "from online " : "") : "collecting ");
		sb.append("Finished " + collectionString + collectedSize + " from "  + lbmName);
		
		// "no performance data" appears only when the reader has no timing unit and the writer has
		// no stats; otherwise each part reports its own time or "no ...".
		if (reader.performanceValidationUnit == null && writer.getStats() == null)
		{
			sb.append(" - no performance data");
		}
		else
		{
			if (reader.performanceValidationUnit != null)
			{
				sb.append(" - total data source read time: " + reader.performanceValidationUnit.getRunningTime() + " ms");
			}
			else
			{
				sb.append(", no reader");
			}
			if (parser != null && parser.performanceValidationUnit != null)
			{
				sb.append(", total parsing time: " + parser.performanceValidationUnit.getRunningTime() + " ms");
			}
			else
			{
				sb.append(", no parser");
			}
			if (writer != null && writer.performanceValidationUnit != null)
			{
				sb.append(", total writing time: " + writer.performanceValidationUnit.getRunningTime() + " ms");
			}
			else
			{
				sb.append(", no writer");
			}
			
			if (writer != null && writer.getStats() != null)
			{
				StroeCollectionWriterStats writerStats = writer.getStats();
				// Zero or negative counts, sizes and times are left out of the line.
				if (writerStats.getCount() > 0)
				{
					sb.append(", events count: " + writerStats.getCount());
				}
				if (writerStats.getDataSize() > 0)
				{
					sb.append(", data size: " + writerStats.getDataSize());
				}
				if (writerStats.getMinEventTime() > 0)
				{
					sb.append(", min event date: " + DateUtil.transformDateToString(new Date(writerStats.getMinEventTime())));
					// The diff is now minus the event time, in milliseconds.
					sb.append(", diff from min event time: " + (System.currentTimeMillis() - writerStats.getMinEventTime()));
				}
				if (writerStats.getMaxEventTime() > 0)
				{
					sb.append(", max event date: " + DateUtil.transformDateToString(new Date(writerStats.getMaxEventTime())));
					sb.append(", diff from max event time: " + (System.currentTimeMillis() - writerStats.getMaxEventTime()));
				}
				if (writerStats.getRef() != null)
				{
					sb.append(", last ref: " + writerStats.getRef());
				}
				
				// Created on first use and then reused, with its fields overwritten on each call.
				if (stats == null)
				{
					stats = new StoreCollectionStats();
				}
				stats.setLogId(lbmId);
				stats.setLogName(origLogName);
				stats.setLogPath(logPath);
				stats.setCreatedTime(createdTime);
				// A host is recorded only when virtual hosts are off, stats.host.enabled is true
				// (its default) and the cached host is neither null nor "localhost".
				if (!HostsManager.isVirtualHostEnabled())
				{
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("stats.host.enabled", true))
					{
						String host = HostsManager.getInstance().getCachedHostForLog(lbmId);
						if (host != null && !host.equals("localhost"))
						{
							stats.setHost(host);
						}
					}
				}
				stats.updateFromWriterStats(writerStats);
				if (reader.performanceValidationUnit != null)
				{
					stats.setReadingTime(reader.performanceValidationUnit.getRunningTime());
				}
				if (parser != null && parser.performanceValidationUnit != null)
				{
					stats.setParsingTime(parser.performanceValidationUnit.getRunningTime());
				}
				if (writer != null && writer.performanceValidationUnit != null)
				{
					stats.setWritingTime(writer.performanceValidationUnit.getRunningTime());
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Dereferences reader, parser and writer without checks, so it works only after init has built
	 * all three. Timings are shown only when all three have performance units.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		long readTime = reader.getTotalRunningTimeOfReaders();
		sb.append("Adapter " + getLbmId());
		if (reader.performanceValidationUnit != null && 
			parser.performanceValidationUnit != null && 
			writer.performanceValidationUnit != null)
		{
			sb.append(" - reader completed: " + reader.isAllDataRead() + ", total data source read time: " + reader.performanceValidationUnit.getRunningTime() + " (actual read time: " + readTime + ")");
			sb.append(", parser completed: " + parser.isCompleted() + ", total parsing time: " + parser.performanceValidationUnit.getRunningTime());
			sb.append(", writer completed: " + writer.isCompleted() + ", total writing time: " + writer.performanceValidationUnit.getRunningTime());
		}
		else
		{
			sb.append(" - reader completed: " + reader.isAllDataRead() + ", parser completed: " + parser.isCompleted() + ", writer completed: " + writer.isCompleted());					
		}

		return sb.toString();
	}
	
	/**
	 * Always returns null; this adapter produces no packets through this path.
	 */
	@Override
	protected DataPacket getNextPacket() throws Exception
	{
		return null;
	}

	//=========================================
	//  Setters and getters
	//=========================================
	@Override
	public AdapterMetaData createMetaData()
	{
		return null;
	}

	@Override
	public CollectionAdapterBuilder getBuilder()
	{
		return null;
	}

	public boolean isRunning()
	{
		return getState() == STATE_RUNNING;
	}
	
	public void setRunning()
	{
		setState(STATE_RUNNING);
	}

	public boolean isComplete()
	{
		return getState() == STATE_COMPLETE;
	}
	
	public void setComplete()
	{
		setState(STATE_COMPLETE);
	}

	public boolean isCompleteWithErrors()
	{
		return getState() == STATE_COMPLETE_WITH_ERRORS;
	}
	
	public void setCompleteWithErrors()
	{
		setState(STATE_COMPLETE_WITH_ERRORS);
	}

	public boolean isCancel()
	{
		return getState() == STATE_CANCELED;
	}
	
	/**
	 * Besides setting the state, this cancels the reader if one exists.
	 */
	public void setCancel()
	{
		setState(STATE_CANCELED);
		if (reader != null)
		{
			reader.cancel();
		}
	}
	
	public void setRemoved()
	{
		setState(STATE_REMOVED);
	}
	
	public boolean isRemoved()
	{
		return getState() == STATE_REMOVED;
	}
	
	/**
	 * Only sets the state; unlike setCancel, the reader is not cancelled.
	 */
	public void interrupt()
	{
		setInterrupted();
	}

	public boolean isInterrupted()
	{
		return getState() == STATE_INTERRUPTED;
	}
	
	public void setInterrupted()
	{
		setState(STATE_INTERRUPTED);
	}
	
	public String getLbmId()
	{
		return lbmId;
	}

	public void setLbmId(String lbmId)
	{
		this.lbmId = lbmId;
	}

	public String getExecutionId()
	{
		return executionId;
	}

	public void setExecutionId(String executionId)
	{
		this.executionId = executionId;
	}

	public FilterCollection getFilterCollection()
	{
		return filterCollection;
	}

	public void setFilterCollection(FilterCollection filterCollection)
	{
		this.filterCollection = filterCollection;
	}
	
	public StoreDataSourceReader getReader()
	{
		return reader;
	}

	public DataSourceResultsParser getParser()
	{
		return parser;
	}
	
	public StoreCollectionWriter getWriter()
	{
		return writer;
	}

	public boolean isUseOnlineDataSource()
	{
		return useOnlineDataSource;
	}

	public void setUseOnlineDataSource(boolean useOnlineDataSource)
	{
		this.useOnlineDataSource = useOnlineDataSource;
	}
	
	public boolean isRecollect()
	{
		return isRecollect;
	}

	public void setRecollect(boolean isRecollect)
	{
		this.isRecollect = isRecollect;
	}
	
	/**
	 * getState and setState share the instance lock, so a state written on one thread is seen on
	 * another.
	 */
	public synchronized int getState()
	{
		return state;
	}
	
	public synchronized void setState(int state)
	{
		this.state = state;
	}
	
	/**
	 * Stays null until getExecutionSummary runs with writer stats present.
	 */
	public StoreCollectionStats getCollectionStats()
	{
		return stats;
	}
}
