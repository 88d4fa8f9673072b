/*
 * Indexes one log's data into several index segments, either one after another with a single
 * reused segment indexer or in parallel through a thread pool of per-segment runners. index1 asks
 * the log info for the ref-key ranges still to index. While those ranges need at most one thread,
 * it indexes the next segment in the current thread and asks again after each one; once more
 * ranges appear, it hands them to createThreadsUtilization. Parallel runners finish in any order,
 * so a shared monitor makes each wait until its segment heads the creation-order list before
 * saving, renaming and publishing it. updateIndex updates the existing segments, deletes or marks
 * emptied ones, and removes deleted segment directories after closing their readers.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexer;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexSearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.IndexingInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogIndexingStatistics;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * As the JobStatusHandler it registers itself on the status before a threaded run, and
 * getCurrentStatus then averages the per-range job statuses.
 */
public class MultiSegmentIndexer extends DefaultIndexer implements JobStatusHandler {

	/**
	 * The log's segment set, loaded and cloned on first use by index1 or updateIndex; clear(false)
	 * sets it back to null so the next run reloads it.
	 */
	protected IndexSegmentsInfo segmentsInfo;
	/**
	 * The single indexer reused across segments in sequential indexing and in updateIndex;
	 * threaded runs build their own indexers and do not store them here.
	 */
	protected SegmentIndexer segmentIndexer;

	/**
	 * Ref-key ranges from the latest getSegmentIndexerInfos call; getCurrentStatus reads the job
	 * status stored on each range.
	 */
	protected DefaultIndexingHelper.SegmentIndexerInfo[] segmentIndexerInfos = null;
	/**
	 * Pool from the latest threaded run, kept so cancel can stop its runners.
	 */
	protected ThreadsUtilization threadsUtilization = null;

	// maxNumberOfThreads = -1: one thread per segment
	protected int maxNumberOfThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"index.adapters.defaultadapter.maxMultiSegmentIndexerThreads", -1);

	protected final static Logger log = Logger.getLogger(MultiSegmentIndexer.class);
	/**
	 * Same logger as log, but only written when writeToDebugLog is set; those messages go out at
	 * error level.
	 */
	protected Logger debugLog = Logger.getLogger(MultiSegmentIndexer.class);

	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"index.adapters.defaultadapter.MultiSegmentIndexer.writeToDebugLog", false);
	
	/**
	 * When true, updateIndex runs duplicate-index removal for storage mappers before touching any
	 * segment.
	 */
	protected boolean RUN_DUP_INDEX_FIX = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"index.adapters.defaultadapter.runDupIndexFix", false);

	/**
	 * Turns off parent optimization and passes false to setIndexWriter, because the actual writing
	 * is delegated to SegmentIndexer instances.
	 */
	public MultiSegmentIndexer() {
		super();
		this.OPTIMIZE = false;
		setIndexWriter(false);
	}

	public MultiSegmentIndexer(String pathName, Analyzer analyzer, boolean create) throws Exception {
		super(pathName, analyzer, create);
	}

	/**
	 * Sequential segments are indexed inline; threaded work runs inside threadsUtilization.run,
	 * and statistics are saved only after all of it returns.
	 */
	protected void index1(IndexingInfo indexingInfo) throws Exception {
		boolean isNew = false;

		String lbmId = lbm.getId();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

		// Both keys stay null until a segment indexer exists, and are passed to
		// getSegmentIndexerInfos as they are.
		String segmentMinRefKey = null;
		String segmentMaxRefKey = null;

		if (segmentIndexer != null) {
			// get min and max ref keys for the current indexer
			IndexSegmentInfo indexSegmentInfo = segmentIndexer.getSegmentInfo();

			if (indexSegmentInfo != null) {
				segmentMinRefKey = indexSegmentInfo.getSegmentMinRefKey();
				segmentMaxRefKey = indexSegmentInfo.getSegmentMaxRefKey();
			}
		}

		segmentIndexerInfos = logInfo.getSegmentIndexerInfos(segmentMinRefKey, segmentMaxRefKey);
		// A null range array counts as one indexer, which forces the sequential branch; for
		// example null gives 1 indexer and therefore 1 thread.
		int numberOfSegmentIndexers = segmentIndexerInfos != null ? segmentIndexerInfos.length : 1;

		// The stored segment set is cloned, so this indexer changes its own copy of what
		// getIndexSegmentsInfo returned.
		if (segmentsInfo == null) {
			isNew = true;
			segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbm.getId());
			if (segmentsInfo == null) {
				segmentsInfo = new IndexSegmentsInfo(lbm.getId());
			} else {
				segmentsInfo = (IndexSegmentsInfo) segmentsInfo.clone();
			}
		}

		IndexSegmentInfo segmentInfo = null;

		// Reusing the previous run's indexing info carries its counters and statistics over; only
		// a fresh info gets the mapper and loaded statistics.
		IndexingInfo segmentIndexingInfo = segmentIndexer != null ? segmentIndexer.getIndexingInfo() : null;
		LogIndexingStatistics logIndexingStatistics = null;

		if (segmentIndexingInfo == null) {
			segmentIndexingInfo = new IndexingInfo();
			segmentIndexingInfo.setSegmentsInfo(segmentsInfo);

			if (fileNamesMapper != null) {
				segmentIndexingInfo.setFileNamesMapper(fileNamesMapper);
			}

			logIndexingStatistics = LogIndexingStatistics.loadLogIndexingStatistics(lbmId);
			segmentIndexingInfo.setLogIndexingStatistics(logIndexingStatistics);
		}

		// Thread count is capped by the configured maximum. For example, max 4 with 6 ranges gives
		// 4 threads, max -1 with 6 ranges gives 6, and max 0 gives 0, which takes the sequential
		// branch.
		int numberOfThreads = (maxNumberOfThreads != -1) ? Math.min(maxNumberOfThreads, numberOfSegmentIndexers)
				: numberOfSegmentIndexers;

		// Every break out of this labeled block skips the thread pool and falls through to the
		// ratio and statistics update below.
		indexing: {
			if (numberOfThreads <= 1) {
				boolean resetCounters = false;

				indexingInfo.setSegmentsInfo(segmentsInfo);

				do {
					if (this.cancel)
						break indexing;

					// A null result means no segment is left to fill, which ends indexing.
					segmentInfo = segmentsInfo.nextSegmentInfo();

					if (segmentInfo == null)
						break indexing;

					// The first pass creates the indexer and shares this indexer's status. Later
					// passes only retarget it to the new segment, and from the second pass on they
					// reset counters.
					if (segmentIndexer == null) {
						segmentIndexer = new SegmentIndexer(this, segmentInfo);

						segmentIndexer.setAnalyzer(getAnalyzer());
						segmentIndexer.setSupportedTypesSet(getSupportedTypesSet());
						segmentIndexer.setStatus(getStatus());
						segmentIndexer.setUpdateDataSource(false);
						segmentIndexer.setIndexingRequest(getIndexingRequest());
						segmentIndexer.setIndexingInfo(segmentIndexingInfo);
					} else {
						segmentIndexer.setSegmentInfo(segmentInfo);
						segmentIndexer.setIndexingRequest(getIndexingRequest(), false, resetCounters);
					}

					segmentInfo.setTotalNumberOfSegments(segmentsInfo.getNumberOfSegments());
					segmentIndexer.setUpdateIndex(false);

					segmentIndexer.index();

					segmentIndexingInfo = segmentIndexer.getIndexingInfo();

					// mark as complete
					writeIndexCompleteFile();

					// A segment run ends the loop when all data is consumed, it failed or was
					// canceled, or it left no info. A cancel is passed up to the whole indexer.
					if (segmentIndexingInfo == null || segmentIndexingInfo.isAllDataConsumed()
							|| segmentIndexingInfo.isFailed() || segmentIndexingInfo.isCanceled()) {
						if (segmentIndexingInfo != null && segmentIndexingInfo.isCanceled()) {
							cancel();
						}

						// A failed delete request copies the failure to the caller's info and
						// returns at once, skipping the ratio and statistics updates.
						if (segmentIndexingInfo != null && this.request.isDoDelete() && segmentIndexingInfo.isFailed()
								&& segmentIndexingInfo.isFailToIndex()) {
							indexingInfo.setFailed();
							indexingInfo.setErrorMessage(segmentIndexingInfo.getErrorMessage());
							indexingInfo.setFailToIndex(true);
							return;
						}

						break indexing;
					}

					// The segment filled without consuming all data, so the ranges are fetched
					// again. If they now need more than one thread, the loop exits into the
					// threaded path below.
					resetCounters = true;

					segmentIndexerInfos = logInfo.getSegmentIndexerInfos(segmentMinRefKey, segmentMaxRefKey);
					numberOfSegmentIndexers = segmentIndexerInfos != null ? segmentIndexerInfos.length : 1;
					numberOfThreads = (maxNumberOfThreads != -1) ? Math
							.min(maxNumberOfThreads, numberOfSegmentIndexers) : numberOfSegmentIndexers;
				} while (numberOfThreads <= 1);

				// On reaching this point numberOfThreads exceeds 1, so segmentIndexerInfos holds
				// at least two ranges.
				getStatus().setStatusHandler(this);

				threadsUtilization = createThreadsUtilization(maxNumberOfThreads, segmentIndexerInfos, segmentIndexingInfo);
				if (threadsUtilization != null)
					threadsUtilization.run();

			} else {
				// The very first range query already needed several threads, so indexing goes
				// straight to the pool.
				getStatus().setStatusHandler(this);
				threadsUtilization = createThreadsUtilization(maxNumberOfThreads, segmentIndexerInfos,	segmentIndexingInfo);
				if (threadsUtilization != null)
					threadsUtilization.run();
			}
		}

		// The ratio is considered only when the segment set was loaded during this call.
		if (isNew) {
			updateInitialIndexToDataSizeRatio();
		}

		indexingInfo.setIndexingTime(System.currentTimeMillis());
		// Merges keys and failure into the caller's info, then drops daily index sizes before
		// saving the statistics.
		if (segmentIndexingInfo != null) {
			updateIndexingInfo(indexingInfo, segmentIndexingInfo);

			logIndexingStatistics = segmentIndexingInfo.getLogIndexingStatistics();

			if (logIndexingStatistics != null) {
				logIndexingStatistics.removeDailyIndexSizes();
				logIndexingStatistics.save();
			}
		}
	}

	/**
	 * Copies only non-null ref keys, so a segment with no keys never erases the caller's. Failure
	 * is copied only for delete requests that failed to index.
	 */
	protected void updateIndexingInfo(IndexingInfo indexingInfo, IndexingInfo segmentIndexingInfo) {
		if (indexingInfo != null && segmentIndexingInfo != null) {

			if (segmentIndexingInfo.getMinRefKey() != null)
				indexingInfo.setMinRefKey(segmentIndexingInfo.getMinRefKey());

			if (segmentIndexingInfo.getMaxRefKey() != null)
				indexingInfo.setMaxRefKey(segmentIndexingInfo.getMaxRefKey());

			if (this.request.isDoDelete() && segmentIndexingInfo.isFailed() && segmentIndexingInfo.isFailToIndex()) {
				indexingInfo.setFailed();
				indexingInfo.setErrorMessage(segmentIndexingInfo.getErrorMessage());
				indexingInfo.setFailToIndex(true);
			}
		}
	}

	/**
	 * Builds one runner per range, each with its own segment, job status and ref bounds, and
	 * queues them for a pool of numberOfThreads workers.
	 */
	protected ThreadsUtilization createThreadsUtilization(int maxNumberOfThreads,
			DefaultIndexingHelper.SegmentIndexerInfo[] segmentIndexerInfos, IndexingInfo segmentIndexingInfo) {
		
		int numberOfSegmentIndexers = segmentIndexerInfos.length;
		
		int numberOfThreads = (maxNumberOfThreads != -1) ? Math
				.min(maxNumberOfThreads, numberOfSegmentIndexers) : numberOfSegmentIndexers;

		// Zero ranges or a configured maximum of 0 yields null, and callers then skip running.
		if (numberOfThreads < 1) {
			return null;
		}
				
		if (writeToDebugLog) {
			debugLog.error("Running multi-threaded segment using " + numberOfThreads + " threads for following segments:");
			for(int i = 0; i < segmentIndexerInfos.length; i++){
				debugLog.error(segmentIndexerInfos[i]);
			}
		}
		
		OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
		
		// Segment ids in creation order; SegmentIndexerResourceConsumptionInfo releases finished
		// segments strictly in this order.
		ArrayList<String> sortedSegments = new ArrayList<String>();

		// The first range passes false to nextSegmentInfo and every later range passes true.
		boolean forceNext = false;
		
		for (int i = 0; i < segmentIndexerInfos.length; i++) {
			DefaultIndexingHelper.SegmentIndexerInfo segmentIndexerInfo = segmentIndexerInfos[i];

			IndexSegmentInfo segmentInfo = segmentsInfo.nextSegmentInfo(forceNext);

			if (segmentInfo.isNew()) {
				// will ensure that this segment is index in unique folder
				// (tmp) until a writer is closed
				// then segment folder can be renamed and used
				segmentInfo.setTemporary();
			}

			SegmentIndexer segmentIndexer = new SegmentIndexer(this, segmentInfo);

			segmentIndexer.setAnalyzer(getAnalyzer());
			segmentIndexer.setSupportedTypesSet(getSupportedTypesSet());

			// The status is stored on the range so getCurrentStatus can average it; each runner
			// reports there rather than to this indexer's status.
			JobStatus segmentIndexerJobStatus = new JobStatus();
			segmentIndexerInfo.setJobStatus(segmentIndexerJobStatus);
			segmentIndexer.setStatus(segmentIndexerJobStatus);

			segmentIndexer.setUpdateDataSource(false);
			segmentIndexer.setIndexingRequest(getIndexingRequest());
			segmentIndexer.setIndexingInfo(segmentIndexingInfo);
			segmentIndexer.setUpdateIndex(false);

			// The multi-threaded flag and the start and end refs limit this indexer to its own
			// range of data.
			segmentIndexer.setMultiThreadedIndexing(true);
			segmentIndexer.setMinCsDataRef(segmentIndexerInfo.getStartRef());
			segmentIndexer.setMaxCsDataRef(segmentIndexerInfo.getEndRef());

			SegmentIndexerRunner runner = new SegmentIndexerRunner(segmentIndexer);

			runner.status = new JobStatus();
			sortedSegments.add(segmentInfo.getSegmentId());

			q.push(runner);

			forceNext = true;

			// subsequent segments cannot use the same indexing info object
			// that has been already used by one of the segments.
			segmentIndexingInfo = new IndexingInfo();
			// Only the first runner gets the caller's info with mapper and statistics; later
			// runners get a fresh info holding just the shared segment set.
			segmentIndexingInfo.setSegmentsInfo(segmentsInfo);
		}

		// Example: 6 queued runners with a maximum of 4 gives 4 workers draining a queue of 6.
		ThreadsUtilization threadsUtilization = new ThreadsUtilization("indexer", numberOfThreads, q);		

		SegmentIndexerResourceConsumptionInfo info = new SegmentIndexerResourceConsumptionInfo(sortedSegments);
		
		threadsUtilization.setInfo(info);
		
		return threadsUtilization;
	}
	
	/**
	 * Shared monitor across runner threads that orders segment release by sortedSegments, using
	 * wait and notifyAll on this object.
	 */
	class SegmentIndexerResourceConsumptionInfo  extends ResourceConsumptionInfo {
		
		protected List<String> sortedSegments;
		
		public SegmentIndexerResourceConsumptionInfo(List<String> sortedSegments) {
			super();
			this.sortedSegments = sortedSegments;
		}

		/**
		 * Blocks until this indexer's segment heads the list. For example, with [s1, s2, s3], if
		 * s2 finishes first it waits; s1 is released and notifies; s2 wakes at the head and is
		 * released.
		 */
		public synchronized void updateLogIndexingInfo(SegmentIndexer indexer) {
			if (indexer == null)
				return;

			IndexSegmentInfo indexSegmentInfo = indexer.getSegmentInfo();

			if (indexSegmentInfo == null)
				return;

			String segmentId = indexSegmentInfo.getSegmentId();

			// An indexer without a segment id has nothing to order, so it only wakes the waiters.
			if (segmentId == null) {
				notifyAll();
				return;
			}

			while (sortedSegments != null && sortedSegments.size() > 0) {
				if (sortedSegments.get(0).equals(segmentId)) {
					if (writeToDebugLog)
						debugLog.error("Releasing segment indexer " + indexer.getSegmentInfo().getSegmentId());
					
					// Only the last remaining segment is left active to take further writes; each
					// earlier one is closed before saving.
					if (sortedSegments.size() == 1) {
						indexSegmentInfo.setActive();
					} else {
						indexSegmentInfo.close();
					}

					String segmentIndexDirectory = indexer.getDirectory();

					try {
						IndexSegmentInfo.saveIndexSegmentInfo(indexSegmentInfo, segmentIndexDirectory);
					} catch (Exception e) {
						log.error("Failed to save segment " + indexSegmentInfo, e);
					}

					// Directories whose names start with an underscore are renamed to the segment
					// id under the index directory.
					File segmentIndexDir = new File(segmentIndexDirectory);
					if (segmentIndexDir.getName().startsWith("_")) {
						File dir = new File(directory, segmentId);
						segmentIndexDir.renameTo(dir);
					}

					sortedSegments.remove(0);

					// Each ordered release updates the log manager and default searcher, so
					// searches see segments as they complete.
					updateFromIndexingInfo();

					notifyAll();

					return;
				} else {
					try {
						// If interrupted, the thread drops its own id so the segments behind it
						// are not blocked forever, then restores the interrupt flag.
						wait();
					} catch (InterruptedException e) {
						sortedSegments.remove(segmentId);
						notifyAll();
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
			
			// Reached when the list is empty or null, for example after releaseIndexer removed
			// this segment; nothing is saved.
			notifyAll();
		}

		/**
		 * Uses the outer indexer's indexingInfo and lbmId, not the segment's.
		 */
		protected void updateFromIndexingInfo() {
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);

			if (logManager != null) {
				logManager.updateFromIndexingInfo(indexingInfo);
			}

			SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
		}

		// remove segment from sorted list
		public synchronized void releaseIndexer(SegmentIndexer indexer) {
			// Removing a failed segment's id lets the segments queued behind it reach the head;
			// notifyAll makes the waiters recheck.
			if (indexer == null)
				return;

			IndexSegmentInfo indexSegmentInfo = indexer.getSegmentInfo();

			if (indexSegmentInfo == null)
				return;

			String segmentId = indexSegmentInfo.getSegmentId();

			if (segmentId != null && sortedSegments != null && sortedSegments.size() > 0) {
				for (int i = 0; i < sortedSegments.size(); i++) {
					if (sortedSegments.get(i).equals(segmentId)) {					
						sortedSegments.remove(i);
						break;
					}
				}
			}

			notifyAll();
		}
	}
	
	/**
	 * Queue entry that indexes one segment range and reports to the shared consumption info.
	 */
	class SegmentIndexerRunner implements ResourceConsumer {

		protected SegmentIndexer indexer;
		protected JobStatus status;

		public SegmentIndexerRunner(SegmentIndexer indexer) {
			this.indexer = indexer;
		}

		public void dispose() {
		}

		public void run(ResourceConsumptionInfo info) throws Exception {
			// The finally releases only when index or the ordered update threw, or the indexer is
			// null. Errors are logged and not rethrown.
			boolean doFinally = true;			
			try {
				if (indexer != null) {					
					if (writeToDebugLog)
						debugLog.error("Segment indexer " + indexer.getSegmentInfo().getSegmentId() + " started running");
					
					indexer.index();
					
					if (writeToDebugLog)
						debugLog.error("Segment indexer " + indexer.getSegmentInfo().getSegmentId() + " completed running");

					((SegmentIndexerResourceConsumptionInfo)info).updateLogIndexingInfo(indexer);
					
					doFinally = false;
				}
			} catch (Throwable e) {
				log.error("Error indexing log " + getIndexNameAndId(), e);

			} finally {
				if(doFinally)
					((SegmentIndexerResourceConsumptionInfo)info).releaseIndexer(indexer);				
			}
		}

		/**
		 * Stopping a runner cancels its segment indexer.
		 */
		public void stop() {
			if (indexer != null)
				indexer.cancel();
			
		}
	}


	/**
	 * Stores the index-to-data size ratio only when no logInfo file exists. For example, an index
	 * size of 300 against a data size of 1000 stores 0.3; a data size of 0 writes nothing.
	 */
	protected void updateInitialIndexToDataSizeRatio() {
		File logInfoFile = new File(this.directory, "logInfo");

		if (!logInfoFile.exists()) {
			IndexInformationQuery query = new IndexInformationQuery();
			query.disableAll();
			query.setIncludeDsSize(true);
			query.setIncludeIndexSize(true);
			IndexInformation indexInformation = DefaultIndexingHelper.getIndexInformation(this.lbmId, false, query);

			if (indexInformation != null) {
				long indexSize = indexInformation.getIndexSize();
				long dsSize = indexInformation.getDsSize();

				if (dsSize > 0L) {
					double ratio = (double) indexSize / (double) dsSize;

					Properties prop = new Properties();
					prop.setProperty("indexSize", String.valueOf(indexSize));
					prop.setProperty("dsSize", String.valueOf(dsSize));
					prop.setProperty("initialIndexToDataSizeRatio", String.valueOf(ratio));

					FileOutputStream out = null;
					try {
						out = new FileOutputStream(logInfoFile);
						prop.store(out, "indexMaxRefData");
					} catch (Exception e) {
						log.error("Failed to save initial index to data size ratio", e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								log.error("Failed to close output stream for file " + logInfoFile, e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stops the current segment indexer, then cancel cancels it and the thread pool as well.
	 */
	public void stop() {
		if (this.segmentIndexer != null)
			this.segmentIndexer.stop();

		cancel();
	}

	public void cancel() {
		if (this.segmentIndexer != null)
			this.segmentIndexer.cancel();

		if (threadsUtilization != null)
			threadsUtilization.stop();

		super.cancel();
	}

	/**
	 * With prepareOnly, the segment indexer and segment set are left as they are.
	 */
	public void clear(boolean prepareOnly) {
		super.clear(prepareOnly);

		if (prepareOnly)
			return;

		if (this.segmentIndexer != null)
			this.segmentIndexer.clear();

		this.segmentsInfo = null;
	}

	/**
	 * Updates every live segment with the shared indexer, collects segments to delete, saves the
	 * mapper, then removes the collected segment directories.
	 */
	protected int updateIndex() {

		lbmId = lbm.getId();

		if (this.segmentsInfo == null) {
			this.segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbm.getId());
			if (this.segmentsInfo == null) {
				this.segmentsInfo = new IndexSegmentsInfo(lbmId);
			} else {
				this.segmentsInfo = (IndexSegmentsInfo) this.segmentsInfo.clone();
			}
		}

		IndexSegmentInfo segmentInfo = null;

		IndexingInfo segmentIndexingInfo = new IndexingInfo();

		if (this.fileNamesMapper != null) {
			segmentIndexingInfo.setFileNamesMapper(this.fileNamesMapper);
		}
		
		if(RUN_DUP_INDEX_FIX) {
			if(fileNamesMapper != null) {
				if(fileNamesMapper.isStorageLbm())
					DefaultIndexingHelper.removeDuplicatedIndex(lbm, segmentsInfo, fileNamesMapper);
			}
		}
		
		File maintainIndexFile = null;

		// An existing maintenance file turns the request into a delete; the finally below removes
		// the file.
		if (MARK_INDEX_FOR_MAINTENANCE) {
			maintainIndexFile = getIndexMaintenanceFile();

			if (maintainIndexFile.exists()) {
				getIndexingRequest().setDoDelete(true);
			}
		}

		LogIndexingStatistics logIndexingStatistics = LogIndexingStatistics.loadLogIndexingStatistics(lbmId);

		segmentIndexingInfo.setLogIndexingStatistics(logIndexingStatistics);

		List segmentInfosList = this.segmentsInfo.getAllSegmentInfosList();

		// segments to delete
		List<String> segmentIdsToDelete = new LinkedList<String>();

		if (segmentInfosList != null) {
			try {
				for (int i = 0; i < segmentInfosList.size(); i++) {
					segmentInfo = (IndexSegmentInfo) segmentInfosList.get(i);

					// Marked segments are deleted if forced or if canDeleteIndexSegment returns 0
					// for their update date; otherwise they, like error segments, are skipped.
					if (segmentInfo.isMarkedForDeletion()) {

						if (segmentInfo.isForceDeletion()
								|| DefaultIndexingHelper.canDeleteIndexSegment(segmentInfo.getSegmentUpdateDate()) == 0) {
							segmentIdsToDelete.add(segmentInfo.getSegmentIdAsString());
						}

						continue;
					} else if (segmentInfo.isError()) {
						continue;
					}

					if (this.segmentIndexer == null) {
						this.segmentIndexer = new SegmentIndexer(this, segmentInfo);

						this.segmentIndexer.setAnalyzer(getAnalyzer());
						this.segmentIndexer.setSupportedTypesSet(getSupportedTypesSet());
						this.segmentIndexer.setStatus(getStatus());
						this.segmentIndexer.setUpdateDataSource(false);
						this.segmentIndexer.setIndexingRequest(getIndexingRequest());
						this.segmentIndexer.setIndexingInfo(segmentIndexingInfo);
					} else {
						this.segmentIndexer.setSegmentInfo(segmentInfo);
						this.segmentIndexer.setIndexingRequest(getIndexingRequest(), false);
					}

					// Any non-OK result returns at once without deleting anything, though the
					// finally still removes the maintenance file.
					int currSegmentIndexUpdateResult = this.segmentIndexer.updateSegmentIndex();

					if (currSegmentIndexUpdateResult != UPDATE_INDEX_RESULT_OK) {
						return currSegmentIndexUpdateResult;
					}

					segmentIndexingInfo = this.segmentIndexer.getIndexingInfo();

					// segment left with no documents: delete it now or mark it
					// for later deletion

					if (segmentIndexingInfo != null && segmentIndexingInfo.getNumberOfDocumentsAfterIndexing() == 0) {
						// A result of 0 deletes the segment now. Any other result marks it with
						// the current time, and 2 also forces deletion on a later pass.
						long current = System.currentTimeMillis();
						int canDeleteSegmentResult = DefaultIndexingHelper.canDeleteIndexSegment(current);

						if (canDeleteSegmentResult == 0) {
							segmentIdsToDelete.add(segmentInfo.getSegmentIdAsString());
						} else {
							if (!segmentInfo.isMarkedForDeletion()) {
								segmentInfo.setMarkedForDeletion();
								if (canDeleteSegmentResult == 2) {
									segmentInfo.setForceDeletion(true);
								}
								
								segmentInfo.setSegmentUpdateDate(current);

								String segmentId = segmentInfo.getSegmentId();
								String dir = null;
								// A null id or segment "0" lives in the index root directory
								// itself.
								if (segmentId == null || segmentId.equals("0"))
									dir = directory;
								else {
									dir = new File(directory, segmentInfo.getSegmentId()).getAbsolutePath();
								}

								try {
					                IndexSegmentInfo.saveIndexSegmentInfo(segmentInfo, dir);
								} catch (Exception e) {
									log.error("Failed to save segment " + segmentInfo, e);
								}
							}
						}
					}
				}

				// A delete request whose log data no longer matches the index reports a reader
				// error.
				if (this.request.isDoDelete()) {
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);

					if (logInfo != null) {
						if (logInfo.isIndexingMismatchWithData()) {
							return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
						}
					}
				}
			} finally {
				if (maintainIndexFile != null && maintainIndexFile.exists()) {
					maintainIndexFile.delete();
				}
			}

			if (segmentInfo != null && !segmentInfo.isClosed() && segmentIndexer != null) {
				this.segmentIndexer.setUpdateIndex(false);
			}

			// A failed mapping save returns an error after stale documents are already removed
			// from the mapper.
			if (this.fileNamesMapper != null && segmentIndexingInfo != null) {
				this.fileNamesMapper.removeStaleDocuments(segmentIndexingInfo.getRemovedFileNames());
				this.fileNamesMapper.updateMapper(segmentIndexingInfo.getMetaDataToDataSource());
				boolean success = this.fileNamesMapper.saveFileNamesMapping();

				if (!success) {
					return UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR;
				}
			}

			// Deletions happen only when the default searcher is a MultiSegmentIndexSearcher; each
			// segment's reader is closed before its directory is deleted.
			SearcherWrapper searcherWrapper = null;
			try {
				searcherWrapper = SearchEngineManager.getInstance().getDefaultSearcherWrapper(lbm.getId());

				if (searcherWrapper != null) {
					
					IndexSearcherWrapper searcher = (IndexSearcherWrapper) searcherWrapper
					.getSearcher();
					
					if (searcher instanceof MultiSegmentIndexSearcher) {
						MultiSegmentIndexSearcher multiSegmentSearcher = (MultiSegmentIndexSearcher) searcher;

						for (int i = 0; i < segmentIdsToDelete.size(); i++) {
							String segmentId = segmentIdsToDelete.get(i);						

							IndexSearcherWrapper segmentSearcher = multiSegmentSearcher.getIndexSearcher(segmentId);

							boolean segmentSearcherExists = segmentSearcher != null;
							boolean segmentSearcherClosed = true;

							if (segmentSearcher != null) {
								IndexReader indexReader = segmentSearcher.getIndexReader();

								if (indexReader != null) {
									try {
										indexReader.close();
										segmentSearcherClosed = true;
									} catch (Exception e) {
										log.error("Failed to close segment reader " + segmentId + " for "
												+ lbm.getId(), e);
									}
								}
							}

							if (!segmentSearcherExists || segmentSearcherClosed) {
								File segmentDir = null;
								try {
									String indexDirectory = DefaultIndexingHelper.getIndexDirectory(lbm.getId(),
											segmentId);
									segmentDir = new File(indexDirectory);

									AuditManager.getInstance().write(
											new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext
													.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE",
													"Removing empty index segment " + segmentId + " of "
															+ getIndexNameAndId(), lbm));

									// Segment "0" is the root index directory, so it goes through
									// the four-argument deleteFile rather than the plain one.
									if (segmentId != null && segmentId.equals("0"))
										FileUtil.deleteFile(segmentDir, false, null, false);
									else
										FileUtil.deleteFile(segmentDir);

								} catch (Exception e) {
									log.error("Failed to remove index for " + segmentDir, e);
								}
							}
						}
					}
				}
			} finally {
				// The searcher wrapper is released even when a deletion fails.
				if (searcherWrapper != null) {
					SearchEngineManager.getInstance().releaseDefaultSearcherWrapper(searcherWrapper);
				}
			}

			SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
		}

		return UPDATE_INDEX_RESULT_OK;
	}

	public IndexSegmentsInfo getSegmentsInfo() {
		return this.segmentsInfo;
	}

	public void setSegmentsInfo(IndexSegmentsInfo segmentsInfo) {
		this.segmentsInfo = segmentsInfo;
	}

	/**
	 * Averages the range percents, counting negative values as 0 but still dividing by every
	 * range. For example, 40, 60 and -1 give 100/3, reported as 33%. Returns null when there are
	 * no ranges.
	 */
	public String getCurrentStatus() {
		if (segmentIndexerInfos != null && segmentIndexerInfos.length > 0) {

			double totalPercent = 0;
			for (int i = 0; i < segmentIndexerInfos.length; i++) {
				JobStatus segmentStatus = segmentIndexerInfos[i].getJobStatus();

				if (segmentStatus != null) {
					double segmentPercent = segmentStatus.getCurrentPercent();

					if (segmentPercent >= 0) {
						totalPercent += segmentPercent;
					}
				}
			}

			totalPercent = totalPercent / (double) segmentIndexerInfos.length;

			if (totalPercent > 100)
				totalPercent = 100;

			return "Indexing " + this.getIndexName() + " (" + (int) totalPercent + "%)";
		}

		return null;
	}

	/**
	 * Position and size are not tracked here; the methods report 0.
	 */
	public long getPosition() {
		return 0;
	}

	public long getTotalSize() {
		return 0;
	}

	public double getPrecentPosition() {
		return 0;
	}
	
}
