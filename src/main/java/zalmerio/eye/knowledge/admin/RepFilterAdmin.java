/*
 * Holds the full result array, the current filter query and the filtered subset. When a new query
 * only refines the previous one, filtering continues from the smaller subset. Results match when
 * their name contains the query text, case-sensitively; `pageIndex` and `rowsPerPage` are only
 * stored here.
 */
package zalmerio.eye.knowledge.admin;

import java.util.ArrayList;

import zalmerio.eye.knowledge.repository.RepositoryResult;

public class RepFilterAdmin {
	protected RepFilterQuery query;
	protected RepositoryResult[] results;
	/**
	 * Null means no filter has been applied yet, so the next filtering pass starts from `results`.
	 */
	protected RepositoryResult[] filterdResults;
	
	protected int pageIndex;
	protected int rowsPerPage;
	
	public RepFilterAdmin(){}
	public RepFilterAdmin(RepFilterQuery query){
		this.query = query;
	}
	
	public RepFilterQuery getQuery() {
		return query;
	}
	public void setQuery(RepFilterQuery query) {
		this.query = query;
	}
	public RepositoryResult[] getFilterdResults() {
		return filterdResults;
	}
	public void setFilterdResults(RepositoryResult[] filterdResults) {
		this.filterdResults = filterdResults;
	}
	
	
	public RepositoryResult[] getResults() {
		return results;
	}
	public void setResults(RepositoryResult[] results) {
		this.results = results;
	}
	
	public void clearFilterResults(){
		this.filterdResults = null;
	}
	
	/**
	 * Keeps the previous subset only when the old query is part of the new one; otherwise
	 * filtering restarts from all results. For example, old text "ab" and new text "abc", with
	 * equal risks and confs, reuse the subset. A null query clears the subset but keeps the old
	 * query.
	 */
	public void updateFilterResults(RepFilterQuery query){
		if (query == null){
			clearFilterResults();
			return;
		}
		if (this.query == null){
			clearFilterResults();
		}else if (!this.query.isPartOf(query)){
			clearFilterResults();
		}
		this.query = query;
		updateFilterResults();
	}
	
	// Narrows the previous filtered results when present, otherwise filters all results
	public void updateFilterResults(){
		// Only the name text is checked here; risks and confs decide only whether the previous
		// subset is reused. A null text becomes empty, which every name contains, so all results
		// pass. For example, names "alpha", "beta" and "gamma" with text "ta" keep only "beta".
		RepositoryResult[] tmpResults = this.filterdResults == null ? this.results : this.filterdResults;
		if ((tmpResults == null) || (this.query == null)){
			return;
		}
		String text = this.query.getText();
		if (text == null){
			text = "";
		}
		
		ArrayList list = new ArrayList();
		for(int i=0;i<tmpResults.length;i++){
			if (tmpResults[i].getName().indexOf(text) >= 0){
				list.add(tmpResults[i]);
			}
		}
		this.setFilterdResults((RepositoryResult[])list.toArray(new RepositoryResult[list.size()]));
	}
	public int getPageIndex() {
		return pageIndex;
	}
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	public int getRowsPerPage() {
		return rowsPerPage;
	}
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
}
