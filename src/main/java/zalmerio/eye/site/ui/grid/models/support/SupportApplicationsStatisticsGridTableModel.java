/*
 * Builds a grid of per-application statistics. init defines eleven columns, attaches client-side
 * filters to them by position, loads the applications through a support query, and then turns each
 * application into one grid row. The apps array is the only state passed from the loading step to
 * the row-building step. It is fetched only while still null, so a second init on the same
 * instance reuses the applications already loaded. Rows come out in case-insensitive name order,
 * and each row is keyed by the application id, which is also stored in its user data under the key
 * id.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.support.SupportHelper;
import zalmerio.support.SupportManager;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.statistics.ApplicationInfo;
import zalmerio.support.statistics.ApplicationsInfoResultData;

public class SupportApplicationsStatisticsGridTableModel extends GridTableModel
{
	
	/**
	 * Orders ApplicationInfo objects by name, ignoring case. A null name compares as an empty
	 * string, so it sorts ahead of any named application: null, "alpha" and "Beta" end up in that
	 * order. Arguments of any other type fail the cast.
	 */
	public static final Comparator appsComparator =	new Comparator(){

		public int compare(Object o1, Object o2)
		{
			ApplicationInfo info1			=	(ApplicationInfo)o1;
			ApplicationInfo info2			=	(ApplicationInfo)o2;
			
			String name1 					= 	info1.getName()==null? "": info1.getName();
			String name2					=	info2.getName()==null? "": info2.getName();
			
			return name1.toLowerCase().compareTo(name2.toLowerCase());
		}
		
	};
	
	
        protected SimpleDateFormat dateFormat       = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
        protected DecimalFormat    decFormat        = new DecimalFormat("#.##");

	protected ApplicationInfo[]	apps;

	/**
	 * The calls must keep this order. initFilters indexes into the columns that initColumns sets,
	 * and initData sizes each row by columns.length and reads the apps that initApps loads.
	 */
	public void init()
	{
            initColumns();
            initFilters();
            initApps();
            initData();
        }


        protected void initColumns()
        {
            // The position of each column here is the index that initFilters and initData use
            // (data[i][0] to data[i][10]). Adding, removing or reordering a column means changing
            // all three places.
            ArrayList list										=	new ArrayList();

            list.add(GridTableHelper.createGridColumn		(1, "Application ID",	 	-1));
            list.add(GridTableHelper.createGridColumn		(1, "Application Name",	-1));

            list.add(GridTableHelper.createGridColumn		(2,"Folders",	100));
            list.add(GridTableHelper.createGridColumn		(2,"Logs",	100));
            list.add(GridTableHelper.createGridColumn		(8,"Total Logs Volume ",				100));
            list.add(GridTableHelper.createGridColumn		(8,"Average Daily Logs Volume",		100));
            list.add(GridTableHelper.createGridColumn		(8,"Max Daily Logs Volume",		100));
            
            list.add(GridTableHelper.createGridColumn		(1,"Hosts",	120));
            
            list.add(GridTableHelper.createGridColumn		(2,"Reports",	100));
            list.add(GridTableHelper.createGridColumn		(2,"Monitors",	100));
            list.add(GridTableHelper.createGridColumn		(2,"Dashboards",	100));
            setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
        }


        /**
         * add filters on grid columns
         */
        protected void initFilters()
        {
            // Filters are set by position. Text filters go on the id, name and hosts columns, and
            // number filters go on the count and volume columns.
            if(columns					!=	null)
            {
                columns[0].setClientColumnFilter				("text");
                columns[1].setClientColumnFilter				("text");

                columns[2].setClientColumnFilter				("number");
                columns[3].setClientColumnFilter				("number");
                columns[4].setClientColumnFilter				("number");
                columns[5].setClientColumnFilter				("number");
                columns[6].setClientColumnFilter				("number");
                columns[7].setClientColumnFilter				("text");

                columns[8].setClientColumnFilter				("number");
                columns[9].setClientColumnFilter				("number");
                columns[10].setClientColumnFilter				("number");
            }
        }
      
        
        /**
	 * makes queries to collect data
	 */
	protected void initApps()
	{
		if(apps				==	null)
		{
			HashMap queryData							=	new HashMap();
			ApplicationsInfoResultData result           =   null;
			// The query is sent with an empty parameter map. SupportManager picks the handler from
			// the query itself.
			SupportQuery supportQuery                   =   new SupportQuery("applications", queryData);
			SupportManager mgr                          =   SupportManager.getInstance();
			SupportQueryHandler handler                 =   mgr.getSupportHandlerByQuery(supportQuery);
			
			if(handler                                  !=  null)
			{
				// process must run before getQueryResult. The result data is cast to
				// ApplicationsInfoResultData, so any other result type throws ClassCastException.
				handler.process                         (   supportQuery);
				result                                  =   (ApplicationsInfoResultData) handler.getQueryResult().getData();
			}
			
			// result stays null when no handler matches the query, which is treated as no
			// applications.
			HashMap applicationsInfoMap                 =   result == null ? null : result.getApplicationsData();
			
			// Returning here leaves apps null, which initData treats as no applications.
			if(applicationsInfoMap						==	null)
			return;
			
			Collection col								=	applicationsInfoMap.values();
			
			// Only the map's values become rows; its keys are dropped. The order is the map's
			// iteration order until the sort below.
			apps										=	(ApplicationInfo[])col.toArray(new ApplicationInfo[col.size()]);
			
			// Arrays of zero or one element are already in order, so the sort is skipped for them.
			if(apps										!=	null	&& apps.length > 1)
			Arrays.sort									(	apps,appsComparator);
		}

	}


	protected void initData()
	{
		// A null apps array gives zero rows. Otherwise each row gets one slot per column, and the
		// overloaded initData below fills those slots.
		GridValue[][] data							=	new GridValue[apps == null ? 0 : apps.length][columns.length];
		GridRow[] rows								=	new GridRow[data.length];

		//fill model data and rows info
		initData									(	apps, data, rows, "rowmodel_");
		setData										(	data);
		setRows										(	rows);
	}


        /**
         * Fills data and rows in place, one index per application, so both arrays must be at least
         * apps.length long. A null apps array leaves both arrays untouched.
         */
        protected void initData(ApplicationInfo[] apps, GridValue[][] data, GridRow[] rows, String prefix)
        {
            for(int i	=	0; apps	!=	null && i < apps.length;i++)
            {
                ApplicationInfo appStat             =	apps[i];

                // The id's string form keys both the GridRow and its user-data Properties.
                String id						    =	appStat.getId().toString();

                rows[i]			                    =	new	GridRow(id);
                Properties prop                     =   new Properties();
                prop.setProperty            ("id", id);
                rows[i].setUserData         (prop);

                // Hosts are copied into a list, sorted in natural order and joined with commas and
                // no spaces. For example, the set {web2, db1} becomes "db1,web2". A null set gives
                // an empty cell.
                Set hosts                               =   appStat.getHosts();
                StringBuilder hostsBuffer               =   new StringBuilder();
                if(hosts                            != null)
                {
                    List hostsList                      =   new ArrayList(hosts);
                    Collections.sort                        (hostsList);
                    
                    for(int j=0;j                           < hostsList.size();j++)
                    {
                        String host                         =   (String)hostsList.get(j);
                        // A comma is added only before the second and later hosts, so the text has
                        // no leading or trailing separator.
                        if(hostsBuffer.length()         >   0)
                        hostsBuffer.append                  (",");
                        hostsBuffer.append                  (host);
                    }
                }
                				
                data[i][0]			        =	new GridValue(appStat.getId()==null?"":appStat.getId());

                data[i][1]					=	new GridValue(appStat.getName()==null?"":appStat.getName());

                data[i][2]					=	new GridValue(new Integer (appStat.getNumFolders()));
                data[i][3]					=	new GridValue(new Integer (appStat.getNumLogs()));
                
                // A volume of zero or less is shown as Not Available. Positive volumes are
                // formatted by SupportHelper.convertSupportVolume.
                long totalLogsVolume        =   appStat.getTotalLogsVolume();
                long avgDailyTotalLogsVolume=   appStat.getAvgDailyTotalLogsVolume();
                long maxDailyTotalLogsVolume=   appStat.getMaxDailyTotalLogsVolume();
                
                data[i][4]					=	new GridValue(totalLogsVolume>0?SupportHelper.convertSupportVolume(totalLogsVolume):"Not Available");
                data[i][5]					=	new GridValue(avgDailyTotalLogsVolume>0?SupportHelper.convertSupportVolume(avgDailyTotalLogsVolume):"Not Available");
                data[i][6]					=	new GridValue(maxDailyTotalLogsVolume>0?SupportHelper.convertSupportVolume(maxDailyTotalLogsVolume):"Not Available");

                data[i][7]				    =	new GridValue(hostsBuffer);

                data[i][8]					=	new GridValue(new Integer (appStat.getNumReports()));
                data[i][9]					=	new GridValue(new Integer (appStat.getNumMonitors()));
                data[i][10]					=	new GridValue(new Integer (appStat.getNumDashboards()));
            }
        }
}
