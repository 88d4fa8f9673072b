/*
 * Sends a "getLogRecords" request with a fixed string as its data and prints the reply's data,
 * cast to String, to standard output; a null reply prints "null".
 */
package zalmerio.eye.messaging.producers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class GetLogRecordsMessageProducerHandler extends ZalmerioMessageProducerHandler {

	protected ZalmeRioMessage getRequest(){
		ZalmeRioMessage msg= new ZalmeRioMessage();
		msg.setHandlerKey("getLogRecords");
		msg.setData("Client_1061976766");
		return msg;
	}
	
	protected void responseArrived(ZalmeRioMessage response){
		String logRecords=null;
		if(response!=null){
			logRecords=(String)response.getData();
		}
		System.out.println(logRecords);
	}
}
