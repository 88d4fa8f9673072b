/*
 * Client side of the "getSupportInfo" exchange: the request carries the SupportQuery given to the
 * constructor, and the SupportResult from a non-null response is kept for getSupportResult.
 */
package zalmerio.support.messaging.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportResult;

public class GetSupportInfoProducerHandler extends ZalmerioMessageProducerHandler
{
	SupportQuery supportQuery;
	
	SupportResult supportResult;
	
	/**
	 * Built this way the query stays null, so the request is sent with null data.
	 */
	public GetSupportInfoProducerHandler() 
	{
		super();
	}
	
	public GetSupportInfoProducerHandler(SupportQuery supportQuery)
	{
		this();
		
		this.supportQuery = supportQuery;
	}
	
	@Override
	protected ZalmeRioMessage getRequest() 
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		
		msg.setHandlerKey("getSupportInfo");
		
		// A later non-null response replaces the stored result, while a null response keeps the
		// previous one.
		msg.setData(supportQuery);
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) 
	{
		if (response != null)
		{
			supportResult = (SupportResult)response.getData();
		}
	}
	
	public SupportResult getSupportResult()
	{
		return supportResult;
	}
}
