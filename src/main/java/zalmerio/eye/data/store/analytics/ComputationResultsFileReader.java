/*
 * Reads stored computation results back from a directory and merges them into one
 * ComputationResults. init builds a read-only multi-file handler with one computation-results
 * handler for each aggregation type the execution manager reports, plus one keyed "default", and
 * installs it as fileHandler. loadComputationResults then sends a single request for a key and
 * optional time bounds, and folds every per-log result found in the returned blocks into one
 * object. The time zone id goes into each request and block filter; if lbmId is set before init,
 * init replaces the default zone with that log's zone. Until init has run, loadComputationResults
 * depends on whatever handler the constructor supplied, and it returns null when there is none.
 */
package zalmerio.eye.data.store.analytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationsResultFilter;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.BlockFilter;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.MultiFileHandler;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileReader;

public class ComputationResultsFileReader extends ZalmerioFileReader {
	/**
	 * When non-null at init time, picks the log whose time zone replaces the default; setting it
	 * after init changes nothing until init runs again.
	 */
	protected String lbmId = null;
	/**
	 * Starts as the JVM default zone id; init or setTimeZoneId may overwrite it, and each read
	 * uses the value current at that moment.
	 */
	protected String timeZoneId  = TimeZone.getDefault().getID();
	
	public ComputationResultsFileReader(File directory, ZalmerioFileHandler fileHandler, FilePersistencyFactory persistentDataFactory) {
		super(directory, fileHandler, persistentDataFactory);
	}

	public ComputationResultsFileReader(File directory, FilePersistencyFactory persistentDataFactory) {
		super(directory, persistentDataFactory);
	}

	/**
	 * Returns false and leaves fileHandler untouched when the directory is missing; otherwise it
	 * discards any handler from the constructor, replaces it with the new multi-file handler, and
	 * returns true.
	 */
	public boolean init() {
		File dir = new File(directory.getAbsolutePath());
		if (!dir.exists()) {
			return false;
		}
		//init timeZone
		if (lbmId != null) {
			// The time zone must be resolved here, before any read, because loadComputationResults
			// copies timeZoneId into the request and the block filter.
			LogInfo logInfo = (LogsManager.getInstance().getLogManager(lbmId)).getLogInfo();
			timeZoneId = logInfo.getTimeZone();
		}
		MultiFileHandler multiFileHandler = new MultiFileHandler();
		multiFileHandler.setDirectory(directory.getAbsolutePath());
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		String[] aggTypes = compExecMgr.getAllAggTypes();
		ComputationResultsFileHandler compResultsFileHandler = null;
		// Each aggregation type gets its own handler keyed by that type, all sharing the same
		// directory and factory.
		for (int i = 0; i < aggTypes.length; i++) {
			String aggType = aggTypes[i];
			compResultsFileHandler = new ComputationResultsFileHandler();
			compResultsFileHandler.setKey(aggType);
			compResultsFileHandler.setDirectory(directory.getAbsolutePath());
			compResultsFileHandler.setFactory(persistentDataFactory);
			multiFileHandler.addFileHandler(aggType, compResultsFileHandler);
		}
		// The "default" handler is the key that loadComputationResults reads when aggType is null,
		// and the extra key it adds when aggType is given.
		compResultsFileHandler = new ComputationResultsFileHandler();
		compResultsFileHandler.setKey("default");
		compResultsFileHandler.setDirectory(directory.getAbsolutePath());
		compResultsFileHandler.setFactory(persistentDataFactory);
		multiFileHandler.addFileHandler("default", compResultsFileHandler);
		// Read-only is set before init so the handler starts in that mode.
		multiFileHandler.setReadOnly(true);
		multiFileHandler.init();
		fileHandler = multiFileHandler;
		return true;
	}
	
	/**
	 * Same as the full overload with no StoreFileInfo.
	 */
	public ComputationResults loadComputationResults(long startTime, long endTime, long steps, String aggType, 
			boolean loadOverTimeData, boolean truncate, boolean updateResultsOverTime, StringFilter stringFilter, String group, ComputationsResultFilter filter) {
		return loadComputationResults(startTime, endTime, steps, aggType, loadOverTimeData, truncate, updateResultsOverTime, stringFilter, group, filter, null);
	}
	
	public ComputationResults loadComputationResults(long startTime, long endTime, long steps, String aggType, 
				boolean loadOverTimeData, boolean truncate, boolean updateResultsOverTime, StringFilter stringFilter, String group, ComputationsResultFilter filter, StoreFileInfo storeFileInfo) {
		if (fileHandler == null) {
			return null;
		}
		ComputationResultsFileHandlerRequest request = new ComputationResultsFileHandlerRequest();
		// With an aggType, the request reads that key and also those "default" files whose names
		// pass LIVE_FILES_FILTER; with null, it reads only "default".
		if (aggType != null) {
			//if aggType not equal to null, we add default to extraKeys
			request.setKey(aggType);
			request.setExtraKeys("default");
			request.setExtraKeysFilenameFilter(LIVE_FILES_FILTER);
		} else {
			request.setKey("default");
		}
		request.setStringFilter(stringFilter);
		request.setGroup(group);
		// No limit on block count, so every matching block comes back in one response.
		request.setNumberOfBlocksToRead(Integer.MAX_VALUE);
		request.setTimeZoneId(timeZoneId);
		request.setDataViewMode(6);
		request.setTruncate(truncate);
		if (storeFileInfo != null) {
			request.setStoreFileInfo(storeFileInfo);
		}
		// -1 means no bound on that side; for example, startTime=1000 and endTime=-1 gives a date
		// filter with only a minimum of 1000 ms.
		if ((startTime != -1) || (endTime != -1)) {
			BlockFilter blockFilter = new BlockFilter();
			DateFilter dataDateFilter = new DateFilter();
			if (startTime != -1) {
				dataDateFilter.setMinDate(new Date(startTime));
			}
			if (endTime != -1) {
				dataDateFilter.setMaxDate(new Date(endTime));
			}
			blockFilter.setDataDateFilter(dataDateFilter);
			blockFilter.setTimeZone(timeZoneId);
			request.setBlockFilter(blockFilter);
		}
		//Response
		ComputationResults logResults = null;
		ComputationResults tmp = null;
		List<ComputationResults> logResultsList = new ArrayList<ComputationResults>();
		ZalmerioFileReadResponse response = null;
		// Any failure, including an Error, is printed and leaves response null, so the caller gets
		// null instead of an exception.
		try {
			response = fileHandler.read(request);	
		} catch(Throwable e) {
			e.printStackTrace();
		}
		if (response != null) {
			List<Block> blocks = response.getBlocks();
			if ((blocks != null) && (blocks.size() > 0)) {
				for (int i = 0; i < blocks.size(); i++) {
					Block block = blocks.get(i);
					FilePersistable data = block.getData();
					// Block data of any other type is skipped.
					if (data instanceof MultiLogComputationResultsPersistency) {
						MultiLogComputationResultsPersistency multiLogComputationResultsPersistency = (MultiLogComputationResultsPersistency)data;
						int len = multiLogComputationResultsPersistency.getLength();
						if (len > 0) {
							for (int j = 0; j < len; j++) {
								LogComputationResultsPersistency logCompResultsPersistency = (LogComputationResultsPersistency)multiLogComputationResultsPersistency.getPersistable(j);
								tmp = logCompResultsPersistency.getComputationResults();
								// Results with a null id are dropped; the first kept one becomes
								// the base and the rest are queued for one merge.
								if (tmp != null && tmp.getId() != null) {
									if (logResults == null) {
										logResults = tmp;
									} else {
										logResultsList.add(tmp);
									}
								}
							}
						}
					}
				}
				// The merge runs only when there are at least two results; a single result is
				// returned unmerged.
				if ((logResults != null) && (logResultsList.size() > 0)) {
					ComputationResults[] logResultsArr = logResultsList.toArray(new ComputationResults[logResultsList.size()]);
					logResults = logResults.mergeResults(logResultsArr, true, true);
				}
				if (logResults != null) {
					logResults.updateData();
					//correct startTime and endTime
					logResults.setDeepStartTime(startTime);
					logResults.setDeepEndTime(endTime);
					//update overtime
					if (stringFilter != null || (loadOverTimeData && updateResultsOverTime)) {
						logResults.updateResultsOverTime(steps);
					}
					String name = logResults.getName();
					// An id such as "X_STORAGE" gets " (Storage)" added to the displayed name.
					if (logResults.getId().endsWith("_STORAGE")) {
						name = name + " (Storage)";
					}
					logResults.setName(name);
				}
			}
		}
		return logResults;
	}
	
	/**
	 * @return the lbmId
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
	 * @param lbmId the lbmId to set
	 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	
	/**
	 * @return the timeZoneId
	 */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	/**
	 * @param timeZoneId the timeZoneId to set
	 */
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	/**
	 * Accepts any name containing ".live" anywhere, so both "a.live" and "a.live.tmp" match; it
	 * applies only to the extra "default" key.
	 */
	protected static final FilenameFilter LIVE_FILES_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.indexOf(".live") != -1) {
				return true;
			}
			return false; 
		} 
	};
}
