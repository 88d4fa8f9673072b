/*
 * Holds a query string with the user context it runs under; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package zalmerio.eye.search;

import lombok.Data;

import zalmerio.eye.site.UserContext;

@Data
public class SearchQueryInfoRequest {
	protected String query;
	protected UserContext userContext;

	public SearchQueryInfoRequest(UserContext userContext, String query) {
		this.userContext = userContext;
		this.query = query;
	}

	public SearchQueryInfoRequest() {
	}
}
