/*
 * Abstract reports client with two steps, prepare and generate, that both take the same query
 * type.
 */
package com.zalmerio.sdk.client;

import com.zalmerio.sdk.client.reports.ReportClientQuery;
import com.zalmerio.sdk.client.reports.ReportClientResult;

/**
 * ZalmeRio reports client
 *
 */
public abstract class ZalmerioReportsClient  {
 
	public abstract ReportClientResult prepareReport(ReportClientQuery query)throws Exception;
	public abstract ReportClientResult generateReport(ReportClientQuery query)throws Exception;
	
}
