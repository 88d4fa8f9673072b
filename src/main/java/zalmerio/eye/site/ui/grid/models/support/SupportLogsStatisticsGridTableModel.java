/*
 * Builds a grid of per-log index sizes, status and usage counts for a support page. init must run
 * its steps in order: columns are built first, then client filters are set on them by index, then
 * initLogs runs two support queries to fill the shared index-info and statistics maps and the
 * sorted logs array, and only then are rows filled from those fields. Rows come either as one flat
 * row per log or, when the flat view is not forced and the log count exceeds a configured limit,
 * as a tree built recursively from the root module's members, with the name column replaced by a
 * tree column.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.index.IndexStatusResultData;
import zalmerio.support.index.LogIndexInfo;
import zalmerio.support.statistics.LogStatisticsInfo;
import zalmerio.support.statistics.LogsStatisticsInfoResultData;

/**
 * The loaded logs and maps are kept in fields, so a second call to initLogs reuses them rather
 * than querying again; rootModule is read only when the tree layout is chosen.
 */
public class SupportLogsStatisticsGridTableModel extends GridTableModel
{
	protected zalmerio.eye.Module rootModule = null;
	
	
	/**
	 * When false, updateRootMembersList drops the top-level member whose id is "syslogsModule"
	 * from the tree.
	 */
	protected boolean showSyslogsRootFolder = false;
	
	/**
	 * True by default, so the tree layout is used only after setForceFlatView(false) and only when
	 * the log count exceeds the configured limit.
	 */
	protected boolean forceFlatView = true;
	
	/**
	 * Keyed by log id with LogIndexInfo values; filled by initLogs and read by both row builders
	 * and getAppsForLog.
	 */
	protected HashMap logsIndexInfoMap = null;
	
	/**
	 * Keyed by log id with LogStatisticsInfo values; a log with no entry shows zero reports,
	 * monitors and dashboards.
	 */
	protected HashMap logsStatInfoMap = null;
	
	/**
	 * Logs with at least one app tag sort before logs with none; tag lists are compared element by
	 * element, a shorter list that matches the longer one's prefix comes first, and ties fall to
	 * the log name ignoring case. Example: tags ["A"] sorts before ["A","B"], and ["B"] sorts
	 * before an empty list.
	 */
	public static final Comparator logsComparator = new Comparator()
	{
		// compares the logs' apps tags first, then the log names
		public int compare( Object o1, Object o2 )
		{
			LogIndexInfo info1 = (LogIndexInfo) o1;
			LogIndexInfo info2 = (LogIndexInfo) o2;
			
			List apps1 = info1.getApplications();
			List apps2 = info2.getApplications();
			
			int len1 = apps1!=null?apps1.size():0;
			int len2 = apps2!=null?apps2.size():0;
			
			int result = 0;
			// Skips the element comparison when both lists are the same reference or both are null
			// or empty, leaving result at 0 so the name decides.
			if( apps1 != apps2 && (len1 >0 || len2 > 0))
			{
				if( apps1 == null || apps1.size() == 0 )
				{
					return 1;
				}
				else if( apps2 == null || apps2.size() == 0 )
				{
					return -1;
				}			
							
				// Only the common prefix is compared; the length check below settles lists that
				// agree on it.
				int len =  Math.min( len1, len2 );
				 
				for( int i=0; i< len; i++ )
				{
					String app1 = (String) apps1.get(i);
					String app2 = (String) apps2.get(i);
					
					result = app1.compareTo(app2);
					if( result != 0 )
					{
						break;
					}
				}
			}
			
			// Reached when tags are equal over the shared length, or when both logs are untagged,
			// in which case the lengths are equal and the name decides.
			if( result == 0 )
			{			
				if( len1 > len2 )
				{
					return 1;				
				}
				else if( len2 > len1 )
				{
					return -1;
				}			
		
				String name1 = info1.getLogName();
				String name2 =  info2.getLogName();
			
				// Lowercasing both names makes "Syslog" and "syslog" compare equal, returning 0.
				return name1.toLowerCase().compareTo( name2.toLowerCase() ); 							
			}
			else
			{
				return result;
			}	
		}	
	};
	
	/**
	 * The date pattern is read from the htmlInputDateFormat configuration property, with the shown
	 * pattern as the default.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty( "htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	
	/**
	 * Sorted with logsComparator; stays null until initLogs gets a non-null index map, which makes
	 * initData return without building rows.
	 */
	protected LogIndexInfo[] logs = null;
	
	/**
	 * Order matters: initFilters indexes the columns made by initColumns, and initData needs the
	 * logs and maps filled by initLogs.
	 */
	public void init()
	{
		initColumns();
		
		initFilters();
		
		initLogs();
		
		initData();	
	}	
	
	/**
	 * Builds twelve columns whose positions 0 to 11 are the indexes used by initFilters and both
	 * row builders, so inserting or reordering a column means updating all three.
	 */
	protected void initColumns()
	{
		ArrayList list = new ArrayList();	
		
		list.add(GridTableHelper.createGridColumn( 1, "AppTags", 130 ) );
		list.add(GridTableHelper.createGridColumn( 1, "Log Name (ID)", 300 ) );
		list.add(GridTableHelper.createGridColumn( 1, "Host", 100 ) );
		list.add(GridTableHelper.createGridColumn( 1, "Parent Folder", 170 ) );
		list.add(GridTableHelper.createGridColumn( 1, "Status", 100 ) );			
		list.add(GridTableHelper.createGridColumn( 8, "Index Size", 100 ) );	
		list.add(GridTableHelper.createGridColumn( 8, "Data Size", 100 ) );	
		list.add(GridTableHelper.createGridColumn( 8, "Average Daily Data Size", 100 ) );	
		list.add(GridTableHelper.createGridColumn( 8, "Max Daily Data Size", 100 ) );	
		
		
		
		
		list.add(GridTableHelper.createGridColumn( 2, "Reports", 70 ) );
		list.add(GridTableHelper.createGridColumn( 2, "Monitors", 70 ) );
		list.add(GridTableHelper.createGridColumn( 2, "Dashboards", 70 ) );
						
		
		
		this.setColumns( (GridColumn[]) list.toArray( new GridColumn[ list.size() ] ) );		
	}
	
	/**
	 * The first five columns get text filters and the remaining seven number filters, matched by
	 * position to initColumns.
	 */
	protected void initFilters()
	{
		if( this.columns != null )
		{
			this.columns[0].setClientColumnFilter( "text" );
			this.columns[1].setClientColumnFilter( "text" );
			this.columns[2].setClientColumnFilter( "text" );
			this.columns[3].setClientColumnFilter( "text" );
			
			
			this.columns[4].setClientColumnFilter( "text" );	
			
			this.columns[5].setClientColumnFilter( "number" );
			this.columns[6].setClientColumnFilter( "number" );
			this.columns[7].setClientColumnFilter( "number" );
			this.columns[8].setClientColumnFilter( "number" );
			
			
			this.columns[9].setClientColumnFilter( "number" );
			this.columns[10].setClientColumnFilter( "number" );
			this.columns[11].setClientColumnFilter( "number" );
			
		}						
	}
	
	protected void initLogs()
	{				
		// Runs the queries only on the first call; later calls keep the already loaded logs.
		if( logs == null )
		{	
			SiteManagment smng = SiteManagment.getInstance();
			MetaDataManager metaDataMgr = smng.getMetaDataMgr();
			
			HashSet lbmsIds = new HashSet(); // leave empty
			
			
			HashMap queryData = new HashMap();	
			queryData.put( "lbmsToCheck", lbmsIds );
			
			
			// getting indexing data
			IndexStatusResultData result = null;
			
			IndexStatusQuery query = new IndexStatusQuery();
			query.setReadInfoFromDocuments( false );
			
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery( query );
			
			if( handler != null )
			{
				handler.process( query );
				
				result = (IndexStatusResultData) handler.getQueryResult().getData();				
			}			
			
			// A null index map returns here, leaving logs null so initData builds no rows.
			logsIndexInfoMap = result.getIndexInfoMap();
			if( logsIndexInfoMap == null ) 
			{
				return;
			}
			
			LogIndexInfo logIndxInfo = null;
			
			Iterator it = logsIndexInfoMap.keySet().iterator();
			
			// The array is sized to the map and every key fills one slot, so no entry is left
			// null.
			logs = new LogIndexInfo[ logsIndexInfoMap.size() ]; 
			int count = 0; 
			while( it.hasNext() )
			{				
				String key = (String) it.next();
				logIndxInfo = (LogIndexInfo) logsIndexInfoMap.get( key );	
				
				zalmerio.eye.Module parentMod = null;
				// A lookup failure is swallowed and leaves parentMod null, which shows as "NA".
				try
				{
					parentMod = smng.getParentModule( logIndxInfo.getLogId() );	
					
				}
				catch( Exception ex )
				{
					
				}
				
				String parentName = (parentMod != null)?parentMod.getName():"NA";				
				logIndxInfo.setParentName( parentName );
				
				// getting the meta data linked to the log
				HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType( "Log", key, true );		
				
				ArrayList appsList = new ArrayList();
				HashMap applications = new HashMap();
				
				if( set != null )
				{
					Iterator iter = set.iterator();
					while( iter.hasNext() )
					{
						MetaData meta = (MetaData) iter.next();
						
						// Duplicates are removed by metadata id, so two metadata entries sharing a
						// name but with different ids both add that name.
						if( !applications.containsKey( meta.getId() ) )
						{
							applications.put( meta.getId(), meta );						
							
							String metaName = meta.getName();
							 
							appsList.add( metaName );									
						}
					}
				}		
				
				// sorting apps
				Collections.sort( appsList, new Comparator() 
				{
					public int compare( Object o1, Object o2 ) 
					{
						String mdName1 = (String) o1;
						String mdName2 = (String) o2;
						
						return mdName1.compareTo( mdName2 );
					}			
				} );
				
				// Caching the sorted names on the log info lets logsComparator and getAppsForLog
				// use them without querying metadata again.
				logIndxInfo.setApplications( appsList );
				logs[ count++ ] =  logIndxInfo;
			}		
			
			// Sorting runs after every log has its app tags, because logsComparator orders by
			// those tags first.
			if( logs != null && logs.length > 1 )
			{
				Arrays.sort( logs, logsComparator );
			}
			
			LogsStatisticsInfoResultData logsStatData = null;
				
			// The statistics query reuses the same query data map built for the index lookups
			// above.
			SupportQuery supportQuery = new SupportQuery( "logsStatistics", queryData );		
			handler = mgr.getSupportHandlerByQuery( supportQuery );
			if( handler != null )
			{
				handler.process( supportQuery );					
				logsStatData = (LogsStatisticsInfoResultData) handler.getQueryResult().getData();				
			}
			
			logsStatInfoMap = logsStatData.getLogsStatisicsData();		
			
		}					
	}

	
	protected void initData()
	{						
		if( logs == null || logsIndexInfoMap == null )
		{
			return;
		}
		
		// A limit of zero or less disables the tree layout. Example: with the default 500 and 600
		// logs, the tree is used only if forceFlatView is false.
		int MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "support.index.maxNumberOfLogsForFlatView", 500 );
		
		if( !forceFlatView && MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW > 0 && logs.length > MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW )
		{
			// replace the log name column with a tree column
			this.columns[1] = GridTableHelper.createGridColumn( 7, "Name", 400 );
			// The new column object has no filter from initFilters, so the text filter is set
			// again here.
			this.columns[1].setClientColumnFilter( "text" );
			
			HostsManager hostsMgr = HostsManager.getInstance();
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			
			List list = rootModule.getModuleMembers( userContext );
			
			list = updateRootMembersList( list );
			
			// Top-level arrays are sized to the filtered root members; nested members get their
			// own arrays inside each tree value.
			GridValue[][] data = new GridValue[ list.size() ][ columns.length ];			
			GridRow[] rows = new GridRow[ data.length ];
			
			// "rowmodel_" is the base prefix; each nested level appends its row index, as traced
			// in the recursive initData.
			initData( hostsMgr, metaDataMgr, list, data, rows, "rowmodel_" );	
			
			removeColumnsFiltersIfNeeded();	
			
			setData( data );
			setRows( rows );			
		}
		else
		{
			// One row per sorted log, so rows appear in logsComparator order.
			GridValue[][] data = new GridValue[ logs.length ][ columns.length ];
			GridRow[] rows = new GridRow[data.length];
			
			initData( logs, data, rows, "rowmodel_" );	
			
			removeColumnsFiltersIfNeeded( logs.length );		
			
			setData( data );
			setRows( rows );
		}	
	}
	
	/**
	 * Returns a new list without changing the input; a null input gives an empty list.
	 */
	protected List updateRootMembersList( List list )
	{
		LinkedList result = new LinkedList();
		
		if( list != null ) 
		{
			for( int i=0; i < list.size(); i++ )
			{
				ModuleMember member = (ModuleMember) list.get(i);
				if( this.showSyslogsRootFolder || !member.getId().equals( "syslogsModule" ) )
				{
					result.add( member );
				}
			}			
		}
		
		return result;
	}
	
	/**
	 * Builds one row per member, then recurses into each module's children so the tree value holds
	 * the nested rows; log members get the statistics columns, module rows get only app tags and
	 * the tree cell.
	 */
	protected void initData( HostsManager hostsMgr, MetaDataManager metaDataMgr, List list, GridValue[][] data, GridRow[] rows, String prefix )
	{
		UserContext userContext = getUserContext();
		
		for( int i = 0; i < data.length; i++ )
		{
			ModuleMember member = (ModuleMember) list.get(i);
			
			rows[i] = new GridRow( member.getId() );
			
			
			// Called once for each member at every depth, so nested rows are counted as well as
			// top-level ones.
			increaseNumberOfElements();
			
			boolean isModule = member.getType().equals("Module");
		
			List appsList = null;
			// Logs reuse the tag names cached by initLogs; modules, and logs missing from the
			// index map, fall back to the metadata set below.
			if( !isModule )
			{
				LogIndexInfo logIndexInfo = (LogIndexInfo) logsIndexInfoMap.get( member.getId() );
				if( logIndexInfo != null )
				{
					 appsList = logIndexInfo.getApplications();
				}			
			}
			
			// getting the meta data linked to the member
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType( isModule?"Module":"Log", member.getId(), true );		
			
			HashMap applications = new HashMap();
			
			// The metadata set is used only when no cached list was found, and its names are
			// deduplicated by id and sorted as in initLogs.
			if( appsList == null && set != null )
			{
				appsList = new ArrayList();
				
				Iterator iter = set.iterator();
				while( iter.hasNext() )
				{
					MetaData meta = (MetaData) iter.next();
					
					if( !applications.containsKey( meta.getId() ) )
					{
						applications.put( meta.getId(), meta );						
						
						String metaName = meta.getName();
						 
						appsList.add( metaName );									
					}
				}
				
				// sorting apps
				Collections.sort( appsList, new Comparator() 
				{
					public int compare( Object o1, Object o2 ) 
					{
						String mdName1 = (String) o1;
						String mdName2 = (String) o2;
						
						return mdName1.compareTo( mdName2 );
					}			
				} );			
			}				
			
			StringBuffer metaBuffer = new StringBuffer();
			try
			{				
				if( appsList != null )
				{						
					for( int j=0; j < appsList.size(); j++ )
					{								
						String metaName = (String) appsList.get(j);		
												
						if( metaBuffer.length() > 0 )
						{
							metaBuffer.append( "," );
						}
						
						metaBuffer.append( metaName );
					}					
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}	
			
			zalmerio.eye.Module childModule = null;
			try
			{
				childModule = SiteManagment.getInstance().getModuleFromId( member.getId() );
			}
			catch( Exception ex ) { }
					
			// When no module is found for the id, the empty child list marks this node as a leaf.
			List childsList =  childModule==null?new ArrayList():childModule.getModuleMembers( userContext );					
			
			// Example: prefix "rowmodel_" with i = 2 gives "rowmodel_2_", and that node's first
			// child gets "rowmodel_2_0_".
			String curPrefix = prefix + i + "_";				
			boolean isLeaf = childsList.size() == 0;
			
			String type = isModule?"module":member.getLogType();
			
			// Modules get the closed-folder icon, logs whose type is "MergeLog" the merge icon,
			// and every other log the plain log icon.
			String image = "images/grid/logicon.gif";
			if( isModule  )
			{
				image = "images/grid/moduleclosed.gif";
			}
			else
			{
				if( type != null && type.equals( "MergeLog" ) )
				{
					image = "images/grid/mergelogicon.gif";
				}		
			}	
			
			TreeGridValue treeValue = null;
			
			treeValue = GridTableHelper.createTreeGridValue( getDisplayLogName( member.getName(), member.getId() ), isLeaf, type, image );	
			
			if( treeValue != null )
			{
				treeValue.setPrefix( curPrefix );						
				
				data[i][1] = treeValue;
				
				if( isModule )
				{
					Properties prop = new Properties();
					prop.setProperty( "id", member.getId() ); 							
					// Module rows carry enableActions "false" and log rows "true", so actions are
					// offered only on log rows.
					prop.setProperty( "enableActions", "false" );
					
					rows[i].setUserData( prop );
					
					data[i][0] = new GridValue( metaBuffer.toString() ); 
					
					if( childModule != null )
					{
						// Child arrays are sized to the child list; the recursion stops at modules
						// with no members.
						GridValue[][] childsData = new GridValue[ childsList.size() ][ columns.length ];
						GridRow[] childsRow = new GridRow[childsData.length ];
						
						initData( hostsMgr, metaDataMgr, childsList, childsData, childsRow, curPrefix );
						
						treeValue.setData( childsData );
						treeValue.setRows( childsRow );
					}
				}
				else
				{
					Properties prop = new Properties();
					prop.setProperty( "id", member.getId() );							
					prop.setProperty( "enableActions", "true" );
					
					rows[i].setUserData( prop );					
					
					
					LogIndexInfo log = (LogIndexInfo) logsIndexInfoMap.get( member.getId() );
					// A log missing from the index map keeps only its tree cell, leaving its other
					// columns null.
					if( log != null )
					{				
						String id = log.getLogId();					
						
						String lastIndex = "";
						long indexLastUpdate =  log.getLastIndexed();
						if( indexLastUpdate > 0 )
						{
							lastIndex = dateFormat.format( new Date( indexLastUpdate ) );
							
							lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + lastIndex + "</span>";		
						}	
						
						
						String startTime = "";
						long indexStartTime =  log.getDsStartTime();
						if( indexStartTime > 0 )
						{
							startTime = dateFormat.format( new Date( indexStartTime ) );
							
							startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + startTime + "</span>";		
						}	
						
						
						String endTime = "";
						long indexEndTime =  log.getDsEndTime();
						if( indexEndTime > 0 )
						{
							endTime = dateFormat.format( new Date( indexEndTime ) );
							
							endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + endTime + "</span>";		
						}
						
						long dsSize = log.getDsSize();
						// A data size of -1 falls back to the index data size. Example:
						// getDsSize() of -1 uses getIndexDataSize() instead.
						dsSize = (dsSize == -1)?log.getIndexDataSize():dsSize;
						
						
						long avgDailyIndexDataSize = log.getAvgDailyIndexDataSize();
						long maxDailyIndexDataSize = log.getMaxDailyIndexDataSize(); 
						
						LogStatisticsInfo logStat = (LogStatisticsInfo) logsStatInfoMap.get(member.getId() );						
						int numberOfReports = (logStat != null)?logStat.getNumReports():0;						
						int numberOfMonitors = (logStat != null)?logStat.getNumMonitors():0;						
						int numberOfDashboards = (logStat != null)?logStat.getNumDashboards():0;
						
						
						data[i][0] = new GridValue( getApplicationsForLog( metaDataMgr, id ) );
						data[i][2] = new GridValue( getHostForLog( hostsMgr, id ) );						
						data[i][3] = new GridValue( (log.getParentName() == null)?"":log.getParentName() );
						data[i][4] = new GridValue( log.getStatus() );								
						data[i][5] = new GridValue( SupportHelper.convertSupportVolume( log.getIndexSize() ) );		
						// In this layout non-positive sizes show as empty text, while the flat
						// layout shows "Not Available".
						data[i][6] = new GridValue( (dsSize > 0)?SupportHelper.convertSupportVolume( dsSize ):  "" );
						data[i][7] = new GridValue( (avgDailyIndexDataSize > 0)?SupportHelper.convertSupportVolume( avgDailyIndexDataSize ):  "" );
						data[i][8] = new GridValue( (maxDailyIndexDataSize > 0)?SupportHelper.convertSupportVolume( maxDailyIndexDataSize ):  "" );
						data[i][9] = new GridValue( Integer.valueOf( numberOfReports ) );
						data[i][10] = new GridValue( Integer.valueOf( numberOfMonitors ) );
						data[i][11] = new GridValue( Integer.valueOf( numberOfDashboards ) );
					}
				}
			}						
		}		
	}
	
	/**
	 * Fills one row per log in array order, with the log id as both row id and the key into the
	 * statistics map.
	 */
	protected void initData( LogIndexInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix  )
	{		
		HostsManager hostsMgr = HostsManager.getInstance();
		// This manager is used only for the fallback lookup inside getAppsForLog.
		MetaDataManager metaMgr = new MetaDataManager();
		
		for( int i = 0; i < logs.length; i++ )
		{
			LogIndexInfo log = logs[i];
			
			String id = log.getLogId();
			String name = log.getLogName();
			
			String lastIndex = "";
			long indexLastUpdate =  log.getLastIndexed();
			if( indexLastUpdate > 0 )
			{
				lastIndex = dateFormat.format( new Date( indexLastUpdate ) );
				
				lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + lastIndex + "</span>";		
			}	
			
			String startTime = "";
			long indexStartTime =  log.getDsStartTime();
			if( indexStartTime > 0 )
			{
				startTime = dateFormat.format( new Date( indexStartTime ) );
				
				startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + startTime + "</span>";		
			}	
			
			
			String endTime = "";
			long indexEndTime =  log.getDsEndTime();
			if( indexEndTime > 0 )
			{
				endTime = dateFormat.format( new Date( indexEndTime ) );
				
				endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">" + endTime + "</span>";		
			}					
			
			long indexSize = log.getIndexSize();
			long dsSize = log.getDsSize();
			// Same fallback as the tree layout: a data size of -1 uses the index data size.
			dsSize = (dsSize == -1)?log.getIndexDataSize():dsSize;
			
			long avgDailyIndexDataSize = log.getAvgDailyIndexDataSize();
			long maxDailyIndexDataSize = log.getMaxDailyIndexDataSize(); 
			
			LogStatisticsInfo logStat = (LogStatisticsInfo) logsStatInfoMap.get( id );			
			int numberOfReports = (logStat != null)?logStat.getNumReports():0;
			
			int numberOfMonitors = (logStat != null)?logStat.getNumMonitors():0;
			
			int numberOfDashboards = (logStat != null)?logStat.getNumDashboards():0;				
			
			rows[i] = new GridRow( id );
			
			Properties prop = new Properties();
			prop.setProperty( "id", id );
			prop.setProperty( "enableActions", "true" );
			
			rows[i].setUserData( prop );
			data[i][0] = new GridValue( getAppsForLog( metaMgr, id ) );
			data[i][1] = new GridValue( getDisplayLogName( name, id ) );			
			data[i][2] = new GridValue( getHostForLog( hostsMgr, id ) );				
			data[i][3] = new GridValue( (log.getParentName() == null)?"":log.getParentName() );	
			data[i][4] = new GridValue( log.getStatus() );									
			// Non-positive sizes show "Not Available". Example: an index size of 0 prints "Not
			// Available" rather than a zero volume.
			data[i][5] = new GridValue( indexSize > 0?SupportHelper.convertSupportVolume( indexSize ): "Not Available" );	
			data[i][6] = new GridValue(  (dsSize > 0)?SupportHelper.convertSupportVolume( dsSize ):  "Not Available" );	
			data[i][7] = new GridValue(  (avgDailyIndexDataSize > 0)?SupportHelper.convertSupportVolume( avgDailyIndexDataSize ):  "Not Available" );	
			data[i][8] = new GridValue(  (maxDailyIndexDataSize > 0)?SupportHelper.convertSupportVolume( maxDailyIndexDataSize ):  "Not Available"	);	
			
			data[i][9] = new GridValue( Integer.valueOf( numberOfReports ) );
			data[i][10] = new GridValue( Integer.valueOf( numberOfMonitors ) );			
			data[i][11] = new GridValue( Integer.valueOf( numberOfDashboards ) );
		}
	}
	
	/**
	 * Joins the tag names cached by initLogs with commas, for example ["A","B"] becomes "A,B"; an
	 * empty cached list returns "" with no fallback, and getApplicationsForLog is called only when
	 * the log has no index info or no list.
	 */
	protected String getAppsForLog( MetaDataManager metaMgr, String id )
	{
		List appsList = null;
		
		LogIndexInfo logIndexInfo = (LogIndexInfo) logsIndexInfoMap.get( id );
		if( logIndexInfo != null )
		{
			 appsList = logIndexInfo.getApplications();
		}		
		
		String apps = null;
		if( appsList != null )
		{		
			StringBuffer metaBuffer = new StringBuffer();
			for( int i=0; i < appsList.size(); i++ )
			{								
				String metaName = (String) appsList.get(i);		
										
				if( metaBuffer.length() > 0 )
				{
					metaBuffer.append( "," );
				}
				
				metaBuffer.append( metaName );
			}		
			apps = metaBuffer.toString();
		}
		if( apps == null )
		{
			apps = this.getApplicationsForLog( metaMgr, id );
		}
		
		return apps;
	}
	
	public zalmerio.eye.Module getRootModule()
	{
		return rootModule;
	}

	public void setRootModule( zalmerio.eye.Module rootModule )
	{
		this.rootModule = rootModule;
	}

	public boolean isForceFlatView()
	{
		return forceFlatView;
	}

	/**
	 * Read only by initData, so it must be set before init to change the layout.
	 */
	public void setForceFlatView( boolean forceFlatView )
	{
		this.forceFlatView = forceFlatView;
	}	
}
