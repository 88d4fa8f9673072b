/*
 * Turns a list of source names (host, server, folder, app, log type, system, saved search or plain
 * log names) into the log ids a search runs against, and pairs those ids with the query text of an
 * inner filter. updateSources resolves each name through a lookup map built on first use in that
 * call, fills the sources list and records names that matched nothing. getSourcesQueries then
 * narrows those ids to the request's members, or inverts them under NOT, asks the inner filter for
 * per-source queries and fills the gaps with the inner query. When virtual host mode is on, a
 * host-name clause is added to those queries.
 */
package zalmerio.eye.data.filters.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.tagging.GeneralTagManager;
import zalmerio.eye.tagging.ZalmeRioTag;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.VirtualHostWrapper;
import zalmerio.eye.util.search.SearchTerm;

/**
 * Instances keep state between calls: updateSources replaces sources, but this class only ever
 * adds to ignoreSources, emptySources, sourcesTypes and savedSearches and never clears them.
 * Resolving again on the same object therefore adds to what earlier calls left in those sets.
 */
public class SourceQueryFilter extends AbstractQueryFilter
{
    private static final long serialVersionUID = 3513776130908129337L;
    /**
     * Prefixes that choose how a name is resolved. updateSources tests them against the lowercased
     * name and strips each one by a fixed length equal to its own length, e.g. 7 for "folder." and
     * 12 for "application.". "app." does not match "application." because the fourth character
     * differs ('.' against 'l').
     */
    public static final String SOURCE_LOG = "log.";
    public static final String SOURCE_HOST = "host.";
    public static final String SOURCE_SERVER = "server.";
    public static final String SOURCE_FOLDER = "folder.";
    public static final String SOURCE_APP = "app.";
    public static final String SOURCE_APPLICATION = "application.";
    public static final String SOURCE_META = "meta.";
    public static final String SOURCE_APPTAG = "apptag.";
    public static final String SOURCE_LOGTYPE = "logtype.";
    public static final String SOURCE_SOURCETYPE = "sourcetype.";
    public static final String SOURCE_SYSTEM = "system.";
    public static final String SOURCE_SAVEDSEARCH = "search.";

    /**
     * Raw names as given, trimmed by setSourceNames. Each may carry a prefix, a bracketed regular
     * expression, * or ? wildcards, or an "a->b" path.
     */
    protected String[] sourceNames = null;
    /**
     * Log ids resolved by the last updateSources call, in the order found. The per-call sourcesIds
     * set keeps out repeats. Under NOT, getSourcesQueries works on a local list and leaves this
     * field holding the named ids.
     */
    protected ArrayList sources = null;
    /**
     * Inner filter that supplies the query text. The methods that delegate to it return null or
     * false when it is null.
     */
    protected AbstractQueryFilter filter = null;
    /**
     * Original source strings that resolved to no ids. They are attached to every response built
     * here.
     */
    protected HashSet ignoreSources = new HashSet();
    /**
     * Names recorded when the inner filter's response holds no queries, no ignored sources and no
     * optional filter. Names starting with "search." are left out.
     */
    protected HashSet emptySources = new HashSet();
    /**
     * Type-qualified keys such as "host.web1", one for each matched map key. getQuerySources reads
     * them when includeTypes is set. App, application, meta and apptag matches are all recorded
     * under "apptag.", and host and server matches under "host.".
     */
    protected HashSet sourcesTypes = new HashSet();
    /**
     * When true, getSourcesQueries skips this filter's own sources and returns the inner filter's
     * answer, or null when there is no inner filter.
     */
    protected boolean ignoreCurrentSources = false;
    /**
     * Ids of saved searches matched by "search." names. It stays null until the first match and is
     * then passed to responses and to the request info.
     */
    protected Set<String> savedSearches = null;
    /**
     * When true, addFolderSource also adds each matched folder's own id and passes false to
     * getAllChildren; when false it passes true.
     */
    protected boolean addFolders = false;
    protected boolean not = false;
    /**
     * Context placed before names that carry no known prefix, read once per instance from
     * configuration with "log" as default, so a bare name such as "web1" becomes "log.web1".
     */
    protected String defaultSearchContext = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.defaultSearchContext", "log");
    /**
     * Column used in the "= (a or b)" clause that updateQueryWithVirtualHost appends.
     */
    protected String virtualHostColName = HostsManager.getVirtualColumnName();
    /**
     * Virtual host handling runs only when this flag and HostsManager.isVirtualHostEnabled() are
     * both true, and each use here checks both.
     */
    protected boolean virtualQuerySourcesEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.querySourcesEnabled", false);

    public boolean isNot()
    {
        return not;
    }

    public void setNot(boolean not)
    {
        this.not = not;
    }


    /**
     * Forwards to the inner filter and returns null without one.
     */
    public SearchTerm getFilterEntriesAsSearchTerm()
    {
        SearchTerm result = null;
        if (filter != null)
        {
            result = filter.getFilterEntriesAsSearchTerm();
        }
        return result;
    }

    /**
     * Mark filters come only from the inner filter; the result is null when there is none.
     */
    public List<AbstractFilter> getMarkFilters()
    {
        if (filter != null)
        {
            return filter.getMarkFilters();
        }
        return null;
    }

    /**
     * JsonIgnore keeps this derived list out of JSON output.
     */
    @JsonIgnore
    public List<AbstractQueryFilter> getQueryFilters()
    {
        // The inner filter's list is appended to the list returned by super, so that list must
        // accept additions.
        List<AbstractQueryFilter> result = super.getQueryFilters();
        if (filter != null)
        {
            List<AbstractQueryFilter> filterResult = filter.getQueryFilters();
            if (filterResult != null)
            {
                result.addAll(filterResult);
            }
        }
        return result;
    }

    /**
     * Only the inner filter holds state to refresh here; the resolved sources are rebuilt by each
     * getSourcesQueries call.
     */
    public void update()
    {
        if (filter != null)
        {
            filter.update();
        }
    }

    /**
     * Returns null when sources are ignored and there is no inner filter, and also when ids were
     * found but there is no inner filter. When the narrowed id set is empty, the response carries
     * only the ignored names. Otherwise it is the inner filter's response enriched with this
     * filter's sources, or a new response that maps each id to the inner filter's text.
     */
    public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception
    {
        QueryFilterSourcesInfo queryFilterSourcesInfo = null;
        // Virtual host setup: the request's info object is created when missing and stored back,
        // so nested filters that get the same request see the same flags.
        if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled())
        {
            queryFilterSourcesInfo = request.getQueryFilterSourcesInfo();
            if (queryFilterSourcesInfo == null)
            {
                queryFilterSourcesInfo = new QueryFilterSourcesInfo();
            }
            // Marks the request as host/server scoped when the query text mentions "host." or
            // "server." but not the virtual column. Once the flag is set, later filters leave it
            // as it is.
            if (!queryFilterSourcesInfo.isSourceHostOrServer() && query != null && (query.contains(SOURCE_HOST) || query.contains(SOURCE_SERVER)) && !query.contains(virtualHostColName))
            {
                queryFilterSourcesInfo.setSourceHostOrServer(true);
            }
            // Stores all names as host/server names only when the first one starts with one of
            // those prefixes. updateQueryWithVirtualHost later keeps only the names that carry
            // such a prefix.
            if (queryFilterSourcesInfo.isSourceHostOrServer() && ArrayUtils.isNotEmpty(sourceNames) && (sourceNames[0].startsWith(SOURCE_HOST) || sourceNames[0].startsWith(SOURCE_SERVER)))
            {
                queryFilterSourcesInfo.setHostServerSourceNames(new HashSet<String>(Arrays.asList(sourceNames)));
            }
            request.setQueryFilterSourcesInfo(queryFilterSourcesInfo);
        }
        // This check comes after the virtual host setup so that the flags still reach the inner
        // filter when this filter's own sources are skipped.
        if (ignoreCurrentSources)
        {
            if (filter != null)
            {
                return filter.getSourcesQueries(request);
            }
            else
            {
                return null;
            }
        }
        // Must run before sources is read below. It rebuilds sources and may also fill
        // savedSearches and ignoreSources.
        updateSources(request.getMembers());

        // Read again because the block above may have replaced the info object on the request.
        queryFilterSourcesInfo = request.getQueryFilterSourcesInfo();
        // Saved-search sources replace the info with a new object, so any host/server flags set
        // above no longer apply to this request.
        if (CollectionUtils.isNotEmpty(savedSearches))
        {
            queryFilterSourcesInfo = new QueryFilterSourcesInfo();
            queryFilterSourcesInfo.setSavedSearch(true);
            queryFilterSourcesInfo.setSavedSearchIds(savedSearches);
            request.setQueryFilterSourcesInfo(queryFilterSourcesInfo);
        }

        HashSet set = new HashSet();
        // Autocomplete requests ignore NOT, so suggestions are drawn from the named sources rather
        // than from their complement.
        boolean useNot = isNot() && !request.isAutoComplete();
        // Local copy: under NOT it is replaced by the complement ids while the field keeps the
        // named ids.
        ArrayList sources = this.sources;
        if (useNot)
        {

            // Under NOT the candidate set is every log browser id visible to the user, minus the
            // named sources. When the request already has members, the candidates are also
            // narrowed to those members.
            Set idsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
            // If no ids are returned, set stays empty and the method returns the empty-set
            // response below.
            if (idsSet != null)
            {
                if (sources != null)
                {
                    idsSet.removeAll(sources);
                }

                if (!request.getMembers().isEmpty())
                {
                    idsSet.retainAll(request.getMembers());
                }
                // A HashSet result is used directly as the member set; any other Set type is
                // copied.
                if (idsSet instanceof HashSet)
                {
                    set = (HashSet) idsSet;
                }
                else
                {
                    set.addAll(idsSet);
                }

                // From here on the local list holds the complement, so the loops below hand
                // queries to the complement ids rather than to the named ones.
                sources = new ArrayList();
                sources.addAll(set);


            }
        }
        else if (sources != null)
        {
            // Without NOT the candidates are just the resolved ids. A null sources list leaves set
            // empty.
            set.addAll(sources);
        }

        // Narrows to the caller's members, e.g. sources [a, b, c] and members {b, c, d} give set
        // {b, c}. The NOT branch has already done this step.
        if (request.getMembers().size() > 0 && !useNot)
        {
            set.retainAll(request.getMembers());
        }
        // The request is cloned so that the caller's object keeps its own members while the inner
        // filter sees only the narrowed set.
        request = (QueryFilterSourcesRequest) request.clone();
        request.setMembers(set);
        // Nothing is left to search. usingSources is true unless this filter is negated, so the
        // caller can tell an empty positive source list from an empty negation.
        if (set.size() == 0)
        {
            QueryFilterSourcesResponse result = new QueryFilterSourcesResponse();
            result.addIgnoreSources(ignoreSources);
            result.setUsingSources(!this.isNot());
            return result;
        }
        if (filter != null)
        {
            // The inner filter receives the cloned request whose members are limited to set.
            QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
            if (res != null)
            {
                // The inner filter produced no queries, no ignored sources and no optional filter,
                // so every named source except saved searches is reported as empty.
                if (!res.isHasOptFilter() && res.getIgnoreSources().isEmpty() && res.getSourcesToQueries().isEmpty() && sourceNames != null)
                {
                    for (int i = 0; i < sourceNames.length; i++)
                    {
                        if (!sourceNames[i].startsWith("search."))
                        {
                            emptySources.add(sourceNames[i]);
                        }
                    }
                }
                res.addIgnoreSources(ignoreSources);
                res.addEmptySources(emptySources);
                // Under NOT, usingSources is left as the inner filter set it.
                if (!this.isNot())
                {
                    res.setUsingSources(true);
                }
                res.addSavedSearches(savedSearches);
                if (sources != null)
                {

                    // allQuery is the inner filter's query for ids it did not list one by one.
                    String query = res.getAllQuery();
                    Set responseSources = res.getSourcesToQueries().keySet();
                    // Each per-source query gets the virtual host clause when the request is
                    // host/server scoped.
                    if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled() && queryFilterSourcesInfo != null && queryFilterSourcesInfo.isSourceHostOrServer())
                    {
                        if (responseSources != null && responseSources.size() > 0)
                        {
                            HashMap<String, String> sourcesToQueries = res.getSourcesToQueries();
                            for (String id : sourcesToQueries.keySet())
                            {
                                String value = sourcesToQueries.get(id);
                                String newVal = updateQueryWithVirtualHost(value, queryFilterSourcesInfo);
                                // Reference comparison on purpose: updateQueryWithVirtualHost
                                // returns the same String object when it adds nothing, so only
                                // rewritten queries are put back.
                                if (newVal != value)
                                {
                                    sourcesToQueries.put(id, newVal);
                                }
                            }
                        }
                    }

                    // When the response covers fewer ids than this filter's list, every id in set
                    // that the response lacks gets allQuery with the virtual host clause, e.g.
                    // sources [a, b, c], set {a, b, c} and response {a} give b and c the allQuery.
                    // If the response covers as many ids, nothing is added.
                    if (query != null && query.length() > 0 && responseSources != null && responseSources.size() < sources.size())
                    {
                        query = updateQueryWithVirtualHost(query, queryFilterSourcesInfo);
                        if (query != null && query.length() > 0)
                        {
                            for (Iterator ii = sources.iterator(); ii.hasNext(); )
                            {
                                String id = (String) ii.next();
                                if (set.contains(id))
                                {
                                    if (!responseSources.contains(id))
                                    {
                                        res.addSource(id, query);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if (responseSources != null && responseSources.size() > 0)
                        {
                        }
                    }
                }
                // allQuery is cleared before returning, so callers see only the per-source map.
                res.setAllQuery(null);
                return res;
            }
            else
            {
                // A null inner response means the inner filter gave no per-source split, so its
                // toString text becomes the query for every id in set.
                QueryFilterSourcesResponse response = new QueryFilterSourcesResponse();
                response.addIgnoreSources(ignoreSources);
                response.addSavedSearches(savedSearches);
                if (sources != null)
                {
                    String query = filter.toString();
                    query = updateQueryWithVirtualHost(query, queryFilterSourcesInfo);
                    for (Iterator ii = sources.iterator(); ii.hasNext(); )
                    {
                        String id = (String) ii.next();
                        if (set.contains(id))
                        {
                            response.addSource(id, query);
                        }
                    }
                }
                if (!this.isNot())
                {
                    response.setUsingSources(true);
                }
                return response;
            }
        }
        else
        {
            // Without an inner filter no queries are built, even though ids were resolved.
            return null;
        }
    }

    /**
     * True when this filter is negated, or when a chain of nested SourceQueryFilters holds a
     * negated one. The walk stops at the first inner filter that is not a SourceQueryFilter.
     */
    public boolean isExclude()
    {
        boolean result = isNot();
        if (!result && filter instanceof SourceQueryFilter)
        {
            SourceQueryFilter queryFilter = (SourceQueryFilter) filter;
            result = queryFilter.isExclude();
        }
        return result;
    }

    /**
     * Appends a host clause built from the stored host/server names. For example, names
     * {host.web1, server.db2} and query "level=ERROR" give "(level=ERROR) AND <column> = (web1 or
     * db2)". The order of the names follows the set's iteration order. When virtual mode is off,
     * the request is not scoped or no name carries a host or server prefix, the same String object
     * is returned.
     */
    protected String updateQueryWithVirtualHost(String query, QueryFilterSourcesInfo queryFilterSourcesInfo)
    {
        if (virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled() && queryFilterSourcesInfo != null && queryFilterSourcesInfo.isSourceHostOrServer())
        {
            Set<String> setSources = queryFilterSourcesInfo.getHostServerSourceNames();
            if (setSources != null)
            {
                StringJoiner sj = new StringJoiner(" or ");
                for (String sourceName : setSources)
                {
                    if (sourceName.startsWith(SOURCE_HOST))
                    {
                        sj.add(sourceName.substring(SOURCE_HOST.length()));
                    }
                    else if (sourceName.startsWith(SOURCE_SERVER))
                    {
                        sj.add(sourceName.substring(SOURCE_SERVER.length()));
                    }
                }
                String relevantHostNames = sj.toString();
                if (relevantHostNames.length() > 0)
                {
                    // An empty or null query yields the bare clause, so ids with no inner query
                    // still get restricted to the hosts.
                    if (StringUtil.isNotEmpty(query))
                    {
                        query = "(" + query + ") AND " + virtualHostColName + " = (" + relevantHostNames + ")";
                    }
                    else
                    {
                        query = virtualHostColName + " = (" + relevantHostNames + ")";
                    }
                }
            }
        }
        return query;
    }

    /**
     * Rebuilds sources from sourceNames. The filterMembers parameter is not read. Names that yield
     * no ids, and whose add method also reports no match, are added to ignoreSources in their
     * original form. Each lookup map is built at most once per call and reused by every name of
     * that kind.
     */
    protected void updateSources(Set filterMembers)
    {
        if (sourceNames != null)
        {
            sources = new ArrayList();
            HashMap logsMap = null;
            HashMap foldersMap = null;
            HashMap hostsMap = null;
            HashMap appsMap = null;
            HashMap logTypes = null;
            HashMap systemsMap = null;
            HashMap savedSearchMap = null;
            HashSet sourcesIds = new HashSet();
            for (int i = 0; i < sourceNames.length; i++)
            {
                // getSourceName checks prefixes case-sensitively and adds the default context
                // otherwise; the checks below use the lowercased copy. The name itself keeps its
                // case after the prefix is cut, and the add methods lowercase it unless it is
                // bracketed.
                String sourceName = getSourceName(sourceNames[i], defaultSearchContext);
                String sourceNameLowerCase = sourceName.toLowerCase();
                ArrayList tmpSources = new ArrayList();
                boolean checkSources = true;
                boolean tmpHasSources = false;
                // Host and server share hostsMap; app, application, meta and apptag share appsMap;
                // logtype and sourcetype share logTypes.
                if (sourceNameLowerCase.startsWith(SOURCE_FOLDER))
                {
                    // 7 is the length of "folder.", so "folder.Web" leaves "Web".
                    sourceName = sourceName.substring(7);
                    if (foldersMap == null)
                    {
                        foldersMap = createFoldersMap();
                    }
                    tmpHasSources = addFoldersSources(tmpSources, sourcesIds, foldersMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_HOST))
                {
                    // 5 is the length of "host."; server names below cut 7 characters for
                    // "server." and resolve through the same host map.
                    sourceName = sourceName.substring(5);
                    if (hostsMap == null)
                    {
                        hostsMap = createHostsMap();
                    }
                    tmpHasSources = addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_SERVER))
                {
                    sourceName = sourceName.substring(7);
                    if (hostsMap == null)
                    {
                        hostsMap = createHostsMap();
                    }
                    tmpHasSources = addHostsSources(tmpSources, sourcesIds, hostsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_APP))
                {
                    // app, application, meta and apptag only differ in the prefix length cut (4,
                    // 12, 5, 7); all four resolve through addAppsSources.
                    sourceName = sourceName.substring(4);
                    if (appsMap == null)
                    {
                        appsMap = createAppsMap();
                    }
                    tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_APPLICATION))
                {
                    sourceName = sourceName.substring(12);
                    if (appsMap == null)
                    {
                        appsMap = createAppsMap();
                    }
                    tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_META))
                {
                    sourceName = sourceName.substring(5);
                    if (appsMap == null)
                    {
                        appsMap = createAppsMap();
                    }
                    tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_APPTAG))
                {
                    sourceName = sourceName.substring(7);
                    if (appsMap == null)
                    {
                        appsMap = createAppsMap();
                    }
                    tmpHasSources = addAppsSources(tmpSources, sourcesIds, appsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_LOGTYPE))
                {
                    // logtype and sourcetype cut 8 and 11 characters and resolve through the same
                    // log type tags.
                    sourceName = sourceName.substring(8);
                    if (logTypes == null)
                    {
                        logTypes = createLogsTypesMap();
                    }
                    tmpHasSources = addLogTypesSources(tmpSources, sourcesIds, logTypes, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_SOURCETYPE))
                {
                    sourceName = sourceName.substring(11);
                    if (logTypes == null)
                    {
                        logTypes = createLogsTypesMap();
                    }
                    tmpHasSources = addLogTypesSources(tmpSources, sourcesIds, logTypes, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_SYSTEM))
                {
                    // System names resolve through tags of the "SystemLogType" source type.
                    sourceName = sourceName.substring(7);
                    if (systemsMap == null)
                    {
                        systemsMap = createSystemsMap();
                    }
                    tmpHasSources = addSystemsSources(tmpSources, sourcesIds, systemsMap, sourceName);
                }
                else if (sourceNameLowerCase.startsWith(SOURCE_SAVEDSEARCH))
                {
                    // 7 is the length of "search.". Matching a saved search also adds its id to
                    // savedSearches.
                    sourceName = sourceName.substring(7);
                    if (savedSearchMap == null)
                    {
                        savedSearchMap = createSavedSearchMap();
                    }
                    tmpHasSources = addSavedSearchSources(tmpSources, sourcesIds, savedSearchMap, sourceName);
                }
                else
                {
                    // The fallback handles "log." names and any name whose context is not a known
                    // prefix. Its return flag is not kept, so for log names only newly added ids
                    // decide whether the name counts as matched.
                    if (sourceNameLowerCase.startsWith(SOURCE_LOG))
                    {
                        sourceName = sourceName.substring(4);
                    }
                    if (logsMap == null)
                    {
                        logsMap = createLogsMap();
                    }
                    addLogsSources(tmpSources, sourcesIds, logsMap, sourceName);
                }
                // A name is kept when it added ids or its add method reported a match, even if
                // every id was already present from an earlier name. Under NOT every name is kept,
                // so none goes to ignoreSources.
                if ((tmpSources != null && !tmpSources.isEmpty()) || (checkSources && tmpHasSources) || this.isNot())
                {
                    sources.addAll(tmpSources);
                }
                else
                {
                    ignoreSources.add(sourceNames[i]);
                }
            }
        }
    }

    /**
     * Leaves null, empty or already prefixed names as they are. Otherwise it places the context
     * before the name, e.g. ("web1", "log") gives "log.web1".
     */
    protected static String getSourceName(String sourceName, String defaultSearchContext)
    {
        if (sourceName == null || sourceName.length() == 0)
        {
            return sourceName;
        }
        else if (sourceName.startsWith(SOURCE_FOLDER) || sourceName.startsWith(SOURCE_HOST) || sourceName.startsWith(SOURCE_SERVER) || sourceName.startsWith(SOURCE_APP) || sourceName.startsWith(SOURCE_APPLICATION) || sourceName.startsWith(SOURCE_META) || sourceName.startsWith(SOURCE_APPTAG) || sourceName.startsWith(SOURCE_LOGTYPE) || sourceName.startsWith(SOURCE_SOURCETYPE) || sourceName.startsWith(SOURCE_SYSTEM) || sourceName.startsWith(SOURCE_SAVEDSEARCH) || sourceName.startsWith(SOURCE_LOG))
        {
            return sourceName;
        }
        else if (defaultSearchContext == null || defaultSearchContext.length() <= 0)
        {
            return defaultSearchContext;
        }
        else
        {
            return defaultSearchContext + "." + sourceName;
        }
    }

    /**
     * Maps each lowercased log name to its member, or to a list of members when several logs share
     * a name. Logs without indexing and "MergeLog" logs are left out. On failure it logs and
     * returns what was built so far.
     */
    protected HashMap createLogsMap()
    {
        ModuleMember[] members = null;
        HashMap logsMap = new HashMap();
        try
        {
            members = SiteManagment.getInstance().getAllLogBrowsersIds(userContext, false);
            if (members != null)
            {
                for (int j = 0; j < members.length; j++)
                {
                    ModuleMember moduleMember = members[j];
                    if (!moduleMember.isUseIndexing())
                    {
                        continue;
                    }
                    if (moduleMember.getLogType() != null && moduleMember.getLogType().equals("MergeLog"))
                    {
                        continue;
                    }
                    String name = moduleMember.getLowerCaseName();
                    // The first member for a name is stored directly; a second turns the entry
                    // into a list that holds both, and later ones are appended to it.
                    Object obj = logsMap.get(name);
                    if (obj == null)
                    {
                        logsMap.put(name, moduleMember);
                    }
                    else
                    {
                        ArrayList list = null;
                        if (obj instanceof ModuleMember)
                        {
                            list = new ArrayList();
                            list.add(obj);
                            logsMap.put(name, list);
                        }
                        else
                        {
                            list = (ArrayList) obj;
                        }
                        list.add(moduleMember);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get all folder ids", e);
        }
        return logsMap;
    }

    /**
     * Accepts three forms: "[regex]" is compiled as written, a name with * or ? becomes a pattern,
     * and "a->b" is looked up as a path. Anything else is an exact lowercase key. The result is
     * true when a matched key has members, even if their ids were already present.
     */
    protected boolean addLogsSources(ArrayList sources, Set set, HashMap logsMap, String sourceName)
    {
        Pattern pat = null;
        // The bracketed text is neither lowercased nor escaped, so the pattern is case-sensitive
        // against lowercase keys. "[]" has length 2 and is treated as a plain name. If compiling
        // fails, pat stays null and the text is tried as an exact key.
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            // Wildcard names are escaped first so that other regex characters match literally.
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                // Any backslash followed by * or ? becomes a dot followed by the same character,
                // e.g. "web\*" becomes "web.*". So * matches any run of characters and ? matches
                // zero or one character.
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        // "->" after the first character marks a path, looked up under "Root->". This check comes
        // before the pattern check, so a path wins even if it contains wildcards. Lookup failures
        // leave hasSources false.
        if (sourceName.indexOf("->") > 0)
        {
            try
            {
                ModuleMember member = SiteManagment.getInstance().getPathMember(userContext, "Root->" + sourceName);
                if (member != null)
                {
                    // The path member is wrapped in a one-entry map so that addLogSource can
                    // handle it the same way as a name match.
                    HashMap tmpMap = new HashMap();
                    tmpMap.put(sourceName, member);
                    hasSources = addLogSource(sources, set, tmpMap, sourceName);
                }
            }
            catch (Exception e)
            {

            }
        }
        else if (pat != null)
        {
            String name;
            for (Iterator ii = logsMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                // matches() needs the whole key to match, so "web.*" matches "web01" but not
                // "myweb01".
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addLogSource(sources, set, logsMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && logsMap.containsKey(sourceName))
        {
            hasSources = addLogSource(sources, set, logsMap, sourceName);
        }
        return hasSources;
    }

    /**
     * Adds the ids of the member or list stored under the key, skipping ids already in set.
     * Because set is shared by every name in one updateSources call, an id found through two names
     * is added once.
     */
    protected boolean addLogSource(ArrayList sources, Set set, HashMap logsMap, String sourceName)
    {
        boolean hasSources = false;
        Object obj = logsMap.get(sourceName);
        if (obj instanceof ModuleMember)
        {
            String id = ((ModuleMember) obj).getId();
            hasSources = true;
            if (!set.contains(id))
            {
                sources.add(id);
                set.add(id);
            }
        }
        else if (obj instanceof List)
        {
            List list = (List) obj;
            for (int i = 0; i < list.size(); i++)
            {
                ModuleMember member = (ModuleMember) list.get(i);
                String id = member.getId();
                hasSources = true;
                if (!set.contains(id))
                {
                    sources.add(id);
                    set.add(id);
                }
            }
        }
        return hasSources;
    }

    /**
     * Maps every module's lowercased name to the module, or to a list for shared names, using the
     * same single-then-list layout as the logs map. Modules are not filtered by user here;
     * visibility is handled through the user context in addFolderSource.
     */
    protected HashMap createFoldersMap()
    {
        Module[] modules = null;
        HashMap foldersMap = new HashMap();
        try
        {
            modules = SiteManagment.getInstance().getAllModules();
            if (modules != null)
            {
                for (int j = 0; j < modules.length; j++)
                {
                    Module mod = modules[j];
                    String name = mod.getLowerCaseName();
                    Object obj = foldersMap.get(name);
                    if (obj == null)
                    {
                        foldersMap.put(name, mod);
                    }
                    else
                    {
                        ArrayList list = null;
                        if (obj instanceof Module)
                        {
                            list = new ArrayList();
                            list.add(obj);
                            foldersMap.put(name, list);
                        }
                        else
                        {
                            list = (ArrayList) obj;
                        }
                        list.add(mod);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get all log ids", e);
        }
        return foldersMap;
    }

    /**
     * Applies the same bracket, wildcard, path and exact-name rules as addLogsSources to folder
     * names.
     */
    protected boolean addFoldersSources(ArrayList sources, Set set, HashMap foldersMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (sourceName.indexOf("->") > 0)
        {
            try
            {
                ModuleMember member = SiteManagment.getInstance().getPathMember(userContext, "Root->" + sourceName);
                if (member != null)
                {
                    HashMap tmpMap = new HashMap();
                    tmpMap.put(sourceName, member);
                    hasSources = addFolderSource(sources, set, tmpMap, sourceName);
                }
            }
            catch (Exception e)
            {

            }
        }
        else if (pat != null)
        {
            String name;
            for (Iterator ii = foldersMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addFolderSource(sources, set, foldersMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && foldersMap.containsKey(sourceName))
        {
            hasSources = addFolderSource(sources, set, foldersMap, sourceName);
        }
        return hasSources;
    }

    /**
     * Records the folder key in sourcesTypes before the lookup, then gathers all child ids of the
     * folder or folders under that key.
     */
    protected boolean addFolderSource(ArrayList sources, Set set, HashMap folderMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_FOLDER + sourceName);
        Object obj = folderMap.get(sourceName);
        HashSet logsSet = new HashSet();
        if (obj instanceof Module)
        {
            Module mod = (Module) obj;
            // getAllChildren receives the user context and !addFolders; with addFolders the
            // folder's own id is added next.
            HashSet tmpSet = mod.getAllChildren(userContext, !addFolders);
            if (tmpSet != null)
            {
                logsSet.addAll(tmpSet);
            }
            if (addFolders)
            {
                logsSet.add(mod.getId());
            }
        }
        else if (obj instanceof List)
        {
            List list = (List) obj;
            Module mod;
            for (int i = 0; i < list.size(); i++)
            {
                mod = (Module) list.get(i);
                HashSet tmpSet = mod.getAllChildren(userContext, !addFolders);
                if (tmpSet != null)
                {
                    logsSet.addAll(tmpSet);
                }
                if (addFolders)
                {
                    logsSet.add(mod.getId());
                }
            }
        }
        SiteManagment mgt = SiteManagment.getInstance();
        String id;
        ModuleMember moduleMember;
        // hasSources becomes true once any child id exists, even when that id is filtered out
        // below or was already present.
        for (Iterator ii = logsSet.iterator(); ii.hasNext(); )
        {
            id = (String) ii.next();
            hasSources = true;
            if (!set.contains(id))
            {
                try
                {
                    moduleMember = mgt.getModuleMember(id);
                    // Admits indexed logs that are not "MergeLog", or members of type "Module",
                    // which keeps folder ids added through addFolders. Load failures are logged
                    // and that id is skipped.
                    if ((moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog"))) || moduleMember.getType().equals("Module"))
                    {
                        sources.add(id);
                        set.add(id);
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to load log " + id + " for folder " + sourceName, e);
                }
            }
        }
        return hasSources;
    }

    /**
     * Stores hostInfo under the host key and under each lowercased account name that differs from
     * the key, using the single-then-list layout. For example, host "web1" with accounts ["WEB1",
     * "svc"] is stored under "web1" once and under "svc".
     */
    protected void addHostToMap(String host, HostInfo hostInfo, HashMap hostsMap,  HostsManager hostsMgr)
    {
        Object obj = hostsMap.get(host);
        if (obj == null)
        {
            hostsMap.put(host, hostInfo);
        }
        else
        {
            ArrayList list = null;
            if (obj instanceof HostInfo)
            {
                list = new ArrayList();
                list.add(obj);
                hostsMap.put(host, list);
            }
            else
            {
                list = (ArrayList) obj;
            }
            list.add(hostInfo);
        }
        String[] hostAccountsName = hostsMgr.getHostAccountsName(hostInfo);
        if (hostAccountsName != null)
        {
            for (String accountName : hostAccountsName)
            {
                if (accountName != null)
                {
                    String hostAccountName = accountName.toLowerCase();
                    if (!hostAccountName.equals(host))
                    {
                        obj = hostsMap.get(hostAccountName);
                        if (obj == null)
                        {
                            hostsMap.put(hostAccountName, hostInfo);
                        }
                        else
                        {
                            ArrayList list = null;
                            if (obj instanceof HostInfo)
                            {
                                list = new ArrayList();
                                list.add(obj);
                                hostsMap.put(hostAccountName, list);
                            }
                            else
                            {
                                list = (ArrayList) obj;
                            }
                            list.add(hostInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps lowercased host names to HostInfo. In virtual mode the keys are instead the cached
     * virtual host names of each log of each host, so a virtual name resolves to the hosts whose
     * logs carry it. Failures are logged and the partial map is returned.
     */
    protected HashMap createHostsMap()
    {
        HashMap hostsMap = new HashMap();
        try
        {
            HostsManager hostsMgr = HostsManager.getInstance();
            HostInfo[] hosts = HostsManager.getInstance().getAllHostInfos();
            if (hosts != null)
            {
                for (HostInfo hostInfo : hosts)
                {
                    String name = hostInfo.getHost().toLowerCase();
                    if(virtualQuerySourcesEnabled && HostsManager.isVirtualHostEnabled())
                    {
                        ArrayList logIds = hostInfo.getLogIds();
                        if(logIds != null)
                        {
                            for(Object logId : logIds)
                            {
                                VirtualHostWrapper virtualHostWrapper = hostsMgr.getCachedHostsForLog(String.valueOf(logId));
                                if(virtualHostWrapper != null)
                                {
                                    Collection<String> hostNames = virtualHostWrapper.getHostNames();
                                    if(hostNames != null)
                                    {
                                        for(String hostName : hostNames)
                                        {
                                            hostName = hostName.toLowerCase();
                                            this.addHostToMap(hostName, hostInfo, hostsMap, hostsMgr);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        this.addHostToMap(name, hostInfo, hostsMap, hostsMgr);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get all hosts ids", e);
        }
        return hostsMap;
    }

    /**
     * Same bracket, wildcard and exact-name rules as for logs, with no path form.
     */
    protected boolean addHostsSources(ArrayList sources, Set set, HashMap hostsMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (pat != null)
        {
            String name;
            for (Iterator ii = hostsMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addHostSource(sources, set, hostsMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && hostsMap.containsKey(sourceName))
        {
            hasSources = addHostSource(sources, set, hostsMap, sourceName);
        }
        return hasSources;
    }

    /**
     * Collects the logs of the real host of each HostInfo under the key, then admits visible,
     * indexed, non-"MergeLog" ids.
     */
    protected boolean addHostSource(ArrayList sources, Set set, HashMap hostsMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_HOST + sourceName);
        Object obj = hostsMap.get(sourceName);
        HashSet logsSet = new HashSet();
        if (obj instanceof HostInfo)
        {
            HostInfo hostInfo = (HostInfo) obj;
            Set tmpSet = HostsManager.getInstance().getHostLogs(hostInfo.getHost());
            if (tmpSet != null)
            {
                logsSet.addAll(tmpSet);
            }
        }
        else if (obj instanceof List)
        {
            List list = (List) obj;
            HostInfo hostInfo;
            for (int i = 0; i < list.size(); i++)
            {
                hostInfo = (HostInfo) list.get(i);
                Set tmpSet = HostsManager.getInstance().getHostLogs(hostInfo.getHost());
                if (tmpSet != null)
                {
                    logsSet.addAll(tmpSet);
                }
            }
        }
        SiteManagment mgt = SiteManagment.getInstance();
        String id;
        ModuleMember moduleMember;
        for (Iterator ii = logsSet.iterator(); ii.hasNext(); )
        {
            id = (String) ii.next();
            hasSources = true;
            if (!set.contains(id))
            {
                try
                {
                    // The visibility check runs before the member is loaded, and continue skips
                    // that id. Without a user context no visibility filter applies.
                    if(userContext != null && !userContext.isModuleMemberVisible(id))
                    {
                        continue;
                    }
                    moduleMember = mgt.getModuleMember(id);
                    if (moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog")))
                    {
                        sources.add(id);
                        set.add(id);
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to load log " + id + " for host " + sourceName, e);
                }
            }
        }
        return hasSources;
    }

    /**
     * Refreshes source queries through updateSourceQueries(false) before reading, then maps
     * lowercased metadata names to metadata or to lists of it.
     */
    protected HashMap createAppsMap()
    {
        HashMap appsMap = new HashMap();
        MetaData[] metaDatas = null;
        try
        {
            MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
            metaDataMgr.updateSourceQueries(false);
            metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
            if (metaDatas != null)
            {
                for (int j = 0; j < metaDatas.length; j++)
                {
                    MetaData meta = metaDatas[j];
                    String name = meta.getName().toLowerCase();
                    Object obj = appsMap.get(name);
                    if (obj == null)
                    {
                        appsMap.put(name, meta);
                    }
                    else
                    {
                        ArrayList list = null;
                        if (obj instanceof MetaData)
                        {
                            list = new ArrayList();
                            list.add(obj);
                            appsMap.put(name, list);
                        }
                        else
                        {
                            list = (ArrayList) obj;
                        }
                        list.add(meta);
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get all hosts ids", e);
        }
        return appsMap;
    }

    /**
     * Same bracket, wildcard and exact-name rules as the other resolvers, applied to app metadata
     * names.
     */
    protected boolean addAppsSources(ArrayList sources, Set set, HashMap appsMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (pat != null)
        {
            String name;
            for (Iterator ii = appsMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addAppSource(sources, set, appsMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && appsMap.containsKey(sourceName))
        {
            hasSources = addAppSource(sources, set, appsMap, sourceName);
        }
        return hasSources;
    }

    /**
     * For a single metadata entry it walks the metadata tree with a visited set. For a shared name
     * it takes only the direct "Log" ids and the children of the directly tagged folders of each
     * entry. The collected ids are then filtered by visibility, indexing and the "MergeLog" type.
     */
    protected boolean addAppSource(ArrayList sources, Set set, HashMap appsMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_APPTAG + sourceName);
        Object obj = appsMap.get(sourceName);
        HashSet logsSet = new HashSet();
        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
        if (obj instanceof MetaData)
        {
            Set<String> knownAppTagAndFolderIds = new HashSet<>();
            this.addAllLogsForMetadata(sourceName, (MetaData) obj, logsSet, knownAppTagAndFolderIds);
        }
        else if (obj instanceof List)
        {
            List list = (List) obj;
            String id;
            for (int i = 0; i < list.size(); i++)
            {
                MetaData meta = (MetaData) list.get(i);
                // In the list case child metadata are not visited, and folder children are read
                // with a null user context.
                String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");
                for (int j = 0; tmpArr != null && j < tmpArr.length; j++)
                {
                    id = tmpArr[j];
                    logsSet.add(id);
                }
                tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
                for (int j = 0; tmpArr != null && j < tmpArr.length; j++)
                {
                    try
                    {
                        Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[j]);
                        HashSet tmpSet = mod.getAllChildren(null, true);
                        if (tmpSet != null)
                        {
                            logsSet.addAll(tmpSet);
                        }
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to get load folder for " + tmpArr[j] + " with app " + sourceName, e);
                    }
                }
            }
        }
        SiteManagment mgt = SiteManagment.getInstance();
        String id;
        ModuleMember moduleMember;
        for (Iterator ii = logsSet.iterator(); ii.hasNext(); )
        {
            id = (String) ii.next();
            // Set on the first collected id, so a tag with any logs counts as matched even when
            // none pass the filters.
            if (!hasSources)
            {
                hasSources = true;
            }
            if (!set.contains(id))
            {
                try
                {
                    if(userContext != null && !userContext.isModuleMemberVisible(id))
                    {
                        continue;
                    }
                    moduleMember = mgt.getModuleMember(id);
                    if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog")))
                    {
                        sources.add(id);
                        set.add(id);
                    }
                }
                catch (Exception e)
                {
                    log.error("Failed to load log " + id + " for host " + sourceName, e);
                }
            }
        }
        return hasSources;
    }

    /**
     * Collects "Log" ids tagged with the metadata, all children of tagged folders and,
     * recursively, the same for child metadata. Metadata ids and folder ids share one visited set,
     * so each is expanded at most once and cycles stop. For example, if A has child B and B has
     * child A, each is processed once.
     */
    private void addAllLogsForMetadata(String sourceName, MetaData meta, HashSet logsSet, Set<String> knownAppTagAndFolderIds)
    {
        knownAppTagAndFolderIds.add(meta.getId());
        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
        String id;
        String[] tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Log");
        for (int i = 0; tmpArr != null && i < tmpArr.length; i++)
        {
            id = tmpArr[i];
            logsSet.add(id);
        }
        tmpArr = metaMgr.getXplgObjectIdsByMetaDataAndType(meta.getId(), "Module");
        for (int i = 0; tmpArr != null && i < tmpArr.length; i++)
        {
            try
            {
                Module mod = SiteManagment.getInstance().getModuleFromId(tmpArr[i]);
                if (mod != null && !knownAppTagAndFolderIds.contains(mod.getId()))
                {
                    knownAppTagAndFolderIds.add(mod.getId());
                    HashSet tmpSet = (mod != null? mod.getAllChildren(null, true) : null);
                    if (tmpSet != null)
                    {
                        logsSet.addAll(tmpSet);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Failed to get load folder for " + tmpArr[i] + " with app " + sourceName, e);
            }
        }
        Set<MetaData> childMetas = metaMgr.getMetaDataChildren(meta.getId());
        if (childMetas != null && !childMetas.isEmpty())
        {
            for (MetaData childMeta : childMetas)
            {
                if (!knownAppTagAndFolderIds.contains(childMeta.getId()))
                {
                    addAllLogsForMetadata(sourceName, childMeta, logsSet, knownAppTagAndFolderIds);
                }
            }
        }
    }

    /**
     * Maps lowercased "SourceLogType" tag names to tags. Two names that differ only in case
     * collapse into one entry, and the later one wins.
     */
    protected HashMap createLogsTypesMap()
    {
        HashMap logsTypesMap = new HashMap();
        Map<String, ZalmeRioTag> map = null;
        try
        {
            map = GeneralTagManager.getInstance().getTagsBySourceType("SourceLogType", true);
            if (map != null && !map.isEmpty())
            {
                Iterator<Map.Entry<String, ZalmeRioTag>> iterator = map.entrySet().iterator();
                Map.Entry<String, ZalmeRioTag> entry;
                while (iterator.hasNext())
                {
                    entry = iterator.next();
                    logsTypesMap.put(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get logs types", e);
        }
        return logsTypesMap;
    }

    protected boolean addLogTypesSources(ArrayList sources, Set set, HashMap logTypesMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (pat != null)
        {
            String name;
            for (Iterator ii = logTypesMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addLogTypeSource(sources, set, logTypesMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && logTypesMap.containsKey(sourceName))
        {
            hasSources = addLogTypeSource(sources, set, logTypesMap, sourceName);
        }
        return hasSources;
    }

    /**
     * Callers only pass keys present in the map, so tag is found. Its key gives the tagged source
     * ids, which are filtered like host logs.
     */
    protected boolean addLogTypeSource(ArrayList sources, Set set, HashMap logTypesMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_LOGTYPE + sourceName);
        ZalmeRioTag tag = (ZalmeRioTag) logTypesMap.get(sourceName);
        Set<String> logsSet = GeneralTagManager.getInstance().getSourcesByTag(tag.getKey(), "SourceLogType");
        if (logsSet != null)
        {
            SiteManagment mgt = SiteManagment.getInstance();
            String id;
            ModuleMember moduleMember;
            for (Iterator ii = logsSet.iterator(); ii.hasNext(); )
            {
                id = (String) ii.next();
                hasSources = true;
                if (!set.contains(id))
                {
                    try
                    {
                        if(userContext != null && !userContext.isModuleMemberVisible(id))
                        {
                            continue;
                        }
                        moduleMember = mgt.getModuleMember(id);
                        if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog")))
                        {
                            sources.add(id);
                            set.add(id);
                        }
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to load log " + id + " for log type " + sourceName, e);
                    }
                }
            }
        }
        return hasSources;
    }


    /**
     * Same shape as the log type map, built from "SystemLogType" tags.
     */
    protected HashMap createSystemsMap()
    {
        HashMap systemsMap = new HashMap();
        Map<String, ZalmeRioTag> map = null;
        try
        {
            map = GeneralTagManager.getInstance().getTagsBySourceType("SystemLogType", true);
            if (map != null && !map.isEmpty())
            {
                Iterator<Map.Entry<String, ZalmeRioTag>> iterator = map.entrySet().iterator();
                Map.Entry<String, ZalmeRioTag> entry;
                while (iterator.hasNext())
                {
                    entry = iterator.next();
                    systemsMap.put(entry.getKey().toLowerCase(), entry.getValue());
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get system types", e);
        }
        return systemsMap;
    }

    /**
     * Same bracket, wildcard and exact-name rules, applied to system tag names.
     */
    protected boolean addSystemsSources(ArrayList sources, Set set, HashMap systemsMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (pat != null)
        {
            String name;
            for (Iterator ii = systemsMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addSystemSource(sources, set, systemsMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && systemsMap.containsKey(sourceName))
        {
            hasSources = addSystemSource(sources, set, systemsMap, sourceName);
        }
        return hasSources;
    }

    /**
     * Resolves a system tag to its tagged sources, then keeps visible, indexed, non-"MergeLog"
     * ids; hasSources becomes true on the first tagged id.
     */
    protected boolean addSystemSource(ArrayList sources, Set set, HashMap systemsMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_SYSTEM + sourceName);
        ZalmeRioTag tag = (ZalmeRioTag) systemsMap.get(sourceName);
        Set<String> logsSet = GeneralTagManager.getInstance().getSourcesByTag(tag.getKey(), "SystemLogType");
        if (logsSet != null)
        {
            SiteManagment mgt = SiteManagment.getInstance();
            String id;
            ModuleMember moduleMember;
            for (Iterator ii = logsSet.iterator(); ii.hasNext(); )
            {
                id = (String) ii.next();
                hasSources = true;
                if (!set.contains(id))
                {
                    try
                    {
                        if(userContext != null && !userContext.isModuleMemberVisible(id))
                        {
                            continue;
                        }
                        moduleMember = mgt.getModuleMember(id);
                        if (moduleMember != null && moduleMember.isUseIndexing() && (moduleMember.getLogType() == null || !moduleMember.getLogType().equals("MergeLog")))
                        {
                            sources.add(id);
                            set.add(id);
                        }
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to load log " + id + " for log type " + sourceName, e);
                    }
                }
            }
        }
        return hasSources;
    }

    /**
     * Maps lowercased saved-search names to searches visible to the user context; for a repeated
     * name the last one wins.
     */
    protected HashMap createSavedSearchMap()
    {
        HashMap savedSearchMap = new HashMap();
        try
        {
            List<SavedSearch> savedSearchesList = SavedSearchManager.getInstance().getSavedSearchesList(getUserContext(), true);
            if (savedSearchesList != null)
            {
                for (SavedSearch savedSearch : savedSearchesList)
                {
                    String name = savedSearch.getName().toLowerCase();
                    savedSearchMap.put(name, savedSearch);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Failed to get all saved search ids", e);
        }
        return savedSearchMap;
    }

    /**
     * Same bracket, wildcard and exact-name rules, applied to saved-search names.
     */
    protected boolean addSavedSearchSources(ArrayList sources, Set set, HashMap savedSearchMap, String sourceName)
    {
        Pattern pat = null;
        if (sourceName.length() > 2 && sourceName.startsWith("[") && sourceName.endsWith("]"))
        {
            sourceName = sourceName.substring(1, sourceName.length() - 1);
            try
            {
                pat = Pattern.compile(sourceName);
            }
            catch (Exception e)
            {
                log.error("Failed to compile pattern source name " + sourceName, e);
            }
        }
        else
        {
            sourceName = sourceName.toLowerCase();
            if (sourceName.indexOf("*") >= 0 || sourceName.indexOf("?") >= 0)
            {
                sourceName = ZalmerioUtil.updateRegExpSpecialChars(sourceName);
                sourceName = sourceName.replaceAll("\\\\([\\*\\?])", ".$1");
                try
                {
                    pat = Pattern.compile(sourceName);
                }
                catch (Exception e)
                {
                    log.error("Failed to compile pattern source name " + sourceName, e);
                }
            }
        }
        boolean hasSources = false;
        if (pat != null)
        {
            String name;
            for (Iterator ii = savedSearchMap.keySet().iterator(); ii.hasNext(); )
            {
                name = (String) ii.next();
                if (pat.matcher(name).matches())
                {
                    boolean tmpHasSources = addSavedSearchSource(sources, set, savedSearchMap, name);
                    hasSources = hasSources || tmpHasSources;
                }
            }
        }
        else if (sourceName != null && savedSearchMap.containsKey(sourceName))
        {
            hasSources = addSavedSearchSource(sources, set, savedSearchMap, sourceName);
        }
        return hasSources;
    }

    /**
     * The saved search's own id goes into sources and into savedSearches. getSourcesQueries then
     * marks the request info as a saved search with these ids.
     */
    protected boolean addSavedSearchSource(ArrayList sources, Set set, HashMap savedSearchMap, String sourceName)
    {
        boolean hasSources = false;
        sourcesTypes.add(SOURCE_SAVEDSEARCH + sourceName);
        SavedSearch savedSearch = (SavedSearch) savedSearchMap.get(sourceName);
        if (savedSearch != null)
        {
            sources.add(savedSearch.getId());
            set.add(savedSearch.getId());
            hasSources = true;
            if (savedSearches == null)
            {
                savedSearches = new HashSet<String>();
            }
            savedSearches.add(savedSearch.getId());
        }
        return hasSources;
    }

    /**
     * Renders "(inner NOT IN names)", e.g. inner "error", not negated, names [log.a, host.b] gives
     * "(error IN log.a,host.b)". Without an inner filter the text starts "( IN".
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        if (filter != null)
        {
            buffer.append(filter.toString());
        }
        if (this.isNot())
        {
            buffer.append(" NOT ");
        }
        buffer.append(" IN ");
        if (sourceNames != null)
        {
            for (int i = 0; i < sourceNames.length; i++)
            {
                if (i > 0)
                {
                    buffer.append(",");
                }
                buffer.append(sourceNames[i]);
            }
        }
        buffer.append(")");
        return buffer.toString();
    }

    public boolean isRecordAccepted(zalmerio.eye.data.Record rec)
    {
        // Record matching is left to the inner filter; with none, no record is accepted.
        return filter == null ? false : filter.isRecordAccepted(rec);
    }

    public AbstractQueryFilter getFilter()
    {
        return filter;
    }

    public void setFilter(AbstractQueryFilter filter)
    {
        this.filter = filter;
    }

    public String[] getSourceNames()
    {
        return sourceNames;
    }

    /**
     * Trims the given array in place, so the caller's array holds the trimmed names afterwards.
     * sources is not rebuilt until updateSources runs.
     */
    public void setSourceNames(String[] sourceNames)
    {
        this.sourceNames = sourceNames;
        if (sourceNames != null)
        {
            for (int i = 0; i < sourceNames.length; i++)
            {
                sourceNames[i] = sourceNames[i].trim();
            }
        }
    }


    public ArrayList getSources()
    {
        return sources;
    }

    public void setSources(ArrayList sources)
    {
        this.sources = sources;
    }

    /**
     * Gives the copy its own clone of the inner filter and its own sources list. Fields not
     * reassigned here come from super.clone.
     */
    public Object clone() throws CloneNotSupportedException
    {
        SourceQueryFilter result = (SourceQueryFilter) super.clone();
        if (filter != null)
        {
            result.filter = (AbstractQueryFilter) filter.clone();
        }
        if (sources != null)
        {
            result.sources = (ArrayList) sources.clone();
        }
        return result;
    }

    /**
     * Splits the query on commas, replaces sourceNames, resolves them and returns the ids plus the
     * type keys when includeTypes is set. For example, "host.web1" with includeTypes returns the
     * host's log ids and "host.web1". Because sourcesTypes is never cleared, earlier resolutions
     * on the same instance also show up.
     */
    public Set getQuerySources(String query, boolean includeTypes)
    {
        HashSet set = new HashSet();
        if (query == null || query.length() == 0)
        {
            return set;
        }
        String[] sourceNames = query.split(",");
        this.setSourceNames(sourceNames);
        this.updateSources(null);
        if (sources != null)
        {
            set.addAll(sources);
        }
        if (includeTypes)
        {
            set.addAll(sourcesTypes);
        }
        return set;
    }

    /**
     * Applies the update to the inner filter. When that yields a filter, it replaces the inner one
     * and the query is rebuilt as the inner query, " IN " and the comma-joined names, e.g. "error
     * IN log.a,host.b". Returns this filter either way.
     */
    public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate)
    {
        if (updateQuery != null && filter != null)
        {
            AbstractQueryFilter resultFilter = filter.updateQueryFilter(updateQuery, true);
            if (resultFilter != null)
            {
                filter = resultFilter;
                StringBuffer buffer = new StringBuffer(filter.getQuery());
                buffer.append(" IN ");
                if (sourceNames != null)
                {
                    for (int i = 0; i < sourceNames.length; i++)
                    {
                        if (i > 0)
                        {
                            buffer.append(",");
                        }
                        buffer.append(sourceNames[i]);
                    }
                }
                this.setQuery(buffer.toString());
            }
        }
        return this;
    }

    public boolean isIgnoreCurrentSources()
    {
        return ignoreCurrentSources;
    }

    public void setIgnoreCurrentSources(boolean ignoreCurrentSources)
    {
        this.ignoreCurrentSources = ignoreCurrentSources;
    }

    public boolean isAddFolders()
    {
        return addFolders;
    }

    public void setAddFolders(boolean addFolders)
    {
        this.addFolders = addFolders;
    }

}
