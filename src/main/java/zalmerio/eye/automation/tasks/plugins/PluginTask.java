/*
 * Sends a monitor alert to a plugin sender. The task's XML configuration supplies the plugin key,
 * subpart, account id, content template and user-data JSON, and execute turns these into one JSON
 * request. In execute, placeholders in the user data are filled from JSON-escaped task data. An
 * optional linked account named by xplgAccountId then adds its own user data, and the result is
 * parsed and extended with header, content, search link and source module. The task is marked
 * failed when sending throws or the response is missing or not validated, and a created sender is
 * always closed.
 */
package zalmerio.eye.automation.tasks.plugins;

import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.plugins.PluginAccount;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.ZalmerioSender;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.SearchVerifierResult;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierResult;

public class PluginTask extends XpoTask {

	/**
	 * Read once when the class loads, from the plugins.monitor.alert.header property; getHeader
	 * puts it in front of every alert header.
	 */
	public static final String MONITOR_ALERT_HEADER = Configuration.getInstance().getPropertiesManager().getProperty("plugins.monitor.alert.header", "ZalmeRio Monitor Alert:");
	
	public final static String TYPE_PLUGIN = "plugin";
	public final static String ATT_PLUGIN_KEY = "PluginKey";
	public final static String ATT_PLUGIN_SUBPART = "PluginSubpart";
	public final static String ATT_ACOUNT_ID = "accontId";
	public final static String ELE_USER_DATA = "userDataJSON";
	public final static String ATT_CONTENT = "content";
	public final static String ATT_CUSTOM_TARGETS = "customTargets";

	/**
	 * Plugin key and subpart together form the PluginKey that selects the sender; both start as
	 * empty strings.
	 */
	protected String pluginKey = "";
	protected String pluginSubpart = "";
	/**
	 * Template JSON as stored in the configuration, possibly with placeholders; execute resolves a
	 * copy and does not overwrite this field.
	 */
	protected String userDataJSON = null;
	protected String accountId;
	protected String content;
	
	// when set, used as the search link instead of the verifier's link
	protected String searchUrl;

	public PluginTask() {
		super();
		// Sets the type to plugin, the value that type-based task filters compare against.
		this.setType(TYPE_PLUGIN);
	}

	/**
	 * Each attribute is read with an empty-string default, so a missing attribute yields an empty
	 * string rather than null.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.setPluginKey(XMLUtil.getAttribute(elem, ATT_PLUGIN_KEY, ""));
		this.setPluginSubpart(XMLUtil.getAttribute(elem, ATT_PLUGIN_SUBPART, ""));
		this.setAccountId(XMLUtil.getAttribute(elem, ATT_ACOUNT_ID, ""));
		this.setUserDataJSON(XMLUtil.getAttribute(elem, ELE_USER_DATA, ""));
		this.setContent(XMLUtil.getAttribute(elem, ATT_CONTENT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Records the fully qualified class name under classKey next to the attributes the base
		// class wrote.
		elem.setAttribute("classKey", "zalmerio.eye.automation.tasks.plugins.PluginTask");
		elem.setAttribute(ATT_PLUGIN_KEY, this.getPluginKey());
		elem.setAttribute(ATT_PLUGIN_SUBPART, this.getPluginSubpart());
		elem.setAttribute(ATT_ACOUNT_ID, this.getAccountId());
		elem.setAttribute(ATT_CONTENT, this.getContent());
		// User data is the only attribute skipped when null; setConfiguration reads a missing one
		// back as an empty string.
		if (this.getUserDataJSON() != null) {
			elem.setAttribute(ELE_USER_DATA, this.getUserDataJSON());
		}
		return elem;
	}
	
	/**
	 * Looks up the address-book account whose id is the xplgAccountId value converted to a string,
	 * e.g. {"xplgAccountId":7} looks up account "7". Returns null when the JSON does not parse or
	 * has no such key.
	 */
	public Account getXplgAccountIfExists(String userDataJSONStr) {
		JSONObject parsedUserDataJson = null;

		try {
			parsedUserDataJson = (JSONObject) new JSONParser().parse(userDataJSONStr);
		} catch (ParseException e) {
			return null;
		}

		if(parsedUserDataJson!=null) {
			Object xplgAccountId = parsedUserDataJson.get("xplgAccountId");
			
			if(xplgAccountId!=null) {
				return AddressBook.getInstance().getAccountById(String.valueOf(xplgAccountId));
			}
		}
		
		return null;
	}
	
	/**
	 * Merges the account's user data into the parsed JSON, with account values replacing
	 * same-named keys: {"xplgAccountId":"7","channel":"a"} plus account data {"channel":"b"} gives
	 * channel b. Returns null when the JSON does not parse, the account is not a PluginAccount, or
	 * it has no user data.
	 */
	public String extractXplgAccountToUserData(Account account , String userDataJsonStr) {
		
		JSONObject parsedUserDataJson = null;

		try {
			parsedUserDataJson = (JSONObject) new JSONParser().parse(userDataJsonStr);
		} catch (ParseException e) {
			return null;
		}

		if(account instanceof PluginAccount && parsedUserDataJson!=null) {
			JSONObject userData = ((PluginAccount)account).getUserData();
			if(userData!=null) {
				parsedUserDataJson.putAll(userData);
				return parsedUserDataJson.toJSONString();
			}
		}
		
		return null;
	}

	public void execute() {
		// Disabled tasks and dummy notifications return before group variables are added or a
		// sender is created.
		if (this.isDisabled()) {
			return;
		}
		if (this.isDummyNotification()) {
			return;
		}
		ZalmerioSender sender = null;
		addGroupVariabelsToTaskData();
		try {
			// Name of the user-data key whose string value holds the custom fields; defaults to
			// customFields.
			String advancedJsonFieldsKeyName = Configuration.getInstance().getPropertiesManager().getProperty("plugins.monitor.alert.advancedJsonFields", "customFields");
			String userDataJSONStr = getUserDataJSON();
			JSONObject parsedUserDataJson = null;
			if(StringUtil.isNotEmpty(userDataJSONStr)) {

				try {
					parsedUserDataJson = (JSONObject) new JSONParser().parse(userDataJSONStr);	
					if(parsedUserDataJson!=null) {
						// A non-string value here throws a ClassCastException, which the catch
						// below logs and handles like unparsable user data.
						String customFieldsStr = (String) parsedUserDataJson.get(advancedJsonFieldsKeyName);
						if(StringUtil.isNotEmpty(customFieldsStr)) {
							
							// task data values are JSON-escaped before being placed in the custom fields
							TaskData taskDataEscapedForJson = new TaskData();
							for(Map.Entry<Object,Object> prop : taskData.getTaskDataProperties().entrySet()) {
								String escape= prop.getValue().toString();
								// For example the value say "hi" becomes say \"hi\", so it cannot
								// end the surrounding JSON string early.
								escape = JSONObject.escape(escape);
								taskDataEscapedForJson.addProperty(prop.getKey(), escape);
							}
							
							customFieldsStr = replaceStringfromTaskData(customFieldsStr, taskDataEscapedForJson);
							parsedUserDataJson.put(advancedJsonFieldsKeyName, customFieldsStr);
						} else {
							// Without custom fields the parsed object is dropped, so the raw
							// user-data string is used unchanged below.
							parsedUserDataJson = null;
						}
					}
				} catch (Exception e) {
					log.error("Unable to parse custom fields " + userDataJSONStr, e);
					parsedUserDataJson = null;
				}
			}
			String userDataJsonStrTemp = userDataJSONStr;
			if(parsedUserDataJson!=null) {
				// Serializing the parsed object carries the filled custom fields into the string
				// that is resolved next.
				userDataJsonStrTemp = parsedUserDataJson.toJSONString();				
			} 
			// Placeholders are replaced in a copy with JSON-escaped values; the stored user data
			// keeps its placeholders.
			String resolvedUserDataJSON = replaceStringfromTaskData(userDataJsonStrTemp, escapeTaskDataForJson(taskData));
			
			// A named account that is disabled ends the alert without marking the task failed; an
			// enabled one has its user data merged in.
			Account xplAccount = getXplgAccountIfExists(resolvedUserDataJSON);
			if(xplAccount != null) {
				if (!xplAccount.isEnabled()) {
					return;
				}
				resolvedUserDataJSON = extractXplgAccountToUserData(xplAccount, resolvedUserDataJSON);
			}
			
			// Once created, the sender is closed by the finally block even if a later step throws.
			sender = PluginManager.getInstance().createSenderInstance(resolvedUserDataJSON, new PluginKey(pluginKey, pluginSubpart), 
					accountId, ZalmeRioModuleType.MONITOR_ALERT);
			TaskData taskData = this.getTaskData();
			Properties properties = taskData.getTaskDataProperties();

			// Link precedence: an explicit searchUrl, then the mail link of a search verifier with
			// its result, then the [SEARCH_LINK] task-data property, which may be absent.
			String searchLink = "";
			if (searchUrl != null && !searchUrl.isEmpty()) {
				searchLink = getSearchUrl();
			} else {
				Verifier verifier = this.getVerifier();
				VerifierResult verifierResult = this.getVerifierResult();
				
				if (verifier instanceof SearchVerifier && verifierResult instanceof SearchVerifierResult) {
					searchLink = ((SearchVerifier)verifier).getMailLinkUrl((SearchVerifierResult)verifierResult, true);
				} else {
					searchLink = (String) properties.get("[SEARCH_LINK]");
				}
			}

			// Name and description are overwritten in place using unescaped task data, unlike the
			// user data and content, which are resolved in copies.
			this.setName(replaceStringfromTaskData(this.getName(), taskData));
			this.setDescription(replaceStringfromTaskData(this.getDescription(), taskData));

			// Placeholders in the content are replaced in a copy; the stored template is kept.
			String resolvedContent = replaceStringfromProps(content);
			
			// The resolved user data becomes the request body, so its keys reach the plugin
			// alongside the fields added here.
			JSONObject pluginRequest = (JSONObject) new JSONParser().parse(resolvedUserDataJSON);
			pluginRequest.put("header", getHeader(properties));
			pluginRequest.put("content", resolvedContent);
			
			// The three link fields are added only for a link that is non-blank after trimming.
			if (StringUtil.isTrimmedNotEmpty(searchLink)) {
				pluginRequest.put("link", searchLink.trim());
				pluginRequest.put("linkTitle", "Search Link");
				pluginRequest.put("linkDescription", "ZalmeRio Monitor results search link");
			}
			
			pluginRequest.put("sourceModule", ZalmeRioModuleType.MONITOR_ALERT);
			
			XplgResponse resp = sender.send(new XplgRequest(pluginRequest));
			
			// A missing response or one that fails validation counts as a failed send.
			if (resp == null || !resp.getValidation()) {
				this.setFailed(true);
				log.error("unable to send alert: " + replaceStringfromProps("[MONITOR_NAME]") + " to plugin: " + this.getPluginKey());
			}
		} catch (Exception e) {
			log.error("unable to send alert ", e);
			this.setFailed(true);
		} finally {
			if (sender != null) {
				sender.close();
			}
		}
	}
	
	/**
	 * Example: if [MONITOR_NAME] resolves to Disk, the default prefix gives ZalmeRio Monitor
	 * Alert: Disk.
	 */
	private  String  getHeader(Properties properties){
		return MONITOR_ALERT_HEADER+" "+replaceStringfromProps("[MONITOR_NAME]");
	}

	/**
	 * Builds a new TaskData holding every value converted to a string and JSON-escaped under the
	 * same key.
	 */
	private TaskData escapeTaskDataForJson(TaskData data) {
		TaskData escaped = new TaskData();
		for (Map.Entry<Object,Object> prop : data.getTaskDataProperties().entrySet()) {
			escaped.addProperty(prop.getKey(), JSONObject.escape(prop.getValue().toString()));
		}
		return escaped;
	}

	public String getUserDataJSON() {
		return userDataJSON;
	}

	public void setUserDataJSON(String userDataJSON) {
		this.userDataJSON = userDataJSON;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getPluginSubpart() {
		return pluginSubpart;
	}

	public void setPluginSubpart(String pluginSubpart) {
		this.pluginSubpart = pluginSubpart;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Not written by getConfiguration, so an explicit search URL lasts only for this task
	 * instance.
	 */
	public String getSearchUrl() {
	    return searchUrl;
    }

	public void setSearchUrl(String searchUrl) {
	    this.searchUrl = searchUrl;
    }
}
