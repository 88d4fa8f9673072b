package zalmerio.eye.data.store.collection.core;

import java.util.Iterator;
import java.util.LinkedList;

import zalmerio.eye.data.store.collection.SimpleQueueDataInserter;
import zalmerio.eye.data.store.collection.SimpleQueuedDataSelector;
import zalmerio.eye.data.store.collection.StoreCollectionQueueDataInserter;
import zalmerio.eye.data.store.collection.StoreCollectionQueuedData;
import zalmerio.eye.data.store.collection.StoreCollectionQueuedDataSelector;
import zalmerio.eye.util.BlockingQueue;

/**
 * Store Collection blocking queue.
 */
public class StoreCollectionBlockingQueue extends BlockingQueue
{
	protected StoreCollectionQueueDataInserter dataInserter = null;
	protected StoreCollectionQueuedDataSelector dataSelector = new SimpleQueuedDataSelector();
	
	/**
	 * Constructor
	 */
	public StoreCollectionBlockingQueue()
	{
		list = new LinkedList<Object>();
		setAppendToEnd(true);
	}
	
	public StoreCollectionBlockingQueue(int maxSize)
	{
		list = new LinkedList<Object>();
		this.maxSize = maxSize;
		setAppendToEnd(true);
	}

	public StoreCollectionBlockingQueue(int maxSize, int maxConcurrentAdatperWrappers)
	{
		list = new LinkedList<Object>();
		this.maxSize = maxSize;
		if (maxConcurrentAdatperWrappers > 0)
		{
			this.dataInserter = new SimpleQueueDataInserter(maxConcurrentAdatperWrappers);
		}
		setAppendToEnd(true);
	}

	/**
	 * Pushes an Store Collection Queued Data object on the queue.
	 * @param obj Store Collection Queued Data object.
	 */
	@Override
	public synchronized void push(Object obj)
	{
		if (obj == null)
		{
			return;
		}
		
		// Only queued data objects go through the inserter's concurrency limit; any other object,
		// or no inserter, skips that check.
		StoreCollectionQueuedData data = (dataInserter != null && obj instanceof StoreCollectionQueuedData) ? (StoreCollectionQueuedData)obj : null;
		while (!isCancel)
		{
			if (size() < maxSize)
			{
				// When the inserter refuses, the object is not queued and the loop waits for a pop
				// to notify before retrying.
				if (data == null || dataInserter.pushData(data))
				{
					if (appendToEnd)
					{
						list.addLast(obj);
					}
					else
					{
						list.addFirst(obj);
					}
					notifyAll();
					return;
				}
				else
				{
					// adapter execution wrapper does not allow more concurrent execution requests
				}
			}
			if (blockOnMax)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ie)
				{
					// An interrupt drops the object without queueing it.
					return;
				}
			}
			else
			{
				// not blocking, but there is still time out, we might be OK with waiting for sometime before we get control back
				if (timeoutWithoutBlock != -1)
				{
					// The timeout is polled in 100 ms steps, so 250 ms gives 2 attempts and
					// anything under 100 ms gives none.
					long iterations = timeoutWithoutBlock / 100L;
					for (int i = 0; i < iterations; i++)
					{
						try
						{
							wait(100L);
						}
						catch (InterruptedException ie)
						{
							return;
						}
						// This retry applies the same inserter check, so data added here is
						// limited by the concurrency limit.
						if (size() < maxSize && (data == null || dataInserter.pushData(data)))
						{
							if (appendToEnd)
							{
								list.addLast(obj);
							}
							else
							{
								list.addFirst(obj);
							}
							notifyAll();
							return;
						}
						// else continue trying
					}
				}
				// if we get here then after timeoutWithoutBlock time, queue is still full
				// if not blocking, then drop the item and limit the log output
				if (System.currentTimeMillis() - lastErrorTime > 1000 * 60 * 10)
				{
					lastErrorTime = System.currentTimeMillis();
					log.error("Blocking queue is full (" + maxSize + ")", new Throwable());
				}
				return;
			}
		}
	}
	
	/**
	 * Pops an Store Collection Queued Data object from the queue.
	 * @return An Store Collection Queued Data object.
	 */
	@Override
	public synchronized Object pop()
	{
		long time = System.currentTimeMillis();
		while (!isCancel)
		{
			int size = size();
			if (size > 0)
			{
				StoreCollectionQueuedData data = null;
				Iterator<StoreCollectionQueuedData> it = list.iterator();
				while (it.hasNext())
				{
					data = it.next();
					// Returns the first object the selector accepts, not just the head; if none
					// qualifies it returns null at once without waiting.
					if (dataSelector == null || dataSelector.useData(data))
					{
						it.remove();
						if (dataInserter != null)
						{
							// Frees the inserter slot taken in push so pushes held by the
							// concurrency limit can proceed.
							dataInserter.popData(data);
						}
						// Wakes pushers blocked on a full queue or on the inserter limit.
						notifyAll();
						return data;
					}
				}
				return null;
			}
			if (maxBlockPopTimeEnable && maxBlockPopTime > 0)
			{
				long currTime = System.currentTimeMillis();
				if (currTime - time >= maxBlockPopTime)
				{
					return null;
				}
				else
				{
					try
					{
						// Waits the full maxBlockPopTime each round, so the total wait can exceed
						// it by up to one more round before the elapsed check returns null.
						wait(maxBlockPopTime);
					}
					catch (InterruptedException ie)
					{
						return null;
					}
					// continue
				}
			}
			else
			{
				try
				{
					wait();
				}
				catch (InterruptedException ie)
				{
					return null;
				}
				// continue
			}
		}
		return null;
	}
	
	/**
	 * Releases the Store Collection Queued Data.
	 * @param data Store Collection Queued Data.
	 */
	public void releaseData(StoreCollectionQueuedData data)
	{
		if (dataSelector != null)
		{
			dataSelector.releaseData(data);
		}
	}
	
	protected String getListOfStoreCollectionQueuedData()
	{
		StringBuffer sb = new StringBuffer();
		int size = list.size();
		if (size > 0)
		{
			sb.append(size + " data objects in queue:");
			Iterator<StoreCollectionQueuedData> it = list.iterator();
			while (it.hasNext())
			{
				StoreCollectionQueuedData data = it.next();
				sb.append("\n");
				sb.append(data.getDescription());
			}
		}
		else
		{
			sb.append("Queue is EMPTY");
		}
		return sb.toString();
	}
	
	public synchronized String getSnapshot()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + ": size: " + list.size() + "\n");
		sb.append(getListOfStoreCollectionQueuedData() + "\n");
		// dataSelector must not be null here, unlike in pop and releaseData, which check it.
		sb.append(dataSelector.getSnapshot());
		return sb.toString();
	}
}
