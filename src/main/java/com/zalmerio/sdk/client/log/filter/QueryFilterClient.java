package com.zalmerio.sdk.client.log.filter;

/**
 * Filter by a search query (the query syntax of the log's search), as the server's QueryFilter
 * reads it; searchString holds the query text.
 */
public class QueryFilterClient extends FilterClient {

   static final long serialVersionUID = 2459813075046632917L;
   protected String searchString;

   public QueryFilterClient() {
      // Starts with an empty query.
      searchString = "";
   }

   public QueryFilterClient(String searchString) {
      this.setSearchString(searchString);
   }

   public void setSearchString (String searchString) { this.searchString = searchString; }

   public String getSearchString() { return searchString; }
}
