/*
 * Turns the header and rows of an environment variables table builder into a grid. init runs four
 * steps in order: copy the builder's rows, build columns from the header row, give every column a
 * text filter, then fill cells and row ids. setBuilder must be called before init, because
 * initData reads tableRows and columns. initTableRows fills tableRows only when a builder is
 * present. Each data row's cells are taken by position, so values line up with header columns.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zalmerio.config.env.ZalmerioMemoryEnvironment;
import zalmerio.config.env.admin.EnvironmentVariablesTableBuilder;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class EnvironmentVariablesTableGridTableModel extends GridTableModel
{
	protected EnvironmentVariablesTableBuilder builder = null;
	protected ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow[] tableRows = null;

	public void init()
	{
		initTableRows();
		initColumns();
		initFilters();
		initData();
	}

	protected void initTableRows()
	{
		// Rows are copied only once: later calls keep the first array. A null or empty row list
		// yields a zero-length array, so the grid simply has no rows.
		if( builder != null && tableRows == null )
		{
			List<ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow> rows = builder.getRows();
			if( rows != null && rows.size() > 0 )
			{
				tableRows = new ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow[rows.size()];
				for( int i = 0; i < tableRows.length; i++ )
				{
					tableRows[i] = rows.get( i );
				}
			}
			else
			{
				tableRows = new ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow[0];
			}
		}
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		if( builder != null )
		{
			ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow headerRow = builder.getHeaderRow();
			if( headerRow != null )
			{
				String[] values = headerRow.getValues();
				if( values != null && values.length > 0 )
				{
					for( int i = 0; i < values.length; i++ )
					{
						String columnName = values[i];
						// key columns are marked with a trailing asterisk
						if( builder.isKeyColumn( i ) )
						{
							columnName += "*";
						}
						// Every column is 150 wide except the last, which gets -1; e.g. three
						// headers give widths 150, 150, -1.
						int width = 150;
						if( i == values.length - 1 )
						{
							width = -1;
						}

						list.add( GridTableHelper.createGridColumn( 1, columnName, width ) );
					}
				}
			}
		}

		setColumns( (GridColumn[])list.toArray( new GridColumn[list.size()] ) );
	}

	protected void initFilters()
	{
		if( columns != null )
		{
			for( int i = 0; i < columns.length; i++ )
			{
				columns[i].setClientColumnFilter( "text" );
			}
		}
	}

	protected void initData()
	{
		// The column count comes from the header row, so each table row is read for exactly that
		// many positions.
		GridValue[][] data = new GridValue[tableRows.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		String rowModelPrefix = "rowmodel_";

		initData( tableRows, data, rows, rowModelPrefix );

		setData( data );
		setRows( rows );
	}

	protected void initData( ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow[] tableRows, GridValue[][] data,
			GridRow[] rows, String prefix )
	{
		for( int i = 0; i < tableRows.length; i++ )
		{
			ZalmerioMemoryEnvironment.EnvironmentVariablesTableRow tableRow = tableRows[i];
			int[] keyColumnIndices = builder.getKeyColumnsIndices();

			// The row id is built from the values in the builder's key columns.
			String id = tableRow.getKey( keyColumnIndices );
			// When no key can be built, the id falls back to "COLUMN_INDEX" plus the row position,
			// e.g. "COLUMN_INDEX2" for the third row.
			rows[i] = new GridRow( id == null ? "COLUMN_INDEX" + i : id );

			Properties prop = new Properties();
			// The row is marked deletable as the string "true" unless the builder reports its id
			// as a system key.
			prop.put( "isDeletable", String.valueOf( !builder.isSystemKey( id ) ) );

			rows[i].setUserData( prop );

			for( int j = 0; j < columns.length; j++ )
			{
				String value = tableRow.getValueByIndex( j );
				data[i][j] = new GridValue( value );
			}
		}
	}

	public void setBuilder( EnvironmentVariablesTableBuilder builder )
	{
		this.builder = builder;
	}
}
