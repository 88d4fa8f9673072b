/*
 * Groups a simple query string, a full query string and a parsed complex query. Each starts null
 * and is set and read on its own, with no check that the three agree with one another.
 */
package zalmerio.eye.search.ui.helper.pojos;

import zalmerio.eye.search.query.ComplexSearchQuery;

public class SearchQueryParts {

  protected String simpleQuery = null;
  protected String fullQuery = null;
  
  protected ComplexSearchQuery complexSearchQuery = null;

  public String getSimpleQuery() {
    return simpleQuery;
  }

  public void setSimpleQuery(String simpleQuery) {
    this.simpleQuery = simpleQuery;
  }

  public String getFullQuery() {
    return fullQuery;
  }

  public void setFullQuery(String fullQuery) {
    this.fullQuery = fullQuery;
  }

  public ComplexSearchQuery getComplexSearchQuery() {
    return complexSearchQuery;
  }

  public void setComplexSearchQuery(ComplexSearchQuery complexSearchQuery) {
    this.complexSearchQuery = complexSearchQuery;
  }
  
}
