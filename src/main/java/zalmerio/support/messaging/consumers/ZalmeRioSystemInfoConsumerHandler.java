/*
 * Builds a ZalmerioInfo holding Configuration.zalmerioTypeVersion. It sets that as the response
 * data only when the request's result type is null or equals "serialize" ignoring case; any other
 * result type leaves the response data untouched.
 */
package zalmerio.support.messaging.consumers;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.patch.PatchManager;
import zalmerio.support.basic.ZalmerioInfo;

/**
 * Consumer for the "getZalmeRioSystemInfo" request; only the version is filled into the reply.
 */
public class ZalmeRioSystemInfoConsumerHandler extends ZalmerioMessageConsumerHandler 
{
	@Override
	public void messageArrived(ZalmeRioMessage message) 
	{
		String resultType = message.getResultType();
		
		ZalmerioInfo info =  new ZalmerioInfo();
		
		info.setVersion(Configuration.zalmerioTypeVersion);
		
		PatchManager pmg = new PatchManager(); 
		
		pmg.getPatchDescriptors();
		
		
		if (resultType == null || resultType.equalsIgnoreCase("serialize"))
		{
			this.responseMessage.setData(info);
		}
   }
}
