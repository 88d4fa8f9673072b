/*
 * Keeps a two-way index between log ids and the lower-cased column names, plus "ftype."-prefixed
 * field types, declared in each log's record mask, so callers can find which logs hold a column
 * and which columns a log holds. The singleton builds the index on construction. On the first
 * large-scale load it may first restore the maps from a serialized file. It then rebuilds both
 * maps into fresh instances from the log browsers that SiteManagment lists, reading each log's
 * configuration file or loading its manager, and swaps the references in. checkForUpdate
 * periodically compares ModuleMemberChecker's modification time and reloads on the general cache
 * thread pool. A separate query-to-columns map is dropped after the static needToUpdateTimestamp
 * moves and a recheck interval has passed.
 */
package zalmerio.eye.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.transformers.AuditColumnsToOptimizeCache;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class LogColumnNamesCache {
	
	private static Logger log = Logger.getLogger(LogColumnNamesCache.class);
	
	//global timestamp to notify that we need to reset the queriesLastMemberModified
	protected static long needToUpdateTimestamp = System.currentTimeMillis();

	/**
	 * Only true in large-scale mode without the ignoreCache property; it forces enabled and
	 * queriesToColumnsEnabled on and gates reading and writing the serialized file.
	 */
	public boolean LARGE_SCALE_LOADED = Configuration.getInstance().isLargeScale() && !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.ignoreCache", false);
	/**
	 * Set at construction and recomputed on every checkForUpdate call; while false the getters
	 * return null and updates and removals do nothing.
	 */
	private boolean enabled = (LARGE_SCALE_LOADED) || 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.enabled", false);
	
	/**
	 * The disabled property wins over both the large-scale flag and the enabled property.
	 */
	private boolean queriesToColumnsEnabled = ((LARGE_SCALE_LOADED) || 
			Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.queriesToColumns.enabled", false))
			&& !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.queriesToColumns.disabled", false);
	
	//interval after which the queries to columns cache may be reset
	private long TIME_TO_RECHECK_LOGS_CHANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.cacheLogColumnNames.queriesToColumns.timeToRecheck", 10000L);
	
	//interval after which the need to update timestamp is refreshed, so the queries cache is reset also from last update timestamp
	private long TIME_TO_RESET_FROM_LAST_UPDATE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.cacheLogColumnNames.queriesToColumns.timeToResetFromLastUpdate", -1);
	
	
	/**
	 * Stays -1 until the first load finishes, which is how loadLogColumnNamesCache knows to try
	 * the serialized file; afterwards it is the base for the minimum interval in checkForUpdate.
	 */
	private long timestamp = -1;
	/**
	 * Still -1 after loading only when no serialized cache was restored, which triggers the first
	 * save; it is also the cut-off time for reusing cached column names of unmodified
	 * configuration files.
	 */
	private long lastMemberModified = -1;
	/**
	 * Raised for the whole member scan so checkForUpdate can return at once instead of starting
	 * another check while a rebuild runs.
	 */
	private boolean inUpdate = false;
		
	//*******************************************************************************************
	//                          core                                                            *
	//*******************************************************************************************
	// columnName, logIds set
	private HashMap<String, HashSet<String>> columnNamesToLogIds  = new HashMap<String, HashSet<String>>();
	// logId, columnNames set
	private HashMap<String, HashSet<String>> logIdsToColumnNames  = new HashMap<String, HashSet<String>>();
	//*******************************************************************************************
	//                          End of core                                                     *
	//*******************************************************************************************
	
	
	//for queries to columns optimizations
	private ConcurrentHashMap<String, Set<String>> queriesToColumns  = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Guards only the replacement of queriesToColumns in getColumnsForQuery.
	 */
	private Object queriesTimestampLock = new Object();
	/**
	 * Starts equal to the global mark, so the query cache counts as current until
	 * updateNeedTimestamp moves the global value.
	 */
	private long queriesLastMemberModified = needToUpdateTimestamp;
	
	
	/**
	 * Field types share the column-name maps under this prefix, e.g. fieldTypes "Ip, Host" become
	 * "ftype.ip" and "ftype.host".
	 */
	public static String ftypePrefix = "ftype.";
	
	
	//general singleton
	
	private static LogColumnNamesCache current = null;
	
	/**
	 * The full load runs here, so the first getIntsance call blocks until the index is built.
	 */
	private LogColumnNamesCache(){
		//load on startup
		loadLogColumnNamesCache();
	}
	/**
	 * The method already holds the class lock, so the inner block runs under that same lock and a
	 * single instance is created.
	 */
	public static synchronized LogColumnNamesCache getIntsance(){
		if(current == null){
			synchronized (LogColumnNamesCache.class) {
				if(current == null){
					current = new LogColumnNamesCache();
				}
			}
		}
		return current;
	}

	
	//******************************************************************
	//	Getters 
	//******************************************************************
	public boolean isEnabled(){
		return enabled;
	}
	
	/**
	 * Reloads publish freshly built maps by replacing the reference, not by changing the old map.
	 */
	protected void setColumnNamesToLogIds(HashMap<String, HashSet<String>> columnNamesToLogIds) {
		this.columnNamesToLogIds = columnNamesToLogIds;
	}
	protected void setLogIdsToColumnNames(HashMap<String, HashSet<String>> logIdsToColumnNames) {
		this.logIdsToColumnNames = logIdsToColumnNames;
	}
	
	/**
	 * Returns copy
	 * @param columnName
	 * @return
	 */
	
	public synchronized HashSet<String> getLogIdsByColumnName(String columnName){
		// The key is normalized the same way names are stored, so " Src IP " finds "src ip". A
		// null name throws. The caller gets a copy, and null means either disabled or unknown.
		if(enabled){
			HashSet<String> tmp =  columnNamesToLogIds.get(columnName.toLowerCase().trim());
			if(tmp != null){
				return new HashSet<String>(tmp);
			}
					
		}
		return null;
	}
	
	/**
	 * Returns copy
	 * @param logId
	 * @return
	 */
	public synchronized HashSet<String> getColumnNamesByLogId(String logId){
		if(enabled){
			// Log ids are not normalized, so only an exact id matches.
			HashSet<String> tmp = logIdsToColumnNames.get(logId);
			if(tmp != null){
				return new HashSet<String>(tmp);
			}
		}
		return null;
	}
	
	//************************************************************************************************************
	//                             End of getters                                                                *
	//************************************************************************************************************
	
	
	/**
	 * Returns the original map, so should not modify.
	 * @return
	 */
	public HashMap<String, HashSet<String>> getLogIdsToColumnNames(){
		// Unlike the getters, this returns the live map without copying or locking; reloads
		// replace it and updates mutate it.
		return logIdsToColumnNames;
	}
	
	/**
	 * Load or reload. On the first large scale load the serialized cache is read first,
	 * then the column names of all log browsers are loaded.
	 */
	private synchronized void loadLogColumnNamesCache(){
		if(enabled){
			// The serialized file is read only on the very first load in large-scale mode. Its
			// lastModified lets the rebuild below reuse the restored entries for configurations
			// not changed since then.
			if (timestamp == -1 && LARGE_SCALE_LOADED){
				LogColumnNamesCacheSer cache;
				try {
					cache = (LogColumnNamesCacheSer) FileUtil.readFromSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/colsNames.obj", true);
					if(cache != null && cache.getColumnNamesToLogIds() != null){
						this.columnNamesToLogIds = cache.getColumnNamesToLogIds();
						this.logIdsToColumnNames = cache.getLogIdsToColumnNames();
						lastMemberModified = cache.getLastModified();
					}
				} catch (Throwable e) {
					// Any Throwable, including an unreadable or incompatible file, is only logged;
					// the rebuild still runs.
					log.error("Failed to load cache from ser", e);
				}
			}
			
			// The fresh maps are filled while this.logIdsToColumnNames still holds the old or
			// restored entries, which getLogColumnNames consults for reuse; only then are the
			// references swapped.
			HashMap<String, HashSet<String>> columnNamesToLogIds = new HashMap<String, HashSet<String>>();
			HashMap<String, HashSet<String>> logIdsToColumnNames = new HashMap<String, HashSet<String>>();
			long start = System.currentTimeMillis();
			loadLogColumnNamesCache(columnNamesToLogIds, logIdsToColumnNames);
			long end = System.currentTimeMillis();
			long diff = end - start;
			// An audit event is written only when the rebuild took over one second; the count is
			// the number of logs that got an entry.
			if(diff > 1000){
				AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", "fininshed update columns names cache for " + (logIdsToColumnNames == null ? 0 : logIdsToColumnNames.size()) + " logs in " + diff));
			}
			setColumnNamesToLogIds(columnNamesToLogIds);
			setLogIdsToColumnNames(logIdsToColumnNames);
		}
		// Evaluated before lastMemberModified is overwritten, so a save is attempted only when
		// nothing was restored from file, and then only if the file does not exist yet.
		boolean doSave = lastMemberModified == -1;
		lastMemberModified = ModuleMemberChecker.getInstance().getLastMemberModified();
		timestamp = System.currentTimeMillis();
		if(doSave){
			saveLogColumnNamesCache(true);
		}
	}
	
	public void saveLogColumnNamesCache(boolean onlyIfNotExists){
		// Only the master node in large-scale mode saves, and only once a positive modification
		// time is known.
		if(enabled && LARGE_SCALE_LOADED && lastMemberModified > 0 && Configuration.getInstance().isMaster()){
			if(onlyIfNotExists){
				File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/colsNames.obj")).getAbsoluteFile();
				if(f.exists()){
					return;
				}
			}
			// The current map references and time are taken together so one snapshot is written
			// even if a reload swaps the fields meanwhile.
			long lastMod = lastMemberModified;
			HashMap<String, HashSet<String>> columnNamesToLogIds = this.columnNamesToLogIds;
			HashMap<String, HashSet<String>> logIdsToColumnNames = this.logIdsToColumnNames;
			try {
				LogColumnNamesCacheSer cache = new LogColumnNamesCacheSer();
				cache.setColumnNamesToLogIds(columnNamesToLogIds);
				cache.setLogIdsToColumnNames(logIdsToColumnNames);
				cache.setLastModified(lastMod);
				File f = (new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/")).getAbsoluteFile();
				if(!f.exists()){
					// A failed mkdirs is only logged; the write is still attempted and its failure
					// is logged below.
					if(!f.mkdirs()){
						log.error("Failed to create directory for saving cache file " + f);
					}
				}
				FileUtil.writeToSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/colsNames.obj", cache, true, true);
			} catch (Exception e) {
				log.error("Failed to save log column names cache", e);
			}
		}
	}
	
	/**
	 * Load or reload. Gets all logbrowsers and fills the given maps with their column names.
	 * @param columnNamesToLogIds
	 * @param logIdsToColumnNames
	 */
	private synchronized void loadLogColumnNamesCache(HashMap<String, HashSet<String>> columnNamesToLogIds, HashMap<String, HashSet<String>> logIdsToColumnNames){
		if (enabled){
			ModuleMember[] members = null;
			SiteManagment mgt = SiteManagment.getInstance();
			try {
				// If listing fails, members stays null and the given maps stay empty, which the
				// caller then installs as they are.
				members = mgt.getAllLogBrowsersIds(null, false);
			} catch (Exception e) {
				log.error("Failed to get all log browser ids for log columns names cache", e);
			}
			
			if (members != null)
			{
				// Always synchronous here because callers swap the filled maps in right after this
				// returns.
				updateMembersColumnNames(columnNamesToLogIds, logIdsToColumnNames, members, true);
			}
		}
	}
	
	/**
	 * Applies to the live maps in place rather than to fresh copies.
	 */
	public void updateMembersColumnNames(final ModuleMember[] members, boolean synchronic){
		updateMembersColumnNames(columnNamesToLogIds, logIdsToColumnNames, members, synchronic);
	}
	
	public void updateMembersColumnNames(final HashMap<String, HashSet<String>> columnNamesToLogIds, final HashMap<String, HashSet<String>> logIdsToColumnNames, final ModuleMember[] members, boolean synchronic){
		if(synchronic){
			updateMembersColumnNames(columnNamesToLogIds, logIdsToColumnNames, members);
		}else{
			// The asynchronous path returns at once; the task takes the instance lock only when it
			// runs.
			Configuration.generalCacheThreadPool.submit(new Runnable(){
				public void run() {
					updateMembersColumnNames(columnNamesToLogIds, logIdsToColumnNames, members);
				}
			});
		}
	}
	
	
	/**
	 * Collects the column names of the given members into the given maps.
	 * @param members
	 */
	private synchronized void updateMembersColumnNames(final HashMap<String, HashSet<String>> columnNamesToLogIds, final HashMap<String, HashSet<String>> logIdsToColumnNames, ModuleMember[] members){
		// inUpdate is cleared in the finally block, so an exception during the scan does not leave
		// checks suppressed.
		if (enabled && members != null)
		{
			try{
				inUpdate = true;
				PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
				boolean checkQuickMask = propertiesManager.getPropertyAsBoolean("moduleMemberManager.checkQuickRecordMask", true);
				HashMap<String, HashSet<String>> currentLogIdToColumnNames = new HashMap<String, HashSet<String>>();
				HashMap<String, Long> modifiedFilesMap = null;
				// Modification times are gathered only when an earlier index exists to reuse; on
				// an empty index every member is read again. A file "web1.xml" is keyed "web1" to
				// match the member id.
				if(this.logIdsToColumnNames != null && this.logIdsToColumnNames.size() > 0){
					modifiedFilesMap  = new HashMap<String, Long>();
					boolean useQuick = (LARGE_SCALE_LOADED && propertiesManager.getPropertyAsBoolean("moduleMemberManager.largeScaleUpdateLogsConfList.useQuick", false)) ||
							propertiesManager.getPropertyAsBoolean("moduleMemberManager.updateLogsConfList.useQuick", false);
					File[] files = SiteManagment.getInstance().getAllLogsFiles(useQuick, lastMemberModified);
					if(files != null){
						File file;
						String name;
						for(int i=0; i<files.length; i++){
							file = files[i];
							name = file.getName();
							if(name.endsWith(".xml")){
								name = name.substring(0, name.length() - 4);
								modifiedFilesMap.put(name, new Long(file.lastModified()));
							}
						}
					}
				}
				ModuleMember member;
				HashSet<String> columnNames;
				// Members for which getLogColumnNames returns null (not indexed, or MergeLog) get
				// no entry at all.
				for(int i=0; i<members.length; i++){
					member = members[i];
					columnNames = getLogColumnNames(member, checkQuickMask, modifiedFilesMap);
					if(columnNames != null){
						currentLogIdToColumnNames.put(member.getId(), columnNames);
					}
				}
				// Merges into the target maps by adding only; nothing is removed here.
				updateLogsColumnNames(columnNamesToLogIds, logIdsToColumnNames, currentLogIdToColumnNames);
			}finally{
				inUpdate = false;
			}
		}
	}
	
	
	/**
	 * Returns null to mean "not indexed"; otherwise a set that may be empty when reading fails,
	 * since exceptions are swallowed.
	 */
	private HashSet<String> getLogColumnNames(ModuleMember member, boolean checkQuickMask, HashMap<String, Long> modifiedFilesMap){
		HashSet<String> columnNames = new HashSet<String>();
		if(member.isUseIndexing() && (member.getLogType() == null || !member.getLogType().equals("MergeLog"))){//merge logs are skipped
			String id = member.getId();
			if(modifiedFilesMap != null){
				Long time = modifiedFilesMap.get(id);
				// Reuse needs a file time strictly older than lastMemberModified: with a file time
				// of 1000 and a lastMemberModified of 2000 the cached set is returned, but with a
				// file time of 2500 the file is read again. The reused set is the same instance,
				// not a copy.
				if(time != null && time < lastMemberModified){
					//log config file was not modified, use the cached column names
					HashSet<String> tmp = logIdsToColumnNames.get(id);
					if(tmp != null){
						return tmp;
					}
				}
			}
			LogBrowsingManager lbm = null;
			RecordMask mask = null;
			try{
				String logType = member.getLogType();
				//proxy logs are not read from the configuration file
				String filePath = (!checkQuickMask || (logType != null && logType.equalsIgnoreCase("PROXY_LOG_TYPE"))) ? null : SiteManagment.getInstance().getLogBrowserManagerFile(id);
				if(filePath != null){
					File file = new File(filePath);
					BufferedReader reader = null;
					try{
						reader = new BufferedReader(new InputStreamReader (new FileInputStream(file)));
						String line = null;
						boolean foundStart = false;
						// The scan is line-based: only attributes on the same line as "<Column"
						// are seen, and only lines between "<RecordMask" and "</RecordMask" count.
						while ((line = reader.readLine()) != null) {
							line = line.trim();
							if(!foundStart){
								if(line.startsWith("<RecordMask")){
									foundStart = true;
								}
								continue;
							}
							if(line.startsWith("</RecordMask")){
								break;
							}else if(line.startsWith("<Column")){
								// Each line here starts with "<Column", so a found attribute is
								// never at index 0. For example, name="Src IP" yields "src ip".
								int index = line.indexOf("name=\"");
								if(index > 0){
									int index2 = line.indexOf("\"", index + 6);
									if(index2 >= 0){
										String name = line.substring(index + 6, index2);
										if(name.length() > 0){
											columnNames.add(name.toLowerCase().trim());
										}
									}
								}
								// The value is split on commas and each part is trimmed,
								// lower-cased and prefixed, e.g. "Ip, Host" gives "ftype.ip" and
								// "ftype.host".
								index = line.indexOf("fieldTypes=\"");
								if(index > 0){
									int index2 = line.indexOf("\"", index + 12);
									if(index2 >= 0){
										String name = line.substring(index + 12, index2);
										if(name.length() > 0){
											String[] arr = name.split(",");
											for(int i=0; i<arr.length; i++){
												name = arr[i];
												columnNames.add(ftypePrefix + name.trim().toLowerCase().trim());
											}
										}
									}
								}
							}
						}
					}finally{
						if(reader != null){
							try{
								reader.close();
							}catch(Exception e){
								
							}
						}
					}
				}else{
					// The mask is taken before dispose in the finally block; its columns are read
					// afterwards, and this path adds plain names only, with no ftype entries.
					lbm = SiteManagment.getInstance().getLogBrowserManager(id, false, true, true);
					if(lbm != null){
						mask = lbm.getRecordMask();
					}
				}
			}catch(Exception e){
				
			}finally{
				// The manager is disposed whether or not reading the mask succeeded.
				if(lbm != null){
					lbm.dispose();
				}
			}
			// Both lbm and mask must be set, so the file path, which leaves lbm null, never
			// reaches this block.
			if(lbm != null && mask != null){
				MaskColumn[] columns = mask.getMaskColumns();
				for(int j=0; j<columns.length; j++)
				{
					//column names are stored in lower case
					String colName = columns[j].getName().toLowerCase().trim();
					columnNames.add(colName);
				}
			}
			return columnNames;
		}
		return null;
	}
	
	public void updateLogColumnNames(LogBrowsingManager lbm){
		// Names and field types are added as given; updateLogsColumnNames lower-cases and trims
		// the whole string, prefix included.
		if(enabled && lbm != null){
			RecordMask mask = lbm.getRecordMask();
			if(mask != null){
				MaskColumn[] columns = mask.getMaskColumns();
				// A mask with no columns changes nothing, so any existing entry for this log is
				// kept.
				if(columns != null && columns.length > 0){
					HashSet<String> columnNames = new HashSet<String>();
					for (int i = 0; i < columns.length; i++) {
						//lower-cased later in updateLogsColumnNames
						columnNames.add(columns[i].getName());
						String[] ftypes = columns[i].getFieldTypesList();
						if(ftypes != null && ftypes.length > 0){
							for(int j=0; j<ftypes.length; j++){
								String ftype = ftypes[j];
								columnNames.add(ftypePrefix + ftype);
							}
						}
					}
					HashMap<String, HashSet<String>> currentLogIdToColumnNames = new HashMap<String, HashSet<String>>();
					currentLogIdToColumnNames.put(lbm.getId(), columnNames);
					updateLogsColumnNames(currentLogIdToColumnNames);
				}
			}
		}
	}
	
	private synchronized void updateLogsColumnNames(HashMap<String, HashSet<String>> currentLogIdToColumnNames){
		updateLogsColumnNames(columnNamesToLogIds, logIdsToColumnNames, currentLogIdToColumnNames);
	}
	
	/**
	 * Each name is normalized and the log id is added to its reverse set, which is created on
	 * first use; the log's forward entry is replaced by the normalized set. Reverse links for
	 * names the log no longer has stay until removeLogColumnNames clears them.
	 */
	private synchronized void updateLogsColumnNames(HashMap<String, HashSet<String>> columnNamesToLogIds, HashMap<String, HashSet<String>> logIdsToColumnNames, HashMap<String, HashSet<String>> currentLogIdToColumnNames){
		if (enabled)
		{
			String logId;
			HashSet<String> logIds;
			Iterator<Entry<String, HashSet<String>>> it = currentLogIdToColumnNames.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, HashSet<String>> entry = it.next();
				logId = entry.getKey();
				HashSet<String> columnNames = entry.getValue();
				if(columnNames != null){
					String columnName;
					Iterator<String> it0;
					HashSet<String> adjustedColumnNames = new HashSet<String>();
					it0 = columnNames.iterator();
					while(it0.hasNext()){
						//column names are stored in lower case
						columnName = it0.next().toLowerCase().trim();
						adjustedColumnNames.add(columnName);
						logIds = columnNamesToLogIds.get(columnName);
						if(logIds == null){
							logIds = new HashSet<String>();
							columnNamesToLogIds.put(columnName, logIds);
						}
						logIds.add(logId);
					}
					logIdsToColumnNames.put(logId, adjustedColumnNames);
				}
			}
		}
	}
	
	
	public void removeLogColumnNames(String lbmId){
		// The single id is wrapped so the set-based removal can be used; the audit column cache
		// entry for the log is invalidated as well.
		HashSet<String> logIds = new HashSet<String>();
		logIds.add(lbmId);
		removeLogsColumnNames(logIds);
		AuditColumnsToOptimizeCache.getInstance().invalidateCacheForLogId(lbmId);
	}
	
	/**
	 * Removes the given logs from the cache.
	 * @param logIds - to remove the links 
	 */
	public void removeLogsColumnNames(HashSet<String> logIds){
		removeLogColumnNames(columnNamesToLogIds, logIdsToColumnNames, logIds);
	}
	
	/**
	 * For each log, every column entry is scanned, so the cost grows with logs times columns.
	 * Emptied columns are collected and removed after iterating, since removing during the entry
	 * iteration would break the iterator.
	 */
	private synchronized void removeLogColumnNames(HashMap<String, HashSet<String>> columnNamesToLogIds, HashMap<String, HashSet<String>> logIdsToColumnNames, HashSet<String> logIds){
		if(enabled){
			Iterator<String> it = logIds.iterator();
			String logId;
			while(it.hasNext()){
				logId = it.next();
				Iterator<Entry<String, HashSet<String>>> it0;
				List<String> columnNamesToRemove = null;
				String columnName;
				HashSet<String> columnLogIds;
				it0 = columnNamesToLogIds.entrySet().iterator();
				while(it0.hasNext()){
					Entry<String, HashSet<String>> entry0 = it0.next();
					columnName = entry0.getKey();
					columnLogIds = entry0.getValue();
					columnLogIds.remove(logId);
					if(columnLogIds.size() == 0){
						if(columnNamesToRemove == null){
							columnNamesToRemove = new ArrayList<String>();
						}
						columnNamesToRemove.add(columnName);
					}
				}
				logIdsToColumnNames.remove(logId);
				if(columnNamesToRemove != null){
					for(int i=0; i<columnNamesToRemove.size(); i++){
						columnNamesToLogIds.remove(columnNamesToRemove.get(i));
					}
				}
			}
		}
	}
	
	
	public void checkForUpdate(){
		// With the optimization on, which is the default, a running update makes this return
		// before calling the synchronized overload, which would otherwise block on the instance
		// lock until the update ends.
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.checkForUpdateOptimization.enabled", true))
		{
			enabled = (LARGE_SCALE_LOADED)  || //this ensures that cache with columns names will be used 
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.enabled", false);
			if(enabled && inUpdate){
				return;
			}
		}
		checkForUpdate(false);
	}
	
	public synchronized void checkForUpdate(boolean forceCheck){
		enabled = (LARGE_SCALE_LOADED)  || //this ensures that cache with columns names will be used 
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.cacheLogColumnNames.enabled", false);
		if(enabled){
			//do check if cluster or if empty
			if(forceCheck || Configuration.getInstance().isCluster() || columnNamesToLogIds.size() == 0){
				long minimumInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.cacheLogColumnNames.minimumInterval", 300000/*5 minutes*/);
				// A minimumInterval of zero or less disables unforced checks. With the default
				// 300000 ms, a call 200 s after the last load does nothing, and a call 400 s after
				// it proceeds.
				if(forceCheck || (minimumInterval > 0 && System.currentTimeMillis() - timestamp > minimumInterval)){
					if(inUpdate){
						//updating, ok don't check
						return;
					}
					ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
					moduleMemberChecker.update();
					final long lastModified = moduleMemberChecker.getLastMemberModified();
					// A reload happens only when the checker reports a later modification. It runs
					// asynchronously, so this call returns before the new maps are in place; the
					// time fields are set after the swap.
					if(lastModified > lastMemberModified){
						Configuration.generalCacheThreadPool.submit(new Runnable(){
							public void run() {
								HashMap<String, HashSet<String>> columnNamesToLogIds = new HashMap<String, HashSet<String>>();
								HashMap<String, HashSet<String>> logIdsToColumnNames = new HashMap<String, HashSet<String>>();
								loadLogColumnNamesCache(columnNamesToLogIds, logIdsToColumnNames);
								setColumnNamesToLogIds(columnNamesToLogIds);
								setLogIdsToColumnNames(logIdsToColumnNames);
								lastMemberModified = lastModified;
								timestamp = System.currentTimeMillis();
							}
						});
						
					}	
				}
			}
		}else {
			// When disabled, the current maps are emptied in place.
			columnNamesToLogIds.clear();
			logIdsToColumnNames.clear();
		}
		
		// Moving the global mark periodically makes the query cache reset even without other
		// marks. For example, with 600000 ms the mark is moved once more than ten minutes have
		// passed since its last move.
		if(queriesToColumnsEnabled && TIME_TO_RESET_FROM_LAST_UPDATE > 0){
			if((System.currentTimeMillis() - needToUpdateTimestamp) > TIME_TO_RESET_FROM_LAST_UPDATE) {
				updateNeedTimestamp();
			}
		}
		
	}


	@Override
	public String toString() {
		// Lists each column with its log ids sorted; the column order follows the HashMap and is
		// unspecified.
		StringBuffer buffer = new StringBuffer();
		String columnName;
		HashSet<String> columnLogIds;
		List<String> columnLogIdsList;
		Iterator<Entry<String, HashSet<String>>> it;
		it = columnNamesToLogIds.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, HashSet<String>> entry0 = it.next();
			columnName = entry0.getKey();
			columnLogIds = entry0.getValue();
			//sort!!!
			columnLogIdsList = new ArrayList<String>(columnLogIds);
			Collections.sort(columnLogIdsList);
			
			buffer.append("\n\n*****");
			buffer.append("columnName=" + columnName);
			buffer.append("\n\t");
			for(int i=0; i<columnLogIdsList.size(); i++){
				if(i > 0){
					buffer.append(", ");
				}
				buffer.append(columnLogIdsList.get(i));
			}
		}
		return buffer.toString();
	}
	
	
	public Set<String> getColumnsForQuery(String key){
		if(!queriesToColumnsEnabled){
			return null;
		}
		
		//reset the queries cache when a logs change was marked and the recheck interval passed
		if(queriesLastMemberModified != needToUpdateTimestamp && (!queriesToColumns.isEmpty())){
			//synchronize in this case to avoid concurrent need to reset
			long tmpModified = queriesLastMemberModified;
			
			// The interval is measured from the stored old mark, not from the new one. With a
			// stored value of 1000, a global value moved to 5000, a current time of 12000 and a
			// recheck of 10000 ms: 12000 - 1000 = 11000, which exceeds 10000, so the map is reset.
			if(queriesLastMemberModified == -1 || 
					(System.currentTimeMillis() - tmpModified) > TIME_TO_RECHECK_LOGS_CHANGE){
			synchronized (queriesTimestampLock) {
				// Rechecked under the lock so that only the first thread replaces the map; the
				// others then see the new value and skip.
				if(tmpModified == queriesLastMemberModified){
					queriesLastMemberModified = needToUpdateTimestamp;
					queriesToColumns = new ConcurrentHashMap<String, Set<String>>();
				}
			}
			}
			
		}
		
		// An empty map answers null without a lookup.
		if(!queriesToColumns.isEmpty()){
			return queriesToColumns.get(key);
		}
		return null;
	}
	
	public void putColumnsForQuery(String key, Set<String> columns){
		if(queriesToColumnsEnabled){
			// A ConcurrentHashMap rejects null keys and values with a NullPointerException, so
			// callers must pass both.
			queriesToColumns.put(key, columns);
		}
	}
	
	
	public boolean isQueriesToColumnsEnabled() {
		return queriesToColumnsEnabled;
	}
	/**
	 * The mark is static, so every holder of a stale copy resets its query cache on the next
	 * qualifying getColumnsForQuery call.
	 */
	public static void updateNeedTimestamp(){
		needToUpdateTimestamp = System.currentTimeMillis();
	}
	
	public static long getNeedToUpdateTimestamp() {
		return needToUpdateTimestamp;
	}
	
	
}
