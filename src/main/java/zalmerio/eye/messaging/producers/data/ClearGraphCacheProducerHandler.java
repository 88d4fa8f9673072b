/*
 * Sends a "clearGraphCache" request that names each requested CacheType by setting a property
 * called after the enum constant to "true". A null array sends the handler key alone, and the
 * reply is ignored.
 */
package zalmerio.eye.messaging.producers.data;

import com.zalmerio.graph.enums.CacheType;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class ClearGraphCacheProducerHandler extends ZalmerioMessageProducerHandler {

	private CacheType[] cacheTypes;
	
	public ClearGraphCacheProducerHandler(CacheType[] cacheTypes){
		this.cacheTypes=  cacheTypes;
	}
	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("clearGraphCache");
		if(cacheTypes!=null){
			for(CacheType cacheType:cacheTypes){
				// A duplicate cache type just sets the same property again.
				msg.setProperty(cacheType.name(), "true");
			}
		}
		
		return msg;
	}

	protected void responseArrived(ZalmeRioMessage response){

	}

}
