/*
 * Abstract factory that creates searchers and index information for an lbmId, with hooks to
 * initialize, update and close searcher wrappers.
 */
package zalmerio.eye.data.index.adapters;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearcherWrapper;

public abstract class SearcherFactory {
	
	/**
	 * Read once when the class loads, defaulting to false; property changes made after that are
	 * not seen.
	 */
	protected static final boolean DISABLE_SEARCHER_INITIALIZATION = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsBoolean("disableSearcherInitialization", false);
	
	public abstract ZalmerioSearcher createSearcher(String lbmId);

	public abstract IndexInformation getIndexInformation(String lbmId);

	public abstract IndexInformation getIndexInformation(String lbmId, IndexInformationQuery indexInformationQuery);

	public abstract void initSearcher(SearcherWrapper searcherWrapper);

	public abstract void updateSearcher(SearcherWrapper searcherWrapper);

	public abstract boolean closeSearcher(String lbmId, Object searcherObject);

}
