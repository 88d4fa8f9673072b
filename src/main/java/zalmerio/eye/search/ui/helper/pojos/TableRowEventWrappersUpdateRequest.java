/*
 * A mutable holder of request values: a search query with its parts, per-column query strings and
 * column info, a Calendar, and the flags removeStar, isSavedSearch and isComplex. searchQueryParts
 * starts as null and the last two flags start as false.
 */
package zalmerio.eye.search.ui.helper.pojos;

import java.util.Calendar;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class TableRowEventWrappersUpdateRequest {

	protected String searchQuery;
	protected SearchDataMetaColumnInfo[] columns;
	protected String[] searchQueryByColumn;
	protected boolean removeStar;
	protected Calendar cal;
	protected SearchQueryParts searchQueryParts = null;
	protected boolean isSavedSearch = false;
	protected boolean isComplex = false;

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public SearchDataMetaColumnInfo[] getColumns() {
		return columns;
	}

	/**
	 * The array is stored as given and not copied, so changes the caller makes to it later show
	 * through the getter.
	 */
	public void setColumns(SearchDataMetaColumnInfo[] columns) {
		this.columns = columns;
	}

	public String[] getSearchQueryByColumn() {
		return searchQueryByColumn;
	}

	public void setSearchQueryByColumn(String[] searchQueryByColumn) {
		this.searchQueryByColumn = searchQueryByColumn;
	}

	public boolean isRemoveStar() {
		return removeStar;
	}

	public void setRemoveStar(boolean removeStar) {
		this.removeStar = removeStar;
	}

	public Calendar getCal() {
		return cal;
	}

	/**
	 * The Calendar is shared by reference, so changing it elsewhere also changes this request.
	 */
	public void setCal(Calendar cal) {
		this.cal = cal;
	}

	public SearchQueryParts getSearchQueryParts() {
		return searchQueryParts;
	}

	public void setSearchQueryParts(SearchQueryParts searchQueryParts) {
		this.searchQueryParts = searchQueryParts;
	}

	public boolean isSavedSearch() {
		return isSavedSearch;
	}

	public void setSavedSearch(boolean savedSearch) {
		isSavedSearch = savedSearch;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public void setComplex(boolean complex) {
		isComplex = complex;
	}
}
