/*
 * Keeps the state behind a health dashboard view and turns it into a HealthViewResult for the node
 * being viewed. A current HealthViewContext holds the time range, node path, search term, context
 * filter and view settings. Most setters first copy the old value into previousContext, so the
 * change checks can compare the two. updateModel uses those checks to choose between reloading all
 * log and host results through DashboardDataManager and re-filtering a clone of the cached log
 * list by time, then hands the list to updateCurrentResult. That method builds the result through
 * HealthViewModelHelper when no log node is selected, or through per-log runtime queries when one
 * is, then sorts, pages and marks elements visible.
 */
package zalmerio.eye.reports.health.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.health.admin.HealthReport;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.result.ComputationResultsHelper;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * The load and current-result methods synchronize on the instance, so two of them cannot run on
 * one model at once; getComputationExecutionId and its setter share that lock.
 */
public class HealthViewModel
{
    protected static final Logger log = Logger.getLogger(HealthViewModel.class);

    /**
     * Action names passed in as the action argument of updateModel and updateCurrentResult; within
     * this class only ACTION_ZOOM_INTO_ELEMENT changes behaviour, by allowing the automatic
     * descent into a single member result.
     */
    public static final String ACTION_LOAD_DATA = "loadData";
    public static final String ACTION_REFRESH_DATA = "refreshData";
    public static final String ACTION_CHANGE_VIEW_BY = "changeViewBy";
    public static final String ACTION_SET_CURRENT_NODE = "setCurrentNode";

    public static final String ACTION_ZOOM_IN_CALENDAR = "zoomInCalendar";
    public static final String ACTION_ZOOM_OUT_CALENDAR = "zoomOutCalendar";
    public static final String ACTION_CHANGE_FIXED_INTERVAL = "changeFixedInterval";
    public static final String ACTION_CHANGE_CALENDAR = "changeCalendar";
    public static final String ACTION_CHANGE_VIEW_TYPE = "changeViewType";
    public static final String ACTION_CHANGE_VIEW_GROUP_TYPE = "changeViewGroupType";
    public static final String ACTION_CHANGE_SHOW_METRICS = "changeShowMetrics";
    public static final String ACTION_ZOOM_IN_GRAPH = "zoomInGraph";
    public static final String ACTION_ZOOM_OUT_GRAPH = "zoomOutGraph";
    public static final String ACTION_PREVIOUS_GRAPH_TIME = "previousGraphTime";
    public static final String ACTION_NEXT_GRAPH_TIME = "nextGraphTime";
    public static final String ACTION_CHANGE_VIEW_HIERARCHY_TYPE = "changeViewHierarchyType";
    public static final String ACTION_SELECT_MAIN_TABLE_NODE = "selectMainTableNode";
    public static final String ACTION_UNSELECT_MAIN_TABLE_NODE = "unselectMainTableNode";
    public static final String ACTION_ZOOM_INTO_ELEMENT = "zoomIntoElement";
    public static final String ACTION_ZOOM_OUT_OF_ELEMENT = "zoomOutOfElement";
    public static final String ACTION_SEARCH = "search";
    public static final String ACTION_SHOW_PREV_RESULTS = "showPrevResults";
    public static final String ACTION_SHOW_NEXT_RESULTS = "showNextResults";
    public static final String ACTION_ACTIVATE_FILTER_BY = "activateFilterBy";
    public static final String ACTION_CLEAR_FILTER_BY = "clearFilterBy";

    public static final String REPORT_NAME = "HealthSummary";

    /**
     * Shared by every instance and guarded by the class lock through getCounter.
     */
    private static int COUNTER = 0;

    /**
     * Advances the shared counter and returns it, wrapping modulo 1000: the first call returns 1,
     * and after 999 the next call computes (999 + 1) % 1000 and returns 0. Values therefore repeat
     * every 1000 calls across all models.
     */
    public static synchronized long getCounter()
    {
        COUNTER = (COUNTER + 1) % 1000;

        return COUNTER;
    }

    protected static final String SEP = ";";

    /**
     * Read once per instance from the dashboard.UI.zoomIntoSingleResult property, defaulting to
     * true. When set, a zoomIntoElement update whose result has exactly one member adds that
     * member as a node and rebuilds, so a chain of single-member levels is descended in one call.
     */
    public boolean zoomIntoSingleResult = Configuration.getInstance()
                                                       .getPropertiesManager()
                                                       .getPropertyAsBoolean("dashboard.UI.zoomIntoSingleResult",
                                                                             true);
    
    /**
     * State the next result is built from; setContext replaces it wholesale without touching
     * previousContext.
     */
    protected HealthViewContext context = new HealthViewContext();
    
    // Used to compare with the current context to see what has changed.
    protected HealthViewContext previousContext = new HealthViewContext();
    
    // All logs results data for selected range
    // null means it needs to be loaded/filtered first
    protected List allLogsComputationResults;
    
    // All hosts results data for selected range
    // null means it needs to be loaded/filtered first
    protected HashMap allHostsComputationResults;
    
    // Current result, based on allLogsComputationResults after filtering by current node
    protected HealthViewResult currentResult;
    
    /**
     * Result of the selected log node. It is reused while the same log stays current and no reload
     * is needed, it is the tree searched for Subject nodes, and it is set to null whenever a
     * result is built with no log node in the context.
     */
    protected HealthViewResult currentLogResult;
    
    /**
     * Page size handed together with currentResultsPage to
     * HealthViewResult.updateCurrentPageResults after each rebuild.
     */
    protected int resultsPerPage = 10;

    /**
     * Zero-based page index: resetPaging sets it to 0 and decreaseCurrentResultsPage stops at 0,
     * while increaseCurrentResultsPage has no upper bound in this class.
     */
    protected int currentResultsPage = 0;
    
    // Result elements currently visible, by id
    protected HashMap visibleResultElements = new HashMap();
    
    /**
     * Set from the system clock at the start of each full result rebuild and stamped on the result
     * that rebuild produces.
     */
    protected long modelUpdateTime;
    
    protected JobStatus jobStatus;
    
    protected HealthReport report;
    
    // Whether this model is currently in the process of updating data
    protected boolean processing = false;
    
    /**
     * Runner ids kept in insertion order; duplicates are allowed, and removeRunnerId removes only
     * the first equal entry, as List.remove(Object) does.
     */
    protected List runnerIds = new ArrayList();
    
    /**
     * When non-empty, truncation is turned off for the built result, a selected log is looked up
     * in the cached log list instead of being loaded on its own, and the id is copied into both
     * the dashboard data query and the helper query.
     */
    protected String computationExecutionId;
    
    /**
     * Starts at -1; this class only stores and returns it, the same as
     * lastDataGenerationActionTimestamp below.
     */
    protected long lastUserActionTimestamp = -1;

    protected long lastDataGenerationActionTimestamp = -1;

    /**
     * init runs from here; an override in a subclass runs before that subclass's own field
     * initializers, so it cannot rely on them.
     */
    public HealthViewModel()
    {
        init();
    }
    
    /**
     * Empty hook for subclasses.
     */
    protected void init()
    {
    }

    /**
     * Returns the model to its first-load state: with allLogsComputationResults null, the next
     * updateModel reloads everything and isNeedToUpdateModel reports true.
     * allHostsComputationResults is left as is until a later load brings host results.
     */
    public void reset()
    {
        context.reset();
        
        previousContext.reset();
        
        allLogsComputationResults = null;
        currentResult = null;
        currentLogResult = null;
        
        currentResultsPage = 0;
        
        visibleResultElements = new HashMap();
    }
    
    /**
     * No other resources are held, so disposing is the same as reset.
     */
    public void dispose()
    {
        reset();
    }
    
    /**
     * True only when a non-empty log list is cached.
     */
    public boolean hasLogsResults()
    {
        return allLogsComputationResults != null &&
               allLogsComputationResults.size() > 0;
    }
    
    /**
     * Convenience form with isRefresh false, so data is reloaded only when the context checks say
     * so.
     */
    public boolean updateModel( String action,
                                UserContext userContext,
                                HashSet members,
                                boolean resetVisibleResultElementsByGroupType )
    {
        return updateModel( action,
                            userContext,
                            members,
                            resetVisibleResultElementsByGroupType,
                            false );
    }
    
    /**
     * 
     * @param action
     * @param userContext
     * @param members
     * @param resetVisibleResultElementsByGroupType
     * @param isRefresh If set to true allLogsComputationResults will be
     *                  recalculated based on the new filters.
     * @return
     */
    public boolean updateModel( String action,
                                UserContext userContext,
                                HashSet members,
                                boolean resetVisibleResultElementsByGroupType,
                                boolean isRefresh )
    {
        // Start processing
        setProcessing(true);
        
        // Stays null only if loading fails before anything was cached; in that case the method
        // returns false below.
        List currentLogsResults = null;
        
        // Check if allLogsComputationResults was already loaded and 
        // nothing has changed in context for it to be changed.
        if ( needToLoadAllLogsComputationResults() || isRefresh )
        {
            // With a Log as current node, the cache is dropped and an empty list is passed on,
            // leaving the log path of updateCurrentResult to load that log's own data. Dropping
            // the cache makes the next call take this load branch again.
            if ( context.getCurrentNode() != null &&
                 context.getCurrentNode().getType().equals("Log") )
            {
                // If currentNode is a Log there is no need to load logs results
                currentLogsResults = new ArrayList();
                
                allLogsComputationResults = null;
            }
            else
            {
                // Only when the caller passed no members and the context filter is active do the
                // filter's logs and servers become members, as typed strings: log id 17 becomes
                // "Log-17" and server web1 becomes "Host-web1". The local variable is replaced, so
                // the caller's set is not modified.
                if ( (members == null || members.size() == 0) && 
                     context.getContextFilter().isFilterActive() )
                {
                    // No members passed, use the ones selected by the active context filter
                    members = new HashSet();

                    List logs = context.getContextFilter().getAllLogIds();
                    if ( logs != null )
                    {
                        for ( int i = 0; i < logs.size(); i++)
                        {
                            members.add( "Log" + "-" + logs.get(i) );
                        }
                    }

                    HashSet servers = context.getContextFilter().getServers();
                    if ( servers != null )
                    {
                        for ( Iterator it = servers.iterator(); it.hasNext(); )
                        {
                            members.add( "Host" + "-" + it.next() );
                        }
                    }
                }

                // A null answer from the data manager leaves allLogsComputationResults at its
                // prior value, so an older list can be passed on after a failed reload; only a
                // failure with nothing cached yields null here.
                loadAllLogsComputationResults(userContext, members);

                // Pass allLogsComputationResults as is to updateCurrentResult()
                currentLogsResults = allLogsComputationResults;
            }
        }
        else
        {
            // Clone each of allLogsComputationResults so the
            // time filtering below leaves them untouched
            currentLogsResults = new ArrayList();
            // This branch is reached only with a non-null cache, since
            // needToLoadAllLogsComputationResults returns true for null. The cached list itself is
            // not handed on; its time-filtered clones are.
            for ( int i = 0; i < allLogsComputationResults.size(); i++)
            {
                currentLogsResults.add( ((ComputationResults) allLogsComputationResults.get(i)).clone() );
            }
            
            // No need to reload all logs computation results
            // but only time filtered computation results
            updateTimeFilteredLogsComputationResults(currentLogsResults);
        }
        
        // On errors, null will be passed
        if ( currentLogsResults == null )
        {
            // Done processing
            setProcessing(false);
            
            // On this path currentResult keeps its previous value.
            return false;
        }

        // Update current result
        updateCurrentResult(action,
                            userContext,
                            currentLogsResults,
                            resetVisibleResultElementsByGroupType);
        
        // Done processing
        setProcessing(false);
        
        return true;
    }
    
    /**
     * Unlike needToLoadAllLogsComputationResults, this ignores context changes and only reports
     * whether a log list is cached. It is also true while a Log node is current, because that path
     * in updateModel clears the cache.
     */
    public boolean isNeedToUpdateModel()
    {
        // Just check if allLogsComputationResults was already loaded
        return ( allLogsComputationResults == null );
    }
    
    /**
     * Stops at the first true check: missing cache, then time range, then search term, then
     * context filter. View type, grouping, node path and metrics settings are not considered, so
     * changing only those rebuilds from the cache.
     */
    protected boolean needToLoadAllLogsComputationResults()
    {
        // Check if allLogsComputationResults was already loaded and 
        // nothing has changed in context for it to be changed.
        
        // Need to load for the first time
        if ( allLogsComputationResults == null )
            return true;
        
        // Time settings have changed
        if ( timeSettingsHaveChanged() )
            return true;
        
        // Search term has changed
        if ( searchTermHasChanged() )
            return true;
        
        // Context filter has changed
        if ( contextFilterByHasChanged() )
            return true;
        
        return false;
    }
    
    /**
     * Any difference in either bound already returns true, so the result is in effect true
     * whenever start or end differ. Previous 1000..5000 against current 2000..5000 returns true.
     * An unchanged range returns false, because both step counts then come from the same bounds.
     */
    protected boolean timeSettingsHaveChanged()
    {
        long startTime = context.getStartTime();
        long endTime = context.getEndTime();
        
        long previousStartTime = previousContext.getStartTime();
        long previousEndTime = previousContext.getEndTime();
        
        boolean startTimeChanged = false;
        boolean endTimeChanged = false;
        
        // Computation needs to be re-ran if the range or its steps have changed
        if ( previousStartTime != startTime )
            startTimeChanged = true;
        
        if ( previousEndTime != endTime )
            endTimeChanged = true;
        
        if ( previousStartTime > startTime ||
             previousEndTime < endTime ||
             filterStepHasChanged() )
            return true;
        
        if ( startTimeChanged || endTimeChanged )
            return true;
        
        return false;
    }
    
    /**
     * Uses ReportHelper.getSteps on each context's bounds, not the step count stored by setSteps.
     */
    private boolean filterStepHasChanged()
    {
        long startTime = context.getStartTime();
        long endTime = context.getEndTime();
        
        long steps = ReportHelper.getSteps( startTime, endTime );

        long previousStartTime = previousContext.getStartTime();
        long previousEndTime = previousContext.getEndTime();

        long previousSteps = ReportHelper.getSteps(previousStartTime, previousEndTime );

        return ( steps != previousSteps );
    }
    
    /**
     * Case table: previous null with current null or empty gives false; previous null with current
     * non-empty gives true; previous set with current null or empty gives true, even when previous
     * was itself empty; otherwise the two strings are compared with equals.
     */
    protected boolean searchTermHasChanged()
    {
        String searchTerm = (context == null) ? null : context.getSearchTerm();
        String previousSearchTerm = (previousContext != null) ? previousContext.getSearchTerm() : null;
        
        // Computation needs to be re-ran if
        // searchTerm has changed or it's null and previousSearchTerm was not null
        if ( previousSearchTerm != null )
        {
            // Must be different than not null
            if ( searchTerm == null ||
                 searchTerm.length() == 0 )
                return true;
            
            // Check if it has changed
            if ( !searchTerm.equals(previousSearchTerm) )
                return true;
        }
        else
        if ( searchTerm != null &&
             searchTerm.length() > 0 )
            return true;
        
        // Doesn't look like the searchTerm has changed
        return false;
    }
    
    /**
     * Both null gives false, and one null gives true; otherwise HealthViewContextFilter.equals
     * decides what counts as a change.
     */
    protected boolean contextFilterByHasChanged()
    {
        HealthViewContextFilter contextFilter = (context == null) ? null : context.getContextFilter();
        HealthViewContextFilter previousContextFilter = (previousContext != null) ? previousContext.getContextFilter() : null;
        
        if ( previousContextFilter != null )
        {
            // Computation needs to be re-ran if contextFilterBy has changed to null
            if ( contextFilter == null )
                return true;
            
            // or it is not equal with previousContextFilter
            if ( !contextFilter.equals(previousContextFilter) )
                return true;
        }
        else
        // Check if contextFilterBy changed from null to not null
        if ( contextFilter != null )
            return true;
        
        // Must be the same
        return false;
    }
    
    /**
     * Call DashboardDataManager.getDashboardData() in order to load all logs results
     * 
     * @param userContext
     * @param members
     */
    protected synchronized void loadAllLogsComputationResults( UserContext userContext,
                                                               HashSet members )
    {
        // The result carries both log and host results, and each is cached separately.
        DashboardDataResult result = getAllLogsComputationResults( userContext,
                                                                   members );
        // A null result leaves both caches unchanged.
        if ( result != null)
        {
            updateAllLogsComputationResults( result.getLogResults() );
            // A null host list keeps the previous host map, so hosts from an earlier load stay
            // cached.
            updateAllHostsComputationResults( result.getHostResults() );
        }
    }
    
    /**
     * Queries the dashboard data for the current range, search term and execution id, restricted
     * to the given members. updateModel calls it with prefixed member strings, and the log path of
     * updateCurrentResult calls it with a bare log id.
     */
    protected synchronized DashboardDataResult getAllLogsComputationResults( UserContext userContext,
                                                                             HashSet members )
    {
        DashboardDataQuery dataQuery = new DashboardDataQuery();
        
        dataQuery.setStartTime( context.getStartTime() );
        dataQuery.setEndTime( context.getEndTime() );
        dataQuery.setComputationExecutionId( getComputationExecutionId() );
        
        dataQuery.setMembers( members );
        dataQuery.setUserContext( userContext );
        dataQuery.setSearchTerm( context.getSearchTerm() );
        
        // External data is loaded afterwards only when dashboard.cache.loadExternalAfter (default
        // true) is set and the configuration is not large scale.
        boolean loadExternalAfter = Configuration.getInstance()
                                                   .getPropertiesManager()
                                                   .getPropertyAsBoolean("dashboard.cache.loadExternalAfter",
                                                                          true) &&
                                                     !Configuration.getInstance().isLargeScale();
        
        dataQuery.setLoadExternalAfter(loadExternalAfter);
        
        return DashboardDataManager.getInstance().getDashboardData(dataQuery);
    }

    /**
     * Records the old step count in previousContext before storing the new one, the same pattern
     * the public setters follow.
     */
    protected void setSteps(long steps)
    {
        previousContext.setSteps( context.getSteps() );
        context.setSteps(steps);
    }
    
    /**
     * Replaces the reference; passing null forces the next updateModel to reload.
     */
    protected void updateAllLogsComputationResults(List allResults)
    {
        allLogsComputationResults = allResults;
    }
    
    /**
     * Rebuilds the host map keyed by result id. With duplicate ids the later entry wins, and every
     * entry must be a MultiHostComputationResults or the cast fails. An empty list yields an empty
     * map, while null returns early and keeps the old map.
     */
    protected void updateAllHostsComputationResults(List allResults)
    {
        if ( allResults == null )
            return;
        
        allHostsComputationResults = new HashMap();
        
        MultiHostComputationResults multiHostComputationResults = null;
        for ( int i = 0; i < allResults.size(); i++ )
        {
            multiHostComputationResults = (MultiHostComputationResults) allResults.get(i);
            allHostsComputationResults.put( multiHostComputationResults.getId(), 
                                            multiHostComputationResults );
        }
    }

    /**
     * No user restriction: the whole host map, sorted.
     */
    public MultiHostComputationResults[] getSortedHostsComputationResults()
    {
        return getSortedHostsComputationResults(null);
    }

    /**
     * Copies the map values into an array, optionally drops hosts the user context cannot see,
     * then sorts. Visibility comes from HostsManager.getHostsByLogs(false, userContext), matched
     * by host id; if that returns null, no hosts are dropped. With no cached map an empty array is
     * returned.
     */
    public MultiHostComputationResults[] getSortedHostsComputationResults(UserContext userContext)
    {
        if( allHostsComputationResults == null)
        {
            return new MultiHostComputationResults[0];
        }

        Collection col = allHostsComputationResults.values();
        MultiHostComputationResults[] arr = (MultiHostComputationResults[])col.toArray( new MultiHostComputationResults[col.size()] );

        if( userContext != null && arr != null && arr.length > 0)
        {
            HashSet hostIds = new HashSet();
            Set hostsInfoSet = HostsManager.getInstance().getHostsByLogs( false, userContext );
            if ( hostsInfoSet != null )
            {
                hostIds = new HashSet();
                
                for ( Iterator it = hostsInfoSet.iterator(); it.hasNext(); )
                {
                    HostInfo info = (HostInfo) it.next();
                    hostIds.add( info.getId() );
                }
                
                List list = new LinkedList();

                for ( int i = 0; i < arr.length; i++ )
                {
                    if ( hostIds.contains(arr[i].getId()) )
                        list.add(arr[i]);
                }
                
                arr = (MultiHostComputationResults[]) list.toArray( new MultiHostComputationResults[list.size()] );
            }
        }

        // Sorting is skipped for zero or one element; the order comes from
        // HealthViewModelHelper.problemsTooltipMaxWeightComparator.
        if ( arr.length > 1 )
        {
            Arrays.sort( arr,
                         HealthViewModelHelper.problemsTooltipMaxWeightComparator );
        }
        
        return arr;
    }
    
    /**
     * Filter logsComputationResults by the current time filter (range).
     * Replaces each entry of the list with its time filtered results.
     */
    protected void updateTimeFilteredLogsComputationResults(List logsComputationResults)
    {
        ComputationResults result = null;
        
        if ( logsComputationResults != null )
        {
            // Each entry is replaced in place by index, so the list size does not change during
            // the walk.
            for ( int i = logsComputationResults.size() - 1; i >= 0; i-- )
            {
                result = (ComputationResults) logsComputationResults.get(i);
                
                String logId = result.getId();

                ComputationResults filteredResult = result.getResultsByTime( context.getStartTime(),
                                                                             context.getEndTime(),
                                                                             false );
                // With no time-filtered result, an empty "Log" result for the same id and the
                // current range takes its place; if that empty result cannot be built either, the
                // unfiltered entry stays in the list.
                if ( filteredResult == null )
                {
                    filteredResult = ComputationResults.getEmptyComputationResults( "Log", logId, null,
                                                                                    context.getStartTime(),
                                                                                    context.getEndTime());
                    // Could be null if an exception happened
                    if ( filteredResult != null )
                        logsComputationResults.set( i, filteredResult );
                }
                else
                {
                    logsComputationResults.set( i, filteredResult );
                }
            }
        }
    }
    
    /**
     * Rebuilds from the cached, unfiltered log list.
     */
    public synchronized void updateCurrentResult( String action,
                                                  UserContext userContext,
                                                  boolean resetVisibleResultElementsByGroupType )
    {
        updateCurrentResult( action,
                             userContext,
                             allLogsComputationResults,
                             resetVisibleResultElementsByGroupType );
    }
    
    /**
     * Same as the five-argument form with zoom-out on empty results turned off.
     */
    public synchronized void updateCurrentResult( String action,
                                                  UserContext userContext,
                                                  List currentLogsResults,
                                                  boolean resetVisibleResultElementsByGroupType )
    {
        updateCurrentResult(action,
                            userContext,
                            currentLogsResults,
                            resetVisibleResultElementsByGroupType,
                            false);
    }

    /**
     * If action was zoomIntoElement/zoomOutOfElement but resulted
     * in an empty result we should try again (zoom out)
     */
    public synchronized void updateCurrentResult( String action,
                                                  UserContext userContext,
                                                  List currentLogsResults,
                                                  boolean resetVisibleResultElementsByGroupType,
                                                  boolean zoomOutIfCurrentIsNull )
    {
        // A null list falls back to the cache; if that is null as well, the loop below builds an
        // empty map.
        if ( currentLogsResults == null )
        {
            currentLogsResults = allLogsComputationResults;
        }
        
        // Keyed by result id and holding deep clones, so work done on the map's results does not
        // reach the cached lists. Null entries are skipped, and a repeated id keeps the later
        // entry.
        HashMap logsToResults = new HashMap();
        
        ComputationResults results = null;
        
        for ( int i = 0;
              currentLogsResults != null && i < currentLogsResults.size();
              i++)
        {
            results = (ComputationResults) currentLogsResults.get(i);
            
            if ( results != null )
                logsToResults.put( results.getId(), results.deepClone() );
        }
        
        updateCurrentResult(action,
                            userContext,
                            logsToResults,
                            resetVisibleResultElementsByGroupType,
                            zoomOutIfCurrentIsNull);
    }
    
    /**
     * Core rebuild. Without a log node, the helper computes results from logsToResults and the
     * host cache. With a log node, a Log current node loads that log and its hosts, and a Subject
     * current node is searched inside currentLogResult. The context's current node must not be
     * null. The zoom-in and zoom-out steps call back into the update methods, so one call can
     * rebuild several times.
     */
    public synchronized void updateCurrentResult( String action,
                                                  UserContext userContext,
                                                  final HashMap logsToResults,
                                                  boolean resetVisibleResultElementsByGroupType,
                                                  boolean zoomOutIfResultIsNull )
    {
        // Start processing
        setProcessing(true);

        modelUpdateTime = System.currentTimeMillis();
        
        HealthViewResult result = null;
        
        HealthViewNode currentNode = context.getCurrentNode();
        
        String currentNodeId = currentNode.getId();
        String currentNodeType = currentNode.getType();
        
        HealthViewNode logNode = context.getLogNode();

        
        if ( logNode == null )
        {
            // The query carries the node path, view settings, range and both result maps; see
            // createHealthViewModelQuery.
            HealthViewModelQuery query = createHealthViewModelQuery( userContext, logsToResults );
            HealthViewModelResponse response = HealthViewModelHelper.getCurrentComputationResults(query);
            
            ComputationResults computationResults = response.getComputationResults();
            
            // Auto zoom needs all of these: a multi result, the zoomIntoSingleResult flag, the
            // zoomIntoElement action and exactly one member.
            boolean doZoomIn = false;
            // Zoom into a single member result
            if ( computationResults instanceof MultiComputationResults &&
                 zoomIntoSingleResult &&
                 action != null && action.equals(ACTION_ZOOM_INTO_ELEMENT) &&
                 ((MultiComputationResults)computationResults).getMembersCount() == 1 )
            {
                doZoomIn = true;
            }
            
            // For a Log member, a load of that log is tried first and used only as a check: a null
            // load cancels the zoom, and the one-member multi result is shown instead.
            if ( doZoomIn && 
                 ((MultiComputationResults)computationResults).getMembersResults()[0].getType().equals("Log") )
            {
                ComputationResults tmpResults =
                    loadLogComputationResults(
                            ((MultiComputationResults) computationResults).getMembersResults()[0].getId());
                
                if ( tmpResults == null )
                    doZoomIn = false;
            }
            
            if ( doZoomIn )
            {
                MultiComputationResults multiComputationResults = (MultiComputationResults)computationResults;
                
                ComputationResults memberComputationResults = multiComputationResults.getMembersResults()[0];
                
                HealthViewNode node = new HealthViewNode( memberComputationResults.getId(),
                                                          memberComputationResults.getName(),
                                                          memberComputationResults.getType() );

                // addNode records the old path and resets paging, then the same arguments are used
                // again; with the same action, a further single-member level is descended the same
                // way.
                this.addNode(node);

                // Reload results
                updateCurrentResult( action,
                                     userContext,
                                     logsToResults,
                                     resetVisibleResultElementsByGroupType,
                                     zoomOutIfResultIsNull);
            }
            else
            if ( computationResults != null )
            {
                // Level 1 truncation by default; none for Log or Subject nodes, or when an
                // execution id is set. createHealthViewResult applies it after building the member
                // elements.
                int truncateLevel = 1;
                
                if ( currentNodeType.equals("Log") ||
                     currentNodeType.equals("Subject") ||
                     (computationExecutionId != null &&
                      computationExecutionId.length() > 0) )
                {
                    truncateLevel = 0;
                }
                
                // Host ids for the result: only the current host when a Host node's response names
                // no logs; the Host-typed members when at the root with viewBy "servers" (left
                // null if the result is not a multi result); otherwise the hosts of the response's
                // logs from HostsManager.
                HashSet hostIds = null;

                /*  
                 *  Check that there is no log id in response object, in order to know whether we should use only the current host 
                 */
                if( getCurrentNode().getType().equals("Host") &&
                	(response.getLogIds() == null || response.getLogIds().size() == 0) )
                {
                    hostIds = new HashSet();
                    hostIds.add( getCurrentNode().getId() );
                }
                else
                {
                    boolean isRoot = getCurrentNode().getType().equals("ROOT");

                    if ( isRoot && getViewBy().equals("servers") )
                    {
                        if ( computationResults instanceof MultiComputationResults )
                        {
                            MultiComputationResults multi = (MultiComputationResults) computationResults;
                            ComputationResults[] members = multi.getMembersResults();

                            hostIds = new HashSet();
                            
                            for ( int i = 0; i < members.length; i++)
                            {
                                if ( members[i].getType().equals("Host") )
                                    hostIds.add( members[i].getId() );
                            }
                        }
                    }
                    else
                    {
                        hostIds = HostsManager.getInstance().getHostIdsByLogs( response.getLogIds(),
                                                                               false );
                    }
                }

                // Update current result element
                result = createHealthViewResult( context.getCurrentNode(),
                                                 computationResults,
                                                 response.getLogIds(),
                                                 hostIds,
                                                 truncateLevel,
                                                 userContext,
                                                 resetVisibleResultElementsByGroupType,
                                                 null);
                // setCurrentResult runs first because the visibility methods below read
                // getCurrentResult, and sorting happens before the page is computed. A null result
                // keeps the old currentResult unless zoom-out is requested.
                if ( result != null )
                {
                    // update model result
                    setCurrentResult(result);
                    
                    sortResultElements(result);

                    result.updateCurrentPageResults( resultsPerPage,
                                                     currentResultsPage );

                    result.setModelUpdateTime(modelUpdateTime);

                    // Need to set currentLogResult to null if no log node is selected
                    if ( context.getLogNode() == null )
                    {
                        setCurrentLogResult(null);
                    }

                    // Either marks elements visible from scratch by group type, or reapplies the
                    // ids already in visibleResultElements.
                    if ( resetVisibleResultElementsByGroupType )
                    {
                        resetVisibleResultElementsByGroupType();
                    }
                    else
                    {
                        updateVisibleResultElements();
                    }
                }
                else
                if ( zoomOutIfResultIsNull )
                {
                    zoomOutIfResultIsNull(action, 
                                          userContext,
                                          resetVisibleResultElementsByGroupType);
                }
            }
        }
        else
        {
            // Log was selected, load its hosts results along with the log results
            
            if ( currentNodeType.equals("Log") )
            {
                String logId = logNode.getId();
    
                // The cached log result is reused only if it exists, the log node is also the
                // current node, and none of the reload checks fire.
                if ( getCurrentLogResult() != null && 
                     logId.equals(currentNodeId) &&
                     !needToLoadAllLogsComputationResults() )
                {
                    result = getCurrentLogResult();
                }
                else
                {
                    HashMap hostsComputationResults = null;
                    
                    List hostResults = null;
    
                    // Here the member is the bare log id, without the "Log-" prefix that
                    // updateModel adds for filter members.
                    HashSet members = new HashSet();
                    members.add(logId);
                    
                    // Only host results are used from this response, mapped by id. A null or empty
                    // list leaves the map null, and createHealthViewResult then falls back to the
                    // shared host cache.
                    DashboardDataResult dashboardDataResult =  getAllLogsComputationResults( userContext,
                                                                                             members );
                    if ( dashboardDataResult != null )
                    {
                        hostResults = dashboardDataResult.getHostResults();
                        
                        if ( hostResults != null && !hostResults.isEmpty() )
                        {
                            hostsComputationResults = new HashMap();
                            
                            ComputationResults hostComputationResults = null;
                            
                            for ( int i = 0; i < hostResults.size(); i++)
                            {
                                hostComputationResults = (ComputationResults) hostResults.get(i);
                                
                                hostsComputationResults.put( hostComputationResults.getId(), 
                                                             hostComputationResults );
                            }
                        }
                    }
                    
                    // Without an execution id the log is loaded by its own runtime query. With
                    // one, the log is looked up in the cached logs list, and no log result is
                    // found when that list is not loaded.
                    if ( computationExecutionId == null ||
                         computationExecutionId.length() == 0 )
                    {                        
                        result = updateCurrentLogResult(logId,
                                                        userContext,
                                                        resetVisibleResultElementsByGroupType,
                                                        hostsComputationResults);
                    }
                    else
                    {
                        // Linear search by id. logResults is reset to null after each miss, so it
                        // is null after the loop when the id is not cached.
                        ComputationResults logResults = null;
                        
                        for ( int i = 0;
                              allLogsComputationResults != null && i < allLogsComputationResults.size();
                              i++)
                        {
                            logResults = (ComputationResults) allLogsComputationResults.get(i);
                            
                            if ( logResults.getId().equals(logId) )
                            {
                                break;
                            }
                            
                            logResults = null;
                        }
                        
                        if ( logResults != null )
                        {
                            result = createHealthViewResult( context.getLogNode(),
                                                             logResults,
                                                             null,
                                                             null,
                                                             0,
                                                             userContext,
                                                             resetVisibleResultElementsByGroupType,
                                                             hostsComputationResults);
                        }
                    }
                    
                    // The zoom-out rebuild runs first; setCurrentLogResult below then stores this
                    // null result, overwriting whatever that rebuild left.
                    if ( result == null 
                         && 
                         zoomOutIfResultIsNull )
                    {
                        zoomOutIfResultIsNull(action, 
                                              userContext,
                                              resetVisibleResultElementsByGroupType);
                    }
                    
                    // Update current log result
                    setCurrentLogResult(result);
                }
            }
            else
            if ( currentNodeType.equals("Subject") )
            {
                // The subject is searched inside currentLogResult, which must already hold the
                // enclosing log's result.
                String subjectId = currentNodeId;
                
                result = updateCurrentSubjectResult(subjectId,
                                                    userContext,
                                                    resetVisibleResultElementsByGroupType);
                
                if ( result == null && zoomOutIfResultIsNull )
                {
                    zoomOutIfResultIsNull(action, 
                                          userContext,
                                          resetVisibleResultElementsByGroupType);
                }
            }
            
            // Same finishing steps as the branch above. A current node that is neither Log nor
            // Subject leaves result null here, and nothing is updated.
            if ( result != null )
            {
                // update model result
                setCurrentResult(result);
                
                sortResultElements(result);
                
                result.updateCurrentPageResults( resultsPerPage,
                                                 currentResultsPage );
                
                result.setModelUpdateTime(modelUpdateTime);

                // Need to set currentLogResult to null if no log node is selected
                if ( context.getLogNode() == null )
                {
                    setCurrentLogResult(null);
                }
                
                if ( resetVisibleResultElementsByGroupType )
                {
                    resetVisibleResultElementsByGroupType();
                }
                else
                {
                    updateVisibleResultElements();
                }
            }
        }
        
        // Done processing
        setProcessing(false);
    }
    
    /**
     * If action was zoomIntoElement/zoomOutOfElement but resulted
     * in an empty result we should try again (zoom out)
     */
    private void zoomOutIfResultIsNull(
            String action,
            UserContext userContext,
            boolean resetVisibleResultElementsByGroupType)
    {
        // Calls context.removeLastNode directly, so previousContext's node list and the page stay
        // as they are. It then rebuilds from the cached log list with zoom-out turned off, so at
        // most one level is removed per empty result.
        context.removeLastNode();

        // Reload result
        updateCurrentResult(action,
                            userContext,
                            resetVisibleResultElementsByGroupType);
    }
    
    protected HealthViewModelQuery createHealthViewModelQuery( UserContext userContext,
                                                               HashMap logsToResults )
    {
        return createHealthViewModelQuery( userContext, 
                                           logsToResults,
                                           this.getCurrentNode());
    }
    
    /**
     * Builds the helper query from the given node plus the model's module, application, server and
     * log nodes, each set only when present.
     */
    protected HealthViewModelQuery createHealthViewModelQuery( UserContext userContext,
                                                               HashMap logsToResults,
                                                               HealthViewNode currentNode )
    {
        String currentNodeId = currentNode.getId();
        
        String currentNodeType = currentNode.getType();
        
        HealthViewModelQuery query = new HealthViewModelQuery();
        
        query.setViewBy(getViewBy());
        query.setPreviousViewBy( previousContext.getViewBy() );
        query.setViewHierarchyType(getViewHierarchyType());
        
        query.setCurrentNode(currentNode);
        
        HealthViewNode moduleNode = getCurrentModuleNode();
        if ( moduleNode != null )
            query.setModuleNode(moduleNode);
        
        HealthViewNode applicationNode = getCurrentApplicationNode();        
        if ( applicationNode != null )
            query.setApplicationNode(applicationNode);

        HealthViewNode serverNode = getServerNode();        
        if ( serverNode != null )
            query.setServerNode(serverNode);
        
        HealthViewNode logNode = getLogNode();        
        if ( logNode != null )
        {
            query.setLogNode(logNode);
            
            // A subject node is added only when the current node is a Subject other than the log
            // node.
            if ( !currentNodeId.equals(logNode.getId()) &&
                 currentNodeType.equals("Subject") )
                query.setSubjectNode(currentNode);
        }
        
        query.setLogsToResults(logsToResults);
        query.setHostsToResults(allHostsComputationResults);

        query.setContextFilter( getContextFilter() );
        
        query.setUserContext(userContext);
        
        query.setStartTime( context.getStartTime() );
        query.setEndTime( context.getEndTime() );
        
        query.setComputationExecutionId( getComputationExecutionId() );
        
        query.setAddMetricsProblems( context.isAddMetricsProblems() );
        
        return query;
    }
    
    /**
     * Loads the log with over-time data, then builds a level-0 result with the log id and, if
     * HostsManager has the log's host cached, one host id taken from HostInfo.getHost(). A null
     * load returns null, and the caller may then zoom out.
     */
    protected HealthViewResult updateCurrentLogResult( String logId,
                                                       UserContext userContext,
                                                       boolean resetVisibleResultElementsByGroupType,
                                                       HashMap hostsComputationResults )
    {
        ComputationResults logResults = loadLogComputationResults(logId);
        if ( logResults == null )
            return null;

        Set logIds = new HashSet();
        logIds.add(logId);
        Set hostIds = null;
        HostInfo host = HostsManager.getInstance().getLogsHostFromCache(logId);
        if( host != null)
        {
            hostIds = new HashSet();
            hostIds.add( host.getHost() );
        }

        // Update current result element
        return createHealthViewResult( context.getLogNode(),
                                                          logResults,
                                                          logIds,
                                                          hostIds,
                                                          0,
                                                          userContext,
                                                          resetVisibleResultElementsByGroupType,
                                                          hostsComputationResults );
    }
    
    protected ComputationResults loadLogComputationResults(String logId)
    {
        return loadLogComputationResults(logId, true);
    }
            
    /**
     * The range and search term come from the context, and members stay null. Truncation is off
     * and an empty result is requested.
     */
    protected ComputationResults loadLogComputationResults(String logId, boolean loadOverTimeData)
    {
        HealthReportRuntimeQuery query = createReportRuntimeQuery( context.getStartTime(), context.getEndTime(),
                                                                   null, context.getSearchTerm() );

        // Replaces the step count that createReportRuntimeQuery derived from the range with the
        // one stored in the context.
        query.setSteps( context.getSteps() );

        query.setType(1);

        query.setTruncate(false);
        query.setLoadOverTimeData(loadOverTimeData);

        query.setCreateEmptyResult(true);
        
        return ComputationResultsHelper.loadLogResults( query,
                                                        logId );
    }
    
    /**
     * The date filter is added when either bound is positive, and its minimum is always set: start
     * 0 with end 5000 gives Date(0) to Date(5000), while end 0 sets no maximum. A search term
     * joins the date collection if there is one, or else gets its own. With neither, the query has
     * no filter collection. Steps come from ReportHelper.getSteps on the same bounds.
     */
    public HealthReportRuntimeQuery createReportRuntimeQuery( long startTime, long endTime,
                                                              HashSet members, String searchTerm )
    {
        FilterCollection col = null;

        if ( startTime > 0 || endTime > 0 )
        {
            col = new FilterCollection();
            col.setId ("timeFilterFc");
            col.setName( "Date Filter");

            DateFilter dateFilter = new DateFilter();
            dateFilter.setMinDate( new Date( startTime ) );
            if ( endTime > 0 )
            {
                dateFilter.setMaxDate( new Date( endTime ) );
            }

            col.addFilter( dateFilter );
        }

        // Add search term filter
        if ( searchTerm != null && searchTerm.length() > 0 )
        {
            if ( col == null )
            {
                col = new FilterCollection();
                col.setId( "stringFilterFc" );
                col.setName( "String Filter" );
            }

            StringFilter stringFilter = new StringFilter();
            FilterField field = new FilterField();
            field.setEntry( searchTerm );
            stringFilter.addField( field );
            col.addFilter( stringFilter );
        }

        HealthReportRuntimeQuery query = new HealthReportRuntimeQuery();
        query.setFc(col);

        long steps = ReportHelper.getSteps( startTime, endTime );
        query.setSteps( steps );

        query.setMembers(members);

        return query;
    }
    
    /**
     * Builds a level-0 result for the subject found in currentLogResult, or returns null when the
     * subject is not there.
     */
    protected HealthViewResult updateCurrentSubjectResult( String subjectId,
                                                           UserContext userContext,
                                                           boolean resetVisibleResultElementsByGroupType )
    {
        ComputationResults subjectResults = getSubjectResults( currentLogResult, subjectId );
        if ( subjectResults == null )
            return null;

        // Update current result element
        return createHealthViewResult( context.getCurrentNode(),
                                                          subjectResults,
                                                          0,
                                                          userContext,
                                                          resetVisibleResultElementsByGroupType );
    }
    
    /**
     * Searches from the computation results of the log result's root element; logResult must not
     * be null.
     */
    protected ComputationResults getSubjectResults( HealthViewResult logResult,
                                                    String subjectId )
    {
        ComputationResults rootNodeResults = logResult.getRootNodeResultElement().getComputationResults();
        
        return getSubjectResults( rootNodeResults, subjectId );
    }
    
    /**
     * Searches direct members for the subject id and descends into each nested multi result in
     * order. Returns null when the result is not a multi result or the id is not found.
     */
    protected ComputationResults getSubjectResults( ComputationResults results,
                                                    String subjectId )
    {
        if ( results instanceof MultiComputationResults )
        {
            ComputationResults[] membersResults = ( (MultiComputationResults) results ).getMembersResults();

            ComputationResults memberResults = null;
            
            for ( int i = 0; i < membersResults.length; i++)
            {
                memberResults = membersResults[i];
                
                // The direct match is checked before descending, but descent happens member by
                // member, so a match nested in an earlier member wins over a direct match in a
                // later one: members [A containing S, S] return the S inside A.
                if ( subjectId.equals( memberResults.getId() ) )
                {
                    // Found it
                    return memberResults;
                }
                
                if ( memberResults instanceof MultiComputationResults )
                {
                    ComputationResults nestedResults = getSubjectResults(memberResults, subjectId);
                    
                    if ( nestedResults != null )
                        return nestedResults;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Short form with no log or host ids and the shared host cache.
     */
    protected HealthViewResult createHealthViewResult( HealthViewNode node,
                                                       ComputationResults results,
                                                       int truncateLevel,
                                                       UserContext userContext,
                                                       boolean resetVisibleResultElementsByGroupType )
    {
        return createHealthViewResult( node,
                                       results,
                                       null,
                                       null,
                                       truncateLevel,
                                       userContext,
                                       resetVisibleResultElementsByGroupType,
                                       null);
    }
    
    /**
     * Builds a HealthViewResult with the context's range, steps and search term. It has a root
     * element for results and, when results is a multi result, one element per direct member. Host
     * metrics are attached only when showMetrics is on.
     */
    protected HealthViewResult createHealthViewResult( HealthViewNode node,
                                                       ComputationResults results,
                                                       Set logIds,
                                                       Set hostIds,
                                                       int truncateLevel,
                                                       UserContext userContext,
                                                       boolean resetVisibleResultElementsByGroupType,
                                                       HashMap hostsComputationResults )
    {
        HealthViewResult result = new HealthViewResult();
        
        result.setRootNode(node);
        
        result.setStartTime( context.getStartTime() );
        result.setEndTime( context.getEndTime() );
        result.setSteps( context.getSteps() );
        result.setSearchTerm( context.getSearchTerm() );
        
        // Work on deep clones of the hosts results so the shared ones stay untouched
        HashMap clonedAllHostsComputationResults = null;
        // A null map falls back to the shared host cache.
        if ( hostsComputationResults == null )
            hostsComputationResults = allHostsComputationResults;

        // Host results are deep cloned only when metrics are shown, so the helper's updates stay
        // off the shared map; with metrics off, the cloned map stays null. Keys must be Strings
        // and values HostComputationResults for the casts.
        if( isShowMetrics() && hostsComputationResults != null )
        {
            clonedAllHostsComputationResults = new HashMap();
            Iterator it = hostsComputationResults.entrySet().iterator();
            Map.Entry entry = null;
            while ( it.hasNext() )
            {
                entry = (Map.Entry) it.next();
                String host = (String) entry.getKey();
                HostComputationResults source = (HostComputationResults) entry.getValue();
                HostComputationResults cloned = (HostComputationResults) source.deepClone();
                clonedAllHostsComputationResults.put(host, cloned);
            }
        }
        
        // The selected server, if any, is passed as the parent host when hosts are attached to
        // elements.
        String parentHost = (getServerNode() == null) ? null : getServerNode().getId();
        HealthViewResultElement rootNodeResultElement = new HealthViewResultElement();
        rootNodeResultElement.setComputationResults(results);
        result.setRootNodeResultElement(rootNodeResultElement);
        if ( isShowMetrics() )
        {
            HealthViewModelHelper.updateHealthViewResultElementHosts(rootNodeResultElement,
                                                                     clonedAllHostsComputationResults,
                                                                     userContext,
                                                                     parentHost);
        }
        
        HealthViewResultElement memberResultsElement = null;
        if ( results instanceof MultiComputationResults )
        {
            MultiComputationResults multi = (MultiComputationResults) results;
            
            ComputationResults[] membersResults = multi.getMembersResults();
            
            for ( int i = 0; i < membersResults.length; i++)
            {
                memberResultsElement = new HealthViewResultElement();
                memberResultsElement.setComputationResults(membersResults[i]);
                
                if ( isShowMetrics() )
                {
                    // Under a Log root, members share the root's host list object instead of
                    // computing their own.
                    if ( rootNodeResultElement.getType().equals("Log") )
                    {
                    	List list = rootNodeResultElement.getMultiHostComputationResultsList();
                    	memberResultsElement.setMultiHostComputationResultsList(list);
                    }
                    else
                    {
                        HealthViewModelHelper.updateHealthViewResultElementHosts(memberResultsElement,
                                                                                 clonedAllHostsComputationResults,
                                                                                 userContext,
                                                                                 parentHost);
                    }
                }

                result.addResultElement(memberResultsElement);
            }
        }

        // Truncation changes the results object passed in, after the elements above already
        // reference its members.
        if ( truncateLevel > 0 )
        {
            results.truncate(truncateLevel);
        }
        
        if ( isShowMetrics() )
        {
            HashMap tmp = new HashMap();
            // When not resetting, the model's own visibleResultElements map is passed, not a copy;
            // a reset passes a new empty map.
            if ( !resetVisibleResultElementsByGroupType )
            {
                // Keep the currently visible elements
                tmp = visibleResultElements;
            }
            
            // A selected server is passed as a "Host" parent; otherwise both parent values are
            // null.
            String parentType = null;
            String parentId = null;
            if ( getServerNode() != null )
            {
                parentType = "Host";
                parentId = getServerNode().getId();
            }
            
            HealthViewModelHelper.updateHealthViewResultWithHostsResults( result,
                                                                          clonedAllHostsComputationResults,
                                                                          userContext,
                                                                          tmp,
                                                                          context.getViewBy(),
                                                                          parentType,
                                                                          parentId );
        }
        
        return result;
    }
    
    /**
     * Sorts in place by the context's sortBy: totalEvents, totalProblems or maxWeight. Any other
     * value keeps the current order, and sortBy must not be null. Collections.sort is stable, so
     * ties keep their earlier order.
     */
    protected void sortResultElements( HealthViewResult result )
    {
        List resultElements = result.getResultElements();
        
        if ( resultElements == null || resultElements.size() < 1 )
            return;
        
        if ( context.getSortBy().equals("totalEvents") )
        {
            Collections.sort( resultElements,
                              HealthViewModelHelper.totalEventsComparator );
        }
        else
        if ( context.getSortBy().equals("totalProblems") )
        {
            Collections.sort( resultElements,
                              HealthViewModelHelper.totalProblemsComparator );
        }
        else
        if ( context.getSortBy().equals("maxWeight") )
        {
            Collections.sort( resultElements,
                              HealthViewModelHelper.maxWeightComparator );
        }
    }
    
    public ComputationResults getComputationResultsByTypeAndId( String type,
                                                                String id )
   {
        return getComputationResultsByTypeAndId( type,
                                                 id,
                                                 null );
   }
    
    /**
     * Searches currentResult.
     */
    public ComputationResults getComputationResultsByTypeAndId( String type,
                                                                String id,
                                                                String sourceId )
    {
        return getComputationResultsByTypeAndId( currentResult,
                                                 type,
                                                 id,
                                                 sourceId );
    }
    
    
    public ComputationResults getComputationResultsByTypeAndId( HealthViewResult result,
                                                                String type,
                                                                String id,
                                                                String sourceId )
    {
        return getComputationResultsByTypeAndId( result,
                                                 type,
                                                 id,
                                                 sourceId,
                                                 false );
    }
    
    /**
     * Returns a specific ComputationResults object based on type and id.
     * It also accepts an optional sourceId of a log whose member results
     * are searched as well.
     * @param result
     * @param type
     * @param id
     * @param sourceId
     * @param ignoreResult
     * 
     * @return
     */
    public ComputationResults getComputationResultsByTypeAndId( HealthViewResult result,
                                                                String type,
                                                                String id,
                                                                String sourceId,
                                                                boolean ignoreResult )
    {
        // With ignoreResult false, a null result returns null at once, even when sourceId is
        // given. With ignoreResult true, the result elements are skipped and only the sourceId
        // search runs. Matching needs both type and id to be equal.
        if ( result == null )
        {
            if ( !ignoreResult )
                return null;
        }
        else
        if ( !ignoreResult )
        {
            List resultElements = result.getResultElements();
            HealthViewResultElement resultElement = null;
            ComputationResults results = null;
            
            for ( int i = 0; i < resultElements.size(); i++)
            {
                resultElement = (HealthViewResultElement) resultElements.get(i);
                results = resultElement.getComputationResults();
                    
                if ( type.equals(results.getType()) &&
                     id.equals(results.getId()) )
                {
                    return results;
                }
            }
        }
        
        // Loads the source log without over-time data and checks only its direct members, and only
        // when the load is a LogComputationResults.
        if ( sourceId != null )
        {
            ComputationResults compResults = loadLogComputationResults(sourceId, false);
            
            if ( compResults instanceof LogComputationResults )
            {
                LogComputationResults logResults = (LogComputationResults) compResults;
            
                ComputationResults memberResult = null;
                ComputationResults[] members = logResults.getMembersResults();
                for ( int j = 0; j < members.length; j++)
                {
                    memberResult = members[j];

                    if ( type.equals(memberResult.getType()) &&
                         id.equals(memberResult.getId()) )
                    {
                        return memberResult;
                    }
                }
            }
        }
        
        return null;
    }
    
    public HealthViewResultElement getHealthViewResultElementByTypeAndId( String type,
                                                                          String id,
                                                                          List logsComputationResults )
    {
        HealthViewResult result = getHealthViewResultByTypeAndId( type, id, logsComputationResults );
        if ( result != null )
            return result.getRootNodeResultElement();
        
        return null;
    }
    
    /**
     * This model is passed to HealthViewModelHelper.drillDownToObject, so its state may change.
     * The current result is returned only if its root node id equals id; the type is not compared.
     * getCurrentResult must be non-null after the drill-down.
     */
    public HealthViewResult getHealthViewResultByTypeAndId( String type,
                                                            String id,
                                                            List logsComputationResults )
    {
        HealthViewModelHelper.drillDownToObject( type, id, this, logsComputationResults, true );
        HealthViewResult result = this.getCurrentResult();
        
        if ( result.getRootNode().getId().equals(id) )
            return result;
        
        return null;
    }
    
    public boolean isZoomIntoSingleResult()
    {
        return zoomIntoSingleResult;
    }
    
    public void setZoomIntoSingleResult(boolean zoomIntoSingleResult)
    {
        this.zoomIntoSingleResult = zoomIntoSingleResult;
    }
    
    public HealthViewContext getContext()
    {
        return context;
    }
    
    public void setContext(HealthViewContext context)
    {
        this.context = context;
    }
    
    /**
     * Returns a new list that shares the cached elements. The cache must be loaded first, since
     * addAll of null throws NullPointerException.
     */
    public List getAllLogsComputationResults()
    {
        List result = new ArrayList();

        result.addAll( allLogsComputationResults );
        
        return result;
    }
    
    public HealthViewResult getCurrentResult()
    {
        return currentResult;
    }
    
    public void setCurrentResult(HealthViewResult currentResult)
    {
        this.currentResult = currentResult;
    }
    
    public HealthViewResult getCurrentLogResult()
    {
        return currentLogResult;
    }
    
    public void setCurrentLogResult(HealthViewResult currentLogResult)
    {
        this.currentLogResult = currentLogResult;
    }

    public int getResultsPerPage()
    {
        return resultsPerPage;
    }
    
    public void setResultsPerPage(int resultsPerPage)
    {
        this.resultsPerPage = resultsPerPage;
    }
    
    public int getCurrentResultsPage()
    {
        return currentResultsPage;
    }
    
    public void setCurrentResultsPage(int currentResultsPage)
    {
        this.currentResultsPage = currentResultsPage;
    }
    
    public void decreaseCurrentResultsPage()
    {
        if ( currentResultsPage > 0 )
            currentResultsPage--;
    }
    
    public void increaseCurrentResultsPage()
    {
        currentResultsPage++;
    }
    
    protected void resetPaging()
    {
        currentResultsPage = 0;
    }

    public long getModelUpdateTime()
    {
        return modelUpdateTime;
    }
    
    public JobStatus getJobStatus()
    {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus)
    {
        this.jobStatus = jobStatus;
    }
    
    public HealthReport getReport()
    {
        return report;
    }

    public void setReport(HealthReport report)
    {
        this.report = report;
    }

    /**
     * Set true at the start of updateModel and of the core rebuild, and false at their ends;
     * nested rebuilds clear it before the outer call finishes.
     */
    public boolean isProcessing()
    {
        return processing;
    }

    public void setProcessing(boolean processing)
    {
        this.processing = processing;
    }
    
    public List getRunnerIds()
    {
        return runnerIds;
    }

    /**
     * Joins runner ids with "|": ["a", "b"] gives "a|b" and an empty list gives an empty string.
     * Every entry must be a String.
     */
    public String getRunnerIdsString()
    {
        StringBuffer runnerIdsString = new StringBuffer();
        
        for ( int i = 0; i<runnerIds.size(); i++)
        {
            if ( i > 0 )
                runnerIdsString.append( "|" );

            String runnerId = (String) runnerIds.get(i);
            runnerIdsString.append(runnerId);
        }
        
        return runnerIdsString.toString();
    }
    
    public void addRunnerId(String runnerId)
    {
        runnerIds.add(runnerId);
    }
    
    public void removeRunnerId(String runnerId)
    {
        runnerIds.remove(runnerId);
    }

    /**
     * Both accessors of the execution id lock the instance, like the update methods do.
     */
    public synchronized String getComputationExecutionId()
    {
        return computationExecutionId;
    }

    public synchronized void setComputationExecutionId(String computationExecutionId)
    {
        this.computationExecutionId = computationExecutionId;
    }

    public long getLastUserActionTimestamp()
    {
        return lastUserActionTimestamp;
    }

    public void setLastUserActionTimestamp(long lastUserActionTimestamp)
    {
        this.lastUserActionTimestamp = lastUserActionTimestamp;
    }

    public long getLastDataGenerationActionTimestamp()
    {
        return lastDataGenerationActionTimestamp;
    }

    public void setLastDataGenerationActionTimestamp(
            long lastDataGenerationActionTimestamp)
    {
        this.lastDataGenerationActionTimestamp = lastDataGenerationActionTimestamp;
    }

    public String getViewBy()
    {
        return context.getViewBy();
    }
    
    /**
     * The view setters share one pattern: copy the current value into previousContext, store the
     * new one, and, for those that change what is listed, return to page 0.
     */
    public void setViewBy( String viewBy )
    {
        previousContext.setViewBy( context.getViewBy() );
        context.setViewBy( viewBy );
        
        resetPaging();
    }
    
    public String getViewType()
    {
        return context.getViewType();
    }
    
    public void setViewType( String viewType )
    {
        previousContext.setViewType( context.getViewType() );
        context.setViewType( viewType );
    }
    
    public String getViewGroupType()
    {
        return context.getViewGroupType();
    }

    public void setViewGroupType(String viewGroupType)
    {
        setViewGroupType(viewGroupType, true);
    }

    /**
     * The one-argument form resets visibility; passing false keeps the current visible set.
     */
    public void setViewGroupType(String viewGroupType, boolean doResetVisibleResultElementsByGroupType)
    {
        previousContext.setViewGroupType( context.getViewGroupType() );
        context.setViewGroupType( viewGroupType );
        
        // Clear/Add old selected results.
        if ( doResetVisibleResultElementsByGroupType )
        {
            resetVisibleResultElementsByGroupType();
        }
    }

    /**
     * Starts a new visible map and, when a result exists, marks every element visible in "split"
     * group type and hidden otherwise, so the map ends up either full or empty. viewGroupType must
     * not be null, and elements that share an id keep one map entry.
     */
    protected void resetVisibleResultElementsByGroupType()
    {
        visibleResultElements = new HashMap();
        
        HealthViewResult currentResult = this.getCurrentResult();

        if ( currentResult != null )
        {
            boolean isSplit = context.getViewGroupType().equals("split");
            // Set all result element visible only in split mode
            List resultElements = currentResult.getResultElements();

            for ( int i = 0; i < resultElements.size(); i++)
            {
                HealthViewResultElement resultElement = (HealthViewResultElement) resultElements.get(i);

                resultElement.setVisible( isSplit );

                if ( resultElement.isVisible() )
                    visibleResultElements.put(resultElement.getId(), resultElement);
            }
        }
    }

    /**
     * Visibility follows whether the id is in visibleResultElements; the element type is not
     * compared.
     */
    protected void updateVisibleResultElements()
    {
        HealthViewResult currentResult = this.getCurrentResult();
        
        if ( currentResult != null )
        {
            List resultElements = currentResult.getResultElements();

            for ( int i = 0; i < resultElements.size(); i++)
            {
                HealthViewResultElement resultElement = (HealthViewResultElement) resultElements.get(i);

                if ( visibleResultElements.containsKey(resultElement.getId()) )
                    resultElement.setVisible(true);
                else
                    resultElement.setVisible(false);
            }
        }
    }

    public boolean isShowMetrics()
    {
        return context.isShowMetrics();
    }

    /**
     * Also decides, in createHealthViewResult, whether host results are cloned and attached.
     */
    public void setShowMetrics(boolean showMetrics)
    {
        previousContext.setShowMetrics( context.isShowMetrics() );
        context.setShowMetrics(showMetrics);
    }
    
    public String getViewHierarchyType()
    {
        return context.getViewHierarchyType();
    }
    
    public void setViewHierarchyType( String viewHierarchyType )
    {
        previousContext.setViewHierarchyType( context.getViewHierarchyType() );
        context.setViewHierarchyType( viewHierarchyType );
        
        resetPaging();
    }
    
    public String getCurentViewString()
    {
        return context.getCurentViewString();
    }

    public String getSortBy()
    {
        return context.getSortBy();
    }

    public void setSortBy(String sortBy)
    {
        context.setSortBy(sortBy);
    }
    
    public List getNodesList()
    {
        return context.getNodesList();
    }
    
    public boolean isRootNode()
    {
        return context.isRootNode();
    }
    
    public HealthViewNode getCurrentNode()
    {
        return context.getCurrentNode();
    }

    public String getCurrentNodeName()
    {
        return context.getCurrentNodeName();
    }

    /**
     * Node-path changes record the old list in previousContext first. addNode, setCurrentNode and
     * removeLastNode also return to page 0; resetNodesList does not.
     */
    public void addNode( HealthViewNode node )
    {
        previousContext.setNodesList( context.getNodesList() );
        context.addNode(node);
        
        resetPaging();
    }
    
    public void setCurrentNode( String nodeId )
    {
        previousContext.setNodesList( context.getNodesList() );
        context.setCurrentNode(nodeId);
        
        resetPaging();
    }

    public HealthViewNode removeLastNode()
    {
        previousContext.setNodesList( context.getNodesList() );
        HealthViewNode lastNode = context.removeLastNode();
        
        resetPaging();
        
        return lastNode;
    }

    public void resetNodesList()
    {
        previousContext.setNodesList( context.getNodesList() );
        context.resetNodesList();
    }
    
    public void addSelectedNode( String id, String type )
    {
        setNodeVisibility( id, type, true );
    }

    public void removeSelectedNode( String id, String type )
    {
        setNodeVisibility( id, type, false );
    }
    
    /**
     * Changes the first element that matches both id and type, and keeps visibleResultElements in
     * step with it, keyed by id alone. A current result must exist; with no match, nothing
     * changes.
     */
    protected void setNodeVisibility( String id,
                                      String type,
                                      boolean isSelected )
    {
        List resultElements = getCurrentResult().getResultElements();

        HealthViewResultElement resultElement = null;
        for( int i = 0; i < resultElements.size(); i++)
        {
            resultElement = (HealthViewResultElement) resultElements.get(i);
            
            if ( resultElement.getId().equals(id) &&
                 resultElement.getType().equals(type) )
            {
                resultElement.setVisible(isSelected);
                
                if ( resultElement.isVisible() )
                    visibleResultElements.put(resultElement.getId(), resultElement);
                else
                    visibleResultElements.remove(resultElement.getId());
                
                break;
            }
        }
    }
    
    public int getNumberOfVisibleNodes()
    {
        return visibleResultElements.size();
    }
    
    public HealthViewNode getCurrentModuleNode()
    {
        return context.getCurrentModuleNode();
    }
    
    public HealthViewNode getServerNode()
    {
        return context.getServerNode();
    }
    
    public List getApplicationNodes()
    {
        return context.getApplicationNodes();
    }

    public HealthViewNode getCurrentApplicationNode()
    {
        return context.getCurrentApplicationNode();
    }

    public HealthViewNode getLogNode()
    {
        return context.getLogNode();
    }

    public HealthViewContextFilter getContextFilter()
    {
        return context.getContextFilter();
    }
    
    /**
     * The old filter is recorded so that contextFilterByHasChanged sees the change on the next
     * updateModel.
     */
    public void setContextFilter(HealthViewContextFilter contextFilter)
    {
        previousContext.setContextFilter( context.getContextFilter() );
        context.setContextFilter(contextFilter);
        
        resetPaging();
    }

    public String getSearchTerm()
    {
        return context.getSearchTerm();
    }

    public void setSearchTerm(String searchTerm)
    {
        previousContext.setSearchTerm( context.getSearchTerm() );
        context.setSearchTerm(searchTerm);
        
        resetPaging();
    }

    public boolean isOnline()
    {
        return context.isOnline();
    }

    public void setOnline(boolean online)
    {
        previousContext.setOnline( context.isOnline() );
        context.setOnline(online);
        
        resetPaging();
    }
    
    public long getMsToRound()
    {
        return context.getMsToRound();
    }

    public String[] getFixedIntervals()
    {
        return context.getFixedIntervals();
    }

    public String[] getFixedIntervalsNames()
    {
        return context.getFixedIntervalsNames();
    }

    public String getFixedIntervalByIndex(int index)
    {
        return context.getFixedIntervalByIndex(index);
    }

    public String getFixedIntervalName()
    {
        return context.getFixedIntervalName();
    }

    public String getFixedInterval()
    {
        return context.getFixedInterval();
    }

    /**
     * This and updateTimeFilter also clear the zoom-in date filters; the other time setters leave
     * them in place.
     */
    public void setFixedInterval(String fixedInterval, boolean roundMinTimeToZero)
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.setFixedInterval(fixedInterval, roundMinTimeToZero);

        resetPaging();
        
        clearZoomInDateFilters();
    }

    public boolean allowZoomInCalendar()
    {
        return context.allowZoomInCalendar();
    }

    public void zoomInCalendar()
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.zoomInCalendar();
        
        resetPaging();
    }

    public boolean allowZoomOutCalendar()
    {
        return context.allowZoomOutCalendar();
    }

    public void zoomOutCalendar()
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.zoomOutCalendar();
        
        resetPaging();
    }

    public DateFilter getTimeFilter()
    {
        return context.getTimeFilter();
    }

    public void setTimeFilter(DateFilter timeFilter)
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.setTimeFilter(timeFilter);

        resetPaging();
    }
    
    public void updateTimeFilter(String dateFormat,
                                 String minDateStr,
                                 String maxDateStr)
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.updateTimeFilter(dateFormat, minDateStr, maxDateStr);
        
        resetPaging();
        
        clearZoomInDateFilters();
    }
    
    public void updateDefaultCustomTimeFilter(Date minDate,
                                              Date maxDate)
    {
        updateDefaultCustomTimeFilter(minDate, maxDate, false);
    }
    
    public void updateDefaultCustomTimeFilter(Date minDate,
                                              Date maxDate,
                                              boolean evenIfNull)
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.updateDefaultCustomTimeFilter(minDate, maxDate, evenIfNull);
        
        resetPaging();
    }
    
    public void zoomInGraph(String startTimeStr,
                            String endTimeStr)
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.zoomInGraph(startTimeStr, endTimeStr);
        
        resetPaging();
    }
    
    public void zoomOutGraph()
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.zoomOutGraph();
        
        resetPaging();
    }

    public List getZoomInDateFilters()
    {
        return context.getZoomInDateFilters();
    }

    public DateFilter getLastZoomInDateFilter()
    {
        return context.getLastZoomInDateFilter();
    }
    
    public void clearZoomInDateFilters()
    {
        context.clearZoomInDateFilters();
    }
    
    /**
     * Graph stepping records the old time context but, unlike the other time setters, keeps the
     * current page.
     */
    public void previousGraphTime()
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.previousGraphTime();
    }
    
    public void nextGraphTime()
    {
        previousContext.setTimeContext( context.getTimeContext() );
        context.nextGraphTime();
    }
    
    public void setAddMetricsProblems(boolean addMetricsProblems)
    {
        previousContext.setAddMetricsProblems( context.isAddMetricsProblems() );
        context.setAddMetricsProblems(addMetricsProblems);
    }
    
    /**
     * Restores the current flag from previousContext without updating previousContext itself.
     */
    public void resetAddMetricsProblems()
    {
        context.setAddMetricsProblems( previousContext.isAddMetricsProblems() );
    }
    
    /**
     * The time zone goes straight into the context; no previous value is recorded.
     */
    public void setTimeZoneId( String timeZoneId )
    {
        context.setTimeZoneId( timeZoneId );
    }
}
