/*
 * View step that sorts the result model by one or more columns. Each column gets a
 * SearchDataModelEventComparator with its direction, and the array is stored on the model for a
 * sort after final processing. For truncation the same comparators are combined in a
 * MultiComparator, or used alone when there is one, and set on the request. The rows kept are thus
 * picked in the sort order.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.util.Comparator;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.MultiComparator;

public class SearchResultOrderByFunction extends SearchDataComputationViewFunction {
	
	private static final long serialVersionUID = 4206060142493389163L;
	protected SearchComputationColumnInfo[] columns=null;
	/**
	 * Parallel to columns, true meaning forward. Null makes every column forward; when set, it
	 * needs at least as many entries as columns.
	 */
	protected boolean[] directions=null;
		
	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// With no columns the model's sort comparators are left untouched.
		if ((columns!=null)&&(columns.length>0))
		{
			SearchDataModelEventComparator[] comparators=new SearchDataModelEventComparator[columns.length];
			for (int i=0;i<comparators.length;i++)
				comparators[i]=new SearchDataModelEventComparator(columns[i],directions==null ? true : directions[i]);
			model.setViewSortComparators(comparators);
		}		
	}
	
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	public boolean[] getDirections() {
		return directions;
	}

	public void setDirections(boolean[] directions) {
		this.directions = directions;
	}

	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		if (getResultModel()!=null)
			getResultModel().sort();
	}
	
	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		if ((columns!=null)&&(columns.length>0))
		{
			// Built the same way as in initViewModel; keep both loops in step if comparator setup
			// changes.
			SearchDataModelEventComparator[] comparators=new SearchDataModelEventComparator[columns.length];
			for (int i=0;i<comparators.length;i++)
				comparators[i]=new SearchDataModelEventComparator(columns[i],directions==null ? true : directions[i]);
			Comparator comp=null;
			// Two columns, for example, give a MultiComparator wrapping both comparators, while a
			// single column's comparator is used directly.
			if (comparators.length>1)
				comp = new MultiComparator(comparators);
			else
			if (comparators.length==1)
				comp = comparators[0];			
			truncateRequest.setEventsComparator(comp);
		}		
		// Without columns the request keeps whatever comparator it already had.
		super.truncate(truncateRequest);
	}
	
	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}
	
}
