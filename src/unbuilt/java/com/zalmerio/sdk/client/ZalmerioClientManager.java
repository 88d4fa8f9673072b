/*
 * Creates a client by class name through reflection and passes it the properties. Without a
 * "clientClass" key, the default messaging client class name is used.
 */
package com.zalmerio.sdk.client;

import java.util.Properties;

public class ZalmerioClientManager {

	public ZalmerioClient createClient(Properties prop) throws Exception{
		if (prop == null){
			throw new Exception("No property is found");
		}
		
		String key = prop.getProperty(ZalmeRioClientConstants.CLIENT_CLASS_ATT, "com.zalmerio.sdk.client.messaging.ZalmerioMessageClient");
		ZalmerioClient client = createClient(key);
		if (client != null){
			client.setProperties(prop);
		}
		return client;
	}
	
	/**
	 * An empty name gives null. Otherwise a public no-argument constructor is required, and a
	 * class that is not a ZalmerioClient fails with ClassCastException.
	 */
	protected ZalmerioClient createClient(String key) throws Exception{
		if (key.equals("")){
			return null;
		}else{
			return (ZalmerioClient)this.getClass().getClassLoader().loadClass(key).getDeclaredConstructor().newInstance();
		}
		
	}
}
