/*
 * Builds the outgoing request for forwarding log data. The constructor bundles the source id,
 * token, log info and data packets into one wrapper. getRequest sends that wrapper under the
 * handler key forwardData, and responseArrived only prints the stack trace of a failure cause
 * carried by the reply.
 */
package zalmerio.eye.messaging.producers.data.forwarding;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogDataWrapper;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogInfo;
import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class ZalmerioDataForwarderProducerHandler   extends ZalmerioMessageProducerHandler 
{
	/**
	 * Built once in the constructor, so every request from this handler carries the same wrapper
	 * object.
	 */
	protected ForwardedLogDataWrapper forwardedLogDataWrapper = null;  
	  
	public ZalmerioDataForwarderProducerHandler( String sourceId ,  String token ,  ForwardedLogInfo forwardedLogInfo ,DataPacketsWrapper dataPacketsWrapper   )
	{
		forwardedLogDataWrapper = new ForwardedLogDataWrapper(  sourceId ,   token ,  forwardedLogInfo , dataPacketsWrapper ); 
	}
	
	@Override
	protected ZalmeRioMessage getRequest() 
	{
		 
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("forwardData");  
		msg.setData(forwardedLogDataWrapper);
		return msg ;  
	}
	 
	@Override
	protected void responseArrived( ZalmeRioMessage response )
	{
		if ( response.getCause() != null  ) {
			response.getCause().printStackTrace();  
		}
	}
	
}
