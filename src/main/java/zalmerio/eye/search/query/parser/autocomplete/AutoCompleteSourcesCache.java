/*
 * Holds one snapshot of autocomplete candidate sets: logs, hosts, apps, folders, columns, log
 * types, systems and saved searches. It also keeps the query text and the change-signal stamp the
 * snapshot was built from. getSources maps a dotted prefix typed in a query to one of these sets,
 * and the other members are plain getters and setters. Every set starts null until a builder fills
 * it.
 */
package zalmerio.eye.search.query.parser.autocomplete;

import java.util.HashSet;

public class AutoCompleteSourcesCache
{

    /**
     * Matching is exact for "folder.", the application aliases and the host aliases, but ignores
     * case for the log type, system and search prefixes, so "logtype." and "SEARCH." also match.
     * Any other string, including an empty one, falls through to the log names, and a null source
     * throws NullPointerException. The stored set itself is returned, so the result is null until
     * the matching setter has run.
     */
    public HashSet<String> getSources(String source)
    {
        if (source.equals("folder."))
            return getFolders();
        else if (source.equals("app.")
                || source.equals("application.") || source.equals("meta.")
                || source.equals("apptag."))
            return getApps();
        else if (source.equals("server.") || source.equals("host."))
            return getHosts();
        else if (source.equalsIgnoreCase("logType.")
                || source.equalsIgnoreCase("sourceType."))
            return getLogTypes();
        else if (source.equalsIgnoreCase("system."))
            return getSystems();
        else if (source.equalsIgnoreCase("search."))
            return getSavedSearches();
        return getLogs();
    }

    /**
     * Column names and "ftype."-prefixed field types; getSources never returns this set, only its
     * own getter does.
     */
    protected HashSet<String> columns = null;

    protected HashSet<String> logs = null;

    protected HashSet<String> hosts = null;

    /**
     * As filled by the manager, a host that has account names contributes those names here instead
     * of itself.
     */
    protected HashSet<String> uniqueHosts = null;

    protected HashSet<String> apps = null;

    protected HashSet<String> folders = null;

    protected HashSet<String> logTypes = null;

    protected HashSet<String> savedSearches = null;

    protected HashSet<String> systems = null;

    protected String logsQuery = null;

    /**
     * Change-signal stamp this snapshot was built from; -1 means never built or failed, which the
     * manager treats as stale.
     */
    protected long updateTimestamp = -1;

    public HashSet<String> getColumns()
    {
        return columns;
    }

    public void setColumns(HashSet<String> columns)
    {
        this.columns = columns;
    }

    public HashSet<String> getLogs()
    {
        return logs;
    }

    public void setLogs(HashSet<String> logs)
    {
        this.logs = logs;
    }

    public HashSet<String> getHosts()
    {
        return hosts;
    }

    public void setHosts(HashSet<String> hosts)
    {
        this.hosts = hosts;
    }

    public HashSet<String> getApps()
    {
        return apps;
    }

    public void setApps(HashSet<String> apps)
    {
        this.apps = apps;
    }

    public HashSet<String> getFolders()
    {
        return folders;
    }

    public void setFolders(HashSet<String> folders)
    {
        this.folders = folders;
    }

    public String getLogsQuery()
    {
        return logsQuery;
    }

    public void setLogsQuery(String logsQuery)
    {
        this.logsQuery = logsQuery;
    }

    public long getUpdateTimestamp()
    {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(long updateTimestamp)
    {
        this.updateTimestamp = updateTimestamp;
    }

    public HashSet<String> getLogTypes()
    {
        return logTypes;
    }

    public void setLogTypes(HashSet<String> logTypes)
    {
        this.logTypes = logTypes;
    }

    public HashSet<String> getUniqueHosts()
    {
        return uniqueHosts;
    }

    public void setUniqueHosts(HashSet<String> uniqueHosts)
    {
        this.uniqueHosts = uniqueHosts;
    }

    public HashSet<String> getSystems()
    {
        return systems;
    }

    public void setSystems(HashSet<String> systems)
    {
        this.systems = systems;
    }

    public HashSet<String> getSavedSearches()
    {
        return savedSearches;
    }

    public void setSavedSearches(HashSet<String> savedSearches)
    {
        this.savedSearches = savedSearches;
    }

}
