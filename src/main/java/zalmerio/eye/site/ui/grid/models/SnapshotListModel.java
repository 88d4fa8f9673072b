/*
 * Fills a list with an id-to-name entry for each non-null snapshot of the current user, and adds
 * nothing when no SnapshotManager instance exists.
 */
package zalmerio.eye.site.ui.grid.models;

import zalmerio.eye.site.ui.grid.ListTableModel;
import zalmerio.eye.snapshot.Snapshot;
import zalmerio.eye.snapshot.SnapshotManager;

public class SnapshotListModel extends ListTableModel {
	
	protected SnapshotManager snmgr = SnapshotManager.getInstance();
	
	public void init() {
		initData();
	}
	
	protected void initData() {
		if ( snmgr == null ) {
			return;
		}
		
		Snapshot[] snapshots = snmgr.getSnapshots(userContext);
		for ( int i = 0; i < snapshots.length; i++ ) {
			if ( snapshots[i] != null ) {
				addValue( snapshots[i].getId(), snapshots[i].getName() );
			}
		}
	}
}
