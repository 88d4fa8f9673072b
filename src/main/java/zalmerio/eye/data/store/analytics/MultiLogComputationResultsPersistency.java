/*
 * Groups log computation results into one stored block and turns that block into bytes and back.
 * canAddData refuses an item unless its start and read times fall in the same block-span step as
 * the block's earliest ones. addData then either merges the item into the last stored entry, when
 * both fall in the same aggregation step, or appends it as a new entry. The write methods emit
 * either one object stream or two gzip-compressed arrays, one of truncated and one of full
 * results. read rebuilds the list through a block filter. The anchors currentMinTime and
 * currentReadTime are shared between the add path and the window check, and init seeds them from
 * the block's own times.
 */
package zalmerio.eye.data.store.analytics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.SubjectComputationResults;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockFilter;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.util.DateUtil;

/**
 * This is a multi-data persistency for log computation results
 *
 */
public class MultiLogComputationResultsPersistency extends MultiPersistable {

	private static final long serialVersionUID = -3712477054142786258L;

	/**
	 * If the agg type is null, it's a non-aggregation computation
	 */
	protected String aggType = null;

	protected long steps;
	protected String sourceDataRefKey;

	protected String objectType;
	
	/**
	 * Calendar handed to DateUtil.getStartTimeByStep for block-span stepping;
	 * canAddLogComputationResultsPersistency recreates it if it is null.
	 */
	protected Calendar cal;
	
	/**
	 * Merge step for items with no aggregation type: 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	protected long TIME_INTERVAL_FOR_NON_AGG_COMPUTATION_RESULTS = 60 * 60 * 1000;
		
	/**
	 * Read block time span of computation results, 1d unless configured.
	 */
	protected String AGG_COMPUTATION_RESULTS_READ_BLOCK_TIME_SPAN_STR =
		Configuration.getInstance().getPropertiesManager().getProperty("data.store.aggCopmutationResultsReadBlockTimeSpan", "1d");
	
	/**
	 * Default read block time span of computation results, 1h unless configured.
	 */
	protected String DEFAULT_COMPUTATION_RESULTS_READ_BLOCK_TIME_SPAN_STR = 
		Configuration.getInstance().getPropertiesManager().getProperty("data.store.defaultCopmutationResultsReadBlockTimeSpan", "1h");

	/**
	 *  Read block time span parsed from a descriptive interval, e.g: 1d, 2d, 7d etc
	 */
	protected long computationResultsReadBlockTimeSpan = -1;
	
	/**
	 * Step start of currentMinTime under the block span, recomputed on every window check; -1
	 * means no anchor, so the start-time check is skipped.
	 */
	protected long firstComputationResultsBlockDataStartTime = -1;

	/**
	 * Earliest data start time seen in this block, or -1 before init or the first add; it anchors
	 * the window that canAddData enforces.
	 */
	protected long currentMinTime = -1;
	
	
	
	/**
	 * Step start of currentReadTime under the block span; -1 disables the read-time check.
	 */
	protected long firstComputationResultsBlockDataReadTime = -1;

	/**
	 * Earliest read time seen in this block, or -1 before init or the first add.
	 */
	protected long currentReadTime = -1;

	/**
	 * Parses the block span from the aggregation span property (default "1d") with
	 * DateUtil.getDescriptiveTimeInterval; the span stays -1 only if that string is null.
	 */
	public MultiLogComputationResultsPersistency(String objectType) {
		super();
		this.objectType = objectType;
		cal = Calendar.getInstance();
		
		if (AGG_COMPUTATION_RESULTS_READ_BLOCK_TIME_SPAN_STR != null){
			computationResultsReadBlockTimeSpan = 
			DateUtil.getDescriptiveTimeInterval(AGG_COMPUTATION_RESULTS_READ_BLOCK_TIME_SPAN_STR);
		}
		
	}
	
	/**
	 * Seeds both window anchors from the block's own data start and read times, so a block filled
	 * before this call limits later additions to its existing window; call it before canAddData on
	 * such a block.
	 */
	public void init(){	
		currentMinTime = getDataStartTime();
		currentReadTime = getReadTime();
	}

	public final static byte MULTI_LOG_COMPUTATION_RESULTS_PERSISTENCY_VERSION_1 = 1;
	public final static byte MULTI_LOG_COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION = 1;
	
	/**
	 * writeVersion stamps this value, and read decodes only payloads that carry VERSION_1.
	 */
	@Override
	protected void setCurrentVersion() {
		this.version = MULTI_LOG_COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION;
	}

	/**
	 * Other Persistable types are ignored silently. After merging or appending, the block's start
	 * time can only move earlier and its end time only later, while timeZone follows the most
	 * recently added item.
	 */
	public void addData(Persistable data){
		if (!(data instanceof LogComputationResultsPersistency)){
			return;
		}
		
		addLogComputationResultsPersistency((LogComputationResultsPersistency)data);
		
		// A start time of -1 means the block holds nothing yet, so the first item's start is taken
		// as is.
		if (getDataStartTime() == -1 || data.getDataStartTime() < getDataStartTime()){
			this.setDataStartTime(data.getDataStartTime());
		}
		
		if (data.getDataEndTime() > this.getDataEndTime()){
			this.setDataEndTime(data.getDataEndTime());
		}
		
		timeZone = data.getTimeZone();
	}
	
	/**
	 * The superclass decides first; log computation items must also pass the time-window check,
	 * while other types get the superclass answer unchanged.
	 */
	public boolean canAddData(Persistable data){
		boolean canAddData = super.canAddData(data);
		
		if (!(data instanceof LogComputationResultsPersistency)){
			return canAddData;
		}
		
		if (canAddData){
			canAddData = canAddLogComputationResultsPersistency((LogComputationResultsPersistency)data);
		}
		
		return canAddData;
	}
	
	/**
	 * When false, canAddLogComputationResultsPersistency accepts every item without checking the
	 * window.
	 */
	boolean limitBlockTimeInterval = true;
	
	/**
	 * Both anchors are recomputed on each call from the current minimum times. The item is then
	 * refused unless its start time and its read time, each passed through
	 * DateUtil.getStartTimeByStep with the block span, equal the anchors' step values. A check
	 * whose anchor is -1 is skipped, so an empty block that was never initialised accepts
	 * anything.
	 */
	protected boolean canAddLogComputationResultsPersistency(LogComputationResultsPersistency logComputationResultsPersistency) {
		if (limitBlockTimeInterval){
			if (cal == null){
				cal = Calendar.getInstance();
			}
			
			if (currentMinTime != -1){
				firstComputationResultsBlockDataStartTime = 
					DateUtil.getStartTimeByStep(
							currentMinTime, 
							computationResultsReadBlockTimeSpan, 
							cal);
			}
			if (currentReadTime != -1){
				firstComputationResultsBlockDataReadTime = 
					DateUtil.getStartTimeByStep(
							currentReadTime, 
							computationResultsReadBlockTimeSpan, 
							cal);		
			}
			
			if (firstComputationResultsBlockDataStartTime != -1){
				long logRecordPersistencyDataStartTime = logComputationResultsPersistency.getDataStartTime();
				long logRecordPersistencyDataStartTimeByStep = 
					DateUtil.getStartTimeByStep(
							logRecordPersistencyDataStartTime, 
							computationResultsReadBlockTimeSpan, 
							cal);		
				
				if (logRecordPersistencyDataStartTimeByStep != 
					firstComputationResultsBlockDataStartTime){
					// Diagnostic output only, controlled by the print flag; the refusal happens
					// either way.
					if (print){
						System.out.println("Cannot add log computation results persistency: block data start time = " + 
								new Date(firstComputationResultsBlockDataStartTime) + 
								", computation results data start time = " +  new Date(logRecordPersistencyDataStartTimeByStep)
								+	", data size = " + getDataSize());			
					}
					return false;
				}
			}
			
			if (firstComputationResultsBlockDataReadTime != -1){
				long logRecordPersistencyDataReadTime = logComputationResultsPersistency.getReadTime();
				long logRecordPersistencyDataReadTimeByStep = 
					DateUtil.getStartTimeByStep(
							logRecordPersistencyDataReadTime, 
							computationResultsReadBlockTimeSpan, 
							cal);	
				
				if (logRecordPersistencyDataReadTimeByStep != 
					firstComputationResultsBlockDataReadTime){
					if (print){
						System.out.println("Cannot add log computation results persistency: block data read time = " + 
								new Date(firstComputationResultsBlockDataReadTime) + 
								", computation results data read time = " +  new Date(logRecordPersistencyDataReadTimeByStep)
								+	", data size = " + getDataSize());				
					}
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * The merge step comes from ComputationExecutionManager for the item's aggregation type, or is
	 * one hour when there is none. An item with no results is ignored entirely, timeZone included.
	 * The item's stepped start and read times are compared with those of the last stored entry: if
	 * either differs, the item becomes a new entry; otherwise its results are merged into that
	 * entry.
	 */
	protected void addLogComputationResultsPersistency(LogComputationResultsPersistency logComputationResultsPersistency) {
		long aggStep = TIME_INTERVAL_FOR_NON_AGG_COMPUTATION_RESULTS; 
		
		if (logComputationResultsPersistency.getAggType() != null){
			aggStep = ComputationExecutionManager.getTimeIntervalByAggType(logComputationResultsPersistency.getAggType());
		}

		ComputationResults dataCompResults = logComputationResultsPersistency.getComputationResults();
		if (dataCompResults == null){
			return;
		}

		long startTime = logComputationResultsPersistency.getDataStartTime();
		long dataStartTimeByStep = -1;
		// When the step lookup returns -1 both stepped values stay -1, the append condition can
		// only hold for an empty block, and later items are always merged into the last entry.
		if (aggStep != -1){
			dataStartTimeByStep = DateUtil.getStartTimeByStep(startTime, aggStep);
		}

		long readTime = logComputationResultsPersistency.getReadTime();
		long dataReadTimeByStep = -1;
		if (aggStep != -1){
			dataReadTimeByStep = DateUtil.getStartTimeByStep(readTime, aggStep);
		}

		long lastStartTimeByStep = -1;
		long lastReadTimeByStep = -1;

		// The cast relies on every stored persistable being a LogComputationResultsPersistency,
		// which addData ensures for items added through it.
		LogComputationResultsPersistency last = (LogComputationResultsPersistency)getLastPersistable();
		ComputationResults lastCompResults = null;
		if (last != null){
			lastCompResults = last.getComputationResults();
			if (lastCompResults != null){
				// The last entry's results are refreshed and flattened before they are merged with
				// the new data.
				lastCompResults.updateData();
				updateComputationResult(lastCompResults);

				// If the last entry has no results these step values stay -1, so any item with
				// real stepped times is appended instead of merged.
				lastStartTimeByStep = DateUtil.getStartTimeByStep(last.getDataStartTime(), aggStep);
				lastReadTimeByStep = DateUtil.getStartTimeByStep(last.getReadTime(), aggStep);			
			}
		}

		if (last == null ||

				(
						(dataStartTimeByStep != -1 && (dataStartTimeByStep != lastStartTimeByStep)) ||
						(dataReadTimeByStep != -1 && (dataReadTimeByStep != lastReadTimeByStep))  
				)
		){
			current = logComputationResultsPersistency;
			addPersistable(current);
			
			currentMinTime = logComputationResultsPersistency.getDataStartTime();
			currentReadTime = logComputationResultsPersistency.getReadTime();
		}
		else {
			if (lastCompResults != null){
				// The merged object replaces the last entry's results, and the entry also takes
				// the item's time zone, aggregation type and source key.
				lastCompResults = lastCompResults.mergeResults(new ComputationResults[]{dataCompResults}, true, true);
				last.setComputationResults(lastCompResults);
				last.setTimeZone(logComputationResultsPersistency.getTimeZone());
				last.setAggType(logComputationResultsPersistency.getAggType());
				last.setSourceDataRefKey(logComputationResultsPersistency.getSourceDataRefKey());			

				// Writes the updated entry back at the final index, the same slot
				// getLastPersistable returned.
				this.setPersistable(getLength()-1, last);
			}
		}
		
		// Keeps the anchors at the minimum seen, so they never move later than the earliest start
		// and read time added.
		if (currentMinTime == -1 || startTime < currentMinTime){
			currentMinTime = startTime;
		}
		if (currentReadTime == -1 || readTime < currentReadTime){
			currentReadTime = readTime;
		}
		
		timeZone = logComputationResultsPersistency.getTimeZone();
	}

	/**
	 *  Replaces subject computation results among the members of log computation
	 *  results with their own member results.
	 *  
	 * @param compResults
	 */
	protected static void updateComputationResult(ComputationResults compResults){
		if (compResults == null || !(compResults instanceof LogComputationResults)){
			return;
		}

		LogComputationResults logResults = (LogComputationResults)compResults;
		ComputationResults[] memberResults = logResults.getMembersResults();
		ArrayList results = new ArrayList();

		if (memberResults == null || memberResults.length == 0){
			return;
		}

		for (int i = 0; i < memberResults.length; i++){
			if (memberResults[i] instanceof SubjectComputationResults){
				SubjectComputationResults subjCompResults = (SubjectComputationResults)memberResults[i];
				ComputationResults[] knowledgeResults = subjCompResults.getMembersResults();
				for (int j = 0; j < knowledgeResults.length; j++){
					results.add(knowledgeResults[j]);
				}
			}
			else {
				results.add(memberResults[i]);
			}
		}

		logResults.setMemberResults(results);
	}

	/**
	 * Factory hook so that block-level info is the computation-specific type, which
	 * updatePersistentDataInfo then fills with the block span.
	 */
	protected MultiPersistentDataInfo createMultiPersistentDataInfo(long lastReadTime, byte[] bytes, 
			long totalDataLength, long startTime, long endTime){
		return new MultiComputationResultsPersistentDataInfo(lastReadTime, bytes, totalDataLength, startTime, endTime);
	}

	/**
	 * Some new info added to computation results persistent data info
	 * (e.g: computationResultsReadBlockTimeSpan)
	 * 
	 */
	@Override
	protected void updatePersistentDataInfo(PersistentDataInfo persistentDataInfo){
		super.updatePersistentDataInfo(persistentDataInfo);

		if (persistentDataInfo instanceof MultiComputationResultsPersistentDataInfo){
			MultiComputationResultsPersistentDataInfo multiPersistentDataInfo =
				(MultiComputationResultsPersistentDataInfo)persistentDataInfo;
			multiPersistentDataInfo.setComputationResultsBlockTimeSpan(computationResultsReadBlockTimeSpan);
		}		
	}

	@Override
	public FilePersistable getPersistable() {
		if (objectType == null){
			return null;
		}
		else if (objectType.equals("Log")){
			return new LogComputationResultsPersistency();
		}
		else if (objectType.equals("Host")){
			return new HostComputationResultsPersistency();
		}

		return null;
	}

	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		if (persistables == null || persistables.size() <= 0){
			return null;
		}

		FilePersistable persistable = null;
		long totalDataLength = 0;
		long lastReadTime = 0;
		PersistentDataInfo info = null;
		PersistentDataInfo multiInfo = null;
		long startTime = -1;
		long endTime = -1;

		writeVersion(out);	
		out.writeInt(persistables.size());
		
		java.util.ArrayList infos = new java.util.ArrayList();

		for (int i = 0; i < persistables.size(); i++){
			persistable = persistables.get(i);

			if (persistable.getReadTime() > lastReadTime){
				lastReadTime = persistable.getReadTime();
			}

			info = persistable.write(out, request);
			infos.add(info);

			long time = info.getDataStartTime();
			if (startTime == -1 || time < startTime){
				startTime = time;
			}
			if (time > endTime){
				endTime = time;
			}

			totalDataLength += info.getDataLength();
		}

		multiInfo = createMultiPersistentDataInfo(lastReadTime, null, totalDataLength, startTime, endTime);
		((MultiPersistentDataInfo)multiInfo).setInfos(infos);

		// Keeps the original block id on rewrite; -1 means there was none.
		if (getOrgBlockId() != -1){
			multiInfo.setBlockId(getOrgBlockId());
		}
		// This only ever clears the ordered flag; otherwise the info's default is left in place.
		if (!isOrdered()){
			multiInfo.setOrdered(false);
		}

		updatePersistentDataInfo(multiInfo);
		return multiInfo;
	}


	/**
	 * Chooses which of the two-array write variants write() uses.
	 */
	protected boolean writeActualDataSize = false;	

	protected boolean print = false;


	/**
	 * Writes truncated and full computation results as two compressed byte arrays,
	 * with or without recording each persistable's actual data size.
	 */
	public PersistentDataInfo write() throws Exception {
		if (writeActualDataSize){
			return writeWithActualDataSize();
		}
		else {
			return writeWithoutActualDataSize();
		}
	}


	/**
	 * Two passes over the same list, each into its own gzip-compressed object stream with a
	 * version-and-count header. Only the truncated pass collects infos, lengths and counts; the
	 * full pass just writes. Both arrays keep list order, so entry i of each matches infos[i].
	 */
	protected PersistentDataInfo writeWithoutActualDataSize() throws Exception {
		if (persistables == null || persistables.size() <= 0){
			return null;
		}

		ObjectOutputStream bytesObjectOutTruncatedResults = null;
		ObjectOutputStream bytesObjectOutFullResults = null;
		java.io.ByteArrayOutputStream bytesOutTruncatedResults = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream bytesOutFullResults = new java.io.ByteArrayOutputStream();

		long totalDataLength = 0;
		int totalDataCount = 0;
		long lastReadTime = 0;
		LogComputationResultsPersistency persistable = null;
		PersistentDataInfo info = null;	
		MultiPersistentDataInfo multiInfo = null;
		byte[] bytesTruncated = null;
		byte[] bytesFull = null;
		PersistableWriteRequest request = null;

		java.util.ArrayList infos = new java.util.ArrayList();	

		request = createWriteRequest();
		
		try{
			bytesObjectOutTruncatedResults = new ObjectOutputStream(
					new java.util.zip.GZIPOutputStream(bytesOutTruncatedResults));
			writeVersion(bytesObjectOutTruncatedResults);

			bytesObjectOutTruncatedResults.writeInt(persistables.size());

			for (int i = 0; i < persistables.size(); i++){
				persistable = (LogComputationResultsPersistency)persistables.get(i);

				if (persistable.getReadTime() > lastReadTime){
					lastReadTime = persistable.getReadTime();
				}

				info = persistable.writeTruncated(bytesObjectOutTruncatedResults, request);
				infos.add(info);

				totalDataLength += info.getDataLength();
				totalDataCount += info.getDataCount();
			}

		} finally {
			if (bytesObjectOutTruncatedResults != null){
				try {
					bytesObjectOutTruncatedResults.close();
				}
				catch (Exception e){
					e.printStackTrace();
				}
				bytesObjectOutTruncatedResults = null;
			}
		}
		
		// The bytes are taken only after close, which finishes the gzip stream; reading them
		// earlier would leave the compressed data incomplete.
		bytesTruncated = bytesOutTruncatedResults.toByteArray();

		try {			
			bytesObjectOutFullResults = new ObjectOutputStream(
					new java.util.zip.GZIPOutputStream(bytesOutFullResults));			
			writeVersion(bytesObjectOutFullResults);

			bytesObjectOutFullResults.writeInt(persistables.size());
						
			for (int i = 0; i < persistables.size(); i++){
				persistable = (LogComputationResultsPersistency)persistables.get(i);				
				persistable.writeFull(bytesObjectOutFullResults, request);
			}
		
		} finally {
			if (bytesObjectOutFullResults != null){
				try {
					bytesObjectOutFullResults.close();
				}
				catch (Exception e){

				}
				bytesObjectOutFullResults = null;
			}
		}
		bytesFull = bytesOutFullResults.toByteArray();
	
		// Uses the block's tracked start and end times rather than recomputing them from the
		// element infos.
		multiInfo = createMultiPersistentDataInfo(lastReadTime, null, totalDataLength,
				getDataStartTime(), getDataEndTime());

		
		// Index 0 holds the truncated results and index 1 the full results.
		multiInfo.setMultiBytes(new byte[][]{bytesTruncated, bytesFull});
		multiInfo.setDataCount(totalDataCount);
		multiInfo.setInfos(infos);
		multiInfo.setLastReadTime(lastReadTime);

		if (getOrgBlockId() != -1){
			multiInfo.setBlockId(getOrgBlockId());
		}
		if (!isOrdered()){
			multiInfo.setOrdered(false);
		}

		updatePersistentDataInfo(multiInfo);
		return multiInfo;
	}


	/**
	 * Writes both streams uncompressed so each element's byte count can be measured as a
	 * ByteArrayOutputStream size difference, then gzips each whole array. Example: size 100 before
	 * an element and 340 after its flush records 240 bytes. The recorded sizes are therefore
	 * uncompressed sizes.
	 */
	protected PersistentDataInfo writeWithActualDataSize() throws Exception {
		if (persistables == null || persistables.size() <= 0){
			return null;
		}
	
		ObjectOutputStream bytesObjectOutTruncatedResults = null;
		ObjectOutputStream bytesObjectOutFullResults = null;
		java.io.ByteArrayOutputStream bytesOutTruncatedResults = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream bytesOutFullResults = new java.io.ByteArrayOutputStream();

		long totalDataLength = 0;
		int totalDataCount = 0;
		long lastReadTime = 0;
		LogComputationResultsPersistency persistable = null;
		ComputationResultsPersistencyDataInfo info = null;	
		MultiPersistentDataInfo multiInfo = null;
		byte[] bytesTruncated = null;
		byte[] bytesFull = null;
		PersistableWriteRequest request = null;

		java.util.ArrayList infos = new java.util.ArrayList();		

		request = createWriteRequest();

		try{
			// The ObjectOutputStream constructor already writes a stream header, so
			// previousFullSize is measured after that header.
			bytesObjectOutTruncatedResults = new ObjectOutputStream(bytesOutTruncatedResults);
			bytesObjectOutFullResults = new ObjectOutputStream(bytesOutFullResults);		

			int previousFullSize = bytesOutFullResults.size();

			writeVersion(bytesObjectOutTruncatedResults);
			writeVersion(bytesObjectOutFullResults);

			//Only write the count here
			bytesObjectOutTruncatedResults.writeInt(persistables.size());
			// Flushing pushes buffered data into the byte array; without it the size differences
			// would miss buffered bytes.
			bytesObjectOutTruncatedResults.flush();

			bytesObjectOutFullResults.writeInt(persistables.size());

			bytesObjectOutFullResults.flush();
			
			// These header byte counts are only printed, not stored.
			int currentFullSize = bytesOutFullResults.size();
			int bytesWritten = (currentFullSize - previousFullSize);	
			System.out.println("Multi - Previous size: " + previousFullSize + " , current size: " + currentFullSize + 
					", bytes written: " + bytesWritten);		
					
			for (int i = 0; i < persistables.size(); i++){
				persistable = (LogComputationResultsPersistency)persistables.get(i);

				if (persistable.getReadTime() > lastReadTime){
					lastReadTime = persistable.getReadTime();
				}

				int previousSize = bytesOutTruncatedResults.size();
				// The cast requires writeTruncated to return a
				// ComputationResultsPersistencyDataInfo, which carries the two size fields set
				// below.
				info = (ComputationResultsPersistencyDataInfo)persistable.writeTruncated(bytesObjectOutTruncatedResults, request);
				bytesObjectOutTruncatedResults.flush();
				int currentSize = bytesOutTruncatedResults.size();
				int truncatedBytesWritten = (currentSize - previousSize);

				previousSize = bytesOutFullResults.size();
				persistable.writeFull(bytesObjectOutFullResults, request);
				// The flush is needed before reading the size, as for the truncated stream above.
				bytesObjectOutFullResults.flush();
				currentSize = bytesOutFullResults.size();
				int fullBytesWritten = (currentSize - previousSize);

				System.out.println("Previous size: " + previousSize + " , current size: " + currentSize + 
						", bytes written: " + fullBytesWritten);

				info.setDataSizeOfTruncatedCompResults(truncatedBytesWritten);
				info.setDataSizeOfFullCompResults(fullBytesWritten);

				infos.add(info);

				totalDataLength += info.getDataLength();
				totalDataCount += info.getDataCount();
			}

		} finally {
			if (bytesObjectOutTruncatedResults != null){
				try {
					bytesObjectOutTruncatedResults.close();
				}
				catch (Exception e){}
				bytesObjectOutTruncatedResults = null;
			}
			
			if (bytesObjectOutFullResults != null){
				try {
					bytesObjectOutFullResults.close();
				}
				catch (Exception e){}
				bytesObjectOutFullResults = null;
			}
		}

		bytesTruncated = bytesOutTruncatedResults.toByteArray();
		bytesFull = bytesOutFullResults.toByteArray();

		//Now compress data
		java.util.zip.GZIPOutputStream gzipOut = null;
		java.io.ByteArrayOutputStream gzipBytesOut = new java.io.ByteArrayOutputStream();

		// If compression fails the method returns null, and no info is produced for the block.
		try{
			gzipOut = new java.util.zip.GZIPOutputStream(gzipBytesOut);	
			gzipOut.write(bytesTruncated);
		}
		catch (IOException e){
			log.error("Failed to write compressed truncated computation results bytes", e);
			return null;
		}
		finally {
			if (gzipOut != null){
				try {
					gzipOut.close();
				}
				catch (IOException e){}
			}
		}

		bytesTruncated = gzipBytesOut.toByteArray();

		// Uses a fresh buffer so the full array does not follow the truncated bytes.
		gzipBytesOut = new java.io.ByteArrayOutputStream();
		try{
			gzipOut = new java.util.zip.GZIPOutputStream(gzipBytesOut);	
			gzipOut.write(bytesFull);
		}
		catch (IOException e){
			log.error("Failed to write compressed full computation results bytes", e);
			return null;
		}
		finally {
			if (gzipOut != null){
				try {
					gzipOut.close();
				}
				catch (IOException e){}
			}
		}

		bytesFull = gzipBytesOut.toByteArray();

		multiInfo = createMultiPersistentDataInfo(lastReadTime, null, totalDataLength,
				getDataStartTime(), getDataEndTime());

		
		multiInfo.setMultiBytes(new byte[][]{bytesTruncated, bytesFull});
		multiInfo.setDataCount(totalDataCount);
		multiInfo.setInfos(infos);
		multiInfo.setLastReadTime(lastReadTime);

		if (getOrgBlockId() != -1){
			multiInfo.setBlockId(getOrgBlockId());
		}
		if (!isOrdered()){
			multiInfo.setOrdered(false);
		}

		updatePersistentDataInfo(multiInfo);
		return multiInfo;
	}


	/**
	 * Applies the request, then reads the version; payloads of any version other than 1 are not
	 * decoded further.
	 */
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		updateFromReadRequest(request);
		readVersion(in);

		if (version == MULTI_LOG_COMPUTATION_RESULTS_PERSISTENCY_VERSION_1){
			readVersion1(in, request);
		}
	}
	
	/**
	 *  Builds a new list holding only the persistables accepted by the
	 *  block filter of the request.
	 */
	public void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		ArrayList list = new ArrayList();
		
		FilePersistable persistable = null;
		FilePersistable lastPersistable = null;
		
		BlockFilter blockFilter = request.getBlockFilter();

		int len = in.readInt();


		for (int i = 0; i < len; i++){
			persistable = getPersistable();
			persistable.read(in, request);

			//If there is any persistable not accepted, it's not counted
			if (blockFilter == null || blockFilter.isPersistableAccepted(persistable)){
				persistable.setId(i);
				
				// current is set only when the final stream element is accepted; otherwise it
				// becomes null.
				if (i == len - 1){
					lastPersistable = persistable;
				}
				list.add(persistable);

				long time = persistable.getDataStartTime();
				if (getDataStartTime() == -1 || time < getDataStartTime()){
					this.setDataStartTime(time);
				}
				// The end time is taken from element start times, matching the stream-form write.
				if (time > getDataEndTime()){
					this.setDataEndTime(time);
				}
			}
		}
		
		ComputationResultsPersistencyReadRequest computationResultsReadRequest = 
			(ComputationResultsPersistencyReadRequest)request;
		this.setComputationResultsReadBlockTimeSpan(
				computationResultsReadRequest.getComputationResultsBlockTimeSpan());

		synchronized (this){
			this.persistables = list; 
			this.current = lastPersistable;
		}
	}

	/**
	 * The last persistable is assigned to "current".
	 */
	public void postRead(){
		if (persistables != null && persistables.size() > 0){
			this.current = this.persistables.get(persistables.size() - 1);
		}
	}	
	
	public String getAggType() {
		return aggType;
	}

	public void setAggType(String aggType) {
		this.aggType = aggType;
	}
	
	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}	
	
	public String getSourceDataRefKey() {
		return sourceDataRefKey;
	}

	public void setSourceDataRefKey(String sourceDataRefKey) {
		this.sourceDataRefKey = sourceDataRefKey;
	}	


	public long getComputationResultsReadBlockTimeSpan() {
		return computationResultsReadBlockTimeSpan;
	}

	public void setComputationResultsReadBlockTimeSpan(long computationResultsReadBlockTimeSpan) {
		this.computationResultsReadBlockTimeSpan = computationResultsReadBlockTimeSpan;
	}

}
