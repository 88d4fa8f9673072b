/*
 * getInstance hands out one shared manager, and getCache(UserContext) serves either a shared cache
 * or a fresh per-user build. The shared cache is built on first use with no user context and
 * rebuilt when the static need-to-update stamp, raised by updateNeedTimestamp, passes the cache's
 * own stamp. Each build walks the log browsers visible to the context, collecting log names,
 * hosts, column and field-type names, source types and systems from indexed logs, then folder
 * names from modules and application names from metadata. A log filter narrows all three walks.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;

/**
 * Process-wide cache of autocomplete names, rebuilt when a newer need-to-update stamp exists and
 * the cached one is old enough.
 */
public class AutoCompleteSourcesCacheManager {
	/**
	 * Minimum gap in milliseconds between the cache stamp and now before a rebuild;
	 * default 30 * 1000 = 30 s.
	 */
	public static final long UPDATE_FROM_LAST_CHECK = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.autocomplete.parser.updateFromLastCheck", 30 * 1000);
	protected static Logger log = Logger.getLogger(AutoCompleteSourcesCacheManager.class);
	protected static AutoCompleteSourcesCacheManager current = null;
	/**
	 * Set at class load, and the first shared build copies it, so no rebuild happens until
	 * updateNeedTimestamp raises it.
	 */
	protected static long needToUpdateTimestamp = System.currentTimeMillis();
	protected AutoCompleteSourcesCache cache = null;
	protected long lastUpdateTime = -1;

	public AutoCompleteSourcesCacheManager() {

	}

	/**
	 * The second null check inside the class lock stops two threads that both saw null from
	 * creating two managers.
	 */
	public static AutoCompleteSourcesCacheManager getInstance() {
		if(current == null) {
			synchronized (AutoCompleteSourcesCacheManager.class) {
				if(current == null) {
					current = new AutoCompleteSourcesCacheManager();
				}
			}
		}

		return current;
	}

	/**
	 * Only marks that names may have changed. The next getCache without a user rebuilds if this
	 * stamp is newer than the cache's own stamp and that stamp is more than
	 * UPDATE_FROM_LAST_CHECK old.
	 */
	public static void updateNeedTimestamp() {
		needToUpdateTimestamp = System.currentTimeMillis();
	}

	public static long getNeedToUpdateTimestamp() {
		return needToUpdateTimestamp;
	}

	/**
	 * Returns the shared cache for a null context or one without a user; for a context with a user
	 * it returns a fresh build on each call.
	 */
	public AutoCompleteSourcesCache getCache(UserContext context) {
		AutoCompleteSourcesCache result = null;
		
		if(cache == null) {
			synchronized (this) {
				if(cache == null) {
					cache = initCache(null);
				}
			}
		}
		
		// The shared cache is passed along but neither read for its content nor replaced, and the
		// staleness check below is skipped.
		if(context != null && context.getUser() != null) {
			result = getCache(cache, context, null);
			return result;
		}

		long timestamp = needToUpdateTimestamp;

		// The stamp is read again under the lock, so threads that waited do not rebuild a second
		// time. Example: need=100000 and cache=60000 rebuild once now is more than 30000 past 60000.
		if(cache != null && timestamp > cache.getUpdateTimestamp() && System.currentTimeMillis() - cache.getUpdateTimestamp() > UPDATE_FROM_LAST_CHECK) {
			synchronized (this) {
				timestamp = needToUpdateTimestamp;
				if(timestamp > cache.getUpdateTimestamp() && System.currentTimeMillis() - cache.getUpdateTimestamp() > UPDATE_FROM_LAST_CHECK) {
					cache = initCache(null);
				}
			}
		}
		
		return cache;
	}

	/**
	 * Builds with no cache, the given context and no log filter, so every indexed log counts.
	 */
	protected AutoCompleteSourcesCache initCache(UserContext context) {
		return getCache(null, context, null);
	}

	/**
	 * Delegates with caseSensitive false, so all gathered names are lowercased.
	 */
	public AutoCompleteSourcesCache getCache(AutoCompleteSourcesCache cache, UserContext context, Set<String> filterLogs) {
		return getCache(cache, context, filterLogs, false);
	}

	/**
	 * Builds a new cache from the visible log browsers. The cache argument is not read here. With
	 * filterLogs null every indexed log counts; with an empty set no log, folder or application is
	 * added. Any exception is logged and leaves result with null sets and a stamp of -1, so the
	 * shared cache is rebuilt on a later call.
	 */
	public AutoCompleteSourcesCache getCache(AutoCompleteSourcesCache cache, UserContext context, Set<String> filterLogs, boolean caseSensitive) {
		AutoCompleteSourcesCache result = new AutoCompleteSourcesCache();

		try {
			// Set first so the result carries the stamp it was built against.
			result.setUpdateTimestamp(needToUpdateTimestamp);

			// If members is null, no setter runs: result keeps null sets and the stamp set above,
			// so the shared cache is not rebuilt until the need stamp rises.
			ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds(context, false);
			String host = null;

			if(members != null) {
				LogsManager lm = LogsManager.getInstance();
				HostsManager hostsMgr = HostsManager.getInstance();
				SiteManagment.getInstance().getMetaDataMgr();
				HashSet<String> columns = new HashSet<String>();
				HashSet<String> logs = new HashSet<String>();
				HashSet<String> hosts = new HashSet<String>();
				HashSet<String> uniqueHosts = new HashSet<String>();
				HashSet<String> folders = new HashSet<String>();
				HashSet<String> applications = new HashSet<String>();
				HashSet<String> logTypes = new HashSet<String>();
				HashSet<String> systems = new HashSet<String>();
				// Null when there is no filter; otherwise it gathers "Log-" and "Module-" ids used
				// below to look up metadata.
				HashSet<String> metaFilterIds = filterLogs == null ? null : new HashSet<String>();
				String logId = null;
				ModuleMember moduleMember = null;
				MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();

				for(int i=0; i<members.length; i++) {
					moduleMember = members[i];

					if(moduleMember.isUseIndexing()) {
						logId = moduleMember.getId();

						if(filterLogs == null || filterLogs.contains(logId)) {
							// Log names and, below, host names are lowercased even when
							// caseSensitive is true; account names, columns, types, systems,
							// folders and applications follow the flag.
							logs.add(moduleMember.getName().toLowerCase());

							Collection<String> hostNames = null;

							// Virtual host names are used when enabled and cached; otherwise the
							// single cached host is wrapped in a set. A non-null but empty name
							// collection does not fall back.
							if(HostsManager.isVirtualHostEnabled()) {
								VirtualHostWrapper virtualHostWrapper = hostsMgr.getCachedHostsForLog(logId);

								if(virtualHostWrapper != null) {
									hostNames = virtualHostWrapper.getHostNames();
								}
							}

							if(hostNames == null) {
								hostNames = new HashSet<String>();
								host = hostsMgr.getCachedHostForLog(logId, false);
								hostNames.add(host);
							}

							for(String hostName : hostNames) {
								// Null or empty names, such as a missing cached host, are skipped.
								if(StringUtil.isNotEmpty(hostName)) {
									hosts.add(hostName.toLowerCase());

									// Example: host h1 with accounts a and b gives hosts {h1, a,
									// b} and uniqueHosts {a, b}; with no accounts, uniqueHosts
									// gets h1.
									String[] hostAccountsName = hostsMgr.getHostAccountsName(hostName);

									if(hostAccountsName != null && hostAccountsName.length > 0) {
										for(int j=0; j<hostAccountsName.length; j++) {
											if(hostAccountsName[j] != null) {
												String accountHost = caseSensitive ? hostAccountsName[j] : hostAccountsName[j].toLowerCase();
												hosts.add(accountHost);
												uniqueHosts.add(accountHost);
											}
										}
									} else {
										uniqueHosts.add(hostName.toLowerCase());
									}
								}
							}

							// A failure here is logged and the loop moves on to the next log;
							// names this log already added stay in the sets.
							try {
								LogBrowsingManager lbm = lm.getLbm(logId, lm.getLoadInfoOnlyLbmRequest());

								if(lbm != null) {
									RecordMask mask = lbm.getRecordMask();

									if(mask != null) {
										MaskColumn[] cols = mask.getMaskColumns();

										for(int j=0; j<cols.length; j++) {
											String name = cols[j].getName();

											if(name != null) {
												columns.add(caseSensitive ? name : name.toLowerCase());
											}

											String[] ftypes = cols[j].getFieldTypesList();

											if(ftypes != null) {
												for(int k=0; k<ftypes.length; k++) {
													// Each field type T becomes a column name ftype.T.
													name = "ftype." + ftypes[k];
													columns.add(caseSensitive ? name : name.toLowerCase());
												}
											}
										}
									}

									// The Log- id is added only when the browsing manager is
									// non-null and the column walk did not throw, so such a log
									// adds no metadata ids.
									if(metaFilterIds != null) {
										metaFilterIds.add("Log-" + logId);
									}

									String[] types = lbm.getSourceTypesArr();

									if(types != null && types.length > 0) {
										for(int j=0; j<types.length; j++) {
											logTypes.add(caseSensitive ? types[j] : types[j].toLowerCase());
										}
									}

									List<String> logSystems = lbm.getSystemsTypesName();

									if(logSystems != null && !logSystems.isEmpty()) {
										for(int j=0; j<logSystems.size(); j++) {
											systems.add(caseSensitive ? logSystems.get(j) : logSystems.get(j).toLowerCase());
										}
									}
								}
							} catch (Exception e) {
								log.error("Failed to update auto complete for log " + logId, e);
							}
						}
					}
				}

				Module rootModule = null;

				Module[] modules = null;

				// With a filter, folders come from the list rootModule.addDeepModulesFilterByLogs
				// fills; without one, from every module visible to the context. An IOException
				// ends this step, keeps the folders added so far, and the build carries on.
				try {
					if(filterLogs != null) {
						rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");

						if(rootModule != null) {
							ArrayList<Module> list = new ArrayList<Module>();
							rootModule.addDeepModulesFilterByLogs(context, filterLogs, list);
							modules = list.toArray(new Module[list.size()]);
						}
					} else {
						modules = SiteManagment.getInstance().getAllModules(context, false);
					}

					Module module = null;

					if(modules != null) {
						for(int i=0; i<modules.length; i++) {
							module = modules[i];
							folders.add(caseSensitive ? module.getName() : module.getName().toLowerCase());

							if(metaFilterIds != null) {
								metaFilterIds.add("Module-" + module.getId());
							}
						}
					}
				} catch (IOException e) {

				}

				MetaData[] metaDatas = null;

				// A non-empty filter looks up metadata by the collected ids, an empty filter
				// yields no applications, and no filter takes all system metadata.
				if(filterLogs != null) {
					if(filterLogs.size() > 0) {
						HashSet<MetaData> set = metaMgr.getMetaDataByFilterObjects(context, metaFilterIds);

						if(set != null) {
							metaDatas = set.toArray(new MetaData[set.size()]);
						}
					}
				} else {
					metaDatas = metaMgr.getAllSystemMetaDatas(context);
				}

				MetaData metaData = null;

				if(metaDatas != null) {
					for(int j=0; j<metaDatas.length; j++) {
						metaData = metaDatas[j];
						applications.add(caseSensitive ? metaData.getName() : metaData.getName().toLowerCase());
					}
				}

				// The sets are attached only after every walk, so an exception reaching the outer
				// catch leaves all of them null.
				result.setApps(applications);
				result.setColumns(columns);
				result.setLogs(logs);
				result.setHosts(hosts);
				result.setUniqueHosts(uniqueHosts);
				result.setFolders(folders);
				result.setLogTypes(logTypes);
				result.setSystems(systems);
			}
		} catch (Exception e) {
			log.error("Failed to build auto complete cache", e);
			result.setUpdateTimestamp(-1);
		}

		return result;
	}
}
