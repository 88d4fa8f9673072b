/*
 * Carries one widget action call: the caller's parameter map, the user context used for auditing,
 * the status object that reports progress, and how the result should come back, using the type and
 * format constants below.
 */
package zalmerio.eye.site.widgets.actions;

import java.util.HashMap;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.UserContext;

public class WidgetActionRequest {
	public static final String NO_RESULT_TYPE = "none";
	public static final String URL_TYPE = "url";
	public static final String XML_TYPE = "xml";
	
	public static final String XML_FORMAT = "xml";
	public static final String CSV_FORMAT = "csv";
	public static final String JSON_FORMAT = "json";
	
	/**
	 * WidgetFlowAction copies either all of this map or only named keys from it into the flow's
	 * attributes.
	 */
	protected HashMap params = new HashMap();
	
	/**
	 * Stays null until set; WidgetActionExecuter fills it with its own status when it is still
	 * null.
	 */
	protected JobStatus status = null;
	
	protected String resultType  = null;
	protected String resultFormat  = null;
	
	protected UserContext context =  null;
	
	protected String baseUrl = null;
	
	/**
	 * Holds 0 until setAbortOn is called.
	 */
	protected int abortOn;
	
	public WidgetActionRequest()
	{
		
	}

	
	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public HashMap getParams() {
		return params;
	}

	public void setParams(HashMap params) {
		this.params = params;
	}
	
	/**
	 * Looks the key up only in params, so a missing key and a key mapped to null both return null.
	 */
	public Object getAttribute(String key)
	{
		Object result = null;
		
		if (result == null)
		{
			result = params.get(key);
		}
		return result;
	}


	public String getResultType() {
		return resultType;
	}


	public void setResultType(String resultType) {
		this.resultType = resultType;
	}


	public String getResultFormat() {
		return resultFormat;
	}


	public void setResultFormat(String resultFormat) {
		this.resultFormat = resultFormat;
	}


	public UserContext getContext() {
		return context;
	}


	public void setContext(UserContext context) {
		this.context = context;
	}


	public String getBaseUrl() {
		return baseUrl;
	}


	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}


	public int getAbortOn() {
		return abortOn;
	}


	public void setAbortOn(int abortOn) {
		this.abortOn = abortOn;
	}
	
}
