/*
 * Report result wrapping a single case table model, set and read through a plain getter and
 * setter; the reference is stored as given.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;

public class UIReportTableDataResult extends UIReportDataResult {
	
	private static final long serialVersionUID = -2772043189267694754L;
	
	protected AggCaseTableModel tableModel;
	
	public AggCaseTableModel getTableModel() {
		return tableModel;
	}
	
	public void setTableModel(AggCaseTableModel tableModel) {
		this.tableModel = tableModel;
	}
}
