/*
 * Serializable holder that bundles a search request, its index search results, result data model,
 * computation serialization object and a result id, all reached through plain getters and setters
 * with no checks. Every field starts as null, so any reader must cope with values that were never
 * set.
 */
package zalmerio.eye.search.savedsearch.data.computation.modules.common;

import java.io.Serializable;

import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SavedSearchModuleExecuterResultPersistency implements Serializable {

	/**
	 * Save the module executer result for future use
	 */
	
	protected SearchDataRequest dataRequest = null;
	protected IndexSearchResults indexResults = null;
	protected SearchResultDataModel resultModel = null;
	protected SearchComputationSerialiaze computationSer = null;
	/**
	 * Identifier of the stored result; it stays null until setDataResultId is called.
	 */
	protected String dataResultId = null;
	
	
	
	/**
	 * Fixed serialization version: changing it makes instances serialized earlier fail Java
	 * deserialization with a version mismatch.
	 */
	private static final long serialVersionUID = 5453050285696763355L;
	public SearchDataRequest getDataRequest() {
		return dataRequest;
	}
	public void setDataRequest(SearchDataRequest dataRequest) {
		this.dataRequest = dataRequest;
	}
	public IndexSearchResults getIndexResults() {
		return indexResults;
	}
	public void setIndexResults(IndexSearchResults indexResults) {
		this.indexResults = indexResults;
	}
	public SearchResultDataModel getResultModel() {
		return resultModel;
	}
	public void setResultModel(SearchResultDataModel resultModel) {
		this.resultModel = resultModel;
	}
	public String getDataResultId() {
		return dataResultId;
	}
	public void setDataResultId(String dataResultId) {
		this.dataResultId = dataResultId;
	}
	public SearchComputationSerialiaze getComputationSer() {
		return computationSer;
	}
	public void setComputationSer(SearchComputationSerialiaze computationSer) {
		this.computationSer = computationSer;
	}
	
	
}
