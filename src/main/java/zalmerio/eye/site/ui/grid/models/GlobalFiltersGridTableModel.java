/*
 * Shows global filter sets in a four-column grid: name, AppTags (the names of metadata attached to
 * each filter), summary, and type. init first sets the edit flag from the user's "globalfilters"
 * permission. It then builds columns and filters, loads the sorted filter list for userContext if
 * none was set, and fills the rows. deleteAction removes one filter set by row index: it writes an
 * audit entry, calls GlobalFilters.removeFilterSet, and only then lets the base class remove the
 * row.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.global.filters.FilterSet;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class GlobalFiltersGridTableModel extends GridTableModel
{
	protected FilterSet[] globalFilters;
	protected HashMap globalFiltersMap = new HashMap();

	/**
	 * Starts as true and is replaced by the permission check in initSecurity.
	 */
	protected boolean isEdit = true;

	public FilterSet[] getGlobalFilters()
	{
		return globalFilters;
	}

	public void setGlobalFilters( FilterSet[] globalFilters )
	{
		this.globalFilters = globalFilters;
	}

	public void setGlobalFilters( List globalFilters )
	{
		// A null list becomes an empty array, so initData still works and yields no rows.
		setGlobalFilters( globalFilters == null ? new FilterSet[0] : (FilterSet[])globalFilters.toArray( new FilterSet[globalFilters.size()] ) );
	}

	public void init()
	{
		initSecurity();
		initColumns();
		initFilters();
		initGlobalFilters();
		initData();
	}

	protected void initSecurity()
	{
		WebSecurityManager securityManager = WebSecurityManager.getInstance();

		setEdit( securityManager.isHavePermission( userContext, "globalfilters" ) );
	}

	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add( GridTableHelper.createGridColumn( 1, "Name", 200 ) );
		list.add( GridTableHelper.createGridColumn( 1, "AppTags", 200 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Summary", -1 ) );
		list.add( GridTableHelper.createGridColumn( 1, "Type", 100 ) );

		setColumns( (GridColumn[])list.toArray( new GridColumn[list.size()] ) );
	}

	protected void initFilters()
	{
		if( columns != null )
		{
			columns[0].setClientColumnFilter( "text" );
			columns[1].setClientColumnFilter( "text" );
			columns[2].setClientColumnFilter( "text" );
			columns[3].setClientColumnFilter( "select" );
		}
	}

	protected void initGlobalFilters()
	{
		// Filters are loaded only when none were set through a setter, so preset filters are kept.
		if( globalFilters == null )
		{
			List globalFiltersSortedList = GlobalFilters.getInstance().getSortedFilterList( userContext );
			setGlobalFilters( globalFiltersSortedList );
		}
	}

	protected void initData()
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();

		GridValue[][] data = new GridValue[globalFilters.length][columns.length];
		GridRow[] rows = new GridRow[data.length];
		String rowModelPrefix = "rowmodel_";

		initData( globalFilters, metaDataMgr, data, rows, rowModelPrefix );

		setData( data );

		setRows( rows );
	}

	protected void initData( FilterSet[] globalFilters, MetaDataManager metaDataMgr, GridValue[][] data, GridRow[] rows, String prefix )
	{
		for( int i = 0; i < globalFilters.length; i++ )
		{
			FilterSet globalFilter = globalFilters[i];

			String id = globalFilter.id;
			String name = globalFilter.name;
			String typeDisplay = globalFilter.type;

			rows[i] = new GridRow( id );

			Properties prop = new Properties();
			// A filter is multi when its type is exactly "Multi Filter". The same flag goes into
			// the row's user data as a string and into the summary.
			boolean isMulti = globalFilter.type.equals( "Multi Filter" );
			prop.setProperty( "isMulti", String.valueOf( isMulti ) );

			rows[i].setUserData( prop );

			// This collects the metadata linked to object kind "GlobalFilter" with this filter's
			// id.
			HashSet set = metaDataMgr.getMetaDatasByXplgObjectAndType( "GlobalFilter", id, true );

			StringBuffer metaBuffer = new StringBuffer();
			// Any exception while listing metadata is printed, and the AppTags cell keeps whatever
			// text was built before the failure.
			try
			{
				if( set != null )
				{
					Iterator iter = set.iterator();

					while( iter.hasNext() )
					{
						MetaData meta = (MetaData)iter.next();

						// Names are joined with a bare comma, e.g. "A,B"; with SHOW_ID_FIELD on,
						// an entry reads "A (ID: 7)".
						if( metaBuffer.length() > 0 )
						{
							metaBuffer.append( "," );
						}
						String metaName = meta.getName();
						if( MetaDataManager.SHOW_ID_FIELD )
						{
							metaName += " (ID: " + meta.getId() + ")";
						}

						metaBuffer.append( metaName );
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			String summary = GlobalFilters.getGlobalFilterSummary( globalFilter, isMulti );

			data[i][0] = new GridValue( name );
			data[i][1] = new GridValue( metaBuffer.toString() );
			data[i][2] = new GridValue( summary );
			data[i][3] = new GridValue( typeDisplay );
		}
	}

	public boolean deleteAction( int row ) throws Exception
	{
		// Calling this before any filters are loaded is rejected with IllegalArgumentException.
		if( globalFilters == null )
		{
			throw new IllegalArgumentException( "No data for global filter" );
		}

		boolean result = false;

		FilterSet globalFilter = null;

		try
		{
			// An out-of-range row index is caught below and rethrown as IllegalArgumentException
			// naming "N/A", since globalFilter is still null.
			globalFilter = globalFilters[row];
			result = removeGlobalFilter( globalFilter );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			result = false;
			throw new IllegalArgumentException( "Failed to delete global filter "
					+ ( globalFilter == null ? "N/A" : globalFilter.name + " , " ) );
		}

		// The base-class row removal runs only after the filter set was removed without an
		// exception, and its result replaces the earlier one.
		result = super.deleteAction( row );

		return result;
	}

	protected boolean removeGlobalFilter( FilterSet globalFilter ) throws Exception
	{
		// A null filter set counts as already removed: no audit entry is written and no removal is
		// attempted.
		if( globalFilter == null )
		{
			return true;
		}

		String name = "";

		if( globalFilter != null )
		{
			name = globalFilter.name;
		}

		// The audit entry is written before the removal, so it exists even when removeFilterSet
		// then throws.
		AuditManager.getInstance().write( AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "remove global filter",
				"GLOBAL_FILTERS", "remove global filter " + name );

		GlobalFilters.getInstance().removeFilterSet( globalFilter.id, userContext );

		return true;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit( boolean isEdit )
	{
		this.isEdit = isEdit;
	}
}
