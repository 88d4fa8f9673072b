package zalmerio.eye.site;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;

/**
 * Per-user store of recent searches keyed by id, capped at MAX_SEARCHES_TO_SAVE, plus the last
 * search and the last term entered.
 */
public class UserSearches
{
	/**
	 * Both limits are read once at class load, with defaults of 10 and 1000.
	 */
	public final static int MAX_SEARCHES_TO_SAVE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "site.UserSearches.maxSearchesToSave", 10 );

	public final static int MAX_RESULTS_TO_SAVE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt( "site.UserSearches.maxResultsToSave", 1000 );

	/**
	 * All saved searches of this user.
	 */
	protected HashMap searches = new HashMap();

	/**
	 * The last search term the user entered.
	 */
	private String lastSearchedTerm = "";

	/**
	 * Holds a list of the search ids that are saved.
	 */
	private List searchesList = new LinkedList();

	/**
	 * The last search the user did.
	 */
	private UserSearch lastSearch = null;

	/**
	 * @param searchId the id of the search
	 * @param search The search
	 */
	public void addUserSearch( String searchId, UserSearch search )
	{
		// The newest id goes to the front. Once the list exceeds the limit, the id at the end (the
		// oldest) is removed from both the list and the map.
		searchesList.add( 0, searchId );
		String id = "";
		if( searchesList.size() > MAX_SEARCHES_TO_SAVE )
		{
			id = ( String )searchesList.get( searchesList.size() - 1 );
			searchesList.remove( id );
			searches.remove( id );
		}
		searches.put( searchId, search );
	}

	/**
	 * @param searchId the id of the search
	 * @return The seacrh that has the specific id or null if none exists.
	 */
	public UserSearch getUserSearch( String searchId )
	{
		return ( UserSearch )searches.get( searchId );
	}

	/**
	 * @param searchTerm Returns the user search that matches the specific
	 * search term. If none exist then null is returned.
	 * @return null if none exist with this term.
	 */
	public UserSearch getUserSearchBySearchTerm( String searchTerm )
	{
		// Returns the first match in the map's iteration order. It compares the current
		// searchString, which updateSearchTerm may have rewritten, not orgSearchString.
		Iterator it = searches.values().iterator();
		while( it.hasNext() )
		{
			UserSearch search = ( UserSearch )it.next();
			if( search.getSearchString().equals( searchTerm ) )
			{
				return search;
			}
		}
		return null;
	}

	/**
	 * Returns all the saved searches of the user sorted by search time, or an
	 * empty array if there are none.
	 * @return an empty array if none.
	 */
	public UserSearch[] getAllUserSearches()
	{
		List list = new LinkedList( searches.values() );
		// Sorts ascending by how long each search took, not by when it ran.
		Collections.sort( list, new Comparator()
		{
			/**
			 * @see java.util.Comparator#compare(Object, Object)
			 */
			@Override
			public int compare( Object o1, Object o2 )
			{
				UserSearch us1 = ( UserSearch )o1;
				UserSearch us2 = ( UserSearch )o2;
				return us1.getSearchTime() < us2.getSearchTime() ? -1 : us1.getSearchTime() > us2.getSearchTime() ? 1 : 0;
			}
		} );
		return ( UserSearch[] )list.toArray( new UserSearch[ list.size() ] );
	}

	public String getLastSearchedTerm()
	{
		return lastSearchedTerm;
	}

	public void setLastSearchedTerm( String lastSearchedTerm )
	{
		this.lastSearchedTerm = lastSearchedTerm;
	}

	/**
	 * @return the last search the user did.
	 */
	public UserSearch getLastSearch()
	{
		return lastSearch;
	}

	/**
	 * @param lastSearch the last search the user did.
	 */
	public void setLastSearch( UserSearch lastSearch )
	{
		this.lastSearch = lastSearch;
	}

	/**
	 * Removes all the previous searches.
	 */
	public void clearSearches()
	{
		searches.clear();
	}

	/**
	 * Removes a specific search.
	 *
	 * @param searchId
	 */
	public void removeSearch( String searchId )
	{
		searches.remove( searchId );
	}
}
