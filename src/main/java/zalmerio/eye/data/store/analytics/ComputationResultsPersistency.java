/*
 * Wraps one ComputationResults for block storage, and at construction copies its times, id, name,
 * type, steps and totals into summary fields. Two write paths exist: the stream form writes the
 * version and then a clone prepared with preWriteSerializable, or null; the no-arg form serializes
 * the version and the live object into a GZIP-compressed byte array wrapped in a
 * PersistentDataInfo. Neither form writes the summary fields, only the version and the results
 * object. read reads the version, loads the object for version 1 or later, runs post-read
 * preparation, and shifts the start and end times from the stored zone to the runtime zone given
 * by the request.
 */
package zalmerio.eye.data.store.analytics;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.util.DateUtil;

public class ComputationResultsPersistency extends FilePersistable {
	private static final long serialVersionUID = 7244020639976332827L;
	
	/**
	 * May be null: write(out, request) then writes a null object, and write() returns null.
	 */
	protected ComputationResults computationResults;
	
	//summary
	protected String compResultsId;
	protected String compResultsName;
	protected String compResultsType;
	/**
	 * The execution time, over-time flag, aggType and time span are not filled by the constructor;
	 * they keep 0, false, null and -1 unless their setters are called.
	 */
	protected long compResultsExecutionTime;
	protected long compResultsSteps;
	protected long total = 0;
	protected long dataVolume = 0;
	protected long totalFiltered = 0;
	protected long totalKnowledgeEvents = 0;
	protected long totalAnalyticsEvents = 0;
	protected long totalAnomalyEvents = 0;
	protected long totalProblems = 0;
	protected boolean isOverTime = false;
	protected String aggType = null;
	protected long compResultsTimeSpan = -1;
	
	/**
	 * read takes readVersion1 for any version of 1 or higher, so a later version number reuses the
	 * same layout.
	 */
	public static final byte COMPUTATION_RESULTS_PERSISTENCY_VERSION_1 = 1;
	public static final byte COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION = COMPUTATION_RESULTS_PERSISTENCY_VERSION_1;
	
	/**
	 * Leaves the results null; read fills them in.
	 */
	public ComputationResultsPersistency() {
	}
	
	/**
	 * A null argument leaves every summary field at its default and still sets the results to
	 * null.
	 */
	public ComputationResultsPersistency(ComputationResults computationResults) {
		this.computationResults = computationResults;
		if (computationResults != null) {
			this.setDataStartTime(computationResults.getStartTime());
			this.setDataEndTime(computationResults.getEndTime());
			this.setCompResultsId(computationResults.getId());
			this.setCompResultsName(computationResults.getName());
			this.setCompResultsType(computationResults.getType());
			this.setCompResultsSteps(computationResults.getSteps());
			this.setTotal(computationResults.getTotal());
			this.setDataVolume(computationResults.getDataVolume());
			this.setTotalFiltered(computationResults.getTotalFiltered());
			this.setTotalKnowledgeEvents(computationResults.getTotalKnowledgeEvents());
			this.setTotalAnalyticsEvents(computationResults.getTotalAnalyticsEvents());
			this.setTotalAnomalyEvents(computationResults.getTotalAnomalyEvents());
			this.setTotalProblems(computationResults.getTotalProblems());
		}
	}

	/**
	 * The inherited version becomes 1, the value writeVersion puts at the front of each record.
	 */
	protected void setCurrentVersion() {
		version = COMPUTATION_RESULTS_PERSISTENCY_CURRENT_VERSION;
	}

	/**
	 * Always writes the version, then the results object, or null when there are none, so the
	 * reader's readObject always finds an object. A clone is prepared so preWriteSerializable
	 * does not change the live object.
	 */
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		writeVersion(out);
		if (computationResults != null) {
			ComputationResults compResults = (ComputationResults)computationResults.clone();
			compResults.preWriteSerializable();
			out.writeObject(compResults);
		} else {
			out.writeObject(null);
		}
		// No data info is built here; the caller keeps only what was written to the stream.
		return null;
	}
	
	/**
	 * Unlike the stream form, this serializes the live object without clone or
	 * preWriteSerializable, and returns null when there are no results. The info carries the read
	 * time, the compressed bytes, a length of -1, and the results' start and end times.
	 */
	public PersistentDataInfo write() throws Exception {
		if (computationResults != null) {
			ObjectOutputStream bytesObjectOut = null;
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			try {
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				writeVersion(bytesObjectOut);
				bytesObjectOut.writeObject(computationResults);
			} catch (Exception e) {
				log.error("Failed to write computationResults", e);
				// The failure is logged and then rethrown, so the caller still sees it.
				throw e;
			} finally {
				if (bytesObjectOut != null) {
					try {
						// Closing the stream finishes the GZIP stream and writes its trailer,
						// which must happen before toByteArray below; otherwise the bytes would be
						// incomplete.
						bytesObjectOut.close();
					} catch (Exception e) {
						//ignore
					}
				}
			}
			byte[] bytes = bytesOut.toByteArray();
			if (bytes != null) {
				return new PersistentDataInfo(getReadTime(), bytes, -1, computationResults.getStartTime(), computationResults.getEndTime());
			}
		}
		return null;
	}

	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		readVersion(in);
		// A version below 1, such as 0, reads no object and leaves the current results as they
		// are.
		if (version >= COMPUTATION_RESULTS_PERSISTENCY_VERSION_1) {
			this.readVersion1(in, request);
		}
		//postReadSerializable
		if (computationResults != null) {
			computationResults.postReadSerializable();
		}
		// shift stored times into the runtime time zone
		if (computationResults != null) {
			// Both times are shifted from the zone they were stored in to the runtime zone, so a
			// reader in another zone sees adjusted timestamps.
			TimeZone storedTimeZone = request.getStoredTimeZone();
			TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
			computationResults.setStartTime(DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, computationResults.getStartTime())); 
			computationResults.setEndTime(DateUtil.adjustTimestampToTimezone(storedTimeZone, runtimeTimeZone, computationResults.getEndTime())); 
		}
	}
	
	public void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		// A stored null gives null results, and the post-read and time-zone steps in read are then
		// skipped.
		ComputationResults compResults = (ComputationResults)in.readObject();
		if (compResults != null) {
			compResults.postReadSerializable();
		}
		this.setComputationResults(compResults);
	}
	
	/**
	 * Returns a fresh, empty instance on each call.
	 */
	public ComputationResults createComputationResults() {
		return new ComputationResults();
	}
	
	/**
	 * Always reports a size of 0, whatever the results hold.
	 */
	public long getDataSize() {
		return 0; 
	}

	/**
	 * Nothing to release; the wrapped results stay attached.
	 */
	public void clear() {
	}

	public ComputationResults getComputationResults() {
		return computationResults;
	}

	public void setComputationResults(ComputationResults computationResults) {
		this.computationResults = computationResults;
	}
	
	public String getCompResultsId() {
		return compResultsId;
	}

	public void setCompResultsId(String compResultsId) {
		this.compResultsId = compResultsId;
	}

	public String getCompResultsName() {
		return compResultsName;
	}

	public void setCompResultsName(String compResultsName) {
		this.compResultsName = compResultsName;
	}

	public String getCompResultsType() {
		return compResultsType;
	}

	public void setCompResultsType(String compResultsType) {
		this.compResultsType = compResultsType;
	}

	public long getCompResultsExecutionTime() {
		return compResultsExecutionTime;
	}

	public void setCompResultsExecutionTime(long compResultsExecutionTime) {
		this.compResultsExecutionTime = compResultsExecutionTime;
	}

	public long getCompResultsSteps() {
		return compResultsSteps;
	}

	public void setCompResultsSteps(long compResultsSteps) {
		this.compResultsSteps = compResultsSteps;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotalFiltered() {
		return totalFiltered;
	}

	public void setTotalFiltered(long totalFiltered) {
		this.totalFiltered = totalFiltered;
	}

	public long getTotalKnowledgeEvents() {
		return totalKnowledgeEvents;
	}

	public void setTotalKnowledgeEvents(long totalKnowledgeEvents) {
		this.totalKnowledgeEvents = totalKnowledgeEvents;
	}

	public long getTotalAnalyticsEvents() {
		return totalAnalyticsEvents;
	}

	public void setTotalAnalyticsEvents(long totalAnalyticsEvents) {
		this.totalAnalyticsEvents = totalAnalyticsEvents;
	}

	public long getTotalAnomalyEvents() {
		return totalAnomalyEvents;
	}

	public void setTotalAnomalyEvents(long totalAnomalyEvents) {
		this.totalAnomalyEvents = totalAnomalyEvents;
	}

	public long getTotalProblems() {
		return totalProblems;
	}

	public void setTotalProblems(long totalProblems) {
		this.totalProblems = totalProblems;
	}

	/**
	 * @return the isOverTime
	 */
	public boolean isOverTime() {
		return isOverTime;
	}

	/**
	 * @param isOverTime the isOverTime to set
	 */
	public void setOverTime(boolean isOverTime) {
		this.isOverTime = isOverTime;
	}

	/**
	 * @return the aggType
	 */
	public String getAggType() {
		return aggType;
	}

	/**
	 * @param aggType the aggType to set
	 */
	public void setAggType(String aggType) {
		this.aggType = aggType;
	}

	/**
	 * @return the compResultsTimeSpan
	 */
	public long getCompResultsTimeSpan() {
		return compResultsTimeSpan;
	}

	/**
	 * @param compResultsTimeSpan the compResultsTimeSpan to set
	 */
	public void setCompResultsTimeSpan(long compResultsTimeSpan) {
		this.compResultsTimeSpan = compResultsTimeSpan;
	}

	/**
	 * @return the dataVolume
	 */
	public long getDataVolume() {
		return dataVolume;
	}

	/**
	 * @param dataVolume the dataVolume to set
	 */
	public void setDataVolume(long dataVolume) {
		this.dataVolume = dataVolume;
	}	
}
