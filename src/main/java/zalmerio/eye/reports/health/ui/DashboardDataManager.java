/*
 * Keeps one shared, in-memory cache of log and host computation results in three time tiers: whole
 * days, hours, and 300000 ms buckets. getDashboardData answers a time-range query by cutting
 * slices out of those tiers, loading any uncovered edges through ComputationResultsHelper, and
 * merging everything into one result per log or host. updateCache rebuilds all tiers from the
 * configured day counts and swaps in a new DashboardCacheResults. updateLogCache, updateHostCache,
 * removeLogCache and removeObjectFromCache patch or prune entries of the current snapshot. On
 * cluster nodes that are not the master, checkForUpdate starts a background rebuild whenever the
 * last monitor execution timestamp moves.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmeRioMemoryCache;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class DashboardDataManager {

	private static Logger log = Logger.getLogger(DashboardDataManager.class);

	/**
	 * Bit flags for loadAllLogsComputationResults, which tests each with a bitwise AND: LOGS (1)
	 * loads log results, HOSTS (2) loads host results, and ALL (3 = 1|2) passes both tests.
	 */
	public static final int ALL_LOAD_TYPE = 3;
	public static final int LOGS_LOAD_TYPE = 1;
	public static final int HOSTS_LOAD_TYPE = 2;

	/**
	 * Lazily created process-wide instance handed out by getInstance.
	 */
	private static DashboardDataManager current = null;

	/**
	 * Current cache snapshot, or null when caching is off or no build has finished. updateCache
	 * replaces the whole object in one assignment, so readers copy the reference into a local
	 * first and then work on a single consistent snapshot.
	 */
	protected DashboardCacheResults cacheResults = null;
	protected DashboardDataConfiguration configuration = null;
	/**
	 * Looked up by search term in getDashboardData; when a term is given, the entry found here
	 * replaces the main snapshot for that request, and a missing entry (null) makes the request
	 * take the direct-load path.
	 */
	protected HashMap termsCacheMap = new HashMap();

	/**
	 * Monitor execution timestamp the cache was last built against; it is written only by full
	 * rebuilds on cluster non-master nodes and stays -1 until the first one.
	 */
	protected long lastUpdateCache = -1;
	/**
	 * Wall-clock milliseconds of that last cluster rebuild, used by checkForUpdate to throttle
	 * rebuilds; -1 means it never ran.
	 */
	protected long currentUpdateCache = -1;
	/**
	 * True while checkForUpdate0 is rebuilding, so checkForUpdate does not start another thread
	 * for the same change.
	 */
	protected boolean isInCheckForUpdate0 = false;

	/**
	 * False in process-only or agent mode; checkForUpdate recomputes it from configuration on
	 * every call.
	 */
	protected boolean useCacheResults = true;

	/**
	 * Cleared at the start of updateCache(query) and set only after the new snapshot is in place,
	 * so it is false while a rebuild is running.
	 */
	protected boolean cacheResultsLoaded = false;

	protected HashMap<String, List<ComputationResults>> lbmResultsQueue = new HashMap<String, List<ComputationResults>>();

	/**
	 * Configuration is read once here; useCacheResults is refreshed later by checkForUpdate.
	 */
	private DashboardDataManager() {
		configuration = new DashboardDataConfiguration();
		useCacheResults = !Configuration.getInstance().isProcessOnly() && !Configuration.getInstance().isAgentMode();
	}

	/**
	 * Synchronized so that concurrent first callers cannot create two instances.
	 */
	public static synchronized DashboardDataManager getInstance() {
		if (current == null) {
			current = new DashboardDataManager();
		}
		return current;
	}

	/**
	 * Resolves the query's members to logs and hosts, then either serves the range from the cache
	 * tiers (with extra loads for edges the tiers miss) or loads the whole range directly. Returns
	 * null for a null query, an unset start or end (-1), steps that end up non-positive, or
	 * members that resolve to no log and no host.
	 */
	public DashboardDataResult getDashboardData(DashboardDataQuery query) {
		DashboardDataResult result = new DashboardDataResult();

		if (query == null) {
			log.error("getDashboardData query doesn't exists");
			return null;
		}
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		long steps = query.getSteps();
		String computationExecutionId = query.getComputationExecutionId();

		if (startTime == -1 || endTime == -1) {
			log.error("getDashboardData no start time (" + startTime + ") or end time (" + endTime + ")");
			return null;
		}

		// A steps value of -1 means unset, and ReportHelper then derives a bucket size from the
		// length of the range.
		if (steps == -1) {
			steps = ReportHelper.getSteps(startTime, endTime);
		}
		if (steps <= 0) {
			log.error("getDashboardData steps must be more than 0 (" + steps + ")");
			return null;
		}

		// Agent-mode nodes hold no dashboard data, so they answer with the requested range and two
		// empty lists.
		if (Configuration.getInstance().isAgentMode()) {
			result.setStartTime(startTime);
			result.setEndTime(endTime);
			result.setSteps(steps);
			result.setLogResults(new ArrayList());
			result.setHostResults(new ArrayList());
			return result;
		}

		// Reads the shared field once; a concurrent updateCache may replace it, but this request
		// keeps using the snapshot it started with.
		DashboardCacheResults cacheResults = this.cacheResults;

		ArrayList logsResults = new ArrayList();
		ArrayList hostsResults = new ArrayList();

		ModuleMember[] logsIds = null;
		HostInfo[] hosts = null;

		// Each member is a string "Type-id" split at the first dash. "Host-web01" gives type Host
		// and id web01, "Log-a-b" gives type Log and id a-b, and "abc" (no dash) is taken as log
		// id abc. "x-y" gives type x, which matches neither branch, so it is skipped.
		if (query.getMembers() != null && query.getMembers().size() > 0) {
			HostsManager hostsManager = HostsManager.getInstance();
			HashSet logs = new HashSet();
			List servers = new ArrayList();
			Iterator iterator = query.getMembers().iterator();
			String typeAndId = null;
			String type = null;
			String id = null;
			int index = -1;
			while (iterator.hasNext()) {
				typeAndId = (String) iterator.next();
				type = null;
				id = null;
				index = typeAndId.indexOf("-");
				if (index == -1) {
					id = typeAndId;
				} else {
					type = typeAndId.substring(0, index);
					id = typeAndId.substring(index + 1);
				}
				if (type == null || type.equals("Log")) {
					// A failing lookup is swallowed, so that member is simply left out.
					try {
						ModuleMember mem = SiteManagment.getInstance().getModuleMember(id);
						// Logs not flagged for the dashboard are kept only when the query asks for
						// the total summary alone.
						if (mem != null && (mem.isUseInDashboard() || query.isTotalSummaryOnly())) {
							logs.add(mem);
						}
					} catch (Exception e) {
					}
				} else if (type != null && type.equals("Host")) {
					HostInfo hostInfo = hostsManager.getHostInfo(id);
					if (hostInfo != null) {
						servers.add(hostInfo);
					}
				}
			}
			logsIds = (ModuleMember[]) logs.toArray(new ModuleMember[logs.size()]);
			// Hosts are taken from the chosen logs, and explicitly named hosts are added when no
			// host with the same name is there yet. Named hosts are used only when getHostsByLogs
			// returns a non-null set.
			if (query.isIncludeHosts()) {
				Set set = hostsManager.getHostsByLogs(logsIds, false);
				if (set != null) {
					// Host names already present, so the check below compares by name and not by
					// object identity.
					HashSet tmp = new HashSet();
					Iterator it = set.iterator();
					HostInfo hostInfo = null;
					while (it.hasNext()) {
						hostInfo = (HostInfo) it.next();
						tmp.add(hostInfo.getHost());
					}

					for (int i = 0; i < servers.size(); i++) {
						hostInfo = (HostInfo) servers.get(i);
						if (!tmp.contains(hostInfo.getHost())) {
							set.add(hostInfo);
						}
					}
					hosts = (HostInfo[]) set.toArray(new HostInfo[set.size()]);
				}
			}

			// Nothing usable was resolved from the members, so no result is built.
			if (logs.isEmpty() && (hosts == null || hosts.length == 0)) {
				return null;
			}
		} else {
			// With no members, every log browser visible to the user is used; a failure is logged
			// and leaves logsIds null.
			try {
				logsIds = SiteManagment.getInstance().getAllLogBrowsersIds(query.getUserContext(), false);
			} catch (Exception ex) {
				log.error("failed to get all log browser ids", ex);
			}

			if (query.isIncludeHosts()) {
				hosts = HostsManager.getInstance().getAllHostInfos(true);
			}
		}

		// logsSet keeps only the log ids whose LogInfo does not ask for data verification; a log
		// with no LogInfo is kept. Both sets feed only the direct-load path below.
		HashSet logsSet = new HashSet();
		LogsManager logsManager = LogsManager.getInstance();
		LogInfo logInfo = null;
		if (logsIds != null) {
			for (int i = 0; i < logsIds.length; i++) {
				logInfo = logsManager.getLogInfo((logsIds[i].getId()));
				if (logInfo != null && logInfo.isNeedToVerifyData()) {
					continue;
				}
				logsSet.add(logsIds[i].getId());
			}
		}
		HashSet hostsSet = new HashSet();
		if (hosts != null) {
			for (int i = 0; i < hosts.length; i++) {
				hostsSet.add(hosts[i].getHost());
			}
		}

		// A search term switches to the term-specific snapshot from termsCacheMap.
		String searchTerm = query.getSearchTerm();
		if (searchTerm != null && searchTerm.length() > 0) {
			cacheResults = (DashboardCacheResults) termsCacheMap.get(searchTerm);
		}
		// The cache path needs a snapshot with positive bounds, steps of at least a minute, a
		// request that overlaps the snapshot, no computation execution id, and neither load-all
		// nor ignore-cache. For a snapshot [100, 200), a request [150, 300) overlaps because it
		// starts inside, and [50, 120) overlaps because it starts before and ends after 100; [250,
		// 300) does not.
		boolean useCache = true;
		if (useCache && cacheResults != null && steps >= DateUtil.MINUTE && cacheResults.getStartTime() > 0 && cacheResults.getEndTime() > 0 && ((startTime >= cacheResults.getStartTime() && startTime < cacheResults.getEndTime()) || (startTime < cacheResults.getStartTime() && endTime > cacheResults.getStartTime())) && query.getComputationExecutionId() == null && !query.isLoadAllData() && !query.isIgnoreCache()) {

			// The tier maps receive id-to-results entries clipped to each tier's share of the
			// request. The tier entries are all looked up by the ids in logsIds and hosts below.
			HashMap dailyCacheLogs = new HashMap();
			DashboardDataUnit dailyUnit = cacheResults.getDailyComputationResults();
			HashMap hourlyCacheLogs = new HashMap();
			DashboardDataUnit hourlyUnit = cacheResults.getHourlyComputationResults();
			HashMap minutesCacheLogs = new HashMap();
			DashboardDataUnit minutesUnit = cacheResults.getMinutesComputationResults();

			HashMap dailyCacheHosts = new HashMap();
			HashMap hourlyCacheHosts = new HashMap();
			HashMap minutesCacheHosts = new HashMap();

			// The gaps before and after what the tiers cover are loaded fresh; -1 means no gap. A
			// later tier block may overwrite the values an earlier block set.
			long externalBeginStartTime = -1;
			long externalBeginEndTime = -1;
			long externalAfterStartTime = -1;
			long externalAfterEndTime = -1;

			// nextMidnighTime is the first midnight at or after startTime, and midnightEndTime is
			// the midnight that starts endTime's day.
			long midnightTime = DateUtil.getMidnightTimestamp(startTime);

			long nextMidnighTime = midnightTime;
			if (midnightTime != startTime) {
				nextMidnighTime = midnightTime + DateUtil.DAY;
			}

			long midnightEndTime = DateUtil.getMidnightTimestamp(endTime);

			long dailyStartTime = -1;
			long dailyEndTime = -1;

			long hourlyStartTime = -1;
			long hourlyEndTime = -1;

			long minutesStartTime = -1;
			long minutesEndTime = -1;

			// The daily tier is used when steps are at least a day and the request overlaps the
			// unit. A start before the unit becomes an external-begin gap. A start inside the unit
			// but not at midnight sends the partial first day to the gap: with a start of 10:00 on
			// day 3, the gap runs from 10:00 on day 3 to midnight of day 4, and the daily slice
			// starts at that midnight.
			if (steps >= DateUtil.DAY && dailyUnit != null && (startTime >= dailyUnit.getStartTime() || endTime >= dailyUnit.getStartTime()) && startTime < dailyUnit.getEndTime()) {
				if (startTime < dailyUnit.getStartTime()) {
					externalBeginStartTime = startTime;
					externalBeginEndTime = dailyUnit.getStartTime();
					dailyStartTime = dailyUnit.getStartTime();
				} else if (startTime >= dailyUnit.getStartTime() && startTime < dailyUnit.getEndTime()) {
					if (startTime != midnightTime) {
						externalBeginStartTime = startTime;
						externalBeginEndTime = nextMidnighTime;
						dailyStartTime = nextMidnighTime;
					} else {
						dailyStartTime = startTime;
					}
				}
				// An end inside the unit that is not at midnight leaves the partial last day, from
				// midnightEndTime to endTime, to the external-after load. An end past the unit is
				// cut to the unit's end.
				if (endTime < dailyUnit.getEndTime() && endTime != midnightEndTime) {
					externalAfterStartTime = midnightEndTime;
					externalAfterEndTime = endTime;
					dailyEndTime = midnightEndTime;
				} else if (endTime <= dailyUnit.getEndTime()) {
					dailyEndTime = endTime;
				} else if (endTime > dailyUnit.getEndTime()) {
					dailyEndTime = dailyUnit.getEndTime();
				}
			}

			// Hourly tier. A start before the unit counts as a gap only when the daily tier is not
			// in play (no daily unit, or steps below a day). An unaligned start is pushed to the
			// next hour: a start of 3h20m gives a remainder of 20m, so the gap runs from 3h20m to
			// 3h20m + 1h - 20m = 4h.
			if (steps >= DateUtil.HOUR && hourlyUnit != null && (startTime >= hourlyUnit.getStartTime() || endTime >= hourlyUnit.getStartTime()) && startTime < hourlyUnit.getEndTime()) {
				if (startTime < hourlyUnit.getStartTime() && (dailyUnit == null || steps < DateUtil.DAY)) {
					externalBeginStartTime = startTime;
					externalBeginEndTime = hourlyUnit.getStartTime();
					hourlyStartTime = hourlyUnit.getStartTime();
				} else if (startTime >= hourlyUnit.getStartTime() && startTime < hourlyUnit.getEndTime()) {
					if (startTime % DateUtil.HOUR != 0) {
						externalBeginStartTime = startTime;
						externalBeginEndTime = startTime + DateUtil.HOUR - startTime % DateUtil.HOUR;
						hourlyStartTime = externalBeginEndTime;
					} else {
						hourlyStartTime = startTime;
					}
				} else if (startTime < hourlyUnit.getStartTime() && endTime >= hourlyUnit.getStartTime() + DateUtil.HOUR) {
					hourlyStartTime = hourlyUnit.getStartTime();
				}

				// An unaligned end keeps the whole hours for the tier and loads the remainder: an
				// end of 7h15m gives an after-gap of 7h to 7h15m and an hourly end of 7h.
				if (endTime < hourlyUnit.getEndTime() && endTime % DateUtil.HOUR != 0) {
					externalAfterStartTime = endTime - endTime % DateUtil.HOUR;
					externalAfterEndTime = endTime;
					hourlyEndTime = externalAfterStartTime;
				} else if (endTime <= hourlyUnit.getEndTime()) {
					hourlyEndTime = endTime;
				} else if (endTime > hourlyUnit.getEndTime()) {
					hourlyEndTime = hourlyUnit.getEndTime();
				}
			}

			// Minutes tier. A start before the unit is a gap only when neither coarser unit exists
			// or steps are below an hour. A start inside the unit is used unaligned, and no
			// end-alignment gap is produced here.
			if (steps >= DateUtil.MINUTE && minutesUnit != null && (startTime >= minutesUnit.getStartTime() || endTime >= minutesUnit.getStartTime())) {
				if (startTime < minutesUnit.getStartTime() && ((dailyUnit == null && hourlyUnit == null) || steps < DateUtil.HOUR)) {
					externalBeginStartTime = startTime;
					externalBeginEndTime = minutesUnit.getStartTime();
					minutesStartTime = minutesUnit.getStartTime();
				} else if (startTime >= minutesUnit.getStartTime() && startTime < minutesUnit.getEndTime()) {
					minutesStartTime = startTime;
				} else if (startTime < minutesUnit.getStartTime() && endTime > minutesUnit.getStartTime()) {
					minutesStartTime = minutesUnit.getStartTime();
				}

				if (endTime <= minutesUnit.getEndTime()) {
					minutesEndTime = endTime;
				} else if (endTime > minutesUnit.getEndTime()) {
					minutesEndTime = minutesUnit.getEndTime();
				}
			}
			// No tier and no gap was chosen, so the whole request is loaded as one external range.
			if (minutesStartTime == -1 && hourlyStartTime == -1 && dailyStartTime == -1 && externalBeginStartTime == -1 && externalAfterStartTime == -1) {
				externalBeginStartTime = startTime;
				externalBeginEndTime = endTime;
			}

			// When the daily slice covers the whole unit, the unit's own maps are used as they
			// are. Otherwise each selected log (or every cached log when logsIds is null) and each
			// selected host is cut to the daily slice with getResultsByTime. Entries whose end
			// time is 0 are also included, which makes them count as open-ended.
			if (dailyUnit != null && dailyStartTime > 0 && dailyEndTime > 0) {
				if (dailyStartTime <= dailyUnit.getStartTime() && dailyEndTime >= dailyUnit.getEndTime()) {
					dailyCacheLogs = dailyUnit.getLogsMap();
					dailyCacheHosts = dailyUnit.getHostsMap();
				} else {
					HashMap map = dailyUnit.getLogsMap();
					Iterator iterator = null;
					ComputationResults logResults = null;
					ComputationResults hostResults = null;
					if (logsIds != null) {
						for (int i = 0; i < logsIds.length; i++) {
							logResults = (ComputationResults) map.get(logsIds[i].getId());
							if (logResults != null && ((logResults.getStartTime() < dailyEndTime && logResults.getEndTime() > dailyStartTime) || (dailyEndTime > 0 && logResults.getEndTime() == 0))) {
								ComputationResults filterResults = logResults.getResultsByTime(dailyStartTime, dailyEndTime);
								if (filterResults != null) {
									dailyCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					} else {
						iterator = map.values().iterator();
						while (iterator.hasNext()) {
							logResults = (ComputationResults) iterator.next();
							if ((logResults.getStartTime() < dailyEndTime && logResults.getEndTime() > dailyStartTime) || (dailyEndTime > 0 && logResults.getEndTime() == 0)) {
								ComputationResults filterResults = logResults.getResultsByTime(dailyStartTime, dailyEndTime);
								if (filterResults != null) {
									dailyCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
					map = dailyUnit.getHostsMap();
					if (hosts != null) {
						for (int i = 0; i < hosts.length; i++) {
							hostResults = (ComputationResults) map.get(hosts[i].getHost());
							if (hostResults != null && ((hostResults.getStartTime() < dailyEndTime && hostResults.getEndTime() > dailyStartTime) || (dailyEndTime > 0 && hostResults.getEndTime() == 0))) {
								ComputationResults filterResults = hostResults.getResultsByTime(dailyStartTime, dailyEndTime);
								if (filterResults != null) {
									dailyCacheHosts.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
				}
			}

			// As for the daily tier, but the whole unit is reused only when steps are strictly
			// above an hour, so steps of exactly one hour always go through the per-result cut.
			if (hourlyUnit != null && hourlyStartTime > 0 && hourlyEndTime > 0) {
				if (hourlyStartTime <= hourlyUnit.getStartTime() && hourlyEndTime >= hourlyUnit.getEndTime() && steps > DateUtil.HOUR) {
					hourlyCacheLogs = hourlyUnit.getLogsMap();
					hourlyCacheHosts = hourlyUnit.getHostsMap();
				} else {
					HashMap map = hourlyUnit.getLogsMap();
					Iterator iterator = null;
					ComputationResults logResults = null;
					ComputationResults hostResults = null;
					if (logsIds != null) {
						for (int i = 0; i < logsIds.length; i++) {
							logResults = (ComputationResults) map.get(logsIds[i].getId());
							if (logResults != null && ((logResults.getStartTime() < hourlyEndTime && logResults.getEndTime() > hourlyStartTime) || (hourlyEndTime > 0 && logResults.getEndTime() == 0))) {
								ComputationResults filterResults = logResults.getResultsByTime(hourlyStartTime, hourlyEndTime);
								if (filterResults != null) {
									hourlyCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					} else {
						iterator = map.values().iterator();
						while (iterator.hasNext()) {
							logResults = (ComputationResults) iterator.next();
							if ((logResults.getStartTime() < hourlyEndTime && logResults.getEndTime() > hourlyStartTime) || (hourlyEndTime > 0 && logResults.getEndTime() == 0)) {
								ComputationResults filterResults = logResults.getResultsByTime(hourlyStartTime, hourlyEndTime);
								if (filterResults != null) {
									hourlyCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
					map = hourlyUnit.getHostsMap();
					if (hosts != null) {
						for (int i = 0; i < hosts.length; i++) {
							hostResults = (ComputationResults) map.get(hosts[i].getHost());
							if (hostResults != null && ((hostResults.getStartTime() < hourlyEndTime && hostResults.getEndTime() > hourlyStartTime) || (hourlyEndTime > 0 && hostResults.getEndTime() == 0))) {
								ComputationResults filterResults = hostResults.getResultsByTime(hourlyStartTime, hourlyEndTime);
								if (filterResults != null) {
									hourlyCacheHosts.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
				}
			}
			// Same cut for the minutes tier; whole-unit reuse needs steps strictly above a minute.
			if (minutesUnit != null && minutesStartTime > 0 && minutesEndTime > 0) {
				if (minutesStartTime <= minutesUnit.getStartTime() && minutesEndTime >= minutesUnit.getEndTime() && steps > DateUtil.MINUTE) {
					minutesCacheLogs = minutesUnit.getLogsMap();
					minutesCacheHosts = minutesUnit.getHostsMap();
				} else {
					HashMap map = minutesUnit.getLogsMap();
					Iterator iterator = null;
					ComputationResults logResults = null;
					ComputationResults hostResults = null;
					if (logsIds != null) {
						for (int i = 0; i < logsIds.length; i++) {
							logResults = (ComputationResults) map.get(logsIds[i].getId());
							if (logResults != null && ((logResults.getStartTime() < minutesEndTime && logResults.getEndTime() > minutesStartTime) || (minutesEndTime > 0 && logResults.getEndTime() == 0))) {
								ComputationResults filterResults = logResults.getResultsByTime(minutesStartTime, minutesEndTime);
								if (filterResults != null) {
									minutesCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					} else {
						iterator = map.values().iterator();
						while (iterator.hasNext()) {
							logResults = (ComputationResults) iterator.next();
							if ((logResults.getStartTime() < minutesEndTime && logResults.getEndTime() > minutesStartTime) || (minutesEndTime > 0 && logResults.getEndTime() == 0)) {
								ComputationResults filterResults = logResults.getResultsByTime(minutesStartTime, minutesEndTime);
								if (filterResults != null) {
									minutesCacheLogs.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
					map = minutesUnit.getHostsMap();
					if (hosts != null) {
						for (int i = 0; i < hosts.length; i++) {
							hostResults = (ComputationResults) map.get(hosts[i].getHost());
							if (hostResults != null && ((hostResults.getStartTime() < minutesEndTime && hostResults.getEndTime() > minutesStartTime) || (minutesEndTime > 0 && hostResults.getEndTime() == 0))) {
								ComputationResults filterResults = hostResults.getResultsByTime(minutesStartTime, minutesEndTime);
								if (filterResults != null) {
									minutesCacheHosts.put(filterResults.getId(), filterResults);
								}
							}
						}
					}
				}
			}

			// The begin gap is loaded only when the query allows it. Its step is coerced to a day
			// for steps of at least a day and to an hour for steps of at least an hour, and is
			// kept as requested below that; for example, steps of 2 days load the gap by day. The
			// query's raw members are passed with no host set.
			HashMap extraBeginCacheLogs = new HashMap();
			HashMap extraBeginCacheHosts = new HashMap();
			if (externalBeginStartTime > 0 && externalBeginEndTime > 0 && query.isLoadExternalBegin()) {
				DashboardDataUnit unit = new DashboardDataUnit();
				unit.setStartTime(externalBeginStartTime);
				unit.setEndTime(externalBeginEndTime);
				unit.setStep(steps);

				if (steps >= DateUtil.DAY) {
					unit.setStep(DateUtil.DAY);
				} else if (steps >= DateUtil.HOUR) {
					unit.setStep(DateUtil.HOUR);
				}

				loadAllLogsComputationResults(unit, query.getMembers(), query.getUserContext());
				extraBeginCacheLogs = unit.getLogsMap();
				extraBeginCacheHosts = unit.getHostsMap();
			}

			// Same rules for the gap after the tiers, gated by isLoadExternalAfter.
			HashMap extraAfterCacheLogs = new HashMap();
			HashMap extraAfterCacheHosts = new HashMap();
			if (externalAfterStartTime > 0 && externalAfterEndTime > 0 && query.isLoadExternalAfter()) {
				DashboardDataUnit unit = new DashboardDataUnit();
				unit.setStartTime(externalAfterStartTime);
				unit.setEndTime(externalAfterEndTime);
				unit.setStep(steps);

				if (steps >= DateUtil.DAY) {
					unit.setStep(DateUtil.DAY);
				} else if (steps >= DateUtil.HOUR) {
					unit.setStep(DateUtil.HOUR);
				}

				loadAllLogsComputationResults(unit, query.getMembers(), query.getUserContext());
				extraAfterCacheLogs = unit.getLogsMap();
				extraAfterCacheHosts = unit.getHostsMap();
			}

			// Each log is built by merging its daily, hourly, minutes, begin-gap and after-gap
			// pieces in that order. Every piece goes through deepClone before it is merged or has
			// its range changed, because the tier maps can be the cache unit's own maps.
			if (logsIds != null) {
				String id = null;
				ComputationResults allCr = null;
				ComputationResults cr = null;
				for (int i = 0; i < logsIds.length; i++) {
					if (!logsIds[i].isUseInDashboard() && !query.isTotalSummaryOnly()) {
						continue;
					}
					if (!query.isUseMember("Log", logsIds[i].getId())) {
						continue;
					}
					id = logsIds[i].getId();
					allCr = (ComputationResults) dailyCacheLogs.get(id);
					cr = (ComputationResults) hourlyCacheLogs.get(id);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr != null) {
						allCr = (ComputationResults) allCr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) minutesCacheLogs.get(id);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) extraBeginCacheLogs.get(id);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) extraAfterCacheLogs.get(id);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					// The merged result is stretched to the requested range and regrouped into
					// buckets of the requested steps.
					if (allCr != null) {
						allCr.setStartTime(startTime);
						allCr.setEndTime(endTime);
						allCr.updateResultsOverTime(steps);
						allCr.setFixedData(true);
						logsResults.add(allCr);
					} else if ((computationExecutionId == null || computationExecutionId.length() == 0)) {
						allCr = ComputationResults.getEmptyComputationResults("Log", id, null, startTime, endTime);
						if (allCr != null) {
							// The placeholder carries the execution info the snapshot holds for
							// that id, when there is one.
							ExecutionInfo info = cacheResults.getExectionInfo(id);
							if (info != null) {
								allCr.setExecutionInfo(info);
							}
							logsResults.add(allCr);
						}
					}
				}
			}

			// Hosts are assembled in the same order as logs; the range is applied with the deep
			// setters.
			if (hosts != null) {
				String hostId = null;
				ComputationResults allCr = null;
				ComputationResults cr = null;
				for (int i = 0; i < hosts.length; i++) {
					hostId = hosts[i].getHost();
					allCr = (ComputationResults) dailyCacheHosts.get(hostId);
					cr = (ComputationResults) hourlyCacheHosts.get(hostId);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr != null) {
						allCr = (ComputationResults) allCr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) minutesCacheHosts.get(hostId);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) extraBeginCacheHosts.get(hostId);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					cr = (ComputationResults) extraAfterCacheHosts.get(hostId);
					if (cr != null) {
						cr = (ComputationResults) cr.deepClone();
					}

					if (allCr == null) {
						allCr = cr == null ? null : cr;
					} else if (cr != null) {
						allCr = allCr.mergeResults(new ComputationResults[] { cr });
					}

					if (allCr != null) {
						allCr.setDeepStartTime(startTime);
						allCr.setDeepEndTime(endTime);
						allCr.updateResultsOverTime(steps);
						allCr.setFixedData(true);
						hostsResults.add(allCr);
					} else if ((computationExecutionId == null || computationExecutionId.length() == 0)) {
						allCr = ComputationResults.getEmptyHostComputationResults("Host", hostId, null, startTime, endTime);
						if (allCr != null) {
							ExecutionInfo info = cacheResults.getExectionInfo(hostId);
							if (info != null) {
								allCr.setExecutionInfo(info);
							}
							hostsResults.add(allCr);
						}
					}
				}
			}

		} else {
			// Direct path: one unit spanning the whole request, carrying the steps, execution id
			// and search term, so that loadAllLogsComputationResults filters by them.
			DashboardDataUnit dataUnit = new DashboardDataUnit();
			dataUnit.setStartTime(startTime);
			dataUnit.setEndTime(endTime);

			dataUnit.setStep(steps);
			dataUnit.setComputationExecutionId(computationExecutionId);
			dataUnit.setSearchTerm(query.getSearchTerm());
			// With a search term, host loading is not restricted by host names; it is restricted
			// later to the logs that matched the term.
			if (query.getSearchTerm() != null && query.getSearchTerm().length() > 0) {
				hostsSet = null;
			}

			// Explicit members that all filtered out leave both sets empty, and then nothing is
			// loaded unless the property dashboard.cache.loadAllLogsIfMembersExists is true.
			boolean runLoad = true;
			if (logsSet.isEmpty() && (hostsSet == null || hostsSet.isEmpty()) && query.getMembers() != null && query.getMembers().size() > 0) {
				if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dashboard.cache.loadAllLogsIfMembersExists", false)) {
					runLoad = false;
				}
			}
			if (runLoad) {
				loadAllLogsComputationResults(dataUnit, logsSet, hostsSet, query.getUserContext(), ALL_LOAD_TYPE, query);
			}
			// With a search term, even an empty one since only null is tested, logs with zero
			// problems are dropped and no empty placeholders are added. Loaded results are passed
			// on via clone and marked as fixed data.
			HashMap map = dataUnit.getLogsMap();
			ComputationResults allCr = null;
			String logId = null;
			boolean ignoreEmptyProblems = false;
			if (map != null && logsIds != null) {
				ignoreEmptyProblems = query.getSearchTerm() != null;
				for (int i = 0; i < logsIds.length; i++) {
					if (!logsIds[i].isUseInDashboard() && !query.isTotalSummaryOnly()) {
						continue;
					}
					if (!query.isUseMember("Log", logsIds[i].getId())) {
						continue;
					}
					logId = logsIds[i].getId();
					allCr = (ComputationResults) map.get(logId);
					if (allCr != null) {
						allCr = (ComputationResults) allCr.clone();
						allCr.setFixedData(true);
						if (!ignoreEmptyProblems || (allCr.getTotalProblems() != 0)) {
							logsResults.add(allCr);
						}
					} else if (!ignoreEmptyProblems && (computationExecutionId == null || computationExecutionId.length() == 0)) {
						allCr = ComputationResults.getEmptyComputationResults("Log", logId, null, startTime, endTime);
						if (allCr != null) {
							logsResults.add(allCr);
						}
					}
				}
			}
			// For hosts the search term only suppresses placeholders; loaded hosts are kept even
			// with zero problems.
			map = dataUnit.getHostsMap();
			if (map != null && hosts != null) {
				ignoreEmptyProblems = query.getSearchTerm() != null;
				String hostId = null;
				for (int i = 0; i < hosts.length; i++) {
					hostId = hosts[i].getHost();
					allCr = (ComputationResults) map.get(hostId);
					if (allCr != null) {
						allCr = (ComputationResults) allCr.clone();
						allCr.setFixedData(true);
						hostsResults.add(allCr);
					} else if (!ignoreEmptyProblems && (computationExecutionId == null || computationExecutionId.length() == 0)) {
						allCr = ComputationResults.getEmptyHostComputationResults("Host", hostId, null, startTime, endTime);
						if (allCr != null) {
							hostsResults.add(allCr);
						}
					}
				}
			}
		}

		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setSteps(steps);
		result.setLogResults(logsResults);
		result.setHostResults(hostsResults);
		return result;
	}

	/**
	 * Rebuilds only when the monitor timestamp differs from the one the cache was built against.
	 * The flag is reset in finally, so a failing rebuild cannot block later checks.
	 */
	protected synchronized void checkForUpdate0() {
		if (lastUpdateCache != ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp()) {
			try {
				isInCheckForUpdate0 = true;
				updateCache();
			} finally {
				isInCheckForUpdate0 = false;
			}
		}
	}

	/**
	 * Only cluster non-master nodes react. A rebuild starts when the monitor timestamp changed,
	 * the throttle allows it, and no rebuild is running. With a minimum of 60000 ms and a last
	 * build 30 s ago, nothing happens. If two threads pass the unlocked flag check, the second
	 * waits on checkForUpdate0's lock and then sees the timestamp the first one stored, so it
	 * skips.
	 */
	public void checkForUpdate() {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		useCacheResults = !Configuration.getInstance().isProcessOnly() && !Configuration.getInstance().isAgentMode();
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()) {
			long minCheckTime = configuration == null ? -1 : configuration.getClusterUpdateMinTime();
			if (lastUpdateCache != ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp() && (minCheckTime == -1 || currentUpdateCache == -1 || (System.currentTimeMillis() - currentUpdateCache) > minCheckTime) && !isInCheckForUpdate0) {
				// The rebuild runs on its own thread so that the caller is not blocked by the
				// load.
				new Thread(new Runnable() {

					@Override
					public void run() {
						checkForUpdate0();
					}
				}).start();
			}
		}
	}

	/**
	 * Rebuilds the cache once the day changes. The snapshot's last millisecond (end - 1) is
	 * compared with today by day of month only, so an end exactly at midnight counts for the day
	 * it closes. When caching is off, the memory cache is cleared and the snapshot is dropped.
	 */
	public synchronized void checkForupdateCache() {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		if (!useCacheResults) {
			ZalmeRioMemoryCache.getInstance().clearCache(1);
			cacheResults = null;
			return;
		}

		if (cacheResults != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(cacheResults.getEndTime() - 1);
			Calendar currCal = Calendar.getInstance();
			if (cal.get(Calendar.DAY_OF_MONTH) == currCal.get(Calendar.DAY_OF_MONTH)) {
				return;
			}
			ZalmeRioMemoryCache.getInstance().clearCache(1);
		}
		updateCache();
	}

	/**
	 * Runs a full rebuild and writes a basic audit event carrying its duration in milliseconds.
	 */
	public synchronized void updateCache() {
		long start = System.currentTimeMillis();
		updateCache(null);
		long diff = System.currentTimeMillis() - start;

		AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "computation cache", "COMPUTATION", "update computation cache in " + diff + " ms"));
	}

	/**
	 * Builds the three tiers back from today's local midnight. With days=30, hours=7 and
	 * minutes=1, the minutes tier is [midnight-1d, now], the hourly tier is [midnight-7d,
	 * midnight-1d] and the daily tier is [midnight-30d, midnight-7d]: each count includes the
	 * finer tiers' days, which are subtracted before the next step back. Holds the manager lock
	 * for the whole load.
	 */
	public synchronized void updateCache(DashboardUpdateCacheQuery query) {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		if (Configuration.getInstance().isAgentMode()) {
			return;
		}

		if (!useCacheResults) {
			cacheResults = null;
			return;
		}

		cacheResultsLoaded = false;

		int amountOfDays = configuration.getAmountOfDays();
		int amountOfHours = configuration.getAmountOfHours();
		int amountOfMinutes = configuration.getAmountOfMinutes();

		// With no positive day count and negative hour and minute counts there is nothing to hold,
		// so the cache is dropped.
		if (amountOfDays <= 0 && amountOfHours < 0 && amountOfMinutes < 0) {
			cacheResults = null;
			return;
		}

		// A null id set means all logs or hosts; an empty set means there is nothing to refresh,
		// so the method returns.
		HashSet logs = query == null ? null : query.getLogsIds();
		if (logs != null && logs.size() == 0) {
			return;
		}
		HashSet hosts = query == null ? null : query.getHostsIds();
		if (hosts != null && hosts.size() == 0) {
			return;
		}
		long queryStart = -1;
		long queryEnd = -1;

		if (queryEnd > 0) {
			if (cacheResults != null && queryEnd < cacheResults.getStartTime()) {
				return;
			}
		}

		DashboardDataUnit dailyUnit = new DashboardDataUnit();
		DashboardDataUnit hourlyUnit = new DashboardDataUnit();
		DashboardDataUnit minutesUnit = new DashboardDataUnit();
		// endMinuteTime is now with seconds and milliseconds cleared, floored to a multiple of
		// 300000 ms, plus any configured future period. For example 10:07:42 becomes 10:07:00 and
		// then 10:05:00.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		long endMinuteTime = cal.getTimeInMillis();
		endMinuteTime -= endMinuteTime % 300000L;
		long futureInterval = configuration.getLoadFutureTimePeriod();
		if (futureInterval > 0) {
			endMinuteTime += futureInterval;
		}

		// Clearing minute and hour leaves cal at today's local midnight, the anchor for every tier
		// boundary.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long endHourTime = -1;
		long endDayTime = -1;
		long startDayTime = -1;
		int numOfyears;
		int dayOfYear;

		long resultEnd = -1;
		long resultStart = -1;
		// roll on DAY_OF_YEAR never changes the year. A day-of-year that grows after stepping back
		// shows the step wrapped into the previous year, which is then rolled back, and counts of
		// 365 or more add whole years. From day 5, rolling back 10 wraps to a late day of the
		// year, so the year is rolled back by one.
		if (amountOfMinutes > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfMinutes / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfMinutes);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			// The minutes days are part of the hour and day counts, so they are taken off before
			// those tiers are placed.
			amountOfHours -= amountOfMinutes;
			amountOfDays -= amountOfMinutes;
			if (resultEnd == -1) {
				resultEnd = endMinuteTime;
			}
			resultStart = cal.getTimeInMillis();
		} else if (amountOfMinutes == 0 && resultEnd == -1) {
			resultEnd = endMinuteTime;
		}

		endHourTime = cal.getTimeInMillis();

		if (amountOfHours > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfHours / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfHours);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			amountOfDays -= amountOfHours;
			if (resultEnd == -1) {
				resultEnd = endHourTime;
			}
			resultStart = cal.getTimeInMillis();
		}
		// endDayTime is where the daily tier ends and the hourly tier begins.
		endDayTime = cal.getTimeInMillis();

		dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		numOfyears = amountOfDays / 365;
		cal.roll(Calendar.DAY_OF_YEAR, -amountOfDays);
		if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
			numOfyears++;
		}
		if (numOfyears > 0) {
			cal.roll(Calendar.YEAR, -numOfyears);
		}
		startDayTime = cal.getTimeInMillis();

		// resultEnd is the end of the finest tier that has days, and resultStart is the start of
		// the coarsest one.
		if (resultEnd == -1) {
			resultEnd = endDayTime;
		}
		if (amountOfDays > 0) {
			resultStart = cal.getTimeInMillis();
		}

		// When the day window has moved since the last build, a partial refresh would mix two
		// windows, so the ids are dropped and everything is reloaded.
		if (cacheResults != null) {
			if (startDayTime != cacheResults.getStartTime()) {
				logs = null;
				hosts = null;
				queryStart = -1;
				queryEnd = -1;
			}
		}

		if (queryEnd > 0) {
			if (queryEnd < startDayTime) {
				return;
			}
		}

		// LOGS or HOSTS restricts each tier load to the given ids; with neither, both kinds are
		// loaded for all members.
		int loadType = ALL_LOAD_TYPE;
		if (logs != null && logs.size() > 0) {
			loadType = LOGS_LOAD_TYPE;
		} else if (hosts != null && hosts.size() > 0) {
			loadType = HOSTS_LOAD_TYPE;
		}

		// The daily tier exists only when days are left after subtracting the finer tiers.
		if (amountOfDays > 0) {
			if (queryStart > 0) {
				if (queryStart >= endDayTime && cacheResults != null) {
					dailyUnit = cacheResults.getDailyComputationResults();
				} else {
					dailyUnit.setStartTime(startDayTime);
					dailyUnit.setEndTime(endDayTime);
					dailyUnit.setStep(DateUtil.DAY);
					loadAllLogsComputationResults(dailyUnit, logs, hosts, null, loadType, null);
				}
			} else {
				dailyUnit.setStartTime(startDayTime);
				dailyUnit.setEndTime(endDayTime);
				dailyUnit.setStep(DateUtil.DAY);
				loadAllLogsComputationResults(dailyUnit, logs, hosts, null, loadType, null);
			}
		} else {
			dailyUnit = null;
		}

		// The hourly tier exists when the remaining hour count is zero or more. Zero gives an
		// empty span where endDayTime equals endHourTime, and hours=0 with minutes=1 gives -1, so
		// the tier is null.
		if (amountOfHours >= 0) {
			if (queryStart > 0) {
				if (queryStart >= endHourTime && cacheResults != null) {
					hourlyUnit = cacheResults.getHourlyComputationResults();
				} else {
					hourlyUnit.setStartTime(endDayTime);
					hourlyUnit.setEndTime(endHourTime);
					hourlyUnit.setStep(DateUtil.HOUR);
					loadAllLogsComputationResults(hourlyUnit, logs, hosts, null, loadType, null);
				}
			} else {
				hourlyUnit.setStartTime(endDayTime);
				hourlyUnit.setEndTime(endHourTime);
				hourlyUnit.setStep(DateUtil.HOUR);
				loadAllLogsComputationResults(hourlyUnit, logs, hosts, null, loadType, null);
			}
		} else {
			hourlyUnit = null;
		}

		if (amountOfMinutes >= 0) {
			if (queryStart > 0) {
				if (queryStart >= endMinuteTime && cacheResults != null) {
					minutesUnit = cacheResults.getMinutesComputationResults();
				} else {
					minutesUnit.setStartTime(endHourTime);
					minutesUnit.setEndTime(endMinuteTime);
					minutesUnit.setStep(300000L);
					loadAllLogsComputationResults(minutesUnit, logs, hosts, null, loadType, null);
				}
			} else {
				minutesUnit.setStartTime(endHourTime);
				minutesUnit.setEndTime(endMinuteTime);
				minutesUnit.setStep(300000L);
				loadAllLogsComputationResults(minutesUnit, logs, hosts, null, loadType, null);
			}
		} else {
			minutesUnit = null;
		}

		// After a partial log refresh, each tier starts from the old snapshot's log map and the
		// fresh entries override it. The old host map is reused when the hosts were not refreshed
		// too.
		HashMap map;
		if (logs != null && cacheResults != null) {
			map = new HashMap();
			if (dailyUnit != null && cacheResults.getDailyComputationResults() != null) {
				map.putAll(cacheResults.getDailyComputationResults().getLogsMap());
				map.putAll(dailyUnit.getLogsMap());
				dailyUnit.setLogsMap(map);
				if (hosts == null) {
					dailyUnit.setHostsMap(cacheResults.getDailyComputationResults().getHostsMap());
				}
			}
			if (hourlyUnit != null && cacheResults.getHourlyComputationResults() != null) {
				map = new HashMap();
				map.putAll(cacheResults.getHourlyComputationResults().getLogsMap());
				map.putAll(hourlyUnit.getLogsMap());
				hourlyUnit.setLogsMap(map);
				if (hosts == null) {
					hourlyUnit.setHostsMap(cacheResults.getHourlyComputationResults().getHostsMap());
				}
			}
			if (minutesUnit != null && cacheResults.getMinutesComputationResults() != null) {
				map = new HashMap();
				map.putAll(cacheResults.getMinutesComputationResults().getLogsMap());
				map.putAll(minutesUnit.getLogsMap());
				minutesUnit.setLogsMap(map);
				if (hosts == null) {
					minutesUnit.setHostsMap(cacheResults.getMinutesComputationResults().getHostsMap());
				}
			}
		}
		// Mirror of the merge above for a partial host refresh.
		if (hosts != null && cacheResults != null) {
			map = new HashMap();
			if (dailyUnit != null && cacheResults.getDailyComputationResults() != null) {
				map.putAll(cacheResults.getDailyComputationResults().getHostsMap());
				map.putAll(dailyUnit.getHostsMap());
				dailyUnit.setHostsMap(map);
				if (logs == null) {
					dailyUnit.setLogsMap(cacheResults.getDailyComputationResults().getLogsMap());
				}
			}
			if (hourlyUnit != null && cacheResults.getHourlyComputationResults() != null) {
				map = new HashMap();
				map.putAll(cacheResults.getHourlyComputationResults().getHostsMap());
				map.putAll(hourlyUnit.getHostsMap());
				hourlyUnit.setHostsMap(map);
				if (logs == null) {
					hourlyUnit.setLogsMap(cacheResults.getHourlyComputationResults().getLogsMap());
				}
			}
			if (minutesUnit != null && cacheResults.getMinutesComputationResults() != null) {
				map = new HashMap();
				map.putAll(cacheResults.getMinutesComputationResults().getHostsMap());
				map.putAll(minutesUnit.getHostsMap());
				minutesUnit.setHostsMap(map);
				if (logs == null) {
					minutesUnit.setLogsMap(cacheResults.getMinutesComputationResults().getLogsMap());
				}
			}
		}
		// A new snapshot is assembled and published with one assignment, so readers see either the
		// old cache or the new one.
		DashboardCacheResults tmpCacheResults = new DashboardCacheResults();
		tmpCacheResults.setDailyComputationResults(dailyUnit);
		tmpCacheResults.setHourlyComputationResults(hourlyUnit);
		tmpCacheResults.setMinutesComputationResults(minutesUnit);
		tmpCacheResults.setStartTime(resultStart);
		tmpCacheResults.setEndTime(resultEnd);

		cacheResults = tmpCacheResults;
		// Only full rebuilds on cluster non-master nodes record the timestamp that checkForUpdate
		// compares against.
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster() && query == null) {
			lastUpdateCache = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
			currentUpdateCache = System.currentTimeMillis();
		}

		cacheResultsLoaded = true;
	}

	/**
	 * Patches the live snapshot without taking the manager lock and relies on locking each tier
	 * unit. With log ids, those logs are reloaded per tier and put into the cached units. Without
	 * ids, the single result in the query is merged into every tier. The query must be non-null.
	 */
	public void updateLogCache(DashboardUpdateCacheQuery query) {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		if (!useCacheResults) {
			return;
		}

		int amountOfDays = configuration.getAmountOfDays();
		int amountOfHours = configuration.getAmountOfHours();
		int amountOfMinutes = configuration.getAmountOfMinutes();

		if (amountOfDays <= 0 && amountOfHours < 0 && amountOfMinutes < 0) {
			return;
		}

		ComputationResults logCompResults = query.getComputationResults();
		HashSet logsIds = query.getLogsIds();
		boolean hasLogsIds = (logsIds != null && logsIds.size() > 0);
		if (!hasLogsIds && (logCompResults == null || logCompResults.getId() == null || logCompResults.getId().length() == 0)) {
			return;
		}

		long queryStart = -1;
		long queryEnd = -1;

		if (queryEnd > 0) {
			if (cacheResults != null && queryEnd < cacheResults.getStartTime()) {
				return;
			}
		}

		// The tier boundaries are computed as in updateCache, except that the minutes end is
		// floored only to a whole second.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		long endMinuteTime = cal.getTimeInMillis();
		endMinuteTime -= endMinuteTime % (1000);
		long futureInterval = configuration.getLoadFutureTimePeriod();
		if (futureInterval > 0) {
			endMinuteTime += futureInterval;
		}

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long endHourTime = -1;
		long endDayTime = -1;
		long startDayTime = -1;
		int numOfyears;
		int dayOfYear;

		long resultEnd = -1;
		long resultStart = -1;
		if (amountOfMinutes > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfMinutes / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfMinutes);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			amountOfHours -= amountOfMinutes;
			amountOfDays -= amountOfMinutes;
			if (resultEnd == -1) {
				resultEnd = endMinuteTime;
			}
			resultStart = cal.getTimeInMillis();
		}

		endHourTime = cal.getTimeInMillis();

		if (amountOfHours > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfHours / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfHours);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			amountOfDays -= amountOfHours;
			if (resultEnd == -1) {
				resultEnd = endHourTime;
			}
			resultStart = cal.getTimeInMillis();
		}
		endDayTime = cal.getTimeInMillis();

		dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		numOfyears = amountOfDays / 365;
		cal.roll(Calendar.DAY_OF_YEAR, -amountOfDays);
		if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
			numOfyears++;
		}
		if (numOfyears > 0) {
			cal.roll(Calendar.YEAR, -numOfyears);
		}
		startDayTime = cal.getTimeInMillis();
		if (resultEnd == -1) {
			resultEnd = endDayTime;
		}
		if (amountOfDays > 0) {
			resultStart = cal.getTimeInMillis();
		}

		isCacheResultsLoaded();

		DashboardDataUnit dailyUnit = null;
		DashboardDataUnit hourlyUnit = null;
		DashboardDataUnit minutesUnit = null;

		// There is nothing to patch before a snapshot exists.
		if (cacheResults == null) {
			return;
		}

		if (hasLogsIds) {
			dailyUnit = new DashboardDataUnit();
			hourlyUnit = new DashboardDataUnit();
			minutesUnit = new DashboardDataUnit();

			if (amountOfDays > 0) {
				if (queryStart > 0) {
					if (queryStart >= endDayTime && cacheResults != null) {
						dailyUnit = cacheResults.getDailyComputationResults();
					} else {
						dailyUnit.setStartTime(startDayTime);
						dailyUnit.setEndTime(endDayTime);
						dailyUnit.setStep(DateUtil.DAY);
						loadAllLogsComputationResults(dailyUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
					}
				} else {
					dailyUnit.setStartTime(startDayTime);
					dailyUnit.setEndTime(endDayTime);
					dailyUnit.setStep(DateUtil.DAY);
					loadAllLogsComputationResults(dailyUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
				}
			} else {
				dailyUnit = null;
			}

			if (amountOfHours >= 0) {
				if (queryStart > 0) {
					if (queryStart >= endHourTime && cacheResults != null) {
						hourlyUnit = cacheResults.getHourlyComputationResults();
					} else {
						hourlyUnit.setStartTime(endDayTime);
						hourlyUnit.setEndTime(endHourTime);
						hourlyUnit.setStep(DateUtil.HOUR);
						loadAllLogsComputationResults(hourlyUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
					}
				} else {
					hourlyUnit.setStartTime(endDayTime);
					hourlyUnit.setEndTime(endHourTime);
					hourlyUnit.setStep(DateUtil.HOUR);
					loadAllLogsComputationResults(hourlyUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
				}
			} else {
				hourlyUnit = null;
			}

			if (amountOfMinutes >= 0) {
				if (queryStart > 0) {
					if (queryStart >= endMinuteTime && cacheResults != null) {
						minutesUnit = cacheResults.getMinutesComputationResults();
					} else {
						minutesUnit.setStartTime(endHourTime);
						minutesUnit.setEndTime(endMinuteTime);
						minutesUnit.setStep(300000L);
						loadAllLogsComputationResults(minutesUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
					}
				} else {
					minutesUnit.setStartTime(endHourTime);
					minutesUnit.setEndTime(endMinuteTime);
					minutesUnit.setStep(300000L);
					loadAllLogsComputationResults(minutesUnit, logsIds, null, null, LOGS_LOAD_TYPE, null);
				}
			} else {
				minutesUnit = null;
			}

			// Reloaded entries replace the old ones inside the cached units while holding each
			// unit's lock.
			if (logsIds != null && cacheResults != null) {
				if (dailyUnit != null && dailyUnit.getLogsMap() != null && cacheResults.getDailyComputationResults() != null) {
					DashboardDataUnit cachedDailyUnit = cacheResults.getDailyComputationResults();

					synchronized (cachedDailyUnit) {
						HashMap map = cachedDailyUnit.getLogsMap();
						if (map != null) {
							map.putAll(dailyUnit.getLogsMap());
						}
					}
				}

				if (hourlyUnit != null && hourlyUnit.getLogsMap() != null && cacheResults.getHourlyComputationResults() != null) {
					DashboardDataUnit cachedHourlyUnit = cacheResults.getHourlyComputationResults();

					synchronized (cachedHourlyUnit) {
						HashMap map = cachedHourlyUnit.getLogsMap();
						if (map != null) {
							map.putAll(hourlyUnit.getLogsMap());
						}
					}
				}
				if (minutesUnit != null && minutesUnit.getLogsMap() != null && cacheResults.getMinutesComputationResults() != null) {
					DashboardDataUnit cachedMinutesUnit = cacheResults.getMinutesComputationResults();

					synchronized (cachedMinutesUnit) {
						HashMap map = cachedMinutesUnit.getLogsMap();
						if (map != null) {
							map.putAll(minutesUnit.getLogsMap());
						}
					}
				}
			}
		} else {
			// Each tier's window is first widened to the current calendar bounds, so that the
			// merged result may extend the unit.
			dailyUnit = cacheResults.getDailyComputationResults();
			hourlyUnit = cacheResults.getHourlyComputationResults();
			minutesUnit = cacheResults.getMinutesComputationResults();

			long startTime;
			long endTime;
			long unitStep;
			if (dailyUnit != null) {
				startTime = dailyUnit.getStartTime();
				endTime = dailyUnit.getEndTime();
				unitStep = dailyUnit.getStep();
				if (startDayTime < startTime) {
					startTime = startDayTime;
				}
				if (endDayTime > endTime) {
					endTime = endDayTime;
				}
				updateLogComputationResults(dailyUnit, logCompResults, startTime, endTime, unitStep);
			}
			if (hourlyUnit != null) {
				startTime = hourlyUnit.getStartTime();
				endTime = hourlyUnit.getEndTime();
				unitStep = hourlyUnit.getStep();
				if (endDayTime < startTime) {
					startTime = endDayTime;
				}
				if (endHourTime > endTime) {
					endTime = endHourTime;
				}
				updateLogComputationResults(hourlyUnit, logCompResults, startTime, endTime, unitStep);
			}
			if (minutesUnit != null) {
				startTime = minutesUnit.getStartTime();
				endTime = minutesUnit.getEndTime();
				unitStep = minutesUnit.getStep();
				if (endHourTime < startTime) {
					startTime = endHourTime;
				}
				if (endMinuteTime > endTime) {
					endTime = endMinuteTime;
				}
				updateLogComputationResults(minutesUnit, logCompResults, startTime, endTime, unitStep);
			}
		}
		// The snapshot's overall bounds only grow here, never shrink.
		if (resultStart < cacheResults.getStartTime()) {
			cacheResults.setStartTime(resultStart);
		}
		if (resultEnd > cacheResults.getEndTime()) {
			cacheResults.setEndTime(resultEnd);
		}
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster() && query == null) {
			lastUpdateCache = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
			currentUpdateCache = System.currentTimeMillis();
		}
	}

	/**
	 * Drops a log from the log maps of all three tiers, each under its unit's lock; the host maps
	 * are left as they are.
	 */
	public void removeLogCache(String lbmId) {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		if (!useCacheResults) {
			return;
		}
		DashboardCacheResults cacheResults = this.cacheResults;
		if (cacheResults == null) {
			return;
		}
		DashboardDataUnit dailyUnit = cacheResults.getDailyComputationResults();
		DashboardDataUnit hourlyUnit = cacheResults.getHourlyComputationResults();
		DashboardDataUnit minutesUnit = cacheResults.getMinutesComputationResults();
		if (dailyUnit != null) {
			synchronized (dailyUnit) {
				HashMap logsMap = dailyUnit.getLogsMap();
				if (logsMap != null) {
					logsMap.remove(lbmId);
				}
			}
		}
		if (hourlyUnit != null) {
			synchronized (hourlyUnit) {
				HashMap logsMap = hourlyUnit.getLogsMap();
				if (logsMap != null) {
					logsMap.remove(lbmId);
				}
			}
		}
		if (minutesUnit != null) {
			synchronized (minutesUnit) {
				HashMap logsMap = minutesUnit.getLogsMap();
				if (logsMap != null) {
					logsMap.remove(lbmId);
				}
			}
		}
	}

	/**
	 * True whenever a future period is configured, including 0; only -1 counts as off.
	 */
	public boolean isLoadFutureTimePeriod() {
		return configuration != null ? configuration.getLoadFutureTimePeriod() != -1 : false;
	}

	protected synchronized boolean isCacheResultsLoaded() {
		return cacheResultsLoaded;
	}

	/**
	 * Merges one log's fresh result into a tier. The result's span is split into aggregation
	 * intervals: "daily" for day-step units and "hourly" otherwise, which includes the minutes
	 * tier. Each interval is aggregated and merged into the cached entry, and then the unit's
	 * range is widened.
	 */
	protected void updateLogComputationResults(DashboardDataUnit unit, ComputationResults logCompResults, long startTime, long endTime, long unitSteps) {
		if (logCompResults == null || logCompResults.isEmpty()) {
			return;
		}

		ComputationResults compResults = null;

		String lbmId = logCompResults.getId();
		if (lbmId == null) {
			return;
		}
		HashMap logsMap = null;
		synchronized (unit) {
			logsMap = unit.getLogsMap();
		}
		ComputationResults unitResults = null;
		synchronized (unit) {
			unitResults = (ComputationResults) logsMap.get(lbmId);
		}

		String aggType = "hourly";
		if (unitSteps == DateUtil.DAY) {
			aggType = "daily";
		}

		// When future loading is on, an update whose execution time is not newer than the cached
		// entry's is ignored.
		if (unitResults != null && unitResults.getExecutionTime() > 0 && logCompResults.getExecutionTime() > 0 && logCompResults.getExecutionTime() <= unitResults.getExecutionTime() && isLoadFutureTimePeriod()) {
			return;
		}

		long resultsStartTime = logCompResults.getStartTime();
		long resultsEndTime = logCompResults.getEndTime();

		// Only results that touch the tier window are merged, but the unit range is widened below
		// either way.
		if (resultsStartTime <= endTime && resultsEndTime >= startTime) {
			List aggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(resultsStartTime, resultsEndTime, aggType);
			if (aggTypeIntervals != null && aggTypeIntervals.size() > 0) {
				long[] interval = null;
				ComputationResults compResultsAgg = null;

				for (int j = 0; j < aggTypeIntervals.size(); j++) {
					interval = (long[]) aggTypeIntervals.get(j);
					if (interval[1] - interval[0] > 1) {
						// An interval ending on a whole second is pulled back 1 ms, so [0,
						// 3600000] becomes [0, 3599999]; getCompResultsAgg then sees an end that
						// is not a whole second and does not subtract again.
						if (interval[1] % 1000 == 0) {
							interval[1] -= 1;
						}

						// On the first interval, the incoming result is copied into a fresh
						// ComputationResults through updateFromComputationResults, and every
						// interval is cut from that copy.
						if (compResults == null) {
							compResults = new ComputationResults();
							compResults.updateFromComputationResults(logCompResults);
							logCompResults = compResults;
						}
						compResultsAgg = getCompResultsAgg(logCompResults, interval[0], interval[1], unitSteps, true);
						if (unitResults == null) {
							unitResults = compResultsAgg;
						} else if (compResultsAgg != null) {
							unitResults = unitResults.mergeResults(new ComputationResults[] { compResultsAgg }, true, true);

						}
					}
				}
				// The merged entry is stored under the unit's lock; when every interval was too
				// short or empty, nothing is stored.
				synchronized (unit) {
					if (unitResults != null) {
						logsMap.put(lbmId, unitResults);
					}
				}
			}
		}
		synchronized (unit) {
			if (startTime < unit.getStartTime()) {
				unit.setStartTime(startTime);
			}
			if (endTime > unit.getEndTime()) {
				unit.setEndTime(endTime);
			}
		}

	}

	/**
	 * Cuts a result to [startTime, endTime]. It returns null for empty input, no overlap, or a cut
	 * without over-time buckets. Buckets are only regrouped to coarser steps. With truncate, the
	 * cut is copied into a new ComputationResults through updateFromComputationResults.
	 */
	protected ComputationResults getCompResultsAgg(ComputationResults logResults, long startTime, long endTime, long steps, boolean truncate) {
		if (endTime % 1000 == 0) {
			endTime -= 1;
		}
		ComputationResults aggResults = null;
		boolean isEmpty = logResults.isEmpty();
		if (!isEmpty) {
			if (startTime < logResults.getEndTime() && endTime > logResults.getStartTime()) {
				// A window that covers the whole result, allowing a 1 ms shortfall at the end,
				// takes a deepClone instead of a time cut. An end of 7199999 against a result
				// ending at 7200000 differs by 1, so it qualifies.
				if (startTime <= logResults.getStartTime() && (logResults.getEndTime() - endTime) <= 1) {
					aggResults = (ComputationResults) logResults.deepClone();
				} else {
					aggResults = logResults.getResultsByTime(startTime, endTime);
				}
			}
			if (aggResults == null) {
				return null;
			}
			ComputationResults[] resultsOverTime = aggResults.getResultsOverTime();
			if (resultsOverTime == null || resultsOverTime.length == 0) {
				return null;
			}
			if (steps > logResults.getSteps()) {
				aggResults.updateResultsOverTime(steps);
			}
		}
		if (truncate && aggResults != null) {
			ComputationResults compResults = new ComputationResults();
			compResults.updateFromComputationResults(aggResults);
			aggResults = compResults;
		}
		return aggResults;
	}

	/**
	 * Host counterpart of updateLogCache. The host name and measurement type come only from a
	 * DashboardUpdateHostCacheQuery, and the minutes end is not moved forward by the future
	 * period.
	 */
	public void updateHostCache(DashboardUpdateCacheQuery query) {
		if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) {
			return;
		}
		if (!useCacheResults) {
			return;
		}

		int amountOfDays = configuration.getAmountOfDays();
		int amountOfHours = configuration.getAmountOfHours();
		int amountOfMinutes = configuration.getAmountOfMinutes();

		if (amountOfDays <= 0 && amountOfHours < 0 && amountOfMinutes < 0) {
			return;
		}

		ComputationResults hostCompResults = query.getComputationResults();
		HashSet hostsIds = query.getHostsIds();
		boolean hasHostsIds = (hostsIds != null && hostsIds.size() > 0);

		if (!hasHostsIds && (hostCompResults == null || hostCompResults.getId() == null || hostCompResults.getId().length() == 0)) {
			return;
		}

		long queryStart = -1;
		long queryEnd = -1;

		if (queryEnd > 0) {
			if (cacheResults != null && queryEnd < cacheResults.getStartTime()) {
				return;
			}
		}

		String host = null;
		String measurementType = null;
		if (query instanceof DashboardUpdateHostCacheQuery) {
			DashboardUpdateHostCacheQuery dashboardUpdateHostCacheQuery = (DashboardUpdateHostCacheQuery) query;
			host = dashboardUpdateHostCacheQuery.getHost();
			measurementType = dashboardUpdateHostCacheQuery.getMeasurementType();
		}

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		long endMinuteTime = cal.getTimeInMillis();
		endMinuteTime -= endMinuteTime % (1000);

		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long endHourTime = -1;
		long endDayTime = -1;
		long startDayTime = -1;
		int numOfyears;
		int dayOfYear;

		long resultEnd = -1;
		long resultStart = -1;
		if (amountOfMinutes > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfMinutes / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfMinutes);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			amountOfHours -= amountOfMinutes;
			amountOfDays -= amountOfMinutes;
			if (resultEnd == -1) {
				resultEnd = endMinuteTime;
			}
			resultStart = cal.getTimeInMillis();
		}

		endHourTime = cal.getTimeInMillis();

		if (amountOfHours > 0) {
			dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			numOfyears = amountOfHours / 365;
			cal.roll(Calendar.DAY_OF_YEAR, -amountOfHours);
			if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
				numOfyears++;
			}
			if (numOfyears > 0) {
				cal.roll(Calendar.YEAR, -numOfyears);
			}
			amountOfDays -= amountOfHours;
			if (resultEnd == -1) {
				resultEnd = endHourTime;
			}
			resultStart = cal.getTimeInMillis();
		}
		endDayTime = cal.getTimeInMillis();

		dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		numOfyears = amountOfDays / 365;
		cal.roll(Calendar.DAY_OF_YEAR, -amountOfDays);
		if (cal.get(Calendar.DAY_OF_YEAR) > dayOfYear) {
			numOfyears++;
		}
		if (numOfyears > 0) {
			cal.roll(Calendar.YEAR, -numOfyears);
		}
		startDayTime = cal.getTimeInMillis();
		if (resultEnd == -1) {
			resultEnd = endDayTime;
		}
		if (amountOfDays > 0) {
			resultStart = cal.getTimeInMillis();
		}

		isCacheResultsLoaded();

		DashboardDataUnit dailyUnit = null;
		DashboardDataUnit hourlyUnit = null;
		DashboardDataUnit minutesUnit = null;

		if (cacheResults == null) {
			return;
		}

		if (hasHostsIds) {
			dailyUnit = new DashboardDataUnit();
			hourlyUnit = new DashboardDataUnit();
			minutesUnit = new DashboardDataUnit();

			if (amountOfDays > 0) {
				if (queryStart > 0) {
					if (queryStart >= endDayTime && cacheResults != null) {
						dailyUnit = cacheResults.getDailyComputationResults();
					} else {
						dailyUnit.setStartTime(startDayTime);
						dailyUnit.setEndTime(endDayTime);
						dailyUnit.setStep(DateUtil.DAY);
						loadAllLogsComputationResults(dailyUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
					}
				} else {
					dailyUnit.setStartTime(startDayTime);
					dailyUnit.setEndTime(endDayTime);
					dailyUnit.setStep(DateUtil.DAY);
					loadAllLogsComputationResults(dailyUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
				}
			} else {
				dailyUnit = null;
			}

			if (amountOfHours >= 0) {
				if (queryStart > 0) {
					if (queryStart >= endHourTime && cacheResults != null) {
						hourlyUnit = cacheResults.getHourlyComputationResults();
					} else {
						hourlyUnit.setStartTime(endDayTime);
						hourlyUnit.setEndTime(endHourTime);
						hourlyUnit.setStep(DateUtil.HOUR);
						loadAllLogsComputationResults(hourlyUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
					}
				} else {
					hourlyUnit.setStartTime(endDayTime);
					hourlyUnit.setEndTime(endHourTime);
					hourlyUnit.setStep(DateUtil.HOUR);
					loadAllLogsComputationResults(hourlyUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
				}
			} else {
				hourlyUnit = null;
			}

			if (amountOfMinutes >= 0) {
				if (queryStart > 0) {
					if (queryStart >= endMinuteTime && cacheResults != null) {
						minutesUnit = cacheResults.getMinutesComputationResults();
					} else {
						minutesUnit.setStartTime(endHourTime);
						minutesUnit.setEndTime(endMinuteTime);
						minutesUnit.setStep(300000L);
						loadAllLogsComputationResults(minutesUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
					}
				} else {
					minutesUnit.setStartTime(endHourTime);
					minutesUnit.setEndTime(endMinuteTime);
					minutesUnit.setStep(300000L);
					loadAllLogsComputationResults(minutesUnit, hostsIds, null, null, HOSTS_LOAD_TYPE, null);
				}
			} else {
				minutesUnit = null;
			}

			if (hostsIds != null && cacheResults != null) {
				if (dailyUnit != null && dailyUnit.getHostsMap() != null && cacheResults.getDailyComputationResults() != null) {
					DashboardDataUnit cachedDailyUnit = cacheResults.getDailyComputationResults();

					synchronized (cachedDailyUnit) {
						HashMap map = cachedDailyUnit.getHostsMap();
						if (map != null) {
							map.putAll(dailyUnit.getHostsMap());
						}
					}
				}

				if (hourlyUnit != null && hourlyUnit.getHostsMap() != null && cacheResults.getHourlyComputationResults() != null) {
					DashboardDataUnit cachedHourlyUnit = cacheResults.getHourlyComputationResults();

					synchronized (cachedHourlyUnit) {
						HashMap map = cachedHourlyUnit.getHostsMap();
						if (map != null) {
							map.putAll(hourlyUnit.getHostsMap());
						}
					}
				}
				if (minutesUnit != null && minutesUnit.getHostsMap() != null && cacheResults.getMinutesComputationResults() != null) {
					DashboardDataUnit cachedMinutesUnit = cacheResults.getMinutesComputationResults();

					synchronized (cachedMinutesUnit) {
						HashMap map = cachedMinutesUnit.getHostsMap();
						if (map != null) {
							map.putAll(minutesUnit.getHostsMap());
						}
					}
				}
			}
		} else {
			dailyUnit = cacheResults.getDailyComputationResults();
			hourlyUnit = cacheResults.getHourlyComputationResults();
			minutesUnit = cacheResults.getMinutesComputationResults();

			long startTime;
			long endTime;
			long unitStep;
			if (dailyUnit != null) {
				startTime = dailyUnit.getStartTime();
				endTime = dailyUnit.getEndTime();
				unitStep = dailyUnit.getStep();
				if (startDayTime < startTime) {
					startTime = startDayTime;
				}
				if (endDayTime > endTime) {
					endTime = endDayTime;
				}
				updateHostComputationResults(dailyUnit, hostCompResults, host, measurementType, startTime, endTime, unitStep);
			}
			if (hourlyUnit != null) {
				startTime = hourlyUnit.getStartTime();
				endTime = hourlyUnit.getEndTime();
				unitStep = hourlyUnit.getStep();
				if (endDayTime < startTime) {
					startTime = endDayTime;
				}
				if (endHourTime > endTime) {
					endTime = endHourTime;
				}
				updateHostComputationResults(hourlyUnit, hostCompResults, host, measurementType, startTime, endTime, unitStep);
			}
			if (minutesUnit != null) {
				startTime = minutesUnit.getStartTime();
				endTime = minutesUnit.getEndTime();
				unitStep = minutesUnit.getStep();
				if (endHourTime < startTime) {
					startTime = endHourTime;
				}
				if (endMinuteTime > endTime) {
					endTime = endMinuteTime;
				}
				updateHostComputationResults(minutesUnit, hostCompResults, host, measurementType, startTime, endTime, unitStep);
			}
		}
		if (resultStart < cacheResults.getStartTime()) {
			cacheResults.setStartTime(resultStart);
		}
		if (resultEnd > cacheResults.getEndTime()) {
			cacheResults.setEndTime(resultEnd);
		}
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster() && query == null) {
			lastUpdateCache = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
			currentUpdateCache = System.currentTimeMillis();
		}
	}

	/**
	 * Cached host entries are MultiHostComputationResults keyed by host, with each aggregated
	 * interval added as a member. The host map's own lock guards get and put, unlike the unit lock
	 * used for logs. Nothing is done without a host name.
	 */
	protected void updateHostComputationResults(DashboardDataUnit unit, ComputationResults hostCompResults, String host, String measurementType, long startTime, long endTime, long unitSteps) {
		if (hostCompResults == null || hostCompResults.isEmpty()) {
			return;
		}

		if (host == null) {
			return;
		}

		HashMap hostsMap = null;
		synchronized (unit) {
			hostsMap = unit.getHostsMap();
		}
		ComputationResults unitResults = null;
		synchronized (hostsMap) {
			unitResults = (ComputationResults) hostsMap.get(host);
		}

		String aggType = "hourly";
		if (unitSteps == DateUtil.DAY) {
			aggType = "daily";
		}

		long resultsStartTime = hostCompResults.getStartTime();
		long resultsEndTime = hostCompResults.getEndTime();

		if (resultsStartTime <= endTime && resultsEndTime >= startTime) {
			List aggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(resultsStartTime, resultsEndTime, aggType);
			if (aggTypeIntervals != null && aggTypeIntervals.size() > 0) {
				long[] interval = null;
				ComputationResults compResultsAgg = null;

				for (int j = 0; j < aggTypeIntervals.size(); j++) {
					interval = (long[]) aggTypeIntervals.get(j);
					if (interval[1] - interval[0] > 1) {
						if (interval[1] % 1000 == 0) {
							interval[1] -= 1;
						}
						compResultsAgg = getCompResultsAgg(hostCompResults, interval[0], interval[1], unitSteps, false);
						// The first interval for an unknown host creates the container, copying
						// steps, bounds and times from that interval.
						if (unitResults == null && compResultsAgg != null) {
							unitResults = new MultiHostComputationResults();
							unitResults.setId(host);
							unitResults.setName(host);
							unitResults.setType("Host");
							unitResults.setSteps(compResultsAgg.getSteps());
							unitResults.setStartTime(compResultsAgg.getStartTime());
							unitResults.setEndTime(compResultsAgg.getEndTime());
							unitResults.setExecutionTime(compResultsAgg.getExecutionTime());
							unitResults.setDataReadTime(compResultsAgg.getDataReadTime());
							((MultiHostComputationResults) unitResults).addMemeberResult(compResultsAgg, true, true);
						} else if (compResultsAgg != null) {
							// An existing entry that is not a MultiHostComputationResults receives
							// no new intervals.
							if (unitResults instanceof MultiHostComputationResults) {
								MultiHostComputationResults unitMultiHostResults = (MultiHostComputationResults) unitResults;
								ComputationResults unitHostCompResults = unitMultiHostResults.getMemberById(compResultsAgg.getId());
								if (unitHostCompResults != null) {
									unitHostCompResults = unitHostCompResults.mergeResults(new ComputationResults[] { compResultsAgg }, true, true);
								} else {
									unitHostCompResults = compResultsAgg;
								}
								unitMultiHostResults.addMemeberResult(compResultsAgg, true, true);
							}
						}
					}
				}
				// updateData runs on the entry before it is stored.
				synchronized (hostsMap) {
					if (unitResults != null) {
						unitResults.updateData();
						hostsMap.put(host, unitResults);
					}
				}
			}
		}
		// The unit's range is widened under its lock even when nothing was merged.
		synchronized (unit) {
			if (startTime < unit.getStartTime()) {
				unit.setStartTime(startTime);
			}
			if (endTime > unit.getEndTime()) {
				unit.setEndTime(endTime);
			}
		}
	}

	/**
	 * Loads both logs and hosts for the members, with no host set and no dashboard query.
	 */
	protected void loadAllLogsComputationResults(DashboardDataUnit unit, HashSet members, UserContext userContext) {
		loadAllLogsComputationResults(unit, members, null, userContext, ALL_LOAD_TYPE, null);
	}

	/**
	 * Runs one report query over the unit's range and fills its log map, host map, or both, as
	 * loadType selects. The logs block runs first because the host load with a search term reads
	 * the log map just filled. A unit with start and end both 0 is loaded without a time cut.
	 */
	protected void loadAllLogsComputationResults(DashboardDataUnit unit, HashSet members, HashSet hosts, UserContext userContext, int loadType, DashboardDataQuery dataQuery) {
		boolean timeFilterUsed = !(unit.getStartTime() == 0 && unit.getEndTime() == 0);
		HealthReportRuntimeQuery query = createReportRuntimeQuery(unit.getStartTime(), unit.getEndTime(), members, hosts, unit.getSearchTerm(), unit.getComputationExecutionId());
		query.setType(1);
		// The query's steps are replaced by the unit's step, overriding the value derived by
		// createReportRuntimeQuery.
		query.setSteps(unit.getStep());
		query.setCreateEmptyResult(true);
		if (unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0) {
			query.setTruncate(false);
		}
		query.setSummaryReadOnly(true);
		// Load-all data disables both truncation and summary-only reading.
		if (dataQuery != null && dataQuery.isLoadAllData()) {
			query.setTruncate(false);
			query.setSummaryReadOnly(false);
		}

		String computationExecutionId = unit.getComputationExecutionId();

		if ((loadType & LOGS_LOAD_TYPE) > 0) {
			List results = ComputationResultsHelper.createLogsResults(userContext, query);
			ComputationResults result = null;
			HashMap logsMap = new HashMap();
			if (results != null) {
				long maxSteps = 0;
				// Results are walked from last to first, so for duplicate ids the entry with the
				// lowest index is put last and wins.
				for (int i = results.size() - 1; i >= 0; i--) {
					result = (ComputationResults) results.get(i);
					// Results for a computation execution are capped at DashboardAlertsManager's
					// problem limit, and they are not cut to the unit range.
					if (computationExecutionId != null && computationExecutionId.length() > 0) {
						result.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
					}
					result.updateData(false);
					if (result.getSteps() > maxSteps) {
						maxSteps = result.getSteps();
					}
					if (timeFilterUsed && (computationExecutionId == null || computationExecutionId.length() == 0)) {
						result = result.getResultsByTime(unit.getStartTime(), unit.getEndTime(), false, true);
					}
					if (result != null) {
						// With a non-empty search term, logs without problems are left out of the
						// map.
						boolean ignoreEmptyProblems = unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0;
						if (!ignoreEmptyProblems || (result.getTotalProblems() != 0)) {
							logsMap.put(result.getId(), result);
						}
					}
				}
			}
			unit.setLogsMap(logsMap);
		}
		// With a search term, hosts get a date-only filter and are limited to the logs that
		// matched it; when no log matched, no host load runs.
		if ((loadType & HOSTS_LOAD_TYPE) > 0) {
			boolean getHosts = true;
			if (unit.getSearchTerm() != null && unit.getSearchTerm().length() > 0) {
				FilterCollection col = createReportRuntimeQueryFilter(unit.getStartTime(), unit.getEndTime(), null);
				if (col != null) {
					query.setFc(col);
				}
				HashSet set = new HashSet();
				HashMap logsMap = unit.getLogsMap();
				if (logsMap != null && logsMap.size() > 0) {
					set.addAll(logsMap.keySet());
					query.setMembers(set);
					query.setHosts(null);
				} else {
					getHosts = false;
				}
			}
			query.setTruncate(false);
			List results = getHosts ? ComputationResultsHelper.createHostsResults(userContext, query) : null;
			ComputationResults result = null;
			HashMap hostsMap = new HashMap();
			if (results != null) {
				long maxSteps = 0;

				for (int i = results.size() - 1; i >= 0; i--) {
					result = (ComputationResults) results.get(i);

					// Host results without an id are skipped.
					if (result.getId() != null) {
						if (computationExecutionId != null && computationExecutionId.length() > 0) {
							result.setMaxNumberOfTopResults(DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL);
						}

						result.updateData(false);
						if (result.getSteps() > maxSteps) {
							maxSteps = result.getSteps();
						}
						if (timeFilterUsed && (computationExecutionId == null || computationExecutionId.length() == 0)) {
							result = result.getResultsByTime(unit.getStartTime(), unit.getEndTime(), false, true);
						}
						if (result != null) {
							hostsMap.put(result.getId(), result);
						}
					}
				}
			}
			unit.setHostsMap(hostsMap);
		}
	}

	/**
	 * Builds the date and search filters and sets steps derived from the range; callers that need
	 * another bucket size replace the steps afterwards.
	 */
	public static HealthReportRuntimeQuery createReportRuntimeQuery(long startTime, long endTime, HashSet members, HashSet hosts, String searchTerm, String computationExecutionId) {
		FilterCollection col = createReportRuntimeQueryFilter(startTime, endTime, searchTerm);
		HealthReportRuntimeQuery query = new HealthReportRuntimeQuery();
		query.setFc(col);
		long steps = ReportHelper.getSteps(startTime, endTime);
		query.setSteps(steps);
		query.setMembers(members);
		query.setHosts(hosts);
		query.setComputationExecutionId(computationExecutionId);
		return query;
	}

	/**
	 * Returns null when neither bound is positive and there is no search term. A positive end
	 * alone still sets the minimum date, which is then epoch 0, and the maximum date is set only
	 * for a positive end. The string filter joins the date collection when there is one.
	 */
	public static FilterCollection createReportRuntimeQueryFilter(long startTime, long endTime, String searchTerm) {
		FilterCollection col = null;

		if (startTime > 0 || endTime > 0) {
			col = new FilterCollection();
			col.setId("timeFilterFc");
			col.setName("Date Filter");
			DateFilter dateFilter = new DateFilter();
			dateFilter.setMinDate(new Date(startTime));
			if (endTime > 0) {
				dateFilter.setMaxDate(new Date(endTime));
			}
			col.addFilter(dateFilter);
		}
		if (searchTerm != null && searchTerm.length() > 0) {
			if (col == null) {
				col = new FilterCollection();
				col.setId("stringFilterFc");
				col.setName("String Filter");
			}
			StringFilter stringFilter = new StringFilter();
			FilterField field = new FilterField();
			field.setEntry(searchTerm);
			stringFilter.addField(field);
			stringFilter.setForColumns(new int[] { 3 });
			col.addFilter(stringFilter);
		}
		return col;
	}

	public DashboardDataConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(DashboardDataConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Removes the id from the daily and hourly log maps of a clone of the snapshot and publishes
	 * that clone; minutes and host maps are not touched.
	 */
	public synchronized void removeObjectFromCache(String objectId, String objectType) {
		DashboardCacheResults tmpCacheResults = cacheResults;
		if (tmpCacheResults == null) {
			return;
		}

		tmpCacheResults = (DashboardCacheResults) tmpCacheResults.clone();

		DashboardDataUnit unit = tmpCacheResults.getDailyComputationResults();
		if (unit != null) {
			unit.getLogsMap().remove(objectId);
		}

		unit = tmpCacheResults.getHourlyComputationResults();
		if (unit != null) {
			unit.getLogsMap().remove(objectId);
		}

		cacheResults = tmpCacheResults;
	}

	/**
	 * Reports a refresh only when the caller had a timestamp (not -1) and the current one is
	 * strictly newer, and returns the current timestamp for the next call. Previous 1000 and
	 * current 1500 give true; previous -1 gives false with 1500.
	 */
	public NeedToRefreshWrapper needToResfresh(long previousLastMonitorExecutionTimestamp) {
		NeedToRefreshWrapper needToRefreshWrapper = new NeedToRefreshWrapper();
		long lastMonitorExecutionTimestamp = ComputationExecutionManager.getInstance().getLastMonitorExecutionTimestamp();
		boolean needToRefresh = previousLastMonitorExecutionTimestamp != -1 && lastMonitorExecutionTimestamp > previousLastMonitorExecutionTimestamp;
		needToRefreshWrapper.setNeedToRefresh(needToRefresh);
		needToRefreshWrapper.setLastMonitorExecutionTimestamp(lastMonitorExecutionTimestamp);
		return needToRefreshWrapper;
	}

	public class NeedToRefreshWrapper {
		boolean needToRefresh;
		long lastMonitorExecutionTimestamp;

		public boolean isNeedToRefresh() {
			return needToRefresh;
		}

		public void setNeedToRefresh(boolean needToRefresh) {
			this.needToRefresh = needToRefresh;
		}

		public long getLastMonitorExecutionTimestamp() {
			return lastMonitorExecutionTimestamp;
		}

		public void setLastMonitorExecutionTimestamp(long lastMonitorExecutionTimestamp) {
			this.lastMonitorExecutionTimestamp = lastMonitorExecutionTimestamp;
		}
	}

	/**
	 * Tells whether a request start lies inside the tier its steps would select. It is false with
	 * no snapshot, zero bounds or a start before the snapshot. It is true when no tier branch
	 * matches, for example steps under a minute. With steps of one hour and an hourly unit [1000,
	 * 5000], a start of 2000 gives true.
	 */
	public boolean hasCachedResults(long startTime, long endTime, long steps) {
		boolean result = true;
		DashboardCacheResults cacheResults = this.cacheResults;
		if (cacheResults == null || cacheResults.getStartTime() == 0 || cacheResults.getEndTime() == 0) {
			return false;
		}
		DashboardDataUnit dailyUnit = cacheResults.dailyComputationResults;
		DashboardDataUnit hourlyUnit = cacheResults.hourlyComputationResults;
		DashboardDataUnit minutesUnit = cacheResults.minutesComputationResults;
		if (startTime >= cacheResults.getStartTime()) {
			if (steps >= DateUtil.DAY && dailyUnit != null && dailyUnit.getStartTime() > 0 && dailyUnit.getEndTime() > 0 && (startTime >= dailyUnit.getStartTime() || endTime >= dailyUnit.getStartTime()) && startTime < dailyUnit.getEndTime()) {
				if (startTime < dailyUnit.getStartTime()) {
					result = false;
				}
			} else if (steps >= DateUtil.HOUR && hourlyUnit != null && hourlyUnit.getStartTime() > 0 && hourlyUnit.getEndTime() > 0 && (startTime >= hourlyUnit.getStartTime() || endTime >= hourlyUnit.getStartTime()) && startTime < hourlyUnit.getEndTime()) {
				if (startTime < hourlyUnit.getStartTime()) {
					result = false;
				}
			} else if (steps >= DateUtil.MINUTE && minutesUnit != null && (hourlyUnit == null || (hourlyUnit.getStartTime() > 0 && hourlyUnit.getEndTime() > 0)) && minutesUnit.getStartTime() > 0 && minutesUnit.getEndTime() > 0 && (startTime >= minutesUnit.getStartTime() || endTime >= minutesUnit.getStartTime()) && startTime < minutesUnit.getStartTime()) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}
