/*
 * Serves as a mutable carrier that a REST resource fills through setters and reads back when it
 * builds the HTTP reply. Claims are collected into one JSON object that is created lazily.
 */
package zalmerio.middleware.common;

import org.json.simple.JSONObject;

/**
 * Holds the response, status, redirect URL and zalmerio header claims of a REST reply.
 */
public class ResponseInfo
{
	public static final String ZALMERIO_CLAIM_KEY = "zalmerio-claims";
	private ZalmeRioResponse response;
	private int status;
	private String directURL;
	private JSONObject headerClaims;
		
	/**
	 * The claims object is created on the first call, so getHeadersClaims returns null until a
	 * claim is added. A repeated key overwrites the earlier value.
	 */
	public void addClaim(String key, String value)
	{
		if (headerClaims == null)
		{
			headerClaims = new JSONObject();
		}
		headerClaims.put(key, value);
	}
	
	public JSONObject getHeadersClaims()
	{
		return headerClaims;
	}

	public ZalmeRioResponse getResponse() {
		return response;
	}

	public void setResponse(ZalmeRioResponse response) {
		this.response = response;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDirectURL() {
		return directURL;
	}

	public void setDirectURL(String directURL) {
		this.directURL = directURL;
	}

}
