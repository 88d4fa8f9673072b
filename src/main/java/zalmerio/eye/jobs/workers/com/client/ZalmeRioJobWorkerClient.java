/*
 * Base for a transport that exchanges messages with a master: subclasses implement the raw request
 * and reply, and the handler overload routes each reply to the handler as either an error or a
 * response. The lifecycle hooks do nothing, and the connected flag is only stored for callers.
 */
package zalmerio.eye.jobs.workers.com.client;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public abstract class ZalmeRioJobWorkerClient {

	protected Logger log = Logger.getLogger(getClass());	
	protected boolean isConnected = false;
		
	public ZalmeRioJobWorkerClient()
	{
		
	}
	
	public void init()
	{
		//nothing to initialize
	}
	
	public void start()
	{
		//nothing to start...
	}
	
	public void dispose()
	{
		//nothing to dispose
	}
	
	public abstract ZalmeRioMessage sendMessage( ZalmeRioMessage message ) throws Exception;
	
	public void sendMessage( ZalmerioMessageProducerHandler handler )throws Exception
	{
		ZalmeRioMessage msg = handler.getMessageRequest();
		// The reply must not be null, because containsError is called on it directly.
		ZalmeRioMessage response = sendMessage(msg);
		if( response.containsError() )
		{
		    
			// Only one of updateError or responseMessageArrived is called for each reply.
			handler.updateError(response);
		}
		else
		{
			handler.responseMessageArrived(
					response);
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

}
