/*
 * Builds a support grid with one row per folder, filled from a "foldersStatistics" support query.
 * init runs initColumns, initFilters, initApps and initData in that order. Columns must exist
 * before filters are attached to them by index. initApps must fill the shared folders array before
 * initData sizes its data and row arrays from it. initApps queries only while folders is still
 * null, so an array set beforehand is used as is. Folders are sorted with foldersComparator, and
 * each becomes an eleven-cell row whose cell indexes follow the column order in initColumns.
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
import zalmerio.support.statistics.FolderStatisticsInfo;
import zalmerio.support.statistics.FoldersStatisticsInfoResultData;

public class SupportFoldersStatisticsGridTableModel extends GridTableModel {
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	protected FolderStatisticsInfo folders[] = null;
	
	/**
	 * Orders folders by their application lists, then by list length, then by name ignoring case.
	 * A folder with no applications sorts after one that has any; when both have some, entries are
	 * compared pairwise up to the shorter length. For example, ["A","B"] against ["A"] ties on
	 * "A", so the longer list goes second. Two folders with no applications fall through to the
	 * name comparison, where a null name counts as "".
	 */
	public static final Comparator foldersComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			FolderStatisticsInfo f1 = (FolderStatisticsInfo)obj1;
			FolderStatisticsInfo f2 = (FolderStatisticsInfo)obj2;
			List metas1 = f1.getApplications();
			List metas2 = f2.getApplications();
			int len1 = metas1 != null ? metas1.size() : 0;
			int len2 = metas2 != null ? metas2.size() : 0;
			int result = 0;
			// Skipped when both lists are empty or null, or are the same list object, which leaves
			// result at 0 so that length and name decide.
			if( (len1 > 0 || len2 > 0) && metas1 != metas2 ) {
				if( metas1 == null || metas1.size() == 0 ) return 1;
				if( metas2 == null || metas2.size() == 0 ) return -1;
				int len = Math.min(len1,len2);
				for( int i=0; i<len; i++ ) {
					String meta1 = (String)metas1.get(i);
					String meta2 = (String)metas2.get(i);
					result = meta1.compareTo(meta2);
					if( result != 0 ) break;
				}
			}
			if( result == 0 ) {
				// Reached only after an equal shared prefix, so the shorter list sorts first.
				if( len1 > len2 ) return 1;
				if( len2 > len1 ) return -1;
				String name1 = (f1.getName() == null) ? "" : f1.getName();
				String name2 = (f2.getName() == null) ? "" : f2.getName();
				return name1.toLowerCase().compareTo(name2.toLowerCase());
			} else return result;
		}
	};
	
	public void init() {
		initColumns();
		initFilters();
		initApps();
		initData();
	}
	
	/**
	 * The order here sets the cell index of each column; initFilters and initData address cells by
	 * these same positions, so a change must be applied in all three places.
	 */
	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1, "AppTags", -1));
		list.add(GridTableHelper.createGridColumn(1, "Folder Name (ID)", -1));
		list.add(GridTableHelper.createGridColumn(2, "Folders", 100));
		list.add(GridTableHelper.createGridColumn(2, "Logs", 100));
		list.add(GridTableHelper.createGridColumn(8, "Total Logs Volume", 100));
		list.add(GridTableHelper.createGridColumn(8, "Average Daily Logs Volume", 100));
		list.add(GridTableHelper.createGridColumn(8, "Max Daily Logs Volume", 100));
		list.add(GridTableHelper.createGridColumn(2, "Hosts", -1));
		list.add(GridTableHelper.createGridColumn(2, "Reports", 100));
		list.add(GridTableHelper.createGridColumn(2, "Monitors", 100));
		list.add(GridTableHelper.createGridColumn(2, "Dashboards", 100));
		setColumns((GridColumn[])list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters() {
		// Indexes 0 to 10 cover all eleven columns: AppTags, folder name and Hosts get text
		// filters, and the counts and volumes get numeric ones.
		if( columns != null ) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("number");
			columns[3].setClientColumnFilter("number");
			columns[4].setClientColumnFilter("number");
			columns[5].setClientColumnFilter("number");
			columns[6].setClientColumnFilter("number");
			columns[7].setClientColumnFilter("text");
			columns[8].setClientColumnFilter("number");
			columns[9].setClientColumnFilter("number");
			columns[10].setClientColumnFilter("number");
		}
	}
	
	protected void initApps() {
		if( folders == null ) {
			// The query is sent with an empty parameter map.
			HashMap queryData = new HashMap();
			FoldersStatisticsInfoResultData result = null;
			SupportQuery supportQuery = new SupportQuery("foldersStatistics", queryData);
			SupportManager mgr = SupportManager.getInstance();
			SupportQueryHandler handler = mgr.getSupportHandlerByQuery(supportQuery);
			if( handler != null ) {
				handler.process(supportQuery);
				result = (FoldersStatisticsInfoResultData)handler.getQueryResult().getData();
			}
			HashMap foldersInfoMap = result.getFoldersStatisticsData();
			if( foldersInfoMap == null ) return;
			// Only the map's values become rows; its keys are not used, and the array follows the
			// map's iteration order until it is sorted.
			Collection col = foldersInfoMap.values();
			folders = (FolderStatisticsInfo[])col.toArray(new FolderStatisticsInfo[col.size()]);
			if( folders != null && folders.length > 1 )
				Arrays.sort(folders, foldersComparator);
		}
	}
	
	protected void initData() {
		// One data row and one GridRow per folder, each row with as many cells as there are
		// columns.
		GridValue data[][] = new GridValue[folders.length][columns.length];
		GridRow rows[] = new GridRow[data.length];
		initData(folders, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}
	
	protected void initData(FolderStatisticsInfo folders[], GridValue data[][], GridRow rows[], String prefix) {
		// If folders is null the loop ends at once, leaving rows and data untouched.
		for( int i=0; folders != null && i<folders.length; i++ ) {
			FolderStatisticsInfo folderStatisticsInfo = folders[i];
			String id = folderStatisticsInfo.getId().toString();
			rows[i] = new GridRow(id);
			// The folder id goes into the row's user data under "id", the same value that keys the
			// row.
			Properties prop = new Properties();
			prop.setProperty("id", id);
			rows[i].setUserData(prop);
			List appsList = folderStatisticsInfo.getApplications();
			StringBuilder appsBuffer = new StringBuilder();
			// Applications keep their list order and are joined with commas, so ["web","db"] gives
			// "web,db"; a null list gives an empty cell.
			if( appsList != null ) {
				for( int j=0; j< appsList.size(); j++ ) {
					String meta = (String)appsList.get(j);
					if( appsBuffer.length() > 0 )
						appsBuffer.append(",");
					appsBuffer.append(meta);
				}
			}
			Set hosts = folderStatisticsInfo.getHosts();
			StringBuilder hostsBuffer = new StringBuilder();
			if( hosts != null ) {
				// Hosts come from a set, so they are copied into a list and sorted to give the
				// same comma-joined string whatever the set's order.
				List hostsList = new ArrayList(hosts);
				Collections.sort(hostsList);
				for( int j=0; j< hostsList.size(); j++ ) {
					String host = (String)hostsList.get(j);
					if( hostsBuffer.length() > 0 )
						hostsBuffer.append(",");
					hostsBuffer.append(host);
				}
			}
			String name = folderStatisticsInfo.getName();
			data[i][0] = new GridValue(appsBuffer.toString());
			// A name "Main" with id 12 shows as "Main (12)"; a null name shows as "null (12)"
			// through string concatenation.
			data[i][1] = new GridValue(name + " ("+ id +")");
			data[i][2] = new GridValue(folderStatisticsInfo.getNumFolders());
			data[i][3] = new GridValue(folderStatisticsInfo.getNumLogs());
			long totalLogsVolume = folderStatisticsInfo.getTotalLogsVolume();
			long avgDailyTotalLogsVolume = folderStatisticsInfo.getAvgDailyTotalLogsVolume();
			long maxDailyTotalLogsVolume = folderStatisticsInfo.getMaxDailyTotalLogsVolume();
			// A volume of zero or less is shown as "Not Available" instead of being converted.
			data[i][4] = new GridValue( (totalLogsVolume > 0) ? SupportHelper.convertSupportVolume(totalLogsVolume) : "Not Available");
			data[i][5] = new GridValue( (avgDailyTotalLogsVolume > 0) ? SupportHelper.convertSupportVolume(avgDailyTotalLogsVolume) : "Not Available");
			data[i][6] = new GridValue( (maxDailyTotalLogsVolume>0) ? SupportHelper.convertSupportVolume(maxDailyTotalLogsVolume) : "Not Available");
			data[i][7] = new GridValue(hostsBuffer.toString());
			data[i][8] = new GridValue(folderStatisticsInfo.getNumReports());
			data[i][9] = new GridValue(folderStatisticsInfo.getNumMonitors());
			data[i][10] = new GridValue(folderStatisticsInfo.getNumDashboards());
		}
	}
	
}
