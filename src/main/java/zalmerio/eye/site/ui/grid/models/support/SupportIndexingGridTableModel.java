/*
 * Builds the support indexing grid, one row per indexed log, from an IndexStatusQuery result. init
 * runs initColumns, initFilters, initLogs and initData in order. initLogs fills both the logs
 * array and logsIndexInfoMap, and initData returns without rows if either stays null. When the
 * number of logs is at most a configured limit, the grid is a flat sorted list built from logs.
 * Above that limit, the rows form a folder tree walked from rootModule, where each log member
 * looks up its index details in logsIndexInfoMap by id.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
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
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.index.IndexStatusQuery;
import zalmerio.support.index.IndexStatusResultData;
import zalmerio.support.index.LogIndexInfo;

public class SupportIndexingGridTableModel extends GridTableModel
{
    /**
     * Root of the folder tree, read only by the tree view; it must be set through setRootModule
     * before init whenever the log count exceeds the flat view limit.
     */
    protected Module rootModule;
    /**
     * When false, a root member with id "syslogsModule" is left out of the tree.
     */
    protected boolean showSyslogsRootFolder = false;
    /**
     * Index info keyed by log id; initLogs fills it, and the tree view reads it to find each log's
     * details.
     */
    protected HashMap logsIndexInfoMap = null;
	/**
	 * Logs that use their index come first, then logs that are indexed, then the rest, each group
	 * ordered by log name ignoring case. For example, a log that is indexed but not using its
	 * index sorts after every log that uses one, whatever the names.
	 */
	public static final Comparator logsComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			LogIndexInfo l1 = (LogIndexInfo)obj1;
			LogIndexInfo l2 = (LogIndexInfo)obj2;
			if( l1.isUsingIndex() != l2.isUsingIndex() )
			    return l1.isUsingIndex() ? -1 : 1;
			if( l1.isIndexed() != l2.isIndexed() )
				return l1.isIndexed() ? -1 : 1;
			String name1 = l1.getLogName();
			String name2 = l2.getLogName();
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
	};
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected LogIndexInfo logs[] = null;
	
	public void init() {
		initColumns();
		initFilters();
		initLogs();
        initData();
	}
	
	/**
	 * Columns 7 to 9 hold formatted times wrapped in span markup, so they are marked as HTML.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "Name (ID)", 150));
		list.add(GridTableHelper.createGridColumn(1, "Host", 100));
		list.add(GridTableHelper.createGridColumn(1, "AppTags", 120));
		list.add(GridTableHelper.createGridColumn(1, "Parent Folder", 100));
		list.add(GridTableHelper.createGridColumn(1, "Status", 100));
		list.add(GridTableHelper.createGridColumn(8, "Index Size", 70));
		list.add(GridTableHelper.createGridColumn(8, "Data Size (~)", 80));
		list.add(GridTableHelper.createGridColumn(1, "Last Index Time", 150));
		list.add(GridTableHelper.createGridColumn(1, "First Date in Index", 150));
		list.add(GridTableHelper.createGridColumn(1, "Last Date in Index", 150));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
		columns[7].setHTML(true);
		columns[8].setHTML(true);
		columns[9].setHTML(true);
	}
	
	/**
	 * Only the first seven columns get filters: Status uses a select filter and the two sizes use
	 * numeric ones, while the three time columns have none.
	 */
	protected void initFilters() {
		if( columns != null ) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("select");
			columns[5].setClientColumnFilter("number");
			columns[6].setClientColumnFilter("number");
		}
	}
	
	protected void initLogs() {
		if( logs == null ) {
			SiteManagment smng = SiteManagment.getInstance();
			HashSet lbmsIds = new HashSet();
			HashMap queryData = new HashMap();
			queryData.put("lbmsToCheck", lbmsIds);
			IndexStatusResultData result = null;
			IndexStatusQuery query = new IndexStatusQuery();
			query.setReadInfoFromDocuments(true);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(query);
			if( handler != null ) {
				handler.process(query);
				result = (IndexStatusResultData)handler.getQueryResult().getData();
			}
			// If no handler is found for the query, result stays null and no logs are read.
			if( result == null ) return;
			logsIndexInfoMap = result.getIndexInfoMap();
			if( logsIndexInfoMap == null ) return;
			LogIndexInfo logIndxInfo = null;
			// Entries are copied from the map in key iteration order into an array sized to the
			// map, then sorted.
			Iterator it = logsIndexInfoMap.keySet().iterator();
			logs = new LogIndexInfo[logsIndexInfoMap.size()];
			int count = 0;
			while( it.hasNext() ) {
				String key = (String)it.next();
				logIndxInfo = (LogIndexInfo)logsIndexInfoMap.get(key);
				Module parentMod = null;
				// Any failure finding the parent module is ignored, and the log's parent name
				// becomes "NA".
				try {
					parentMod = smng.getParentModule(logIndxInfo.getLogId());
				} catch(Exception ex) {}
				String parentName = (parentMod != null) ? parentMod.getName() : "NA";
				logIndxInfo.setParentName(parentName);
				logs[count++] = logIndxInfo;
			}
			if( logs != null && logs.length > 1 )
				Arrays.sort(logs, logsComparator);
		}
	}
	
	protected void initData() {
        if( logs == null || logsIndexInfoMap == null ) return;
        // The limit is read from configuration on each call, with a default of 500.
        int MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW = zalmerio.config.Configuration.getInstance().getPropertiesManager().getPropertyAsInt("support.index.maxNumberOfLogsForFlatView", 500);
        // above the limit the logs are shown as a folder tree instead of a flat list
        if( MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW <= 0 || logs.length <= MAX_NUMBER_OF_LOGS_FOR_FLAT_VIEW ) {
        	GridValue data[][] = new GridValue[logs.length][columns.length];
        	GridRow rows[] = new GridRow[data.length];
        	initData(logs, data, rows, "rowmodel_");
            removeColumnsFiltersIfNeeded(logs.length);
            setData(data);
            setRows(rows);
        } else {
            // The tree view replaces column 0 with a wider tree column of another type, keeping
            // the text filter.
            columns[0] = GridTableHelper.createGridColumn(7, "Name", 400);
            columns[0].setClientColumnFilter("text");
        	HostsManager hostsMgr = HostsManager.getInstance();
        	MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
            // Only the root's direct members fill the top-level arrays; deeper levels are built
            // recursively inside the tree cells.
            List list = rootModule.getModuleMembers(userContext);
            list = updateRootMembersList( list );
        	GridValue data[][] = new GridValue[list.size()][columns.length];
        	GridRow rows[] = new GridRow[data.length];
            initData(hostsMgr, metaDataMgr, list, data, rows, "rowmodel_");
            removeColumnsFiltersIfNeeded();
            setData(data);    
            setRows(rows);
        }
	}
    
    /**
     * Copies members into a new list, dropping the syslogs folder unless showSyslogsRootFolder is
     * set; a null list gives an empty result.
     */
    protected List updateRootMembersList( List list ) {
        LinkedList result = new LinkedList();
        if( list != null ) {
            for( int i=0; i<list.size(); i++ ) {
                ModuleMember member = (ModuleMember)list.get(i);
                if( !showSyslogsRootFolder && member.getId().equals("syslogsModule") )
                    continue;
                result.add(member);
            }
        }
        return result;
    }
    
    /**
     * Builds one row per member and recurses into each folder member, storing the child rows
     * inside the folder's tree cell instead of in the top-level arrays. The loop bound is
     * data.length, so list must hold at least that many members.
     */
    protected void initData(HostsManager hostsMgr, MetaDataManager metaDataMgr, List list, GridValue data[][], GridRow rows[], String prefix) {
        UserContext userContext = getUserContext();
        for( int i=0; i<data.length; i++ ) {
        	ModuleMember member = (ModuleMember)list.get(i);
        	rows[i] = new GridRow(member.getId());
        	increaseNumberOfElements();
        	boolean isModule = member.getType().equals("Module");
			// Metadata names are joined with commas, with " (ID: ...)" added to each name when
			// SHOW_ID_FIELD is set; a failure while joining is printed and keeps the string built
			// so far.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType(isModule ? "Module" : "Log", member.getId(), true);
			StringBuffer metaBuffer = new StringBuffer();
			try {
	            if( set != null ) {
	                Iterator iter = set.iterator();
	                while( iter.hasNext() ) {
	                    MetaData meta = (MetaData)iter.next();
	                    if( metaBuffer.length() > 0 )
	                        metaBuffer.append(",");
	                    String metaName = meta.getName();
	                    if( metaDataMgr.SHOW_ID_FIELD )
	                    	metaName = (metaName + " (ID: " + meta.getId() + ")");
	                    metaBuffer.append(metaName);
	                }
	            }
	        } catch(Exception ex) {ex.printStackTrace();}

        	// A member that is not a module, or whose lookup fails, gets an empty child list and
        	// is drawn as a leaf.
        	Module childModule = null;
        	try {
        		childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
        	} catch(Exception ex) {}
            List childsList = (childModule == null) ? (new ArrayList()) : childModule.getModuleMembers(userContext);
        	// Each level extends the prefix with its index: "rowmodel_" becomes "rowmodel_2_" for
        	// the third root member and "rowmodel_2_0_" for that folder's first child.
        	String curPrefix = prefix + i + "_";
            boolean isLeaf = (childsList.size() == 0);
        	String type = isModule ? "module" : member.getLogType();
        	// The log icon is the default; folders, and members whose log type is "MergeLog", get
        	// their own icons.
        	String image = "images/grid/logicon.gif";
        	if( isModule ) {
        		image = "images/grid/moduleclosed.gif";
        	} else if( type != null && type.equals("MergeLog") ) {
        		image = "images/grid/mergelogicon.gif";
        	}
            TreeGridValue treeValue = null;
    		treeValue = GridTableHelper.createTreeGridValue(getDisplayLogName(member.getName(), member.getId()), isLeaf, type, image);
	     	// If no tree cell is created, the row keeps its GridRow but has no cells and no user
	     	// data.
	     	if( treeValue != null ) {
	     		treeValue.setPrefix(curPrefix);
	     		data[i][0] = treeValue;
	     		// Folder rows disable actions and show only the joined metadata in column 2,
	     		// leaving the index columns empty.
	     		if( isModule ) {
		            Properties prop = new Properties();
		            prop.setProperty("id", member.getId());
		            prop.setProperty("enableActions", "false");
		            rows[i].setUserData(prop);	     			
	     			data[i][2] = new GridValue(metaBuffer.toString());
		        	// Recursion happens only when the module was found; a folder with no members
		        	// builds empty child arrays.
		        	if( childModule != null ) {
			        	GridValue childsData[][] = new GridValue[childsList.size()][columns.length];
			        	GridRow childsRow[] = new GridRow[childsData.length];
			        	initData(hostsMgr, metaDataMgr, childsList, childsData, childsRow, curPrefix);
			        	treeValue.setData(childsData);
			        	treeValue.setRows(childsRow);
		        	}
	     		} else {
		            Properties prop = new Properties();
		            prop.setProperty("id", member.getId());
		            prop.setProperty("enableActions", "true");
		            rows[i].setUserData(prop);	  
	                // A log with no index info leaves columns 1 to 9 empty, and the loop moves on
	                // to the next member.
	                LogIndexInfo log = (LogIndexInfo)logsIndexInfoMap.get(member.getId());
	                if( log == null ) continue;
	                String id = log.getLogId();
	                String lastIndex = "";
	                long indexLastUpdate = log.getLastIndexed();
	                // Times of zero or less stay empty; others are formatted with the configured
	                // date format and wrapped in small-text span markup for the HTML columns.
	                if( indexLastUpdate > 0 ) {
	                	lastIndex = dateFormat.format(new Date(indexLastUpdate));
	                	lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+lastIndex+"</span>";
	                }
	                String startTime = "";
	                long indexStartTime = log.getDsStartTime();
	                if( indexStartTime > 0 ) {
	                	startTime = dateFormat.format(new Date(indexStartTime));
	                	startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+startTime+"</span>";
	                }
	                String endTime = "";
	                long indexEndTime = log.getDsEndTime();
	                if( indexEndTime > 0 ) {
	                	endTime = dateFormat.format(new Date(indexEndTime));
	                	endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+endTime+"</span>";
	                }
	                data[i][1] = new GridValue(getHostForLog(hostsMgr, id));
	                data[i][2] = new GridValue(getApplicationsForLog(metaDataMgr, id));
	                data[i][3] = new GridValue(log.getParentName() == null ? "" : log.getParentName());
	                data[i][4] = new GridValue(log.getStatus());
	                data[i][5] = new GridValue(SupportHelper.convertSupportVolume(log.getIndexSize()));
	                data[i][6] = new GridValue(SupportHelper.convertSupportVolume(log.getDsSize()));
	                data[i][7] = new GridValue(lastIndex);
	                data[i][8] = new GridValue(startTime);
	                data[i][9] = new GridValue(endTime);
	     		}
	     	}
        }
    }    
	
	/**
	 * Builds the flat view: each log becomes one row keyed by its log id, with actions enabled and
	 * the same cell layout as log rows in the tree view, except that column 0 holds plain text
	 * instead of a tree cell. data and rows must each hold at least logs.length entries.
	 */
	protected void initData(LogIndexInfo logs[], GridValue data[][], GridRow rows[], String prefix) {
		HostsManager hostsMgr = HostsManager.getInstance();
		MetaDataManager metaMgr = new MetaDataManager();
		for( int i=0; i<logs.length; i++ ) {
			LogIndexInfo log = logs[i];
			String id = log.getLogId();
			String name = log.getLogName();
			String lastIndex = "";
            long indexLastUpdate = log.getLastIndexed();
            if( indexLastUpdate > 0 ) {
            	lastIndex = dateFormat.format(new Date(indexLastUpdate));
            	lastIndex = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+lastIndex+"</span>";
            }
            String startTime = "";
            long indexStartTime = log.getDsStartTime();
            if( indexStartTime > 0 ) {
            	startTime = dateFormat.format(new Date(indexStartTime));
            	startTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+startTime+"</span>";
            }
            String endTime = "";
            long indexEndTime = log.getDsEndTime();
            if( indexEndTime > 0 ) {
            	endTime = dateFormat.format(new Date(indexEndTime));
            	endTime = "<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+endTime+"</span>";
            }
            rows[i] = new GridRow(id);
            Properties prop = new Properties();
            prop.setProperty("id", id);
            prop.setProperty("enableActions", "true");
            rows[i].setUserData(prop);
			data[i][0] = new GridValue(getDisplayLogName(name, id));
			data[i][1] = new GridValue(getHostForLog(hostsMgr, id));
			data[i][2] = new GridValue(getApplicationsForLog(metaMgr, id));
			data[i][3] = new GridValue(log.getParentName() == null ? "" : log.getParentName());
			data[i][4] = new GridValue(log.getStatus());
			data[i][5] = new GridValue(SupportHelper.convertSupportVolume(log.getIndexSize()));
			data[i][6] = new GridValue(SupportHelper.convertSupportVolume(log.getDsSize()));
			data[i][7] = new GridValue(lastIndex);
			data[i][8] = new GridValue(startTime);
			data[i][9] = new GridValue(endTime);
        }
	}
    
    public Module getRootModule() {    	return rootModule;    }
    public void setRootModule(Module rootModule) {    	this.rootModule = rootModule;    }
	
}
