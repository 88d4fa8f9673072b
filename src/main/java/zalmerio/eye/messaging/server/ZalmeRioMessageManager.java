/*
 * Eager singleton that maps handler keys to consumers and runs JSON API calls coming in over HTTP.
 * At construction it loads handler mappings from the general properties file and then from every
 * file in the messages directory. runJsonApiMessage copies the request parameters and JSON body
 * into a server message and, when security is on, attaches the session and user. It then lets the
 * inherited factory create a handler, runs it, and flattens the handler's response properties and
 * data into one JSON string. Every failure path ends up as an "error" key in that string rather
 * than an exception.
 */
package zalmerio.eye.messaging.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.common.messaging.MessageConsumerHandler;
import zalmerio.common.messaging.MessageManager;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.config.Configuration;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class ZalmeRioMessageManager extends MessageManager {
    static Logger log = Logger.getLogger(ZalmeRioMessageManager.class);

    /**
     * Built when the class loads, so the properties files are read once per class loader and later
     * edits are not picked up.
     */
    private static final ZalmeRioMessageManager current = new ZalmeRioMessageManager();

    private ZalmeRioMessageManager() {
        // sesMgr and prop are inherited fields that the superclass uses to look up sessions and
        // handler classes.
        sesMgr = ZalmeRioServerSessionManager.getInstance();
        prop = new Properties();
        File f = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/messagesHandlers.properties");
        if (f.exists()) {
            // Everything goes into one Properties object, so a key found in a later file replaces
            // the earlier value. File.listFiles gives no guaranteed order, so which duplicate wins
            // among the directory files is not fixed.
            load(prop, f);
        }
        File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/general/messages/");
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    load(prop, file);
                }
            }
        }
    }

    /**
     * A file that cannot be read is logged and skipped, and loading continues with the next file.
     */
    private void load(Properties props, File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            log.error("Failed to load properties file " + file, e);
        }
    }

    public static synchronized ZalmeRioMessageManager getInstance() {
        return current;
    }

    @Override
    public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message) {
        try {
            return super.createMessageHandler(message);
        } catch (Exception e) {
            log.error("Failed to create message handle", e);
            return null;
        }
    }

    /**
     * Accept the request from client and create request message
     *
     * @param request the request
     * @return accept the input JSON request and retrun the response message data in JSON object
     */
    @SuppressWarnings("unchecked")
    public String runJsonApiMessage(HttpServletRequest request) {
        ZalmeRioMessage responseMessage = null;
        ZalmeRioServerMessage requestMessage = new ZalmeRioServerMessage();
        try {
            if (sesMgr != null) {
                // Every request parameter becomes a message property. The one named "api", in any
                // letter case, also sets the handler key. Example: ?API=getLogs&x=1 gives handler
                // key "getLogs" and properties API and x.
                Enumeration<String> e = request.getParameterNames();
                String parameterName = null;
                while (e.hasMoreElements()) {
                    parameterName = e.nextElement();
                    if (parameterName.equalsIgnoreCase("api")) {
                        requestMessage.setHandlerKey(request.getParameter(parameterName));
                    }
                    requestMessage.setProperty(parameterName, request.getParameter(parameterName));
                }
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(request.getInputStream()))) {
                    String content = request.getContentType();
                    // The body is read only for JSON content types, so other posted bodies are
                    // ignored.
                    if (content != null && content.contains("application/json")) {
                        StringBuilder buffer = new StringBuilder();
                        String inputLine;
                        while ((inputLine = in.readLine()) != null) {
                            buffer.append(inputLine).append("\n");
                        }
                        String json = buffer.toString().trim();
                        if (json.length() > 0) {
                            // A body starting with "0=" is treated as form-encoded JSON split
                            // across fields. The text after the first '=' of each '&' piece is
                            // joined and URL-decoded, so "0=%7B%22a%22&1=%3A1%7D" becomes {"a":1}.
                            // Pieces with no '=' or a leading '=' are dropped.
                            if (json.startsWith("0=")) {
                                String[] arr = json.split("&");
                                buffer = new StringBuilder(arr.length);
                                for (String s : arr) {
                                    int index = s.indexOf("=");
                                    if (index > 0) {
                                        String code = s.substring(index + 1);
                                        buffer.append(code);
                                    }
                                }
                                json = buffer.toString();
                                json = URLDecoder.decode(json);
                            }
                            try {
                                JSONParser parser = new JSONParser();
                                // A top-level JSON array fails this cast and is logged like a
                                // parse error, leaving the message without data.
                                JSONObject obj = (JSONObject) parser.parse(json);
                                if (obj != null) {
                                    requestMessage.setData(obj);
                                }
                            } catch (Exception e1) {
                                log.error("Failed to parse json " + json, e1);
                            }

                        }
                    }
                } catch (Exception e1) {
                    // Reading failures are only logged, and the request is still dispatched with
                    // its parameters alone.
                    log.error("Failed to get input stream", e1);
                }
                // attach the http session to the request message
                HttpSession session = request.getSession(false);
                // The HTTP session id becomes the message's session id and the key used with the
                // session manager.
                requestMessage.setSessionId(session.getId());
                if (requestMessage.getResultType() == null) {
                    requestMessage.setResultType("json");
                }

                ZalmeRioMessageSession zalmerioSession = sesMgr.getSession(session.getId());

                // Only with security enabled is a messaging session registered and the user
                // context and environment attached. Otherwise the handler receives no user
                // information.
                if (WebSecurityManager.getInstance().isSecurityEnabled()) {
                    // if not exists create new and initialize
                    if (zalmerioSession == null) {
                        zalmerioSession = new ZalmeRioMessageSession();
                        zalmerioSession.setId(session.getId());
                        sesMgr.registerSession(zalmerioSession);
                    }
                    UserEnvironment env = UserEnvironment.getUserEnvironment(request);
                    UserContext userContext = env.getUserContext();
                    requestMessage.setUserContext(userContext);
                    requestMessage.setUserEnvironment(env);
                }
                MessageConsumerHandler handler = getInstance().createMessageHandler(requestMessage);
                if (handler != null) {
                    try {
                        // An exception from the handler replaces its response with a single
                        // "error" property, so partial output is discarded.
                        handler.messageArrived(requestMessage);
                    } catch (Exception e1) {
                        ZalmeRioMessage message = new ZalmeRioMessage();
                        message.setProperty("error",
                                "Handler failed to prepare the response from the reason " + e1.getMessage());
                        handler.setResponse(message);
                    }
                }
                if (handler != null) {
                    responseMessage = handler.getResponse();
                } else {
                    responseMessage = new ZalmeRioMessage();
                    responseMessage.setProperty("error", "Api doesn't exists for " + requestMessage.getHandlerKey());
                }
            } else {
                responseMessage = new ZalmeRioMessage();
                responseMessage.setProperty("error", "Missing session manager");
                log.error("No session manager");
            }
        } catch (Throwable e) {
            responseMessage = new ZalmeRioMessage();
            responseMessage.setProperty("error", "An error occurred on server side " + e.getMessage());
            log.error("Failed to run api for " + requestMessage.getHandlerKey(), e);
        }
        // Response properties become top-level JSON keys, except sessionId and messageId. Example:
        // {error:"x", messageId:"7"} gives {"error":"x"}. Data is added under "data" only when it
        // is a JSONObject and then replaces any "data" property.
        JSONObject result = new JSONObject();
        if (responseMessage != null) {
            Properties prop = responseMessage.getProperties();
            if (prop != null) {
                for (Object o : prop.keySet()) {
                    // Keys are cast to String, so a non-string key in the response properties
                    // would throw here.
                    String key = (String) o;
                    if (key.equals("sessionId") || key.equals("messageId")) {
                        continue;
                    }
                    Object value = prop.getProperty(key);
                    result.put(key, value);
                }
            }
            if (responseMessage.getData() instanceof JSONObject) {
                result.put("data", responseMessage.getData());
            }
        }

        return result.toJSONString();

    }

}// end class
