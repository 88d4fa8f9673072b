/*
 * Queries aggregated results through a communication channel chosen by the commType property, with
 * http when it is unset. init builds the channel from a copy of the properties, and connect runs
 * init only while no channel exists, then connects. The query methods use the channel directly, so
 * connect or init must come first. Each query sends one handler through a new message executer and
 * rethrows any error the handler reports. It then resolves the results' relative return links
 * against zalmerioURL.
 */
package com.zalmerio.sdk.ext.mercury.pr.client;

import com.zalmerio.sdk.ext.mercury.pr.client.messaging.GetMecuryAggResultProducerHandler;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioClientCommunicationFactory;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmerioMercuryPRClient {

	public final static String CLIENT_COMM_TYPE_ATT = "commType";
	public final static String CLIENT_COMM_TYPE_HTTP = "http";
	public final static String CLIENT_COMM_ZALMERIO_URL = "zalmerioURL";
	
	protected Properties prop;
	protected ZalmeRioClientCommunication comm;
		
	public ZalmerioMercuryPRClient(Properties prop) {
		this.prop = prop;		
	}
	
	public void init() throws Exception{
		if (prop == null){
			throw new Exception("No property is found");
		}
		
		String type = prop.getProperty(CLIENT_COMM_TYPE_ATT, CLIENT_COMM_TYPE_HTTP);
		// Properties.clone gives the factory its own table, so later changes to prop do not reach
		// the channel's settings.
		Properties p = (Properties)prop.clone();
		comm = ZalmeRioClientCommunicationFactory.createZalmeRioClientCommunication(type, p);
		if (comm == null){
			throw new Exception("Failed to init communication " + type);
		}
	}
	
	public void connect() throws Exception{
		if (comm == null){
			init();
		}
		
		if (comm != null){
			comm.connect();
		}
	}
	
	public void close(){
		if (comm != null){
			comm.close();
		}
	}
	
	public PRAggResult getAggResult(String ip, String filter, String extraData, long startTime, long endTime) throws Exception{
		// Unlike getAggResultOverTime, period is 0 here; only the first result is returned, or
		// null when there is none.
		GetMecuryAggResultProducerHandler handler = new GetMecuryAggResultProducerHandler(ip, null, filter, extraData, startTime, endTime, 0, null, 0);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if (handler.hasError()) {
			throw handler.createException();
		}
		
		PRAggResult results[] = handler.getResults();		
		updateResultsLink(results);
		
		return (results != null && results.length != 0) ? results[0] : null;
	}
	
	public PRAggResult[] getAggResultOverTime(String ip,  String filter, String extraData, long startTime, long endTime, long period) throws Exception{
		// The caller's period goes to the handler, and the full result array is returned after its
		// links are updated; it may be null.
		GetMecuryAggResultProducerHandler handler = new GetMecuryAggResultProducerHandler(ip, null, filter, extraData, startTime, endTime, period, null, 0);
		ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
		executer.sendMessage(handler);
		if (handler.hasError()) {
			throw handler.createException();
		}
		
		PRAggResult results[] = handler.getResults();		
		updateResultsLink(results);
		
		return results;
	}
	
	// makes relative return links absolute using the configured ZalmeRio URL
	protected void updateResultsLink(PRAggResult results[]){
		if (results == null || results.length == 0)return;
		
		// If zalmerioURL is missing, links are resolved against the local default URL. An empty
		// value leaves the links relative.
		String base = prop.getProperty(CLIENT_COMM_ZALMERIO_URL, "http://localhost:30303/");
		// e.g. a base without a trailing slash gets one, so link r/1 becomes base + "/r/1"; links
		// already starting with http are left unchanged.
		if (base.length() > 0 && !base.endsWith("/")){
			base +="/";
		}
		
		for (int i=0;i<results.length;i++){
			String link = results[i].getReturnLink();
		
			if (link != null && link.length() > 0 && !link.startsWith("http")){
				link = base + link;
				results[i].setReturnLink(link);
			}
		}
	}

	public Properties getProp() {
		return prop;
	}

	/**
	 * A new prop affects later link resolution and any later init, but connect does not rebuild a
	 * channel that already exists.
	 */
	public void setProp(Properties prop) {
		this.prop = prop;
	}
}
