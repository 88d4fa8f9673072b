/*
 * Connects a publisher and a subscriber through one shared bounded BlockingQueue created in the
 * constructor. Whatever the publisher pushes, the subscriber pops and casts back to
 * CommunicationMessage, and dispose passes straight to the queue. A bus size of zero or less falls
 * back to 200.
 */
package zalmerio.logic.com;

import zalmerio.eye.util.BlockingQueue;

public class CommunactionManagerQueue implements CommunactionManager 
{
	protected BlockingQueue queue;
	protected Publisher publisher;
	protected Subscriber subscriber;
	
	protected int maxSizeOfBus = 200;
	
	public CommunactionManagerQueue( int _comBusSize )
	{
	    if (_comBusSize > 0)
	        maxSizeOfBus = _comBusSize;
	    
		queue = new BlockingQueue( maxSizeOfBus );
		publisher = new PublisherQueue();
		subscriber = new SubscriberQueue();
	}
	
	public CommunactionManagerQueue()
	{
	    this( 200 );
	}
	
	public Publisher getPublisher() {
		
		return publisher;
	}

	public Subscriber getSubscriber() {
	
		return subscriber;
	}

	class PublisherQueue implements Publisher
	{
		public void publish( CommunicationMessage msg )
		{
			queue.push( msg );
		}
	}

	class SubscriberQueue implements Subscriber
	{
		public CommunicationMessage get()
		{
			return ( CommunicationMessage ) queue.pop();
		}
		
		public void dispose()
		{
			queue.dispose();
		}
	}

    public int getMaxSizeOfBus()
    {
        return maxSizeOfBus;
    }

    /**
     * The queue keeps the capacity it was built with, so this setter changes only the stored
     * field.
     */
    public void setMaxSizeOfBus( int maxSizeOfBus )
    {
        this.maxSizeOfBus = maxSizeOfBus;
    }
}
