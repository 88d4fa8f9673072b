/*
 * Fills a list model with id/name pairs taken from a FilterManager's filter collections. When
 * selectedIds is set, only those ids are added, in their given order. Otherwise an optional "all"
 * entry comes first, followed by every collection. With timeFilter on, ids of collections that
 * contain a TimeEventsFilter get a marker prefix. init adds nothing when no filter manager is set.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.List;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.site.ui.grid.ListTableModel;

public class FiltersListModel extends ListTableModel
{
	protected FilterManager fman = null;
	protected String[] selectedIds = null;

	protected boolean timeFilter = false;
	protected String allFilterName = null;
	protected String allFilterId = null;

	public FilterManager getFilterManager()
	{
		return fman;
	}

	public void setFilterManager( FilterManager fman )
	{
		this.fman = fman;
	}

	public String[] getSelectedIds()
	{
		return selectedIds;
	}

	public void setSelectedIds( String[] selectedIds )
	{
		this.selectedIds = selectedIds;
	}

	public void init()
	{
		initData();
	}

	protected void addFilterCollection( FilterCollection col )
	{
		// A null collection, such as one from an id the manager does not know, is skipped
		// silently.
		if( col != null )
		{
			String id = col.getId();

			if( timeFilter )
			{
				boolean isTimeFilter = false;
				// A collection counts as a time filter when its TimeEventsFilter entries form a
				// non-empty list.
				List list = col.getByName( "TimeEventsFilter" );
				if( list != null && list.size() > 0 )
				{
					isTimeFilter = true;
				}

				// collections containing a time filter get a marker prefix on their id
				if( isTimeFilter )
					id = "*TimeFilter*" + id;
			}

			addValue( id, col.getName() );
		}
	}

	protected void initData()
	{
		if( fman == null )
		{
			return;
		}

		if( selectedIds != null )
		{
			for( int i = 0; i < selectedIds.length; i++ )
			{
				// A selected id equal to allFilterId adds the "all" entry in that position instead
				// of looking up a collection.
				if( allFilterId != null && selectedIds[i].equals( allFilterId ) )
				{
					addValue( allFilterId == null ? "" : allFilterId, allFilterName );
				}
				else
				{
					FilterCollection col = fman.getFilterCollectionById( selectedIds[i] );
					addFilterCollection( col );
				}
			}
		}
		else
		{
			// The "all" entry is added only for a non-empty name, and a null allFilterId is sent
			// as an empty string.
			if( allFilterName != null && allFilterName.length() > 0 )
			{
				addValue( allFilterId == null ? "" : allFilterId, allFilterName );
			}

			List list = fman.getFilterCollections();

			for( int i = 0; i < list.size(); i++ )
			{
				// Each element of the manager's list is cast to FilterCollection, so any other
				// element type throws ClassCastException.
				FilterCollection col = (FilterCollection)list.get( i );
				addFilterCollection( col );
			}
		}
	}

	public boolean isTimeFilter()
	{
		return timeFilter;
	}

	public void setTimeFilter( boolean timeFilter )
	{
		this.timeFilter = timeFilter;
	}

	public String getAllFilterName()
	{
		return allFilterName;
	}

	public void setAllFilterName( String allFilterName )
	{
		this.allFilterName = allFilterName;
	}

	public String getAllFilterId()
	{
		return allFilterId;
	}

	public void setAllFilterId( String allFilterId )
	{
		this.allFilterId = allFilterId;
	}
}
