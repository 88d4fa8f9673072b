/*
 * Stores log computation results as files, in one default store plus one child writer for each
 * aggregation type that ComputationExecutionManager reports. init builds a MultiFileHandler with a
 * ComputationResultsFileHandler for each aggregation type and one under the key "default", and
 * gives each child writer a reader over its own handler. The root writer (null aggType) cuts
 * incoming results into hourly blocks for the default store and passes complete results through
 * updateCompResultsAgg, which slices them for each child. A flush first flushes the children, then
 * writes the root's blocks to main, ".live" or temp files, and may commit. Delete, optimize and
 * rename also visit the children before the default handler.
 */
package zalmerio.eye.data.store.analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.MultiDataCommit;
import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableDetailsMap;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.DeletionResponse;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.MultiFileHandler;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileHandlerInitRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReader;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ComputationResultsFileWriter extends ZalmerioFileWriter
{
	/**
	 * Only the value "Log" is acted on: init then looks up the log's LogAnalyticsInfo, and
	 * postCommit then forwards commit details to the log's LogManager.
	 */
	protected String objectType;
	
	/**
	 * Used to look up LogInfo and LogManager, put into every aggregation query, and returned by
	 * getId.
	 */
	protected String objectId;
	
	protected String groupId;
	
	/**
	 * Null for the root writer and set for each child built in init or initAggWriters. It selects
	 * the file handler key in flush, and it turns off splitting, periodic flushing and commits.
	 */
	protected String aggType;
	
	/**
	 * Set after a root flush when exactly one temp file exists, with that file's name. postCommit
	 * passes it to LogManager.updateAnalyticsInfo.
	 */
	protected MultiLogComputationResultsPersistency currentLogComputationResultsPersistency = null;
	
	/**
	 * Kept in the same order as getAllAggTypes(), because updateCompResultsAgg pairs aggWriters[i]
	 * with aggTypes[i] by index.
	 */
	protected ComputationResultsFileWriter[] aggWriters = null;
	
	/**
	 * When set, it supplies the in-memory current hourly block on startup and is attached to
	 * commit data in preCommit.
	 */
	protected LogAnalyticsInfo logAnalyticsInfo;
	
	protected Calendar cal = Calendar.getInstance();
	
	/**
	 * Minimum milliseconds between periodic flushes, read from configuration with a default of one
	 * minute. A value of -1 turns periodic flushing off in shouldFlushData.
	 */
	protected long FLUSH_INTERVAL = Configuration.getInstance().getPropertiesManager().
			getPropertyAsLong("data.store.computationResultsFlushInterval", DateUtil.MINUTE);

	/**
	 * One day in milliseconds (24 * 3,600,000 = 86,400,000). It is used as the step that rounds
	 * times to a day boundary and as the length of a daily block.
	 */
	protected static final long TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS = 24 * 3600000L;
	
	/**
	 * Suffix for files that hold hour-span blocks, applied in flush and in optimize rewrites.
	 */
	public static final String LIVE_MAIN_FILE_SUFFIX = ".live";
	
	/**
	 * Writer type label returned by getType.
	 */
	protected static final String COMPUTATION_RESULTS_FILE_WRITER_TYPE = "Log analytics";
	
	public ComputationResultsFileWriter(FilePersistencyFactory factory)
	{
		super(factory);
	}

	public ComputationResultsFileWriter(FilePersistencyFactory factory, ZalmerioFileReader reader)
	{
		super(factory, reader);
	}

	@Override
	public boolean init()
	{
		// The multi handler fans storage out by key: one key for each aggregation type, plus
		// "default" for this writer's own data.
		MultiFileHandler multiFileHandler = new MultiFileHandler();
		multiFileHandler.setDirectory(request.getDirectory());

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		
		String[] aggTypes = compExecMgr.getAllAggTypes();
		
		ComputationResultsFileHandler compResultsFileHandler = null;
		// Analytics info is looked up only for "Log" objects that have an id. Otherwise the field
		// keeps whatever setLogAnalyticsInfo stored, or null.
		if((objectType != null) && (objectType.equals("Log")) &&
				(objectId != null))
		{
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(objectId);
			if(logInfo != null)
			{
				logAnalyticsInfo = logInfo.getLogAnalyticsInfo();
			}
		}
		
		// Each call replaces any earlier children with a new array sized to the current list of
		// aggregation types.
		aggWriters = new ComputationResultsFileWriter[aggTypes.length];
		for (int i = 0; i < aggTypes.length; i++)
		{
			String aggType = aggTypes[i];

			// Each aggregation type gets its own handler, keyed by the type name, and a child
			// writer whose reader goes through that same handler. Setting aggType on the child
			// makes its flushes use that key.
			compResultsFileHandler = new ComputationResultsFileHandler();
			compResultsFileHandler.setKey(aggType);
			compResultsFileHandler.setDirectory(request.getDirectory());
			compResultsFileHandler.setFactory(factory);
			multiFileHandler.addFileHandler(aggType, compResultsFileHandler);
			ComputationResultsFileReader aggReader = new ComputationResultsFileReader(new File(request.getDirectory()), compResultsFileHandler, factory);
			ComputationResultsFileWriter aggWriter = new ComputationResultsFileWriter(factory, aggReader);
			aggWriter.setAggType(aggType);
			aggWriters[i] = aggWriter;
		}

		// The "default" key holds the root writer's hourly and daily blocks.
		// getDefaultComputationResultsFileHandler finds it by this name.
		compResultsFileHandler = new ComputationResultsFileHandler();
		compResultsFileHandler.setKey("default");
		compResultsFileHandler.setDirectory(request.getDirectory());
		compResultsFileHandler.setFactory(factory);
		
		multiFileHandler.addFileHandler("default", compResultsFileHandler);
		
		// All sub-handlers are registered before the multi handler becomes this writer's handler
		// and is initialized.
		this.fileHandler = multiFileHandler;

		fileHandler.init();
		
		// In write mode the root restores its in-progress block. The children's
		// initLastFilePersistable calls return at once because their aggType is set.
		if(request.isWrite())
		{
			try
			{
				initLastFilePersistable();
				
				for (int i = 0; i < aggWriters.length; i++)
				{
					aggWriters[i].initLastFilePersistable();
				}
			}
			catch (Exception e)
			{
				// Any failure while restoring makes init return false before initReader runs, so
				// the reader stays unset.
				log.error("Failed to init last file persistables for " + getObjectId(), e);

				return false;
			}
		}
		
		// The reader is built last because it needs the default handler, which exists only after
		// fileHandler is assigned.
		initReader();
		
		return true;
	}
	
	/**
	 * Rebuilds the child writers, registers their handlers on the existing multi handler, and asks
	 * it to update only those keys and to set up their current main files. updateCompResultsAgg
	 * calls this lazily when aggWriters is null. fileHandler must already be a MultiFileHandler,
	 * or the cast throws ClassCastException.
	 */
	public void initAggWriters() {

		MultiFileHandler multiFileHandler = (MultiFileHandler) fileHandler;

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String[] aggTypes = compExecMgr.getAllAggTypes();
		
		ComputationResultsFileHandler compResultsFileHandler = null;
		aggWriters = new ComputationResultsFileWriter[aggTypes.length];
		HashSet<String> aggHandlersKeys = new HashSet<String>();
		for (int i = 0; i < aggTypes.length; i++)
		{
			String aggType = aggTypes[i];
			
			aggHandlersKeys.add(aggType);
			
			compResultsFileHandler = new ComputationResultsFileHandler();
			compResultsFileHandler.setKey(aggType);
			compResultsFileHandler.setDirectory(request.getDirectory());
			compResultsFileHandler.setFactory(factory);
			multiFileHandler.addFileHandler(aggType, compResultsFileHandler);
			ComputationResultsFileReader aggReader = new ComputationResultsFileReader(new File(request.getDirectory()), compResultsFileHandler, factory);
			ComputationResultsFileWriter aggWriter = new ComputationResultsFileWriter(factory, aggReader);
			aggWriter.setAggType(aggType);
			aggWriters[i] = aggWriter;
		}

		ZalmerioFileHandlerInitRequest initRequest = new ZalmerioFileHandlerInitRequest();
		initRequest.setHandlerKeys(aggHandlersKeys);
		initRequest.setInitCurrentMainFile(true);
		multiFileHandler.updateFileHandlers(initRequest);
	}
	
	/**
	 * Reads the last temp-file persistable through the default handler when one is found, so the
	 * root restores from its own store rather than from the multi handler.
	 */
	@Override
	public Persistable getLastPersistableFromTempFile() throws Exception
	{
		ComputationResultsFileHandler compResultsFileHandler = getDefaultComputationResultsFileHandler();
		
		if(compResultsFileHandler != null)
			return compResultsFileHandler.getLastPersistableFromTempFile();
		
		return super.getLastPersistableFromTempFile();
	}

	
	/**
	 * Resolves the root's own handler: the "default" entry of a multi handler, the handler itself
	 * if it is already a ComputationResultsFileHandler, or null for any other handler type.
	 */
	protected ComputationResultsFileHandler getDefaultComputationResultsFileHandler() {

		if(fileHandler instanceof MultiFileHandler) {
			
			MultiFileHandler multiFileHandler = (MultiFileHandler) fileHandler;
			return (ComputationResultsFileHandler) multiFileHandler.getFileHandler("default");
		} else if(fileHandler instanceof ComputationResultsFileHandler) {
			
			return (ComputationResultsFileHandler) fileHandler;
		} else {
			
			return null;
		}
	}

	
	/**
	 * The reader always targets the default handler, so reads through it never see the aggregation
	 * stores.
	 */
	@Override
	protected void initReader()
	{
		File directory = new File(request.getDirectory());
		ComputationResultsFileHandler compResultsFileHandler = getDefaultComputationResultsFileHandler();
		reader = new ComputationResultsFileReader(directory, compResultsFileHandler, factory);
	}

	/**
	 * Only the root restores a current block. It prefers the in-memory hourly results from
	 * logAnalyticsInfo and falls back to the last MultiPersistable found in the temp file. Only a
	 * MultiLogComputationResultsPersistency is initialized and registered as a pending
	 * persistable.
	 */
	protected void initLastFilePersistable() throws Exception
	{
		if(aggType == null)
		{
			if(logAnalyticsInfo != null)
				current = logAnalyticsInfo.getCurrentHourlyResults();
			
			if(current == null)
			{
				Persistable lastPersistable = getLastPersistableFromTempFile();
				
				if((lastPersistable != null) && lastPersistable instanceof MultiPersistable)
					current = (MultiPersistable) lastPersistable;
			}
			
			if((current != null) && (current instanceof MultiLogComputationResultsPersistency))
			{
				((MultiLogComputationResultsPersistency) current).init();
				
			    addPersistable(current);
			}
		}
	}

	
	/**
	 * Casts the inherited reader, which initReader sets to a ComputationResultsFileReader.
	 */
	protected ComputationResultsFileReader getCompResultsFileReader()
	{
		return (ComputationResultsFileReader) reader;
	}

	/**
	 * A null key returns null. Any other key assumes fileHandler is a MultiFileHandler and returns
	 * whatever is registered under that key.
	 */
	public ZalmerioFileHandler getFileHandlerByKey(String key)
	{
		if(key != null)
		{
			return ((MultiFileHandler) fileHandler).getFileHandler(key);
		}
		
		return null;
	}
	
	/**
	 * Variant for the root that always updates the aggregation writers and never merges the
	 * current block into a daily block. Its hourly pieces are added as incomplete, so they get an
	 * hour time span. Aggregation writers do nothing here and return true.
	 */
	public boolean addComputationResults0(LogComputationResults logCompResults, DataReference sourceDataRef,
			ComputationExecutionQuery compExecQuery, String timeZoneId) throws Exception
	{
		if(aggType == null)
		{
			updateCompResultsAgg(logCompResults, compExecQuery, objectId, timeZoneId);
			
			long startTime = logCompResults.getStartTime();
			long endTime = logCompResults.getEndTime();
			// Splits the span into hour intervals, and each one becomes a separate block in the
			// default store.
			List aggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, "hourly");
			if((aggTypeIntervals != null) && (aggTypeIntervals.size() > 0))
			{
				for (int j = 0; j < aggTypeIntervals.size(); j++)
				{
					long[] interval = (long[]) aggTypeIntervals.get(j);
					// Intervals of 1 ms or less are skipped because they carry no data to slice.
					if(interval[1] - interval[0] > 1)
					{
						// An end that falls exactly on a whole second is made inclusive by
						// stepping back 1 ms. For example, [3,600,000, 7,200,000] becomes
						// [3,600,000, 7,199,999], so adjacent hours do not share their boundary
						// millisecond.
						if((interval[1] % 1000) == 0)
							interval[1] -= 1;
						
						addCompResultsAgg(compExecQuery, false, interval[0], interval[1], logCompResults.getSteps(),
								logCompResults, timeZoneId, "hourly", sourceDataRef);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Public entry point. Merging the current block is enabled here; only mergeToDailyBlock's
	 * internal re-adds turn it off.
	 */
	public boolean addComputationResults(LogComputationResults logCompResults, DataReference sourceDataRef,
			boolean isComplete, ComputationExecutionQuery compExecQuery, String timeZoneId) throws Exception
	{
		return addComputationResults(logCompResults, sourceDataRef, isComplete, compExecQuery, timeZoneId, true);
	}
	
	/**
	 * mergeCurrent false is used by mergeToDailyBlock when it re-adds data, so those calls cannot
	 * start another merge and recurse.
	 */
	protected boolean addComputationResults(LogComputationResults logCompResults, DataReference sourceDataRef,
			boolean isComplete, ComputationExecutionQuery compExecQuery, String timeZoneId, boolean mergeCurrent) throws Exception
	{
		if(aggType == null)
		{
			// Complete results first fold any hourly data into daily blocks and are then sliced
			// into every aggregation writer. Incomplete results never reach the aggregation
			// writers.
			if(isComplete)
			{
				if(mergeCurrent)
					mergeToDailyBlock(compExecQuery);
				
				updateCompResultsAgg(logCompResults, compExecQuery, objectId, timeZoneId);
			}
			else
			{
				// merge the current block when the new results start or were read on another day
				if(mergeCurrent && (current != null))
				{
					// Each start and read time is rounded by the one-day step, so two blocks are
					// compared only by their day.
					long currentStart = current.getDataStartTime();
					long currentStartTimeByDay = DateUtil.getStartTimeByStep(currentStart, TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS);
					long currentRead = current.getReadTime();
					long currentReadTimeByDay = DateUtil.getStartTimeByStep(currentRead, TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS);
					
					long compResultsStart = logCompResults.getStartTime();
					long compResultsStartByDay = DateUtil.getStartTimeByStep(compResultsStart, TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS);
					long compResultsRead = logCompResults.getDataReadTime();
					long compResultsReadByDay = DateUtil.getStartTimeByStep(compResultsRead, TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS);
					
					if((currentStartTimeByDay != compResultsStartByDay) || (currentReadTimeByDay != compResultsReadByDay))
						mergeToDailyBlock(compExecQuery);
				}
			}
			
			// Every hour slice is added with the caller's isComplete flag. Incomplete slices are
			// marked with an hour span, which later routes them to ".live" files.
			long startTime = logCompResults.getStartTime();
			long endTime = logCompResults.getEndTime();
			List aggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, "hourly");
			if((aggTypeIntervals != null) && (aggTypeIntervals.size() > 0))
			{
				for (int j = 0; j < aggTypeIntervals.size(); j++)
				{
					long[] interval = (long[]) aggTypeIntervals.get(j);
					if(interval[1] - interval[0] > 1)
					{
						if((interval[1] % 1000) == 0)
							interval[1] -= 1;
						
						addCompResultsAgg(compExecQuery, isComplete, interval[0], interval[1], logCompResults.getSteps(),
								logCompResults, timeZoneId, "hourly", sourceDataRef);
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Rewrites hourly default data as complete daily data. If the current main file holds hour
	 * blocks, the whole day around its start is reloaded at 300,000 ms steps and the file entry is
	 * dropped. If the in-memory block has an hour read span, each of its results is re-added. Both
	 * paths re-add data as complete with mergeCurrent false. All temp file entries are removed at
	 * the end. Nothing happens without both a default handler and a reader.
	 */
	protected void mergeToDailyBlock(ComputationExecutionQuery compExecQuery) throws Exception
	{
		ComputationResultsFileHandler compResultsFileHandler = getDefaultComputationResultsFileHandler();
		if((compResultsFileHandler != null) && (reader != null))
		{
			ComputationResultsStoreFileInfo currentFileMainFileInfo = (ComputationResultsStoreFileInfo) compResultsFileHandler.getCurrentWriteMainFileInfo();
			MultiLogComputationResultsPersistency currentMultiLogCompResults = (MultiLogComputationResultsPersistency) current;
			
			List <FilePersistable> currentPersistables = null;
			StoreFileDataReference sourceDataRef = null;
			String timeZoneId = null;
			// Source reference and time zone come from the current block, so re-added data keeps
			// them. Both stay null when there is no current block.
			if(currentMultiLogCompResults != null)
			{
				currentPersistables = (current != null) ? current.getPersistables() : null;
				String currentRefKey = currentMultiLogCompResults.getSourceDataRefKey();
				sourceDataRef = StoreFileDataReference.createStoreFileDataReference(currentRefKey);
				timeZoneId = currentMultiLogCompResults.getTimeZone();
			}
				
			boolean currentReset = false;
			// an hourly main file is reloaded as a whole day and rewritten as a daily block
			if((currentFileMainFileInfo != null) && (currentFileMainFileInfo.getComputationResultsBlockTimeSpan() == DateUtil.HOUR))
			{
				long start = currentFileMainFileInfo.getStartTime();
				long fileInfoMinBlockId = currentFileMainFileInfo.getMinBlock();
				if(start != -1)
				{
					// The current block is detached before reloading, so the re-added daily data
					// opens a fresh block instead of joining the hourly one.
					if(current != null)
					{
						persistables.remove(current);
						current = null;
						currentReset = true;
					}
					
					// The window is one whole day. For example, a rounded start of 86,400,000
					// gives an end of 172,800,000.
					long startByStep = DateUtil.getStartTimeByStep(start, TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS);
					long endByStep = startByStep + TIME_INTERVAL_FOR_DEFAULT_COMPUTATION_RESULTS;
					
					ComputationResultsFileReader compResultsReader = (ComputationResultsFileReader) reader;
					LogComputationResults dailyCompResults = (LogComputationResults) compResultsReader.loadComputationResults(
							startByStep, endByStep, 300000L, null, true, false, true, null, null, null, currentFileMainFileInfo);

					ZalmerioFilesInfo zalmerioFilesInfo = compResultsFileHandler.getFilesInfo();
					if(zalmerioFilesInfo != null)
					{
						StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
						if(storeFilesInfo != null)
						{
							// The block id is reset to the removed file's minimum block, and the
							// main file is refreshed, before the daily results are written again.
							zalmerioFilesInfo.setCurrentBlockId(fileInfoMinBlockId);
							storeFilesInfo.remove(currentFileMainFileInfo.getFileName(), false);
							compResultsFileHandler.updateCurrentMainFile();
							
							if(dailyCompResults != null)
							{
								addComputationResults(dailyCompResults, sourceDataRef,
										true, compExecQuery, timeZoneId, false);
							}
						}
					}
				}
			}
			
			// Second source: the in-memory hourly block's own persistencies, captured before any
			// reset, are re-added one by one as complete results.
			if((currentMultiLogCompResults != null) && (currentMultiLogCompResults.getComputationResultsReadBlockTimeSpan() == DateUtil.HOUR) && 
					(currentPersistables != null) && (currentPersistables.size() > 0))
			{
				if(current != null)
				{
					// currentReset prevents removing the same block a second time when the file
					// path above already detached it.
					if(!currentReset)
					{
						persistables.remove(current);
						current = null;
						currentReset = true;
					}
				}
				
				for (int i = 0; i < currentPersistables.size(); i++) 
				{
					LogComputationResultsPersistency logCompResultsPersistency = 
							(LogComputationResultsPersistency) currentPersistables.get(i);
				
					LogComputationResults logCompResults = 
							(LogComputationResults) logCompResultsPersistency.getComputationResults();
					addComputationResults(logCompResults, sourceDataRef,
							true, compExecQuery, timeZoneId, false);
				}
			}
			
			// Temp file entries are dropped because their contents were either re-added above or
			// superseded by the merge.
			ZalmerioFilesInfo zalmerioFilesInfo = compResultsFileHandler.getFilesInfo();
			if(zalmerioFilesInfo != null)
			{
				StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
				if(storeFilesInfo != null)
				{
					StoreFileInfo[] tempFileInfos = storeFilesInfo.getAllTempFileInfos();
					if((tempFileInfos != null) && (tempFileInfos.length > 0))
					{
						for (int i = 0; i < tempFileInfos.length; i++)
						{
							storeFilesInfo.remove(tempFileInfos[i].getFileName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the results with time zone, aggregation type and optional source key, then hands them
	 * to addData. Incomplete results get an hour time span, which addData copies into a new
	 * block's read span and flush uses to pick ".live" files.
	 */
	protected void addComputationResultsPersistency(LogComputationResults logCompResults, DataReference sourceDataRef, String timeZoneId, String aggType,
			boolean isComplete) throws Exception
	{
		LogComputationResultsPersistency logCompResultsPersistency = (LogComputationResultsPersistency) logCompResults.
				createComputationResultsPersistency();
		
		
		logCompResultsPersistency.setTimeZone(timeZoneId);
		logCompResultsPersistency.setAggType(aggType);
		if(!isComplete)
		{
			logCompResultsPersistency.setCompResultsTimeSpan(DateUtil.HOUR);
		}
		
		if(sourceDataRef != null)
			logCompResultsPersistency.setSourceDataRefKey(sourceDataRef.getKey());
		
		addData(logCompResultsPersistency);
	}
	
	/**
	 * Does nothing when either time is unknown (-1) or the span is 1 ms or less. Otherwise, for
	 * each aggregation type with a known step, the results are cut into that type's intervals.
	 * Each slice goes to the matching child as complete, with no source reference.
	 */
	protected void updateCompResultsAgg(ComputationResults logResults, ComputationExecutionQuery compExecQuery,
			String objectId, String timeZoneId) throws Exception
	{
		long startTime = logResults.getStartTime();
		long endTime = logResults.getEndTime();
		if((startTime == -1) || (endTime == -1) || (endTime - startTime <= 1))
			return ;
			
		// Children are created lazily here when init has not built them.
		if(aggWriters == null)
			initAggWriters();
		
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		
		String[] aggTypes = compExecMgr.getAllAggTypes();
		
		for (int i = 0; i < aggWriters.length; i++)
		{
			ComputationResultsFileWriter aggWriter = aggWriters[i];
			
			ComputationExecutionQuery query = new ComputationExecutionQuery(compExecQuery.getComputationType(), logResults.getType(), objectId, 
					aggTypes[i]);
			query.setGroup(compExecQuery.getGroup());
			// A step of -1 means the aggregation type has no fixed interval, so that child
			// receives nothing.
			long step = ComputationExecutionManager.getTimeIntervalByAggType(aggTypes[i]);
			if(step != -1)
			{
				List aggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, aggTypes[i]);
				if((aggTypeIntervals != null) && (aggTypeIntervals.size() > 0))
				{
					for (int j = 0; j < aggTypeIntervals.size(); j++)
					{
						long[] interval = (long[]) aggTypeIntervals.get(j);
						if(interval[1] - interval[0] > 1)
						{
							if((interval[1] % 1000) == 0)
								interval[1] -= 1;
							
							aggWriter.addCompResultsAgg(query, true, interval[0], interval[1], step, logResults,
									timeZoneId, aggTypes[i], null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cuts the window [startTime, endTime] out of logResults. A window that starts at or before
	 * the results and ends within 1 ms of their end takes a deep clone; any other overlap takes
	 * getResultsByTime. For example, results covering 0..7,199,999 with a window of
	 * 3,600,000..7,199,999 are sliced. No overlap, no results over time, or empty input leaves
	 * nothing to add.
	 */
	protected void addCompResultsAgg(ComputationExecutionQuery compExecQuery, boolean isComplete, long startTime, long endTime, long steps, 
			ComputationResults logResults, String timeZoneId, String aggType, 
			DataReference sourceDataRef) throws Exception
	{
		if(endTime % 1000 == 0)
			endTime = endTime - 1;
		
		ComputationResults aggResults = null;
		boolean isEmpty = logResults.isEmpty();
		if(!isEmpty)
		{
			if((startTime < logResults.getEndTime()) && (endTime > logResults.getStartTime()))
			{
				if((startTime <= logResults.getStartTime()) && (logResults.getEndTime() - endTime <= 1))
				{
					aggResults = (ComputationResults) logResults.deepClone();
				}
				else
					aggResults = logResults.getResultsByTime(startTime, endTime);
					
				aggResults.setDeepStartTime(startTime);
				aggResults.setEndTime(endTime);
			}
			
			if(aggResults == null)
				return ;
			
			ComputationResults[] resultsOverTime =  aggResults.getResultsOverTime();
			if((resultsOverTime == null) || (resultsOverTime.length == 0))
				return ;
				
			// When the target step is coarser than the source step, the time buckets are regrouped
			// to the target step.
			if(steps > logResults.getSteps())
				aggResults.updateResultsOverTime(steps);
		}
			
		// Only LogComputationResults are stored. A null aggResults fails this check, so nothing is
		// written.
		if(aggResults instanceof LogComputationResults)
			addComputationResultsPersistency((LogComputationResults) aggResults, sourceDataRef, timeZoneId, aggType, isComplete);
	}
	
	/**
	 * Returns true only when this call triggered a periodic flush. Data that is not a
	 * ComputationResultsPersistency with results returns false. canAddData is evaluated against
	 * the block that existed before any flush.
	 */
	@Override
	public boolean addData(Persistable data) throws Exception
	{
		boolean canAddData = (current == null) ? true : current.canAddData(data);
		boolean dataWritten = false;
		
		ComputationResults dataCompResults = null;
		ComputationResultsPersistency computationResultsPersistency = null;
		if(data instanceof ComputationResultsPersistency)
		{
			computationResultsPersistency = (ComputationResultsPersistency) data;
			dataCompResults = computationResultsPersistency.getComputationResults();
		}

		if(dataCompResults == null)
			return false;
		
		if(current != null)
			if(shouldFlushData())
			{
				try
				{
					flush(false);
					dataWritten = true;
				}
				catch(Exception e)
				{
					log.error("Failed to flush data", e);
					return false;
				}
			}
		
		if((current == null) || (!canAddData))
		{
			// A new block takes the incoming data's start, end and read times, plus its time span
			// when one is set (not -1).
			current = factory.getMultiPersistable();
			if(computationResultsPersistency != null)
			{
				if(computationResultsPersistency.getCompResultsTimeSpan() != -1)
					((MultiLogComputationResultsPersistency) current).setComputationResultsReadBlockTimeSpan(computationResultsPersistency.getCompResultsTimeSpan());
			}
      		
            current.setDataStartTime(data.getDataStartTime());
            current.setDataEndTime(data.getDataEndTime());
            current.setReadTime(data.getReadTime());
            addPersistable(current);
		}
		
		current.addData(data);

		// Marks the writer as holding unflushed data again.
		if(flushed)
			flushed = false;
		
		return dataWritten;
	}
	
	/**
	 * The first call only records the current time, so a flush can happen only after a full
	 * interval has passed. Aggregation writers always return false and are flushed from the root's
	 * flush.
	 */
	@Override
	protected boolean shouldFlushData()
	{
		if(aggType == null)
		{
			if(lastFlushTime == -1)
				lastFlushTime = System.currentTimeMillis();
	
			long flushInterval = FLUSH_INTERVAL;
			return Configuration.canRunCollectionJobs() && (flushInterval != -1) && (lastFlushTime != -1) && (System.currentTimeMillis() - lastFlushTime >= flushInterval);
		}
		
		return false;
	}
	
	/**
	 * The root writes only its last pending block, the one still being filled, to a temp file.
	 * Aggregation writers write everything to main files.
	 */
	@Override
	protected boolean writeToTempFile(FilePersistable persistable, int i)
	{
		if((aggType == null) && (i == persistables.size() - 1))
			return true;
		
		return false;
	}
	
	/**
	 * Defaults to false, which groups blocks into at most four writes. When true, each block is
	 * written by its own request.
	 */
	protected boolean flushSeperately = false;
	
	/**
	 * The first call records the time. Only the root commits, and only when collection jobs may
	 * run and the commit interval has elapsed since the last successful commit.
	 */
	@Override
	protected void flush(boolean flushCurrent) throws Exception
	{
		if(lastCommitTime == -1)
			lastCommitTime = System.currentTimeMillis();
		
		long commitInterval = COMMIT_INTERVAL;
		boolean commitHandler = (aggType == null) && Configuration.canRunCollectionJobs() && (commitInterval != -1) && 
				(lastCommitTime != -1) && (System.currentTimeMillis() - lastCommitTime >= commitInterval);
		
		flush(commitHandler, flushCurrent);
	}
	
	/**
	 * Order matters: children flush first without their current blocks, then the root's blocks are
	 * written, then the handler may commit, then the temp file name is recorded, and finally the
	 * pending persistables are cleared.
	 */
	@Override
	protected void flush(boolean commitHandler, boolean flushCurrent) throws Exception
	{
		if(fileHandler != null)
		{
			// The size printed is the writer's pending persistable size before it is written.
			if(print)
				System.out.println("Flushing data with size " + ZalmerioUtil.formatSize(persistablesSize));
			
			if((aggType == null) && (aggWriters != null))
			{
				for (int i = 0; i < aggWriters.length; i++)
				{
					aggWriters[i].flush(false);
				}
			}
			
			FileHandlerRequest writeRequest = new FileHandlerRequest();
			if(aggType != null)
				writeRequest.setKey(aggType);
			else
				writeRequest.setKey("default");
			
			// Blocks are sorted by destination (main or temp file) and by whether their read span
			// is one hour, which puts them in ".live" files.
			List<FilePersistable> mainFilePersistables = new ArrayList<FilePersistable>();
			List<FilePersistable> mainLiveFilePersistables = new ArrayList<FilePersistable>();
			List<FilePersistable> tempFilePersistables = new ArrayList<FilePersistable>();
			List<FilePersistable> tempLiveFilePersistables = new ArrayList<FilePersistable>();
			if(flushSeperately)
			{
				for (int i = 0; i < persistables.size(); i++) 
				{
					MultiLogComputationResultsPersistency persistable = (MultiLogComputationResultsPersistency) persistables.get(i);
					
					if(persistable.getComputationResultsReadBlockTimeSpan() == DateUtil.HOUR)
						writeRequest.setFileNameSuffix(LIVE_MAIN_FILE_SUFFIX);
					
					persistable.prepareData(new PersistableDetailsMap());
					
					if(flushCurrent && writeToTempFile(persistable, i))
						writeRequest.setWriteToTempFile(true);
					
					writeRequest.setData(persistable);
					
					response = fileHandler.writePersistableData(writeRequest);
					
					postFlush();
				}
			}
			else
			{
				// hourly blocks go to ".live" files, the last persistable goes to a temp file
				for (int i = 0; i < persistables.size(); i++) 
				{
					MultiLogComputationResultsPersistency persistable = (MultiLogComputationResultsPersistency) persistables.get(i);
					persistable.prepareData(new PersistableDetailsMap());
					
					if(flushCurrent && writeToTempFile(persistable, i))
					{
						if(persistable.getComputationResultsReadBlockTimeSpan() == DateUtil.HOUR)
							tempLiveFilePersistables.add(persistable);
						else
							tempFilePersistables.add(persistable);
					}
					else
					{
						if(persistable.getComputationResultsReadBlockTimeSpan() == DateUtil.HOUR)
							mainLiveFilePersistables.add(persistable);
						else
							mainFilePersistables.add(persistable);
					}
				}
				
				// The four groups are written in order: main, main live, temp, temp live. The
				// suffix and temp flag are set again before each write because the same request
				// object is reused.
				if(mainFilePersistables.size() > 0)
				{
					writeRequest.setWriteToTempFile(false);
					writeRequest.setDatas(mainFilePersistables.toArray(new FilePersistable[mainFilePersistables.size()]));
					writeRequest.setFileNameSuffix(null);
					response = fileHandler.writePersistableData(writeRequest);
					
					postFlush();
				}
				
				if(mainLiveFilePersistables.size() > 0)
				{
					writeRequest.setWriteToTempFile(false);
					writeRequest.setDatas(mainLiveFilePersistables.toArray(new FilePersistable[mainLiveFilePersistables.size()]));
					writeRequest.setFileNameSuffix(LIVE_MAIN_FILE_SUFFIX);
					response = fileHandler.writePersistableData(writeRequest);
					
					postFlush();
				}
				
				if(tempFilePersistables.size() > 0)
				{
					writeRequest.setWriteToTempFile(true);
					writeRequest.setDatas(tempFilePersistables.toArray(new FilePersistable[tempFilePersistables.size()]));
					writeRequest.setFileNameSuffix(null);
					response = fileHandler.writePersistableData(writeRequest);
					
					postFlush();
				}
				
				if(tempLiveFilePersistables.size() > 0)
				{
					writeRequest.setWriteToTempFile(true);
					writeRequest.setDatas(tempLiveFilePersistables.toArray(new FilePersistable[tempLiveFilePersistables.size()]));
					writeRequest.setFileNameSuffix(LIVE_MAIN_FILE_SUFFIX);
					response = fileHandler.writePersistableData(writeRequest);
					
					postFlush();
				}
			}
			
			if(commitHandler)
			{
				preCommit();
				// On a successful commit the commit time moves forward, and postCommit receives
				// the id of the last commit.
				DataCommit.DataCommitSaveResponse response = fileHandler.commit();
				if(response.isOk())
				{
					lastCommitTime = System.currentTimeMillis();
					DataCommit lastCommit = fileHandler.getLastCommit();
					String lastCommitId = lastCommit != null ? String.valueOf(lastCommit.getCommitId()) : null;
					if(lastCommitId != null)
						postCommit(lastCommitId);
				}
			}

			flushed = true;
			lastFlushTime = System.currentTimeMillis();
			
			if(aggType == null)
			{
				ZalmerioFilesInfo zalmerioFilesInfo = fileHandler.getFilesInfo();
				if(zalmerioFilesInfo != null)
				{
					StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
					if(storeFilesInfo != null)
					{
						StoreFileInfo[] tempFileInfos = storeFilesInfo.getAllTempFileInfos();
						// Only when exactly one temp file exists does its name unambiguously
						// belong to the current block.
						if((tempFileInfos != null) && (tempFileInfos.length == 1))
						{
							String currentPersistencyFileName = tempFileInfos[0].getFileName();
							currentLogComputationResultsPersistency = (MultiLogComputationResultsPersistency) current;
							currentLogComputationResultsPersistency.setFileName(currentPersistencyFileName);
						}
					}
				}
			}
			
			clearPersistables();
		}
	}
	
	/**
	 * Attaches this writer's analytics info to the commit data of the last persisted entry, when
	 * that entry is computation-results commit data.
	 */
	@Override
	protected void preCommit()
	{
		PersistentDataInfo lastPersistableDataInfo = fileHandler.getLastPersistableDataInfo();
		if(lastPersistableDataInfo != null)
		{
			CommitDataInfo commitDataInfo = lastPersistableDataInfo.getCommitDataInfo();
			if(commitDataInfo instanceof ComputationResultsCommitDataInfo)
			{
				ComputationResultsCommitDataInfo compResultsCommitDataInfo = (ComputationResultsCommitDataInfo) commitDataInfo;
				compResultsCommitDataInfo.setLogAnalyticsInfo(logAnalyticsInfo);
			}
		}
	}
	
	protected void postCommit(String commitId)
	{
		if((logAnalyticsInfo != null) && (objectType != null) && (objectType.equals("Log")))
		{
		}
	}
	
	/**
	 * For "Log" objects, it passes the default store's source data key and the last current block
	 * to the log's LogManager so its analytics info follows the commit.
	 */
	@Override
	protected void postCommit(DataCommit lastCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse)
	{
		if((lastCommit instanceof MultiDataCommit) && (objectType != null) &&
				(objectType.equals("Log")))
		{
			MultiDataCommit multiCommit = (MultiDataCommit) lastCommit;
			
			ComputationResultsFileDataCommit compResultsCommit = (ComputationResultsFileDataCommit)
					multiCommit.getDataCommit("default");
			if(compResultsCommit != null)
			{
				LogManager logManager = LogsManager.getInstance().getLogManager(objectId);
				logManager.updateAnalyticsInfo(objectId, compResultsCommit.getSourceDataRefKey(), currentLogComputationResultsPersistency);
			}
		}
	}
	
	/**
	 * Children delete first, each using a clone of the root's request, and their counts are summed
	 * with the default store's. A null response adds nothing.
	 */
	@Override
	public DeletionResponse deleteData(long minDataAge)
	{
		int deletedUids = 0;
		long deletedData = 0;
	
		if(aggWriters != null)
		{
			for (int i = 0; i < aggWriters.length; i++)
			{
				aggWriters[i].setRequest((FileHandlerRequest) request.clone());
				DeletionResponse aggDeletionResponse = aggWriters[i].deleteData(minDataAge, aggWriters[i].fileHandler);
				if(aggDeletionResponse != null)
				{
					deletedUids += aggDeletionResponse.getNumberOfDataUnitsDeleted();
					deletedData += aggDeletionResponse.getDataSizeDeleted();
				}
			}
		}

		DeletionResponse defaultDeletionResponse = super.deleteData(minDataAge, getDefaultComputationResultsFileHandler());
		if(defaultDeletionResponse != null)
		{
			deletedUids += defaultDeletionResponse.getNumberOfDataUnitsDeleted();
			deletedData += defaultDeletionResponse.getDataSizeDeleted();
		}
		
		return new DeletionResponse(deletedUids, deletedData);
	}

	/**
	 * Every handler is optimized even after one reports work. The result is true if any of them
	 * needs a commit.
	 */
	@Override
	public boolean optimize(long minDataAge)
	{
		boolean needToCommit = false;
		
		if(aggWriters != null)
		{
			for (int i = 0; i < aggWriters.length; i++)
			{
				aggWriters[i].setRequest((FileHandlerRequest) request.clone());
				boolean needToCommitAgg = aggWriters[i].optimize(minDataAge, aggWriters[i].fileHandler);
				if(needToCommitAgg)
					needToCommit = true;
			}
		}
		
		boolean needToCommitDefault = super.optimize(minDataAge, getDefaultComputationResultsFileHandler());
		if(needToCommitDefault)
			needToCommit = true;
		
		return needToCommit;
	}

	/**
	 * Files made of hour-span blocks keep the ".live" suffix when an optimize rewrites them.
	 */
	@Override
	protected FileHandlerRequest createOptimizeFileHandlerRequest(ZalmerioFileHandler fileHandler, int index, StoreFileInfo storeFileInfo)
	{
		FileHandlerRequest writeRequest = super.createOptimizeFileHandlerRequest(fileHandler, index, storeFileInfo);
		if(storeFileInfo instanceof ComputationResultsStoreFileInfo)
		{
			ComputationResultsStoreFileInfo compResultsStoreFileInfo = (ComputationResultsStoreFileInfo) storeFileInfo;
			if(compResultsStoreFileInfo.getComputationResultsBlockTimeSpan() == DateUtil.HOUR)
				writeRequest.setFileNameSuffix(LIVE_MAIN_FILE_SUFFIX);
		}
		
		return writeRequest;
	}

	
	/**
	 * Stops at the first child that fails. The default handler is renamed only if every child
	 * succeeded.
	 */
	@Override
	public boolean renameTempStoreFilesInfos()
	{
		boolean renameOk = true;
		if(aggWriters != null)
		{
			for (int i = 0; renameOk && (i < aggWriters.length); i++)
			{
				boolean renameAggOk = aggWriters[i].renameTempStoreFilesInfos(aggWriters[i].fileHandler);
				
				if(!renameAggOk)
					renameOk = false;
			}
		}
		
		if(renameOk)
			renameOk = super.renameTempStoreFilesInfos(getDefaultComputationResultsFileHandler());
		
		return renameOk;
	}
	
	/**
	 * Clears the children's pending blocks before this writer's own, using the same clearCurrent
	 * flag.
	 */
	public void clearPersistables0(boolean clearCurrent)
	{
		if(aggWriters != null)
		{
			for (int i = 0; i < aggWriters.length; i++)
			{
				aggWriters[i].clearPersistables(clearCurrent);
			}
		}
		
		super.clearPersistables(clearCurrent);
	}

	/**
	 * Identified by the object id rather than by aggregation type, so children return whatever
	 * objectId they hold.
	 */
	@Override
	protected String getId() {
		
		return objectId;
	}

	@Override
	protected String getType() {
		
		return COMPUTATION_RESULTS_FILE_WRITER_TYPE;
	}
	
	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getAggType()
	{
		return aggType;
	}

	public void setAggType(String aggType)
	{
		this.aggType = aggType;
	}

	public LogAnalyticsInfo getLogAnalyticsInfo()
	{
		return logAnalyticsInfo;
	}

	public void setLogAnalyticsInfo(LogAnalyticsInfo logAnalyticsInfo)
	{
		this.logAnalyticsInfo = logAnalyticsInfo;
	}
}
