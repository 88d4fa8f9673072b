/*
 * Holds a GridTableModel together with a zoom flag that starts as true; both are plain fields set
 * through the constructor or the setters.
 */
package zalmerio.eye.site.widgets.view.portal;

import zalmerio.eye.site.ui.grid.GridTableModel;

public class WidgetGridTable {
	
	protected GridTableModel model;
	protected boolean allowZoom = true;
	
	public WidgetGridTable() {}
	
	public WidgetGridTable(GridTableModel model) {
		this.model = model;
	}
	
	public GridTableModel getModel() {
		return model;
	}
	public void setModel(GridTableModel model) {
		this.model = model;
	}

	public boolean isAllowZoom() {
		return allowZoom;
	}

	public void setAllowZoom(boolean allowZoom) {
		this.allowZoom = allowZoom;
	}

	
}
