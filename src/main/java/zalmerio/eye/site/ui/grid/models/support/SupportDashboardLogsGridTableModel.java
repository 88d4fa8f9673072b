/*
 * Builds a grid of logs from a computation support query. Each row shows the log's display name,
 * host, application tags, parent module, status, and first and last computation dates. init
 * defines seven columns, sets filters on the first five, fetches the log entries once into the
 * logs array, and then turns each entry into a row keyed by its log id. Logs flagged for dashboard
 * use sort first, then logs that exist, then the rest by name ignoring case. The name, host and
 * tag cells come from getDisplayLogName, getHostForLog and getApplicationsForLog, each called with
 * the log id.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.computation.ComputationInfo;
import zalmerio.support.computation.ComputationResultData;

public class SupportDashboardLogsGridTableModel extends GridTableModel
{
	
	/**
	 * Puts isUseInDashboard true ahead of false, then isExists true ahead of false, then compares
	 * lowercased log names. A null name compares as empty, so it precedes the named logs within
	 * its group.
	 */
	public static final Comparator logsComparator =	new Comparator(){

		public int compare(Object o1, Object o2)
		{
			ComputationInfo info1			=	(ComputationInfo)o1;
			ComputationInfo info2			=	(ComputationInfo)o2;
			
			if(info1.isUseInDashboard()		!=	info2.isUseInDashboard())
                        return info1.isUseInDashboard()?-1:1;
                    	
			if(info1.isExists()				!=	info2.isExists())
			return info1.isExists()?-1:1;
			
			String name1 					= 	info1.getLogName()==null? "": info1.getLogName();
			String name2					=	info2.getLogName()==null? "": info2.getLogName();
			
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
		
	};
	
	/**
	 * The date pattern comes from the htmlInputDateFormat property, with a fallback pattern. It is
	 * used for the start and end date cells.
	 */
	protected SimpleDateFormat dateFormat       = 	new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	protected ComputationInfo[]	logs			=	null;

        @Override
	public void init()
	{
            // Order matters here. initFilters and the HTML flags index into the columns from
            // initColumns, and initData reads columns.length and the logs loaded by initLogs.
            initColumns();
            initFilters();
            initLogs();
            initData();
	}
	
	
	/**
	 * sets grid columns
	 */
	protected void initColumns()
	{
		ArrayList list										=	new ArrayList();
		
		// Positions 0 to 6 here match data[i][0] to data[i][6] in initData, and the indexes used
		// by initFilters and by the HTML flags below.
		list.add(GridTableHelper.createGridColumn		(1, "Name",					-1));
		list.add(GridTableHelper.createGridColumn		(1, "Host",					100));
		list.add(GridTableHelper.createGridColumn		(1, "AppTags",					120));
		list.add(GridTableHelper.createGridColumn		(1, "Parent",					100));
                list.add(GridTableHelper.createGridColumn		(1, "Status",					100));
		list.add(GridTableHelper.createGridColumn		(1, "Data Start Time",			150));
		list.add(GridTableHelper.createGridColumn		(1, "Data End Time",			150));

		setColumns									(	(GridColumn[])list.toArray(new GridColumn[list.size()]));

		// Columns 5 and 6 are the date columns, whose cells carry span markup.
		columns[5].setHTML							(	true);
		columns[6].setHTML							(	true);
	}


	/**
	 * add filters on grid columns
	 */
	protected void initFilters()
	{
		if(columns					!=	null)
		{
			columns[0].setClientColumnFilter					("text");
			columns[1].setClientColumnFilter					("text");
			columns[2].setClientColumnFilter					("text");
			columns[3].setClientColumnFilter					("text");
			// Status gets a select filter; the two date columns get none.
			columns[4].setClientColumnFilter					("select");

		}
	}

	protected void initLogs()
	{
		if(logs                             ==	null)
		{
			HashMap queryData						=	new HashMap();
			ComputationResultData result           =   null;
			SupportQuery supportQuery               =   new SupportQuery("computation", queryData);
			// The query asks for log data and not host data, which matches the getLogsData call
			// that reads the result below.
			supportQuery.setAddLogs(true);
			supportQuery.setAddHosts(false);
			
			SupportManager mgr                      =   SupportManager.getInstance();
			SupportQueryHandler handler             =   mgr.getSupportHandlerByQuery(supportQuery);
			
			if(handler                              !=  null)
			{
				handler.process                     (   supportQuery);
				result                              =   (ComputationResultData) handler.getQueryResult().getData();
			}
			
			HashMap logsComputationInfoMap          =   result.getLogsData();
			
			if(logsComputationInfoMap				==	null)
			return;
			
			Collection col								=	logsComputationInfoMap.values();
			
			// Only the map's values become rows; the keys are dropped.
			logs										=	(ComputationInfo[])col.toArray(new ComputationInfo[col.size()]);
			
			// Arrays of zero or one element are already in order, so the sort is skipped for them.
			if(logs										!=	null	&& logs.length > 1)
			Arrays.sort									(	logs,logsComparator);
		}
		
	}

	
	protected void initData()
	{
		// Each row gets one slot per column, and the overload below fills them.
		GridValue[][] data							=	new GridValue[logs.length][columns.length];
		GridRow[] rows								=	new GridRow[data.length];

		//fill model data and rows info
		initData									(	logs, data, rows, "rowmodel_");
		setData										(	data);
		setRows										(	rows);
	}


	
	/**
	 * convert user structures to grid data structures
	 */
	protected void initData(ComputationInfo[] logs, GridValue[][] data, GridRow[] rows, String prefix)
	{
		// One HostsManager and one MetaDataManager are obtained before the loop, and every row's
		// lookups share them.
		HostsManager hostsMgr				=	HostsManager.getInstance();
		MetaDataManager metaMgr             =   new MetaDataManager();
		for(int i	=	0; i < logs.length;i++)
		{
			ComputationInfo log				=	logs[i];
			String id						=	log.getLogId();
			
			String name						=	log.getLogName();
			
			// Only the name is defaulted to empty. The id is used as it is for the row key and for
			// the lookups.
			if(name						==	null)
			name							=	"";
			

			String startTime				=	"";
			
			long indexStartTime				=	log.getMinComputationDate();
			
			// A date of zero or less leaves the cell empty. Otherwise the millisecond value is
			// formatted and wrapped in a small-text span.
			if(indexStartTime				>	0)
			{
			startTime							=	dateFormat.format(new Date(indexStartTime));
			startTime							=	"<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+startTime+"</span>";
			}
			
			String endTime					=	"";
			
			long indexEndTime				=	log.getMaxComputationDate();
			
			if(indexEndTime					>	0)
			{
			endTime							=	dateFormat.format(new Date(indexEndTime));
			endTime								=	"<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+endTime+"</span>";
			}

			// The log id keys the GridRow and is copied into its user data under id.
			rows[i]			                    =	new GridRow(id);
			Properties prop                     =   new Properties();
			prop.setProperty            ("id", id);
			rows[i].setUserData         (prop);
			
			// The display name is derived from both the name and the id, while the host and
			// application tags are looked up by id alone. A null module name shows as an empty
			// cell.
			data[i][0]						=	new GridValue(getDisplayLogName(name, id));
			data[i][1]						=	new GridValue(getHostForLog	(hostsMgr, id));
			data[i][2]						=	new GridValue(getApplicationsForLog(metaMgr, id));
			data[i][3]						=	new GridValue(log.getModuleName()==null?"":log.getModuleName());
			data[i][4]						=	new GridValue(log.getStatus());
			data[i][5]						=	new GridValue(startTime);
			data[i][6]						=	new GridValue(endTime);
		}
	}
}
