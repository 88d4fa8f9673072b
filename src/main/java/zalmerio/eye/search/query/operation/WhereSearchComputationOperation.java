/*
 * Handles the where operator. updateData parses the trimmed query with QueryFilterParser, keeps
 * the query text and turns each column name the parser reports into a SearchComputationColumnInfo.
 * createSearchDataComputationFunction passes both the query and those columns to a
 * SearchResultWhereFunction. A parse failure is marked in the query text when a query marker is
 * set; otherwise it is logged and rethrown.
 */
package zalmerio.eye.search.query.operation;

import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.view.SearchResultWhereFunction;
import zalmerio.eye.util.ZalmerioUtil;

public class WhereSearchComputationOperation extends SearchComputationOperation {

	
	/**
	 * Starts empty, so getQuery returns a string before updateData runs, unless setQuery stored
	 * null.
	 */
	protected String query = "";
	@Override
	public String getType() {
		
		return "where";
	}

	@Override
	public void updateData() throws Exception {

		if (operationData == null || operationData.trim().length() == 0) {
			
			throw new Exception("where operator missing query");
		}
		
		// Taken before trimming, so an error span from markerPos to markerPos plus the trimmed
		// length covers the query in the untrimmed text.
		int markerPos = ZalmerioUtil.getFirstNonEmptyPosition(operationData);
		
		query = operationData.trim();
		
		QueryFilterParser parser = new QueryFilterParser();
	    
	    
		String [] names = null;
		
		try {

			parser.parseQuery(query);
			
			names = parser.getColumnNamesArr();
			
		} catch (Exception e) {
			
			if (getQueryMarker() != null) {

				markWithError(markerPos, markerPos + query.length(), query, "Failed to parse where query " + query);
			
				// In marking mode the error is only recorded and updateData returns normally,
				// leaving operationColumns as it was.
				return;
			}
			
			log.error("Failed to parse where query " + query, e);
			throw new Exception("Failed to parse where query " + query, e);
		}
	    
	    operationColumns = new SearchComputationColumnInfo[names.length];
		
		for (int i = 0; i < names.length; i++) {
			
			// Each name is trimmed in place, then parsed with null as the second argument.
			names[i] = names[i].trim();
			
			operationColumns[i] = new SearchComputationColumnInfo();
			operationColumns[i].parseColumnInfo(names[i], null);
		}
	}
	
	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction() {
		
		SearchResultWhereFunction result = null;
		SearchComputationColumnInfo[] columns = getOperationColumns();
		
		// An empty column array is passed on as null; a null array stays null, and the function is
		// always created.
		if (columns != null && columns.length == 0) {
			
			columns = null;
		}
		
		result = new SearchResultWhereFunction();
		result.setColumns(columns);
		result.setWhereQuery(query);

		
		return result;
	}
	
	@Override
	public int getOperationPositionPriority() {

		return VIEW_POSITION_PROIRITY;
	}
	
	@Override
	public boolean isChangesViewOnly() {

		return true;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
