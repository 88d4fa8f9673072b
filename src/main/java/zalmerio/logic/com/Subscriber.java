/*
 * Receiving side of the message bus: get takes the next message, dispose releases it.
 */
package zalmerio.logic.com;

public interface Subscriber 
{
	public CommunicationMessage get();
	public void dispose();
}
