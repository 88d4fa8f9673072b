/*
 * Builds log browsers backed by a plugin data source, identified by a PluginKey and a JSON
 * userData object. updateFromLogBrowserManager restores the key, userData and account from an
 * existing browser's PluginDataSource. In userData, the "selectedLogType" entry names another key
 * whose value, a string or JSON array, lists the chosen log types; more than one makes the builder
 * multi-log. updateWithDefaultPattern consults the plugin's pattern-wizard group to fill pattern,
 * source types and name. saveLogs then saves one log per selected type.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.PluginDataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;

public class PluginLogSourceBrowserBuilder extends SimpleLogBrowserBuilder {
	public static final String PLUGIN_LOG_TYPE = "PLUGIN_LOG_TYPE";

	protected Account account = null;
	private PluginKey pluginKey;
	private JSONObject userData;
	
	/**
	 * Only setLogTypeForMulti adds to this list, and only when the selection is not exactly one;
	 * addAll appends without clearing, and saveLogs iterates it.
	 */
	private List<String> selectedPluginLogType = new ArrayList<String>();

	public PluginLogSourceBrowserBuilder() {
		super();
		setType(PLUGIN_LOG_TYPE);
	}

	@Override
	public void updateFromLogBrowserManager() {
		// The superclass update runs even when logBrowser is null; only the plugin-specific
		// restore depends on it.
		super.updateFromLogBrowserManager();
		if(logBrowser != null) {
			LinearDataSource lds = LogAdminHelper.getOnlineLinearDataSource(logBrowser);
			if(lds instanceof PluginDataSource) {
				PluginDataSource pds = (PluginDataSource) lds;
				PluginKey pluginKey = pds.getPluginKey();
				if(pluginKey != null) {
					setPluginKey(pluginKey);
				}
				// The user data is parsed as a JSONObject; on a parse error it is logged and the
				// previous userData is kept.
				String userData = pds.getUserData().toString();
				if(userData != null && userData.length() > 0) {
					try {
						this.userData = (JSONObject) new JSONParser().parse(userData);
						 // A "pluginAccountId" value selects the account from the AddressBook;
						 // without it the account is left unchanged.
						 String accountId = (String) this.userData.get("pluginAccountId");
						 if(StringUtil.isNotEmpty(accountId)) {
							Account acc = AddressBook.getInstance().getAccountById(accountId);
						 	setAccount(acc);
						 }
					} catch (ParseException e) {
						log.error("Failed to parse json data for plugin builder " + userData , e);
					}
				}
			}
		}
	}

	/**
	 * Needs userData set and holding "selectedLogType", else it throws. Each type is saved as its
	 * own log, restoring the shared fields afterwards so every iteration starts from the same
	 * state; only responses reporting exactly one log are counted, and an empty selection returns
	 * a zero count.
	 */
	protected SaveBuilderResponse saveLogs() throws Exception {
		SaveBuilderResponse result = new SaveBuilderResponse();
		String logTypeField = (String) userData.get("selectedLogType");
		if(logTypeField == null) {
			throw new IllegalStateException("log type field is null in saveLogs");
		}
		String logTypesIds = getSourceTypesIds();
		String logTypes = getSourceTypes();
		String pattern = getRecordPattern();
		String name = getName();

		List<String> selectedPluginLogTypes = selectedPluginLogType;
		for(String logType : selectedPluginLogTypes) {
			JSONArray jsonArray = new JSONArray();
			jsonArray.add(logType);
			// Replacing the selection with a one-element array makes isMultiLogs false and lets
			// the wizard lookup treat this as a single log.
			userData.put(logTypeField, jsonArray);
			updateWithDefaultPattern();
			if(StringUtil.isEmpty(getName())) {
				setName(logType);
			}
			// Clearing the ID makes each saveLog call store a new log instead of overwriting the
			// previous iteration's.
			setID(null);
			SaveBuilderResponse response = saveLog();

			if(response.getNumberOfLogs() == 1) {
				result.increaseNumberOfLogs();
			}

			setSourceTypesIds(logTypesIds);
			setSourceTypes(logTypes);
			setRecordPattern(pattern);
			setName(name);
		}

		return result;
	}

	protected LogDataSource createLogDataSource() throws Exception {
		if(logDataSource != null){
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		if(userData == null) {
			userData = new JSONObject();
		}
		// For multi-log selections the data source is returned without init.
		PluginDataSource result = new PluginDataSource(pluginKey, userData.toJSONString());
		if(!isMultiLogs()) {
			result.init();
		}
		return result;
	}

	public void updateSystemWizardInfo() {
		if(pluginKey != null) {
			String systemId = pluginKey.getPluginId();
			PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
			PatternWizardSystemGroup group = handler.getPatternWizardSystemGroup(systemId);
			if(group != null) {
				PatternWizardLog[] wizardLogs = group.getLogs();
				if(wizardLogs != null && wizardLogs.length > 0) {
					// With one wizard log it is applied directly, regardless of the user's
					// selection.
					if(wizardLogs.length == 1) {
						setLogTypeForSingle(wizardLogs[0]);
					} else {
						setLogTypeForMulti(wizardLogs);
					}
				}
			}
		}
	}

	/**
	 * Does nothing without userData. When exactly one type is selected, the wizard log with that
	 * id is applied, and an unknown id leaves everything unchanged; otherwise all selections are
	 * queued for saveLogs.
	 */
	private void setLogTypeForMulti(PatternWizardLog[] wizardLogs) {
		if(userData == null) {
			return;
		}
		Map<String, PatternWizardLog> patternWizardIdToPatternWizardMap = new HashMap<String, PatternWizardLog>();
		for(PatternWizardLog wizardLog : wizardLogs) {
			patternWizardIdToPatternWizardMap.put(wizardLog.getId(), wizardLog);
		}
		List<String> selected = getSelectedLogTypeListFromUserData();
		if(selected.size() == 1) {
			String currSelectedPluginLogType = selected.get(0);
			PatternWizardLog wizLog = patternWizardIdToPatternWizardMap.get(currSelectedPluginLogType);
			if(wizLog != null) {
				setLogTypeForSingle(wizLog);
			}
		} else {
			selectedPluginLogType.addAll(selected);
		}
	}

	private List<String> getSelectedLogTypeListFromUserData() {
		List<String> ret = new ArrayList<String>();
		if(userData == null) {
			return ret;
		}
		String logTypeField = (String) userData.get("selectedLogType");
		if(logTypeField != null) {
			Object selectedLogType = userData.get(logTypeField);
			if(selectedLogType != null) {
				// A plain string is one selection; array elements are cast to String, so a
				// non-string element throws ClassCastException; any other value type yields an
				// empty list.
				if(selectedLogType instanceof String) {
					ret.add((String) selectedLogType);
				} else if(selectedLogType instanceof JSONArray) {
					JSONArray arr = (JSONArray) selectedLogType;
					for(Object o : arr) {
						ret.add((String) o);
					}
				}
			}
		}
		return ret;
	}

	private void setLogTypeForSingle(PatternWizardLog wizardLog) {
		String defaultPattern = wizardLog.getDefaultZalmeRioPattern();
		if(StringUtil.isNotEmpty(defaultPattern)) {
			setRecordPattern(defaultPattern);
		}
		String logTypes = wizardLog.getLogTypes();
		if(StringUtil.isNotEmpty(logTypes)) {
			setSourceTypesIds(logTypes);
		}
		// In edit mode an existing non-empty name is kept; otherwise the wizard log's name
		// replaces it.
		if(!isEditMode || StringUtil.isEmpty(getName())) {
			setName(wizardLog.getName());
		}
		
	}

	public void updateWithDefaultPattern() {
		updateSystemWizardInfo();
		// The superclass default pattern is applied only when the wizard supplied none.
		if(StringUtil.isEmpty(getRecordPattern())) {
			super.updateWithDefaultPattern();
		}
	}

	protected String getDefaultPattern() {
		return "{string:default pattern}";
	}
	
	public boolean hasDefaultPattern(){
		return true;
	}

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public JSONObject getUserData() {
		return userData;
	}

	public void setUserData(JSONObject userData) {
		this.userData = userData;
	}

	
	@Override
	public boolean isMultiLogs() {
		// Zero or one selected type counts as single-log; only two or more make it multi-log.
		return getSelectedLogTypeListFromUserData().size() > 1;
	}
	
	public Account getAccount() {
		return account;
	}

	@Override
	public Account getBuilderAccount() {
		return getAccount();
	}

	public void setAccount(Account acc) {
		this.account = acc;
	}

	@Override
	public void setBuilderAccount(Account acc) {
		setAccount(acc);
	}
}
