/*
 * Chooses which account form definition to use, stores it in path and then hands over to
 * FormBEExecuter.executeProcess. A source type that parses as a plugin key selects that plugin's
 * form as a resource path. Otherwise a relative path is built from the source and group types, and
 * a missing group type is taken from an existing account. getFormValues adds a plugin account's
 * non-secure user data to the base values.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.forms.executers.FormBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class AccountFormBEExecuter extends FormBEExecuter {

	private static final String RELATIVE_FORM_PATH = "administration/accounts/type/";
	protected String sourceType;
	protected String groupType;
	private DBDriversHandler dbDriversHandler;
	private String accountId;
	
	private String plugin;
	

	
	@Override
	public AuditMessage getAuditMessage() {
		// plugin is set only on the plugin branch of getFormPathByType, so for other types the key
		// part of the message is empty.
		return new AuditMessage("View account form: "+accountId+" pluginKey: " + (plugin != null ? plugin : ""),AuditActionType.VIEW,AuditActionContext.ACCOUNTS);
	}
	
	public AccountFormBEExecuter(String sourceType, String groupType) {
		super();
		this.sourceType = sourceType;
		this.groupType = groupType;
		dbDriversHandler = new DBDriversHandler();
	}

	
	@Override
	public Object executeProcess() throws Exception {
		path = getFormPathByType();
		return super.executeProcess();
	}

	
	protected String getFormPathByType() {

		String result = null;
		// For an existing account with no group type given, the group type becomes that account's
		// DB driver type. It stays null for accounts that are not DB accounts.
		if (groupType == null && accountId!=null) {
			groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
		}
		if (sourceType != null) {
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(sourceType);
			if (pluginKey != null) {
				try {
					isResourcePath = true;
					plugin = pluginKey.toString();
					 // On success the plugin form path is returned and the checks below are
					 // skipped. If the lookup throws, the error is logged and the relative-path
					 // logic runs, with isResourcePath and plugin already set.
					 return PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);
				} catch (Exception e) {
					log.error("Could not load plugin form (plugin key: " + pluginKey + ")", e);
				}
			}
		}
		// Both segments are checked before they are joined into the path, so a value containing a
		// slash, a backslash or ".." ends the request with IllegalArgumentException.
		checkPathSegment(sourceType);
		checkPathSegment(groupType);
		if (groupType != null && groupType.length() > 0) {
			// For example, sourceType "db" with groupType "mysql" gives
			// administration/accounts/type/db/mysql.json when the driver loads and
			// db/mysql_download.json when it does not.
			if (dbDriversHandler.isDriverAvailable(groupType)) {
				if (groupType.equals("other")) {
					result = RELATIVE_FORM_PATH + sourceType + "/"
							+ "other.json";
				} else if (groupType.equals("datasource")) {
					result = RELATIVE_FORM_PATH + sourceType + "/"
							+ "datasources.json";
				} else {
					result = RELATIVE_FORM_PATH + sourceType + "/" + groupType+".json";
				}
			} else {
				result = RELATIVE_FORM_PATH + sourceType + "/" + groupType
						+ "_download.json";
			}

		} else {
			// With no group type the form is keyed by the source type alone, for example
			// administration/accounts/type/file.json for "file".
			result = RELATIVE_FORM_PATH + sourceType + ".json";
		}
		return result;
	}


	private static void checkPathSegment(String name) {
		if (name != null && (name.contains("/") || name.contains("\\") || name.contains(".."))) {
			throw new IllegalArgumentException("Invalid account form type: " + name);
		}
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}


	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	@Override
	protected Map<String, Object> getFormValues(Form form) throws Exception {
		Map<String, Object> formValues = super.getFormValues(form);
		if (formValues != null && formData instanceof PluginAccount) {
			PluginAccount pluginAccountResult = (PluginAccount) formData;
			JSONObject userData = pluginAccountResult.getUserData();
			if (userData != null) {
				// include back only non secure data
				Collection<String> allSecureFields = PluginManager.getInstance().getAllSecureFields(pluginAccountResult.getPluginKey());
				// Keys the plugin lists as secure are skipped, so their stored values are not
				// returned with the form. Other keys overwrite any base value with the same name.
				userData.keySet().stream().filter(key -> {
					return !allSecureFields.contains(key);
				}).forEach(key -> {
					formValues.put((String) key, userData.get(key));
				});
			}
		}
		return formValues;
	}

}
