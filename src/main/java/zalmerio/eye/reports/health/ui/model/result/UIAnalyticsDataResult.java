/*
 * Adds nothing to UIDataResult; it only gives analytics results their own serializable base type.
 */
package zalmerio.eye.reports.health.ui.model.result;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UIAnalyticsDataResult extends UIDataResult {
	private static final long serialVersionUID = -1580261532055662699L;
}
