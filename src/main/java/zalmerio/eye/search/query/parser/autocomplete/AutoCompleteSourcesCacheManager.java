/*
 * Builds and shares the autocomplete snapshots used by the query parser. A lazily created
 * singleton keeps one shared snapshot for calls without a user, while each call with a user builds
 * a fresh snapshot for that context and does not store it. A build walks every indexed log browser
 * the context returns, collecting log names, hosts and account names, columns, source types and
 * systems from each log, then folders from modules, application names from metadata and saved
 * search names. Other code calls updateNeedTimestamp when sources change, and the shared snapshot
 * is rebuilt once that signal is newer than its stamp and the stamp is old enough.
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
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;

public class AutoCompleteSourcesCacheManager
{

    /**
     * Minimum age in milliseconds of a cache's stamp before a newer change signal rebuilds it;
     * default 30000.
     */
    public static final long UPDATE_FROM_LAST_CHECK = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("complexQuery.autocomplete.parser.updateFromLastCheck", 30 * 1000);//30 sec

	protected static Logger log = Logger.getLogger(AutoCompleteSourcesCacheManager.class);

	protected static AutoCompleteSourcesCacheManager current = null;
	
	protected boolean forceReload = false;

	/**
	 * Starts at class load time, so the first cache built carries this stamp and is not rebuilt
	 * until a later signal.
	 */
	protected static long needToUpdateTimestamp = System.currentTimeMillis();

	/**
	 * Double-checked locking creates the manager once; later calls return it without taking the
	 * lock.
	 */
	public static AutoCompleteSourcesCacheManager getInstance()
	{
		if (current == null)
			synchronized (AutoCompleteSourcesCacheManager.class)
			{
				if (current == null)
				{
					current = new AutoCompleteSourcesCacheManager();
				}
			}
		return current;
	}

	/**
	 * Marks that sources changed; the shared cache is rebuilt on the next context-free call once
	 * the cache's stamp is more than UPDATE_FROM_LAST_CHECK old.
	 */
	public static void updateNeedTimestamp()
	{
		needToUpdateTimestamp  = System.currentTimeMillis();
	}

	public static long getNeedToUpdateTimestamp()
	{
		return needToUpdateTimestamp;
	}

	protected AutoCompleteSourcesCache cache = null;

	protected long lastUpdateTime = -1;

	/**
	 * Worked case with the default 30000 ms: the shared cache carries stamp 990000 and a signal
	 * arrives at 1000000. A call at 1015000 sees an age of 25000 and keeps the old cache, while a
	 * call at 1025000 sees 35000 and rebuilds. Age is counted from the stamp, which is the signal
	 * time the cache was built with, not the time the build ran.
	 */
	public AutoCompleteSourcesCache getCache(UserContext context)
	{
		AutoCompleteSourcesCache result = null;
		if (cache == null)
			synchronized (this)//only one thread builds the cache, the others wait for it
			{
				if (cache == null)
				{
					cache = initCache(null);
				}
			}
		if (context == null || context.getUser() == null)
		{
			long timestamp = needToUpdateTimestamp;
			if (cache != null && timestamp > cache.getUpdateTimestamp() && System.currentTimeMillis() - cache.getUpdateTimestamp() > UPDATE_FROM_LAST_CHECK)
			{
				synchronized (this)//only one thread rebuilds the cache, the others wait for it
				{
					// Re-read inside the lock so a thread that waited behind a rebuild sees the
					// new stamp and skips a second rebuild.
					timestamp = needToUpdateTimestamp;
					if (timestamp > cache.getUpdateTimestamp() && System.currentTimeMillis() - cache.getUpdateTimestamp() > UPDATE_FROM_LAST_CHECK)
					{
						cache = initCache(null);
					}
				}
			}
			return cache;
		}

		// With a user, the shared cache is neither used nor updated; every such call pays for a
		// full build scoped to that context.
		result = getCache(cache, context, null);
		return result;
	}

	/**
	 * Builds an unfiltered snapshot with names lower-cased.
	 */
	protected AutoCompleteSourcesCache initCache(UserContext context)
	{
		return getCache(null, context, null);
	}

	/**
	 * Passes false for caseSensitive, so collected names are lower-cased.
	 */
	public AutoCompleteSourcesCache getCache(AutoCompleteSourcesCache cache, UserContext context, Set<String> filterLogs)
	{
		return getCache(cache, context, filterLogs, false);
	}
	
	/**
	 * Builds a new cache and never changes the passed-in cache. A null filterLogs means all logs;
	 * an empty filter keeps no logs or metadata. Any failure is logged and leaves the result with
	 * null sets and a stamp of -1, so the shared cache is rebuilt on a later call.
	 */
	public AutoCompleteSourcesCache getCache(AutoCompleteSourcesCache cache, UserContext context, Set<String> filterLogs, boolean caseSensitive)
	{		
		AutoCompleteSourcesCache result = new AutoCompleteSourcesCache();
		try
		{
			// The stamp is taken before collecting, so a signal raised during the build is newer
			// than the stamp and triggers a later rebuild.
			result.setUpdateTimestamp(needToUpdateTimestamp);
			// A null member array skips all collection and leaves every set in the result null
			// while keeping the stamp.
			ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds(context, false);
			if (members != null)
			{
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
				HashSet<String> savedSearches = new HashSet<String>();

				// Only filtered builds collect ids for the metadata lookup; unfiltered builds ask
				// for all system metadata instead.
				HashSet<String> metaFilterIds = filterLogs == null ? null : new HashSet<>();

                MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
				for (int i = 0; i < members.length; i++)
				{
                    ModuleMember moduleMember = members[i];
                    // Logs that are not indexed add nothing, not even their name.
                    if (!moduleMember.isUseIndexing())
                        continue;
                    String logId = moduleMember.getId();
                    if (filterLogs == null || filterLogs.contains(logId))
					{

					    logs.add(moduleMember.getName().toLowerCase());

						Collection<String> hostNames = null;
						if (HostsManager.isVirtualHostEnabled())
						{
							VirtualHostWrapper virtualHostWrapper = hostsMgr.getCachedHostsForLog(logId);
							if (virtualHostWrapper != null)
								hostNames = virtualHostWrapper.getHostNames();
						}
						// Falls back to the single cached host when virtual hosts are off or the
						// log has no wrapper; that host may be empty and is then skipped below.
						if (hostNames == null)
						{
							hostNames = new HashSet<>();
							String host = hostsMgr.getCachedHostForLog(logId, false);
							hostNames.add(host);
						}
						for (String host : hostNames)
						{
							if (StringUtil.isNotEmpty(host))
							{
								hosts.add(host.toLowerCase());
								String[] hostAccountsName = hostsMgr.getHostAccountsName(host);
								// Example without case sensitivity: host "Srv1" with accounts "a"
								// and "B" adds srv1, a and b to hosts but only a and b to
								// uniqueHosts, while a host without accounts goes into both sets.
								if (hostAccountsName != null && hostAccountsName.length > 0)
								{
									for (int j = 0; j < hostAccountsName.length; j++)
									{
										if (hostAccountsName[j] != null)
										{
											String accountHost = caseSensitive ? hostAccountsName[j] : hostAccountsName[j].toLowerCase();
											hosts.add(accountHost);
											uniqueHosts.add(accountHost);
										}
									}
								} else
								{
									uniqueHosts.add(host.toLowerCase());
								}
							}
						}
						// Per-log failures are logged and skipped, so one bad log does not stop
						// the others; whatever that log added before failing stays in the sets.
						try
						{
                            LogBrowsingManager lbm = lm.getLbm(logId, lm.getLoadInfoOnlyLbmRequest());
							if (lbm != null)
							{
								RecordMask mask = lbm.getRecordMask();
								if (mask != null)
								{
								    MaskColumn[] cols = mask.getMaskColumns();
									for (int j = 0; j < cols.length; j++)
									{
										String name = cols[j].getName();
										if (name != null)
											columns.add(caseSensitive ? name : name.toLowerCase());
										
										String[] ftypes = cols[j].getFieldTypesList();
												
										if (ftypes != null)
										{
											for (int k = 0; k < ftypes.length; k++)
											{
												// Each field type becomes a prefixed column
												// candidate, e.g. type ip gives ftype.ip.
												name = "ftype." + ftypes[k];
												columns.add(caseSensitive ? name : name.toLowerCase());
											}
										}
									}
								}
								// A log adds its "Log-" id only once its browsing manager loads,
								// e.g. log 7 gives Log-7.
								if (metaFilterIds != null)
								{
									metaFilterIds.add("Log-" + logId);
								}
								String[] types = lbm.getSourceTypesArr();
								if (types != null && types.length > 0)
								{
									for (int j = 0; j < types.length; j++)
									{
										logTypes.add(caseSensitive ? types[j] : types[j].toLowerCase());
									}
								}

								List<String> logSystems = lbm.getSystemsTypesName();
								if (logSystems != null && !logSystems.isEmpty())
								{
									for (int j = 0; j < logSystems.size(); j++)
									{
										systems.add(caseSensitive ? logSystems.get(j) : logSystems.get(j).toLowerCase());
									}
								}
							}
						} catch (Exception e)
						{
							log.error("Failed to update auto complete for log " + logId, e);
						}
					}
				}
				Module[] modules = null;
				try
				{
					// With a filter, folders come only from modules under rootModule that match
					// the logs; a missing root leaves folders empty.
					if (filterLogs != null)
					{
						Module rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");
						if (rootModule != null)
						{
							ArrayList<Module> list = new ArrayList<>();
							rootModule.addDeepModulesFilterByLogs(context, filterLogs, list);
							modules = list.toArray(new Module[list.size()]);
						}
					} else
					{
						modules = SiteManagment.getInstance().getAllModules(context, false);
					}
					if (modules != null)
					{
						for (int i = 0; i < modules.length; i++)
						{
							Module module = modules[i];
							folders.add(caseSensitive ? module.getName() : module.getName().toLowerCase());
							if (metaFilterIds != null)
							{
								metaFilterIds.add("Module-" + module.getId());
							}
						}
					}
				} catch (IOException e)
				{

				}
				MetaData[] metaDatas = null;
				if (filterLogs != null)
				{
					// An empty filter skips the metadata query, so no applications are added.
					if (filterLogs.size() > 0)
					{
						HashSet<MetaData> set = metaMgr.getMetaDataByFilterObjects(context, metaFilterIds);
						if (set != null)
							metaDatas = set.toArray(new MetaData[set.size()]);
					}
				} else
					metaDatas = metaMgr.getAllSystemMetaDatas(context);
				if (metaDatas != null)
				{
					for (int j = 0; j < metaDatas.length; j++)
					{
						MetaData metaData = metaDatas[j];
						applications.add(caseSensitive ? metaData.getName() : metaData.getName().toLowerCase());
					}
				}

				// Called with null arguments, so this list does not depend on context or
				// filterLogs.
				List<SavedSearch> savedSearchesList = SavedSearchManager.getInstance().getSavedSearchesList(null, null);
				for (SavedSearch savedSearch : savedSearchesList)
				{
					savedSearches.add(savedSearch.getName().toLowerCase());
				}

				// Sets are attached only here, so an exception before this point leaves them all
				// null in the result.
				result.setApps(applications);
				result.setColumns(columns);
				result.setLogs(logs);
				result.setHosts(hosts);
				result.setUniqueHosts(uniqueHosts);
				result.setFolders(folders);
				result.setLogTypes(logTypes);
				result.setSystems(systems);
				result.setSavedSearches(savedSearches);
			}
		} catch (Exception e)
		{
			log.error("Failed to build auto complete cache", e);
			result.setUpdateTimestamp(-1);
		}
		return result;
	}

	public boolean isForceReload()
	{
		return forceReload;
	}

	public void setForceReload(boolean forceReload)
	{
		this.forceReload = forceReload;
    }

}
