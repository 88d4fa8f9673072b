/*
 * Sends a bare "getLogsList" request and prints each entry of the reply's data, taken as an Object
 * array of strings, one per line.
 */
package zalmerio.eye.messaging.producers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class GetLogsListMessageProducerHandler extends ZalmerioMessageProducerHandler {

	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("getLogsList");
		return msg;
	}
	
	protected void responseArrived(ZalmeRioMessage response){
		Object[] logs=null;
		if(response!=null){
			logs=(Object[])response.getData();
		}
		// A null reply or null data prints nothing.
		if(logs==null){
			return;
		}
		for(int i=0;i<logs.length;i++){
			System.out.println((String)logs[i]);
		}
	}
}
