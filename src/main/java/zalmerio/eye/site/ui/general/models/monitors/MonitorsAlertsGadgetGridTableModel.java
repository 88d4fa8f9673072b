/*
 * Turns an array of alerts into a six-column grid of time, monitor name, events, triggers, risk
 * and entities, with one row per alert in array order. init builds the column list first and then
 * the cells, because the cell matrix is sized from the number of columns. The alerts must be set,
 * through the constructor or setAlerts, before init runs. The date format and the entities
 * separator are read from configuration when the object is created.
 */
package zalmerio.eye.site.ui.general.models.monitors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.computation.function.monitors.MonitorAlertsUtil;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.verifiers.VerifierManager;

public class MonitorsAlertsGadgetGridTableModel extends GridTableModel {

	protected MonitorAlertDataModelResult alerts[];
	protected HashSet includeSet = null;


	/**
	 * Both values are read once per instance, so a configuration change reaches only models
	 * created afterwards.
	 */
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	protected String separator = Configuration.getInstance().getPropertiesManager().getProperty("monitor.export.prettyPrint.separator","\r\n");

	public MonitorsAlertsGadgetGridTableModel(){
	}

	public MonitorsAlertsGadgetGridTableModel(MonitorAlertDataModelResult[] alerts) {
		super();
		this.alerts = alerts;
	}

	public MonitorAlertDataModelResult[] getAlerts() {
		return alerts;
	}

	public void setAlerts(MonitorAlertDataModelResult[] alerts) {
		this.alerts = alerts;
	}


	@Override
	public void init() {
		initColumns();
		initData();
	}

	protected void initColumns(){
		ArrayList<GridColumn> list = new ArrayList<GridColumn>();

		// Column order fixes the cell index used in initData: Time is index 0 and Entities is
		// index 5.
		list.add(GridTableHelper.createGridColumn(1, "Time", 200));
		list.add(GridTableHelper.createGridColumn(1, "Monitors", -1));
		list.add(GridTableHelper.createGridColumn(1, "Events", 180));
		list.add(GridTableHelper.createGridColumn(1, "Triggers", 180));
		list.add(GridTableHelper.createGridColumn(1, "Risk", 150));
		list.add(GridTableHelper.createGridColumn(1, "Entities", -1));

		this.setColumns(list.toArray(new GridColumn[list.size()]));
	}

	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();

		GridValue data[][] = new GridValue[alerts.length][this.columns.length];
		GridRow rows[] = new GridRow[data.length];


		this.initData(verMgr,metaDataMgr,alerts,data,rows,"rowmodel_");

		this.setData(data);
		this.setRows(rows);

	}


	protected void initData(VerifierManager verMgr,
			MetaDataManager metaDataMgr, MonitorAlertDataModelResult[] alerts, GridValue[][] data, GridRow[] rows,
			String prefix) {
		for(int i = 0; i < alerts.length; i++){
			MonitorAlertDataModelResult monitor = alerts[i];

			String id = monitor.getMonitorId();
			// The row id is the monitor id, so several alerts of the same monitor yield rows with
			// equal ids.
			rows[i] = new GridRow(id);
			// Only positive times are formatted; 0, the default of an unset time, gives an empty
			// cell.
			data[i][0] = new GridValue(monitor.getTime() > 0 ? dateFormat.format(new Date(monitor.getTime())) : "");
			data[i][1] = new GridValue(monitor.getMonitorName());
			data[i][2] = new GridValue(String.valueOf(monitor.getEvents()));
			data[i][3] = new GridValue(String.valueOf(monitor.getTriggers()));
			// A risk name of high shows as #HIGH; a null name, as when no risk mapping was loaded,
			// gives an empty cell.
			data[i][4] = new GridValue(monitor.getRiskName() == null ? "" : "#"+monitor.getRiskName().toUpperCase());
			data[i][5] = new GridValue(MonitorAlertsUtil.prettyPrintEntities(monitor.getEntities(), separator));

		}
	}

}
