/*
 * Queues store collection adapters in separate blocking queues, one per numeric priority; each
 * queue is created the first time its priority is requested. add(request) resolves the request's
 * priority, or the default priority, and getBlockingQueue picks the queue for it. When that queue
 * is saturated, the adapter overflows into the next lower registered priority. addAdapterToQueue
 * pushes the adapter and records, by adapter id, both the adapter and the queue it landed in. All
 * access to the shared maps and the sorted priority list goes through synchronized methods.
 */
package zalmerio.eye.data.store.collection.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.engine.StoreCollectionExecutionRequest;
import zalmerio.eye.util.BlockingQueue;

public class MultiPrioritiesAdaptersContainer extends AdaptersContainer
{
	/**
	 * Maps each priority value to its queue; an entry is added only in getBlockingQueue, together
	 * with a matching entry in priorities.
	 */
	protected HashMap<Integer, BlockingQueue> priorityQueues = new HashMap<Integer, BlockingQueue>();
	/**
	 * Kept sorted ascending, so index 0 holds the lowest priority and index i-1 holds the next
	 * lower priority below index i.
	 */
	protected ArrayList<Integer> priorities = new ArrayList<Integer>();
	protected HashMap<String, StoreCollectionAdapter> collectionAdapters = new HashMap<String, StoreCollectionAdapter>();
	/**
	 * Records the queue each adapter id was actually pushed to, which after overflow may differ
	 * from the queue its priority asked for.
	 */
	protected HashMap<String, BlockingQueue> collectionAdaptersQueues = new HashMap<String, BlockingQueue>();
	
	/**
	 * Starting at -1 makes the first getNextPriority call return index 0.
	 */
	protected int currPriorityPosition = -1;
	/**
	 * -1 means the queues are built with the no-argument BlockingQueue constructor instead of a
	 * capacity.
	 */
	protected int priorityQueueMaxCapacity = -1;
	protected int containerMaxCapacity = -1;
	
	public MultiPrioritiesAdaptersContainer()
	{
		
	}
	
	public MultiPrioritiesAdaptersContainer(int priorityQueueMaxCapacity, int containerMaxCapacity)
	{
		this();
		
		this.priorityQueueMaxCapacity = priorityQueueMaxCapacity;
		this.containerMaxCapacity = containerMaxCapacity;
	}	
	
	/**
	 * Returns false only for a null request or a request without an adapter; otherwise the adapter
	 * is always queued. A request with no priority uses the default, which yields 2 + 2 = 4.
	 */
	public boolean add(StoreCollectionExecutionRequest request)
	{
		if (request == null)
		{
			return false;
		}
		StoreCollectionAdapter adapter = request.getAdapter();
		if (adapter == null)
		{
			// not valid request object
			return false;
		}
		
		// decide on the priority queue to use
		StoreCollectionPriority priority = request.getExecutionPriority();
		if (priority == null)
		{
			priority = StoreCollectionPriority.getDefaultPriority();
		}
		BlockingQueue priorityQueue = getBlockingQueue(priority.getPriority());
		addAdapterToQueue(adapter, priorityQueue);
		return true;
	}

	protected synchronized BlockingQueue getBlockingQueue(int priority)
	{
		return getBlockingQueue(priority, true);
	}
	
	protected synchronized BlockingQueue getBlockingQueue(int priority, boolean fetchLowerPriorityQueues)
	{
		// -1 is the value getNextLowerPriority returns when nothing lower exists.
		if (priority == -1)
		{
			return null;
		}
		BlockingQueue queue = priorityQueues.get(priority);
		if (queue == null)
		{
			queue = priorityQueueMaxCapacity != -1 ? new BlockingQueue(priorityQueueMaxCapacity) : new BlockingQueue();
			priorityQueues.put(priority, queue);
			priorities.add(priority);
			// Sorting after each insert keeps the lowest and next-lower lookups valid; for
			// example, adding 4, then 2, then 6 gives [2, 4, 6].
			Collections.sort(priorities);
		}
		// With priorities [2, 4, 6], a saturated queue 4 falls through to queue 2. Queue 2 is the
		// lowest, so it is returned even if it is also saturated.
		if (fetchLowerPriorityQueues && !isLowestPriority(priority) && queue.isSaturated())
		{
			return getBlockingQueue(getNextLowerPriority(priority), fetchLowerPriorityQueues);
		}
		return queue;
	}
	
	protected synchronized int getNextLowerPriority(int priority)
	{
		int index = priorities.indexOf(priority);
		if (index > 0)
		{
			return priorities.get(index - 1);
		}
		return -1;
	}
	
	/**
	 * Cycles through the sorted priorities round-robin, for example 2, 4, 6, 2. It expects at
	 * least one priority to be registered.
	 */
	protected synchronized Integer getNextPriority()
	{
		if (currPriorityPosition < (priorities.size() - 1))
		{
			currPriorityPosition++;
		}
		else
		{
			currPriorityPosition = 0;
		}
		return priorities.get(currPriorityPosition);
	}
	
	public synchronized BlockingQueue getPriorityQueue(Integer priority)
	{
		return priorityQueues.get(priority);
	}

	protected synchronized boolean isLowestPriority(int priority)
	{
		int index = priorities.indexOf(priority);
		return (index == 0);
	}
	
	/**
	 * A second adapter with the same id replaces the first one's map entries, although both stay
	 * in their queues.
	 */
	protected synchronized void addAdapterToQueue(StoreCollectionAdapter adapter, BlockingQueue priorityQueue)
	{
		priorityQueue.push(adapter);
		collectionAdapters.put(adapter.getId(), adapter);
		collectionAdaptersQueues.put(adapter.getId(), priorityQueue);
	}
	
	@Override
	public StoreCollectionAdapterExecutionWrapper next()
	{
		return null;
	}
	
	public synchronized StoreCollectionAdapter getStoreCollectionAdapter(String collectionAdapterKey)
	{
		return collectionAdapters.get(collectionAdapterKey);
	}

	public int getPriorityQueueMaxCapacity()
	{
		return priorityQueueMaxCapacity;
	}

	public void setPriorityQueueMaxCapacity(int priorityQueueMaxCapacity)
	{
		this.priorityQueueMaxCapacity = priorityQueueMaxCapacity;
	}

	public int getContainerMaxCapacity()
	{
		return containerMaxCapacity;
	}

	public void setContainerMaxCapacity(int containerMaxCapacity)
	{
		this.containerMaxCapacity = containerMaxCapacity;
	}

	@Override
	public boolean add(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		return true;
	}

	@Override
	public boolean remove(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		return true;
	}

	@Override
	public void releaseAvailableAdapterExecutionWrapper(
			StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		
	}

	@Override
	public StoreCollectionAdapterExecutionWrapper get(String id)
	{
		return null;
	}

	@Override
	public String getSnapshot()
	{
		return null;
	}
	
	
}
