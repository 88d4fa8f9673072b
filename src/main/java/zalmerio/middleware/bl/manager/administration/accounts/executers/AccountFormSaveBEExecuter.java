/*
 * Saves an account submitted through a form, building on SaveFormBEExecuter. init picks the form
 * path and the account type from the source type, and getResultObject creates a default account of
 * that type. saveResult stores the account through AccountsHandler, and getSelectedIds turns an
 * account into its id set. accountType links init to getResultObject, and plugin is recorded for
 * the audit message once a plugin account is created.
 */
package zalmerio.middleware.bl.manager.administration.accounts.executers;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.executers.SaveFormBEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.AccountsHandler;
import zalmerio.middleware.bl.manager.administration.accounts.DBDriversHandler;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class AccountFormSaveBEExecuter extends SaveFormBEExecuter {

	private static final Logger log = Logger.getLogger(AccountFormSaveBEExecuter.class);
	private static final String RELATIVE_FORM_PATH = "administration/accounts/type/";

	/**
	 * detailed defaults to true and is passed to saveAccount.
	 */
	protected boolean detailed = true;
	protected String accountType = null;
	protected String accountId = null;
	protected String sourceType;
	protected String groupType;
	
	private String plugin;
	private DBDriversHandler dbDriversHandler = new DBDriversHandler();

	@Override
	public void init(BERequest request) throws Exception {
		// The base init runs first, and the checks below then read sourceType, groupType and
		// accountId.
		super.init(request);
		if(sourceType!=null) {
			PluginKey pluginKey = PluginKey.createKeyFromJsonString(sourceType);
			if(pluginKey!=null) {
				String path=null;
				try {
					path = PluginManager.getInstance().getPluginFormPath(ZalmeRioModuleType.ACCOUNT, pluginKey);
				} catch (Exception e) {
					// Unlike the view executer, a plugin form that cannot be located fails the
					// request instead of falling back to a relative path.
					throw new MiddlewareMissingResourceException("Could not locate plugin account form (plugin key: " + pluginKey.toString() + ")", e);
				}
				// Marks the path as a resource path and sets accountType to plugin, which
				// getResultObject uses to create the account.
				setResourcePath(true);
				setAccountType("plugin");
				setPath(path);
				setSourceType(sourceType);
			} else if ("db".equals(sourceType)) {
				// For db accounts the group type may come from the existing account's driver type,
				// and the request fails if neither is available. For example, groupType "mysql"
				// gives administration/accounts/type/db/mysql.json.
				if (groupType == null && accountId != null) {
					DBDriversHandler dbDriversHandler = new DBDriversHandler();
					groupType = dbDriversHandler.getDbTypeFromAccountId(getUserContext(), accountId);
				}
				if (groupType == null) {
					throw new MiddlewareException("Group type is null, please supply a suitable group type.");	
				}
				checkPathSegment(groupType);
				setPath(RELATIVE_FORM_PATH + "db/" + groupType + ".json");
				setAccountType("db");
			} else {
				// Any other source type names both the form and the account type. For example,
				// "file" gives administration/accounts/type/file.json and accountType "file".
				checkPathSegment(sourceType);
				setPath(RELATIVE_FORM_PATH + sourceType + ".json");
				setAccountType(sourceType);
			}
		}else {
			throw new MiddlewareException("Source type is null, please supply a suitable source type.");
		}
		
	}

	@Override
	public AuditMessage getAuditMessage() {
		return new AuditMessage("Save account form: "+accountId+" type: "+accountType + " pluginKey: " + (plugin != null ? plugin : ""), AuditActionType.CHANGE, AuditActionContext.ACCOUNTS);
	}
	
	@Override
	protected Object getResultObject() {
		AccountsHandler handler = new AccountsHandler();
		Account acc = null;
		// Without an account type no default account is created, and a failure during creation is
		// logged and also yields null.
		if (accountType != null) {
			try {
				acc = handler.getAccountByType(accountType);
				PluginKey pluginKey=null;
				// For a plugin account, the key parsed from sourceType is attached and its text is
				// kept for the audit message.
				if(acc instanceof PluginAccount&&sourceType!=null&&(pluginKey=PluginKey.createKeyFromJsonString(sourceType))!=null){
					((PluginAccount)acc).setPluginKey(pluginKey);
					plugin = pluginKey.toString();
				}
				return acc;
			} catch (Exception e) {
				log.error("Failed to create defaults account for type " + accountType, e);
			}
		}
		
		return null;
	}

	@Override
	protected Object saveResult(Object obj) throws Exception {
		AccountsHandler handler = new AccountsHandler();
		if (obj != null) {
			Account acc = (Account) obj;
			// An account without an id takes a non-empty accountId from the request.
			if (acc.getId() == null && accountId != null && accountId.length() > 0) {
				acc.setId(accountId);
			}
			// Only an account that still has no id is checked for a duplicate name, so an account
			// that already has an id skips this check.
			if(acc.getId() == null && handler.checkIfAccountsHaveTheSameName(acc, handler)){
				throw new MiddlewareException("Account name '"+acc.getName() + "' already exists. Please enter a different account name.");
			}
			return handler.saveAccount(getUserContext(), acc, isDetailed());
		} else {
			// A null object, such as getResultObject returns on failure, is not saved and gives
			// null.
			return null;
		}
	}

	/**
	 * Follows the same path rules as the view executer, except that a loadable driver other than
	 * "other" and "datasources" maps to the shared dbDriverForm.json. For example, sourceType "db"
	 * with groupType "mysql" gives administration/accounts/type/db/dbDriverForm.json, or
	 * db/mysql_download.json when the driver is not available.
	 */
	protected String getFormPathByType() {

		String result = null;
		checkPathSegment(sourceType);
		checkPathSegment(groupType);
		if (groupType != null && groupType.length() > 0) {
			if (dbDriversHandler.isDriverAvailable(groupType)) {
				if (groupType.equals("other")) {
					result = RELATIVE_FORM_PATH + sourceType + "/"
							+ "other.json";
				} else if (groupType.equals("datasources")) {
					result = RELATIVE_FORM_PATH + sourceType + "/"
							+ "datasources.json";
				} else {
					result = RELATIVE_FORM_PATH + sourceType + "/"
							+ "dbDriverForm.json";
				}
			} else {
				result = RELATIVE_FORM_PATH + sourceType + "/" + groupType
						+ "_download.json";
			}

		} else {
			result = RELATIVE_FORM_PATH + sourceType + ".json";
		}
		return result;
	}

	/**
	 * Rejects a segment that contains "/", "\" or ".." with IllegalArgumentException, while null
	 * passes.
	 */
	private static void checkPathSegment(String name) {
		if (name != null && (name.contains("/") || name.contains("\\") || name.contains(".."))) {
			throw new IllegalArgumentException("Invalid account form type: " + name);
		}
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	@Override
	protected Set<String> getSelectedIds(Object obj) {
		// Returns a one-element set holding the account id, or null when the account or its id is
		// missing or empty.
		Account acc = (Account) obj;
		if (acc != null && acc.getId() != null && acc.getId().length() > 0) {
			Set<String> set = new HashSet<String>();
			set.add(acc.getId());
			return set;
		}

		return null;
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

}
