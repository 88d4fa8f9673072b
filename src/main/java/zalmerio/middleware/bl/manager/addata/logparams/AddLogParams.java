/*
 * Holds the settings of one log source as separate connection, basic, advanced and pattern
 * sections, and moves them to and from a SimpleLogBrowserBuilder. updateBuilder and
 * updateFromBuilder walk the non-null sections in the same order, then copy the multi-log flag
 * from the builder and finish with the source host. Subclasses change the default sections by
 * overriding the create methods that initDefaults calls. initSystemParams fills the system fields
 * from a system's pattern wizard group and, for groups of several logs, hands per-location log
 * type maps to the builder.
 */
package zalmerio.middleware.bl.manager.addata.logparams;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.middleware.bl.manager.addata.executers.pattern.AddLogPatternHandler;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.AdvancedLogSettings;
import zalmerio.middleware.bl.manager.addata.logparams.advanced.BasicAdvancedLogSettings;
import zalmerio.middleware.bl.manager.addata.logparams.pattern.LogPatternParams;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.PatternWizardBuilderHandler;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardLog;
import zalmerio.middleware.bl.manager.administration.PatternWizardBuilder.pojo.PatternWizardSystemGroup;

public class AddLogParams extends AddDataParams implements Serializable, LogParamsSection{

	private static final long serialVersionUID = -6878144796240996873L;

	/**
	 * duplicateMode and lbmId are filled from the builder's duplicate flag and ID by
	 * updateFromBuilder; updateBuilder never writes them back.
	 */
	protected boolean duplicateMode;
	protected String lbmId;
	protected boolean multiLogs = false;
	
	protected ConnectionDataParams connectionLogParams;
	protected BasicLogParams basicLogParams;
	protected AdvancedLogSettings advancedSettings;
	protected LogPatternParams logPatternParams;
	protected SystemLogParams systemParams;
	
	protected PatternWizardLog patternWizardLog;
	
	/**
	 * Only the connection, basic and advanced sections are created here. logPatternParams and
	 * systemParams stay null until they are set.
	 */
	public void initDefaults() {
		connectionLogParams = createConnectionDataParams();
		advancedSettings = createAdvancedSettings();
		basicLogParams = createBasicLogParams();
	}
	
	protected BasicLogParams createBasicLogParams() {
		return new BasicLogParams();
	}
	
	protected ConnectionDataParams createConnectionDataParams() {
		return new ConnectionDataParams();
	}
	
	protected AdvancedLogSettings createAdvancedSettings() {
		return new BasicAdvancedLogSettings();
	}
	
	@Override
	public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		
		
		// Each section is skipped when null, so a partly filled object still updates the sections
		// it has.
		if (connectionLogParams != null) {
			connectionLogParams.updateBuilder(builder);
		}
		
		if (basicLogParams != null) {
			basicLogParams.updateBuilder(builder);
		}
		
		if (advancedSettings != null) {
			advancedSettings.updateBuilder(builder);
		}
		
		if (logPatternParams != null) {
			logPatternParams.updateBuilder(builder);
		}

		// Here too the multi-log flag is read from the builder into this object, not pushed to it.
		updateMultiLogs(builder);
		
		// postUpdateBuilder requires basicLogParams to be non-null, for example as set by
		// initDefaults.
		postUpdateBuilder(builder);
	}
	
	@Override
	public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
		
		// A null builder leaves every field unchanged.
		if (builder == null) {
			return;
		}
		
		setLbmId(builder.getID());
		setDuplicateMode(builder.isDuplicateMode());
				
		if (connectionLogParams != null) {
			connectionLogParams.updateFromBuilder(builder);
		}
		
		if (basicLogParams != null) {
			basicLogParams.updateFromBuilder(builder);
		}
		
		if (advancedSettings != null) {
			advancedSettings.updateFromBuilder(builder);
		}
		
		if (logPatternParams != null) {
			logPatternParams.updateFromBuilder(builder);
		}	
		
		updateMultiLogs(builder);
		
		postUpdateFromBuilder(builder);
	}

	public void verifyBuilder(SimpleLogBrowserBuilder builder) throws Exception {

	}
	
	/**
	 * Subclasses may override this to take the multi-log flag from elsewhere; both update
	 * directions call it.
	 */
	protected void updateMultiLogs(SimpleLogBrowserBuilder builder) {
		setMultiLogs(builder.isMultiLogs());
	}
	
	public boolean isDuplicateMode() {
		return duplicateMode;
	}

	public void setDuplicateMode(boolean isDuplicateMode) {
		this.duplicateMode = isDuplicateMode;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	
	public AdvancedLogSettings getAdvancedSettings() {
		return advancedSettings;
	}

	public void setAdvancedSettings(AdvancedLogSettings advancedSettings) {
		this.advancedSettings = advancedSettings;
	}

	public BasicLogParams getBasicLogParams() {
		return basicLogParams;
	}
	
	public void setBasicLogParams(BasicLogParams basicLogParams) {
		this.basicLogParams = basicLogParams;
	}
	
	public LogPatternParams getLogPatternParams() {
		return logPatternParams;
	}

	public void setLogPatternParams(LogPatternParams logPatternParams) {
		this.logPatternParams = logPatternParams;
	}

	public ConnectionDataParams getConnectionLogParams() {
		return connectionLogParams;
	}

	public void setConnectionLogParams(ConnectionDataParams connectionLogParams) {
		this.connectionLogParams = connectionLogParams;
	}

	/**
	 * Always returns true, and the matching setter discards its argument.
	 */
	public boolean isShowPatternView() {
		return true;
	}

	public void setShowPatternView(boolean showPatternView) {
		
	}

	public boolean isMultiLogs() {
		return multiLogs;
	}

	public void setMultiLogs(boolean multiLogs) {
		this.multiLogs = multiLogs;
	}

	public SystemLogParams getSystemParams() {
		return systemParams;
	}

	public void setSystemParams(SystemLogParams systemParams) {
		this.systemParams = systemParams;
	}
	
	/**
	 * Fills the system params and source keys from the pattern wizard logs of the given system.
	 * @param systemId
	 */
	public void initSystemParams(SimpleLogBrowserBuilder builder, String systemId) throws Exception {
		PatternWizardBuilderHandler handler = new PatternWizardBuilderHandler();
		PatternWizardSystemGroup group = handler.getPatternWizardSystemGroup(systemId);
		if (group != null) {
			PatternWizardLog[] wizardLogs = group.getLogs();
			if (wizardLogs != null && wizardLogs.length > 0) {	
				
				Map<String,String> keysToSourceIds = new HashMap<String,String>();
				Map<String,String> keysToSourceTypes = new HashMap<String,String>();
				
				SystemLogParams systemParams = new SystemLogParams();
				systemParams.setSystemId(systemId);
				for(int i = 0; i < wizardLogs.length; i++) {
					PatternWizardLog wizardLog = wizardLogs[i];
					// For each of id, wizard id, version and sub-system id, the first non-null
					// value is kept. Any later log with a different value turns that field into an
					// empty string. For example, ids A, A give A, while ids A, B, A give an empty
					// string.
					if (systemParams.getLogId() == null) {
						systemParams.setLogId(wizardLog.getId());
					} else if (!systemParams.getLogId().equals(wizardLog.getId())) { //check same
						systemParams.setLogId("");
					}
					
					if (systemParams.getWizardId() == null) {
						systemParams.setWizardId(wizardLog.getSystemId());
					} else if (!systemParams.getWizardId().equals(wizardLog.getSystemId())) { //check same
						systemParams.setWizardId("");
					}
					
					if (systemParams.getVersion() == null) {
						systemParams.setVersion(wizardLog.getVersion());
					} else if (!systemParams.getVersion().equals(wizardLog.getVersion())) { //check same
						systemParams.setVersion("");
					}
					
					if (systemParams.getSubSystemId() == null) {
						systemParams.setSubSystemId(wizardLog.getSubSystemId());
					} else if (!systemParams.getSubSystemId().equals(wizardLog.getSubSystemId())) { //check same
						systemParams.setSubSystemId("");
					}
					
					
					// Only logs with both a default location and log types contribute. The
					// location is the map key, so when two logs share a location, the later log's
					// values remain.
					if (wizardLog.getDefaultLogLocation() != null && wizardLog.getDefaultLogLocation().length() > 0
							&& wizardLog.getLogTypes() != null && wizardLog.getLogTypes().length() > 0) {
						AddLogPatternHandler patternHandler = new AddLogPatternHandler();
						String[] ids = patternHandler.getLogTypesForSystemLog(wizardLog, null);
						
						if (ids != null) {

							String logTypes = patternHandler.getLogTypesFromLogsTypesIds(ids);
							// Both maps get an entry only when the resolved log types string is
							// non-empty, which keeps the two maps on the same keys.
							if (logTypes != null && logTypes.length() > 0) {
								keysToSourceIds.put(wizardLog.getDefaultLogLocation(), patternHandler.getLogTypesString(ids));
								keysToSourceTypes.put(wizardLog.getDefaultLogLocation(), logTypes);
							}
						}
					}

				}
				
				setSystemParams(systemParams);
							
				// A single log becomes the pattern wizard log, and the maps are not used. With
				// several logs, the maps go to the builder only when at least one entry was found.
				if (wizardLogs.length == 1) {
					setPatternWizardLog(wizardLogs[0]);
				} else if (!keysToSourceIds.isEmpty()){
					builder.setKeysToSourceIds(keysToSourceIds);
					builder.setKeysToSourceTypes(keysToSourceTypes);
				}
				
				// With several logs, this passes whatever patternWizardLog was already set, which
				// may be null.
				initSystemWizardLog(builder, group, getPatternWizardLog());
			}
		}
	}
	
	/**
	 * This is an empty hook that subclasses can override to act on the group and its single wizard
	 * log.
	 */
	protected void initSystemWizardLog(SimpleLogBrowserBuilder builder, PatternWizardSystemGroup group, PatternWizardLog wizardLog) throws Exception {
		
	}
	
	/**
	 * The wizard log is kept out of the JSON form and exists only in memory.
	 */
	@JsonIgnore
	public PatternWizardLog getPatternWizardLog() {
		return patternWizardLog;
	}

	@JsonIgnore
	public void setPatternWizardLog(PatternWizardLog patternWizardLog) {
		this.patternWizardLog = patternWizardLog;
	}
	
	private void postUpdateBuilder(SimpleLogBrowserBuilder builder) {
		// The host is kept only when it is marked custom and is non-empty. Otherwise the builder's
		// host is cleared and its custom flag turned off.
		if(basicLogParams.isCustomHost() && StringUtil.isNotEmpty(basicLogParams.getSourceHost())) {
			builder.setHost(basicLogParams.getSourceHost());
			builder.setCustomHost(basicLogParams.isCustomHost());
		} else {
			builder.setHost(null);
			builder.setCustomHost(false);
		}
	}
	
	private void postUpdateFromBuilder(SimpleLogBrowserBuilder builder) {
		// An empty builder host is replaced by the host that HostsManager derives from the
		// builder, so sourceHost is filled even when the host is not custom. basicLogParams must
		// be non-null here.
		if(StringUtil.isEmpty(builder.getHost())) {
			String host = HostsManager.getInstance().getHostFromLogBuilder(builder);
			basicLogParams.setSourceHost(host);
		} else {
			basicLogParams.setSourceHost(builder.getHost());
		}
		basicLogParams.setCustomHost(builder.isCustomHost());
	}

}
