/*
 * Holds the inputs for one table row update: a query string, column metadata, per-column queries,
 * a flag, a calendar and optional query parts. All of these are set through setters after a
 * no-argument construction.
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
  
  /**
   * Stays null unless setSearchQueryParts is called. The other object fields also default to null,
   * and removeStar defaults to false.
   */
  protected SearchQueryParts searchQueryParts = null;

  public String getSearchQuery() {
    return searchQuery;
  }

  public void setSearchQuery(String searchQuery) {
    this.searchQuery = searchQuery;
  }

  public SearchDataMetaColumnInfo[] getColumns() {
    return columns;
  }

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

  /**
   * Returns the Calendar itself, and Calendar is mutable, so a caller that changes it also changes
   * this request.
   */
  public Calendar getCal() {
    return cal;
  }

  public void setCal(Calendar cal) {
    this.cal = cal;
  }

  public SearchQueryParts getSearchQueryParts() {
    return searchQueryParts;
  }

  public void setSearchQueryParts(SearchQueryParts searchQueryParts) {
    this.searchQueryParts = searchQueryParts;
  }
  
}
