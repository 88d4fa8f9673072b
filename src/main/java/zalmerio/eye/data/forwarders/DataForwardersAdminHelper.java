/*
 * Turns an admin form submission into a DataForwarderWrapper, or returns null after recording
 * problems in the supplied ErrorModel. createDataForwarder reads the dfp_-prefixed request
 * parameters and validates the name, the type and an optional search-query filter. It then gathers
 * each dfp_custom_ parameter into a JSON configuration. Each value goes through
 * updateCustomConfiguration, which converts it to the field type that DataForwardersManager
 * reports for that forwarder type. A newly created forwarder's verify method checks the finished
 * configuration before it is attached to the wrapper.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.ForwarderInitResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserEnvironment;

public class DataForwardersAdminHelper {
    public final static Logger log = Logger.getLogger(DataForwardersAdminHelper.class);


    /**
     * Returns null whenever errModel holds any error at either checkpoint. This includes errors
     * the caller added before the call, because both checks read the total count, not just errors
     * added here.
     */
    public static DataForwarderWrapper createDataForwarder(HttpServletRequest request, ErrorModel errModel) {
        DataForwardersManager dataForwardersManager = DataForwardersManager.getInstance();

        String type = request.getParameter("dfp_forwarderType");
        String id = request.getParameter("dfp_forwarderId");
        String name = request.getParameter("dfp_name");
        String description = request.getParameter("dfp_description");
        if (description == null) {
            description = "";
        }
        String enabledStr = request.getParameter("dfp_enabled");
        // Only the exact string "true" enables the forwarder; a missing parameter, "on" or "TRUE"
        // leaves it disabled.
        boolean enabled = enabledStr != null && enabledStr.equals("true");

        if (name == null || name.trim().length() == 0) {
            errModel.addError("Name was not supplied");
        } else {
            name = name.trim();
        }

        // A null type passes this check; only the placeholder value "none" is rejected.
        if (type != null && type.equals("none")) {
            errModel.addError("Type was not selected");
        }
        DataFilterInfoWrapper dataFilterInfoWrapper = null;
        String dataFilterQuery = request.getParameter("dfp_dataFilterQuery");
        // The filter is built only when the parameter is present; an empty string is still sent to
        // the parser rather than skipped.
        if (dataFilterQuery != null) {
            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(UserEnvironment.getUserContext(request), dataFilterQuery);
            if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
                errModel.addError("Failed to parse search query " + dataFilterQuery + ", error message is " + response.getErrorDescriptionString());
            } else {
                dataFilterInfoWrapper = new DataFilterInfoWrapper();
                dataFilterInfoWrapper.setId("1");
                dataFilterInfoWrapper.setType("queryDataFilter");
                dataFilterInfoWrapper.setName("Query Data Filter");
                JSONObject dataFilterConfiguration = new JSONObject();
                dataFilterConfiguration.put("dataFilterQuery", dataFilterQuery);
                dataFilterInfoWrapper.setConfiguration(dataFilterConfiguration);
            }

        }

        // First checkpoint: name, type and filter errors stop the method before any custom
        // parameter is read, so configuration errors are not reported alongside them.
        if (errModel.getErrorCount() > 0) {
            return null;
        }

        if (id == null || id.trim().length() == 0) {
            // A blank or missing id is replaced by the current time in milliseconds, so a new
            // forwarder gets a numeric string id.
            id = String.valueOf(System.currentTimeMillis());
        }
        DataForwarderWrapper wrapper = new DataForwarderWrapper();
        wrapper.setType(type);
        wrapper.setId(id);
        wrapper.setName(name);
        if (description != null && description.trim().length() > 0) {
            wrapper.setDescription(description.trim());
        }
        wrapper.setEnabled(enabled);

        if (dataFilterInfoWrapper != null) {
            wrapper.setDataFilter(dataFilterInfoWrapper);
        }
        // Stays null when the request has no dfp_custom_ parameter, which skips both verification
        // and the second error checkpoint below.
        JSONObject configurationObj = null;

        Enumeration<String> parameterNames = request.getParameterNames();

        while (parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            if (parameterName.startsWith("dfp_custom_")) {
                // For example, dfp_custom_port yields the key "port".
                String customName = parameterName.substring("dfp_custom_".length());
                String parameterValue = request.getParameter(parameterName);
                if (configurationObj == null) {
                    configurationObj = new JSONObject();
                }

                // The extra_configuration parameter holds a JSON object whose entries are merged
                // key by key into the same configuration. An entry can overwrite a key set by an
                // individual dfp_custom_ parameter, or be overwritten by one, depending on the
                // order getParameterNames returns.
                if (customName.equals("extra_configuration")) {
                    try {
                        JSONParser jsonParser = new JSONParser();
                        // JSON that is not an object makes this cast throw ClassCastException,
                        // which the catch below only logs. Entries copied before a later failure
                        // stay in the configuration.
                        JSONObject extraConfigurationObj = (JSONObject) jsonParser.parse(parameterValue);

                        if (extraConfigurationObj != null) {
                            Iterator it = extraConfigurationObj.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                String key = (String) entry.getKey();
                                Object value = entry.getValue();
                                // A custom value that does not convert to its declared numeric
                                // type (for example "abc" for a Long field) throws
                                // NumberFormatException here. Outside the extra-configuration
                                // block it is reported as a validation error.
                                updateCustomConfiguration(dataForwardersManager, type, configurationObj, key, value);
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to parse extra configuration JSON " + parameterValue, e);
                    }
                } else {

                    // turn to real type
                    try {
                        // If the field type is 1 and the value is "abc", new Long throws; the
                        // error is recorded and the loop continues, so every bad numeric field is
                        // reported in one pass.
                        updateCustomConfiguration(dataForwardersManager, type, configurationObj, customName, parameterValue);
                    } catch (NumberFormatException e) {
                        errModel.addError("Invalid numeric value for " + customName + ": " + parameterValue);
                    }
                }

            }
        }

        if (configurationObj != null) {
            // The forwarder is created only to validate the configuration. Its messages become
            // form errors, while an exception thrown by verify is only logged and does not block
            // saving.
            DataForwarder dataForwarder = dataForwardersManager.createDataForwarder(type);
            if (dataForwarder != null) {
                try {
                    ForwarderInitResponse response = dataForwarder.verify(configurationObj);
                    if (response != null) {
                        List<String> messages = response.getMessages();
                        if (messages != null && messages.size() > 0) {
                            for (int i = 0; i < messages.size(); i++) {
                                String message = messages.get(i);
                                errModel.addError(message);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to verify configuration " + configurationObj + " of data forwarder of type " + type, e);
                }

            }
            // Second checkpoint: it also catches numeric conversion errors from the loop, since
            // configurationObj is never null once a custom parameter has been seen.
            if (errModel.getErrorCount() > 0) {
                return null;
            }
            wrapper.setConfiguration(configurationObj);
        }
        return wrapper;
    }

    /**
     * Converts a string value by the field type code the manager reports for this forwarder type
     * and key. Code 1 parses to Long, 2 to Double and 3 to Boolean (true only for "true", ignoring
     * case), while 0, 4 and 5 keep the string. Any other code stores nothing for the key.
     * Non-string values, such as numbers from the extra_configuration JSON, are stored unchanged.
     */
    private static void updateCustomConfiguration(DataForwardersManager dataForwardersManager, String type, JSONObject configurationObj, String key, Object value) {
        if (value instanceof String) {
            int fieldType = dataForwardersManager.getDataForwarderInfoFieldType(type, key);
            if (fieldType == 0) {
                configurationObj.put(key, value);
            } else if (fieldType == 1) {
                // For example, "8080" becomes 8080L, while "8.5" or "abc" throws
                // NumberFormatException to the caller.
                Long l = new Long((String) value);
                configurationObj.put(key, l);
            } else if (fieldType == 2) {
                Double d = new Double((String) value);
                configurationObj.put(key, d);
            } else if (fieldType == 3) {
                Boolean b = new Boolean((String) value);
                configurationObj.put(key, b);
            } else if (fieldType == 4) {
                configurationObj.put(key, value);
            } else if (fieldType == 5) {
                configurationObj.put(key, value);
            }
        } else {
            configurationObj.put(key, value);
        }
    }


}
