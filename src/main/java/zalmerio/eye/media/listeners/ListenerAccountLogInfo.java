/*
 * Holds the settings of one listener log source: location and file patterns, collection policy,
 * parent folder, app tags, an optional name extractor, and the id of the owning listener account
 * info passed at construction. getLogId resolves a log name through the logNamesToLogIds map. That
 * map starts null, so every lookup returns null until setLogNamesToLogIds supplies a map.
 */
package zalmerio.eye.media.listeners;

import java.util.HashMap;

import zalmerio.eye.util.naming.LogNameExtractor;

// keeps track of a listener log source info
public class ListenerAccountLogInfo {

	protected String listenerAccountInfoId;
	protected String systemLogId;
	protected String path;
	protected String fileName; 
	protected String filePattern;
	protected String zalmerioFilePattern;
	protected String logCollectionPolicyId;
	protected String name;
	protected String parentFolder;
	protected String appTags;
	
	// log name extractor, if any
	protected LogNameExtractor logNameExtractor;
	
	// log names to log ids
	protected HashMap<String, String> logNamesToLogIds;
	
	/**
	 * Only the owner id is set here; every other field stays null until its setter is called.
	 */
	public ListenerAccountLogInfo(String listenerAccountInfoId){
		this.listenerAccountInfoId = listenerAccountInfoId;
	}
	
	/**
	 * The result is a plain map lookup, null when no map has been set or when the name has no
	 * entry.
	 */
	public String getLogId(String name, boolean createLog){
		String logId = null;
		if (logNamesToLogIds != null){
			logId = logNamesToLogIds.get(name);
		}
		
		return logId;
	}
	
	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}
	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}
	public String getSystemLogId() {
		return systemLogId;
	}
	public void setSystemLogId(String systemLogId) {
		this.systemLogId = systemLogId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFilePattern() {
		return filePattern;
	}
	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}
	public String getZalmerioFilePattern() {
		return zalmerioFilePattern;
	}
	public void setZalmerioFilePattern(String zalmerioFilePattern) {
		this.zalmerioFilePattern = zalmerioFilePattern;
	}

	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public String getAppTags() {
		return appTags;
	}

	public void setAppTags(String appTags) {
		this.appTags = appTags;
	}

	public LogNameExtractor getLogNameExtractor() {
		return logNameExtractor;
	}

	public void setLogNameExtractor(LogNameExtractor logNameExtractor) {
		this.logNameExtractor = logNameExtractor;
	}

	/**
	 * Returns the held map itself, so changes made through it alter what getLogId finds.
	 */
	public HashMap<String, String> getLogNamesToLogIds() {
		return logNamesToLogIds;
	}

	/**
	 * Replacing the map swaps every name-to-id mapping that getLogId uses at once.
	 */
	public void setLogNamesToLogIds(HashMap<String, String> logNamesToLogIds) {
		this.logNamesToLogIds = logNamesToLogIds;
	}
	
	
	
}
