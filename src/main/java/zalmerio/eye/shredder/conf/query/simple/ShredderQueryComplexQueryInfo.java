/*
 * Complex search query built from a computation query and keyed by a cache reference. Its search
 * text is the computation term, when a computation query is set. It names its handler classes and
 * holds a flag for using index results only. The minimum step is merged by the base class.
 */
package zalmerio.eye.shredder.conf.query.simple;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.search.query.ComputationComplexQuery;

/**
 * The actual class to use for complex queries
 *
 *
 */
public class ShredderQueryComplexQueryInfo    extends ShredderQueryAbstractSearchInfo {

	private static final long serialVersionUID = -8252371394221982538L;

	//The query key from which the ComputationComplexQuery was created
	protected String searchQueryKey = "";

	// The cache reference in memory
	protected String cacheKey;

	protected ComputationComplexQuery computationQuery = null;
	
	protected boolean useIndexResultsOnly = false;

	public ShredderQueryComplexQueryInfo() {
	}

	/**
	 * The computation query supplies the search text, and cacheKey alone sets this object's key.
	 */
	public ShredderQueryComplexQueryInfo(ComputationComplexQuery computationQuery, String cacheKey) {
		this.computationQuery = computationQuery;
		this.cacheKey = cacheKey;
	}
	
	/**
	 * Returns null when no computation query has been set, e.g. after the no-argument constructor.
	 */
	public String getSearchQuery() {
		if (computationQuery != null)
			return computationQuery.getComputationTerm();
		return null;
	}
	
	/**
	 * Only cacheKey matters here; a null cacheKey gives "ComplexQuery-null", shared by every
	 * instance built without one.
	 */
	@Override
	public String getCurrentKey()
	{
		return "ComplexQuery-" + cacheKey;
	}

	@Override
	public String getType() {
		return "ComplexQuery";
	}

	/**
	 * Jackson skips this getter through JsonIgnore, so the computation query is not written to
	 * JSON.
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
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryInfoComplexQueryHandler";
	}
	
	@Override
	public String getLogsHandlerClass() {
		return "zalmerio.eye.shredder.impl.handler.simple.ShredderQueryLogsComplexHandler";
	}

	public String getSearchQueryKey() {
		return searchQueryKey;
	}

	public void setSearchQueryKey(String searchQueryKey) {
		this.searchQueryKey = searchQueryKey;
	}

	public boolean isUseIndexResultsOnly() {
		return useIndexResultsOnly;
	}

	public void setUseIndexResultsOnly(boolean useIndexResultsOnly) {
		this.useIndexResultsOnly = useIndexResultsOnly;
	}
	
	
}
