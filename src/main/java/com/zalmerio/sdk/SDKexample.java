/*
 * Example of the client workflow: it builds connection properties, has the manager create and
 * configure a client, connects, and opens one log through the management client. It then narrows
 * that log with a text filter and a time filter and reads the first page of results. The log
 * client and the client are each closed in their own finally block, and any exception is printed
 * rather than thrown.
 */
package com.zalmerio.sdk;

import com.zalmerio.sdk.client.ZalmeRioClientConstants;
import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.Properties;

public class SDKexample {

	public void test(){
		
		ZalmerioClientManager clientMgr = new ZalmerioClientManager();
		Properties prop = new Properties();
		prop.setProperty("initFactory","FACTORY_CLASS");
		// No "clientClass" key is set, so the manager falls back to its default client class name.
		prop.setProperty(ZalmeRioClientConstants.CLIENT_COMM_ZALMERIO_URL, "http://SERVER-IP:30303/");
		prop.setProperty("user", "USER");	
		prop.setProperty("password", "PASSWORD");
	

		ZalmerioClient zalmerioClient = null;
	
		try{ 
			zalmerioClient = clientMgr.createClient(prop); 
	
			// The manager returns null when the class name is empty, so there may be nothing to
			// connect.
			if (zalmerioClient == null){//no client 
				return;
			}
			zalmerioClient.connect();
			ZalmerioManagementClient mgmt = zalmerioClient.getClientManagement(); 
			mgmt.getModuleMembers();
	
			ZalmerioLogClient log = mgmt.getZalmerioLogClient("SOME_LOG_ID");
	
			if (log != null){
				try{				
					FilterCollectionClient filterCollection = new FilterCollectionClient();
					StringFilterClient stringFilter = new StringFilterClient("ERROR",false, false);	
					// The start time is the current time minus 360000 ms, which is six minutes
					// earlier.
					DateFilterClient dateFilter = new DateFilterClient(System.currentTimeMillis()-360000L, -1L);
					filterCollection.addFilter(stringFilter);
					filterCollection.addFilter(dateFilter);
					// The collection must be added to the log before it can be activated by its
					// id.
					log.addFilter(filterCollection);
					log.activateFilter(filterCollection.getId());
					log.getFirstResultSet(new LogClientQuery(25));
		
				}finally{
					// Runs even when filtering or reading fails, so the log is released before the
					// outer finally closes the client.
					log.close();
				}
			}
		
		}catch(Exception e){
			e.printStackTrace();		
		}finally{
			if (zalmerioClient != null){
				zalmerioClient.close();
			}
			
		}
	}


}
