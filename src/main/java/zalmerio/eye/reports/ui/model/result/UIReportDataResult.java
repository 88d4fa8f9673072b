/*
 * Common base type for report results; it adds only a serialization id to UIDataResult.
 */
package zalmerio.eye.reports.ui.model.result;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UIReportDataResult extends UIDataResult {
	
	private static final long serialVersionUID = -4876532069115742535L;
}
