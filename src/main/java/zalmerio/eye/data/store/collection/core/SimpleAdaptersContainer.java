/*
 * Holds adapter execution wrappers in one list that is used as a double-ended queue. add places
 * user-priority wrappers at the tail and all others at the head, and next() always takes from the
 * tail. User-priority wrappers therefore run first, newest first, and the others run in arrival
 * order. Every method that touches the list is synchronized.
 */
package zalmerio.eye.data.store.collection.core;

import java.util.LinkedList;

/**
 * Simple Store Collection Adapters Wrappers container.
 */
public class SimpleAdaptersContainer extends AdaptersContainer
{
	/**
	 * The tail is the next item to be returned; the head holds the newest normal-priority wrapper.
	 */
	protected LinkedList<StoreCollectionAdapterExecutionWrapper> adapterExecutionWrappers = new LinkedList<StoreCollectionAdapterExecutionWrapper>();
	
	public SimpleAdaptersContainer()
	{
		
	}

	@Override
	public synchronized boolean add(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		if (adapterExecutionWrapper == null)
		{
			return false;
		}
		// next() takes from the end of the list, so the end is the "beginning" of the queue
		boolean addToBeginning = adapterExecutionWrapper.isUserPriority();
		// Example: adding normal A, then normal B, then user-priority C gives [B, A, C], so next()
		// returns C, then A, then B.
		if (addToBeginning)
		{
			adapterExecutionWrappers.addLast(adapterExecutionWrapper);
		}
		else
		{
			adapterExecutionWrappers.addFirst(adapterExecutionWrapper);
		}
		return true;
	}

	@Override
	public synchronized boolean remove(StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		return adapterExecutionWrappers.remove(adapterExecutionWrapper);
	}

	@Override
	public synchronized StoreCollectionAdapterExecutionWrapper next()
	{
		// Returns null on an empty list instead of blocking.
		if (adapterExecutionWrappers.size() > 0)
		{
			return adapterExecutionWrappers.removeLast();
		}
		return null;
	}

	@Override
	public void releaseAvailableAdapterExecutionWrapper(
			StoreCollectionAdapterExecutionWrapper adapterExecutionWrapper)
	{
		// not used by this container
	}

	/**
	 * Produces a count line followed by one id per line, in list order from head to tail.
	 */
	protected String getListOfWrappersIds()
	{
		StringBuffer sb = new StringBuffer();
		int size = adapterExecutionWrappers.size();
		if (size > 0)
		{
			sb.append(size + " adapter execution wrappers currently in list\n");
			for (int i = 0; i < size; i++)
			{
				if (i > 0)
				{
					sb.append("\n");
				}
				sb.append(adapterExecutionWrappers.get(i).getId());
			}
		}
		else
		{
			sb.append("Adapter execution wrappers list is EMPTY");
		}
		return sb.toString();
	}

	@Override
	public synchronized String getSnapshot()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + "\n");
		sb.append(getListOfWrappersIds());
		return sb.toString();
	}

}
