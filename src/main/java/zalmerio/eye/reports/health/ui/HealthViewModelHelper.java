/*
 * Builds the data behind a health dashboard view. It takes per-log computation results from a
 * query's log-to-results map and groups them into MultiComputationResults trees, under folders
 * (modules), top-level application metadata, hosts, or one flat list. It works out which log ids a
 * node covers by combining module children, application members and host logs. It also builds
 * graph and column tooltips, merges and ranks top results, opens a HealthViewModel on an object by
 * drilling down to it, and measures missing executions per id. Shared state is limited to a static
 * color palette and comparator instances built once in the static initializer. Each builder adds
 * all members, then sets the top-result cap and the parent flag, then calls updateData, and in
 * most cases truncate(2).
 */
package zalmerio.eye.reports.health.ui;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.TopComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.impl.AnalyticsTypeHelper;
import zalmerio.eye.computation.impl.HostExecutionHelper;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

/**
 * Every member is static; callers use the class without creating instances.
 */
public class HealthViewModelHelper {

	/**
	 * Used for the debug traces in getMissingExecutions and the error report in getObjectLogIds.
	 */
	protected static final Logger log = Logger.getLogger( HealthViewModelHelper.class );

	/**
	 * Filled once by the static initializer and then only read, by getColorByIndex.
	 */
	private static Color[] colors = null;

	/**
	 * Shared, stateless orderings for HealthViewResultElement lists; each sorts descending on its
	 * main key and falls back to the other keys, then to the name.
	 */
	public static final HealthViewResultElementsTotalEventsComparator totalEventsComparator;
	public static final HealthViewResultElementsTotalProblemsComparator totalProblemsComparator;
	public static final HealthViewResultElementsMaxWeightComparator maxWeightComparator;
	
	/**
	 * Orderings for merged TopComputationResult lists; getTopResults picks one of them by its
	 * sortBy argument.
	 */
	public static final TopResultsTotalEventsComparator topTotalComparator;
	public static final TopResultsMaxWeightComparator topMaxWeightComparator;
	
	/**
	 * Orders the time-sliced entries of the problems graph tooltip before they are added as
	 * members.
	 */
	public static final ProblemsTooltipMaxWeightComparator problemsTooltipMaxWeightComparator;
	
	/**
	 * Two instances of one class that differ only in the measurement type set in the static block
	 * ("cpu" or "memory"); getMetricsGraphTooltip picks one by graph type.
	 */
	public static final MetricsTooltipMaxWeightComparator cpuMetricsTooltipMaxWeightComparator;
	public static final MetricsTooltipMaxWeightComparator memoryMetricsTooltipMaxWeightComparator;	

	static {

		// Any Throwable while decoding is swallowed, so the comparators below are still created;
		// colors then keeps its initial null.
		try {
			// Eleven colors; getColorByIndex cycles through them in this order.
			Color[] palette = { 
					Color.decode( "#92b2d2" ),
					Color.decode( "#ffb636" ),
					Color.decode( "#9bc27d" ),
					Color.decode( "#ca9dd2" ),
					Color.decode( "#cdc780" ),
					Color.decode( "#d5948d" ),
					Color.decode( "#9cc2b5" ),
					Color.decode( "#fcd736" ),
					Color.decode( "#a792d3" ),
					Color.decode( "#7acb93" ),
					Color.decode( "#d4d2b7" ),
			};
			colors = palette;
		} catch ( Throwable t ) {
		}

		// These run after the palette try block, outside it, so they never depend on whether
		// decoding succeeded.
		totalEventsComparator = new HealthViewResultElementsTotalEventsComparator();
		totalProblemsComparator = new HealthViewResultElementsTotalProblemsComparator();
		maxWeightComparator = new HealthViewResultElementsMaxWeightComparator();
		topTotalComparator = new TopResultsTotalEventsComparator();
		topMaxWeightComparator = new TopResultsMaxWeightComparator();
		problemsTooltipMaxWeightComparator = new ProblemsTooltipMaxWeightComparator();
		
		cpuMetricsTooltipMaxWeightComparator = new MetricsTooltipMaxWeightComparator();
		memoryMetricsTooltipMaxWeightComparator = new MetricsTooltipMaxWeightComparator();
		// Without a measurement type, MetricsTooltipMaxWeightComparator treats every pair as
		// equal, so both instances must be given theirs here, before any tooltip is sorted.
		cpuMetricsTooltipMaxWeightComparator.setHostMeasurementType( "cpu" );
		memoryMetricsTooltipMaxWeightComparator.setHostMeasurementType( "memory" );
		
	}

	/**
	 * Wraps the index around the palette length, e.g. index 13 with 11 colors gives 13 % 11 = 2,
	 * the third color. A negative index gives a negative remainder in Java, so callers must pass
	 * zero or more.
	 */
	public static Color getColorByIndex( int index ) {
		int colorIndex = index % colors.length;
		return colors[colorIndex];
	}

	/**
	 * Picks a builder from the current node and the view settings. At "rootNode" the hierarchy
	 * type and viewBy choose among the folder, application, server and flat builders. Below the
	 * root, one node-specific builder runs. The response carries the results and the set of log
	 * ids they cover. If none of the viewBy or hierarchy strings match, results stays null and the
	 * response holds null results.
	 */
	public static HealthViewModelResponse getCurrentComputationResults( HealthViewModelQuery query ) {
		
		HealthViewModelResponse response = new HealthViewModelResponse();
		
		ComputationResults results = null;
		Set logIds = new HashSet();
		
		String viewBy = query.getViewBy();
		HealthViewNode currentNode = query.getCurrentNode();

		// The current node and its id must be non-null; the id is compared against the literal
		// root id.
		if ( currentNode.getId().equals( "rootNode" ) ) {
			String viewHierarchyType = query.getViewHierarchyType();
			if ( viewHierarchyType.equals( "hierarchic" ) ) {
				if ( viewBy.equals( "folders" ) ) {
					results = getRootModulesComputationResults( query );
				}
				else if ( viewBy.equals( "applications" ) ) {
					results = getAllApplicationsComputationResults( query );
				}
				else if ( viewBy.equals( "servers" ) ) {
					results = getAllServersComputationResults( query );
				}
			}
			else if ( viewHierarchyType.equals( "flat" ) ) {
				results = getRootFlatComputationResults( query );
			}
			// At the root, the log set is every key of the query's results map, whether or not
			// that log was placed in the tree.
			logIds.addAll( query.getLogsToResults().keySet() );
		}
		else {
			// Below the root, the overload fills logIds as a side effect with every log it mapped
			// to a module.
			results = getCurrentNodeComputationResults( query, logIds );
		}
		
		response.setComputationResults( results );
		response.setLogIds( logIds );
		
		return response;
		
	}

	/**
	 * Builds one ROOT container holding the children of every root module, not the root modules
	 * themselves. For each root, it collects the root's log ids, maps each log to its top parent
	 * module under that root, builds the module subtree, and moves that subtree's members directly
	 * under the ROOT node. Host metric results can then be added beside them.
	 */
	public static ComputationResults getRootModulesComputationResults( HealthViewModelQuery query ) {
		MultiComputationResults rootModulesResults = new MultiComputationResults();
		rootModulesResults.setId( "rootNode" );
		rootModulesResults.setName( "Root Node" );
		rootModulesResults.setType( "ROOT" );
		rootModulesResults.setFixedAfterUpdate( true );
		
		zalmerio.eye.Module[] roots = SiteManagment.getInstance().getRoots();
		zalmerio.eye.Module root = null;
		ComputationResults currentRootResults = null;
		ComputationResults[] currentRootResultsMembers = null;
		List logIds = null;
		HashMap logsToModules = null;
		for ( int i = 0 ; i < roots.length ; i++ ) {
			root = roots[i];
			// A fresh map for each root keeps the log-to-module mappings of one root out of
			// another root's grouping.
			logIds = getLogIdsByModuleId( root.getId(), query.getUserContext() );
			logsToModules = new HashMap();
			// The selected application node's id is passed on, or null when the query has no
			// application node.
			SiteManagment.getInstance().updateLogsTopParents( logIds, root.getId(), logsToModules, query.getApplicationNode() == null ? null : query.getApplicationNode().getId(), query.getUserContext() );
			currentRootResults = getCurrentNodeComputationResults( root.getId(), logsToModules, query.getViewHierarchyType(), query.getLogsToResults(), query );
			
			// The overload returns null for an unknown module or an I/O failure; instanceof is
			// then false and that root adds nothing.
			if ( currentRootResults instanceof MultiComputationResults ) {
				currentRootResultsMembers = ( ( MultiComputationResults ) currentRootResults ).getMembersResults();
				for ( int j = 0 ; j < currentRootResultsMembers.length ; j++ ) {
					rootModulesResults.addMemeberResult( currentRootResultsMembers[j], true, true );
				}				
			}			
		}
		
		// Host metric results are added as siblings of the module groups, only when the query asks
		// for metric problems and supplies a host map.
		if ( query.isAddMetricsProblems() ) {
			HashMap map = query.getHostsToResults();
			if ( map != null ) {
				for ( Iterator iterator = map.values().iterator() ; iterator.hasNext() ; ) {
					ComputationResults comp = ( ComputationResults ) iterator.next();
					rootModulesResults.addMemeberResult( comp, true, true );
				}
			}
		}		
		
		// A non-empty computation execution id caps the number of top results at
		// DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL; with a null or empty id the default limit
		// stays.
		if ( query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			rootModulesResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		
		rootModulesResults.setSetTopResultsParent( false );
		
		// Runs after every member is added and the flags are set, which is the same order every
		// builder in this class keeps.
		rootModulesResults.updateData();
		
		return rootModulesResults;
	}

	/**
	 * Builds a ROOT container with one member per top-level application: a system metadata that
	 * the context filter accepts and that has no parents. Each member is built from the
	 * application's log results. When those results have an empty time series, a placeholder for
	 * the query's start and end time takes their place. An application that resolves to no log ids
	 * at all is left out entirely.
	 */
	public static ComputationResults getAllApplicationsComputationResults( HealthViewModelQuery query ) {
		Set set = null;
		MultiComputationResults allApplicationsResults = new MultiComputationResults();
		allApplicationsResults.setId( "rootNode" );
		allApplicationsResults.setName( "Root Node" );
		allApplicationsResults.setType( "ROOT" );
		
		HealthViewContextFilter contextFilter = query.getContextFilter();
		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas( query.getUserContext() );
		MetaData metaData = null;
		List logIds = null;		
		ComputationResults applicationResults = null; 
		for ( int i = 0 ; i < metaDatas.length ; i++ ) {
			metaData = metaDatas[i];
			if ( contextFilter.isApplicationAccepted( metaData.getId() ) ) {
				// Only metadata without parents become members, so nested applications are reached
				// through their top-level parent rather than listed twice.
				HashSet parents = metaDataMgr.getMetaDataParents( metaData.getId(), true, false, query.getUserContext() );
				if ( parents == null || parents.isEmpty() ) {
					logIds = getApplicationLogIds( query.getUserContext(), metaData );
					if ( set != null && logIds != null && logIds.size() > 0 ) {
						logIds.retainAll( set );
					}
					// A null or empty log list skips the application; a non-empty list always
					// yields a member, real or placeholder, unless getEmptyComputationResults
					// returns null.
					if ( logIds != null && logIds.size() > 0 ) {
						applicationResults = getNodeComputaionResults( metaData.getId(), metaData.getName(), "MetaData", logIds, query.getLogsToResults() );
						// An empty time series is replaced by an empty results object spanning the
						// query's start and end time.
						if ( applicationResults.getResultsOverTime().length > 0 ) {
							allApplicationsResults.addMemeberResult( applicationResults, true, true );
						}
						else {
							applicationResults = ComputationResults.getEmptyComputationResults( "MetaData", metaData.getId(), metaData.getName(), query.getStartTime(), query.getEndTime() );
							if ( applicationResults != null ) {
								allApplicationsResults.addMemeberResult( applicationResults, true, true );
							}
						}						
					}
				}
			}
		}
		
		if ( query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			allApplicationsResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		
		allApplicationsResults.setSetTopResultsParent( false );
		
		allApplicationsResults.updateData();
		
		// Truncation follows updateData, as in the other builders.
		allApplicationsResults.truncate( 2 );
		
		return allApplicationsResults;
	}

	/**
	 * Builds a ROOT container with one member per host the context filter accepts. There are three
	 * cases: a host without logs gets only a placeholder; a host whose logs have no results gets a
	 * placeholder only when no filter is active; a host with results gets them, or a placeholder
	 * when their time series is empty. The placeholder cases also require the host to be used in
	 * the dashboard and to be present in the host map when one is given.
	 */
	public static ComputationResults getAllServersComputationResults( HealthViewModelQuery query ) {
		MultiComputationResults allServersResults = new MultiComputationResults();
		allServersResults.setId( "rootNode" );
		allServersResults.setName( "Root Node" );
		allServersResults.setType( "ROOT" );
		
		HealthViewContextFilter contextFilter = query.getContextFilter();
		
		Set hosts = HostsManager.getInstance().getHostsByLogs( true, query.getUserContext() );
		Iterator it = hosts.iterator();
		HostInfo host = null;
		List logIds = null;
		ComputationResults serverResults = null;
		while ( it.hasNext() ) {
			host = ( HostInfo ) it.next();
			if ( contextFilter.isServerAccepted( host.getHost() ) ) {
				logIds = host.getLogIds();
				// A host without log ids is added only as an empty placeholder. This needs the
				// host to be used in the dashboard and either no host map on the query or a map
				// containing this host.
				if ( logIds == null || logIds.size() == 0 ) {
					if ( HostsManager.getInstance().isUseInDashboard( host ) && ( query.getHostsToResults() == null || query.getHostsToResults().containsKey( host.getHost() ) ) ) {
						serverResults = ComputationResults.getEmptyComputationResults( "Host", host.getHost(), host.getName(), query.getStartTime(), query.getEndTime() );
						if ( serverResults != null ) {
							allServersResults.addMemeberResult( serverResults, true, true );
						}
					}
				}
				else {
					// The cast holds because getNodeComputaionResults always builds a
					// MultiComputationResults.
					MultiComputationResults nodeResults = ( MultiComputationResults ) getNodeComputaionResults( host.getHost(), host.getName(), "Host", logIds, query.getLogsToResults() );
					// None of the host's logs had results. Unlike the no-logs case above, an
					// active context filter also hides such a host here.
					if ( nodeResults.getMembersCount() == 0 ) {
						if ( HostsManager.getInstance().isUseInDashboard( host ) && !contextFilter.isFilterActive() && ( query.getHostsToResults() == null || query.getHostsToResults().containsKey( host.getHost() ) ) ) {
							serverResults = ComputationResults.getEmptyComputationResults( "Host", host.getHost(), host.getName(), query.getStartTime(), query.getEndTime() );
							if ( serverResults != null ) {
								allServersResults.addMemeberResult( serverResults, true, true );
							}
						}										
					}
					else {
						serverResults = nodeResults;
						// Results exist but their time series is empty, so an empty placeholder
						// for the query's time range takes their place.
						if ( serverResults.getResultsOverTime().length > 0 ) {
							allServersResults.addMemeberResult( serverResults, true, true );
						}
						else {
							serverResults = ComputationResults.getEmptyComputationResults( "Host", host.getHost(), host.getName(), query.getStartTime(), query.getEndTime() );
							if ( serverResults != null ) {
								allServersResults.addMemeberResult( serverResults, true, true );
							}
						}						
					}					
				}
			}
		}
		
		if ( query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			allServersResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		
		allServersResults.setSetTopResultsParent( false );
		
		allServersResults.updateData();
		
		allServersResults.truncate( 2 );
		
		return allServersResults;
	}

	/**
	 * Builds the results for a node below the root and adds to logs every log id it mapped to a
	 * module. A Module node gets its own subtree. Any other node gets a container that merges the
	 * members of the "rootModule" and "rootModule_STORAGE" subtrees. That container takes a Host
	 * node's id and name, plus its metric results, only when logs was empty on entry; otherwise it
	 * is a "dummy" Module container.
	 */
	public static ComputationResults getCurrentNodeComputationResults( HealthViewModelQuery query, Set logs ) {

		HealthViewNode currentNode = query.getCurrentNode();
		// These ids are already narrowed by the query's module, server and application nodes.
		List logIds = getLogIds( query );
		ComputationResults result = null;
		
		if ( currentNode.getType().equals( "Module" ) ) {
			String moduleId = currentNode.getId();
			HashMap logsToModules = new HashMap();
			SiteManagment.getInstance().updateLogsTopParents( logIds, moduleId, logsToModules, query.getApplicationNode() == null ? null : query.getApplicationNode().getId(), query.getUserContext() );
			// This branch writes to logs without a null check, so logs must be non-null here; the
			// other branch checks before each write.
			logs.addAll( logsToModules.keySet() );
			result = getCurrentNodeComputationResults( moduleId, logsToModules, query.getViewHierarchyType(), query.getLogsToResults(), query );
		}
		else {
			MultiComputationResults results = new MultiComputationResults();
			// Called from getCurrentComputationResults, logs is always a fresh empty set, so a
			// Host node always gets the host-identified container on that path.
			if ( currentNode.getType().equals( "Host" ) && ( logs == null || logs.isEmpty() ) ) {
				results.setId( currentNode.getId() );
				results.setName( currentNode.getName() );
				results.setType( "Host" );
				Map map = query.getHostsToResults();
				// Host metric results are added only when the query asks for them and its host map
				// has an entry for this host id.
				if ( query.isAddMetricsProblems() && map != null && map.containsKey( currentNode.getId() ) ) {
					results.addMemeberResult( ( ComputationResults ) map.get( currentNode.getId() ), true, true );
				}
			}					
			else {
				results.setId( "dummy" );
				results.setName( "Dummy" );
				results.setType( "Module" );
			}
			HashMap logsToModules = new HashMap();
			// First pass: logs grouped under the regular root module; its subtree's members are
			// moved directly into the container.
			SiteManagment.getInstance().updateLogsTopParents( logIds, "rootModule", logsToModules, query.getApplicationNode() == null ? null : query.getApplicationNode().getId(), query.getUserContext() );
			if ( logs != null ) {
				logs.addAll( logsToModules.keySet() );
			}
			ComputationResults tmp = getCurrentNodeComputationResults( "rootModule", logsToModules, query.getViewHierarchyType(), query.getLogsToResults(), query );
			if ( tmp instanceof MultiComputationResults ) {
				ComputationResults[] membersResults = ( ( MultiComputationResults ) tmp ).getMembersResults();
				for ( int i = 0 ; i < membersResults.length ; i++ ) {
					results.addMemeberResult( membersResults[i], true, true );
				}
			}
			
			// A new map for the storage pass keeps the regular root's mappings out of this
			// grouping.
			logsToModules = new HashMap();
			SiteManagment.getInstance().updateLogsTopParents( logIds, "rootModule_STORAGE", logsToModules, query.getApplicationNode() == null ? null : query.getApplicationNode().getId(), query.getUserContext() );
			if ( logs != null ) {
				logs.addAll( logsToModules.keySet() );
			}
			tmp = getCurrentNodeComputationResults( "rootModule_STORAGE", logsToModules, query.getViewHierarchyType(), query.getLogsToResults(), query );
			if ( tmp instanceof MultiComputationResults ) {
				ComputationResults[] membersResults = ( ( MultiComputationResults ) tmp ).getMembersResults();
				for ( int i = 0 ; i < membersResults.length ; i++ ) {
					results.addMemeberResult( membersResults[i], true, true );
				}
			}						
			
			if ( query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
				results.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
			}
			
			results.setSetTopResultsParent( false );
			
			results.updateData();
			
			results.truncate( 2 );
			
			result = results;
			
		}
		
		return result;
	}

	/**
	 * Builds the subtree for one module. It loads the module member and returns null when it is
	 * missing or the lookup fails with IOException. It then fills the container from the
	 * log-to-module map, in hierarchic or flat form. An unrecognized hierarchy type leaves the
	 * container without members. Here query may be null, and the execution-id check guards for
	 * that.
	 */
	public static ComputationResults getCurrentNodeComputationResults( String moduleId, HashMap logsToModules, String viewHierarchyType, HashMap logsToResults, HealthViewModelQuery query ) {
		SiteManagment siteManagment = SiteManagment.getInstance();
		ModuleMember mod = null;
		try {
			mod = siteManagment.getModuleMember( moduleId );
		}
		catch ( IOException e ) {
			return null;
		}
		if ( mod == null ) {
			return null;
		}
		MultiComputationResults topModuleResults = new MultiComputationResults();
		topModuleResults.setId( mod.getId() );
		String name = mod.getName();
		// Only the regular root module gets the display name; "rootModule_STORAGE" keeps its own
		// name.
		if ( mod.getId().equals( "rootModule" ) ) {
			name =  "Folders and Logs";
		}
		topModuleResults.setName( name );
		topModuleResults.setType( "Module" );
		topModuleResults.setFixedAfterUpdate( true );
		
		if ( viewHierarchyType.equals( "hierarchic" ) ) {
			updateModuleResults( mod, topModuleResults, logsToModules, logsToResults, query );
		}
		else if ( viewHierarchyType.equals( "flat" ) ) {
			// updateModuleFlatResults runs its own cap, flag, updateData and truncate sequence;
			// the lines below run it again on the same object.
			updateModuleFlatResults( mod, topModuleResults, logsToModules, logsToResults, query );
		}
		
		if ( query != null && query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			topModuleResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		
		topModuleResults.setSetTopResultsParent( false );
		
		topModuleResults.updateData();
		
		topModuleResults.truncate( 2 );
		
		return topModuleResults;
		
	}	

	/**
	 * Starts from the logs under the selected module node, or, at the root or with no module node,
	 * the union of the logs of every root. The set is then intersected with the server node's logs
	 * and with the application's logs. For example, module {a,b,c} and server {b,c,d} give {b,c}.
	 * A server with no logs clears the set, but an application with a null or empty log list
	 * leaves it unchanged.
	 */
	public static List getLogIds( HealthViewModelQuery query ) {

		HashSet logIdsSet = new HashSet();

		if ( !query.getCurrentNode().getId().equals( "rootNode" ) && query.getModuleNode() != null ) {
			List list = getLogIdsByModuleId( query.getModuleNode().getId(), query.getUserContext() );
			logIdsSet.addAll( list );
		}
		else {
			zalmerio.eye.Module[] roots = SiteManagment.getInstance().getRoots();
			zalmerio.eye.Module root = null;
			for ( int i = 0 ; i < roots.length ; i++ ) {
				root = roots[i];
				List list = getLogIdsByModuleId( root.getId(), query.getUserContext() );
				logIdsSet.addAll( list );
			}
		}
		if ( query.getServerNode() != null ) {
			Set serverLogIdsSet = HostsManager.getInstance().getHostLogs( query.getServerNode().getId() );
			if ( serverLogIdsSet != null && serverLogIdsSet.size() > 0 ) {
				logIdsSet.retainAll( serverLogIdsSet );
			}
			else {
				logIdsSet.clear();
			}
		}
		if ( query.getApplicationNode() != null ) {
			List applicationLogIdsList = getApplicationLogIds( query.getUserContext(), query.getApplicationNode().getId() );
			if ( applicationLogIdsList != null && applicationLogIdsList.size() > 0 ) {
				logIdsSet.retainAll( new HashSet( applicationLogIdsList ) );
			}
		}

		// The list follows HashSet iteration order, so callers must not rely on any ordering.
		return new ArrayList( logIdsSet );
	}

	/**
	 * Returns null, not an empty list, when no metadata exists for the id; callers check for null
	 * before using the list.
	 */
	public static List getApplicationLogIds( UserContext userContext, String applicationId ) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMetaData( applicationId );
		if ( metaData != null ) {
			return getApplicationLogIds( userContext, metaData );
		}
		return null;
	}

	/**
	 * Expands an application's members into log ids. Each member string is split at its first
	 * hyphen into a type and an id, so "Module-x-1" gives type "Module" and id "x-1". Log members
	 * count only if the module member exists and is used in the dashboard. Module members expand
	 * to all their logs. Strings without a hyphen or of other types are ignored. The list is not
	 * deduplicated, so a log reached through two members appears twice.
	 */
	public static List getApplicationLogIds( UserContext userContext, MetaData metaData ) {
		List logIds = new ArrayList();
		
		String[] members = null;
		String member = null;
		String type = null;
		String id = null;
		SiteManagment siteManagment = SiteManagment.getInstance();
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		members = metaDataMgr.getXplgObjectsByMetaData( metaData.getId() );
		if ( members != null && members.length > 0 ) {
			// The raw member strings are passed through ModuleMembersUtil.updateModuleMembers
			// before parsing.
			members = ModuleMembersUtil.updateModuleMembers( members );
			logIds = new ArrayList();
			for ( int j = 0 ; j < members.length ; j++ ) {
				member = members[j];
				int index = member.indexOf( "-" );
				if ( index != -1 ) {
					type = member.substring( 0, index );
					id = member.substring( index + 1 );
					if ( type.equals( "Log" ) ) {
						ModuleMember logMember = null;
						try {
							logMember = siteManagment.getModuleMember( id );
						}
						catch ( IOException e ) {
							// An IOException on any log lookup discards everything collected so
							// far and returns null.
							return null;
						}
						if ( logMember != null && logMember.isUseInDashboard() ) {
							logIds.add( id );
						}
					}
					else if ( type.equals( "Module" ) ) {
						List tmp = getLogIdsByModuleId( id, userContext );
						logIds.addAll( tmp );
					}
				}
			}
		}		
		
		return logIds;
	}

	/**
	 * Always returns a new, non-null list: the module's children from getAllChildren, or an empty
	 * list when the module is unknown or the lookup throws IOException. The ids come from a set,
	 * so one module yields no duplicates, but their order is arbitrary.
	 */
	public static List getLogIdsByModuleId( String moduleId, UserContext userContext ) {
		zalmerio.eye.Module mod = null;
		try {
			mod = SiteManagment.getInstance().getModuleFromId( moduleId );
			if ( mod != null ) {
				HashSet logIdsSet = mod.getAllChildren( userContext, true, false, true );
				List logIds = new ArrayList();
				logIds.addAll( logIdsSet );
				return logIds;
			}
		}
		catch ( IOException e ) {
		}
		return new ArrayList();
	}

	/**
	 * Makes a two-level tree from the log-to-module map. A log mapped to the top module itself is
	 * added directly. A log mapped to another module goes into a per-module container, created on
	 * that module's first log and reused for the rest. Logs without an entry in logsToResults are
	 * skipped. When a module lookup fails or finds nothing, that log is skipped, and the next log
	 * of the same module tries the lookup again, since nothing was stored for it.
	 */
	public static void updateModuleResults( ModuleMember mod, MultiComputationResults topModuleResults, HashMap logsToModules, HashMap logsToResults, HealthViewModelQuery query ) {

		SiteManagment siteManagment = SiteManagment.getInstance();
		Iterator it = logsToModules.entrySet().iterator();
		HashMap modulesResults = new HashMap();
		while ( it.hasNext() ) {
			Map.Entry entry = ( Map.Entry ) it.next();
			String logId = ( String ) entry.getKey();
			String currentModuleId = ( String ) entry.getValue();
			ComputationResults logResults = ( ComputationResults ) logsToResults.get( logId );
			if ( logResults == null ) {
				continue;
			}
			if ( currentModuleId.equals( topModuleResults.getId() ) ) {
				topModuleResults.addMemeberResult( logResults, true, true );
			}
			else {
				MultiComputationResults moduleResults = ( MultiComputationResults ) modulesResults.get( currentModuleId );
				// Recorded before the container is created, so the container is attached to the
				// top results only once, on the first log of its module.
				boolean addModuleResults = moduleResults == null;
				if ( moduleResults == null ) {
					moduleResults = new MultiComputationResults();
					moduleResults.setFixedAfterUpdate( true );
					try {
						// This reuses the mod parameter as a local; its incoming value is not read
						// again in this method.
						mod = siteManagment.getModuleMember( currentModuleId );
					}
					catch ( IOException e ) {
						continue;
					}
					if ( mod == null ) {
						continue;
					}
					moduleResults.setId( mod.getId() );
					String name = mod.getName();
					// Storage modules get a suffix, e.g. id "X_STORAGE" with name "Logs" becomes
					// "Logs (Storage)".
					if ( mod.getId().endsWith( "_STORAGE" ) ) {
						name = name + " (Storage)";
					}
					moduleResults.setName( name );
					moduleResults.setType( "Module" );
					modulesResults.put( currentModuleId, moduleResults );
				}
				moduleResults.addMemeberResult( logResults, true, true );
				if ( addModuleResults ) {
					topModuleResults.addMemeberResult( moduleResults, true, true );
				}
			}
		}
	}

	/**
	 * Builds a container with the given identity from the results of the listed logs. Logs with no
	 * entry in logsToResults are skipped. Each occurrence in logIds is added, so a log listed
	 * twice is added twice. The container is updated and truncated before it is returned.
	 */
	public static ComputationResults getNodeComputaionResults( String nodeId, String nodeName, String nodeType, List logIds, HashMap logsToResults ) {
		MultiComputationResults nodeComputaionResults = new MultiComputationResults();
		nodeComputaionResults.setId( nodeId );
		nodeComputaionResults.setName( nodeName );
		nodeComputaionResults.setType( nodeType );
		for ( int i = 0 ; i < logIds.size() ; i++ ) {
			String logId = ( String ) logIds.get( i );
			ComputationResults logResults = ( ComputationResults ) logsToResults.get( logId );
			if ( logResults != null ) {
				nodeComputaionResults.addMemeberResult( logResults, true, true );
			}
		}
		nodeComputaionResults.updateData();
		nodeComputaionResults.truncate( 2 );
		return nodeComputaionResults;
	}

	/**
	 * Flat view at the root: every value in the query's results map becomes a direct member, with
	 * no module grouping.
	 */
	public static ComputationResults getRootFlatComputationResults( HealthViewModelQuery query ) {
		MultiComputationResults rootFlatResults = new MultiComputationResults();
		rootFlatResults.setId( "rootNode" );
		rootFlatResults.setName( "Root Node" );
		rootFlatResults.setType( "ROOT" );
		ComputationResults logResults = null;
		for ( Iterator it = query.getLogsToResults().values().iterator(); it.hasNext(); ) {
			logResults = ( ComputationResults ) it.next();
			rootFlatResults.addMemeberResult( logResults, true, true );
		}
		if ( query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			rootFlatResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		rootFlatResults.setSetTopResultsParent( false );
		rootFlatResults.updateData();
		rootFlatResults.truncate( 2 );
		return rootFlatResults;
	}

	/**
	 * Flat view for a module: every log in the map's keys that has results becomes a direct
	 * member, so the map's module values are ignored and the subtree is flattened. query may be
	 * null; the execution-id cap is then skipped.
	 */
	public static void updateModuleFlatResults( ModuleMember mod, MultiComputationResults topModuleResults, HashMap logsToModules, HashMap logsToResults, HealthViewModelQuery query ) {
		String logId = null;
		ComputationResults logResults = null;
		for ( Iterator it = logsToModules.keySet().iterator(); it.hasNext(); ) {
			logId = ( String ) it.next();
			logResults = ( ComputationResults ) logsToResults.get( logId );
			if ( logResults != null ) {
				topModuleResults.addMemeberResult( logResults, true, true );
			}
		}
		if ( query != null && query.getComputationExecutionId() != null && query.getComputationExecutionId().length() > 0 ) {
			topModuleResults.setMaxNumberOfTopResults( DashboardAlertsManager.MAX_PROBLEMS_IN_EMAIL );
		}
		topModuleResults.setSetTopResultsParent( false );
		topModuleResults.updateData();
		topModuleResults.truncate( 2 );
	}
	
	/**
	 * Maps a problem type to its display label. The three AnalyticsTypeHelper checks run before
	 * the literal "Anomaly" and "HostMeasurement" comparisons, so a type those helpers accept
	 * takes their label first. Any unrecognized type is returned unchanged.
	 */
	public static String getFormattedProblemType( String type ) {
		if ( AnalyticsTypeHelper.isKnowledge( type ) ) {
			return "Autodetected";
		}
		else if ( AnalyticsTypeHelper.isFilterType( type ) ) {
			return "Predefined";
		}
		else if ( AnalyticsTypeHelper.isMonitorFilterType( type ) ) {
			return "Monitor";
		}
		else if ( type.equals( "Anomaly" ) ) {
			return "Statistical";
		}
		else if ( type.equals( "HostMeasurement" ) ) {
			return "Metrics";
		}
		return type;
	}
	
	/**
	 * This and the next two methods pass the risk value straight to the HealthViewRiskModel
	 * singleton.
	 */
	public static String getFormattedRisk( double risk ) {
		return HealthViewRiskModel.getInstance().getRiskName( risk );
	}
	
	public static String getRiskColor( double risk ) {
		return HealthViewRiskModel.getInstance().getRiskColor( risk );
	}
	
	public static int getRiskClassNameSuffix( double risk ) {
		return HealthViewRiskModel.getInstance().getRiskClassNameSuffix( risk );
	}
	
	/**
	 * Alpha is dropped and the hex is lowercase, e.g. red 255, green 8, blue 0 gives "#ff0800".
	 */
	public static String getHexColorString( Color color ) {
		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		// two hex digits per component
		return String.format( "#%02x%02x%02x", red, green, blue );
	}
	
	/**
	 * Graph type 0 gives the problems tooltip, and 1 or 2 give the metrics tooltip (1 reads "cpu"
	 * totals, 2 reads "memory"). Any other value returns null.
	 */
	public static HealthViewGraphTooltip getGraphTooltip( HealthViewGraphTooltipQuery tooltipQuery ) {
		int graphType = tooltipQuery.getGraphType();
		if ( graphType == 0 ) {
			return getProblemsGraphTooltip( tooltipQuery );
		}
		else if ( graphType == 1 || graphType == 2 ) {
			return getMetricsGraphTooltip( tooltipQuery );
		}
		return null;
	}
	
	/**
	 * For each element on the current result page that is selected by elementIds (an empty set
	 * selects all), it slices the element's results to the tooltip's time window. It keeps the
	 * slices whose total is above zero, sorts them by risk, problems, events and name, and adds
	 * them to a container named after the root node. It also records the root's total events for
	 * the same window.
	 */
	public static HealthViewGraphTooltip getProblemsGraphTooltip( HealthViewGraphTooltipQuery tooltipQuery ) {
		HealthViewGraphTooltip graphTooltip = new HealthViewGraphTooltip();
		
		HealthViewResult healthViewResult = tooltipQuery.getHealthViewResult();
		ComputationResults rootNodeComputationResults = healthViewResult.getRootNodeResultElement().getComputationResults();
		MultiComputationResults tooltipComputationResults = new MultiComputationResults();
		tooltipComputationResults.setId( rootNodeComputationResults.getId() );
		tooltipComputationResults.setName( rootNodeComputationResults.getName() );
		tooltipComputationResults.setType( rootNodeComputationResults.getType() );
		
		HashSet elementIds = tooltipQuery.getElementIds();
		
		List resultElements = healthViewResult.getCurrentPageResultElements();
		HealthViewResultElement resultElement = null;
		String id = null;
		ComputationResults resultElementComputationResults = null;
		ComputationResults timeResults = null;		
		List timeResultsToAdd = new ArrayList();
		for ( int i = 0 ; i < resultElements.size() ; i++ ) {
			resultElement = ( HealthViewResultElement ) resultElements.get( i );
			id = resultElement.getId();
			if ( elementIds.isEmpty() || elementIds.contains( id ) ) {
				// The slicing works on a deep clone, not on the results object held by the page
				// element.
				resultElementComputationResults = ( ComputationResults ) resultElement.getComputationResults().deepClone();
				ComputationResults compResults = new ComputationResults();
				compResults.updateFromComputationResults( resultElementComputationResults );
				
				resultElementComputationResults = compResults;
				
				timeResults = resultElementComputationResults.getResultsByTime( tooltipQuery.getStartTimestamp(), tooltipQuery.getEndTimestamp() );
				
				// Slices with no events in the window are dropped, so elements that were quiet in
				// that interval do not appear.
				if ( timeResults != null && timeResults.getTotal() > 0 ) {
					timeResultsToAdd.add( timeResults );
				}
			}
		}
		// Sorting happens before members are added, so the container receives them in ranked
		// order.
		Collections.sort( timeResultsToAdd, problemsTooltipMaxWeightComparator );
		for ( int i = 0 ; i < timeResultsToAdd.size() ; i++ ) {
			timeResults = ( ComputationResults ) timeResultsToAdd.get( i );
			tooltipComputationResults.addMemeberResult( timeResults, true, true );
		}
		tooltipComputationResults.updateData();
		graphTooltip.setComputationResults( tooltipComputationResults );	
		
		// The root total comes from the root's own results, not from the filtered elements, so it
		// counts every event in the window whatever elementIds selects.
		timeResults = rootNodeComputationResults.getResultsByTime( tooltipQuery.getStartTimestamp(), tooltipQuery.getEndTimestamp() );
		if ( timeResults != null ) {
			timeResults.updateData();
			long rootTotalEvents = timeResults.getTotal();
			graphTooltip.setRootTotalEvents( rootTotalEvents );
		}
		
		return graphTooltip;
	}
	
	/**
	 * Builds the tooltip for the cpu (type 1) or memory (type 2) graph from the result's host
	 * elements. Each selected element (an empty elementIds selects all) is cloned and sliced to
	 * the window. A slice is kept only if it is a MultiHostComputationResults with totals for the
	 * graph's measurement. The kept slices are ranked by that measurement's risk and problems,
	 * then total events and name, and at most ten are added.
	 */
	public static HealthViewGraphTooltip getMetricsGraphTooltip( HealthViewGraphTooltipQuery tooltipQuery ) {
		HealthViewGraphTooltip graphTooltip = new HealthViewGraphTooltip();
		
		HealthViewResult healthViewResult = tooltipQuery.getHealthViewResult();
		ComputationResults rootHostComputationResults = healthViewResult.getRootHostResultElement().getComputationResults();
		MultiHostComputationResults tooltipComputationResults = new MultiHostComputationResults();
		tooltipComputationResults.setId( rootHostComputationResults.getId() );
		tooltipComputationResults.setName( rootHostComputationResults.getName() );
		tooltipComputationResults.setType( rootHostComputationResults.getType() );
		
		HashSet elementIds = tooltipQuery.getElementIds();
		int graphType = tooltipQuery.getGraphType();
		
		List resultElements = healthViewResult.getHostsResultElements();
		HealthViewResultElement resultElement = null;
		String id = null;
		ComputationResults resultElementComputationResults = null;
		ComputationResults timeResults = null;
		List timeResultsToAdd = new ArrayList();
		for ( int i = 0 ; i < resultElements.size() ; i++ ) {
			resultElement = ( HealthViewResultElement ) resultElements.get( i );
			id = resultElement.getId();
			if ( elementIds.isEmpty() || elementIds.contains( id ) ) {
				resultElementComputationResults = ( ComputationResults ) resultElement.getComputationResults().deepClone();
				timeResults = resultElementComputationResults.getResultsByTime( tooltipQuery.getStartTimestamp(), tooltipQuery.getEndTimestamp() );
				// Slices that are not MultiHostComputationResults are skipped, which also
				// guarantees the comparator's cast below.
				if ( timeResults != null && timeResults instanceof MultiHostComputationResults ) {
					MultiHostComputationResults tmp = ( MultiHostComputationResults ) timeResults;
					HostMeasurementTotals totals = null;
					if ( graphType == 1 ) {
						totals = tmp.getHostMeasurementTotals( "cpu" );
						if ( totals != null ) {
							timeResultsToAdd.add( timeResults );
						}
					}
					else if ( graphType == 2 ) {
						totals = tmp.getHostMeasurementTotals( "memory" );
						if ( totals != null ) {
							timeResultsToAdd.add( timeResults );
						}
					}
				}
			}
		}

		if ( graphType == 1 ) {
			Collections.sort( timeResultsToAdd, cpuMetricsTooltipMaxWeightComparator );
		}
		else if ( graphType == 2 ) {
			Collections.sort( timeResultsToAdd, memoryMetricsTooltipMaxWeightComparator );
		}		
		
		// The cap follows the sort, so it keeps the highest-ranked hosts, e.g. 14 matching hosts
		// leave the first 10 and drop 4.
		if ( timeResultsToAdd.size() > 10 ) {
			List tmp = new ArrayList();
			for ( int i = 0 ; i < 10 ; i++ ) {
				tmp.add( timeResultsToAdd.get( i ) );
			}
			timeResultsToAdd = tmp;
		}
		
		for ( int i = 0 ; i < timeResultsToAdd.size() ; i++ ) {
			timeResults = ( ComputationResults ) timeResultsToAdd.get( i );
			tooltipComputationResults.addMemeberResult( timeResults, true, true );
		}
		
		tooltipComputationResults.updateData();
		graphTooltip.setComputationResults( tooltipComputationResults );

		return graphTooltip;
	}
	
	/**
	 * Collects every non-null per-host result attached to the element into one container with the
	 * query's id, name and type. Unlike the graph tooltips, there is no sorting, slicing or cap.
	 */
	public static HealthViewServerMetricsColumnTooltip getServerMetricsColumnTooltip( HealthViewServerMetricsColumnTooltipQuery tooltipQuery ) {
		HealthViewServerMetricsColumnTooltip serverMetricsColumnTooltip = new HealthViewServerMetricsColumnTooltip();
		
		MultiHostComputationResults tooltipComputationResults = new MultiHostComputationResults();
		tooltipComputationResults.setId( tooltipQuery.getId() );
		tooltipComputationResults.setName( tooltipQuery.getName() );
		tooltipComputationResults.setType( tooltipQuery.getType() );
		
		HealthViewResultElement healthViewResultElement = tooltipQuery.getHealthViewResultElement();
		List multiHostComputationResultsList = healthViewResultElement.getMultiHostComputationResultsList();
		
		MultiHostComputationResults multiHostComputationResults = null;
		for ( int i = 0 ; i < multiHostComputationResultsList.size() ; i++ ) {
			multiHostComputationResults = ( MultiHostComputationResults ) multiHostComputationResultsList.get( i );
			if ( multiHostComputationResults != null ) {
				tooltipComputationResults.addMemeberResult( multiHostComputationResults, true, true );
			}	
		}
		tooltipComputationResults.setSetTopResultsParent( false );
		tooltipComputationResults.updateData();
		
		serverMetricsColumnTooltip.setMultiHostComputationResults( tooltipComputationResults );

		return serverMetricsColumnTooltip;
	}

	/**
	 * Keeps elements with no top results out of the merge; the three-argument form can stand in
	 * their own totals instead.
	 */
	public static TopComputationResult[] getTopResults( HealthViewResult currentResult, String sortBy ) {
		return getTopResults( currentResult, sortBy, false );
	}
	
	/**
	 * Merges the top results of the result's elements. If any element is visible, only visible
	 * ones contribute; if none is, all do. With the flag set, an element with no top results but a
	 * positive total contributes one entry built from its own totals. Entries merge through
	 * ComputationResults.addTopResult with the element's results as parent. They are then sorted
	 * by total or by risk; any other sortBy keeps the merge order.
	 */
	public static TopComputationResult[] getTopResults( HealthViewResult currentResult, String sortBy, boolean useRootResultComputationResults ) {
		boolean hasVisible = hasVisibleResultElements( currentResult );
		
		List rootResultElements = currentResult.getResultElements();
		HealthViewResultElement rootResultElement = null;
		ComputationResults rootResultComputationResults = null;
		TopComputationResult[] rootResultElementTopResults = null;
		
		List topResultsList = new ArrayList();
		for ( int i = 0 ; i < rootResultElements.size() ; i++ ) {
			rootResultElement = ( HealthViewResultElement ) rootResultElements.get( i );
			  if ( !hasVisible || rootResultElement.isVisible() ) {
				rootResultComputationResults = rootResultElement.getComputationResults();
				rootResultElementTopResults = rootResultComputationResults.getTopResults();
				if ( useRootResultComputationResults && rootResultElementTopResults.length == 0 && rootResultComputationResults.getTotal() > 0 ) {
					TopComputationResult[] topResults = new TopComputationResult[1];
					topResults[0] = new TopComputationResult();
					topResults[0].setId( rootResultComputationResults.getId() );
					topResults[0].setName( rootResultComputationResults.getName() );
					topResults[0].setTotal( rootResultComputationResults.getTotal() );
					topResults[0].setStartTime( rootResultComputationResults.getStartTime() );
					topResults[0].setType( rootResultComputationResults.getType() );
					// The weight passes through int to short, so any fraction is dropped and a
					// value outside the short range wraps.
					topResults[0].setWeight( ( short ) ( int ) rootResultComputationResults.getWeight() );
					rootResultElementTopResults = topResults;					
				}
				for ( int j = 0 ; j < rootResultElementTopResults.length ; j++ ) {
					ComputationResults.addTopResult( rootResultElementTopResults[j], topResultsList, rootResultComputationResults );
				}
			}
		}

		if ( topResultsList.size() > 1 ) {
			// "totalProblems" shares the total-events ordering, since these entries are compared
			// by getTotal.
			if ( sortBy.equals( "totalEvents" ) || sortBy.equals( "totalProblems" ) ) {
				Collections.sort( topResultsList, topTotalComparator );
			}
			else if ( sortBy.equals( "maxWeight" ) ) {
				Collections.sort( topResultsList, topMaxWeightComparator );
			}
		}
		
		return ( TopComputationResult[] ) topResultsList.toArray( new TopComputationResult[topResultsList.size()] );
	}
	
	/**
	 * Returns true on the first visible element found; an empty list gives false.
	 */
	public static boolean hasVisibleResultElements( HealthViewResult currentResult ) {
		boolean hasVisible = false;
		List rootResultElements = currentResult.getResultElements();
		HealthViewResultElement rootResultElement = null;
		for ( int i = 0 ; i < rootResultElements.size() ; i++ ) {
			rootResultElement = ( HealthViewResultElement ) rootResultElements.get( i );
			if ( rootResultElement.isVisible() ) {
				hasVisible = true;
				break;
			}
		}
		return hasVisible;
	}

	/**
	 * Unrecognized viewBy values give "N/A".
	 */
	public static String getCurrentRootNodeName( String viewBy ) {
		String currentRootName = "N/A";
		if ( viewBy.equals( "folders" ) ) {
			currentRootName = "Folders and Logs";
		}
		else if ( viewBy.equals( "applications" ) ) {
			currentRootName = "AppTags";
		}
		else if ( viewBy.equals( "servers" ) ) {
			currentRootName = "Servers";
		}
		return currentRootName;
	}
	
	/**
	 * A null node, or a null or empty type, gives "N/A". Module and Log share the folders label,
	 * and any other type also gives "N/A".
	 */
	public static String getCurrentRootNodeName( HealthViewNode node ) {
		String type = node == null ? null : node.getType();
		if ( type == null || type.length() == 0 ) {
			return "N/A";
		}
		else if ( type.equals( "Module" ) || type.equals( "Log" ) ) {
			return "Folders and Logs";
		}
		else if ( type.equals( "MetaData" ) ) {
			return "AppTags";
		}
		else if ( type.equals( "Host" ) ) {
			return "Servers";
		}
		
		return "N/A";
	}	
	
	/**
	 * Opens the model without metrics; missing-execution checking is on through the next overload.
	 */
	public static HealthViewModel getObjectModel( String objectType, String objectId, long startTime, long endTime, UserContext userContext ) {
		return getObjectModel( objectType, objectId, startTime, endTime, userContext, false );
	}
	
	public static HealthViewModel getObjectModel( String objectType, String objectId, long startTime, long endTime, UserContext userContext, boolean showMetrics ) {
		return getObjectModel( objectType, objectId, startTime, endTime, userContext, showMetrics, true );
	}
	
	/**
	 * Packs the arguments into a query object so the query-based overload holds the single
	 * implementation.
	 */
	public static HealthViewModel getObjectModel( String objectType, String objectId, long startTime, long endTime, 
			UserContext userContext, boolean showMetrics, boolean checkMissingExecutions ) {
		HealthViewModelHelperQuery query = new HealthViewModelHelperQuery();
		query.setObjectType( objectType );
		query.setObjectId( objectId );
		query.setStartTime( startTime );
		query.setEndTime( endTime );
		query.setUserContext( userContext );
		query.setShowMetrics( showMetrics );
		query.setCheckMissingExecutions( checkMissingExecutions );
		
		return getObjectModel( query );
	}

	/**
	 * Builds a HealthViewModel for the query's time range and object. The display date filter is
	 * rounded to the model's granularity and set as the default custom time filter. View settings
	 * come from ComputationConfiguration. Data is loaded next, narrowed to one log when the object
	 * is a Log. Then, in filter-by mode, the object id is parsed into a context filter and
	 * activated; otherwise the model drills down to the object.
	 */
	public static HealthViewModel getObjectModel( HealthViewModelHelperQuery query ) {
		HealthViewModel model = new HealthViewModel();
		
		DateFilter displayDateFilter = new DateFilter();
		displayDateFilter.setMinDate( new Date( query.getStartTime() ) );
		displayDateFilter.setMaxDate( new Date( query.getEndTime() ) );
		// Rounding uses the model's own millisecond granularity; the max date is not floored, so
		// the range end is kept.
		displayDateFilter.setRoundMilliseconds( model.getMsToRound() );
		displayDateFilter.setFloorMaxDate( false );
		displayDateFilter.updateMinTime();
		model.updateDefaultCustomTimeFilter( displayDateFilter.getMinDate(), displayDateFilter.getMaxDate(), true );
		
		model.setShowMetrics( query.isShowMetrics() );
		
		ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();

		model.setViewBy( computationConfiguration.getViewBy() );
		model.setViewType( computationConfiguration.getViewType() );
		model.setViewGroupType( computationConfiguration.getViewGroupType() );
		model.setViewHierarchyType( computationConfiguration.getViewHierarchyType() );
		model.setShowMetrics( computationConfiguration.isShowMetrics() );
		
		HashSet members = null;
		// Loading is narrowed only for a Log object with both id and type set; every other object
		// loads with null members.
		if ( StringUtil.isNotEmpty( query.getObjectId() ) && StringUtil.isNotEmpty( query.getObjectType() ) ) {
			if ( query.getObjectType().equalsIgnoreCase( "Log" ) ) {
				members = new HashSet();
				members.add( query.getObjectId() );
			}
		}
		 
		// Loading comes first; the filter and drill-down steps below then work on the loaded
		// model.
		model.updateModel( "loadData", query.getUserContext(), members, true );

		String objectType = query.getObjectType();
		String objectId = query.getObjectId();
		
		if ( objectType != null && objectId != null ) {
			// In filter-by mode the object type is used directly as the viewBy value.
			if ( query.isFilterBy() ) {
				model.setViewBy( objectType );
				
				// objectId holds the logs, folders, apps and servers lists separated by *1*, *2* and *3*
				Pattern p = Pattern.compile( "(.*)\\*1\\*(.*)\\*2\\*(.*)\\*3\\*(.*)" );
				Matcher m = p.matcher( objectId );
				// For example "a,b*1*m*2**3*h" gives logs "a,b", folders "m", no apps and servers
				// "h". The greedy groups mean that when markers repeat, their last occurrences
				// split the string. If there is no match, no filter is set, though viewBy has
				// already changed.
				if ( m.matches() ) {
					String logsList = m.group( 1 );
					String modsList = m.group( 2 );
					String appsList = m.group( 3 );
					String serversList = m.group( 4 );
					HealthViewContextFilter contextFilter = HealthViewHelper.getHealthViewContextFilter( logsList, 
						modsList, appsList, serversList, query.getUserContext(), objectType ); 
					
					model.setContextFilter( contextFilter );
					
					model.updateModel( "activateFilterBy", query.getUserContext(), null, true, false );
				}
			}
			else {
				if ( objectType != null && objectType.equals( "Host" ) ) {
					model.setViewBy( "servers" );
				}

				// Drills down with no precomputed log results and without undoing, so the model
				// stays on the object's node.
				drillDownToObject( objectType, objectId, model, null, false );
			}
		}
		
		return model;
	}
	
	/**
	 * Switches viewBy to match the object's type and zooms into the object. Module and Log go to
	 * folders, MetaData to applications and Host to servers; other types change nothing. With
	 * undoDrillDown, the viewBy and current node captured at the start are restored afterward.
	 */
	public static void drillDownToObject( String objectType, String objectId, HealthViewModel model, List logsComputationResults, boolean undoDrillDown ) {
		String viewBy = model.getViewBy();
		
		HealthViewNode currentNode = model.getCurrentNode();
		
		if ( objectType.equals( "Module" ) || objectType.equals( "Log" ) ) {
			model.setViewBy( "folders" );
			drillDownToModuleMemberObject( objectType, objectId, model, logsComputationResults, true );
		}
		else if ( objectType.equals( "MetaData" ) ) {
			model.setViewBy( "applications" );			
			drillDownToMetaDataObject( objectId, model, logsComputationResults );
		}
		else if ( objectType.equals( "Host" ) ) {
			model.setViewBy( "servers" );
			drillDownToHostObject( objectId, model, logsComputationResults );
		}
		
		if ( undoDrillDown ) {
			model.setViewBy( viewBy );
			model.setCurrentNode( currentNode.getId() );
		}	
	}
	
	/**
	 * Recurses up the parent chain first, so nodes are added from the outermost folder inward. For
	 * a log L in folder B inside folder A under the root, the calls go L, B(false), A(false), and
	 * the nodes are added as A, B, L. Only the outermost call passes doUpdateCurrentResult as
	 * given, so the result is recomputed once. The two root modules themselves are never added as
	 * nodes.
	 */
	protected static void drillDownToModuleMemberObject( String objectType, String memberId, HealthViewModel model, List logsComputationResults, boolean doUpdateCurrentResult ) {
		try {
			ModuleMember member = SiteManagment.getInstance().getModuleMember( memberId );
			if ( member != null ) {
				zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule( member.getId() );
				if ( parentModule != null && !parentModule.getId().equals( "rootModule" ) ) {
					drillDownToModuleMemberObject( "Module", parentModule.getId(), model, logsComputationResults, false );
				}
				
				if ( !memberId.equals( "rootModule" ) && !memberId.equals( "rootModule_STORAGE" ) ) {
					HealthViewNode node = new HealthViewNode( member.getId(), member.getName(), member.getType() );
					zoomIntoNode( model, logsComputationResults, node, doUpdateCurrentResult );
				}
			}
	
		}
		catch ( IOException e ) {
			// An IOException ends the drill-down silently; any ancestor nodes added by earlier
			// recursive calls stay on the model.
			return;
		}
	}
	
	/**
	 * An unknown metadata id leaves the model unchanged.
	 */
	protected static void drillDownToMetaDataObject( String metaDataId, HealthViewModel model, List logsComputationResults ) {
		MetaDataManager metaDataManager = SiteManagment.getInstance().getMetaDataMgr();
		MetaData md = metaDataManager.getMetaData( metaDataId );
		if ( md != null ) {
			HealthViewNode node = new HealthViewNode( metaDataId, md.getName(), "MetaData" );
			zoomIntoNode( model, logsComputationResults, node, true );
		}
	}
	
	/**
	 * An unknown host id leaves the model unchanged.
	 */
	protected static void drillDownToHostObject( String hostId, HealthViewModel model, List logsComputationResults ) {
		HostsManager hostsManager = HostsManager.getInstance();
		HostInfo info = hostsManager.getHostInfo( hostId );
		if ( info != null ) {
			HealthViewNode node = new HealthViewNode( hostId, info.getName(), "Host" );
			zoomIntoNode( model, logsComputationResults, node, true );
		}		
	}
	
	/**
	 * Turns single-result zooming off while the node is added and the result is updated, then
	 * restores the value the model had before.
	 */
	protected static void zoomIntoNode( HealthViewModel model, List logsComputationResults, HealthViewNode node, boolean doUpdateCurrentResult ) {
		boolean zoomIntoSingleResult = model.isZoomIntoSingleResult();
		model.setZoomIntoSingleResult( false );
		model.addNode( node );
		if ( doUpdateCurrentResult ) {
			model.updateCurrentResult( "zoomIntoElement", null, logsComputationResults, true, true );
		}
		model.setZoomIntoSingleResult( zoomIntoSingleResult );
	}

	/**
	 * For each id, it reads execution info and asks for missing runtime intervals in the model's
	 * window, clipped to now. An id with gaps and a "manual.err" file in its base directory is
	 * recorded as an error. Otherwise each gap of positive length is recorded, and marked old or
	 * new against the last clean execution. The gaps are then summed into a percentage of the
	 * window. An id without gaps is recorded as non-missing unless the interval is custom.
	 */
	protected static HealthViewResultMissingExecutions getMissingExecutions( HealthViewModel model, Set ids, String objectType, String group ) {
		HealthViewResultMissingExecutions missingExecutions = new HealthViewResultMissingExecutions();
		
		boolean isCustomTimeInterval = model.getFixedInterval().equals( "custom" );
		long startTime = model.getContext().getStartTime();
		long endTime = model.getContext().getEndTime();
		long now = System.currentTimeMillis();
		// Clipping to now keeps the future part of the window from counting as missing.
		if ( endTime > now ) {
			endTime = now;
		}
		if ( log.isDebugEnabled() ) {
			log.debug( "getting missing executions between " + new Date( startTime ) + " and " + new Date( endTime ) );
		}
		
		// The threshold percentage is configurable and defaults to 30.
		int largeMissingDataPercentage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "dashboard.UI.largeMissingDataPercentage", 30 );

		Iterator it = ids.iterator();
		String id = null;
		ComputationExecutionQuery query = null;
		File baseDir = null;
		File manualExecutionErrorFile = null;
		List missingRuntimes = null;
		while ( it.hasNext() ) {
			id = ( String ) it.next();
			query = new ComputationExecutionQuery( 1, objectType, id, null );
			query.setGroup( group );
			ExecutionInfo execInfo = null;
			// Host ids with a group use HostExecutionHelper; everything else uses the computation
			// execution manager.
			if ( objectType.equals( "Host" ) && group != null ) {
				execInfo = HostExecutionHelper.getExecutionInfo( query, false );
			}
			else {
				execInfo = ComputationExecutionManager.getInstance().getExecutionInfo( query );
			}
			baseDir = ComputationExecutionManager.getInstance().getBaseDir( query );
			missingRuntimes = ComputationExecutionManager.getMissingRuntimes( startTime, endTime, execInfo, 0 );
			if ( missingRuntimes.size() > 0 ) {
				if ( baseDir != null && baseDir.exists() ) {
					// A manual error file takes precedence: the id is reported as an error and its
					// gaps are neither listed nor counted.
					manualExecutionErrorFile = new File( baseDir, "manual.err" );
					if ( manualExecutionErrorFile.exists() ) {
						missingExecutions.addErrorExecution( id );
						continue;
					}
				}
				// With no execution info the marker stays -1, so every gap with a positive end
				// time counts as new.
				long lastDataTimestamp = -1;
				if ( execInfo != null ) {
					lastDataTimestamp = execInfo.getLastCleanExecution();
				}
				long totalMissingExecutionTime = 0;
				for ( int i = 0 ; i < missingRuntimes.size() ; i++ ) {
					long[] missingExecutionTimes = ( long[] ) missingRuntimes.get( i );
					long missingExecutionStartTime = missingExecutionTimes[0];
					long missingExecutionEndTime = missingExecutionTimes[1];
					long missingExecutionDelta = missingExecutionEndTime - missingExecutionStartTime;
					totalMissingExecutionTime += missingExecutionDelta;
					if ( missingExecutionDelta > 0 ) {
						missingExecutions.addMissingExecution( id, missingExecutionTimes );
						// A gap ending exactly at the last clean execution is neither old nor new,
						// but it is still recorded and counted in the total.
						if ( missingExecutionEndTime < lastDataTimestamp ) {
							if ( log.isDebugEnabled() ) {
								log.debug( "adding old missing execution for " + id + ", between " + new Date( missingExecutionStartTime ) + " and " + new Date( missingExecutionEndTime ) );
							}
							missingExecutions.addOldMissingExecution( id, missingExecutionTimes );
						}
						if ( missingExecutionEndTime > lastDataTimestamp ) {
							if ( log.isDebugEnabled() ) {
								log.debug( "adding new missing execution for " + id + ", between " + new Date( missingExecutionStartTime ) + " and " + new Date( missingExecutionEndTime ) );
							}
							missingExecutions.addNewMissingExecution( id, missingExecutionTimes );
						}
					}
				}
				// A zero or negative window length skips the percentage, which avoids dividing by
				// zero.
				if ( endTime - startTime > 0 ) {
					// Multiplying before dividing keeps precision, and the result truncates. A
					// 10-hour window with 3 hours missing gives 30 and meets the default
					// threshold, while 2.9 hours gives 29 and does not.
					int missingExecutionsPercentage = ( int ) ( ( totalMissingExecutionTime * 100 ) / ( endTime - startTime ) );
					if ( missingExecutionsPercentage >= largeMissingDataPercentage ) {
						if ( log.isDebugEnabled() ) {
							log.debug( "missing percentage of " + id + " is " + missingExecutionsPercentage + " (threshold is " + largeMissingDataPercentage + ")" );
						}
						missingExecutions.addLargeMissingData( id );
					}
				}
			}
			else {
				// Custom intervals never mark ids as non-missing.
				if ( !isCustomTimeInterval ) {
					missingExecutions.addNonMissingExecutions( id );
				}
			}
		}
		
		return missingExecutions;
	}

	/**
	 * Rebuilds the host side of a result from precomputed per-host results. With no host results,
	 * it sets an empty ROOT host element and returns. Otherwise the relevant hosts come from the
	 * visible elements' logs, or, with no visible elements, from the root node's logs. That means
	 * every host at the root in the servers view, or the root host itself when it has no logs.
	 * Each relevant host that is used in the dashboard and has results becomes a host element and
	 * a member of a ROOT host container.
	 */
	public static void updateHealthViewResultWithHostsResults( HealthViewResult result, HashMap clonedAllHostsComputationResults, UserContext userContext, HashMap visibleResultElements, String viewBy, String parentType, String parentId  ) {	
		if ( clonedAllHostsComputationResults == null || clonedAllHostsComputationResults.size() == 0 ) {
			MultiHostComputationResults rootHostComputationResults = new MultiHostComputationResults();
			rootHostComputationResults.setId( "rootHost" );
			rootHostComputationResults.setName( "Root Host" );
			rootHostComputationResults.setType( "ROOT" );
			HealthViewResultElement rootHostResultElement = new HealthViewResultElement();
			rootHostResultElement.setComputationResults( rootHostComputationResults );
			result.setRootHostResultElement( rootHostResultElement );
			return;
		}

		HostsManager hostsManager = HostsManager.getInstance();
		
		Set logIds = null;
		Set hostsSet = null;
		
		List emptyHostsToInclude = new ArrayList();
		
		if ( visibleResultElements != null && visibleResultElements.size() > 0 ) {
			Iterator it = visibleResultElements.values().iterator();
			HealthViewResultElement visibleResultElement = null;
			Set tmp = null;
			while ( it.hasNext() ) {
				visibleResultElement = ( HealthViewResultElement ) it.next();
				// When the root node is a Log, every visible element contributes only that log's
				// id.
				if ( result.getRootNodeResultElement().getType().equals( "Log" ) ) {
					tmp = new HashSet();
					tmp.add( result.getRootNodeResultElement().getId() );
				}
				else {
					tmp = HealthViewModelHelper.getObjectLogIds( visibleResultElement.getType(), visibleResultElement.getId(), userContext, parentType, parentId );
				}
				if ( tmp != null ) {	
					if ( logIds == null ) {
						logIds = new HashSet();
					}
					logIds.addAll( tmp );
				}
				else {
					if ( visibleResultElement.getType().equals( "Host" ) ) {
						emptyHostsToInclude.add( visibleResultElement.getId() );
					}
				}
			}
			if ( logIds != null ) {
				String[] logIdsArr = ( String[] ) logIds.toArray( new String[logIds.size()] );
				// Hosts are looked up from the union of all visible elements' log ids in one call.
				hostsSet = hostsManager.getHostsByLogs( logIdsArr, false );		
			}
			
			String host = null;
			HostInfo hostInfo = null;
			for ( int i = 0 ; i < emptyHostsToInclude.size() ; i++ ) {
				host = ( String ) emptyHostsToInclude.get(i);
				hostInfo = hostsManager.getHostInfo( host );
				if ( hostInfo != null ) {
					if ( hostsSet == null ) {
						hostsSet = new HashSet();
					}
					hostsSet.add( hostInfo );
				}
			}
		}
		else {
			logIds = HealthViewModelHelper.getObjectLogIds( result.getRootNode().getType(), result.getRootNode().getId(), userContext, parentType, parentId );
			if ( logIds != null && logIds.size() > 0 ) {
				String[] logIdsArr = ( String[] ) logIds.toArray( new String[logIds.size()] );				
				boolean isRoot = result.getRootNode().getId().equals( "rootNode" );
				// At the root in the servers view, every host returned by getAllHostInfos(true) is
				// included, not only the hosts of the collected logs.
				if ( isRoot && viewBy.equals( "servers" ) ) {
					HostInfo[] hostInfos = hostsManager.getAllHostInfos( true );
					if ( hostInfos != null ) {
						hostsSet = new HashSet();			
						for ( int i = 0 ; i < hostInfos.length ; i++ ) {
							hostsSet.add( hostInfos[i] );
						}
					}	
				}
				else {
					hostsSet = hostsManager.getHostsByLogs( logIdsArr, false );
				}
			}
			else if ( result.getRootNode().getType().equals( "Host" ) ) {
				HostInfo hostInfo = hostsManager.getHostInfo( result.getRootNode().getId() );
				if ( hostInfo != null ) {
					if ( hostsSet == null ) {
						hostsSet = new HashSet();
					}
					hostsSet.add( hostInfo );					
				}				
			}
		}
		
		// If no host set was found, the result's existing host elements and root host element are
		// left as they were.
		if ( hostsSet != null ) {
			Iterator it = hostsSet.iterator();
			MultiHostComputationResults rootHostComputationResults = new MultiHostComputationResults();
			rootHostComputationResults.setId( "rootHost" );
			rootHostComputationResults.setName( "Root Host" );
			rootHostComputationResults.setType( "ROOT" );
			HealthViewResultElement rootHostResultElement = new HealthViewResultElement();
			// Existing host elements are cleared before rebuilding, so hosts from an earlier call
			// do not remain.
			result.clearHostsResultElements();
			HostInfo hostInfo = null;
			MultiHostComputationResults multiHostComputationResults = null;
			HealthViewResultElement hostResultElement = null;
			while ( it.hasNext() ) {
				hostInfo = ( HostInfo ) it.next();
				if ( hostsManager.isUseInDashboard( hostInfo ) ) {
					multiHostComputationResults = ( MultiHostComputationResults ) clonedAllHostsComputationResults.get( hostInfo.getHost() );			
					if ( multiHostComputationResults != null ) {
						if ( hostInfo.getLogIds() == null || hostInfo.getLogIds().isEmpty() ) {
							// Hosts without logs are flagged empty on the map's own results
							// object, which is also the object added to the result.
							multiHostComputationResults.setEmpty( true );
						}
						hostResultElement = new HealthViewResultElement();
						hostResultElement.setComputationResults( multiHostComputationResults );
						result.addHostResultElement( hostResultElement );
						rootHostComputationResults.addMemeberResult( multiHostComputationResults, true, true );
					}
				}
			}
			rootHostComputationResults.setSetTopResultsParent( false );
			rootHostComputationResults.updateData();
			rootHostResultElement.setComputationResults( rootHostComputationResults );
			result.setRootHostResultElement( rootHostResultElement );
		}
				
	}
		
	/**
	 * Attaches to one element the per-host results of every dashboard host its object touches. For
	 * Module and MetaData objects the hosts are narrowed to parentHost when one is given. An empty
	 * or null results map leaves the element unchanged.
	 */
	public static void updateHealthViewResultElementHosts( HealthViewResultElement healthViewResultElement, HashMap allHostsComputationResults, UserContext userContext, String parentHost ) {	
		if ( allHostsComputationResults == null || allHostsComputationResults.size() == 0 )
			return;
		
		String id = healthViewResultElement.getId();
		String type = healthViewResultElement.getType();
		
		Set hosts = HealthViewModelHelper.getObjectHosts( type, id, userContext, parentHost );
		
		HostsManager hostsManager = HostsManager.getInstance();
		
		MultiHostComputationResults multiHostComputationResults = null;
		Iterator it = hosts.iterator();
		String host = null;
		while ( it.hasNext() ) {
			host = ( String ) it.next();
			if ( hostsManager.isUseInDashboard( host ) ) {
				multiHostComputationResults = ( MultiHostComputationResults ) allHostsComputationResults.get( host );
				if ( multiHostComputationResults != null ) {
					healthViewResultElement.addMultiHostComputationResults( multiHostComputationResults );
				}
			}
		}
				
	}
	
	/**
	 * Returns the host names an object's logs live on, from the log-to-host cache. parentHost
	 * narrows only Module and MetaData objects; a Log's host and a Host id are returned as they
	 * are. ROOT gives every known host. An unknown type gives an empty set.
	 */
	public static Set getObjectHosts( String type, String id, UserContext userContext, String parentHost ) {
		HostsManager hostsManager = HostsManager.getInstance();
		HostInfo hostInfo = null;
		Set hosts = new HashSet();
		if ( type.equals( "Log" ) ) {
			hostInfo = hostsManager.getLogsHostFromCache( id );
			if ( hostInfo != null ) {
				hosts.add( hostInfo.getHost() );
			}
		}
		else if ( type.equals( "Module" ) ) {
			List logIds = HealthViewModelHelper.getLogIdsByModuleId( id, userContext );
			String logId = null;
			for ( int i = 0 ; logIds != null && i < logIds.size() ; i++ ) {
				logId = ( String ) logIds.get( i );
				hostInfo = hostsManager.getLogsHostFromCache( logId );
				if ( hostInfo != null && ( parentHost == null || parentHost.equals( hostInfo.getHost() ) ) ) {
					hosts.add( hostInfo.getHost() );
				}				
			}
		}
		else if ( type.equals( "MetaData" ) ) {
			List logIds = HealthViewModelHelper.getApplicationLogIds( userContext, id );
			String logId = null;
			for ( int i = 0 ; logIds != null && i < logIds.size() ; i++ ) {
				logId = ( String ) logIds.get( i );
				hostInfo = hostsManager.getLogsHostFromCache( logId );
				if ( hostInfo != null && ( parentHost == null || parentHost.equals( hostInfo.getHost() ) ) ) {
					hosts.add( hostInfo.getHost() );
				}				
			}
		}
		else if ( type.equals( "Host" ) ) {
			hosts.add( id );
		}
		else if ( type.equals( "ROOT" ) ) {
			HostInfo[] hostInfos = hostsManager.getAllHostInfos();
			for ( int i = 0 ; hostInfos != null && i < hostInfos.length ; i++ ) {
				hosts.add( hostInfos[i].getHost() );
			}
		}
		
		return hosts;
	}	
	
	/**
	 * Collects candidate log ids for an object by type. Then it keeps only the ids whose module
	 * member exists and is used in the dashboard, dropping any whose lookup throws IOException. A
	 * Module under a Host parent keeps only the logs that host contains, while an unknown host
	 * applies no narrowing. The result is a new set and is never null.
	 */
	public static Set getObjectLogIds( String type, String id, UserContext userContext, String parentType, String parentId ) {
		Set logIdsSet = new HashSet();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		
		if ( type.equals( "Log" ) ) {
			logIdsSet.add( id );
		}
		else if ( type.equals( "Module" ) ) {
			List logIdsList = HealthViewModelHelper.getLogIdsByModuleId( id, userContext );
			if ( logIdsList != null ) {
				if ( parentType != null && parentType.equals( "Host" ) ) {
					HostInfo hostInfo = HostsManager.getInstance().getHostInfo( parentId );
					if ( hostInfo != null ) {
						String logId = null;
						// Iterating from the end lets remove(i) delete by index without shifting
						// entries that are still to be checked.
						for ( int i = logIdsList.size() - 1 ; i >= 0 ; i-- ) {
							logId = ( String ) logIdsList.get( i );
							if ( !hostInfo.containsLog( logId ) ) {
								logIdsList.remove( i );
							}
						}
						logIdsSet.addAll( logIdsList );
					}
					else {
						logIdsSet.addAll( logIdsList );
					}
				}
				else {
					logIdsSet.addAll( logIdsList );
				}
			}
		}
		else if ( type.equals( "MetaData" ) ) {
			List logIdsList = HealthViewModelHelper.getApplicationLogIds( userContext, id );
			if ( logIdsList != null ) {
				logIdsSet.addAll( logIdsList );
			}
		}
		else if ( type.equals( "Host" ) ) {
			// This set replaces the local one and may be null; the filter below builds a new set,
			// so this one is only read.
			logIdsSet = HostsManager.getInstance().getHostLogs( id );
		}
		else if ( type.equals( "ROOT" ) ) {
			try {
				ModuleMember[] moduleMembers = mgmt.getAllLogBrowsersIds( userContext, false );
				for ( int i = 0 ; i < moduleMembers.length ; i++ ) {
					logIdsSet.add( moduleMembers[i].getId() );
				}				
			}
			catch ( Exception e ) {
				// A failure while listing all logs is logged, and the ROOT case continues with an
				// empty set.
				log.error( "Failed to get all log ids", e );
			}
		}
	
		if ( logIdsSet == null ) {
			return new HashSet();
		}
		
		Iterator it = logIdsSet.iterator();
		
		Set result = new HashSet();
		while ( it.hasNext() ) {
			String logId = ( String ) it.next();
			try {
				ModuleMember mm = mgmt.getModuleMember( logId );
				if ( mm != null && mm.isUseInDashboard() ) {
					result.add( mm.getId() );
				}
			}
			catch ( IOException e ) {
			}
		}
		return result;
	}	
	
	/**
	 * Sorts by total events descending, then total problems descending, then the risk type of the
	 * maximum weight descending, then name ascending ignoring case. For example, 50 events against
	 * 20 returns -1, so the element with 50 comes first.
	 */
	public static class HealthViewResultElementsTotalEventsComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -3810197292112390263L;

		public int compare( Object first, Object second ) {
			HealthViewResultElement resultElement0 = ( HealthViewResultElement ) first;
			HealthViewResultElement resultElement1 = ( HealthViewResultElement ) second;
			long totalEvents0 = resultElement0.getComputationResults().getTotal();
			long totalEvents1 = resultElement1.getComputationResults().getTotal();
			// The comparisons are written out rather than subtracted, which avoids long overflow
			// and int truncation of the difference.
			int result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
			if ( result == 0 ) {
				long totalProblems0 = resultElement0.getComputationResults().getTotalProblems();
				long totalProblems1 = resultElement1.getComputationResults().getTotalProblems();
				result = ( totalProblems0 < totalProblems1 ? 1 : ( totalProblems0 > totalProblems1 ? -1 : 0 ) );
				if ( result == 0 ) {
					int riskType0 = HealthViewRiskModel.getInstance().getRiskType( resultElement0.getComputationResults().getMaxWeight() );
					int riskType1 = HealthViewRiskModel.getInstance().getRiskType( resultElement1.getComputationResults().getMaxWeight() );
					result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
					if ( result == 0 ) {
						String name0 = resultElement0.getComputationResults().getName().toLowerCase();
						String name1 = resultElement1.getComputationResults().getName().toLowerCase();
						result = name0.compareTo( name1 );
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Same keys as the total-events comparator, with problems first, then risk type, then events,
	 * then name.
	 */
	public static class HealthViewResultElementsTotalProblemsComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 2538184203795327508L;

		public int compare( Object first, Object second ) {
			HealthViewResultElement resultElement0 = ( HealthViewResultElement ) first;
			HealthViewResultElement resultElement1 = ( HealthViewResultElement ) second;
			long totalProblems0 = resultElement0.getComputationResults().getTotalProblems();
			long totalProblems1 = resultElement1.getComputationResults().getTotalProblems();
			int result = ( totalProblems0 < totalProblems1 ? 1 : ( totalProblems0 > totalProblems1 ? -1 : 0 ) );
			if ( result == 0 ) {
				int riskType0 = HealthViewRiskModel.getInstance().getRiskType( resultElement0.getComputationResults().getMaxWeight() );
				int riskType1 = HealthViewRiskModel.getInstance().getRiskType( resultElement1.getComputationResults().getMaxWeight() );
				result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
				if ( result == 0 ) {
					long totalEvents0 = resultElement0.getComputationResults().getTotal();
					long totalEvents1 = resultElement1.getComputationResults().getTotal();
					result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
					if ( result == 0 ) {
						String name0 = resultElement0.getComputationResults().getName().toLowerCase();
						String name1 = resultElement1.getComputationResults().getName().toLowerCase();
						result = name0.compareTo( name1 );
					}					
				}
			}
			return result;
		}
	}

	/**
	 * Risk type comes first, so two weights in the same risk band tie at this level and fall
	 * through to problems, events and name.
	 */
	public static class HealthViewResultElementsMaxWeightComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 8629550754276984779L;

		public int compare( Object first, Object second ) {
			HealthViewResultElement resultElement0 = ( HealthViewResultElement ) first;
			HealthViewResultElement resultElement1 = ( HealthViewResultElement ) second;
			int riskType0 = HealthViewRiskModel.getInstance().getRiskType( resultElement0.getComputationResults().getMaxWeight() );
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType( resultElement1.getComputationResults().getMaxWeight() );
			int result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
			if ( result == 0 ) {
				long totalProblems0 = resultElement0.getComputationResults().getTotalProblems();
				long totalProblems1 = resultElement1.getComputationResults().getTotalProblems();
				result = ( totalProblems0 < totalProblems1 ? 1 : ( totalProblems0 > totalProblems1 ? -1 : 0 ) );
				if ( result == 0 ) {
					long totalEvents0 = resultElement0.getComputationResults().getTotal();
					long totalEvents1 = resultElement1.getComputationResults().getTotal();
					result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
					if ( result == 0 ) {
						String name0 = resultElement0.getComputationResults().getName().toLowerCase();
						String name1 = resultElement1.getComputationResults().getName().toLowerCase();
						result = name0.compareTo( name1 );
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Ranks merged top entries by total descending, then the risk type of their weight, then name
	 * ascending ignoring case.
	 */
	public static class TopResultsTotalEventsComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = -3810197292112390263L;

		public int compare( Object first, Object second ) {
			TopComputationResult resultElement0 = ( TopComputationResult ) first;
			TopComputationResult resultElement1 = ( TopComputationResult ) second;
			long totalEvents0 = resultElement0.getTotal();
			long totalEvents1 = resultElement1.getTotal();
			int result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
			if ( result == 0 ) {
				int riskType0 = HealthViewRiskModel.getInstance().getRiskType( resultElement0.getWeight() );
				int riskType1 = HealthViewRiskModel.getInstance().getRiskType( resultElement1.getWeight() );
				result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
				if ( result == 0 ) {
					String name0 = resultElement0.getName().toLowerCase();
					String name1 = resultElement1.getName().toLowerCase();
					result = name0.compareTo( name1 );
				}
			}
			return result;
		}
	}

	/**
	 * Ranks merged top entries by the risk type of their weight first, then total, then name.
	 */
	public static class TopResultsMaxWeightComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 8629550754276984779L;

		public int compare( Object first, Object second ) {
			TopComputationResult resultElement0 = ( TopComputationResult ) first;
			TopComputationResult resultElement1 = ( TopComputationResult ) second;
			int riskType0 = HealthViewRiskModel.getInstance().getRiskType( resultElement0.getWeight() );
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType( resultElement1.getWeight() );
			int result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
			if ( result == 0 ) {
				long totalEvents0 = resultElement0.getTotal();
				long totalEvents1 = resultElement1.getTotal();
				result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
				if ( result == 0 ) {
					String name0 = resultElement0.getName().toLowerCase();
					String name1 = resultElement1.getName().toLowerCase();
					result = name0.compareTo( name1 );
				}
			}
			return result;
		}
	}
	
	/**
	 * Ranks tooltip slices by risk type, total problems and total events, all descending, then by
	 * name ascending.
	 */
	public static class ProblemsTooltipMaxWeightComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 5092256613391314123L;

		public int compare( Object first, Object second ) {
			ComputationResults results0 = ( ComputationResults ) first;
			ComputationResults results1 = ( ComputationResults ) second;
			int riskType0 = HealthViewRiskModel.getInstance().getRiskType( results0.getMaxWeight() );
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType( results1.getMaxWeight() );
			int result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
			if ( result == 0 ) {
				long totalProblems0 = results0.getTotalProblems();
				long totalProblems1 = results1.getTotalProblems();
				result = ( totalProblems0 < totalProblems1 ? 1 : ( totalProblems0 > totalProblems1 ? -1 : 0 ) );
				if ( result == 0 ) {
					long totalEvents0 = results0.getTotal();
					long totalEvents1 = results1.getTotal();
					result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
					if ( result == 0 ) {
						String name0 = results0.getName().toLowerCase();
						String name1 = results1.getName().toLowerCase();
						result = name0.compareTo( name1 );
					}
				}
			}
			return result;
		}
	}	
	
	/**
	 * Ranks host slices by the risk type and problem count of one measurement type, then by total
	 * events and name. The type must be set before sorting.
	 */
	public static class MetricsTooltipMaxWeightComparator implements Comparator, Serializable {
		
		private static final long serialVersionUID = 9090470256097046979L;
		
		private String hostMeasurementType;

		public int compare( Object first, Object second ) {
			// With no type set, every pair is equal; Collections.sort is stable, so the list keeps
			// its order.
			if ( hostMeasurementType == null ) {
				return 0;
			}
			// Both arguments must be MultiHostComputationResults; getMetricsGraphTooltip adds only
			// such slices before sorting.
			MultiHostComputationResults results0 = ( MultiHostComputationResults ) first;
			MultiHostComputationResults results1 = ( MultiHostComputationResults ) second;
			int riskType0 = HealthViewRiskModel.getInstance().getRiskType( results0.getWeightByGroupType( hostMeasurementType ) );
			int riskType1 = HealthViewRiskModel.getInstance().getRiskType( results1.getWeightByGroupType( hostMeasurementType ) );
			int result = ( riskType0 < riskType1 ? 1 : ( riskType0 > riskType1 ? -1 : 0 ) );
			if ( result == 0 ) {
				long totalProblems0 = results0.getProblemsByGroupType( hostMeasurementType );
				long totalProblems1 = results1.getProblemsByGroupType( hostMeasurementType );
				result = ( totalProblems0 < totalProblems1 ? 1 : ( totalProblems0 > totalProblems1 ? -1 : 0 ) );
				if ( result == 0 ) {
					long totalEvents0 = results0.getTotal();
					long totalEvents1 = results1.getTotal();
					result = ( totalEvents0 < totalEvents1 ? 1 : ( totalEvents0 > totalEvents1 ? -1 : 0 ) );
					if ( result == 0 ) {
						String name0 = results0.getName().toLowerCase();
						String name1 = results1.getName().toLowerCase();
						result = name0.compareTo( name1 );
					}
				}
			}
			return result;
		}

		public void setHostMeasurementType( String hostMeasurementType ) {
			this.hostMeasurementType = hostMeasurementType;
		}

		public String getHostMeasurementType() {
			return hostMeasurementType;
		}
		
	}
	
}
