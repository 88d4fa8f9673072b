package zalmerio.middleware.bl.search.pojo;

import zalmerio.eye.search.query.ComplexSearchQuery;

/**
 * The parsed form of a search query as sent to the client.
 */
public class SearchQueryInfo {

	protected ComplexSearchQuery query;

	public ComplexSearchQuery getQuery() {
		return query;
	}

	public void setQuery(ComplexSearchQuery query) {
		this.query = query;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SearchQueryInfo))
			return false;
		final Object thisQuery = this.getQuery();
		final Object otherQuery = ((SearchQueryInfo) o).getQuery();
		return thisQuery == null ? otherQuery == null : thisQuery.equals(otherQuery);
	}

	@Override
	public int hashCode() {
		final Object query = this.getQuery();
		return 59 + (query == null ? 43 : query.hashCode());
	}

	@Override
	public String toString() {
		return "SearchQueryInfo(query=" + this.getQuery() + ")";
	}
}
