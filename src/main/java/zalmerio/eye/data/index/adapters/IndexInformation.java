/*
 * Status and size record for an index, carrying a segment id string, times and byte counts; it is
 * serializable. updateIndexInformation folds another record into this one field by field, so a
 * total can be built by merging several records into one starting object. toString turns the flags
 * into a short status line. Fields are plain values with getters and setters, and nothing checks
 * their ranges.
 */
package zalmerio.eye.data.index.adapters;

import java.io.Serializable;

import zalmerio.eye.util.DateUtil;

public class IndexInformation implements Serializable {

	private static final long serialVersionUID = 8159539037767793548L;
	
	protected String segmentId;
	
	protected boolean isIndexed ;
	protected boolean inProgress ;
	protected boolean interrupted ;
	protected boolean markedForDeletion;
	
	protected long lastIndexed ;
	protected long createdIndexed ;
	
	protected long indexSize ;
	protected long indexDataSize ;
	
	protected long avgDailyIndexDataSize ;
	protected long maxDailyIndexDataSize ;
	protected long dsStartTime;
	protected long dsEndTime ;
	protected long dsSize ;
	
	
	/**
	 * Merges info into this record, and a null info is ignored. Flags are only ever switched on,
	 * never off, and markedForDeletion is not merged. Sizes add up: indexSize 100 merged with 40
	 * gives 140.
	 */
	public void updateIndexInformation(IndexInformation info) {
		if(info!=null){
			if(info.isIndexed()){
				setIndexed(true);
			}
			if(info.isInProgress()){
				setInProgress(true);
			}
			if(info.isInterrupted()){
				setInterrupted(true);
			}
			// Keeps the later of the two lastIndexed times.
			if(info.getLastIndexed()> getLastIndexed()){
				setLastIndexed(info.getLastIndexed());
			}
			
			// Keeps the earlier creation time with no check for zero: if this record holds 0 and
			// info holds 500, the value stays 0.
			if(info.getCreatedIndexed() < getCreatedIndexed()){
				setCreatedIndexed(info.getCreatedIndexed());
			}
			
			setIndexSize( getIndexSize() + info.getIndexSize());
			setIndexDataSize( getIndexDataSize() + info.getIndexDataSize());
			
			// Pairwise mean with integer division: 100 and 51 give 75. Repeated merges weight
			// later records more: starting at x, merging a gives (x+a)/2, then merging b gives
			// ((x+a)/2+b)/2.
			setAvgDailyIndexDataSize((getAvgDailyIndexDataSize() + info.getAvgDailyIndexDataSize())/2);
			
			if(info.getMaxDailyIndexDataSize() > getMaxDailyIndexDataSize()){
				setMaxDailyIndexDataSize( info.getMaxDailyIndexDataSize());
			}
			
			// Treats a non-positive start as unset. This 0 and info 1000 gives 1000; this 1000 and
			// info 500 gives 500; info 0 against this 1000 also replaces it, since 0 < 1000.
			if(getDsStartTime()<=0 ||  info.getDsStartTime() <  getDsStartTime()){
				setDsStartTime(info.getDsStartTime());
			}
			
			if( info.getDsEndTime() > getDsEndTime()){
				setDsEndTime(info.getDsEndTime());
			}
			
			// Segment ids must be numeric strings. A null or empty id counts as -1, and any other
			// text makes parseInt throw NumberFormatException out of this method.
			int segmentIdInt = segmentId!=null && segmentId.length()>0 ? Integer.parseInt(segmentId) : -1;
			int infoSegmentIdInt = info.getSegmentId()!=null && info.getSegmentId().length()>0 ? Integer.parseInt(info.getSegmentId()) : -1;
			
			// dsSize is taken from the record with the higher segment id rather than summed: this
			// "3" and info "5" takes info's dsSize. segmentId itself is not updated, so later
			// merges still compare against this record's own id.
			if( infoSegmentIdInt > segmentIdInt){
				setDsSize(info.getDsSize());
			}
			
		}
	}
	
	public String getSegmentId() {
		return segmentId;
	}
	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}
	
	public boolean isIndexed() {
		return isIndexed;
	}
	
	public void setIndexed(boolean isIndexed) {
		this.isIndexed = isIndexed;
	}
	
	public long getLastIndexed() {
		return lastIndexed;
	}
	
	public void setLastIndexed(long lastIndexed) {
		this.lastIndexed = lastIndexed;
	}
	
	public boolean isInProgress() {
		return inProgress;
	}
	
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	/**
	 * In progress wins over indexed; an indexed record shows lastIndexed as month/day/year with a
	 * 24-hour time.
	 */
	@Override
	public String toString() {
		if(isInProgress()){
			return "In Progress";
		}else if(isIndexed){
			return "Indexed on " + DateUtil.formatDate(getLastIndexed(), "MM/dd/yyyy HH:mm:ss");
		}else{
			return "Not Indexed";
		}

	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDNeletion) {
		this.markedForDeletion = markedForDNeletion;
	}
	
	

	public long getIndexSize() {
		return indexSize;
	}
	
	public void setIndexSize(long indexSize) {
		this.indexSize = indexSize;
	}
	
	public long getIndexDataSize() {
		return indexDataSize;
	}
	
	public void setIndexDataSize(long indexDataSize) {
		this.indexDataSize = indexDataSize;
	}
	
	public long getAvgDailyIndexDataSize() {
		return avgDailyIndexDataSize;
	}
	
	public void setAvgDailyIndexDataSize(long avgDailyIndexDataSize) {
		this.avgDailyIndexDataSize = avgDailyIndexDataSize;
	}
	
	public long getMaxDailyIndexDataSize() {
		return maxDailyIndexDataSize;
	}
	
	public void setMaxDailyIndexDataSize(long maxDailyIndexDataSize) {
		this.maxDailyIndexDataSize = maxDailyIndexDataSize;
	}
	
	public long getDsStartTime() {
		return dsStartTime;
	}
	
	public void setDsStartTime(long dsStartTime) {
		this.dsStartTime = dsStartTime;
	}
	
	public long getDsEndTime() {
		return dsEndTime;
	}
	
	public void setDsEndTime(long dsEndTime) {
		this.dsEndTime = dsEndTime;
	}
	
	public long getDsSize() {
		return dsSize;
	}
	
	public void setDsSize(long dsSize) {
		this.dsSize = dsSize;
	}

	public long getCreatedIndexed() {
		return createdIndexed;
	}

	public void setCreatedIndexed(long createdIndexed) {
		this.createdIndexed = createdIndexed;
	}
	
}
