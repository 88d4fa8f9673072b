/*
 * Client side of the "getZalmeRioSystemInfo" exchange: sends a request with no data and keeps the
 * response data, cast to ZalmerioInfo, for getSystemInfo.
 */
package zalmerio.support.messaging.producers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;
import zalmerio.support.basic.ZalmerioInfo;

/**
 * Sends "getZalmeRioSystemInfo" and keeps the returned ZalmerioInfo.
 */
public class GetZalmeRioSystemInfoProducerHandler extends ZalmerioMessageProducerHandler
{
	/**
	 * Null until responseArrived runs, and null again whenever a response carries no data.
	 */
	protected zalmerio.support.basic.ZalmerioInfo systemInfo;
	
	@Override
	protected ZalmeRioMessage getRequest() 
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		
		msg.setHandlerKey("getZalmeRioSystemInfo");
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) 
	{
		systemInfo = (ZalmerioInfo)response.getData();
	}

	public ZalmerioInfo getSystemInfo()
	{
		return systemInfo;
	}
}
