/*
 * Mutable holder that ties a computation query to its data result and to the input and output
 * result models it reads and writes. All four references start as null and change only through the
 * setters. init and update do nothing here, so calling them needs no prepared state and changes
 * nothing.
 */
package zalmerio.eye.search.computation;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;

public class SearchComputationUnit{


	
	protected ComputationComplexQuery computationQuery = null;
	protected SearchDataResult dataResult = null;
	
	protected SearchResultDataModel inputModel = null;
	protected SearchResultDataModel outputModel = null;
	
	public SearchComputationUnit() {

	}
	
	public void init()
	{
		
	}
	
	public void update()
	{
		
	}
	
	public ComputationComplexQuery getComputationQuery() {
		return computationQuery;
	}

	public void setComputationQuery(ComputationComplexQuery computationQuery) {
		this.computationQuery = computationQuery;
	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public SearchResultDataModel getOutputModel() {
		return outputModel;
	}

	public void setOutputModel(SearchResultDataModel outputModel) {
		this.outputModel = outputModel;
	}
    
	

}
