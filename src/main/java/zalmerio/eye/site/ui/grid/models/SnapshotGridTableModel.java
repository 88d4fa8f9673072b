/*
 * Lists the current user's snapshots, requested sorted by name, in a two-column grid of name and
 * description, with a text filter on each column. Data is built only when a SnapshotManager
 * instance exists, and each row's id is the snapshot id.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;

import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

public class SnapshotGridTableModel extends GridTableModel {
	protected SnapshotManager snmgr = SnapshotManager.getInstance();
				
	public void init() {
		initColumns();
		initFilters();
		initData();
	}	

	protected void initData() {
		// Without a manager, data and rows are never set.
		if ( snmgr == null ) {
			return;
		}
		
		boolean sortByAbc = true;
		Snapshot[] snapshots = snmgr.getSnapshots(userContext, sortByAbc);
		
		// Rows are sized from the array the manager returns; each cell index matches the column
		// order in initColumns.
		GridValue[][] data = new GridValue[snapshots.length][columns.length];
		GridRow[] rows = new GridRow[data.length];

		initData( snapshots, data, rows, "rowmodel_" );

		setData(data);
		setRows(rows);
	}

	protected void initFilters() {
		if ( columns != null ) {
			columns[0].setClientColumnFilter("text");
			
			columns[1].setClientColumnFilter("text");
		}
	}

	protected void initData( Snapshot snapshots[], GridValue[][] data, GridRow[] rows, String prefix ) {
		for (int i = 0; i < snapshots.length; i++) {
			Snapshot snapshot = snapshots[i];

			String id = snapshot.getId();
			String name = snapshot.getName();

			String description = snapshot.getDescription();
			
			rows[i] = new GridRow(id);

			data[i][0] = new GridValue(name);

			data[i][1] = new GridValue(description);
		}
	}
	
	protected void initColumns() {
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}
	
}
