/*
 * Sends report requests through the communication object given at construction. generateReport
 * passes the query's report properties to a handler and throws the handler's exception on error.
 * Otherwise it returns the result the handler holds.
 */
package com.zalmerio.sdk.client.messaging;

import com.zalmerio.sdk.client.ZalmerioReportsClient;
import com.zalmerio.sdk.client.messaging.producers.reports.SDKReportsGenerateProducerHandler;
import com.zalmerio.sdk.client.reports.ReportClientQuery;
import com.zalmerio.sdk.client.reports.ReportClientResult;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmerioMessageReportsClient extends ZalmerioReportsClient {

	protected ZalmeRioClientCommunication comm;
	
	public ZalmerioMessageReportsClient(ZalmeRioClientCommunication comm)
	{
		this.comm=comm;
	}
	
	
	@Override
	public ReportClientResult generateReport(ReportClientQuery query)
			throws Exception {
		// Only the report properties are taken from the query; no other query field is sent.
		SDKReportsGenerateProducerHandler handler=new SDKReportsGenerateProducerHandler(query.getReportProp());
		ZalmeRioMessageExecuter executer=comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if(handler.hasError())
		{
			throw handler.createException();
		}
		return handler.getResult();
	}

	@Override
	public ReportClientResult prepareReport(ReportClientQuery query) {
		return null;
	}

}
