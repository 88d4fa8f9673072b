/*
 * Asks for a report with the key "sdk.generateReport" and the given Properties, both handed to
 * PropertiesProducerHandler. The reply's data is stored as the ReportClientResult; no error is
 * read from the reply here.
 */
package com.zalmerio.sdk.client.messaging.producers.reports;

import com.zalmerio.sdk.client.messaging.common.PropertiesProducerHandler;
import com.zalmerio.sdk.client.reports.ReportClientResult;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKReportsGenerateProducerHandler extends PropertiesProducerHandler {

	protected ReportClientResult result=null;
	public SDKReportsGenerateProducerHandler(Properties prop)
	{
		super("sdk.generateReport",prop);
	}
	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		// Null reply data sets result to null; other types throw ClassCastException.
		this.result=(ReportClientResult)response.getData();
	}
	public ReportClientResult getResult() {
		return result;
	}
	public void setResult(ReportClientResult result) {
		this.result = result;
	}

}
