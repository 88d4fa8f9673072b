/*
 * Sends the given Properties under the key "sdk.generateReport" through PropertiesProducerHandler
 * and keeps the reply's data as a ReportClientResult. The request key and reply handling are the
 * same as in SDKReportsGenerateProducerHandler.
 */
package com.zalmerio.sdk.client.messaging.producers.reports;

import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;
import com.zalmerio.sdk.client.reports.ReportClientResult;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKReportsPrepareProducerHandler extends PropertiesProducerHandler {

	protected ReportClientResult result=null;
	public SDKReportsPrepareProducerHandler(Properties prop)
	{
		super("sdk.generateReport",prop);
	}
	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		// Non-report data throws ClassCastException; null data resets result to null.
		this.result=(ReportClientResult)response.getData();
	}
	public ReportClientResult getResult() {
		return result;
	}
	public void setResult(ReportClientResult result) {
		this.result = result;
	}
	

}
