/*
 * Shared base for message consumer handlers. It works out who the caller is, checks their
 * permission for an operation, and offers helpers for building responses. Subclasses call verify
 * first. verify goes through getUser, which tries the server request context, then the session,
 * then a login with the message's user and password, and caches a successful login in the session.
 * Failures are written to the inherited responseMessage instead of being thrown. The other helpers
 * pack collections into JSON or delimited message properties, and load classpath resources as text
 * or JSON for the response.
 */
package zalmerio.eye.messaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.login.FailedLoginException;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.server.ZalmeRioServerMessage;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public abstract class ZalmerioMessageConsumerHandler extends MessageConsumerHandler {

    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Returns null whenever security is disabled, without reading the message. With security on it
     * returns a user or throws: a failed login raises FailedLoginException naming the user.
     */
    protected UserSecurity getUser(ZalmeRioMessage message) throws Exception {
        UserSecurity sec = null;
        if (ZalmerioSecurityManager.getInstance().isEnabled()) {
            if (message instanceof ZalmeRioServerMessage) {
                // take the user from the context of the request if from the server
                UserContext userContext = ((ZalmeRioServerMessage) message).getUserContext();
                if (userContext != null) {
                    sec = userContext.getUser();
                }
            }

            // Reached when the message is not a server message, or when its context carries no
            // user.
            if (sec == null) {
                // get it from current session
                sec = (UserSecurity) getSessionObject(message, "userSecurity");
            }

            if (sec == null) {
                //no session yet, create one
                String user = message.getProperty("user");
                String passwd = message.getProperty("password");
                // The credentials come from message properties and may be null if absent. A null
                // result from autenticate is turned into the exception below.
                sec = WebSecurityManager.getInstance().autenticate(user, passwd);
                if (sec == null) {
                    throw new FailedLoginException("Authentication failure: user " + user);
                } else {
                    // Storing the user under the same key read above lets later messages in this
                    // session skip the login.
                    setSessionObject(message, "userSecurity", sec);
                }
            }

        }
        return sec;
    }

    /**
     * A server message returns its own context as is, even when that context is null. Any other
     * message gets a fresh context wrapping the user from getUser, or null when security is off.
     */
    protected UserContext getUserContext(ZalmeRioMessage message) throws Exception {
        if (message instanceof ZalmeRioServerMessage) {
            return ((ZalmeRioServerMessage) message).getUserContext();
        }
        
        UserSecurity sec = getUser(message);
        return getUserContext(sec);
    }

    protected UserContext getUserContext(UserSecurity sec) throws Exception {
        UserContext result = null;
        if (sec != null) {
            result = new UserContext();
            result.setUser(sec);
        }
        return result;
    }

    protected UserEnvironment getUserEnvironment(ZalmeRioMessage message) throws Exception {
        if (message instanceof ZalmeRioServerMessage) {
            return ((ZalmeRioServerMessage) message).getUserEnvironment();
        }

        return null;
    }

    /**
     * On failure this sets an error on responseMessage and returns false, so callers only need to
     * return. Example: with security off, getUser gives null and isHavePermission treats a null
     * user as allowed, so any op passes. With security on, a failed login lands in the catch and
     * yields "Failed to get user".
     */
    public boolean verify(ZalmeRioMessage message, String op) {
        UserSecurity user = null;
        try {
            user = getUser(message);
            if (ZalmerioSecurityManager.getInstance().isEnabled() && user == null) {
                responseMessage.setError("Access is denied.");
                return false;
            }
        } catch (Exception e) {
            log.error("Failed to get user", e);
            responseMessage.setError("Failed to get user", e);
            return false;
        }

        // A null op skips the permission check, leaving only the login check.
        if (op != null && !isHavePermission(user, op)) {
            responseMessage.setError("Operation is denied.");
            return false;
        }

        return true;
    }

    protected boolean isHavePermission(UserSecurity security, String permission) {
        return (security == null || security.isHavePermission(permission));
    }

    protected Properties getErrorProperties(ZalmeRioMessage message) {
        // Cloning keeps the password removal away from the original message's properties.
        Properties result = (message.getProperties() == null ? new Properties() : (Properties) message.getProperties().clone());
        //clean props from sensitive data
        result.remove("password");
        return result;
    }

    /**
     * Null elements are dropped. A null or empty collection adds an empty array only when addEmpty
     * is set; otherwise the key is left out.
     */
    protected void addJSONCollection(JSONObject parentObj, String key, Collection col, boolean addEmpty) {
        if (col == null || col.isEmpty()) {
            if (addEmpty) {
                parentObj.put(key, new JSONArray());
            }
        } else {
            JSONArray arr = new JSONArray();
            for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                Object object = iterator.next();
                if (object != null) {
                    arr.add(object);
                }
            }
            parentObj.put(key, arr);
        }
    }

    protected void addMessageCollection(ZalmeRioMessage parentObj, String key, Collection col, boolean addEmpty) {
        if (col == null || col.isEmpty()) {
            if (addEmpty) {
                parentObj.setProperty(key, "");
            }
        } else {
            // Joins the toString values of non-null elements with "*;*". For example, ["a", null,
            // "b"] becomes "a*;*b". A collection holding only nulls yields an empty string.
            StringBuilder builder = new StringBuilder();

            for (Iterator iterator = col.iterator(); iterator.hasNext();) {
                Object object = iterator.next();
                if (object != null) {
                    if (builder.length() > 0) {
                        builder.append("*;*");
                    }
                    builder.append(object.toString());
                }
            }

            parentObj.setProperty(key, builder.toString());
        }
    }

    /**
     * Looks the resource up through the system class loader, then retries with a leading slash,
     * and returns null if neither lookup finds it. Each line is followed by "\n", so the text ends
     * in a newline. The reader uses the platform default charset.
     */
    protected String readResource(String resource) throws Exception {
        String result = null;
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if (cl != null) {
            URL url = cl.getResource(resource);
            if (url == null) {
                url = cl.getResource("/" + resource);
            }
            if (url != null) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String line = null;
                    StringBuffer buffer = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                    }
                    result = buffer.toString();
                } catch (Exception e) {
                    log.error("Failed to read resource " + resource, e);
                    // Read errors are logged and rethrown. Close failures in the finally block are
                    // swallowed, so they do not replace the result or the original error.
                    throw e;
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        }
        return result;
    }

    protected JSONObject readResourceAsJSON(String resource) throws Exception {
        String result = readResource(resource);

        // A missing or blank resource becomes an empty JSONObject. A resource whose top level is
        // an array fails the cast with ClassCastException.
        if (result != null && result.trim().length() != 0) {
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(result.trim());
        }
        return new JSONObject();
    }
    
    protected void returnJsonToResponse(String resource) throws Exception {
        JSONObject obj = readResourceAsJSON(resource);
        responseMessage.setData(obj);
    }
}
