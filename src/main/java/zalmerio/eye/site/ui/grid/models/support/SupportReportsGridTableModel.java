/*
 * Builds a support grid of reports of one kind: log reports, or transaction reports when
 * reportType is "transaction". init() creates eleven columns, where the fourth names the log or
 * the transaction, and attaches client filters. When no reports were preset it loads them for the
 * current user, then writes one row per report. Each row shows the schedule, last run time, result
 * count, whether tasks exist, and how long results are kept, falling back to the site-wide
 * retention setting. Row user data holds the report id and whether the report is a group.
 */
package zalmerio.eye.site.ui.grid.models.support;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class SupportReportsGridTableModel extends GridTableModel {
	
	protected String format = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	protected SimpleDateFormat dateFormat = new SimpleDateFormat(format);
	
	protected Report[] reports;
	protected HashMap reportsToMeta = new HashMap();
	
	/**
	 * Report id to report, filled by initReports for every report it loads.
	 */
	protected HashMap reportsMap = new HashMap();
	
	/**
	 * Picks the report kind asked of the manager and switches column 3 between Transaction and Log
	 * (ID); it must be set before init(), since both initColumns and initReports read it.
	 */
	protected String reportType = "log";

	public Report[] getReports() {
		return reports;
	}

	public void setReports(Report[] reports) {
		this.reports = reports;
	}
	
	/**
	 * A null list becomes an empty array, so initData still runs and produces no rows.
	 */
	public void setReports(List reports) {
		setReports(reports==null?new Report[0]:(Report[])reports.toArray(new Report[reports.size()]));
	}
	
	public void init() {
		initColumns();
		initFilters();
		initReports();
		initData();
	}
	
	protected boolean isTxExpo() {
		return reportType!=null&&reportType.equals("transaction");
	}
	
	/**
	 * The eleven columns must stay in the order of the data[i][0..10] cells in initData; only
	 * column 3's header depends on the report type.
	 */
	protected void initColumns() {
		ArrayList<GridColumn> list = new ArrayList();
		GridColumn aColumn = null;
		
		aColumn = GridTableHelper.createGridColumn(1, "Name (ID)", -1);
		list.add(aColumn);
		
		aColumn = GridTableHelper.createGridColumn(1, "Host", 100);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "AppTags", 120);
		list.add(aColumn);
		
		if (isTxExpo()) {
			aColumn = GridTableHelper.createGridColumn(1, "Transaction", 150);
			list.add(aColumn);
		}
		else {
			aColumn = GridTableHelper.createGridColumn(1, "Log (ID)", -1);
			list.add(aColumn);
		}
		
		aColumn = GridTableHelper.createGridColumn(6, "Mode", 50);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Frequency", 130);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Description", 150);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Last Execution", 120);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(2, "Results", 50);
		list.add(aColumn);
		aColumn = GridTableHelper.createGridColumn(1, "Send by Mail", 80);
		list.add(aColumn);
		
		aColumn = GridTableHelper.createGridColumn(1, "Maintenance ", 100);
		list.add(aColumn);
		
		setColumns(list.toArray(new GridColumn[list.size()]));
		
		// Column 3 can carry the red Not Available span, and column 7 holds the centred Last
		// Execution time.
		columns[3].setHTML(true);
		columns[7].setHTML(true);
		columns[7].setAlign("center");
	}
	
	/**
	 * Mode and Description get no client filter; Results uses a number filter and Send by Mail a
	 * select over its YES/NO values.
	 */
	protected void initFilters() {
		if (columns!=null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("text");
			columns[2].setClientColumnFilter("text");
			columns[3].setClientColumnFilter("text");
			columns[5].setClientColumnFilter("text");
			columns[7].setClientColumnFilter("text");
			columns[8].setClientColumnFilter("number");
			columns[9].setClientColumnFilter("select");
			columns[10].setClientColumnFilter("text");
		}
	}
	
	/**
	 * Runs only when no reports were preset. It loads the basic reports for userContext and the
	 * report type, records each in reportsMap, then keeps, in the manager's order, those whose id
	 * went into set; ids found in childsSet are not added to set.
	 */
	protected void initReports() {
		if (reports==null) {
			ReportsManager reportMgr = ReportsManager.getInstance();
			List reportsList = reportMgr.getAllBasicReports(userContext, false, getReportType());
			HashSet set = new HashSet();
			HashSet childsSet = new HashSet();
			for (int i=0; i<reportsList.size(); i++) {
				Report rep = (Report)reportsList.get(i);
				reportsMap.put(rep.getId(), rep);
				if (!childsSet.contains(rep.getId())) {
					set.add(rep.getId());
				}
				if (rep instanceof ReportGroup) {
				}
			}
			
			List list = new ArrayList();
			for (int i=0; i<reportsList.size(); i++) {
				Report rep = (Report)reportsList.get(i);
				if (set.contains(rep.getId())) {
					list.add(rep);
				}
			}
			setReports(list);
		}
	}
	
	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		// reports must be non-null here, which init ensures by running initReports first.
		GridValue[][] data = new GridValue[reports.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		
		initData(reports, HostsManager.getInstance(), metaDataMgr, data, rows, "rowmodel_");

		setData(data);
		setRows(rows);
	}
	
	/**
	 * Writes one row per report into the caller's arrays, which must hold reports.length rows of
	 * columns.length cells.
	 */
	protected void initData(Report[] reports, HostsManager hostsMgr, MetaDataManager metaDataMgr, GridValue[][] data, GridRow[] rows, String prefix) {
		for (int i=0; i<reports.length; i++) {	
			Report report = reports[i];
			String id = report.getId();
			rows[i] = new GridRow(id);
			
			Properties prop = new Properties();
			rows[i].setUserData(prop);
			
			prop.setProperty("id", id);
			
			XpoScheduledOperation schedOp = report.getSchedOp();
			boolean schedActive = schedOp!=null&&schedOp.isActive();
			
			String activeImg = "";
			String activeStr = "";
			// 1 = scheduled, 2 = suspended, 0 = no schedule
			int activeType = 0;
			
			if (schedActive) {
				activeImg = baseDirectory+"images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			}
			else if (schedOp!=null) {
				activeImg = baseDirectory+"images/grid/schedClockDisable.gif";
				activeStr = "Suspended";
				activeType = 2;
			}
			else {
				activeImg = "";
				activeStr = "Undefined";
			}
			
			String logId = null;
			String sourceName = null;
			
			// Lookup errors are swallowed, leaving sourceName null, so column 3 shows Not
			// Available, or an empty value for a group.
			try {
				if (isTxExpo()) {
					// A transaction source id has the form prefix@transactionId, and the part
					// after the first "@" is looked up; "src@T7" gives "T7", while an id starting
					// with "@" or lacking one is skipped.
					String sourceId = report.getSourceByElement();
					if (sourceId!=null) {
						int index = sourceId.indexOf("@");
						if (index > 0) {
							String tranId = sourceId.substring(index+1);
							TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId);
							if (paradigm!=null) {
								sourceName = paradigm.getName();
							}
						}
					}
				}
				else {
					// For log reports the source id is a module member id, shown as "name (id)",
					// and is also the log whose host fills column 1; transaction reports keep
					// logId null for that lookup.
					String sourceId = report.getSourceByElement();
					if (sourceId!=null) {
						ModuleMember member = SiteManagment.getInstance().getModuleMember(sourceId);
						if (member!=null) {
							sourceName = member.getName()+" ("+sourceId+")";
						}
					}
					logId = sourceId;
				}
			}
			catch (Exception e) {
				
			}
			
			String schedDesc = ZalmerioUtil.convertSchedulerCronToDisplayFormat(report.getSchedOp());
			
			prop.setProperty("isGroup", String.valueOf(report.isGroup()));
			
			data[i][0] = new GridValue(report.getReportName()+" ("+id+")");
			data[i][1] = new GridValue(getHostForLog(hostsMgr, logId));
			data[i][2] = new GridValue(getApplicationsForReport(metaDataMgr, id));
			if (sourceName!=null) {
				data[i][3] = new GridValue(escapeHtml(sourceName));
			}
			else if (report.isGroup()) {
				data[i][3] = new GridValue();
			}
			else {
				data[i][3] = new GridValue("<span class=\"RESULT_COL_FAIL\">Not Available</span>");
			}
			// Only a scheduled report fills the Mode cell as image^label; suspended and
			// unscheduled ones get an empty cell.
			if (activeType==1) {
				data[i][4] = new GridValue(activeImg+"^"+activeStr);
			}
			else {
				data[i][4] = new GridValue("");
			}
			data[i][5] = new GridValue(schedDesc);
			data[i][6] = new GridValue(report.getDescription());
			
			// The last runtime supplies the Last Execution time, while Results counts the stored
			// basic runtime reports regardless of that runtime.
			ReportRuntime runtime = report.getLastReportRuntime(true);
			int numOfResults = report.getBasicRuntimeReports().length;
			String lastExecution = "";
			if (runtime!=null) {
				lastExecution = dateFormat.format(new Date(runtime.getRunningTime()));
			}
			
			data[i][7] = new GridValue(lastExecution);
			data[i][8] = new GridValue(String.valueOf(numOfResults));
			// YES whenever the report has at least one task.
			data[i][9] = new GridValue(report.getTasks().size()>0?"YES":"NO");
			
			// maintenance
			// initialize report deletion interval to the report interval
			String resultsDeletionInterval = "";
			int resultsDeletionIntervalUnit = -1;
			
			if (report != null) {
				// set the results deletion interval parameters
				resultsDeletionInterval = report.getResultsDeletionInterval();
				resultsDeletionIntervalUnit = report.getResultsDeletionIntervalUnit();
			}
			// if report deletion interval is not set in the report use the site's settings
			if (resultsDeletionInterval == null || resultsDeletionInterval.length() == 0 || resultsDeletionInterval.equals("-1")) {
				resultsDeletionInterval = ReportsManager.getInstance().getReportsDeletionInterval();
				resultsDeletionIntervalUnit = ReportsManager.getInstance().getReportsDeletionIntervalUnit();
			}
			
			// Unit codes 5 to 8 map to days, weeks, months and years; any other code leaves the
			// unit blank. Interval "3" with unit 6 shows "3 weeks", and with an unknown unit it
			// shows "3 " with a trailing space.
			String unitStr = "";
			if (resultsDeletionIntervalUnit == 5) {
				unitStr = "days";
			}
			else if (resultsDeletionIntervalUnit == 6) {
				unitStr = "weeks";
			}
			else if (resultsDeletionIntervalUnit == 7) {
				unitStr= "months";
			}
			else if (resultsDeletionIntervalUnit == 8) {
				unitStr = "years";
			}
			String maintenance = resultsDeletionInterval + " " + unitStr;
			data[i][10] = new GridValue(maintenance);
		}
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	
	/**
	 * Replaces <, >, &, double quote and single quote with entities, e.g. a<b becomes a&lt;b; null
	 * is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
