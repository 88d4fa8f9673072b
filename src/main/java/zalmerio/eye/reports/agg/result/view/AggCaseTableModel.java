/*
 * Subclasses GridTableModel unchanged, giving the viewer hooks their own model type.
 */
package zalmerio.eye.reports.agg.result.view;

import zalmerio.eye.site.ui.grid.GridTableModel;

public class AggCaseTableModel extends GridTableModel {
	
	
	
}
