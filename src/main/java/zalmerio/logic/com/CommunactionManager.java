/*
 * Gives access to a paired publisher and subscriber for passing communication messages.
 */
package zalmerio.logic.com;

public interface CommunactionManager 
{
	public Publisher getPublisher();
	public Subscriber getSubscriber();
}
