/*
 * Describes one segment of stored transactions: its time range, first and last node ids, counts,
 * byte lengths and totals of transaction times, plus a wrapper holding the transaction wrappers
 * themselves. The non-transient fields form the serialized header. Java serialization skips the
 * transient fields, which hold file positions, state, change flags and in-memory links. Adding a
 * wrapper appends it, points it back at this segment and updates the header through updateInfo,
 * which also marks the segment changed and its time totals stale. The close-count and time-total
 * getters recompute through updateTransactionsTimes when they are stale, and getPersistency copies
 * the position fields into a separate serializable object.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SimpleTransactionsSegment  implements Serializable, Cloneable
{
	private static final long serialVersionUID = -6063319351107045308L;
	/**
	 * Written into each instance's version field at construction, so a stored segment keeps the
	 * version it was created with.
	 */
	public static final int SIMPLE_TRANSACTIONS_SEGMENT_VERSION = 1;
	public static final int SEGMENT_OK_STATE = 1;
	public static final int SEGMENT_DELETED_STATE = 2;
	
	protected int version = SIMPLE_TRANSACTIONS_SEGMENT_VERSION;
	protected long fromTime = -1;
	protected long toTime = -1;
	protected String firstNodeId = null;
	protected String lastNodeId = null;
	protected int transactionsCount = 0;
	protected int transactionsCloseCount = 0;
	protected int objectsCount = 0;
	protected long lastModified = -1;
	protected String id = "";
	protected long createdTime = -1;
	protected int transactionsBytesLength = 0;
	protected int dataBytesLength = 0;
	protected long totalTransactionsTime = 0;
	protected long totalCloseTransactionsTime = 0;

	/**
	 * Transient from here down: none of these fields are written by Java serialization, and a
	 * deserialized instance gets the language defaults (0, null, false) instead of the
	 * initializers shown.
	 */
	protected transient long startSegmentPosition = 0;
	protected transient long startDataPosition = 0;
	protected transient String filePath = null;
	protected transient int state = SEGMENT_OK_STATE;
	protected transient boolean changed = false;
	/**
	 * True means the close count and time totals match the wrappers; updateChanged clears it and
	 * updateTransactionsTimes sets it again.
	 */
	protected transient boolean timesUpdated = true;
	protected transient long fullSegmentLength = 0;
	protected transient SimpleTransactionsSegment origSegment = null;
	/**
	 * Keyed by the event's node id, so adding a second temporary wrapper with the same node id
	 * replaces the first.
	 */
	protected transient Map<String, SimpleTransactionWrapper> tempTransactionsWrapperMap = null;

	protected transient SimpleSegementTransactionsWrapper transactionsWrapper = null;

	public SimpleTransactionsSegment()
	{

	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public long getFromTime()
	{
		return fromTime;
	}

	public void setFromTime(long fromTime)
	{
		this.fromTime = fromTime;
	}

	public long getToTime()
	{
		return toTime;
	}

	public void setToTime(long toTime)
	{
		this.toTime = toTime;
	}

	public String getFirstNodeId()
	{
		return firstNodeId;
	}

	public void setFirstNodeId(String firstNodeId)
	{
		this.firstNodeId = firstNodeId;
	}

	public String getLastNodeId()
	{
		return lastNodeId;
	}

	public void setLastNodeId(String lastNodeId)
	{
		this.lastNodeId = lastNodeId;
	}

	public int getTransactionsCount()
	{
		return transactionsCount;
	}

	public void setTransactionsCount(int transactionsCount)
	{
		this.transactionsCount = transactionsCount;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	public SimpleSegementTransactionsWrapper getTransactionsWrapper()
	{
		return transactionsWrapper;
	}

	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper)
	{
		setTransactionsWrapper(transactionsWrapper, this);
	}

	/**
	 * When the wrapper is cleared to null, the old wrappers are detached by setting their segment
	 * to null. Otherwise each new wrapper is pointed at origSegment, or at this when origSegment
	 * is null; the one-argument form passes this. Replacing one non-null wrapper with another
	 * leaves the old wrappers still pointing at their previous segment.
	 */
	public void setTransactionsWrapper(SimpleSegementTransactionsWrapper transactionsWrapper,
			SimpleTransactionsSegment origSegment)
	{
		if (transactionsWrapper == null && this.transactionsWrapper != null
				&& this.transactionsWrapper.getWrappers() != null)
		{
			List<SimpleTransactionWrapper> list = this.transactionsWrapper.getWrappers();
			for (int i = 0; i < list.size(); i++)
			{
				SimpleTransactionWrapper simpleTransactionWrapper = list.get(i);
				simpleTransactionWrapper.setSegment(null);
			}
		}
		this.transactionsWrapper = transactionsWrapper;
		if (transactionsWrapper != null && transactionsWrapper.getWrappers() != null)
		{
			List<SimpleTransactionWrapper> list = transactionsWrapper.getWrappers();
			for (int i = 0; i < list.size(); i++)
			{
				SimpleTransactionWrapper simpleTransactionWrapper = list.get(i);
				simpleTransactionWrapper.setSegment(origSegment == null ? this : origSegment);
			}
		}
	}

	/**
	 * First disposes the origSegment chain, one level after another. It then points its own
	 * wrappers back at this segment rather than null before dropping its references, so wrappers
	 * that were linked to an original segment end up linked to this one.
	 */
	public void dispose()
	{
		if (origSegment != null)
		{
			origSegment.dispose();
		}
		if (transactionsWrapper != null && transactionsWrapper.getWrappers() != null)
		{
			List<SimpleTransactionWrapper> list = transactionsWrapper.getWrappers();
			for (int i = 0; i < list.size(); i++)
			{
				SimpleTransactionWrapper simpleTransactionWrapper = list.get(i);
				simpleTransactionWrapper.setSegment(this);
			}
		}
		transactionsWrapper = null;
		origSegment = null;
		tempTransactionsWrapperMap = null;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Resets both counts and replays every wrapper with append set to true. fromTime, toTime and
	 * firstNodeId are not reset, so the time range only widens, and firstNodeId changes only if a
	 * caller cleared it first, as removeEvent does. With no wrappers the counts become 0 and the
	 * segment is not marked changed.
	 */
	public void updateInfo()
	{
		transactionsCount = 0;
		objectsCount = 0;
		if (transactionsWrapper != null && transactionsWrapper.getWrappers() != null)
		{
			List<SimpleTransactionWrapper> list = transactionsWrapper.getWrappers();
			for (int i = 0; i < list.size(); i++)
			{
				SimpleTransactionWrapper wrapper = list.get(i);
				updateInfo(wrapper, true);
			}
		}
	}

	public void updateChanged()
	{
		changed = true;
		lastModified = System.currentTimeMillis();
		timesUpdated = false;
	}

	/**
	 * Always marks the segment changed and clears the event's own changed flag. A value of -1 in
	 * fromTime or toTime means no time is recorded yet, and times of 0 or less are ignored.
	 * Example: both fields at -1, then events at 500 and 300 give from 500 and to 500, then from
	 * 300 and to 500. When append is false, only firstNodeId and the range can change; lastNodeId
	 * and the counts stay.
	 */
	public void updateInfo(SimpleTransactionWrapper wrapper, boolean append)
	{
		updateChanged();
		SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
		tranEvent.setChanged(false);
		if (firstNodeId == null)
		{
			firstNodeId = tranEvent.getNodeId();
		}
		if (append)
		{
			lastNodeId = tranEvent.getNodeId();
		}
		long time = tranEvent.getTime();
		if (time > 0)
		{
			if (fromTime == -1 || time < fromTime)
			{
				fromTime = time;
			}
			if (toTime == -1 || time > toTime)
			{
				toTime = time;
			}
		}
		if (append)
		{
			transactionsCount++;
			objectsCount += tranEvent.getEventsCount();
		}
	}
	
	/**
	 * Sets timesUpdated before checking for a null wrapper, so an empty segment keeps its old
	 * totals and is not rechecked until the next change. Negative transaction times count toward
	 * neither total. Example: closed 10, closed -1 and open 20 give close time 10, close count 1
	 * and total 30. objectsCount is also overwritten from the events.
	 */
	public void updateTransactionsTimes()
	{
		timesUpdated = true;
		
		int closeTotal = 0;
		long totalTime = 0;
		long totalCloseTime = 0;
		int objectsCount = 0;
		SimpleSegementTransactionsWrapper transactionsWrapper = getTransactionsWrapper();
		if (transactionsWrapper == null)
		{
			return;
		}
		List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
		for (SimpleTransactionWrapper simpleTransactionWrapper : wrappers)
		{
			SearchDataModelTransactionEvent tranEvent = simpleTransactionWrapper.getTranEvent();
			if (tranEvent.isClosed() && tranEvent.getTransactionTime() >= 0) {
				totalCloseTime += tranEvent.getTransactionTime();
				closeTotal++;
			}
			if (tranEvent.getTransactionTime() >= 0) {
				totalTime += tranEvent.getTransactionTime();
			}
			objectsCount += tranEvent.getEventsCount();
		}
		setTotalCloseTransactionsTime(totalCloseTime);
		setTotalTransactionsTime(totalTime);
		setTransactionsCloseCount(closeTotal);
		setObjectsCount(objectsCount);
	}

	/**
	 * Times of -1 and null node ids print as empty strings, so an unfilled segment shows only its
	 * id, version and count.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("id=").append(id);
		builder.append(", version=").append(version);
		builder.append(", lastModified=").append(lastModified == -1 ? "" : new Date(lastModified).toString());
		builder.append(", transCount=").append(transactionsCount);
		builder.append(", fromTime=").append(fromTime == -1 ? "" : new Date(fromTime).toString());
		builder.append(", toTime=").append(toTime == -1 ? "" : new Date(toTime).toString());
		builder.append(", firstId=").append(firstNodeId == null ? "" : firstNodeId);
		builder.append(", lastId=").append(lastNodeId == null ? "" : lastNodeId);
		return builder.toString();
	}

	public int getDataBytesLength()
	{
		return dataBytesLength;
	}

	public void setDataBytesLength(int dataBytesLength)
	{
		this.dataBytesLength = dataBytesLength;
	}

	public long getStartSegmentPosition()
	{
		return startSegmentPosition;
	}

	public void setStartSegmentPosition(long startSegmentPosition)
	{
		this.startSegmentPosition = startSegmentPosition;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Marks the segment changed only on the switch to deleted, so calling it again does nothing.
	 */
	public void setDeleted()
	{
		if (state != SEGMENT_DELETED_STATE)
		{
			state = SEGMENT_DELETED_STATE;
			setChanged(true);
		}
	}

	public boolean isOK()
	{
		return state == SEGMENT_OK_STATE;
	}

	public boolean isDeleted()
	{
		return state == SEGMENT_DELETED_STATE;
	}

	public boolean isChanged()
	{
		return changed;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	/**
	 * The wrapper holder is created on first use, and the new wrapper is pointed at this segment,
	 * not at origSegment.
	 */
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper)
	{
		if (transactionsWrapper == null)
		{
			transactionsWrapper = createSegmentTransactionsWrapper();
		}
		transactionsWrapper.addTransactionWrapper(wrapper);
		wrapper.setSegment(this);
		updateInfo(wrapper, true);
	}
	
	/**
	 * transactionsWrapper must already exist. firstNodeId is cleared so that the full recount in
	 * updateInfo takes it again from the first remaining wrapper.
	 */
	public void removeEvent(SearchDataModelTransactionEvent event) {
		transactionsWrapper.removeTransactionEvent(event);
		firstNodeId = null;
		SimpleTransactionWrapper temp = new SimpleTransactionWrapper();
		temp.setTranEvent(event);
		temp.setSegment(this);
		updateInfo();
	}

	/**
	 * Counts the wrappers now held, which can differ from transactionsCount when the header was
	 * loaded without wrappers.
	 */
	public int getTransactionsWrappersCount()
	{
		return transactionsWrapper == null ? 0 : transactionsWrapper.getWrappersCount();
	}

	public int getObjectsCount()
	{
		return objectsCount;
	}

	public void setObjectsCount(int objectsCount)
	{
		this.objectsCount = objectsCount;
	}

	public long getStartDataPosition()
	{
		return startDataPosition;
	}

	public void setStartDataPosition(long startDataPosition)
	{
		this.startDataPosition = startDataPosition;
	}

	public int getTransactionsBytesLength()
	{
		return transactionsBytesLength;
	}

	public void setTransactionsBytesLength(int transactionsBytesLength)
	{
		this.transactionsBytesLength = transactionsBytesLength;
	}

	public long getCreatedTime()
	{
		return createdTime;
	}

	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	/**
	 * This getter and the two time-total getters recompute lazily, so reading them can change
	 * objectsCount and the totals as a side effect.
	 */
	public int getTransactionsCloseCount()
	{
		if (!timesUpdated) {
			updateTransactionsTimes();
		}
		return transactionsCloseCount;
	}

	public void setTransactionsCloseCount(int transactionsCloseCount)
	{
		this.transactionsCloseCount = transactionsCloseCount;
	}

	public long getTotalTransactionsTime()
	{
		if (!timesUpdated) {
			updateTransactionsTimes();
		}
		return totalTransactionsTime;
	}

	public void setTotalTransactionsTime(long totalTransactionsTime)
	{
		this.totalTransactionsTime = totalTransactionsTime;
	}

	public long getTotalCloseTransactionsTime()
	{
		if (!timesUpdated) {
			updateTransactionsTimes();
		}
		return totalCloseTransactionsTime;
	}

	public void setTotalCloseTransactionsTime(long totalCloseTransactionsTime)
	{
		this.totalCloseTransactionsTime = totalCloseTransactionsTime;
	}

	public boolean isTimesUpdated()
	{
		return timesUpdated;
	}

	public void setTimesUpdated(boolean timesUpdated)
	{
		this.timesUpdated = timesUpdated;
	}

	public long getFullSegmentLength()
	{
		return fullSegmentLength;
	}

	public void setFullSegmentLength(long fullSegmentLength)
	{
		this.fullSegmentLength = fullSegmentLength;
	}

	/**
	 * A shallow copy: the clone shares the wrapper holder, the temporary map and origSegment with
	 * this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public SimpleSegementTransactionsWrapper createSegmentTransactionsWrapper()
	{
		return new SimpleSegementTransactionsWrapper();
	}

	/**
	 * Returns false for an empty segment. Otherwise it compares the header count with a close
	 * count taken from the current wrappers; for example, 5 transactions with 5 closed gives true.
	 */
	public boolean isAllSegmentTransactionsClose()
	{
		if (transactionsCount > 0)
		{
			int transactionsCloseCount = getTransactionsCloseCount();
			if (transactionsCloseCount >= transactionsCount)
			{
				return true;
			}
		}
		return false;
	}

	public SimpleTransactionsSegment getOrigSegment()
	{
		return origSegment;
	}

	public void setOrigSegment(SimpleTransactionsSegment origSegment)
	{
		this.origSegment = origSegment;
	}

	public void addTempTransactionsWrapper(SimpleTransactionWrapper tempWrapper)
	{
		if (tempTransactionsWrapperMap == null)
		{
			tempTransactionsWrapperMap = new HashMap<String, SimpleTransactionWrapper>();
		}
		tempTransactionsWrapperMap.put(tempWrapper.getTranEvent().getNodeId(), tempWrapper);
	}

	public Map<String, SimpleTransactionWrapper> getTempTransactionsWrapperMap()
	{
		return tempTransactionsWrapperMap;
	}

	public boolean isContainsTempWrappers()
	{
		return tempTransactionsWrapperMap != null && !tempTransactionsWrapperMap.isEmpty();
	}
	
	/**
	 * Returns a new snapshot each time; later changes to the segment's positions do not reach it.
	 */
	public SimpleTransactionsSegmentPersistency getPersistency(){
		return new SimpleTransactionsSegmentPersistency(this);
	}
}
