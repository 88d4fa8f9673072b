/*
 * Creates client communication objects from a type string. A static map links each registered type
 * to a class name, and that class is loaded by reflection and given properties when some are
 * passed. Only HTTP_TYPE and APP_TYPE have entries, so MAIL_TYPE reaches the unsupported-type
 * exception.
 */
package zalmerio.common.messaging;

import java.util.HashMap;
import java.util.Properties;

public class ZalmeRioClientCommunicationFactory {

    public final static String HTTP_TYPE = "http";
    public final static String MAIL_TYPE = "mail";
    public final static String APP_TYPE = "app";

    /**
     * Raw map from a type key to a fully qualified class name, filled in the static initializer
     * below.
     */
    protected static HashMap resourcesMap = new HashMap();

    static {
        resourcesMap.put(HTTP_TYPE, "zalmerio.common.messaging.http.ZalmeRioHttpClientCommunication");
        resourcesMap.put(APP_TYPE, "zalmerio.eye.messaging.server.app.AppZalmeRioClientCommunication");
    }

    public static ZalmeRioClientCommunication createZalmeRioClientCommunication(String type) throws ZalmeRioMessagingException {
        return createZalmeRioClientCommunication(type, null);
    }

    /**
     * A null type returns null instead of throwing, while an unknown type throws. Properties are
     * applied only when they are non-null, so the one-argument overload never calls setProperties.
     */
    public static ZalmeRioClientCommunication createZalmeRioClientCommunication(String type, Properties prop) throws ZalmeRioMessagingException {
        if (type == null) {
            return null;
        }
        ZalmeRioClientCommunication result = null;
        String classKey = (String) resourcesMap.get(type);
        if (classKey != null) {
            // The cast sits outside createClassObject's try block, so a mapped class that does not
            // implement ZalmeRioClientCommunication fails with ClassCastException rather than the
            // messaging exception.
            result = (ZalmeRioClientCommunication) createClassObject(classKey);
            if (prop != null) {
                result.setProperties(prop);
            }
            return result;
        } else {
            throw new ZalmeRioMessagingException("Type doesn't support - " + type);
        }
    }

    private static Object createClassObject(String className) throws ZalmeRioMessagingException {
        try {
            Object obj = ZalmeRioClientCommunicationFactory.class.getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
            return obj;
        } catch (Exception e) {
            throw new ZalmeRioMessagingException("Failed to load class " + className, e);
        }

    }
}
