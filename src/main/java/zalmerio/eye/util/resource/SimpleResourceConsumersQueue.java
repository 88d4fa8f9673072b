package zalmerio.eye.util.resource;

import java.util.LinkedList;
import java.util.List;

public class SimpleResourceConsumersQueue extends ResourceConsumersQueue {

	LinkedList list = new LinkedList();
	
	/**
	 * Returns null when empty instead of throwing. The wrapper is built with no group.
	 */
	@Override
	public synchronized ResourceConsumerWrapper next()
	{
		if (list == null || list.isEmpty())
		{
			return null;
		}
		else
		{
			ResourceConsumer consumer = (ResourceConsumer) list.removeFirst();
			return new ResourceConsumerWrapper(null, consumer);
		}
	}

	/**
	 * Synchronized like next(), so concurrent pushes and takes are guarded by the same
	 * lock.
	 */
	@Override
	public synchronized void push(ResourceConsumer consumer) {
		list.add(consumer);
	}

	@Override
	public void push(ResourceConsumer consumer, String group) {
		push(consumer);
	}

	/**
	 * Returns a copy taken under the queue's lock, so a later push or next() does not change the
	 * list being read.
	 */
	@Override
	public synchronized List<ResourceConsumer> getAwaitingConsumers()
	{
		return new LinkedList(list);
	}
}
