/*
 * Runs a configured HTTP call as an automation task. setConfiguration reads the url, method,
 * Param, Header and Json parts from an XML element, and getConfiguration writes the same shape
 * back. execute turns those fields into message properties, substituting task-data placeholders
 * into parameter, header and JSON values. It then sends them through the plugin HTTP service and
 * records the outcome in the task status and in the logs. For POST and PUT the body is a JSON
 * object built from the params merged with the JSON template, which is rendered once per task
 * data.
 */
package zalmerio.eye.automation.tasks.restapi;

import com.zalmerio.plugins.common.interfaces.services.http.CallType;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpMessageProperties;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpResponse;
import com.zalmerio.plugins.common.interfaces.services.http.ZalmeRioHttpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.MultiTaskData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.plugin.PluginHttpServiceImpl;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class RestApiTask extends XpoTask {

    /**
     * The constructor stores this as the task type, and RestApiTaskFilter accepts tasks by
     * comparing against it.
     */
    public static final String TYPE_REST_API_TASK = "RestApiTask";

    public static final String POST_METHOD = "POST";
    public static final String GET_METHOD = "GET";
    public static final String DELETE_METHOD = "DELETE";


    public static final String URL_ATT = "url";
    public static final String METHOD_ATT = "method";
    public static final String PARAM_TAG = "Param";
    public static final String HEADER_TAG = "Header";
    public static final String JSON_TAG = "Json";
    public static final String KEY_ATT = "key";
    public static final String VALUE_ATT = "value";

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_TRACE = "TRACE";
    public static final String METHOD_CONNECT = "CONNECT";

    /**
     * Only these four methods are listed here, and execute acts on each of them.
     */
    public static final String[] METHODS = new String[]{METHOD_POST, METHOD_GET, METHOD_PUT, METHOD_DELETE};

    static Logger log = Logger.getLogger(RestApiTask.class);
    /**
     * Receives one line per call outcome, kept apart from the class logger that takes errors and
     * stack traces.
     */
    static Logger evtlog = Logger.getLogger("events");

    protected String url;
    /**
     * The POST default only holds for tasks built in code; setConfiguration overwrites it with the
     * attribute value, which can be null.
     */
    protected String method = POST_METHOD;
    protected List<KeyValuePair> params;
    protected List<KeyValuePair> headers;
    /**
     * Template text with task-data placeholders; getMergedObjFromProps renders and parses it once
     * per task data.
     */
    protected String json = null;


    public RestApiTask() {
        super();
        setType(TYPE_REST_API_TASK);
    }

    /**
     * Multi-task runs take the same path, because execute itself checks whether taskData is a
     * MultiTaskData.
     */
    public void multiExecute() {
        execute();
    }

    public void execute() {
        if (isDisabled()) {
            return;
        }

        // If either url or method is null, nothing is sent and no status line is added.
        if (url != null && method != null) {
            ZalmeRioHttpMessageProperties messageProperties = new ZalmeRioHttpMessageProperties();

            messageProperties.setBaseUrl(url);
            // Headers are set before the method branches, so every call type carries them.
            messageProperties.setHeaderProperties(getHeaderProperties());
            boolean isMulti = taskData instanceof MultiTaskData;
            // Methods are matched case-insensitively. GET params become a map whose values have
            // placeholders substituted; if two params share a key, the later one wins.
            if (GET_METHOD.equalsIgnoreCase(method)) {
                messageProperties.setCallType(CallType.GET);
                if (CollectionUtils.isNotEmpty(params)) {
                    Map<String, String> paramsMap = new HashMap<>();
                    params.forEach(keyValuePair -> paramsMap.put(keyValuePair.getKey(), replaceStringfromTaskData(keyValuePair.getValue(), taskData)));
                    messageProperties.setParams(paramsMap);
                }
            }
            // This check is separate from the GET one. For GET, neither this branch nor the
            // POST/PUT branch matches. For any other method string, no call type is set here.
            if (DELETE_METHOD.equalsIgnoreCase(method)) {
                messageProperties.setCallType(CallType.DELETE);
                if (CollectionUtils.isNotEmpty(params)) {
                    Map<String, String> paramsMap = new HashMap<>();
                    params.forEach(keyValuePair -> paramsMap.put(keyValuePair.getKey(), replaceStringfromTaskData(keyValuePair.getValue(), taskData)));
                    messageProperties.setParams(paramsMap);
                }
            } else if (POST_METHOD.equalsIgnoreCase(method) || METHOD_PUT.equalsIgnoreCase(method)) {
                // PUT and POST share the same body building; only the call type differs.
                messageProperties.setCallType(METHOD_PUT.equalsIgnoreCase(method) ? CallType.PUT : CallType.POST);
                JSONObject paramsObj = null;

                // POST and PUT params become top-level fields of a JSON object, and each value gets
                // placeholder substitution first.
                if (CollectionUtils.isNotEmpty(params)) {
                    paramsObj = new JSONObject();
                    for (KeyValuePair keyValuePair : params) {
                        paramsObj.put(keyValuePair.getKey(), replaceStringfromTaskData(keyValuePair.getValue(), taskData));
                    }
                }
                Object mergedObj = null;
                // For multi data, each child renders the template with both the parent and the
                // child data. The first rendering becomes the base and each later one is merged
                // into it, so three children give three renderings combined into one object.
                if (isMulti) {
                    MultiTaskData multiTaskData = (MultiTaskData) taskData;
                    List<TaskData> childsTasksData = multiTaskData.getChildsTasksData();
                    if (childsTasksData != null) {
                        for (TaskData childTaskData : childsTasksData) {
                            mergedObj = getMergedObjFromProps(json, mergedObj, multiTaskData, childTaskData);
                        }
                    }
                    // When only one of the two results exists, it becomes the body. When both
                    // exist, the rendered result is merged into paramsObj through
                    // objAndTopLevelArray, and paramsObj becomes the body.
                    if (mergedObj == null) {
                        if (paramsObj != null) {
                            mergedObj = paramsObj;
                        }
                    } else if (paramsObj != null) {
                        ZalmerioUtil.mergeJson(ZalmerioUtil.MergeJsonRequest.objAndTopLevelArray(paramsObj, mergedObj));
                        mergedObj = paramsObj;
                    }
                } else {
                    // paramsObj is passed as the accumulator, so the rendered template is merged
                    // into the params. Without params, the rendered template alone becomes the
                    // body.
                    mergedObj = getMergedObjFromProps(json, paramsObj, null, taskData);
                }
                // A null result leaves the message without a body.
                if (mergedObj != null) {
                    messageProperties.setMessageBody(mergedObj);
                }
            }

            status.addStatus("Call REST API " + url);

            try {

                // A new service instance is created for each call, so nothing is shared between
                // executions.
                ZalmeRioHttpService httpService = new PluginHttpServiceImpl();
                ZalmeRioHttpResponse zalmeRioHttpResponse = httpService.sendMessage(messageProperties);


                // A null response is thrown so that the catch below records the failure in the
                // status.
                if (zalmeRioHttpResponse == null)
                    throw new Exception("Response from sending rest is null");
                int statusCode = zalmeRioHttpResponse.getStatusCode();
                // The prefix uses the task type, not the HTTP method.
                String message = "[REST API " + type + " call] ";

                String taskDataStr = getTaskDataPropertiesAsString(taskData);
                if (StringUtil.isNotEmpty(taskDataStr)) {
                    message += taskDataStr;
                }

                // Any status below 400 counts as success, including redirects: 302 succeeds, while
                // 404 takes the failure branch.
                if (statusCode < 400) {
                    message += "to " + url + " executed successfully";
                    evtlog.info(message);
                    status.addStatus("Call to " + url + " completed Successfully.");
                } else {
                    message += "to " + url + " failed with error code " + statusCode;
                    // The new Throwable attaches the stack at this point to the error log entry.
                    log.error(message, new Throwable());
                    // The failure event also records the response content, along with the raw
                    // params and the JSON template.
                    evtlog.info("Failed to send REST API " + method + " call with url = " + url + " with parameters = " + params + " and json = " + json + " with status = " + statusCode + " and content = " + zalmeRioHttpResponse.getContent());
                    status.addStatus("Call to " + url + " failed.");
                }
            } catch (Exception e) {
                String taskDataStr = getTaskDataPropertiesAsString(taskData);
                String message = "Failed to execute " + method + " call ";
                if (StringUtil.isNotEmpty(taskDataStr)) {
                    message += taskDataStr;
                }
                log.error(message + " to " + url + " with parameters = " + params + " and json = " + json, e);
                status.addStatus("Call to " + url + " failed.");
            }
        }
    }

    protected Map<String, String> getHeaderProperties() {
        Map<String, String> headerProperties = new HashMap<>();

        // Content-Type is put first, so a configured header with the same key replaces it. Header
        // values get placeholder substitution like params do.
        headerProperties.put("Content-Type", "application/json");
        if (headers != null)
            headers.forEach(kv -> headerProperties.put(kv.getKey(), replaceStringfromTaskData(kv.getValue(), taskData)));

        return headerProperties;
    }

    /**
     * Renders jsonTemplate with both task data and parses the result. If resultObj is null, the
     * parsed value is returned as is. Otherwise the parsed value is merged into resultObj through
     * objAndArray, and resultObj is returned, so callers keep one accumulator across calls.
     */
    protected Object getMergedObjFromProps(String jsonTemplate, Object resultObj, TaskData multiTaskDataProperties, TaskData childTaskDataProperties) {
        String strWithData = replaceStringFromTaskData(jsonTemplate, multiTaskDataProperties, childTaskDataProperties);
        Object currObj = JSONUtil.objectify(strWithData);
        if (resultObj == null) {
            resultObj = currObj;
        } else {
            ZalmerioUtil.mergeJson(ZalmerioUtil.MergeJsonRequest.objAndArray(resultObj, currObj));
        }
        return resultObj;
    }

    @Override
    protected String escape(String str) {
        return JSONObject.escape(str);
    }

    /**
     * Reads the comma-separated property names from tasks.restapi.taskPropertiesToLog on every
     * call. Returns null when that setting is absent or taskData is null, and callers then leave
     * the log prefix out.
     */
    protected String getTaskDataPropertiesAsString(TaskData taskData) {
        String taskDataPropertiesToLogStr = Configuration.getInstance().getPropertiesManager().getProperty("tasks.restapi.taskPropertiesToLog", null);
        String[] taskDataPropertiesToLog = taskDataPropertiesToLogStr != null ? taskDataPropertiesToLogStr.split(",") : null;
        if (taskData != null && taskDataPropertiesToLog != null && taskDataPropertiesToLog.length > 0) {
            StringBuilder sb = new StringBuilder();
            getTaskDataPropertiesAsString(taskData, sb, taskDataPropertiesToLog);
            return sb.toString();
        }
        return null;
    }

    /**
     * Appends each task data as "(name=value, ...) ", using the property name itself when the
     * value is missing, so id=7 with no name gives "(id=7, name=name) ". For MultiTaskData it then
     * appends "childTasks:" and recurses into each child, separating the children's blocks with
     * commas.
     */
    protected void getTaskDataPropertiesAsString(TaskData taskData, StringBuilder sb, String[] taskDataPropertiesToLog) {
        if (taskData != null && taskDataPropertiesToLog != null && taskDataPropertiesToLog.length > 0) {
            Properties prop = taskData.getTaskDataProperties();
            sb.append("(");
            for (int i = 0; i < taskDataPropertiesToLog.length; i++) {
                String p = prop.getProperty(taskDataPropertiesToLog[i]);
                if (p == null)
                    p = taskDataPropertiesToLog[i];

                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(taskDataPropertiesToLog[i] + "=" + p);
            }
            sb.append(") ");
            if (taskData instanceof MultiTaskData) {
                sb.append("childTasks:");

                MultiTaskData multiTaskData = (MultiTaskData) taskData;
                if (multiTaskData.getChildsTasksData() != null) {
                    List<TaskData> childsTasksData = multiTaskData.getChildsTasksData();
                    for (int i = 0; i < childsTasksData.size(); i++) {
                        TaskData childTaskData = childsTasksData.get(i);
                        getTaskDataPropertiesAsString(childTaskData, sb, taskDataPropertiesToLog);
                        if (i < childsTasksData.size() - 1) {
                            sb.append(",");
                        }
                    }
                }
            }
        }
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);

        // An absent attribute yields null, which replaces the POST default and makes execute skip
        // the call.
        setUrl(XMLUtil.getAttribute(elem, URL_ATT, null));
        setMethod(XMLUtil.getAttribute(elem, METHOD_ATT, null));

        // Param and Header elements are read in document order; missing key or value attributes
        // become null entries.
        List<KeyValuePair> params = getKeyValues(elem, PARAM_TAG);
        setParams(params);


        List<KeyValuePair> headers = getKeyValues(elem, HEADER_TAG);
        setHeaders(headers);

        Element jsonElem = XMLUtil.getElementByTagName(elem, JSON_TAG);
        if (jsonElem != null) {
            String jsonStr = XMLUtil.getElementData(jsonElem);
            // Empty Json content leaves json unchanged.
            if (StringUtil.isNotEmpty(jsonStr))
                setJson(jsonStr);
        }

    }


    /**
     * Returns an empty list, never null, when no elements match.
     */
    private static List<KeyValuePair> getKeyValues(Element elem, String headerTag) {
        List<KeyValuePair> headers = new ArrayList<KeyValuePair>();
        java.util.List headersList = XMLUtil.getElementsByTagName(elem, headerTag);
        if (headersList != null) {
            for (int i = 0; i < headersList.size(); i++) {
                Element headerElem = (Element) headersList.get(i);
                String key = XMLUtil.getAttribute(headerElem, KEY_ATT, null);
                String value = XMLUtil.getAttribute(headerElem, VALUE_ATT, null);
                headers.add(new KeyValuePair(key, value));
            }
        }
        return headers;
    }

    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        // Records the implementing class name on the element.
        elem.setAttribute("classKey", RestApiTask.class.getName());

        if (url != null) {
            elem.setAttribute(URL_ATT, url);
        }

        if (method != null) {
            elem.setAttribute(METHOD_ATT, method);
        }

        setConfigurationForKeyValues(params, doc, PARAM_TAG, elem);
        setConfigurationForKeyValues(headers, doc, HEADER_TAG, elem);
        if (StringUtil.isNotEmpty(json)) {
            // Written as CDATA, so quotes, braces and ampersands in the template stay literal in
            // the XML.
            Element jsonElem = XMLUtil.createCDataElementValue(doc, JSON_TAG, json);
            elem.appendChild(jsonElem);
        }

        return elem;
    }

    /**
     * Writes one child element per pair, in list order; a null or empty list adds nothing.
     */
    private void setConfigurationForKeyValues(List<RestApiTask.KeyValuePair> headers, Document doc, String headerTag, Element elem) {
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size(); i++) {
                KeyValuePair kv = headers.get(i);
                Element kvElem = doc.createElement(headerTag);
                kvElem.setAttribute(KEY_ATT, kv.key);
                kvElem.setAttribute(VALUE_ATT, kv.value);
                elem.appendChild(kvElem);
            }
        }
    }


    public static class KeyValuePair implements Cloneable {
        protected String key;
        protected String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return "key=" + key + ", value=" + value;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Shallow copy that returns null instead of throwing if super.clone fails.
         */
        public Object clone() throws CloneNotSupportedException {
            KeyValuePair cloned = null;
            try {
                cloned = (KeyValuePair) super.clone();
            } catch (Exception e) {
            }
            return cloned;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<KeyValuePair> getParams() {
        return params;
    }

    public void setParams(List<KeyValuePair> params) {
        this.params = params;
    }

    public List<KeyValuePair> getHeaders() {
        return headers;
    }

    public void setHeaders(List<KeyValuePair> headers) {
        this.headers = headers;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Builds one line such as "URL: u, Method: GET, Parameters: [a=1,b=2], Headers: None, JSON:
     * None".
     */
    public String getLongSummary() {
        String sum = "URL: ";
        if (getUrl() != null)
            sum += getUrl();
        else
            sum += "N/A";

        sum += ", Method: ";
        if (getMethod() != null)
            sum += getMethod();
        else
            sum += "N/A";

        sum += ", Parameters: ";
        if (getParams() != null && getParams().size() > 0) {
            sum += "[";
            List<KeyValuePair> params = getParams();
            for (int i = 0; i < params.size(); i++) {
                if (i > 0)
                    sum += ",";
                String key = params.get(i).key;
                String value = params.get(i).value;
                sum += key;
                sum += "=";
                sum += value;
            }
            sum += "]";
        } else {
            sum += "None";
        }
        sum += ", Headers: ";
        if (getHeaders() != null && getHeaders().size() > 0) {
            sum += "[";
            List<KeyValuePair> headers = getHeaders();
            for (int i = 0; i < headers.size(); i++) {
                if (i > 0)
                    sum += ",";
                String key = headers.get(i).key;
                String value = headers.get(i).value;
                sum += key;
                sum += "=";
                sum += value;
            }
            sum += "]";
        } else {
            sum += "None";
        }

        sum += ", JSON: " + (json == null ? "None" : json);

        return sum;
    }

    @Override
    public String getDisplayType() {
        return "REST API Call";
    }

    @Override
    public boolean isSupportEscape() {
        return true;
    }
}
