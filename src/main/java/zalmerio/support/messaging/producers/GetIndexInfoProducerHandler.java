/*
 * Client side of the "getIndexInfo" exchange: the request carries no data, and the HashMap found
 * in a non-null response is kept for getIndexData, which returns null until then.
 */
package zalmerio.support.messaging.producers;

import java.util.HashMap;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class GetIndexInfoProducerHandler extends ZalmerioMessageProducerHandler 
{
	HashMap indexData = null;
	
	@Override
	protected ZalmeRioMessage getRequest() 
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		
		msg.setHandlerKey("getIndexInfo");
		
		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) 
	{
		if (response != null)
		{
			indexData = (HashMap)response.getData();
		}
	}
	
	public HashMap getIndexData()
	{
		return indexData;
	}
}
