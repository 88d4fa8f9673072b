/*
 * Mutable parameter object for loading a saved search result model. The saved search, data request
 * and job status come through the constructor; the relative path, executer result info, resources
 * manager and the two boolean switches are set afterwards and keep their defaults until then.
 * clone gives a shallow copy, so a caller can change one copy's fields without touching the
 * original's.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;

public class LoadSearchResultDataModelRequest implements Cloneable{

	
	protected SavedSearch savedSearch;
	protected SearchDataRequest searchDataRequest;
	protected JobStatus jobStatus;
	protected String relativePath = null;
	protected boolean useOriginalRequest = false;	
	protected SavedSearchModuleExecuterResultInfo executerResultInfo;
	protected SearchResourcesManager resourcesManager = null;
	protected boolean loadForMerge = false;
	
	/**
	 * Only three fields are set here: relativePath, executerResultInfo and resourcesManager stay
	 * null, and both switches stay false until their setters run.
	 */
	public LoadSearchResultDataModelRequest(SavedSearch savedSearch, SearchDataRequest searchDataRequest,
			JobStatus jobStatus) {
		this.savedSearch = savedSearch;
		this.searchDataRequest = searchDataRequest;
		this.jobStatus = jobStatus;
	}
	
	public SavedSearch getSavedSearch() {
		return savedSearch;
	}
	public void setSavedSearch(SavedSearch savedSearch) {
		this.savedSearch = savedSearch;
	}
	public SearchDataRequest getSearchDataRequest() {
		return searchDataRequest;
	}
	public void setSearchDataRequest(SearchDataRequest searchDataRequest) {
		this.searchDataRequest = searchDataRequest;
	}
	public JobStatus getJobStatus() {
		return jobStatus;
	}
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public SavedSearchModuleExecuterResultInfo getExecuterResultInfo() {
		return executerResultInfo;
	}

	public void setExecuterResultInfo(SavedSearchModuleExecuterResultInfo executerResultInfo) {
		this.executerResultInfo = executerResultInfo;
	}
	
	/**
	 * Object.clone copies each field by reference, so the clone and the original share the same
	 * SavedSearch, SearchDataRequest, JobStatus and other objects; reassigning a field on one does
	 * not affect the other, but changing a shared object does.
	 */
	@Override
	public LoadSearchResultDataModelRequest clone() throws CloneNotSupportedException {
		return (LoadSearchResultDataModelRequest) super.clone();
	}

	public boolean isUseOriginalRequest() {
		return useOriginalRequest;
	}

	public void setUseOriginalRequest(boolean useOriginalRequest) {
		this.useOriginalRequest = useOriginalRequest;
	}

	public SearchResourcesManager getResourcesManager() {
		return this.resourcesManager;
	}

	public void setResourcesManager(SearchResourcesManager resourcesManager) {
		this.resourcesManager = resourcesManager;
		
	}

	
	public boolean isLoadForMerge() {
		return loadForMerge;
	}

	public void setLoadForMerge(boolean loadForMerge) {
		this.loadForMerge = loadForMerge;
	}

	
}
