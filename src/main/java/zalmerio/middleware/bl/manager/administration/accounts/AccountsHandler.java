package zalmerio.middleware.bl.manager.administration.accounts;

import com.zalmerio.plugins.common.interfaces.ZalmeRioModuleType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AccountPolicy;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.ext.ExternalMediasManager;
import zalmerio.eye.media.gae.GAEAccount;
import zalmerio.eye.media.listeners.ListenerAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.media.telsh.TelnetAccountPolicy;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginSubpartMetadata;
import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.remote.RemoteApiHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.Action;
import zalmerio.middleware.bl.commons.configuration.ActionHelper;
import zalmerio.middleware.bl.commons.results.GenericResult;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.AWSAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DatabaseAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.DueFieldWrapper;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.EnableAccountDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.GoogleAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.HadoopAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.JMSAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.MultipleAccountIdsDetails;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.RemoteXplgAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.S3Account;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SNMPVersion;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.SshAccount;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.WindowsAccount;
import zalmerio.middleware.bl.manager.administration.pojo.enums.AccountStatus;

/**
 * Business logic of the accounts administration: lists, reads, saves, enables and deletes the
 * accounts of the address book, converting between the stored media accounts and the account
 * models of the REST layer. The account types that can be added are the forms under
 * administration/accounts/type/ plus the data source plugins that carry an account form.
 */
public class AccountsHandler {

	private static final Logger log = Logger.getLogger(AccountsHandler.class);

	public static final String ACCOUNTS_FORM_PATH = "administration/accounts/type/";
	public static final String ACCOUNT_ACTION_KEY = "addVerify";

	private static final String S3_EXTERNAL_TYPE = "s3";
	private static final String S3_ACCESS_KEY = "accessKey";
	private static final String S3_SECRET_KEY = "secretKey";
	private static final String ENABLED_DISABLED_VALUE = "disabled";

	private static final long MILLIS_IN_SECOND = 1000L;
	private static final long MILLIS_IN_MINUTE = 60L * MILLIS_IN_SECOND;
	private static final long MILLIS_IN_HOUR = 60L * MILLIS_IN_MINUTE;

	/**
	 * Lists the accounts the user may see, sorted by name. filterTypes is a comma separated list
	 * of account types (model or media types); null or empty keeps every type.
	 */
	public List<Account> listAccounts(UserContext userContext, String filterTypes, boolean detailed, boolean excludeListeners) {
		Set<String> types = parseTypes(filterTypes);
		List<Account> result = new ArrayList<Account>();
		List<zalmerio.eye.media.Account> accounts = AddressBook.getInstance().getAccountsByFilter(null, userContext);
		for (zalmerio.eye.media.Account acc : accounts) {
			if (acc == null) {
				continue;
			}
			if (excludeListeners && acc instanceof ListenerAccount) {
				continue;
			}
			if (types != null && !types.contains(acc.getType()) && !types.contains(getModelType(acc))) {
				continue;
			}
			Account model = convertModel(acc, detailed);
			if (model != null) {
				result.add(model);
			}
		}
		return result;
	}

	public Account getAccount(UserContext userContext, String accountId, boolean detailed) throws Exception {
		zalmerio.eye.media.Account acc = getVisibleMediaAccount(userContext, accountId);
		if (acc == null) {
			throw new MiddlewareMissingResourceException("Account [" + accountId + "] was not found");
		}
		return convertModel(acc, detailed);
	}

	/**
	 * A new, unsaved account of the given type holding the defaults of its stored kind. The type
	 * is a model type ("ssh", "db", "plugin" ...) or the JSON of a plugin key.
	 */
	public Account getAccountByType(String accountType) throws Exception {
		if (accountType == null) {
			throw new MiddlewareException("Account type was not supplied");
		}
		PluginKey pluginKey = PluginKey.createKeyFromJsonString(accountType);
		if (pluginKey != null) {
			PluginAccount result = new PluginAccount();
			result.setType(PluginAccount.ACCOUNT_KEY);
			result.setPluginKey(pluginKey);
			result.setPluginType(PluginSubtypes.DataSource);
			return result;
		}
		zalmerio.eye.media.Account acc = createMediaAccount(accountType);
		if (acc == null) {
			throw new MiddlewareException("Unknown account type: " + accountType);
		}
		Account result = convertModel(acc, true);
		result.setId(null);
		result.setName(null);
		return result;
	}

	/**
	 * Creates the account when it has no id (or an id the address book does not know), else
	 * updates the stored one. Returns the account as stored.
	 */
	public Account saveAccount(UserContext userContext, Account account, boolean detailed) throws Exception {
		if (account == null) {
			throw new MiddlewareException("No account was supplied");
		}
		zalmerio.eye.media.Account acc = toMediaAccount(userContext, account);
		AddressBook.getInstance().addAccount(acc, userContext);
		zalmerio.eye.media.Account saved = AddressBook.getInstance().getAccountById(acc.getId());
		return convertModel(saved != null ? saved : acc, detailed);
	}

	/**
	 * Removes every account of the list; the flags choose what goes with each account. Each id is
	 * handled on its own, a failure makes the result false and adds a message.
	 */
	public GenericResult deleteAccountsByIds(MultipleAccountIdsDetails multipleAccountIdsDetails, boolean removeCollectionUnits, boolean removeStorageLbms,
			boolean removeListenerLbms, boolean removeCollectedData) {
		GenericResult result = new GenericResult(true, new ArrayList<String>());
		List<String> ids = multipleAccountIdsDetails == null ? null : multipleAccountIdsDetails.getIds();
		if (ids == null || ids.isEmpty()) {
			result.addErrorMessage("No account was given, please refresh and try again");
			return result;
		}
		AddressBook addressBook = AddressBook.getInstance();
		for (String id : ids) {
			zalmerio.eye.media.Account acc = addressBook.getAccountById(id);
			if (acc == null) {
				log.error("Failed to find account with id " + id);
				result.addErrorMessage("Failed to find account with id " + id);
				continue;
			}
			if (!acc.isRemovable()) {
				result.addErrorMessage("Account " + acc.getAccountName() + " cannot be removed");
				continue;
			}
			try {
				AccountAdministrationRequest request = new AccountAdministrationRequest(acc, null);
				request.setRemoveCollectionUnits(removeCollectionUnits);
				request.setRemoveStorageLbms(removeStorageLbms);
				request.setRemoveListenerLbms(removeListenerLbms);
				request.setRemoveCollectedData(removeCollectedData);
				addressBook.removeAccount(request);
			} catch (Exception e) {
				log.error("Failed to delete account " + acc.getAccountName() + " with id " + id, e);
				result.addErrorMessage("Failed to delete account " + acc.getAccountName() + " with error: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Sets the enabled state of every listed account; accounts already in that state are left
	 * alone.
	 */
	public GenericResult enableAccountsByIds(EnableAccountDetails enableAccountDetails) {
		GenericResult result = new GenericResult(true, new ArrayList<String>());
		List<String> ids = enableAccountDetails == null ? null : enableAccountDetails.getIds();
		if (ids == null || ids.isEmpty()) {
			result.addErrorMessage("No account was given, please refresh and try again");
			return result;
		}
		boolean enabled = enableAccountDetails.isEnabled();
		AddressBook addressBook = AddressBook.getInstance();
		for (String id : ids) {
			zalmerio.eye.media.Account acc = addressBook.getAccountById(id);
			if (acc == null) {
				log.error("Failed to find account with id " + id);
				result.addErrorMessage("Failed to find account with id " + id);
				continue;
			}
			if (acc.isEnabled() == enabled) {
				continue;
			}
			try {
				acc.setEnabled(enabled);
				addressBook.addAccount(acc);
			} catch (Exception e) {
				log.error("Failed to " + (enabled ? "enable" : "disable") + " account " + acc.getAccountName(), e);
				result.addErrorMessage("Failed to " + (enabled ? "enable" : "disable") + " account " + acc.getAccountName() + " with error: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * The account types that can be added or edited, by id (form name, or plugin key JSON for
	 * plugins), with their display names: general types first, then plugins.
	 */
	public Map<String, String> getAccountIdToName() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Action action : getGeneralAccountsActions()) {
			result.put(action.getActionType(), action.getDisplayName());
		}
		List<Action> pluginActions = getPluginAccountsActions();
		if (pluginActions != null) {
			for (Action action : pluginActions) {
				result.put(action.getActionType(), action.getDisplayName());
			}
		}
		return result;
	}

	/**
	 * One "new account" action per account form, sorted by form file name; empty when the forms
	 * cannot be read.
	 */
	public List<Action> getGeneralAccountsActions() {
		try {
			return new ArrayList<Action>(Arrays.asList(ActionHelper.loadLocalFormActionGroup(ACCOUNTS_FORM_PATH, ACCOUNT_ACTION_KEY)));
		} catch (Exception e) {
			log.error("Failed to load account types from " + ACCOUNTS_FORM_PATH, e);
			return new ArrayList<Action>();
		}
	}

	/**
	 * One "new account" action per data source plugin that has an account form, or null when
	 * there is none.
	 */
	public List<Action> getPluginAccountsActions() {
		List<PluginSubpartMetadata> withAccountForm = new ArrayList<PluginSubpartMetadata>();
		List<PluginSubpartMetadata> dataSources = PluginManager.getInstance().getAllDataSourcesMetadatas();
		if (dataSources != null) {
			for (PluginSubpartMetadata metadata : dataSources) {
				Map<ZalmeRioModuleType, String> formsMap = metadata.getFormsMap();
				if (formsMap != null && StringUtil.isNotEmpty(formsMap.get(ZalmeRioModuleType.ACCOUNT))) {
					withAccountForm.add(metadata);
				}
			}
		}
		try {
			Action[] actions = ActionHelper.loadFormPluginsActions(withAccountForm, ZalmeRioModuleType.ACCOUNT, ACCOUNT_ACTION_KEY);
			return actions == null ? null : new ArrayList<Action>(Arrays.asList(actions));
		} catch (Exception e) {
			log.error("Failed to load plugin account types", e);
			return null;
		}
	}

	/**
	 * The form source type of a stored account: the plugin key JSON for plugin accounts, else the
	 * model type ("db", "ssh" ...), else the stored type.
	 */
	public String getSourceTypeFromAccountID(String accountId) throws Exception {
		zalmerio.eye.media.Account acc = AddressBook.getInstance().getAccountById(accountId);
		if (acc == null) {
			throw new MiddlewareMissingResourceException("Account [" + accountId + "] was not found");
		}
		if (acc instanceof zalmerio.eye.media.plugins.PluginAccount && !(acc instanceof ListenerAccount)) {
			PluginKey pluginKey = ((zalmerio.eye.media.plugins.PluginAccount) acc).getPluginKey();
			if (pluginKey != null) {
				return pluginKey.toJsonString();
			}
		}
		String modelType = getModelType(acc);
		return modelType != null ? modelType : acc.getType();
	}

	/**
	 * Converts a stored account to its model. Without detailed only the common fields (id, name,
	 * description, type and status) are filled. Secrets are never copied into the model.
	 */
	public Account convertModel(zalmerio.eye.media.Account acc, boolean detailed) {
		if (acc == null) {
			return null;
		}
		String modelType = getModelType(acc);
		Account result = newModel(modelType);
		result.setType(modelType != null ? modelType : acc.getType());
		result.setId(acc.getId());
		result.setName(acc.getAccountName());
		result.setDescription(acc.getDescription());
		result.setStatus(acc.isEnabled() ? AccountStatus.ENABLE : AccountStatus.DISABLE);
		if (detailed) {
			fillModelDetails(acc, result);
		}
		return result;
	}

	/**
	 * True when another stored account (another id) already has the name of the given account.
	 */
	public boolean checkIfAccountsHaveTheSameName(Account account, AccountsHandler handler) {
		if (account == null || account.getName() == null) {
			return false;
		}
		zalmerio.eye.media.Account existing = AddressBook.getInstance().getAccountByName(account.getName());
		return existing != null && (account.getId() == null || !account.getId().equals(existing.getId()));
	}

	/**
	 * Verifies the connection of the given account (merged onto the stored one when it has an id)
	 * through its media. A failure with a reason is thrown so the reason reaches the caller.
	 */
	public boolean verifyAccount(UserContext userContext, Account account, boolean isDebug) throws Exception {
		if (account == null) {
			throw new MiddlewareException("No account was supplied");
		}
		zalmerio.eye.media.Account acc = toMediaAccount(userContext, account);
		if (acc instanceof zalmerio.eye.media.remote.RemoteXplgAccount) {
			return RemoteApiHelper.verifyRemote((zalmerio.eye.media.remote.RemoteXplgAccount) acc, true);
		}
		Media med = MediaManager.newInstance().getMediaByAccount(acc);
		if (med == null) {
			throw new MiddlewareException("Accounts of type " + acc.getType() + " cannot be verified");
		}
		if (med instanceof AbstractMedia) {
			((AbstractMedia) med).setLogEnabled(false);
		}
		boolean verified = med.verify(acc, isDebug);
		if (!verified) {
			String msg = med.getLastErrorMessage();
			if (msg != null && msg.length() > 0) {
				throw new MiddlewareException("Verification failed for the following reason: " + msg);
			}
		}
		return verified;
	}

	// ---------------------------------------------------------------- internals

	private Set<String> parseTypes(String filterTypes) {
		if (filterTypes == null || filterTypes.trim().isEmpty()) {
			return null;
		}
		Set<String> types = new HashSet<String>();
		for (String type : filterTypes.split(",")) {
			if (type.trim().length() > 0) {
				types.add(type.trim());
			}
		}
		return types.isEmpty() ? null : types;
	}

	private zalmerio.eye.media.Account getVisibleMediaAccount(UserContext userContext, String accountId) {
		if (accountId == null) {
			return null;
		}
		if (userContext != null && !userContext.isAccountVisible(accountId)) {
			return null;
		}
		return AddressBook.getInstance().getAccountById(accountId);
	}

	/**
	 * The model type of a stored account, or null when it has no model of its own (listeners,
	 * file system, mail ...).
	 */
	private String getModelType(zalmerio.eye.media.Account acc) {
		if (acc instanceof ListenerAccount) {
			return null;
		} else if (acc instanceof zalmerio.eye.media.plugins.PluginAccount) {
			return PluginAccount.ACCOUNT_KEY;
		} else if (acc instanceof TelnetAccount) {
			return SshAccount.ACCOUNT_KEY;
		} else if (acc instanceof DBAccount) {
			return DatabaseAccount.ACCOUNT_KEY;
		} else if (acc instanceof zalmerio.eye.media.aws.AWSAccount) {
			return AWSAccount.ACCOUNT_KEY;
		} else if (acc instanceof GAEAccount) {
			return GoogleAccount.ACCOUNT_KEY;
		} else if (acc instanceof HDFSAccount) {
			return HadoopAccount.ACCOUNT_KEY;
		} else if (acc instanceof WinAuthenticationAccount) {
			return WindowsAccount.ACCOUNT_KEY;
		} else if (acc instanceof ExternalAccount && S3_EXTERNAL_TYPE.equals(((ExternalAccount) acc).getExternalAccountType())) {
			return S3Account.ACCOUNT_KEY;
		} else if (acc instanceof zalmerio.eye.media.snmp.SNMPAccount) {
			return SNMPAccount.ACCOUNT_KEY;
		} else if (acc instanceof zalmerio.eye.media.jms.JMSAccount) {
			return JMSAccount.ACCOUNT_KEY;
		} else if (acc instanceof zalmerio.eye.media.remote.RemoteXplgAccount) {
			return RemoteXplgAccount.ACCOUNT_KEY;
		}
		return null;
	}

	private Account newModel(String modelType) {
		if (modelType == null) {
			return new Account();
		}
		switch (modelType) {
		case PluginAccount.ACCOUNT_KEY:
			return new PluginAccount();
		case SshAccount.ACCOUNT_KEY:
			return new SshAccount();
		case DatabaseAccount.ACCOUNT_KEY:
			return new DatabaseAccount();
		case AWSAccount.ACCOUNT_KEY:
			return new AWSAccount();
		case GoogleAccount.ACCOUNT_KEY:
			return new GoogleAccount();
		case HadoopAccount.ACCOUNT_KEY:
			return new HadoopAccount();
		case WindowsAccount.ACCOUNT_KEY:
			return new WindowsAccount();
		case S3Account.ACCOUNT_KEY:
			return new S3Account();
		case SNMPAccount.ACCOUNT_KEY:
			return new SNMPAccount();
		case JMSAccount.ACCOUNT_KEY:
			return new JMSAccount();
		case RemoteXplgAccount.ACCOUNT_KEY:
			return new RemoteXplgAccount();
		default:
			return new Account();
		}
	}

	/**
	 * A new stored account for a model type, or null when the type has no stored kind here.
	 */
	private zalmerio.eye.media.Account createMediaAccount(String modelType) {
		if (modelType == null) {
			return null;
		}
		switch (modelType) {
		case PluginAccount.ACCOUNT_KEY:
			return new zalmerio.eye.media.plugins.PluginAccount();
		case SshAccount.ACCOUNT_KEY:
			return new TelnetAccount();
		case DatabaseAccount.ACCOUNT_KEY:
			return new DBAccount();
		case AWSAccount.ACCOUNT_KEY:
			return new zalmerio.eye.media.aws.AWSAccount();
		case GoogleAccount.ACCOUNT_KEY:
			return new GAEAccount();
		case HadoopAccount.ACCOUNT_KEY:
			return new HDFSAccount();
		case WindowsAccount.ACCOUNT_KEY:
			return new WinAuthenticationAccount();
		case S3Account.ACCOUNT_KEY:
			return ExternalMediasManager.getInstance().createExternalAccountByType(S3_EXTERNAL_TYPE);
		case SNMPAccount.ACCOUNT_KEY:
			return new zalmerio.eye.media.snmp.SNMPAccount();
		case JMSAccount.ACCOUNT_KEY:
			return new zalmerio.eye.media.jms.JMSAccount();
		case RemoteXplgAccount.ACCOUNT_KEY:
			return new zalmerio.eye.media.remote.RemoteXplgAccount();
		default:
			return null;
		}
	}

	private void fillModelDetails(zalmerio.eye.media.Account acc, Account model) {
		if (model instanceof PluginAccount && acc instanceof zalmerio.eye.media.plugins.PluginAccount) {
			zalmerio.eye.media.plugins.PluginAccount pAcc = (zalmerio.eye.media.plugins.PluginAccount) acc;
			PluginAccount pModel = (PluginAccount) model;
			pModel.setPluginKey(pAcc.getPluginKey());
			pModel.setPluginType(pAcc.getPluginType());
			pModel.setUserData(pAcc.getUserData());
		} else if (model instanceof SshAccount && acc instanceof TelnetAccount) {
			fillSshModel((TelnetAccount) acc, (SshAccount) model);
		} else if (model instanceof DatabaseAccount && acc instanceof DBAccount) {
			DBAccount dAcc = (DBAccount) acc;
			DatabaseAccount dModel = (DatabaseAccount) model;
			dModel.setDbType(dAcc.getDriverType());
			dModel.setDriverName(dAcc.getDriverName());
			dModel.setConnectionString(dAcc.getConnectionString());
			dModel.setJdbcType(dAcc.getJdbcType());
			dModel.setDatabaseType(dAcc.getDatabaseType());
			dModel.setDataSourceName(dAcc.getDataSourceName());
			dModel.setDataSourceEnvPath(dAcc.getDataSourceEnvPath());
			dModel.setUsername(dAcc.getUserName());
		} else if (model instanceof AWSAccount && acc instanceof zalmerio.eye.media.aws.AWSAccount) {
			((AWSAccount) model).setAccessKeyId(((zalmerio.eye.media.aws.AWSAccount) acc).getAccessKeyId());
		} else if (model instanceof GoogleAccount && acc instanceof GAEAccount) {
			((GoogleAccount) model).setEmail(((GAEAccount) acc).getEmail());
		} else if (model instanceof HadoopAccount && acc instanceof HDFSAccount) {
			HDFSAccount hAcc = (HDFSAccount) acc;
			HadoopAccount hModel = (HadoopAccount) model;
			hModel.setNetaddress(hAcc.getNetAddress());
			hModel.setPort(hAcc.getPort());
			hModel.setUsername(hAcc.getUserName());
		} else if (model instanceof WindowsAccount && acc instanceof WinAuthenticationAccount) {
			((WindowsAccount) model).setUsername(((WinAuthenticationAccount) acc).getUser());
		} else if (model instanceof S3Account && acc instanceof ExternalAccount) {
			JSONObject configuration = ((ExternalAccount) acc).getConfiguration();
			if (configuration != null && configuration.get(S3_ACCESS_KEY) != null) {
				((S3Account) model).setAccessKey(String.valueOf(configuration.get(S3_ACCESS_KEY)));
			}
		} else if (model instanceof SNMPAccount && acc instanceof zalmerio.eye.media.snmp.SNMPAccount) {
			zalmerio.eye.media.snmp.SNMPAccount sAcc = (zalmerio.eye.media.snmp.SNMPAccount) acc;
			SNMPAccount sModel = (SNMPAccount) model;
			sModel.setHost(sAcc.getHost());
			sModel.setPort(parseInt(sAcc.getPort(), 0));
			// Stored versions count from 1; a version past the last known one maps to the last.
			SNMPVersion[] versions = SNMPVersion.values();
			int index = Math.max(0, Math.min(sAcc.getVersion() - 1, versions.length - 1));
			sModel.setVersion(versions[index]);
			sModel.setUseProxy(sAcc.isUseProxy());
			sModel.setSendToAgent(sAcc.isSendAgentAddress());
		} else if (model instanceof JMSAccount && acc instanceof zalmerio.eye.media.jms.JMSAccount) {
			zalmerio.eye.media.jms.JMSAccount jAcc = (zalmerio.eye.media.jms.JMSAccount) acc;
			JMSAccount jModel = (JMSAccount) model;
			jModel.setJndiContext(jAcc.getJndiContextFactory());
			jModel.setJndiProvUrl(jAcc.getJndiProviderUrl());
			jModel.setUsername(jAcc.getUserName());
			jModel.setJmsTopicFactor(jAcc.getTopicConectionFactoryKey());
			jModel.setJmsQFactory(jAcc.getQueueConectionFactoryKey());
		} else if (model instanceof RemoteXplgAccount && acc instanceof zalmerio.eye.media.remote.RemoteXplgAccount) {
			zalmerio.eye.media.remote.RemoteXplgAccount rAcc = (zalmerio.eye.media.remote.RemoteXplgAccount) acc;
			RemoteXplgAccount rModel = (RemoteXplgAccount) model;
			rModel.setHostAddress(rAcc.getHostName());
			rModel.setConType(rAcc.getConType());
			rModel.setContext(rAcc.getContext());
			rModel.setPort(StringUtil.isEmpty(rAcc.getHttpPort()) ? null : Integer.valueOf(parseInt(rAcc.getHttpPort(), 0)));
			rModel.setUsername(rAcc.getUserName());
			rModel.setCollectLogs(rAcc.isCollectLogs() ? RemoteXplgAccount.ACCOUNT_TYPE_REMOTE : RemoteXplgAccount.ACCOUNT_TYPE_PROXY);
			rModel.setEnabled(rAcc.isEnabled() ? "enabled" : ENABLED_DISABLED_VALUE);
			rModel.setParentModuleId(rAcc.getParentModuleId());
			rModel.setLogCollectionPolicyId(rAcc.getLogCollectionPolicyId());
			rModel.setTimeZone(rAcc.getTimeZoneId());
			rModel.setSynchronizeConfiguration(rAcc.isSynchronizeConfiguration());
			rModel.setQuery(rAcc.getQuery());
			rModel.setShouldCompress(String.valueOf(rAcc.isCompressTraffic()));
		}
	}

	private void fillSshModel(TelnetAccount acc, SshAccount model) {
		model.setNetaddress(acc.getNetAddress());
		model.setPort(acc.getPort());
		model.setUsername(acc.getUserName());
		model.setConType(TelnetAccount.TYPE_SCP.equals(acc.getTypeOfConnecion()));
		model.setPrivateKeyPath(acc.getPrivateKeyPath());
		model.setEnabled(acc.isEnabled() ? "enabled" : ENABLED_DISABLED_VALUE);
		AccountPolicy policy = acc.getAccountPolicy();
		boolean isDefault = policy == null || policy.isDefault();
		model.setAccountPolicyType(isDefault ? TelnetAccountPolicy.DEFAULT : TelnetAccountPolicy.CUSTOM);
		if (policy instanceof TelnetAccountPolicy) {
			TelnetAccountPolicy tPolicy = (TelnetAccountPolicy) policy;
			model.setSshPoolTimeoutInterval0(toDue(tPolicy.getPoolTimeoutInterval(), tPolicy.getPoolTimeoutIntervalValueType()));
			model.setSshSessionTimeoutInterval0(toDue(tPolicy.getSessionTimeoutInterval(), tPolicy.getSessionTimeoutIntervalValueType()));
			model.setSshPooledSessions0(tPolicy.getPooledSessions());
			model.setSshPooledSessionTimeoutInterval0(toDue(tPolicy.getPooledSessionTimeoutInterval(), tPolicy.getPooledSessionTimeoutIntervalValueType()));
			model.setSshMaxConnections0(tPolicy.getMaxConnections());
			model.setSshMaxSessionsPerConnection0(tPolicy.getMaxSessionsPerConnection());
			model.setSshAgentForwardPort0(tPolicy.getAgentForwardPort());
			model.setSshAgentForwardTimeout0(toDue(tPolicy.getAgentForwardTimeout(), TelnetAccountPolicy.SECOND));
		}
	}

	/**
	 * The stored account the model describes: a copy of the stored account with the model's
	 * values when the id is known, else a new account of the model's type.
	 */
	private zalmerio.eye.media.Account toMediaAccount(UserContext userContext, Account model) throws Exception {
		zalmerio.eye.media.Account acc = null;
		String id = model.getId();
		if (id != null && id.length() > 0 && AddressBook.getInstance().exsit(id)) {
			if (userContext != null && !userContext.isAccountVisible(id)) {
				throw new MiddlewareException("Account [" + id + "] is not accessible");
			}
			acc = AddressBook.getInstance().getAccountById(id);
		} else {
			String modelType = model instanceof PluginAccount ? PluginAccount.ACCOUNT_KEY : model.getType();
			acc = createMediaAccount(modelType);
			if (acc == null) {
				throw new MiddlewareException("Accounts of type " + model.getType() + " cannot be created");
			}
			if (id != null && id.length() > 0) {
				acc.setId(id);
			}
		}
		updateMediaAccount(model, acc);
		return acc;
	}

	/**
	 * Copies the model's values onto the stored account. Null values leave the stored ones, so a
	 * secret that is never sent out is kept on update.
	 */
	private void updateMediaAccount(Account model, zalmerio.eye.media.Account acc) throws Exception {
		if (model.getName() != null) {
			acc.setAccountName(model.getName());
		}
		if (model.getDescription() != null) {
			acc.setDescription(model.getDescription());
		}
		if (model.getStatus() != null) {
			acc.setEnabled(model.isAccountEnabled());
		}

		if (model instanceof PluginAccount && acc instanceof zalmerio.eye.media.plugins.PluginAccount) {
			updatePluginAccount((PluginAccount) model, (zalmerio.eye.media.plugins.PluginAccount) acc);
		} else if (model instanceof SshAccount && acc instanceof TelnetAccount) {
			updateSshAccount((SshAccount) model, (TelnetAccount) acc);
		} else if (model instanceof DatabaseAccount && acc instanceof DBAccount) {
			DatabaseAccount dModel = (DatabaseAccount) model;
			DBAccount dAcc = (DBAccount) acc;
			if (dModel.getDbType() != null) {
				dAcc.setDriverType(dModel.getDbType());
			}
			if (dModel.getDriverName() != null) {
				dAcc.setDriverName(dModel.getDriverName());
			}
			if (dModel.getConnectionString() != null) {
				dAcc.setConnectionString(dModel.getConnectionString());
			}
			if (dModel.getJdbcType() != null) {
				dAcc.setJdbcType(dModel.getJdbcType());
			}
			if (dModel.getDatabaseType() != null) {
				dAcc.setDatabaseType(dModel.getDatabaseType());
			}
			if (dModel.getDataSourceName() != null) {
				dAcc.setDataSourceName(dModel.getDataSourceName());
			}
			if (dModel.getDataSourceEnvPath() != null) {
				dAcc.setDataSourceEnvPath(dModel.getDataSourceEnvPath());
			}
			if (dModel.getUsername() != null) {
				dAcc.setUserName(dModel.getUsername());
			}
			if (dModel.getPassword() != null) {
				dAcc.setPassword(dModel.getPassword());
			}
		} else if (model instanceof AWSAccount && acc instanceof zalmerio.eye.media.aws.AWSAccount) {
			AWSAccount aModel = (AWSAccount) model;
			zalmerio.eye.media.aws.AWSAccount aAcc = (zalmerio.eye.media.aws.AWSAccount) acc;
			if (aModel.getAccessKeyId() != null) {
				aAcc.setAccessKeyId(aModel.getAccessKeyId());
			}
			if (aModel.getSecretAccessKey() != null) {
				aAcc.setSecretAccessKey(aModel.getSecretAccessKey());
			}
		} else if (model instanceof GoogleAccount && acc instanceof GAEAccount) {
			GoogleAccount gModel = (GoogleAccount) model;
			GAEAccount gAcc = (GAEAccount) acc;
			if (gModel.getEmail() != null) {
				gAcc.setEmail(gModel.getEmail());
			}
			if (gModel.getPassword() != null) {
				gAcc.setPassword(gModel.getPassword());
			}
		} else if (model instanceof HadoopAccount && acc instanceof HDFSAccount) {
			HadoopAccount hModel = (HadoopAccount) model;
			HDFSAccount hAcc = (HDFSAccount) acc;
			if (hModel.getNetaddress() != null) {
				hAcc.setNetAddress(hModel.getNetaddress());
			}
			if (hModel.getPort() > 0) {
				hAcc.setPort(hModel.getPort());
			}
			if (hModel.getUsername() != null) {
				hAcc.setUserName(hModel.getUsername());
			}
			if (hModel.getPassword() != null) {
				hAcc.setPassword(hModel.getPassword());
			}
		} else if (model instanceof WindowsAccount && acc instanceof WinAuthenticationAccount) {
			WindowsAccount wModel = (WindowsAccount) model;
			WinAuthenticationAccount wAcc = (WinAuthenticationAccount) acc;
			if (wModel.getUsername() != null) {
				wAcc.setUser(wModel.getUsername());
			}
			if (wModel.getPassword() != null) {
				wAcc.setPassword(wModel.getPassword());
			}
		} else if (model instanceof S3Account && acc instanceof ExternalAccount) {
			S3Account s3Model = (S3Account) model;
			ExternalAccount eAcc = (ExternalAccount) acc;
			JSONObject configuration = new JSONObject();
			if (eAcc.getConfiguration() != null) {
				configuration.putAll(eAcc.getConfiguration());
			}
			if (s3Model.getAccessKey() != null) {
				configuration.put(S3_ACCESS_KEY, s3Model.getAccessKey());
			}
			if (s3Model.getSecretKey() != null) {
				configuration.put(S3_SECRET_KEY, s3Model.getSecretKey());
			}
			eAcc.setConfiguration(configuration);
		} else if (model instanceof SNMPAccount && acc instanceof zalmerio.eye.media.snmp.SNMPAccount) {
			SNMPAccount sModel = (SNMPAccount) model;
			zalmerio.eye.media.snmp.SNMPAccount sAcc = (zalmerio.eye.media.snmp.SNMPAccount) acc;
			if (sModel.getHost() != null) {
				sAcc.setHost(sModel.getHost());
			}
			if (sModel.getPort() > 0) {
				sAcc.setPort(String.valueOf(sModel.getPort()));
			}
			if (sModel.getVersion() != null) {
				sAcc.setVersion(sModel.getVersion().ordinal() + 1);
			}
			sAcc.setUseProxy(sModel.isUseProxy());
			sAcc.setSendAgentAddress(sModel.isSendToAgent());
		} else if (model instanceof JMSAccount && acc instanceof zalmerio.eye.media.jms.JMSAccount) {
			JMSAccount jModel = (JMSAccount) model;
			zalmerio.eye.media.jms.JMSAccount jAcc = (zalmerio.eye.media.jms.JMSAccount) acc;
			if (jModel.getJndiContext() != null) {
				jAcc.setJndiContextFactory(jModel.getJndiContext());
			}
			if (jModel.getJndiProvUrl() != null) {
				jAcc.setJndiProviderUrl(jModel.getJndiProvUrl());
			}
			if (jModel.getUsername() != null) {
				jAcc.setUserName(jModel.getUsername());
			}
			if (jModel.getPassword() != null) {
				jAcc.setPassword(jModel.getPassword());
			}
			if (jModel.getJmsTopicFactor() != null) {
				jAcc.setTopicConectionFactoryKey(jModel.getJmsTopicFactor());
			}
			if (jModel.getJmsQFactory() != null) {
				jAcc.setQueueConectionFactoryKey(jModel.getJmsQFactory());
			}
		} else if (model instanceof RemoteXplgAccount && acc instanceof zalmerio.eye.media.remote.RemoteXplgAccount) {
			updateRemoteAccount((RemoteXplgAccount) model, (zalmerio.eye.media.remote.RemoteXplgAccount) acc);
		}
	}

	private void updatePluginAccount(PluginAccount model, zalmerio.eye.media.plugins.PluginAccount acc) {
		if (model.getPluginKey() != null) {
			acc.setPluginKey(model.getPluginKey());
		}
		if (model.getPluginType() != null) {
			acc.setPluginType(model.getPluginType());
		}
		JSONObject userData = model.getUserData();
		if (userData != null) {
			JSONObject merged = new JSONObject();
			merged.putAll(userData);
			// Secure fields are never sent back to the form, so an empty one keeps the stored value.
			JSONObject stored = acc.getUserData();
			if (stored != null && acc.getPluginKey() != null) {
				Collection<String> secureFields = PluginManager.getInstance().getAllSecureFields(acc.getPluginKey());
				if (secureFields != null) {
					for (String field : secureFields) {
						Object value = merged.get(field);
						if ((value == null || "".equals(value)) && stored.get(field) != null) {
							merged.put(field, stored.get(field));
						}
					}
				}
			}
			acc.setUserData(merged);
			Object enabled = merged.get(zalmerio.eye.media.plugins.PluginAccount.ENABLED_JSON_KEY);
			if (enabled instanceof String) {
				acc.setEnabled(zalmerio.eye.media.plugins.PluginAccount.ENABLED_VALUE.equals(enabled));
			} else {
				acc.setEnabled(acc.isEnabled());
			}
		} else if (acc.getUserData() == null && acc.getPluginKey() != null) {
			// A keyed plugin account is stored with its user data, so a new one starts empty.
			acc.setUserData(new JSONObject());
			acc.setEnabled(acc.isEnabled());
		}
	}

	private void updateSshAccount(SshAccount model, TelnetAccount acc) throws Exception {
		if (model.getNetaddress() != null) {
			acc.setNetAddress(model.getNetaddress());
		}
		if (model.getPort() > 0) {
			acc.setPort(model.getPort());
		}
		if (model.getUsername() != null) {
			acc.setUserName(model.getUsername());
		}
		if (model.getPassword() != null) {
			acc.setPassword(model.getPassword());
		}
		acc.setTypeOfConnecion(model.isConType() ? TelnetAccount.TYPE_SCP : TelnetAccount.TYPE_SFTP);
		String privateKeyPath = model.getPrivateKeyPath() == null ? "" : model.getPrivateKeyPath();
		acc.setPrivateKeyPath(privateKeyPath);
		acc.setPublicKey(privateKeyPath.length() > 0);
		if (StringUtil.isNotEmpty(model.getEnabled())) {
			acc.setEnabled(!ENABLED_DISABLED_VALUE.equals(model.getEnabled()) && !"false".equalsIgnoreCase(model.getEnabled()));
		}

		if (TelnetAccountPolicy.CUSTOM.equals(model.getAccountPolicyType())) {
			AccountPolicy current = acc.getAccountPolicy();
			TelnetAccountPolicy policy = current instanceof TelnetAccountPolicy
					? (TelnetAccountPolicy) ((TelnetAccountPolicy) current).clone()
					: new TelnetAccountPolicy();
			policy.setDefault(false);
			DueFieldWrapper due = model.getSshPoolTimeoutInterval();
			if (due != null && due.getField() != null) {
				policy.setPoolTimeoutInterval(fromDue(due));
				policy.setPoolTimeoutIntervalValueType(due.getDropdown());
			}
			due = model.getSshSessionTimeoutInterval();
			if (due != null && due.getField() != null) {
				policy.setSessionTimeoutInterval(fromDue(due));
				policy.setSessionTimeoutIntervalValueType(due.getDropdown());
			}
			due = model.getSshPooledSessionTimeoutInterval();
			if (due != null && due.getField() != null) {
				policy.setPooledSessionTimeoutInterval(fromDue(due));
				policy.setPooledSessionTimeoutIntervalValueType(due.getDropdown());
			}
			due = model.getSshAgentForwardTimeout();
			if (due != null && due.getField() != null) {
				policy.setAgentForwardTimeout(fromDue(due));
			}
			if (model.getSshPooledSessions() != null) {
				policy.setPooledSessions(model.getSshPooledSessions());
			}
			if (model.getSshMaxConnections() != null) {
				policy.setMaxConnections(model.getSshMaxConnections());
			}
			if (model.getSshMaxSessionsPerConnection() != null) {
				policy.setMaxSessionsPerConnection(model.getSshMaxSessionsPerConnection());
			}
			if (model.getSshAgentForwardPort() != null) {
				policy.setAgentForwardPort(model.getSshAgentForwardPort());
			}
			acc.setAccountPolicy(policy);
		} else if (TelnetAccountPolicy.DEFAULT.equals(model.getAccountPolicyType())) {
			// No policy of its own: the account falls back to the default SSH policy.
			acc.setAccountPolicy(null);
		}
	}

	private void updateRemoteAccount(RemoteXplgAccount model, zalmerio.eye.media.remote.RemoteXplgAccount acc) {
		if (model.getHostAddress() != null) {
			acc.setHostName(model.getHostAddress());
		}
		if (model.getConType() != null) {
			acc.setConType(model.getConType());
		}
		if (model.getContext() != null) {
			acc.setContext(model.getContext());
		}
		if (model.getPort() != null) {
			acc.setHttpPort(String.valueOf(model.getPort()));
		}
		if (model.getUsername() != null) {
			acc.setUserName(model.getUsername());
		}
		if (model.getPassword() != null) {
			acc.setPwd(model.getPassword());
		}
		if (model.getCollectLogs() != null) {
			acc.setCollectLogs(RemoteXplgAccount.ACCOUNT_TYPE_REMOTE.equals(model.getCollectLogs()));
		}
		if (StringUtil.isNotEmpty(model.getEnabled())) {
			acc.setEnabled(!ENABLED_DISABLED_VALUE.equals(model.getEnabled()) && !"false".equalsIgnoreCase(model.getEnabled()));
		}
		if (model.getParentModuleId() != null) {
			acc.setParentModuleId(model.getParentModuleId());
		}
		if (model.getLogCollectionPolicyId() != null) {
			acc.setLogCollectionPolicyId(model.getLogCollectionPolicyId());
		}
		if (model.getTimeZone() != null) {
			acc.setTimeZoneId(model.getTimeZone());
		}
		acc.setSynchronizeConfiguration(model.isSynchronizeConfiguration());
		if (model.getQuery() != null) {
			acc.setQuery(model.getQuery());
		}
		if (StringUtil.isNotEmpty(model.getShouldCompress())) {
			acc.setCompressTraffic(Boolean.parseBoolean(model.getShouldCompress()));
		}
	}

	/**
	 * A stored interval (milliseconds) shown in its unit; negative values (immediate/unlimited)
	 * stay as they are.
	 */
	private DueFieldWrapper toDue(long millis, String unit) {
		if (millis < 0) {
			return new DueFieldWrapper(millis, unit);
		}
		return new DueFieldWrapper(millis / unitMillis(unit), unit);
	}

	private long fromDue(DueFieldWrapper due) {
		long value = due.getField();
		if (value < 0) {
			return value;
		}
		return value * unitMillis(due.getDropdown());
	}

	private long unitMillis(String unit) {
		if (TelnetAccountPolicy.HOUR.equals(unit)) {
			return MILLIS_IN_HOUR;
		} else if (TelnetAccountPolicy.MINUTE.equals(unit)) {
			return MILLIS_IN_MINUTE;
		} else if (TelnetAccountPolicy.SECOND.equals(unit)) {
			return MILLIS_IN_SECOND;
		}
		return 1L;
	}

	private int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
