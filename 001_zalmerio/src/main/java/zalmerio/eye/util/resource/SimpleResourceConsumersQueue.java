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
	 * Not synchronized, unlike next(), so concurrent pushes and takes are not guarded by the same
	 * lock.
	 */
	@Override
	public void push(ResourceConsumer consumer) {
		list.add(consumer);
	}

	@Override
	public void push(ResourceConsumer consumer, String group) {
		push(consumer);
	}

	/**
	 * Returns the live list rather than a copy.
	 */
	@Override
	public synchronized List<ResourceConsumer> getAwaitingConsumers()
	{
		return list;
	}
}
