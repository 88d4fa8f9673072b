/*
 * Accumulates monitor output as a running count plus two bounded first-in-first-out queues, one of
 * data references and one of events. Both queues are created on their first add. Each add trims
 * the head, so only the newest maxSize entries survive; a maxSize of zero or less leaves a queue
 * unbounded. The events queue is transient, so serialization carries the count and data refs but
 * drops the events.
 */
package zalmerio.eye.shredder.impl.handler.monitor;

import java.util.LinkedList;

import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.shredder.impl.handler.common.ShredderSimpleDataRef;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderDataMonitorsModel extends ShredderDataModel {
	
	private static final long serialVersionUID = -9042025825106818412L;

	protected long count = 0;
	
	protected LinkedList<ShredderSimpleDataRef> dataRefsQueue;
	
	protected transient LinkedList<SearchDataModelRecordEvent> events;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	/**
	 * Adds to the running total rather than replacing it, unlike setCount.
	 */
	public void increaseCount(long count) {
		this.count += count;
	}

	public LinkedList<ShredderSimpleDataRef> getDataRefsQueue() {
		return dataRefsQueue;
	}

	public void setDataRefsQueue(LinkedList<ShredderSimpleDataRef> dataRefsQueue) {
		this.dataRefsQueue = dataRefsQueue;
	}
	
	public void addDataRef(ShredderSimpleDataRef dataRef, int maxSize) {
		if (dataRefsQueue == null) {
			dataRefsQueue = new LinkedList();
		}
		dataRefsQueue.add(dataRef);
		// With maxSize 3, a fourth add pushes the size to 4 and removeFirst drops the oldest
		// entry, leaving the newest three.
		if (maxSize > 0 && dataRefsQueue.size() > maxSize) {
			dataRefsQueue.removeFirst();
		}
	}
	
	public void addEvent(SearchDataModelRecordEvent event, int maxSize) {
		if (events == null) {
			events = new LinkedList();
		}
		events.add(event);
		if (maxSize > 0 && events.size() > maxSize) {
			events.removeFirst();
		}
	}
}
