/*
 * Finds logs and folders that are old and unused under the configured top folders, then removes
 * them and writes an audit entry for each. The constructor loads settings from configuration.
 * prepareChanges() validates them, converts day counts to milliseconds and can narrow the logs to
 * those a search query matches. It then walks each top folder and records candidate log and folder
 * ids, with a summary line for each, in shared lists and maps. saveChagnes() runs after it,
 * removing the recorded logs, then the recorded folders, and filling the deleted lists; when
 * prepareChanges() stops early it sets error instead.
 */
package zalmerio.eye.admin.util.housekeeping;

import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;

public class CleanUnusedDataRunner {

	protected Logger log = Logger.getLogger(getClass());	
	/**
	 * Receives the single summary message written when saveChagnes() finishes.
	 */
	protected Logger evtlog = Logger.getLogger("events");	

	protected String[] topFolders;
	/**
	 * Day counts from configuration, -1 meaning unset; prepareChanges() multiplies positive values
	 * in place into milliseconds, so 30 becomes 2,592,000,000. When absoluteTime is 0 or more it
	 * replaces graceTime in every cutoff.
	 */
	protected long graceTime = -1;
	protected long absoluteTime = -1;
	protected boolean clearTopFolders = false;
	protected boolean logsOnly = false;
	protected boolean clearNoChildsFolders = false;
	protected String includeLogsQuery = null;
	protected boolean doExternalLock = false;
	protected boolean removeEmptyFolders = false;

	/**
	 * Log ids allowed for removal, taken from the include query; null means every log is
	 * considered.
	 */
	protected HashSet<String> includesLogs = null;
	
	/**
	 * Caches, per collection policy id, the retention timestamp, or -1 when the policy gives none,
	 * so each policy is looked up once per run.
	 */
	protected HashMap<String, Long> collectionsRetentionTime = new HashMap<String, Long>();
	/**
	 * Map a recorded log or folder id to its summary line; saveChagnes() reads them back with the
	 * id that removal returns.
	 */
	protected HashMap<String, String> removedLogsMap = new HashMap<String, String>();
	protected HashMap<String, String> removedFoldersMap = new HashMap<String, String>();
	/**
	 * Ids chosen for removal, in the order found; the folder walk records a child folder before
	 * its parent.
	 */
	protected List<String> removedLogs = new ArrayList<String>();
	protected List<String> removedFolders = new ArrayList<String>();
	/**
	 * Summary lines of items actually removed, or of items that would be removed in print-only
	 * mode.
	 */
	protected List<String> deletedLogs = new ArrayList<String>();
	protected List<String> deletedFolders = new ArrayList<String>();
	protected String error = null;
	
	/**
	 * When true, saveChagnes() removes nothing but still records and audits every chosen item as
	 * if it were removed.
	 */
	protected boolean printOnly = false;
	
	public CleanUnusedDataRunner() {
		initParameters();
	}

	/**
	 * Each setting falls back to the field's current value (or to -1 and "Root") when the property
	 * is absent; topFolders is split on commas without trimming.
	 */
	protected void initParameters() {
		graceTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.maintenance.cleanUnusedData.graceTime", -1);
		absoluteTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("tasks.maintenance.cleanUnusedData.absoluteTime", -1);
		topFolders = Configuration.getInstance().getPropertiesManager().getProperty("tasks.maintenance.cleanUnusedData.topFolders", "Root").split(",");
		includeLogsQuery = Configuration.getInstance().getPropertiesManager().getProperty("tasks.maintenance.cleanUnusedData.includesLogsQuery", includeLogsQuery);
		doExternalLock = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.externalLock", doExternalLock);
		logsOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.logsOnly", logsOnly);
		removeEmptyFolders = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.removeEmptyFolders", removeEmptyFolders);
		clearNoChildsFolders =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("tasks.maintenance.cleanUnusedData.clearNoChildsFolders", clearNoChildsFolders);		
	}
    public String[] getTopFolders() {
		return topFolders;
	}
	public void setTopFolders(String[] topFolders) {
		this.topFolders = topFolders;
	}
	public long getGraceTime() {
		return graceTime;
	}
	public void setGraceTime(long graceTime) {
		this.graceTime = graceTime;
	}
	public long getAbsoluteTime() {
		return absoluteTime;
	}
	public void setAbsoluteTime(long absoluteTime) {
		this.absoluteTime = absoluteTime;
	}
	public boolean isClearTopFolders() {
		return clearTopFolders;
	}
	public void setClearTopFolders(boolean clearTopFolders) {
		this.clearTopFolders = clearTopFolders;
	}
	public boolean isLogsOnly() {
		return logsOnly;
	}
	public void setLogsOnly(boolean logsOnly) {
		this.logsOnly = logsOnly;
	}
	public boolean isClearNoChildsFolders() {
		return clearNoChildsFolders;
	}
	public void setClearNoChildsFolders(boolean clearNoChildsFolders) {
		this.clearNoChildsFolders = clearNoChildsFolders;
	}
	
	public String getIncludeLogsQuery() {
		return includeLogsQuery;
	}
	public void setIncludeLogsQuery(String includeLogsQuery) {
		this.includeLogsQuery = includeLogsQuery;
	}	
	
	
	
	public boolean isRemoveEmptyFolders() {
		return removeEmptyFolders;
	}
	public void setRemoveEmptyFolders(boolean removeEmptyFolders) {
		this.removeEmptyFolders = removeEmptyFolders;
	}
	
	
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public List<String> getRemovedLogs() {
		return removedLogs;
	}
	public List<String> getRemovedFolders() {
		return removedFolders;
	}			
	public boolean isDoExternalLock() {
		return doExternalLock;
	}
	public void setDoExternalLock(boolean doExternalLock) {
		this.doExternalLock = doExternalLock;
	}		
	
	public int getDeletedLogsCount() {
		return deletedLogs.size();
	}
	public int getDeletedFoldersCount() {
		return deletedFolders.size();
	}
	public List<String> getDeletedLogs() {
		return deletedLogs;
	}
	public List<String> getDeletedFolders() {
		return deletedFolders;
	}
	
    public boolean isPrintOnly() {
		return printOnly;
	}
	public void setPrintOnly(boolean printOnly) {
		this.printOnly = printOnly;
	}
	
		
	public void prepareChanges() throws Exception {
		
		if(graceTime==-1 && absoluteTime==-1) {
			error = "No grace time or absolute time were defined";
			return;
		}
		if(topFolders==null) {
			error = "No top folders were defined";
			return;
		}
		
		// A zero value stays 0 and still counts as set; absoluteTime 0, for example, makes every
		// cutoff the current time.
		if(graceTime>0) {
			graceTime = graceTime * 1000 * 60 * 60 * 24;
		}		
		if(absoluteTime>0) {
			absoluteTime = absoluteTime * 1000 * 60 * 60 * 24;
		}
		
		// The query is wrapped as "* in <query>", and the keys of the parsed sources-to-queries
		// map become the allowed log ids; a null response, an error message or an empty map sets
		// error and stops.
		if(includeLogsQuery!=null && includeLogsQuery.length()>0) {
			SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, "* in "+includeLogsQuery);
			if(parseResponse==null) {
				error = "Clean unused data: Failed to prepare clean unused logs data for query "+includeLogsQuery;
				log.error(error);
				return;
			} else if(parseResponse.getErrorMessage()!=null && parseResponse.getErrorMessage().length()>0) {
				error = "Clean unused data: The specified logs to change don't exist with error "+parseResponse.getErrorMessage();
				log.error(error);
				return;
			} else {
				HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
				if(sourcesToQueries==null || sourcesToQueries.size()==0) {
					error = "Clean unused data: No sources found";
					log.error(error);
					return;
				}				
				includesLogs = new HashSet<String>();
				includesLogs.addAll(sourcesToQueries.keySet());
				if(includesLogs==null) 
					return;
			}
		}

		SiteManagment mgmt = SiteManagment.getInstance();		
		List<zalmerio.eye.Module> modulesList = new ArrayList<zalmerio.eye.Module>();
		for(String topFolder: topFolders) {
			// Empty entries, as in "Root,,Logs", are skipped; "Root" in any letter case maps to
			// the root module.
			if(topFolder.length()==0)
				continue;
			if(topFolder.equalsIgnoreCase("Root")) {
				try {
					modulesList.add(mgmt.getModuleFromId("rootModule"));
				}catch(Exception e) {
					log.error("Failed to create parent folder for "+topFolder,e);		    		
				}				
			} else {
				try {
					// Relative names are prefixed, so "Archive" is looked up as "Root->Archive";
					// only members of type Module are kept, and a lookup failure is logged and
					// that entry skipped.
					if(!topFolder.startsWith("Root") && !topFolder.startsWith("Folders And Logs"))
						topFolder="Root->"+topFolder;
					ModuleMember member = mgmt.getPathMember(null, topFolder);
					if(member!=null && member.getType().equalsIgnoreCase("Module")) {
						zalmerio.eye.Module m = mgmt.getModuleFromId(member.getId());
						if(m!=null) {
							modulesList.add(m);
						}
					}
				}catch(Exception e) {
					log.error("Failed to create parent folder for "+topFolder,e);		    		
				}
			}
		}
		if(modulesList.isEmpty()) {
			error = "No top folders found";
			return;
		}
		// In empty-folder mode top folders are always passed as top and never recorded; in normal
		// mode that holds only while clearTopFolders is false.
		for(zalmerio.eye.Module folder: modulesList) {
			if(isRemoveEmptyFolders()==false) {
				this.prepareChanges(mgmt, folder, !isClearTopFolders(), "");
			} else {
				this.clearEmptyFolders(mgmt, folder, true, "");
			}
		}
		return;
	}
	
	/**
	 * Returns true when the folder and everything below it may be removed. It is called with isTop
	 * from !isClearTopFolders() for each top folder and false below that; only non-top folders are
	 * recorded, and only when logsOnly is off.
	 */
	protected boolean prepareChanges(SiteManagment mgmt, zalmerio.eye.Module folder, boolean isTop, String parentPath) {
		boolean result=false;
		if(folder==null)
			return result;
		// A folder with no members is removable only when clearNoChildsFolders is set; a folder
		// with members starts true and is ANDed with each child.
		result = isClearNoChildsFolders();
		List moduleMembers = folder.getModuleMembers();
		String folderPath = parentPath.length()>0? parentPath+"->"+folder.getName() : folder.getName();
		if(moduleMembers!=null && !moduleMembers.isEmpty()) {
			result=true;
			for(Object moduleMember: moduleMembers) {
				ModuleMember member = (ModuleMember)moduleMember;
				if(member.getType().equalsIgnoreCase("Module")) {
					try {
						zalmerio.eye.Module m = mgmt.getModuleFromId(member.getId());
						// Every child is still visited after a false result, because the call
						// comes before the AND, so old logs inside a kept folder are still
						// recorded.
						boolean childResult = prepareChanges(mgmt, m, false, folderPath);
						result = result && childResult;
						//the result is the AND between the sub modules result
					} catch (IOException e) {
						// A child module that cannot be loaded keeps this folder.
						result=false;
					}
				} else {
					boolean childResult = updateUnusedLog(member.getId(), folderPath);
					result = result && childResult;
					//the result is the AND between the sub logs result
				}
			}
		}
		//folder is relevant only if all its folders and logs are relevant (and no top folders)
		long folderTime=-1;
		long folderModified=-1;
		long folderCreated=-1;
		if(result) {
			result=false;
			// The cutoff is now minus absoluteTime when that is set, else now minus graceTime; an
			// absoluteTime of 30 days puts the cutoff 30 days before now.
			long minTime=-1;
			if(absoluteTime>=0) 
				minTime = System.currentTimeMillis()-absoluteTime;
			else 
				minTime = System.currentTimeMillis()-graceTime;
			if(minTime>0) {
				String folderId = folder.getId();
				try {
					// Age is read only for ids starting with a digit. The id parsed as a number
					// gives the creation time, which the module file's last-modified time replaces
					// when that is positive. Any other id, or a parse failure, leaves folderTime
					// at -1, so the folder is kept.
					if(folderId.length()>0 && Character.isDigit(folderId.charAt(0))) {
						folderTime = Long.parseLong(folderId);
						folderCreated = folderTime;
						String path = mgmt.getModuleFile(folder.getId(), folder.getStorageId());
						if(path!=null) {
							File f = new File(path);
							long modified = f.lastModified();
							if(modified>0) {
								folderTime = modified;
								folderModified = folderTime;
							}
						}
					}
				}catch(Exception e) {					
				}				
				// A folder file last modified 40 days ago, against a 30-day cutoff, makes the
				// folder removable.
				if(folderTime>0 && folderTime<minTime) {
					result=true;
				}
			}
		}
		// With logsOnly set no folder is recorded, but the returned result still feeds the
		// parent's AND.
		if(!logsOnly && result) {
			//folder is updated only if it is relevant
			if(!isTop) {
				if(!this.removedFoldersMap.containsKey(folder.getId())) {
					// The path loses a leading "Folders and Logs->", and the summary adds the id
					// and times, with "last modified = none" when no file time was used; a folder
					// id already in the map is not recorded twice.
					if(folderPath.startsWith("Folders and Logs->")) {
						folderPath = folderPath.substring("Folders and Logs->".length());
					}
					StringBuilder builder = new StringBuilder(folderPath);
					builder.append(" (").append(folder.getId()).append(")");
					if(folderTime>0) {
						builder.append(" , folder last changed ").append(new Date(folderTime));
					}
					if(folderCreated>0) {
						builder.append(" , created = "+new Date(folderCreated));
					}
					if(folderModified>0) {
						builder.append(" , last modified = "+new Date(folderModified));
					} else {
						builder.append(" , last modified = none");
					}					
					removedFoldersMap.put(folder.getId(), builder.toString());
					removedFolders.add(folder.getId());
				}
			}
		}
		return result;
	}

	/**
	 * Same walk and age test as prepareChanges(), except that any log member keeps the folder, an
	 * empty folder is a candidate whatever clearNoChildsFolders says, logs are never recorded and
	 * logsOnly is ignored.
	 */
	protected boolean clearEmptyFolders(SiteManagment mgmt, zalmerio.eye.Module folder, boolean isTop, String parentPath) {
		boolean result=false;
		if(folder==null)
			return result;
		result = true;
		List moduleMembers = folder.getModuleMembers();
		String folderPath = parentPath.length()>0? parentPath+"->"+folder.getName() : folder.getName();
		if(moduleMembers!=null && !moduleMembers.isEmpty()) {
			result=true;
			for(Object moduleMember: moduleMembers) {
				ModuleMember member = (ModuleMember)moduleMember;
				if(member.getType().equalsIgnoreCase("Module")) {
					try {
						zalmerio.eye.Module m = mgmt.getModuleFromId(member.getId());
						boolean childResult = clearEmptyFolders(mgmt, m, false, folderPath);
						result = result && childResult;
						//the result is the AND between the sub modules result
					} catch (IOException e) {
						result=false;
					}
				} else {
					// A log in this folder or below it makes every enclosing folder non-removable.
					result = false;
				}
			}
		}
		//folder is relevant only if it holds no logs and all its sub folders are relevant (and no top folders)
		long folderTime=-1;
		long folderModified=-1;
		long folderCreated=-1;
		if(result) {
			result=false;
			long minTime=-1;
			if(absoluteTime>=0) 
				minTime = System.currentTimeMillis()-absoluteTime;
			else 
				minTime = System.currentTimeMillis()-graceTime;
			if(minTime>0) {
				String folderId = folder.getId();
				try {
					if(folderId.length()>0 && Character.isDigit(folderId.charAt(0))) {
						folderTime = Long.parseLong(folderId);
						folderCreated = folderTime;
						String path = mgmt.getModuleFile(folder.getId(), folder.getStorageId());
						if(path!=null) {
							File f = new File(path);
							long modified = f.lastModified();
							if(modified>0) {
								folderTime = modified;
								folderModified = folderTime;
							}
						}
					}
				}catch(Exception e) {					
				}				
				if(folderTime>0 && folderTime<minTime) {
					result=true;
				}
			}
		}
		if(result) {
			//folder is updated only if it is relevant
			if(!isTop) {
				if(!this.removedFoldersMap.containsKey(folder.getId())) {
					if(folderPath.startsWith("Folders and Logs->")) {
						folderPath = folderPath.substring("Folders and Logs->".length());
					}
					StringBuilder builder = new StringBuilder(folderPath);
					builder.append(" (").append(folder.getId()).append(")");
					if(folderTime>0) {
						builder.append(" , folder last changed ").append(new Date(folderTime));
					}
					if(folderCreated>0) {
						builder.append(" , created = "+new Date(folderCreated));
					}
					if(folderModified>0) {
						builder.append(" , last modified = "+new Date(folderModified));
					} else {
						builder.append(" , last modified = none");
					}					
					removedFoldersMap.put(folder.getId(), builder.toString());
					removedFolders.add(folder.getId());
				}
			}
		}
		return result;
	}
	/**
	 * When nothing was recorded it only audits that no changes were made.
	 */
	public void saveChagnes() {
		if(removedLogs.isEmpty() && removedFolders.isEmpty()) {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
					SystemUserConext.getSystemUserContext(), "LOGS", 
					"Clean Unused Logs Data Runner", "LOGS", "No changes was done");
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();		
		SiteAdministrator admin = SiteManagment.getAdminInstance();	
		// Logs go first, so a folder they emptied can pass the member check below.
		for(String removedLog: removedLogs) {
			try {
				// The returned id, not the loop id, selects the summary; a null or empty id means
				// nothing was removed and nothing is audited. A failure is logged and the loop
				// moves on.
				String logId = isPrintOnly()? removedLog:admin.removeLogBrowser(removedLog);
				if(logId!=null && logId.length()>0) {
					String summary = removedLogsMap.get(logId);
					deletedLogs.add(summary);
					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
							SystemUserConext.getSystemUserContext(), "TASKS", 
							"Clean Unused Logs Data Runner", "LOGS", "Clean Log: "+summary);								
				}
			}catch(Exception e) {	
				log.error("Failed to remove log "+removedLog);
			}				
		}
		// Children come before parents in this list, so removing a child can empty its parent
		// before the parent is reached.
		for(String removedFolder: removedFolders) {
			try {
				zalmerio.eye.Module m = mgmt.getModuleFromId(removedFolder);
				if(m!=null) {
					List moduleMembers = m.getModuleMembers();
					// A folder that still has members is skipped unless printing only; print-only
					// mode lists it anyway.
					if(isPrintOnly()!=true && (moduleMembers!=null && !moduleMembers.isEmpty())) {
						continue;
					}
					String folderId = isPrintOnly()? removedFolder:admin.removeModule(m, mgmt.getParentModule(removedFolder));
					if(folderId!=null && folderId.length()>0) {
						String summary = removedFoldersMap.get(folderId);
						deletedFolders.add(summary);
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, 
								SystemUserConext.getSystemUserContext(), "TASKS", 
								"Clean Unused Logs Data Runner", "MODULES", "Clean Folder: "+summary);
					}
				}
			}catch(Exception e) {
				log.error("Failed to remove folder "+removedFolder);
			}
		}				
		int delLogsCount = getDeletedLogsCount();
		int delFoldersCount = getDeletedFoldersCount();
		String message = "Finished clean unused logs data with "+delLogsCount+" logs and "+delFoldersCount+" folders";
		evtlog.info(message);		
	}
	
	/**
	 * Returns true when the log is old enough to remove and records it once; a false result also
	 * keeps its enclosing folder in prepareChanges().
	 */
	public boolean updateUnusedLog(String logId, String parentPath) {
		if(includesLogs!=null && !includesLogs.contains(logId))
			return false;
		
		String collectionPolicyId = null;
		long lastModified=-1;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
		boolean hasCommit=false;
		String logName = logId;
		// Logs with committed data are kept while they hold any stored size, and their store time
		// and policy come from LogInfo. Other logs take policy and name from the log browsing
		// manager, where a failure leaves the policy null.
		if(logInfo!=null && logInfo.hasDataCommit()) {
			logName=logInfo.getLbmName();
			hasCommit=true;
			long sizeInStore = logInfo.getSizeInStore();
			if(sizeInStore>0) 
				return false;
			lastModified = logInfo.getStoreLastModified();					
			collectionPolicyId = logInfo.getLogCollectionPolicyId();
		} else {
			try {
				//executed only for logs without commit in LogsManager
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, true, false);
				if(lbm!=null) {
					collectionPolicyId = lbm.getLogCollectionPolicyId();
					logName = lbm.getName();
				}
			}catch(Exception e) {				
			}
		}
		// A log without a collection policy is never removed.
		if(collectionPolicyId==null) 
			return false;
		long minTime=-1;
		// The policy's delete age and unit go through DateUtil.getTimestampFromNow; -1 is cached
		// when the policy is missing, lacks an age or unit, or yields no positive time, and such
		// logs are kept.
		if(collectionsRetentionTime.containsKey(collectionPolicyId)) {
			minTime = collectionsRetentionTime.get(collectionPolicyId);
		} else {
			LogCollectionPolicy policy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(collectionPolicyId);
			if(policy!=null) {
				StoragePolicy storagePolicy = policy.getStoragePolicy();
    			int deleteFilesTimeUnitType = storagePolicy.getDeleteFilesTimeUnitType();
    			long deleteFilesAge = storagePolicy.getDeleteFilesAge();
    			if(deleteFilesTimeUnitType>0 && deleteFilesAge>0) {
	    			long minDataAge = DateUtil.getTimestampFromNow(String.valueOf(deleteFilesAge), deleteFilesTimeUnitType);
	    			if(minDataAge>0)
	    				minTime = minDataAge;
	    		}
			}
			collectionsRetentionTime.put(collectionPolicyId, minTime);
		}
		if(minTime<=0)
			return false;

		// absoluteTime, when set, replaces the policy time, though a policy time is still required
		// above. Otherwise grace moves it earlier: a policy time T with graceTime of 7 days gives
		// T minus 604,800,000.
		if(absoluteTime>=0) {
			minTime = System.currentTimeMillis()-absoluteTime;
		} else {
			minTime = minTime - graceTime;			
		}
		
		// A store modification after the cutoff keeps the log; a log with no store time skips this
		// test.
		if(lastModified>0) {
			if(lastModified>minTime) {
				return false;
			}
		}
		// Creation time is the text after the last underscore, or the whole id: "x_1500000000000"
		// gives 1500000000000. An empty or non-numeric suffix, or a time after the cutoff, keeps
		// the log.
		int index = logId.lastIndexOf("_");
		String createdTimeStr="";
		if(index==-1) {
			createdTimeStr = logId;
		} else {
			createdTimeStr = logId.substring(index+1);
		}
		if(createdTimeStr.length()==0) {
			return false;
		}
		long createdTime=-1;
		try{
			createdTime=Long.parseLong(createdTimeStr);
			if(createdTime>minTime) {
				return false;
			}
		}catch(Exception e) {
			return false;
		}
		// Uncommitted logs are also kept when their data directory changed after the cutoff; a
		// missing directory does not block removal.
		if(!hasCommit) {
			String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(logId);
			File directory = new File(dataDir);
			if(directory.exists()) {
				long dirMod=directory.lastModified();
				if(dirMod>minTime) {
					return false;
				}
			}
		}
		if(!removedLogsMap.containsKey(logId)) {
			String logPath = parentPath.length()>0? parentPath+"->"+logName : logName;
			if(logPath.startsWith("Folders and Logs->")) {
				logPath = logPath.substring("Folders and Logs->".length());
			}
			StringBuilder builder = new StringBuilder(logPath);
			builder.append(" (").append(logId).append(")");
			builder.append(" , has commit = "+hasCommit);
			if(createdTime>0) {
				builder.append(" , created = "+new Date(createdTime));
			}
			if(lastModified>0) {
				builder.append(" , last modified = "+new Date(lastModified));
			} else {
				builder.append(" , last modified = none");				
			}
			removedLogsMap.put(logId, builder.toString());
			removedLogs.add(logId);
		}
		return true;
	}
}
