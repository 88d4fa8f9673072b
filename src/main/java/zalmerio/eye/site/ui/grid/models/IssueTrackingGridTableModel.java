/*
 * Lists the issue trackers held by IssueTrackingManager in a three-column grid: name, type, and
 * description. init builds columns and their filters, loads the tracker list if none is set, then
 * fills one row per tracker. initData depends on both columns and issueTrackers being set. Each
 * row's id is the tracker id.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class IssueTrackingGridTableModel extends GridTableModel
{
	protected IssueTracking[] issueTrackers;

	public void init()
	{
		initColumns();
		initFilters();
		initIssueTracking();
		initData();
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		// The last column gets width -1 instead of a fixed width.
		list.add( GridTableHelper.createGridColumn( 1, "Name", 250 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Type", 160 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Description", -1 ) );

		setColumns( (GridColumn[])list.toArray( new GridColumn[list.size()] ) );
	}

	protected void initFilters()
	{
		if( columns != null )
		{
			// Filter indices follow the column order from initColumns; only Type uses a select
			// filter.
			columns[0].setClientColumnFilter( "text" );
			columns[1].setClientColumnFilter( "select" );
			columns[2].setClientColumnFilter( "text" );
		}
	}

	protected void initIssueTracking()
	{
		// The list is fetched only when no trackers are already held.
		if( issueTrackers == null )
		{
			issueTrackers = IssueTrackingManager.getInstance().getIssueTrackingList();
		}
	}

	protected void initData()
	{
		GridValue[][] data = new GridValue[issueTrackers.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		String rowModelPrefix = "rowmodel_";

		initData( issueTrackers, data, rows, rowModelPrefix );

		setData( data );
		setRows( rows );
	}

	protected void initData( IssueTracking[] tarckers, GridValue[][] data, GridRow[] rows, String prefix )
	{
		IssueTrackingManager mgr = IssueTrackingManager.getInstance();
		for( int i = 0; i < tarckers.length; i++ )
		{
			IssueTracking tracker = tarckers[i];

			String id = tracker.getId();
			String name = tracker.getName();
			String description = tracker.getDesc();
			// The Type text comes from the manager's view type for the tracker, not from a field
			// read directly off the tracker.
			String type = mgr.getIssueTrackingViewType( tracker );

			rows[i] = new GridRow( id );

			// Every row gets a user-data object, even though it stays empty.
			Properties prop = new Properties();
			rows[i].setUserData( prop );

			data[i][0] = new GridValue( name );
			data[i][1] = new GridValue( type );
			data[i][2] = new GridValue( description );
		}
	}

}
