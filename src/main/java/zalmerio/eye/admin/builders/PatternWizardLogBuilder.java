/*
 * Configures a SimpleLogBrowserBuilder from pattern-wizard entries. Callers supply an optional
 * existing builder, a comma-separated list of "system#logUID" entries and an optional base pattern
 * through the fluent setters, then call build. build tries the entries in order and stops at the
 * first one whose system wrapper returns log info. That entry adds log types to the builder and
 * may set its record pattern. When no entry resolves, the builder comes back unchanged, or freshly
 * created if none was supplied.
 */
package zalmerio.eye.admin.builders;

import org.json.simple.JSONObject;

import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.patternWizard.PatternWizardScriptWrapper;
import zalmerio.eye.util.StringUtil;

public class PatternWizardLogBuilder {
	protected SimpleLogBrowserBuilder logBuilder = null;
	protected String wizardLogUID = null;
	protected String zalmerioPattern = null;
	
	public static PatternWizardLogBuilder builder(){
		return new PatternWizardLogBuilder();
	}
	
	public PatternWizardLogBuilder logBuilder(SimpleLogBrowserBuilder logBuilder){
		this.logBuilder = logBuilder;
		return this;
	}
	
	public PatternWizardLogBuilder wizardLogUID(String wizardLogUID){
		this.wizardLogUID = wizardLogUID;
		return this;
	}
	
	public PatternWizardLogBuilder zalmerioPattern(String zalmerioPattern){
		this.zalmerioPattern = zalmerioPattern;
		return this;
	}
	
	
	/**
	 * A new builder is created only when none was given, and it is returned even when wizardLogUID
	 * is empty or no entry resolves.
	 */
	public SimpleLogBrowserBuilder build(){
		if(logBuilder == null) {
			logBuilder = new SimpleLogBrowserBuilder();
		}
		if(StringUtil.isNotEmpty(wizardLogUID)) {
			String[] arr = wizardLogUID.split(",");
			for(int i = 0; i < arr.length; i++) {
				// Stops at the first entry that resolved: for "a#1,b#2", if a#1 is found then b#2
				// is never looked at, but if a has no wrapper then b#2 is tried.
				if(buildWizardUID(arr[i])) {
					break;
				}
			}
		}
		return logBuilder;
	}

	/**
	 * Returns true as soon as log info is found, even when no log types or pattern end up applied.
	 */
	protected boolean buildWizardUID(String wizardLogUID) {
		boolean result = false;
		int index = wizardLogUID.indexOf("#");
		// Requires a non-empty system part: "#12" (index 0) and "abc" (index -1) are skipped and
		// return false.
		if(index > 0) {
			String system = wizardLogUID.substring(0, index);
			// Everything after the first '#' is the UID, so "sys#a#b" gives system "sys" and UID
			// "a#b".
			String logUID = wizardLogUID.substring(index + 1);
			PatternWizardManager mgr = PatternWizardManager.getInstance();
			PatternWizardScriptWrapper patternWizardWrapper = mgr.getPatternWizardWrapper(system);
			if(patternWizardWrapper != null) {
				JSONObject logInfoObj = patternWizardWrapper.getLogInfo(logUID);
				if(logInfoObj != null) {
					result = true;
					String logType = (String) logInfoObj.get("typetag");
					if(logType != null && logType.length() > 0) {
						String logTypes = logType;
						JSONObject systemDefObj = patternWizardWrapper.getSystemDef();
						if(systemDefObj != null && systemDefObj.containsKey("name")) {
							String logTypeGroup = "system#" + systemDefObj.get("name");
							if(logTypeGroup != null && logTypeGroup.length() > 0) {
								// The system group type goes first: system name "web" with typetag
								// "access" gives "system#web,access", which is then split into two
								// types.
								logTypes = logTypeGroup + "," + logType;
							}
						}						
						LogAdminHelper.updateLogBuilderWithLogTypes(logBuilder, logTypes.split(","), true);
					}
					String pattern = zalmerioPattern;
					// A null base pattern is passed to buildPattern as an empty string.
					if(pattern == null) {
						pattern = "";
					}
					pattern = patternWizardWrapper.buildPattern(logUID, pattern);
					if(StringUtil.isNotEmpty(pattern)) {
						// An empty built pattern leaves the builder's existing record pattern in
						// place; otherwise each XPLG_SDK_SEP marker becomes a newline.
						logBuilder.setRecordPattern(pattern.replaceAll("XPLG_SDK_SEP", "\n"));
					}
				}
			}
		}
		return result;
	}
	
}
