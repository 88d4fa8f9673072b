/*
 * Sending side of the message bus; each message goes to the matching subscriber.
 */
package zalmerio.logic.com;

public interface Publisher {
	public void publish( CommunicationMessage msg );
}
