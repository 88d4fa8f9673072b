/*
 * Scopes an inner query filter to a set of log sources named by prefixed strings such as host.x,
 * folder.x, apptag.x, logtype.x, system.x or a bare log name. updateSources turns each name into
 * member ids. It builds one lookup map per kind and passes it to a pair of helpers: add*Sources
 * finds the matching map keys, and add*Source collects the ids behind a key, keeping only indexed,
 * non-MergeLog members. getSourcesQueries intersects those ids with the request's members,
 * delegates to the inner filter and fills in per-source queries, optionally adding a virtual host
 * clause. The sources, ignoreSources, emptySources and sourcesTypes fields are shared across
 * calls, and updateSources must run before sources is read.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.eye.tagging.ZalmeRioTag;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Wraps a single inner filter and adds an "IN source list" restriction. Record matching, search
 * terms, mark filters and updates are passed to the inner filter, while source resolution and
 * per-source query building happen here.
 */
public class SourceQueryFilter extends AbstractQueryFilter {
	
	private static final long serialVersionUID = 3513776130908129337L;

	/**
	 * Source names as given to setSourceNames, trimmed. A name without a known prefix gets the
	 * defaultSearchContext prefix in getSourceName before it is resolved.
	 */
	protected String[] sourceNames = null;

	/**
	 * Member ids resolved from sourceNames, rebuilt on each updateSources call while sourceNames
	 * is non-null. Within one call the shared sourcesIds set keeps each id from being added twice.
	 */
	protected ArrayList sources = null;

	/**
	 * Inner filter whose query is limited to the resolved sources. When it is null,
	 * getSourcesQueries returns null and isRecordAccepted rejects every record.
	 */
	protected AbstractQueryFilter filter = null;
	
	/**
	 * Raw source names that resolved to nothing. Names are only added, never removed in this
	 * class, so entries from earlier updateSources calls stay.
	 */
	protected HashSet ignoreSources = new HashSet();
	
	/**
	 * Source names recorded when the inner filter's response had no optional filter, no ignored
	 * sources and no per-source queries. It only grows.
	 */
	protected HashSet emptySources = new HashSet();

	/**
	 * Entries of the form kind.key for every map key matched. host and server names are both
	 * stored as "host.", all four app-style prefixes as "apptag.", and logtype and sourcetype as
	 * "logtype.". Plain log matches are not recorded.
	 */
	protected HashSet sourcesTypes = new HashSet();

	/**
	 * When true, getSourcesQueries skips source resolution and returns the inner filter's response
	 * unchanged.
	 */
	protected boolean ignoreCurrentSources = false;

	/**
	 * When true, folder resolution adds the folder ids themselves and asks getAllChildren with
	 * false instead of true.
	 */
	protected boolean addFolders = false;
	
	/**
	 * Prefix put in front of unprefixed source names, "log" unless configured. It is read once
	 * when the object is created.
	 */
	protected String defaultSearchContext = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.defaultSearchContext", "log");
	
	protected String virtualHostColName = HostsManager.getVirtualColumnName();

	/**
	 * Virtual-host handling runs only when this flag and HostsManager.isVirtualHostEnabled() are
	 * both true.
	 */
	protected boolean virtualQuerySourcesEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.querySourcesEnabled", false);
	
	/**
	 * Returns null when there is no inner filter.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (filter != null) {
			result = filter.getFilterEntriesAsSearchTerm();
		}
		return result;
	}

	public List getMarkFilters() {
		if (filter != null) {
			return filter.getMarkFilters();
		}
		return null;
	}

	/**
	 * Appends the inner filter's entries to the list returned by the base class, so the result
	 * holds both levels.
	 */
	public List getQueryFilters() {
		List result = super.getQueryFilters();
		List filterResult = (filter != null) ? filter.getQueryFilters() : null;
		if (filterResult != null)
			result.addAll(filterResult);
		return result;
	}

	public void update() {
		if (filter != null)
			filter.update();
	}

	/**
	 * Builds per-source queries for the request. It first records virtual-host info, then resolves
	 * sourceNames to ids, narrows them to the request's members and asks the inner filter. Finally
	 * it gives every narrowed id that still lacks a query the shared query. request.getMembers()
	 * must be non-null, since its size is read without a check.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		QueryFilterSourcesInfo queryFilterSourcesInfo = null;
		// Virtual-host setup. The info is marked as host or server sourced, and the source names
		// are recorded so that updateQueryWithVirtualHost can later add a host clause.
		if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled()) {
			queryFilterSourcesInfo = request.getQueryFilterSourcesInfo();
			if (queryFilterSourcesInfo == null) {
				queryFilterSourcesInfo = new QueryFilterSourcesInfo();
			}
			// query here is the inherited field, because the local of the same name is declared
			// further down. It counts as host or server sourced when it mentions "host." or
			// "server." but not the virtual column name.
			if (!queryFilterSourcesInfo.isSourceHostOrServer() && query != null && (query.contains("host.") || query.contains("server."))
					&& !query.contains(virtualHostColName)) {
				queryFilterSourcesInfo.setSourceHostOrServer(true);
			}
			// Only the first source name is checked for the prefix, but all names are stored. For
			// example, {"host.web1","log.app"} stores both, and later only web1 is used, because
			// updateQueryWithVirtualHost skips the other prefixes.
			if (queryFilterSourcesInfo.isSourceHostOrServer() && ArrayUtils.isNotEmpty(sourceNames)
					&& (sourceNames[0].startsWith("host.") || sourceNames[0].startsWith("server."))) {
				queryFilterSourcesInfo.setHostServerSourceNames(new HashSet<String>(Arrays.asList(sourceNames)));
			}
			// Stored back on the request so the inner filter, which receives a clone of this
			// request, sees the same info.
			request.setQueryFilterSourcesInfo(queryFilterSourcesInfo);
		}
		// Bypass: nothing is resolved, so sources, ignoreSources and emptySources are left as they
		// were.
		if (ignoreCurrentSources) {
			if (filter != null)
				return filter.getSourcesQueries(request);
			else
				return null;
		}

		// Re-resolves the names on every call. The argument is not used by updateSources.
		updateSources(request.getMembers());

		// Resolved ids, narrowed to the request's members when there are any. For example, sources
		// [a,b,c] with members {b,c,d} gives {b,c}, and with no members it gives {a,b,c}.
		HashSet set = new HashSet();
		if (sources != null) {
			set.addAll(sources);
		}

		if (request.getMembers().size() > 0)
			set.retainAll(request.getMembers());

		// The request is cloned before setMembers, so the caller's request keeps its own member
		// set and only the inner filter sees the narrowed one.
		request = (QueryFilterSourcesRequest) request.clone();
		request.setMembers(set);
		// No overlap between the resolved ids and the members. The response carries only the
		// ignored names and the usingSources flag, with no source queries.
		if (set.size() == 0) {
			QueryFilterSourcesResponse result = new QueryFilterSourcesResponse();
			result.addIgnoreSources(ignoreSources);
			result.setUsingSources(true);
			return result;
		}

		if (filter != null) {
			QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
			if (res != null) {
				// The inner filter gave back nothing usable, so every configured name is recorded
				// as empty.
				if (!res.isHasOptFilter() && res.getIgnoreSources().isEmpty() && res.getSourcesToQueries().isEmpty() && sourceNames != null) {
					for (int i = 0; i < sourceNames.length; i++) {
						emptySources.add(sourceNames[i]);
					}
				}
				res.addIgnoreSources(ignoreSources);
				res.addEmptySources(emptySources);
				res.setUsingSources(true);
				// The filling-in steps below need the resolved id list, so they are skipped when
				// nothing was resolved.
				if (sources != null) {
					String query = res.getAllQuery();
					Set responseSources = res.getSourcesToQueries().keySet();
					// Adds the virtual-host clause to each per-source query. Calling put on an
					// existing key only replaces the value, so the key set being iterated does not
					// change.
					if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled() && queryFilterSourcesInfo != null && queryFilterSourcesInfo.isSourceHostOrServer()
							&& responseSources != null && responseSources.size() > 0) {
						HashMap<String, String> sourcesToQueries = res.getSourcesToQueries();
						for (String id : sourcesToQueries.keySet()) {
							String value = sourcesToQueries.get(id);
							String newVal = updateQueryWithVirtualHost(value, queryFilterSourcesInfo);
							if (newVal != value) {
								sourcesToQueries.put(id, newVal);
							}
						}
					}
					// Ids in the narrowed set that the inner response left without their own query
					// get the shared query. This happens only when the response covers fewer ids
					// than were resolved. For example, sources [a,b,c] with a response for {a}
					// gives b and c the all-query.
					if (query != null && query.length() > 0 && responseSources != null && responseSources.size() < sources.size()) {
						query = updateQueryWithVirtualHost(query, queryFilterSourcesInfo);
						if (query != null && query.length() > 0) {
							for (Object source : sources) {
								String id = (String) source;
								if (set.contains(id) && !responseSources.contains(id))
									res.addSource(id, query);
							}
						}
					} else if (responseSources != null && responseSources.size() > 0) {
					}
				}
				// The shared query has been spread over the per-source entries, so the returned
				// response carries only those entries.
				res.setAllQuery(null);
				return res;
			} else {
				// Inner filter returned no response. Every narrowed id gets the inner filter's
				// text, with the virtual-host clause where it applies. emptySources is not added
				// on this path.
				QueryFilterSourcesResponse res = new QueryFilterSourcesResponse();
				res.addIgnoreSources(ignoreSources);
				if (sources != null) {
					String query = filter.toString();
					query = updateQueryWithVirtualHost(query, queryFilterSourcesInfo);
					for (Object source : sources) {
						String id = (String) source;
						if (set.contains(id))
							res.addSource(id, query);
					}
				}

				res.setUsingSources(true);
				return res;
			}
		} else
			return null;
	}

	/**
	 * Adds a virtual-host condition built from the recorded host. and server. names, with their
	 * prefixes removed and joined with " or " in the set's iteration order. With column C, names
	 * {"host.web1","server.db2"} and query "error", the result is "(error) AND C = (web1 or db2)".
	 * An empty query gives "C = (web1 or db2)". The query is returned unchanged when the feature
	 * is off or no such names exist.
	 */
	protected String updateQueryWithVirtualHost(String query, QueryFilterSourcesInfo queryFilterSourcesInfo) {
		if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled() && queryFilterSourcesInfo != null && queryFilterSourcesInfo.isSourceHostOrServer()) {
			Set<String> setSources = queryFilterSourcesInfo.getHostServerSourceNames();
			if (setSources != null) {
				StringJoiner sj = new StringJoiner(" or ");
				for (String sourceName : setSources) {
					if (sourceName.startsWith("host.")) {
						sj.add(sourceName.substring("host.".length()));
					} else if (sourceName.startsWith("server.")) {
						sj.add(sourceName.substring("server.".length()));
					}
				}
				String relevantHostNames = sj.toString();
				if (relevantHostNames.length() > 0) {
					if (StringUtil.isNotEmpty(query)) {
						query = "(" + query + ") AND " + virtualHostColName + " = (" + relevantHostNames + ")";
					} else {
						query = virtualHostColName + " = (" + relevantHostNames + ")";
					}
				}
			}
		}
		return query;
	}

	/**
	 * Resolves every source name into member ids. Each lookup map is built at most once per call
	 * and only when a name needs it. All names share the sourcesIds set, so an id reached by two
	 * names is listed once. A name counts as resolved if it added ids or matched an entry whose
	 * ids were all filtered out or already present. Otherwise the raw name goes to ignoreSources.
	 * When sourceNames is null, sources keeps its old value.
	 */
	protected void updateSources(Set filterMembers) {
		if (sourceNames != null) {
			sources = new ArrayList();
			HashMap logsMap = null;
			HashMap foldersMap = null;
			HashMap hostsMap = null;
			HashMap appsMap = null;
			HashMap logTypes = null;
			HashMap systemsMap = null;

			HashSet sourcesIds = new HashSet();
			for (int i = 0; i < sourceNames.length; i++) {
				String sourceName = getSourceName(sourceNames[i], defaultSearchContext);
				// The prefix is matched on a lowercase copy, but the rest is cut from the original
				// string. For example, "Host.Web1" gives "Web1", and the add methods then
				// lowercase it unless it is a bracketed regex.
				String sourceNameLowerCase = sourceName.toLowerCase();
				ArrayList tmpSources = new ArrayList();
				boolean checkSources = true;
				boolean tmpHasSources = false;
				if (sourceNameLowerCase.startsWith("folder.")) {
					// Each substring length equals its prefix length: 7 for "folder.", 5 for
					// "host.", 12 for "application." and so on.
					sourceName = sourceName.substring(7);
					if (foldersMap == null) {
						foldersMap = createFoldersMap();
					}
					tmpHasSources = addFoldersSources(tmpSources, sourcesIds, foldersMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("host.")) {
					sourceName = sourceName.substring(5);
					if (hostsMap == null) {
						hostsMap = createHostsMap();
					}
					tmpHasSources = addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("server.")) {
					sourceName = sourceName.substring(7);
					if (hostsMap == null) {
						hostsMap = createHostsMap();
					}
					tmpHasSources = addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("app.")) {
					sourceName = sourceName.substring(4);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("application.")) {
					sourceName = sourceName.substring(12);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("meta.")) {
					sourceName = sourceName.substring(5);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("apptag.")) {
					sourceName = sourceName.substring(7);
					if (appsMap == null) {
						appsMap = createAppsMap();
					}
					tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
				} else if (sourceNameLowerCase.startsWith("logtype.")) {
					sourceName = sourceName.substring(8);
					if (logTypes == null) {
						logTypes = createLogsTypesMap();
					}
					tmpHasSources = addLogTypesSources(tmpSources, sourcesIds, logTypes, sourceName);
				} else if (sourceNameLowerCase.startsWith("sourcetype.")) {
					sourceName = sourceName.substring(11);
					if (logTypes == null) {
						logTypes = createLogsTypesMap();
					}
					tmpHasSources = addLogTypesSources(tmpSources, sourcesIds, logTypes, sourceName);
				} else if (sourceNameLowerCase.startsWith("system.")) {
					sourceName = sourceName.substring(7);
					if (systemsMap == null) {
						systemsMap = createSystemsMap();
					}
					tmpHasSources = addSystemsSources(tmpSources, sourcesIds, systemsMap, sourceName);
				} else {
					if (sourceNameLowerCase.startsWith("log.")) {
						sourceName = sourceName.substring(4);
					}
					if (logsMap == null) {
						logsMap = createLogsMap();
					}
					// The return value is not kept here, so a log name counts as resolved only
					// when it added new ids.
					addLogsSources(tmpSources, sourcesIds, logsMap, sourceName);
				}

				if ((tmpSources != null && !tmpSources.isEmpty()) || (checkSources && tmpHasSources)) {
					sources.addAll(tmpSources);
				} else {
					ignoreSources.add(sourceNames[i]);
				}
			}
		}
	}

	/**
	 * Adds the default context to names that have no known prefix. For example, "web1" with "log"
	 * gives "log.web1". The prefix check is case-sensitive, so "HOST.web1" becomes "log.HOST.web1"
	 * and is then treated as a log name. A null or empty name is returned as is. If the default
	 * context is null or empty, that default itself is returned.
	 */
	protected static String getSourceName(String sourceName, String defaultSearchContext) {
		if (sourceName == null || sourceName.length() == 0) {
			return sourceName;
		}
		if ((sourceName.startsWith("folder.") || sourceName.startsWith("host.") || sourceName.startsWith("server.") || sourceName.startsWith("app.") || sourceName.startsWith("application.")
				|| sourceName.startsWith("meta.") || sourceName.startsWith("apptag.") || sourceName.startsWith("logtype.") || sourceName.startsWith("sourcetype.")
				|| sourceName.startsWith("system.") || sourceName.startsWith("log."))) {
			return sourceName;
		}
		if (defaultSearchContext != null && defaultSearchContext.length() > 0) {
			return defaultSearchContext + "." + sourceName;
		}
		return defaultSearchContext;
	}

	/**
	 * Maps each lowercased log name to its ModuleMember, or to an ArrayList of them when several
	 * members share a name. Only indexed, non-MergeLog members are included. An exception is
	 * logged and whatever was built up to that point is returned.
	 */
	protected HashMap createLogsMap() {
		ModuleMember[] members = null;
		HashMap logsMap = new HashMap();
		try {
			members = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
			if (members != null) {
				for (int j = 0; j < members.length; j++) {
					ModuleMember moduleMember = members[j];
					if (moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) {
						String name = moduleMember.getName().toLowerCase();
						Object obj = logsMap.get(name);
						if (obj == null)
							logsMap.put(name, moduleMember);
						else {
							ArrayList list = null;
							if (obj instanceof ModuleMember) {
								list = new ArrayList();
								list.add(obj);
								logsMap.put(name, list);
							} else
								list = (ArrayList) obj;

							list.add(moduleMember);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all folder ids", e);
		}
		return logsMap;
	}

	/**
	 * Matching rules: a name "[regex]" longer than two characters is used as a case-sensitive
	 * regex. Otherwise the name is lowercased, and if it holds * or ? it is escaped and turned
	 * into a pattern. If the pattern fails to compile, pat stays null and the name is tried as an
	 * exact key. Patterns use matches(), so the whole key must match.
	 */
	protected boolean addLogsSources(ArrayList sources, Set set, HashMap logsMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);

			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				// Turns a backslash-escaped * or ? into .* or .?, so "?" means zero or one
				// character.
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		// A name containing "->" after its first character is treated as a path under "Root" and
		// resolved on its own, ahead of any pattern. Lookup errors leave hasSources false.
		if (sourceName.indexOf("->") > 0) {
			try {
				ModuleMember member = SiteManagment.getInstance().getPathMember(userContext, "Root->" + sourceName);
				if (member != null) {
					HashMap tmpMap = new HashMap();
					tmpMap.put(sourceName, member);
					hasSources = addLogSource(sources, set, tmpMap, sourceName);
				}
			} catch (Exception e) {
			}
		} else if (pat != null) {
			Iterator iterator = logsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addLogSource(sources, set, logsMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && logsMap.containsKey(sourceName)) {
			hasSources = addLogSource(sources, set, logsMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * Returns true whenever the key has an entry, even if all of its ids were already in set. The
	 * list and the set are always updated together so they stay in step.
	 */
	protected boolean addLogSource(ArrayList sources, Set set, HashMap logsMap, String sourceName) {
		boolean hasSources = false;
		Object obj = logsMap.get(sourceName);
		if (obj instanceof ModuleMember) {
			String id = ((ModuleMember) obj).getId();
			hasSources = true;
			if (!set.contains(id)) {
				sources.add(id);
				set.add(id);
			}
		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				ModuleMember member = (ModuleMember) list.get(i);
				String id = member.getId();
				hasSources = true;
				if (!set.contains(id)) {
					sources.add(id);
					set.add(id);
				}
			}
		}
		return hasSources;
	}

	/**
	 * Same layout as createLogsMap: a lowercased module name maps to the Module, or to an
	 * ArrayList of them when names collide.
	 */
	protected HashMap createFoldersMap() {
		Module[] modules = null;

		HashMap foldersMap = new HashMap();
		try {
			modules = SiteManagment.getInstance().getAllModules();
			if (modules != null) {
				for (int j = 0; j < modules.length; j++) {
					Module mod = modules[j];
					String name = mod.getName().toLowerCase();
					Object obj = foldersMap.get(name);
					if (obj == null)
						foldersMap.put(name, mod);
					else {
						ArrayList list = null;
						if (obj instanceof Module) {
							list = new ArrayList();
							list.add(obj);
							foldersMap.put(name, list);
						} else
							list = (ArrayList) obj;

						list.add(mod);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all log ids", e);
		}
		return foldersMap;
	}

	/**
	 * Uses the same bracket, wildcard and "->" path rules as addLogsSources, applied to folder
	 * names.
	 */
	protected boolean addFoldersSources(ArrayList sources, Set set, HashMap foldersMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);
			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		if (sourceName.indexOf("->") > 0) {
			try {
				ModuleMember member = SiteManagment.getInstance().getPathMember(userContext, "Root->" + sourceName);
				if (member != null) {
					HashMap tmpMap = new HashMap();
					tmpMap.put(sourceName, member);
					hasSources = addFolderSource(sources, set, tmpMap, sourceName);
				}
			} catch (Exception e) {
			}
		} else if (pat != null) {
			Iterator iterator = foldersMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addFolderSource(sources, set, foldersMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && foldersMap.containsKey(sourceName)) {
			hasSources = addFolderSource(sources, set, foldersMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * Collects the children of every module under the key. An id is kept if it is an indexed
	 * non-MergeLog member or has type "Module". hasSources becomes true as soon as any child id
	 * exists, even one that is filtered out. A failed member lookup is logged for that id only,
	 * and the loop goes on.
	 */
	protected boolean addFolderSource(ArrayList sources, Set set, HashMap folderMap, String sourceName) {
		boolean hasSources = false;
		sourcesTypes.add("folder." + sourceName);
		Object obj = folderMap.get(sourceName);
		HashSet logsSet = new HashSet();
		if (obj instanceof Module) {
			Module mod = (Module) obj;
			HashSet tmpSet = mod.getAllChildren(userContext, !addFolders);
			if (tmpSet != null) {
				logsSet.addAll(tmpSet);
			}
			if (addFolders) {
				logsSet.add(mod.getId());
			}
		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				Module mod = (Module) list.get(i);
				HashSet tmpSet = mod.getAllChildren(userContext, !addFolders);
				if (tmpSet != null) {
					logsSet.addAll(tmpSet);
				}
				if (addFolders) {
					logsSet.add(mod.getId());
				}
			}
		}
		SiteManagment mgt = SiteManagment.getInstance();

		for (Iterator iterator = logsSet.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			hasSources = true;
			if (set.contains(id))
				continue;
			try {
				ModuleMember moduleMember = mgt.getModuleMember(id);
				if ((moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) || moduleMember.getType().equals("Module")) {
					sources.add(id);
					set.add(id);
				}
			} catch (Exception e) {
				log.error("Failed to load log " + id + " for folder " + sourceName, e);
			}
		}

		return hasSources;
	}

	/**
	 * Without virtual hosts, each HostInfo is keyed by its lowercased host name. With them, it is
	 * keyed by every cached virtual host name of each of its logs. So one HostInfo may sit under
	 * several keys, or appear twice in one key's list. addHostSource gathers logs into a set, so
	 * those duplicates collapse.
	 */
	protected HashMap createHostsMap() {
		HashMap hostsMap = new HashMap();
		try {
			HostsManager hostsMgr = HostsManager.getInstance();
			HostInfo[] hosts = HostsManager.getInstance().getAllHostInfos();
			if (hosts != null) {
				for (HostInfo hostInfo : hosts) {
					String name = hostInfo.getHost().toLowerCase();
					if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled()) {
						ArrayList logIds = hostInfo.getLogIds();
						if (logIds != null) {
							for (Object logId : logIds) {
								VirtualHostWrapper virtualHostWrapper = hostsMgr.getCachedHostsForLog(String.valueOf(logId));
								if (virtualHostWrapper != null) {
									Collection<String> hostNames = virtualHostWrapper.getHostNames();
									if (hostNames != null) {
										for (String hostName : hostNames) {
											hostName = hostName.toLowerCase();
											addHostToMap(hostName, hostInfo, hostsMap, hostsMgr);
										}
									}
								}
							}
						}
					} else {
						addHostToMap(name, hostInfo, hostsMap, hostsMgr);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all hosts ids", e);
		}
		return hostsMap;
	}

	/**
	 * Adds hostInfo under host, turning a single entry into a list on collision. It also keys
	 * hostInfo by each lowercased account name, skipping null names and the name equal to host.
	 * For example, host "web1" with accounts {"Web1","svc"} adds only "svc" as an extra key.
	 */
	protected void addHostToMap(String host, HostInfo hostInfo, HashMap hostsMap, HostsManager hostsMgr) {
		Object obj = hostsMap.get(host);
		if (obj == null) {
			hostsMap.put(host, hostInfo);
		} else {
			ArrayList list = null;
			if (obj instanceof HostInfo) {
				list = new ArrayList();
				list.add(obj);
				hostsMap.put(host, list);
			} else {
				list = (ArrayList) obj;
			}
			list.add(hostInfo);
		}
		String[] hostAccountsName = hostsMgr.getHostAccountsName(hostInfo);
		if (hostAccountsName != null) {
			for (String accountName : hostAccountsName) {
				if (accountName == null) {
					continue;
				}
				String hostAccountName = accountName.toLowerCase();
				if (hostAccountName.equals(host)) {
					continue;
				}
				obj = hostsMap.get(hostAccountName);
				if (obj == null) {
					hostsMap.put(hostAccountName, hostInfo);
				} else {
					ArrayList list;
					if (obj instanceof HostInfo) {
						list = new ArrayList();
						list.add(obj);
						hostsMap.put(hostAccountName, list);
					} else {
						list = (ArrayList) obj;
					}
					list.add(hostInfo);
				}
			}
		}
	}

	/**
	 * Uses the same bracket and wildcard rules as addLogsSources, but has no "->" path form.
	 */
	protected boolean addHostsSources(ArrayList sources, Set set, HashMap hostsMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);

			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		if (pat != null) {
			Iterator iterator = hostsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addHostSource(sources, set, hostsMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && hostsMap.containsKey(sourceName)) {
			hasSources = addHostSource(sources, set, hostsMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * Logs are fetched by hostInfo.getHost(), which is the real host name even when the key is a
	 * virtual or account name. Ids hidden from a non-null userContext are skipped, but they still
	 * count toward hasSources.
	 */
	protected boolean addHostSource(ArrayList sources, Set set, HashMap hostsMap, String sourceName) {
		boolean hasSources = false;
		sourcesTypes.add("host." + sourceName);
		Object obj = hostsMap.get(sourceName);
		HashSet logsSet = new HashSet();
		if (obj instanceof HostInfo) {
			HostInfo hostInfo = (HostInfo) obj;
			Set tmpSet = HostsManager.getInstance().getHostLogs(hostInfo.getHost());
			if (tmpSet != null) {
				logsSet.addAll(tmpSet);
			}
		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				HostInfo hostInfo = (HostInfo) list.get(i);
				Set tmpSet = HostsManager.getInstance().getHostLogs(hostInfo.getHost());
				if (tmpSet != null) {
					logsSet.addAll(tmpSet);
				}
			}
		}
		SiteManagment mgt = SiteManagment.getInstance();
		for (Iterator iterator = logsSet.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			hasSources = true;
			if (set.contains(id)) {
				continue;
			}
			try {
				if (userContext != null && !userContext.isModuleMemberVisible(id)) {
					continue;
				}
				ModuleMember moduleMember = mgt.getModuleMember(id);
				if (moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) {
					sources.add(id);
					set.add(id);
				}
			} catch (Exception e) {
				log.error("Failed to load log " + id + " for host " + sourceName, e);
			}
		}
		return hasSources;
	}

	/**
	 * Calls updateSourceQueries(false) before reading the metadata, then keys each item by its
	 * lowercased name. Colliding names share an ArrayList.
	 */
	protected HashMap createAppsMap() {
		HashMap appsMap = new HashMap();
		MetaData[] metaDatas = null;
		try {
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			metaDataMgr.updateSourceQueries(false);
			metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
			if (metaDatas != null) {
				for (int j = 0; j < metaDatas.length; j++) {
					MetaData meta = metaDatas[j];
					String name = meta.getName().toLowerCase();
					Object obj = appsMap.get(name);
					if (obj == null) {
						appsMap.put(name, meta);
					} else {
						ArrayList list = null;
						if (obj instanceof MetaData) {
							list = new ArrayList();
							list.add(obj);
							appsMap.put(name, list);
						} else {
							list = (ArrayList) obj;
						}
						list.add(meta);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to get all hosts ids", e);
		}
		return appsMap;
	}

	protected boolean addAppsSources(ArrayList sources, Set set, HashMap appsMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);

			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		if (pat != null) {
			Iterator iterator = appsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addAppSource(sources, set, appsMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && appsMap.containsKey(sourceName)) {
			hasSources = addAppSource(sources, set, appsMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * A single metadata item is expanded recursively through its child metadata. When several
	 * items share the name, each one contributes only its direct Log ids and the children of its
	 * modules, without visiting child metadata. Visibility, indexing and MergeLog are checked per
	 * id afterwards.
	 */
	protected boolean addAppSource(ArrayList sources, Set set, HashMap appsMap, String sourceName) {
		boolean hasSources = false;
		sourcesTypes.add("apptag." + sourceName);
		Object obj = appsMap.get(sourceName);
		HashSet logsSet = new HashSet();
		MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
		if (obj instanceof MetaData) {

			Set<String> knownAppTagAndFolderIds = new HashSet<String>();
			addAllLogsForMetadata(sourceName, (MetaData) obj, logsSet, knownAppTagAndFolderIds);

		} else if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				MetaData meta = (MetaData) list.get(i);
				String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");
				for (int j = 0; tmpArr != null && j < tmpArr.length; j++) {
					String id = tmpArr[j];
					logsSet.add(id);
				}
				tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
				for (int j = 0; tmpArr != null && j < tmpArr.length; j++) {
					try {
						Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[j]);
						HashSet tmpSet = mod.getAllChildren(null, true);
						if (tmpSet != null) {
							logsSet.addAll(tmpSet);
						}
					} catch (Exception e) {
						log.error("Failed to get load folder for " + tmpArr[j] + " with app " + sourceName, e);
					}
				}
			}
		}

		SiteManagment mgt = SiteManagment.getInstance();
		for (Iterator iterator = logsSet.iterator(); iterator.hasNext();) {
			String id = (String) iterator.next();
			if (!hasSources) {
				hasSources = true;
			}
			if (set.contains(id)) {
				continue;
			}
			try {
				if (userContext != null && !userContext.isModuleMemberVisible(id)) {
					continue;
				}
				ModuleMember moduleMember = mgt.getModuleMember(id);
				if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) {
					sources.add(id);
					set.add(id);
				}
			} catch (Exception e) {
				log.error("Failed to load log " + id + " for host " + sourceName, e);
			}
		}
		return hasSources;
	}

	/**
	 * Depth-first walk over a metadata item and its descendants. knownAppTagAndFolderIds holds
	 * both metadata and module ids across the recursion, so each is expanded once even when it is
	 * reachable several ways. For example, if A has child B and B has child A, A is visited, then
	 * B, and A is skipped.
	 */
	private void addAllLogsForMetadata(String sourceName, MetaData meta, HashSet logsSet, Set<String> knownAppTagAndFolderIds) {
		knownAppTagAndFolderIds.add(meta.getId());
		MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();

		String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");
		for (int i = 0; tmpArr != null && i < tmpArr.length; i++) {
			String id = tmpArr[i];
			logsSet.add(id);
		}
		tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
		for (int i = 0; tmpArr != null && i < tmpArr.length; i++) {
			try {
				Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[i]);
				if (mod != null && !knownAppTagAndFolderIds.contains(mod.getId())) {
					knownAppTagAndFolderIds.add(mod.getId());
					HashSet tmpSet = mod != null ? mod.getAllChildren(null, true) : null;
					if (tmpSet != null)
						logsSet.addAll(tmpSet);
				}
			} catch (Exception e) {
				log.error("Failed to get load folder for " + tmpArr[i] + " with app " + sourceName, e);
			}
		}

		Set<MetaData> childMetas = metaMgr.getMetaDataChildren(meta.getId());
		if (childMetas != null && !childMetas.isEmpty()) {
			for (MetaData childMeta : childMetas) {
				if (!knownAppTagAndFolderIds.contains(childMeta.getId())) {
					addAllLogsForMetadata(sourceName, childMeta, logsSet, knownAppTagAndFolderIds);
				}
			}
		}
	}

	/**
	 * Maps each lowercased tag key of type "SourceLogType" to its tag. If two keys differ only in
	 * case, the later one in iteration order wins.
	 */
	protected HashMap createLogsTypesMap() {
		HashMap logsTypesMap = new HashMap();
		Map<String, ZalmeRioTag> map = null;
		try {

			map = GeneralTagManager.getInstance().getTagsBySourceType("SourceLogType", true);
			if (map != null && !map.isEmpty()) {
				for (Map.Entry<String, ZalmeRioTag> entry : map.entrySet()) {
					logsTypesMap.put(entry.getKey().toLowerCase(), entry.getValue());
				}
			}
		} catch (Exception e) {
			log.error("Failed to get logs types", e);
		}
		return logsTypesMap;
	}

	protected boolean addLogTypesSources(ArrayList sources, Set set, HashMap logTypesMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);

			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		if (pat != null) {
			Iterator iterator = logTypesMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addLogTypeSource(sources, set, logTypesMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && logTypesMap.containsKey(sourceName)) {
			hasSources = addLogTypeSource(sources, set, logTypesMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * The key must be in the map, which callers ensure by matching existing keys or checking
	 * containsKey. Source ids are fetched by the tag's own key, not by the lowercased map key.
	 */
	protected boolean addLogTypeSource(ArrayList sources, Set set, HashMap logTypesMap, String sourceName) {
		boolean hasSources = false;
		sourcesTypes.add("logtype." + sourceName);
		ZalmeRioTag tag = (ZalmeRioTag) logTypesMap.get(sourceName);
		Set<String> logsSet = GeneralTagManager.getInstance().getSourcesByTag(tag.getKey(), "SourceLogType");
		if (logsSet != null) {
			SiteManagment mgt = SiteManagment.getInstance();
			for (Iterator iterator = logsSet.iterator(); iterator.hasNext();) {
				String id = (String) iterator.next();
				hasSources = true;
				if (set.contains(id)) {
					continue;
				}
				try {
					if (userContext != null && !userContext.isModuleMemberVisible(id)) {
						continue;
					}
					ModuleMember moduleMember = mgt.getModuleMember(id);
					if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) {
						sources.add(id);
						set.add(id);
					}
				} catch (Exception e) {
					log.error("Failed to load log " + id + " for log type " + sourceName, e);
				}
			}
		}
		return hasSources;
	}

	/**
	 * Same as createLogsTypesMap, but for tags of type "SystemLogType".
	 */
	protected HashMap createSystemsMap() {
		HashMap systemsMap = new HashMap();
		Map<String, ZalmeRioTag> map = null;
		try {
			map = GeneralTagManager.getInstance().getTagsBySourceType("SystemLogType", true);
			if (map != null && !map.isEmpty()) {
				for (Map.Entry<String, ZalmeRioTag> entry : map.entrySet()) {
					systemsMap.put(entry.getKey().toLowerCase(), entry.getValue());
				}
			}
		} catch (Exception e) {
			log.error("Failed to get system types", e);
		}
		return systemsMap;
	}

	protected boolean addSystemsSources(ArrayList sources, Set set, HashMap systemsMap, String sourceName) {
		Pattern pat = null;
		if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]")) {
			sourceName = sourceName.substring(1, sourceName.length() - 1);

			try {
				pat = Pattern.compile(sourceName);
			} catch (Exception e) {
				log.error("Failed to compile pattern source name " + sourceName, e);
			}
		} else {
			sourceName = sourceName.toLowerCase();
			if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0) {
				sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
				sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
				try {
					pat = Pattern.compile(sourceName);
				} catch (Exception e) {
					log.error("Failed to compile pattern source name " + sourceName, e);
				}
			}
		}

		boolean hasSources = false;
		if (pat != null) {
			Iterator iterator = systemsMap.keySet().iterator();
			while (iterator.hasNext()) {
				String name = (String) iterator.next();
				if (pat.matcher(name).matches()) {
					boolean tmpHasSources = addSystemSource(sources, set, systemsMap, name);
					hasSources = hasSources || tmpHasSources;
				}
			}
		} else if (sourceName != null && systemsMap.containsKey(sourceName)) {
			hasSources = addSystemSource(sources, set, systemsMap, sourceName);
		}
		return hasSources;
	}

	/**
	 * Same filtering as addLogTypeSource, with ids taken from the "SystemLogType" tag.
	 */
	protected boolean addSystemSource(ArrayList sources, Set set, HashMap systemsMap, String sourceName) {
		boolean hasSources = false;
		sourcesTypes.add("system." + sourceName);
		ZalmeRioTag tag = (ZalmeRioTag) systemsMap.get(sourceName);
		Set<String> logsSet = GeneralTagManager.getInstance().getSourcesByTag(tag.getKey(), "SystemLogType");
		if (logsSet != null) {
			SiteManagment mgt = SiteManagment.getInstance();
			for (Iterator iterator = logsSet.iterator(); iterator.hasNext();) {
				String id = (String) iterator.next();
				hasSources = true;
				if (set.contains(id)) {
					continue;
				}
				try {
					if (userContext != null && !userContext.isModuleMemberVisible(id)) {
						continue;
					}
					ModuleMember moduleMember = mgt.getModuleMember(id);
					if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) {
						sources.add(id);
						set.add(id);
					}
				} catch (Exception e) {
					log.error("Failed to load log " + id + " for log type " + sourceName, e);
				}
			}
		}
		return hasSources;
	}

	/**
	 * Produces "(inner IN a,b)". Without an inner filter the result is "( IN a,b)".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		if (filter != null) {
			buffer.append(filter.toString());
		}
		buffer.append(" IN ");
		if (sourceNames != null) {
			for (int i = 0; i < sourceNames.length; i++) {
				if (i > 0)
					buffer.append(",");
				buffer.append(sourceNames[i]);
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Source membership is not checked here. Records are judged only by the inner filter, and
	 * every record is rejected when there is none.
	 */
	public boolean isRecordAccepted(Record rec) {
		return (filter == null) ? false : filter.isRecordAccepted(rec);
	}

	public AbstractQueryFilter getFilter() {
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public String[] getSourceNames() {
		return sourceNames;
	}

	/**
	 * Trims the caller's array in place rather than copying it. Elements must be non-null.
	 */
	public void setSourceNames(String[] sourceNames) {
		this.sourceNames = sourceNames;
		if (sourceNames != null) {
			for (int i = 0; i < sourceNames.length; i++) {
				sourceNames[i] = sourceNames[i].trim();
			}
		}
	}

	public ArrayList getSources() {
		return sources;
	}

	public void setSources(ArrayList sources) {
		this.sources = sources;
	}

	/**
	 * Gives the clone its own inner filter and its own sources list, so resolving sources on one
	 * copy does not change the other's list.
	 */
	public Object clone() throws CloneNotSupportedException {
		SourceQueryFilter result = (SourceQueryFilter) super.clone();
		if (filter != null) {
			result.filter = (AbstractQueryFilter) filter.clone();
		}

		if (sources != null) {
			result.sources = (ArrayList) sources.clone();
		}

		return result;
	}

	/**
	 * Resolves a comma-separated list into ids. For example, "host.web1, log.app" becomes
	 * ["host.web1","log.app"]. This replaces the filter's own sourceNames and sources. With
	 * includeTypes, the kind.key entries gathered by every earlier call are added too.
	 */
	public Set getQuerySources(String query, boolean includeTypes) {
		HashSet set = new HashSet();
		if (query == null || query.length() == 0)
			return set;
		String sourceNames[] = query.split(",");
		setSourceNames(sourceNames);
		updateSources(null);

		if (sources != null)
			set.addAll(sources);
		if (includeTypes)
			set.addAll(sourcesTypes);
		return set;
	}

	/**
	 * Passes true to the inner filter whatever doUpdate is. On a non-null result the inner filter
	 * is replaced and the query text is rebuilt as "innerQuery IN a,b", without the parentheses
	 * that toString uses. It returns this even when nothing changed.
	 */
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
		if (updateQuery != null && filter != null) {
			AbstractQueryFilter resultFilter = filter.updateQueryFilter(updateQuery, true);
			if (resultFilter != null) {
				filter = resultFilter;
				StringBuffer buffer = new StringBuffer(filter.getQuery());
				buffer.append(" IN ");
				if (sourceNames != null) {
					for (int i = 0; i < sourceNames.length; i++) {
						if (i > 0) {
							buffer.append(",");
						}
						buffer.append(sourceNames[i]);
					}
				}
				setQuery(buffer.toString());
			}
		}
		return this;
	}

	public boolean isIgnoreCurrentSources() {
		return ignoreCurrentSources;
	}

	public void setIgnoreCurrentSources(boolean ignoreCurrentSources) {
		this.ignoreCurrentSources = ignoreCurrentSources;
	}

	public boolean isAddFolders() {
		return addFolders;
	}

	public void setAddFolders(boolean addFolders) {
		this.addFolders = addFolders;
	}

}
