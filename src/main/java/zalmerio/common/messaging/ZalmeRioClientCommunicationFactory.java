/*
 * Builds client communication objects by type. The type string is looked up in a static map of
 * class names, the class is loaded through this class's loader and created with its no-argument
 * constructor, and the properties, when given, are passed to setProperties. Only the "http" and
 * "app" types have entries.
 */
package zalmerio.common.messaging;

import java.util.HashMap;
import java.util.Properties;

/**
 * The Factory to create all ZalmeRio client communication.  
 */

public class ZalmeRioClientCommunicationFactory {
			
	public static final String HTTP_TYPE						= "http";
	public static final String MAIL_TYPE						= "mail";
	public static final String APP_TYPE						    = "app";
	
	protected static HashMap resourcesMap = new HashMap();					
	
	static
	{
		resourcesMap.put(HTTP_TYPE,	"zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication");	
		resourcesMap.put(APP_TYPE,	"zalmerio.eye.messaging.server.app.AppZalmeRioClientCommunication");
	}
	
	/*
	 * 
	 * Create a ZalmeRioClientCommunication based on "type"
	*/
	public static ZalmeRioClientCommunication createZalmeRioClientCommunication(String type) throws ZalmeRioMessagingException {
		return createZalmeRioClientCommunication(type, null);
	}
	
	
	/*
	 * 
	 * Create a ZalmeRioClientCommunication based on "type" and Properties
	 * Properties - the properties will have all the details of the
	 * ZalmeRioClientCommunication.
	*/
	public static ZalmeRioClientCommunication createZalmeRioClientCommunication(String type, Properties prop) throws ZalmeRioMessagingException {

		// A null type returns null, while any other unmapped type throws
		// ZalmeRioMessagingException.
		if (type == null) 
			return null;

		String classKey = (String) resourcesMap.get(type);
		if (classKey != null) {
			ZalmeRioClientCommunication result = (ZalmeRioClientCommunication) createClassObject(classKey);
			if (prop != null) 
				result.setProperties(prop);
			return result;
		}
		throw new ZalmeRioMessagingException("Type doesn't support - " + type);	
	}	
	
	private static Object createClassObject(String className) throws ZalmeRioMessagingException {
		try 
		{
			return ZalmeRioClientCommunicationFactory.class.getClassLoader().loadClass(className).newInstance();	
		} catch (Exception e) {
			// Any load or instantiation failure is rethrown as ZalmeRioMessagingException naming
			// the class.
			throw new ZalmeRioMessagingException("Failed to load class " + className, e);
		}		
	}
}
