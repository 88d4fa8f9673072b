/*
 * Placeholder client with the messaging client's methods: the constructor ignores its properties,
 * connect and close do nothing, and both queries return null without contacting anything.
 */
package com.zalmerio.sdk.ext.mercury.pr;

import java.util.Properties;

import com.zalmerio.sdk.ext.mercury.pr.client.PRAggResult;

public class ZalmerioMercuryPRClient {

	public ZalmerioMercuryPRClient(Properties prop) {
		
	}

	public void connect() throws Exception{
		
	}
	
	public void close(){
		
	}
	
	public PRAggResult getAggResult(String ip, String filter,
									String extraData, long startTime,
									long endTime) throws Exception{
		return null;
	}
	
	public PRAggResult[] getAggResultOverTime(String ip, String filter,
	  										  String extraData, long startTime, long endTime,
	  										  long period) throws Exception{
		return null;
	}
}
