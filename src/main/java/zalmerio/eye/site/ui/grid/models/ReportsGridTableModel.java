/*
 * Builds a tree grid of reports of one type, "log" by default. `init` checks permissions, builds
 * columns, adds filters, loads reports, then fills data. The third column's heading depends on
 * whether the type is "transaction". `initReports` keeps as top-level only the reports that no
 * group lists among its report IDs. `initData` expands each group by resolving its child IDs
 * through `reportsMap`, which is filled during loading. Each row's user data carries view, compare
 * and edit URLs, editable and executable flags, and the schedule state. `deleteAction` removes a
 * top-level report, writing an audit entry, before handing the row to the base class.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class ReportsGridTableModel extends GridTableModel {
	/**
	 * Top-level reports only; the array index equals the row index used by `deleteAction`.
	 */
	protected Report[] reports;
	protected HashMap reportsToMeta = new HashMap();
	/**
	 * Maps ID to `Report` for every loaded report, including group members. It is filled only when
	 * `initReports` fetches. If `reports` was set beforehand, the map stays empty and groups show
	 * no children.
	 */
	protected HashMap reportsMap = new HashMap();


	/**
	 * Both default to true and are overwritten from user permissions in `initSecurity`.
	 */
	protected boolean isEdit = true;
	protected boolean isExecute = true;
	protected String reportType = "log";

	public Report[] getReports() {
		return reports;
	}

	public void setReports(Report[] reports) {
		this.reports = reports;
	}

	public void setReports(List reports) {
		// A null list becomes an empty array, so `initData` then builds zero rows.
		setReports(reports == null ? new Report[0] : (Report[]) reports.toArray(new Report[reports.size()]));
	}

	@Override
	public void init() {
		initSecurity();
		initColumns();
		initFilters();
		initReports();
		initData();
	}

	protected void initSecurity() {
		WebSecurityManager securityManager = WebSecurityManager.getInstance();
		setEdit(securityManager.isHavePermission(userContext, "editReports"));
		setExecute(securityManager.isHavePermission(userContext, "executeReports"));
	}

	protected boolean isTxExpo() {
		// Only the exact value "transaction" counts; a null type is treated as log.
		return reportType != null && reportType.equals("transaction");
	}

	protected void initColumns() {
		ArrayList list = new ArrayList();
		list.add(GridTableHelper.createGridColumn(7, "Name", -1));
		list.add(GridTableHelper.createGridColumn(1, "AppTags", 200));
		if (isTxExpo()) {
			list.add(GridTableHelper.createGridColumn(1, "Transaction", 150));
		} else {
			list.add(GridTableHelper.createGridColumn(1, "Log", 150));
		}

		list.add(GridTableHelper.createGridColumn(6, "Mode", 50));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
		// The source column may hold the HTML "Not Available" span, so it renders as HTML.
		columns[2].setHTML(true);


	}

	protected void initFilters() {
		if (columns != null) {
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");

		}
	}

	protected void initReports() {
		// Builds two sets. `set` holds top-level candidates and `childsSet` holds IDs seen inside
		// any group. The result does not depend on order. With [A, G(A)], A is added and then
		// removed when G is read. With [G(A), A], A is already in `childsSet` and is never added.
		if (reports == null) {
			ReportsManager reportMgr = ReportsManager.getInstance();
			List reportsList = reportMgr.getAllBasicReports(userContext, false, getReportType());
			HashSet set = new HashSet();
			HashSet childsSet = new HashSet();
			for (int i = 0; i < reportsList.size(); i++) {
				Report rep = (Report) reportsList.get(i);
				this.reportsMap.put(rep.getId(), rep);
				if (!childsSet.contains(rep.getId())) {
					set.add(rep.getId());
				}

				if (rep instanceof ReportGroup) {
					ReportGroup group = (ReportGroup) rep;
					List l = group.getReportIds();
					for (int j = 0; j < l.size(); j++) {
						String id = (String) l.get(j);
						set.remove(id);
						childsSet.add(id);
					}
				}

			}

			List list = new ArrayList();
			// The second pass keeps the manager's order for top-level reports.
			for (int i = 0; i < reportsList.size(); i++) {
				Report rep = (Report) reportsList.get(i);
				if (set.contains(rep.getId())) {
					list.add(rep);
				}
			}

			setReports(list);
		}
	}

	protected void initData() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		GridValue[][] data = new GridValue[reports.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		initData(this.reports, metaDataMgr, data, rows, "rowmodel_");
		setData(data);
		setRows(rows);
	}

	protected void initData(Report[] reports, MetaDataManager metaDataMgr, GridValue[][] data, GridRow[] rows, String prefix) {
		UserContext userContext = this.getUserContext();
		for (int i = 0; i < reports.length; i++) {
			Report report = reports[i];
			String id = report.getId();
			rows[i] = new GridRow(id);

			Properties prop = new Properties();
			String viewUrl = report.getViewUrl();
			if (viewUrl != null) {
				// Replaces the literal token "[REPORT_ID]" with this report's ID.
				viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", id);
				prop.setProperty("viewurl", viewUrl);
			}

			String compareUrl = report.getResultUrl();
			if (compareUrl != null) {
				prop.setProperty("compareurl", compareUrl);
			}

			String editUrl = report.getEditUrl();
			if (editUrl != null) {
				editUrl = editUrl.replaceAll("\\[REPORT_ID\\]", id);
				prop.setProperty("editurl", editUrl);
			}

			// Without a user context every report counts as editable.
			boolean editable = userContext == null ? true : userContext.isReportEditable(id);
			prop.setProperty("editable", editable ? "true" : "false");

			rows[i].setUserData(prop);

			// AppTags assigned to the report
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType("Report", id, true);
			// Joins tag names with commas, adding " (ID: x)" after each name when `SHOW_ID_FIELD`
			// is set. Example: tags "x" and "y" give "x,y". Order follows the set's iteration.
			StringBuffer metaBuffer = new StringBuffer();
			try {
				if (set != null) {
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						MetaData meta = (MetaData) iter.next();
						if (metaBuffer.length() > 0) {
							metaBuffer.append(",");
						}

						String metaName = meta.getName();
						if (MetaDataManager.SHOW_ID_FIELD) {
							metaName += " (ID: " + meta.getId() + ")";
						}
						metaBuffer.append(metaName);
					}
				}
			} catch (java.lang.Exception e) {
				e.printStackTrace();
			}

			XpoScheduledOperation schedOp = report.getSchedOp();
			boolean schedActive = schedOp != null && schedOp.isActive();
			String activeImg = "";
			String activeStr = "";
			// 0 means no schedule, 1 an active schedule and 2 a suspended one. Only type 1 puts
			// the clock image into the Mode column.
			int activeType = 0;
			if (schedActive) {
				activeImg = baseDirectory + "images/grid/schedClockEnable.gif";
				activeStr = "Scheduled";
				activeType = 1;
			} else {
				if (schedOp != null) {
					activeImg = baseDirectory + "images/grid/schedClockDisable.gif";
					activeStr = "Suspended";
					activeType = 2;
				} else {
					activeImg = "";
					activeStr = "Undefined";
				}
			}

			String sourceName = null;
			try {
				// For transaction reports the text after the first "@" is the paradigm ID, and "@"
				// must not be the first character. Example: "x@T1" looks up "T1".
				if (this.isTxExpo()) {
					String sourceId = report.getSourceByElement();
					if (sourceId != null) {
						int index = sourceId.indexOf("@");
						if (index > 0) {
							String tranId = sourceId.substring(index + 1);
							TransactionParadigm paradigm = BrainConfigurationRepository.getRepository()
									.getTransactionParadigmById(tranId);
							if (paradigm != null) {
								sourceName = paradigm.getName();
							}
						}
					}
				} else {
					String sourceId = report.getSourceByElement();
					if (sourceId != null) {
						ModuleMember member = SiteManagment.getInstance().getModuleMember(sourceId);
						if (member != null) {
							sourceName = member.getName();
						}
					}
				}
			} catch (java.lang.Exception e) {
			}

			String curPrefix = prefix + i + "_";
			boolean isLeaf = true;
			ReportGroup repGroup = null;
			if (report instanceof ReportGroup) {
				repGroup = (ReportGroup) report;
				List l = repGroup.getReportIds();
				// A group with no report IDs is drawn as a leaf.
				isLeaf = l.size() == 0;
			}
			prop.setProperty("isGroup", String.valueOf(report.isGroup()));
			TreeGridValue treeValue = GridTableHelper.createTreeGridValue(report.getReportName(),
					isLeaf, report.getReportName(), "images/grid/verifier.gif");
			if (treeValue != null) {
				treeValue.setPrefix(curPrefix);
				data[i][0] = treeValue;

				data[i][1] = new GridValue(metaBuffer.toString());

				// A row is executable when its source resolved or when it is a group.
				if (sourceName != null) {
					data[i][2] = new GridValue(sourceName);
					prop.setProperty("executable", "true");
				} else {
					if (report.isGroup()) {
						data[i][2] = new GridValue();
						prop.setProperty("executable", "true");
					} else {
						data[i][2] = new GridValue(
								"<span class=\"RESULT_COL_FAIL\">Not Available</span>");
						prop.setProperty("executable", "false");
					}
				}

				prop.setProperty("activeType", String.valueOf(activeType));
				if (activeType == 1) {
					// The cell value is the image path and the label joined by "^".
					data[i][3] = new GridValue(activeImg + "^" + activeStr);
				} else {
					data[i][3] = new GridValue("");
				}
				data[i][4] = new GridValue(report.getDescription());

				if (isLeaf == false) {
					if (repGroup != null) {
						if (treeValue != null) {
							// Child IDs missing from `reportsMap` are dropped, so the child arrays
							// are sized to the reports actually found.
							List l = repGroup.getReportIds();
							List list = new ArrayList();
							for (int j = 0; j < l.size(); j++) {
								String repId = (String) l.get(j);
								Report rep = (Report) this.reportsMap.get(repId);
								if (rep != null) {
									list.add(rep);
								}
							}

							Report[] reps = (Report[]) list.toArray(new Report[list.size()]);

							GridValue[][] childsData = new GridValue[list.size()][columns.length];
							GridRow[] childsRow = new GridRow[childsData.length];
							initData(reps, metaDataMgr, childsData, childsRow, curPrefix);
							treeValue.setData(childsData);
							treeValue.setRows(childsRow);

						}
					}

				}

			}
		}

	}

	@Override
	public boolean deleteAction(int row) throws java.lang.Exception {
		if (reports == null) {
			throw new java.lang.IllegalArgumentException("No data for report");
		}

		boolean result = false;

		Report report = null;
		try {
			report = reports[row];
			result = removeReport(report);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			result = false;
			throw new java.lang.IllegalArgumentException(
					"Failed to delete report " + (report == null ? "N/A" : report.getReportName() + " , "));
		}
		result = super.deleteAction(row);
		return result;
	}

	/**
	 * A null report returns true and nothing is removed. The audit entry is written before the
	 * manager call, so it is recorded even if the removal then throws.
	 */
	protected boolean removeReport(Report report) throws java.lang.Exception {
		if (report == null) {
			return true;
		}

		ReportsManager reportMgr = ReportsManager.getInstance();
		if (reportMgr == null) {
			throw new java.lang.Exception("No reports mnager");
		}

		String name = "";
		if (report != null) {
			name = report.getReportName();
		}
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE",
				"remove report", "REPORTS", "remove report " + name);

		reportMgr.removeReport(report.getId(), userContext);

		return true;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public void setExecute(boolean isExecute) {
		this.isExecute = isExecute;
	}

	public String getReportType() {
		return reportType;
	}

	/**
	 * Must be set before `init`, because both the column heading and the report query depend on
	 * it.
	 */
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

}
