/*
 * Holds the three inputs every meta updater works on: the model to update, the model supplying
 * meta data, and the load request. All three start as null. Callers set them through the setters
 * and then call updateSourceWithMeta, which each subclass implements.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.LoadSearchResultDataModelRequest;

public abstract class SavedSearchModelMetaUpdater {
	protected SearchResultDataModel sourceModel = null;
	protected SearchResultDataModel metaModel = null;
	protected LoadSearchResultDataModelRequest request = null;
	
	public abstract void updateSourceWithMeta();
	
	public SearchResultDataModel getSourceModel() {
		return sourceModel;
	}
	public void setSourceModel(SearchResultDataModel sourceModel) {
		this.sourceModel = sourceModel;
	}
	public SearchResultDataModel getMetaModel() {
		return metaModel;
	}
	public void setMetaModel(SearchResultDataModel metaModel) {
		this.metaModel = metaModel;
	}
	public LoadSearchResultDataModelRequest getRequest() {
		return request;
	}
	public void setRequest(LoadSearchResultDataModelRequest request) {
		this.request = request;
	}
	

}
