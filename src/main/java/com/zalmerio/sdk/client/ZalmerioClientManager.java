package com.zalmerio.sdk.client;

import java.util.Properties;

/**
 * Simple class to create an ZalmerioClient.
 *
 */
public class ZalmerioClientManager {
	
	/**
	 * Creates an ZalmeRio client with the given properties. The clientClass property will 
	 * specify which is the client implementation. by default it uses with clientClass=com.zalmerio.sdk.client.messaging.ZalmerioMessageClient
	 */
	public ZalmerioClient createClient(Properties prop) throws Exception{
		if(prop == null){
			throw new Exception("No property is found");
		}
		// Without a clientClass property the messaging client implementation is loaded.
		String key = prop.getProperty("clientClass", "com.zalmerio.sdk.client.messaging.ZalmerioMessageClient");
		ZalmerioClient client = createClient(key ); 
		if(client != null){
			client.setProperties(prop);
		}
		return client;
	}
	
	protected ZalmerioClient createClient(String key) throws Exception {
		// An explicitly empty clientClass yields no client, and then no properties are set.
		if (key.equals("")) {
			return null;
		}
		// The class must have a public no-argument constructor and implement ZalmerioClient,
		// otherwise this throws.
		return (ZalmerioClient)this.getClass().getClassLoader().loadClass(key).newInstance();
	}
}
