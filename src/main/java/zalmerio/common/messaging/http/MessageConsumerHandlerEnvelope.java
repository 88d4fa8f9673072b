package zalmerio.common.messaging.http;

import zalmerio.common.messaging.MessageConsumerHandler;

/**
 * Envelope that manages the message handlers on the server side
 * 
 *
 */
public class MessageConsumerHandlerEnvelope {
	
	/**
	 * message handler
	 */
	MessageConsumerHandler handler = null;
	
	/**
	 * handler craetion time 
	 */
	long creationTime = -1;
	
	/**
	 * The creation time is set once here and never changes, so age counts from registration.
	 */
	public MessageConsumerHandlerEnvelope(MessageConsumerHandler handler){
		this.handler = handler;
		creationTime = System.currentTimeMillis();
	}
	
	public long getCreationTime(){
		return creationTime;
	}
	
	public MessageConsumerHandler getHandler(){
		return handler;
	}
}
