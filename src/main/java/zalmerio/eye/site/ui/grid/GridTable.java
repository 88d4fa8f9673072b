/*
 * Wraps a single GridTableModel, set at construction or later through setModel; the no-argument
 * form leaves it null.
 */
package zalmerio.eye.site.ui.grid;

public class GridTable {
	protected GridTableModel model;

	public GridTable() {
		super();
	}
	
	public GridTable(GridTableModel model) {
		setModel(model);
	}

	public GridTableModel getModel() {
		return model;
	}

	public void setModel(GridTableModel model) {
		this.model = model;
	}
}
