/*
 * Describes an alert that makes an HTTP call, given by URL, method, parameters, headers and a JSON
 * text. Parameters and headers are stored as RestParam arrays. Their setters take lists whose
 * entries may be RestParam objects or maps with "key" and "value" entries, such as the maps
 * Jackson builds for JSON objects inside a List<Object>. getDetails summarizes the URL and method.
 */
package zalmerio.middleware.bl.manager.administration.alerts.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RestAlert extends Alert {

    private static final Logger log = Logger.getLogger(RestAlert.class);

    private static final long serialVersionUID = -3972937922154452436L;
    public static final String ALERT_KEY = "rest";

    private String url;
    private String method;
    private RestParam[] parameters;
    private RestParam[] headers;
    private String json;

    @Override
    public String getDetails() {
        // Unset fields print as "null", for example "URL: null, Method: GET".
        return "URL: " + url + ", Method: " + method;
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

    public RestParam[] getParameters() {
        return parameters;
    }

    
    /**
     * A null list leaves the current parameters untouched, while an empty list stores an empty
     * array. Map entries become RestParam(key, value). A map whose key or value is not a String
     * throws ClassCastException on assignment; that entry is logged and left out, and the rest are
     * still converted in order.
     */
    @SuppressWarnings("unchecked")
	public void setParameters(List<Object> parameters) {
        if(parameters != null)
        {
        	List<RestParam> params = new ArrayList<RestParam>();
        	for (Object paramObj : parameters) {
        		try{
        			RestParam param = null;
            		if(paramObj instanceof Map<?, ?>){
            			Map<String, String> mapParams =  (Map<String, String>) paramObj;
            			String key = mapParams.get("key");
                    	String value = mapParams.get("value");
                    	param = new RestParam(key, value);
            		}else if(paramObj instanceof RestParam){
            			param = (RestParam)paramObj;
            		}
            		params.add(param);
        		}catch (Exception e) {
        				log.error("Could not convert rest param: " + paramObj , e);
        		}
    		}
            this.parameters = params.toArray(new RestParam[params.size()]);
        }
    }

    public RestParam[] getHeaders() {
        return headers;
    }

    
    /**
     * Uses the same conversion as setParameters but stores the result as headers and logs failures
     * as header errors. The argument holds headers despite its name.
     */
    @SuppressWarnings("unchecked")
	public void setHeaders(List<Object> parameters) {
    	if(parameters != null)
    	{
    		List<RestParam> params = new ArrayList<RestParam>();
    		for (Object paramObj : parameters) {
    			try{
    				RestParam param = null;
    				if(paramObj instanceof Map<?, ?>){
    					Map<String, String> mapParams =  (Map<String, String>) paramObj;
    					String key = mapParams.get("key");
    					String value = mapParams.get("value");
    					param = new RestParam(key, value);
    				}else if(paramObj instanceof RestParam){
    					param = (RestParam)paramObj;
    				}
    				params.add(param);
    			}catch (Exception e) {
    				log.error("Could not convert rest header: " + paramObj , e);
    			}
    		}
    		headers = params.toArray(new RestParam[params.size()]);
    	}
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Matches the "rest" subtype name that Alert's JSON mapping uses for this class.
     */
    @Override
    public String getType() {
        return ALERT_KEY;
    }
}
