/*
 * Builds a summary computation step around the complex-event description in complexEventInfo,
 * which updateData fills through the parent only when the operation text is not blank and clears
 * otherwise. createSearchDataComputationFunction, validateQueryOperarion and both merge methods
 * each build a fresh SearchDataComputationTrixSummaryFunction from that same field, so updateData
 * must run before them for them to see the current description. Validation runs the function's
 * delegate setup and init to learn its result columns. The merge methods prefer a merge query
 * derived from the function's delegate operations and fall back to the operation's own text.
 */
package zalmerio.eye.search.query.operation.predefined;

import java.util.Set;

import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixSummaryFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.StringUtil;

public class TrixSummaryFunctionSearchComputationOperation extends TrixFunctionSearchComputationOperation {
		private static final long serialVersionUID = -2014937353123729711L;

		// set data
		public void updateData() throws Exception {

	        // Whitespace-only text skips the parent's parsing, and clearing the field means every
	        // function built later gets a null description.
	        if (operationData.trim().length() > 0) {
	            super.updateData();
	        } else {
	            this.complexEventInfo = null;
	        }
		}
		
		
		public SearchDataComputationFunction createSearchDataComputationFunction() {
			SearchDataComputationTrixSummaryFunction tranFunction = new SearchDataComputationTrixSummaryFunction();
			tranFunction.setTrixInfo(complexEventInfo);
			 
			return tranFunction;
		}
		
		public String getType() {
	    	return "trixSummary";
	    }
	    
	    
	    /**
	     * Finds the output columns by initialising a real function and reading its result model's
	     * metadata; nothing is added when the model or its column array is null.
	     */
	    public void validateQueryOperarion(Set<String> inputColumnNames, Set<String> outputColumnNames) throws Exception {

	    	boolean useInput = false;

		    SearchDataComputationTrixSummaryFunction tranFunction = new SearchDataComputationTrixSummaryFunction();
			tranFunction.setTrixInfo(complexEventInfo);
			 
			// The delegate must be created before init, and the result model is read only after
			// both have run.
			tranFunction.createDelegateFunction();
			tranFunction.init();
			SearchResultDataModel resultModel = tranFunction.getResultModel();
			if (resultModel != null) {
					SearchDataMetaColumnInfo[] columns = resultModel.getMetaData().getColumns();
					if (columns != null) {
						for (SearchDataMetaColumnInfo column: columns) {
							outputColumnNames.add(column.getColumnName());
						}
					}
			}
	    }

	    
	    public boolean isSupportTimeFrames() {
	    	return false;
	    }
	    
	    public boolean isOptimizedCached() {
	    	return false;
	    }
	    
	    public String getMergeDataOperation() {
		    SearchDataComputationTrixSummaryFunction tranFunction = new SearchDataComputationTrixSummaryFunction();
			tranFunction.setTrixInfo(complexEventInfo);
			 
			String delegateOperations = tranFunction.getDelegateOperations();
			if (StringUtil.isNotEmpty(delegateOperations)) {
				String mergeComplexQuery = SearchUtil.getMergeComplexQuery(delegateOperations);
				if (StringUtil.isNotEmpty(mergeComplexQuery)) {
					return mergeComplexQuery;
				}
			}
	    	// Fallback text: with operationData "x" this returns "trixSummary x", and with blank
	    	// data just "trixSummary".
	    	return "trixSummary" + (operationData.trim().length() == 0 ? "" : " " + operationData);
	    }
	    
	    /**
	     * Same flow as getMergeDataOperation but uses the result-merge query; when that gives
	     * nothing, the whole data-merge chain runs, including its own text fallback.
	     */
	    public String getMergeResultDataOperation() {
		    SearchDataComputationTrixSummaryFunction tranFunction = new SearchDataComputationTrixSummaryFunction();
			tranFunction.setTrixInfo(complexEventInfo);
			 
			String delegateOperations = tranFunction.getDelegateOperations();
			if (StringUtil.isNotEmpty(delegateOperations)) {
				String mergeComplexQuery = SearchUtil.getMergeResultComplexQuery(delegateOperations);
				if (StringUtil.isNotEmpty(mergeComplexQuery)) {
					return mergeComplexQuery;
				}
			}
			return getMergeDataOperation();
	    }
		
	    
}
