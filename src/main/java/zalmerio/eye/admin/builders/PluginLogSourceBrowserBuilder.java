/*
 * Configures a plugin-backed log source from a PluginKey and a JSON userData object. In userData,
 * the entry "selectedLogType" names another key whose value, a string or a JSON array, lists the
 * chosen log types; more than one chosen type makes isMultiLogs true. updateWithDefaultPattern
 * asks the pattern wizard for the plugin's system group. With one wizard log, or one selected
 * type, it copies that log's pattern, type ids and name into the builder; otherwise it records the
 * selections in selectedPluginLogType. saveLogs then saves one log per recorded type, restoring
 * the builder's fields after each save.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;

/**
 * Simple log browser builder for Plugin log type
 */
public class PluginLogSourceBrowserBuilder extends SimpleLogBrowserBuilder {
	public static final String PLUGIN_LOG_TYPE = "PLUGIN_LOG_TYPE";
	
	protected Account account = null;
	
	private PluginKey pluginKey;
	private org.json.simple.JSONObject userData;
	
	/**
	 * Filled by setLogTypeForMulti with addAll and read by saveLogs; nothing in this class clears
	 * it.
	 */
	private List<String> selectedPluginLogType = new ArrayList<>();
	
	
	public PluginLogSourceBrowserBuilder() {
		super();
		setType(PLUGIN_LOG_TYPE);
	}

	@Override
	public void updateFromLogBrowserManager() {
		super.updateFromLogBrowserManager();
		
		// recover: pluginKey and userData (from dataSource object)
		if (logBrowser != null) {
			// Recovers the plugin key and user data only when the browser's online source is a
			// PluginDataSource; for any other source the builder's fields are left as they were.
			LinearDataSource lds = LogAdminHelper.getOnlineLinearDataSource(logBrowser);
			if(lds instanceof PluginDataSource) {
				PluginDataSource pds = (PluginDataSource)lds;
				PluginKey pluginKey = pds.getPluginKey();
				if(pluginKey != null) {
					setPluginKey(pluginKey);
				}
				String userData = pds.getUserData().toString(); 
				if (userData != null && userData.length() > 0) {
					org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
					try {
						this.userData  = (org.json.simple.JSONObject) parser.parse(userData);
					} catch (ParseException e) {
						log.error("Failed to parse json data for plugin builder " + userData, e);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * NOTE: add support to separate log data sources, based on selected log type(s). 
	 * In this case - the builder create seperate logs per each selected log type
	 */
	@Override
	protected SaveBuilderResponse saveLogs() throws Exception {
		SaveBuilderResponse result = new SaveBuilderResponse();
		// logTypeField is not a log type itself; it is the name of the userData key that holds the
		// selected types.
		String logTypeField = (String) userData.get("selectedLogType");
		
		if(logTypeField == null) {
			throw new IllegalStateException("log type field is null in saveLogs");
		}
		// These four values are saved before the loop and restored after each save, so every
		// iteration starts from the same builder state.
		String logTypesIds = getSourceTypesIds();
		String logTypes = getSourceTypes();
		String pattern = getRecordPattern();
		String name = getName();
		
		List<String> selectedPluginLogTypes = selectedPluginLogType;
		for (Iterator<String> iterator = selectedPluginLogTypes.iterator(); iterator.hasNext();) {
			String logType = iterator.next();
			// create array
			org.json.simple.JSONArray jsonArray = new org.json.simple.JSONArray();
			jsonArray.add(logType);
			// Replacing the selection with a one-element array makes isMultiLogs false during this
			// save. It also sends updateWithDefaultPattern, through setLogTypeForMulti, down the
			// single-type path for exactly this log type.
			userData.put(logTypeField, jsonArray);
			// reset metadata: log types, pattern
			updateWithDefaultPattern();
			// use the log type as name when none is set
			if(StringUtil.isEmpty(getName())) {
				setName(logType);
			}
			
			// Clearing the ID means each save starts without one.
			setID(null);
			SaveBuilderResponse response = saveLog();
			// Only saves that report exactly one log are counted, so a failed or multi-log save
			// leaves the total unchanged.
			if(response.getNumberOfLogs() == 1) {
				result.increaseNumberOfLogs();
			}
			
			// reset to default
			setSourceTypesIds(logTypesIds);
			setSourceTypes(logTypes);
			setRecordPattern(pattern);
			setName(name);
		}
		return result;
	}

	protected LogDataSource createLogDataSource() throws Exception {
		// Unlike the online DB builder, this method does not assign the new source to
		// logDataSource, so a fresh source is built on each call while that field stays null.
		if (logDataSource != null) {			
			updateUsedDataSource(logDataSource);
			return logDataSource;
		}
		
		if(userData == null) {
			userData = new org.json.simple.JSONObject();
		}
		PluginDataSource result = new PluginDataSource(pluginKey, userData.toJSONString());
		// init is skipped when several log types are selected, since those are saved as separate
		// logs by saveLogs.
		if(!isMultiLogs()) {
			result.init();
		}
		return result;
	}

	/************* system wizard utilities ******************/
	
	public void updateSystemWizardInfo() {
		if(pluginKey != null) {
			String systemId = pluginKey.getPluginId();
			PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
			PatternWizardSystemGroup group = handler.getPatternWizardSystemGroup(systemId);
			if(group != null) {
				PatternWizardLog[] wizardLogs = group.getLogs();
				if (wizardLogs != null && wizardLogs.length > 0) {
					// A group with a single wizard log always applies that log, whatever the user
					// selected; with several logs, the selection in userData decides.
					if(wizardLogs.length == 1){
						setLogTypeForSingle(wizardLogs[0]);
					} else {
						setLogTypeForMulti(wizardLogs);
					}
				}
			}
		}
	}

	private void setLogTypeForMulti(PatternWizardLog[] wizardLogs) {
		if(userData == null) {
			return;
		}
		// Keyed by wizard log id; if two logs share an id, the later one wins.
		Map<String, PatternWizardLog> patternWizardIdToPatternWizardMap = new HashMap<String, PatternWizardLog>();
		for (int i = 0; i < wizardLogs.length; i++) {
			PatternWizardLog wizardLog = wizardLogs[i];
			patternWizardIdToPatternWizardMap.put(wizardLog.getId(), wizardLog);
		}
		
		List<String> selected = getSelectedLogTypeListFromUserData();
		// Exactly one selected type applies the matching wizard log, if one exists. No selection
		// reaches the else branch and adds nothing, and two or more are remembered for saveLogs.
		if(selected.size() == 1) {
			String currSelectedPluginLogType = selected.get(0);
			PatternWizardLog wizLog = patternWizardIdToPatternWizardMap.get(currSelectedPluginLogType);
			if(wizLog != null) {
				setLogTypeForSingle(wizLog);
			}
		} else {
			// do not add anything to pattern
			// remember the selected plugin log types
			selectedPluginLogType.addAll(selected);
		}
	}
	
	/**
	 * Returns the log types selected in the user data.
	 */
	private List<String> getSelectedLogTypeListFromUserData(){
		// For example, {"selectedLogType":"types","types":["a","b"]} gives [a, b], and a plain
		// string value gives a one-element list. Any other value type gives an empty list, and a
		// non-string array element fails the cast.
		List<String> ret = new ArrayList<>();
		if(userData == null) {
			return ret;
		}
		String logTypeField = (String) userData.get("selectedLogType");
		
		if(logTypeField != null) {
			Object selectedLogType = userData.get(logTypeField);
			if(selectedLogType != null) {
				if(selectedLogType instanceof String) {
					ret.add((String)selectedLogType);
				} else if(selectedLogType instanceof org.json.simple.JSONArray) {
					org.json.simple.JSONArray arr = (org.json.simple.JSONArray)selectedLogType;
					for (Iterator iterator = arr.iterator(); iterator.hasNext();) {
						String object = (String) iterator.next();
						ret.add(object);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * single so update all the fields
	 */
	private void setLogTypeForSingle(PatternWizardLog wizardLog) {
		// set default pattern
		String defaultPattern = wizardLog.getDefaultZalmeRioPattern();
		// Empty wizard values leave the builder's existing pattern and type ids untouched.
		if(StringUtil.isNotEmpty(defaultPattern)) {
			setRecordPattern(defaultPattern);
		}
		// set default log type ids
		String logTypes = wizardLog.getLogTypes();
		if(StringUtil.isNotEmpty(logTypes)) {
			setSourceTypesIds(logTypes);
		}
		// set default name: if empty or not edit mode
		if(!isEditMode || StringUtil.isEmpty(getName())) {
			setName(wizardLog.getName());
		}
	}

	@Override
	public void updateWithDefaultPattern() {
		// The wizard runs first, so the parent's default pattern is used only when the wizard left
		// the record pattern empty.
		updateSystemWizardInfo();
		// set default if not populated 
		if(StringUtil.isEmpty(getRecordPattern())) {
			super.updateWithDefaultPattern();
		}
	}
	
	@Override
	protected String getDefaultPattern() {
		return "{string:default pattern}";
	}
	
	@Override
	public boolean hasDefaultPattern(){
		return true;
	}
	
	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public org.json.simple.JSONObject getUserData() {
		return userData;
	}

	public void setUserData(org.json.simple.JSONObject userData) {
		this.userData = userData;
	}

	// check if this plugin has multiple entries - if so we must save multiple logs
	@Override
	public boolean isMultiLogs() {
		// Reads userData on each call, so the answer follows any change to the selected types,
		// including the single-type arrays saveLogs writes.
		return getSelectedLogTypeListFromUserData().size() > 1;
	}
	
	public Account getAccount() {
		return account;
	}

	/**
	 * Alias of getAccount; setBuilderAccount below likewise delegates to setAccount.
	 */
	public Account getBuilderAccount() {
		return getAccount();
	}

	
	public void setAccount(final Account acc) {
		this.account = acc;
	}
	
	public void setBuilderAccount(final Account acc) {
		this.setAccount(acc);
	}
	
}
