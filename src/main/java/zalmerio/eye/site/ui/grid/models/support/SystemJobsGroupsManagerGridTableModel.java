/*
 * Builds a flat grid of the configured job groups, one row per group, showing their matching
 * rules, limits and processor. init builds the columns and filters, loads the groups and then
 * fills the rows, in that order, because the filters index into the columns and the data arrays
 * are sized from both the groups and the columns.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.jobs.config.ZalmeRioJobsGroupConfiguration;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class SystemJobsGroupsManagerGridTableModel extends GridTableModel {
	
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss"));
	/**
	 * Shows Jobs Per CPU with at most two decimals, e.g. 0.5 or 1.33.
	 */
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	
    /**
     * Loaded once; a value set before init is kept.
     */
    protected ZalmeRioJobsGroupConfiguration[] groups;

	@Override
	public void init() {
		initColumns();
		initFilters();
		initGroups();
		initData();	
	}
	
	protected void initColumns() {
		ArrayList<GridColumn> list = new ArrayList<GridColumn>();		
		list.add(GridTableHelper.createGridColumn(1, "Name", 150));
		list.add(GridTableHelper.createGridColumn(1, "Job Types", 150));
		list.add(GridTableHelper.createGridColumn(1, "Job Keys", 150));
		list.add(GridTableHelper.createGridColumn(1, "Key Pattern", -1));
		list.add(GridTableHelper.createGridColumn(1, "Include", -1));
		list.add(GridTableHelper.createGridColumn(1, "Exclude", -1));
		list.add(GridTableHelper.createGridColumn(1, "Max Jobs", 100));
		list.add(GridTableHelper.createGridColumn(1, "Jobs Per CPU", 100));
		list.add(GridTableHelper.createGridColumn(1, "Heavy Jobs Percent", 100));
		list.add(GridTableHelper.createGridColumn(1, "Master Only", 100));
		list.add(GridTableHelper.createGridColumn(1, "Processor", 100));
		setColumns(list.toArray(new GridColumn[list.size()]));
	}

	protected void initFilters() {
		// Only the text columns 0 to 5 and Processor get a filter; the numeric and Master Only
		// columns get none.
		if(this.columns != null) {
			this.columns[0].setClientColumnFilter("text");
			this.columns[1].setClientColumnFilter("text");
			this.columns[2].setClientColumnFilter("text");
			this.columns[3].setClientColumnFilter("text");
			this.columns[4].setClientColumnFilter("text");
			this.columns[5].setClientColumnFilter("text");
			this.columns[10].setClientColumnFilter("text");
		}
	}
		
	protected void initGroups() {
		if (this.groups == null){
			try {
				ZalmeRioJobsConfiguration configMgr = ZalmeRioJobsConfiguration.getInstance();
				if(configMgr != null) {
					ArrayList<ZalmeRioJobsGroupConfiguration> list = configMgr.getGroupsConfigList();
					ArrayList<ZalmeRioJobsGroupConfiguration> newList = new ArrayList<ZalmeRioJobsGroupConfiguration>();
					
					ZalmeRioJobsGroupConfiguration group;
					ZalmeRioJobsGroupConfiguration tmpGroup;
					// A group is also kept when no group is registered under its id.
					for(int i=0;i<list.size();i++) {
						group = list.get(i);
						tmpGroup = configMgr.getJobsGroupConfig(group.getId());
						if(tmpGroup == null || group == tmpGroup) { // keep only the group registered under its id
							newList.add(group);
						}
					}
				
					groups = newList.toArray(new ZalmeRioJobsGroupConfiguration[newList.size()]);
				}
			} catch (Throwable e) {
				// Any error while reading the configuration is logged rather than thrown.
				log.error("Failed to init properties", e);
			}
		}
	}

	protected void initData() {
		GridValue[][] data = new GridValue[groups.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(groups, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}
	protected void initData(ZalmeRioJobsGroupConfiguration[] groups, GridValue[][] data, GridRow[] rows, String prefix) {
		ZalmeRioJobsGroupConfiguration group;
		String id;
		
		for(int i = 0;groups != null && i<groups.length; i++) {
			group = groups[i];
			id = group.getId();
			
			// The row id is the group id; these rows carry no user data.
			rows[i] = new GridRow(id);
			
			data[i][0] = new GridValue(group.getName());
			data[i][1] = new GridValue(group.getType());
			data[i][2] = new GridValue(group.getKey());
			data[i][3] = new GridValue(group.getKeyPatternStr());
			data[i][4] = new GridValue(group.getInclude());
			data[i][5] = new GridValue(group.getExclude());
			// A setting of -1 shows as an empty cell for Max Jobs, Jobs Per CPU and Heavy Jobs
			// Percent.
			data[i][6] = new GridValue(group.getMaxJobs() == -1 ? "" : String.valueOf(group.getMaxJobs()));
			data[i][7] = new GridValue(group.getJobsPerCpu() == -1 ? "" : decFormat.format(group.getJobsPerCpu()));
			data[i][8] = new GridValue(group.getHeavyJobsPercent() == -1 ? "" : String.valueOf(group.getHeavyJobsPercent()));
			// Master Only is shown as the text true or false.
			data[i][9] = new GridValue(String.valueOf(group.isMasterOnly()));
			data[i][10] = new GridValue(group.getWorkerId());
		}
	}
}
