package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelRef;

/**
 * UI Page group data.
 */
public class UISearchResultPageGroupData
{

	/**
	 * The list starts empty and is never null unless null is passed to
	 * setSearchResultEventWrappers, after which clear and add would throw.
	 */
	protected List<UISearchDataModelEventWrapper> searchResultEventWrappers = new ArrayList<UISearchDataModelEventWrapper>();
	protected int pageGroup;
	/**
	 * Both page references stay null until they are set, so readers must check for null.
	 */
	protected SearchDataModelRef startPageRef = null;
	protected SearchDataModelRef endPageRef = null;

	/**
	 * Default Constructor
	 */
	public UISearchResultPageGroupData()
	{

	}

	/**
	 * The default constructor leaves pageGroup at 0.
	 */
	public UISearchResultPageGroupData(int pageGroup)
	{
		this.pageGroup = pageGroup;
	}

	/**
	 * Clear the wrappers list.
	 */
	public void clear()
	{
		// This empties the list in place, so any caller holding the list from the getter, or
		// having passed it to the setter, sees it emptied too.
		searchResultEventWrappers.clear();
	}

	/**
	 * Returns the endPageRef.
	 * 
	 * @return the endPageRef.
	 */
	public SearchDataModelRef getEndPageRef()
	{
		return endPageRef;
	}

	/**
	 * Sets the endPageRef.
	 * 
	 * @param endPageRef
	 *            The endPageRef to set.
	 */
	public void setEndPageRef(SearchDataModelRef endPageRef)
	{
		this.endPageRef = endPageRef;
	}

	/**
	 * Returns the pageGroup.
	 * 
	 * @return the pageGroup.
	 */
	public int getPageGroup()
	{
		return pageGroup;
	}

	/**
	 * Sets the pageGroup.
	 * 
	 * @param pageGroup
	 *            The pageGroup to set.
	 */
	public void setPageGroup(int pageGroup)
	{
		this.pageGroup = pageGroup;
	}

	/**
	 * Returns the searchResultEventWrappers.
	 * 
	 * @return the searchResultEventWrappers.
	 */
	public List<UISearchDataModelEventWrapper> getSearchResultEventWrappers()
	{
		// This returns the live list, not a copy.
		return searchResultEventWrappers;
	}

	/**
	 * Sets the searchResultEventWrappers.
	 * 
	 * @param searchResultEventWrappers
	 *            The searchResultEventWrappers to set.
	 */
	public void setSearchResultEventWrappers(List<UISearchDataModelEventWrapper> searchResultEventWrappers)
	{
		// The list is stored by reference and is not checked for null.
		this.searchResultEventWrappers = searchResultEventWrappers;
	}

	/**
	 * Returns the startPageRef.
	 * 
	 * @return the startPageRef.
	 */
	public SearchDataModelRef getStartPageRef()
	{
		return startPageRef;
	}

	/**
	 * Sets the startPageRef.
	 * 
	 * @param startPageRef
	 *            The startPageRef to set.
	 */
	public void setStartPageRef(SearchDataModelRef startPageRef)
	{
		this.startPageRef = startPageRef;
	}

	/**
	 * Adds the search result event wrapper.
	 * 
	 * @param eventWrapper
	 *            The eventWrapper to add.
	 */
	public void addSearchResultEventWrapper(UISearchDataModelEventWrapper eventWrapper)
	{
		// No checks are made for null or repeated wrappers, and items keep the order they were
		// added in.
		searchResultEventWrappers.add(eventWrapper);
	}

}
