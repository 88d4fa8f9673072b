/*
 * Turns a system alert into a plugin request and hands it to a sender. sendAlert reads the alert's
 * "basicContent" and turns "<br>" tags into newlines. It takes the first anchor's link and text
 * and cuts the content at the "For more information" footer. It then merges in the user data set
 * by the factory, plus fixed source and header fields, to build one JSON request. The sender's
 * validation flag becomes the result, and a failed response is logged with its message and error.
 */
package zalmerio.eye.system.alerts.plugins;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsHandler;

public class SystemAlertPluginHandler extends SystemAlertsHandler{

	private static final Logger log = Logger.getLogger(SystemAlertPluginHandler.class);
	private ZalmerioSender sender;
	/**
	 * Entries here are copied into every request after the content fields, so a key such as
	 * "content" or "link" replaces the value taken from the alert.
	 */
	private JSONObject userData;
	
	
	public SystemAlertPluginHandler(ZalmerioSender sender) {
		this.sender = sender;
	}
	
	@Override
	public boolean sendAlert(SystemAlert systemAlert) {
		JSONObject contentJson = systemAlert.getAlertContentAsJson();
		String content = (String)contentJson.get("basicContent");
		// A missing basicContent comes back as an empty string, so the index checks below always
		// run on non-null text.
		content = adjustToNonHtmlFormat(content);
		
		// The link is the text between the first quote after the first "<a href=" and the next
		// quote; with no anchor, link and title stay empty.
		String link = "";
		String linkTitle = "";
		// Example: for content `Go <a href="q">Q</a>`, link is q and linkTitle is Q; the title
		// runs from the first ">" anywhere in the content to the first "</a>".
		if(content.indexOf("<a href=") >= 0) {
			link = content.substring(content.indexOf("<a href=") + "<a href=".length() + "\"".length(), 
					content.indexOf("\"",  content.indexOf("<a href=") + "<a href=".length() + "\"".length()));
			linkTitle = content.substring( content.indexOf(">") +  ">".length(),  content.indexOf("</a>"));
		}
		// The footer phrase and everything after it are cut from the text, while the anchor's data
		// still travels in the separate link fields.
		if(content.indexOf("For more information about this alert") >= 0) {
			content = content.substring(0, content.indexOf("For more information about this alert"));
		}
		// Sent as the same fixed phrase whether or not a footer or link was found.
		String linkDescription = "For more information about this alert";
		
		JSONObject requestJson = new JSONObject();
		requestJson.put("linkDescription" , linkDescription );
		requestJson.put("link", link);
		requestJson.put("linkTitle", linkTitle);
		requestJson.put("content", content);
		requestJson.putAll(userData);
		// Put after putAll, so user data cannot override the source module or the header.
		requestJson.put("sourceModule", ZalmeRioModuleType.SYSTEM_ALERT);
		requestJson.put("header", "System Alert");
		
		XplgRequest request = new XplgRequest(requestJson);
		XplgResponse res = sender.send(request);
		// Only failures are logged; the same flag is returned in both cases.
		if(res.getValidation() != true){
			log.error("Message: "+res.getMessage()+"\nStatus: "+res.getValidation()+"\nError: "+res.getError());
		}
		
		
		return res.getValidation();
	}

	@Override
	public boolean init() {
		
		
		return false;
	}
	
	/**
	 * Only the exact lowercase "<br>" is replaced, so forms like "<br/>" stay as they are; null
	 * input yields "".
	 */
	private String adjustToNonHtmlFormat(String content) {
		String result = "";
		if(content!=null) {
			result = content.replaceAll("<br>", "\n");
		}		
		return result;
	}

	public ZalmerioSender getSender() {
		return sender;
	}

	public void setSender(ZalmerioSender sender) {
		this.sender = sender;
	}

	public JSONObject getUserData() {
		return userData;
	}

	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}
}
