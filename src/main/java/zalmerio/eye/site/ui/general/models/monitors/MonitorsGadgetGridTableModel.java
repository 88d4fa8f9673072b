/*
 * Grid table model listing monitors, one row per monitor and eight fixed columns. init builds the
 * columns, then fills rows and cell values from the monitors array, so monitors must be set,
 * through the constructor or setter, before init runs. Dates use a pattern read from
 * configuration, and getStatusImg maps a verifier result to a bullet image under the base
 * directory.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.VerifierResult;

public class MonitorsGadgetGridTableModel extends GridTableModel
{
	protected MonitorDataModelResult[] monitors;
	
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	/**
	 * Built from format, which must already be set; field initializers run in declaration order.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);

	public MonitorsGadgetGridTableModel()
	{
		
	}
	
	public MonitorsGadgetGridTableModel(MonitorDataModelResult[] monitors)
	{
		this.monitors = monitors;
	}

	public MonitorDataModelResult[] getMonitors()
	{
		return monitors;
	}

	public void setMonitors(MonitorDataModelResult[] monitors)
	{
		this.monitors = monitors;
	}

	@Override
	public void init()
	{
		// Columns must exist first, because initData sizes each row by columns.length.
		initColumns();
		initData();
	}
	
	protected void initColumns() 
	{
		ArrayList<GridColumn> list = new ArrayList<GridColumn>();
		
		list.add(GridTableHelper.createGridColumn(1, "Monitors", -1));
		list.add(GridTableHelper.createGridColumn(1, "Sched", 85));
		list.add(GridTableHelper.createGridColumn(1, "Executions", 180));
		list.add(GridTableHelper.createGridColumn(1, "Alerts", 200));
		list.add(GridTableHelper.createGridColumn(1, "Runs", 200));
		list.add(GridTableHelper.createGridColumn(1, "Monitors Type", 150));
		list.add(GridTableHelper.createGridColumn(1, "Current State", 70));
		list.add(GridTableHelper.createGridColumn(1, "Current Status", 120));
		
		this.setColumns(list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initData() 
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr =  SiteManagment.getInstance().getVerifierManager();
		
		// Rows match monitors one to one, and each row has one cell per column.
		GridValue[][] data = new GridValue[this.monitors.length][this.columns.length];
		GridRow [] rows = new GridRow[data.length];
		
		initData(verMgr, metaDataMgr, this.monitors, data, rows, "rowmodel_");
		
		this.setData(data);
		this.setRows(rows);
	}

	protected void initData(VerifierManager verMgr, MetaDataManager metaDataMgr, MonitorDataModelResult[] monitors, GridValue[][] data, GridRow [] rows, String prefix) 
	{
		this.getUserContext();
	
		for(int i = 0; i < monitors.length; i++) 
		{
			MonitorDataModelResult monitor = monitors[i];
			String id = monitor.getId();
			
			// The row is keyed by the monitor id.
			rows[i] = new GridRow(id);
			
			data[i][0] = new GridValue(monitor.getName());
			data[i][1] = new GridValue(monitor.getSchedDesc() == null? "" : monitor.getSchedDesc());
			data[i][2] = new GridValue(String.valueOf(monitor.getExecutions()));
			// The Alerts column shows the trigger count, and the Runs column below shows the
			// execution count again.
			data[i][3] = new GridValue(String.valueOf(monitor.getTriggers()));
			data[i][4] = new GridValue(String.valueOf(monitor.getExecutions()));
			// A risk name "high" shows as "#HIGH"; a null name shows blank.
			data[i][5] = new GridValue(monitor.getRiskName() == null? "" : "#" + monitor.getRiskName().toUpperCase());
			// Status 1 shows ALERT, 0 shows OK, and any other value is blank.
			data[i][6] = new GridValue(monitor.getStatus() == 1 ? "ALERT" : (monitor.getStatus() == 0 ? "OK" : ""));
			// A last execution of 0 or less means never run and shows blank.
			data[i][7] = new GridValue(monitor.getLastExecution() > 0? dateFormat.format(new Date(monitor.getLastExecution())) : "");
		}
	}
	
	public String getStatusImg(VerifierResult result) 
	{
		if (result != null) 
		{
			// Failure is checked before success, so a result reporting both gets the red bullet; a
			// null result, or one that is neither, gets the empty bullet.
			if (result.isFailure()) 
			{
				return this.baseDirectory + "images/verifierview/redBullet.gif";
			} 
			else if (result.isSuccess())
			{
				return this.baseDirectory + "images/verifierview/greenBullet.gif";
			}
		}
		
		return this.baseDirectory + "images/verifierview/emptyBullet.gif";
	}
}
