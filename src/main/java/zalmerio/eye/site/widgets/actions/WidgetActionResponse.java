/*
 * Holds the outcome of a widget action: a status code, error and info messages, an optional
 * redirect page, payload data, a token, a result count and an API error code. A static table maps
 * each error code to fixed display text, which getErrorMessageByErrorCode reads.
 */
package zalmerio.eye.site.widgets.actions;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.site.widgets.actions.tasks.api.XplgApiErrorCode;

public class WidgetActionResponse {
	public static final int NO_STATUS = 0;
	public static final int OK_STATUS = 1;
	public static final int FAIL_STATUS = 2;
	/**
	 * Cancellation shares the value 2 with failure, so actionStatus alone cannot tell the two
	 * apart.
	 */
	public static final int CANCEL_STATUS = FAIL_STATUS;
	
	
	protected int actionStatus = NO_STATUS;
	protected String errorMessage = "";
	protected String redirectPage = "";
	protected String message = "";
	protected Object data = null;
	protected String token = null;
	/**
	 * -1 means the count was never set.
	 */
	protected long numberOfResults = -1l;

	/**
	 * Starts at the unknown-error code even for a successful response; only setErrorCode changes
	 * it.
	 */
	protected XplgApiErrorCode errorCode = XplgApiErrorCode.CODE_0_UNKOWN_ERROR;
	/**
	 * Filled once in the static block below and only read after that.
	 */
	private static Map<XplgApiErrorCode, String> errorCodesToMessage;
	
	static {
		errorCodesToMessage = new HashMap<XplgApiErrorCode, String>();
		errorCodesToMessage.put(XplgApiErrorCode.CODE_0_UNKOWN_ERROR, "Unkonwn Error");
		errorCodesToMessage.put(XplgApiErrorCode.CODE_1_INTERNAL_ERROR, "Internal Error");
		errorCodesToMessage.put(XplgApiErrorCode.CODE_2_RESULT_EXCEED_MAX_ALLOWED_THRESHOLD, "Results Exceed Max Allowed Threshold");
		errorCodesToMessage.put(XplgApiErrorCode.CODE_3_TIMEOUT, "Timeout");
		errorCodesToMessage.put(XplgApiErrorCode.CODE_4_CANCELED, "Request Canceled");
		errorCodesToMessage.put(XplgApiErrorCode.CODE_5_RESOURCES_EXCEED, "Resources Exceed");
	}

	public WidgetActionResponse()
	{
		
	}

	/**
	 * Sets the status and the message together; errorCode is left as it was.
	 */
	public void setError(String errorMessage)
	{
		setActionStatus(WidgetActionResponse.FAIL_STATUS);
		setErrorMessage(errorMessage);
	}
	public int getActionStatus() {
		return actionStatus;
	}

	public void setActionStatus(int actionStatus) {
		this.actionStatus = actionStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	public String getRedirectPage() {
		return redirectPage;
	}

	public void setRedirectPage(String redirectPage) {
		this.redirectPage = redirectPage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getNumberOfResults() {
		return numberOfResults;
	}

	public void setNumberOfResults(long numberOfResults) {
		this.numberOfResults = numberOfResults;
	}

	public XplgApiErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(XplgApiErrorCode errorCode) {
		this.errorCode = errorCode;
	}
	
	/**
	 * Returns an empty string, not null, for a code with no entry, including a null code.
	 */
	public static String getErrorMessageByErrorCode(XplgApiErrorCode xplgApiErrorCode) {
		return errorCodesToMessage.get(xplgApiErrorCode)!=null?errorCodesToMessage.get(xplgApiErrorCode):"";
	}
	
	

}
