/*
 * Holds the SearchResults of an index search, which stay null until setResults is called.
 */
package zalmerio.eye.search.engine;

import zalmerio.eye.data.index.SearchResults;

public class IndexSearchResult {
  protected SearchResults results = null;

  public SearchResults getResults() {
    return results;
  }

  public void setResults(SearchResults results) {
    this.results = results;
  }
}
