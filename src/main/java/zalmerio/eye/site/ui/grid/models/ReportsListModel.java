/*
 * Fills a list model with report ID and name pairs. If `selectedIds` is set, each ID is looked up
 * with `getReportById` and unknown IDs are skipped. Otherwise every basic report of `reportType`
 * is added. `init` only runs this data load.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.List;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.site.ui.grid.ListTableModel;

public class ReportsListModel extends ListTableModel {
	/**
	 * Null means list all reports of the type; a non-null but empty array yields an empty list.
	 */
	protected String[] selectedIds = null;
	protected String reportType = "log";

	public String[] getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(String[] selectedIds) {
		this.selectedIds = selectedIds;
	}

	@Override
	public void init() {
		initData();
	}

	protected void initData() {
		ReportsManager mgr = ReportsManager.getInstance();

		if (selectedIds != null) {
			for (int i = 0; i < selectedIds.length; i++) {
				Report rep = mgr.getReportById(selectedIds[i], true);
				// IDs that resolve to no report are skipped silently.
				if (rep != null) {
					this.addValue(rep.getId(), rep.getReportName());
				}

			}
		} else {
			List list = mgr.getAllBasicReports(this.getReportType());
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					Report rep = (Report) list.get(i);
					this.addValue(rep.getId(), rep.getReportName());
				}
			}
		}

	}

	public String getReportType() {
		return reportType;
	}



	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

}
