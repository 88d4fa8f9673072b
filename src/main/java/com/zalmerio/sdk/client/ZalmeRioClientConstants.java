/*
 * Property key names and values read and written by the client code, such as the client class key
 * and the server URL key.
 */
package com.zalmerio.sdk.client;

public class ZalmeRioClientConstants {

	public static final String CLIENT_CLASS_ATT = "clientClass";
	public static final String CLIENT_COMM_TYPE_ATT = "commType";	
	public static final String CLIENT_COMM_TYPE_HTTP = "http";
	public static final String CLIENT_COMM_ZALMERIO_URL = "zalmerioURL";

}
