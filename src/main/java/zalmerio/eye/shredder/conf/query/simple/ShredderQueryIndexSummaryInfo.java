/*
 * Index-results query built from a computation query and keyed by a cache reference. Its search
 * text is the computation term, when one is set. It reports that it uses an index reference and
 * not a complex one. The minimum step is merged by the base class.
 */
package zalmerio.eye.shredder.conf.query.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.search.query.ComputationComplexQuery;

/**
 * The actual class to use for non-complex queries
 *
 *
 */
public class ShredderQueryIndexSummaryInfo extends ShredderQueryAbstractSearchInfo {

	private static final long serialVersionUID = 2257363562812660835L;

	// The query key from which the ComputationComplexQuery was created
	protected String searchQueryKey = "";
	
	// The cache reference in memory
	protected String cacheKey;

	protected ComputationComplexQuery computationQuery = null;

	public ShredderQueryIndexSummaryInfo() {
	}

	/**
	 * cacheKey alone fixes the key below; the computation query only supplies the search text.
	 */
	public ShredderQueryIndexSummaryInfo(ComputationComplexQuery computationQuery, String cacheKey) {
		this.computationQuery = computationQuery;
		this.cacheKey = cacheKey;
	}

	/**
	 * Returns null until a computation query is set.
	 */
	public String getSearchQuery() {
		if (computationQuery != null)
			return computationQuery.getComputationTerm();
		return null;
	}

	/**
	 * Depends only on cacheKey, so two instances with equal cache keys share a key; a null
	 * cacheKey gives "IndexResultsQuery-null".
	 */
	@Override
	public String getCurrentKey()
	{
		return "IndexResultsQuery-" + cacheKey;
	}

	@Override
	public String getType() {
		return "IndexResultsQuery";
	}

	/**
	 * Jackson's JsonIgnore leaves this getter out of JSON output.
	 */
	@JsonIgnore
	public ComputationComplexQuery getComputationQuery() {
		return computationQuery;
	}

	public void setComputationQuery(ComputationComplexQuery computationQuery) {
		this.computationQuery = computationQuery;
	}

	@Override
	public String getHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryInfoIndexSummaryHandler";
	}

	@Override
	public String getLogsHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryLogsIndexSummaryHandler";
	}

	public String getSearchQueryKey() {
		return searchQueryKey;
	}

	public void setSearchQueryKey(String searchQueryKey) {
		this.searchQueryKey = searchQueryKey;
	}
	
	/**
	 * Reports no complex reference and, below, an index reference.
	 */
	@Override
	public boolean isUsingComplexRef()
	{
		return false;
	}
	
	@Override
	public boolean isUsingIndexRef()
	{
		return true;
	}
}
