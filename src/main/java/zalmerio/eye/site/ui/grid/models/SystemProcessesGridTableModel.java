/*
 * Builds a read-only grid of the system's running processes for display. init runs four steps in a
 * fixed order. Columns are defined first, client filters are then set on those columns by index,
 * the process list is fetched and sorted once, and finally one row of ten text cells is built per
 * process. The column order in initColumns is the index contract used by both initFilters and the
 * cell writes in initData, so all three must change together.
 */
package zalmerio.eye.site.ui.grid.models;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class SystemProcessesGridTableModel extends GridTableModel
{
	/**
	 * Start times use the pattern from the htmlInputDateFormat property, falling back to
	 * MM/dd/yyyy HH:mm:ss when it is not set.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss"));
	/**
	 * Shared by the Min and CPU columns. It gives at most two decimals and no trailing zeros, so
	 * 1.50 prints as 1.5 and 3.0 as 3.
	 */
	protected DecimalFormat decFormat = new DecimalFormat("#.##");
	//
	protected ZalmeRioSystemProcessInfo[] processes;

	/**
	 * Init
	 */
	public void init()
	{
		initColumns();
		initFilters();
		initProcesses();
		initData();
	}

	/**
	 * Init Coulmns
	 */
	protected void initColumns()
	{
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(1,"Type",100));
		list.add(GridTableHelper.createGridColumn(1,"Name",200));
		list.add(GridTableHelper.createGridColumn(1,"Thread",100));
		list.add(GridTableHelper.createGridColumn(1,"User",75));
		list.add(GridTableHelper.createGridColumn(1,"Host",75));
		list.add(GridTableHelper.createGridColumn(1,"Description",100));
		list.add(GridTableHelper.createGridColumn(1,"Status",-1));
		list.add(GridTableHelper.createGridColumn(1,"Start",120));
		list.add(GridTableHelper.createGridColumn(1,"Min",60));
		list.add(GridTableHelper.createGridColumn(1,"CPU",40));


		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}

	/**
	 * Init filters
	 */
	protected void initFilters()
	{
		// Indexes 0 to 9 follow the column order from initColumns, and Start at index 7 gets no
		// filter. initColumns must have run first.
		if(columns != null)
		{
			columns[0].setClientColumnFilter("select");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[4].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
			columns[6].setClientColumnFilter("text");
			columns[8].setClientColumnFilter("number");
			columns[9].setClientColumnFilter("number");

		}
	}

	/**
	 * Init processes
	 */
	protected void initProcesses()
	{
		// A process array set before init is kept as given and not re-sorted. Only a freshly
		// fetched list is ordered with timeComparator, and sorting is skipped for zero or one
		// entry.
		if(processes == null)
		{
			processes = ZalmeRioSystemMnager.getInstance().getProcesses();
			if(processes != null && processes.length > 1)
			{
				Arrays.sort(processes,ZalmeRioSystemProcessInfo.timeComparator);
			}
		}
	}


	/**
	 * Init data
	 */
	protected void initData()
	{
		GridValue[][] data = new GridValue[processes.length][columns.length];
		GridRow[] rows     = new GridRow[data.length];
		//
		initData(processes,data,rows,"rowmodel_");
		//
		setData(data);
		setRows(rows);

	}

	/**
	 * Iinit data
	 * @param processes
	 * @param data
	 * @param rows
	 * @param prefix
	 */
	protected void initData(ZalmeRioSystemProcessInfo[] processes,GridValue[][] data,GridRow[] rows,String prefix)
	{

		// One timestamp is taken for the whole batch, so every row's Min value is measured against
		// the same instant.
		long now = System.currentTimeMillis();
		//
		Pattern p = Pattern.compile("([^\\s\\(]+\\s*)/([^\\s\\)]+)");
		//
		//
		for(int i = 0;i < processes.length;i++)
		{
			ZalmeRioSystemProcessInfo process = processes[i];
			String id = process.getId().toString();
			String name = process.getName();
			String objectId = process.getObjectId();
			// The object id is appended in parentheses, e.g. name Import with object id 42 shows
			// as Import (42).
			if(objectId != null && objectId.length() > 0)
			{
				name += " (" + objectId + ")";
			}

			String description = process.getDesc();
			String type = process.getType();
			//
			JobStatus jobStatus = process.getJobStatus();
			// Both a missing JobStatus and a null current status become an empty cell.
			String status = jobStatus != null ? jobStatus.getCurrentStatus() : "";
			if(status == null)
			{
				status = "";
			}
			//
			rows[i] = new GridRow(id);
			Properties prop = new Properties();
			prop.setProperty("id",id);
			rows[i].setUserData(prop);
			//
			data[i][0] = new GridValue(type);
			data[i][1] = new GridValue(name);
			data[i][2] = new GridValue(process.getThreadName());
			data[i][3] = new GridValue(process.getUser() == null ? "" : process.getUser().getName());
			data[i][4] = new GridValue(process.getHost() == null ? "" : process.getHost() );
			data[i][5] = new GridValue(description);
			data[i][6] = new GridValue(status);
			long time = process.getStartTime();
			String date = "";
			String min = "";
			// A start time of zero or less leaves both Start and Min empty. Otherwise Min is the
			// elapsed minutes: a process started 90000 ms before now gives 90000 / 1000 / 60 =
			// 1.5, shown as 1.5.
			if(time > 0)
			{
				date = dateFormat.format(new Date(time));
				double diff = now - time;
				diff = diff / 1000 / 60;
				min = decFormat.format(diff);

			}
			data[i][7] = new GridValue(date);
			data[i][8] = new GridValue(min);
			//
			double cpu = process.getCpu();
			// A CPU value of zero or less is shown blank rather than as 0.
			String cpuStr = cpu > 0 ? decFormat.format(cpu) : "";
			data[i][9] = new GridValue(cpuStr);
			//
		}
	}





}
