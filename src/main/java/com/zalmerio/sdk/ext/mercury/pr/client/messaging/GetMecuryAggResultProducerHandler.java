/*
 * Builds a request message that carries the parameters of an aggregation query, and unpacks the
 * reply into either an array of PRAggResult or an HTML string. A caller fills the fields through
 * the constructor or the setters, then getRequest builds the message and updateMessage copies the
 * fields into it as properties. responseArrived stores the reply data in results or htmlResults,
 * depending on the reply's result type. Fields must therefore be set before getRequest, and the
 * getters for the results are only meaningful after responseArrived has run.
 */
package com.zalmerio.sdk.ext.mercury.pr.client.messaging;

import com.zalmerio.sdk.ext.mercury.pr.client.PRAggResult;

import java.util.List;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class GetMecuryAggResultProducerHandler extends MessageProducerHandler {

	protected PRAggResult[] results;
	protected String htmlResults;
	protected String ip;
	protected String apps;
	protected String filter;
	protected String extraData;
	protected long startTime;
	protected long endTime;
	protected long period;
	protected String zalmerioUrl;
	/**
	 * Null here is sent as the result type and means the reply is read as a serialized list, the
	 * same as "serialize".
	 */
	protected String resultType = null;
	
	protected String authUser = null;
	protected String authPwd = null;
	protected String appRootPath = null;
	
	/**
	 * timeUnit also gates timeQuantity: the quantity is only sent when a unit is set.
	 */
	protected String timeUnit;//period unit
	protected int timeQuantity;//period time Qunatity
	
	public GetMecuryAggResultProducerHandler() {

	}

	public GetMecuryAggResultProducerHandler(String ip, String apps, String filter, String extraData, long startTime, long endTime, long period, String timeUnit, int timeQuantity ) {
		this.ip = ip;
		this.apps = apps;
		this.filter = filter;
		this.extraData =  extraData;
		this.startTime = startTime;
		this.endTime = endTime;
		this.period = period;
		this.timeUnit = timeUnit;
		this.timeQuantity = timeQuantity;

	}

	/**
	 * The handler key is the fully qualified class name of the consumer expected to receive this
	 * message, so renaming that class means changing this string. Field values are read at the
	 * moment of this call, not later.
	 */
	protected ZalmeRioMessage getRequest() {
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("com.zalmerio.sdk.ext.mercury.pr.server.messaging.GetMercuryAggResultConsumerHandler");

		updateMessage(msg);

		return msg;
	}

	/**
	 * Optional strings are only sent when non-null, but the three long values and zalmerioURL are
	 * always set, so the consumer sees zero for unset times.
	 */
	protected void updateMessage(ZalmeRioMessage msg) {
		if(ip!=null)
			msg.setProperty("ip", ip);
		if(filter!=null)
			msg.setProperty("filter", filter);
		if(extraData!=null)
			msg.setProperty("extraData", extraData);
		if(apps!=null)
			msg.setProperty("apps", apps);
		if(authUser!=null)
			msg.setProperty("authuser", authUser);
		if(authPwd!=null)
			msg.setProperty("authpwd", authPwd);
		if(appRootPath!=null)
			msg.setProperty("applicationpath", appRootPath);
		msg.setProperty("startTime", String.valueOf(startTime));
		msg.setProperty("endTime", String.valueOf(endTime));
		msg.setProperty("period", String.valueOf(period));
		msg.setProperty("zalmerioURL", zalmerioUrl);
		// A timeQuantity set without a timeUnit is not sent at all, while a unit set with the
		// default quantity sends "0".
		if(timeUnit!=null) {
			msg.setProperty("timeUnit", timeUnit);
			msg.setProperty("timeQuantity", String.valueOf(timeQuantity));
		}
		msg.setResultType(resultType);
	}

	protected void responseArrived(ZalmeRioMessage response) {
		// Error state is updated first, whatever the result type and whether or not data follows.
		updateError(response);

		// A null or "serialize" result type expects the data to be a List of PRAggResult. Any
		// other element type fails the array store. A type other than these two or "html" leaves
		// both result fields untouched.
		if(response.getResultType()==null || response.getResultType().equals("serialize")) {
			List list = (List)response.getData();
			// A null list keeps whatever results held before rather than clearing it.
			if(list!=null)
				results = (PRAggResult[])list.toArray(new PRAggResult[list.size()]);
		}else if(response.getResultType().equals("html")) {
			htmlResults = (String)response.getData();
		}
	}

	public PRAggResult[] getResults() {
		return results;
	}

	public void setResults(PRAggResult[] results) {
		this.results = results;
	}

	public String getHtmlResults() {
		return htmlResults;
	}

	public void setHtmlResults(String htmlResults) {
		this.htmlResults = htmlResults;
	}

	public String getZalmerioUrl() {
		return zalmerioUrl;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public void setZalmerioUrl(String zalmerioUrl) {
		this.zalmerioUrl = zalmerioUrl;
	}

	public String getAppRootPath() {
		return appRootPath;
	}

	public void setAppRootPath(String appRootPath) {
		this.appRootPath = appRootPath;
	}

	public String getAuthPwd() {
		return authPwd;
	}

	public void setAuthPwd(String authPwd) {
		this.authPwd = authPwd;
	}

	public String getAuthUser() {
		return authUser;
	}

	public void setAuthUser(String authUser) {
		this.authUser = authUser;
	}

	public int getTimeQuantity() {
		return timeQuantity;
	}

	public void setTimeQuantity(int timeQuantity) {
		this.timeQuantity = timeQuantity;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}



}
