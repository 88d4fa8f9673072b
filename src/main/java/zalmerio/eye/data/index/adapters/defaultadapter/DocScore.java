/*
 * Holds one search hit: the segment and doc id it was found in, its score and frequency, start and
 * end times, data references and matched records. getFromDocId and getToDocId both return docId,
 * so a single hit acts as a range of one document. That lets merge code treat it and DocScoreRange
 * through the same methods. Instances are Serializable, so serialVersionUID must stay fixed for
 * serialized instances to keep loading.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.Serializable;
import java.util.HashSet;

import zalmerio.eye.data.source.DataReference;

public class DocScore implements Serializable {
	
	
	private static final long serialVersionUID = -5430569652792902381L;


	protected String searchString;
	
	protected String segmentId;
	
	protected int docId;
	
	protected float score;
	
	protected HashSet matchedRecords;
	
	protected long frequency;
	
	protected long startTime;
	
	protected long endTime;
	
	protected DataReference startRef;
	
	protected DataReference endRef;
	
	
	/**
	 * Used by DocScoreRange, whose getters read its from and to scores instead of these fields.
	 */
	protected DocScore() {}
	
	/**
	 * Sets segment, doc, score, frequency and start time. searchString, endTime, matchedRecords
	 * and both references keep their defaults until their setters are called.
	 */
	public DocScore(String searchString, String segmentId, int docId, float score, long frequency, long startTime) {
		this.segmentId = segmentId;
		this.docId = docId;
		this.score = score;
		this.frequency = frequency;
		this.startTime = startTime;
	}
	
	
	public int getFromDocId() {
		return docId;
	}
	
	
	public int getToDocId() {
		return docId;
	}
	
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public int getDocId() {
		return docId;
	}

	public void setDocId(int docId) {
		this.docId = docId;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public HashSet getMatchedRecords() {
		return matchedRecords;
	}

	public void setMatchedRecords(HashSet matchedRecords) {
		this.matchedRecords = matchedRecords;
	}

	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference startRef) {
		this.startRef = startRef;
	}

	public DataReference getEndRef() {
		return endRef;
	}

	public void setEndRef(DataReference endRef) {
		this.endRef = endRef;
	}
	
	@Override
	public String toString() {
		return "segment: " + segmentId + ", doc: " + docId;
	}

}
