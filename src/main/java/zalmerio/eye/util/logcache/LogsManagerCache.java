/*
 * Caches LogBrowsingManager objects per log id so that a request can reuse a template manager
 * instead of building a new one. getCacheLogBrowsingManager looks up the log's
 * LogManagerInfoCache, filling logsToInfo once from a serialized file through
 * loadLogsManagerCache. It then uses that record's key to find a template in templatesMap,
 * returning the template itself for the log that created it and a clone for other logs sharing the
 * key. On a miss it asks SiteManagment for a manager and records its info and, for a new key, a
 * template. lastMemberModified tracks load state: -1 means not yet tried, 0 means tried without a
 * timestamp, and any positive value is the file's timestamp; saving happens only when it is
 * positive.
 */
package zalmerio.eye.util.logcache;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;

public class LogsManagerCache {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Enabled only on a large-scale configuration when the property is not false (it defaults to
	 * true). When disabled, loading returns false and saving does nothing, but lookups still fill
	 * both in-memory maps.
	 */
	private boolean enabled = Configuration.getInstance().isLargeScale() &&Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.logsManagerCache.enabled", true);
	protected long lastMemberModified = -1;
	/**
	 * templatesMap is keyed by the info key and logsToInfo by log id. Each map is guarded by
	 * synchronizing on itself, and no method here holds both locks at once.
	 */
	protected HashMap<String,LogManagerTemplateCache> templatesMap = new HashMap<String,LogManagerTemplateCache>();
	protected HashMap<String,LogManagerInfoCache> logsToInfo = new HashMap<String,LogManagerInfoCache>();
	
	public LogBrowsingManager getCacheLogBrowsingManager(LbmRequest request) {
		String logId = request.getLbmId();
		LogBrowsingManager result = null;
		LogManagerInfoCache infoCache = null;
		LogManagerTemplateCache templateCache = null;
		synchronized (logsToInfo) {
			infoCache = logsToInfo.get(logId);
		}
		
		// A miss triggers at most one file load; once an attempt has been made,
		// loadLogsManagerCache returns false, so later misses go straight to SiteManagment.
		if (infoCache == null) {
			boolean load = loadLogsManagerCache();
			if (load) {
				synchronized (logsToInfo) {
					infoCache = logsToInfo.get(logId);
				}
			}
		}
		if (infoCache == null || infoCache.getKey() == null)// not found in cache file
			;
		else {
			synchronized (templatesMap) {
				templateCache = templatesMap.get(infoCache.getKey());
			}
			if (templateCache == null || templateCache.getLbm() == null)// not found in cache file
				;
			else {				
				// The log that built the template gets the stored manager itself. If log B shares
				// a key with a template built for log A, B gets a clone made from B's own info
				// record.
				if (logId.equals(templateCache.getLogId()))
					result = templateCache.getLbm();
				else 
					result = (LogBrowsingManager) templateCache.getLbm().cloneFromInfoCache(infoCache);
			}
		}
		// Fallback path: build the manager through SiteManagment, then register it so the next
		// request for this log, or for any log with the same key, is served from the cache.
		if (result == null) {
			try {
				SiteManagment mgmt = SiteManagment.getInstance();
				result = mgmt.getLogBrowserManager(logId, request);
				if (result != null) {
					infoCache = result.getLogInfoCache(); 
					if (infoCache == null)
						infoCache = result.getLogInfoCache();
					if (infoCache != null && infoCache.getKey() != null) {
						synchronized (templatesMap) {
							// The first manager seen for a key becomes its template; later ones
							// replace the stored manager only when they come from the template's
							// own log id.
							if (!templatesMap.containsKey(infoCache.getKey())) {
								templateCache = new LogManagerTemplateCache();
								templateCache.setLbm(result);
								templateCache.setLogId(logId);
								templateCache.setKey(infoCache.getKey());
								templatesMap.put(infoCache.getKey(),templateCache);
							} else {
								templateCache = templatesMap.get(infoCache.getKey());	
								if (templateCache != null) {
									infoCache.setKey(templateCache.getKey());
									if (logId.equals(templateCache.getLogId())) {
										templateCache.setLbm(result);
									}
								}	
							}
						}
						
						synchronized (logsToInfo) {					
							logsToInfo.put(logId, infoCache);
						}
						
						// Even on the fallback path, a log that does not own the template gets a
						// clone of the template instead of the manager SiteManagment just built.
						if (templateCache != null && templateCache.getLbm() != null) {
							if (logId.equals(templateCache.getLogId()))
								result = templateCache.getLbm();
							else 
								result = (LogBrowsingManager) templateCache.getLbm().cloneFromInfoCache(infoCache);
						}
					}
				}
			} catch (Exception e) {
				// Only the message is logged, without the stack trace, and the method returns
				// whatever result already held, which may be null.
				log.error("Failed to getCacheLogBrowsingManager for log " + logId);
			}
		} 

		return result;
	}
	
	/**
	 * Removes only the info entry and leaves the template under its key, so the next request
	 * rebuilds the info through SiteManagment and may reuse that template.
	 */
	public void resetLogInfo(String logId) {
		synchronized (logsToInfo) {
			logsToInfo.remove(logId);
		}
	}
	
	public void saveLogsManagerCache(boolean onlyIfNotExists) {
		
		// Checks onlyIfNotExists just when enabled, loaded and on the master; in every other case
		// it returns without writing.
		if (!enabled || lastMemberModified <= 0 || !Configuration.getInstance().isMaster())
			return;
		else {
			// With onlyIfNotExists, an existing file is left untouched; otherwise it is
			// overwritten.
			if (onlyIfNotExists) {
				File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/logsmanager.obj").getAbsoluteFile();
				if (f.exists())
					return;
			}
		}
		
		// The whole logsToInfo map is saved with lastMemberModified as its timestamp, and loading
		// later compares each log file's time against that value.
		HashMap<String,LogManagerInfoCache> logsToInfo = this.logsToInfo;
		try {
			File f = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/").getAbsoluteFile();
	    	if (!f.exists()) {
	    		if (!f.mkdirs()) {
	    			log.error("Failed to create directory for saving cache file " + f);
	    			return;
	    		}
	    	}
	    	
			LogsManagerCacheSer cache = new LogsManagerCacheSer();
			cache.setLogsToInfo(logsToInfo);
			cache.setLastModified(lastMemberModified);
			FileUtil.writeToSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/logsmanager.obj", cache, true, true);
		} catch (Exception e) {
			log.error("Failed to save log logs manager cache cache", e);
		}
	}
	
	public boolean isLargeScale() {
		return enabled;
	}
	
	public boolean loadLogsManagerCache() {
		// The unsynchronized check skips the lock once an attempt has been made, and the re-check
		// inside the lock returns true when another thread finished loading first.
		if (isLargeScale() && lastMemberModified == -1) {
			synchronized (logsToInfo) {
				try {
					if (lastMemberModified >= 0) {
						return true;
					}
					long start = System.currentTimeMillis();
					Object obj = FileUtil.readFromSerializedFile(Configuration.ZALMERIO_ROOT_PATH + "platform/configCache/logsmanager.obj", true);
					LogsManagerCacheSer ser = (LogsManagerCacheSer)obj;
					
					if (ser != null) {
						// Maps a log id to the last-modified time of its .xml file; for example, a
						// file named abc.xml gives the key abc.
						HashMap<String,Long> modifiedFilesMap = new HashMap<String,Long>();
						
						File files[] = SiteManagment.getInstance().getAllLogsFiles();
						
						if (files != null) {
							for (int i=0;i<files.length;i++) {
								File file = files[i];
								String name = file.getName();
								if (name.endsWith(".xml")) {
									name = name.substring(0,name.length()-4);
									modifiedFilesMap.put(name, new Long(file.lastModified()));
								}
							}
						}
						
						long modified = ser.lastModified;
						HashMap<String,LogManagerInfoCache> tmpInfo = ser.getLogsToInfo();
						
						if (tmpInfo == null || tmpInfo.isEmpty())
							;
						else  {
							// only take cached entries whose log definition file has not changed since the cache was written
							Iterator<Map.Entry<String, LogManagerInfoCache>> iter = tmpInfo.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, LogManagerInfoCache> entry = iter.next();
								String logId = entry.getKey();
								Long modLong = modifiedFilesMap.get(logId);
								// An entry is skipped when its log has no .xml file, when the file
								// is newer than the cache timestamp, or when the map already holds
								// info from a live lookup. For example, with a cache time of 1000,
								// a file changed at 1200 is dropped and one changed at 900 is
								// kept.
								if (modLong == null || modLong > modified || logsToInfo.containsKey(logId))
									continue;
								logsToInfo.put(entry.getKey(), entry.getValue());
							}
							
							// The timestamp is taken only when the file held entries; with an
							// empty or null map the value stays -1 until the finally block turns
							// it into 0, which also blocks later saves.
							lastMemberModified = ser.lastModified;
							AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "configuration cache", "CONFIGURATION", "fininshed load logs manager cache for " + ( logsToInfo == null ? 0 : logsToInfo.size()) + " logs in " + (System.currentTimeMillis() - start)));
						}
					} 
				} catch (Exception e) {
					log.error("Failed to load logs manager cache cache", e);
				} finally {
					// Whether the load succeeds or fails, -1 becomes 0, so the file is read at
					// most once unless setLastMemberModified puts -1 back.
					if (lastMemberModified == -1)
						lastMemberModified = 0;
				}
				
				// Returns true after any attempt, even a failed one, which tells the caller only
				// that a second lookup is worth trying.
				return true;
			}
		} 
		
		return false;
	}

	public long getLastMemberModified() {
		return lastMemberModified;
	}

	/**
	 * Setting -1 re-arms loading on the next miss, and a positive value allows
	 * saveLogsManagerCache to write.
	 */
	public void setLastMemberModified(long lastMemberModified) {
		this.lastMemberModified = lastMemberModified;
	}	
	
}
