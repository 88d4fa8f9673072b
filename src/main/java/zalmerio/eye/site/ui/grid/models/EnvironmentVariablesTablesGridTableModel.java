/*
 * Lists every environment variables table the manager returns for the current userContext in a
 * four-column grid: name, category, System/Custom type, and description. init builds columns and
 * their filters first, then loads the tables, then fills rows. initData needs both the columns and
 * the tables array to be set. Each row's id is the table's internal name, and its user data
 * carries the system flag.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.Properties;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.config.env.ZalmerioMemoryEnvironment;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class EnvironmentVariablesTablesGridTableModel extends GridTableModel
{
	protected ZalmerioMemoryEnvironment.EnvironmentVariablesTable[] environmentVariablesTables = null;

	public void init()
	{
		initColumns();
		initFilters();
		initEnvironmentVariablesTables();
		initData();
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		// The last column gets width -1 instead of a fixed width like the other three.
		list.add( GridTableHelper.createGridColumn( 1, "Name", 250 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Category", 250 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Type", 150 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Description", -1 ) );

		setColumns( (GridColumn[])list.toArray( new GridColumn[list.size()] ) );
	}

	protected void initFilters()
	{
		if( columns != null )
		{
			// Filter indices match the column order from initColumns: Category and Type use select
			// filters, and the two free-text columns use text filters.
			columns[0].setClientColumnFilter( "text" );
			columns[1].setClientColumnFilter( "select" );
			columns[2].setClientColumnFilter( "select" );
			columns[3].setClientColumnFilter( "text" );
		}
	}

	protected void initEnvironmentVariablesTables()
	{
		// Tables are fetched only when none are already held, so a preset array is kept as is.
		if( environmentVariablesTables == null )
		{
			environmentVariablesTables = ZalmerioEnvironmentManager.getInstance().getAllEnvironmentVariablesTables(
					userContext );
		}
	}

	protected void initData()
	{
		GridValue[][] data = new GridValue[environmentVariablesTables.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		String rowModelPrefix = "rowmodel_";

		initData( environmentVariablesTables, data, rows, rowModelPrefix );

		setData( data );
		setRows( rows );
	}

	protected void initData( ZalmerioMemoryEnvironment.EnvironmentVariablesTable[] environmentVariablesTables,
			GridValue[][] data, GridRow[] rows, String prefix )
	{
		for( int i = 0; i < environmentVariablesTables.length; i++ )
		{
			ZalmerioMemoryEnvironment.EnvironmentVariablesTable table = environmentVariablesTables[i];

			// The row id is getName(), while the Name column shows getDisplayName(), so the two
			// can differ.
			String id = table.getName();
			String name = table.getDisplayName();
			String category = table.getCategory();
			String description = table.getDescription();
			boolean isSystem = table.isSystem();

			rows[i] = new GridRow( id );
			Properties prop = new Properties();
			// The flag is stored as the string "true" or "false".
			prop.put( "isSystem", String.valueOf( isSystem ) );
			rows[i].setUserData( prop );

			data[i][0] = new GridValue( name );
			data[i][1] = new GridValue( category );
			// The Type column is derived from the same flag: true shows "System", false shows
			// "Custom".
			data[i][2] = new GridValue( isSystem ? "System" : "Custom" );
			data[i][3] = new GridValue( description );
		}
	}
}
