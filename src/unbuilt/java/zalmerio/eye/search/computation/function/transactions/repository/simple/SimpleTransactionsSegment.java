/*
 * Keeps the summary of one segment of transaction events: time range, first and last node id,
 * transaction and object counts, byte lengths and transaction-time totals, with links to the event
 * wrappers, file positions, state and a temporary wrapper map held in transient fields. Adding a
 * wrapper through addTransactionWrapper, or replaying all wrappers with updateInfo(), updates the
 * counts, ids and range, and every such update calls updateChanged, which marks the segment
 * changed and its totals stale. Close counts and time totals are rebuilt lazily by
 * updateTransactionsTimes when one of their getters runs while timesUpdated is false.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SimpleTransactionsSegment implements Serializable,Cloneable {
	

	private static final long serialVersionUID = -6063319351107045308L;
	
	public static final int SIMPLE_TRANSACTIONS_SEGMENT_VERSION=1;

	/**
	 * Serialized with the segment; new instances take SIMPLE_TRANSACTIONS_SEGMENT_VERSION, and
	 * toString prints it.
	 */
	protected int version=SIMPLE_TRANSACTIONS_SEGMENT_VERSION;

	/**
	 * Earliest and latest positive event time seen, or -1 until updateInfo sees one; toString
	 * prints -1 as an empty value.
	 */
	protected long fromTime=-1;
	
	protected long toTime=-1;
	
	/**
	 * Set from the first event processed while null; removeEvent clears it so the rebuild takes
	 * the first remaining wrapper's id.
	 */
	protected String firstNodeId=null;
	
	protected String lastNodeId=null;
	
	protected int transactionsCount=0;
	
	protected int transactionsCloseCount=0; 
	
	protected int objectsCount=0;
	
	protected long lastModified=-1;
	
	protected String id="";
	
	protected long createdTime=-1;
	
	protected int transactionsBytesLength=0;
	
	protected int dataBytesLength=0;
	
	protected long totalTransactionsTime=0;
	
	protected long totalCloseTransactionsTime=0;
	
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getFromTime() {
		return fromTime;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	public String getFirstNodeId() {
		return firstNodeId;
	}

	public void setFirstNodeId(String firstNodeId) {
		this.firstNodeId = firstNodeId;
	}

	public String getLastNodeId() {
		return lastNodeId;
	}

	public void setLastNodeId(String lastNodeId) {
		this.lastNodeId = lastNodeId;
	}

	public int getTransactionsCount() {
		return transactionsCount;
	}

	public void setTransactionsCount(int transactionsCount) {
		this.transactionsCount = transactionsCount;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Transient, so a deserialized segment has no wrappers until one is set or added;
	 * setTransactionsWrapper keeps each wrapper's segment link in step.
	 */
	protected transient SimpleSegementTransactionsWrapper transactionsWrapper=null;

	public SimpleSegementTransactionsWrapper getTransactionsWrapper() {
		return transactionsWrapper;
	}

	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper) {
		setTransactionsWrapper(transactionsWrapper,this);
	}
	

	/**
	 * A null argument first detaches the current wrappers by clearing their segment; a non-null
	 * one points each of its wrappers at origSegment, or at this segment when origSegment is null.
	 * Replacing one container with another non-null one leaves the old wrappers' links as they
	 * were.
	 */
	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper,SimpleTransactionsSegment origSegment) {
		if (transactionsWrapper==null){
			if (this.transactionsWrapper!=null){
				if (this.transactionsWrapper.getWrappers()!=null){
					for(SimpleTransactionWrapper simpleTransactionWrapper:this.transactionsWrapper.getWrappers()){
						simpleTransactionWrapper.setSegment(null);
					}
				}
			}
		}
		this.transactionsWrapper = transactionsWrapper;
		if (transactionsWrapper!=null){
			if (transactionsWrapper.getWrappers()!=null){
				for(SimpleTransactionWrapper simpleTransactionWrapper:transactionsWrapper.getWrappers()){
					simpleTransactionWrapper.setSegment(origSegment==null?this:origSegment);
				}
			}
		}

	}
	
	/**
	 * Disposes the chain of original segments first, sets this segment's wrappers to point at it,
	 * then drops the wrapper container, origSegment and temporary map; counts, ids and times stay.
	 */
	public void dispose(){
		if (origSegment!=null){
			origSegment.dispose();
		}
		if (transactionsWrapper!=null){
			if (transactionsWrapper.getWrappers()!=null){
				for(SimpleTransactionWrapper simpleTransactionWrapper:transactionsWrapper.getWrappers()){
					simpleTransactionWrapper.setSegment(this);
				}
			}
			
				
		}
		
		this.transactionsWrapper=null;
		this.origSegment=null;
		this.tempTransactionsWrapperMap=null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Recounts transactions and objects from zero by replaying each wrapper with append true, so
	 * lastNodeId ends as the last wrapper's id. fromTime and toTime are not reset, so the range
	 * can only widen: with a stored fromTime of 50 and wrappers at 100 and 300, fromTime stays 50
	 * and toTime becomes 300 if it was lower.
	 */
	public void updateInfo(){
		transactionsCount=0;
		objectsCount=0;
		if (transactionsWrapper!=null && transactionsWrapper.getWrappers()!=null){
			for(SimpleTransactionWrapper simpleTransactionWrapper:transactionsWrapper.getWrappers()){
				updateInfo(simpleTransactionWrapper,true);
			}
		}
	}
	
	/**
	 * Clearing timesUpdated makes the next close-count or time-total getter call
	 * updateTransactionsTimes.
	 */
	public void updateChanged(){
		changed=true;
		lastModified=System.currentTimeMillis();
		timesUpdated=false;
	}
	
	/**
	 * Each call marks the segment changed and clears the event's own changed flag. Only positive
	 * times move the range, with -1 meaning unset: from -1, an event at 200 sets both ends to 200,
	 * then one at 150 moves fromTime to 150 and leaves toTime at 200. With append false the counts
	 * and lastNodeId are left alone.
	 */
	public void updateInfo(SimpleTransactionWrapper wrapper,boolean append){
		updateChanged();
		SearchDataModelTransactionEvent tranEvent=wrapper.getTranEvent();
		tranEvent.setChanged(false);
		if (this.firstNodeId==null){
			this.firstNodeId=tranEvent.getNodeId();
		}
		
		if (append){
			this.lastNodeId=tranEvent.getNodeId();
		}
		long time=tranEvent.getTime();
		if (time>0){
			if (this.fromTime==-1 || time<this.fromTime){
				this.fromTime=time;
			}
			if (this.toTime==-1 || time>this.toTime){
				this.toTime=time;
			}
		}
		
		if (append){
			this.transactionsCount++;
			this.objectsCount+=tranEvent.getEventsCount();
		}
		
	}
	
	/**
	 * timesUpdated is set before the null check, so with no wrapper the stored totals are kept and
	 * not recomputed until updateChanged runs again.
	 */
	public void updateTransactionsTimes(){
		timesUpdated=true;
		int closeTotal=0;
		long totalTime=0; 
		long totalCloseTime=0;
		int objectsCount=0;
		SimpleSegementTransactionsWrapper transactionsWrapper = getTransactionsWrapper();
		if (transactionsWrapper==null){
			return;
		}
		List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
		// Only non-negative transaction times count, and close totals also need a closed event:
		// closed at 10, open at 5 and closed at -1 give closeTotal 1, totalCloseTime 10 and
		// totalTime 15.
		for(SimpleTransactionWrapper simpleTransactionWrapper:wrappers){
			SearchDataModelTransactionEvent tranEvent = simpleTransactionWrapper.getTranEvent();
			if (tranEvent.isClosed() && tranEvent.getTransactionTime()>=0){
				totalCloseTime+=tranEvent.getTransactionTime();
				closeTotal++;
			}
			if (tranEvent.getTransactionTime()>=0){
				totalTime+=tranEvent.getTransactionTime();
			}
			objectsCount+=tranEvent.getEventsCount();
		}
		
		
		this.setTotalCloseTransactionsTime(totalCloseTime);
		this.setTotalTransactionsTime(totalTime);
		this.setTransactionsCloseCount(closeTotal);
		// Unlike updateInfo, this overwrites objectsCount with the sum of event counts over all
		// wrappers.
		this.setObjectsCount(objectsCount);
		
		
	}

	/**
	 * Times at -1 and null ids print as empty values; other times print through Date.toString in
	 * the default time zone.
	 */
	public String toString(){
		StringBuilder builder=new StringBuilder();
		builder.append("id=").append(this.id);
		builder.append(", version=").append(this.version);
		builder.append(", lastModified=").append(this.lastModified==-1?"":new Date(this.lastModified).toString());
		builder.append(", transCount=").append(this.transactionsCount);
		builder.append(", fromTime=").append(this.fromTime==-1?"":new Date(this.fromTime).toString());
		builder.append(", toTime=").append(this.toTime==-1?"":new Date(this.toTime).toString());
		builder.append(", firstId=").append(this.firstNodeId==null?"":this.firstNodeId);
		builder.append(", lastId=").append(this.lastNodeId==null?"":this.lastNodeId);
		return builder.toString();
	}

	public int getDataBytesLength() {
		return dataBytesLength;
	}

	public void setDataBytesLength(int dataBytesLength) {
		this.dataBytesLength = dataBytesLength;
	}
	
	/**
	 * Transient file offsets and path, reset to 0 and null by Java deserialization; this class
	 * only stores and returns them.
	 */
	protected transient long startSegmentPosition=0;
	
	protected transient long startDataPosition=0;

	protected transient String filePath=null;

	public long getStartSegmentPosition() {
		return startSegmentPosition;
	}

	public void setStartSegmentPosition(long startSegmentPosition) {
		this.startSegmentPosition = startSegmentPosition;
	}
	
	public final static int SEGMENT_OK_STATE=1;
	public final static int SEGMENT_DELETED_STATE=2;
	
	/**
	 * Transient, so after Java deserialization it holds 0 rather than SEGMENT_OK_STATE, and both
	 * isOK and isDeleted return false until setState is called.
	 */
	protected transient int state=SEGMENT_OK_STATE;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Marks the segment changed but, unlike updateChanged, leaves lastModified and timesUpdated
	 * untouched.
	 */
	public void setDeleted(){
		this.state=SEGMENT_DELETED_STATE;
		setChanged(true);
	}
	
	public boolean isOK(){
		return state==SEGMENT_OK_STATE;
	}
	
	public boolean isDeleted(){
		return state==SEGMENT_DELETED_STATE;
	}
	
	protected transient boolean changed=false;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
	/**
	 * The container is created on first use through createSegmentTransactionsWrapper; the wrapper
	 * is linked to this segment before the counts and range are updated.
	 */
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper){
		if (transactionsWrapper==null){
			transactionsWrapper=createSegmentTransactionsWrapper();
		}
		transactionsWrapper.addTransactionWrapper(wrapper);
		wrapper.setSegment(this);
		updateInfo(wrapper,true);
	}
	
	/**
	 * Needs a wrapper container to exist, as transactionsWrapper is used without a null check.
	 * Clearing firstNodeId lets the following updateInfo() take the first remaining wrapper's id;
	 * counts are rebuilt but the time range is not narrowed.
	 */
	public void removeEvent(SearchDataModelTransactionEvent event){
		transactionsWrapper.removeTransactionEvent(event);
		firstNodeId=null;
		SimpleTransactionWrapper temp=new SimpleTransactionWrapper();
		temp.setTranEvent(event);
		temp.setSegment(this);
		updateInfo();
	}
	
	public int getTransactionsWrappersCount(){
		return transactionsWrapper==null?0:transactionsWrapper.getWrappersCount();
	}

	public int getObjectsCount() {
		return objectsCount;
	}

	public void setObjectsCount(int objectsCount) {
		this.objectsCount = objectsCount;
	}

	public long getStartDataPosition() {
		return startDataPosition;
	}

	public void setStartDataPosition(long startDataPosition) {
		this.startDataPosition = startDataPosition;
	}

	public int getTransactionsBytesLength() {
		return transactionsBytesLength;
	}

	public void setTransactionsBytesLength(int transactionsBytesLength) {
		this.transactionsBytesLength = transactionsBytesLength;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * This getter and the two total getters first rebuild the cached values when timesUpdated is
	 * false, for instance after updateChanged or after Java deserialization, which leaves the
	 * transient flag false.
	 */
	public int getTransactionsCloseCount() {
		if (!timesUpdated){
			updateTransactionsTimes();
		}
		return transactionsCloseCount;
	}

	public void setTransactionsCloseCount(int transactionsCloseCount) {
		this.transactionsCloseCount = transactionsCloseCount;
	}

	public long getTotalTransactionsTime() {
		if (!timesUpdated){
			updateTransactionsTimes();
		}
		return totalTransactionsTime;
	}

	public void setTotalTransactionsTime(long totalTransactionsTime) {
		this.totalTransactionsTime = totalTransactionsTime;
	}


	public long getTotalCloseTransactionsTime() {
		if (!timesUpdated){
			updateTransactionsTimes();
		}
		return totalCloseTransactionsTime;
	}

	public void setTotalCloseTransactionsTime(long totalCloseTransactionsTime) {
		this.totalCloseTransactionsTime = totalCloseTransactionsTime;
	}

	/**
	 * Starts true, so a new segment returns its stored totals until an update marks them stale.
	 */
	protected transient boolean timesUpdated=true;

	public boolean isTimesUpdated() {
		return timesUpdated;
	}

	public void setTimesUpdated(boolean timesUpdated) {
		this.timesUpdated = timesUpdated;
	}

	protected transient long fullSegmentLength=0;

	public long getFullSegmentLength() {
		return fullSegmentLength;
	}

	public void setFullSegmentLength(long fullSegmentLength) {
		this.fullSegmentLength = fullSegmentLength;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares the wrapper container, origSegment
	 * and temporary map with this segment.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Public and non-final, so a subclass can supply its own container type for
	 * addTransactionWrapper.
	 */
	public SimpleSegementTransactionsWrapper createSegmentTransactionsWrapper(){
		return new SimpleSegementTransactionsWrapper();
	}

    /**
     * False when no transactions are counted; otherwise compares against the possibly recomputed
     * close count: 4 closed of 4 gives true, 3 of 4 gives false.
     */
    public boolean isAllSegmentTransactionsClose(){
        if (transactionsCount>0){
            int transactionsCloseCount = getTransactionsCloseCount();
            if (transactionsCloseCount>=transactionsCount){
                return true;
            }
        }
        return false;
    }
	
	protected transient SimpleTransactionsSegment origSegment=null;


	public SimpleTransactionsSegment getOrigSegment() {
		return origSegment;
	}
	
	public void setOrigSegment(SimpleTransactionsSegment origSegment) {
		this.origSegment = origSegment;
	}
	
	
	protected transient Map<String,SimpleTransactionWrapper> tempTransactionsWrapperMap=null;
	
	/**
	 * Keyed by the event's node id, so a second wrapper for the same node replaces the first; the
	 * map, and so getTempTransactionsWrapperMap, stays null until the first add.
	 */
	public void addTempTransactionsWrapper(SimpleTransactionWrapper tempWrapper){
		if (this.tempTransactionsWrapperMap==null){
			this.tempTransactionsWrapperMap=new HashMap<String,SimpleTransactionWrapper>();
		}
		this.tempTransactionsWrapperMap.put(tempWrapper.getTranEvent().getNodeId(), tempWrapper);
	}
	

	public Map<String, SimpleTransactionWrapper> getTempTransactionsWrapperMap() {
		return tempTransactionsWrapperMap;
	}
	
	/**
	 * Handles both a map never created and an empty one.
	 */
	public boolean isContainsTempWrappers(){
		return tempTransactionsWrapperMap!=null && !tempTransactionsWrapperMap.isEmpty();
	}

	
}
