/*
 * Builds a grid that lists hosts from a computation support query, showing each host's name,
 * status, and first and last computation dates. init defines four columns, sets filters on the
 * first two, fetches the host entries once into the hosts array, and then converts each entry into
 * a row keyed by its host name. Hosts flagged for dashboard use come first, then hosts that exist,
 * then the rest, each group in case-insensitive host order. The two date columns are flagged as
 * HTML because their cells carry a styled span.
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
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.computation.ComputationInfo;
import zalmerio.support.computation.ComputationResultData;

public class SupportDashboardHostsGridTableModel extends GridTableModel
{
	
	/**
	 * Sorts by three keys in turn: isUseInDashboard true before false, then isExists true before
	 * false, then host name ignoring case. For example, a dashboard host named zeta sorts ahead of
	 * a non-dashboard host named alpha.
	 */
	public static final Comparator hostsComparator =	new Comparator(){

		public int compare(Object o1, Object o2)
		{
			ComputationInfo info1			=	(ComputationInfo)o1;
			ComputationInfo info2			=	(ComputationInfo)o2;
			
			if(info1.isUseInDashboard()		!=	info2.isUseInDashboard())
			return info1.isUseInDashboard()?-1:1;
			
			if(info1.isExists()				!=	info2.isExists())
			return info1.isExists()?-1:1;
			                    	
			String name1 					= 	info1.getHost();
			String name2					=	info2.getHost();
			
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
		
	};
	
	/**
	 * The date pattern comes from the htmlInputDateFormat property, with a fallback pattern if it
	 * is not set. Each model has its own instance, used for both date columns.
	 */
	protected SimpleDateFormat dateFormat       = 	new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));

	protected ComputationInfo[]	hosts			=	null;

        @Override
	public void init()
	{
            // initFilters and the HTML flags index into the columns array, so initColumns must run
            // first. initData reads both columns.length and the hosts loaded by initLogs.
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

		list.add(GridTableHelper.createGridColumn		(1, "Name",					-1));
		list.add(GridTableHelper.createGridColumn		(1, "Status",					100));
		list.add(GridTableHelper.createGridColumn		(1, "Data Start Time",			150));
		list.add(GridTableHelper.createGridColumn		(1, "Data End Time",			150));

		setColumns									(	(GridColumn[])list.toArray(new GridColumn[list.size()]));

		// Columns 2 and 3 are the date columns, whose cells hold the span markup built in
		// initData.
		columns[2].setHTML							(	true);
		columns[3].setHTML							(	true);
	}


	/**
	 * add filters on grid columns
	 */
	protected void initFilters()
	{
		if(columns					!=	null)
		{
			columns[0].setClientColumnFilter					("text");
                        // The host name gets a text filter and the status gets a select filter;
                        // the date columns get none.
                        columns[1].setClientColumnFilter					("select");

		}
	}


	protected void initLogs()
	{

		if(hosts				==	null)
		{
			HashMap queryData							=	new HashMap();
			ComputationResultData result           =   null;
			SupportQuery supportQuery               =   new SupportQuery("computation", queryData);
			// The query asks for host data and not log data, which matches the getHostsData call
			// that reads the result below.
			supportQuery.setAddLogs(false);
			supportQuery.setAddHosts(true);
			
			SupportManager mgr                      =   SupportManager.getInstance();
			SupportQueryHandler handler             =   mgr.getSupportHandlerByQuery(supportQuery);
			
			if(handler                              !=  null)
			{
				handler.process                     (   supportQuery);
				result                              =   (ComputationResultData) handler.getQueryResult().getData();
			}
			
			// result is null when no handler matches the query, and the map is then null too.
			HashMap logsComputationInfoMap          =   result != null ? result.getHostsData() : null;
			
			// Returning here leaves hosts null, so initData shows no rows.
			if(logsComputationInfoMap				==	null)
			return;
			
			Collection col								=	logsComputationInfoMap.values();
			
			// Only the map's values are kept; the keys are dropped.
			hosts										=	(ComputationInfo[])col.toArray(new ComputationInfo[col.size()]);
			
			if(hosts										!=	null	&& hosts.length > 1)
			Arrays.sort									(	hosts,hostsComparator);
		}
		
	}

	protected void initData()
	{
		// A null hosts array is replaced by an empty one, which gives a grid with no rows.
		ComputationInfo[] list						=	hosts != null ? hosts : new ComputationInfo[0];
		GridValue[][] data							=	new GridValue[list.length][columns.length];
		GridRow[] rows								=	new GridRow[data.length];

		//fill model data and rows info
		initData									(	list, data, rows, "rowmodel_");
		setData										(	data);
		setRows										(	rows);
	}


	
	/**
	 * convert user structures to grid data structures
	 */
	protected void initData(ComputationInfo[] hosts, GridValue[][] data, GridRow[] rows, String prefix)
	{
		
		// The host name serves as the row id, the display name and the user-data id. data and rows
		// must each be at least hosts.length long.
		for(int i	=	0; i < hosts.length;i++)
		{
			ComputationInfo host			=	hosts[i];
			String id						=	host.getHost();
			
			String name						=	host.getHost();
			

			String status					=	host.getStatus();
			
			String startTime				=	"";
			
			long indexStartTime				=	host.getMinComputationDate();
			
			// A date of zero or less leaves the cell empty. Otherwise the millisecond value is
			// formatted with dateFormat and wrapped in a small-text span.
			if(indexStartTime				>	0)
			{
			startTime							=	dateFormat.format(new Date(indexStartTime));
			startTime							=	"<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+startTime+"</span>";
			}
			
			String endTime					=	"";
			
			long indexEndTime				=	host.getMaxComputationDate();
			
			if(indexEndTime					>	0)
			{
			// The end date follows the same rule as the start date: zero or less gives an empty
			// cell.
			endTime							=	dateFormat.format(new Date(indexEndTime));
			endTime								=	"<span class=\"SMALLTEXT\" style=\"font-size:8pt\">"+endTime+"</span>";
			}

		
			rows[i]			                    =	new GridRow(id);
			Properties prop                     =   new Properties();
			prop.setProperty            ("id", id);
			rows[i].setUserData         (prop);
			
			data[i][0]						=	new GridValue(name);
			data[i][1]						=	new GridValue(status);
			data[i][2]						=	new GridValue(startTime);
			data[i][3]						=	new GridValue(endTime);
		}
	}
}
