/*
 * Appends with add and takes the head with next. Calling next on an empty list throws
 * NoSuchElementException, so check size first.
 */
package zalmerio.eye.util.resource;

import java.util.LinkedList;

/**
 * A FIFO list of resource consumers.
 *
 */
public class ResourcesConsumersList {
	LinkedList list = new LinkedList();

	public ResourceConsumer next() {
		return (ResourceConsumer) list.removeFirst();
	}

	public void add(ResourceConsumer consumer)
	{
		list.add(consumer);
	}
	
	public int size()
	{
		return list.size();
	}
}
