/*
 * Template method that assembles a module executer for one saved search module. build() asks the
 * subclass for the executer, clones the saved search request, and creates a query executer whose
 * data request subclasses may rewrite through prepareSearchDataRequest, then wires all three
 * together. The request and module conf are shared state, set through the constructor or fluent
 * setters before build(). Subclasses also expand module templates into configurations, and two
 * helpers test the request's complex query for trix.
 */
package zalmerio.eye.search.savedsearch.data.computation.builder;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.BuildModuleConfsRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;

/**
 * This class is used to build all variations of the saved search module executer
 */
public abstract class SavedSearchExecuterBuilder {
	
	/**
	 * Logger named after the runtime subclass, since it uses getClass().
	 */
	protected Logger log = Logger.getLogger(getClass());
	protected SavedSearchDataRequest savedSearchRequest = null;
	protected SavedSearchModuleConf moduleConf = null;
	
	public SavedSearchExecuterBuilder() {
	}
		
	public SavedSearchExecuterBuilder(SavedSearchDataRequest savedSearchRequest) {
		super();
		this.savedSearchRequest = savedSearchRequest;		
	}

	/**
	 * createSavedSearchModuleExecuter runs before the clone, so it reads the builder's own request
	 * and moduleConf. The query executer's data request is derived from the clone returned by
	 * prepareSavedSearchExecuter.
	 */
	public SavedSearchModuleExecuter build() {
						
		preBuild();
		
		SavedSearchModuleExecuter result = createSavedSearchModuleExecuter();
	
		SavedSearchDataRequest savedSearchDataRequest = prepareSavedSearchExecuter();
				
		SearchQueryExecuter queryExecuter = createQueryExecuter();
		updateQueryExecuter(queryExecuter, savedSearchDataRequest);
		result.setQueryExecuter(queryExecuter);
		result.setSavedSearchRequest(savedSearchDataRequest);
		result.setModuleConf(getModuleConf());
		return result;
	}

	protected void preBuild() {
		
	}
	/**
	 * On CloneNotSupportedException the builder's own request is returned, so later changes land
	 * on that shared object.
	 */
	protected SavedSearchDataRequest prepareSavedSearchExecuter() {
		try {
			return (SavedSearchDataRequest)savedSearchRequest.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone saved search query Executer for " + savedSearchRequest);
			return savedSearchRequest;
		}
	}
	
	/**
	 * Sub classes override this method to create the module executer
	 */
	public SavedSearchModuleExecuter createSavedSearchModuleExecuter() {
		return new SavedSearchModuleExecuter();
	}

	protected SearchQueryExecuter createQueryExecuter() {
		return new SearchQueryExecuter();
	}

	/**
	 * Returns false only when preparing or setting the data request throws. The error is logged
	 * and the executer is left without that request. With a null argument nothing is done and true
	 * is returned; build() ignores the result.
	 */
	protected boolean updateQueryExecuter(SearchQueryExecuter queryExecuter, SavedSearchDataRequest savedSearchRequest) {
		if (savedSearchRequest != null && queryExecuter != null) { 
			try {				
				SearchDataRequest searchDataRequest = prepareSearchDataRequest(savedSearchRequest.getSearchDataRequest());
				queryExecuter.setDataRequest(searchDataRequest);
			} catch (Exception e) {
				log.error("Failed to update query saved search query Executer for " + savedSearchRequest);
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the same object, so subclasses call super and then modify the returned request in
	 * place.
	 */
	protected SearchDataRequest prepareSearchDataRequest(SearchDataRequest dataRequest) {
		return dataRequest;				
	}

	public SavedSearchDataRequest getSavedSearchRequest() {
		return savedSearchRequest;
	}
	
	/**
	 * Both setters return this for chaining before build().
	 */
	public SavedSearchExecuterBuilder setSavedSearchRequest(SavedSearchDataRequest savedSearchRequest) {
		this.savedSearchRequest = savedSearchRequest;
		return this;
	}
	
	public SavedSearchModuleConf getModuleConf() {
		return moduleConf;
	}
	
	public SavedSearchExecuterBuilder setModuleConf(SavedSearchModuleConf moduleConf) {
		this.moduleConf = moduleConf;
		return this;
	}
	
	public abstract List<SavedSearchModuleConf> createModuleConfsForSavedSearch(BuildModuleConfsRequest buildModuleConfsRequest);
	
	/**
	 * True only when the complex query itself reports trix.
	 */
	protected boolean isSavedSearchTrix() {
		boolean isTrix = false;
		if (savedSearchRequest != null && savedSearchRequest.getSearchDataRequest() != null) {
			SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();
			if (searchDataRequest.getComplexQuery() != null && searchDataRequest.getComplexQuery().isTrix()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike isSavedSearchTrix, this looks for an operation of type "trix" on the first non-view
	 * computation query.
	 */
	protected boolean isSavedSearchBasedOnTrix() {
		boolean isTrix = false;
		if (savedSearchRequest != null && savedSearchRequest.getSearchDataRequest() != null) {
			SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();

			if (searchDataRequest.getComplexQuery() != null) {				
				ComputationComplexQuery firstNonViewQuery = searchDataRequest.getComplexQuery().getFirstNonViewQuery();
				if (firstNonViewQuery != null) {
					return firstNonViewQuery.getOperationByType("trix") != null;
				}
			}
		}
		return false;
	}
	
	

}
