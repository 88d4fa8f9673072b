/*
 * Serializes a LogComputationResults tree to an object stream and reads it back: header fields,
 * member results, and a list of per-interval results over time. On read, results can be truncated
 * or filtered by date, step count and name. writeFull and readVersion1Full mirror each other field
 * by field, so their order must stay in step. Over-time entries are written by the same writeFull
 * with the over-time flag set, which drops the version byte and the nested over-time list. read()
 * picks the truncated or full path from the request, and update() then clips the results by the
 * block date filter and rebuilds over-time data. Subclasses plug in extra data and their own
 * results type through the create and extra-data hooks.
 */
package zalmerio.eye.data.store.analytics;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.TimeZone;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockFilter;
import zalmerio.eye.util.DateUtil;

public class LogComputationResultsPersistency extends ComputationResultsPersistency {

	private static final long serialVersionUID = -8077516528818787655L;
	
	/**
	 * This key is carried into every ComputationResultsCommitDataInfo that a write returns.
	 */
	protected String sourceDataRefKey;
	
	public static final byte LOG_COMPUTATION_RESULTS_PERSISTENCY_VERSION_1 = 1;
	public static final byte LOG_COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION = 1;
	
	public LogComputationResultsPersistency() {
		
	}
	
	public LogComputationResultsPersistency(ComputationResults logComputationResults) {
		super(logComputationResults);
	}
	
	/**
	 * Sets version to 1. read() parses a body only when the version read from the stream is at
	 * least 1.
	 */
	protected void setCurrentVersion() {
		version = LOG_COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION;
	}
	
	public void setComputationResults(ComputationResults computationResults) {
		super.setComputationResults(computationResults);
	}
	
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		return null;
	}
	
	/**
	 * Writes the version byte and then, if results exist, a plain ComputationResults copy through
	 * Java serialization instead of the field-by-field layout of writeFull. readVersion1Truncated
	 * reads it back with readObject. The copy is stamped with this persistency's read time, and
	 * the returned info has a data length of -1.
	 */
	public PersistentDataInfo writeTruncated(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		writeVersion(out);
		
		if (computationResults != null) {
			ComputationResults compResults = computationResults;
			
			//write truncated data
			compResults = new ComputationResults();
			compResults.updateFromComputationResults(computationResults);
			compResults.preWriteSerializable();
			compResults.setDataReadTime(getReadTime());
			out.writeObject(compResults);
		} 
		
		// The commit info is built even when there are no results, so the returned info still
		// names the source key.
		ComputationResultsCommitDataInfo commitDataInfo = new ComputationResultsCommitDataInfo(sourceDataRefKey);
		
		ComputationResultsPersistencyDataInfo persistentDataInfo = new ComputationResultsPersistencyDataInfo(getReadTime(), null, -1, getDataStartTime(), 
				getDataEndTime(), commitDataInfo);
		
		return persistentDataInfo;
	}
	
	/**
	 * Builds a readable summary from the start and end dates, the step count and the event total.
	 */
	protected String getDesc(ComputationResults compResults) {
		return "computation results from " + new Date(compResults.getStartTime()) + " - " + new Date(compResults.getEndTime()) + ", steps=" + compResults.getSteps() + ", events=" + compResults.getTotal();
	}

	public PersistentDataInfo writeFull(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		// With no results nothing is written, not even the version byte, and an empty info is
		// returned.
		if (computationResults == null) {
			return new PersistentDataInfo();
		}
		
		// The execution time written below is the read time, and readVersion1Full copies it back
		// into the data read time.
		computationResults.setExecutionTime(readTime);
		
		// Over-time entries are nested inside a parent that has already written the version, so
		// they skip it; readVersion1Full reads no version for them either.
		if (!isOverTime) {
			writeVersion(out);
		}
		
		// Subclass hook. It must come before the id because readVersion1Full calls readExtraData
		// at the same point.
		writeExtraData(out, request);
		
		out.writeUTF(computationResults.getId());
		out.writeUTF(computationResults.getName());
		out.writeUTF(computationResults.getType());
		out.writeLong(computationResults.getStartTime());
		out.writeLong(computationResults.getEndTime());
		out.writeLong(computationResults.getSteps());
		out.writeLong(computationResults.getExecutionTime());
		// The long totals are cast to int, so any total above Integer.MAX_VALUE is stored with its
		// high bits lost.
		out.writeInt((int)computationResults.getTotal());
		out.writeInt((int)computationResults.getTotalFiltered());
		
		out.writeInt((int)computationResults.getTotalKnowledgeEvents());
		out.writeInt((int)computationResults.getTotalAnalyticsEvents());
		out.writeInt((int)computationResults.getTotalAnomalyEvents());
		out.writeInt((int)computationResults.getTotalProblems());
		
		//write over time data
		out.writeByte(isOverTime?3:2); //indicates if data is over time
		
		out.writeLong(computationResults.getDataVolume());
		
		long totalDataLength = 0;
		int totalDataCount = 0;
		
		// The cast requires LogComputationResults; any other results type throws
		// ClassCastException at this point.
		LogComputationResults logCompResults = (LogComputationResults)computationResults;
		ComputationResults[] memberResults = logCompResults.getMembersResults();
		
		out.writeInt(memberResults != null?memberResults.length:0);
		
		ComputationResults member = null;
		for (int i = 0; memberResults != null && i < memberResults.length; i++) {
			member = memberResults[i];
			// Each member writes itself through its own persistency, sharing this stream and
			// version. Its data length and count are added to the totals in the returned info.
			ComputationResultsPersistency computationResultsPersistency = member.createComputationResultsPeristency();
			computationResultsPersistency.setVersion(version);
			PersistentDataInfo info = computationResultsPersistency.write(out, request);
			if (info != null) {
				totalDataLength += info.getDataLength();
				totalDataCount += info.getDataCount();
			}
		}
		
		// A nested over-time entry stops after its members, so the over-time list appears only at
		// the top level. The entry returns an info with length -1.
		if (isOverTime) {
			ComputationResultsCommitDataInfo commitDataInfo = new ComputationResultsCommitDataInfo(sourceDataRefKey);
			return new PersistentDataInfo(-1, null, -1, getDataStartTime(), getDataEndTime(), commitDataInfo);
		}
		
		ComputationResults[] compResultsOverTime = logCompResults.getResultsOverTime();
		
		out.writeInt(compResultsOverTime != null?compResultsOverTime.length:0);
		
		LogComputationResults resultsOverTime = null;
		LogComputationResultsPersistency logCompResultsPersistency = null;
		// The base is written once, before all entries. Each entry calls updateTimeOffsets with
		// it, and the reader passes the same base to updateStartAndEndTime.
		long base = getDataStartTime();
		out.writeLong(base);
		for (int i = 0; compResultsOverTime != null && i < compResultsOverTime.length; i++) {
			resultsOverTime = (LogComputationResults)compResultsOverTime[i];
	
			//update timestamps !!!
			logCompResultsPersistency = (LogComputationResultsPersistency) resultsOverTime.createComputationResultsPeristency();
			logCompResultsPersistency.updateTimeOffsets(base);
			// Marking the entry as over time makes its writeFull skip the version byte and the
			// nested list, which matches how readVersion1Full reads it.
			logCompResultsPersistency.setOverTime(true);
			logCompResultsPersistency.setVersion(getVersion());
			PersistentDataInfo info = logCompResultsPersistency.writeFull(out, request);
			if (info != null) {
				totalDataLength += info.getDataLength();
				totalDataCount += info.getDataCount();
			}
		}
		
		
		ComputationResultsCommitDataInfo commitDataInfo = new ComputationResultsCommitDataInfo(sourceDataRefKey);
		// Length and count sum the infos returned by the members and by the over-time entries.
		PersistentDataInfo persistentDataInfo = new PersistentDataInfo(getReadTime(), null, totalDataLength, getDataStartTime(), getDataEndTime(), commitDataInfo);
		persistentDataInfo.setDataCount(totalDataCount);
		
		return persistentDataInfo;
	}
	
	protected void writeExtraData(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		
	}
	
	/**
	 * Reads the version byte and then the body only for version 1 or higher. For any other version
	 * this persistency is left without new results.
	 */
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		readVersion(in);
		
		if (version >= LOG_COMPUTATION_RESULTS_PERSISTENCY_VERSION_1) {
			readVersion1(in, request);
		}
		
		if (computationResults != null) {
		}
	}
	
	
	
	/**
	 * The request must be a ComputationResultsPersistencyReadRequest, or the cast throws. After
	 * the body is read, the block time span that ComputationResultsStoreFileInfo copied into the
	 * request is applied here.
	 */
	public void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		ComputationResultsPersistencyReadRequest compResultsPersistableRequest = (ComputationResultsPersistencyReadRequest)request;
		
		if (compResultsPersistableRequest.isTruncate()) {
			readVersion1Truncated(in, compResultsPersistableRequest);
		} else {
			readVersion1FullAndUpdate(in, compResultsPersistableRequest);
		}
		
		ComputationResultsPersistencyReadRequest computationResultsRequest = (ComputationResultsPersistencyReadRequest) request;
		setCompResultsTimeSpan(computationResultsRequest.getComputationResultsBlockTimeSpan());
	}
	
	/**
	 * Counterpart of writeTruncated. A null object leaves the current results unchanged; otherwise
	 * the results go through the same date filtering as a full read.
	 */
	protected void readVersion1Truncated(ObjectInputStream in, ComputationResultsPersistencyReadRequest request) throws Exception {
		ComputationResults compResults = (ComputationResults)in.readObject();
		
		if (compResults != null) {
			compResults.postReadSerializable();
			
			updateAndSetComputationResults(request, compResults);
		}
	}
	
	/**
	 * Overlap test. The results, shifted from the stored to the runtime time zone, are accepted
	 * when they start before the filter maximum and end after the filter minimum, and -1 on either
	 * bound means no limit. Example: a filter of 100..200 accepts data spanning 150..250 but
	 * rejects 200..300, because 200 is not below 200.
	 */
	protected boolean isCompResultsAccepted(ComputationResults compResults, DateFilter dateFilter, PersistableReadRequest request) {
		long minTime = dateFilter.getMinDate().getTime();
		long maxTime = dateFilter.getMaxDate().getTime();
		
		//adjust time zone
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		
		long dataStartTime = compResults.getStartTime();
		long dataEndTime = compResults.getEndTime();
		
		//adjust timestamps to runtime timezone
		dataStartTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, dataStartTime);
		dataEndTime = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, dataEndTime);
		
		return (maxTime == -1 || dataStartTime < maxTime) && (minTime == -1 || dataEndTime > minTime); 
	}
	
	/**
	 * Returns null, and sets nothing, when the date filter rejects the results or the time slice
	 * comes back null. Otherwise it stores the results and copies their start, end and read time
	 * onto this persistency.
	 */
	protected ComputationResults updateAndSetComputationResults(PersistableReadRequest request, ComputationResults compResults) {
		BlockFilter blockFilter = request.getBlockFilter();
		DateFilter dateFilter = blockFilter != null?blockFilter.getDataDateFilter():null;
		
		if (dateFilter != null && !isCompResultsAccepted(compResults, dateFilter, request)) {
			return null;
		}
		
		// getResultsByTime narrows the results to the filter's minimum and maximum dates.
		if (dateFilter != null) {
			//truncate
			//get data by time
			compResults = compResults.getResultsByTime(dateFilter.getMinDate().getTime(), dateFilter.getMaxDate().getTime());
		}
		
		if (compResults == null) {
			return null;
		}
		
		setComputationResults(compResults);
		setDataStartTime(compResults.getStartTime());
		setDataEndTime(compResults.getEndTime());
		setReadTime(compResults.getDataReadTime());
		
		return compResults;
	}
	
	protected void readExtraData(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		
	}
	
	/**
	 * update runs for any non-null request, because instanceof is false only for null.
	 */
	public void readVersion1FullAndUpdate(ObjectInputStream in, ComputationResultsPersistencyReadRequest request) throws Exception {
		readVersion1Full(in, request);
		
		if (request instanceof ComputationResultsPersistencyReadRequest) {
			update(request);
		}
	}
	
	/**
	 * Replaces the results with the date-filtered slice, which may be null. It then lets
	 * subclasses apply extra data and recomputes derived data.
	 */
	protected void update(ComputationResultsPersistencyReadRequest request) {
		//update results if needed
		computationResults = updateAndSetComputationResults(request, computationResults);
		
		if (computationResults != null) {
			LogComputationResults logComputationResults = (LogComputationResults) computationResults;
			updateExtraData(logComputationResults);
			
			logComputationResults.updateData();
			// Deep start and end come from this persistency. readVersion1Full sets the start to
			// the over-time base whenever it reads an over-time list.
			logComputationResults.setDeepStartTime(getDataStartTime());
			logComputationResults.setDeepEndTime(getDataEndTime());
			
			//update results over time
			if (request.getStringFilter() != null || (logComputationResults != null && 
					request.getSteps() > logComputationResults.getSteps() && request.isLoadOverTimeData() &&
					request.isUpdateResultsOverTime())) {
				logComputationResults.updateResultsOverTime(request.getSteps());
			}
			
			computationResults = logComputationResults;
		}
	}
	
	protected void updateExtraData(ComputationResults computationResults) {
	
	}
	
	/**
	 * Reads the writeFull layout without a version byte. The results object is created first so
	 * readExtraData can attach subclass data to it.
	 */
	public void readVersion1Full(ObjectInputStream in, ComputationResultsPersistencyReadRequest request) throws Exception {
		
		LogComputationResults logCompResults = (LogComputationResults) createComputationResults();
		computationResults = logCompResults;
		
		//read extra data if any
		readExtraData(in, request);
		
		logCompResults.setId(in.readUTF());
		logCompResults.setName(in.readUTF());
		logCompResults.setType(in.readUTF());
		
		long time;
		
		//adjust time zone
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		
		//adjust start and end time of the computation results if needed
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		logCompResults.setStartTime(time);
		
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		logCompResults.setEndTime(time);
				
		//set deep time
		setDataStartTime(logCompResults.getStartTime());
		setDataEndTime(logCompResults.getEndTime());
		
		logCompResults.setSteps(in.readLong());
		logCompResults.setExecutionTime(in.readLong());
		logCompResults.setDataReadTime(logCompResults.getExecutionTime());
		logCompResults.setTotal(in.readInt());
		logCompResults.setTotalFiltered(in.readInt());
		
		logCompResults.setTotalKnowledgeEvents(in.readInt());
		logCompResults.setTotalAnalyticsEvents(in.readInt());
		logCompResults.setTotalAnomalyEvents(in.readInt());
		logCompResults.setTotalProblems(in.readInt());
		
		BlockFilter blockFilter = request.getBlockFilter();
		StringFilter stringFilter = request.getStringFilter();
		
		//read over time data flag to know if data is over time
		int overTime = in.readByte();
		// Flags 1 and 3 mark a nested over-time entry, and only flags above 1 carry a data volume.
		setOverTime(overTime == 1 || overTime == 3);
		
		if (overTime > 1) {
			logCompResults.setDataVolume(in.readLong());
		}
		
		
		LogComputationResultsPersistency logCompResultsPersistency = null;
		int len = 0;
		
		//members results
		len = in.readInt();
		
		ComputationResultsPersistency compResultsPersistency = null;
		
		// Each member is read in full so the stream stays aligned. Members whose name the string
		// filter rejects are then dropped, and accepted ones are also added as top results.
		for (int i = 0; i < len; i++) {
			compResultsPersistency = new ComputationResultsPersistency();
			compResultsPersistency.setVersion(getVersion());
			compResultsPersistency.read(in, request);
			compResultsPersistency.setId(i);
			compResultsPersistency.setReadTime(request.getReadTime());
			
			ComputationResults member = compResultsPersistency.getComputationResults();
			
			if (member != null && (stringFilter == null || stringFilter.isStringAccepted(member.getName()))) {
				logCompResults.addMemeberResult(member);
				logCompResults.addTopResult(member.createTopComputationResult());
			}
		}
		
		// Only a top-level read has an over-time list, because nested entries end their data
		// before it.
		if (!isOverTime) {
			//read results over time
			len = in.readInt();
			
			long base = in.readLong();
			setDataStartTime(base);
			
			for (int i = 0; i < len; i++) {
				// createComputationResultsPersistency lets a subclass read the entries as its own
				// type, extra data included.
				logCompResultsPersistency = (LogComputationResultsPersistency) createComputationResultsPersistency();
				
				logCompResultsPersistency.setVersion(getVersion());
				
				//read full data - do not truncate
				logCompResultsPersistency.readVersion1Full(in, request);
				
				logCompResultsPersistency.updateStartAndEndTime(base);
				logCompResultsPersistency.setId(i);
				logCompResultsPersistency.setReadTime(request.getReadTime());
				
				// An entry is kept only if the block filter accepts it. Rejected entries have
				// still been read in full, so the stream stays aligned.
				if (blockFilter == null || blockFilter.isPersistableAccepted(logCompResultsPersistency)) {
					LogComputationResults compResultsOverTime = (LogComputationResults) logCompResultsPersistency.getComputationResults();
					if (compResultsOverTime != null) {
						logCompResults.addComutationResultsOverTime(compResultsOverTime);
					}
				}
				
			}
		}
	}
	
	/**
	 * Reads a layout where the over-time flag comes first. For a top-level entry, the rest is a
	 * length-prefixed byte block decoded through a fresh ObjectInputStream, while nested entries
	 * are read through readVersion1Full. Unlike readVersion1Full, it reads no extra data and no
	 * data volume, and it applies no name filter.
	 */
	public void readVersion1Full0(ObjectInputStream in, ComputationResultsPersistencyReadRequest request) throws Exception {
		
		LogComputationResults logCompResults = (LogComputationResults) createComputationResults();
		computationResults = logCompResults;
		
		//read over time data flag to know if data is over time
		int overTime = in.readByte();
		setOverTime(overTime == 1);
		
		//read length
		if (!isOverTime()) {
			int len = in.readInt();
			
			//create ObjectInputStream using memory based streams
			byte[] bytes = new byte[len];
			
			in.readFully(bytes);
			
			in = new ObjectInputStream(new ByteArrayInputStream(bytes));
		}
		
		logCompResults.setId(in.readUTF());
		logCompResults.setName(in.readUTF());
		logCompResults.setType(in.readUTF());
		
		long time;
		
		//adjust time zone
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
		
		//adjust start and end time of the computation results if needed
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		logCompResults.setStartTime(time);
		
		time = in.readLong();
		time = DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, time);
		logCompResults.setEndTime(time);
		
		//set deep time
		setDataStartTime(logCompResults.getStartTime());
		setDataEndTime(logCompResults.getEndTime());
		
		logCompResults.setSteps(in.readLong());
		logCompResults.setExecutionTime(in.readLong());
		logCompResults.setDataReadTime(logCompResults.getExecutionTime());
		logCompResults.setTotal(in.readInt());
		logCompResults.setTotalFiltered(in.readInt());
		
		logCompResults.setTotalKnowledgeEvents(in.readInt());
		logCompResults.setTotalAnalyticsEvents(in.readInt());
		logCompResults.setTotalAnomalyEvents(in.readInt());
		logCompResults.setTotalProblems(in.readInt());
		
		BlockFilter blockFilter = request.getBlockFilter();
		
		LogComputationResultsPersistency logCompResultsPersistency = null;
		int len = 0;
		
		//members results
		len = in.readInt();
		
		ComputationResultsPersistency compResultsPersistency = null;
		
		for (int i = 0; i < len; i++) {
			compResultsPersistency = new ComputationResultsPersistency();
			compResultsPersistency.setVersion(version);
			compResultsPersistency.read(in, request);
			compResultsPersistency.setId(i);
			compResultsPersistency.setReadTime(request.getReadTime());
			
			ComputationResults member = compResultsPersistency.getComputationResults();
			
			if (member != null) {
				logCompResults.addMemeberResult(member);
				logCompResults.addTopResult(member.createTopComputationResult());
			}
		}
		
		if (!isOverTime) {
			//read results over time
			len = in.readInt();
			
			long base = in.readLong();
			setDataStartTime(base);
			
			for (int i = 0; i < len; i++) {
				logCompResultsPersistency = (LogComputationResultsPersistency) createComputationResultsPersistency();
				
				logCompResultsPersistency.setVersion(version);
				
				//read full data - do not truncate
				logCompResultsPersistency.readVersion1Full(in, request);
				
				logCompResultsPersistency.updateStartAndEndTime(base);
				logCompResultsPersistency.setId(i);
				logCompResultsPersistency.setReadTime(request.getReadTime());
				
				if (blockFilter == null || blockFilter.isPersistableAccepted(logCompResultsPersistency)) {
					LogComputationResults compResultsOverTime = (LogComputationResults) logCompResultsPersistency.getComputationResults();
					if (compResultsOverTime != null) {
						logCompResults.addComutationResultsOverTime(compResultsOverTime);
					}
				}
				
			}
			
			// Closes the in-memory stream that was created above.
			in.close();
		}
	}
	
	/**
	 * Subclasses override this so readVersion1Full builds their own results type.
	 */
	public ComputationResults createComputationResults() {
		return new LogComputationResults();
	}
	
	public ComputationResultsPersistency createComputationResultsPersistency() {
		return new LogComputationResultsPersistency();
	}
	
	public PersistentDataInfo write() throws Exception {
		return null;
	}
	
	public long getDataSize() {
		return 0;
	}
	
	public void clear() {
		
	}
	
	public String getSourceDataRefKey() {
		return sourceDataRefKey;
	}
	
	public void setSourceDataRefKey(String sourceDataRefKey) {
		this.sourceDataRefKey = sourceDataRefKey;
	}
	
}
