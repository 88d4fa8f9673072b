/*
 * Report result holding an untyped list of pie categories, exposed through a plain getter and
 * setter with no checks.
 */
package zalmerio.eye.reports.ui.model.result;

import java.util.List;

public class UIReportPieChartDataResult extends UIReportDataResult {
	
	private static final long serialVersionUID = 6467922482482065031L;
	
	protected List pieCategories;
	
	public List getPieCategories() {
		return pieCategories;
	}
	
	public void setPieCategories(List pieCategories) {
		this.pieCategories = pieCategories;
	}
}
